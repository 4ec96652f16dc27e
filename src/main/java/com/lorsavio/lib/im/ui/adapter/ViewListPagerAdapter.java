/*
 * Pages over a fixed list of views, using each view itself as its page key: instantiateItem adds
 * it to the pager and destroyItem removes it.
 */
package com.lorsavio.lib.im.ui.adapter;

import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * 页面adpter
 *
 */
public class ViewListPagerAdapter extends PagerAdapter{
	private List<View> views;



	public ViewListPagerAdapter(List<View> views){
		this.views = views;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object instantiateItem(final View container, int position) {
		((ViewPager) container).addView(views.get(position));

		return views.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the view as the key.
		return view == object;
	}
}
