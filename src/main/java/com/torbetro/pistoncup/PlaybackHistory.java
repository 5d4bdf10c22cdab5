package com.torbetro.pistoncup;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * What was watched, in its own preferences: per asset its tile, title, live and linear flags,
 * position and duration; and the current asset behind the Continue watching card.
 */
final class PlaybackHistory {
    private final SharedPreferences store;

    PlaybackHistory(Context context) { store = context.getSharedPreferences("playback", Context.MODE_PRIVATE); }

    /** Makes asset the current one and shows its card again. */
    void opened(String asset) { store.edit().putString("asset", asset).putBoolean("dismissed", false).apply(); }

    void rememberTile(String asset, JSONObject tile) { store.edit().putString("tile:" + asset, tile.toString()).apply(); }

    JSONObject tile(String asset) {
        try { String raw = store.getString("tile:" + asset, null); return raw == null ? null : new JSONObject(raw); }
        catch (Exception e) { return null; }
    }

    void record(String asset, String title, boolean live, boolean linear, long position, long duration) {
        store.edit().putString("title:" + asset, title).putBoolean("live:" + asset, live)
                .putBoolean("linear:" + asset, linear).putLong("position:" + asset, position)
                .putLong("duration:" + asset, duration).apply();
    }

    String asset() { return store.getString("asset", ""); }

    String title() { return store.getString("title:" + asset(), ""); }

    boolean live() { return store.getBoolean("live:" + asset(), false); }

    boolean linear() { return store.getBoolean("linear:" + asset(), false); }

    /** The saved position of asset in ms, 0 when none. */
    long position(String asset) { return store.getLong("position:" + asset, 0); }

    long lastPosition() { return position(asset()); }

    /** The current asset was watched to its end. */
    boolean complete() {
        long duration = store.getLong("duration:" + asset(), 0);
        return duration > 0 && lastPosition() >= duration;
    }

    boolean dismissed() { return store.getBoolean("dismissed", false); }

    /** Hides the card until another video is opened. */
    void dismiss() { store.edit().putBoolean("dismissed", true).apply(); }

    /** Forgets every position, tile and the card. */
    void clear() { store.edit().clear().apply(); }
}
