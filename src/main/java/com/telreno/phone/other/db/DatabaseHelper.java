/*
 * Opens the app's SQLite database through ORMLite, creates nine tables on first run and seeds the
 * country-code table from three asset files. When the stored schema version is older than VERSION,
 * it rebuilds or alters tables. Callers normally reach it through getInstance and then ask for a
 * table's DAO. Each DAO is built on first request and kept in a static field, so every helper
 * object in the process shares it until close clears it. onCreate and the version-8 upgrade path
 * both call initCountryCodes, which fetches the CountryCode DAO itself, so that table must exist
 * before seeding starts.
 */
package com.telreno.phone.other.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.telreno.phone.other.db.model.CallRecord;
import com.telreno.phone.other.db.model.CallRecording;
import com.telreno.phone.other.db.model.ContactPhone;
import com.telreno.phone.other.db.model.CountryCode;
import com.telreno.phone.other.db.model.FavoriteContact;
import com.telreno.phone.other.db.model.SignatureCache;
import com.telreno.phone.other.db.model.SmsHistory;
import com.telreno.phone.other.db.model.SpeedDialContact;
import com.telreno.phone.other.db.model.TelrenoContact;
import com.telreno.phone.other.mainui.Constants.Language;
import com.telreno.phone.other.util.PinYin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;

/**
 * ORMLite helper for the single "telreno.db" file. It builds the schema, migrates it between
 * versions, and hands out one cached DAO per table.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private final String TAG = "DatabaseHelper";

    /**
     * Schema version passed to the open helper. Raising it makes the framework call onUpgrade with
     * the stored number, and an old version with no case of its own falls to the default branch,
     * which drops and recreates every table.
     */
    private static final int VERSION = 11;
    /**
     * DAO caches are static, so they outlive any one helper object. Each starts null, is filled by
     * its getter on first use and is reset to null by close.
     */
    private static Dao<FavoriteContact, Integer> favoriteContactDao = null;
    private static Dao<TelrenoContact, Integer> telrenoContactDao = null;
    private static Dao<ContactPhone, Integer> contactPhoneDao = null;
    private static Dao<CallRecord, Integer> callRecordDao = null;
    private static Dao<CallRecording, Integer> callRecordingDao = null;
    private static Dao<SmsHistory, Integer> smsHistoryDao = null;
    private static Dao<CountryCode, Integer> countryCodeDao = null;
    private static Dao<SignatureCache, Integer> signatureCacheDao = null;
    private static Dao<SpeedDialContact, Integer> speedDialContactDao = null;
    /**
     * Shared helper handed out by getInstance.
     */
    private static DatabaseHelper instance;

    /**
     * Used only to open asset files in initCountryCodes.
     */
    private Context context;

    /**
     * Opens the default file at the current VERSION with no cursor factory.
     */
    public DatabaseHelper(Context context) {
        super(context, "telreno.db", null, VERSION);
        this.context = context;
    }

    public DatabaseHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Builds the shared helper on the first call and keeps that call's context. Later calls return
     * the same object and ignore their context argument.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Opens a named file at a given version with a null cursor factory.
     */
    public DatabaseHelper(Context context, String dbName, int verson) {
        this(context, dbName, null, verson);
    }

    /**
     * Opens a named file at the current VERSION.
     */
    public DatabaseHelper(Context context, String dbName) {
        this(context, dbName, VERSION);
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    /**
     * Deletes every TelrenoContact row, with no username filter. Returns false on SQLException
     * rather than throwing.
     */
    public boolean clearTelrenoContacts() {
        ConnectionSource cs = this.getConnectionSource();
        try {
            // clearTable empties the rows but keeps the table and its schema.
            TableUtils.clearTable(cs, TelrenoContact.class);
            return true;
        } catch (SQLException ex) {
        }
        return false;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource cs) {

        try {
            // Tables are created before seeding, because initCountryCodes inserts into
            // CountryCode.
            TableUtils.createTableIfNotExists(cs, FavoriteContact.class);
            TableUtils.createTableIfNotExists(cs, TelrenoContact.class);
            TableUtils.createTableIfNotExists(cs, ContactPhone.class);

            TableUtils.createTableIfNotExists(cs, CallRecord.class);
            TableUtils.createTableIfNotExists(cs, CallRecording.class);

            TableUtils.createTableIfNotExists(cs, SmsHistory.class);
            TableUtils.createTableIfNotExists(cs, CountryCode.class);
            TableUtils.createTableIfNotExists(cs, SignatureCache.class);
            TableUtils.createTableIfNotExists(cs, SpeedDialContact.class);

            // Each asset file is loaded with its own Language value. One CountryCode table
            // therefore holds three parallel lists, told apart by the language column.
            initCountryCodes("allcountry_cn.txt", Language.SIMPLIFIED_CHINESE);
            initCountryCodes("allcountry_tw.txt", Language.TRADITIONAL_CHINESE);
            initCountryCodes("allcountry_us.txt", Language.ENGLISH);
        } catch (SQLException e) {
            // A failure here is only logged, so the database still opens, possibly with some
            // tables missing or partly seeded.
            Log.e(TAG, "error on creating tables", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource cs,
                          int oldVersion, int newVersion) {
        Log.i(TAG, "! upgrade db from version " + oldVersion);
        try {
            // There is no break before the 9/10 case, so an older version also runs every later
            // step. From 6 or 7, the eight non-country tables are rebuilt, then CountryCode is
            // rebuilt and reseeded, and the ALTER is skipped. From 8, only CountryCode is rebuilt
            // and isDefault is added. From 9 or 10, only the column is added.
            switch(oldVersion){
                case 6:
                case 7:
                    // Dropping with ignoreErrors set to true means a missing table does not throw.
                    // Existing rows in these tables are lost once they are recreated.
                    TableUtils.dropTable(cs, CallRecord.class, true);
                    TableUtils.dropTable(cs, CallRecording.class, true);
                    TableUtils.dropTable(cs, ContactPhone.class, true);
                    TableUtils.dropTable(cs, FavoriteContact.class, true);
                    TableUtils.dropTable(cs, SignatureCache.class, true);
                    TableUtils.dropTable(cs, SmsHistory.class, true);
                    TableUtils.dropTable(cs, SpeedDialContact.class, true);
                    TableUtils.dropTable(cs, TelrenoContact.class, true);

                    TableUtils.createTableIfNotExists(cs, CallRecord.class);
                    TableUtils.createTableIfNotExists(cs, CallRecording.class);
                    TableUtils.createTableIfNotExists(cs, ContactPhone.class);
                    TableUtils.createTableIfNotExists(cs, FavoriteContact.class);
                    TableUtils.createTableIfNotExists(cs, SignatureCache.class);
                    TableUtils.createTableIfNotExists(cs, SmsHistory.class);
                    TableUtils.createTableIfNotExists(cs, SpeedDialContact.class);
                    TableUtils.createTableIfNotExists(cs, TelrenoContact.class);
                case 8:
                    // CountryCode is emptied by the drop, so the three asset loads do not mix with
                    // rows left from the old version.
                    TableUtils.dropTable(cs, CountryCode.class, true);
                    TableUtils.createTableIfNotExists(cs, CountryCode.class);

                    initCountryCodes("allcountry_cn.txt", Language.SIMPLIFIED_CHINESE);
                    initCountryCodes("allcountry_tw.txt", Language.TRADITIONAL_CHINESE);
                    initCountryCodes("allcountry_us.txt", Language.ENGLISH);
                case 9:
                case 10:
                    // SQLite gives existing rows NULL in the new column. Versions 6 and 7 rebuilt
                    // ContactPhone above with the column already in it.
                    if (oldVersion > 7)
                        db.execSQL("ALTER TABLE ContactPhone ADD COLUMN isDefault INT;");
                    Log.i(TAG,"! upgrade success");
                    break;
                // Any other old version, such as one below 6, gets a full reset. Three raw tables
                // are dropped by name, all nine ORM tables are dropped, and onCreate recreates and
                // reseeds them.
                default:
                    db.execSQL("DROP TABLE IF EXISTS 'user_contacts';");
                    db.execSQL("DROP TABLE IF EXISTS 'user_sms';");
                    db.execSQL("DROP TABLE IF EXISTS 'user_calllog';");
                    TableUtils.dropTable(cs, FavoriteContact.class, true);
                    TableUtils.dropTable(cs, TelrenoContact.class, true);
                    TableUtils.dropTable(cs, ContactPhone.class, true);
                    TableUtils.dropTable(cs, CallRecord.class, true);
                    TableUtils.dropTable(cs, CallRecording.class, true);
                    TableUtils.dropTable(cs, SmsHistory.class, true);
                    TableUtils.dropTable(cs, CountryCode.class, true);
                    TableUtils.dropTable(cs, SignatureCache.class, true);
                    TableUtils.dropTable(cs, SpeedDialContact.class, true);

                    onCreate(db, cs);
                    break;
            }
        } catch (SQLException e) {
            Log.i(TAG, "! upgrade failed");
            // Unlike onCreate, a failure here is rethrown unchecked, so it leaves this method and
            // the open call instead of being swallowed.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        // The caches are cleared after the connection source closes. The next getter call then
        // builds a fresh DAO rather than returning one tied to the closed source.
        super.close();
        favoriteContactDao = null;
        telrenoContactDao = null;
        contactPhoneDao = null;
        callRecordDao = null;
        callRecordingDao = null;
        smsHistoryDao = null;
        countryCodeDao = null;
        signatureCacheDao = null;
        speedDialContactDao = null;
    }


    /**
     * 从assets目录读取国家码数据文件
     */
    private void initCountryCodes(String fileName, Language language) {
        Dao<CountryCode,Integer> dao = getCountryCodeDao();
        try {
            InputStream in = context.getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Each line holds comma-separated entries, and each entry holds colon-separated
                // fields: code, name, index text, flag and an optional shortcut marker. An entry
                // needs at least four fields. For example, a:b:c:d:1 gives code a, name b, index
                // PinYin of c, flag d and shortcut true, while a:b:c:d gives shortcut false.
                String[] contents = line.trim().split(",");
                for (String content : contents) {
                    String[] country = content.split(":");
                    CountryCode countryCode = new CountryCode();
                    countryCode.setCode(country[0]);
                    countryCode.setName(country[1]);
                    // The index column stores PinYin.getPinYin's result for the third field, not
                    // the raw text.
                    countryCode.setIndex(PinYin.getPinYin(context, country[2]));
                    countryCode.setFlag(country[3]);
                    // Only a fifth field exactly equal to "1" sets the shortcut; a missing or
                    // different fifth field leaves it false.
                    countryCode.setShortcut(country.length>=5?country[4].equals("1"):false);
                    countryCode.setLanguage(language.getValue());

                    dao.createIfNotExists(countryCode);
                }
            }
            reader.close();
            Log.i(TAG,"init country code success");
        } catch (IOException e) {
            Log.e(TAG, "error in initCountryCodes()", e);
        } catch (SQLException e) {
            Log.e(TAG, "error in initCountryCodes()", e);
        }
    }

    /**
     * Builds the DAO once through DaoManager and caches it in the static field. On SQLException it
     * logs and returns null, so callers get null rather than an exception. Each getter below
     * follows the same pattern for its own table.
     */
    public Dao<CountryCode, Integer> getCountryCodeDao(){
        try {
            if (countryCodeDao == null) {
                countryCodeDao = DaoManager.createDao(getConnectionSource(), CountryCode.class);
            }
        }catch(SQLException ex){
            Log.e(TAG, "get countryCodeDao err", ex);
            return null;
        }
        return countryCodeDao;
    }

    /**
     * Cached CallRecord DAO; returns null if creation fails.
     */
    public Dao<CallRecord, Integer> getCallRecordDao() {
        try {
            if (callRecordDao == null) {
                callRecordDao = DaoManager.createDao(getConnectionSource(), CallRecord.class);
            }
        } catch (SQLException ex) {
            Log.e(TAG, "get callRecordDao err", ex);
            return null;
        }
        return callRecordDao;
    }

    public Dao<CallRecording, Integer> getCallRecordingDao() {
        try {
            if (callRecordingDao == null) {
                callRecordingDao = DaoManager.createDao(getConnectionSource(), CallRecording.class);
            }
        } catch (SQLException ex) {
            Log.e(TAG, "get callRecordingDao err", ex);
            return null;
        }
        return callRecordingDao;
    }

    public Dao<FavoriteContact, Integer> getFavoriteContactDao() {
        try {
            if (favoriteContactDao == null) {
                favoriteContactDao = DaoManager.createDao(getConnectionSource(), FavoriteContact.class);
            }
        } catch (SQLException ex) {
            Log.e(TAG, "get favoriteContactDao err", ex);
            return null;
        }
        return favoriteContactDao;
    }

    /**
     * clearTelrenoContacts works on the connection source directly and does not go through this
     * DAO.
     */
    public Dao<TelrenoContact, Integer> getTelrenoContactDao() {
        try {
            if (telrenoContactDao == null) {
                telrenoContactDao = DaoManager.createDao(getConnectionSource(), TelrenoContact.class);
            }
        } catch (SQLException ex) {
            Log.e(TAG, "get telrenoContactDao err", ex);
            return null;
        }
        return telrenoContactDao;
    }

    public Dao<ContactPhone, Integer> getContactPhoneDao() {
        try {
            if (contactPhoneDao == null) {
                contactPhoneDao = DaoManager.createDao(getConnectionSource(), ContactPhone.class);
            }
        } catch (SQLException ex) {
            Log.e(TAG, "get contactPhoneDao err", ex);
            return null;
        }
        return contactPhoneDao;
    }

    public Dao<SmsHistory, Integer> getSmsHistoryDao() {
        try {
            if (smsHistoryDao == null) {
                smsHistoryDao = DaoManager.createDao(getConnectionSource(), SmsHistory.class);
            }
        } catch (SQLException ex) {
            Log.e(TAG, "get getSmsHistoryDao err", ex);
            return null;
        }
        return smsHistoryDao;
    }

    public Dao<SignatureCache, Integer> getSignatureCacheDao() {
        try {
            if (signatureCacheDao == null) {
                signatureCacheDao = DaoManager.createDao(getConnectionSource(), SignatureCache.class);
            }
        } catch (SQLException ex) {
            Log.e(TAG, "get signatureCacheDao err", ex);
            return null;
        }
        return signatureCacheDao;
    }

    /**
     * Last of the cached getters; close resets this field along with the others.
     */
    public Dao<SpeedDialContact, Integer> getSpeedDialContactDao(){
        try{
            if(speedDialContactDao == null){
                speedDialContactDao = DaoManager.createDao(getConnectionSource(), SpeedDialContact.class);
            }
        }catch(SQLException ex){
            Log.e(TAG, "get speedDialContactDao err", ex);
            return null;
        }
        return speedDialContactDao;
    }
}
