/*
 * Builds the app's screen from an XML document handed over in the launching intent. onCreate reads
 * languages and translations, then updateEdition turns the chosen edition's groups into a row of
 * buttons, each owning a BottomFragment built from a BottomTabGroupTemplate. One group fragment at
 * a time is tracked in shown, and the menu's search and share act on its selected page. Labels are
 * stored as translation keys beside the views that show them, so setLanguage can relabel buttons
 * and tabs and reload pages. The language code and edition id persist in default shared
 * preferences.
 */
package com.obnenix.general;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Main extends AppCompatActivity {

	/** In a mapped value a|b|xx=c, part xx=c maps language xx; another is the key or plain value. */
	private static final Pattern MAPPED = Pattern.compile("(\\w{2})=(.*)");

	/**
	 * Menu item ids; language items take LANGUAGES plus their index (3, 4, ...), so
	 * onOptionsItemSelected treats every id from 3 up as a language and other items must keep ids
	 * below 3.
	 */
	static final int SEARCH = 1, SHARE = 2, LANGUAGES = 3;

	/**
	 * Also used by URLFragment for the subtitle and by TabsAdapter for the tabs.
	 */
	public ActionBar topBar;

	/**
	 * Each label view with the translation key it shows, so setLanguage can translate it again.
	 */
	Map<TextView, String> texts = new HashMap<>();
	/**
	 * Action bar tabs with their translation keys, relabeled by setLanguage and emptied by
	 * updateEdition along with the bar's tabs.
	 */
	Map<ActionBar.Tab, String> tabs = new HashMap<>();

	/**
	 * Its latest attribute gives the default edition id, and its owner document is searched by id
	 * for each edition.
	 */
	Element editionsElement;

	/**
	 * Null from the removal in updateEdition until its first group is shown.
	 */
	BottomFragment shown;

	private Element edition;
	private List<Language> languages = new ArrayList<>();
	private Language language;
	/**
	 * Translation key to a Bundle of language code to text, filled from translation elements and
	 * merged with mapped group titles by parseTranslations.
	 */
	private Map<String, Bundle> translations = new HashMap<>();
	private SharedPreferences prefs;
	/**
	 * Read each time the menu is rebuilt to set the items' visibility.
	 */
	private boolean search, share;

	/**
	 * code is both the attribute name looked up on translation elements and the key of mapped
	 * values; name labels the language's menu item.
	 */
	public static class Language {

		final String code;
		final String name;

		Language(Element element) {
			this.code = element.getAttribute("code");
			this.name = element.getAttribute("name");
		}

		public String getCode() {
			return code;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		topBar = getSupportActionBar();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Document doc;
		// A parse failure is rethrown unchecked, so the activity cannot start without its
		// document.
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(getIntent().getStringExtra("document"))));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		Element languagesElement = doc.getElementById("languages");
		NodeList nodes = languagesElement.getElementsByTagName("language");
		for (int i = 0; i < nodes.getLength(); i++) {
			languages.add(new Language((Element) nodes.item(i)));
		}
		// Only attributes named after a read language code are kept, so languages must be loaded
		// first; the key attribute names the entry.
		nodes = doc.getElementsByTagName("translation");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element translation = (Element) nodes.item(i);
			Bundle values = new Bundle();
			for (Language l : languages) {
				if (translation.hasAttribute(l.code)) {
					values.putString(l.code, translation.getAttribute(l.code));
				}
			}
			translations.put(translation.getAttribute("key"), values);
		}
		// Must run before updateEdition, whose button labels come from getLabel, which reads
		// language.code; a saved code wins over the document's default.
		setLanguage(prefs.getString("language", languagesElement.getAttribute("default")));

		editionsElement = doc.getElementById("editions");
		// The saved edition id is used when present, else the latest attribute parsed as an int.
		updateEdition(prefs.getInt("edition", Integer.parseInt(editionsElement.getAttribute("latest"))));
	}

	public Element getEdition() {
		return edition;
	}

	/**
	 * The ids are compared as strings, e.g. "2025" against latest "2026" is false.
	 */
	public boolean isLatestEdition() {
		return edition.getAttribute("id").equals(editionsElement.getAttribute("latest"));
	}

	/**
	 * The id is saved, then looked up as an element id, e.g. 2025 becomes "2025"; the group still
	 * shown is told to refresh its warning before every fragment is removed in a single
	 * transaction.
	 */
	public void updateEdition(int id) {
		prefs.edit().putInt("edition", id).apply();
		edition = editionsElement.getOwnerDocument().getElementById(String.valueOf(id));
		if (shown != null) {
			shown.refreshEditionWarning();
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			transaction.remove(fragment);
		}
		transaction.commit();
		// The bar's tabs belong to the removed groups, so they and their label keys go too.
		topBar.removeAllTabs();
		tabs.clear();
		shown = null;

		LinearLayout buttons = findViewById(R.id.groups);
		buttons.removeAllViews();
		NodeList groups = edition.getElementsByTagName("group");
		for (int i = 0; i < groups.getLength(); i++) {
			Element group = (Element) groups.item(i);
			// The template keeps the whole mapped title, e.g. "Teams|nl=Ploegen".
			BottomTabGroupTemplate template = new BottomTabGroupTemplate(group.getAttribute("title"));
			NodeList nodes = group.getElementsByTagName("tab");
			for (int j = 0; j < nodes.getLength(); j++) {
				Element tab = (Element) nodes.item(j);
				template.topTabs.add(new TopTabTemplate(tab.getAttribute("code"), tab.getAttribute("title"), tab.getAttribute("url")));
			}
			Bundle args = new Bundle();
			args.putSerializable("template", template);
			final BottomFragment fragment = new BottomFragment();
			fragment.setArguments(args);

			// Merges the title's language parts, so getLabel("Teams") gives "Ploegen" in nl and
			// "Teams" in a language with no entry.
			parseTranslations(template.group);
			String key = getKeyMappedValue(template.group);
			Button button = new Button(this);
			button.setText(getLabel(key));
			texts.put(button, key);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					showGroup(fragment);
				}
			});
			// Zero width with weight 1 gives every button an equal share of the row.
			buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			// The first group is shown at once; any other is added only when its button is first
			// tapped.
			if (i == 0) {
				showGroup(fragment);
			}
		}
	}

	/** The shown group is hidden in a transaction of its own, so its tabs leave the bar first. */
	private void showGroup(BottomFragment fragment) {
		FragmentManager fragments = getSupportFragmentManager();
		if (shown != null) {
			fragments.beginTransaction().hide(shown).commit();
		}
		// An added fragment stays in the manager while hidden, so later taps only show it; tapping
		// the group already shown hides it and shows it again.
		if (fragment.isAdded()) {
			fragments.beginTransaction().show(fragment).commit();
		} else {
			fragments.beginTransaction().add(R.id.content, fragment).commit();
		}
		shown = fragment;
	}

	public Language getLanguage() {
		return language;
	}

	/**
	 * language keeps its previous value when no code matches, yet the code is still saved; every
	 * child of each group fragment is cast to URLFragment and reloaded so it picks its language
	 * URL.
	 */
	private void setLanguage(String code) {
		for (Language l : languages) {
			if (l.code.equals(code)) {
				language = l;
			}
		}
		prefs.edit().putString("language", code).apply();
		for (Map.Entry<TextView, String> text : texts.entrySet()) {
			text.getKey().setText(getLabel(text.getValue()));
		}
		for (Map.Entry<ActionBar.Tab, String> tab : tabs.entrySet()) {
			tab.getKey().setText(getLabel(tab.getValue()));
		}
		for (Fragment group : getSupportFragmentManager().getFragments()) {
			for (Fragment page : group.getChildFragmentManager().getFragments()) {
				((URLFragment) page).load();
			}
		}
	}

	/**
	 * Falls back to the key itself when it has no entry or none for the current language.
	 */
	public String getLabel(String key) {
		Bundle values = translations.get(key);
		return values == null ? key : values.getString(language.code, key);
	}

	/**
	 * Creates the key's entry if absent; a language already present is overwritten, others are
	 * kept.
	 */
	public void parseTranslations(String mapped) {
		String key = getKeyMappedValue(mapped);
		if (!translations.containsKey(key)) {
			translations.put(key, new Bundle());
		}
		translations.get(key).putAll(getMappedValues(mapped));
	}

	/**
	 * The first part that is not a language mapping, e.g. "nl=Ploegen|Teams" gives "Teams"; null
	 * when every part is one.
	 */
	public static String getKeyMappedValue(String mapped) {
		for (String part : mapped.split("\\|")) {
			if (!MAPPED.matcher(part).matches()) {
				return part;
			}
		}
		return null;
	}

	/** A value for no language in particular: the first part's. */
	public String getRandomMappedValue(String mapped) {
		// e.g. "nl=Ploegen|Teams" gives "Ploegen", "Teams|nl=Ploegen" gives "Teams".
		String part = mapped.split("\\|")[0];
		Matcher matcher = MAPPED.matcher(part);
		return matcher.matches() ? matcher.group(2) : part;
	}

	/**
	 * For a code given twice the later part wins, e.g. "a|nl=x|nl=y" gives nl=y.
	 */
	public Bundle getMappedValues(String mapped) {
		Bundle values = new Bundle();
		for (String part : mapped.split("\\|")) {
			Matcher matcher = MAPPED.matcher(part);
			if (matcher.matches()) {
				values.putString(matcher.group(1), matcher.group(2));
			}
		}
		return values;
	}

	/**
	 * Invalidating rebuilds the menu, which is how the flag reaches the item's visibility.
	 */
	public void showSearch(boolean show) {
		search = show;
		supportInvalidateOptionsMenu();
	}

	public void showShare(boolean show) {
		share = show;
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A new SearchView is made on every menu build.
		SearchView searchView = new SearchView(this);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			// JSONObject.quote turns the query into a JavaScript string literal with quotes and
			// backslashes escaped, e.g. Red runs search("Red") on the selected page of the shown
			// group.
			@Override
			public boolean onQueryTextSubmit(String query) {
				((URLFragment) shown.getSelectedFragment()).webView.loadUrl("javascript:search(" + JSONObject.quote(query) + ")");
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// false leaves typing to the SearchView's own handling.
				return false;
			}
		});
		// Shows as an icon when there is room and expands into the search field.
		menu.add(Menu.NONE, SEARCH, Menu.NONE, R.string.search).setActionView(searchView).setVisible(search)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(Menu.NONE, SHARE, Menu.NONE, R.string.share).setVisible(share);
		// Ids follow list order, e.g. the second language gets id 4.
		for (int i = 0; i < languages.size(); i++) {
			menu.add(Menu.NONE, LANGUAGES + i, Menu.NONE, languages.get(i).name);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sends the URL the selected page last finished loading.
		if (item.getItemId() == SHARE) {
			Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
			startActivity(send.putExtra(Intent.EXTRA_TEXT, ((URLFragment) shown.getSelectedFragment()).url));
		} else if (item.getItemId() >= LANGUAGES) {
			// Maps the id back to its list index, e.g. 4 - 3 = 1.
			setLanguage(languages.get(item.getItemId() - LANGUAGES).code);
		} else {
			// SEARCH ends here, since its action view handles queries.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
