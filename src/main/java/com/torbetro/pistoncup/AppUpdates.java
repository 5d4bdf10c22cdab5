/*
 * Checks a release manifest named by a system property against the installed versionName and
 * reports the outcome on the given button. check runs on the calling thread and starts a worker
 * that calls fetch. It then hands every view change back through a main-looper Handler, where
 * compare decides between an up-to-date message and a Sheet offering the download.
 */
package com.torbetro.pistoncup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Checks the release manifest {"version", "url"} at the pistoncup.updates URL against the installed
 * versionName. The request runs off the main thread; the answer shows on the button or in a Sheet.
 */
final class AppUpdates {
    static void check(Activity activity, TextView button) {
        String manifest = System.getProperty("pistoncup.updates", "");
        // An unset or empty property ends the check here with the button still enabled, so a later
        // tap can try again once the property is set.
        if (manifest.isEmpty()) { button.setText("Updates can’t be checked · no release feed is set"); return; }
        // A disabled view gets no clicks, so a second check cannot start while this one is
        // pending; every posted outcome below re-enables it.
        button.setEnabled(false);
        button.setText("Checking for updates…");
        // The Handler is bound to the main looper, so code posted from the worker runs on the UI
        // thread where views may be touched.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                JSONObject release = fetch(manifest);
                // getString throws when either key is absent, which lands in the catch below as a
                // failed check.
                String version = release.getString("version"), url = release.getString("url");
                String installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                main.post(() -> {
                    // The activity may have closed while the request ran; its views are then left
                    // untouched.
                    if (activity.isDestroyed()) return;
                    button.setEnabled(true);
                    // An equal or older manifest version counts as current: 0.1.9 against an
                    // installed 0.1.9 gives 0.
                    if (compare(version, installed) <= 0) { button.setText("Piston Cup is up to date · " + installed); return; }
                    button.setText("Version " + version + " is available");
                    new Sheet.Builder(activity).setTitle("Piston Cup " + version)
                        .setMessage("A newer version is ready to download. You have " + installed + ".")
                        .setPositiveButton("Download", (dialog, which) -> {
                            // ACTION_VIEW hands the url to whichever app handles it; with none
                            // available the failure is shown on the button instead.
                            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                            catch (ActivityNotFoundException e) { button.setText("No app is available to open the download"); }
                        })
                        .setNegativeButton("Later", null).show();
                });
            } catch (Exception e) {
                // Network, HTTP status, JSON and package lookup failures all end here with a retry
                // message.
                main.post(() -> { button.setEnabled(true); button.setText("Update check failed · tap to try again"); });
            }
        }).start();
    }

    private static JSONObject fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Both timeouts are in milliseconds; expiry throws out of fetch into check's catch.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        // For error HTTP statuses getInputStream throws an IOException, so only a successful body
        // reaches the JSON parser.
        try (InputStream input = connection.getInputStream()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /** Compares dotted versions part by part as numbers, so 0.1.10 is newer than 0.1.9. */
    private static int compare(String a, String b) {
        String[] left = a.split("\\."), right = b.split("\\.");
        // Loops to the longer list and treats a missing part as 0, so 1.2 against 1.2.0 compares
        // 1, 2, 0 with 1, 2, 0 and returns 0.
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int x = i < left.length ? Integer.parseInt(left[i]) : 0;
            int y = i < right.length ? Integer.parseInt(right[i]) : 0;
            // The first differing part decides: 2.0 against 1.9.9 stops at 2 versus 1 and returns
            // a positive value.
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }
}
