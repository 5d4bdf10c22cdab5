/*
 * Checks the season data rules with small inline JSON fixtures, and the repository with a stub
 * server reached through system properties. races builds a list from a feed that mixes another
 * series and out-of-order Cup races, and most tests start from it. The repository test redirects
 * the NASCAR base property and backdates saved files. The After method restores the property so
 * later tests are unaffected.
 */
package com.torbetro.pistoncup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the season screens rest on: CupData, Coverage, RaceSearch, Spoilers and CupRepository. */
@RunWith(RobolectricTestRunner.class)
public class CupRulesTest {
    /**
     * Unquoted keys and single quotes are accepted by org.json's lenient parser. Spring 400 lists
     * two race entries and a qualifying and a practice out of time order; Finale has a start
     * ending in Z and a winner.
     */
    private static List<CupData.Race> races() throws Exception {
        return CupData.races(new JSONArray("["
            + "{series_id:2,race_season:2026,race_id:9,race_name:'Other 300',track_id:7,race_date:'2026-03-01T20:00:00'},"
            + "{series_id:1,race_season:2026,race_id:2,race_name:'Spring 400',track_id:7,track_name:'Daytona International Speedway',race_date:'2026-04-01T19:00:00',"
            + " schedule:[{run_type:3,start_time_utc:'2026-04-01T19:00:00'},{run_type:3,start_time_utc:'2026-04-02T18:00:00'},"
            + "  {run_type:2,event_name:'Qualifying Final round',start_time_utc:'2026-03-31T18:00:00'},{run_type:1,start_time_utc:'2026-03-31T16:00:00'}]},"
            + "{series_id:1,race_season:2026,race_id:1,race_name:'Opener',track_id:7,track_name:'Daytona International Speedway',race_date:'2026-02-15T14:30:00'},"
            + "{series_id:1,race_season:2026,race_id:3,race_name:'Finale',track_id:9,track_name:'Phoenix Raceway',race_date:'2026-11-08T15:00:00',winner_driver_id:5,"
            + " schedule:[{run_type:3,start_time_utc:'2026-11-08T20:00:00Z'}]}]"));
    }

    @Test public void racesKeepCupInDateOrderWithTheirSessionsAndStarts() throws Exception {
        List<CupData.Race> races = races();
        // Only series 1 remains, sorted by date, so the ids read 1, 2, 3 although the feed lists
        // 9, 2, 1, 3.
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(races.get(0).id, races.get(1).id, races.get(2).id));
        // The round follows the sorted position, so Finale is round 3.
        assertEquals(3, races.get(2).round);
        // Opener and Spring 400 share track 7; Finale is alone at track 9, hence 1 below.
        assertEquals(2, races.get(0).sameTrackCount);
        assertEquals(1, races.get(2).sameTrackCount);
        assertEquals("Daytona", races.get(0).shortName());
        // No race entry: the race date is read as New York time.
        assertEquals(Instant.parse("2026-02-15T19:30:00Z"), races.get(0).race.start);
        // The latest race entry wins, and sessions run in time order.
        CupData.Race spring = races.get(1);
        // A start_time_utc without a zone is read as UTC, unlike race_date.
        assertEquals(Instant.parse("2026-04-02T18:00:00Z"), spring.race.start);
        // Practice comes first although listed last, because sessions are ordered by time.
        assertEquals("Practice", spring.sessions.get(0).name);
        // An event name adds its round after the kind, while key keeps only the kind.
        assertEquals("Qualifying · Final round", spring.sessions.get(1).name);
        assertEquals("Qualifying", spring.sessions.get(1).key);
        // Finale counts as complete one hour after its start.
        assertTrue(races.get(2).completed(Instant.parse("2026-11-08T21:00:00Z")));
        // One hour after Spring 400's start it is still running; nine hours after, it is complete.
        assertFalse(spring.completed(Instant.parse("2026-04-02T19:00:00Z")));
        assertTrue(spring.completed(Instant.parse("2026-04-03T03:00:00Z")));
    }

    @Test public void theSeasonFeaturesTheNextRaceAndCoversTheLastTwoDays() throws Exception {
        CupData.Season season = new CupData.Season();
        season.races = races();
        // Two hours after Spring 400's start it is still the featured race.
        assertSame(season.races.get(1), season.featured(Instant.parse("2026-04-02T20:00:00Z")));
        // Nine hours after that start, featuring moves on to Finale while coverageWeekend still
        // returns Spring 400.
        assertSame(season.races.get(2), season.featured(Instant.parse("2026-04-03T03:00:00Z")));
        assertSame(season.races.get(1), season.coverageWeekend(Instant.parse("2026-04-03T03:00:00Z")));
        // Past the last race, the featured race stays Finale rather than becoming null.
        assertSame(season.races.get(2), season.featured(Instant.parse("2027-01-01T00:00:00Z")));
    }

    @Test public void resultsTakeTheCupRaceAndTheLatestRunOfEachKindInPositionOrder() throws Exception {
        CupData.Race race = races().get(1);
        // A series 2 race shares race_id 2, and two qualifying runs on different days sit beside
        // one practice run.
        JSONObject feed = new JSONObject("{weekend_race:["
            + "{series_id:2,race_id:2,results:[{finishing_position:1,driver_fullname:'Other Driver'}]},"
            + "{series_id:1,race_id:2,results:[{finishing_position:2,driver_fullname:'Bo Second'},{finishing_position:1,driver_fullname:'Al First',car_make:'Ford',points_earned:40}]}],"
            + "weekend_runs:[{race_id:2,run_type:2,run_date_utc:'2026-03-31T18:00:00',results:[{finishing_position:1,driver_fullname:'Late Pole'}]},"
            + "{race_id:2,run_type:2,run_date_utc:'2026-03-30T18:00:00',results:[{finishing_position:1,driver_fullname:'Early Pole'}]},"
            + "{race_id:2,run_type:1,run_date_utc:'2026-03-29T18:00:00',results:[{finishing_position:1,driver_fullname:'Fast Practice'}]}]}");
        // Only the series 1 race counts, and its two rows come back in finishing order though
        // listed second first.
        JSONArray rows = CupData.results(feed, race, "Race");
        assertEquals(2, rows.length());
        // Rows are reshaped: the full name yields givenName and the car make becomes a lowercase
        // constructorId.
        assertEquals("Al", rows.getJSONObject(0).getJSONObject("Driver").getString("givenName"));
        assertEquals("ford", rows.getJSONObject(0).getJSONObject("Constructor").getString("constructorId"));
        // Of the two qualifying runs, the later run_date_utc wins.
        assertEquals("Late", CupData.results(feed, race, "Qualifying").getJSONObject(0).getJSONObject("Driver").getString("givenName"));
        assertEquals("Fast", CupData.results(feed, race, "Practice").getJSONObject(0).getJSONObject("Driver").getString("givenName"));
        // Opener has no entry in the feed, so the result is an empty array.
        assertEquals(0, CupData.results(feed, races().get(0), "Race").length());
    }

    @Test public void coverageSortsTilesIntoFormatsSessionsAndSections() throws Exception {
        // 12600000 ms is 3.5 hours, rendered below as 3h 30m.
        JSONObject replay = new JSONObject("{Title:'NASCAR Cup Series Phoenix Full Replay',Type:'CatchUp',AssetId:'a',DurationInMillis:12600000}");
        assertEquals("Full replay", Coverage.format(replay));
        assertEquals("Race", Coverage.session(replay));
        assertEquals("Sessions", Coverage.section(replay));
        assertEquals("3h 30m", Coverage.durationLabel(replay));
        // The _PaddockRail value makes this a short cut, while the title's Pole Qualifying sets
        // the session.
        JSONObject mini = new JSONObject("{Title:'NASCAR Cup Phoenix Pole Qualifying',AssetId:'b',DurationInMillis:900000,_PaddockRail:'Kayo Minis 12'}");
        assertEquals("Kayo Mini", Coverage.format(mini));
        assertEquals("Qualifying", Coverage.session(mini));
        assertEquals("Short cuts", Coverage.section(mini));
        // Although the rail title also mentions Minis, it maps to Highlights.
        assertEquals("Highlights", Coverage.railFormat("Minis & Highlights"));
        JSONObject show = new JSONObject("{Title:'NASCAR Cup Phoenix Preview Show',AssetId:'c',DurationInMillis:1800000}");
        assertEquals("Feature", Coverage.format(show));
        assertEquals("Extras", Coverage.section(show));
        // The commentary comes from Label, not from the title.
        assertEquals("Alternative", Coverage.commentary(new JSONObject("{Title:'NASCAR Cup Race',Label:'Alternate commentary'}")));
        assertEquals("Upcoming", Coverage.format(new JSONObject("{Title:'NASCAR Cup Race',AssetId:'d',Start:'2099-01-01T00:00:00Z'}")));
        // Opener has no schedule, so only Race results are offered; Spring 400 adds Qualifying and
        // Practice.
        assertEquals(Arrays.asList("Race"), Coverage.resultsKinds(races().get(0)));
        assertEquals(Arrays.asList("Race", "Qualifying", "Practice"), Coverage.resultsKinds(races().get(1)));
    }

    @Test public void raceSearchFoldsTextAndResolvesAVideoToOneRace() throws Exception {
        // Normalising removes accents and punctuation and lowercases the rest.
        assertEquals("sao paulo 500", RaceSearch.normal("São Paulo 500!"));
        assertTrue(RaceSearch.has("las vegas 400", "vegas"));
        // Matches are whole words, so vegas inside vegasx does not count, and an empty needle
        // never matches.
        assertFalse(RaceSearch.has("vegasx 400", "vegas"));
        assertFalse(RaceSearch.has("vegas", ""));
        // A year in the title beats the year of Start; without one, the Start year is used.
        assertEquals(2024, RaceSearch.year(new JSONObject("{Title:'2024 Daytona',Start:'2026-04-02T18:00:00Z'}"), 1));
        assertEquals(2026, RaceSearch.year(new JSONObject("{Title:'Daytona',Start:'2026-04-02T18:00:00Z'}"), 1));
        List<CupData.Race> races = races();
        // A race name in the title is enough to resolve it.
        assertSame(races.get(1), RaceSearch.resolve(new JSONObject("{Title:'NASCAR Cup Spring 400'}"), races));
        // Two races at one track: the start time decides, and without one neither claims it.
        assertSame(races.get(1), RaceSearch.resolve(new JSONObject("{Title:'NASCAR Cup Daytona Race',Start:'2026-04-02T20:00:00Z'}"), races));
        assertNull(RaceSearch.resolve(new JSONObject("{Title:'NASCAR Cup Daytona Race'}"), races));
        // Phoenix is the track of only one race, so the track name alone resolves it.
        assertSame(races.get(2), RaceSearch.resolve(new JSONObject("{Title:'NASCAR Cup Phoenix Race'}"), races));
        // A title naming two races resolves to neither.
        assertNull(RaceSearch.resolve(new JSONObject("{Title:'Opener and Spring 400'}"), races));
        // A year other than the season's rules the title out even though the track is known.
        assertNull(RaceSearch.resolve(new JSONObject("{Title:'2025 Phoenix Race'}"), races));
        assertTrue(RaceSearch.matches(new JSONObject("{Title:'NASCAR Cup Phoenix Race'}"), races.get(2)));
        // A track with no race in the list still yields a weekend label.
        assertEquals("Watkins Glen · Event not identified", RaceSearch.inferredWeekend(new JSONObject("{Title:'Cup at Watkins Glen'}")));
    }

    @Test public void spoilerProtectionHidesResultWordsBehindNeutralTitles() {
        // Titles carrying results become a neutral label chosen by the session word: qualifying,
        // race, practice, otherwise Video.
        assertEquals("Cup Series · Qualifying", Spoilers.title("Race qualifying: pole for Harmon", true));
        assertEquals("Cup Series · Race coverage", Spoilers.title("Phoenix Race: Harmon wins", true));
        assertEquals("Cup Series · Practice", Spoilers.title("P1 in practice", true));
        assertEquals("Cup Series · Video", Spoilers.title("Harmon crashes", true));
        // A title without result words is kept as it is.
        assertEquals("Phoenix Race Replay", Spoilers.title("Phoenix Race Replay", true));
        assertEquals("Phoenix Race: Harmon wins", Spoilers.title("Phoenix Race: Harmon wins", false));
    }

    /**
     * Runs after each test, since the repository test points the NASCAR property at a missing
     * path.
     */
    @After public void pointBackAtTheStub() throws Exception {
        System.setProperty("pistoncup.nascar", Stub.start().base() + "nascar/");
    }

    @Test public void theRepositoryCachesFallsBackToSavedDataAndExplainsFailures() throws Exception {
        StubServer stub = Stub.start();
        CupRepository repository = new CupRepository(RuntimeEnvironment.getApplication());
        // The stub's 2026 season has five races, no notice and eight drivers.
        CupData.Season season = repository.season(2026, false);
        assertEquals(5, season.races.size());
        assertEquals("", season.notice);
        assertEquals(8, season.drivers.length());
        // A season whose feeds are partly missing still loads, with a notice instead of an
        // exception.
        assertEquals("Some official championship data is currently unavailable.", repository.season(2025, false).notice);
        // A path with .. segments is rejected with an IOException before any request.
        try { repository.get("cacher/2026/1/../../secret", 0, false); fail(); }
        catch (IOException e) { assertEquals("Unsupported NASCAR data path", e.getMessage()); }

        // The first fetch comes from the network, so _cached is false.
        assertFalse(repository.latestTiming(false).getBoolean("_cached"));
        System.setProperty("pistoncup.nascar", stub.base() + "gone/");
        // Within its time to live a saved feed is used as it is; past it, a failed fetch falls back to it.
        assertFalse(repository.latestTiming(false).getBoolean("_cached"));
        // Every saved feed is backdated by a minute before the forced reads below.
        for (File file : new File(RuntimeEnvironment.getApplication().getFilesDir(), "cup-data").listFiles())
            file.setLastModified(System.currentTimeMillis() - 60_000);
        JSONObject saved = repository.latestTiming(true);
        assertTrue(saved.getBoolean("_cached"));
        // The fallback is the saved timing feed, recognised by its race id.
        assertEquals(5605, saved.getInt("race_id"));
        // A season served from saved files is marked stale.
        assertTrue(repository.season(2026, true).stale);
        // A year with nothing saved and a failing fetch reports the HTTP status in its message.
        try { repository.season(2024, false); fail(); }
        catch (IOException e) { assertEquals("NASCAR data is unavailable (HTTP 404). Pull down to retry.", e.getMessage()); }
    }
}
