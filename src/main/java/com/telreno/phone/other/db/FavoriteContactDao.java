/*
 * Wraps the FavoriteContact DAO from the shared DatabaseHelper. isExists, remove and getAll filter
 * by the user name currently held in AppSettings, and add stamps it on new rows, so each account
 * sees only its own favourites. One instance is created lazily. Its DAO reference is taken once at
 * construction, so it keeps that DAO even after DatabaseHelper.close resets the cache. Errors are
 * logged and turned into false, null or no effect.
 */
package com.telreno.phone.other.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.telreno.phone.other.db.model.FavoriteContact;
import com.telreno.phone.other.mainui.AppSettings;

import java.sql.SQLException;
import java.util.List;

public class FavoriteContactDao {

    private final String TAG = "FavoriteContactDao";

    private Dao<FavoriteContact, Integer> favoriteContactDao;
    private static FavoriteContactDao instance;

    /**
     * The stored DAO is null if DatabaseHelper's getter failed.
     */
    protected FavoriteContactDao(Context context) {
        favoriteContactDao = DatabaseHelper.getInstance(context).getFavoriteContactDao();
    }

    public static FavoriteContactDao getInstance(Context context) {
        instance = (instance == null) ? new FavoriteContactDao(context) : instance;
        return instance;
    }

    /**
     * Read on every call, so a change of account changes which rows later calls touch without
     * rebuilding this object.
     */
    protected String getUserIdentifier() {
        return AppSettings.getInstance().getUserName();
    }

    public boolean isExists(long contactId) {
        boolean result = false;
        try {
            PreparedQuery<FavoriteContact> pq =
                    favoriteContactDao.queryBuilder().setCountOf(true).where()
                    .eq("contactId", contactId).and()
                    .eq("username", getUserIdentifier()).prepare();
            // With setCountOf, countOf returns the number of matching rows; any count above zero
            // means the contact is a favourite for this user.
            result = (favoriteContactDao.countOf(pq) > 0) ? true : false;

        } catch (SQLException ex) {
            Log.e(TAG, "error on getByContactId()", ex);
        }
        Log.d(TAG, String.format("! checking if contactId=%d; username=%s is a favorite; result=%s",
                contactId, getUserIdentifier(), (result) ? "yes" : "no"));
        return result;
    }

    /**
     * Saves the object as given, including whatever username it carries. No user filter is applied
     * here.
     */
    public void createOrUpdate(FavoriteContact favoriteContact) {
        try {
            favoriteContactDao.createOrUpdate(favoriteContact);
        } catch (SQLException ex) {
            Log.e(TAG, "error on createOrUpdate()", ex);
        }
    }

    public FavoriteContact add(long contactId) {
        FavoriteContact contact = null;
        try {
            FavoriteContact favoriteContact = new FavoriteContact(contactId, getUserIdentifier());
            // createIfNotExists returns the stored row when one with the same id exists, and
            // otherwise inserts. contact stays null if it throws.
            contact = favoriteContactDao.createIfNotExists(favoriteContact);
        } catch (SQLException ex) {
            Log.e(TAG, "error on updateCountryCode()", ex);
        }
        return contact;
    }

    public void remove(long contactId) {
        try {
            DeleteBuilder<FavoriteContact, Integer> db =
                    favoriteContactDao.deleteBuilder();
            // Only the current user's row for this contact is deleted; another account's favourite
            // with the same contactId remains.
            db.where().eq("contactId", contactId)
                    .and().eq("username", getUserIdentifier());
            favoriteContactDao.delete(db.prepare());
            Log.d(TAG, String.format("! remove contactId=%d; username=%s",
                    contactId, getUserIdentifier()));
        } catch (SQLException ex) {
            Log.e(TAG, "error on remove()", ex);
        }
    }

    public List<FavoriteContact> getAll() {
        List<FavoriteContact> result = null;
        try {
            // Returns null on error, or an empty list when the user has no favourites.
            result = favoriteContactDao.queryForEq("username", getUserIdentifier());
        } catch (SQLException ex) {
            Log.e(TAG, "error on getAll()", ex);
        }
        return result;
    }
}
