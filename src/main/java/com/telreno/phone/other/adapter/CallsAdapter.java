package com.telreno.phone.other.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telreno.phone.R;
import com.telreno.phone.other.db.model.CallRecord;
import com.telreno.phone.other.mainui.Constants;
import com.telreno.phone.other.model.CallInfo;
import com.telreno.phone.other.util.ContactsHelper;
import com.telreno.phone.other.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for call records. A null list at construction becomes an empty list, so getCount starts
 * at 0.
 */
public class CallsAdapter extends BaseAdapter{
    private LayoutInflater inflater;
    private List<CallRecord> list;
    private Context context;

    public CallsAdapter(Context context,List<CallRecord> list){
        this.context=context;
        this.inflater= LayoutInflater.from(context);
        if(list !=null)
            this.list=list;
        else
            this.list = new ArrayList<CallRecord>();
    }

    /**
     * Keeps the caller's list by reference. Later calls to addDataChange append to that same list.
     */
    public void setDataChange(List<CallRecord> contacts){
        this.list = contacts;
        this.notifyDataSetChanged();
    }

    /**
     * Appends in place to the current list, which may be a list the caller still holds.
     */
    public void addDataChange(List<CallRecord> contacts){
        this.list.addAll(contacts);
        this.notifyDataSetChanged();
    }

    public void removeAll(){
        this.list = new ArrayList<CallRecord>();
        this.notifyDataSetChanged();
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
        // Ids are positions, so an item's id changes when items before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CallLogViewHolder callLogViewHolder=null;
        // Any exception while binding ends the bind, and the row is returned as far as it was
        // filled.
        try {
            // Views are inflated and looked up only for a fresh row. A recycled row brings its
            // holder in its tag.
            if (convertView == null) {
                callLogViewHolder = new CallLogViewHolder();
                convertView = inflater.inflate(R.layout.layout_item_callrecord, null);

                callLogViewHolder.ivPhoto = (ImageView) convertView.findViewById(R.id.imageView1);
                callLogViewHolder.ivInOrOut = (ImageView) convertView.findViewById(R.id.imageView3);
                callLogViewHolder.tvCallType = (TextView) convertView.findViewById(R.id.callType);
                callLogViewHolder.tvPhone = (TextView) convertView.findViewById(R.id.textView1);
                callLogViewHolder.tvTime = (TextView) convertView.findViewById(R.id.textView2);
                convertView.setTag(callLogViewHolder);
            } else {
                callLogViewHolder = (CallLogViewHolder) convertView.getTag();
            }

            CallRecord callRecord = list.get(position);
            Constants.CallMethod callMethodType = Constants.CallMethod.parse(callRecord.getCallMethod());
            Constants.CallRecordType callRecordType = Constants.CallRecordType.parse(callRecord.getCallRecordType());

            // Other record types set no icon, so a recycled row keeps the icon it showed before.
            switch(callRecordType){
                case IN:// Incoming
                    callLogViewHolder.ivInOrOut.setImageResource(R.drawable.icon_incoming);
                    break;
                case OUT:// Outgoing
                    callLogViewHolder.ivInOrOut.setImageResource(R.drawable.icon_outgoing);
                    break;
                case IN_MISSED:// Missed
                    callLogViewHolder.ivInOrOut.setImageResource(R.drawable.ic_call_missed_holo_dark);
                    break;
            }

            // SIP and call-back calls share the paid badge. Other methods leave the badge the
            // recycled row already had.
            switch(callMethodType){
                case FREE_CALL: //free call.
                    callLogViewHolder.tvCallType.setBackgroundResource(R.drawable.tips_free);
                    callLogViewHolder.tvCallType.setText(R.string.free);
                    break;
                case SIP_CALL: //call through sip.
                case CALL_BACK: //call back.
                    callLogViewHolder.tvCallType.setBackgroundResource(R.drawable.tips_pay);
                    callLogViewHolder.tvCallType.setText(R.string.paid);
                    break;
            }

            CallInfo callInfo = ContactsHelper.getInstance().getCallInfo(callRecord.getCountryCode(), callRecord.getPhoneNumber());
            callLogViewHolder.tvPhone.setText(callInfo.getDisplayName());
            // The text shows the resolved display name, while the tag keeps the raw stored number.
            callLogViewHolder.tvPhone.setTag(callRecord.getPhoneNumber());
            callLogViewHolder.tvTime.setText(DateUtil.getCallRecordDate(context, callRecord.getCallDate()));
            ContactsHelper.loadContactPhoto(context, callInfo.getContactId(), callLogViewHolder.ivPhoto);
        }catch(Exception e){
        }
        return convertView;
    }
}
