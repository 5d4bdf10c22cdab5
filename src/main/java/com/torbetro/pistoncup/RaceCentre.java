/*
 * Shows an opt-in scoring panel under a video. It fetches the latest timing JSON on one background
 * thread, keeps only feeds that belong to the video's series and race, and redraws the panel on
 * the main thread. While the video is live, each accepted fetch is stored as a timestamped frame,
 * and the panel shows the newest frame that is at least the chosen delay old, so scoring can trail
 * the broadcast. The host must call resume() before any poll can run, pause() to stop the timer,
 * and destroy() to end it. Hiding and destroying bump revision, so replies to fetches that started
 * earlier are dropped.
 */
package com.torbetro.pistoncup;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.media3.common.Player;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class RaceCentre {
    /**
     * Used for every re-poll, including after errors and mismatched feeds, unless the shown frame
     * has flag_state 9, which heading() labels finished.
     */
    private static final int LIVE_POLL_MS = 15_000;
    private static final int FINISHED_POLL_MS = 60_000;
    private final Activity activity;
    /**
     * The view this class owns. The constructor creates it and adds it to the host's panel, so
     * render() clears only its own children.
     */
    private final LinearLayout panel;
    /**
     * Read on every live() check because it may yield null; in that case the intent's "live" extra
     * decides.
     */
    private final Supplier<Player> player;
    private final Intent intent;
    private final CupRepository repository;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs fetches one after another; the busy flag also keeps at most one fetch
     * pending.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Accepted fetches, oldest first. poll() drops frames older than 180 seconds, which still
     * covers the largest 120-second delay.
     */
    private final Deque<Frame> frames = new ArrayDeque<>();
    private boolean enabled, busy, resumed, destroyed;
    /**
     * Delay in seconds; the picker offers only 0, 15, 30, 60, 90 or 120.
     */
    private int delay = 60;
    /**
     * Generation counter: poll() captures it before fetching and discards the reply if it has
     * changed by the time the reply arrives.
     */
    private long revision;
    /**
     * Frame currently drawn; null while nothing matching has been found, after an error, or while
     * a new delay buffer fills.
     */
    private JSONObject shown;
    /**
     * An empty string means no error; any other text is drawn with a refresh button.
     */
    private String error = "";
    /**
     * Checks its conditions again when it runs, because scoring may have been hidden after the
     * tick was posted, and hiding does not remove it.
     */
    private final Runnable tick = () -> { if (enabled && resumed && !destroyed) poll(); };

    RaceCentre(Activity activity, LinearLayout panel, Supplier<Player> player, Intent intent) {
        this.activity = activity;
        this.panel = Ui.column(activity);
        panel.addView(this.panel);
        this.player = player;
        this.intent = intent;
        repository = new CupRepository(activity);
        // Draws at once, so the reveal card appears before any fetch is made.
        render();
    }

    void videoDiscontinuity() { }

    /**
     * A race id of 0 or below means the video's race is unknown, so any feed with series_id 1
     * passes. For example, a feed with series_id 1 and race_id 5 passes for videoRaceId 0 and for
     * 5, but not for 4.
     */
    static boolean belongs(JSONObject live, int videoRaceId) {
        return live.optInt("series_id") == 1
            && (videoRaceId <= 0 || live.optInt("race_id") == videoRaceId);
    }

    /**
     * Order matters: the cached mark wins over the finished flag, and the finished flag wins over
     * freshness. A timestamp counts as current within 120 seconds of now in either direction.
     * Scored 90 s ago gives CUP SCORING; 3 minutes ago, or an unparsed time of 0 or below, gives
     * LATEST PUBLISHED SCORING.
     */
    static String heading(JSONObject live, long now) {
        if (live.optBoolean("_cached")) return "SAVED SCORING";
        if (live.optInt("flag_state") == 9) return "FINISHED · LATEST SCORING";
        long scored = TelemetryApi.millis(live.optString("time_of_day_os"));
        return scored > 0 && Math.abs(now - scored) <= 120_000
            ? "CUP SCORING" : "LATEST PUBLISHED SCORING";
    }

    /**
     * Position 1 is LEADER whatever its delta. A negative delta is shown as laps down, rounded,
     * and other values as seconds. For example, -2 gives "2L", 0.4567 gives "+0.457s", and a
     * missing delta gives a dash. Locale.ROOT keeps the decimal point as '.'.
     */
    static String gap(JSONObject driver) {
        if (driver.optInt("running_position") == 1) return "LEADER";
        double gap = driver.optDouble("delta", Double.NaN);
        return Double.isNaN(gap) ? "—"
            : gap < 0 ? String.format(Locale.ROOT, "%.0fL", Math.abs(gap))
                : String.format(Locale.ROOT, "+%.3fs", gap);
    }

    private boolean live() {
        Player media = player.get();
        return media != null ? media.isCurrentMediaItemLive()
            : intent.getBooleanExtra("live", false);
    }

    /**
     * Rebuilds the whole panel from the fields on each call, so any state change only needs
     * render(). It stops after the control card while scoring is hidden, and after a status line
     * while no frame is shown.
     */
    private void render() {
        if (destroyed) return;
        panel.removeAllViews();
        panel.addView(Ui.label(activity, "CUP RACE CENTRE"));
        Ui.gap(panel, 12);
        panel.addView(Ui.text(activity, "Inside the pack.", 24, 0xfff1f5f9, true));
        Ui.gap(panel, 10);

        LinearLayout control = Ui.card(activity);
        control.addView(Ui.text(activity, "Positions, laps & stage scoring", 18, 0xfff1f5f9, true));
        Ui.gap(control, 10);
        control.addView(Ui.text(activity, live()
                ? "Official scoring can run ahead of the video. Use a delay and adjust it to match the broadcast."
                : "This is the latest official Cup feed, not telemetry synchronized to your replay. Old races and edited Minis do not have a synced tracker here.",
            14, 0xffa5b1c8, false));
        Ui.gap(control, 14);
        control.addView(Ui.action(activity, enabled ? "Hide scoring" : "Reveal Cup scoring", !enabled, () -> {
            // Hiding bumps revision so a fetch already under way is discarded, and clears frames
            // so a later reveal starts a fresh delay buffer.
            if (enabled) {
                enabled = false;
                revision++;
                shown = null;
                frames.clear();
                render();
            } else new Sheet.Builder(activity)
                .setTitle("Reveal Cup positions?")
                .setMessage("This panel can reveal race results. Only NASCAR Cup feeds are shown, and a known video race must match the feed. Timing is separate from the Kayo stream.")
                .setPositiveButton("Reveal", (dialog, which) -> { enabled = true; render(); poll(); })
                .setNegativeButton("Cancel", null)
                .show();
        }));
        // The delay picker is offered only for live media, because poll() ignores the delay
        // otherwise.
        if (enabled && live()) {
            Ui.gap(control, 10);
            control.addView(Ui.action(activity, "Timing delay · " + delay + " seconds", false, () ->
                new Sheet.Builder(activity)
                    .setTitle("Delay behind official scoring")
                    .setItems(new CharSequence[] {
                        "No delay", "15 seconds", "30 seconds", "60 seconds", "90 seconds", "120 seconds" },
                        (dialog, index) -> {
                            // The index follows the label order above. Clearing shown brings back
                            // the buffering text until poll() finds a frame old enough; frames are
                            // kept, so one may already qualify on the next poll.
                            delay = new int[] { 0, 15, 30, 60, 90, 120 }[index];
                            shown = null;
                            render();
                        })
                    .show()));
        }
        Ui.addCard(panel, control);
        if (!enabled) return;

        if (!error.isEmpty()) {
            LinearLayout status = Ui.card(activity);
            status.addView(Ui.text(activity, error, 14, 0xffa5b1c8, false));
            Ui.gap(status, 12);
            status.addView(Ui.action(activity, "Refresh scoring", false, this::poll));
            Ui.addCard(panel, status);
        }
        // When there is no error, the text says the delay buffer is filling if the video is live
        // with a nonzero delay, and otherwise that loading is under way.
        if (shown == null) {
            panel.addView(Ui.text(activity, error.isEmpty()
                ? live() && delay > 0 ? "Building the " + delay + "-second buffer…" : "Loading the latest Cup scoring…" : "No matching Cup positions are shown.",
                13, 0xffa5b1c8, false));
            return;
        }

        LinearLayout score = Ui.card(activity);
        long now = System.currentTimeMillis();
        score.addView(Ui.label(activity, heading(shown, now)));
        Ui.gap(score, 9);
        score.addView(Ui.text(activity, shown.optString("run_name") + "\n" + shown.optString("track_name"), 18, 0xfff1f5f9, true));
        Ui.gap(score, 10);
        JSONObject stage = shown.optJSONObject("stage");
        score.addView(Ui.text(activity,
            "Lap " + shown.optInt("lap_number") + " / " + shown.optInt("laps_in_race")
                + (stage == null ? "" : " · Stage " + stage.optInt("stage_num")),
            16, 0xffffcf32, true));
        Ui.gap(score, 8);
        score.addView(Ui.text(activity, shown.optInt("number_of_caution_segments") + " cautions · "
            + shown.optInt("number_of_lead_changes") + " lead changes", 12, 0xffa5b1c8, false));
        // A timestamp of 0 or below is treated as unparsed, and the feed-time line is left out.
        long scored = TelemetryApi.millis(shown.optString("time_of_day_os"));
        if (scored > 0) {
            Ui.gap(score, 8);
            score.addView(Ui.text(activity, "Feed timestamp · " + Instant.ofEpochMilli(scored)
                .atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("EEE d MMM h:mm:ss a")),
                11, 0xffa5b1c8, false));
        }
        Ui.addCard(panel, score);

        JSONArray vehicles = shown.optJSONArray("vehicles");
        List<JSONObject> rows = new ArrayList<>();
        if (vehicles != null) for (int i = 0; i < vehicles.length(); i++)
            if (vehicles.optJSONObject(i) != null) rows.add(vehicles.optJSONObject(i));
        // Rows without running_position get 999 and sort to the end.
        rows.sort(Comparator.comparingInt(d -> d.optInt("running_position", 999)));
        LinearLayout table = Ui.card(activity);
        // The favourite is stored as text, so driver_id is turned into a string before comparing.
        String favourite = activity.getSharedPreferences("paddock", Activity.MODE_PRIVATE).getString("favouriteDriver", "");
        for (JSONObject row : rows) {
            JSONObject driver = row.optJSONObject("driver");
            // Rows without a driver object are skipped, so the table can have fewer lines than
            // vehicles.
            if (driver == null) continue;
            LinearLayout line = Ui.row(activity);
            line.setPadding(0, Ui.dp(activity, 10), 0, Ui.dp(activity, 10));
            String name = row.optInt("running_position") + "  #" + row.optString("vehicle_number")
                + "  " + driver.optString("full_name")
                + (favourite.equals(String.valueOf(driver.optInt("driver_id"))) ? " ★" : "");
            LinearLayout left = Ui.column(activity);
            left.addView(Ui.text(activity, name, 14, 0xfff1f5f9, true));
            Ui.gap(left, 5);
            left.addView(Ui.text(activity,
                row.optInt("laps_completed") + " laps · Last lap "
                    + String.format(Locale.ROOT, "%.3fs", row.optDouble("last_lap_time", 0)),
                11, 0xffa5b1c8, false));
            Ui.weighted(line, left, 1);
            line.addView(Ui.text(activity, gap(row), 12, 0xffffcf32, true));
            table.addView(line);
        }
        Ui.addCard(panel, table);
    }

    private void poll() {
        // Drops calls while a fetch is pending, so ticks, refresh taps and resume() never stack
        // fetches.
        if (destroyed || busy || !enabled || !resumed) return;
        busy = true;
        // Captured now so the reply can tell whether scoring was hidden or the panel destroyed in
        // the meantime.
        long expected = revision;
        worker.execute(() -> {
            JSONObject live = null;
            Exception failed = null;
            // Any exception is handed to the main thread as data instead of escaping on the
            // worker.
            try { live = repository.latestTiming(false); } catch (Exception e) { failed = e; }
            // Copied into effectively final locals so the main-thread lambda can capture them.
            JSONObject result = live;
            Exception problem = failed;
            main.post(() -> {
                // Cleared before the stale checks so that a dropped reply does not block later
                // polls. A stale reply polls again, as a reveal during its fetch was dropped.
                busy = false;
                if (destroyed || expected != revision || !enabled) { poll(); return; }
                // A missing extra gives 0, which belongs() treats as an unknown race.
                int videoRace = intent.getIntExtra("raceId", 0);
                if (problem != null) {
                    error = "Cup scoring is unavailable right now. " + problem.getMessage();
                    shown = null;
                } else if (belongs(result, videoRace)) {
                    error = "";
                    long now = System.currentTimeMillis();
                    frames.addLast(new Frame(now, result));
                    // Pruning measures from this fetch's time, so frames age by wall clock rather
                    // than by count.
                    while (!frames.isEmpty() && now - frames.peekFirst().fetched > 180_000)
                        frames.removeFirst();
                    // While live, show the newest frame that is at least the chosen delay old
                    if (!live() || delay == 0 || result.optInt("flag_state") == 9
                            || result.optBoolean("_cached")) shown = result;
                    else for (Frame frame : frames) if (frame.fetched <= now - delay * 1000L) shown = frame.data;
                } else {
                    // A series mismatch and a race mismatch get different messages; the race case
                    // names the feed's run.
                    error = result.optInt("series_id") != 1
                        ? "NASCAR’s current timing feed is for another series. Cup positions will appear when a Cup feed is available."
                        : "The latest feed is for " + result.optString("run_name") + ", not this video’s identified race. No mismatched positions are shown.";
                    shown = null;
                }
                render();
                // Removing first leaves exactly one pending tick, even when a refresh tap or
                // resume() polls between ticks.
                main.removeCallbacks(tick);
                if (resumed) main.postDelayed(tick, shown != null && shown.optInt("flag_state") == 9
                    ? FINISHED_POLL_MS : LIVE_POLL_MS);
            });
        });
    }

    /**
     * Cuts the tick chain; a reply already in flight still renders but posts no new tick while
     * paused.
     */
    void pause() {
        resumed = false;
        main.removeCallbacks(tick);
    }

    /**
     * Polls at once when scoring is revealed, restarting the tick chain that pause() cut.
     */
    void resume() {
        resumed = true;
        if (enabled) poll();
    }

    /**
     * Removing every pending main-thread message also drops posted replies. A reply posted later
     * finds destroyed set, and its poll() call returns at once. shutdownNow() interrupts a running
     * fetch.
     */
    void destroy() {
        destroyed = true;
        revision++;
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
    }

    /**
     * Pairs an accepted feed with the wall-clock time it arrived; poll() uses that time both for
     * pruning and for the delay choice.
     */
    private static final class Frame {
        final long fetched;
        final JSONObject data;
        Frame(long fetched, JSONObject data) {
            this.fetched = fetched;
            this.data = data;
        }
    }
}
