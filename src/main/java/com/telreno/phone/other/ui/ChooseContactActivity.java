/*
 * Lets the user pick one or many contact phone numbers and returns them to the caller as a
 * CallInfo array under KEY_RECIPIENTS. A CursorLoader queries the phone data table, and each load
 * is wrapped in ContactsCursor, which drops duplicate phone ids, applies the search text and
 * reorders rows by a PinYin key. ContactAdapter then binds those rows with section letters. Each
 * bound number goes through libphonenumber, which splits an international number into country code
 * and national number and stores the code per phone id through ContactPhoneDao. Selecting a number
 * that still has no country code opens SetCountryCodeDialog, which collects codes one number at a
 * time and takes each pick from SelectCountryActivity through onActivityResult.
 */
package com.telreno.phone.other.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.telreno.phone.R;
import com.telreno.phone.other.db.ContactPhoneDao;
import com.telreno.phone.other.db.model.ContactPhone;
import com.telreno.phone.other.mainui.AppSettings;
import com.telreno.phone.other.model.CallInfo;
import com.telreno.phone.other.util.ContactPhotoLoader;
import com.telreno.phone.other.util.ContactsHelper;
import com.telreno.phone.other.util.PinYin;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.widget.SideBar;
import com.telreno.phone.other.widget.SimpleDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The activity is the listener for clicks, scroll state and loader callbacks. onItemClick and
 * onCheckedChanged here are empty, so a row is selected only through the checkbox listener that
 * ContactAdapter.newView attaches to each row.
 */
public class ChooseContactActivity extends FragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, AbsListView.OnScrollListener, LoaderManager.LoaderCallbacks<Cursor>
{
   protected static final String TAG = "ChooseRecipientActivity";
   /**
    * Key used both as an intent extra and as saved state. When it is absent, Bundle.getBoolean
    * yields false, which means single select.
    */
   public static final String KEY_MULTIPLE_SELECT = "KEY_MULTIPLE_SELECT";
   public static final String KEY_RECIPIENTS = "KEY_RECIPIENTS";
   /**
    * Request code for SelectCountryActivity; its result is routed into selectCountryCodeDialog by
    * onActivityResult.
    */
   private static final int REQUEST_CODE_GET_COUNTRY_CODE = 1;
   private LinearLayout searchBar;
   private EditText searchEditText;
   private CheckBox selectAllCheckBox;
   private ProgressBar progressBar;
   private ListView contactListView;
   private ContactAdapter contactAdapter;
   private ContactPhotoLoader imageLoader;
   private boolean isMultipleSelect;
   private SideBar contactSideBar;
   private WindowManager wm;
   /**
    * Overlay label that initSideBar adds straight to the WindowManager rather than to the layout,
    * so onDestroy has to remove it explicitly.
    */
   private TextView indexTextView;
   /**
    * Dialog currently collecting country codes. It is kept as a field so that onActivityResult,
    * which runs on the activity, can push the picked code into it.
    */
   private SetCountryCodeDialog selectCountryCodeDialog;
   /**
    * Search text last applied. onLoadFinished reads it when wrapping the next cursor, so it must
    * be updated before the loader is restarted.
    */
   private String filterString;
   private TextWatcher searchTextWatcher = new TextWatcher()
   {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void afterTextChanged(Editable s)
      {
         String newFilter;
         if (s.toString() != null)
         {
            newFilter = s.toString();
         }
         else
         {
            newFilter = null;
         }
         // Returns early when the text did not actually change, so that edits which leave the same
         // string do not trigger a new query.
         if (filterString == null && newFilter == null || filterString != null && filterString.equals(newFilter))
         {
            return;
         }
         filterString = newFilter;
         LoaderManager lm = getSupportLoaderManager();
         // restartLoader runs the query again. The fresh rows arrive in onLoadFinished, where
         // filterString is applied in memory by ContactsCursor rather than in the SQL selection.
         lm.restartLoader(ContactsQuery.QUERY_ID, null, ChooseContactActivity.this);
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.layout_choose_contact);

      wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      imageLoader = ContactPhotoLoader.getInstance();

      // State saved before a recreation takes precedence over the launching intent's extras; both
      // supply only the selection mode.
      if (savedInstanceState != null)
      {
         initWithBundle(savedInstanceState);
      }
      else
      {
         initWithBundle(getIntent().getExtras());
      }

      setupView();
      // Must run after setupView, because it hands contactListView to the SideBar and that field
      // is only assigned in setupView.
      initSideBar();

      LoaderManager lm = getSupportLoaderManager();

      // initLoader reuses an existing loader after a configuration change instead of querying
      // again.
      lm.initLoader(ContactsQuery.QUERY_ID, null, this);
   }
   
   /**
    * User name stored alongside every saved country code, both here and in SetCountryCodeDialog.
    */
   protected String getUserIdentifier()
   {
      return AppSettings.getInstance().getUserName();
   }

   @Override
   public void onResume()
   {
      super.onResume();
      searchEditText.clearFocus();

      // Resumes photo loading that onPause or a scroll left paused.
      imageLoader.resume();
   }

   @Override
   public void onPause()
   {
      imageLoader.pause();
      super.onPause();
   }

   @Override
   public void onDestroy()
   {
      // Views added through WindowManager are not removed with the activity's own layout, so the
      // overlay from initSideBar is taken down here.
      if (indexTextView != null)
         wm.removeView(indexTextView);

      imageLoader.stop();
      super.onDestroy();
   }

   @Override
   public void onClick(View v)
   {
      switch (v.getId())
      {
         case R.id.cancelButton:
         {
            finish();
            break;
         }
         case R.id.okButton:
         {
            returnRecipients();
            break;
         }
         case R.id.backButton:
         {
            finish();
            break;
         }
         case R.id.selectAllCheckBox:
         {
            // The checkbox has already toggled when the click arrives, so its new state decides
            // the action. selectAll may uncheck it again if the user backs out of a dialog.
            if (((CheckBox) v).isChecked())
            {
               contactAdapter.selectAll();
            }
            else
            {
               contactAdapter.deselectAll();
            }
            break;
         }
      }
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id)
   {

   }

   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
   {
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      return super.onKeyDown(keyCode, event);
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      // Only the selection mode is saved. The selected list lives in the adapter and starts empty
      // after recreation.
      outState.putBoolean(KEY_MULTIPLE_SELECT, isMultipleSelect);

      super.onSaveInstanceState(outState);
   }

   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState)
   {
      switch (scrollState)
      {
         // Photo loading runs only while the list is idle, and is paused during touch scrolling
         // and flings.
         case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            imageLoader.resume();
            break;

         case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
         case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            imageLoader.pause();
            break;
      }
   }

   @Override
   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
   {

   }

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args)
   {
      // Unknown ids yield a null loader.
      Loader<Cursor> loader = null;
      switch (id)
      {
         case ContactsQuery.QUERY_ID:
            // The SQL sort by display name is not what the user sees, because ContactsCursor
            // reorders rows by its own key.
            loader = new CursorLoader(this, ContactsQuery.CONTENT_URI, ContactsQuery.PROJECTION, ContactsQuery.SELECTION, null, ContactsQuery.SORT_ORDER);
            break;
      }

      return loader;
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor data)
   {
      switch (loader.getId())
      {
         case ContactsQuery.QUERY_ID:
         {
            ContactsCursor c = null;
            if (data != null)
            {
               // PHONE_ID is the identity used to drop duplicates, DISPLAY_NAME is the sort
               // source, and the search text is matched against the sort key and against the
               // DISPLAY_NAME and NUMBER columns.
               c = new ContactsCursor(data, ContactsQuery.PHONE_ID, ContactsQuery.DISPLAY_NAME, filterString, ContactsQuery.DISPLAY_NAME, ContactsQuery.NUMBER);
            }
            // swapCursor does not close the previous cursor; the loader owns the data. A null
            // cursor empties the list through the adapter's getCount override.
            contactAdapter.swapCursor(c);
            break;
         }
      }
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader)
   {
      switch (loader.getId())
      {
         case ContactsQuery.QUERY_ID:
            // Drops the cursor before the loader releases it.
            contactAdapter.swapCursor(null);
            break;
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case REQUEST_CODE_GET_COUNTRY_CODE:
            if (resultCode == RESULT_OK)
            {
               // The picked code arrives under the "CountryCode" extra. It is only shown if a
               // country-code dialog exists to receive it.
               String countryCode = data.getStringExtra("CountryCode");
               if (null != selectCountryCodeDialog)
               {
                  selectCountryCodeDialog.setCountryCode(countryCode);
               }
            }
            break;
      }
   }

   private void setupView()
   {
      searchBar = (LinearLayout) findViewById(R.id.searchBar);
      searchBar.setEnabled(false);
      searchEditText = (EditText) findViewById(R.id.searchEditText);
      searchEditText.addTextChangedListener(searchTextWatcher);

      selectAllCheckBox = (CheckBox) findViewById(R.id.selectAllCheckBox);
      selectAllCheckBox.setOnClickListener(this);

      progressBar = (ProgressBar) findViewById(R.id.progressBar);
      // Hidden by default; nothing else in this class shows it.
      progressBar.setVisibility(View.GONE);

      contactListView = (ListView) findViewById(R.id.listView1);
      contactListView.setOnScrollListener(this);
      contactAdapter = new ContactAdapter(this);
      contactListView.setAdapter(contactAdapter);
      contactListView.setOnItemClickListener(this);
      // Select-all only makes sense in multiple-select mode, so the checkbox is hidden otherwise.
      // isMultipleSelect must already be set, which onCreate ensures by reading the bundle first.
      if (!isMultipleSelect)
      {
         selectAllCheckBox.setVisibility(View.GONE);
      }
   }

   private void initWithBundle(Bundle bundle)
   {
      if (bundle != null)
      {
         // Missing key means false, so single select.
         isMultipleSelect = bundle.getBoolean(KEY_MULTIPLE_SELECT);
      }
   }

   private void initSideBar()
   {
      indexTextView = (TextView) getLayoutInflater().inflate(R.layout.sidebar_toast, null);
      indexTextView.setVisibility(View.INVISIBLE);
      // The overlay is not focusable and not touchable, so it never takes input from the list or
      // the SideBar underneath it.
      WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, 
            WindowManager.LayoutParams.WRAP_CONTENT, 
            WindowManager.LayoutParams.TYPE_APPLICATION, 
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, 
            PixelFormat.TRANSLUCENT);
      
      wm.addView(indexTextView, lp);
      contactSideBar = (SideBar) findViewById(R.id.contactSideBar);
      contactSideBar.setTextView(indexTextView);
      // The SideBar receives the overlay label and the list; ContactAdapter's
      // getPositionForSection serves the SideBar's letter lookups through the list's adapter.
      contactSideBar.setListView(contactListView);
   }

   private void returnRecipients()
   {
      List<CallInfo> selectedPhoneInfos = contactAdapter.getSelectedPhoneInfos();
      Intent intent = new Intent();
      // The list is copied into an array in selection order. An empty selection still returns
      // RESULT_OK with an empty array.
      intent.putExtra(KEY_RECIPIENTS, selectedPhoneInfos.toArray(new CallInfo[0]));
      setResult(RESULT_OK, intent);
      finish();
   }

   private void saveCountryCode(long phoneId, String countryCode)
   {
      ContactPhoneDao dao = ContactPhoneDao.getInstance(this);
      // Writes or replaces the stored code for this phone id, tagged with the current user name.
      ContactPhone contactPhone = new ContactPhone(phoneId, countryCode, getUserIdentifier());
      dao.createOrUpdate(contactPhone);
   }

   private String getCountryCodeByPhoneId(long phoneId)
   {
      ContactPhoneDao dao = ContactPhoneDao.getInstance(this);
      ContactPhone contactPhone = dao.getByPhoneId(phoneId);
      // Returns an empty string rather than null when nothing is stored, so callers can test with
      // TextUtils.isEmpty.
      return contactPhone != null ? contactPhone.getCountryCode() : "";
   }

   /**
    * Binds ContactsCursor rows and owns the selection list. The checked state shown for a row is
    * derived from that list on each bind, not kept in the views.
    */
   private class ContactAdapter extends CursorAdapter implements SectionIndexer
   {
      private LayoutInflater mInflater;
      /**
       * CallInfo objects chosen so far. Each one is filled in from a row at bind or select-all
       * time and is independent of the cursor's position.
       */
      private List<CallInfo> selectedPhoneInfos;

      public ContactAdapter(Context context)
      {
         // Starts with no cursor and flags 0, so the adapter registers no content observer; fresh
         // data comes only through swapCursor from the loader.
         super(context, null, 0);
         selectedPhoneInfos = new ArrayList<CallInfo>();
         mInflater = LayoutInflater.from(context);
      }

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup viewGroup)
      {
         View itemLayout = mInflater.inflate(R.layout.layout_item_choose_recipient, viewGroup, false);
         ViewHolder holder = new ViewHolder();
         holder.catalogTitle = (TextView) itemLayout.findViewById(R.id.catalogTitle);
         holder.contactName = (TextView) itemLayout.findViewById(R.id.contactName);
         holder.contactPhoto = (ImageView) itemLayout.findViewById(R.id.contactPhoto);
         holder.countryCode = (TextView) itemLayout.findViewById(R.id.countryCode);
         holder.phoneNumber = (TextView) itemLayout.findViewById(R.id.phoneNumber);
         holder.selectCheckBox = (CheckBox) itemLayout.findViewById(R.id.selectCheckBox);
         // This listener also fires when bindView calls setChecked and the state actually changes,
         // not only on user taps.
         holder.selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
         {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
               ViewHolder holder = (ViewHolder) buttonView.getTag();
               if (isChecked)
               {
                  selectOne(holder);
               }
               else
               {
                  deselectOne(holder);
               }
            }
         });

         // The holder is stored on the checkbox so both the listener and bindView can find it from
         // the view alone.
         holder.selectCheckBox.setTag(holder);
         return itemLayout;
      }

      @Override
      public void bindView(View view, Context context, Cursor cursor)
      {
         long contactId = cursor.getLong(ContactsQuery.CONTACT_ID);
         String displayName = cursor.getString(ContactsQuery.DISPLAY_NAME);
         String number = cursor.getString(ContactsQuery.NUMBER);
         long phoneId = cursor.getLong(ContactsQuery.PHONE_ID);
         // getCatalog moves the cursor to the previous row and back, which is why the column
         // values are read before it.
         String catalog = getCatalog(cursor, cursor.getPosition());
         String countryCode = getCountryCodeByPhoneId(phoneId);
         ViewHolder holder = (ViewHolder) view.findViewById(R.id.selectCheckBox).getTag();
         CallInfo phoneInfo = new CallInfo(contactId, countryCode, number);
         phoneInfo.setDisplayName(displayName);
         phoneInfo.setPhoneId(phoneId);
         // May replace the stored country code with one parsed from the number, and persists it;
         // this database write happens on every bind of an international number.
         phoneInfo = sanitizePhoneInfo(phoneInfo, true);

         // Must be assigned before setChecked below, because the checkbox listener reads
         // holder.phoneInfo when the state changes.
         holder.phoneInfo = phoneInfo;
         holder.catalogTitle.setText(catalog);
         holder.catalogTitle.setVisibility(catalog.equals("") ? View.GONE : View.VISIBLE);
         holder.contactName.setText(phoneInfo.getDisplayName());
         holder.countryCode.setText(phoneInfo.getCountryCode());
         holder.phoneNumber.setText(phoneInfo.getPhoneNumber());
         // Checked state comes from the selection list by phone id, so a recycled row never keeps
         // the previous row's tick.
         holder.selectCheckBox.setChecked(isChecked(phoneId));
         // Photo is keyed by contact id, so several numbers of one contact show the same photo.
         ContactsHelper.loadContactPhoto(context, phoneInfo.getContactId(), holder.contactPhoto);
      }

      // Returns the section letter for the row, or "" when it matches the previous row's letter
      private String getCatalog(Cursor cursor, int position)
      {
         String catalog;
         // Example: sort keys "anna", "alex", "bob" give rows "A", "" and "B", and a row with an
         // empty key gives "#".
         String sortName = ((ContactsCursor) cursor).getSortName();
         if (TextUtils.isEmpty(sortName))
         {
            catalog = "#";
         }
         else
         {
            catalog = sortName.substring(0, 1).toUpperCase(Locale.getDefault());
         }
         if (position != 0)
         {
            cursor.moveToPosition(position - 1);
            String previousCatalog;
            sortName = ((ContactsCursor) cursor).getSortName();
            if (TextUtils.isEmpty(sortName))
            {
               previousCatalog = "#";
            }
            else
            {
               previousCatalog = sortName.substring(0, 1).toUpperCase(Locale.getDefault());
            }
            // Restores the original position, because the adapter expects the cursor to stay on
            // the row being bound.
            cursor.moveToPosition(position);
            catalog = catalog.equals(previousCatalog) ? "" : catalog;
         }
         return catalog;
      }

      private boolean isChecked(long phoneId)
      {
         // Matches by phone id only, so a freshly built CallInfo for the same number still counts
         // as selected.
         for (CallInfo phoneInfo : selectedPhoneInfos)
         {
            if (phoneInfo.getPhoneId() == phoneId)
               return true;
         }
         return false;
      }

      public void deselectAll()
      {
         selectedPhoneInfos.clear();
         // The rebind sets every checkbox to false; deselectOne then finds nothing left to remove.
         notifyDataSetChanged();
      }

      public void selectAll()
      {
         // Rows are split by whether a country code is stored for the phone id or parsed from an
         // international number. Rows without one must get a code through SetCountryCodeDialog
         // before select-all can finish.
         final List<CallInfo> noCountryCodePhoneInfos = new ArrayList<CallInfo>();
         final List<CallInfo> hasCountryCodePhoneInfos = new ArrayList<CallInfo>();
         Cursor cursor = getCursor();
         // Before the loader has delivered, there is nothing to select yet.
         if (cursor == null)
         {
            ((CheckBox) findViewById(R.id.selectAllCheckBox)).setChecked(false);
            return;
         }
         // Walks every row of the filtered cursor, so only rows matching the current search are
         // selected.
         cursor.moveToFirst();
         while (!cursor.isAfterLast())
         {
            long contactId = cursor.getLong(ContactsQuery.CONTACT_ID);
            String displayName = cursor.getString(ContactsQuery.DISPLAY_NAME);
            String number = cursor.getString(ContactsQuery.NUMBER);
            long phoneId = cursor.getLong(ContactsQuery.PHONE_ID);
            String countryCode = getCountryCodeByPhoneId(phoneId);
            CallInfo phoneInfo = new CallInfo(contactId, countryCode, number);
            phoneInfo.setDisplayName(displayName);
            phoneInfo.setPhoneId(phoneId);
            // Same split and persistence as in bindView, so international numbers land in the
            // has-code list.
            phoneInfo = sanitizePhoneInfo(phoneInfo, true);
            if (TextUtils.isEmpty(phoneInfo.getCountryCode()))
            {
               noCountryCodePhoneInfos.add(phoneInfo);
            }
            else
            {
               hasCountryCodePhoneInfos.add(phoneInfo);
            }
            cursor.moveToNext();
         }
         // When some rows lack a code, the user first confirms in a two-button dialog whose
         // message includes how many rows lack one.
         if (!noCountryCodePhoneInfos.isEmpty())
         {
            final SimpleDialog dialog = new SimpleDialog(ChooseContactActivity.this, R.layout.dialog_2button);
            dialog.setText(R.id.title, R.string.select_all_contacts_title);
            // The count of rows without a code fills the message's format argument.
            dialog.setText(R.id.content, getString(R.string.select_all_contacts_message, noCountryCodePhoneInfos.size()));
            dialog.addListener(R.id.btn_left, new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  ((CheckBox) findViewById(R.id.selectAllCheckBox)).setChecked(false);
                  dialog.dismiss();
               }
            });
            dialog.addListener(R.id.btn_right, new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  dialog.dismiss();
                  // toArray copies references, so the codes the dialog writes into its array also
                  // appear on the CallInfo objects in noCountryCodePhoneInfos.
                  selectCountryCodeDialog = new SetCountryCodeDialog(ChooseContactActivity.this, noCountryCodePhoneInfos.toArray(new CallInfo[0]));
                  selectCountryCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                  {
                     @Override
                     public void onDismiss(DialogInterface dialog)
                     {
                        // Only a run through every number marks the dialog finished; then both
                        // lists together replace the selection.
                        if (((SetCountryCodeDialog) dialog).isFinished())
                        {
                           selectedPhoneInfos.clear();
                           selectedPhoneInfos.addAll(hasCountryCodePhoneInfos);
                           selectedPhoneInfos.addAll(noCountryCodePhoneInfos);
                        }
                        else
                        {
                           ((CheckBox) findViewById(R.id.selectAllCheckBox)).setChecked(false);
                        }
                        // Rebinds the rows so their checkboxes reflect the new selection or its
                        // absence.
                        notifyDataSetChanged();
                     }
                  });
                  selectCountryCodeDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        ((CheckBox) findViewById(R.id.selectAllCheckBox)).setChecked(false);
                     }
                  });
                  selectCountryCodeDialog.show();
               }
            });

            dialog.show();
         }
         else
         {
            // Every row already has a code, so the selection is replaced at once without any
            // dialog.
            selectedPhoneInfos.clear();
            selectedPhoneInfos.addAll(hasCountryCodePhoneInfos);
            notifyDataSetChanged();
         }
      }

      public void selectOne(final ViewHolder viewHolder)
      {
         // A row without a country code cannot be selected until the user supplies one; the dialog
         // works on this holder's own CallInfo.
         if (TextUtils.isEmpty(viewHolder.phoneInfo.getCountryCode()))
         {
            selectCountryCodeDialog = new SetCountryCodeDialog(ChooseContactActivity.this, viewHolder.phoneInfo);
            selectCountryCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
               @Override
               public void onDismiss(DialogInterface dialog)
               {
                  SetCountryCodeDialog d = (SetCountryCodeDialog) dialog;
                  if (d.isFinished())
                  {
                     CallInfo phoneInfo = d.getItem(0);
                     if (null != phoneInfo)
                     {
                        // In single select, any earlier choice is dropped before the new one is
                        // added.
                        if (!isMultipleSelect)
                        {
                           selectedPhoneInfos.clear();
                           notifyDataSetChanged();
                        }
                        // d.getItem(0) is the same object as viewHolder.phoneInfo, which the
                        // dialog already updated. The call and the text update keep the visible
                        // row in step without a rebind.
                        viewHolder.phoneInfo.setCountryCode(phoneInfo.getCountryCode());
                        selectedPhoneInfos.add(viewHolder.phoneInfo);
                        viewHolder.countryCode.setText(phoneInfo.getCountryCode());
                     }
                  }
                  else
                  {
                     // Backing out of the dialog reverts the tick. That change fires deselectOne,
                     // which finds nothing to remove.
                     viewHolder.selectCheckBox.setChecked(false);
                  }
               }
            });
            selectCountryCodeDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  viewHolder.selectCheckBox.setChecked(false);
               }
            });
            selectCountryCodeDialog.show();
         }
         else
         {
            // Single select keeps exactly one entry and rebinds so other rows lose their tick.
            // Multiple select appends the entry unless it is already present.
            if (!isMultipleSelect)
            {
               selectedPhoneInfos.clear();
               selectedPhoneInfos.add(viewHolder.phoneInfo);
               notifyDataSetChanged();
            }
            else if (!selectedPhoneInfos.contains(viewHolder.phoneInfo))
            {
               selectedPhoneInfos.add(viewHolder.phoneInfo);
            }
         }
      }

      public void deselectOne(final ViewHolder viewHolder)
      {
         // Membership here depends on CallInfo's own equality, unlike isChecked, which compares
         // phone ids.
         if (selectedPhoneInfos.contains(viewHolder.phoneInfo))
         {
            selectedPhoneInfos.remove(viewHolder.phoneInfo);
         }
      }

      // Splits an international number into country code and national number, then strips "+", spaces and dashes
      private CallInfo sanitizePhoneInfo(CallInfo phoneInfo, boolean saveCountryCode)
      {
         try
         {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // With a null default region, libphonenumber only parses numbers written in
            // international form with a leading "+". Anything else throws NumberParseException and
            // keeps the existing code.
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phoneInfo.getPhoneNumber(), null);
            if (phoneNumber.hasCountryCode())
            {
               phoneInfo.setCountryCode(String.valueOf(phoneNumber.getCountryCode()));
               // Example: "+1 650-555-0100" yields country code "1" and national number
               // "6505550100".
               phoneInfo.setPhoneNumber(String.valueOf(phoneNumber.getNationalNumber()));
               if (saveCountryCode)
               {
                  saveCountryCode(phoneInfo.getPhoneId(), phoneInfo.getCountryCode());
               }
            }
         }
         catch (NumberParseException e)
         {
            // A local number is expected here and only logged. The row then relies on a stored
            // code, or on the user supplying one.
            Log.w(TAG, "no country code");
         }
         catch (Exception e)
         {
            Log.e(TAG, "error in sanitizePhoneInfo()", e);
         }
         // Runs whether or not parsing succeeded. For example, a local "555-0100" becomes
         // "5550100", and "+" and spaces are also removed.
         phoneInfo.setPhoneNumber(phoneInfo.getPhoneNumber().replace("+", "").replace(" ", "").replace("-", ""));
         return phoneInfo;
      }

      @Override
      public Cursor swapCursor(Cursor newCursor)
      {
         return super.swapCursor(newCursor);
      }

      @Override
      public int getCount()
      {
         // Reports zero rows while there is no cursor, before the first load or after a reset.
         return getCursor() == null ? 0 : super.getCount();
      }

      @Override
      public Object getItem(int position)
      {
         return super.getItem(position);
      }

      @Override
      public long getItemId(int position)
      {
         return super.getItemId(position);
      }

      public List<CallInfo> getSelectedPhoneInfos()
      {
         return selectedPhoneInfos;
      }

      @Override
      public Object[] getSections()
      {
         // No section labels are supplied; only the position lookup below is used.
         return null;
      }

      @Override
      public int getPositionForSection(int section)
      {
         // Linear scan for the first row whose key starts with the character whose code equals
         // section, compared after upper-casing. For example, 66 matches the first key starting
         // with "b" or "B". Returns -1 if none matches. The cursor is left at the found row or
         // past the end.
         ContactsCursor c = (ContactsCursor) getCursor();
         char catalog;
         String sortName;
         c.moveToFirst();
         while (!c.isAfterLast())
         {
            sortName = c.getSortName();
            if (sortName == null || sortName.equals(""))
               ;
            else
            {
               catalog = sortName.toUpperCase(Locale.getDefault()).charAt(0);
               if (catalog == section)
               {
                  return c.getPosition();
               }
            }
            c.moveToNext();
         }
         return -1;
      }

      @Override
      public int getSectionForPosition(int i)
      {
         // Always section 0; position-to-section mapping is not used.
         return 0;
      }

   }

   /**
    * Views of one list row plus the CallInfo currently bound to it. The holder is reused as rows
    * are recycled.
    */
   protected class ViewHolder
   {
      public TextView catalogTitle;
      public TextView contactName;
      public ImageView contactPhoto;
      public TextView countryCode;
      public TextView phoneNumber;
      public CheckBox selectCheckBox;
      /**
       * Replaced on every bindView; the selection listener reads it to know which number was
       * toggled.
       */
      public CallInfo phoneInfo;
   }

   public interface ContactsQuery
   {
      final static int QUERY_ID = 1;

      /**
       * Rows come from the phone data table, so a contact with several numbers appears once per
       * number.
       */
      final static Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;


      /**
       * Leaves out rows whose display name or number is an empty string.
       */
      final static String SELECTION = ContactsContract.Contacts.DISPLAY_NAME + "<>''" + " AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + "<>''";

      final static String SORT_ORDER = ContactsContract.Contacts.DISPLAY_NAME;

      /**
       * The index constants below must follow this array's order: contact id 0, lookup key 1,
       * display name 2, number 3, phone row id 4.
       */
      final static String[] PROJECTION = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone._ID,};

      final static int CONTACT_ID = 0;
      final static int LOOKUP_KEY = 1;
      final static int DISPLAY_NAME = 2;
      final static int NUMBER = 3;
      final static int PHONE_ID = 4;
   }

   // Presents the wrapped rows ordered by the pinyin of the sort column, optionally filtered, without duplicate ids
   public class ContactsCursor extends CursorWrapper implements Comparator<ContactsCursor.ContactEntry>
   {
      /**
       * One entry per kept underlying row, in display order. Each entry points back to its row
       * index in the wrapped cursor.
       */
      private ArrayList<ContactEntry> sortList;
      private Cursor mCursor;
      /**
       * Position in sortList. It can be -1 before the first row or sortList.size() past the last,
       * mirroring Cursor semantics.
       */
      private int mPos;

      public ContactsCursor(Cursor cursor)
      {
         super(cursor);
         sortList = new ArrayList<ContactEntry>();
         // This form leaves sortList empty and mCursor unset, so the wrapper reports zero rows.
         mPos = 0;
      }

      public ContactsCursor(Cursor cursor, int idColumnIndex, int sortColumnIndex)
      {
         super(cursor);
         sortList = new ArrayList<ContactEntry>();
         mPos = 0;
         mCursor = cursor;
         if (mCursor != null && mCursor.getCount() > 0)
         {
            mCursor.moveToFirst();
            for (int i = 0; !mCursor.isAfterLast(); i++)
            {
               ContactEntry sortKey = new ContactEntry();
               sortKey.cursorIndex = i;
               // The key is the PinYin form of the sort column; it drives both ordering and the
               // section letters.
               sortKey.key = PinYin.getPinYin(ChooseContactActivity.this, mCursor.getString(sortColumnIndex));
               sortKey.id = mCursor.getInt(idColumnIndex);
               insertSortKey(sortKey);
               mCursor.moveToNext();
            }

         }
         // Collections.sort is stable, so rows with equal keys keep their underlying query order.
         Collections.sort(sortList, this);
      }

      public ContactsCursor(Cursor cursor, int idColumnIndex, int sortColumnIndex, String filter, int... filterColumnIndex)
      {
         super(cursor);
         sortList = new ArrayList<ContactEntry>();
         mPos = 0;
         mCursor = cursor;
         if (mCursor != null && mCursor.getCount() > 0)
         {
            if (filter != null)
            {
               // Lower-cased once, so it can be matched against the lower-cased column values
               // below.
               filter = filter.toLowerCase(Locale.getDefault());
            }
            mCursor.moveToFirst();
            for (int i = 0; !mCursor.isAfterLast(); i++)
            {
               ContactEntry sortKey = new ContactEntry();
               sortKey.cursorIndex = i;
               sortKey.key = PinYin.getPinYin(ChooseContactActivity.this, mCursor.getString(sortColumnIndex));
               sortKey.id = mCursor.getInt(idColumnIndex);
               if (!TextUtils.isEmpty(filter))
               {
                  boolean isMatch = false;
                  // A row is kept if the sort key or any listed column contains the filter. For
                  // example, "55" keeps a row whose number is "+1 555 0100" even when the name
                  // does not match.
                  if (!sortKey.key.contains(filter))
                  {
                     for (int index : filterColumnIndex)
                     {
                        if (mCursor.getString(index).toLowerCase(Locale.getDefault()).contains(filter))
                        {
                           isMatch = true;
                           break;
                        }
                     }
                  }
                  else
                  {
                     isMatch = true;
                  }

                  if (isMatch)
                  {
                     insertSortKey(sortKey);
                  }
               }
               else
               {
                  // With no filter, or an empty one, every row is considered, still subject to
                  // duplicate removal.
                  insertSortKey(sortKey);
               }
               mCursor.moveToNext();
            }
         }
         Collections.sort(sortList, this);
      }

      @Override
      public int compare(ContactEntry entry1, ContactEntry entry2)
      {
         // Plain String order on the keys, so characters are ordered by UTF-16 code value and
         // upper case sorts before lower case.
         return entry1.key.compareTo(entry2.key);
      }

      private void insertSortKey(ContactEntry sortKey)
      {
         // Keeps only the first row seen for each id, using ContactEntry's id-based equality. Each
         // call scans the list, so cost grows with the number of rows squared.
         if (!sortList.contains(sortKey))
         {
            sortList.add(sortKey);
         }
      }

      @Override
      public boolean moveToPosition(int position)
      {
         boolean moveToPosition;
         // In range, the sorted position is translated to the underlying row. For example, if
         // sortList holds entries with cursorIndex 2 then 0, position 0 moves the wrapped cursor
         // to row 2.
         if (position >= 0 && position < sortList.size())
         {
            mPos = position;
            int order = sortList.get(position).cursorIndex;
            moveToPosition = mCursor.moveToPosition(order);
         }
         else
         {
            // Out of range, mPos is clamped to -1 or the count, so isBeforeFirst and isAfterLast
            // report correctly. The raw position is passed to the wrapped cursor, which also ends
            // up off its rows.
            if (position < 0)
            {
               mPos = -1;
            }
            if (position >= sortList.size())
            {
               mPos = sortList.size();
            }
            moveToPosition = mCursor.moveToPosition(position);
         }
         return moveToPosition;
      }

      public String getSortName()
      {
         // Returns an empty string rather than null off the ends, which getCatalog turns into "#".
         return sortList != null && mPos >= 0 && mPos < sortList.size() ? ((ContactEntry) sortList.get(mPos)).key : "";
      }

      @Override
      public boolean moveToFirst()
      {
         return moveToPosition(0);
      }

      @Override
      public boolean moveToLast()
      {
         // With no rows this asks for position -1, which leaves the cursor before the first row
         // and returns false.
         return moveToPosition(getCount() - 1);
      }

      @Override
      public boolean moveToNext()
      {
         return moveToPosition(mPos + 1);
      }

      @Override
      public boolean moveToPrevious()
      {
         return moveToPosition(mPos - 1);
      }

      @Override
      public boolean move(int offset)
      {
         return moveToPosition(mPos + offset);
      }

      @Override
      public int getPosition()
      {
         return mPos;
      }

      @Override
      public int getCount()
      {
         return sortList != null ? sortList.size() : 0;
      }

      @Override
      public boolean isBeforeFirst()
      {
         return mPos < 0;
      }

      @Override
      public boolean isFirst()
      {
         return mPos == 0 && sortList.size() > 0;
      }

      @Override
      public boolean isAfterLast()
      {
         // Loops in this class stop when this turns true after moveToNext reaches sortList.size().
         return mPos >= sortList.size();
      }

      @Override
      public boolean isLast()
      {
         return mPos == sortList.size() - 1 && sortList.size() > 0;
      }

      public class ContactEntry
      {
         public int cursorIndex;
         public String key;
         public int id;

         @Override
         public boolean equals(Object o)
         {
            // Equality by id alone, which is what insertSortKey relies on to drop duplicates.
            // hashCode is not overridden, so entries are only safe in lists, not hash-based sets.
            return (o instanceof ContactEntry) && (this.id == ((ContactEntry) o).id);
         }
      }
   }

   protected class SetCountryCodeDialog extends Dialog
   {
      /**
       * Index of the CallInfo being edited. It starts at -1 so the first nextPhoneInfo call shows
       * item 0.
       */
      private int currentIndex = -1;
      private CallInfo[] phoneInfos;
      private TextView phoneNumberTextView;
      private TextView contactNameTextView;
      private Button countryCodeButton;
      /**
       * Set only after the OK button has saved a code for every item; the dismiss listeners read
       * it to tell completion from cancellation.
       */
      private boolean isFinished = false;

      public SetCountryCodeDialog(Context context, CallInfo... phoneInfos)
      {
         super(context, R.style.SimpleDialog);
         this.phoneInfos = phoneInfos;
      }

      @Override
      protected void onCreate(Bundle savedInstanceState)
      {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.dialog_enter_countrycode);
         // A null array becomes empty, and init then dismisses at once with isFinished still
         // false.
         if (phoneInfos == null)
         {
            phoneInfos = new CallInfo[0];
         }
         init();
      }

      private void init()
      {
         // Back and outside taps are ignored, so the dialog ends only through its OK and Cancel
         // buttons.
         setCancelable(false);

         countryCodeButton = (Button) findViewById(R.id.countryCode);
         phoneNumberTextView = (TextView) findViewById(R.id.phoneNumber);
         contactNameTextView = (TextView) findViewById(R.id.contactName);

         countryCodeButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               startSelectCountryActivity();
            }
         });

         findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               // OK saves the code shown on the button and advances. After the last item it marks
               // the dialog finished and dismisses it. An empty code keeps the dialog on the same
               // item and shows a toast.
               if (saveCountryCode())
               {
                  if (!nextPhoneInfo())
                  {
                     isFinished = true;
                     dismiss();
                  }
               }
               else
               {
                  ToastUtil.showToast(ChooseContactActivity.this, R.string.select_country_code);
               }
            }
         });

         findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               dismiss();
            }
         });

         // Shows the first item. If there are none, the dialog closes immediately.
         if (!nextPhoneInfo())
         {
            dismiss();
         }
      }

      private boolean nextPhoneInfo()
      {
         boolean hasNext = false;
         // Advances before checking, so after the last item currentIndex equals the array length
         // and getCurrentItem returns null.
         currentIndex++;
         if (currentIndex < phoneInfos.length)
         {
            hasNext = true;
            CallInfo currentPhoneInfo = phoneInfos[currentIndex];
            setCountryCode(currentPhoneInfo.getCountryCode());
            setContactName(currentPhoneInfo.getDisplayName());
            setPhoneNumber(currentPhoneInfo.getPhoneNumber());
         }
         return hasNext;
      }

      public void setCountryCode(String countryCode)
      {
         countryCodeButton.setText(countryCode);
      }

      private void setContactName(String contactName)
      {
         contactNameTextView.setText(contactName);
      }

      private void setPhoneNumber(String phoneNumber)
      {
         phoneNumberTextView.setText(phoneNumber);
      }


      public CallInfo getCurrentItem()
      {
         // Null before the first item is shown and after the last one.
         return currentIndex != -1 && currentIndex < phoneInfos.length ? phoneInfos[currentIndex] : null;
      }

      public CallInfo[] getItems()
      {
         return phoneInfos;
      }

      public CallInfo getItem(int index)
      {
         return index >= 0 && index < phoneInfos.length ? phoneInfos[index] : null;
      }

      private boolean saveCountryCode()
      {
         boolean saved = false;
         // Called only from the OK button after init has shown an item, so currentIndex points
         // inside the array. The code is written both to the CallInfo and to the database.
         long phoneId = phoneInfos[currentIndex].getPhoneId();
         String countryCode = countryCodeButton.getText().toString();
         if (!TextUtils.isEmpty(countryCode))
         {
            phoneInfos[currentIndex].setCountryCode(countryCode);
            ContactPhoneDao dao = ContactPhoneDao.getInstance(ChooseContactActivity.this);
            ContactPhone contactPhone = new ContactPhone(phoneId, countryCode, getUserIdentifier());
            dao.createOrUpdate(contactPhone);
            saved = true;
         }
         return saved;
      }

      private void startSelectCountryActivity()
      {
         Intent intent = new Intent(ChooseContactActivity.this, SelectCountryActivity.class);
         // Launched through the activity rather than the dialog, so the chosen code comes back in
         // the activity's onActivityResult, which forwards it to this dialog through
         // setCountryCode.
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivityForResult(intent, REQUEST_CODE_GET_COUNTRY_CODE);
      }

      public boolean isFinished()
      {
         return isFinished;
      }
   }
}
