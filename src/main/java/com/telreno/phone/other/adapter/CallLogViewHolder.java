package com.telreno.phone.other.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.telreno.phone.other.db.model.CallRecord;

/**
 * Caches one call-log row's views in the row's tag, so recycled rows skip findViewById.
 */
public class CallLogViewHolder {
    public ImageView ivPhoto;
    public ImageView ivInOrOut;
    public TextView tvCallType;
    public TextView tvPhone;
    public TextView tvTime;
    public CallRecord callRecord;
}
