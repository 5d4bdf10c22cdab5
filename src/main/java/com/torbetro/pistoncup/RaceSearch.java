/*
 * Matches a video's JSON, using its Title and Start fields, to a season's races. normal() folds
 * text into lowercase ASCII words separated by single spaces, and has() tests whole-phrase
 * containment on such text. score() combines the season year, the exact race name, location
 * aliases and the gap between the video start and the session of the same kind into a ranking
 * number, where -1 means no match. resolve() picks the single highest score and refuses ties, and
 * matches() defers to it whenever the race lists its season's races.
 */
package com.torbetro.pistoncup;

import java.text.Normalizer;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class RaceSearch {
    static final Pattern MARKS = Pattern.compile("\\p{M}");
    static final Pattern NON_WORD = Pattern.compile("[^a-z0-9]+");
    static final Pattern YEAR = Pattern.compile("\\b(?:19|20)\\d{2}\\b");

    /**
     * NFD splits accented letters so their marks can be stripped, turning "É" into "e". Each run
     * of any other non-alphanumeric characters becomes one space. For example, "São Paulo 400!"
     * becomes "sao paulo 400". Null is treated as empty text.
     */
    static String normal(String text) {
        String folded = Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD);
        return NON_WORD.matcher(MARKS.matcher(folded).replaceAll("").toLowerCase(Locale.ROOT))
            .replaceAll(" ").trim();
    }

    /**
     * Space padding makes this whole-word: "las vegas" is found in "at las vegas motor", but
     * "vegas" is not found in "vegasx". An empty phrase never matches.
     */
    static boolean has(String text, String phrase) {
        return !phrase.isEmpty() && (" " + text + " ").contains(" " + phrase + " ");
    }

    /**
     * A 19xx or 20xx year in the title wins over the UTC year of Start; with neither, the caller's
     * fallback is returned.
     */
    static int year(JSONObject video, int fallback) {
        Matcher title = YEAR.matcher(video.optString("Title"));
        if (title.find()) return Integer.parseInt(title.group());
        Instant start = CupData.utc(video.optString("Start"));
        return start == null ? fallback : start.atZone(ZoneOffset.UTC).getYear();
    }

    /**
     * Returns '|'-separated phrases: the normalized short name first, extra nicknames for some
     * circuits next, and the normalized circuit last.
     */
    static String aliases(CupData.Race race) {
        String circuit = normal(race.circuit);
        StringBuilder output = new StringBuilder(normal(race.shortName()));
        if (circuit.contains("americas")) output.append("|cota|austin|americas");
        if (circuit.contains("world wide")) output.append("|gateway|st louis|illinois");
        if (circuit.contains("las vegas")) output.append("|vegas");
        if (circuit.contains("watkins")) output.append("|watkins glen");
        if (circuit.contains("homestead")) output.append("|homestead|miami");
        if (circuit.contains("bowman")) output.append("|bowman gray|clash");
        if (circuit.contains("charlotte")) output.append("|charlotte|roval");
        if (circuit.contains("san diego")) output.append("|san diego|coronado");
        output.append("|").append(circuit);
        return output.toString();
    }

    static boolean matchesLocation(JSONObject video, CupData.Race race) {
        String title = normal(video.optString("Title"));
        if (has(title, normal(race.name))) return true;
        for (String alias : aliases(race).split("\\|"))
            if (has(title, alias)) return true;
        return false;
    }

    /**
     * Wrong year gives -1, and the exact race name in the title gives 1,000,000,000. Otherwise the
     * title must match a location. With a start time, the nearest session of the same kind must
     * lie within 36 hours for a race and 18 otherwise; the score is then 100,000,000 minus the gap
     * in seconds. A video 2 hours from its session scores 99,992,800.
     */
    static long score(JSONObject video, CupData.Race race) {
        // Passing race.season as the fallback means a video with no year information never fails
        // this check.
        if (year(video, race.season) != race.season) return -1;
        String title = normal(video.optString("Title"));
        if (has(title, normal(race.name))) return 1_000_000_000L;
        if (!matchesLocation(video, race)) return -1;
        Instant start = CupData.utc(video.optString("Start"));
        if (start != null) {
            String kind = Coverage.session(video);
            long best = Long.MAX_VALUE;
            for (CupData.Session session : race.sessions) {
                if (session.key.equals(kind) && session.start != null)
                    best = Math.min(best, Math.abs(start.toEpochMilli() - session.start.toEpochMilli()));
            }
            long tolerance = kind.equals("Race") ? 36 * 3_600_000L : 18 * 3_600_000L;
            return best <= tolerance ? 100_000_000L - best / 1000 : -1;
        }
        // With no start time, only a track used once in the season is accepted, because the date
        // cannot tell repeat visits apart.
        return race.sameTrackCount == 1 ? 1 : -1;
    }

    /**
     * When the race knows its season, it must be the unique winner of resolve() over that season,
     * not merely score 0 or more.
     */
    static boolean matches(JSONObject video, CupData.Race race) {
        return race.seasonRaces.isEmpty()
            ? score(video, race) >= 0
            : resolve(video, race.seasonRaces) == race;
    }

    /**
     * best starts at -1, so negative scores never win. Equal top scores, such as two exact-name
     * hits, yield null, and a later higher score clears the tie.
     */
    static CupData.Race resolve(JSONObject video, List<CupData.Race> races) {
        CupData.Race winner = null;
        long best = -1;
        boolean tied = false;
        for (CupData.Race race : races) {
            long value = score(video, race);
            if (value > best) {
                best = value;
                winner = race;
                tied = false;
            } else if (value >= 0 && value == best) tied = true;
        }
        return tied ? null : winner;
    }

    /**
     * Returns a label for the first listed venue found as a whole phrase in the title, in list
     * order. For example, "Bristol night practice" gives "Bristol · Event not identified". With no
     * venue found, it returns empty text.
     */
    static String inferredWeekend(JSONObject video) {
        String title = normal(video.optString("Title"));
        String[] weekends = { "Daytona", "Talladega", "Martinsville", "Bristol", "Charlotte",
            "Darlington", "Atlanta", "EchoPark", "Las Vegas", "Phoenix", "Homestead",
            "Kansas", "Texas", "Dover", "Pocono", "Michigan", "Richmond", "Indianapolis",
            "Watkins Glen", "Sonoma", "New Hampshire", "Nashville", "Iowa", "Chicago",
            "San Diego", "Gateway", "Bowman Gray" };
        for (String weekend : weekends)
            if (has(title, normal(weekend))) return weekend + " · Event not identified";
        return "";
    }
}
