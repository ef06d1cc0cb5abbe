/*
 * Shows the start screen and runs the startup steps one after another through a Handler: fetch the
 * server list, fetch a phone ID if none is stored, add a launcher shortcut once, check for a newer
 * version, then open the next screen. The field nextTask holds the id of the step to run next, and
 * each step ends by posting nextTask++, which sends its own id and then moves one on. Background
 * work runs in AsyncTasks or a worker thread, and their completion code posts the next step back
 * to the main thread. Accepting an upgrade leaves this chain to open the store or download and
 * install an APK instead.
 */
package com.telreno.phone.other.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.telreno.phone.R;
import com.telreno.phone.api.SipProfile;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.widget.SimpleDialog;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.other.ws.WebServiceManager;
import com.telreno.phone.other.ws.WebServiceResult;
import com.telreno.phone.other.ws.response.GetPhoneIdResponse;
import com.telreno.phone.other.ws.response.ServiceInfoResponse;
import com.telreno.phone.other.ws.response.UpgradeResponse;
import com.telreno.phone.ui.SipHome;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class WelcomeActivity extends BaseActivity {

    /**
     * Step ids must stay consecutive in this order, because the chain reaches each one only by
     * incrementing nextTask.
     */
    private final int TASK_START = 0;
    private final int TASK_GET_SERVICE_INFO = 1;
    private final int TASK_CHECK_PHONE_ID = 2;
    private final int TASK_CHECK_SHORTCUT = 3;
    private final int TASK_CHECK_UPGRADE = 4;
    private final int TASK_DO_LAST = 5;

    /**
     * Kept outside the 0 to 5 range so that incrementing never reaches it; it is only sent on
     * purpose, with the download URL in msg.obj.
     */
    private final int TASK_UPGRADE = 11;

    private int nextTask = TASK_START;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nextTask = TASK_START;
        // Sends 0 and leaves nextTask at 1.
        handler.sendEmptyMessage(nextTask++);
    }

    private void getServiceInfo() {
        new AsyncGetServiceInfo().execute();
    }

    private void checkPhoneId() {
        // With an ID already stored, the chain goes straight on; otherwise AsyncGetPhoneId moves
        // it on when the request ends.
        if (TextUtils.isEmpty(appSettings.getUserPhoneId())) {
            new AsyncGetPhoneId().execute();
        } else {
            handler.sendEmptyMessage(nextTask++);
        }
    }

    private void checkShortcut() {
        // The stored flag makes the shortcut request happen on one start only; this step is
        // synchronous, so the chain moves on at once.
        if (!appSettings.getHasCreatedShortcut()) {
            createShortcut();
        }

        handler.sendEmptyMessage(nextTask++);
    }

    private void checkUpgrade() {
        new AsyncUpgrade().execute();
    }

    /**
     * Chooses where to go: an existing SIP account opens SipHome; without one, a stored phone
     * number opens LoginActivity and no number opens StartActivity. Finishing removes the start
     * screen from the back stack.
     */
    private void doLast() {
        if (!isAccountExists()) {
            String phoneNumber = appSettings.getUserPhoneNumber();
            if (TextUtils.isEmpty(phoneNumber)) {
                startActivity(new Intent(WelcomeActivity.this, StartActivity.class));
            } else {
                startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
            }
        } else {
            startActivity(new Intent(WelcomeActivity.this, SipHome.class));
        }

        finish();
    }

    private void upgrade(String url) {
        if (url.startsWith("market://details")) {
            redirectToGooglePlay(url);
        } else {
            downloadApk(url);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once the user has left, the steps still pending start nothing more.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                // Trace: onCreate sent 0 with nextTask at 1, so this case raises nextTask to 2 and
                // then falls through to case 1. When the service info task finishes it sends 2,
                // leaving nextTask at 3.
                case TASK_START:
                    // Skips straight on to the first real task
                    ++nextTask;
                case TASK_GET_SERVICE_INFO:
                    getServiceInfo();
                    break;
                case TASK_CHECK_PHONE_ID:
                    checkPhoneId();
                    break;
                case TASK_CHECK_SHORTCUT:
                    checkShortcut();
                    break;
                case TASK_CHECK_UPGRADE:
                    checkUpgrade();
                    break;
                case TASK_DO_LAST:
                    doLast();
                    break;

                case TASK_UPGRADE:
                    upgrade(String.valueOf(msg.obj));
                    break;
                // Any unknown message id ends the activity.
                default:
                    finish();
                    break;
            }
        }
    };

    public class AsyncGetPhoneId extends AsyncTask<String, String, GetPhoneIdResponse> {

        @Override
        protected GetPhoneIdResponse doInBackground(String... params) {
            return WebServiceHelper.getPhoneId(WebServiceManager.GETPHONEID_TYPE_ANDROID);
        }

        @Override
        protected void onPostExecute(GetPhoneIdResponse result) {
            super.onPostExecute(result);

            // The phone ID is saved only when the response has no error, but the chain goes on
            // either way.
            WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(result, WelcomeActivity.this.getApplicationContext());
            if (!wsResult.hasError()) {
                String phoneId = result.getPhoneId();
                appSettings.setUserPhoneId(phoneId);
            }

            handler.sendEmptyMessage(nextTask++);
        }
    }

    public class AsyncGetServiceInfo extends AsyncTask<String, String, ServiceInfoResponse> {
        @Override
        protected ServiceInfoResponse doInBackground(String... params) {
            return WebServiceHelper.serviceInfo(WebServiceManager.SERVICEINFO_CLIENTNAME_TELRENO);
        }

        @Override
        protected void onPostExecute(ServiceInfoResponse result) {
            super.onPostExecute(result);

            WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(result, getApplicationContext());
            if (!wsResult.hasError()) {
                List<ServiceInfoResponse.Row> rows = result.getRows();
                List<String> urls = new ArrayList<String>();

                if (rows != null && rows.size() > 0) {

                    for (ServiceInfoResponse.Row row : rows) {
                        urls.add(row.getAddress());
                    }
                }

                // On success the saved server list is replaced, with an empty array when the
                // response has no rows.
                appSettings.setServerUrls(urls.toArray(new String[0]));
            }

            handler.sendEmptyMessage(nextTask++);
        }
    }

    /**
     * Looks in the launcher's favorites provider for an entry titled with the app name; SDK levels
     * below 8 use the older launcher authority. A null cursor counts as no shortcut.
     */
    private boolean hasShortcut() {
        boolean result = false;

        String title = getString(R.string.app_name);
        String uriStr;
        if (Build.VERSION.SDK_INT < 8) {
            uriStr = "content://com.android.launcher.settings/favorites?notify=true";
        } else {
            uriStr = "content://com.android.launcher2.settings/favorites?notify=true";
        }

        Uri contentUri = Uri.parse(uriStr);
        Cursor c = getContentResolver().query(contentUri, null, "title=?", new String[] { title }, null);
        if (c != null) {
            result = c.getCount() > 0;
            c.close();
        }

        return result;
    }

    private void deleteShortcut() {
        // Carries the same name and launch intent as the install request so the launcher can match
        // the shortcut it added.
        Intent removeShortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        removeShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

        Intent shortcutIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        removeShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

        sendBroadcast(removeShortcut);
    }

    private void createShortcut() {
        Intent createShortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        createShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

        // Asks the launcher not to add a second icon if one with this name already exists.
        createShortcut.putExtra("duplicate", false);

        Intent shortcutIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        createShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
        createShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        sendBroadcast(createShortcut);

        // Set after the broadcast is sent, whether or not the launcher acted on it.
        appSettings.setHasCreatedShortcut(true);
    }

    private boolean isAccountExists() {
        int accountCount = 0;

        // Only the row count matters, so just the id column is requested; a null cursor counts as
        // zero accounts.
        Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] { "id" }, null, null, null);
        if (c != null) {
            accountCount = c.getCount();

            c.close();
        }

        return accountCount != 0;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Once finishing, the handler ignores any step that is still on its way.
        finish();
    }

    private class AsyncUpgrade extends AsyncTask<String, String, UpgradeResponse> {

        @Override
        protected UpgradeResponse doInBackground(String... params) {
            // Sends the OS release, the installed version code, the language code and the install
            // source.
            return WebServiceHelper.upgrade(Build.VERSION.RELEASE, String.valueOf(getVersionCode()), appSettings.getLangCode(), appSettings.getAppInstallSource());
        }

        @Override
        protected void onPostExecute(UpgradeResponse result) {
            super.onPostExecute(result);

            WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(result, getApplicationContext());
            if (!wsResult.hasError()) {
                // Compares whole version codes: with 12 installed and "13" from the server, the
                // upgrade dialog opens; with 13 or less the chain goes on.
                final int serverVersion = Integer.parseInt(result.getSoftVersion());
                if (getVersionCode() < serverVersion) {
                    final String upgradeApkUrl = result.getSoftUrl().trim();
                    final SimpleDialog d = new SimpleDialog(WelcomeActivity.this, R.layout.dialog_2button);
                    d.setText(R.id.title, R.string.checkversion);

                    d.setText(R.id.content, result.getSoftDescription());

                    // The right button posts TASK_UPGRADE without moving nextTask; the left button
                    // skips the upgrade and goes on to the last step. The dialog is closed first
                    // in both cases.
                    d.addListener(new int[] { R.id.btn_left, R.id.btn_right }, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            d.cancel();
                            if (v.getId() == R.id.btn_right) {
                                Message message = new Message();
                                message.what = TASK_UPGRADE;
                                message.obj = upgradeApkUrl;
                                handler.sendMessage(message);
                            } else {
                                handler.sendEmptyMessage(nextTask++);
                            }
                        }
                    });

                    d.show();
                } else {
                    handler.sendEmptyMessage(nextTask++);
                }
            } else {
                // A failed check does not block startup.
                handler.sendEmptyMessage(nextTask++);
            }
        }

        /**
         * Reads the installed version code; if the lookup throws, 0 is returned, so any positive
         * server version looks newer.
         */
        private int getVersionCode() {
            int versionCode = 0;

            try {
                PackageManager packageManager = getPackageManager();
                PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);

                versionCode = packInfo.versionCode;
            } catch (Exception e) {
            }

            return versionCode;
        }
    }

    private void redirectToGooglePlay(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Finishing here ends the startup chain, so doLast is not reached on this path.
        startActivity(intent);

        finish();
    }

    /**
     * The dialog cannot be dismissed by the user; it closes only when the worker thread ends, with
     * or without success.
     */
    private void downloadApk(final String url) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setCancelable(false);
        pd.setMessage(getResources().getString(R.string.downloading_update));
        pd.show();
        // The network and file work run on a separate thread so the main thread stays free.
        new Thread() {
            @Override
            public void run() {
                try {
                    File file = getFileFromServer(url, pd);
                    sleep(3000);
                    // Only an APK with the same package name and signer set as the installed app
                    // is passed on to the installer; a mismatching file is deleted.
                    if (!matchesInstalledSignature(file)) {
                        file.delete();
                        throw new IllegalStateException("Package signature does not match");
                    }
                    installApk(file);
                    pd.dismiss();
                } catch (Exception e) {
                    // A failed download closes the dialog, says so, and the start goes on as if
                    // the upgrade had been skipped.
                    pd.dismiss();
                    // The toast and the next step are sent to the main thread so the handler and
                    // nextTask are only used there. When storage is not mounted and the download
                    // returns null, the signature check throws and the flow also ends up here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(WelcomeActivity.this, R.string.remote_call_failed);
                            handler.sendEmptyMessage(nextTask++);
                        }
                    });
                }
            }

        }.start();
    }

    /**
     * Fails when the archive cannot be parsed, carries no signatures, or names another package.
     * The name lookup for this app's own package is expected to succeed.
     */
    private boolean matchesInstalledSignature(File file) throws PackageManager.NameNotFoundException {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        // Signatures are compared as sets, so order and repeats do not matter; an empty archive
        // set never matches.
        return installed.signatures != null && archive.signatures.length > 0
                && new HashSet<Signature>(Arrays.asList(installed.signatures))
                        .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
    }

    /*安装APK*/
    private void installApk(File file) {
        // The package-archive MIME type makes the system installer handle the file; the start
        // screen then finishes.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        startActivity(intent);

        finish();
    }

    /**
     * 通过html更新APP地址，获取安装包
     */
    private File getFileFromServer(String path, ProgressDialog pd) throws Exception {
        //需要判断SD卡是否可用
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Only runs when external storage is mounted; otherwise null is returned and nothing
            // is downloaded.
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Five seconds is the limit for connecting only.
            conn.setConnectTimeout(5 * 1000);
            //获取到文件的大小

            pd.setMax(conn.getContentLength());
            // The content length sets the progress maximum; HttpURLConnection reports -1 when the
            // server gives no length.
            InputStream is = conn.getInputStream();
            // A fixed file name at the storage root, so each download overwrites the previous one.
            File file = new File(Environment.getExternalStorageDirectory(), "telreno_latest.apk");

            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len;
            int total = 0;
            // Copies 1 KB at a time and sets the progress to the running byte total, so after
            // three full reads it shows 3072.
            while ((len = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                total += len;
                //获取当前下载量
                pd.setProgress(total);
            }
            fos.close();
            bis.close();
            is.close();
            return file;
        } else {
            return null;
        }
    }
}
