/*
 * Maps each Kayo endpoint to a method that builds a path and casts the parsed reply to the object
 * or array that endpoint sends. Every request goes through call. It adds the saved token and
 * profile as headers, clears all saved state on a 401, and rewords transport and JSON failures as
 * exceptions with user-facing messages. deviceToken stays empty until approval, and
 * acceptDeviceToken stores the token that signedIn then checks.
 */
package com.torbetro.pistoncup;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Kayo's sign-in, catalogue and stream calls; the token and chosen profile stay in "kayo" preferences. */
final class KayoApi {
    private final SharedPreferences store;

    KayoApi(Context context) { store = context.getSharedPreferences("kayo", Context.MODE_PRIVATE); }

    /**
     * Signed in only means a non-empty token is stored; the server is not asked.
     */
    boolean signedIn() { return !store.getString("token", "").isEmpty(); }

    JSONObject deviceCode() throws Exception { return (JSONObject) call("POST", "api/device/code"); }

    /** "" while the code is not approved yet. */
    String deviceToken(String id) throws Exception {
        // optString yields "" when the reply has no token field, the not-yet-approved case.
        return ((JSONObject) call("GET", "api/device/token?id=" + Uri.encode(id))).optString("token");
    }

    /**
     * apply writes to disk asynchronously, but later reads through these preferences see the new
     * token at once.
     */
    void acceptDeviceToken(String token) { store.edit().putString("token", token).apply(); }

    JSONArray search() throws Exception { return search("NASCAR Cup"); }

    JSONArray search(String query) throws Exception { return (JSONArray) call("GET", "api/search?q=" + Uri.encode(query)); }

    /**
     * navParams is appended as it is, so it must already be an encoded query string such as a
     * tile's NavParams.
     */
    JSONArray page(String navParams) throws Exception { return (JSONArray) call("GET", "api/page?" + navParams); }

    JSONArray liveChannels() throws Exception { return (JSONArray) call("GET", "api/channels"); }

    JSONArray profiles() throws Exception { return (JSONArray) call("GET", "api/profiles"); }

    /**
     * The profile is saved only after the server call succeeds; a failure throws first and leaves
     * the previous one in place.
     */
    void switchProfile(String id) throws Exception {
        call("POST", "api/profile?id=" + Uri.encode(id));
        store.edit().putString("profile", id).apply();
    }

    /** Tells Kayo, then forgets the token and profile here even when that call fails. */
    void logout() {
        try { call("POST", "api/logout"); } catch (Exception ignored) {}
        store.edit().clear().apply();
    }

    /** The playable stream URL of an asset. */
    String stream(String asset) throws Exception {
        // A reply without url throws JSONException from getString, which is not reworded like the
        // errors inside call.
        return ((JSONObject) call("GET", "api/stream?asset=" + Uri.encode(asset))).getString("url");
    }

    private Object call(String method, String path) throws Exception {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    System.getProperty("pistoncup.kayo", "https://kayosports.com.au/") + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept", "application/json");
            String token = store.getString("token", ""), profile = store.getString("profile", "");
            // Headers are added only when set, so the device sign-in calls made before any token
            // exists go without Authorization.
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (!profile.isEmpty()) connection.setRequestProperty("X-Kayo-Profile", profile);
            try {
                // The status is read first, so error codes are handled here instead of surfacing
                // as IOException from getInputStream.
                int code = connection.getResponseCode();
                if (code == 401) {
                    // An expired token also wipes the stored profile, because both live in the
                    // same preferences.
                    store.edit().clear().apply();
                    throw new Exception("Kayo sign-in has expired. Connect Kayo again.");
                }
                if (code != 200) throw new Exception("Kayo is unavailable (HTTP " + code + "). Pull down to retry.");
                try (InputStream input = connection.getInputStream()) {
                    // nextValue returns whatever value the body holds, object or array, and each
                    // public method casts it to its endpoint's type.
                    return new JSONTokener(new String(input.readAllBytes(), StandardCharsets.UTF_8)).nextValue();
                }
            } finally { connection.disconnect(); }
        } catch (IOException error) {
            // Connect, timeout and read failures share one message; the status exceptions thrown
            // above are plain Exceptions and pass through unchanged.
            throw new Exception("Kayo could not be reached. Pull down to retry.", error);
        } catch (JSONException error) {
            throw new Exception("Kayo sent a reply Piston Cup could not read. Pull down to retry.", error);
        }
    }
}
