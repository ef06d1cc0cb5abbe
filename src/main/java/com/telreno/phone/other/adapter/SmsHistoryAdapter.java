package com.telreno.phone.other.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.telreno.phone.R;
import com.telreno.phone.other.db.model.SmsHistory;
import com.telreno.phone.other.model.CallInfo;
import com.telreno.phone.other.util.ContactsHelper;
import com.telreno.phone.other.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for sent SMS history with a selection mode. selectedItems holds message ids, not list
 * positions.
 */
public class SmsHistoryAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<SmsHistory> smsHistoryList;
	private List<Integer> selectedItems;
	private Context context;
	private boolean actionMode;
	private CompoundButton.OnCheckedChangeListener checkedChangelistener;

	public SmsHistoryAdapter(Context context,List<SmsHistory> smsHistoryList){
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		if(smsHistoryList != null)
			this.smsHistoryList = smsHistoryList;
		else
			this.smsHistoryList = new ArrayList<SmsHistory>();

		// The selection starts empty and is cleared on every data replacement and every mode
		// switch.
		this.selectedItems = new ArrayList<Integer>();
	}

	public void setDataChange(List<SmsHistory> smsHistoryList){
		if(smsHistoryList != null)
			this.smsHistoryList = smsHistoryList;
		else
			this.smsHistoryList = new ArrayList<SmsHistory>();

		this.selectedItems.clear();
		this.notifyDataSetChanged();
	}

	public void addDataChange(List<SmsHistory> contacts){
		this.smsHistoryList.addAll(contacts);
		this.notifyDataSetChanged();
	}

	/**
	 * Entering or leaving selection mode always clears the selection.
	 */
	public void setActionMode(boolean actionMode) {
		this.actionMode = actionMode;
		this.selectedItems.clear();
		this.notifyDataSetChanged();
	}

	public boolean getActionMode(){
		return this.actionMode;
	}

	/**
	 * Returns the live list, so changes the caller makes alter which rows show as checked.
	 */
	public List<Integer> getSelectedItems(){
		return this.selectedItems;
	}

	public boolean hasSelectedItem(){
		return selectedItems.size()>0;
	}

	/**
	 * false only clears the selection. true selects every loaded message by its id.
	 */
	public void selectAll(boolean flag){
		this.selectedItems.clear();
		if(flag){
			for(SmsHistory smsHistory : this.smsHistoryList){
				this.selectedItems.add(smsHistory.getId());
			}
		}

		this.notifyDataSetChanged();
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener){
		checkedChangelistener = listener;
	}

	@Override
	public int getCount() {
		return smsHistoryList.size();
	}

	@Override
	public Object getItem(int position) {
		return smsHistoryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are message ids, so an item's id stays the same when rows shift.
		return smsHistoryList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if(convertView == null){
			convertView = inflater.inflate(R.layout.layout_item_sms_history, null);
			holder = new ViewHolder();
			holder.ivRecipientPhoto = (ImageView)convertView.findViewById(R.id.recipientPhoto);
			holder.tvRecipient = (TextView)convertView.findViewById(R.id.recipient);
			holder.tvSendTime = (TextView)convertView.findViewById(R.id.sendTime);
			holder.tvContent = (TextView)convertView.findViewById(R.id.content);
			holder.ckbSelect = (CheckBox)convertView.findViewById(R.id.selectCheckBox);

			// Attached once per inflated row. It reads the message id from the checkbox tag, so it
			// follows whichever message the recycled row shows now.
			holder.ckbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The message id put in the tag when the row was bound in selection mode.
					int smsId = (Integer)buttonView.getTag();
					if(isChecked){
						// Binding a row that select-all already holds checks its box again.
						if(!selectedItems.contains(smsId))
							selectedItems.add(smsId);
					}else{
						// Looks the id up and removes by index, so the id is never taken as a list
						// index.
						int index = selectedItems.indexOf(smsId);
						if(index>=0){
							selectedItems.remove(index);
						}
					}

					if(checkedChangelistener != null)
						checkedChangelistener.onCheckedChanged(buttonView, isChecked);
				}
			});

			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		SmsHistory smsHistory = smsHistoryList.get(position);
		String recipients = "";
		CallInfo firstCallInfo = null;

		// Recipients are comma-separated, and each is resolved separately. Display names are
		// joined with ", ", and the photo comes from the first recipient.
		String[] phones = smsHistory.getRecipient().split(",");
		for(String phone : phones){
			CallInfo callInfo = getCallInfoByPhoneNumber(phone);
			if(firstCallInfo==null)
				firstCallInfo = callInfo;
			if(!recipients.equals(""))
				recipients += ", ";
			recipients += callInfo.getDisplayName();
		}

		holder.tvRecipient.setText(recipients);
		holder.tvSendTime.setText(DateUtil.getSMSDate(context, smsHistory.getSendDate().getTime()));
		holder.tvContent.setText(smsHistory.getFullContent());
		holder.smsHistory = smsHistory;

		//load contact photo
		ContactsHelper.loadContactPhoto(context, firstCallInfo.getContactId(), holder.ivRecipientPhoto);

		if(this.actionMode){
			// The tag is set before setChecked, because setChecked can fire the listener, which
			// must read this row's id and not the previous one's.
			holder.ckbSelect.setTag(smsHistory.getId());
			holder.ckbSelect.setVisibility(View.VISIBLE);
			holder.ckbSelect.setChecked(selectedItems.contains(smsHistory.getId()));
		}else{
			holder.ckbSelect.setVisibility(View.GONE);
		}

		return convertView;
	}

	public static class ViewHolder{
		public ImageView ivRecipientPhoto;
		public TextView tvRecipient;
		public TextView tvSendTime;
		public TextView tvContent;
		public CheckBox ckbSelect;
		public SmsHistory smsHistory;
	}

	/**
	 * Adds "+" so the stored number parses as international. For example, "14155550123" gives
	 * country code "1" and national number "4155550123". If parsing fails, the raw number is kept.
	 */
	private CallInfo getCallInfoByPhoneNumber(String phoneNumber){
		CallInfo callInfo = new CallInfo();
		callInfo.setPhoneNumber(phoneNumber);

		//get country code
		try {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber phone = phoneUtil.parse("+"+phoneNumber, null);
			if(phone!=null){
				callInfo.setCountryCode(String.valueOf(phone.getCountryCode()));
				callInfo.setPhoneNumber(String.valueOf(phone.getNationalNumber()));
			}
		} catch (NumberParseException e) {}

		// Contacts lookup by the national number. The first match supplies the name and contact
		// id. With no match, neither is set.
		Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(callInfo.getPhoneNumber()));
		Cursor result = context.getContentResolver().query(lookupUri, new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		if(result!=null){
			try
			{
				if (result.getCount() > 0) {

					result.moveToFirst();
					String name = result.getString(result.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
					long contactId = result.getLong(result.getColumnIndex(ContactsContract.PhoneLookup._ID));

					callInfo.setDisplayName(name);
					callInfo.setContactId(contactId);
				}
			}finally
			{
				// The cursor is closed on every path, including when reading a column fails.
				if(result!=null)result.close();
			}
		}

		return callInfo;
	}
}
