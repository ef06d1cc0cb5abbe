/*
 * Stores a per-user history of signature strings in the SignatureCache table. Every query and
 * delete filters by the current AppSettings user name, and results are sorted newest lastUpdated
 * first. get returns the newest entry, get(limit) and search return bounded lists, and
 * findBySignature looks for an exact match. add reuses a matching row before inserting, while
 * createOrUpdate overwrites the newest row in place, so the two build the history differently.
 * Failures are logged and give null or no change.
 */
package com.telreno.phone.other.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.telreno.phone.other.db.model.SignatureCache;
import com.telreno.phone.other.mainui.AppSettings;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class SignatureCacheDao {

    private final String TAG = "SignatureCacheDao";

    private Dao<SignatureCache, Integer> signatureCacheDao;
    private static SignatureCacheDao instance;

    protected SignatureCacheDao(Context context) {
        signatureCacheDao = DatabaseHelper.getInstance(context).getSignatureCacheDao();
    }

    public static SignatureCacheDao getInstance(Context context) {
        instance = (instance == null) ? new SignatureCacheDao(context) : instance;
        return instance;
    }

    protected String getUserIdentifier() {
        return AppSettings.getInstance().getUserName();
    }

    public SignatureCache get() {
        SignatureCache result = null;
        try {
            // Descending order makes queryForFirst return the most recent entry. The result is
            // null when the user has no rows or the query fails.
            result = (SignatureCache) signatureCacheDao.queryBuilder().orderBy("lastUpdated", false).where().eq("username",
                    getUserIdentifier()).queryForFirst();

        } catch (SQLException ex) {
            Log.e(TAG, "error on get()", ex);
        }
        return result;
    }

    /**
     * limit caps the row count. For example, a limit of 5 against 8 rows returns the 5 newest.
     */
    public List<SignatureCache> get(long limit) {
        List<SignatureCache> result = null;
        try {
            PreparedQuery<SignatureCache> pq =
                    signatureCacheDao.queryBuilder().limit(limit)
                            .orderBy("lastUpdated", false).where()
                            .eq("username", getUserIdentifier())
                            .prepare();
            result = signatureCacheDao.query(pq);
        } catch (SQLException ex) {
            Log.e(TAG, "error on get()", ex);
        }
        return result;
    }

    /**
     * queryString goes to SQL LIKE unchanged, so the caller supplies any % wildcards. Without
     * them, only whole-value matches come back.
     */
    public List<SignatureCache> search(String queryString, long limit) {
        List<SignatureCache> result = null;
        try {
            PreparedQuery<SignatureCache> pq = signatureCacheDao.queryBuilder().limit(limit)
                    .orderBy("lastUpdated", false).where()
                    .like("value", queryString).and()
                    .eq("username", getUserIdentifier()).prepare();
            result = signatureCacheDao.query(pq);
        } catch (SQLException ex) {
            Log.e(TAG, "error on search()", ex);
        }
        return result;
    }

    /**
     * Exact match on value; if duplicates exist, the newest one is returned.
     */
    public SignatureCache findBySignature(String signature) {
        SignatureCache result = null;
        try {
            PreparedQuery<SignatureCache> pq =
                    signatureCacheDao.queryBuilder().orderBy("lastUpdated", false)
                            .where().eq("value", signature).and()
                            .eq("username", getUserIdentifier()).prepare();
            result = signatureCacheDao.queryForFirst(pq);

        } catch (SQLException ex) {
            Log.e(TAG, "error on findBySignature()", ex);
        }
        return result;
    }

    /**
     * A matching row is returned unchanged, so its lastUpdated is not refreshed and its place in
     * the ordering stays the same. Adding the same string twice leaves one row.
     */
    public SignatureCache add(String signature) {
        SignatureCache signatureCache = findBySignature(signature);
        if (signatureCache == null) {
            try {
                signatureCache = new SignatureCache(signature, getUserIdentifier(), new Date());
                // If this throws, the method returns the new object without it having been saved,
                // not null.
                signatureCache = signatureCacheDao.createIfNotExists(signatureCache);
            } catch (SQLException ex) {
                Log.e(TAG, "error on add()", ex);
            }
        }
        return signatureCache;
    }

    /**
     * Replaces the value of the newest row and updates its timestamp, leaving older rows
     * untouched. A new row is created only when the user has none.
     */
    public void createOrUpdate(String signature) {
        try {
            SignatureCache signatureCache =
                (SignatureCache) signatureCacheDao.queryBuilder().orderBy("lastUpdated", false)
                        .where().eq("username", getUserIdentifier()).queryForFirst();
            if (signatureCache == null) {
                signatureCache = new SignatureCache(signature, getUserIdentifier(), new Date());
            } else {
                signatureCache.setValue(signature);
                signatureCache.setLastUpdated(new Date());
            }
            // createOrUpdate picks update or insert by the object's id, so the fetched row is
            // updated in place.
            signatureCacheDao.createOrUpdate(signatureCache);
        } catch (SQLException ex) {
            Log.e(TAG, "error on createOrUpdate()", ex);
        }
    }

    public void remove(int id) {
        try {
            DeleteBuilder<SignatureCache, Integer> db = signatureCacheDao.deleteBuilder();
            // Matching on both id and username means an id that belongs to another account deletes
            // nothing.
            db.where().eq("id", id).and().eq("username", getUserIdentifier());
            signatureCacheDao.delete(db.prepare());
        } catch (SQLException ex) {
            Log.e(TAG, "error on remove()", ex);
        }
    }
}
