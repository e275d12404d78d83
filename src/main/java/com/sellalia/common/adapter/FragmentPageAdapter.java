/*
 * Serves a fixed list of Fragments as ViewPager pages, one per list index. getItemPosition keeps
 * the base behaviour, which reports each page as unchanged, so notifyDataSetChanged does not
 * rebuild existing pages.
 */
package com.sellalia.common.adapter;

import androidx.fragment.app.Fragment;

import java.util.List;

public class FragmentPageAdapter extends androidx.fragment.app.FragmentPagerAdapter {

	private List<Fragment> fragments;

	public FragmentPageAdapter(androidx.fragment.app.FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		
		this.fragments = fragments;
	}

	/**
	 * 返回指定位置的页面
	 */
	@Override
	public Fragment getItem(int position) {		
		return fragments.get(position);
		
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public int getItemPosition(Object object) {		
		return super.getItemPosition(object);
	}

	
	
}
