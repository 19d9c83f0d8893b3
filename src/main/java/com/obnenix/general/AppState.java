/*
 * Keeps a user's favorite teams, team subscriptions and my-team state as JSON text in
 * SharedPreferences, under keys made of the current edition's id plus a fixed suffix, so each
 * edition has its own set. Every add or remove reads the stored text, parses it, edits the nested
 * teams object and commits the whole string back. setState bundles the three values into one
 * object and hands it, with the device's Android ID, to the page in a WebView through javascript:
 * URLs. fillTeams sends the stored my-team state to a remote service on a background thread and
 * reports back on the UI thread.
 */
package com.obnenix.general;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to sync certain data from the app to the website
 */
public class AppState {

    private SharedPreferences prefs;
    private Main main;

    public AppState(Main main, SharedPreferences prefs) {
        this.prefs = prefs;
        this.main = main;
    }

    public void setState(WebView webView) {
        try {
            // Loading a javascript: URL runs the expression in the current page, so the page must
            // define setAppState; the object's JSON text is inlined as a literal argument.
            webView.loadUrl("javascript:setAppState(" + getJSONObject().toString() + ");");
            String deviceId = Settings.Secure.getString(webView.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // The ID is passed to the page's setUUID function as a single-quoted string literal.
            webView.loadUrl("javascript:setUUID('" + deviceId + "')");
            Log.d("AppState", "javascript:setAppState(" + getJSONObject().toString() + ");");
            Log.d("UUID", deviceId);
        } catch (JSONException e) {
            Log.e("AppState", "Could not set AppState", e);
        }
    }

    /**
     * Throws JSONException if any stored string fails to parse. With nothing stored yet, the
     * defaults give
     * {"favorite":{"teams":{}},"subscriptions":{"teams":{}},"myTeamState":{"teamcodes":[],"sessionId":-1}}.
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject appState = new JSONObject();
        appState.put("favorite", new JSONObject(getFavoritesString()));
        appState.put("subscriptions", new JSONObject(getSubscriptionsString()));
        appState.put("myTeamState", new JSONObject(getMyTeamsString()));

        return appState;
    }

    /**
     * The key is the edition id followed by the suffix, so edition id 12 reads "12.myteamstate".
     * The default uses unquoted keys, which the org.json parser accepts.
     */
    public String getMyTeamsString() {
        return this.prefs.getString(main.getEdition().getAttribute("id") + ".myteamstate", "{teamcodes: [], sessionId: -1}");
    }

    public String getFavoritesString() {
        return this.prefs.getString(main.getEdition().getAttribute("id") + ".favorites", "{teams: {}}");
    }

    public String getSubscriptionsString() {
        return this.prefs.getString(main.getEdition().getAttribute("id") + ".subscriptions", "{teams: {}}");
    }

    /**
     * Adding a code that is already present replaces its entry. The stored object must contain a
     * teams object; otherwise getJSONObject throws before anything is written.
     */
    public void addTeamSubscription(String code, Map<String, String> team) throws JSONException {
        JSONObject subscriptions = new JSONObject(this.getSubscriptionsString());
        JSONObject tSubs = subscriptions.getJSONObject("teams");
        tSubs.put(code, new JSONObject(team));
        subscriptions.put("teams", tSubs);

        SharedPreferences.Editor editor = this.prefs.edit();
        Log.d("AppState", "Subscriptions=" + subscriptions.toString());
        editor.putString(main.getEdition().getAttribute("id") + ".subscriptions", subscriptions.toString());
        // commit writes synchronously, so the change is stored before this method returns.
        editor.commit();
    }

    public void removeTeamSubscription(String code, Map<String, String> team) throws JSONException {
        JSONObject subscriptions = new JSONObject(this.getSubscriptionsString());
        JSONObject tSubs = subscriptions.getJSONObject("teams");
        // getJSONObject returns the nested object itself, so removing from it also changes
        // subscriptions. Removing a code that is absent leaves the text unchanged.
        tSubs.remove(code);

        SharedPreferences.Editor editor = this.prefs.edit();
        Log.d("AppState", "Subscriptions=" + subscriptions.toString());
        editor.putString(main.getEdition().getAttribute("id") + ".subscriptions", subscriptions.toString());
        editor.commit();
    }

    public void addTeamFavorite(String code, Map<String, String> team) throws JSONException {
        JSONObject favorites = new JSONObject(this.getFavoritesString());
        JSONObject tFavos = favorites.getJSONObject("teams");
        tFavos.put(code, new JSONObject(team));
        favorites.put("teams", tFavos);

        SharedPreferences.Editor editor = this.prefs.edit();
        Log.d("AppState", "Favorites=" + favorites.toString());
        editor.putString(main.getEdition().getAttribute("id") + ".favorites", favorites.toString());
        editor.commit();
    }

    public void removeTeamFavorite(String code, Map<String, String> team) throws JSONException {
        JSONObject favorites = new JSONObject(this.getFavoritesString());
        JSONObject tFavos = favorites.getJSONObject("teams");
        tFavos.remove(code);

        SharedPreferences.Editor editor = this.prefs.edit();
        Log.d("AppState", "Favorites=" + favorites.toString());
        editor.putString(main.getEdition().getAttribute("id") + ".favorites", favorites.toString());
        editor.commit();
    }

    /**
     * The string is stored as given; if it is not valid JSON, later calls to getJSONObject will
     * throw.
     */
    public void setMyTeamState(String state) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(main.getEdition().getAttribute("id") + ".myteamstate", state);
        editor.commit();
    }

    /**
     * Builds the request from the cup_id resource, the edition id, the language code and the
     * URL-encoded my-team state. The response must hold a teams array whose objects each have
     * name, id and code strings. One MyTeamTeam is appended to the caller's list per entry, from
     * the background thread.
     */
    public void fillTeams(final List<MyTeamTeam> teams, final Runnable r) {
        new Thread() {

            @Override
            public void run() {
                try {
                    String meta = String.format("https://results.tournaments.example/rest,%s,%s,%s/myteam/getinfo?state=%s",
                            main.getResources().getString(R.string.cup_id),
                            main.getEdition().getAttribute("id"),
                            main.getLanguage().getCode(),
                            URLEncoder.encode(getMyTeamsString(), "UTF-8"));

                    URL url = new URL(meta);
                    InputStream stream = url.openStream();
                    String text;
                    try {
                        text = Util.read(stream);
                    } finally {
                        stream.close();
                    }

                    JSONObject myteam = new JSONObject(text);
                    JSONArray rteams = myteam.getJSONArray("teams");

                    // A failure partway through leaves the teams already appended in the list.
                    for (int i = 0; i < rteams.length(); i++) {
                        JSONObject rteam = rteams.getJSONObject(i);
                        MyTeamTeam team = new MyTeamTeam();
                        team.name = rteam.getString("name");
                        team.id = rteam.getString("id");
                        team.code = rteam.getString("code");

                        teams.add(team);
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether the fetch succeeded or not, so r always executes on the UI
                    // thread, and the list should be read only from there.
                    main.runOnUiThread(r);
                }
            }
        }.start();
    }
}
