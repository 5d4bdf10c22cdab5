/*
 * Runs the app's single main screen. The screen offers four bottom tabs (Home, Watch, Weekend,
 * Standings) and a Settings page. Each `render()` clears `content` and rebuilds the selected tab
 * from the current fields, so state lives in fields, not in views. Background work goes through
 * `task()`: it runs on a three-thread pool and posts results back to the main handler, which drops
 * them once the activity is destroyed. Season data comes from `CupRepository`, and Kayo catalogue
 * tiles from `KayoApi`. The tiles are collected into `Video` objects, deduplicated and saved to
 * preferences. Kayo sign-in uses a device code: a browser tab for approval, then a polling
 * `Runnable` that keeps checking for the approved token.
 */
package com.torbetro.pistoncup;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.Duration;
import java.time.Instant;
import java.time.Year;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Every catalogue search, season load, results fetch and sign-in check runs on this pool.
     * `onDestroy` calls `shutdownNow`, so work still queued at that point never runs.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(3);
    /**
     * Worker results are posted through this handler, and `clockTick` and `poll` are scheduled on
     * it. `onDestroy` removes every pending callback and message, which stops both loops.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private SharedPreferences preferences;
    private KayoApi api;
    private CupRepository repository;
    private PlaybackHistory playbackHistory;
    /**
     * Set when the device token is accepted while the activity is paused, for example while the
     * user is still in the sign-in tab; `onResume` then calls `finishLogin` so profile choice
     * happens on a visible screen.
     */
    private boolean profileAfterLogin;
    /**
     * Set in `onResume` and cleared in `onPause`; `clockTick` stops rescheduling itself once this
     * is false, and a finished sign-in only opens the profile picker straight away when this is
     * true.
     */
    private boolean resumed;
    /**
     * Kept in the saved instance state so the welcome prompt is not shown again after a rotation
     * or other recreation of the same screen.
     */
    private boolean loginPromptShown;
    /**
     * Checked by `task` callbacks and by `poll` so that no posted result touches views or fields
     * after `onDestroy`.
     */
    private boolean destroyed;

    /**
     * Stack of folder pages opened in Watch: `openVideo` pushes the current page before entering a
     * folder, and the back card and `onBackPressed` pop it; it is cleared whenever the root
     * catalogue is reloaded.
     */
    private final Deque<Page> history = new ArrayDeque<>();
    /**
     * The three nav arrays hold four slots for Home, Watch, Weekend and Standings.
     * `renderNavigation` fills them once and reuses them. Settings (tab 4) has no slot and is
     * reached through the header gear.
     */
    private final LinearLayout[] navItems = new LinearLayout[4];
    private final Ui.Icon[] navIcons = new Ui.Icon[4];
    private final TextView[] navLabels = new TextView[4];

    /**
     * Null until a cached or fresh season is available; `onCreate` fills it from
     * `repository.cached` so the first render can show saved data before `loadSeason` replaces it.
     */
    CupData.Season season;
    private int selectedSeason;
    private int archiveYear;
    /**
     * Zero, or any round `season.round` cannot find, makes `selectedRace` fall back to the
     * featured race for the current time.
     */
    private int selectedRound;
    /**
     * Empty means no season load error; otherwise it holds the `friendly()` message shown in place
     * of the calendar and standings.
     */
    private String notice = "";
    /**
     * Empty means the last catalogue load or search succeeded with results; otherwise it is shown
     * as the coverage update note and in the empty Watch state.
     */
    private String kayoNotice = "";
    /**
     * Non-null only while a device sign-in is pending; `poll`, `updateStatus` and `updateConnect`
     * all branch on it, and `savePending` persists it.
     */
    private String loginId;
    /**
     * Epoch milliseconds after which a pending sign-in is abandoned; `login` sets it ten minutes
     * (600000 ms) after the code is issued.
     */
    private long deadline;
    private String watchQuery = "";
    /**
     * Holds one of the three Watch section names; `onCreate` maps any other restored value onto
     * one of them.
     */
    private String watchFilter = "Sessions";
    private String resultsKind = "Race";
    private String resultsKey = "";
    /**
     * Cap on how many earlier-weekend videos `renderWatchVideos` shows. It is reset to 24 when the
     * filter or search text changes, and each "More coverage" tap adds 24.
     */
    private int visibleVideos = 24;
    /**
     * The catalogue as last loaded, searched or restored. Callers replace it wholesale rather than
     * editing it in place, then persist it with `saveCatalogue`.
     */
    List<Video> videos = new ArrayList<>();
    /**
     * Results are keyed as "season:round:kind", for example "2024:12:Race". `resultLoading` holds
     * keys with a fetch in flight, and `resultAttempts` holds the millisecond time each key's last
     * fetch started.
     */
    private final Map<String, JSONArray> resultCache = new HashMap<>();
    private final Set<String> resultLoading = new HashSet<>();
    private final Map<String, Long> resultAttempts = new HashMap<>();
    /**
     * Holds the keys of session groups whose alternative streams are open; the key format is built
     * in `coverageGroups`, so groups stay open across re-renders.
     */
    private final Set<String> expandedSessions = new HashSet<>();
    /**
     * A page with empty params stands for the root catalogue; `loadCollection` treats empty params
     * as a request for a full catalogue reload.
     */
    private Page current = new Page("", "NASCAR Cup");
    /**
     * The two reveal flags apply to a single visit. They are cleared when the user leaves their
     * tab, when protection is switched back on, and on pause while protection is on.
     */
    private boolean revealResults;
    private boolean revealStandings;
    private boolean heroExpanded;
    private boolean showTeams;
    private boolean showCalendar;
    /**
     * These three flags guard against overlap. `seasonLoading` makes `loadSeason` return early.
     * `kayoLoading` makes catalogue loads return early and sends searches to `pendingSearch`.
     * `polling` keeps a second token check from starting while one is in flight.
     */
    private boolean seasonLoading;
    private boolean kayoLoading;
    private boolean polling;
    /**
     * Holds a single queued search. A newer query made during a load replaces any older queued
     * one, and `nextSearch` runs it after the current load finishes, succeeds or fails.
     */
    private String pendingSearch;
    /**
     * Once-a-minute tick while the screen is resumed. It refreshes only the countdown, venue clock
     * and mini player, which `render` nulls or rebuilds, so it never rebuilds the whole tab.
     * `onResume` removes any pending tick before posting, so only one chain runs.
     */
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            if (!resumed || destroyed) return;
            updateCountdown();
            updateVenueClock();
            renderMiniPlayer();
            main.postDelayed(this, 60_000L);
        }
    };

    /**
     * Checks once whether the pending device code has been approved, then reschedules itself:
     * after 5 s while waiting, or after 10 s following a failed check.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // `polling` stops `schedulePoll(0)` from `onResume` or `onNewIntent` from starting a
            // second request while one is still on the worker.
            if (destroyed || loginId == null || polling) return;
            // Past the deadline, the pending login is cleared and saved as cleared before the
            // message is shown, so a later resume does not poll again.
            if (System.currentTimeMillis() > deadline) {
                cancelLogin();
                status.setText("Sign-in timed out. Try again.");
                return;
            }
            // The id is captured so that a result arriving after the user cancelled, or started a
            // new sign-in, is ignored by the checks below.
            String expected = loginId; polling = true;
            worker.execute(() -> {
                try {
                    String approved = api.deviceToken(expected);
                    main.post(() -> { polling = false;
                        if (destroyed || !expected.equals(loginId)) return;
                        // An empty token string is the not-yet-approved case, which only schedules
                        // another check.
                        if (!approved.isEmpty()) {
                            // Token acceptance runs on the main thread. If it throws,
                            // `cancelLogin` clears the pending state first and `error()` then
                            // reports the message and re-enables the connect button.
                            try { api.acceptDeviceToken(approved); }
                            catch (Exception error) { cancelLogin(); error(error); return; }
                            // With `loginId` now null, `savePending` clears the stored pending
                            // login and relabels the connect button.
                            loginId = null; savePending(); status.setText("Kayo connected.");
                            profileAfterLogin = true;
                            // When paused, the profile step waits for `onResume`, which sees
                            // `profileAfterLogin` and calls `finishLogin`.
                            if (resumed) finishLogin();
                        } else {
                            schedulePoll(5000);
                        }
                    });
                } catch (Exception error) {
                    main.post(() -> { polling = false;
                        if (destroyed || !expected.equals(loginId)) return;
                        status.setText("Sign-in check failed. Return here to retry, or cancel sign-in.");
                        // A failed check keeps the login pending and retries after 10 s, until the
                        // user cancels or the deadline passes.
                        schedulePoll(10000);
                    });
                }
            });
        }
    };

    /**
     * Season, race and session timing all go through this overridable method. Login deadlines and
     * cache ages use `System.currentTimeMillis` directly instead.
     */
    protected Instant now() { return Instant.now(); }
    /**
     * Spoiler protection defaults to on when the preference has never been written.
     */
    boolean spoilers() { return preferences.getBoolean("spoilers", true); }
    private int dp(int value) { return Ui.dp(this, value); }
    /**
     * Formats an instant in the device's time zone with the given pattern and the default locale.
     */
    private String time(Instant value, String format) {
        return value.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(format, Locale.getDefault()));
    }
    /**
     * Every title shown to the user goes through `Spoilers.title` with the current protection
     * flag.
     */
    private String safeTitle(String value) { return Spoilers.title(value, spoilers()); }

    /**
     * The order matters. Restored state and any pending login are read first, and
     * `restoreCatalogue` runs before `build` and `render` so the first frame already shows the
     * saved catalogue. `loadInitialData` starts last, after the views its callbacks use exist.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        loginPromptShown = state != null && state.getBoolean("loginPromptShown");
        api = new KayoApi(this); repository = new CupRepository(this); playbackHistory = new PlaybackHistory(this);
        preferences = getSharedPreferences("paddock", MODE_PRIVATE);
        // Without a saved choice, the season defaults to the current calendar year.
        selectedSeason = preferences.getInt("season", Year.now().getValue());
        season = repository.cached(selectedSeason);
        SharedPreferences pending = getSharedPreferences("pending-login", MODE_PRIVATE);
        deadline = pending.getLong("deadline", 0);
        // A pending login is resumed only when not signed in and its ten-minute deadline has not
        // passed; otherwise the stored id is ignored.
        if (!api.signedIn() && deadline > System.currentTimeMillis()) loginId = pending.getString("id", null);
        if (state != null) {
            // The restored tab is clamped to 0–4, the range `render` switches on.
            tab = Math.max(0, Math.min(4, state.getInt("tab")));
            selectedRound = state.getInt("round");
            watchQuery = state.getString("query", "");
            watchFilter = state.getString("filter", "Sessions");
            showTeams = state.getBoolean("teams");
        }
        if (state != null) heroExpanded = state.getBoolean("heroExpanded");
        // Restored filters outside the three current sections are migrated. For example, "Minis"
        // or "Highlights" becomes "Short cuts", and any other unknown value becomes "Sessions".
        if (!Arrays.asList("Sessions", "Short cuts", "Extras").contains(watchFilter))
            watchFilter = watchFilter.equals("Minis") || watchFilter.equals("Highlights") ? "Short cuts" : "Sessions";
        restoreCatalogue(); build(); render(); loadInitialData();
    }

    private void promptKayoConnection() {
        // The prompt is skipped when already shown, when signed in, when a sign-in is pending, or
        // when the activity is going away. It is posted from `onResume`, so these are checked at
        // run time.
        if (loginPromptShown || api.signedIn() || loginId != null || isFinishing() || isDestroyed()) return;
        loginPromptShown = true;
        new Sheet.Builder(this).setTitle("Connect Kayo to watch")
                .setMessage("Welcome to Piston Cup. Connect your own Kayo account before watching NASCAR Cup streams. Your Slipstream login isn’t shared with this separate app.")
                .setPositiveButton("Connect Kayo", (d, w) -> login())
                .setNegativeButton("Browse first", null)
                .show();
    }

    protected void loadInitialData() {
        loadSeason(false);
        // A saved catalogue with schema below 2 is not restored, so such a catalogue is always
        // force-reloaded.
        if (api.signedIn()) loadKayo(preferences.getInt("catalogueSchema", 0) < 2);
    }

    /**
     * Builds the fixed frame once, in this order: header, status line, pull-to-refresh scroll area
     * (weight 1, taking the remaining height), mini player strip, and bottom navigation. Each
     * `render` then refills only `content`.
     */
    private void build() {
        root = Ui.column(this); root.setBackground(new Ui.Ambient());
        // Pads the root by the system bar insets so the header and navigation stay clear of the
        // status and navigation bars.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            root.setPadding(0, insets.getSystemWindowInsetTop(), 0,
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        refresh = new SwipeRefreshLayout(this);
        refresh.setColorSchemeColors(0xFFFFCF32);
        refresh.setProgressBackgroundColorSchemeColor(0xFF151E30);
        // Pull to refresh always forces a season reload. When signed in, it also returns Watch to
        // the root page and reloads the catalogue, so any open folder is left.
        refresh.setOnRefreshListener(() -> { loadSeason(true);
            if (api.signedIn()) { current = new Page("", "NASCAR Cup"); history.clear(); loadKayo(true); } });
        scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        content = Ui.column(this); content.setPadding(dp(20), dp(6), dp(20), dp(24));
        scroll.addView(content); refresh.addView(scroll);
        navigation = Ui.row(this);
        root.addView(header());
        status = Ui.text(this, "", 12, 0xFFA5B1C8, false);
        status.setPadding(dp(22), 0, dp(22), dp(7)); root.addView(status);
        // Height 0 with weight 1 lets the refresh area fill whatever the header, status, mini
        // player and navigation leave.
        root.addView(refresh, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        miniPlayer = Ui.column(this); root.addView(miniPlayer);
        root.addView(navigation, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(74)));
        setContentView(root);
    }

    private LinearLayout root;
    private SwipeRefreshLayout refresh;
    private ScrollView scroll;
    private LinearLayout content;
    private LinearLayout navigation;
    private LinearLayout miniPlayer;
    private TextView status;
    private TextView protectionLabel;
    /**
     * Tab index: 0 Home, 1 Watch, 2 Weekend, 3 Standings, 4 Settings.
     */
    int tab;
    /**
     * These are nulled at the start of every render and set only by the views that show them. Tick
     * and update methods therefore touch only what is on screen.
     */
    private TextView countdown, connect, venueClock;

    /**
     * Returns early when destroyed or before `build` has made `root`. Otherwise it refreshes the
     * header and status, rebuilds the chosen tab, then the mini player and navigation, and finally
     * syncs the refresh spinner with both loading flags.
     */
    void render() {
        if (destroyed || root == null) return;
        updateStatus(); protectionLabel.setText(spoilers() ? "PROTECTED" : "SPOILERS ON");
        protectionLabel.setTextColor(spoilers() ? 0xFFFFCF32 : 0xFFA5B1C8);
        protectionLabel.setContentDescription(spoilers() ? "Spoiler protection is on. Tap to change." : "Spoilers are visible. Tap to change.");
        // Clearing the ticking view references here keeps `clockTick` from writing to views of a
        // tab that is no longer shown.
        content.removeAllViews(); countdown = null; connect = null; venueClock = null;
        switch (tab) { case 1: watch(); break;
            case 2: weekend(); break; case 3: standings(); break; case 4: settings(); break; default: home(); break; }
        renderMiniPlayer();
        renderNavigation(); refresh.setRefreshing(seasonLoading || kayoLoading);
    }

    private void renderAnimated() { render(); Ui.enter(content); }

    private View header() {
        LinearLayout bar = Ui.row(this); bar.setPadding(dp(21), dp(14), dp(12), dp(10));
        ImageView app = new ImageView(this); app.setImageResource(R.mipmap.ic_launcher);
        bar.addView(app, new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView brand = Ui.text(this, " PISTON CUP", 20, 0xFFF1F5F9, true);
        brand.setLetterSpacing(.04f); Ui.weighted(bar, brand, 1);
        // render keeps this label in sync.
        protectionLabel = Ui.text(this, spoilers() ? "PROTECTED" : "SPOILERS ON", 11,
                spoilers() ? 0xFFFFCF32 : 0xFFA5B1C8, true);
        protectionLabel.setGravity(Gravity.CENTER); protectionLabel.setMinWidth(dp(94)); protectionLabel.setMinHeight(dp(48));
        protectionLabel.setOnClickListener(v -> toggleSpoilers());
        bar.addView(protectionLabel);
        FrameLayout settingsButton = new FrameLayout(this);
        Ui.Icon gear = new Ui.Icon(this, "settings", 0xFFA5B1C8);
        FrameLayout.LayoutParams iconLayout = new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER);
        settingsButton.addView(gear, iconLayout);
        settingsButton.setContentDescription("Settings");
        // The gear is the only way into tab 4, since the bottom navigation has four items.
        settingsButton.setOnClickListener(v -> navigate(4));
        bar.addView(settingsButton, new LinearLayout.LayoutParams(dp(44), dp(48)));
        return bar;
    }

    /**
     * The status line shows a pending Kayo approval first. Otherwise it shows the season label,
     * with a loading note only while no season exists yet, or a saved-data note when the season is
     * stale.
     */
    private void updateStatus() {
        if (status == null) return;
        String text = "NASCAR CUP  /  " + selectedSeason;
        if (loginId != null) text = "Waiting for Kayo approval — return after approving";
        else if (seasonLoading && season == null) text += "  ·  Loading calendar";
        else if (season != null && season.stale) text += "  ·  Saved data";
        status.setText(text);
    }

    /**
     * On the first call it creates the four items and stores them in the arrays; later calls only
     * restyle them. While tab 4 is open, no item is highlighted.
     */
    private void renderNavigation() {
        navigation.setPadding(dp(8), dp(9), dp(8), dp(5));
        navigation.setBackgroundColor(0xFF101A2D);
        String[] labels = {"Home", "Watch", "Weekend", "Standings"};
        String[] icons = {"home", "watch", "calendar", "standings"};
        for (int index = 0; index < labels.length; index++) {
            final int destination = index;
            if (navItems[index] == null) {
                LinearLayout item = Ui.column(this); item.setGravity(Gravity.CENTER);
                Ui.Icon icon = new Ui.Icon(this, icons[index], 0xFFA5B1C8);
                navIcons[index] = icon; item.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));
                Ui.gap(item, 5);
                TextView label = Ui.text(this, labels[index], 11, 0xFFA5B1C8, true);
                navLabels[index] = label; label.setGravity(Gravity.CENTER);
                item.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(18)));
                item.setOnClickListener(v -> navigate(destination));
                item.setContentDescription(labels[index]);
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                layout.leftMargin = layout.rightMargin = dp(3);
                navigation.addView(item, layout); navItems[index] = item;
            }
            boolean selected = tab == index;
            navItems[index].setBackground(Ui.background(this, selected ? 0xFF263D66 : 0, 14, 0));
            navItems[index].setSelected(selected);
            navIcons[index].setColour(selected ? 0xFFFFCF32 : 0xFFA5B1C8);
            navLabels[index].setTextColor(selected ? 0xFFFFCF32 : 0xFFA5B1C8);
        }
    }

    /**
     * Leaving Standings or Weekend drops any one-visit reveal. The previous tab is recorded so
     * back from Settings can return there. Choosing the current tab still re-renders.
     */
    private void navigate(int index) {
        if (index != tab) {
            if (tab == 3) revealStandings = false;
            if (tab == 2) revealResults = false;
            previousTab = tab; tab = index; scroll.scrollTo(0, 0);
            InputMethodManager input = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(root.getWindowToken(), 0);
        }
        render(); Ui.enter(content);
        // Entering Watch while signed in with an empty catalogue starts a non-forced catalogue
        // load.
        if (index == 1 && api.signedIn() && videos.isEmpty()) loadKayo(false);
    }

    // ---- Home ----
    private TextView heading(String text) {
        TextView view = Ui.text(this, text, 26, 0xFFF1F5F9, true);
        content.addView(view); Ui.gap(content, 8); return view;
    }
    private void paragraph(String text) {
        content.addView(Ui.text(this, text, 14, 0xFFA5B1C8, false)); Ui.gap(content, 16);
    }
    private void section(String title) {
        Ui.gap(content, 8); content.addView(Ui.text(this, title, 19, 0xFFF1F5F9, true)); Ui.gap(content, 12);
    }
    /**
     * A null action leaves the card without a button, and the callback is then unused.
     */
    private void message(String title, String body, String action, Runnable callback) {
        LinearLayout card = Ui.card(this); card.addView(Ui.text(this, title, 18, 0xFFF1F5F9, true));
        Ui.gap(card, 8); card.addView(Ui.text(this, body, 14, 0xFFA5B1C8, false));
        if (action != null) { Ui.gap(card, 14); card.addView(Ui.action(this, action, true, callback)); }
        Ui.addCard(content, card);
    }

    /**
     * Returns null without a season. An explicitly chosen round wins; if `season.round` finds
     * nothing, for example round 0, the featured race for now is used.
     */
    private CupData.Race selectedRace() {
        if (season == null) return null;
        CupData.Race race = season.round(selectedRound);
        return race == null ? season.featured(now()) : race;
    }

    /**
     * Builds Home in this order: featured race hero, continue-watching card, live videos, live TV
     * entry, then, only when signed in, catch-up sessions, short cuts and browse actions.
     */
    private void home() {
        CupData.Race race = season == null ? null : season.featured(now());
        if (race != null) hero(race);
        else message("Your next race weekend", notice.isEmpty() ? "Loading the NASCAR Cup calendar…" : notice,
                "Refresh calendar", () -> loadSeason(true));

        // The continue card needs a saved asset that is neither complete nor dismissed, and it
        // only appears when `savedArtwork` finds a tile with artwork.
        if (!playbackHistory.asset().isEmpty() && !playbackHistory.complete()
                && !playbackHistory.dismissed()) {
            section(playbackHistory.live() ? "Keep watching" : "Continue watching");
            JSONObject tile = savedArtwork(playbackHistory.asset());
            if (tile != null) {
                LinearLayout row = videoRow(new Video(tile, true), this::resumeHistory,
                        playbackHistory.live() ? "RESUME LIVE COVERAGE"
                                : "RESUME · " + duration(playbackHistory.lastPosition()) + " watched");
                TextView dismiss = Ui.text(this, "×", 25, 0xFFA5B1C8, false);
                dismiss.setGravity(Gravity.CENTER); dismiss.setContentDescription("Dismiss continue watching");
                dismiss.setOnClickListener(action -> { playbackHistory.dismiss(); render(); });
                row.addView(dismiss, new LinearLayout.LayoutParams(dp(44), dp(54)));
                Ui.addCard(content, row);
            }
        }

        // Collects live video tiles that `CupScope` allows, and shows at most the first two.
        List<Video> liveNow = new ArrayList<>();
        for (Video video : videos)
            if (video.tile.kind == CatalogueTile.Kind.VIDEO && video.tile.live
                    && CupScope.allowed(video.json, video.trusted))
                liveNow.add(video);
        if (!liveNow.isEmpty()) {
            section("Live now");
            for (int i = 0; i < Math.min(2, liveNow.size()); i++)
                addVideo(content, liveNow.get(i));
        }
        Ui.addCard(content, Ui.action(this, "Live coverage & TV guide  ›", false, this::channels));

        // Signed-out users get the connect prompt and nothing further, since the sections below
        // depend on the catalogue.
        if (!api.signedIn()) {
            message("Your Cup race desk", "Connect your Kayo subscription to watch available Cup coverage here.",
                    "Connect Kayo", this::login);
            return;
        }

        CupData.Race weekend = catchupRace();
        List<Video> sessions = new ArrayList<>();
        List<Video> extras = new ArrayList<>();
        for (Video video : videos) {
            if (video.tile.kind != CatalogueTile.Kind.VIDEO) continue;
            // When a catch-up weekend exists, only videos resolved to that exact race object are
            // kept. Each is put in a list by its section; videos whose section is neither
            // "Sessions" nor "Short cuts" are left out here.
            if (weekend != null && video.race(season) != weekend) continue;
            String rail = Coverage.section(video.json);
            if (rail.equals("Sessions")) sessions.add(video);
            else if (rail.equals("Short cuts")) extras.add(video);
        }
        section(weekend == null ? "Latest sessions" : "Catch up · " + weekend.shortName());
        if (sessions.isEmpty()) {
            message("Coverage is on its way", kayoNotice.isEmpty() ? "Your available Cup sessions will appear here." : kayoNotice,
                    "Browse coverage", () -> navigate(1));
        } else if (weekend != null) coverageGroups(content, sessions, weekend);
        else {
            for (int i = 0; i < Math.min(5, sessions.size()); i++)
                addVideo(content, sessions.get(i));
        }
        if (!extras.isEmpty()) {
            section("Weekend in short");
            for (int i = 0; i < Math.min(3, extras.size()); i++)
                addVideo(content, extras.get(i));
        }
        LinearLayout actions = Ui.card(this);
        actions.addView(Ui.action(this, "Browse race weekends", true, () -> navigate(1)));
        Ui.gap(actions, 10);
        actions.addView(Ui.action(this, "Features, shows & track guides", false, () -> {
            // The filter and race are set before `navigate`, so the Watch tab renders already
            // narrowed to Extras for this weekend.
            watchFilter = "Extras"; watchRace = weekend; navigate(1);
        }));
        Ui.addCard(content, actions);
    }

    /**
     * Walks races from last to first and returns the latest race that has started and has at least
     * one video resolved to it. For example, if rounds 10 and 11 have started but only round 10
     * has video, round 10 is returned. Otherwise it falls back to `season.coverageWeekend`.
     */
    private CupData.Race catchupRace() {
        if (season == null) return null;
        for (int i = season.races.size() - 1; i >= 0; i--) {
            CupData.Race race = season.races.get(i);
            if (!race.raceStarted(now())) continue;
            for (Video video : videos)
                if (video.tile.kind == CatalogueTile.Kind.VIDEO && video.race(season) == race)
                    return race;
        }
        return season.coverageWeekend(now());
    }

    private void hero(CupData.Race race) {
        FrameLayout card = new FrameLayout(this);
        card.setBackground(new Ui.HeroArt(this)); card.setClipToOutline(true);
        LinearLayout panel = Ui.column(this); panel.setPadding(dp(21), dp(22), dp(21), dp(20));
        // With no session still to come, the label reads "RACE WEEKEND" and the countdown shows
        // one of the non-timer states.
        CupData.Session next = race.nextSession(now());
        panel.addView(Ui.label(this, (next == null ? "RACE WEEKEND" : "UP NEXT") + "  /  EVENT " + race.round));
        Ui.gap(panel, 18);
        panel.addView(Ui.text(this, race.shortName(), 34, 0xFFF1F5F9, true)); Ui.gap(panel, 4);
        panel.addView(Ui.text(this, race.name, 18, 0xFFF1F5F9, false)); Ui.gap(panel, 10);
        panel.addView(Ui.text(this, race.circuit, 13, 0xFFB9CBE8, false)); Ui.gap(panel, 22);
        // The countdown view is created here and filled straight away. `updateCountdown` works out
        // the featured race again itself, so `clockTick` can keep it current without this method.
        countdown = Ui.text(this, "", 24, 0xFFFFCF32, true); panel.addView(countdown); updateCountdown();
        panel.addView(Ui.text(this, next == null ? "Find live coverage or catch up in Watch"
                : "until " + next.name + " · " + time(next.start, "EEE h:mm a"), 12, 0xFFB9CBE8, false));

        Ui.gap(panel, 20); LinearLayout buttons = Ui.row(this);
        Ui.weighted(buttons, Ui.action(this, "Race weekend", true, () -> {
            // Opening the weekend sets `selectedRound` first, so the Weekend tab shows this race
            // rather than its fallback.
            selectedRound = race.round; navigate(2); }), 1);
        View gap = new View(this); buttons.addView(gap, new LinearLayout.LayoutParams(dp(10), 1));
        Ui.weighted(buttons, Ui.action(this, "Watch  ›", false, () -> watchRace(race)), 1);
        panel.addView(buttons);

        Ui.gap(panel, 18);
        LinearLayout schedule = Ui.column(this);
        schedule.setVisibility(heroExpanded ? View.VISIBLE : View.GONE);
        for (CupData.Session session : race.sessions)
            sessionRow(schedule, race, session, false);
        LinearLayout scheduleButton = Ui.row(this);
        TextView scheduleTitle = Ui.text(this, "Weekend schedule · " + race.sessions.size()
                + " sessions", 13, 0xFFF1F5F9, true);
        Ui.weighted(scheduleButton, scheduleTitle, 1);
        // A one-slot array lets the toggle lambda, built before the disclosure view exists, reach
        // that view later to rotate its first child.
        View[] disclosure = new View[1];
        Runnable toggle = () -> {
            // `heroExpanded` is saved in instance state, so the schedule stays open or closed
            // across recreation.
            heroExpanded = !heroExpanded;
            Ui.toggle(card, schedule, heroExpanded);
            if (disclosure[0] instanceof FrameLayout)
                ((FrameLayout) disclosure[0]).getChildAt(0).animate()
                        .rotation(heroExpanded ? 180 : 0)
                        .setDuration(Ui.animationsEnabled() ? 180 : 0).start();
        };
        disclosure[0] = Ui.disclosure(this, heroExpanded,
                "Expand or collapse weekend schedule", toggle);
        scheduleButton.addView(disclosure[0], new LinearLayout.LayoutParams(dp(44), dp(44)));
        scheduleButton.setOnClickListener(action -> toggle.run());
        scheduleButton.setTag("hero-schedule-toggle");
        panel.addView(scheduleButton); schedule.setTag("hero-schedule"); panel.addView(schedule);
        card.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); Ui.addCard(content, card);
    }

    /**
     * With no upcoming session, the text is chosen in order: missing start time, past season, more
     * than six hours after the race start, or weekend coverage. Otherwise the time to the next
     * session start is split into days, hours and minutes. For example, 1565 minutes shows "01d
     * 02h 05m".
     */
    private void updateCountdown() {
        if (countdown == null || season == null) return;
        CupData.Race race = season.featured(now());
        CupData.Session next = race == null ? null : race.nextSession(now());
        if (next == null) countdown.setText(
                race != null && race.race.start == null ? "START TIME TBC"
                : selectedSeason < Year.now().getValue() ? "SEASON ARCHIVE"
                : race != null && race.race.start != null
                && race.race.start.plus(Duration.ofHours(6)).isBefore(now())
                ? "SEASON COMPLETE" : "WEEKEND COVERAGE");
        else {
            // Clamped at zero, so a session whose start has just passed shows all zeros, not
            // negative values.
            long minutes = Math.max(0, Duration.between(now(), next.start).toMinutes());
            countdown.setText(String.format(Locale.getDefault(), "%02dd   %02dh   %02dm",
                    minutes / 1440, (minutes / 60) % 24, minutes % 60));
        }
    }

    // ---- Watch ----
    private CupData.Race watchRace;
    private LinearLayout watchList;
    /**
     * Narrowing to a race also clears the search, resets to Sessions, and returns to the root page
     * with an empty folder history.
     */
    private void watchRace(CupData.Race race) { watchRace = race; watchQuery = ""; watchFilter = "Sessions";
        current = new Page("", "NASCAR Cup"); history.clear(); navigate(1); }

    /**
     * Builds the Watch tab's controls. The video list itself goes into `watchList`, so search
     * typing can refresh just the list through `renderWatchVideos` without rebuilding the text
     * field.
     */
    private void watch() {
        heading("Your Cup coverage");
        LinearLayout tools = Ui.row(this);
        Ui.weighted(tools, Ui.action(this, watchRace == null ? "Race archive ▾" : watchRace.shortName() + " ▾", false, this::watchRacePicker), 1);
        Ui.gap(tools, 0);
        TextView liveButton = Ui.action(this, "Live TV", false, this::channels);
        tools.addView(liveButton, new LinearLayout.LayoutParams(dp(86), dp(44)));
        TextView more = Ui.action(this, "⋯", false, this::watchTools);
        more.setContentDescription("Search and coverage tools");
        tools.addView(more, new LinearLayout.LayoutParams(dp(48), dp(44))); Ui.addCard(content, tools);
        if (!api.signedIn()) {
            message("Connect Kayo to watch", "Your existing subscription powers the streams.", "Connect Kayo", this::login);
        }
        // The back card appears only inside a folder; it pops the previous page and reloads it.
        if (!history.isEmpty()) Ui.addCard(content, Ui.action(this, "‹ " + safeTitle(current.title), false,
                () -> { current = history.pop(); loadCollection(current); }));

        EditText query = new EditText(this); query.setSingleLine(true); query.setTextColor(0xFFF1F5F9);
        query.setHintTextColor(0xFFA5B1C8); query.setTextSize(14);
        query.setHint("Search Cup coverage"); query.setPadding(dp(15), dp(13), dp(15), dp(13));
        query.setBackground(Ui.background(this, 0xFF151E30, 13, 0xFF303D57));
        // The search field stays hidden until there is query text or the tools menu reveals it by
        // tag.
        query.setText(watchQuery); query.setVisibility(watchQuery.isEmpty() ? View.GONE : View.VISIBLE);
        query.setTag("watch-search");
        content.addView(query, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44))); Ui.gap(content, 6);

        HorizontalScrollView filterScroll = new HorizontalScrollView(this);
        filterScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout filters = Ui.row(this);
        for (String item : new String[]{"Sessions", "Short cuts", "Extras"}) {
            // Changing the filter resets the page size to 24 before re-rendering.
            TextView chip = Ui.chip(this, item, watchFilter.equals(item), () -> {
                watchFilter = item; visibleVideos = 24; render(); Ui.enter(watchList);
            });
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); layout.rightMargin = dp(8);
            filters.addView(chip, layout);
        }
        filterScroll.addView(filters); content.addView(filterScroll); Ui.gap(content, 12);
        if (!kayoNotice.isEmpty()) {
            TextView note = Ui.text(this, "Coverage update · tap for details", 11, 0xFFA5B1C8, false);
            note.setOnClickListener(action -> new Sheet.Builder(this).setTitle("Coverage update")
                    .setMessage(kayoNotice).setPositiveButton("OK", null).show());
            content.addView(note); Ui.gap(content, 8);
        }
        if (spoilers()) {
            content.addView(Ui.text(this, "Editorial titles and results hidden · Kayo artwork stays visible", 11, 0xFFA5B1C8, false));
            Ui.gap(content, 12);
        }
        watchList = Ui.column(this);
        content.addView(watchList);
        renderWatchVideos();
        // The listener is added after `setText`, so restoring `watchQuery` above does not trigger
        // a render. Typing re-renders only the list, so the field keeps focus.
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                watchQuery = s.toString(); visibleVideos = 24; renderWatchVideos();
            }
            @Override public void afterTextChanged(Editable value) {}
        });
    }

    /**
     * Filters the catalogue through `matchesWatch`, then lays it out in one of two ways. With a
     * chosen race, the matches form one grouped block. Otherwise, videos from the current coverage
     * weekend come first, then earlier weekends newest first, then unidentified items, capped by
     * `visibleVideos`.
     */
    private void renderWatchVideos() {
        if (watchList == null) return;
        watchList.removeAllViews();
        List<Video> matching = new ArrayList<>();
        for (Video video : videos)
            if (matchesWatch(video)) matching.add(video);
        if (watchRace != null) {
            watchList.addView(Ui.label(this, watchRace.shortName() + " · Cup Series · "
                    + watchRace.name + " · " + watchRace.season));
            Ui.gap(watchList, 12); coverageGroups(watchList, matching, watchRace);
        } else {
            CupData.Race relevant = season == null ? null : season.coverageWeekend(now());
            // This local list shadows the `current` page field inside this branch.
            List<Video> current = new ArrayList<>();
            List<Video> earlier = new ArrayList<>();
            for (Video video : matching) {
                if (relevant != null && video.race(season) == relevant) current.add(video);
                else earlier.add(video);
            }
            if (!current.isEmpty()) {
                watchList.addView(Ui.label(this, "THIS WEEKEND  /  " + relevant.shortName()
                        + " · " + relevant.name));
                Ui.gap(watchList, 12); coverageGroups(watchList, current, relevant);
            }
            if (!earlier.isEmpty()) {
                Ui.gap(watchList, 12);
                watchList.addView(Ui.label(this, "MORE RACE WEEKENDS & Cup"));
                Ui.gap(watchList, 12);
                // The key "%04d:%03d:%s" (year, round, label) is zero-padded, so string order is
                // year then round; the reverse comparator puts the newest first. For example,
                // "2024:012:…" comes before "2024:003:…", which comes before "2023:…". Round 0 is
                // used when no race resolves.
                Map<String, List<Video>> weekends = new TreeMap<>(Comparator.reverseOrder());
                Map<String, String> labels = new HashMap<>();
                List<Video> extras = new ArrayList<>();
                for (Video video : earlier) {
                    CupData.Race race = video.race(season);
                    // Folders, and videos whose weekend can be neither resolved nor inferred, go
                    // to the unidentified block at the end.
                    if (video.tile.kind == CatalogueTile.Kind.FOLDER) { extras.add(video); continue; }
                    String shown = race == null ? RaceSearch.inferredWeekend(video.json)
                            : race.shortName() + " · " + race.name;
                    if (shown.isEmpty()) { extras.add(video); continue; }
                    // The year comes from `RaceSearch.year` with a fallback: the resolved race's
                    // season, or the selected season when no race was found.
                    int year = RaceSearch.year(video.json, race == null ? selectedSeason : race.season);
                    String key = String.format(Locale.ROOT, "%04d:%03d:%s", year,
                            race == null ? 0 : race.round, shown);
                    weekends.computeIfAbsent(key, item -> new ArrayList<>()).add(video);
                    labels.put(key, shown + " · " + year);
                }
                // The cap is checked only before each weekend, so a whole weekend is always drawn.
                // For example, with a cap of 24 and weekends of 20 and 10 videos, both draw and
                // `rendered` becomes 30.
                int rendered = 0;
                for (Map.Entry<String, List<Video>> entry : weekends.entrySet()) {
                    if (rendered >= visibleVideos) break;
                    Ui.divider(watchList); watchList.addView(Ui.text(this,
                            labels.get(entry.getKey()), 20, 0xFFF1F5F9, true));
                    Ui.gap(watchList, 12); coverageGroups(watchList, entry.getValue(), null);
                    rendered += entry.getValue().size();
                }
                // Unidentified items fill whatever room the cap leaves, one at a time.
                if (rendered < visibleVideos && !extras.isEmpty()) {
                    Ui.divider(watchList);
                    watchList.addView(Ui.label(this, "MORE Cup · WEEKEND NOT IDENTIFIED"));
                    Ui.gap(watchList, 12);
                    for (Video video : extras) {
                        if (rendered >= visibleVideos) break;
                        rendered++;
                        addVideo(watchList, video);
                    }
                }
                // The more button appears while some earlier videos were not drawn; each tap
                // raises the cap by 24 and redraws only the list.
                if (earlier.size() > rendered)
                    Ui.addCard(watchList, Ui.action(this, "More coverage", false, () -> {
                        visibleVideos += 24; renderWatchVideos(); }));
            }
        }
        if (matching.isEmpty()) {
            LinearLayout empty = Ui.card(this);
            empty.addView(Ui.text(this,
                    kayoLoading ? "Finding your Cup coverage…" : "No sessions found",
                    19, 0xFFF1F5F9, true));
            Ui.gap(empty, 10);
            // The empty-state text uses the catalogue notice first, then race-specific guidance
            // when a race is chosen, and a generic hint otherwise.
            empty.addView(Ui.text(this,
                    !kayoNotice.isEmpty() ? kayoNotice
                    : watchRace != null ? "Search Kayo’s catalogue for this Cup race. Undated coverage from repeat tracks may be under Event not identified; use Search or Show every available weekend. Available replays depend on Kayo’s rights and retention."
                    : "Try another filter or connect Kayo.", 14, 0xFFA5B1C8, false));
            if (watchRace != null) {
                Ui.gap(empty, 14);
                empty.addView(Ui.action(this, "Search Kayo for this weekend", true,
                        () -> searchArchive(watchRace)));
            }
            Ui.addCard(watchList, empty);
        }
        // Any non-blank query adds an offer to search Kayo remotely, prefixed with "NASCAR Cup".
        if (!watchQuery.isBlank()) Ui.addCard(watchList, Ui.action(this, "Search Kayo: "
                + watchQuery, false, () -> remoteSearch("NASCAR Cup " + watchQuery)));
    }

    /**
     * Groups videos by session slot, ordered by `Coverage.order` and then by name. Each slot shows
     * its best stream with the others hidden behind a disclosure. Non-groupable videos and folders
     * are listed after all groups, in their given order.
     */
    private void coverageGroups(LinearLayout parent, List<Video> coverage, CupData.Race race) {
        Map<String, List<Video>> slots = new TreeMap<>(Comparator
                .comparingInt(Coverage::order).thenComparing(value -> value));
        List<Video> other = new ArrayList<>();
        for (Video video : coverage) {
            String slot = Coverage.session(video.json);
            if (Coverage.groupable(video.json) && video.tile.kind != CatalogueTile.Kind.FOLDER)
                slots.computeIfAbsent(slot, key -> new ArrayList<>()).add(video);
            else other.add(video);
        }
        for (Map.Entry<String, List<Video>> entry : slots.entrySet()) {
            List<Video> choices = entry.getValue();
            // Live first, then standard-commentary full replays, other full replays, then the rest.
            choices.sort(Comparator.comparingInt(video -> video.tile.live
                    && !Coverage.isFeed(video.json) ? 0
                    : Coverage.format(video.json).equals("Full replay")
                    && Coverage.commentary(video.json).equals("Standard") ? 1
                    : Coverage.format(video.json).equals("Full replay") ? 2 : 3));
            Video best = choices.get(0);
            // A slot with a single video gets a plain row and no disclosure.
            if (choices.size() == 1) { addVideo(parent, best); continue; }
            // The key combines race, filter and best asset id, so the same slot under another
            // filter or race opens on its own. With no race, the key starts with ":".
            String sessionKey = (race == null ? "" : race.season + ":" + race.round)
                    + ":" + watchFilter + ":" + best.tile.assetId;
            boolean open = expandedSessions.contains(sessionKey);
            LinearLayout group = Ui.column(this); group.setTag("session-group:" + entry.getKey());
            LinearLayout row = videoRow(best, () -> openVideo(best, false), null);
            LinearLayout alternatives = Ui.column(this);
            alternatives.setPadding(dp(14), 0, 0, 0);
            alternatives.setVisibility(open ? View.VISIBLE : View.GONE);
            for (int i = 1; i < choices.size(); i++) {
                Video choice = choices.get(i);
                Ui.gap(alternatives, 8);
                alternatives.addView(videoRow(choice, () -> openVideo(choice, false), null));
            }
            View[] arrow = new View[1];
            Runnable toggle = () -> {
                // `Set.add` returns false when the key was already present, which here means the
                // group was open; the key is then removed. `value` is the new open state.
                boolean value = expandedSessions.add(sessionKey);
                if (!value) expandedSessions.remove(sessionKey);
                Ui.toggle(group, alternatives, value);
                if (arrow[0] instanceof FrameLayout)
                    ((FrameLayout) arrow[0]).getChildAt(0).animate()
                            .rotation(value ? 180 : 0)
                            .setDuration(Ui.animationsEnabled() ? 180 : 0).start();
                arrow[0].setContentDescription((value ? "Hide" : "Show")
                        + " options for " + entry.getKey());
            };
            arrow[0] = Ui.disclosure(this, open, (open ? "Hide" : "Show")
                    + " options for " + entry.getKey(), toggle);
            arrow[0].setTag("session-arrow");
            row.addView(arrow[0], new LinearLayout.LayoutParams(dp(44), dp(54)));
            group.addView(row); group.addView(alternatives); Ui.addCard(parent, group);
        }
        for (Video video : other) addVideo(parent, video);
    }

    /**
     * Menu actions are matched by index: 0 shows the search field, 1 searches broadly, 2 switches
     * to Short cuts and searches minis for the relevant race, 3 clears race and search, and 4
     * forces a catalogue reload.
     */
    private void watchTools() {
        new Sheet.Builder(this).setTitle("Cup collection")
                .setItems(new String[]{"Search sessions", "Find more Cup coverage",
                        "Find Cup Minis & highlights", "Show every available weekend",
                        "Refresh Kayo catalogue"}, (dialog, item) -> {
                    if (item == 0) {
                        View field = content.findViewWithTag("watch-search");
                        if (field != null) {
                            field.setVisibility(View.VISIBLE); field.requestFocus();
                            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                    if (item == 1) discoverCameras();
                    if (item == 2) { watchFilter = "Short cuts";
                        // Minis are searched for the chosen race, or else the current coverage
                        // weekend; with neither, the query is "NASCAR Mini".
                        CupData.Race race = watchRace != null ? watchRace : season == null ? null : season.coverageWeekend(now());
                        remoteSearch("NASCAR " + (race == null ? "" : race.shortName() + " ") + "Mini"); }
                    if (item == 3) { watchRace = null; watchQuery = ""; renderAnimated(); }
                    if (item == 4) loadKayo(true);
                }).show();
    }

    private void watchRacePicker() {
        // Lists seasons from the current year back to 1950, newest first. Picking one loads that
        // year's calendar on the worker, then offers its events in a second sheet.
        int current = Year.now().getValue(), oldest = 1950;
        String[] years = new String[current - oldest + 1];
        for (int index = 0; index < years.length; index++) years[index] = String.valueOf(current - index);
        new Sheet.Builder(this).setTitle("Race archive · Season").setItems(years, (dialog, index) -> {
            archiveYear = Integer.parseInt(years[index]); int year = archiveYear;
            run(() -> repository.calendar(year), races -> {
                String[] names = new String[races.size()];
                for (int i = 0; i < names.length; i++)
                    names[i] = String.format(Locale.ROOT, "%02d · %s", races.get(i).round,
                            races.get(i).name + (races.get(i).completed(now()) ? " · Completed" : ""));
                new Sheet.Builder(this).setTitle(year + " · Cup event").setItems(names,
                        (pickerDialog, choice) -> {
                            // Choosing an event narrows Watch to it and searches Kayo for it, for
                            // example "NASCAR <short name> <season>".
                            CupData.Race race = races.get(choice); watchRace(race); searchArchive(race);
                        }).show();
            });
        }).show();
    }

    private void discoverCameras() { remoteSearch("NASCAR Cup"); }
    private void searchArchive(CupData.Race race) {
        String location = race.shortName();
        remoteSearch("NASCAR " + location + " " + race.season);
    }
    /**
     * Runs at most one queued search, clearing the slot first so a failure does not repeat it.
     */
    private void nextSearch() {
        if (pendingSearch == null) return;
        String query = pendingSearch; pendingSearch = null; remoteSearch(query);
    }
    /**
     * Requires sign-in, and queues the query instead when a load is in progress. It searches the
     * query as given, then again with any 20xx year removed after a 350 ms pause. For example,
     * "NASCAR Daytona 2024" also searches "NASCAR Daytona". Results are deduplicated, merged ahead
     * of the current catalogue and saved.
     */
    private void remoteSearch(String query) {
        if (!api.signedIn()) { login(); return; }
        if (kayoLoading) { pendingSearch = query; return; }
        kayoLoading = true; render();
        task(() -> {
            List<Video> found = collect(api.search(query), false);
            String broad = query.replaceAll("\\b20\\d{2}\\b", "").trim();
            if (!broad.equals(query)) { Thread.sleep(350); found.addAll(collect(api.search(broad), false)); }
            return deduplicate(found);
        }, found -> {
            // New results go first, so deduplication keeps their position and fills gaps from the
            // older copies.
            kayoLoading = false; List<Video> merged = new ArrayList<>(found); merged.addAll(videos);
            videos = deduplicate(merged); saveCatalogue();
            kayoNotice = found.isEmpty() ? "Kayo returned no matches for that search. Older coverage may no longer be available." : "";
            render(); nextSearch();
        }, error -> { kayoLoading = false; kayoNotice = friendly(error); render(); nextSearch(); });
    }

    private boolean matchesWatch(Video video) {
        // Rejects tiles that `CupScope` disallows and unavailable tiles. When a race is chosen,
        // folders and tiles that do not match that race are rejected too.
        CatalogueTile tile = video.tile; if (!CupScope.allowed(video.json, video.trusted) || tile.kind == CatalogueTile.Kind.UNAVAILABLE) return false;
        if (watchRace != null && (tile.kind == CatalogueTile.Kind.FOLDER || !RaceSearch.matches(video.json, watchRace))) return false;
        // The query is compared against the title as it would be displayed (after `safeTitle`),
        // both sides normalised by `RaceSearch.normal`.
        if (!watchQuery.isEmpty() && !RaceSearch.normal(safeTitle(tile.title)).contains(RaceSearch.normal(watchQuery))) return false;
        return Coverage.section(video.json).equals(watchFilter);
    }

    private void addVideo(LinearLayout parent, Video video) {
        if (!CupScope.allowed(video.json, video.trusted)) return;
        Ui.addCard(parent, videoRow(video, () -> openVideo(video, false), null));
    }

    /**
     * Builds a fixed-size artwork box with a text label over the image. On a successful load, the
     * label hides and the box stops being clickable. On failure, the label says so and a tap
     * retries once, with the same handling.
     */
    private FrameLayout thumbnail(JSONObject tile, int width, int height) {
        FrameLayout box = new FrameLayout(this);
        box.setBackground(Ui.background(this, 0xFF101A2D, 10, 0xFF303D57));
        box.setClipToOutline(true);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("Kayo artwork · " + safeTitle(tile.optString("Title", "NASCAR Cup")));
        box.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView fallback = Ui.text(this, "Loading artwork…", 10, 0xFFA5B1C8, false);
        fallback.setGravity(Gravity.CENTER); fallback.setPadding(dp(6), dp(4), dp(6), dp(4));
        box.addView(fallback, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String artwork = Artwork.url(tile);
        Artwork.load(image, artwork, () -> { fallback.setVisibility(View.GONE); box.setOnClickListener(null); box.setClickable(false); },
                () -> { fallback.setText("Artwork unavailable");
                    box.setOnClickListener(action -> { fallback.setText("Loading artwork…"); Artwork.load(image, artwork,
                            () -> { fallback.setVisibility(View.GONE); box.setOnClickListener(null); box.setClickable(false); },
                            () -> fallback.setText("Artwork unavailable")); }); });
        box.setLayoutParams(new LinearLayout.LayoutParams(dp(width), dp(height)));
        return box;
    }

    /**
     * Builds one catalogue row. The badge is the override if given; otherwise it is LIVE, or the
     * tile kind or format, followed by the duration when known.
     */
    private LinearLayout videoRow(Video video, Runnable action, String badgeOverride) {
        CatalogueTile tile = video.tile;
        LinearLayout row = Ui.row(this);
        row.setPadding(dp(10), dp(10), dp(10), dp(10));
        row.setBackground(Ui.glass(this, 0xFF151E30, 18));
        row.setTag("video:" + tile.assetId);
        FrameLayout art = thumbnail(video.json, 108, 76);
        if (tile.kind == CatalogueTile.Kind.VIDEO) art.addView(new Ui.Icon(this, "watch", 0xFFFFCF32), new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER));
        row.addView(art);
        LinearLayout text = Ui.column(this); text.setPadding(dp(12), 0, dp(3), 0);
        TextView name = Ui.text(this, safeTitle(tile.title), 14, 0xFFF1F5F9, true);
        name.setMaxLines(3); name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name); Ui.gap(text, 7);
        String kind = tile.kind == CatalogueTile.Kind.FOLDER ? "COLLECTION  ›"
                : tile.kind == CatalogueTile.Kind.UPCOMING ? "UPCOMING"
                : Coverage.format(video.json).toUpperCase(Locale.ROOT);
        String duration = Coverage.durationLabel(video.json);
        String badge = badgeOverride != null ? badgeOverride
                : (tile.live ? "● LIVE" : kind) + (duration.isEmpty() ? "" : " · " + duration);
        TextView meta = Ui.text(this, badge, 10,
                tile.live ? 0xFFFF6A72 : 0xFFFFCF32, true);
        meta.setLetterSpacing(.05f); text.addView(meta);
        if (Coverage.commentary(video.json).equals("Alternative")) {
            Ui.gap(text, 4); text.addView(Ui.text(this, "Alternative commentary", 11, 0xFFA5B1C8, false));
        }
        Ui.weighted(row, text, 1);
        row.setOnClickListener(view -> action.run());
        // Long press offers a restart choice only for on-demand videos; live and folder tiles have
        // no such menu.
        if (tile.kind == CatalogueTile.Kind.VIDEO && !tile.live)
            row.setOnLongClickListener(view -> { new Sheet.Builder(this).setTitle(safeTitle(tile.title))
                    .setItems(new String[]{"Play / resume", "Play from the beginning"},
                            (dialog, choice) -> openVideo(video, choice == 1)).show(); return true; });
        return row;
    }

    /**
     * Folders open as a new page, and are ignored while a load runs so the history stack cannot
     * get ahead of the data. Upcoming tiles only show a toast. Videos are recorded in playback
     * history, with their tile, before playback starts.
     */
    private void openVideo(Video video, boolean startOver) {
        if (!api.signedIn()) { login(); return; }
        if (video.tile.kind == CatalogueTile.Kind.FOLDER) {
            if (kayoLoading) return;
            // Folder contents are not race-filtered, so the chosen race is cleared.
            history.push(current); current = new Page(video.tile.navParams, video.tile.title); watchRace = null; loadCollection(current);
        } else if (video.tile.kind == CatalogueTile.Kind.UPCOMING) {
            Toast.makeText(this, "This session has not started yet", Toast.LENGTH_SHORT).show();
        } else {
            playbackHistory.opened(video.tile.assetId); playbackHistory.rememberTile(video.tile.assetId, video.json); play(video.tile.assetId, video.tile.title, video.tile.live, startOver, video.json.optBoolean("IsLinear"));
        }
    }

    /**
     * If the playback service is already playing or loading this asset, the player is brought to
     * the front with its original request. A live linear history item is replayed only if its
     * channel is still listed. Anything else replays from history.
     */
    private void resumeHistory() {
        PlaybackService service = PlaybackService.current;
        if (service != null && playbackHistory.asset().equals(service.request.getStringExtra("asset"))
                && (service.player != null || service.loading)) {
            startActivity(new Intent(this, PlaybackActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtras(service.request));
        } else if (api.signedIn()) {
            if (playbackHistory.live() && playbackHistory.linear())
                run(() -> CupScope.liveChannels(api.liveChannels()), channels -> {
                    for (int i = 0; i < channels.length(); i++) {
                        JSONObject channel = channels.optJSONObject(i);
                        if (channel != null && channel.optString("AssetId").equals(playbackHistory.asset())) {
                            play(playbackHistory.asset(), safeTitle(channelLabel(channel)), true, false, true);
                            return;
                        }
                    }
                    Toast.makeText(this, "That channel is not currently listed as showing NASCAR Cup",
                            Toast.LENGTH_LONG).show();
                    navigate(1);
                });
            else play(playbackHistory.asset(), playbackHistory.title(), playbackHistory.live(), false);
        } else login();
    }

    private void play(String asset, String title, boolean live, boolean startOver) {
        play(asset, title, live, startOver, false);
    }

    /**
     * The race passed to the player is the chosen Watch race, or else the first season race whose
     * name matches the title. Saved artwork travels as a JSON string extra.
     */
    private void play(String asset, String title, boolean live, boolean startOver, boolean linear) {
        if (!api.signedIn()) { login(); return; }
        CupData.Race race = watchRace;
        if (race == null && season != null)
            for (CupData.Race available : season.races)
                if (matchesTitle(title, available)) { race = available; break; }
        Intent intent = new Intent(this, PlaybackActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("asset", asset)
                .putExtra("title", safeTitle(title)).putExtra("rawTitle", title)
                .putExtra("live", live).putExtra("fromStart", startOver).putExtra("linear", linear);
        if (race != null) intent.putExtra("raceId", race.id)
                .putExtra("raceYear", race.season).putExtra("raceCountry", race.country)
                .putExtra("raceDate", race.race.date).putExtra("raceCircuit", race.circuit);
        JSONObject artworkTile = savedArtwork(asset);
        if (artworkTile != null) intent.putExtra("artworkTile", artworkTile.toString());
        startActivity(intent);
    }

    /**
     * Prefers a catalogue tile for the asset that has an artwork URL, then the tile stored in
     * playback history; returns null when neither has artwork.
     */
    private JSONObject savedArtwork(String asset) {
        for (Video video : videos) if (video.tile.assetId.equals(asset)
                && !Artwork.url(video.json).isEmpty()) return video.json;
        JSONObject stored = playbackHistory.tile(asset);
        return stored == null || Artwork.url(stored).isEmpty() ? null : stored;
    }

    /**
     * Wraps the bare title in a JSON object so `RaceSearch.matches` can be used; any JSON error
     * counts as no match.
     */
    private boolean matchesTitle(String title, CupData.Race race) {
        try { return RaceSearch.matches(new JSONObject().put("Title", title), race); }
        catch (Exception ignored) { return false; }
    }

    // ---- Weekend ----
    private JSONArray resultRows;
    /**
     * Shows the selected race's card, notes and venue clock, then starts results prefetching.
     * Results themselves appear only when protection is off or revealed for this visit. While the
     * season calendar is open, the race details are replaced by one card per race.
     */
    private void weekend() {
        heading("Race weekend"); paragraph("Every session, in your local time.");
        CupData.Race race = selectedRace();
        // Without any race (no season loaded), only a refresh card is shown.
        if (race == null) { message("Calendar unavailable", notice.isEmpty() ? "Pull down to load this season’s calendar." : notice, "Refresh", () -> loadSeason(true)); return; }
        LinearLayout selector = Ui.row(this);
        Ui.weighted(selector, Ui.action(this, race.shortName() + (race.completed(now()) ? " · Completed" : "") + "  ▾", false, this::racePicker), 1);
        content.addView(selector); Ui.gap(content, 12);
        Ui.addCard(content, Ui.action(this, showCalendar ? "Hide season calendar" : "View " + selectedSeason + " calendar", false, () -> { showCalendar = !showCalendar; renderAnimated(); }));
        if (showCalendar) {
            for (CupData.Race entry : season.races) calendarRace(entry);
            return;
        }
        LinearLayout card = Ui.card(this);
        card.addView(Ui.label(this, "EVENT " + race.round + "  ·  " + race.country));
        Ui.gap(card, 12); card.addView(Ui.text(this, race.name, 24, 0xFFF1F5F9, true));
        Ui.gap(card, 8); card.addView(Ui.text(this, race.circuit + "\n" + race.locality, 14, 0xFFA5B1C8, false));
        Ui.divider(card);
        for (CupData.Session session : race.sessions) sessionRow(card, race, session, true);
        Ui.gap(card, 14); card.addView(Ui.action(this, "Watch this weekend  ›", true, () -> watchRace(race)));
        Ui.addCard(content, card);
        // Coordinates that are NaN are treated as unknown, and the map action is then left out.
        // Otherwise it opens a geo URI centred on and labelled with the circuit.
        if (!Double.isNaN(race.latitude) && !Double.isNaN(race.longitude))
            Ui.addCard(content, Ui.action(this, "View circuit location", false,
                    () -> openUrl("geo:" + race.latitude + "," + race.longitude + "?q="
                            + race.latitude + "," + race.longitude + "(" + Uri.encode(race.circuit) + ")")));
        weekendExtras(race);
        // Prefetching runs before the spoiler gate, so revealing results can show cached rows
        // straight away.
        prefetchResults(race);

        section("Session results");
        if (spoilers() && !revealResults) {
            protectedCard("Keep this weekend unspoiled",
                    "Race, qualifying and practice results stay hidden until you choose to reveal them.",
                    () -> { revealResults = true; render(); });
            return;
        }
        // A results kind that this race does not offer falls back to "Race".
        if (!Coverage.resultsKinds(race).contains(resultsKind)) resultsKind = "Race";
        HorizontalScrollView resultScroll = new HorizontalScrollView(this);
        resultScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout resultChips = Ui.row(this);
        for (String type : Coverage.resultsKinds(race)) {
            TextView chip = Ui.chip(this, type, resultsKind.equals(type), () -> { resultsKind = type; renderAnimated(); });
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); layout.rightMargin = dp(6);
            resultChips.addView(chip, layout);
        }
        resultScroll.addView(resultChips); content.addView(resultScroll); Ui.gap(content, 14);
        String key = race.season + ":" + race.round + ":" + resultsKind;
        resultsKey = key; resultRows = resultCache.get(key);
        // A key with no cached rows and no fetch in flight means the last attempt failed or is
        // throttled; otherwise `renderResults` shows loading, empty or the table.
        if (resultRows == null && !resultLoading.contains(key))
            paragraph("Results are unavailable right now. Pull down to retry.");
        else renderResults();
        content.addView(Ui.text(this, "Official NASCAR results · Classifications may be revised.",
                11, 0xFFA5B1C8, false));
    }

    private void racePicker() {
        if (season == null) return; String[] items = new String[season.races.size()];
        for (int index = 0; index < items.length; index++) { CupData.Race race = season.races.get(index);
            items[index] = String.format(Locale.getDefault(), "%02d   %s", race.round, race.name + (race.completed(now()) ? " · Completed" : "")); }
        new Sheet.Builder(this).setTitle(selectedSeason + " race calendar").setItems(items,
                (dialog, which) -> selectRace(season.races.get(which))).setNegativeButton("Cancel", null).show();
    }

    /**
     * Selecting a race resets its reveal, cached result view and calendar toggle, then scrolls to
     * the top.
     */
    private void selectRace(CupData.Race race) { selectedRound = race.round; revealResults = false; resultsKey = ""; resultRows = null; showCalendar = false; render(); scroll.scrollTo(0, 0); }

    private void calendarRace(CupData.Race race) {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.label(this, "EVENT " + race.round + (race.completed(now()) ? " · COMPLETED" : "")));
        Ui.gap(card, 8);
        card.addView(Ui.text(this, race.shortName(), 19, 0xFFF1F5F9, true));
        Ui.gap(card, 6);
        card.addView(Ui.text(this, race.race.start == null ? race.race.date + " · Time TBC"
                : time(race.race.start, "EEE d MMM · h:mm a"), 13, 0xFFA5B1C8, false));
        card.setOnClickListener(view -> selectRace(race)); Ui.addCard(content, card);
    }

    /**
     * In action mode, sessions with a known start get an add-to-calendar button. Otherwise any
     * session that starts in the future is tagged "UP NEXT".
     */
    private void sessionRow(LinearLayout parent, CupData.Race race, CupData.Session session, boolean actions) {
        LinearLayout row = Ui.row(this);
        row.setPadding(0, dp(10), 0, dp(10));
        LinearLayout text = Ui.column(this);
        text.addView(Ui.text(this, session.name, 15, 0xFFF1F5F9, true));
        Ui.gap(text, 5);
        text.addView(Ui.text(this, session.start == null ? session.date + " · Time TBC" : time(session.start, "EEE d MMM · h:mm a"), 12, 0xFFA5B1C8, false));
        Ui.weighted(row, text, 1);
        if (actions && session.start != null) {
            TextView add = Ui.text(this, "+", 25, 0xFFFFCF32, false);
            add.setGravity(Gravity.CENTER); add.setContentDescription("Add " + session.name + " to calendar");
            add.setOnClickListener(view -> addToCalendar(race, session));
            row.addView(add, new LinearLayout.LayoutParams(dp(48), dp(48)));
        } else if (session.start != null && session.start.isAfter(now()))
            row.addView(Ui.text(this, "UP NEXT", 9, 0xFFFFCF32, true));
        parent.addView(row);
    }

    /**
     * The calendar entry ends 240 minutes after the start for the session keyed "Race", and 90
     * minutes after otherwise. For example, a 7:00 pm race start ends at 11:00 pm.
     */
    private void addToCalendar(CupData.Race race, CupData.Session session) {
        if (session.start == null) return;
        Intent event = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, "Cup " + race.shortName() + " — " + session.name)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, race.circuit)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, session.start.toEpochMilli())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, session.start.plus(Duration.ofMinutes(session.key.equals("Race") ? 240 : 90)).toEpochMilli())
                .putExtra(CalendarContract.Events.DESCRIPTION, "Official NASCAR session start. Calendar end time is an estimated viewing window. Watch with Piston Cup and your Kayo subscription.");
        // Devices without a calendar app that accepts insert get a toast instead of a crash.
        try { startActivity(event); } catch (ActivityNotFoundException error) { Toast.makeText(this, "No calendar app is available", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Starts a fetch for each result kind of the race, except keys already loading or attempted
     * within the last 600,000 ms (ten minutes). The attempt time is recorded before the fetch, so
     * failures are throttled too. The tab re-renders only when Weekend is showing.
     */
    protected void prefetchResults(CupData.Race race) {
        for (String type : Coverage.resultsKinds(race)) {
            String key = race.season + ":" + race.round + ":" + type;
            if (resultLoading.contains(key) || System.currentTimeMillis()
                    - resultAttempts.getOrDefault(key, 0L) < 600_000) continue;
            resultAttempts.put(key, System.currentTimeMillis());
            resultLoading.add(key);
            task(() -> repository.results(race, type, false), rows -> {
                resultLoading.remove(key); resultCache.put(key, rows);
                if (tab == 2) render();
            }, error -> { resultLoading.remove(key); if (tab == 2) render(); });
        }
    }

    private void weekendExtras(CupData.Race race) {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.label(this, "CUP RACE NOTES"));
        Ui.gap(card, 10); card.addView(Ui.text(this, race.name, 22, 0xFFF1F5F9, true));
        Ui.gap(card, 10);
        // Non-positive distance or lap counts are treated as unknown.
        String distance = race.distance > 0 ? String.format(Locale.getDefault(), "%.1f miles", race.distance) : "Distance TBC";
        card.addView(Ui.text(this, (race.laps > 0 ? race.laps + " scheduled laps · " : "") + distance, 16, 0xFFF1F5F9, true));
        List<String> stages = new ArrayList<>();
        // Reads stage lap counts from `stage_1_laps` to `stage_4_laps` in the raw race JSON;
        // missing or zero stages are skipped.
        for (int index = 1; index <= 4; index++) {
            int laps = race.raw.optInt("stage_" + index + "_laps");
            if (laps > 0) stages.add("Stage " + index + " · " + laps + " laps");
        }
        if (!stages.isEmpty()) { Ui.gap(card, 8); card.addView(Ui.text(this, String.join("\n", stages), 14, 0xFFA5B1C8, false)); }
        Ui.gap(card, 10);
        card.addView(Ui.text(this, "Practice and qualifying follow this event’s published schedule. Stages and race length can change; on-track activity may be postponed.", 13, 0xFFA5B1C8, false));
        if (race.race.start != null) {
            Ui.divider(card);
            card.addView(Ui.text(this, "Green flag · " + time(race.race.start, "EEE d MMM · h:mm a") + " your time", 15, 0xFFF1F5F9, true));
        }
        Ui.addCard(content, card);

        // The venue clock card needs a known venue zone; `venueClock` stays null otherwise, so
        // `clockTick` skips it.
        if (race.venueZone() != null) {
            LinearLayout clock = Ui.card(this); clock.addView(Ui.label(this, "HERE & AT THE TRACK"));
            Ui.gap(clock, 12); venueClock = Ui.text(this, "", 17, 0xFFF1F5F9, true); clock.addView(venueClock);
            updateVenueClock(); Ui.gap(clock, 9);
            if (race.race.start != null) clock.addView(Ui.text(this, "Track start · "
                    + race.race.start.atZone(race.venueZone()).format(DateTimeFormatter.ofPattern("EEE d MMM · h:mm a z", Locale.getDefault())), 12, 0xFFA5B1C8, false));
            Ui.addCard(content, clock);
        }

    }

    private void updateVenueClock() {
        // It reads the selected race again, not a captured one, so the clock follows the race
        // currently chosen.
        if (venueClock == null) return; CupData.Race race = selectedRace();
        if (race == null || race.venueZone() == null) return; DateTimeFormatter format = DateTimeFormatter.ofPattern("EEE h:mm a", Locale.getDefault());
        venueClock.setText("You · " + now().atZone(ZoneId.systemDefault()).format(format) + "\nCircuit · " + now().atZone(race.venueZone()).format(format));
    }

    /**
     * The strip shows while the static `PlaybackService.current` has a player or is loading.
     * Artwork comes from the request's saved tile, then `savedArtwork`, then an empty JSON object,
     * which just shows the fallback label.
     */
    private void renderMiniPlayer() {
        if (miniPlayer == null) return; miniPlayer.removeAllViews();
        PlaybackService service = PlaybackService.current;
        if (service == null || service.player == null && !service.loading) return;
        LinearLayout strip = Ui.row(this); strip.setPadding(dp(14), dp(8), dp(12), dp(8));
        strip.setBackground(Ui.glass(this, 0xFF203E65, 16)); strip.setTag("player-return-strip");
        JSONObject artworkTile = null;
        try { String raw = service.request.getStringExtra("artworkTile");
            if (raw != null) artworkTile = new JSONObject(raw); } catch (Exception ignored) {}
        if (artworkTile == null) artworkTile = savedArtwork(service.request.getStringExtra("asset"));
        if (artworkTile == null) artworkTile = new JSONObject();
        strip.addView(thumbnail(artworkTile, 68, 44));
        TextView label = Ui.text(this, "  " + service.title, 13, 0xFFF1F5F9, true);
        label.setMaxLines(1); label.setEllipsize(TextUtils.TruncateAt.END);
        Ui.weighted(strip, label, 1);
        TextView close = Ui.text(this, "×", 24, 0xFFFFCF32, false); close.setGravity(Gravity.CENTER);
        strip.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
        strip.setOnClickListener(view -> startActivity(new Intent(this, PlaybackActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtras(service.request)));
        // After stopping, the strip is redrawn 200 ms later rather than at once.
        close.setOnClickListener(view -> { service.stopPlayback(); main.postDelayed(this::renderMiniPlayer, 200); });
        miniPlayer.addView(strip);
    }

    /**
     * Null rows show loading and an empty array shows not published. Otherwise it builds one row
     * per entry that has a Driver; race results show points and status, and other kinds show the
     * best lap to three decimals.
     */
    private void renderResults() {
        if (resultRows == null) paragraph("Loading official results…");
        else if (resultRows.length() == 0) paragraph("NASCAR has not published results for this session yet.");
        else {
        LinearLayout table = Ui.card(this);
        for (int index = 0; index < resultRows.length(); index++) {
            JSONObject entry = resultRows.optJSONObject(index); if (entry == null) continue;
            JSONObject driver = entry.optJSONObject("Driver"), constructor = entry.optJSONObject("Constructor");
            if (driver == null) continue;
            String name = "#" + driver.optString("permanentNumber") + "  " + driver.optString("givenName")
                    + " " + driver.optString("familyName");
            String detail = (constructor == null ? "" : constructor.optString("name")) + " · "
                    + entry.optInt("laps") + " laps";
            String right = "—", leftTag = entry.optString("position", "—");
            if (resultsKind.equals("Race")) { right = entry.optInt("points") + " pts"; detail += " · " + entry.optString("status"); }
            else { double best = entry.optDouble("bestLap"); right = best > 0 ? String.format(Locale.ROOT, "%.3fs", best) : "—"; }
            dataRow(table, leftTag, name, detail, right, 0xFFA5B1C8, () -> new Sheet.Builder(this)
                    .setTitle(name).setMessage("Start: " + entry.optInt("grid")
                            + "\nLaps: " + entry.optInt("laps")
                            + "\nLaps led: " + entry.optInt("lapsLed")
                            + "\nPoints: " + entry.optInt("points")
                            + "\nStatus: " + entry.optString("status"))
                    .setPositiveButton("Close", null).show());
        }
        Ui.addCard(content, table); }
    }

    private void protectedCard(String title, String body, Runnable reveal) {
        LinearLayout card = Ui.card(this);
        Ui.Icon icon = new Ui.Icon(this, "eye", 0xFFFFCF32);
        card.addView(icon, new LinearLayout.LayoutParams(dp(30), dp(30))); Ui.gap(card, 16);
        card.addView(Ui.text(this, title, 20, 0xFFF1F5F9, true)); Ui.gap(card, 10);
        card.addView(Ui.text(this, body, 14, 0xFFA5B1C8, false)); Ui.gap(card, 20);
        card.addView(Ui.action(this, "Reveal for this visit", false, reveal));
        Ui.addCard(content, card);
    }

    // ---- Standings ----
    private void standings() {
        heading("Championship"); paragraph(selectedSeason + " NASCAR Cup season");
        LinearLayout toggle = Ui.row(this);
        Ui.weighted(toggle, Ui.chip(this, "Drivers", !showTeams, () -> { showTeams = false; renderAnimated(); }), 1);
        View gap = new View(this); toggle.addView(gap, new LinearLayout.LayoutParams(dp(8), 1));
        Ui.weighted(toggle, Ui.chip(this, "Manufacturers", showTeams, () -> { showTeams = true; renderAnimated(); }), 1);
        content.addView(toggle); Ui.gap(content, 18);

        if (spoilers() && !revealStandings) { protectedCard("The standings can wait",
                "Positions, points and wins are hidden so you can catch up without learning the outcome.",
                () -> { revealStandings = true; render(); }); return; }
        if (season == null) { message("Standings unavailable", notice.isEmpty() ? "Pull down to refresh the season." : notice, "Refresh", () -> loadSeason(true)); return; }
        // Rows are shown in the order the provider gives them; the position text comes from each
        // row.
        JSONArray rows = showTeams ? season.teams : season.drivers;
        paragraph("Official Cup " + (showTeams ? "manufacturer" : "driver") + " standings"
                + (season.stale ? " · Saved data" : ""));
        if (rows.length() == 0) { message("Not available yet", season.notice.isEmpty()
                ? "No championship table has been published for this season." : season.notice, "Refresh", () -> loadSeason(true)); return; }
        LinearLayout table = Ui.card(this);
        for (int index = 0; index < rows.length(); index++) {
            JSONObject item = rows.optJSONObject(index); if (item == null) continue;
            JSONObject participant = item.optJSONObject(showTeams ? "Constructor" : "Driver"); if (participant == null) continue;
            String identifier = participant.optString(showTeams ? "constructorId" : "driverId");
            String name = showTeams ? participant.optString("name")
                    : "#" + participant.optString("permanentNumber") + "  " + participant.optString("givenName") + " " + participant.optString("familyName");
            String sub = showTeams ? participant.optString("nationality") : driverTeam(item);
            // The favourite id is read for the current view, and a star marks the matching driver
            // or manufacturer.
            String favourite = preferences.getString(showTeams ? "favouriteTeam" : "favouriteDriver", "");
            boolean team = showTeams;
            dataRow(table, item.optString("position"), name + (identifier.equals(favourite) ? "  ★" : ""), sub,
                    item.optString("points") + " pts", teamColour(showTeams ? identifier : driverTeamId(item)),
                    () -> standingDetail(item, team));
        }
        Ui.addCard(content, table);
        content.addView(Ui.text(this, "Source: NASCAR official points feed · Provider order retained", 11, 0xFFA5B1C8, false));
    }

    /**
     * Builds one table row: a coloured marker, a left rank, the title and detail, and a right
     * value capped at 113 dp wide. It is clickable only when an action is given.
     */
    private void dataRow(LinearLayout parent, String left, String title, String detail, String value, int markerColour, Runnable action) {
        LinearLayout row = Ui.row(this); row.setPadding(0, dp(12), 0, dp(12));
        View marker = new View(this); marker.setBackground(Ui.background(this, markerColour, 2, 0));
        row.addView(marker, new LinearLayout.LayoutParams(dp(3), dp(34)));
        TextView rank = Ui.text(this, left, 14, 0xFFA5B1C8, true); rank.setGravity(Gravity.CENTER);
        row.addView(rank, new LinearLayout.LayoutParams(dp(33), ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout text = Ui.column(this); text.addView(Ui.text(this, title, 14, 0xFFF1F5F9, true));
        Ui.gap(text, 5); text.addView(Ui.text(this, detail, 11, 0xFFA5B1C8, false));
        Ui.weighted(row, text, 1);
        TextView right = Ui.text(this, value, 13, 0xFFF1F5F9, true); right.setMaxWidth(dp(113));
        right.setGravity(Gravity.END); right.setPadding(dp(7), 0, 0, 0); row.addView(right);
        if (action != null) row.setOnClickListener(view -> action.run());
        parent.addView(row);
    }

    /**
     * The detail sheet's follow button saves the participant's id as the favourite driver or
     * manufacturer and re-renders to show the star.
     */
    private void standingDetail(JSONObject item, boolean team) {
        JSONObject party = item.optJSONObject(team ? "Constructor" : "Driver"); if (party == null) return;
        String name = team ? party.optString("name") : party.optString("givenName") + " " + party.optString("familyName");
        String identifier = party.optString(team ? "constructorId" : "driverId");
        new Sheet.Builder(this).setTitle(name)
                .setMessage(party.optString("nationality") + (team ? "" : "\n" + driverTeam(item))
                        + "\n\n" + item.optString("points") + " points · " + item.optString("wins") + " wins"
                        + (team ? "" : "\n\nStarts: " + item.optInt("starts") + "\nTop 5: " + item.optInt("top5")
                        + " · Top 10: " + item.optInt("top10") + "\nLaps led: " + item.optInt("lapsLed")
                        + "\nStage points: " + item.optInt("stagePoints")))
                .setPositiveButton("Follow " + (team ? "manufacturer" : "driver"),
                        (dialog, which) -> { preferences.edit().putString(team ? "favouriteTeam" : "favouriteDriver",
                                identifier).apply(); render(); }).setNegativeButton("Close", null).show();
    }

    /**
     * Uses only the first entry of "Constructors"; a missing array or entry gives an empty string.
     */
    private String driverTeam(JSONObject driver) {
        JSONArray teams = driver.optJSONArray("Constructors");
        return teams == null || teams.optJSONObject(0) == null ? "" : teams.optJSONObject(0).optString("name");
    }
    private String driverTeamId(JSONObject driver) {
        JSONArray teams = driver.optJSONArray("Constructors");
        return teams == null || teams.optJSONObject(0) == null ? "" : teams.optJSONObject(0).optString("constructorId");
    }
    /**
     * Ids are compared exactly, so only the lowercase ids listed get their own colours; any other
     * id gets the default accent.
     */
    private int teamColour(String team) {
        switch (team) { case "chevrolet": return 0xFFF3C66C;
            case "ford": return 0xFF79AEF4; case "toyota": return 0xFFF67E82; default: return 0xFFFFCF32; }
    }

    // ---- Settings ----
    private void settings() {
        heading("Settings"); paragraph("Your Cup. Your race weekend.");
        LinearLayout updates = Ui.card(this);
        updates.addView(Ui.text(this, "App updates", 18, 0xFFF1F5F9, true));
        Ui.gap(updates, 8);
        updates.addView(Ui.text(this, "Installed version · 0.1.9", 13, 0xFFA5B1C8, false));
        Ui.gap(updates, 12);
        // A one-slot array lets the click lambda hand the button itself to `AppUpdates.check`.
        TextView[] updateButton = new TextView[1];
        updateButton[0] = Ui.action(this, "Check for updates", false,
                () -> AppUpdates.check(this, updateButton[0]));
        updates.addView(updateButton[0]);
        Ui.addCard(content, updates);

        LinearLayout protection = Ui.card(this); protection.addView(Ui.label(this, "SPOILER PROTECTION"));
        Ui.gap(protection, 12); protection.addView(Ui.text(this, spoilers() ? "Keep the outcome a surprise" : "Results are visible", 18, 0xFFF1F5F9, true));
        Ui.gap(protection, 8); protection.addView(Ui.text(this, "Hides results, standings and editorial titles. Kayo artwork stays visible on video cards. You can reveal results for a single visit.", 14, 0xFFA5B1C8, false));
        Ui.gap(protection, 14); protection.addView(Ui.action(this, spoilers() ? "Protection is on  ·  Turn off" : "Turn protection on", spoilers(), this::toggleSpoilers));
        Ui.addCard(content, protection);

        LinearLayout favourites = Ui.card(this); favourites.addView(Ui.label(this, "FOLLOW YOUR FAVOURITES"));
        Ui.gap(favourites, 12); favourites.addView(Ui.action(this, "Driver  ·  " + favouriteName(false), false, () -> pickFavourite(false)));
        Ui.gap(favourites, 10); favourites.addView(Ui.action(this, "Manufacturer  ·  " + favouriteName(true), false, () -> pickFavourite(true)));
        Ui.addCard(content, favourites);

        LinearLayout account = Ui.card(this); account.addView(Ui.label(this, "YOUR KAYO ACCOUNT"));
        Ui.gap(account, 12); account.addView(Ui.text(this, api.signedIn() ? "Connected and ready to watch" : "Connect your subscription", 18, 0xFFF1F5F9, true));
        Ui.gap(account, 9); account.addView(Ui.text(this, "Piston Cup uses your Kayo subscription for NASCAR Cup video. Your password stays on Kayo’s website.", 14, 0xFFA5B1C8, false));
        Ui.gap(account, 14);
        // The account button has three states, matching `updateConnect`. A pending sign-in cancels
        // it, signed in asks before disconnecting, and signed out starts sign-in.
        connect = Ui.action(this, "", !api.signedIn(), () -> {
            if (loginId != null) cancelLogin();
            else if (api.signedIn()) new Sheet.Builder(this).setTitle("Disconnect Kayo?")
                    .setMessage("This removes the saved account connection from Piston Cup.")
                    .setPositiveButton("Disconnect", (dialog, which) -> disconnectKayo())
                    .setNegativeButton("Cancel", null).show();
            else login(); });
        updateConnect(); account.addView(connect);
        if (api.signedIn()) { Ui.gap(account, 10); account.addView(Ui.action(this, "Change Kayo profile", false, this::profiles)); }
        Ui.addCard(content, account);

        LinearLayout activity = Ui.card(this);
        activity.addView(Ui.action(this, "Season  ·  " + selectedSeason, false, this::seasonPicker));
        Ui.gap(activity, 10);
        activity.addView(Ui.action(this, "Clear watching history", false,
                () -> new Sheet.Builder(this).setTitle("Clear watching history?")
                        .setMessage("Saved replay positions and the continue-watching card will be removed.")
                        .setPositiveButton("Clear", (dialog, which) -> { playbackHistory.clear(); render(); })
                        .setNegativeButton("Cancel", null).show()));
        Ui.addCard(content, activity);

        LinearLayout race = Ui.card(this); race.addView(Ui.label(this, "RACE CENTRE / NASCAR"));
        Ui.gap(race, 10); race.addView(Ui.text(this, "Cup timing beside the race", 20, 0xFFF1F5F9, true));
        Ui.gap(race, 8); race.addView(Ui.text(this, "Official Cup scoring, car positions, laps and stage information are available in the portrait player when NASCAR supplies a matching feed. Opt in before revealing positions. This feed is separate from the video and is not synchronized to replays.", 14, 0xFFA5B1C8, false));
        Ui.addCard(content, race);

        LinearLayout about = Ui.card(this); about.addView(Ui.text(this, "Piston Cup 0.1.9", 18, 0xFFF1F5F9, true));
        Ui.gap(about, 10); about.addView(Ui.text(this, "Your Cup Series companion.\n\nRace data: NASCAR official public feeds.\nVideo: your own Kayo subscription; selected Cup events only.\nTimes: " + ZoneId.systemDefault().getId() + ".\n\nIndependent of NASCAR, Kayo and DAZN.", 13, 0xFFA5B1C8, false));
        Ui.gap(about, 14); about.addView(Ui.action(this, "Official NASCAR", false, () -> openUrl("https://www.nascar.com/"))); Ui.addCard(content, about);
    }

    /**
     * When a playback service exists, disconnecting goes through it, and a fresh `KayoApi` is
     * built in its callback. Otherwise logout runs on the worker before re-rendering.
     */
    private void disconnectKayo() {
        PlaybackService service = PlaybackService.current;
        if (service != null) service.disconnect(() -> { api = new KayoApi(this); render(); });
        else run(() -> { api.logout(); return null; }, ignored -> render());
    }

    /**
     * Turning protection off asks for confirmation first. Turning it on is immediate and also
     * clears both one-visit reveals.
     */
    private void toggleSpoilers() {
        if (spoilers()) new Sheet.Builder(this).setTitle("Reveal spoilers?")
                .setMessage("Standings, results and editorial titles may reveal the outcome of sessions you haven’t watched.")
                .setPositiveButton("Show spoilers", (dialog, which) -> { preferences.edit().putBoolean("spoilers", false).apply(); render(); })
                .setNegativeButton("Keep protected", null).show();
        else { preferences.edit().putBoolean("spoilers", true).apply(); revealResults = false; revealStandings = false; render(); }
    }

    /**
     * The array length current − 1948 makes the list run from the current year down to 1949.
     */
    private void seasonPicker() { int current = Year.now().getValue(); String[] years = new String[current - 1948];
        for (int index = 0; index < years.length; index++) years[index] = String.valueOf(current - index);
        new Sheet.Builder(this).setTitle("NASCAR Cup season").setItems(years, (dialog, which) -> {
            selectedSeason = Integer.parseInt(years[which]); preferences.edit().putInt("season", selectedSeason).apply();
            // Switching seasons shows any cached copy straight away, resets round, results,
            // reveals and Watch race, then forces a fresh load.
            season = repository.cached(selectedSeason); selectedRound = 0; resultsKey = ""; resultRows = null;
            revealResults = false; revealStandings = false; watchRace = null; render(); loadSeason(true); })
                .setNegativeButton("Cancel", null).show(); }

    /**
     * Returns "Choose" when no favourite is saved, no season is loaded, or the saved id is not in
     * this season's table.
     */
    private String favouriteName(boolean team) {
        String id = preferences.getString(team ? "favouriteTeam" : "favouriteDriver", "");
        if (id.isEmpty() || season == null) return "Choose"; JSONArray rows = team ? season.teams : season.drivers;
        for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i);
            JSONObject party = row == null ? null : row.optJSONObject(team ? "Constructor" : "Driver");
            if (party != null && party.optString(team ? "constructorId" : "driverId").equals(id))
                return team ? party.optString("name") : party.optString("givenName") + " " + party.optString("familyName"); }
        return "Choose";
    }
    /**
     * Joins the two names with a newline only when both are set; unset ones are left out.
     */
    private String favouriteSummary() { String driver = favouriteName(false), team = favouriteName(true);
        return (driver.equals("Choose") ? "" : driver) + (driver.equals("Choose") || team.equals("Choose") ? "" : "\n")
                + (team.equals("Choose") ? "" : team); }
    private void pickFavourite(boolean team) { if (season == null) { Toast.makeText(this, "Load season data first", Toast.LENGTH_SHORT).show(); return; }
        JSONArray rows = team ? season.teams : season.drivers; List<String[]> choices = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i);
            JSONObject party = row == null ? null : row.optJSONObject(team ? "Constructor" : "Driver");
            if (party != null) choices.add(new String[]{party.optString(team ? "constructorId" : "driverId"),
                    team ? party.optString("name") : party.optString("givenName") + " " + party.optString("familyName")}); }
        // Choices are sorted by display name, then "No favourite" with an empty id is put first,
        // so picking it clears the preference.
        choices.sort(Comparator.comparing(value -> value[1])); choices.add(0, new String[]{"", "No favourite"});
        String[] names = new String[choices.size()]; for (int i = 0; i < names.length; i++) names[i] = choices.get(i)[1];
        new Sheet.Builder(this).setTitle(team ? "Follow a manufacturer" : "Follow a driver")
                .setItems(names, (dialog, which) -> { preferences.edit().putString(team ? "favouriteTeam"
                        : "favouriteDriver", choices.get(which)[0]).apply(); render(); })
                .setNegativeButton("Cancel", null).show(); }

    private void openUrl(String value) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))); }
        catch (ActivityNotFoundException error) { Toast.makeText(this, "No app is available to open this link", Toast.LENGTH_SHORT).show(); } }
    /**
     * Formats whole minutes, with hours once at least 60. For example, 7,500,000 ms gives "2h 5m"
     * and 2,700,000 ms gives "45m".
     */
    private String duration(long milliseconds) { long minutes = milliseconds / 60000;
        return (minutes >= 60 ? (minutes / 60) + "h " + (minutes % 60) : minutes + "") + "m"; }

    // ---- Data and Kayo work ----
    private void loadSeason(boolean refreshData) {
        if (seasonLoading) return; seasonLoading = true; updateStatus(); refresh.setRefreshing(true);
        int targetSeason = selectedSeason;
        task(() -> repository.season(targetSeason, refreshData), loaded -> {
            seasonLoading = false;
            if (targetSeason == selectedSeason) { season = loaded; notice = "";
                CupData.Race upcoming = season.coverageWeekend(now()); if (upcoming != null) prefetchResults(upcoming); }
            else loadSeason(false); render(); }, error -> { seasonLoading = false;
                if (targetSeason == selectedSeason) notice = friendly(error); else loadSeason(false); render(); });
    }

    /**
     * Flattens rows of tiles into `Video` objects. On trusted pages, rows whose title is not Cup
     * but reads like recommendations or other sports are skipped. Each tile is copied and tagged
     * with its rail's title and id under "_PaddockRail". Unavailable tiles are dropped.
     */
    private List<Video> collect(JSONArray array, boolean trustedPage) {
        List<Video> result = new ArrayList<>();
        if (array == null) return result;
        for (int rowIndex = 0; rowIndex < array.length(); rowIndex++) {
            JSONObject row = array.optJSONObject(rowIndex);
            if (row != null && trustedPage && !CupScope.isCup(row.optString("Title"))
                    && row.optString("Title").toLowerCase(Locale.ROOT)
                    .matches(".*(?:recommended|recommendations|other sports|more sports|top picks|trending|you may also|you might also).*"))
                continue;
            JSONArray tiles = row == null ? null : row.optJSONArray("Tiles");
            if (tiles == null) continue;
            for (int tileIndex = 0; tileIndex < tiles.length(); tileIndex++) {
                JSONObject tile = tiles.optJSONObject(tileIndex);
                // Whether a rail is trusted depends on its title and on the page being trusted,
                // and it decides both the scope check and the Video's trust flag.
                if (tile == null || !CupScope.allowed(tile, CupScope.trustedRail(row.optString("Title"), trustedPage))) continue;
                JSONObject candidate = tile;
                try { candidate = new JSONObject(tile.toString())
                        .put("_PaddockRail", row.optString("Title") + " " + row.optString("Id")); }
                catch (Exception ignored) {}
                Video video = new Video(candidate, CupScope.trustedRail(row.optString("Title"), trustedPage));
                if (video.tile.kind != CatalogueTile.Kind.UNAVAILABLE) result.add(video);
            }
        }
        return result;
    }

    /**
     * Keeps the first Video for each `tile.key()`, in first-seen order, and fills its gaps from
     * later duplicates: rail format, artwork fields, positive duration and empty metadata fields.
     * The result is trusted if either copy was. A duplicate whose merge throws is skipped and the
     * earlier copy stays.
     */
    private List<Video> deduplicate(List<Video> values) {
        Map<String, Video> result = new LinkedHashMap<>();
        for (Video video : values) { Video previous = result.get(video.tile.key());
            if (previous == null) result.put(video.tile.key(), video);
            else try
                 { JSONObject merged = new JSONObject(previous.json.toString());
                 if (!Coverage.railFormat(video.json.optString("_PaddockRail")).isEmpty()
                     && Coverage.railFormat(merged.optString("_PaddockRail")).isEmpty())
                     merged.put("_PaddockRail", video.json.optString("_PaddockRail"));
                 if (Artwork.url(merged).isEmpty() && !Artwork.url(video.json).isEmpty())
                     for (String key : new String[]{"Image", "BackgroundImage", "LandscapeImage"})
                         if (video.json.has(key)) merged.put(key, video.json.opt(key));
                 if (merged.optLong("DurationInMillis", 0) <= 0
                     && video.json.optLong("DurationInMillis", 0) > 0)
                     merged.put("DurationInMillis", video.json.optLong("DurationInMillis"));
                 for (String key : new String[]{"Label", "VideoType", "ContentType",
                         "DurationInMillis", "Image"})
                     if ((!merged.has(key) || merged.isNull(key)
                         || merged.optString(key).isEmpty()) && video.json.has(key))
                         merged.put(key, video.json.opt(key));
                 boolean trusted = previous.trusted || video.trusted;
                 result.put(video.tile.key(), new Video(merged, trusted));
                 } catch (Exception ignored) {} }
        return new ArrayList<>(result.values());
    }

    /**
     * Skips a non-forced load when the catalogue is non-empty and was saved within the last
     * 300,000 ms (five minutes). Only a failure of the main search reaches the error handler.
     * Extra pages and mini searches that fail are skipped silently.
     */
    private void loadKayo(boolean force) {
        if (!api.signedIn() || kayoLoading) return;
        if (!force && !videos.isEmpty() && System.currentTimeMillis()
                 - preferences.getLong("catalogueSaved", 0) < 300000) return;
        kayoLoading = true; kayoNotice = ""; refresh.setRefreshing(true);
        task(() -> { List<Video> catalogue = collect(api.search(), false);
            // The base folder is the first Cup folder whose title names none of the other series
            // in the pattern; its page is loaded as trusted and put ahead of the search results.
            Video base = null; for (Video item : catalogue) if (item.tile.kind == CatalogueTile.Kind.FOLDER
                           && CupScope.isCup(item.tile.title)
                           && !item.tile.title.toLowerCase(Locale.ROOT).matches(".*(?:xfinity|truck|arca|o.reilly).*")) { base = item; break; }
            if (base != null) try { List<Video> trusted = collect(api.page(base.tile.navParams), true);
                if (!trusted.isEmpty()) { trusted.addAll(catalogue); catalogue = trusted; } } catch (Exception ignored) {}
            try { List<Video> minis = collect(api.search("NASCAR Mini"), false); catalogue.addAll(minis);
                for (Video item : minis) if (item.tile.kind == CatalogueTile.Kind.FOLDER && CupScope.isCup(item.tile.title)
                        && item.tile.title.toLowerCase(Locale.ROOT).contains("mini"))
                    try { catalogue.addAll(collect(api.page(item.tile.navParams), true)); } catch (Exception ignored) {}
            } catch (Exception ignored) {}
            // Each `race(season)` call runs here on the worker to fill the Video's race cache
            // ahead of rendering.
            catalogue = deduplicate(catalogue); for (Video item : catalogue) item.race(season); return catalogue;
        }, catalogue -> { kayoLoading = false; videos = catalogue; current = new Page("", "NASCAR Cup");
            history.clear(); saveCatalogue(); render(); nextSearch(); },
        error -> { kayoLoading = false; kayoNotice = friendly(error); render(); nextSearch(); });
    }

    /**
     * Empty params means the root page, which always reloads the whole catalogue. A folder result
     * is applied only if that page is still current when it arrives.
     */
    private void loadCollection(Page page) {
        if (page.params.isEmpty()) { loadKayo(true); return; }
        if (kayoLoading) return;
        kayoLoading = true; render();
        task(() -> deduplicate(collect(api.page(page.params), true)), catalogue -> {
            kayoLoading = false;
            if (current.params.equals(page.params)) videos = catalogue;
            render(); nextSearch(); },
        error -> { kayoLoading = false; kayoNotice = friendly(error); render(); nextSearch(); });
    }

    /**
     * Saves each tile with its trust flag under schema 2, with the save time that `loadKayo` uses
     * as the freshness mark.
     */
    private void saveCatalogue() { JSONArray encoded = new JSONArray();
        for (Video video : videos) try { encoded.put(new JSONObject().put("tile", video.json)
                .put("trusted", video.trusted)); } catch (Exception ignored) {}
        preferences.edit().putInt("catalogueSchema", 2).putString("catalogue", encoded.toString())
                .putLong("catalogueSaved", System.currentTimeMillis()).apply(); }

    /**
     * Catalogues saved under older schemas are ignored. Saved tiles are re-checked with
     * `CupScope.allowed`. A parse error stops the restore and keeps the entries read before it.
     */
    private void restoreCatalogue() {
        if (preferences.getInt("catalogueSchema", 0) < 2) return;
        try { JSONArray encoded = new JSONArray(preferences.getString("catalogue", "[]"));
            for (int i = 0; i < encoded.length(); i++) { JSONObject item = encoded.getJSONObject(i);
                JSONObject tile = item.getJSONObject("tile"); boolean trusted = item.optBoolean("trusted");
                if (CupScope.allowed(tile, trusted))
                    videos.add(new Video(tile, trusted)); }
        } catch (Exception ignored) {}
    }

    interface Work<T> { T call() throws Exception; }
    interface Done<T> { void accept(T value) throws Exception; }
    interface Failed { void accept(Exception error); }

    /**
     * Like `task`, but failures go to `error()`, which shows a toast and the status text.
     */
    private <T> void run(Work<T> work, Done<T> done) {
        task(work, done, this::error); }

    /**
     * Runs `work` on the pool and posts the outcome to the main thread. Exceptions thrown by
     * `done` also go to `failed`, and neither callback runs once destroyed.
     */
    private <T> void task(Work<T> work, Done<T> done, Failed failed) {
        worker.execute(() -> {
            try { T value = work.call();
                main.post(() -> { if (!destroyed) try { done.accept(value); }
                catch (Exception error) { failed.accept(error); } });
            } catch (Exception error) { main.post(() -> {
                if (!destroyed) failed.accept(error); }); }
        });
    }

    private String friendly(Exception error) {
        // A null exception message is replaced by a generic connection message.
        String value = error.getMessage(); return value == null ? "The connection failed. Please try again." : value;
    }

    /**
     * Re-enables the connect button and shows the message both in the status line and as a long
     * toast.
     */
    private void error(Exception error) { setConnectEnabled(true);
        if (status != null) status.setText(friendly(error));
        Toast.makeText(this, friendly(error), Toast.LENGTH_LONG).show(); updateConnect(); }
    private void setConnectEnabled(boolean enabled) { if (connect != null) connect.setEnabled(enabled); }
    private void updateConnect() { if (connect != null) connect.setText(loginId != null ? "Cancel sign-in"
             : api.signedIn() ? "Disconnect Kayo" : "Connect Kayo"); }
    /**
     * A null `loginId` wipes the stored pending login; otherwise the id and deadline are saved so
     * a restart can resume polling.
     */
    private void savePending() { SharedPreferences.Editor editor =
             getSharedPreferences("pending-login", MODE_PRIVATE).edit();
         if (loginId == null) editor.clear(); else editor.putString("id", loginId).putLong("deadline", deadline);
         editor.apply(); updateConnect(); }

    /**
     * Does nothing while a sign-in is already pending. A code with an empty "secondScreenId" is
     * thrown as an error inside `done`, so `run` reports it. A valid code gets a ten-minute
     * deadline, a prompt to open the approval page, and polling every five seconds.
     */
    private void login() {
        if (loginId != null) return; status.setText("Requesting Kayo sign-in link…"); setConnectEnabled(false);
        run(api::deviceCode, code -> { setConnectEnabled(true); loginId = code.optString("secondScreenId");
            if (loginId.isEmpty()) { loginId = null; throw new Exception("Kayo did not issue a sign-in link."); }
            deadline = System.currentTimeMillis() + 600000; savePending();
            new Sheet.Builder(this).setTitle("Connect through Kayo")
                    .setMessage("Approve this device on Kayo’s website. Then tap Return to Piston Cup at the bottom, or close the sign-in tab.")
                    .setPositiveButton("Open Kayo", (d, w) -> openSignIn())
                    .setNegativeButton("Cancel", (d, w) -> cancelLogin())
                    .setOnCancelListener(dialog -> cancelLogin()).show();
            status.setText("Waiting for Kayo approval…"); schedulePoll(5000); });
    }

    /**
     * The base address can be overridden with the "pistoncup.kayo" system property. Both the
     * toolbar button and the menu item fire an intent with CLEAR_TOP and SINGLE_TOP, so the
     * running screen receives `onNewIntent` and checks approval at once.
     */
    private void openSignIn() {
        String url = System.getProperty("pistoncup.kayo", "https://kayosports.com.au/") + "signin/device/" + Uri.encode(loginId);
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent action = PendingIntent.getActivity(this, 10, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteViews bar = new RemoteViews(getPackageName(), R.layout.login_return);
        CustomTabsIntent tab = new CustomTabsIntent.Builder().setShowTitle(true)
                .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK).setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setSecondaryToolbarViews(bar, new int[]{R.id.return_to_paddock}, action)
                .addMenuItem("Return to Piston Cup", action).build();
        // Without a browser, the error is shown and the pending sign-in is cancelled.
        try { tab.launchUrl(this, Uri.parse(url)); }
        catch (ActivityNotFoundException error) { error(new Exception("Install or enable a browser, then connect Kayo again.")); cancelLogin(); }
    }

    /**
     * Removing before posting keeps at most one poll queued.
     */
    private void schedulePoll(long delay) { main.removeCallbacks(poll); main.postDelayed(poll, delay); }
    /**
     * Clears and saves the pending state, stops polling and re-enables the connect button.
     */
    private void cancelLogin() { loginId = null; savePending(); main.removeCallbacks(poll); setConnectEnabled(true); status.setText("Sign-in cancelled."); }
    private void finishLogin() { profileAfterLogin = false; profiles(); }

    /**
     * Lists live catalogue videos first, then channels `CupScope` reports as showing Cup. The list
     * height is the smaller of 52% of the screen and 112 dp per item; for example, three items get
     * 336 dp unless that is taller.
     */
    private void channels() {
        if (!api.signedIn()) { login(); return; }
        run(api::liveChannels, rawChannels -> {
            JSONArray channels = CupScope.liveChannels(rawChannels);
            LinearLayout list = Ui.column(this);
            Dialog[] openDialog = new Dialog[1];
            int listed = 0;
            for (Video video : videos)
                if (video.tile.live && video.tile.kind == CatalogueTile.Kind.VIDEO
                        && CupScope.allowed(video.json, video.trusted)) {
                    Ui.addCard(list, videoRow(video, () -> {
                        if (openDialog[0] != null) openDialog[0].dismiss();
                        openVideo(video, false); }, "● LIVE EVENT"));
                    listed++;
                }
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.getJSONObject(i);
                JSONObject displayed = new JSONObject(channel.toString())
                        .put("Title", channelLabel(channel)).put("Type", "Live")
                        .put("IsLinear", true);
                Video video = new Video(displayed, true);
                Ui.addCard(list, videoRow(video, () -> {
                    if (openDialog[0] != null) openDialog[0].dismiss();
                    playbackHistory.rememberTile(video.tile.assetId, displayed);
                    play(video.tile.assetId, video.tile.title, true, false, true); }, "● LIVE TV"));
                listed++;
            }
            String note = channels.length() == 0
                    ? "No TV channel is currently verified as showing Cup. Live event streams can still be available below."
                    : "Event streams and TV channels currently showing NASCAR Cup.";
            // With nothing listed at all, this note replaces either channel message.
            if (listed == 0) note = "No live Cup broadcast is listed right now. Find replays, minis and highlights in Watch.";
            ScrollView scroll = new ScrollView(this); scroll.addView(list);
            int height = Math.min(Math.round(getResources().getDisplayMetrics().heightPixels * 0.52f), dp(listed * 112));
            scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            openDialog[0] = new Sheet.Builder(this).setTitle("Live NASCAR Cup").setMessage(note)
                    .setView(scroll).show(); });
    }

    /**
     * The second line always goes through `Spoilers.title` with protection on, whatever the user's
     * setting.
     */
    static String channelLabel(JSONObject channel) {
        String base = channel.optString("Title", "Live Cup channel");
        JSONObject now = CupScope.programme(channel);
        if (now != null) {
            String name = now.optString("Title") + (now.optString("EpisodeTitle").isEmpty() ? ""
                    : " · " + now.optString("EpisodeTitle"));
            if (!name.isEmpty()) base += "\n" + Spoilers.title(name, true);
        }
        return base;
    }

    /**
     * No profiles goes straight to a catalogue reload, and a single profile is chosen
     * automatically. Several profiles open a picker; cancelling it still reloads the catalogue.
     */
    private void profiles() {
        if (!api.signedIn()) { login(); return; }
        run(api::profiles, profileList -> {
            if (profileList == null || profileList.length() == 0) {
                loadKayo(true); render(); return;
            }
            if (profileList.length() == 1) {
                chooseProfile(profileList.getJSONObject(0).getString("profileId")); return;
            }
            String[] names = new String[profileList.length()];
            for (int i = 0; i < names.length; i++) names[i] = profileList.getJSONObject(i)
                    .optString("profileName", "Profile " + (i + 1));
            new Sheet.Builder(this).setTitle("Kayo profile").setItems(names,
                    (dialog, which) -> {
                        try { chooseProfile(profileList.getJSONObject(which).getString("profileId")); }
                        catch (Exception error) { error(error); }
                    }).setNegativeButton("Cancel", (d, w) -> { loadKayo(true); render(); }).show();
        });
    }

    /**
     * The switch runs on the worker; on success the catalogue is force-reloaded for the new
     * profile.
     */
    private void chooseProfile(String identifier) {
        run(() -> { api.switchProfile(identifier); return null; }, ignored -> {
            loadKayo(true); render(); });
    }

    /**
     * Order on resume: the prompt is posted so it checks state after this frame, the tab is
     * re-rendered, and then either the deferred profile step runs or a pending sign-in is checked
     * at once. The clock chain is restarted last.
     */
    @Override protected void onResume() { super.onResume(); resumed = true;
        main.post(this::promptKayoConnection);
        if (root != null) renderAnimated();
        if (profileAfterLogin) finishLogin(); else if (loginId != null) schedulePoll(0);
        main.removeCallbacks(clockTick);
        main.post(clockTick); }
    @Override protected void onPause() { resumed = false;
        // With protection on, one-visit reveals end when the screen is left.
        if (spoilers()) { revealResults = false; revealStandings = false; }
        main.removeCallbacks(clockTick); super.onPause(); }
    /**
     * Arrivals from the sign-in tab's return action land here; a pending sign-in is checked
     * straight away.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent);
        if (loginId != null) schedulePoll(0); }
    /**
     * Back inside a Watch folder goes up one page. From Settings it returns to the previous tab,
     * or Home if that was Settings too. Other tabs go to Home, and Home exits.
     */
    @Override public void onBackPressed() { if (tab == 1 && !history.isEmpty()) { current = history.pop(); loadCollection(current); }
        else if (tab == 4) navigate(previousTab == 4 ? 0 : previousTab);
        else if (tab != 0) navigate(0); else super.onBackPressed(); }

    /**
     * Only navigation, search, filter and toggle state is saved; catalogue and season data come
     * from preferences and the repository on recreation.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState); outState.putBoolean("loginPromptShown", loginPromptShown);
        outState.putBoolean("heroExpanded", heroExpanded);
        outState.putInt("tab", tab); outState.putInt("round", selectedRound); outState.putString("query", watchQuery);
        outState.putString("filter", watchFilter);
        outState.putBoolean("teams", showTeams); }
    /**
     * Marks the screen destroyed before clearing the handler and stopping the pool, so any result
     * already posted is ignored.
     */
    @Override protected void onDestroy() { destroyed = true; main.removeCallbacksAndMessages(null); worker.shutdownNow(); super.onDestroy(); }

    /**
     * Pairs a catalogue tile's JSON with its parsed tile and whether it came from a trusted rail.
     * The race it resolves to is cached per season object and worked out again only when a
     * different season instance is passed; a null season gives null.
     */
    static final class Video {
        final JSONObject json; final CatalogueTile tile; final boolean trusted;
        CupData.Season resolvedSeason; CupData.Race resolvedRace;
        CupData.Race race(CupData.Season season) {
            if (season != resolvedSeason) { resolvedSeason = season; resolvedRace =
                season == null ? null : RaceSearch.resolve(json, season.races); }
            return resolvedRace;
        }
        Video(JSONObject json, boolean trusted) { this.json = json; tile = new CatalogueTile(json); this.trusted = trusted; }
    }
    /**
     * The tab open before the last tab change; back from Settings returns here.
     */
    private int previousTab;
    /**
     * A catalogue page: navigation params for the folder and the title shown on the back card;
     * empty params means the root catalogue.
     */
    private static final class Page {
        final String params, title; Page(String params, String title) { this.params = params; this.title = title; }
    }
}
