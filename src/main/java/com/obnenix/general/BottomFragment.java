/*
 * Shows one bottom tab group: a ViewPager whose pages are URLFragment instances, each paired with
 * an action-bar tab built from the group's top-tab templates. onCreate takes the hosting Main
 * activity, the serialized template from the arguments and a TabsAdapter on the child fragment
 * manager. onCreateView then wires the pager, builds the tabs and sets up a label that warns when
 * an older edition is shown. Because onCreateView uses main, it depends on onCreate running first.
 * Hiding, showing and resuming the fragment hide or show all of its tabs through the adapter.
 */
package com.obnenix.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obnenix.general.tabs.MyOnPageChangeListener;
import com.obnenix.general.tabs.TabsAdapter;
import com.obnenix.general.tabs.URLTabListener;

public class BottomFragment extends Fragment {

	WebView webView;

	private BottomTabGroupTemplate template;

	private ViewPager viewPager;

	private TabsAdapter tabsAdapter;

    private Main main;

	SharedPreferences prefs;

    AppState state;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		prefs = PreferenceManager.getDefaultSharedPreferences(main);
		state = new AppState(main, prefs);

		View v = inflater.inflate(R.layout.tab_bottom, container, false);

		this.viewPager = v.findViewById(R.id.pager);
		this.viewPager.setAdapter(this.tabsAdapter);
		this.viewPager.setOnPageChangeListener(new MyOnPageChangeListener(this.main, main.topBar));
		// Keeps up to five pages on each side of the current one alive, so switching among tabs
		// does not recreate their page views.
		this.viewPager.setOffscreenPageLimit(5);

		createTabs();

        createEditionWarning(v);

		return v;
	}

    private void createEditionWarning(View v) {
        TextView lbl = v.findViewById(R.id.warning);
        lbl.setText(this.main.getLabel("Mobile.App.OldEditionWarning"));
        main.texts.put(lbl, "Mobile.App.OldEditionWarning");
        lbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the warning switches to the edition number given by the latest
                // attribute; a non-numeric value throws NumberFormatException.
                main.updateEdition(Integer.parseInt(main.editionsElement.getAttribute("latest")));
            }
        });

        if (main.isLatestEdition()) {
            v.findViewById(R.id.warning).setVisibility(View.GONE);
        }

        else {
            v.findViewById(R.id.warning).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses getView, so it must be called only while the fragment has a view, between onCreateView
     * and onDestroyView.
     */
    public void refreshEditionWarning() {
        if (main.isLatestEdition()) {
            this.getView().findViewById(R.id.warning).setVisibility(View.GONE);
        }

        else {
            this.getView().findViewById(R.id.warning).setVisibility(View.VISIBLE);
        }
    }

    @Override
	public void onHiddenChanged(boolean hidden) {
        Log.d("BOTTOM", "HIDDEN: " + hidden + " " + this.template.group);

        // Mirrors the visibility change onto the adapter's tabs; onResume applies the same rule
        // when the fragment comes back while visible.
        if (hidden) {
            this.tabsAdapter.hideAllTabs();
        }
        else {
            this.tabsAdapter.showAllTabs();
        }
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.main = (Main)this.getActivity();
        this.template = (BottomTabGroupTemplate)this.getArguments().getSerializable("template");
        this.tabsAdapter = new TabsAdapter(this.main, this.getChildFragmentManager());

        Log.d("BOTTOM", "CREATE: " + template.group);
    }

    private void createTabs() {
		// Clears any tabs from a previous call before adding new ones. The template must have at
		// least one top tab, since the else branch and the showSearch call read topTabs.get(0).
		this.tabsAdapter.removeAllTabs();

		BottomTabGroupTemplate template = (BottomTabGroupTemplate)this.getArguments().getSerializable("template");

		if (template.topTabs.size() > 1) {
			main.topBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			// Only the first tab is added as selected; the flag is cleared after each add.
			boolean selected = true;
			for (TopTabTemplate tabTemplate : template.topTabs) {
				ActionBar.Tab tab = main.topBar.newTab();

				String title = tabTemplate.title;
				String icon = tabTemplate.icon;

                this.main.parseTranslations(title);
                String key = Main.getKeyMappedValue(title);

				if (icon == null) {
					tab.setText(this.main.getLabel(key));
					this.main.tabs.put(tab, key);
				}
				else {
					// substring(1) drops the leading character, so "@drawable/myteam_timeline"
					// becomes "drawable/myteam_timeline", which getIdentifier resolves with a null
					// type because the type is part of the name. Icon tabs are not added to
					// main.tabs, unlike text tabs.
					tab.setIcon(this.getResources().getIdentifier(icon.substring(1), null, this.main.getPackageName()));
				}

                URLTabListener listener = new URLTabListener(this.main, this.main.topBar, this.viewPager);
                listener.setParent(this);
                tab.setTabListener(listener);
				Bundle args = new Bundle();
                // The page fragment receives three arguments: one URL chosen by
                // getRandomMappedValue, the full mapped set as langUrls, and the tab code.
                args.putString("url", main.getRandomMappedValue(tabTemplate.url));
                args.putBundle("langUrls", main.getMappedValues(tabTemplate.url));
				args.putString("code", tabTemplate.code);

				this.tabsAdapter.addTab(tab, URLFragment.class, args, selected);
				selected = false;
			}
		}
		else {
			String title = template.topTabs.get(0).title;
			String url = template.topTabs.get(0).url;
			String code = template.topTabs.get(0).code;

            this.main.parseTranslations(title);
            String key = Main.getKeyMappedValue(title);

			// With one top tab the action bar uses standard navigation, so the tab is still
			// created and added to the adapter, but no tab strip is shown.
			main.topBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			ActionBar.Tab tab = main.topBar.newTab();

			tab.setText(this.main.getLabel(key));
			this.main.tabs.put(tab, key);

            URLTabListener listener = new URLTabListener(this.main, this.main.topBar, this.viewPager);
            listener.setParent(this);
			tab.setTabListener(listener);
			Bundle args = new Bundle();
            args.putString("url", main.getRandomMappedValue(url));
            args.putBundle("langUrls", main.getMappedValues(url));
			args.putString("code", code);

			this.tabsAdapter.addTab(tab, URLFragment.class, args, true);
		}

		// Search is offered only when the first tab's URL contains "teams" or "favorites", for
		// example a URL ending in /favorites; share is always turned off here.
		this.main.showSearch(template.topTabs.get(0).url.contains("teams") || template.topTabs.get(0).url.contains("favorites"));
		this.main.showShare(false);
	}

    @Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();

        if (!isHidden()) {
            this.tabsAdapter.showAllTabs();
        }
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    public Fragment getSelectedFragment() {
        // Returns null if called before onCreate has created the adapter.
        if (this.tabsAdapter == null) {
            return null;
        }

        return this.tabsAdapter.getSelectedFragment();
    }
}
