/*
 * Country picker. A background task loads all country codes, the shortcut list and the recent list
 * for the user's language and hands them to CountryAdapter; the list is then filtered as the user
 * types. A side index bar draws its current letter in a floating text view added directly to the
 * window manager, and onDestroy removes that view again. Picking a row records it as last used and
 * returns RESULT_OK with the name, code and flag under the "CountryName", "CountryCode" and
 * "CountryImg" extras.
 */
package com.telreno.phone.other.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telreno.phone.R;
import com.telreno.phone.other.adapter.CountryAdapter;
import com.telreno.phone.other.db.CountryCodeDao;
import com.telreno.phone.other.db.model.CountryCode;
import com.telreno.phone.other.mainui.Constants;
import com.telreno.phone.other.widget.SideBar;
import com.telreno.phone.other.widget.SimpleDialog;

import java.util.List;
import java.util.Locale;

public class SelectCountryActivity extends BaseActivity {
    private static final String TAG = "SelectCountryActivity";

    private EditText searchEditText;
    private ListView countryCodeListView;
    private CountryAdapter countryCodeListAdapter;

    private SideBar indexBar;
    private TextView indexTextView;
    private WindowManager mWindowManager = null;

    private SimpleDialog progressDialog;

    /**
     * Assigned on the worker thread in doInBackground. The item click handler relies on it, so it
     * must be set before a row can be picked.
     */
    private CountryCodeDao countryCodeDao;

    private Button leftButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_select_country);

        searchEditText = (EditText) findViewById(R.id.editText1);
        countryCodeListView = (ListView) findViewById(R.id.listView1);

        leftButton = (Button) findViewById(R.id.btn_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Started before the adapter exists. The adapter is only touched in onPostExecute, which
        // runs on the UI thread after onCreate returns, so the adapter is assigned by then.
        new AsyncGetAllCountryCodes().execute();

        countryCodeListAdapter = new CountryAdapter(this);
        countryCodeListView.setAdapter(countryCodeListAdapter);

        initSideBar();

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The adapter receives the whole current text on every change, lower-cased with
                // the device's default locale; clearing the box passes an empty keyword.
                Locale locale = Locale.getDefault();
                String keyword = searchEditText.getText().toString().toLowerCase(locale);
                countryCodeListAdapter.filter(keyword);
            }
        });

        countryCodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The pick is stored as last used so it shows in the recent list next time. The
                // extras are put on the intent that launched this screen, and that intent is
                // returned as the result.
                CountryCode code = (CountryCode) countryCodeListAdapter.getItem(position);
                countryCodeDao.updateLastUsed(code.getId());
                getIntent().putExtra("CountryName", code.getName());
                getIntent().putExtra("CountryCode", code.getCode());
                getIntent().putExtra("CountryImg", code.getFlag());
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The index text view belongs to the window manager, not to the activity layout, so it has
        // to be removed explicitly before the activity goes away.
        mWindowManager.removeView(indexTextView);
        super.onDestroy();
    }

    // 初始化右侧索引
    private void initSideBar() {
        // Any exception here is logged, and the screen carries on without the side index.
        try {
            indexBar = (SideBar) findViewById(R.id.sideBar);

            // Inflated without a parent because it is shown as its own window, not inside the
            // activity layout.
            indexTextView = (TextView) LayoutInflater.from(this).inflate(R.layout.sidebar_toast, null);
            indexTextView.setVisibility(View.INVISIBLE);

            mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            // A wrap-content application window that ignores touches and focus, so it floats over
            // the list without blocking scrolling or typing in the search box.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            mWindowManager.addView(indexTextView, lp);

            // The side bar gets the floating view and the list view it works with.
            indexBar.setTextView(indexTextView);
            indexBar.setListView(countryCodeListView);
        } catch (Exception e) {
            Log.e(TAG, "error in initSideBar()", e);
        }
    }

    /**
     * The dialog is created once and reused, and it is only shown if it is not already visible.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new SimpleDialog(this, R.layout.dialog_httping);
            progressDialog.setText(R.id.title, R.string.country_area);
            progressDialog.setText(R.id.tv_content, R.string.loading);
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

    /**
     * Loads the three lists off the UI thread and keeps them in fields until onPostExecute hands
     * all three to the adapter at once.
     */
    private class AsyncGetAllCountryCodes extends AsyncTask<Void, Void, Void> {
        private List<CountryCode> allCodes = null;
        private List<CountryCode> shortcutCodes = null;
        private List<CountryCode> recentCodes = null;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Constants.Language language = appSettings.getUserLanguage();
            countryCodeDao = CountryCodeDao.getInstance(SelectCountryActivity.this);
            allCodes = countryCodeDao.getAll(language);
            shortcutCodes = countryCodeDao.getAllShortcut(language);
            recentCodes = countryCodeDao.getRecents(language, 8);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            countryCodeListAdapter.setRawData(allCodes, shortcutCodes, recentCodes);
            hideProgressDialog();
            super.onPostExecute(result);
        }
    }
}
