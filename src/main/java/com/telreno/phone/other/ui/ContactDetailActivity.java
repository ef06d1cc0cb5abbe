/*
 * Shows one device contact and lets the user call or text its numbers by several call methods.
 * setContact resolves the contact URI and starts two cursor loaders. The detail load fills the
 * name, photo and favorite state, shows cached free-call accounts and then fetches online ones in
 * the background. The phone load rebuilds one row per number, each with a country-code button and
 * a selection radio. The action buttons work on selectedPhoneInfo, which the radios keep current,
 * and record that number as the contact's default; the contact URI, selected number and pending
 * country-code row survive recreation through the saved state.
 */
package com.telreno.phone.other.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.telreno.phone.R;
import com.telreno.phone.other.db.ContactPhoneDao;
import com.telreno.phone.other.db.FavoriteContactDao;
import com.telreno.phone.other.db.TelrenoContactDao;
import com.telreno.phone.other.db.model.ContactPhone;
import com.telreno.phone.other.db.model.TelrenoContact;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.mainui.Constants.CallMethod;
import com.telreno.phone.other.model.PhoneInfo;
import com.telreno.phone.other.util.CallHelper;
import com.telreno.phone.other.util.ContactPhotoLoader;
import com.telreno.phone.other.util.ContactsHelper;
import com.telreno.phone.other.util.GraphicUtil;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.widget.AutoResizeTextView;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.other.ws.WebServiceResult;
import com.telreno.phone.other.ws.response.PbkGetOnlineAccountResponse;
import com.telreno.phone.ui.SipHome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as the click listener for every button it creates, including rows inflated at run time,
 * and as the callbacks for both contact loaders; it dispatches on view id and loader id.
 */
public class ContactDetailActivity extends FragmentActivity implements
        OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Saved-state key for the URI of the displayed contact.
     */
    public static final String KEY_CONTACT_URI =
            "com.telreno.phone.other.ui.ContactDetailActivity.KEY_CONTACT_URI";
    /**
     * Saved-state key for the PhoneInfo of the row whose country code is being picked, so the
     * picker result can still be stored after the activity is recreated.
     */
    public static final String KEY_COUNTRY_PHONE_INFO =
            "com.telreno.phone.other.ui.ContactDetailActivity.KEY_COUNTRY_PHONE_INFO";
    /**
     * Saved-state key for the number the user last selected; restoring it lets addPhoneRow check
     * the same row again when the phones reload.
     */
    public static final String KEY_SELECTED_PHONE_INFO =
            "com.telreno.phone.other.ui.ContactDetailActivity.KEY_SELECTED_PHONE_INFO";

    private static final String TAG = "ContactDetailFragment";
    /**
     * Request code for the country picker; onActivityResult handles no other code.
     */
    private static final int REQUEST_CODE_GET_COUNTRY_CODE = 1;

    private ImageView contactPhoto;
    private TextView contactName;
    private TextView contactStatus;
    private LinearLayout freeCallContainer;
    private LinearLayout phoneContainer;
    private Button favoriteButton;

    private ContactPhotoLoader imageLoader;
    private AppSettings appSettings;
    private CallHelper callHelper;
    private ProgressDialog progressDialog;

    /* Custom parameters */
    private Uri contactUri;
    /**
     * Row button and number waiting for a country-code result. startSelectCountryActivity sets
     * both, and onActivityResult clears them once a code is stored.
     */
    private Button countryButton;
    private PhoneInfo countryPhoneInfo;
    /**
     * Number the call, callback and SMS buttons act on. It stays null until a phone row is
     * checked, and validateSelectedPhoneInfo turns a null into a prompt to pick a number.
     */
    private PhoneInfo selectedPhoneInfo;
    /**
     * Radios of the phone rows now shown, in row order. addPhoneRow relies on index 0 being the
     * first row, and the list is emptied before each phone reload.
     */
    private List<RadioButton> callRadioList = new ArrayList<RadioButton>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screen layout
        setContentView(R.layout.layout_contact_detail);

        imageLoader = ContactPhotoLoader.getInstance();
        callHelper = CallHelper.getInstance(this);
        // Bound here and unbound in onDestroy, so the binding lasts for the whole life of the
        // screen.
        callHelper.bindService();

        appSettings = AppSettings.getInstance();

        setupView();

        // Load Contact data
        if (savedInstanceState == null) {
            // A fresh start takes the contact from the intent data, which setContact resolves
            // before loading.
            setContact(getIntent().getData());
        }
        else {
            // Init fields
            countryPhoneInfo = savedInstanceState.getParcelable(KEY_COUNTRY_PHONE_INFO);
            // Both PhoneInfo fields are restored before setContact restarts the loaders, so
            // addPhoneRow sees the saved selection when the phone rows are rebuilt.
            selectedPhoneInfo = savedInstanceState.getParcelable(KEY_SELECTED_PHONE_INFO);
            setContact((Uri)savedInstanceState.getParcelable(KEY_CONTACT_URI));
        }
    }

    /**
     * Owner that saveCountryCode records with a stored country code. setDefaultPhone reads the
     * user name from appSettings directly and does not go through this method.
     */
    protected String getUserIdentifier() {
        return AppSettings.getInstance().getUserName();
    }

    @Override
    public void onResume() {
        // The photo loader is resumed and paused along with the activity and stopped in onDestroy.
        imageLoader.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        imageLoader.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        callHelper.unbindService();
        imageLoader.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three values are the ones onCreate reads back when the activity is recreated.
        outState.putParcelable(KEY_CONTACT_URI, contactUri);
        outState.putParcelable(KEY_COUNTRY_PHONE_INFO, countryPhoneInfo);
        outState.putParcelable(KEY_SELECTED_PHONE_INFO, selectedPhoneInfo);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            contactUri = savedInstanceState.getParcelable(KEY_CONTACT_URI);
            countryPhoneInfo = savedInstanceState.getParcelable(KEY_COUNTRY_PHONE_INFO);
            selectedPhoneInfo = savedInstanceState.getParcelable(KEY_SELECTED_PHONE_INFO);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen directly, the same as the left title button.
        finish();
    }

    @Override
    public void onClick(View v) {
        // Variables
        TelreNoViewHolder holder;

        // Process event
        switch (v.getId()) {
            // Free-call and free-SMS buttons carry their row's TelreNoViewHolder as tag, set in
            // addFreeCallRow.
            case R.id.freeCallButton:
                holder = (TelreNoViewHolder) v.getTag();
                makeFreeCall(holder);
                break;
            case R.id.freeSmsButton:
                holder = (TelreNoViewHolder) v.getTag();
                sendFreeSms(holder);
                break;
            // The country-code button carries the PhoneInfo of its phone row as tag, set in
            // addPhoneRow.
            case R.id.countryCode:
                startSelectCountryActivity((Button) v, (PhoneInfo) v.getTag());
                break;
            case R.id.callRadio:
                setCallRadio(v);
                break;
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_right:
                editContact();
                break;
            // The call, callback and SMS buttons have no tag; they act on whichever number the
            // radios last selected.
            case R.id.voipButton:
                makeSipCall(selectedPhoneInfo);
                break;
            case R.id.callbackButton:
                makeCallBack(selectedPhoneInfo);
                break;
            case R.id.smsButton:
                sendSms(selectedPhoneInfo);
                break;
            case R.id.favoriteButton:
                toggleFavorite();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check request code
        switch (requestCode) {
            case REQUEST_CODE_GET_COUNTRY_CODE:
                if (resultCode == RESULT_OK) {
                    // Get country code
                    String countryCode = data.getStringExtra("CountryCode");

                    // Save country code info
                    if (countryPhoneInfo != null && countryPhoneInfo.getPhoneId() > 0) {
                        saveCountryCode(countryPhoneInfo.getPhoneId(), countryCode);

                        // Update country code text
                        if (countryButton != null) {
                            // Shows the chosen code at once, before the reload below rebuilds the
                            // row from storage.
                            countryButton.setText(countryCode);
                            countryButton = null;
                        }

                        // Reload custom data
                        getSupportLoaderManager().restartLoader(ContactPhoneQuery.QUERY_ID, null, ContactDetailActivity.this);
                        countryPhoneInfo = null;
                    }
                }
                break;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Variables
        CursorLoader loader = null;

        // Create query
        switch (id) {
            // Queries the contact row itself for its id, name and photo id.
            case ContactDetailQuery.QUERY_ID:
                loader = new CursorLoader(this, contactUri, ContactDetailQuery.PROJECTION, null, null, null);
                break;
            case ContactPhoneQuery.QUERY_ID:
                // Appending the data directory to the contact URI gives that contact's data rows;
                // SELECTION keeps only phone numbers.
                Uri uri = Uri.withAppendedPath(contactUri, Contacts.Data.CONTENT_DIRECTORY);
                loader = new CursorLoader(this, uri, ContactPhoneQuery.PROJECTION, ContactPhoneQuery.SELECTION, null, null);
                break;
        }

        // An unknown loader id returns null.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Check null URI
        if (contactUri != null) {
            // Process query result
            switch (loader.getId()) {
                // Only the first row of the cursor is used.
                case ContactDetailQuery.QUERY_ID:
                    if (data != null && data.moveToFirst()) {
                        // Get display name
                        String displayName = data.getString(ContactDetailQuery.DISPLAY_NAME);

                        // Get photo ID
                        long photoId = data.getLong(ContactDetailQuery.PHOTO_ID);

                        // Get contact ID
                        long contactId = data.getLong(ContactDetailQuery.ID);
                        // From here on the favorite button's tag holds the contact id that
                        // toggleFavorite and setDefaultPhone read. Cached accounts are shown
                        // first, and the background request replaces them when it returns a list.
                        favoriteButton.setTag(contactId);
                        favoriteButton.setText(isFavorite(contactId) ? R.string.cancel_fav : R.string.detail_fav);

                        // Show name and load photo
                        contactName.setText(displayName);
                        ContactsHelper.loadContactPhoto(this, contactId, contactPhoto);

                        // Load cached TelreNo accounts
                        loadCachedTelreNoUserAccounts(contactId);

                        // Retrieve list of Online accounts
                        new AsyncGetOnlineAccount(appSettings.getUserName(), appSettings.getUserPass(), contactId, appSettings.getUserPhoneId()).execute();
                    }
                    else {
                        // A missing or empty contact row closes the screen after a toast.
                        ToastUtil.showToast(this, R.string.load_contact_person_failed);
                        finish();
                    }
                    break;
                // Each phone load rebuilds rows and radios from scratch, so rows from an earlier
                // load never mix in.
                case ContactPhoneQuery.QUERY_ID:
                    // Clear old data
                    phoneContainer.removeAllViews();
                    callRadioList.clear();

                    // Fill data into phone container
                    if (data != null) {
                        data.moveToFirst();
                        while (!data.isAfterLast()) {
                            // Get Phone ID
                            long phoneId = data.getLong(ContactPhoneQuery.ID);

                            // Query ContactPhone by phone ID
                            ContactPhone contactPhone = getContactPhone(phoneId);

                            // A number with no stored record gets an empty country code and is not
                            // the default; sanitizePhoneInfo may still fill in the code from a
                            // leading "+".
                            String countryCode = contactPhone == null ? "" : contactPhone.getCountryCode();
                            boolean isDefault = contactPhone == null ? false : contactPhone.isDefault();
                            PhoneInfo phoneInfo = new PhoneInfo(phoneId,
                                                                countryCode,
                                                                data.getString(ContactPhoneQuery.NUMBER),
                                                                data.getInt(ContactPhoneQuery.TYPE),
                                                                data.getString(ContactPhoneQuery.LABEL));

                            // Sanitize phone information
                            phoneInfo = sanitizePhoneInfo(phoneInfo, true);
                            // The sanitize call above passes true, so a code parsed from a number
                            // such as "+44 20 1234 5678" is stored against this phone id and found
                            // by getContactPhone on later loads.
                            phoneInfo.setDefault(isDefault);
                            // The first and last flags come from the cursor position and pick the
                            // row background; a contact with one number gets both.
                            addPhoneRow(phoneInfo, data.getPosition() == 0, data.getPosition() == data.getCount() - 1);
                            data.moveToNext();
                        }

                        // Determine selected phone info
                        for (RadioButton callRadio : callRadioList) {
                            // Whenever a row exists, addPhoneRow leaves at least one radio
                            // checked, so selectedPhoneInfo is replaced here and the last checked
                            // radio wins. An empty cursor leaves it unchanged.
                            if (callRadio.isChecked()) {
                                selectedPhoneInfo = (PhoneInfo)callRadio.getTag();
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * No cursor is held beyond onLoadFinished, since rows keep only copied strings, so there is
     * nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    // ************************************ PRIVATE METHODS ***********************************

    private void setupView() {
        // Init control references
        contactPhoto = (ImageView)findViewById(R.id.contactPhoto);
        contactName = (TextView)findViewById(R.id.contactName);
        // Texts stay blank until the detail load fills them. The status line is hidden here and no
        // code in this class shows it again.
        contactName.setText("");
        contactStatus = (TextView)findViewById(R.id.contactStatus);
        contactStatus.setText("");
        contactStatus.setVisibility(View.GONE);
        favoriteButton = (Button)findViewById(R.id.favoriteButton);

        freeCallContainer = (LinearLayout)findViewById(R.id.freeCallContainer);
        // Both containers start empty; rows are added only by addFreeCallRow and addPhoneRow.
        freeCallContainer.removeAllViews();
        phoneContainer = (LinearLayout)findViewById(R.id.phoneContainer);
        phoneContainer.removeAllViews();
    }

    private void setContact(Uri contactLookupUri) {
        // Contacts.lookupContact turns the given URI into a content URI for the contact, or null
        // when it cannot be resolved.
        contactUri = Contacts.lookupContact(getContentResolver(), contactLookupUri);
        if (contactUri != null) {
            // Load contact details
            getSupportLoaderManager().restartLoader(ContactDetailQuery.QUERY_ID, null, this);
            getSupportLoaderManager().restartLoader(ContactPhoneQuery.QUERY_ID, null, this);
        }
        else {
            // A contact that cannot be resolved closes the screen; the toast is still shown after
            // finish.
            finish();
            Toast.makeText(this, "invalid contact", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds one row per free-call account. Both buttons share the holder, so the click handler can
     * read the account and the number.
     */
    private void addFreeCallRow(TelreNoViewHolder holder) {
        View freeCallView = getLayoutInflater().inflate(R.layout.contact_details_freecall_item, null);
        TextView phoneNumText = (TextView)freeCallView.findViewById(R.id.phoneNum);
        CheckBox onlineStatus = (CheckBox)freeCallView.findViewById(R.id.onlineStatus);
        Button freeCallButton = (Button)freeCallView.findViewById(R.id.freeCallButton);
        freeCallButton.setTag(holder);
        freeCallButton.setOnClickListener(this);
        Button freeSmsButton = (Button)freeCallView.findViewById(R.id.freeSmsButton);
        freeSmsButton.setTag(holder);
        freeSmsButton.setOnClickListener(this);
        freeSmsButton.setVisibility(View.GONE); /* the free SMS button is hidden */

        phoneNumText.setText(holder.telrenoAccount);
        // Cached rows always show as offline; only rows from the web service can be marked online.
        onlineStatus.setChecked(holder.isOnline);
        freeCallContainer.addView(freeCallView);
    }

    private void addPhoneRow(PhoneInfo phoneInfo, boolean isFirst, boolean isLast) {
        // Create View from Layout
        View phoneView = getLayoutInflater().inflate(R.layout.contact_details_phone_item, null);
        TextView labelText = (TextView)phoneView.findViewById(R.id.labelText);
        // Phone.getTypeLabel gives the localized type name, or the custom label when the type is
        // custom.
        CharSequence label = Phone.getTypeLabel(getResources(), phoneInfo.getPhoneType(), phoneInfo.getPhoneLabel());
        labelText.setText(label + " : ");
        Button countryCodeButton = (Button)phoneView.findViewById(R.id.countryCode);
        countryCodeButton.setText(phoneInfo.getCountryCode());
        countryCodeButton.setTag(phoneInfo);
        AutoResizeTextView phoneNumText = (AutoResizeTextView)phoneView.findViewById(R.id.phoneNum);
        // Text size bounds for the resizing view: 20dp and 12dp, converted to pixels for this
        // screen.
        phoneNumText.setMaxTextSize(GraphicUtil.convertDpToPixelInt(20, this));
        phoneNumText.setMinTextSize(GraphicUtil.convertDpToPixelInt(12, this));
        phoneNumText.setText(phoneInfo.getPhoneNumber());

        // Determine if the current row is the selected phone number
        boolean isSelectedPhone = isFirst;
        // The first row starts checked. With no earlier selection, a default number is checked as
        // well; otherwise the row whose phone id matches the saved selection is.
        if (selectedPhoneInfo == null) {
            if (phoneInfo.isDefault()) {
                isSelectedPhone = true;
            }
        }
        else {
            if (phoneInfo.getPhoneId() == selectedPhoneInfo.getPhoneId()) {
                isSelectedPhone = true;
            }
        }

        // Set the first radio as unchecked if this isn't the first item
        if (! isFirst && isSelectedPhone) {
            // Only index 0 is ever unchecked here, so a later selected row takes over from the
            // first. Example: rows A, B and C, with B the default and nothing selected; A is
            // checked, then B is checked and unchecks A, and C stays unchecked, leaving B.
            callRadioList.get(0).setChecked(false);
        }

        // Set selected phone info
        RadioButton callRadio = (RadioButton)phoneView.findViewById(R.id.callRadio);
        callRadio.setTag(phoneInfo);
        callRadio.setChecked(isSelectedPhone);
        callRadioList.add(callRadio);

        // Set background based on position
        if (isFirst && isLast) {
            phoneView.setBackgroundResource(R.drawable.input_bg_single);
        }
        else if (isFirst) {
            phoneView.setBackgroundResource(R.drawable.input_bg_top);
        }
        else if (isLast) {
            phoneView.setBackgroundResource(R.drawable.input_bg_bottom);
        }
        else {
            phoneView.setBackgroundResource(R.drawable.input_bg_middle);
        }

        // Add View into container
        phoneContainer.addView(phoneView);
    }

    private void clearFreeCallRows() {
        freeCallContainer.removeAllViews();
    }

    private void editContact() {
        // Opens the system contact editor. CursorLoaders watch their URIs, so edits come back
        // through onLoadFinished.
        Intent intent = new Intent(Intent.ACTION_EDIT, contactUri);
        startActivity(intent);
    }

    private void makeFreeCall(final TelreNoViewHolder holder) {
        // A row with an empty account name does nothing.
        if (! TextUtils.isEmpty(holder.telrenoAccount)) {
            // Phone id 0 is used because this number is not a contacts data row, and passing false
            // keeps sanitizePhoneInfo from storing a code for it.
            PhoneInfo phoneInfo = new PhoneInfo(0, holder.countryCode, holder.phoneNumber);
            phoneInfo = sanitizePhoneInfo(phoneInfo, false);
            callHelper.makeCall(CallMethod.FREE_CALL, phoneInfo.getCountryCode(), phoneInfo.getPhoneNumber(), holder.telrenoAccount, callListener);
        }
    }

    private void sendFreeSms(final TelreNoViewHolder holder) {
        if (! TextUtils.isEmpty(holder.telrenoAccount)) {
            PhoneInfo phoneInfo = new PhoneInfo(0, holder.countryCode, holder.phoneNumber);
            phoneInfo = sanitizePhoneInfo(phoneInfo, false);
            setDefaultPhone(phoneInfo);
        }
    }

    private void makeSipCall(PhoneInfo phoneInfo) {
        // Each of these actions validates the selection first, then records it through
        // ContactPhoneDao as the contact's default, which addPhoneRow checks when nothing is
        // selected yet.
        if (validateSelectedPhoneInfo(phoneInfo)) {
            setDefaultPhone(phoneInfo);
            callHelper.makeCall(CallMethod.SIP_CALL, phoneInfo.getCountryCode(), phoneInfo.getPhoneNumber(), callListener);
        }
    }

    private void makeCallBack(PhoneInfo phoneInfo) {
        if (validateSelectedPhoneInfo(phoneInfo)) {
            setDefaultPhone(phoneInfo);
            callHelper.makeCall(CallMethod.CALL_BACK, phoneInfo.getCountryCode(), phoneInfo.getPhoneNumber(), callListener);
        }
    }

    private void sendSms(PhoneInfo phoneInfo) {
        if (validateSelectedPhoneInfo(phoneInfo)) {
            setDefaultPhone(phoneInfo);
            // The number goes to the SipHome instance's SMS view, not to an SMS intent.
            SipHome.getInstance().clickSMSRadio(phoneInfo.getFullPhoneNum(false, false));
            finish(); // Close the Contact Detail in order to see the local SMS UI
        }
    }

    private void toggleFavorite() {
        FavoriteContactDao dao = FavoriteContactDao.getInstance(this);
        // The tag is the contact id set when the detail query finished. Before that it is null, and
        // the tap does nothing.
        if (favoriteButton.getTag() == null) {
            return;
        }
        long contactId = (Long)favoriteButton.getTag();

        // The stored state decides the direction of the toggle, not the button text.
        boolean isFavorite = dao.isExists(contactId);
        if (isFavorite) {
            dao.remove(contactId);
            favoriteButton.setText(getString(R.string.detail_fav));
        }
        else {
            dao.add(contactId);
            favoriteButton.setText(getString(R.string.cancel_fav));
        }
    }

    /**
     * The default phone is recorded per contact id together with the current user name. The
     * contact id is the one this screen loaded, kept as the favorite button's tag.
     */
    private void setDefaultPhone(PhoneInfo phoneInfo) {
        long contactId = (Long) favoriteButton.getTag();
        ContactPhone contactPhone = new ContactPhone(phoneInfo.getPhoneId(), phoneInfo.getCountryCode(), appSettings.getUserName());
        contactPhone.setContactId(contactId);
        ContactPhoneDao dao = ContactPhoneDao.getInstance(this);
        dao.setDefaultPhone(contactId, contactPhone);
    }

    /**
     * Returns true only when a number is selected, has digits and a country code, and passes the
     * leading-zero rule.
     */
    private boolean validateSelectedPhoneInfo(PhoneInfo phoneInfo) {
        // Check selected phone info
        boolean result = false;
        // The checks run in order and only the first failure is shown; for example, a number with
        // no country code never reaches the leading-zero check.
        if (phoneInfo == null) {
            ToastUtil.showToast(this, R.string.select_phone_before_call_message);
        }
        else if (TextUtils.isEmpty(phoneInfo.getPhoneNumber())) {
            ToastUtil.showToast(this, R.string.invalid_phone_number_message);
        }
        else if (TextUtils.isEmpty(phoneInfo.getCountryCode())) {
            ToastUtil.showToast(this, R.string.select_country_code_before_call_message);
        }
        else if (! checkLeadingZero(phoneInfo.getCountryCode(), phoneInfo.getPhoneNumber())) {
            ToastUtil.showToast(this, R.string.error_dial_phone_num_no_leading_zero);
        }
        else {
            result = true;
        }

        return result;
    }

    private boolean checkLeadingZero(String countryCode, String phoneNumber) {
        List<String> allowList = Arrays.asList(AppSettings.ALLOW_LEADING_ZERO_COUNTRY_CODES);
        // Example: code "44" with "02012345678" fails unless "44" is in
        // ALLOW_LEADING_ZERO_COUNTRY_CODES, while "2012345678" passes with any code.
        return allowList.contains(countryCode) || ! phoneNumber.startsWith("0");
    }

    /**
     * Fetches the contact's online accounts off the UI thread and replaces the free-call rows with
     * the answer.
     */
    private class AsyncGetOnlineAccount extends AsyncTask<Void, Void, PbkGetOnlineAccountResponse> {

        private String account;
        private String verify;
        private long contactId;
        /**
         * Values captured when the task is created; the caller passes the stored user name and
         * password as account and verify.
         */
        private String phoneId;

        public AsyncGetOnlineAccount(String account, String verify, long contactId, String phoneId) {

            this.account = account;
            this.verify = verify;
            this.contactId = contactId;
            this.phoneId = phoneId;
        }

        @Override
        protected PbkGetOnlineAccountResponse doInBackground(Void... params) {

            // Runs on a worker thread; the response is passed unchanged to onPostExecute.
            return WebServiceHelper.pbkGetOnlineAccount(account, verify, contactId, phoneId);
        }

        @Override
        protected void onPostExecute(PbkGetOnlineAccountResponse result) {

            super.onPostExecute(result);
            // Check web service result
            WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(result, getApplicationContext());
            if (! wsResult.hasError()) {
                // Add rows for each account
                List<PbkGetOnlineAccountResponse.Phone> phoneList = result.getPhoneList();
                // A null list leaves the cached rows shown by loadCachedTelreNoUserAccounts in
                // place. A non-null list replaces them.
                if (phoneList != null) {
                    // Remove old rows
                    clearFreeCallRows();
                    for (PbkGetOnlineAccountResponse.Phone phoneInfo : phoneList) {

                        TelreNoViewHolder holder = new TelreNoViewHolder(phoneInfo.getCountryCode(), phoneInfo.getPhone(),
                                phoneInfo.getTelrenoAccount(), phoneInfo.isOnline());
                        addFreeCallRow(holder);
                    }
                }

            }
            else {
                // Show error
                ToastUtil.showToast(ContactDetailActivity.this, wsResult.getReturnMessage());
            }
        }

    }

    /* Others */
    private void startSelectCountryActivity(Button countryButton, PhoneInfo phoneInfo) {
        // Save selected button reference
        this.countryButton = countryButton;
        // Remembers the row so onActivityResult knows which phone id and which button to update;
        // the PhoneInfo is also kept in onSaveInstanceState.
        countryPhoneInfo = phoneInfo;

        // Start selection activity
        Intent intent = new Intent(this, SelectCountryActivity.class);
        // If a picker is already in the task, the activities above it are closed and that instance
        // is reused.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CODE_GET_COUNTRY_CODE);
    }

    private void saveCountryCode(long phoneId, String countryCode) {
        ContactPhoneDao dao = ContactPhoneDao.getInstance(this);
        ContactPhone contactPhone = new ContactPhone(phoneId, countryCode, getUserIdentifier());
        dao.createOrUpdate(contactPhone);
    }

    private ContactPhone getContactPhone(long phoneId) {
        ContactPhoneDao dao = ContactPhoneDao.getInstance(this);
        // onLoadFinished treats a null result as no stored code and not the default.
        ContactPhone contactPhone = dao.getByPhoneId(phoneId);
        return contactPhone;
    }

    private void setCallRadio(View v) {
        // Update selected call radio
        for (RadioButton rb : callRadioList) {
            // Each radio sits in its own inflated row, so single selection is kept by hand: every
            // other radio is unchecked and the clicked one keeps the check its click gave it.
            if (! rb.equals(v)) {
                rb.setChecked(false);
            }
        }

        // Set selected phone info
        selectedPhoneInfo = (PhoneInfo)v.getTag();
    }

    /**
     * Reads the same store that toggleFavorite writes, here through the application context.
     */
    private boolean isFavorite(long contactId) {
        FavoriteContactDao dao = FavoriteContactDao.getInstance(getApplicationContext());
        return dao.isExists(contactId);
    }

    private void loadCachedTelreNoUserAccounts(long contactId) {
        // Query TelrenoContact by Contact ID
        TelrenoContactDao dao = TelrenoContactDao.getInstance(getApplicationContext());
        List<TelrenoContact> contacts = dao.findByContactId(contactId);

        // Display in view
        clearFreeCallRows();
        // Rows shown from the cache stay until the online request returns a list.
        for (TelrenoContact contact : contacts) {
            TelreNoViewHolder holder = new TelreNoViewHolder(contact.getCountryCode(), contact.getPhone(), contact.getViviAccount(), false);
            addFreeCallRow(holder);
        }

        /* DEBUG */
        Log.d(TAG, String.format("! loadCachedTelreNoUserAccounts - loaded %d accounts from cache; contactId=%d",
                contacts.size(), contactId));
    }

    private PhoneInfo sanitizePhoneInfo(PhoneInfo phoneInfo, boolean saveCountryCode) {
        // With a null default region, parse accepts only numbers written with a leading "+"; any
        // other number throws NumberParseException, is logged, and keeps its country code.
        // Example: "+44 20 1234 5678" gives code "44" and number "2012345678", and with
        // saveCountryCode true that code is stored for the phone id.
        try {
            // Get a PhoneNumberUtil instances
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            // Parse number text
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phoneInfo.getPhoneNumber(), null);
            if (phoneNumber.hasCountryCode()) {
                phoneInfo.setCountryCode(String.valueOf(phoneNumber.getCountryCode()));
                phoneInfo.setPhoneNumber(String.valueOf(phoneNumber.getNationalNumber()));

                // Save country code info
                if (saveCountryCode) {
                    saveCountryCode(phoneInfo.getPhoneId(), phoneInfo.getCountryCode());
                }
            }
        }
        catch (NumberParseException e) {
            Log.e(TAG, "! sanitizePhoneInfo - failed to parse phone number", e);
        }
        catch (Exception ex) {
            Log.e(TAG, "error in sanitizePhoneInfo()", ex);
        }

        // Cleanup phone number text
        phoneInfo.setPhoneNumber(phoneInfo.getPhoneNumber().replace("+", "").replace(" ", "").replace("-", ""));
        // The object passed in is changed in place and returned. The cleanup above turns an
        // unparsed "020-1234 5678" into "02012345678".
        return phoneInfo;
    }

    /**
     * Shared by every call path in this class; only a network error is reported, as a toast.
     */
    private CallHelper.CallListener callListener = new CallHelper.CallListener() {
        @Override
        public void onPrepare() {
        }

        @Override
        public void onRequestSent() {
        }

        @Override
        public void onError() {
        }

        @Override
        public void onNetworkError() {
            ToastUtil.showToast(ContactDetailActivity.this, R.string.wrongnet);
        }
    };

    /**
     * Creates the dialog once, with an empty title and message, and reuses it after that.
     */
    private void showProgressDialog() {
        // Create progress dialog if it doesn't exist
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, "", "");
        }

        // Show progress dialog if it is not visible
        if (! progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Data for one free-call row, kept as the tag of its call and SMS buttons.
     */
    public static class TelreNoViewHolder {

        public TelreNoViewHolder(String countryCode, String phoneNumber, String telrenoAccount, boolean isOnline) {

            this.countryCode = countryCode;
            this.phoneNumber = phoneNumber;
            this.telrenoAccount = telrenoAccount;
            this.isOnline = isOnline;
        }

        public String countryCode;
        public String phoneNumber;
        public String telrenoAccount;
        public boolean isOnline;
    }

    // ************************************ QUERIES ***********************************

    public interface ContactDetailQuery {
        /**
         * Loader id; it must differ from ContactPhoneQuery.QUERY_ID because both loaders share
         * this activity's callbacks.
         */
        static final int QUERY_ID = 1;

        static final String[] PROJECTION = {
                Contacts._ID,
                Contacts.DISPLAY_NAME,
                Contacts.PHOTO_ID,
        };

        /**
         * Column indexes into PROJECTION; they must follow its order.
         */
        static final int ID = 0;
        static final int DISPLAY_NAME = 1;
        static final int PHOTO_ID = 2;
    }

    public interface ContactPhoneQuery {
        static final int QUERY_ID = 2;

        /**
         * Keeps only the contact's data rows whose MIME type is a phone number.
         */
        static final String SELECTION = ContactsContract.CommonDataKinds.Contactables.MIMETYPE + "='"
                + Phone.CONTENT_ITEM_TYPE + "'";

        static final String[] PROJECTION = {
                Phone._ID,
                Phone.NUMBER,
                Phone.TYPE,
                Phone.LABEL,
        };

        /**
         * Phone._ID is the data row id, which serves as the phone id key for stored ContactPhone
         * records.
         */
        static final int ID = 0;
        static final int NUMBER = 1;
        static final int TYPE = 2;
        static final int LABEL = 3;
    }

    // ************************************ END QUERIES ***********************************
}
