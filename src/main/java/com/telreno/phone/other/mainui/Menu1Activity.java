/*
 * Composes and sends SMS messages through the web service using three fields: a recipient field
 * holding a comma-separated list of numbers, a content field and a signature field. The fields can
 * be prefilled from a bundle carrying KEY_ACTION, which initWithBundle reads from the saved state,
 * the launch intent or a local broadcast on INTENT_FILTER_ACTION. Tapping send checks the text,
 * normalises the recipients and hands them to AsyncSendSms, which calls WebServiceHelper off the
 * main thread. On success it stores the message in SmsHistoryDao and clears the recipient and
 * content fields. The signature lives in SignatureCacheDao and is rewritten on every edit.
 */
package com.telreno.phone.other.mainui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telreno.phone.R;
import com.telreno.phone.other.db.SignatureCacheDao;
import com.telreno.phone.other.db.SmsHistoryDao;
import com.telreno.phone.other.db.model.SignatureCache;
import com.telreno.phone.other.db.model.SmsHistory;
import com.telreno.phone.other.model.CallInfo;
import com.telreno.phone.other.ui.BaseActivity;
import com.telreno.phone.other.ui.ChooseContactActivity;
import com.telreno.phone.other.ui.SmsHistoryActivity;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.other.ws.WebServiceResult;
import com.telreno.phone.other.ws.response.SendSMSResponse;
import com.telreno.phone.ui.SipHome;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Menu1Activity extends BaseActivity implements View.OnClickListener {

  private static final String TAG = "Menu1Activity";
  /**
   * Action of the local broadcast whose extras are passed to initWithBundle, so other screens can
   * prefill this one while it already exists.
   */
  public static final String INTENT_FILTER_ACTION = "com.telreno.phone.other.mainui.Menu1Activity.broadcast";

  /**
   * Bundle key holding ACTION_SENDTO, ACTION_FORWARD or ACTION_RESEND; a bundle without it, or
   * with any other value, leaves the fields untouched.
   */
  public static final String KEY_ACTION = "KEY_ACTION";
  public static final int ACTION_SENDTO = 1;
  public static final String KEY_SENDTO_NUMBER = "KEY_SENDTO_NUMBER";

  public static final int ACTION_FORWARD = 2;

  public static final int ACTION_RESEND = 3;
  public static final String KEY_SMS_HISTORY = "KEY_SMS_HISTORY";

  /**
   * Request code for the contact picker; onActivityResult handles only this code.
   */
  public static final int REQUEST_CODE_CHOOSE_RECIPIENTS = 1;
  private EditText recipientEditText;
  private TextView signatureEditText;
  private EditText contentEditText;

  private ProgressDialog progressDialog;

  /**
   * Reapplies prefill extras while the activity is alive; it is registered in onCreate and
   * unregistered in onDestroy.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      initWithBundle(intent.getExtras());
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_menu1);
    setupView();

    // A restored state takes precedence, so the launch intent's extras are read only on a fresh
    // start.
    if (savedInstanceState != null) {
      initWithBundle(savedInstanceState);
    } else {
      Intent intent = this.getIntent();
      if (intent != null) {
        initWithBundle(intent.getExtras());
      }
    }

    IntentFilter filter = new IntentFilter();
    filter.addAction(INTENT_FILTER_ACTION);
    // Registered with the app's local broadcasts, so only the app itself can prefill the fields.
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    recipientEditText.clearFocus();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      // Back is consumed here and routed to SipHome.instance.close(false), so the default handling
      // that would finish this activity never runs.
      SipHome.instance.close(false);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.historyButton:
      startHistorySmsActivity();
      break;
    case R.id.sendButton:
      sendSms();
      break;
    case R.id.addRecipientButton:
      startChooseRecipientActivity();
      break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
    case REQUEST_CODE_CHOOSE_RECIPIENTS:
      if (resultCode == RESULT_OK && data != null && data.hasExtra(ChooseContactActivity.KEY_RECIPIENTS)) {
        // 选择回来的联系人
        Parcelable[] pArray = data.getParcelableArrayExtra(ChooseContactActivity.KEY_RECIPIENTS);
        CallInfo[] callInfos = new CallInfo[pArray.length];
        for (int i = 0; i < pArray.length; i++) {
          callInfos[i] = (CallInfo) pArray[i];
        }
        // XXX 联系人选择界面返回的联系人数据结构和recipientEditText中的文本形式不同
        // recipientEditText 中的收件人列表之间以逗号分隔，是一个文本
        // 这里把选中的联系人转换成和recipientEditText文本中的格式一样
        String originalString = recipientEditText.getText().toString().trim();
        // A separator is needed only when the field already has text that does not end in a comma.
        // Example: the field holds "8613800000000" and one picked contact has country code "86"
        // and number "13900000000", so ", 8613900000000" is appended, giving "8613800000000,
        // 8613900000000".
        boolean startWithComma = !TextUtils.isEmpty(originalString) && !originalString.endsWith(",");
        String recipientString = getRecipientString(callInfos, startWithComma);
        recipientEditText.append(recipientString);
      }
      break;

    default:
      break;
    }
  }

  private void setupView() {
    recipientEditText = (EditText) findViewById(R.id.recipientEditText);
    contentEditText = (EditText) findViewById(R.id.contentEditText);
    signatureEditText = (TextView) findViewById(R.id.signatureEditText);
    String signature = getSignature();
    // The initial value is set before the watcher is attached, so loading the signature does not
    // write it back. Every later change, including those made by initWithBundle, is saved at once.
    signatureEditText.setText(signature);
    signatureEditText.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        saveSignature(s.toString());
      }
    });

  }

  /**
   * 初始化方式：
   * 
   * 1. 从"收件人"旁边的来电号码打电话进来的：
   * 
   * Bundle参数：
   * 
   * <ul>
   * <li>KEY_ACTION = ACTION_SENDTO ;</li>
   * <li>KEY_SENDTO_NUMBER: 号码，带国家代码 ；</li>
   * </ul>
   * 
   * 2. 执行转发动作进来的：
   * 
   * Bundle参数：
   * 
   * <ul>
   * <li>KEY_ACTION = ACTION_FORWARD ;</li>
   * <li>KEY_SMS_HISTORY: 要进行转发操作的短信对象 SmsHistory 对象 ；</li>
   * </ul>
   * 
   * 3. 执行重发动作进来的：
   * 
   * Bundle参数：
   * 
   * <ul>
   * <li>KEY_ACTION = ACTION_RESEND ;</li>
   * <li>KEY_SMS_HISTORY: 要进行重发操作的短信对象 SmsHistory 对象 ；</li>
   * </ul>
   * 
   * @param bundle
   */
  private void initWithBundle(Bundle bundle) {
    // Returns without change for a null bundle, a missing KEY_ACTION or an unknown action; each
    // branch also requires its own data key before it touches the fields.
    if (bundle == null) {
      return;
    }
    if (!bundle.containsKey(KEY_ACTION)) {
      return;
    }
    int action = bundle.getInt(KEY_ACTION, 0);
    switch (action) {
    case ACTION_SENDTO:
      setSendToNumber(bundle);
      break;
    case ACTION_FORWARD:
      setForwardSms(bundle);
      break;
    case ACTION_RESEND:
      setResendSms(bundle);
      break;
    }
  }

  private void sendSms() {
    SmsHistory smsHistory = new SmsHistory("", // recipient
        contentEditText.getText().toString(), // content
        signatureEditText.getText().toString(), // signature
        appSettings.getUserName(), // sender
        new Date());// dateTime

    String recipient = recipientEditText.getText().toString();
    // The checks run in this order: both fields non-empty, fewer than 100 recipients after
    // normalising, then a full message of at most 120 characters. Each failure shows its own toast
    // and nothing is sent.
    if (isValidSms(smsHistory.getContent(), recipient)) {
      String[] recipients = getRecipientArray(recipient);
      if (recipients.length >= 100) {
        ToastUtil.showToast(Menu1Activity.this, R.string.sms_recipient_max);
        return;
      }
      // The limit is measured on getFullContent, the same string doInBackground sends, not on the
      // content field alone.
      if (smsHistory.getFullContent().length() > 120) {
        ToastUtil.showToast(Menu1Activity.this, R.string.sms_length_max);
      } else {
        // The signature is stored before sending, so it is kept even if the request fails.
        saveSignature(smsHistory.getSignature());
        AsyncSendSms task = new AsyncSendSms(smsHistory);
        task.execute(recipients);
      }
    } else {
      ToastUtil.showToast(Menu1Activity.this, R.string.sms_notnull);
    }
  }

  private void startHistorySmsActivity() {
    Intent intent = new Intent(this, SmsHistoryActivity.class);
    startActivity(intent);
  }

  private void startChooseRecipientActivity() {
    Intent intent = new Intent(this, ChooseContactActivity.class);
    intent.putExtra(ChooseContactActivity.KEY_MULTIPLE_SELECT, true);
    startActivityForResult(intent, REQUEST_CODE_CHOOSE_RECIPIENTS);
  }

  /**
   * Sends one request for all recipients. It must be built on the main thread because the
   * constructor opens the progress dialog, which onPostExecute dismisses.
   */
  private class AsyncSendSms extends AsyncTask<String, Void, SendSMSResponse> {

    private SmsHistory smsHistory = new SmsHistory();

    public AsyncSendSms(SmsHistory smsHistory) {
      super();
      this.smsHistory = smsHistory;
      showProgressDialog();
    }

    @Override
    protected SendSMSResponse doInBackground(String... params) {
      String username = appSettings.getUserName();
      String password = appSettings.getUserPass();
      String recipient = "";
      // Joins the normalised numbers with bare commas, so {"86138", "139"} becomes "86138,139".
      // This joined string is also the recipient stored in history and later restored by
      // setResendSms.
      for (String r : params) {
        if (!recipient.equals("")) {
          recipient += ",";
        }
        recipient += r;
      }
      smsHistory.setRecipient(recipient);
      // The last argument is the length of the same full content string that is sent.
      SendSMSResponse response = WebServiceHelper.sendSMS(username, password, smsHistory.getRecipient(), smsHistory.getFullContent(), smsHistory.getFullContent().length());
      return response;
    }

    @Override
    protected void onPostExecute(SendSMSResponse result) {
      super.onPostExecute(result);
      dismissProgressDialog();
      WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(result, getApplicationContext());
      // On failure the fields are kept so the user can retry, and the toast appends the message
      // from the parsed result.
      if (!wsResult.hasError()) {
        ToastUtil.showToast(Menu1Activity.this, getString(R.string.sms_sendok));
        // XXX Only save the record if the SMS sent successfully.
        saveSmsHistory(smsHistory);
        recipientEditText.setText("");
        contentEditText.setText("");
      } else {
        ToastUtil.showToast(Menu1Activity.this, getString(R.string.sms_sendfail) + "\n" + wsResult.getReturnMessage());
      }
    }
  }

  private boolean isValidSms(String content, String recipient) {
    if (TextUtils.isEmpty(content) || TextUtils.isEmpty(recipient)) {
      return false;
    }
    return true;
  }

  /**
   * Splits on commas, strips '+', '-' and spaces from each part and drops parts that end up empty.
   * Example: " +86-138 ,, 139" yields {"86138", "139"}.
   */
  private String[] getRecipientArray(String recipient) {
    List<String> recipients = new ArrayList<String>();
    String[] recipientSplit = recipient.split(",");
    for (String r : recipientSplit) {
      String number = r.trim().replace("+", "").replace("-", "").replace(" ", "");
      if (!number.equals("")) {
        recipients.add(number);
      }
    }
    return recipients.toArray(new String[] {});
  }

  /**
   * Builds country code plus number for each contact with a non-empty number, separated by ", ".
   * The optional leading ", " joins the result to text already in the field.
   */
  private String getRecipientString(CallInfo[] recipientArray, boolean startWithComma) {
    String recipient = "";
    for (CallInfo r : recipientArray) {
      if (!TextUtils.isEmpty(r.getPhoneNumber())) {
        if (!recipient.equals("")) {
          recipient += ", ";
        }
        recipient += r.getCountryCode() + r.getPhoneNumber();
      }
    }
    return (startWithComma ? ", " : "") + recipient;
  }

  // 签名表操作方法
  private void saveSignature(String signature) {
    SignatureCacheDao.getInstance(this).createOrUpdate(signature);
  }

  /**
   * Falls back to the user's full phone number when no signature is cached, and stores it so later
   * reads come from the cache.
   */
  private String getSignature() {
    String signature;

    SignatureCache signatureCache = SignatureCacheDao.getInstance(this).get();
    if (signatureCache == null) {
      signature = appSettings.getUserFullPhoneNumber();
      SignatureCacheDao.getInstance(this).createOrUpdate(signature);
    } else {
      signature = signatureCache.getValue();
    }
    return signature;
  }

  // 短信历史记录表操作方法
  private void saveSmsHistory(String recipient, String content, String signature) {
    SmsHistory smsHistory = new SmsHistory(recipient, content, signature, appSettings.getUserName(), new Date());
    SmsHistoryDao.getInstance(this).add(smsHistory);
  }

  private void saveSmsHistory(SmsHistory smsHistory) {
    SmsHistoryDao.getInstance(this).add(smsHistory);
  }

  /**
   * Fills only the recipient and clears content and signature. Clearing the signature also fires
   * the watcher from setupView, which stores the empty signature.
   */
  private void setSendToNumber(Bundle bundle) {
    if (bundle.containsKey(KEY_SENDTO_NUMBER)) {
      String sendTo = bundle.getString(KEY_SENDTO_NUMBER);
      Log.d(TAG, "! setSendToNumber");
      recipientEditText.setText(sendTo);
      contentEditText.setText("");
      signatureEditText.setText("");
    }
  }

  /**
   * Forwarding keeps the old content and signature but leaves the recipient empty for the user to
   * fill.
   */
  private void setForwardSms(Bundle bundle) {
    if (bundle.containsKey(KEY_SMS_HISTORY)) {
      SmsHistory smsHistory = bundle.getParcelable(KEY_SMS_HISTORY);
      Log.d(TAG, String.format("! setForwardSMS; smsHistory.getSignature() = %s", smsHistory.getSignature()));
      recipientEditText.setText("");
      contentEditText.setText(smsHistory.getContent());
      signatureEditText.setText(smsHistory.getSignature());
    }
  }

  /**
   * Resending restores all three fields from the history entry, including its stored recipient
   * string.
   */
  private void setResendSms(Bundle bundle) {
    if (bundle.containsKey(KEY_SMS_HISTORY)) {
      SmsHistory smsHistory = bundle.getParcelable(KEY_SMS_HISTORY);
      Log.d(TAG, String.format("! setResendSms; smsHistory.getSignature() = %s", smsHistory.getSignature()));
      recipientEditText.setText(smsHistory.getRecipient());
      contentEditText.setText(smsHistory.getContent());
      signatureEditText.setText(smsHistory.getSignature());
    }
  }

  private void showProgressDialog() {
    // The dialog is indeterminate and not cancelable, so the user cannot dismiss it while the
    // request runs.
    progressDialog = ProgressDialog.show(this, "", getString(R.string.httping_sendSms), true, false);
  }

  private void dismissProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

}
