/*
 * When the pager settles on a page, selects the action bar tab at the same index, so swiping moves
 * the tab selection.
 */
package com.obnenix.general.tabs;

import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.obnenix.general.Main;

public class MyOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

	private ActionBar topBar;

	public MyOnPageChangeListener(Main main, ActionBar topBar) {
		this.topBar = topBar;
	}

	@Override
	public void onPageSelected(int position) {
		topBar.setSelectedNavigationItem(position);
	}
}
