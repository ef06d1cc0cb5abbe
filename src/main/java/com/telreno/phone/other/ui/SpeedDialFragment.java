/*
 * Builds one page of the speed-dial grid: a vertical container of rows, each row a horizontal
 * LinearLayout of SpeedDialWidget cells that share space by weight. Each cell gets an id derived
 * from the page index, row and column. A cell is filled from SpeedDialContactDao when a stored
 * entry with a positive phone id exists for that id. Add and edit open SpeedDialSettingActivity
 * for a result, which is written to the DAO and into the widget remembered in currentItemWidget.
 * Remove deletes the stored entry, and call checks the number and hands it to CallHelper with the
 * chosen method.
 */
package com.telreno.phone.other.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telreno.phone.R;
import com.telreno.phone.other.db.SpeedDialContactDao;
import com.telreno.phone.other.db.model.SpeedDialContact;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.mainui.Constants;
import com.telreno.phone.other.model.CallInfo;
import com.telreno.phone.other.util.CallHelper;
import com.telreno.phone.other.util.ContactPhotoLoader;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.widget.SpeedDialWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpeedDialFragment extends Fragment implements View.OnClickListener, SpeedDialWidget.SpeedDialListener {

    private final static String TAG = SpeedDialFragment.class.getSimpleName();
    private final static int REQUEST_CODE_CHOOSE_CONTACT = 1;
    private final static int REQUEST_CODE_EDIT_CONTACT = 2;
    private final static String KEY_COLUMN_TOTAL = "KEY_COLUMN_TOTAL";
    private final static String KEY_ROW_TOTAL = "KEY_ROW_TOTAL";
    private final static String KEY_VIEWPAGER_INDEX = "KEY_VIEWPAGER_INDEX";

    /**
     * Grid size and page position are set by initFromBundle from the arguments built by
     * newInstance or from saved state. They stay 0 if neither bundle has them, which yields an
     * empty grid.
     */
    private int rowTotal;
    private int columnTotal;
    private int viewPagerIndex;
    /**
     * Every widget built in onCreateView, in row-major order; toggleEditMode walks this list.
     */
    private List<SpeedDialWidget> itemWidgets = new ArrayList<SpeedDialWidget>();
    private ContactPhotoLoader imageLoader;
    private CallHelper callHelper;
    private ProgressDialog progressDialog;
    /**
     * The cell whose add or edit opened the setting screen, kept until its result arrives in
     * onActivityResult.
     */
    private SpeedDialWidget currentItemWidget;

    /**
     * Columns come first in the argument order, matching the adapter's call with COLUMN_MAX,
     * ROW_MAX.
     */
    public static SpeedDialFragment newInstance(int colTotal, int rowTotal, int viewPagerIndex) {
        SpeedDialFragment fragment = new SpeedDialFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_COLUMN_TOTAL, colTotal);
        bundle.putInt(KEY_ROW_TOTAL, rowTotal);
        bundle.putInt(KEY_VIEWPAGER_INDEX, viewPagerIndex);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ContactPhotoLoader.getInstance();
        callHelper = CallHelper.getInstance(getActivity());
        // Bound here and unbound in onDestroy, so the binding lasts for the fragment's whole life,
        // not only while its view exists.
        callHelper.bindService();
        if (savedInstanceState != null) {
            initFromBundle(savedInstanceState);
        } else {
            initFromBundle(getArguments());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_speed_dial, container, false);
        LinearLayout mainContainer = (LinearLayout) v.findViewById(R.id.mainContainer);
        // Read once, so every cell of this build starts in the activity's current mode.
        boolean editMode = getEditMode();
        for (int i = 0; i < rowTotal; i++) {
            LinearLayout rowContainer = new LinearLayout(getActivity());
            rowContainer.setOrientation(LinearLayout.HORIZONTAL);
            // Height 0 with weight 1 splits the container's height evenly across rows; the widgets
            // below do the same across the width.
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            rowContainer.setLayoutParams(rowLp);
            for (int j = 0; j < columnTotal; j++) {
                // 1-based id, continuous across all pages
                int speedDialId = viewPagerIndex * rowTotal * columnTotal + columnTotal * i + j + 1;
                SpeedDialWidget widget = new SpeedDialWidget(getActivity(), speedDialId, editMode);
                widget.setSpeedDialListener(SpeedDialFragment.this);
                LinearLayout.LayoutParams widgetLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                widget.setLayoutParams(widgetLp);
                rowContainer.addView(widget);
                itemWidgets.add(widget);
                SpeedDialContact contact = getSpeedDialContact(speedDialId);
                // Cells without a stored entry, or whose entry has a phone id of 0 or less, stay
                // empty.
                if (contact != null && contact.getPhoneId() > 0) {
                    widget.setPhoneInfo(contact.getPhoneId(), contact.getCallType());
                }
            }
            mainContainer.addView(rowContainer);
        }
        return v;
    }

    protected String getUserIdentifier() {
        return AppSettings.getInstance().getUserName();
    }

    @Override
    public void onPause() {
        imageLoader.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        imageLoader.resume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Pairs with bindService in onCreate.
        callHelper.unbindService();
        imageLoader.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_COLUMN_TOTAL, columnTotal);
        outState.putInt(KEY_ROW_TOTAL, rowTotal);
        outState.putInt(KEY_VIEWPAGER_INDEX, viewPagerIndex);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CHOOSE_CONTACT:
            case REQUEST_CODE_EDIT_CONTACT:
                // Both request codes are handled alike; unless the result carries both the contact
                // and the call method, nothing is saved.
                if (resultCode == Activity.RESULT_OK
                        && data != null
                        && data.hasExtra(SpeedDialSettingActivity.KEY_CHOOSEN_CONTACT)
                        && data.hasExtra(SpeedDialSettingActivity.KEY_CALL_METHOD)) {
                    CallInfo phoneInfo = data.getParcelableExtra(SpeedDialSettingActivity.KEY_CHOOSEN_CONTACT);
                    int callMethod = data.getIntExtra(SpeedDialSettingActivity.KEY_CALL_METHOD, 0);
                    // A null widget means no add or edit is pending, so the result is dropped. The
                    // entry is stored under the widget's id before the widget is updated. The
                    // pending widget is then cleared so a later result cannot overwrite it.
                    if (currentItemWidget != null) {
                        saveSpeedDialContact(currentItemWidget.getSpeedDialId(),
                                phoneInfo.getPhoneId(), callMethod, getUserIdentifier());
                        currentItemWidget.setPhoneInfo(phoneInfo.getPhoneId(), callMethod);
                        currentItemWidget = null;
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAdd(SpeedDialWidget widget) {
        currentItemWidget = widget;
        Intent intent = new Intent(getActivity(), SpeedDialSettingActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CHOOSE_CONTACT);
    }

    @Override
    public void onEdit(SpeedDialWidget widget) {
        currentItemWidget = widget;
        Intent intent = new Intent(getActivity(), SpeedDialSettingActivity.class);
        // Passes the current contact and method so the setting screen opens with them preselected.
        intent.putExtra(SpeedDialSettingActivity.KEY_CHOOSEN_CONTACT, widget.getPhoneInfo());
        intent.putExtra(SpeedDialSettingActivity.KEY_CALL_METHOD, widget.getCallMethod());
        startActivityForResult(intent, REQUEST_CODE_EDIT_CONTACT);
    }

    @Override
    public void onRemove(int id) {
        removeSpeedDialContact(id);
    }

    @Override
    public void onCall(CallInfo phoneInfo, int callMethod) {
    	// A number starting with 0 is refused unless its country code is allowed. A missing number
    	// or country code is only checked later, inside each make method.
    	if (!checkLeadingZero(phoneInfo.getCountryCode(),phoneInfo.getPhoneNumber())) {
			Toast.makeText(getActivity(), R.string.error_dial_phone_num_no_leading_zero, Toast.LENGTH_SHORT).show();
		} else {
			// 1: net phone, 2: call back, 3: free call
			switch (callMethod) {
			case 1:
				makeVoipCall(phoneInfo);
				break;
			case 2:
				makeCallBack(phoneInfo);
				break;
			case 3:
				makeFreeCall(phoneInfo);
				break;
			}
		}
    }

    /**
     * True when the country code is in AppSettings.ALLOW_LEADING_ZERO_COUNTRY_CODES or the number
     * does not start with "0". For a code outside the list, "0123" fails while "123" passes.
     */
    private boolean checkLeadingZero(String countryCode, String phone){
    	List<String> allowList = Arrays.asList(AppSettings.ALLOW_LEADING_ZERO_COUNTRY_CODES);
    	return allowList.contains(countryCode) || !phone.startsWith("0"); 
    }
    
    private void initFromBundle(Bundle bundle) {
        if (bundle != null) {
            if (bundle.containsKey(KEY_COLUMN_TOTAL)) {
                columnTotal = bundle.getInt(KEY_COLUMN_TOTAL);
            }
            if (bundle.containsKey(KEY_ROW_TOTAL)) {
                rowTotal = bundle.getInt(KEY_ROW_TOTAL);
            }
            if (bundle.containsKey(KEY_VIEWPAGER_INDEX)) {
                viewPagerIndex = bundle.getInt(KEY_VIEWPAGER_INDEX);
            }
        }
    }

    public void toggleEditMode(boolean editMode) {
        // Only widgets already built are switched; before onCreateView the list is empty and the
        // call does nothing.
        for (SpeedDialWidget widget : itemWidgets) {
            widget.toggleEditMode(editMode);
        }
    }

    /**
     * Defaults to false when the host is any other activity or the fragment is detached.
     */
    private boolean getEditMode() {
        boolean editMode = false;
        Activity parent = getActivity();
        if (parent instanceof SpeedDialActivity ) {
            editMode = ((SpeedDialActivity) parent).getEditMode();
        }
        return editMode;
    }

    private SpeedDialContact getSpeedDialContact(int speedDialId) {
        return SpeedDialContactDao.getInstance(getActivity()).get(speedDialId);
    }

    /**
     * The row is keyed by the speed-dial id and tagged with the current user name from
     * getUserIdentifier.
     */
    private void saveSpeedDialContact(int index, long phoneId, int callMethod, String username) {
        SpeedDialContact data = new SpeedDialContact(index, phoneId, callMethod, username);
        SpeedDialContactDao.getInstance(getActivity()).add(data);
    }

    private void removeSpeedDialContact(int index) {
        SpeedDialContactDao.getInstance(getActivity()).deleteByIndex(index);
    }

    private void makeFreeCall(CallInfo phoneInfo) {
        if(validateSelectedPhoneInfo(phoneInfo)){
            callHelper.makeCall(Constants.CallMethod.FREE_CALL, phoneInfo.getCountryCode(),
            		phoneInfo.getPhoneNumber(), callListener);
        }
    }

    private void makeVoipCall(CallInfo phoneInfo) {
        if(validateSelectedPhoneInfo(phoneInfo)){
            callHelper.makeCall(Constants.CallMethod.SIP_CALL, phoneInfo.getCountryCode(), 
            		phoneInfo.getPhoneNumber(), callListener);
        }
    }

    private void makeCallBack(CallInfo phoneInfo) {
        if(validateSelectedPhoneInfo(phoneInfo)){
            callHelper.makeCall(Constants.CallMethod.CALL_BACK, phoneInfo.getCountryCode(), 
            		phoneInfo.getPhoneNumber(), callListener);
        }
    }

    /**
     * Only network errors are reported to the user; the other callbacks do nothing.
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
            ToastUtil.showToast(getActivity(), R.string.wrongnet);
        }

    };

    /**
     * Checks, in order, for a contact, a phone number and a country code. The first one missing
     * shows its own toast and the method returns false.
     */
    private boolean validateSelectedPhoneInfo(CallInfo phoneInfo) {
        boolean result = false;
        if (phoneInfo == null) {
            ToastUtil.showToast(getActivity(), R.string.select_phone_before_call_message);
        } else if (TextUtils.isEmpty(phoneInfo.getPhoneNumber())) {
            ToastUtil.showToast(getActivity(), R.string.invalid_phone_number_message);
        } else if (TextUtils.isEmpty(phoneInfo.getCountryCode())) {
            ToastUtil.showToast(getActivity(), R.string.select_country_code_before_call_message);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Creates the dialog on first use with an empty title and message, then shows it only if it is
     * hidden.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getActivity(), "", "");
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
