/*
 * Waiting screen shown while a callback call is expected. It reads the three callback settings
 * once, listens for phone call-state changes, can loop an asset audio clip, and closes itself
 * after sixty seconds if nothing happens. When the call rings it stops the audio and, depending on
 * the settings, vibrates and sends an answer key event. onDestroy stops audio and vibration and
 * removes the call-state listener.
 */
package com.telreno.phone.other.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.telreno.phone.R;

import java.io.IOException;

public class CallBackWaitingActivity extends BaseActivity {
	
	private static final String TAG = "CallBackWaitingActivity";
	
	private static final String WAITING_AUDIO_FILE = "music.mp3";
	
	/**
	 * 60 * 1000 = 60000 ms, the delay after which the screen closes if no call has come.
	 */
	private static final int WAITING_PERIOD = 60 * 1000;
	
	/**
	 * Android vibrate pattern: wait 0 ms, vibrate 1000 ms, pause 1000 ms; with repeat index 0 it
	 * loops until cancel.
	 */
	private static final long[] VIBRATE_PATTERN = { 0, 1000, 1000 };
	
	private boolean useCallbackAutoAnswer;
	private boolean useCallbackCallinVibrate;
	private boolean useCallbackWaitingAudio;
	
	private TelephonyManager tm;
	
	private MediaPlayer mediaPlayer;
	
	private Vibrator vibrator;
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message code 1 is the timeout posted in onCreate.
			if (msg.what == 1) {
				finish();
			}
			super.handleMessage(msg);
		}
		
	};
	
	private PhoneStateListener callStateListener = new PhoneStateListener() {
		
		// Records that ringing was seen, so an IDLE report before any call leaves the screen open
		// and only the IDLE after a call closes it.
		private boolean hasCall = false;
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				if (hasCall) {
					finish();
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				hasCall = true;
				stopWaitingAudio();
				// The settings were copied into fields in onCreate, so changes made while this
				// screen is open are not seen here.
				if (useCallbackCallinVibrate) {
					startVibrate();
				}
				if (useCallbackAutoAnswer) {
					answerCall();
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// Going off hook means the call was answered, so the waiting screen is no longer
				// needed.
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_callback_waiting);
        
        useCallbackAutoAnswer = appSettings.getUseCallbackAutoAnswer();
        useCallbackCallinVibrate = appSettings.getUseCallbackCallinVibrate();
        useCallbackWaitingAudio = appSettings.getUseCallbackWaitingAudio();
        
        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE); 
    	tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    	
    	if (useCallbackWaitingAudio) {
    		playWaitingAudio();
    	}
    	
    	Message stopWaitingMessage = new Message();
    	stopWaitingMessage.what = 1;
    	// Posts code 1 so handleMessage finishes the activity after WAITING_PERIOD if the call
    	// state has not closed it first.
    	handler.sendMessageDelayed(stopWaitingMessage, WAITING_PERIOD);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		stopWaitingAudio();
		stopVibrate();
		// LISTEN_NONE unregisters the listener so it no longer gets call-state events after the
		// activity is gone.
		tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
	
	private void playWaitingAudio() {
		try {
			AssetFileDescriptor afd = getResources().getAssets().openFd(WAITING_AUDIO_FILE);
			mediaPlayer = new MediaPlayer();
			// Looping keeps the clip playing until stopWaitingAudio runs on ringing or on destroy.
			mediaPlayer.setLooping(true);
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// The descriptor can be closed once setDataSource has taken its offset and length.
			afd.close();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			Log.e(TAG, "error in playWaitingAudio()", e);
			// On a failed load the half-set-up player is released and cleared, so later stop calls
			// see null and skip it.
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}

	private void stopWaitingAudio() {
		try {
			// The player is stopped and released only if it is currently playing; errors are
			// logged and ignored.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
		} catch(Exception e) {
			Log.e(TAG, "error in stopWaitingAudio()");
		}
	}
	
	private void startVibrate() {
		try {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_PATTERN, 0);
		} catch (Exception e) {
			Log.e(TAG, "error in startVibrate()", e);
		}
	}
	
	private void stopVibrate() {
		try {
			if (vibrator != null) {
				vibrator.cancel();
			}
		} catch (Exception e) {
			Log.e(TAG, "error in stopVibrate()", e);
		}
	}
	
	private void answerCall() {
		Intent answer = new Intent(Intent.ACTION_MEDIA_BUTTON);
		// Sends a headset-hook key-up as a media-button ordered broadcast, then closes this
		// screen.
		answer.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		sendOrderedBroadcast(answer, null);
		finish();
	}

}
