/*
 * Records SMS history entries in the SmsHistory table through the shared DatabaseHelper. deleteAll
 * and queryAll are limited to the current AppSettings user, but add and deleteById are not. Every
 * method catches all exceptions and only logs them.
 */
package com.telreno.phone.other.db;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.telreno.phone.other.db.model.SmsHistory;
import com.telreno.phone.other.mainui.AppSettings;

import java.util.List;

public class SmsHistoryDao {

    private final String TAG = "SmsHistoryDao";

    private Dao<SmsHistory, Integer> smsHistoryDao;
    private static SmsHistoryDao instance;

    /**
     * The constructor is public, so objects beyond the getInstance one can exist. Each takes the
     * cached DAO from the helper.
     */
    public SmsHistoryDao(Context context){
        this.smsHistoryDao = DatabaseHelper.getInstance(context).getSmsHistoryDao();
    }

    public static SmsHistoryDao getInstance(Context context){
        instance = (instance==null)?new SmsHistoryDao(context):instance;
        return instance;
    }

    protected String getUserIdentifier() {
        return AppSettings.getInstance().getUserName();
    }

    /**
     * Stores the entry as given; nothing here sets its username, which queryAll later filters on.
     */
    public void add(SmsHistory smsHistory){
        try {
            smsHistoryDao.create(smsHistory);
        } catch (Exception ex) {
            Log.e(TAG, "error in add()", ex);
        }
    }

    public void deleteAll(){
        try {
            DeleteBuilder<SmsHistory, Integer> db = smsHistoryDao.deleteBuilder();
            db.where().eq("username", getUserIdentifier());
            PreparedDelete<SmsHistory> pd = db.prepare();
            smsHistoryDao.delete(pd);
        } catch (Exception ex) {
            Log.e(TAG, "error in deleteAll()", ex);
        }
    }

    /**
     * Deletes by primary key regardless of which user owns the row.
     */
    public void deleteById(int id){
        try{
            smsHistoryDao.deleteById(id);
        } catch (Exception ex) {
            Log.e(TAG, "error in deleteById()", ex);
        }
    }

    public List<SmsHistory> queryAll(){
        List<SmsHistory> result = null;
        try{
            QueryBuilder<SmsHistory, Integer> db =
                    smsHistoryDao.queryBuilder();
            db.where().eq("username", getUserIdentifier());
            // Sorts by sendDate, newest first. The result is null if the query fails.
            result = db.orderBy("sendDate", false).query();
        }catch(Exception ex){
            Log.e(TAG, "error in queryAll()", ex);
        }
        return result;
    }
}
