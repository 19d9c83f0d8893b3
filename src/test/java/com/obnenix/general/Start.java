/*
 * Reuses AppTest's helpers to start the app, then prints each group button's label up to the first
 * missing one, each tab as its text or "(icon)", the selected page's last loaded URL, and the
 * warning text or "(hidden)".
 */
package com.obnenix.general;

import android.support.v7.app.ActionBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, not a test: runs the app against the stub and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Main main = AppTest.start();
		for (int i = 0; AppTest.button(main, i) != null; i++) {
			System.out.println("Group: " + AppTest.button(main, i).getText());
		}
		for (int i = 0; i < main.topBar.getTabCount(); i++) {
			ActionBar.Tab tab = main.topBar.getTabAt(i);
			System.out.println("Tab: " + (tab.getIcon() != null ? "(icon)" : tab.getText()));
		}
		System.out.println("Page: " + AppTest.url(main));
		TextView warning = main.shown.getView().findViewById(R.id.warning);
		System.out.println("Warning: " + (warning.isShown() ? warning.getText() : "(hidden)"));
	}
}
