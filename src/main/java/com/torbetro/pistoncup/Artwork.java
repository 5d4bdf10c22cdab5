/*
 * Picks an image address from a tile's JSON and fills an ImageView with it without blocking the UI
 * thread. Downloads run on a shared pool of two daemon threads. The outcome is posted back to the
 * main looper, where the bitmap is set and loaded runs, or failed runs.
 */
package com.torbetro.pistoncup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class Artwork {
    /**
     * Two threads named artwork; further loads wait in the pool's queue until one is free.
     */
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "artwork"); thread.setDaemon(true); return thread; });

    /** First non-empty of Image, BackgroundImage and LandscapeImage; "" when none. */
    static String url(JSONObject tile) {
        // Keys are tried in this order, so Image wins whenever it is non-empty.
        for (String key : new String[]{"Image", "BackgroundImage", "LandscapeImage"})
            if (!tile.optString(key).isEmpty()) return tile.optString(key);
        return "";
    }

    /** Downloads and decodes off the main thread; the bitmap and either callback run on main. */
    static void load(ImageView view, String url, Runnable loaded, Runnable failed) {
        Handler main = new Handler(Looper.getMainLooper());
        // An empty url still reports failure through a post, so callers see the same asynchronous
        // timing as a failed download.
        if (url.isEmpty()) { main.post(failed); return; }
        LOADER.execute(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
                // decodeStream returns null for data it cannot decode, which is then handled like
                // a network error.
                try (InputStream input = connection.getInputStream()) { bitmap = BitmapFactory.decodeStream(input); }
                finally { connection.disconnect(); }
            } catch (Exception ignored) {}
            // Copied to a final local so the posted lambda can capture the result.
            Bitmap result = bitmap;
            main.post(() -> { if (result == null) failed.run(); else { view.setImageBitmap(result); loaded.run(); } });
        });
    }
}
