/*
 * Connects action bar tabs to one group's pager by position. setParent must supply that group
 * before any tab is selected, because onTabSelected reads it and would fail on null.
 */
package com.obnenix.general.tabs;

import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.obnenix.general.BottomFragment;
import com.obnenix.general.Main;

/** Moves the pager to the selected tab, but not while the group is hidden. */
public class URLTabListener implements ActionBar.TabListener {

	private ViewPager viewPager;
	private BottomFragment parent;

	public URLTabListener(Main main, ActionBar topBar, ViewPager viewPager) {
		this.viewPager = viewPager;
	}

	public void setParent(BottomFragment parent) {
		this.parent = parent;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (!parent.isHidden()) {
			viewPager.setCurrentItem(tab.getPosition());
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
