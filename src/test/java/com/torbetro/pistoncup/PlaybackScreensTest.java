/*
 * Plays stub content through MainActivity, PlaybackActivity and PlaybackService. Host starts the
 * player activity and hands the service the start the app asked for. Position is read from the
 * static PlaybackService.current, and idling the main looper's clock advances it, so five idle
 * minutes are five watched minutes. Race-centre tests redirect the pistoncup.nascar property and
 * age the cached feed file to force fetches, and each test ends by stopping playback.
 */
package com.torbetro.pistoncup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Playback, Continue watching, the mini player and the Cup race centre, from the stub's Kayo. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreensTest {
    private StubServer stub;

    /**
     * Stores the stub first because later steps need its base URL, then signs in and waits for the
     * home replay tile.
     */
    private MainActivity launch() throws Exception {
        stub = Stub.start();
        Stub.signIn();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.screen(app), Host.waitFor(app, "Championship Race Full Replay", 8000));
        return app;
    }

    /**
     * Waits up to 50 × 100 ms for the service's player, then reads its position in ms.
     * PlaybackService.current must already be set.
     */
    private static long position() throws InterruptedException {
        for (int i = 0; i < 50 && PlaybackService.current.player == null; i++) Host.idle(100);
        return PlaybackService.current.player.getCurrentPosition();
    }

    /**
     * Taps the prompt first, then its confirmation.
     */
    private static PlaybackActivity reveal(MainActivity app) throws InterruptedException {
        PlaybackActivity player = Host.player(app);
        Host.tap(player, "Reveal Cup scoring");
        Host.tap(player, "Reveal");
        return player;
    }

    /**
     * Stops any playback a test left, so the static current service does not outlive that test.
     */
    @After public void stop() { if (PlaybackService.current != null) PlaybackService.current.stopPlayback(); }

    /**
     * Five looper minutes of a replay give the 300000 ms used below. Resume must start at or past
     * that point, and starting over must land below it, even while the replay still plays.
     */
    @Test public void aVideoPlaysReturnsThroughTheStripAndHomeResumesOrStartsOver() throws Exception {
        MainActivity app = launch();
        Host.tap(app, "Championship Race Full Replay");
        Host.player(app);
        position();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Host.tap(app, "Home");
        // Clicking the strip reopens the same asset. Its third child closes the strip, as the null
        // check after the idle shows.
        ViewGroup strip = app.getWindow().getDecorView().findViewWithTag("player-return-strip");
        strip.performClick();
        assertEquals("kayo-phx-replay", shadowOf(app).getNextStartedActivity().getStringExtra("asset"));
        strip.getChildAt(2).performClick();
        Host.idle(300);
        assertNull(app.getWindow().getDecorView().findViewWithTag("player-return-strip"));

        Host.tap(app, "Home");
        Host.tap(app, "RESUME · 5m watched");
        Host.player(app);
        assertTrue(position() >= 300_000);
        PlaybackService.current.stopPlayback();
        // A long press on the tile, found by tag, opens the start-over choice.
        app.getWindow().getDecorView().findViewWithTag("video:kayo-phx-replay").performLongClick();
        Host.tap(app, "Play from the beginning");
        PlaybackActivity player = Host.player(app);
        assertTrue(position() < 300_000);

        // Start over while the same replay still plays: the open player gets it as a new intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(position() >= 300_000);
        app.getWindow().getDecorView().findViewWithTag("video:kayo-phx-replay").performLongClick();
        Host.tap(app, "Play from the beginning");
        // Host.player would build a second activity. So the open player gets the start as a new
        // intent, and the service gets its start with id 2.
        player.onNewIntent(shadowOf(app).getNextStartedActivity());
        PlaybackService.current.onStartCommand(shadowOf(player).getNextStartedService(), 0, 2);
        assertTrue(position() < 300_000);
        Host.tap(app, "Dismiss continue watching");
        assertNull(Host.find(app, "Continue watching"));
    }

    /**
     * History is written directly for two channels. The latest toast must be the not-listed
     * refusal, and the player that starts must play motorsport-one live.
     */
    @Test public void aLiveChannelResumesOnlyWhileListedAsCup() throws Exception {
        MainActivity app = launch();
        PlaybackHistory history = new PlaybackHistory(app);
        for (String channel : new String[] {"kayo-ch-motorsport-two", "kayo-ch-motorsport-one"}) {
            history.opened(channel);
            history.rememberTile(channel, new JSONObject().put("Title", "Motorsport").put("Image", stub.base() + "kayo/art/channel.png"));
            history.record(channel, "Motorsport", true, true, 0, 0);
            Host.tap(app, "Home");
            Host.tap(app, "RESUME LIVE COVERAGE");
            Host.idle(1000);
        }
        assertEquals("That channel is not currently listed as showing NASCAR Cup", ShadowToast.getTextOfLatestToast());
        Host.player(app);
        position();
        assertEquals("kayo-ch-motorsport-one", PlaybackService.current.request.getStringExtra("asset"));
        assertTrue(PlaybackService.current.player.isCurrentMediaItemLive());
    }

    @Test public void theRaceCentreRevealsTheMatchingRaceAndAppliesTheLiveDelay() throws Exception {
        MainActivity app = launch();
        Host.tap(app, "Championship Race Full Replay");
        PlaybackActivity player = reveal(app);
        assertTrue(Host.screen(player), Host.waitFor(player, "1  #7  Cole Harmon", 5000));
        assertNotNull(Host.find(player, "+0.824s"));
        assertNull(Host.find(player, "Timing delay"));

        // Hidden and revealed again while a fetch is held: its stale reply must poll once more.
        try (ServerSocket hold = new ServerSocket(0)) {
            hold.setSoTimeout(5000);
            System.setProperty("pistoncup.nascar", "http://127.0.0.1:" + hold.getLocalPort() + "/");
            // A zero modified time makes the cached feed old, so revealing fetches again.
            new File(player.getFilesDir(), "cup-data/live_feeds_live-feed.json.json").setLastModified(0);
            Host.tap(player, "Hide scoring");
            Host.tap(player, "Reveal Cup scoring");
            Host.tap(player, "Reveal");
            // accept throws if no request comes within the 5000 ms timeout.
            try (Socket fetch = hold.accept()) {
                Host.tap(player, "Hide scoring");
                Host.tap(player, "Reveal Cup scoring");
                Host.tap(player, "Reveal");
                // The property points back at the stub before the 503 goes out, so the poll that
                // follows gets data.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
                System.setProperty("pistoncup.nascar", stub.base() + "nascar/");
                fetch.getOutputStream().write("HTTP/1.1 503 Busy\r\nContent-Length: 0\r\n\r\n".getBytes());
            }
        }
        assertTrue(Host.screen(player), Host.waitFor(player, "1  #7  Cole Harmon", 5000));
        PlaybackService.current.stopPlayback();

        Host.tap(app, "Awards Night");
        player = reveal(app);
        // A live event first builds the 60-second buffer, and choosing No delay then shows the
        // table.
        assertTrue(Host.waitFor(player, "Building the 60-second buffer…", 5000));
        Host.tap(player, "Timing delay · 60 seconds");
        Host.tap(player, "No delay");
        assertTrue(Host.waitFor(player, "1  #7  Cole Harmon", 8000));
    }

    /**
     * A replay of another race makes the race centre name the feed's race. A copy of the feed with
     * series_id 1 changed to 2, served by a second StubServer, makes it name another series.
     */
    @Test public void theRaceCentreNamesAnotherRaceOrSeriesInsteadOfItsTable() throws Exception {
        MainActivity app = launch();
        Host.tap(app, "Watch");
        Host.tap(app, "Las Vegas 400 Full Replay");
        PlaybackActivity player = reveal(app);
        assertTrue(Host.waitFor(player, "The latest feed is for Championship Race, not", 5000));

        Path folder = Files.createTempDirectory("feed"), feed = folder.resolve("nascar/live/feeds/live-feed.json");
        Files.createDirectories(feed.getParent());
        Files.writeString(feed, Files.readString(Path.of("stubs/data", "nascar/live/feeds/live-feed.json")).replace("\"series_id\": 1", "\"series_id\": 2"));
        StubServer other = new StubServer(folder, 0);
        try {
            System.setProperty("pistoncup.nascar", other.base() + "nascar/");
            // Aged again so Refresh fetches from the second server.
            new File(app.getFilesDir(), "cup-data/live_feeds_live-feed.json.json").setLastModified(0);
            Host.tap(player, "Refresh scoring");
            assertTrue(Host.waitFor(player, "timing feed is for another series", 5000));
        } finally {
            System.setProperty("pistoncup.nascar", stub.base() + "nascar/");
            other.stop();
        }
    }
}
