package com.telreno.phone.other.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the views of one contact row so they can be reused through the row's tag.
 */
public class ContactViewHolder {	
	public ImageView ivAvatar; //头像
	public ImageView ivOnLine; //是否在线
	public ImageView ivisV; //是否是认证用户
	public TextView tvCatalog; //代分组目录
	public TextView tvNick;//姓名
}
