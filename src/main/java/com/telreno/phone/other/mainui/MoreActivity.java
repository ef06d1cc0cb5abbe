/*
 * Runs the settings and profile screen: it shows the user's number, lets the profile name and
 * status be edited in place, and opens the other feature screens. A new profile picture comes from
 * the camera or the gallery. The chosen file is announced to the media scanner, and the receiver,
 * handler and polling thread then wait until MediaStore indexes it. Only then can the crop
 * activity open it by content URI, and its result is scaled and saved as a PNG named after the
 * phone number. The upgrade path asks the web service for the latest version, then opens the store
 * or downloads the APK, checking its package name and signatures before starting the installer.
 * The photo file, receiver, progress dialog and upgrade URL are fields shared across these
 * asynchronous steps.
 */
package com.telreno.phone.other.mainui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telreno.phone.R;
import com.telreno.phone.other.ui.AboutUsActivity;
import com.telreno.phone.other.ui.BalanceQueryActivity;
import com.telreno.phone.other.ui.BaseActivity;
import com.telreno.phone.other.ui.CallBackSettingActivity;
import com.telreno.phone.other.ui.CallRecordActivity;
import com.telreno.phone.other.ui.CallRecordingsActivity;
import com.telreno.phone.other.ui.CallingPlanActivity;
import com.telreno.phone.other.ui.ChangePasswordActivity;
import com.telreno.phone.other.ui.HelpActivity;
import com.telreno.phone.other.ui.MsgReturnActivity;
import com.telreno.phone.other.ui.PriceInfoActivity;
import com.telreno.phone.other.ui.RechargeActivity;
import com.telreno.phone.other.ui.RechargeRecordActivity;
import com.telreno.phone.other.ui.SetAnswerActivity;
import com.telreno.phone.other.ui.SmsRecordActivity;
import com.telreno.phone.other.ui.SpeedDialActivity;
import com.telreno.phone.other.util.ContactPhotoLoader;
import com.telreno.phone.other.util.NetworkUtil;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.widget.SimpleDialog;
import com.telreno.phone.other.widget.ThreeButtonDialog;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.other.ws.WebServiceResult;
import com.telreno.phone.other.ws.response.UpgradeResponse;
import com.telreno.phone.ui.SipHome;
import com.telreno.phone.ui.account.AccountsEditList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class MoreActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "MoreActivity";

	/**
	 * Request code for the crop activity, whose result carries the cropped bitmap.
	 */
	private static final int REQUEST_CODE_WITH_DATA = 1;
	/**
	 * Request code for the camera capture, which writes into mCurrentPhotoFile.
	 */
	private static final int REQUEST_CODE_SELECT_CAMERA = 2;
	/**
	 * Request code for the gallery picker, which returns a URI that is resolved into
	 * mCurrentPhotoFile.
	 */
	private static final int REQUEST_CODE_SELECT_LOCAL = 3;
	private static final int REQUEST_CODE_CHANGE_PASSWORD = 4;
	/**
	 * Resolved once when the class loads; the camera output and the saved profile PNG both live in
	 * this directory.
	 */
	private static final File PHOTO_DIR = new File(
			AppSettings.getUserPhotoFullPath());

	/**
	 * Replaced on every onCreate and registered only while a picked photo waits for indexing; each
	 * unregister is wrapped in a try because it may not be registered at that point.
	 */
	private static MediaActionReceiver actionReceiver;
	/**
	 * Request code for the global preferences screen opened by the advanced settings button.
	 */
	private static final int CHANGE_PREFS = 1;

	private ImageView profilePicImageView;
	private TextView usernameTextView;

	private LinearLayout profileTextContainer;
	private TextView profileNameTextView;
	private TextView profileStatusTextView;

	private LinearLayout profileEditContainer;
	private EditText profileNameEditText;
	private EditText profileStatusEditText;

	private Button rightButton;
	private Button leftButton;
	private ThreeButtonDialog changeProfilePicDialog;
	private ProgressDialog progressDialog;

	/**
	 * Handler message codes; the receiver and ScanMediaThread post these so that all UI work runs
	 * on the main thread.
	 */
	private static final int SCAN_MEDIA_START = 1;
	private static final int SCAN_MEDIA_FILE = 3;
	private static final int SCAN_MEDIA_FINISH = 2;
	private static final int SCAN_MEDIA_FILE_FINISH = 4;
	private static final int SCAN_MEDIA_FILE_FAIL = 5;
	/**
	 * Used only in a log message when the polling thread finds the file.
	 */
	private static final String SCAN_MEDIA_FILE_FINISH_STRING = "ACTION_MEDIA_SCANNER_SCAN_FILE_FINISH";

	/**
	 * Set by startTakePicActivity or by the gallery branch of onActivityResult, then read by
	 * ScanMediaThread and startCropImageActivity to find the file in MediaStore by its name.
	 */
	private File mCurrentPhotoFile;

	/**
	 * Set when the server offers a newer version, and read later by the dialog click handler,
	 * redirectToGooglePlay and the download thread.
	 */
	private String upgradeApkUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_more);

		profileTextContainer = (LinearLayout) findViewById(R.id.profileTextContainer);
		profileEditContainer = (LinearLayout) findViewById(R.id.profileEditContainer);
		profilePicImageView = (ImageView) findViewById(R.id.profilePic);
		profileNameTextView = (TextView) findViewById(R.id.profileNameTextView);
		profileStatusTextView = (TextView) findViewById(R.id.profileStatusTextView);
		profileNameEditText = (EditText) findViewById(R.id.profileNameEditText);
		profileStatusEditText = (EditText) findViewById(R.id.profileStatusEditText);
		usernameTextView = (TextView) findViewById(R.id.username);

		rightButton = (Button) findViewById(R.id.btn_right);
		leftButton = (Button) findViewById(R.id.btn_left);

		actionReceiver = new MediaActionReceiver();
		// The "" argument is ignored; the phone number goes in through the constructor and picks
		// the PNG to load.
		new AsyncLoadUserPhoto(appSettings.getUserPhoneNumber())
				.execute("");
		// Country code and number are joined with no separator.
		usernameTextView.setText(appSettings.getUserCountryCode()
				+ appSettings.getUserPhoneNumber());

		// The text views and the edit fields are both seeded, so edit mode starts with the stored
		// values.
		profileNameTextView.setText(appSettings.getProfileName());
		profileNameEditText.setText(appSettings.getProfileName());
		profileStatusTextView.setText(appSettings.getProfileStatus());
		profileStatusEditText.setText(appSettings.getProfileStatus());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		try {
			// Throws when no photo was picked in this session, because the receiver was never
			// registered; the exception is only logged.
			unregisterReceiver(actionReceiver);
		} catch (Exception ee) {
			Log.e(TAG, "actionReceiver not registed");
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_WITH_DATA:
				// The crop intent sets return-data, so the bitmap comes back in the "data" extra.
				// It is 80x80 as requested and zoomBitmap scales it by 3.125 to 250x250.
				Bitmap photo = data.getParcelableExtra("data");
				Bitmap p = zoomBitmap(photo, 250, 250);
				profilePicImageView.setImageBitmap(p);
				// Writes PHOTO_DIR/<phone>.png, the same path AsyncLoadUserPhoto reads on the next
				// start.
				saveProfilePic(appSettings.getUserPhoneNumber(), p);
				break;
			case REQUEST_CODE_SELECT_CAMERA:
				try {
					// The camera wrote to this file through EXTRA_OUTPUT. The crop needs a
					// MediaStore content URI, so the file must be indexed first.
					Uri fileUri = Uri.fromFile(mCurrentPhotoFile);
					try {
						IntentFilter intentFilter = new IntentFilter(
								Intent.ACTION_MEDIA_SCANNER_STARTED);
						intentFilter
								.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
						intentFilter.addDataScheme("file");
						intentFilter
								.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						registerReceiver(actionReceiver, intentFilter);
					} catch (RuntimeException ex) {

					}
					// This broadcast asks the scanner to index the file. Because the receiver also
					// listens for it, it posts SCAN_MEDIA_FILE, which starts the polling thread.
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
				} catch (Exception ex) {
					Log.e(TAG, "Cannot crop image:", ex);
				}
				break;
			case REQUEST_CODE_SELECT_LOCAL:
				// Starts true so the URI path is used as a fallback when there is no cursor or
				// reading it throws.
				boolean isSDCard = true;
				Uri uri = data.getData();
				Cursor cursor = getContentResolver().query(uri, null, null,
						null, null);
				try {
					if (cursor != null) {
						cursor.moveToFirst();
						// Cleared only once the provider has given a path.
						mCurrentPhotoFile = new File(cursor.getString(1));
						isSDCard = false;
					}
				} catch (Exception e) {

				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				if (isSDCard) {
					mCurrentPhotoFile = new File(uri.getEncodedPath());
				}
				// A missing file ends the flow silently, with no receiver registered and no
				// message shown.
				if (mCurrentPhotoFile.exists()) {
					Uri fileUri = Uri.fromFile(mCurrentPhotoFile);
					try {
						IntentFilter intentFilter = new IntentFilter(
								Intent.ACTION_MEDIA_SCANNER_STARTED);
						intentFilter
								.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
						intentFilter.addDataScheme("file");
						intentFilter
								.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						registerReceiver(actionReceiver, intentFilter);
					} catch (RuntimeException ex) {

					}
					// Same scan-then-crop sequence as the camera branch.
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
				}
				break;
			case REQUEST_CODE_CHANGE_PASSWORD:
				// A successful password change also closes this screen.
				this.finish();
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back does not pop this screen; it calls SipHome.instance.close(false) and consumes
			// the key. Logout calls close(true).
			SipHome.instance.close(false);
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			endEditProfile(false);
			break;
		case R.id.btn_right:
			// The right button is a toggle: it opens edit mode, or saves when edit mode is already
			// showing. The left button leaves without saving.
			if (isEditingProfile()) {
				endEditProfile(true);
			} else {
				startEditProfile();
			}
			break;
		case R.id.speedDialButton:
			startActivity(new Intent(this, SpeedDialActivity.class));
			break;
		case R.id.profilePic:
			changeProfilePic();
			break;
		case R.id.changePasswordButton:
			startActivityForResult(new Intent(this,
					ChangePasswordActivity.class),
					REQUEST_CODE_CHANGE_PASSWORD);
			break;
		case R.id.callBackAnswerButton:
			startActivity(new Intent(this, SetAnswerActivity.class));
			break;
		case R.id.callBackButton:
			startActivity(new Intent(this, CallBackSettingActivity.class));
			break;
		case R.id.checkBalanceButton:
			startActivity(new Intent(this, BalanceQueryActivity.class));
			break;
		case R.id.rechargeButton:
			startActivity(new Intent(this, RechargeActivity.class));
			break;
		case R.id.rechargeRecordButton:
			startActivity(new Intent(this, RechargeRecordActivity.class));
			break;
		case R.id.callingPlanButton:
			startActivity(new Intent(this, CallingPlanActivity.class));
			break;
		case R.id.callRecordButton:
			startActivity(new Intent(this, CallRecordActivity.class));
			break;
		case R.id.smsRecordButton:
			startActivity(new Intent(this, SmsRecordActivity.class));
			break;
		case R.id.priceInfoButton:
			startActivity(new Intent(this, PriceInfoActivity.class));
			break;
		case R.id.syncContactsButton:
			// Broadcasts the account details so a receiver can upload contacts;
			// KEY_IS_USER_TRIGGER is always true from this button.
			Intent intent = new Intent("com.telreno.phone.other.service.ACTION_START_CONTACTS_UPLOAD");
			intent.putExtra("com.telreno.phone.other.service.KEY_USERNAME", appSettings.getUserName());
			intent.putExtra("com.telreno.phone.other.service.KEY_USERPASS", appSettings.getUserPass());
			intent.putExtra("com.telreno.phone.other.service.KEY_PHONEID", appSettings.getUserPhoneId());
			intent.putExtra("com.telreno.phone.other.service.KEY_SERVER", appSettings.getServerInUse());
			intent.putExtra("com.telreno.phone.other.service.KEY_USE_SSL", appSettings.getServerUseSSL());
			intent.putExtra("com.telreno.phone.other.service.KEY_IS_USER_TRIGGER", true);
			this.sendBroadcast(intent);
			break;
		case R.id.upgradeButton:
			// The progress dialog shown here is dismissed in AsyncUpgrade.onPostExecute.
			if (NetworkUtil.isConnected(this)) {
				showProgressDialog(R.string.updatecheck);
				new AsyncUpgrade().execute();
			} else {
				ToastUtil.showToast(this, getString(R.string.wrongnet));
			}
			break;
		case R.id.playRecorderButton:
			startActivity(new Intent(this, CallRecordingsActivity.class));
			break; 
		case R.id.helpButton:
			help();
			break;
		case R.id.feedbackButton:
			startActivity(new Intent(this, MsgReturnActivity.class));
			break;
		case R.id.aboutUsButton:
			startActivity(new Intent(this, AboutUsActivity.class));
			break;
		case R.id.advancedSettingsButton:
			startActivityForResult(
					new Intent("com.telreno.phone.ui.action.PREFS_GLOBAL"),
					CHANGE_PREFS);
			break;
		case R.id.logoutButton:
			SipHome.instance.close(true);
			break;
		case R.id.accountButton:
			startActivity(new Intent(this, AccountsEditList.class));
			break;
		}
	}

	private void help() {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	/**
	 * The edit state is read from the edit container's visibility, so startEditProfile and
	 * endEditProfile are the only places that may change it.
	 */
	private boolean isEditingProfile() {
		return profileEditContainer.getVisibility() == View.VISIBLE;
	}

	private void startEditProfile() {
		profileTextContainer.setVisibility(View.GONE);
		profileEditContainer.setVisibility(View.VISIBLE);
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.VISIBLE);
		// In edit mode the right button shows the OK drawable; endEditProfile restores the user
		// icon.
		rightButton.setBackgroundResource(R.drawable.selector_btn_ok);
	}

	private void endEditProfile(boolean save) {
		// With save false the stored settings and text views stay unchanged.
		if (save) {
			String name = profileNameEditText.getText().toString();
			String status = profileStatusEditText.getText().toString();
			appSettings.setProfileName(name);
			appSettings.setProfileStatus(status);
			profileNameTextView.setText(name);
			profileStatusTextView.setText(status);
		}

		profileTextContainer.setVisibility(View.VISIBLE);
		profileEditContainer.setVisibility(View.GONE);
		leftButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundResource(R.drawable.icon_user);
	}

	private void initChangeProfilePicDialog() {
		// Built once and reused; btn_3left takes a photo, btn_3middle picks one from the gallery,
		// btn_3right cancels.
		changeProfilePicDialog = new ThreeButtonDialog(this,
				R.style.kkdialog, getString(R.string.sethead),
				getString(R.string.setinfo), getString(R.string.setpz),
				getString(R.string.setqx), getString(R.string.setxc));
		changeProfilePicDialog
				.addListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.btn_3left:
							// When storage is not mounted, hasExternalStorage shows a toast and
							// the dialog is still dismissed.
							if (hasExternalStorage()) {
								startTakePicActivity();
							}
							changeProfilePicDialog.dismiss();
							break;
						case R.id.btn_3middle:
							if (hasExternalStorage()) {
								startSelectPicActivity();
							}
							changeProfilePicDialog.dismiss();
							break;
						case R.id.btn_3right:
							changeProfilePicDialog.dismiss();
							break;
						}
					}
				});
	}

	private void changeProfilePic() {
		// Lazy creation keeps the dialog from being built until the picture is first tapped.
		if (changeProfilePicDialog == null) {
			initChangeProfilePicDialog();
		}
		if (!changeProfilePicDialog.isShowing()) {
			changeProfilePicDialog.show();
		}
	}

	private void startTakePicActivity() {
		Intent cIntent;
		try {
			// mkdirs runs on every capture, so a deleted directory is recreated before the camera
			// writes into it.
			PHOTO_DIR.mkdirs();
			final String fileName = getNewPhotoFileName();
			mCurrentPhotoFile = new File(PHOTO_DIR, fileName);
			cIntent = getTakePicIntent(mCurrentPhotoFile);
			startActivityForResult(cIntent, REQUEST_CODE_SELECT_CAMERA);
		} catch (ActivityNotFoundException e) {
			// Shown when no activity can handle ACTION_IMAGE_CAPTURE; mCurrentPhotoFile is still
			// set.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void startSelectPicActivity() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, REQUEST_CODE_SELECT_LOCAL);
	}

	/**
	 * Called from the handler once indexing is confirmed. It finds the MediaStore row whose
	 * display name matches the file, takes column 0 of the last matching row as the id and builds
	 * a content URI for the crop. Whether or not the crop starts, it then ends the scanning phase
	 * by dismissing the dialog and unregistering the receiver.
	 */
	private void startCropImageActivity() {
		try {
			Uri imgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			ContentResolver cr = this.getContentResolver();
			Cursor cursor = cr
					.query(imgUri, null, "_display_name=?",
							new String[] { mCurrentPhotoFile.getName() }, null);
			try {
				if (cursor != null && cursor.getCount() > 0) {
					// When several rows share the display name, the last row of the query is used.
					cursor.moveToLast();
					long id = cursor.getLong(0);
					Uri uri = ContentUris.withAppendedId(imgUri, id);
					Uri.fromFile(mCurrentPhotoFile);
					Intent intent = getCropImageIntent(uri);
					if (intent != null) {
						startActivityForResult(intent, REQUEST_CODE_WITH_DATA);
					}
				}
			} catch (Exception e) {

			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			dismissProgressDialog();
			try {
				unregisterReceiver(actionReceiver);
			} catch (Exception ee) {
				Log.e(TAG, "actionReceiver not registed");
			}
		} catch (Exception ee) {
			Log.e(TAG, "", ee);
		}
	}

	private boolean hasExternalStorage() {
		boolean result = false;
		// Only MEDIA_MOUNTED counts; read-only or absent storage shows the nosd toast and returns
		// false.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			result = true;
		} else {
			Toast.makeText(this, getString(R.string.nosd), Toast.LENGTH_LONG)
					.show();
		}
		return result;
	}

	private Intent getTakePicIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	/**
	 * Asks the system crop action for a 1:1 selection returned as an 80x80 bitmap inside the
	 * result extras rather than a file.
	 */
	private Intent getCropImageIntent(Uri photoUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setData(photoUri);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 80);
		intent.putExtra("outputY", 80);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * Produces IMG_ followed by the date and time to the second plus .jpg, so two captures within
	 * the same second get the same name.
	 */
	private String getNewPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * Scales each axis on its own, so a non-square bitmap is stretched; an 80x100 input goes to
	 * 250x250 with factors 3.125 and 2.5.
	 */
	private Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidth = ((float) w / width);
		float scaleHeight = ((float) h / height);
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		return newBmp;
	}

	/**
	 * Overwrites any earlier picture for this phone: createNewFile leaves an existing file, and
	 * FileOutputStream truncates it. Failures are only printed.
	 */
	private void saveProfilePic(String phone, Bitmap sourceBitmap) {
		File f = new File(PHOTO_DIR + "/" + phone + ".png");
		try {
			f.createNewFile();
			FileOutputStream fOut = new FileOutputStream(f);
			sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created during construction on the main thread, so messages from the receiver and from
	 * ScanMediaThread are handled on the UI thread. SCAN_MEDIA_FILE starts polling, and either
	 * finish message opens the crop.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SCAN_MEDIA_START:
				Log.i(TAG, "scan media started");
				showProgressDialog(R.string.loading);
				break;
			case SCAN_MEDIA_FINISH:
				Log.i(TAG, "scan media finish");
				startCropImageActivity();
				break;
			case SCAN_MEDIA_FILE:
				Log.i(TAG, "scan file");
				showProgressDialog(R.string.loading);
				// 40 polls at 300 ms wait up to about 12 seconds for MediaStore to list the file.
				ScanMediaThread sthread = new ScanMediaThread(40, 300);
				sthread.start();
				break;
			case SCAN_MEDIA_FILE_FINISH:
				Log.i(TAG, "scan file finish");
				startCropImageActivity();
				break;
			case SCAN_MEDIA_FILE_FAIL:
				Log.i(TAG, "scan file fail");
				// Ends the scanning phase the same way startCropImageActivity does, but shows a
				// toast instead of opening the crop.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				try {
					unregisterReceiver(actionReceiver);
				} catch (Exception ee) {
					Log.e(TAG, "actionReceiver not registed");
				}
				Toast.makeText(MoreActivity.this, "no take photo", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * Maps each broadcast action to a handler message. Scanner start and finish are system-wide
	 * events, so any finished scan also triggers the crop lookup.
	 */
	public class MediaActionReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
				mHandler.sendEmptyMessage(SCAN_MEDIA_START);
			}
			if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				mHandler.sendEmptyMessage(SCAN_MEDIA_FINISH);
			}
			if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(action)) {
				mHandler.sendEmptyMessage(SCAN_MEDIA_FILE);
			}
		}
	}

	/**
	 * Polls the media store until the current photo file is indexed, then
	 * reports success or failure to the handler.
	 */
	public class ScanMediaThread extends Thread {
		/**
		 * Defaults that the only constructor always overwrites.
		 */
		private int scanCount = 5;
		private int interval = 50;

		public ScanMediaThread(int count, int interval) {
			this.scanCount = count;
			this.interval = interval;
			this.setName(System.currentTimeMillis() + "_ScanMediaThread");
		}

		@Override
		public void run() {
			Log.i(TAG, "scan thread start");
			try {
				Uri imgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver cr = MoreActivity.this.getContentResolver();
				Cursor cursor = null;
				int i = 0;
				try {
					// Each pass sleeps first and then queries, closing the previous cursor before
					// querying again.
					while (i < scanCount) {
						Thread.sleep(interval);
						if (cursor != null) {
							cursor.close();
						}
						cursor = cr.query(imgUri, null, "_display_name=?",
								new String[] { mCurrentPhotoFile.getName() }, null);
						Log.i(TAG, "scan thread " + i);
						// A non-empty result means the file is indexed; break leaves i below
						// scanCount, so no failure message follows.
						if (cursor != null && cursor.getCount() > 0) {
							Log.i(TAG,
									"send finish "
											+ SCAN_MEDIA_FILE_FINISH_STRING);
							mHandler.sendEmptyMessage(SCAN_MEDIA_FILE_FINISH);
							break;
						}
						i = i + 1;
					}
				} catch (Exception e) {
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// i reaches scanCount only when every poll came back empty. If a query throws, i
				// stays lower and neither message is sent.
				if (i == scanCount) {
					Log.i(TAG, "send fail");
					mHandler.sendEmptyMessage(SCAN_MEDIA_FILE_FAIL);
				}
			} catch (Exception ee) {
				Log.e(TAG, "error in ScanMediaThread.run()", ee);
			}

		}
	}

	private class AsyncUpgrade extends
			AsyncTask<String, String, UpgradeResponse> {
		@Override
		protected UpgradeResponse doInBackground(String... params) {
			// Sends the OS release, the installed version code as text, the language code and the
			// install source.
			return WebServiceHelper.upgrade(getAndroidOsVersion(),
					getVersionCode() + "", appSettings.getLangCode(), appSettings.getAppInstallSource());
		}

		@Override
		protected void onPostExecute(UpgradeResponse result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			// parseWebServiceResult decides success; only then are the version fields of result
			// read.
			WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(result,
					getApplicationContext());
			if (!wsResult.hasError()) {
				int serverVersion = Integer
						.parseInt(result.getSoftVersion());
				// Example: installed 12 and server "12" shows the up-to-date toast; server "13"
				// offers the upgrade dialog.
				if (getVersionCode() >= serverVersion) {
					ToastUtil.showToast(MoreActivity.this,
							getString(R.string.updateresult));
				} else {
					upgradeApkUrl = result.getSoftUrl().trim();
					final SimpleDialog d = new SimpleDialog(MoreActivity.this,
							R.layout.dialog_2button);
					d.setText(R.id.title, R.string.checkversion);
					d.setText(R.id.content, result.getSoftDescription());
					d.addListener(new int[] { R.id.btn_left, R.id.btn_right },
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									d.cancel();
									// btn_left only closes the dialog.
									if (v.getId() == R.id.btn_right) {
										if (upgradeApkUrl
												.startsWith("market://details")) {
											redirectToGooglePlay();
										} else {
											downLoadApk();
										}
									}
								}
							});
					d.show();
				}
			} else {
				ToastUtil.showToast(MoreActivity.this, wsResult.getReturnMessage());
			}
		}
	}

	/**
	 * Reads the PNG that saveProfilePic writes; a null bitmap, such as for a missing file, leaves
	 * the layout's default image.
	 */
	private class AsyncLoadUserPhoto extends AsyncTask<String, Integer, Bitmap> {
		private String phone;

		public AsyncLoadUserPhoto(String phone) {
			this.phone = phone;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			File photoDir = new File(AppSettings.getUserPhotoFullPath());
			return ContactPhotoLoader.getLocalBitmap(photoDir + "/" + phone
					+ ".png");
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				profilePicImageView.setImageBitmap(result);
			}
		}
	}

	private String getAndroidOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Returns 0 when the package lookup fails, so any server version above 0 would offer an
	 * upgrade.
	 */
	private int getVersionCode() {
		int versionCode = 0;
		try {
			PackageManager packageManager = this.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					this.getPackageName(), 0);
			versionCode = packInfo.versionCode;
		} catch (Exception ex) {
			Log.e(TAG, "error in getVersionCode()", ex);
		}
		return versionCode;
	}

	private void redirectToGooglePlay() {
		Uri uri = Uri.parse(upgradeApkUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/**
	 * The download runs on a plain thread that updates pd directly. After a 3 second pause the
	 * file is checked, and a mismatch is thrown so the catch closes the dialog and posts the
	 * failure toast to the UI thread.
	 */
	private void downLoadApk() {
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(getResources().getString(R.string.downloading_update));
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					File file = getFileFromServer(upgradeApkUrl, pd);
					sleep(3000);
					if (isUpgradeOfThisApp(file)) {
						installApk(file);
					} else {
						Log.e(TAG, "downloaded package does not match this application");
						throw new IllegalStateException("Package does not match");
					}
					pd.dismiss(); // 结束掉进度条对话框

				} catch (Exception e) {
					pd.dismiss();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtil.showToast(MoreActivity.this, R.string.remote_call_failed);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Returns null when external storage is not mounted, which isUpgradeOfThisApp rejects. The
	 * file always has the same name in the storage root, so each download replaces the previous
	 * one.
	 */
	private File getFileFromServer(String path, ProgressDialog pd)
			throws Exception {
		// 如果相等的话表示sdcard可用
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// getContentLength is -1 when the server sends no length; progress is the running byte
			// total, for example 3 reads of 1024 bytes give 3072.
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			File file = new File(android.os.Environment.getExternalStorageDirectory(),
					"telreno_latest.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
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

	/**
	 * Returns true only when the archive parses, has this app's package name, carries at least one
	 * signature and has a signature array equal to the installed one; any exception gives false.
	 */
	private boolean isUpgradeOfThisApp(File file) {
		if (file == null || !file.isFile()) {
			return false;
		}
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception ex) {
			Log.e(TAG, "error in isUpgradeOfThisApp()", ex);
			return false;
		}
	}

	private void installApk(File file) {
		Intent intent = new Intent();
		// The APK MIME type with ACTION_VIEW hands the file to the system package installer.
		intent.setAction(Intent.ACTION_VIEW);
		// 设置intent里面的数据源
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent); // 执行动作
	}

	/**
	 * Only one progress dialog is tracked; a visible one is dismissed before the new one replaces
	 * it in the field.
	 */
	private void showProgressDialog(int resId) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getText(resId));
		progressDialog.setIndeterminate(true);
		// Cancelable, so the user can close it while scanning or the upgrade check continues.
		progressDialog.setCancelable(true); 
		progressDialog.show();
	}

	/**
	 * Does nothing when no dialog exists or it is already hidden, so it can be called from any
	 * step.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
