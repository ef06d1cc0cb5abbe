/*
 * Hosts five tab activities in a TabHost and keeps a RadioGroup in step with the current tab.
 * Other code reaches the live activity through the static instance to switch tabs. It can also
 * pass a number or recipient to the keypad or SMS tab by local broadcast. Each resume starts the
 * SIP service on a background thread, then forces its network preferences. If the user is not
 * activated and no account is stored, it sends them to StartActivity. It also restarts itself when
 * the locale changes, and close() either backgrounds the app or unregisters, deletes the accounts
 * and clears the stored login.
 */
package com.telreno.phone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.telreno.phone.R;
import com.telreno.phone.api.SipConfigManager;
import com.telreno.phone.api.SipProfile;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.mainui.Menu1Activity;
import com.telreno.phone.other.mainui.Menu2Activity;
import com.telreno.phone.other.mainui.Menu3Activity;
import com.telreno.phone.other.mainui.Menu4Activity;
import com.telreno.phone.other.mainui.MoreActivity;
import com.telreno.phone.other.ui.StartActivity;
import com.telreno.phone.utils.Log;
import com.telreno.phone.utils.PreferencesProviderWrapper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Main activity of the application: it shows the SMS, call log, keypad,
 * contacts and "more" tabs and switches between them with a radio group.
 */
public class SipHome extends TabActivity {

    /**
     * Listener for visibility changes of a view pager.
     */
    public interface ViewPagerVisibilityListener {
        /**
         * Called when visibility of view pager changes
         */
        void onVisibilityChanged(boolean isFirstTime);
    }

    /**
     * Log tag passed to every Log call in this class.
     */
    private static final String THIS_FILE = "SIP_HOME";

    Integer initTabId = null;
    private Thread asyncSanityChecker;
    /**
     * Locale seen at the previous resume, also saved and restored through KEY_LOCALE; it stays
     * null until the first resume, so that resume never triggers a restart.
     */
    private Locale currentLocale;
    private PreferencesProviderWrapper prefProviderWrapper;

    /**
     * Copied from AppSettings in onCreate; when true, postStartSipService skips the account count
     * and the redirect to StartActivity.
     */
    private boolean hasTriedOnceActivateAcc = false;

    /**
     * Request code that onActivityResult matches to send the service restart broadcast.
     */
    private static final int CHANGE_PREFS = 1;
    
    public static final String KEY_ACTION = "KEY_ACTION";
    public static final String KEY_LOCALE = "KEY_LOCALE";
    public static final String KEY_TAB_MENU = "KEY_TAB_MENU";

    /**
     * Each constant is both the tab tag and its indicator label; the radio listener and the
     * show*Page methods select tabs by these tags, so the five values must stay distinct.
     */
    private static final String TAB_MENU1 = "短信";
    private static final String TAB_MENU2 = "通话记录";
    private static final String TAB_MENU3 = "键盘";
    private static final String TAB_MENU4 = "通讯录";
    private static final String TAB_MENU5 = "更多";

    private RadioGroup rg;

    /**
     * Filled by initTabWidget; the anonymous radio listener reaches the TabHost through this
     * static field.
     */
    public static TabHost tabs = null;

    /**
     * Most recently created SipHome, assigned as the last step of onCreate; getInstance returns
     * null before any onCreate has finished.
     */
    public static SipHome instance = null;

    public static SipHome getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefProviderWrapper = new PreferencesProviderWrapper(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_mainui);

        // Restores the locale from before recreation so that onResume compares against it rather
        // than treating the run as a first launch.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LOCALE)) {
            currentLocale = (Locale) savedInstanceState.getSerializable(KEY_LOCALE);
        }

        // Must be found before initTabWidget, which attaches its listener to rg.
        rg = (RadioGroup) findViewById(R.id.radioGroup1);

        initTabWidget();

        hasTriedOnceActivateAcc = AppSettings.getInstance().isUserActivated();

        // When the preference is false, orientation follows the sensor; when true, the orientation
        // from the manifest is left in place.
        if (!prefProviderWrapper.getPreferenceBooleanValue("prevent_screen_rotation")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        instance = this;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        if (state != null && state.containsKey(KEY_LOCALE)) {
            currentLocale = (Locale) state.getSerializable(KEY_LOCALE);
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves null if onResume has not run yet, and restore then leaves currentLocale null.
        outState.putSerializable(KEY_LOCALE, currentLocale);
        super.onSaveInstanceState(outState);
    }

    /**
     * Relaunches with the same intent. The new instance gets no saved state, so its currentLocale
     * starts null and its first resume does not restart again.
     */
    private void restartActivity() {
        Intent i = getIntent();
        finish();
        startActivity(i);
    }

    private void initTabWidget() {
        tabs = getTabHost(); // The activity TabHost
        TabHost.TabSpec spec; // Reusable TabSpec for each tab

        // Intent to start an activity if tab is selected
        spec = tabs.newTabSpec(TAB_MENU1).setIndicator(TAB_MENU1);
        spec.setContent(new Intent(this, Menu1Activity.class));
        tabs.addTab(spec);
        spec = tabs.newTabSpec(TAB_MENU2).setIndicator(TAB_MENU2);
        spec.setContent(new Intent(this, Menu2Activity.class));
        tabs.addTab(spec);
        spec = tabs.newTabSpec(TAB_MENU3).setIndicator(TAB_MENU3);
        spec.setContent(new Intent(this, Menu3Activity.class));
        tabs.addTab(spec);
        spec = tabs.newTabSpec(TAB_MENU4).setIndicator(TAB_MENU4);
        spec.setContent(new Intent(this, Menu4Activity.class));
        tabs.addTab(spec);
        spec = tabs.newTabSpec(TAB_MENU5).setIndicator(TAB_MENU5);
        spec.setContent(new Intent(this, MoreActivity.class));
        tabs.addTab(spec);

        // Opens on the keypad tag; only the TabHost is changed here, not the radio group's checked
        // button.
        tabs.setCurrentTabByTag(TAB_MENU3);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps each radio id to a tab tag; any other id is ignored.
                switch (checkedId) {
                case R.id.RadioButton1:
                    SipHome.tabs.setCurrentTabByTag(TAB_MENU1);
                    break;
                case R.id.RadioButton2:
                    SipHome.tabs.setCurrentTabByTag(TAB_MENU2);
                    break;
                case R.id.RadioButton3:
                    SipHome.tabs.setCurrentTabByTag(TAB_MENU3);
                    break;
                case R.id.RadioButton4:
                    SipHome.tabs.setCurrentTabByTag(TAB_MENU4);
                    break;
                case R.id.RadioButton5:
                    SipHome.tabs.setCurrentTabByTag(TAB_MENU5);
                    break;
                default:
                    break;
                }
            }
        });
    }
    
    /**
     * RadioGroup.check fires the listener when the checked button changes, and the listener
     * selects the same tag again.
     */
    public void showSmsPage(){
        tabs.setCurrentTabByTag(TAB_MENU1);
        rg.check(R.id.RadioButton1);
    }
    
    public void showCallRecordPage(){
        tabs.setCurrentTabByTag(TAB_MENU2);
        rg.check(R.id.RadioButton2);
        
        //如果当前页面为Menu2Activity，则显示未接来电
        Activity localActivity = this.getLocalActivityManager().getCurrentActivity();
        // getCurrentActivity returns the current tab's activity, which is normally Menu2Activity
        // after the switch above; otherwise the missed-call view is skipped and only logged.
        if(localActivity instanceof Menu2Activity){
            ((Menu2Activity)localActivity).showMissedCallRecords();
        }else{
            Log.e(THIS_FILE, "! current activity is not Menu2Activity");
        }
    }
    
    public void showDialPadPage(){
        tabs.setCurrentTabByTag(TAB_MENU3);
        rg.check(R.id.RadioButton3);
    }
    
    public void showContactsPage(){
        tabs.setCurrentTabByTag(TAB_MENU4);
        rg.check(R.id.RadioButton4);
    }
    
    public void showMorePage(){
        tabs.setCurrentTabByTag(TAB_MENU5);
        rg.check(R.id.RadioButton5);
    }

    /**
     * 点击联系人进入键盘页面时，广播至menu3
     * 
     * @param countryCode
     * @param phoneNumber
     */
    public void clickDialPadRadio(String countryCode, String phoneNumber)
    {
        // performClick checks the radio button, and its listener switches to the keypad tab before
        // the broadcast is sent. The extra keys are plain literals, so the receiver must read
        // exactly these names.
        RadioButton dialpad = (RadioButton) findViewById(R.id.RadioButton3);
        dialpad.performClick();
        Intent intent = new Intent();
        intent.setAction(Menu3Activity.INTENT_FILTER_ACTION);
        intent.putExtra("KEY_COUNTRY_CODE", countryCode);
        intent.putExtra("KEY_PHONE_NUMBER", phoneNumber);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 点击通信录进入短信页面编写
     * 
     * @param recipient
     */
    public void clickSMSRadio(String recipient)
    {
        // Same pattern as clickDialPadRadio: switch to the SMS tab, then ask Menu1Activity to
        // start a message to the recipient through its ACTION_SENDTO action.
        RadioButton smsRadio = (RadioButton) findViewById(R.id.RadioButton1);
        smsRadio.performClick();
        Intent intent = new Intent();
        intent.setAction(Menu1Activity.INTENT_FILTER_ACTION);
        intent.putExtra(Menu1Activity.KEY_ACTION, Menu1Activity.ACTION_SENDTO);
        intent.putExtra(Menu1Activity.KEY_SENDTO_NUMBER, recipient);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    /**
     * Start SIP service if not already started
     */
    private void startSipService() {
        // Ensure started also as service
        Thread t = new Thread("StartSip") {
            @Override
            public void run() {
                // setPackage limits the implicit service intent to this app; outgoing_activity
                // names SipHome as the component that asked for the service.
                Intent sipService = new Intent("com.telreno.phone.service.SipService")
                        .setPackage(getPackageName());
                sipService.putExtra("outgoing_activity", new ComponentName(SipHome.this,
                        SipHome.class));
                startService(sipService);
                // Runs right after startService returns on this StartSip thread, without waiting
                // for the service to be up.
                postStartSipService();
            }
        };

        t.start();
    }

    /**
     * Some post start SIP service to ensure goods settings have been put
     */
    private void postStartSipService() {
        // Every resume resets all network in/out flags to true and turns off the wifi lock and
        // native call log and dialer integration, so any other values are overwritten.
        SipConfigManager.setPreferenceBooleanValue(this, "use_3g_in", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_3g_out", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_wifi_in", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_wifi_out", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_gprs_in", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_gprs_out", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_edge_in", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_edge_out", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_other_in", true);
        SipConfigManager.setPreferenceBooleanValue(this, "use_other_out", true);
        
        SipConfigManager.setPreferenceBooleanValue(this, "lock_wifi", false);
        SipConfigManager.setPreferenceBooleanValue(this, "integrate_with_native_calllogs", false);
        SipConfigManager.setPreferenceBooleanValue(this, "integrate_with_native_dialer", false);
        prefProviderWrapper.setPreferenceBooleanValue("has_already_setup", true);

        // Example: after logout() clears activation and disconnect deletes every profile, the next
        // onCreate leaves this flag false. The query then counts 0 rows and StartActivity opens. A
        // null cursor also counts as zero accounts.
        if (!hasTriedOnceActivateAcc) {
            // Check if there is already an account or not
            Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] {
                "id"
            }, null, null, null);
            int accountCount = 0;
            if (c != null) {
                accountCount = c.getCount();
                c.close();
            }
            if (accountCount == 0) {
                Intent intent = new Intent(this, StartActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        Log.d(THIS_FILE, "On Pause SIPHOME");
        // Stops the checker thread if it is still running and drops the reference before pausing.
        if (asyncSanityChecker != null && asyncSanityChecker.isAlive()) {
            asyncSanityChecker.interrupt();
            asyncSanityChecker = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(THIS_FILE, "On Resume SIPHOME");
        super.onResume();
        // Clears the quit mark that close() sets when the user confirms the disconnect dialog.
        prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", false);
        Log.d(THIS_FILE, "WE CAN NOW start SIP service");
        // Runs on every resume, so the service start and the forced preferences repeat each time.
        startSipService();

        // Restart when the locale has changed since last time
        Locale locale = getResources().getConfiguration().locale;
        if (currentLocale != null && !currentLocale.equals(locale)) {
            restartActivity();
        }
        currentLocale = locale;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // Only the call log action opens a tab; any other action is ignored.
        if ("com.telreno.phone.action.CALLLOG".equals(action)) {
            showCallRecordPage();
        }
    }

    @Override
    protected void onDestroy() {
        // This runs on every destroy, including the finish in restartActivity after a locale
        // change: it unregisters from the service but keeps the stored accounts and the alarm,
        // which only a quit removes.
        disconnect(false);
        super.onDestroy();
        Log.d(THIS_FILE, "---DESTROY SIP HOME END---");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for CHANGE_PREFS, whatever its resultCode, asks the SIP service to restart.
        if(requestCode == CHANGE_PREFS){
            sendBroadcast(new Intent("com.telreno.phone.service.ACTION_SIP_REQUEST_RESTART"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Manage disconnection on sip service side
     */
    private void disconnect(boolean quit) {
        Log.d(THIS_FILE, "True disconnection...");
        // The unregister broadcast is always sent; only with quit set do the alarm broadcast, the
        // account deletion and finish() follow.
        Intent sipService = new Intent("com.telreno.phone.service.ACTION_OUTGOING_UNREGISTER");
        sipService.putExtra("outgoing_activity", new ComponentName(this, SipHome.class));
        sendBroadcast(sipService);
        if (!quit) {
            return;
        }
        sipService = new Intent("com.telreno.phone.other.service.ACTION_UNREGISTER_ALARM");
        sendBroadcast(sipService);
        
        //delete the account if any.
        try {
            // Each profile is deleted by id through the content resolver. An exception here is
            // logged and ends the loop, but finish() below still runs.
            ArrayList<SipProfile> slist = SipProfile.getAllProfiles(this, false);
            if(slist != null){
                for (SipProfile account : slist) {
                    if (account != null) {
                        // Delete the account
                        int deletedCount = getContentResolver().delete(
                                ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id),
                                null,
                                null);
                        Log.i(THIS_FILE, "log out ,delete "+deletedCount+" account !");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(THIS_FILE, "error in disconnect()", e);
        }
        
        finish();
    }
    
    /**
     * Close current activity: without logout it only returns to the home
     * screen, otherwise it disconnects and logs the user out
     * 
     * @param logout whether to disconnect and log out
     */
    public void close(final boolean logout) {
        // Without logout the activity stays alive behind the home screen. With logout and a
        // connection valid for incoming calls, the user must confirm first, and cancel does
        // nothing. Otherwise it disconnects at once.
        if (!logout) {
            Log.i(THIS_FILE, String.format(
                    "! close(%s) - user tapped back button, simply return to home screen",
                    (logout ? "true" : "false")));
            showHomeScreen();
        } else if (prefProviderWrapper.isValidConnectionForIncoming()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.warning)
                    .setMessage(R.string.disconnect_and_incoming_explanation)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        // Order: mark has_been_quit, then disconnect (which deletes the accounts
                        // and finishes), then clear the stored login.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            prefProviderWrapper.setPreferenceBooleanValue(
                                    "has_been_quit", true);
                            disconnect(true);
                            if (logout) {
                                logout();
                            }
                        }
                    }).setNegativeButton(R.string.cancel, null);
            builder.show();
        } else {
            disconnect(true);
            if (logout) {
                logout();
            }
        }
    }

    /**
     * Clearing activation makes the next onCreate set hasTriedOnceActivateAcc to false, which
     * enables the account check in postStartSipService.
     */
    private void logout() {
        AppSettings.getInstance().setUserActivated(false);
        AppSettings.getInstance().setUserPass("");
        AppSettings.getInstance().setProfileName("");
        AppSettings.getInstance().setProfileStatus("");
    }

    /**
     * Push current activity to back
     */
    private void showHomeScreen() {
        // Starts the launcher in its own task, which moves this app to the background without
        // finishing SipHome.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    enum Profile {
        UNKOWN,
        ALWAYS,
        WIFI,
        NEVER
    };
}
