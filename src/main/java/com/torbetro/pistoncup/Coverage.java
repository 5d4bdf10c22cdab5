/*
 * Sorts catalogue video items, given as JSON objects, into display labels: format, session, page
 * section, commentary type and a duration label. It also ranks session kinds and lists the results
 * kinds a race offers. Each text test runs on the output of RaceSearch.normal. The checks feed
 * into each other. format uses isExtra, isFeed, railFormat and groupable. groupable uses session,
 * which itself uses isExtra and isFeed. section then builds on format and groupable. The order of
 * the if-checks inside each method decides which label wins when an item matches more than one.
 */
package com.torbetro.pistoncup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class Coverage {
    private static String fields(JSONObject item) {
        StringBuilder text = new StringBuilder();
        // Missing fields add only a space, because optString gives an empty string for them, so
        // every keyword test below runs on whatever these fields hold.
        String[] names = {"Title", "Type", "Label", "ContentType", "VideoType", "SubType", "Format", "Edition", "Tags", "Labels"};
        for (String name : names) text.append(' ').append(item.optString(name));
        return RaceSearch.normal(text.toString());
    }

    static String railFormat(String rail) {
        String text = RaceSearch.normal(rail);
        // A mini word only counts when the rail does not also name replays or highlights. For
        // example, "condensed replays" is not a Kayo Mini, and since it has no highlight word it
        // falls through to "".
        if (text.matches(".*\\b(mini|minis|condensed)\\b.*") && !text.matches(".*\\b(replays?|highlights?)\\b.*")) {
            return "Kayo Mini";
        }
        return text.matches(".*\\b(highlights?|clips|bites|shorts)\\b.*") ? "Highlights" : "";
    }

    static boolean isExtra(JSONObject item) {
        String title = RaceSearch.normal(item.optString("Title"));
        return title.matches(".*\\b(guide|walk|notebook|interview|reaction|press|conference|preview|review|show|analysis|wrap|documentary|documentaries|feature)\\b.*");
    }

    static boolean isFeed(JSONObject item) {
        String title = RaceSearch.normal(item.optString("Title"));
        return title.matches(".*\\b(driver tracker|live timing|onboard|on board|in car|cockpit|battle channel|pit lane)\\b.*");
    }

    static String feedName(JSONObject item) {
        String text = RaceSearch.normal(item.optString("Title"));
        // The first match wins: tracker, then timing, then pit lane, then any other feed as an
        // in-car camera. For a non-feed, anything over ten minutes is a Feature, so a 25-minute
        // interview reads "Feature" and an 8-minute one reads "Clip".
        return text.contains("tracker") ? "Driver tracker" : text.contains("timing") ? "Live timing" : text.contains("pit lane") ? "Pit lane" : isFeed(item) ? "In-car camera" : durationMillis(item) > 10 * 60000 ? "Feature" : "Clip";
    }

    static String format(JSONObject item) {
        String text = fields(item);
        String title = RaceSearch.normal(item.optString("Title"));
        CatalogueTile tile = new CatalogueTile(item);
        // Extras and feeds are checked before any format keyword, so a title such as "interview
        // highlights" gets a feed name rather than "Highlights".
        if (isExtra(item)) return feedName(item);
        if (isFeed(item)) return tile.live ? "Live · " + feedName(item) : feedName(item);
        if (text.matches(".*\\b(mini|minis|condensed)\\b.*") || railFormat(item.optString("_PaddockRail")).equals("Kayo Mini")) return "Kayo Mini";
        if (text.matches(".*\\b(highlights?|clips?|bites?)\\b.*") || railFormat(item.optString("_PaddockRail")).equals("Highlights")) {
            // An item tagged as highlights still becomes a Kayo Mini when its title lacks the
            // word, it is groupable and it runs between 0 and 45 minutes. For example, tags
            // "clips" on a 20-minute "Daytona 500" item give a Kayo Mini.
            return title.matches(".*\\b(highlights?|clips?|bites?)\\b.*") || !groupable(item) || durationMillis(item) <= 0 || durationMillis(item) > 45 * 60000 ? "Highlights" : "Kayo Mini";
        }
        if (tile.kind == CatalogueTile.Kind.UPCOMING) return "Upcoming";
        if (tile.live) return "Live";
        // A full replay must be groupable and also do one of three things: say "full replay", have
        // Type CatchUp or Replay in any case, or run over 45 minutes.
        if (groupable(item) && (text.contains("full replay") || item.optString("Type").matches("(?i)CatchUp|Replay") || durationMillis(item) > 45 * 60000)) return "Full replay";
        return "Video";
    }

    /**
     * Qualifying and practice are tested before the race words, so "Daytona 500 qualifying" is
     * Qualifying, not Race. Feeds with no other session word count as Race.
     */
    static String session(JSONObject item) {
        String text = RaceSearch.normal(item.optString("Title"));
        if (isExtra(item)) return "More from the weekend";
        if (text.contains("qualif") || text.contains("pole")) return "Qualifying";
        if (text.contains("practice")) return "Practice";
        if (text.contains("duel")) return "Duel";
        if (text.contains("heat")) return "Heat race";
        if (text.matches(".*\\b(race|500|400|600|350|300|250|clash|all star|cup series)\\b.*") || isFeed(item) || text.contains("nascar")) return "Race";
        return "More from the weekend";
    }

    static boolean groupable(JSONObject item) {
        return !isExtra(item) && !session(item).equals("More from the weekend");
    }

    static String section(JSONObject item) {
        String format = format(item);
        // Non-groupable items go to Extras whatever their format. Of the rest, Kayo Mini and
        // Highlights go to Short cuts and every other format goes to Sessions.
        return isExtra(item) || !groupable(item) ? "Extras" : format.equals("Kayo Mini") || format.equals("Highlights") ? "Short cuts" : "Sessions";
    }

    static long durationMillis(JSONObject item) {
        // A missing duration reads as 0, and a negative one is clamped to 0.
        return Math.max(0, item.optLong("DurationInMillis"));
    }

    static String durationLabel(JSONObject item) {
        long minutes = durationMillis(item) / 60000;
        if (minutes <= 0) return "";
        // For example, 95 minutes gives "1h 35m". Anything under one whole minute gives "".
        return (minutes < 60 ? minutes + "m" : (minutes / 60) + "h " + (minutes % 60) + "m");
    }

    static String commentary(JSONObject item) {
        String text = fields(item);
        return text.contains("alternative") || text.contains("alternate") ? "Alternative" : "Standard";
    }

    static String option(JSONObject item) {
        return format(item) + " · " + commentary(item) + " coverage";
    }

    static int order(String kind) {
        // This is a sort rank: Race comes first, and any unknown kind ranks last at 5.
        return kind.equals("Race") ? 0 : kind.equals("Duel") ? 1 : kind.equals("Heat race") ? 2 : kind.equals("Qualifying") ? 3 : kind.equals("Practice") ? 4 : 5;
    }

    static List<String> resultsKinds(CupData.Race race) {
        List<String> kinds = new ArrayList<>();
        // Race is always offered. Qualifying and Practice are added at most once each, and only
        // when the race has a session with that key. The break stops the scan at the first match.
        kinds.add("Race");
        for (String kind : new String[]{"Qualifying", "Practice"}) {
            for (CupData.Session session : race.sessions) {
                if (session.key.equals(kind)) {
                    kinds.add(kind);
                    break;
                }
            }
        }
        return kinds;
    }

}
