/*
 * Lists the stored call recordings and lets the user play, pause or delete each one from its row.
 * The list adapter builds each row from a CallRecording, resolving the phone number to a contact
 * name and formatting the date and duration. Button clicks from every row come back to this
 * activity's onClick, which drives a single shared MediaPlayer. The fields mediaPlayer, isPlaying
 * and currentItem together record which recording is loaded, whether it is sounding, and which
 * row's button must show the pause icon. Deleting a recording removes the file and the database
 * row, then reloads the whole list.
 */
package com.telreno.phone.other.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.telreno.phone.R;
import com.telreno.phone.other.db.CallRecordingDao;
import com.telreno.phone.other.db.model.CallRecording;
import com.telreno.phone.other.model.CallInfo;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.widget.SimpleDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallRecordingsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = "CallRecordingsActivity";

	private ListView recordingListView;
	private CallRecordingListAdapter recordingListAdapter;

	/**
	 * The only player in the activity: it is created lazily for one recording's file and set back
	 * to null whenever it is released.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Set true by playRecording and false by pauseRecording and deleteRecording, so a click on the
	 * current row's button can decide between pause and resume.
	 */
	private boolean isPlaying;
	/**
	 * Holder of the row whose play button shows the playing or paused state; rows are matched to
	 * it by recording id, not by holder identity.
	 */
	private CallRecordingViewHolder currentItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_call_recordings);
		recordingListView = (ListView) findViewById(R.id.recordingList);
		if (recordingListAdapter == null) {
			recordingListAdapter = new CallRecordingListAdapter(this, null);
		}

		recordingListView.setAdapter(recordingListAdapter);
		recordingListView.setOnItemClickListener(this);
		loadData();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Pausing, rather than releasing, keeps the player and its position, so pressing play on
		// the same row later resumes from there.
		pauseRecording();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The player is released here so it does not outlive the activity.
		resetMediaPlayer();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.playButton:
			CallRecordingViewHolder item = (CallRecordingViewHolder) v.getTag();
			// Example: recording 5 is playing and row 5 is clicked, so it pauses. If row 5 is
			// clicked again, isItemPlaying is still true, so playRecording(item, false) resumes
			// the existing player. If row 7 is clicked instead, the old player is reset and a new
			// one is built.
			boolean isItemPlaying = isPlayingThis(item);

			if (isPlaying && isItemPlaying) {
				pauseRecording();
				return;
			}

			playRecording(item, !isItemPlaying);
			break;
		case R.id.deleteButton:
			item = (CallRecordingViewHolder) v.getTag();
			deleteRecording(item.callRecording);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	private void loadData() {
		// Replaces the adapter's whole list with every row the DAO returns; there is no
		// incremental update.
		List<CallRecording> callRecordings = CallRecordingDao.getInstance(this).getAll();
		recordingListAdapter.setData(callRecordings);
	}

	private void newMediaPlayer(Uri audioUri) {
		// MediaPlayer.create returns an already prepared player, or null if the file cannot be
		// loaded, in which case only a toast is shown.
		mediaPlayer = MediaPlayer.create(getApplicationContext(), audioUri);

		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// On completion the player is released, so the next play click on any row
					// builds a fresh player from the start of the file.
					resetMediaPlayer();
					currentItem.playButton.setBackgroundResource(R.drawable.selector_btn_play_recording);
					currentItem = null;
				}
			});
		} else {
			ToastUtil.showToast(this, R.string.load_media_player_failed);
		}
	}

	private void playMediaPlayer() {
		try {
			// The isPlaying guard makes a repeated start on a running player a no-op; exceptions
			// from an invalid player state are only logged.
			if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
				mediaPlayer.start();
			}
		} catch (Exception ex) {
			Log.e(TAG, "error in playMediaPlayer()", ex);
		}
	}

	private void pauseMediaPlayer() {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		} catch (Exception ex) {
			Log.e(TAG, "error in pauseMediaPlayer()", ex);
		}
	}

	private void resetMediaPlayer() {
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
			}
		} catch (Exception ex) {
			Log.e(TAG, "error in resetMediaPlayer()", ex);
		} finally {
			// Cleared in finally, so a failed stop or release still leaves a null field and the
			// next playRecording creates a new player.
			mediaPlayer = null;
		}
	}

	private boolean isPlayingThis(CallRecordingViewHolder item) {
		// Compares recording ids, because getView makes a new holder for every row it binds.
		return currentItem != null && item != null && currentItem.callRecording.getId() == item.callRecording.getId();
	}

	private void playRecordingExternal(CallRecording item) {
		// Hands the file to any app that accepts a WAV view intent, declaring the type explicitly.
		Uri audioUri = Uri.parse("file://" + item.getRecordingFile());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(audioUri, "audio/x-wav");
		startActivity(intent);
	}

	/**
	 * needResetMediaPlayer is true when switching to a different recording; when it is false and a
	 * player exists, that player resumes at its current position.
	 */
	private void playRecording(CallRecordingViewHolder item, boolean needResetMediaPlayer) {

		if (item != null) {
			// 取消旧播放项
			if (currentItem != null) {
				currentItem.playButton.setBackgroundResource(R.drawable.selector_btn_play_recording);
			}

			// 设置新播放项
			currentItem = item;

			// 创建Uri
			Uri audioUri = Uri.parse("file://" + currentItem.callRecording.getRecordingFile());

			// When the reset happens, mediaPlayer is null afterwards, so the branch below loads
			// the new file.
			if (needResetMediaPlayer) {
				resetMediaPlayer();
			}

			// 新建媒体播放器.
			if (mediaPlayer == null) {
				newMediaPlayer(audioUri);
			}

			// 播放媒体
			playMediaPlayer();

			// 设置按钮状态
			currentItem.playButton.setBackgroundResource(R.drawable.selector_btn_pause_recording);
			isPlaying = true;
		}
	}

	/**
	 * The icon and flag are updated even when there is no player, so a stale pause icon is
	 * cleared.
	 */
	private void pauseRecording() {
		pauseMediaPlayer();
		if (currentItem != null)
			currentItem.playButton.setBackgroundResource(R.drawable.selector_btn_play_recording);
		isPlaying = false;
	}

	/**
	 * Playback is stopped and released before the dialog appears, so it stays stopped even if the
	 * user cancels.
	 */
	private void deleteRecording(final CallRecording callRecording) {
		// 暂停播放
		pauseRecording();

		// 清除播放器
		resetMediaPlayer();

		// 重置播放状态
		currentItem = null;
		isPlaying = false;

		// 确认删除对话框
		final SimpleDialog confirmDialog = new SimpleDialog(this, R.layout.dialog_2button);
		confirmDialog.setText(R.id.title, R.string.confirm_dialog_title);
		confirmDialog.setText(R.id.content, R.string.confirm_delete_recording);

		confirmDialog.addListener(R.id.btn_left, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
		confirmDialog.addListener(R.id.btn_right, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();

				// 删除记录文件
				deleteRecordingFile(callRecording.getRecordingFile());
				// 删除数据库记录
				deleteRecordingRow(callRecording.getId());
				// 从表中重新加载数据
				loadData();
			}
		});
		confirmDialog.show();
	}

	private void deleteRecordingRow(int id) {
		CallRecordingDao.getInstance(this).deleteById(id);
	}

	/**
	 * A path with no file is skipped, so the database row is still removed below.
	 */
	private void deleteRecordingFile(String fileName) {
		File f = new File(fileName);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Rows are bound from callRecordings; the list reference is replaced wholesale by setData.
	 */
	private class CallRecordingListAdapter extends BaseAdapter {
		private Context context;
		private List<CallRecording> callRecordings;

		public CallRecordingListAdapter(Context context, List<CallRecording> callRecordings) {
			super();
			this.context = context;
			// A null list becomes an empty one, so getCount returns 0 until loadData supplies the
			// data.
			this.callRecordings = callRecordings == null ? new ArrayList<CallRecording>() : callRecordings;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 创建视图.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_callrecording, null);
			}

			// 绑定UI控件.
			CallRecordingViewHolder holder = new CallRecordingViewHolder();
			holder.recordingName = (TextView) convertView.findViewById(R.id.recordingName);
			holder.recordingDate = (TextView) convertView.findViewById(R.id.recordingDate);
			holder.recordingDuration = (TextView) convertView.findViewById(R.id.recordingDuration);
			holder.playButton = (Button) convertView.findViewById(R.id.playButton);
			holder.deleteButton = (Button) convertView.findViewById(R.id.deleteButton);
			convertView.setTag(holder);

			// 读取数据
			final CallRecording callRecording = callRecordings.get(position);
			// 读取通讯录用户信息
			final CallInfo callInfo = getCallInfoByPhoneNumber(callRecording.getPhoneNumber());

			// 填写数据.
			holder.callRecording = callRecording;
			holder.recordingName.setText(callInfo.getDisplayName());
			holder.recordingDate.setText(getDateString(callRecording.getRecordingDate()));
			holder.recordingDuration.setText(getDurationString(callRecording.getDuration()));

			// A recycled row may have shown the playing recording: the icon follows this row's
			// recording, and the playing recording's row becomes the one its icon updates go to.
			boolean isCurrent = isPlayingThis(holder);
			if (isCurrent) {
				currentItem = holder;
			}
			holder.playButton.setBackgroundResource(isCurrent && isPlaying ? R.drawable.selector_btn_pause_recording
					: R.drawable.selector_btn_play_recording);
			holder.playButton.setTag(holder);
			holder.playButton.setOnClickListener(CallRecordingsActivity.this);

			holder.deleteButton.setTag(holder);
			holder.deleteButton.setOnClickListener(CallRecordingsActivity.this);
			return convertView;
		}

		@Override
		public int getCount() {
			return callRecordings.size();
		}

		@Override
		public Object getItem(int position) {
			return callRecordings.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; recording ids are kept in the holders instead.
			return position;
		}

		/**
		 * 重设数据.
		 */
		public void setData(List<CallRecording> callRecordings) {
			this.callRecordings = callRecordings;
			this.notifyDataSetChanged();
		}

		/**
		 * 获取电话号码的注册用户信息.
		 * 
		 */
		private CallInfo getCallInfoByPhoneNumber(String phoneNumber) {
			CallInfo callInfo = new CallInfo();

			// Numbers starting with either four-digit marker have it stored as the prefix and
			// stripped off, so only the remaining digits are parsed and looked up.
			if (phoneNumber.startsWith("0001") || phoneNumber.startsWith("0002")) {
				callInfo.setPhonePrefix(phoneNumber.substring(0, 4));
				phoneNumber = phoneNumber.substring(4);
			}

			// 解析国际号码.
			callInfo.setPhoneNumber(phoneNumber);
			try {
				PhoneNumberUtil util = PhoneNumberUtil.getInstance();
				// The leading plus makes the digits parse as an international number with no
				// default region. On success the country code and national number are stored; on
				// NumberParseException the unparsed digits remain the lookup number.
				Phonenumber.PhoneNumber pn = util.parse("+" + phoneNumber, null);
				if (pn != null) {
					callInfo.setCountryCode(String.valueOf(pn.getCountryCode()));
					callInfo.setPhoneNumber(String.valueOf(pn.getNationalNumber()));
				}
			} catch (NumberParseException e) {
				// 无法解析时保留原始号码
			}

			// 获取电话簿信息.
			ContentResolver contentResolver = context.getContentResolver();
			// The contact lookup uses the national number only, without country code or prefix.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(callInfo.getPhoneNumber()));

			Cursor cursor = contentResolver.query(uri, new String[] { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			try {
				if (cursor != null && cursor.getCount() > 0) {
					// Only the first matching contact is used; with no match the display name
					// stays whatever CallInfo defaults to.
					cursor.moveToFirst();
					callInfo.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
					callInfo.setContactId(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

			return callInfo;
		}

		private String getDateString(Date date) {
			// A new formatter on each call yields, for example, 2024-01-31 09:05:07 in the
			// device's default locale and time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return dateFormat.format(date);
		}

		private String getDurationString(long duration) {
			// Milliseconds are rounded to seconds, then to whole minutes from 60 seconds up.
			// Example: 90500 ms gives round(90.5) = 91 s, then round(91 / 60f) = round(1.52) = 2
			// minutes; 59400 ms gives 59 seconds.
			long duraSecond = Math.round(duration / 1000f);
			String duraSign;

			if (duraSecond >= 60) {
				long duraMinute = Math.round(duraSecond / 60f);
				duraSign = CallRecordingsActivity.this.getString(R.string.record_duration_minute, duraMinute);
			} else {
				duraSign = CallRecordingsActivity.this.getString(R.string.record_duration_second, duraSecond);
			}
			return duraSign;
		}
	}

	/**
	 * UI 对象类.
	 * 
	 */
	private class CallRecordingViewHolder {
		public CallRecording callRecording;
		public TextView recordingName;
		public TextView recordingDate;
		public TextView recordingDuration;
		public Button playButton;
		public Button deleteButton;
	}

}
