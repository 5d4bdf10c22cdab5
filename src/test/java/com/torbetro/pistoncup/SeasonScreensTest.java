/*
 * Drives MainActivity end to end under Robolectric against the in-process StubServer, with the
 * clock pinned by the BeforePractice subclass so the featured race and its countdown are fixed.
 * Each test starts through launch(), which waits for the featured race title, then taps labels
 * through Host and reads the screen back as text. Stub.start rewrites the season preference to
 * 2026 before every test, so the switch to 2025 in the settings test does not carry into the next
 * test.
 */
package com.torbetro.pistoncup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The season and Home, Weekend, session results, standings and settings, from the stub's 2026 season. */
@RunWith(RobolectricTestRunner.class)
public class SeasonScreensTest {
    /** The app as it stands on the morning of the final weekend's first practice. */
    public static class BeforePractice extends MainActivity {
        /**
         * 12:00Z on 7 November 2026, so the Home countdown of 00d 05h 05m points at a session
         * starting about 17:05Z that day.
         */
        @Override protected Instant now() { return Instant.parse("2026-11-07T12:00:00Z"); }
    }

    @Before public void stub() throws Exception { Stub.start(); }

    private MainActivity launch() throws Exception {
        MainActivity app = Robolectric.buildActivity(BeforePractice.class).setup().get();
        // Fails with the whole screen text as its message if the featured race has not appeared
        // within 8000 ms.
        assertTrue(Host.screen(app), Host.waitFor(app, "Championship Race", 8000));
        return app;
    }

    @Test public void homeShowsTheFeaturedRaceCountdownAndScheduleAndPullReloads() throws Exception {
        MainActivity app = launch();
        assertNotNull(Host.find(app, "UP NEXT  /  EVENT 5"));
        assertNotNull(Host.find(app, "00d   05h   05m"));
        View schedule = app.getWindow().getDecorView().findViewWithTag("hero-schedule");
        assertEquals(View.GONE, schedule.getVisibility());
        Host.tap(app, "Expand or collapse weekend schedule");
        assertEquals(View.VISIBLE, schedule.getVisibility());

        // The cached season calendar. Backdating it two minutes makes a reload detectable, because
        // only a fresh write brings its modified time back within the last 60,000 ms.
        File calendar = new File(app.getFilesDir(), "cup-data/cacher_2026_1_race_list_basic.json.json");
        calendar.setLastModified(System.currentTimeMillis() - 120_000);
        View refresh = schedule;
        while (!(refresh instanceof SwipeRefreshLayout)) refresh = (View) refresh.getParent();
        pull(refresh);
        Host.waitFor(app, null, 2000);
        assertTrue(System.currentTimeMillis() - calendar.lastModified() < 60_000);
    }

    private static void pull(View view) {
        long time = SystemClock.uptimeMillis();
        // Each move goes 60 dp further down. At density 1 the touches run at y 10, 70 and 130, so
        // only the second move passes the stub layout's 64 dp threshold, and the lift at 130 fires
        // its refresh.
        float step = 60 * view.getResources().getDisplayMetrics().density;
        for (int[] event : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_MOVE, 2}, {MotionEvent.ACTION_UP, 2}})
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, event[0], 100, 10 + event[1] * step, 0));
    }

    @Test public void weekendPicksARaceShowsNotesCalendarAndAddsASessionToTheCalendar() throws Exception {
        MainActivity app = launch();
        Host.tap(app, "Weekend");
        assertNotNull(Host.find(app, "312 scheduled laps · 312.0 miles"));
        assertNotNull(Host.find(app, "HERE & AT THE TRACK"));
        // Opens the race list from which Las Vegas 400 is picked next.
        Host.tap(app, "▾");
        Host.tap(app, "Las Vegas 400");
        assertNotNull(Host.find(app, "EVENT 2  ·  USA"));
        assertNotNull(Host.find(app, "Stage 2 · 85 laps"));
        // Robolectric records the ACTION_INSERT intent instead of starting it, so the next lines
        // can read its title and begin time.
        Host.tap(app, "Add Race to calendar");
        Intent event = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Cup Las Vegas — Race", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(Instant.parse("2026-03-15T19:30:00Z").toEpochMilli(), event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        // The season calendar lists every event, and tapping EVENT 3 opens that event's race,
        // Daytona 400.
        Host.tap(app, "View 2026 calendar");
        assertNotNull(Host.find(app, "Bristol"));
        Host.tap(app, "EVENT 3");
        assertNotNull(Host.find(app, "Daytona 400"));
    }

    @Test public void resultsStayHiddenUntilRevealedThenShowEachKindAndDetail() throws Exception {
        MainActivity app = launch();
        Host.tap(app, "Weekend");
        assertNotNull(Host.find(app, "Keep this weekend unspoiled"));
        // Protection holds results back: no driver name shows until they are revealed.
        assertNull(Host.find(app, "Cole Harmon"));
        Host.tap(app, "Reveal for this visit");
        // Waits up to 3000 ms after revealing for the first points total to appear.
        assertTrue(Host.waitFor(app, "45 pts", 3000));
        Host.tap(app, "#7  Cole Harmon");
        // The detail arrives as one newline-joined text, in exactly this order.
        assertNotNull(Host.find(app, "Start: 4\nLaps: 312\nLaps led: 60\nPoints: 45\nStatus: Running"));
        Host.tap(app, "Close");
        Host.tap(app, "Qualifying");
        // The later of the two qualifying runs counts: it was led by #11.
        assertTrue(Host.screen(app).indexOf("#11  Luke Varga") < Host.screen(app).indexOf("#7  Cole Harmon"));
        Host.tap(app, "Practice");
        assertNotNull(Host.find(app, "#24  Reid Okafor"));
        // Requires a line holding only a lap time in seconds with exactly three decimals, such as
        // 27.123s.
        assertTrue(Host.screen(app).matches("(?s).*\\n27\\.\\d{3}s\\n.*"));
    }

    @Test public void standingsStayHiddenUntilRevealedAndFollowingMarksTheStar() throws Exception {
        MainActivity app = launch();
        Host.tap(app, "Standings");
        assertNotNull(Host.find(app, "The standings can wait"));
        Host.tap(app, "Reveal for this visit");
        // Opens the driver's season detail, where the starts count and the follow button appear.
        Host.tap(app, "#7  Cole Harmon");
        assertNotNull(Host.find(app, "Starts: 5"));
        Host.tap(app, "Follow driver");
        // Following appends two spaces and a star to the name in the list.
        assertNotNull(Host.find(app, "Cole Harmon  ★"));
        Host.tap(app, "Manufacturers");
        Host.tap(app, "Toyota");
        Host.tap(app, "Follow manufacturer");
        assertNotNull(Host.find(app, "Toyota  ★"));
    }

    @Test public void settingsToggleProtectionPickSeasonAndFavouritesClearHistoryAndOpenNascar() throws Exception {
        MainActivity app = launch();
        // Tapping the PROTECTED badge offers Show spoilers. The badge then reads SPOILERS ON until
        // Settings turns protection back on.
        Host.tap(app, "PROTECTED");
        Host.tap(app, "Show spoilers");
        assertNotNull(Host.find(app, "SPOILERS ON"));
        Host.tap(app, "Settings");
        Host.tap(app, "Turn protection on");
        assertNotNull(Host.find(app, "PROTECTED"));

        Host.tap(app, "Driver  ·  Choose");
        Host.tap(app, "Jess Navarro");
        assertNotNull(Host.find(app, "Driver  ·  Jess Navarro"));
        Host.tap(app, "Manufacturer  ·  Choose");
        Host.tap(app, "Ford");
        assertNotNull(Host.find(app, "Manufacturer  ·  Ford"));

        // Writes a watched asset straight into the history so there is something to clear. A fresh
        // PlaybackHistory returning "" then shows the history was cleared in storage, not only on
        // screen.
        PlaybackHistory history = new PlaybackHistory(app);
        history.opened("replay-1");
        Host.tap(app, "Clear watching history");
        // This second tap confirms the clear that the previous tap asked for.
        Host.tap(app, "Clear");
        assertEquals("", new PlaybackHistory(app).asset());

        Host.tap(app, "Official NASCAR");
        // The link is expected as a started activity whose data is the NASCAR home page.
        assertEquals("https://www.nascar.com/", shadowOf(app).getNextStartedActivity().getDataString());

        Host.tap(app, "Season  ·  2026");
        Host.tap(app, "2025");
        // Picking 2025 reloads the season: the header and then Home's featured race both switch to
        // 2025.
        assertTrue(Host.waitFor(app, "NASCAR CUP  /  2025", 3000));
        Host.tap(app, "Home");
        assertTrue(Host.waitFor(app, "Season Finale 2025", 3000));
    }
}
