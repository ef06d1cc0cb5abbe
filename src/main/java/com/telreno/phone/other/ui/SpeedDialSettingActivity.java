/*
 * Lets the user pick one contact number and one of three call methods for a speed-dial slot, and
 * returns both to the caller. The contact comes from ChooseContactActivity in single-select mode.
 * It is shown in a container that stays hidden until a contact is set. The method comes from three
 * tappable containers, each tagged with a holder pointing at its radio button. Both values start
 * from saved state or the launching intent, so an edit opens with the current choice, and they are
 * sent back only when both are present.
 */
package com.telreno.phone.other.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telreno.phone.R;
import com.telreno.phone.other.model.CallInfo;
import com.telreno.phone.other.util.ContactPhotoLoader;
import com.telreno.phone.other.util.ContactsHelper;
import com.telreno.phone.other.util.ToastUtil;

public class SpeedDialSettingActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = SpeedDialSettingActivity.class.getSimpleName();
    private final static int REQUEST_CODE_CHOOSE_CONTACT = 1;
    public final static String KEY_CHOOSEN_CONTACT = "KEY_CHOOSEN_CONTACT";
    public final static String KEY_CALL_METHOD = "KEY_CALL_METHOD";
    private ContactPhotoLoader imageLoader;
    /**
     * Filled in the order net phone, call back, free call; setRadioChecked and setCallMethod both
     * rely on that order.
     */
    private RadioButton[] callMethodRadios;
    private RelativeLayout choosenContactContainer;
    private CallInfo choosenContact;
    /**
     * 0 means no method has been chosen yet; otherwise the value is 1 to 3.
     */
    private int callMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_speed_dial_setting);
        imageLoader = ContactPhotoLoader.getInstance();
        // index + 1 is the call method: 1 net phone, 2 call back, 3 free call
        callMethodRadios = new RadioButton[3];
        RadioViewHolder holder1 = new RadioViewHolder();
        holder1.methodRadio = (RadioButton) findViewById(R.id.netPhoneRadio);
        // The tag lets a click on the container find its radio button in setRadioChecked.
        findViewById(R.id.netPhoneContainer).setTag(holder1);
        callMethodRadios[0] = holder1.methodRadio;
        RadioViewHolder holder2 = new RadioViewHolder();
        holder2.methodRadio = (RadioButton) findViewById(R.id.callBackRadio);
        findViewById(R.id.callBackContainer).setTag(holder2);
        callMethodRadios[1] = holder2.methodRadio;
        RadioViewHolder holder3 = new RadioViewHolder();
        holder3.methodRadio = (RadioButton) findViewById(R.id.freeCallRadio);
        findViewById(R.id.freeCallContainer).setTag(holder3);
        callMethodRadios[2] = holder3.methodRadio;
        choosenContactContainer = (RelativeLayout) findViewById(R.id.choosenContactContainer);
        choosenContactContainer.setVisibility(View.GONE);
        ContactViewHolder holder = new ContactViewHolder();
        holder.contactName = (TextView) choosenContactContainer.findViewById(R.id.contactName);
        holder.contactPhoto = (ImageView) choosenContactContainer.findViewById(R.id.contactPhoto);
        holder.countryCode = (TextView) choosenContactContainer.findViewById(R.id.countryCode);
        holder.phoneNumber = (TextView) choosenContactContainer.findViewById(R.id.phoneNumber);
        // The holder is read back from this tag in setChoosenContact.
        choosenContactContainer.setTag(holder);
        if (savedInstanceState != null) {
            initFromBundle(savedInstanceState);
        } else {
            initFromBundle(getIntent().getExtras());
        }
        // Restored values are applied only after the views are wired, since both setters write
        // into them.
        if (choosenContact != null) {
            setChoosenContact(choosenContact);
        }
        if (callMethod > 0) {
            setCallMethod(callMethod);
        }
    }

    @Override
    public void onResume() {
        imageLoader.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        imageLoader.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        imageLoader.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The contact may be null here; initFromBundle then restores null, and the container stays
        // hidden.
        outState.putParcelable(KEY_CHOOSEN_CONTACT, choosenContact);
        outState.putInt(KEY_CALL_METHOD, callMethod);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CHOOSE_CONTACT:
                if (resultCode == Activity.RESULT_OK
                        && data != null
                        && data.hasExtra(ChooseContactActivity.KEY_RECIPIENTS)) {
                    Parcelable[] pArray = data.getParcelableArrayExtra(ChooseContactActivity.KEY_RECIPIENTS);
                    // Only the first returned entry is used; an empty array keeps the previous
                    // choice.
                    if (pArray.length > 0) {
                        CallInfo phoneInfo = (CallInfo) pArray[0];
                        setChoosenContact(phoneInfo);
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_right:
                returnResult();
                break;
            case R.id.freeCallContainer:
            case R.id.netPhoneContainer:
            case R.id.callBackContainer:
                setRadioChecked(v);
                break;
            case R.id.chooseContactContainer:
                startChooseContactActivity();
                break;
        }
    }

    private void initFromBundle(Bundle bundle) {
        if (bundle != null) {
            if (bundle.containsKey(KEY_CHOOSEN_CONTACT)) {
                choosenContact = bundle.getParcelable(KEY_CHOOSEN_CONTACT);
            }
            if (bundle.containsKey(KEY_CALL_METHOD)) {
                callMethod = bundle.getInt(KEY_CALL_METHOD);
            }
        }
    }

    private void setChoosenContact(CallInfo phoneInfo) {
        choosenContact = phoneInfo;
        if (phoneInfo != null) {
            ContactViewHolder holder = (ContactViewHolder) choosenContactContainer.getTag();
            holder.contactName.setText(phoneInfo.getDisplayName());
            holder.countryCode.setText(phoneInfo.getCountryCode());
            holder.phoneNumber.setText(phoneInfo.getPhoneNumber());
            ContactsHelper.loadContactPhoto(this, phoneInfo.getContactId(), holder.contactPhoto);
            choosenContactContainer.setVisibility(View.VISIBLE);
        }
    }

    private void setRadioChecked(View v) {
        RadioViewHolder holder = (RadioViewHolder) v.getTag();
        // Checks the radio that matches the tapped container, unchecks the rest, and stores index
        // + 1. Tapping the call back container gives index 1 and callMethod 2.
        for (int i = 0; i < callMethodRadios.length; i++) {
            RadioButton radio = callMethodRadios[i];
            if (radio.equals(holder.methodRadio)) {
                radio.setChecked(true);
                callMethod = i + 1;
            } else {
                radio.setChecked(false);
            }
        }
    }

    private void setCallMethod(int callMethod) {
        // Values outside 1 to the radio count are ignored, leaving the radios as laid out.
        if (callMethod > 0 && callMethod <= callMethodRadios.length) {
            callMethodRadios[callMethod - 1].setChecked(true);
        }
    }

    private void returnResult() {
        // The method is checked before the contact, so with neither chosen the user sees the
        // method message first. The extras keys match what SpeedDialFragment requires before it
        // saves.
        if (callMethod <= 0) {
            ToastUtil.showToast(this, R.string.select_call_method_before_save_message);
        } else if (choosenContact == null) {
            ToastUtil.showToast(this, R.string.select_contact_before_save_message);
        } else {
            Intent intent = new Intent();
            intent.putExtra(KEY_CHOOSEN_CONTACT, choosenContact);
            intent.putExtra(KEY_CALL_METHOD, callMethod);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private void startChooseContactActivity() {
        Intent intent = new Intent(this, ChooseContactActivity.class);
        // Asks for single selection; onActivityResult still reads an array and takes its first
        // item.
        intent.putExtra(ChooseContactActivity.KEY_MULTIPLE_SELECT, false);
        startActivityForResult(intent, REQUEST_CODE_CHOOSE_CONTACT);
    }

    /**
     * Views that show the chosen contact, stored as the container's tag.
     */
    private class ContactViewHolder {
        public TextView contactName;
        public ImageView contactPhoto;
        public TextView countryCode;
        public TextView phoneNumber;
    }

    private class RadioViewHolder {
        public RadioButton methodRadio;
    }

}
