/*
 * Settings screen for the callback feature with three checkboxes: vibrate on an incoming call,
 * audio while waiting, and auto answer. Each box shows the value stored in AppSettings, and every
 * toggle writes straight back to AppSettings, so there is no separate save step.
 */
package com.telreno.phone.other.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telreno.phone.R;

public class CallBackSettingActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	private CheckBox callinVibrateButton;
	private CheckBox waitAudioButton;
	private CheckBox autoAnswerButton;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_callback_setting);
		callinVibrateButton = (CheckBox) findViewById(R.id.callinVibrateButton);
		waitAudioButton = (CheckBox) findViewById(R.id.waitAudioButton);
		autoAnswerButton = (CheckBox) findViewById(R.id.autoAnswerButton);
		
		// The stored values are loaded before the listeners are attached, so the setChecked calls
		// in loadSettings do not trigger onCheckedChanged and write the same values back.
		loadSettings();
		
		callinVibrateButton.setOnCheckedChangeListener(this);
		waitAudioButton.setOnCheckedChangeListener(this);
		autoAnswerButton.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Closes the screen when the view with the btn_left id is clicked.
		case R.id.btn_left:
			finish();
			break;

		default:
			break;
		}
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.callinVibrateButton:
			appSettings.setUseCallbackCallinVibrate(isChecked);
			break;
			
		case R.id.waitAudioButton:
			appSettings.setUseCallbackWaitingAudio(isChecked);
			break;
			
		case R.id.autoAnswerButton:
			appSettings.setUseCallbackAutoAnswer(isChecked);
			break;

		default:
			break;
		}
	}
	
	private void loadSettings() {
		boolean useCallinVibrate = appSettings.getUseCallbackCallinVibrate();
		boolean useWaitAudio = appSettings.getUseCallbackWaitingAudio();
		boolean useAutoAnswer = appSettings.getUseCallbackAutoAnswer();
		
		callinVibrateButton.setChecked(useCallinVibrate);
		waitAudioButton.setChecked(useWaitAudio);
		autoAnswerButton.setChecked(useAutoAnswer);
	}

}
