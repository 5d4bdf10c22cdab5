/*
 * Shows the player, title and race centre for the asset in its intent, while PlaybackService owns
 * the playback itself. Each show forwards the intent's extras to the service and builds a fresh
 * RaceCentre in the scrolling panel. The player is never handed over directly: the attach loop
 * reads it from the running service and re-links the PlayerView whenever it changes, null
 * included. The lifecycle methods keep RaceCentre's resume, pause and destroy in step with that
 * loop.
 */
package com.torbetro.pistoncup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.util.Objects;

/**
 * The portrait player: the service's player, the spoiler-safe title and the race centre below.
 * The view picks up the service's player on a half-second tick while resumed.
 */
public final class PlaybackActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private PlayerView video;
    private TextView title;
    private LinearLayout panel;
    private RaceCentre raceCentre;
    /**
     * Each tick swaps the view's player only when the service's differs, then reschedules itself
     * every 500 ms until onPause or onDestroy removes it.
     */
    private final Runnable attach = new Runnable() {
        @Override public void run() {
            Player player = player();
            if (video.getPlayer() != player) video.setPlayer(player);
            main.postDelayed(this, 500);
        }
    };

    /**
     * Null while no service is running or before its stream has started.
     */
    private static Player player() {
        PlaybackService service = PlaybackService.current;
        return service == null ? null : service.player;
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = Ui.column(this); root.setBackground(new Ui.Ambient());
        video = new PlayerView(this); video.setBackgroundColor(0xFF000000);
        // The height is width × 9 / 16 in integer pixels, a 16:9 box: a 1080-pixel-wide screen
        // gives 607.
        root.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().widthPixels * 9 / 16));
        title = Ui.text(this, "", 18, 0xFFF1F5F9, true);
        title.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));
        root.addView(title);
        ScrollView scroll = new ScrollView(this);
        panel = Ui.column(this); panel.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 16));
        scroll.addView(panel);
        // Zero height with weight 1 lets the scroll area fill whatever space the video and title
        // leave.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        show();
    }

    /** Starts the service with this intent's extras (it ignores a repeat of its asset unless asked for the start) and shows its race. */
    private void show() {
        // putExtras copies every extra of the current intent, so asset, title and fromStart reach
        // the service unchanged.
        startService(new Intent(this, PlaybackService.class).putExtras(getIntent()));
        title.setText(getIntent().getStringExtra("title"));
        // RaceCentre gets the player method rather than a player, which may still be null at this
        // point.
        raceCentre = new RaceCentre(this, panel, PlaybackActivity::player, getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Compared before setIntent replaces the old intent; two intents without an asset also
        // count as the same.
        boolean same = Objects.equals(intent.getStringExtra("asset"), getIntent().getStringExtra("asset"));
        setIntent(intent);
        // The same asset without fromStart keeps playback and the current race centre; anything
        // else tears down and rebuilds them.
        if (same && !intent.getBooleanExtra("fromStart", false)) return;
        raceCentre.destroy(); panel.removeAllViews();
        show();
    }

    /**
     * Posted rather than run, so the first attach happens after onResume has returned.
     */
    @Override protected void onResume() { super.onResume(); raceCentre.resume(); main.post(attach); }

    @Override protected void onPause() { super.onPause(); raceCentre.pause(); main.removeCallbacks(attach); }

    @Override protected void onDestroy() { super.onDestroy(); raceCentre.destroy(); main.removeCallbacks(attach); }
}
