/*
 * Each page shares its group's AppState, taken from the parent BottomFragment when the view is
 * created. A finished load records the URL, pushes the whole state to the page with setState and
 * turns on the share item; each change the page makes through App is applied to the state and
 * pushed back the same way. A my-team state also puts its team names in the bar's subtitle.
 */
package com.obnenix.general;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of a group: a web view on its tab's URL, which reaches the app through the JavaScript
 * object App (see the README) and gets the new state after each change.
 */
public class URLFragment extends Fragment {

	WebView webView;

	/**
	 * Null until a load first finishes.
	 */
	String url;

	private Main main;

	private AppState state;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// main and state are set only here, so load and the App methods need the view to exist
		// first.
		main = (Main) getActivity();
		state = ((BottomFragment) getParentFragment()).state;
		webView = new WebView(main);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(this, "App");
		webView.setWebViewClient(new WebViewClient() {

			// Runs after each finished load.
			@Override
			public void onPageFinished(WebView view, String url) {
				URLFragment.this.url = url;
				state.setState(view);
				main.showShare(true);
			}
		});
		load();
		return webView;
	}

	/**
	 * Prefers the langUrls entry for the current language code and falls back to the url argument,
	 * e.g. nl with no nl entry loads url.
	 */
	public void load() {
		Bundle langUrls = getArguments().getBundle("langUrls");
		webView.loadUrl(langUrls.getString(main.getLanguage().getCode(), getArguments().getString("url")));
	}

	/**
	 * In each team method, team is a JSON object read by toMap; malformed JSON throws
	 * JSONException back to the page.
	 */
	@JavascriptInterface
	public void addTeamFavorite(String code, String team) throws JSONException {
		state.addTeamFavorite(code, toMap(team));
		pushState();
	}

	@JavascriptInterface
	public void removeTeamFavorite(String code, String team) throws JSONException {
		state.removeTeamFavorite(code, toMap(team));
		pushState();
	}

	@JavascriptInterface
	public void addTeamSubscription(String code, String team) throws JSONException {
		state.addTeamSubscription(code, toMap(team));
		pushState();
	}

	@JavascriptInterface
	public void removeTeamSubscription(String code, String team) throws JSONException {
		state.removeTeamSubscription(code, toMap(team));
		pushState();
	}

	/** Keeps the state and names its teams under the title. */
	@JavascriptInterface
	public void setMyTeamState(String myTeamState) {
		// fillTeams is given the list to fill and the callback that joins its names, e.g. two
		// teams give "A, B", before the state is pushed.
		state.setMyTeamState(myTeamState);
		final List<MyTeamTeam> teams = new ArrayList<>();
		state.fillTeams(teams, new Runnable() {

			@Override
			public void run() {
				StringBuilder names = new StringBuilder();
				for (MyTeamTeam team : teams) {
					names.append(names.length() > 0 ? ", " : "").append(team.name);
				}
				main.topBar.setSubtitle(names);
				state.setState(webView);
			}
		});
	}

	/** The page calls in on a background thread. */
	private void pushState() {
		main.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				state.setState(webView);
			}
		});
	}

	/**
	 * Copies every top-level key of a flat JSON object with its value read by getString.
	 */
	private static Map<String, String> toMap(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		Map<String, String> map = new HashMap<>();
		for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
			String key = keys.next();
			map.put(key, object.getString(key));
		}
		return map;
	}
}
