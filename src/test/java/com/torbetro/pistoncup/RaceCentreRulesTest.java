/*
 * Checks RaceCentre's static helpers on feed objects built with org.json, whose lenient parser
 * accepts the unquoted keys and single-quoted strings used here. Each call passes a time in epoch
 * milliseconds as the second argument.
 */
package com.torbetro.pistoncup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The race centre's rules: the scoring heading, a driver's gap and which feeds belong to a video. */
@RunWith(RobolectricTestRunner.class)
public class RaceCentreRulesTest {
    private static JSONObject json(String json) throws Exception { return new JSONObject(json); }

    @Test public void headingNamesSavedFinishedCurrentOrLatestScoring() throws Exception {
        // The feed's time_of_day_os in epoch milliseconds. The calls below pass a time 120,000 ms
        // either side of it, and then one 120,001 ms after it.
        long scored = Instant.parse("2026-11-08T21:42:10Z").toEpochMilli();
        String feed = "time_of_day_os:'2026-11-08T21:42:10Z'";
        // _cached takes precedence even over a finished flag_state of 9.
        assertEquals("SAVED SCORING", RaceCentre.heading(json("{_cached:true,flag_state:9," + feed + "}"), scored));
        assertEquals("FINISHED · LATEST SCORING", RaceCentre.heading(json("{flag_state:9," + feed + "}"), scored));
        for (long offset : new long[] {-120_000, 120_000})
            assertEquals("CUP SCORING", RaceCentre.heading(json("{flag_state:1," + feed + "}"), scored + offset));
        assertEquals("LATEST PUBLISHED SCORING", RaceCentre.heading(json("{" + feed + "}"), scored + 120_001));
        // A time_of_day_os that is not a timestamp still yields the latest-published heading.
        assertEquals("LATEST PUBLISHED SCORING", RaceCentre.heading(json("{time_of_day_os:'later'}"), scored));
    }

    @Test public void gapShowsLeaderLapsDownSecondsOrADashAndBelongsTakesOnlyCupAndTheVideosRace() throws Exception {
        // The German locale writes decimals with a comma, so the seconds asserted below check that
        // a point is kept regardless of the default locale.
        Locale.setDefault(Locale.GERMANY);
        assertEquals("LEADER", RaceCentre.gap(json("{running_position:1,delta:0}")));
        assertEquals("2L", RaceCentre.gap(json("{running_position:9,delta:-2}")));
        // 0.4567 is rounded to three places, giving +0.457s.
        assertEquals("+0.457s", RaceCentre.gap(json("{running_position:2,delta:0.4567}")));
        // With no delta at all the result is a dash, not LEADER or 0L.
        assertEquals("—", RaceCentre.gap(json("{running_position:3}")));

        JSONObject cup = json("{series_id:1,race_id:5605}");
        assertTrue(RaceCentre.belongs(cup, 5605));
        // Race 0 accepts any race of series 1. A series other than 1 is refused even with race 0.
        assertTrue(RaceCentre.belongs(cup, 0));
        assertFalse(RaceCentre.belongs(cup, 5602));
        assertFalse(RaceCentre.belongs(json("{series_id:2,race_id:5605}"), 0));
    }
}
