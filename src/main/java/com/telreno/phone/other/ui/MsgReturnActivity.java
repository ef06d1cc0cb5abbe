/*
 * Sends free-text user feedback. Typing past 200 characters trims the text back, and a tap on the
 * send layout rejects empty text and needs a connection. It then shows a progress dialog and runs
 * AsyncFeedBack, which posts the text with the stored user name and toasts the outcome. The `text`
 * field is set on the UI thread before the task starts and is read by the background call.
 */
package com.telreno.phone.other.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telreno.phone.R;
import com.telreno.phone.other.util.NetworkUtil;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.widget.SimpleDialog;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.other.ws.WebServiceResult;
import com.telreno.phone.other.ws.response.UserFeedbackResponse;

public class MsgReturnActivity extends BaseActivity implements TextWatcher {
	private LinearLayout send;
	private EditText msg;
	/**
	 * Captured at send time; the background task reads this field, not the edit box.
	 */
	private String text;
	private Context con;
	private SimpleDialog dialog;
	private PhoneNumberFormattingTextWatcher digitFormater;
	private Button btn_left;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_msg_return);
		con = this;
		digitFormater=new PhoneNumberFormattingTextWatcher();
		btn_left = (Button) findViewById(R.id.btn_left);
		send = (LinearLayout) findViewById(R.id.linearLayout2);
		msg = (EditText) findViewById(R.id.editText2);
		msg.addTextChangedListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			super.onBackPressed();
			break;
		case R.id.linearLayout2:
			text = msg.getText().toString();
			
			// Only an exactly empty string is rejected; whitespace-only text is sent.
			if("".equals(text)){
				ToastUtil.showToast(this, R.string.error_data_not_null);
				break;
			}
			if (NetworkUtil.isConnected(this)) {
				dialog = new SimpleDialog(con, R.layout.dialog_httping);
				dialog.show();
				dialog.setText(R.id.title, R.string.feedback_title);
				dialog.setText(R.id.tv_content, R.string.feedback_tip);
				// The "" argument is ignored; doInBackground sends `text`.
				new AsyncFeedBack().execute("");
			} else
				ToastUtil.showToast(this, getString(R.string.wrongnet));
			break;
		default:
			break;
		}
	}

	private class AsyncFeedBack extends AsyncTask<String, String, UserFeedbackResponse> {
		@Override
		protected UserFeedbackResponse doInBackground(String... params) {
			return WebServiceHelper.userFeedback(appSettings.getUserName(), text);
		}
		
		@Override
		protected void onPostExecute(UserFeedbackResponse result) {
			super.onPostExecute(result);
			// The dialog was created in onClick right before this task started, so it is set here.
			dialog.dismiss();
			WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(result, getApplicationContext());
			if (!wsResult.hasError()) {
				ToastUtil.showToast(con, getString(R.string.feedback_pass));
			} else {
				ToastUtil.showToast(con, getString(R.string.feedback_fail) + "\n"
						+ wsResult.getReturnMessage());
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Text over 200 characters is cut to the first 200 with a toast; setText calls this
		// watcher again, and that second pass sees exactly 200 and stops.
		if(msg.getText().length()>200){
			ToastUtil.showToast(this, "the feedback is too long,200 characters will be accepted.");
			msg.setText(msg.getText().subSequence(0, 200));
		}
	}
}
