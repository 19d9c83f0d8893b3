/*
 * Pager adapter over a list of action bar tabs: each tab's tag is its page's argument Bundle,
 * holding the page class under "class", and getItem instantiates that class. It remembers the
 * selected page and fragment, and puts its tabs on or takes them off Main's top bar.
 */
package com.obnenix.general.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;

import com.obnenix.general.Main;

import java.util.ArrayList;
import java.util.List;

public class TabsAdapter extends FragmentPagerAdapter {

	private Main main;
	private List<ActionBar.Tab> tabs = new ArrayList<>();
	private int selectedPosition;
	private Fragment selectedFragment;

	public TabsAdapter(Main main, FragmentManager fragmentManager) {
		super(fragmentManager);
		this.main = main;
	}

	public void addTab(ActionBar.Tab tab, Class<?> fragmentClass, Bundle args, boolean selected) {
		if (selected) {
			// The index the tab is about to take; when several are marked selected the last wins.
			selectedPosition = tabs.size();
		}
		// The caller's Bundle gains the class and becomes the tab's tag, so the page receives it
		// as its arguments.
		args.putSerializable("class", fragmentClass);
		tab.setTag(args);
		tabs.add(tab);
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = (Bundle) tabs.get(position).getTag();
		return Fragment.instantiate(main, ((Class<?>) args.getSerializable("class")).getName(), args);
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	/**
	 * The pager calls this with its current page, so selectedFragment stays null until a page is
	 * first made primary.
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		selectedPosition = position;
		selectedFragment = (Fragment) object;
	}

	public Fragment getSelectedFragment() {
		return selectedFragment;
	}

	public void showAllTabs() {
		// Attached tabs are removed first so none is added twice.
		hideAllTabs();
		// A single tab shows no tab strip, e.g. a one-tab group uses standard mode.
		main.topBar.setNavigationMode(tabs.size() > 1 ? ActionBar.NAVIGATION_MODE_TABS : ActionBar.NAVIGATION_MODE_STANDARD);
		for (int i = 0; i < tabs.size(); i++) {
			main.topBar.addTab(tabs.get(i), i == selectedPosition);
		}
	}

	public void hideAllTabs() {
		for (ActionBar.Tab tab : tabs) {
			// INVALID_POSITION marks a tab that is not on the bar, which is not passed to
			// removeTab.
			if (tab.getPosition() != ActionBar.Tab.INVALID_POSITION) {
				main.topBar.removeTab(tab);
			}
		}
	}

	public void removeAllTabs() {
		hideAllTabs();
		tabs.clear();
		notifyDataSetChanged();
	}
}
