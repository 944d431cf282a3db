/*
 * Feeds a pager from two parallel lists: page i is pages.get(i), titled titles.get(i). The count
 * comes from pages alone, so titles must be at least as long, or getPageTitle throws for the
 * missing indexes.
 */
package com.rscja.ht.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per fragment, titled by the title at the same index.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> pages;
	private List<String> titles;

	public TabPagerAdapter(FragmentManager fm, List<Fragment> pages, List<String> titles) {
		super(fm);
		this.pages = pages;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
