/*
 * Speed-dial slot view that shows either an empty placeholder or a contact with a call-method
 * icon, and hands every user action to a SpeedDialListener. setPhoneInfo reads a phone row from
 * the system contacts into a CallInfo, normalizes its number with libphonenumber and shows the
 * contact view; resetUI returns the slot to empty. In onClick, a tap on an empty slot asks to add,
 * a tap on a filled slot edits in edit mode and calls otherwise, and the delete button opens a
 * confirmation dialog before onRemove.
 */
package com.telreno.phone.other.widget;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.telreno.phone.R;
import com.telreno.phone.other.db.ContactPhoneDao;
import com.telreno.phone.other.db.model.ContactPhone;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.model.CallInfo;
import com.telreno.phone.other.util.ContactsHelper;

public class SpeedDialWidget extends RelativeLayout implements
        View.OnClickListener {

    private static final String TAG = null;

    /**
     * Call-method codes kept in callMethod, drawn by setDialTypeIconWithCallMethod and passed to
     * onCall; resetUI stores -1, which matches none of them.
     */
    public static final int CALL_METHOD_VOIP = 1;
    public static final int CALL_METHOD_CALLBACK = 2;
    public static final int CALL_METHOD_FREE = 3;

    /**
     * Fixed at construction and never changed; it is the only value onRemove receives.
     */
    private int speedDialId;
    /**
     * Null while the slot is empty; filled by loadContact and cleared by resetUI.
     */
    private CallInfo phoneInfo;
    private int callMethod;
    private boolean editMode;

    private ImageView dialImage;
    private TextView dialName;
    private ImageView dialTypeIcon;

    private RelativeLayout emptyContainer;
    private RelativeLayout contactContainer;

    private Button deleteButton;

    private SpeedDialListener listener;

    public SpeedDialWidget(Context context, int speedDialId,
            boolean editMode) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's views children of this widget, so
        // the findViewById calls in init must come after it.
        inflater.inflate(R.layout.item_speed_dial, this, true);

        this.speedDialId = speedDialId;
        init();

        // Runs after init because it sets deleteButton's visibility, which needs the view looked
        // up first.
        toggleEditMode(editMode);
    }

    private void init() {
        emptyContainer = (RelativeLayout) findViewById(R.id.emptyContainer);
        contactContainer = (RelativeLayout) findViewById(R.id.contactContainer);

        dialName = (TextView) findViewById(R.id.dialName);
        dialImage = (ImageView) findViewById(R.id.dialImage);
        dialTypeIcon = (ImageView) findViewById(R.id.dialTypeIcon);

        deleteButton = (Button) findViewById(R.id.deleteButton);

        emptyContainer.setOnClickListener(this);
        contactContainer.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        resetUI();
        deleteButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Supplies the owner recorded with each saved ContactPhone; protected so a subclass can return
     * another identifier.
     */
    protected String getUserIdentifier() {
        return AppSettings.getInstance().getUserName();
    }

    private void resetUI() {
        callMethod = -1;
        phoneInfo = null;

        dialName.setText("");
        dialTypeIcon.setImageResource(0);
        dialImage.setImageResource(R.drawable.ic_launcher_square);

        showContactContainer(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.emptyContainer:
                // add speed dial
                addSpeedDial();
                break;
            case R.id.contactContainer:
                if (editMode) {
                    // edit speed dial
                    editSpeedDial();
                } else {
                    // call
                    call();
                }
                break;
            case R.id.deleteButton:
                // remove speed dial
                removeSpeedDial();
                break;
        }
    }

    /**
     * Set dial type icon
     * 
     * @param callMethod
     */
    public void setDialTypeIconWithCallMethod(int callMethod) {
        // Values other than the three constants, such as the -1 set by resetUI, leave the current
        // icon untouched.
        switch (callMethod) {
            case CALL_METHOD_CALLBACK:
                dialTypeIcon.setImageResource(R.drawable.icon_callback4);
                break;
            case CALL_METHOD_FREE:
                dialTypeIcon.setImageResource(R.drawable.icon_free4);
                break;
            case CALL_METHOD_VOIP:
                dialTypeIcon.setImageResource(R.drawable.icon_net4);
                break;
        }
    }

    public void setPhoneInfo(long phoneId, int callMethod) {
        // A phoneId of zero or below is ignored and the slot keeps its state; otherwise callMethod
        // is stored even when loadContact finds no row, while phoneInfo and the visible container
        // then stay as they were.
        if (phoneId > 0) {
            loadContact(phoneId);
            setDialTypeIconWithCallMethod(callMethod);
            this.callMethod = callMethod;

            // redraw
            invalidate();
            requestLayout();
        }
    }

    private void loadContact(long phoneId) {
        // Looks up one row of the phone data table by its _id; the selection argument is the id as
        // a decimal string, e.g. 42 becomes "42".
        Cursor c = getContext().getContentResolver().query(
                ContactQuery.CONTENT_URI, ContactQuery.PROJECTION,
                ContactQuery.SELECTION,
                new String[] { String.valueOf(phoneId) }, null);

        try {
            // Only the first row is read; the finally block closes the cursor whether a row was
            // found or an exception was thrown.
            if (c.moveToFirst()) {
                phoneInfo = new CallInfo();
                phoneInfo.setContactId(c
                        .getLong(ContactQuery.CONTACT_ID));
                phoneInfo.setDisplayName(c
                        .getString(ContactQuery.DISPLAY_NAME));
                phoneInfo.setPhoneId(c.getLong(ContactQuery.PHONE_ID));
                phoneInfo.setPhoneNumber(c.getString(ContactQuery.NUMBER));

                // A country code saved earlier for this phone id is set first, so it remains in
                // place when the number cannot be parsed.
                ContactPhone phone = getContactPhone(phoneInfo.getPhoneId());

                if (phone != null) {
                    phoneInfo.setCountryCode(phone.getCountryCode());
                }

                // updateDb is false here, so loading a contact never writes to the
                // ContactPhoneDao.
                phoneInfo = sanitizePhoneInfo(phoneInfo, false);

                dialName.setText(phoneInfo.getDisplayName());

                ContactsHelper.loadContactPhoto(getContext(),
                        phoneInfo.getContactId(), dialImage);

                // A phone deleted from the contacts leaves the slot empty.
                showContactContainer(true);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private ContactPhone getContactPhone(long phoneId) {
        ContactPhoneDao dao = ContactPhoneDao
                .getInstance(getContext());
        ContactPhone phone = dao.getByPhoneId(phoneId);
        return phone;
    }

    /**
     * @return the same phone info with country code parsed and the number
     *         stripped of "+", spaces and dashes
     */
    private CallInfo sanitizePhoneInfo(CallInfo phoneInfo,
            boolean updateDb) {
        // Parsing with a null default region succeeds only for numbers in international form: "+1
        // 650-555-0100" gives country code 1 and national number 6505550100, stored as "1" and
        // "6505550100". A number without a leading + throws NumberParseException, and any earlier
        // country code is kept.
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber p = phoneUtil.parse(
                    phoneInfo.getPhoneNumber(), null);

            if (p.hasCountryCode()) {
                phoneInfo.setCountryCode(String.valueOf(p
                        .getCountryCode()));
                phoneInfo.setPhoneNumber(String.valueOf(p
                        .getNationalNumber()));

                // Callers passing true also persist the parsed code through saveCountryCode.
                if (updateDb) {
                    saveCountryCode(phoneInfo.getPhoneId(),
                            phoneInfo.getCountryCode());
                }
            }
        } catch (NumberParseException e) {
            Log.w(TAG, "no country code");
        } catch (Exception e) {
            Log.e(TAG, "error in sanitizePhoneInfo()", e);
        }

        // Runs on every path, including after a parse failure, so "650-555-0100" becomes
        // "6505550100"; the same CallInfo instance is changed and returned.
        phoneInfo.setPhoneNumber(phoneInfo.getPhoneNumber()
                .replace("+", "").replace(" ", "")
                .replace("-", ""));

        return phoneInfo;
    }

    private void saveCountryCode(long phoneId, String countryCode) {
        ContactPhoneDao dao = ContactPhoneDao
                .getInstance(getContext());
        ContactPhone phone = new ContactPhone(phoneId, countryCode,
                getUserIdentifier());
        dao.createOrUpdate(phone);
    }

    public void showContactContainer(boolean flag) {
        // INVISIBLE rather than GONE keeps both containers' layout space, so the widget's size
        // does not depend on which one is shown.
        if (flag) {
            emptyContainer.setVisibility(View.INVISIBLE);
            contactContainer.setVisibility(View.VISIBLE);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            contactContainer.setVisibility(View.INVISIBLE);
        }
    }

    public void toggleEditMode(boolean editMode) {
        this.editMode = editMode;

        if (editMode) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setSpeedDialListener(SpeedDialListener listener) {
        this.listener = listener;
    }

    private void addSpeedDial() {
        if (listener != null) {
            listener.onAdd(SpeedDialWidget.this);
        }
    }

    private void editSpeedDial() {
        if (listener != null) {
            listener.onEdit(SpeedDialWidget.this);
        }
    }

    private void removeSpeedDial() {
        // The dialog_2button layout must hold btn_left, btn_right, title and content, because
        // SimpleDialog looks each one up by id.
        final SimpleDialog dialog = new SimpleDialog(getContext(),
                R.layout.dialog_2button);
        dialog.addListener(R.id.btn_left, new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.addListener(R.id.btn_right, new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirming dismisses the dialog, tells the listener which slot to remove, then
                // empties this widget even if no listener is set.
                dialog.dismiss();

                if (listener != null) {
                    listener.onRemove(speedDialId);
                }

                resetUI();
            }
        });

        dialog.setText(R.id.title, R.string.confirm);
        dialog.setText(R.id.content, getContext().getString(
                R.string.speeddial_delete_confirm_message,
                phoneInfo.getDisplayName()));
        dialog.show();
    }

    private void call() {
        if (listener != null) {
            listener.onCall(phoneInfo, callMethod);
        }
    }

    public int getSpeedDialId() {
        return speedDialId;
    }

    public CallInfo getPhoneInfo() {
        return phoneInfo;
    }

    public int getCallMethod() {
        return callMethod;
    }

    /**
     * Query settings for loadContact; the index constants below are positions in PROJECTION and
     * must change together with it.
     */
    public interface ContactQuery {
        // define query contants
        Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        final static String SELECTION = "_id = ?";

        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone._ID };

        int CONTACT_ID = 0;
        int DISPLAY_NAME = 1;
        int NUMBER = 2;
        int PHONE_ID = 3;

    }

    /**
     * Callbacks for the hosting screen: add and edit receive the whole widget, remove gets only
     * its speedDialId, and call gets the loaded CallInfo and call method.
     */
    public interface SpeedDialListener {
        /**
         * add speed dial item
         * 
         * @param widget
         */
        public void onAdd(SpeedDialWidget widget);

        /**
         * edit speed dial item
         * 
         * @param widget
         */
        public void onEdit(SpeedDialWidget widget);

        /**
         * remove speed dial item
         * 
         * @param speedDialId
         */
        public void onRemove(int speedDialId);

        /**
         * on call widget
         * 
         * @param info
         * @param callMethod
         */
        public void onCall(CallInfo info, int callMethod);
    }

}
