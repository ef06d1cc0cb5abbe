/*
 * Lists all stored SMS records and lets the user delete several at once. Data is reloaded from
 * SmsHistoryDao on every onResume, so changes made in SmsDetailActivity show up on return. The
 * actionMode flag switches between two states. While browsing, a row tap opens the detail screen.
 * In selection mode, the right button deletes the checked rows after a confirm dialog and the left
 * button leaves the mode; the adapter holds which rows are selected. ContactPhotoLoader is paused
 * while the list scrolls and while the screen is paused, and is stopped on destroy.
 */
package com.telreno.phone.other.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.telreno.phone.R;
import com.telreno.phone.other.adapter.SmsHistoryAdapter;
import com.telreno.phone.other.db.SmsHistoryDao;
import com.telreno.phone.other.db.model.SmsHistory;
import com.telreno.phone.other.util.ContactPhotoLoader;
import com.telreno.phone.other.widget.SimpleDialog;

import java.util.ArrayList;
import java.util.List;

public class SmsHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		AbsListView.OnScrollListener {

	private ListView smsHistoryListView;
	private Button backButton;
	private Button deleteButton;
	private RelativeLayout actionLayout;
	
	/**
	 * Starts empty and is replaced rather than mutated by loadData; each new list is handed to the
	 * adapter.
	 */
	private List<SmsHistory> smsHistoryList = new ArrayList<SmsHistory>();
	private SmsHistoryAdapter smsHistoryAdapter;
	private ContactPhotoLoader imageLoader;
	private CheckBox selectAllCheckBox;
	/**
	 * True while rows show selection state. Only showActionMode and hideActionMode change it, each
	 * as its last step.
	 */
	private boolean actionMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_sms_history);
		
		imageLoader = ContactPhotoLoader.getInstance();
		
		backButton = (Button) findViewById(R.id.btn_left);
		deleteButton = (Button) findViewById(R.id.btn_right);
		
		selectAllCheckBox = (CheckBox) findViewById(R.id.selectAllCheckBox);
		actionLayout = (RelativeLayout) findViewById(R.id.actionLayout);
		
		smsHistoryAdapter = new SmsHistoryAdapter(this, smsHistoryList);
		smsHistoryAdapter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking any row clears the select-all box so that it never shows while a row
				// is unselected. setChecked does not fire the box's click handler, so the other
				// rows stay selected. Checking rows never re-ticks the box, even when every row
				// ends up checked.
				if (!isChecked) {
					selectAllCheckBox.setChecked(false);
				}
			}
		});
		
		smsHistoryListView = (ListView) findViewById(R.id.smsHistoryListView);
		smsHistoryListView.setAdapter(smsHistoryAdapter);
		smsHistoryListView.setOnItemClickListener(this);
		smsHistoryListView.setOnScrollListener(this);
		
		// Opens in browsing mode with the action bar hidden and the delete icon on the right
		// button.
		hideActionMode();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up rows deleted from the detail screen.
        loadData();
        imageLoader.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        imageLoader.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imageLoader.stop();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SmsHistory smsHistory = (SmsHistory) smsHistoryAdapter.getItem(position);
		
		// Row taps do nothing in selection mode.
		if (!actionMode) {
			Intent intent = new Intent(SmsHistoryActivity.this, SmsDetailActivity.class);
			intent.putExtra("smsHistory", smsHistory);
			startActivity(intent);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			// In selection mode the left button cancels selection instead of leaving the screen.
			if (actionMode) {
				hideActionMode();
			} else {
				onBackPressed();
			}
			break;
		case R.id.btn_right:
			if (actionMode) {
				delete();
			} else {
				showActionMode();
			}
			break;
		case R.id.selectAllCheckBox:
			// The box has already toggled when the click handler runs, so isChecked is the new
			// state to apply to every row.
			selectAll(((CheckBox) v).isChecked());
			break;
		default:
			break;
		}
	}
	
	@Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        // Photo loading resumes only when the list comes to rest, which skips work for rows that
        // just scroll past.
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
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }
	
	private void loadData() {
		smsHistoryList = SmsHistoryDao.getInstance(this).queryAll();
		smsHistoryAdapter.setDataChange(smsHistoryList);
	}
	
	private void showActionMode() {
		deleteButton.setBackgroundResource(R.drawable.selector_btn_ok);
		actionLayout.setVisibility(View.VISIBLE);
		smsHistoryAdapter.setActionMode(true);
		
		selectAllCheckBox.setChecked(true);
		// Entering the mode preselects every row, so confirming straight away deletes the whole
		// history.
		selectAll(true);
		
		actionMode = true;
	}
	
	private void hideActionMode() {
		deleteButton.setBackgroundResource(R.drawable.selector_btn_delete);
		actionLayout.setVisibility(View.GONE);
		smsHistoryAdapter.setActionMode(false);
		
		selectAllCheckBox.setChecked(false);
		
		actionMode = false;
	}
	
	private void delete() {
		// With nothing selected, a one-button notice is shown and nothing is deleted.
		if (!smsHistoryAdapter.hasSelectedItem()) {
			
			final SimpleDialog d = new SimpleDialog(this, R.layout.dialog_1button);
			d.setText(R.id.content, R.string.sms_no_selected);
			d.addListener(R.id.btn_right, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
				}
			});
			d.show();
			return;
		}
		
		final SimpleDialog d = new SimpleDialog(this, R.layout.dialog_2button);
		d.setText(R.id.content, R.string.sms_delete);
		d.addListener(R.id.btn_left, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.cancel();
			}
		});
		d.addListener(R.id.btn_right, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before deleting, so it is gone before the list is
				// rebuilt.
				d.dismiss();
				confirmDelete();
			}
		});
		d.show();
	}
	
	private void confirmDelete() {
		// ids holds Integer values; contains(id) boxes the int, so the match is by value. The
		// adapter's long item id is narrowed to int to compare.
		List<Integer> ids = smsHistoryAdapter.getSelectedItems();
		for (int i=0; i<smsHistoryAdapter.getCount(); i++) {
			int id = (int) smsHistoryAdapter.getItemId(i);
			if (ids.contains(id)) {
				SmsHistoryDao.getInstance(SmsHistoryActivity.this).deleteById(id);
			}
		}
		// The mode is left before reloading, so the fresh list is bound with selection off.
		hideActionMode();
		loadData();
	}
	
	private void selectAll(boolean selectAll) {
		smsHistoryAdapter.selectAll(selectAll);
	}

}
