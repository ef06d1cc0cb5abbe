/*
 * Pages a fixed array of prebuilt views. Each view doubles as its own page key: it is added to the
 * container when the pager asks for its position and removed when the pager releases it.
 */
package com.telreno.phone.other.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows the given views as pages, in order.
 */
public class ViewPagerAdapter extends PagerAdapter {

	private final View[] views;

	public ViewPagerAdapter(View... views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the view itself as the key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A view can have only one parent, so destroyItem must have removed it before the same
		// position is instantiated again.
		container.addView(views[position]);
		return views[position];
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
