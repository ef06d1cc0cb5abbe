/*
 * Shows the phone's contacts in three swipeable pages (TelreNo contacts, all contacts and
 * favorites), each a pull-to-refresh list fed by its own CursorLoader over the phone-number rows
 * of the contacts provider. Each loaded cursor is wrapped in ContactsCursor. The wrapper drops
 * rows that miss the search text and re-sorts the rest by a PinYin key, which also drives the
 * letter headers and the side bar. The TelreNo page's ids come from telrenoUserList. That list is
 * filled first from the TelrenoContactDao cache, then from the pbkDownloadAccount web service on
 * create, resume, pull and a repeating timer. Each arrival restarts that page's loader and rebinds
 * the other pages for their online icons. The radio group, the ViewPager and the search box share
 * filterString and are kept in step, with each change restarting the shown page's loader.
 */
package com.telreno.phone.other.mainui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telreno.phone.R;
import com.telreno.phone.other.adapter.ViewPagerAdapter;
import com.telreno.phone.other.db.FavoriteContactDao;
import com.telreno.phone.other.db.TelrenoContactDao;
import com.telreno.phone.other.db.model.FavoriteContact;
import com.telreno.phone.other.db.model.TelrenoContact;
import com.telreno.phone.other.ui.ContactDetailActivity;
import com.telreno.phone.other.util.ContactPhotoLoader;
import com.telreno.phone.other.util.ContactsHelper;
import com.telreno.phone.other.util.PinYin;
import com.telreno.phone.other.util.ToastUtil;
import com.telreno.phone.other.widget.SideBar;
import com.telreno.phone.other.ws.WebServiceHelper;
import com.telreno.phone.other.ws.WebServiceResult;
import com.telreno.phone.other.ws.response.PbkDownloadAccountResponse;
import com.telreno.phone.ui.SipHome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for item clicks, the add button, the tab radio group, pull-to-refresh,
 * page changes and the three contact loaders, so every callback below works on the fields declared
 * here.
 */
public class Menu4Activity extends FragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, PullToRefreshBase.OnRefreshListener<ListView>,
		ViewPager.OnPageChangeListener, LoaderManager.LoaderCallbacks<Cursor> {
	protected static final String TAG = "Menu4NewActivity";

	private AppSettings appSettings;
	private WindowManager wm;
	private TextView indexTextView;

	/**
	 * Each per-page array is indexed by the page constants below; setupView fills slot i with the
	 * list, the pull-to-refresh wrapper and the adapter of ViewPager page i.
	 */
	private ListView[] contactListViews = new ListView[CONTACT_LIST_TOTAL];
	private PullToRefreshListView[] contactPtrListViews = new PullToRefreshListView[CONTACT_LIST_TOTAL];
	private RadioGroup contactRadioGroup;
	private SideBar contactSideBar;
	private ViewPager contactViewPager;

	private ContactAdapter[] contactAdapters = new ContactAdapter[CONTACT_LIST_TOTAL];
	/**
	 * These indexes fix the order of pages in the ViewPager, of ids in radioButtonResIds and of
	 * slots in the per-page arrays; all three orders must stay the same.
	 */
	private static final int TELRENO_CONTACT_LIST_INDEX = 0;
	private static final int ALL_CONTACT_LIST_INDEX = 1;
	private static final int FAVORITE_CONTACT_LIST_INDEX = 2;
	private static final int CONTACT_LIST_TOTAL = 3;
	private static final int INITIAL_CONTACT_LIST_INDEX = ALL_CONTACT_LIST_INDEX;
	/**
	 * Maps page index to its radio button id; onCheckedChanged searches it for the checked id and
	 * onPageSelected looks it up by page.
	 */
	private int[] radioButtonResIds = new int[] { R.id.telrenoRadio, R.id.allRadio, R.id.favoriteRadio };

	/**
	 * Null until the cache or the web service fills it; getTelreNoContactIds, getTelreNoUser and
	 * bindView read it, and treat null as having no TelreNo users.
	 */
	private List<PbkDownloadAccountResponse.Entry> telrenoUserList;
	private static final String VIVICONTACT_REFRESH_TIMER = "com.telreno.timer.contacts.refresh";
	/**
	 * A new Timer is made on every onResume and cancelled on every onPause.
	 */
	private Timer viviContactsRefreshTimer = null;

	private LinearLayout searchBar;
	private EditText searchEditText;
	private ProgressBar progressBar;
	private ContactPhotoLoader imageLoader;

	/**
	 * Null or empty means no filter. The text is applied only when a loader delivers, inside
	 * ContactsCursor, so a change takes effect only after the shown page's loader restarts.
	 */
	private String filterString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_menu4);
		// Kept in a field because the index overlay added in initSideBar must be removed through
		// the same WindowManager in onDestroy.
		wm = (WindowManager) getSystemService(WINDOW_SERVICE);

		appSettings = AppSettings.getInstance();
		imageLoader = ContactPhotoLoader.getInstance();

		// setupView must run before initSideBar, which reads contactListViews, and before the
		// loaders start, because onLoadFinished swaps cursors into contactAdapters.
		setupView();
		initSideBar();

		// The TelreNo loader starts while telrenoUserList is still null, so it is built with no
		// ids; refreshTelreNoUsers restarts it once a list arrives.
		getSupportLoaderManager().initLoader(TelreNoContactsQuery.QUERY_ID, null, this);
		getSupportLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
		getSupportLoaderManager().initLoader(FavoriteContactsQuery.QUERY_ID, null, this);

		// set ALL contact tab for initial contact page
		contactViewPager.setCurrentItem(INITIAL_CONTACT_LIST_INDEX);

		// The cache fill runs synchronously on the main thread before the network request, so
		// TelreNo rows can appear before the server answers.
		loadCachedTelreNoUserList();
		getTelreNoUserList();
	}

	@Override
	public void onResume() {
		super.onResume();
		imageLoader.resume();

		searchEditText.clearFocus();

		// Each resume fetches at once, and the timer then repeats the fetch every refresh
		// interval.
		getTelreNoUserList();
		startViviContactsRefreshTimer();

		// Going through onPageSelected restarts the favorites loader, which re-reads the favorite
		// ids from FavoriteContactDao; it also clears the search filter.
		if (getCurrentPageIndex() == FAVORITE_CONTACT_LIST_INDEX) {
			onPageSelected(getCurrentPageIndex());
		}
	}

	@Override
	public void onPause() {
		// The timer stops before the activity pauses so no refresh fires while it is hidden; the
		// next onResume creates a fresh one.
		stopViviContactsRefreshTimer();
		super.onPause();
		imageLoader.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The overlay was added straight to the WindowManager, outside the activity's view tree,
		// so it stays attached until removeView is called.
		if (indexTextView != null) {
			wm.removeView(indexTextView);
		}
		imageLoader.stop();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.addButton:
			addContact();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the customer-service row carries a phone number in its holder; bindView clears it
		// for ordinary rows, so they fall through to the contact detail screen.
		ContactViewHolder holder = (ContactViewHolder) view.getTag();
		if (!TextUtils.isEmpty(holder.phoneNumber)) {
			SipHome.getInstance().clickDialPadRadio(holder.countryCode, holder.phoneNumber);
		} else {
			// For ordinary rows CursorAdapter returns its cursor moved to the clicked row, which
			// supplies the contact id and lookup key for the lookup URI.
			Object item = parent.getItemAtPosition(position);
			if (item instanceof Cursor) {
				Cursor cursor = (Cursor) item;
				Uri uri = ContactsContract.Contacts.getLookupUri(cursor.getLong(ContactsQuery.ID),
						cursor.getString(ContactsQuery.LOOKUP_KEY));
				Intent contactDetailIntent = new Intent(this, ContactDetailActivity.class);
				contactDetailIntent.setData(uri);
				startActivity(contactDetailIntent);
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// reset filter and search-bar
		filterString = null;
		resetSearchEditText();

		// Walks all three buttons; only the matching index moves the pager, rebinds the side bar
		// and restarts a loader. The TelreNo page gets no restart here; its selection changes only
		// through refreshTelreNoUsers.
		for (int i = 0; i < radioButtonResIds.length; i++) {
			if (radioButtonResIds[i] == checkedId) {
				contactViewPager.setCurrentItem(i);
				contactSideBar.setListView(contactListViews[i]);
				switch (i) {
				case ALL_CONTACT_LIST_INDEX:
					getSupportLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
					break;
				case FAVORITE_CONTACT_LIST_INDEX:
					getSupportLoaderManager().restartLoader(FavoriteContactsQuery.QUERY_ID, null, this);
					break;
				}
			}
		}
	}

	/* Listener - PullRefresh */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A pull on any of the three pages runs the same account download; its onPostExecute ends
		// the refresh animation on every page.
		new AsyncGetTelreNoUserList(appSettings.getUserName(), appSettings.getUserPass(),
				appSettings.getUserPhoneId()).execute();
	}

	/* Listener - ViewPager */
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// reset filter and search-bar
		filterString = null;
		resetSearchEditText();

		// Checking the radio button can fire onCheckedChanged, which repeats the same filter reset
		// and loader restart for this page.
		contactRadioGroup.check(radioButtonResIds[position]);
		contactSideBar.setListView(contactListViews[position]);
		switch (position) {
		case ALL_CONTACT_LIST_INDEX:
			getSupportLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
			break;
		case FAVORITE_CONTACT_LIST_INDEX:
			getSupportLoaderManager().restartLoader(FavoriteContactsQuery.QUERY_ID, null, this);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		switch (keyCode) {
		// Back is consumed here and handed to SipHome.instance.close(false) instead of finishing
		// this activity; every other key gets the default handling.
		case KeyEvent.KEYCODE_BACK:
			SipHome.instance.close(false);
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

	/*
	 * Loader manager callbacks
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		CursorLoader cursorLoader = null;
		// One switch serves all three loaders by id; an unknown id yields a null loader.
		switch (loaderId) {
		case ContactsQuery.QUERY_ID:
			// The Favorite and TelreNo selections hold a single "?" that is replaced by one
			// placeholder per id. Example: 3 ids give "contact_id IN (?,?,?)". With no ids the
			// list becomes "IN ()".
			cursorLoader = new CursorLoader(this, ContactsQuery.CONTENT_URI, ContactsQuery.PROJECTION,
					ContactsQuery.SELECTION, null, ContactsQuery.SORT_ORDER);
			break;
		case FavoriteContactsQuery.QUERY_ID:
			// Favorite ids are read fresh from FavoriteContactDao each time this loader is created
			// or restarted.
			String fcSelection = FavoriteContactsQuery.SELECTION;
			String[] fcSelectionArgs = getFavoriteContactIds();

			String fcSelectionParam = "";
			// One placeholder per argument keeps the count of "?" equal to fcSelectionArgs.length,
			// which the provider needs to bind them.
			for (int i = 0; i < fcSelectionArgs.length; i++) {
				fcSelectionParam += (i == 0 ? "" : ",") + "?";
			}

			// String.replace swaps every "?" in the selection; the selection string holds just the
			// one inside IN (...).
			fcSelection = fcSelection.replace("?", fcSelectionParam);
			cursorLoader = new CursorLoader(this, FavoriteContactsQuery.CONTENT_URI, FavoriteContactsQuery.PROJECTION,
					fcSelection, fcSelectionArgs, FavoriteContactsQuery.SORT_ORDER);
			break;
		case TelreNoContactsQuery.QUERY_ID:
			String vcSelection = TelreNoContactsQuery.SELECTION;
			// Ids come from telrenoUserList, so this page shows only phone rows of contacts that
			// the server or the cache returned.
			String[] vcSelectionArgs = getTelreNoContactIds();

			Log.d(TAG, String.format("! Menu4Activity - getTelreNoContactIds returned %d contacts",
					vcSelectionArgs.length));

			String vcSelectionParam = "";
			for (int i = 0; i < vcSelectionArgs.length; i++) {
				vcSelectionParam += (i == 0 ? "" : ",") + "?";
			}

			vcSelection = vcSelection.replace("?", vcSelectionParam);

			Log.d(TAG, String.format("! onCreateLoader - vcSelection=%s; vcSelectionArgs=%s", vcSelection,
					vcSelectionArgs));

			cursorLoader = new CursorLoader(this, TelreNoContactsQuery.CONTENT_URI, TelreNoContactsQuery.PROJECTION,
					vcSelection, vcSelectionArgs, TelreNoContactsQuery.SORT_ORDER);
			break;
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// c stays null when the loader delivers no cursor, which empties the page's adapter.
		Cursor c = null;
		switch (loader.getId()) {
		case ContactsQuery.QUERY_ID:
			// The wrapper filters by filterString as it is at this moment and re-sorts by PinYin
			// key; display name and number are the columns searched.
			if (data != null) {
				c = new ContactsCursor(data, ContactsQuery.ID, ContactsQuery.DISPLAY_NAME, filterString,
						ContactsQuery.DISPLAY_NAME, ContactsQuery.NUMBER);
			}
			// The customer-service row appears on the all-contacts page only while no filter is
			// set.
			contactAdapters[ALL_CONTACT_LIST_INDEX].setShowCustomerService(TextUtils.isEmpty(filterString));
			contactAdapters[ALL_CONTACT_LIST_INDEX].swapCursor(c);
			break;
		case FavoriteContactsQuery.QUERY_ID:
			if (data != null) {
				c = new ContactsCursor(data, FavoriteContactsQuery.ID, FavoriteContactsQuery.DISPLAY_NAME,
						filterString, FavoriteContactsQuery.DISPLAY_NAME, FavoriteContactsQuery.NUMBER);
			}
			contactAdapters[FAVORITE_CONTACT_LIST_INDEX].swapCursor(c);
			break;
		case TelreNoContactsQuery.QUERY_ID:
			if (data != null) {
				c = new ContactsCursor(data, TelreNoContactsQuery.ID, TelreNoContactsQuery.DISPLAY_NAME,
						filterString, TelreNoContactsQuery.DISPLAY_NAME, TelreNoContactsQuery.NUMBER);
			}
			contactAdapters[TELRENO_CONTACT_LIST_INDEX].swapCursor(c);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case ContactsQuery.QUERY_ID:
			// After a reset the all-contacts page shows only the customer-service row, because
			// getCount returns 1 for a null cursor when that row is enabled.
			contactAdapters[ALL_CONTACT_LIST_INDEX].setShowCustomerService(true);
			contactAdapters[ALL_CONTACT_LIST_INDEX].swapCursor(null);
			break;
		case FavoriteContactsQuery.QUERY_ID:
			contactAdapters[FAVORITE_CONTACT_LIST_INDEX].swapCursor(null);
			break;
		case TelreNoContactsQuery.QUERY_ID:
			contactAdapters[TELRENO_CONTACT_LIST_INDEX].swapCursor(null);
			break;
		}
	}

	/*
	 * Private methods
	 */
	private void setupView() {
		searchBar = (LinearLayout) findViewById(R.id.searchBar);
		searchBar.setEnabled(false);
		searchEditText = (EditText) findViewById(R.id.searchEditText);
		searchEditText.addTextChangedListener(searchTextWatcher);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		contactRadioGroup = (RadioGroup) findViewById(R.id.filterRadioGroup);
		contactRadioGroup.setOnCheckedChangeListener(this);

		LayoutInflater inflater = getLayoutInflater();
		View[] viewPagerViews = new View[CONTACT_LIST_TOTAL];
		// Builds the three pages in index order. Only the all-contacts adapter gets the
		// customer-service row. Every adapter is told its list has a pull-to-refresh header, so
		// section positions are shifted by one.
		for (int i = 0; i < CONTACT_LIST_TOTAL; i++) {
			viewPagerViews[i] = inflater.inflate(R.layout.viewpager_listview, null);
			contactAdapters[i] = new ContactAdapter(this, i == ALL_CONTACT_LIST_INDEX);
			contactAdapters[i].setPtrListView(true);
			contactPtrListViews[i] = (PullToRefreshListView) viewPagerViews[i].findViewById(R.id.listView1);
			contactPtrListViews[i].setOnRefreshListener(this);
			// The adapter and item listener go on the inner ListView that PullToRefreshListView
			// wraps.
			contactListViews[i] = contactPtrListViews[i].getRefreshableView();
			contactListViews[i].setAdapter(contactAdapters[i]);
			contactListViews[i].setOnItemClickListener(this);
			contactListViews[i].setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Photo loading pauses while the list is dragged or flung and resumes when it
					// comes to rest.
					switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						imageLoader.resume();
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						imageLoader.pause();
						break;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				}
			});
		}

		contactViewPager = (ViewPager) findViewById(R.id.contactViewPager);
		// Page order in the ViewPager follows viewPagerViews, that is, the page index constants.
		contactViewPager.setAdapter(new ViewPagerAdapter(viewPagerViews));
		contactViewPager.setOnPageChangeListener(this);
	}

	private void startViviContactsRefreshTimer() {
		// A cancelled Timer cannot schedule again, so each start builds a new one.
		viviContactsRefreshTimer = new Timer();
		// First delay and period both equal the refresh interval, so the first timed fetch comes
		// one interval after onResume's own fetch.
		viviContactsRefreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask.run executes on the Timer's own thread; the fetch is posted to the UI
				// thread because AsyncTask.execute must be called there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getTelreNoUserList();
					}
				});
			}
		}, appSettings.getContactsRefreshIntervalInMillis(), appSettings.getContactsRefreshIntervalInMillis());
	}

	private void stopViviContactsRefreshTimer() {
		// cancel drops the scheduled task, and purge then clears cancelled tasks from the timer's
		// queue.
		viviContactsRefreshTimer.cancel();
		viviContactsRefreshTimer.purge();
	}

	private void initSideBar() {
		// The index letter view is added as a separate window that is neither focusable nor
		// touchable, so it never takes input from the list below; it starts invisible.
		indexTextView = (TextView) getLayoutInflater().inflate(R.layout.sidebar_toast, null);
		indexTextView.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		wm.addView(indexTextView, lp);

		contactSideBar = (SideBar) findViewById(R.id.contactSideBar);
		contactSideBar.setTextView(indexTextView);
		// The side bar starts on the initial page's list; onCheckedChanged and onPageSelected move
		// it to each newly shown list.
		contactSideBar.setListView(contactListViews[INITIAL_CONTACT_LIST_INDEX]);
	}

	private void addContact() {
		// Each setType call replaces the type set before it, so the intent is sent with the
		// RawContacts content type.
		final Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(android.provider.Contacts.People.CONTENT_TYPE);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		startActivity(intent);
	}

	private String[] getTelreNoContactIds() {
		// Returns contact ids as strings to serve as selection arguments; a null list gives an
		// empty array.
		List<String> telrenoContactIds = new ArrayList<String>();
		if (telrenoUserList != null) {
			for (PbkDownloadAccountResponse.Entry user : telrenoUserList) {
				telrenoContactIds.add(String.valueOf(user.getId()));
			}
		}
		return telrenoContactIds.toArray(new String[] {});
	}

	private String[] getFavoriteContactIds() {
		// Reads all favorites from the DAO on each call; a null result gives an empty array.
		List<FavoriteContact> favoriteContacts = FavoriteContactDao.getInstance(this).getAll();
		List<String> favoriteContactIds = new ArrayList<String>();
		if (favoriteContacts != null) {
			for (FavoriteContact contact : favoriteContacts) {
				favoriteContactIds.add(String.valueOf(contact.getContactId()));
			}
		}
		System.out.println(String.format("! Menu4Activity::getFavoriteContactIds() - returned %d items",
				favoriteContactIds.size()));
		return favoriteContactIds.toArray(new String[] {});
	}

	/**
	 * Fills the TelreNo list from the local cache before the server answers. Cached phones are
	 * marked offline because the cache holds no presence. Contacts without cache rows are skipped.
	 * An empty result leaves telrenoUserList unchanged.
	 */
	private synchronized void loadCachedTelreNoUserList() {
		TelrenoContactDao dao = TelrenoContactDao.getInstance(getApplicationContext());
		// The ids of every cached contact select their phone rows from the contacts provider, with
		// the same "?" expansion as onCreateLoader.
		String[] contactIds = dao.findAllContactId().toArray(new String[] {});

		String selection = FavoriteContactsQuery.SELECTION;
		String selectionParam = "";
		for (int i = 0; i < contactIds.length; i++) {
			selectionParam += (i == 0 ? "" : ",") + "?";
		}
		selection = selection.replace("?", selectionParam);

		Cursor contactsCursor = getContentResolver().query(TelreNoContactsQuery.CONTENT_URI,
				TelreNoContactsQuery.PROJECTION, selection, contactIds, FavoriteContactsQuery.SORT_ORDER);

		Log.d(TAG, String.format("! loadCachedTelreNoUserList - total %d matched entries", contactsCursor.getCount()));

		if (contactsCursor.getCount() < 1) {
			contactsCursor.close();
			return;
		}

		PbkDownloadAccountResponse.Entry entry;
		PbkDownloadAccountResponse.Phone phone;
		List<PbkDownloadAccountResponse.Phone> phoneList;
		List<PbkDownloadAccountResponse.Entry> cachedEntries = new ArrayList<PbkDownloadAccountResponse.Entry>();
		List<TelrenoContact> contacts;
		while (contactsCursor.moveToNext()) {
			entry = new PbkDownloadAccountResponse.Entry();
			phoneList = new ArrayList<PbkDownloadAccountResponse.Phone>();

			// Entry id and name come from the provider row; ContactsQuery indexes fit here because
			// all three projections share one column order.
			entry.setId(contactsCursor.getInt(ContactsQuery.ID));
			entry.setDisplayName(contactsCursor.getString(ContactsQuery.DISPLAY_NAME));

			contacts = dao.findByContactId(entry.getId());
			if (contacts.size() < 1) {
				Log.d(TAG, String.format(
						"! loadCachedTelreNoUserList - contactId=%d; displayName=%s is not in list, try next",
						entry.getId(), entry.getDisplayName()));
				continue;
			}

			// One Phone per cached row of the contact; a contact cached with two accounts gets two
			// Phones.
			for (TelrenoContact contact : contacts) {
				phone = new PbkDownloadAccountResponse.Phone();
				phone.setCountryCode(contact.getCountryCode());
				phone.setPhone(contact.getPhone());
				phone.setTelrenoAccount(contact.getViviAccount());
				phone.setOnline(false);
				phoneList.add(phone);
			}
			entry.setPhoneList(phoneList);

			cachedEntries.add(entry);

			Log.d(TAG, String.format(
					"! loadCachedTelreNoUserList - found %d cached telreno accounts for displayName=%s",
					phoneList.size(), entry.getDisplayName()));
		}
		contactsCursor.close();

		// Replaces the list wholesale; refreshTelreNoUsers then stores it again, restarts the
		// TelreNo loader and rebinds the other pages.
		telrenoUserList = cachedEntries;
		Log.d(TAG, String.format("! loadCachedTelreNoUserList - loaded %d cached contacts", cachedEntries.size()));

		refreshTelreNoUsers(telrenoUserList);
	}

	private void resetSearchEditText() {
		// Setting empty text fires searchTextWatcher, which reloads the shown page with an empty
		// filter when that differs from filterString.
		searchEditText.setText("");
		searchEditText.clearFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// With no focused view, a null token is passed to the hide request.
		imm.hideSoftInputFromWindow(getCurrentFocus() != null ? getCurrentFocus().getWindowToken() : null, 0);
	}

	private void getTelreNoUserList() {
		// Credentials are read from AppSettings at call time and held in the task, so the
		// background thread does not read AppSettings.
		new AsyncGetTelreNoUserList(appSettings.getUserName(), appSettings.getUserPass(),
				appSettings.getUserPhoneId()).execute();
	}

	/**
	 * Downloads the account list off the UI thread and applies the result on the UI thread in
	 * onPostExecute.
	 */
	private class AsyncGetTelreNoUserList extends AsyncTask<Void, Void, PbkDownloadAccountResponse> {
		private String userName;
		private String userPass;
		private String phoneId;

		public AsyncGetTelreNoUserList(String userName, String userPass, String phoneId) {
			this.userName = userName;
			this.userPass = userPass;
			this.phoneId = phoneId;
		}

		@Override
		protected PbkDownloadAccountResponse doInBackground(Void... params) {
			return WebServiceHelper.pbkDownloadAccount(userName, userPass, phoneId);
		}

		@Override
		protected void onPostExecute(PbkDownloadAccountResponse result) {
			super.onPostExecute(result);
			// The refresh indicator ends on all three lists before the result is checked, so it
			// stops whether the call succeeded or not.
			for (PullToRefreshListView ptrListView : contactPtrListViews) {
				ptrListView.onRefreshComplete();
			}
			WebServiceResult wsResult = WebServiceHelper.parseWebServiceResult(result,
					Menu4Activity.this.getApplicationContext());
			// On success the DAO cache is rewritten first, then the lists are refreshed from the
			// same entry list. On error only the returned message is shown, and the previous list
			// stays.
			if (!wsResult.hasError()) {
				updateTelreNoUsersCache(result.getEntryList());
				refreshTelreNoUsers(result.getEntryList());
			} else {
				ToastUtil.showToast(Menu4Activity.this, wsResult.getReturnMessage());
			}
		}
	}

	/**
	 * The TelreNo page's selection is built from this list's ids, so its loader must be
	 * restarted. The other pages only need a rebind to update the online icons.
	 */
	private synchronized void refreshTelreNoUsers(List<PbkDownloadAccountResponse.Entry> telrenoUserList) {
		this.telrenoUserList = telrenoUserList;
		for (int pageIndex = 0; pageIndex < CONTACT_LIST_TOTAL; pageIndex++) {
			if (pageIndex == TELRENO_CONTACT_LIST_INDEX) {
				getSupportLoaderManager().restartLoader(TelreNoContactsQuery.QUERY_ID, null, this);
			} else {
				contactAdapters[pageIndex].notifyDataSetChanged();
			}
		}
	}

	private synchronized void updateTelreNoUsersCache(List<PbkDownloadAccountResponse.Entry> telrenoUserList) {
		TelrenoContactDao dao = TelrenoContactDao.getInstance(getApplicationContext());
		// The cache is cleared and then rewritten, so it mirrors only the latest server answer.
		dao.removeAll();

		TelrenoContact contact;
		for (PbkDownloadAccountResponse.Entry telrenoUser : telrenoUserList) {
			// One cache row per phone, holding contact id, current user name, country code, number
			// and account; online state is not stored. Example: an entry with id 12 and two phones
			// writes two rows with contact id 12.
			for (PbkDownloadAccountResponse.Phone phone : telrenoUser.getPhoneList()) {
				contact = new TelrenoContact(telrenoUser.getId(), appSettings.getUserName(), phone.getCountryCode(),
						phone.getPhone(), phone.getTelrenoAccount());
				dao.createOrUpdate(contact);
			}
		}
	}

	private PbkDownloadAccountResponse.Entry getTelreNoUser(long contactId) {
		// Linear search by contact id, returning the first match; null when the list is null or
		// has no such id. bindView calls it for every row it binds.
		if (telrenoUserList != null) {
			for (PbkDownloadAccountResponse.Entry user : telrenoUserList) {
				if (user.getId() == contactId) {
					return user;
				}
			}
		}
		return null;
	}

	private boolean isTelreNoUserOnline(PbkDownloadAccountResponse.Entry user) {
		// True when any phone of the user is online; a null user counts as offline.
		if (user != null) {
			for (PbkDownloadAccountResponse.Phone phone : user.getPhoneList()) {
				if (phone.isOnline()) {
					return true;
				}
			}
		}
		return false;
	}

	private TextWatcher searchTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// newFilter is never null. The current page's loader is restarted only when the text
		// differs from filterString. Setting the text to "" after filterString was nulled
		// therefore reloads once with an empty filter.
		@Override
		public void afterTextChanged(Editable s) {
			String newFilter = s.toString();
			if (!(filterString == null && newFilter == null)) {
				if (!(filterString != null && filterString.equals(newFilter))) {
					filterString = newFilter;
					switch (getCurrentPageIndex()) {
					case TELRENO_CONTACT_LIST_INDEX:
						getSupportLoaderManager().restartLoader(TelreNoContactsQuery.QUERY_ID, null, Menu4Activity.this);
						break;
					case ALL_CONTACT_LIST_INDEX:
						getSupportLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, Menu4Activity.this);
						break;
					case FAVORITE_CONTACT_LIST_INDEX:
						getSupportLoaderManager().restartLoader(FavoriteContactsQuery.QUERY_ID, null, Menu4Activity.this);
						break;
					}
				}
			}
		}
	};

	/**
	 * The ViewPager's current item is the page index, because pages were added in index order.
	 */
	private int getCurrentPageIndex() {
		return contactViewPager.getCurrentItem();
	}

	public interface ContactsQuery {
		/**
		 * Reads phone data rows, so a contact with several numbers gives several rows.
		 */
		Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

		/**
		 * For phone rows data1 holds the number, so rows lacking a name or a number are excluded.
		 * The provider sorts by display name, but ContactsCursor re-sorts by PinYin key.
		 */
		String SELECTION = "display_name<>'' AND data1<>''";
		String SORT_ORDER = "display_name";

		String[] PROJECTION = { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone._ID, };

		/**
		 * Indexes into PROJECTION. bindView and onItemClick use these on every page, which holds
		 * only while all three projections list their columns in the same order.
		 */
		int ID = 0;
		int LOOKUP_KEY = 1;
		int DISPLAY_NAME = 2;
		int NUMBER = 3;
		int PHONE_ID = 4;
		/**
		 * Loader ids 1, 2 and 3 must stay distinct, since one LoaderManager and one callback
		 * switch serve all three queries.
		 */
		int QUERY_ID = 2;
	}

	public interface FavoriteContactsQuery {
		Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

		String SELECTION = "display_name<>'' AND data1<>'' AND contact_id IN (?)";
		String SORT_ORDER = "display_name";

		String[] PROJECTION = { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone._ID, };

		int ID = 0;
		int LOOKUP_KEY = 1;
		int DISPLAY_NAME = 2;
		int NUMBER = 3;
		int PHONE_ID = 4;
		int QUERY_ID = 3;
	}

	public interface TelreNoContactsQuery {
		Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

		/**
		 * The "?" is expanded per TelreNo id in onCreateLoader and in loadCachedTelreNoUserList.
		 */
		String SELECTION = "display_name<>'' AND data1<>'' AND contact_id IN (?)";
		String SORT_ORDER = "display_name";

		String[] PROJECTION = { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone._ID, };

		int ID = 0;
		int LOOKUP_KEY = 1;
		int DISPLAY_NAME = 2;
		int NUMBER = 3;
		int PHONE_ID = 4;
		int QUERY_ID = 1;
	}

	private class ContactAdapter extends CursorAdapter implements SectionIndexer {
		/**
		 * When true, a fixed customer-service row sits at list position 0, and getView, getCount,
		 * getItem and getItemId shift every cursor position by one.
		 */
		private boolean showCustomerService = false;
		/**
		 * Set when the list view has a pull-to-refresh header row, so getPositionForSection adds
		 * one for it.
		 */
		private boolean isPtrListView = false;
		private LayoutInflater mInflater;

		public boolean getShowCustomerService() {
			return showCustomerService;
		}

		public void setShowCustomerService(boolean showCustomerService) {
			this.showCustomerService = showCustomerService;
		}

		public boolean isPtrListView() {
			return isPtrListView;
		}

		public void setPtrListView(boolean isPtrListView) {
			this.isPtrListView = isPtrListView;
		}

		public ContactAdapter(Context context) {
			super(context, null, 0);
			mInflater = LayoutInflater.from(context);
		}

		public ContactAdapter(Context context, boolean showCustomerService) {
			this(context);
			this.showCustomerService = showCustomerService;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Row 0 is built fresh through newView on each call, ignoring convertView, and filled
			// from string resources; its phone number is what onItemClick dials.
			if (showCustomerService) {
				if (position == 0) {
					view = newView(getApplicationContext(), null, parent);
					ContactViewHolder holder = (ContactViewHolder) view.getTag();
					holder.contactName.setText(R.string.kefu);
					holder.phoneNumber = getString(R.string.kefu_phone);
					holder.countryCode = getString(R.string.kefu_country_code);
					holder.catalogTitle.setVisibility(View.GONE);
					holder.contactPhoto.setImageResource(R.drawable.kefu);
				} else {
					// Cursor rows sit one below list rows: list position 3 shows cursor row 2.
					view = super.getView(position - 1, convertView, parent);
				}
			} else {
				view = super.getView(position, convertView, parent);
			}
			return view;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			final View itemLayout = mInflater.inflate(R.layout.layout_item_contact, viewGroup, false);
			ContactViewHolder holder = new ContactViewHolder();
			holder.catalogTitle = (TextView) itemLayout.findViewById(R.id.catalogTitle);
			holder.catalogTitle.setText("");
			holder.contactName = (TextView) itemLayout.findViewById(R.id.contactName);
			holder.contactName.setText("");
			holder.contactPhoto = (ImageView) itemLayout.findViewById(R.id.contactPhoto);
			holder.telrenoIcon = (CheckBox) itemLayout.findViewById(R.id.telrenoIcon);
			holder.telrenoIcon.setVisibility(View.INVISIBLE);
			itemLayout.setTag(holder);
			return itemLayout;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// bindView reads ContactsQuery indexes on all pages, which works because the three
			// projections share the same column order.
			final long contactId = cursor.getLong(ContactsQuery.ID);
			final String displayName = cursor.getString(ContactsQuery.DISPLAY_NAME);

			ContactViewHolder holder = (ContactViewHolder) view.getTag();
			holder.contactName.setText(displayName);

			// getCatalog moves the cursor and back, so the position is taken before the call.
			final int position = cursor.getPosition();
			final String catalog = getCatalog(cursor, position);
			holder.catalogTitle.setText(catalog);
			holder.catalogTitle.setVisibility(catalog.equals("") ? View.GONE : View.VISIBLE);

			// Clearing these sends ordinary rows to the detail screen in onItemClick, even when
			// the view was recycled from the customer-service row.
			holder.countryCode = null;
			holder.phoneNumber = null;
			PbkDownloadAccountResponse.Entry telrenoUser = getTelreNoUser(contactId);
			// A TelreNo user gets a visible icon, checked when any of its phones is online; other
			// contacts hide the icon.
			if (telrenoUser != null) {
				holder.telrenoIcon.setVisibility(View.VISIBLE);
				holder.telrenoIcon.setChecked(isTelreNoUserOnline(telrenoUser));
			} else {
				holder.telrenoIcon.setVisibility(View.INVISIBLE);
			}
			ContactsHelper.loadContactPhoto(getApplicationContext(), contactId, holder.contactPhoto);
		}

		private String getCatalog(Cursor cursor, int position) {
			// The header is the first letter of the PinYin sort key, upper-cased, or "#" when the
			// key is empty, and shows only when it differs from the previous row's. Example: keys
			// "an", "ai", "bo" at rows 0 to 2 give "A", "" and "B".
			String sortNameThis = ((ContactsCursor) cursor).getSortName();
			String catalogThis = TextUtils.isEmpty(sortNameThis) ? "#" : sortNameThis.substring(0, 1).toUpperCase(
					Locale.getDefault());
			if (position != 0) {
				String sortNamePrev;
				String prevCatalog;
				// Steps back to read the previous row's key, then returns, leaving the cursor
				// where CursorAdapter placed it.
				cursor.moveToPosition(position - 1);
				sortNamePrev = ((ContactsCursor) cursor).getSortName();
				prevCatalog = TextUtils.isEmpty(sortNamePrev) ? "#" : sortNamePrev.substring(0, 1).toUpperCase(
						Locale.getDefault());
				cursor.moveToPosition(position);
				if (catalogThis.equals(prevCatalog)) {
					catalogThis = "";
				}
			}
			return catalogThis;
		}

		@Override
		public Cursor swapCursor(Cursor newCursor) {
			return super.swapCursor(newCursor);
		}

		@Override
		public int getCount() {
			// With no cursor, the customer-service row, if enabled, is the only row.
			if (getCursor() == null) {
				return showCustomerService ? 1 : 0;
			}
			return showCustomerService ? super.getCount() + 1 : super.getCount();
		}

		@Override
		public Object getItem(int position) {
			// Row 0 of a list with the customer-service row has no cursor item, so getItem gives
			// null and getItemId gives -1.
			return showCustomerService ? position <= 0 ? null : super.getItem(position - 1) : super.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return showCustomerService ? position == 0 ? -1l : super.getItemId(position - 1) : super
					.getItemId(position);
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Scans the sorted rows from the first for a key whose upper-cased first char equals
			// sectionIndex, read as a character code; it moves the adapter's shared cursor.
			// Returns -1 on no match. Example: sectionIndex 'B' with the first B key at cursor row
			// 5, plus the customer-service row and pull header, returns 5 + 1 + 1 = 7.
			final int headerOffset = 1;
			ContactsCursor contactsCursor = (ContactsCursor) getCursor();
			if (contactsCursor != null) {
				contactsCursor.moveToFirst();
				String sortName;
				while (!contactsCursor.isAfterLast()) {
					sortName = contactsCursor.getSortName();
					if (sortName != null && !sortName.equals("")) {
						char catalog = sortName.toUpperCase(Locale.getDefault()).charAt(0);
						if (catalog == sectionIndex) {
							if (showCustomerService) {
								return contactsCursor.getPosition() + 1 + (isPtrListView ? headerOffset : 0);
							} else {
								return contactsCursor.getPosition() + (isPtrListView ? headerOffset : 0);
							}
						}
					}
					contactsCursor.moveToNext();
				}
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}
	}

	/**
	 * Holds one row's views; countryCode and phoneNumber are set only for the customer-service row
	 * and are read by onItemClick.
	 */
	protected class ContactViewHolder {
		public TextView contactName;
		public TextView catalogTitle;
		public CheckBox telrenoIcon;
		public ImageView contactPhoto;
		public String countryCode;
		public String phoneNumber;
	}

	/**
	 * Presents the wrapped cursor's rows in PinYin-key order, optionally filtered, through
	 * sortList. Each entry maps a presented position to a row index in the wrapped cursor. The
	 * navigation methods step through sortList and move the wrapped cursor to the mapped row, so
	 * column reads come from the right row.
	 */
	public class ContactsCursor extends CursorWrapper implements Comparator<ContactsCursor.ContactEntry> {

		/**
		 * Entries are equal when their ids match, so insertSortKey keeps one entry per contact id.
		 */
		public class ContactEntry {
			public int id;
			public String key;
			/**
			 * cursorIndex is the row in the wrapped cursor; key is the PinYin of the sort column.
			 */
			public int cursorIndex;

			@Override
			public boolean equals(Object entry) {
				return entry instanceof ContactEntry ? id == ((ContactEntry) entry).id : false;
			}
		}

		private Cursor mCursor;
		private ArrayList<ContactEntry> sortList = new ArrayList<ContactEntry>();
		/**
		 * Position within sortList, not within the wrapped cursor; getSortName and the navigation
		 * methods work from it.
		 */
		private int mPos = 0;

		public ContactsCursor(Cursor cursor) {
			super(cursor);
		}

		public ContactsCursor(Cursor cursor, int idColumnIndex, int sortColumnIndex) {
			super(cursor);
			mCursor = cursor;

			// Walks every row once, recording its index, PinYin key and id, then sorts; this
			// constructor neither filters nor drops duplicate ids.
			if (mCursor != null && mCursor.getCount() > 0) {
				int index = 0;
				mCursor.moveToFirst();

				while (!mCursor.isAfterLast()) {
					ContactEntry sortKey = new ContactEntry();
					sortKey.cursorIndex = index;
					sortKey.key = PinYin.getPinYin(Menu4Activity.this, mCursor.getString(sortColumnIndex));
					sortKey.id = mCursor.getInt(idColumnIndex);
					sortList.add(sortKey);
					mCursor.moveToNext();
					index++;
				}
			}
			Collections.sort(sortList, this);
		}

		public ContactsCursor(Cursor cursor, int idColumnIndex, int sortColumnIndex, String filter,
				int... filterColumnIndex) {
			super(cursor);
			mCursor = cursor;

			if (mCursor != null && mCursor.getCount() > 0) {
				// The filter is lower-cased once, and column values are lower-cased below, so the
				// match ignores case on those columns.
				if (filter != null) {
					filter = filter.toLowerCase(Locale.getDefault());
				}
				int index = 0;
				mCursor.moveToFirst();

				while (!mCursor.isAfterLast()) {
					ContactEntry sortKey = new ContactEntry();
					sortKey.cursorIndex = index;
					sortKey.key = PinYin.getPinYin(Menu4Activity.this, mCursor.getString(sortColumnIndex));
					sortKey.id = mCursor.getInt(idColumnIndex);
					// A row is kept when its key contains the filter or any listed column contains
					// it. Example: filter "138" keeps a row whose number contains "138" though its
					// name does not match. With an empty filter every row is kept.
					if (!TextUtils.isEmpty(filter)) {
						boolean isMatch = false;
						if (!sortKey.key.contains(filter)) {
							for (int i : filterColumnIndex) {
								if (mCursor.getString(i).toLowerCase(Locale.getDefault()).contains(filter)) {
									isMatch = true;
									break;
								}
							}
						} else {
							isMatch = true;
						}
						if (isMatch) {
							// insertSortKey skips ids already listed, so only the first phone row
							// of each contact survives.
							insertSortKey(sortKey);
						}
					} else {
						insertSortKey(sortKey);
					}
					mCursor.moveToNext();
					index++;
				}
			}
			// Collections.sort is stable, so entries with equal keys keep the wrapped cursor's
			// order.
			Collections.sort(sortList, this);
		}

		@Override
		public int compare(ContactEntry entry1, ContactEntry entry2) {
			// Plain String.compareTo, so the order follows the character codes of the PinYin keys.
			return entry1.key.compareTo(entry2.key);
		}

		private void insertSortKey(ContactEntry sortKey) {
			// contains relies on ContactEntry.equals, which compares ids only.
			if (!sortList.contains(sortKey)) {
				sortList.add(sortKey);
			}
		}

		@Override
		public boolean moveToPosition(int position) {
			boolean moveToPosition;
			// In range, the presented position maps to its wrapped row. Example: if sortList entry
			// 0 came from wrapped row 4, moveToPosition(0) moves the wrapped cursor to row 4.
			if (position >= 0 && position < sortList.size()) {
				mPos = position;
				int order = sortList.get(position).cursorIndex;
				moveToPosition = mCursor.moveToPosition(order);
			} else {
				// Out of range, mPos is pinned to -1 or to the count so isBeforeFirst and
				// isAfterLast report it, and the wrapped cursor gets the raw position.
				if (position < 0) {
					mPos = -1;
				}
				if (position >= sortList.size()) {
					mPos = sortList.size();
				}
				moveToPosition = mCursor.moveToPosition(position);
			}
			return moveToPosition;
		}

		public String getSortName() {
			// Returns "" when not on a row, which getCatalog turns into "#".
			return sortList != null && mPos >= 0 && mPos < sortList.size() ? sortList.get(mPos).key : "";
		}

		@Override
		public boolean moveToFirst() {
			return moveToPosition(0);
		}

		@Override
		public boolean moveToLast() {
			return moveToPosition(getCount() - 1);
		}

		@Override
		public boolean moveToNext() {
			// Relative moves start from mPos, so they step through sorted order rather than the
			// wrapped cursor's order.
			return moveToPosition(mPos + 1);
		}

		@Override
		public boolean moveToPrevious() {
			return moveToPosition(mPos - 1);
		}

		@Override
		public boolean move(int offset) {
			return moveToPosition(mPos + offset);
		}

		@Override
		public int getPosition() {
			return mPos;
		}

		@Override
		public int getCount() {
			// The count is the filtered, de-duplicated size, not the wrapped cursor's count.
			return sortList != null ? sortList.size() : 0;
		}

		@Override
		public boolean isBeforeFirst() {
			return mPos < 0 ? true : false;
		}

		@Override
		public boolean isFirst() {
			return mPos == 0 && sortList.size() > 0 ? true : false;
		}

		@Override
		public boolean isAfterLast() {
			return mPos >= sortList.size() ? true : false;
		}

		@Override
		public boolean isLast() {
			return mPos == sortList.size() - 1 && sortList.size() > 0 ? true : false;
		}
	}
}
