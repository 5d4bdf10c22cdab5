/*
 * Reads one catalogue tile's JSON into a kind, a live flag, a title and the ids used to open it.
 * Absent fields read as empty strings or false through the opt getters. key gives one identifier
 * for either a video or a folder, and pageType pulls a single parameter from a folder's query
 * string.
 */
package com.torbetro.pistoncup;

import org.json.JSONObject;

/** One Kayo catalogue tile, read from its JSON fields. */
final class CatalogueTile {
    enum Kind { VIDEO, FOLDER, UPCOMING, UNAVAILABLE }

    final Kind kind;
    final boolean live;
    final String title, assetId, navParams;

    CatalogueTile(JSONObject json) {
        title = json.optString("Title");
        assetId = json.optString("AssetId");
        navParams = json.optString("NavParams");
        String type = json.optString("Type");
        live = json.optBoolean("IsLive") || json.optBoolean("IsLinear") || type.equalsIgnoreCase("Live");
        // NavParams make a folder when there is no asset id, or when the Type is Navigation even
        // with one.
        boolean folder = !navParams.isEmpty() && (assetId.isEmpty() || type.equalsIgnoreCase("Navigation"));
        // Checked in order: folder, then no asset, then a non-live tile whose Start lies in the
        // future; an empty or unparsed Start gives 0 and so counts as a video.
        kind = folder ? Kind.FOLDER : assetId.isEmpty() ? Kind.UNAVAILABLE
                : !live && TelemetryApi.millis(json.optString("Start")) > System.currentTimeMillis() ? Kind.UPCOMING
                : Kind.VIDEO;
    }

    /**
     * Videos are keyed by asset id, folders by their nav params.
     */
    String key() { return assetId.isEmpty() ? navParams : assetId; }

    /** The pageType value of a query string such as "pageType=Sport&id=nascar"; "" if none. */
    static String pageType(String navParams) {
        // A null query reads as empty, and the first pageType pair wins.
        for (String pair : (navParams == null ? "" : navParams).split("&"))
            if (pair.startsWith("pageType=")) return pair.substring("pageType=".length());
        return "";
    }
}
