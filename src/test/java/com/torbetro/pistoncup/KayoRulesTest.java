/*
 * Checks the catalogue rules without any server, feeding hand-written JSON straight to
 * CatalogueTile and CupScope. The JSON uses unquoted keys and single quotes, which org.json's
 * parser accepts. Times come from at, relative to the current instant, so the started, upcoming
 * and ended cases hold whenever the tests run.
 */
package com.torbetro.pistoncup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the Kayo screens rest on: CatalogueTile's kinds, CupScope's vetoes and its channel programme choice. */
@RunWith(RobolectricTestRunner.class)
public class KayoRulesTest {
    private static JSONObject json(String text) throws Exception { return new JSONObject(text); }

    /** An ISO time this many minutes from now. */
    private static String at(int minutes) { return Instant.now().plusSeconds(60L * minutes).toString(); }

    /**
     * The kinds expected: FOLDER for navigation, VIDEO once started, and UPCOMING before the
     * start. A future tile with any of three live markers is a live VIDEO, and a tile with neither
     * asset nor NavParams is UNAVAILABLE.
     */
    @Test public void tilesAreFoldersVideosUpcomingOrUnavailable() throws Exception {
        CatalogueTile folder = new CatalogueTile(json("{Title:'Cup',Type:'Navigation',AssetId:'a',NavParams:'pageType=Sport&id=nascar'}"));
        assertEquals(CatalogueTile.Kind.FOLDER, folder.kind);
        assertEquals("a", folder.key());
        CatalogueTile video = new CatalogueTile(json("{Type:'Replay',AssetId:'r',NavParams:'pageType=Event',Start:'" + at(-60) + "'}"));
        assertEquals(CatalogueTile.Kind.VIDEO, video.kind);
        assertFalse(video.live);
        assertEquals(CatalogueTile.Kind.UPCOMING, new CatalogueTile(json("{AssetId:'u',Start:'" + at(60) + "'}")).kind);
        for (String live : new String[] {"IsLive:true", "IsLinear:true", "Type:'live'"}) {
            CatalogueTile tile = new CatalogueTile(json("{AssetId:'l',Start:'" + at(60) + "'," + live + "}"));
            assertEquals(CatalogueTile.Kind.VIDEO, tile.kind);
            assertTrue(tile.live);
        }
        CatalogueTile none = new CatalogueTile(json("{Title:'Gone',Type:'Replay'}"));
        assertEquals(CatalogueTile.Kind.UNAVAILABLE, none.kind);
        // Without an AssetId the key falls back to the NavParams string.
        assertEquals("pageType=Collection&id=x", new CatalogueTile(json("{Type:'Navigation',NavParams:'pageType=Collection&id=x'}")).key());
        assertEquals("Collection", CatalogueTile.pageType("id=x&pageType=Collection"));
        // A parameter whose name only ends in pageType gives an empty string, and so does a null
        // query.
        assertEquals("", CatalogueTile.pageType("id=x&subpageType=Sport"));
        assertEquals("", CatalogueTile.pageType(null));
    }

    @Test public void railsAndTilesPassOnlyCupAfterTheVetoes() throws Exception {
        // A rail naming Cup passes even with false, and a generic replays title needs true. A
        // title naming another series fails even with true.
        assertTrue(CupScope.trustedRail("NASCAR Cup features", false));
        assertTrue(CupScope.trustedRail("Full replays", true));
        assertFalse(CupScope.trustedRail("Full replays", false));
        assertFalse(CupScope.trustedRail("Replays of the week", true));
        assertFalse(CupScope.trustedRail("NASCAR Xfinity replays", true));

        // Navigation to a Sport page must name Cup, even on a trusted rail; a trusted rail admits no navigation.
        assertFalse(CupScope.allowed(json("{Title:'Motorsport',Type:'Navigation',NavParams:'pageType=Sport&id=x'}"), true));
        // Cup in the Sport name admits a Sport page without rail trust.
        assertTrue(CupScope.allowed(json("{Title:'Racing',Type:'Navigation',NavParams:'pageType=Sport&id=x',Sport:{Name:'NASCAR'}}"), false));
        // Trust admits videos only, so a Collection page is refused.
        assertFalse(CupScope.allowed(json("{Title:'Minis',Type:'Navigation',NavParams:'pageType=Collection&id=x'}"), true));
        // Another series in the metadata or the title vetoes before Cup or trust admit.
        assertFalse(CupScope.allowed(json("{Title:'NASCAR Cup Race',Competition:'Supercars'}"), true));
        assertFalse(CupScope.allowed(json("{Title:'NASCAR Cup race',Description:'With Formula 1 highlights'}"), true));
        assertFalse(CupScope.allowed(json("{Title:'NASCAR Truck Series Bristol',Type:'Replay'}"), true));
        // A title naming Cup is still admitted when another series' word appears only inside the
        // race name.
        assertTrue(CupScope.allowed(json("{Title:'NASCAR Cup Xfinity 500',Type:'Replay'}"), false));
        // Without a veto: Cup metadata admits, trust admits a video, nothing else does.
        assertTrue(CupScope.allowed(json("{Title:'Race replay',Series:{Title:'NASCAR Cup Series'}}"), false));
        assertTrue(CupScope.allowed(json("{Title:'Race replay',Type:'Replay'}"), true));
        // Untagged, the replay needs a trusted rail.
        assertFalse(CupScope.allowed(json("{Title:'Race replay',Type:'Replay'}"), false));
    }

    /**
     * now and next are raw JSON, so passing "null" leaves that slot empty; later is the inner text
     * of the Later array.
     */
    private static JSONObject channel(String asset, String now, String next, String later) throws Exception {
        return json("{Title:'Channel',AssetId:'" + asset + "',LinearSchedule:{Now:" + now + ",Next:" + next + ",Later:[" + later + "]}}");
    }

    /**
     * Offsets are minutes from now, and 0 omits that bound.
     */
    private static String show(String title, int start, int end) {
        return "{Title:'" + title + "'" + (start == 0 ? "" : ",Start:'" + at(start) + "'") + (end == 0 ? "" : ",End:'" + at(end) + "'") + "}";
    }

    /**
     * Now wins when it is untimed or its given bounds contain the present. Otherwise the first
     * Next or Later entry whose two bounds cover now is chosen, and failing that, null.
     */
    @Test public void aChannelShowsNowWithinOpenBoundsElseTheFirstTimedProgrammeCoveringNow() throws Exception {
        assertEquals("A", CupScope.programme(channel("c", show("A", -10, 10), show("B", -10, 10), "")).optString("Title"));
        assertEquals("A", CupScope.programme(channel("c", show("A", 0, 0), "null", "")).optString("Title"));
        assertEquals("A", CupScope.programme(channel("c", show("A", -10, 0), "null", "")).optString("Title"));
        // Now has ended, Next has no start and X starts later, so C is chosen because it is listed
        // before the equally valid D.
        assertEquals("C", CupScope.programme(channel("c", show("A", -20, -10), show("B", 0, 10), show("X", 5, 10) + "," + show("C", -10, 10) + "," + show("D", -10, 10))).optString("Title"));
        // An untimed entry counts only as Now, so nothing is chosen here.
        assertNull(CupScope.programme(channel("c", show("A", 10, 20), show("B", 20, 30), show("C", 0, 0))));
        assertNull(CupScope.programme(json("{Title:'No schedule'}")));

        // Kept in order: channels with an AssetId whose Now is Cup, including one that says so
        // only in its description. A channel with Cup coming Next does not count.
        JSONArray channels = new JSONArray()
            .put(channel("cup", show("NASCAR Cup Series", -10, 10), "null", ""))
            .put(channel("", show("NASCAR Cup Series", -10, 10), "null", ""))
            .put(channel("later", show("Supercars", -10, 10), show("NASCAR Cup Series", 10, 20), ""))
            .put(channel("truck", show("NASCAR Truck Series", -10, 10), "null", ""))
            .put(channel("told", "{Title:'Motorsport',Description:'NASCAR Cup from Phoenix'}", "null", ""));
        JSONArray kept = CupScope.liveChannels(channels);
        assertEquals(2, kept.length());
        assertEquals("cup", kept.getJSONObject(0).getString("AssetId"));
        assertEquals("told", kept.getJSONObject(1).getString("AssetId"));
        assertEquals(0, CupScope.liveChannels(null).length());
    }
}
