package com.torbetro.pistoncup;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class CupScope {
    private static final Pattern CUP = Pattern.compile(
            "\\b(?:nascar|cup[ -]series)\\b", Pattern.CASE_INSENSITIVE);

    // Series the app must not confuse with NASCAR Cup. Any match vetoes the text it was found in.
    private static final Pattern OTHER = Pattern.compile(
            "\\b(?:formula[ -]?(?:1|one|2|3|e)|f1|f2|f3|motogp|moto[23]|indycar|supercars|bathurst|" +
            "chaz mostert|sepang|valentino rossi|marc marquez|v8s?|arca|craftsman|trucks?|truck series|xfinity(?! 500\\b)|o reilly|oreilly|euroseries|mexico series|canada series|nascar modified|modified tour|nascar pinty|" +
            "wec|superbike|football|rugby|soccer|cricket|tennis|basketball|nfl|nrl|afl)\\b",
            Pattern.CASE_INSENSITIVE);

    static boolean trustedRail(String title, boolean cupPage) {
        String n = RaceSearch.normal(title);
        if (OTHER.matcher(n).find()) return false;
        // The veto runs before the Cup check. A generic heading like "Replays" passes only on a
        // Cup page and only if the whole normalized title is exactly one of these words.
        return isCup(title) || (cupPage && n.matches("(?:full replays?|replays?|sessions?|kayo minis?|minis?|highlights?|practice|qualifying|race|latest sessions|live and upcoming)"));
    }

    /**
     * Null counts as empty text and never matches.
     */
    static boolean isCup(String s) { return CUP.matcher(s == null ? "" : s).find(); }

    static boolean allowed(JSONObject item, boolean trustedCupManifest) {
        String title = item.optString("Title");
        // Category metadata together with subtitles and description.
        String category = category(item) + ' ' + item.optString("Subtitle") + ' ' +
                item.optString("SubTitle") + ' ' + item.optString("Description");
        // A navigation tile leading to a Sport page must name Cup itself; a trusted manifest does
        // not admit it.
        if (item.optString("Type").equalsIgnoreCase("Navigation") &&
                CatalogueTile.pageType(item.optString("NavParams")).equals("Sport") &&
                !isCup(title) && !isCup(category)) return false;
        // Any listed competition in the tile metadata that is not NASCAR Cup rejects the tile even
        // when the heading looks like a Cup title.
        if (OTHER.matcher(RaceSearch.normal(category)).find()) return false;
        // A title naming another listed competition rejects the tile as well.
        if (OTHER.matcher(RaceSearch.normal(title)).find()) return false;
        // After the vetoes, a trusted Cup manifest admits non-navigation items even when nothing
        // in them names Cup.
        return isCup(title) || isCup(category) ||
                (trustedCupManifest && !"Navigation".equalsIgnoreCase(item.optString("Type")));
    }

    private static String category(JSONObject item) {
        StringBuilder out = new StringBuilder();
        for (String key : new String[]{"Sport", "Competition", "Tournament", "Series"}) {
            JSONObject x = item.optJSONObject(key);
            // A plain string under the key is used only when the value is not an object, so one
            // value is never appended twice.
            if (x == null && item.opt(key) instanceof String) out.append(' ').append(item.optString(key));
            if (x != null) out.append(' ').append(x.optString("Title")).append(' ').append(x.optString("Name"));
            String flat = item.optString(key + "Name");
            if (!flat.isEmpty()) out.append(' ').append(flat);
        }
        return out.toString();
    }

    static JSONArray liveChannels(JSONArray channels) {
        JSONArray out = new JSONArray();
        if (channels == null) return out;
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            if (channel == null) continue;
            // Re-evaluate the currently resolved programme against the same NASCAR Cup-only boundary.
            if (channelIsCup(channel) && !channel.optString("AssetId").isEmpty()) out.put(channel);
        }
        return out;
    }

    /** The programme broadcast on a linear channel at the device's current time. */
    static JSONObject programme(JSONObject channel) {
        JSONObject schedule = channel.optJSONObject("LinearSchedule");
        if (schedule == null) return null;
        long now = System.currentTimeMillis();
        JSONObject current = schedule.optJSONObject("Now");
        if (current != null) {
            long finish = TelemetryApi.millis(current.optString("End"));
            long start = TelemetryApi.millis(current.optString("Start"));
            // A missing or unparsed time (millis of 0) counts as an open bound, so a "Now" entry
            // without times is still taken as current.
            if ((start == 0 || start <= now) && (finish == 0 || finish > now)) return current;
        }
        ListHolder candidates = new ListHolder();
        candidates.add(schedule.optJSONObject("Next"));
        JSONArray later = schedule.optJSONArray("Later");
        if (later != null) for (int i = 0; i < later.length(); i++) candidates.add(later.optJSONObject(i));
        for (JSONObject programme : candidates.items) {
            long start = TelemetryApi.millis(programme.optString("Start"));
            long finish = TelemetryApi.millis(programme.optString("End"));
            // Unlike "Now", a Next or Later entry must carry both times and cover the current
            // instant; the first such entry in list order wins.
            if (start > 0 && finish > 0 && start <= now && finish > now) return programme;
        }
        return null;
    }

    /** A linear row is a NASCAR Cup candidate only if its current programme is Cup and no other listed series. */
    static boolean channelIsCup(JSONObject channel) {
        JSONObject programme = programme(channel);
        if (programme == null) return false;
        try {
            // The programme title and its structural metadata decide, not the channel name.
            String programmeTitle = programme.optString("Title") + ' ' + programme.optString("EpisodeTitle");
            String metadata = category(programme);
            JSONArray genres = programme.optJSONArray("Genre");
            if (genres != null) {
                for (int i = 0; i < genres.length(); i++) {
                    JSONObject genre = genres.optJSONObject(i);
                    if (genre != null) metadata += ' ' + genre.optString("name");
                }
            }
            // The veto reads the normalized title and metadata but not the description, which can
            // only confirm Cup.
            if (OTHER.matcher(RaceSearch.normal(programmeTitle + ' ' + metadata)).find()) return false;
            return isCup(programmeTitle + ' ' + metadata) || isCup(programme.optString("Description"));
        } catch (Exception ignored) { return false; }
    }

    private static final class ListHolder {
        final List<JSONObject> items = new ArrayList<>();
        /**
         * Null entries are dropped here, so the scan over the items needs no null check.
         */
        void add(JSONObject o) { if (o != null) items.add(o); }
    }
}
