/*
 * Drives MainActivity through its sign-in, Watch and live screens under Robolectric, against the
 * stub started before each test. Host taps by visible text and runs the main looper while waiting.
 * Most tests sign in through Stub first and build AfterFinale so the app's clock is fixed. Some
 * checks look past the screen: the stub refusing a revoked token, the playback service, shared
 * preferences, and the pistoncup.kayo property used as the service base URL.
 */
package com.torbetro.pistoncup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Kayo sign-in and disconnect, Watch, remote search and archive, collections, live TV, on the stub. */
@RunWith(RobolectricTestRunner.class)
public class KayoScreensTest {
    /** Two days after the final race, so Phoenix is this weekend's coverage. */
    public static class AfterFinale extends MainActivity {
        /**
         * A fixed now() keeps which race counts as this weekend's from following the real clock.
         */
        @Override protected Instant now() { return Instant.parse("2026-11-10T12:00:00Z"); }
    }

    @Before public void stub() throws Exception { Stub.start(); }

    /**
     * Signs in before the activity exists, then waits up to eight seconds for a known replay and
     * prints the screen if it never shows.
     */
    private static MainActivity watch() throws Exception {
        Stub.signIn();
        MainActivity app = Robolectric.buildActivity(AfterFinale.class).setup().get();
        Host.tap(app, "Watch");
        assertTrue(Host.screen(app), Host.waitFor(app, "Las Vegas 400 Full Replay", 8000));
        return app;
    }

    /**
     * Polls up to 60 times at 50 ms each for the text to leave, then checks once more so a late
     * disappearance still passes.
     */
    private static boolean gone(Activity app, String text) throws InterruptedException {
        for (int i = 0; i < 60 && Host.find(app, text) != null; i++) Host.idle(50);
        return Host.find(app, text) == null;
    }

    /**
     * The field is found by tag. Callers check the list right after setting the text, with no
     * submit step.
     */
    private static void search(Activity app, String query) throws InterruptedException {
        Host.tap(app, "⋯");
        Host.tap(app, "Search sessions");
        EditText field = app.getWindow().getDecorView().findViewWithTag("watch-search");
        assertEquals(View.VISIBLE, field.getVisibility());
        field.setText(query);
    }

    /** Settings → Disconnect Kayo → Disconnect: signed out here, and the stub refuses the old token. */
    private static void disconnect(Activity app) throws Exception {
        // The token is read first because the later call must prove that this exact token is
        // refused.
        String token = app.getSharedPreferences("kayo", 0).getString("token", "");
        Host.tap(app, "Settings");
        Host.tap(app, "Disconnect Kayo");
        // Host searches the top dialog first, so this exact-text tap hits the confirming button
        // rather than the menu entry.
        Host.tap(app, "Disconnect");
        assertTrue(Host.screen(app), Host.waitFor(app, "Connect your subscription", 3000));
        HttpURLConnection call = (HttpURLConnection) new URL(System.getProperty("pistoncup.kayo") + "api/profiles").openConnection();
        call.setRequestProperty("Authorization", "Bearer " + token);
        // A 401 shows that the sign-out reached the stub, not only local state.
        assertEquals(401, call.getResponseCode());
    }

    /**
     * Cancels once from the dialog, then connects again from Settings and opens the link as a
     * browser would. It then picks the second profile and expects Watch to load.
     */
    @Test public void signInCanBeCancelledThenApprovedPicksAProfileAndLoadsTheCatalogue() throws Exception {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.waitFor(app, "Connect Kayo to watch", 3000));
        Host.tap(app, "Connect Kayo");
        assertTrue(Host.waitFor(app, "Open Kayo", 3000));
        Host.tap(app, "Cancel");
        assertNotNull(Host.find(app, "Sign-in cancelled."));

        Host.tap(app, "Settings");
        Host.tap(app, "Connect Kayo");
        assertTrue(Host.waitFor(app, "Open Kayo", 3000));
        Host.tap(app, "Open Kayo");
        Host.browse(app);
        assertTrue(Host.screen(app), Host.waitFor(app, "Pit Crew", 5000));
        assertNotNull(Host.find(app, "Family"));
        Host.tap(app, "Pit Crew");
        Host.tap(app, "Watch");
        assertTrue(Host.screen(app), Host.waitFor(app, "Las Vegas 400 Full Replay", 8000));
        assertTrue(new KayoApi(app).profiles().getJSONObject(1).getBoolean("selected"));
    }

    /**
     * Disconnects once with nothing playing, and once while a directly started PlaybackService has
     * its player.
     */
    @Test public void disconnectSignsOutWithAndWithoutAPlayingService() throws Exception {
        Stub.signIn();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        disconnect(app);

        Stub.signIn();
        Intent play = new Intent(app, PlaybackService.class).putExtra("asset", "kayo-lv400-replay")
                .putExtra("title", "Las Vegas 400").putExtra("rawTitle", "Las Vegas 400");
        PlaybackService service = Robolectric.buildService(PlaybackService.class, play).create().startCommand(0, 1).get();
        for (int i = 0; i < 60 && service.player == null; i++) Host.idle(50);
        assertNotNull(service.player);
        disconnect(app);
        // The second disconnect must clear the static current service and its player, and the
        // service must stop itself.
        assertNull(PlaybackService.current);
        assertNull(service.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Alternative versions sit behind the session arrow and older classics behind More coverage,
     * and the tabs split replays, minis and extras. A restart with an unreachable base URL must
     * still show the saved catalogue.
     */
    @Test public void watchFiltersGroupsVersionsSearchesPagesAndRestoresTheSavedCatalogue() throws Exception {
        MainActivity app = watch();
        assertNotNull(Host.find(app, "THIS WEEKEND  /  Phoenix"));
        assertNull(Host.find(app, "Alternative commentary"));
        app.getWindow().getDecorView().findViewWithTag("session-arrow").performClick();
        assertNotNull(Host.find(app, "Alternative commentary"));
        assertNull(Host.find(app, "Classic 1993"));
        Host.tap(app, "More coverage");
        assertNotNull(Host.find(app, "Classic 1992 Darlington"));
        assertNull(Host.find(app, "More coverage"));

        Host.tap(app, "Short cuts");
        assertNotNull(Host.find(app, "Las Vegas 400 Kayo Mini"));
        assertNull(Host.find(app, "Full Replay"));
        Host.tap(app, "Extras");
        assertNotNull(Host.find(app, "Phoenix Preview Show"));
        assertNull(Host.find(app, "Kayo Mini"));
        Host.tap(app, "Sessions");
        search(app, "vegas");
        assertNotNull(Host.find(app, "Las Vegas Qualifying"));
        assertNull(Host.find(app, "Phoenix"));

        // A restart shows the saved catalogue at once, with Kayo out of reach.
        String kayo = System.getProperty("pistoncup.kayo");
        // Appending gone/ sends the app's calls to a different path. The finally block restores
        // the property so later tests reach the stub again.
        System.setProperty("pistoncup.kayo", kayo + "gone/");
        try {
            MainActivity again = Robolectric.buildActivity(AfterFinale.class).setup().get();
            Host.tap(again, "Watch");
            assertNotNull(Host.find(again, "Championship Race Full Replay"));
        } finally {
            System.setProperty("pistoncup.kayo", kayo);
        }
    }

    /**
     * A saved catalogue of one tile is searched locally, then remotely. The remote result must
     * replace the saved tile and keep its duration, and the archive then narrows Watch to one
     * race.
     */
    @Test public void remoteSearchMergesIntoTheSavedTileAndTheArchiveScopesWatchAndSearches() throws Exception {
        Stub.signIn();
        // A saved catalogue of one tile: the live event under another title, with a duration Kayo's copy lacks.
        RuntimeEnvironment.getApplication().getSharedPreferences("paddock", 0).edit().putInt("catalogueSchema", 2).putLong("catalogueSaved", System.currentTimeMillis())
                .putString("catalogue", "[{trusted:true,tile:{Title:'NASCAR Cup Awards',AssetId:'kayo-cup-awards-live',Type:'Live',IsLive:true,DurationInMillis:7200000}}]").commit();
        MainActivity app = Robolectric.buildActivity(AfterFinale.class).setup().get();
        Host.tap(app, "Watch");
        search(app, "awards");
        assertNotNull(Host.find(app, "NASCAR Cup Awards"));
        Host.tap(app, "Search Kayo: awards");
        assertTrue(Host.screen(app), Host.waitFor(app, "Series Awards Night", 5000));
        // The saved title is gone, so the result replaced the tile rather than sitting beside it.
        assertNull(Host.find(app, "NASCAR Cup Awards"));
        // 2h 0m is the saved 7200000 ms, a duration the remote copy lacks.
        assertNotNull(Host.find(app, "● LIVE · 2h 0m"));

        Host.tap(app, "Race archive ▾");
        Host.tap(app, "2026");
        assertTrue(Host.waitFor(app, "02 · Las Vegas 400 · Completed", 3000));
        Host.tap(app, "Las Vegas 400");
        assertTrue(Host.screen(app), Host.waitFor(app, "Las Vegas Qualifying", 5000));
        assertNotNull(Host.find(app, "Las Vegas · Cup Series · Las Vegas 400 · 2026"));
        assertNotNull(Host.find(app, "Las Vegas ▾"));
        assertNull(Host.find(app, "Awards"));
        assertNull(Host.find(app, "Xfinity"));
    }

    /**
     * A folder page replaces the tab and shows a ‹ header. Back must restore the tab's tiles and
     * remove the header.
     */
    @Test public void aFolderOpensItsPageAndBackReturns() throws Exception {
        MainActivity app = watch();
        Host.tap(app, "Short cuts");
        Host.tap(app, "NASCAR Cup Kayo Minis");
        assertTrue(gone(app, "Las Vegas 400 Kayo Mini"));
        assertNotNull(Host.find(app, "Daytona 500 Kayo Mini"));
        assertNotNull(Host.find(app, "‹ NASCAR Cup Kayo Minis"));
        app.onBackPressed();
        assertTrue(Host.waitFor(app, "Las Vegas 400 Kayo Mini", 5000));
        assertNull(Host.find(app, "‹ NASCAR Cup Kayo Minis"));
    }

    /**
     * Uses the real clock. The sheet must list the live event and only the channel now showing
     * Cup.
     */
    @Test public void liveCoverageListsTheLiveEventAndOnlyTheChannelShowingCup() throws Exception {
        Stub.signIn();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.waitFor(app, "Live now", 8000));
        Host.tap(app, "Live coverage & TV guide");
        assertTrue(Host.waitFor(app, "Live NASCAR Cup", 3000));
        String sheet = Host.screen(app);
        // screen() puts each text on its own line, so these checks also fix the order of title and
        // badge.
        assertTrue(sheet, sheet.contains("NASCAR Cup Series Awards Night\n● LIVE EVENT"));
        assertTrue(sheet, sheet.contains("Motorsport One\nNASCAR Cup Series · Las Vegas 400 Replay\n● LIVE TV"));
        assertFalse(sheet, sheet.contains("Motorsport Two"));
    }
}
