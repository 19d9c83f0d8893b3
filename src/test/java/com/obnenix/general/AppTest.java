/*
 * Robolectric tests that run Splash, build Main from the intent it starts, then drive buttons,
 * tabs, the pager, the menu and the App object against the results service. await idles the main
 * looper between polls so work posted from background threads runs. offline routes HTTPS to a
 * closed port, and online runs after every test to undo it. pushed reads the state last logged
 * under the AppState tag.
 */
package com.obnenix.general;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Base of every page URL the tests expect.
	 */
	static final String SITE = "https://results.tournaments.example/";

	/** Runs the app from Splash and builds Main from the intent it started. */
	static Main start() throws Exception {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Set before Main is built; pages later receive it as setUUID('device-1').
		Settings.Secure.putString(splash.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// Waits until Splash's background load has started Main, then builds Main from that
		// intent.
		Main main = Robolectric.buildActivity(Main.class, await(() -> shadowOf(splash).getNextStartedActivity())).setup().get();
		// Returns after one idle, so work already posted on the main looper runs.
		await(() -> true);
		return main;
	}

	/**
	 * Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper before each check;
	 * null means not ready yet.
	 */
	static <T> T await(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T result = value.get();
			if (result != null) {
				return result;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Timed out");
	}

	/** Sends HTTPS through a closed port of this machine. */
	static void offline() {
		// Port 1 refuses connections, so requests through URL fail with an IOException and
		// UrlLoader reports no connection.
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", "1");
	}

	@After
	public void online() {
		// Without a host the proxy is off, whatever port is set.
		System.clearProperty("https.proxyHost");
	}

	static URLFragment page(Main main) {
		return (URLFragment) main.shown.getSelectedFragment();
	}

	static String url(Main main) {
		return shadowOf(page(main).webView).getLastLoadedUrl();
	}

	static TextView button(Main main, int group) {
		// getChildAt gives null past the last button, which tests use to check a group is absent.
		return (TextView) ((ViewGroup) main.findViewById(R.id.groups)).getChildAt(group);
	}

	static void tap(View view) throws Exception {
		view.performClick();
		await(() -> true);
	}

	/**
	 * A fresh menu built through onCreateOptionsMenu, so visibility reflects the current search
	 * and share flags.
	 */
	static MenuItem item(Main main, int id) {
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		return menu.findItem(id);
	}

	static URLFragment app(Main main) {
		// The object registered as App is the URLFragment itself.
		return (URLFragment) shadowOf(page(main).webView).getJavascriptInterface("App");
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static String pushed() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppState");
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void startOpensMainWithTheAppData() throws Exception {
		assertTrue(start().getIntent().getStringExtra("document").contains("<editions"));
	}

	@Test
	public void withoutConnectionOrGoodCacheTheDialogTriesAgain() throws Exception {
		offline();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Offline with no cache, Splash asks to try again.
		AlertDialog dialog = await(ShadowAlertDialog::getLatestAlertDialog);
		String url = SITE + "summercup,service/mobile.GetAppDataService?version=2&bundleVersion=2.5";
		// Named the way UrlLoader names its cache, so it must use the exact URL Splash requests;
		// this data is not enough to start Main.
		Files.writeString(splash.getCacheDir().toPath().resolve(Integer.toHexString(url.hashCode())), "<app/>");
		// Reset so the next await sees only a new dialog.
		ShadowAlertDialog.reset();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog = await(ShadowAlertDialog::getLatestAlertDialog);
		assertNull(shadowOf(splash).getNextStartedActivity());
		online();
		// Back online, trying again loads the data and starts Main.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void groupsTabsAndPagesFollowEachOther() throws Exception {
		Main main = start();
		assertEquals(SITE + "en/2026/teams", url(main));
		ViewPager pager = main.shown.getView().findViewById(R.id.pager);
		// Swiping selects the matching tab, and selecting a tab moves the pager back.
		pager.setCurrentItem(1);
		assertEquals(1, main.topBar.getSelectedNavigationIndex());
		main.topBar.selectTab(main.topBar.getTabAt(0));
		assertEquals(0, pager.getCurrentItem());
		// Leaves page 1 selected to check the group remembers it.
		pager.setCurrentItem(1);

		// The second group has one tab, hence standard mode.
		tap(button(main, 1));
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, main.topBar.getNavigationMode());
		assertEquals(1, main.topBar.getTabCount());
		assertEquals(SITE + "2026/schedule", url(main));

		// Showing the first group again restores its two tabs with page 1 still selected.
		tap(button(main, 0));
		assertEquals(2, main.topBar.getTabCount());
		assertEquals(1, main.topBar.getSelectedNavigationIndex());
	}

	@Test
	public void myTeamTabsShowTheirIcons() throws Exception {
		Main main = start();
		tap(button(main, 2));
		for (int i = 0; i < 4; i++) {
			assertTrue(main.topBar.getTabAt(i).getIcon() != null);
			assertNull(main.topBar.getTabAt(i).getText());
		}
	}

	@Test
	public void languageRelabelsAndReloads() throws Exception {
		Main main = start();
		// LANGUAGES + 1 picks the second language.
		shadowOf(main).clickMenuItem(Main.LANGUAGES + 1);
		assertEquals("Ploegen", button(main, 0).getText());
		assertEquals("Alle", main.topBar.getTabAt(0).getText());
		assertEquals(SITE + "nl/2026/teams", url(main));
	}

	@Test
	public void anOldEditionWarnsUntilTapped() throws Exception {
		// commit, not apply, so the edition is written before Main reads it.
		prefs().edit().putInt("edition", 2025).commit();
		Main main = start();
		// The old edition has a single group.
		assertNull(button(main, 1));
		TextView warning = main.shown.getView().findViewById(R.id.warning);
		assertEquals("An old edition: tap for the latest", warning.getText());
		assertEquals(View.VISIBLE, warning.getVisibility());

		// Tapping the warning switches to the latest edition, whose third group appears.
		tap(warning);
		assertEquals("My team", button(main, 2).getText());
		assertEquals(View.GONE, main.shown.getView().findViewById(R.id.warning).getVisibility());
	}

	@Test
	public void searchGoesToTheSelectedPageAndShareSendsItsUrl() throws Exception {
		Main main = start();
		((SearchView) item(main, Main.SEARCH).getActionView()).setQuery("Red", true);
		// Submitting the query loads the search call as a javascript: URL on the selected page.
		assertEquals("javascript:search(\"Red\")", url(main));

		// Share stays hidden until a page finishes loading.
		assertFalse(item(main, Main.SHARE).isVisible());
		WebView webView = page(main).webView;
		shadowOf(webView).getWebViewClient().onPageFinished(webView, SITE + "teams/101");
		shadowOf(main).clickMenuItem(Main.SHARE);
		assertEquals(SITE + "teams/101", shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// Search is shown on the first group's page and hidden after switching to the second.
		assertTrue(item(main, Main.SEARCH).isVisible());
		tap(button(main, 1));
		assertFalse(item(main, Main.SEARCH).isVisible());
	}

	@Test
	public void aLoadedPageGetsTheStateButNoneWhenItIsMalformed() throws Exception {
		WebView webView = page(start()).webView;
		// Stored state is keyed by edition, here 2026.
		prefs().edit().putString("2026.favorites", "{teams: {RED: {}}}").commit();
		shadowOf(webView).getWebViewClient().onPageFinished(webView, SITE);
		assertTrue(pushed().contains("\"favorite\":{\"teams\":{\"RED\":{}}}"));
		// After the state is pushed the page receives the device id.
		assertEquals("javascript:setUUID('device-1')", shadowOf(webView).getLastLoadedUrl());

		// With unparsable stored subscriptions nothing is pushed, so the last URL stays the plain
		// page.
		prefs().edit().putString("2026.subscriptions", "not json").commit();
		webView.loadUrl(SITE);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, SITE);
		assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void favoritesAreAddedAndRemovedPerEdition() throws Exception {
		URLFragment app = app(start());
		app.addTeamFavorite("RED", "{\"name\":\"Red\"}");
		// Removing a team that is not a favorite changes nothing.
		app.removeTeamFavorite("BLU", "{}");
		assertTrue(pushed().contains("\"favorite\":{\"teams\":{\"RED\":{\"name\":\"Red\"}}}"));
		app.removeTeamFavorite("RED", "{}");
		// Removing the last favorite leaves an empty teams object saved.
		assertEquals("{\"teams\":{}}", prefs().getString("2026.favorites", null));
	}

	@Test
	public void subscriptionsAreAddedAndRemovedPerEdition() throws Exception {
		URLFragment app = app(start());
		app.addTeamSubscription("BLU", "{}");
		assertTrue(pushed().contains("\"subscriptions\":{\"teams\":{\"BLU\":{}}}"));
		app.removeTeamSubscription("BLU", "{}");
		assertEquals("{\"teams\":{}}", prefs().getString("2026.subscriptions", null));
	}

	@Test
	public void myTeamStateNamesItsTeamsFromTheService() throws Exception {
		Main main = start();
		app(main).setMyTeamState("{\"teamcodes\":[\"RED\"],\"sessionId\":7}");
		// The names come from the service on another thread, so the subtitle is awaited.
		assertEquals("Red Lions", await(() -> main.topBar.getSubtitle()).toString());
		assertTrue(pushed().contains("\"myTeamState\":{\"teamcodes\":[\"RED\"]"));
	}
}
