/*
 * Lists every stored call record with a checkbox so the user can pick records and delete them. The
 * adapter keeps the selection per row position in selectedMap, which row taps, the select-all box
 * and the checkbox listener all write; onItemClick and select-all enable Delete when some position
 * is selected and disable it otherwise. Confirming the prompt starts AsyncDeleteLogs, which
 * gathers the selected records into delPhoneSet, deletes each through CallRecordDao off the main
 * thread, then closes the progress dialog and the screen. The photo loader is paused while the
 * list scrolls or the screen is paused, and stopped when the screen is destroyed.
 */
package com.telreno.phone.other.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telreno.phone.R;
import com.telreno.phone.other.db.CallRecordDao;
import com.telreno.phone.other.db.model.CallRecord;
import com.telreno.phone.other.mainui.Constants;
import com.telreno.phone.other.model.CallInfo;
import com.telreno.phone.other.util.ContactPhotoLoader;
import com.telreno.phone.other.util.ContactsHelper;
import com.telreno.phone.other.util.DateUtil;
import com.telreno.phone.other.widget.SimpleDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeleteCallRecordActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener{
	
	private ListView lv;
	
	private ContactPhotoLoader imageLoader;
	
	/**
	 * Shared instance, used to read the list in getAllCalls and to delete records in the
	 * background task.
	 */
	private CallRecordDao calldao = null;
	
	private DeleteCallRecordAdapter adapter;
	
	private Button cancel,ok;
	/**
	 * Kept in step with selectedMap by onItemClick: checked only when no position holds false, so
	 * an empty list also leaves it checked.
	 */
	private CheckBox selectall;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_delete_callrecord);
		imageLoader = ContactPhotoLoader.getInstance();
		// setupView must run after calldao is set, because getAllCalls reads from it.
		calldao = CallRecordDao.getInstance(this);
		setupView();
	}

	@Override
	public void onResume(){
		super.onResume();
		imageLoader.resume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		imageLoader.pause();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		imageLoader.stop();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.selectall:
			// Checking marks every position; unchecking also empties delPhoneSet so records queued
			// while rows were drawn are dropped.
			if(selectall.isChecked()){
				for (int i = 0; i < adapter.getCount(); i++) {
					adapter.selectedMap.put(i, true);
				}
			}else{
				for (int i = 0; i < adapter.getCount(); i++) {
					adapter.selectedMap.put(i, false);
				}
				adapter.delPhoneSet.clear();
			}
			// Redraws the visible rows, and getView then adds or removes each drawn record from
			// delPhoneSet.
			adapter.notifyDataSetChanged();
			// Delete follows the selection, as it does after a row is tapped.
			ok.setEnabled(adapter.selectedMap.containsValue(true));
			break;
		case R.id.cancel:
			finish();
			break;
		case R.id.ok:
			// The progress dialog is built now but shown only if the user confirms; it is kept in
			// a field so the inner listener can reach it.
			dialog = new SimpleDialog(DeleteCallRecordActivity.this, R.layout.dialog_httping);
			final SimpleDialog d = new SimpleDialog(DeleteCallRecordActivity.this, R.layout.dialog_2button);
			d.show();
			d.setText(R.id.title, R.string.clearConfirmation_title);
			d.setText(R.id.content, R.string.clearConfirmation);
			d.addListener(new int[] {R.id.btn_left, R.id.btn_right}, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					d.dismiss();
					// Only the right button confirms; the left one just closes the prompt and
					// leaves the selection as it is.
					if(v.getId() == R.id.btn_right) {
						dialog.show();
						dialog.setText(R.id.title, R.string.clearProgress_title);
						dialog.setText(R.id.tv_content, R.string.clearConfirmation);
						new AsyncDeleteLogs(dialog).execute();
					}
				}
			});
			break;
		}
	}
	
	private SimpleDialog dialog;
	class AsyncDeleteLogs extends AsyncTask<String, String, Void> {

		private SimpleDialog dialog;
		private ArrayList<CallRecord> newList;

		public AsyncDeleteLogs(SimpleDialog dialog) {
			this.dialog = dialog;
			newList = new ArrayList<CallRecord>();
		}

		@Override
		protected Void doInBackground(String... params) {
			// Walks every position, not only drawn rows, so selected records that getView never
			// rendered still reach delPhoneSet. Example: 50 records with select-all checked and 10
			// on screen gives all 50 in the set.
			for(int i = 0; i < adapter.getCount(); i ++){
				if(adapter.selectedMap.get(i)){
					adapter.delPhoneSet.add((CallRecord) adapter.getItem(i));
				}else{
					newList.add((CallRecord) adapter.getItem(i));
				}
			}

			// Records drawn earlier are already in the set, so adding them again here does not
			// make them be deleted twice.
			Iterator<CallRecord> it = adapter.delPhoneSet.iterator();
			while(it.hasNext()){
				CallRecord phone = it.next();
				System.out.println("删除一条通话记录"+phone);
				Log.i("Orin", phone+" -  tobedeleted:");
				calldao.delete(phone);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialog != null) {
				dialog.dismiss();
			}
			// Runs on the main thread once doInBackground returns, so the screen closes only after
			// every delete has been issued.
			finish();
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ViewHolder views = (ViewHolder) view.getTag();
		// Toggling fires the checkbox listener, which already stores the state under the checkbox
		// tag; the put below writes the same value for this position.
		views.cbDel.toggle();
		adapter.selectedMap.put(position, views.cbDel.isChecked());
		adapter.notifyDataSetChanged();
		// Example: 3 rows with 2 checked leaves select-all unchecked and Delete enabled; 3
		// unchecked turns both off.
		if (adapter.selectedMap.containsValue(false)) {
			selectall.setChecked(false);
		}else{
			selectall.setChecked(true);
		}
		if (adapter.selectedMap.containsValue(true)) {
			ok.setEnabled(true);
		}else{
			ok.setEnabled(false);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Photo loading pauses while the finger drags or the list flings, and resumes once it
		// comes to rest.
		switch (scrollState) {
		/**
		 * 当不滚动时
		 */
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			imageLoader.resume();
			break;
		/**
		 * 滚动时
		 */
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			imageLoader.pause();
			break;
		/**
		 * 滑动时
		 */
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			imageLoader.pause();
			break;
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}
	
	private void setupView(){
		lv = (ListView) findViewById(R.id.listView1);
		cancel = (Button) findViewById(R.id.cancel);
		ok = (Button) findViewById(R.id.ok);
		selectall = (CheckBox) findViewById(R.id.selectall);
		
		lv.setOnItemClickListener(this);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		selectall.setOnClickListener(this);
		// The records are read once, on the main thread, while the view is set up.
		getAllCalls();
	}
	
	private void getAllCalls(){
		List<CallRecord> list = calldao.getAll();
		adapter = new DeleteCallRecordAdapter(this, list);
		lv.setAdapter(adapter);
	}
	
	
	/**
	 * 通话记录列表适配器
	 */
	class DeleteCallRecordAdapter extends BaseAdapter {
		private Context context;

		private LayoutInflater inflater;

		private List<CallRecord> list;
		
		//用来控制CheckBox的选中状况
		Map<Integer, Boolean> selectedMap;
		
		/**
		 * Filled by getView for rows as they are drawn and by AsyncDeleteLogs for every selected
		 * position.
		 */
		HashSet<CallRecord> delPhoneSet;
		
		/**
		 * Depends on the checkbox tag holding the row position that getView sets.
		 */
		private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				System.out.println("将："+(Integer)buttonView.getTag()+"设置为："+isChecked);
				// 将CheckBox的选中状况记录下来
				selectedMap.put((Integer) buttonView.getTag(), isChecked);
			}
		};
		

		public DeleteCallRecordAdapter(Context context,List<CallRecord> list) {
			super();
			this.context = context;
			inflater = LayoutInflater.from(context);
			if (list != null) {
				this.list = list;
			} else {
				this.list = new ArrayList<CallRecord>();
			}
			//数据加载进来初始化为全没选中
			selectedMap = new HashMap<Integer, Boolean>();
			delPhoneSet = new HashSet<CallRecord>();
			for (int i = 0; i < this.list.size(); i++) {
				selectedMap.put(i, false);
			}
		}
		
		/**
		 * Clears every selection and starts a new empty set instead of clearing the old one.
		 */
		private void deleteOk(){
			for (int i = 0; i < list.size(); i++) {
				selectedMap.put(i, false);
			}
			delPhoneSet = new HashSet<CallRecord>();
		}
		
		/**
		 * After the list is swapped, every position of the new list is marked unselected.
		 */
		public void setDataChange(List<CallRecord> contacts) {
			list = contacts;
			deleteOk();
			notifyDataSetChanged();
		}

		public void addDataChange(List<CallRecord> contacts) {
			list.addAll(contacts);
			notifyDataSetChanged();
		}
		
		public void removeAll() {
			list = new ArrayList<CallRecord>();
			notifyDataSetChanged();
		}
		

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id, so an id follows its position, not its record.
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			try {
				ViewHolder holder;
				// Rows are inflated only when no recycled view is offered; a recycled row reuses
				// the ViewHolder from its tag.
				if (v == null) {
					v = inflater.inflate(R.layout.layout_item_delete_callrecord,null);
					holder = new ViewHolder();
					holder.ivPhoto = (ImageView) v.findViewById(R.id.imageView1);
					holder.ivInOrOut = (ImageView) v.findViewById(R.id.imageView3);
					holder.cbDel = (CheckBox) v.findViewById(R.id.checkBox1);
					
					holder.tvPhone = (TextView) v.findViewById(R.id.textView1);
					holder.tvTime = (TextView) v.findViewById(R.id.textView2);
					
					v.setTag(holder);
				} else {
					holder = (ViewHolder) v.getTag();
				}
				
				CallRecord callRecord = list.get(position);
				// 设置checkBox的状态
				holder.cbDel.setTag(position);
				holder.cbDel.setChecked(selectedMap.get(position));
				holder.cbDel.setOnCheckedChangeListener(listener);
				
				Constants.CallRecordType callRecordType = Constants.CallRecordType
						.parse(callRecord.getCallRecordType());
				switch (callRecordType) {
				case IN:
					holder.ivInOrOut.setImageResource(R.drawable.icon_incoming);
					break;
				case OUT:
					holder.ivInOrOut.setImageResource(R.drawable.icon_outgoing);
					break;
				case IN_MISSED:
					holder.ivInOrOut.setImageResource(R.drawable.ic_call_missed_holo_dark);
					break;
				// Any other type sets no image, so a recycled row keeps the icon it showed before.
				default:
					break;
				}
				holder.tvTime.setText(DateUtil.getCallRecordDate(context, callRecord.getCallDate()));
				holder.tvTime.setTag(callRecord.getId());
				
				CallInfo callInfo = ContactsHelper.getInstance()
						.getCallInfoByPhoneNumber(callRecord.getCountryCode() + callRecord.getPhoneNumber());
				holder.tvPhone.setText(callInfo.getDisplayName());
				holder.tvPhone.setTag(callInfo.getFullPhoneNum());
				ContactsHelper.loadContactPhoto(context, callInfo.getContactId(),
							holder.ivPhoto);
				
				// Keeps delPhoneSet in step with the selection of each row as it is drawn.
				if (selectedMap.get(position)) {
					delPhoneSet.add(callRecord);
				} else {
					delPhoneSet.remove(callRecord);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return v;
		}

	}
	
	/**
	 * Stored as the row view's tag; onItemClick reads it back to reach the row's checkbox.
	 */
	class ViewHolder {
		CheckBox cbDel;
		ImageView ivPhoto;
		ImageView ivInOrOut;
		
		TextView tvPhone;
		TextView tvTime;
	}
}
