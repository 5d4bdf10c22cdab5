package com.torbetro.pistoncup;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * Plays the requested asset's Kayo stream and records its progress in PlaybackHistory every
 * 5 s and when it stops. All fields are read and written on the main thread.
 */
public final class PlaybackService extends Service {
    static PlaybackService current;
    Intent request;
    Player player;
    boolean loading;
    String title = "";
    private final Handler main = new Handler(Looper.getMainLooper());
    private PlaybackHistory history;
    /** Bumped on every stop, so a stream that arrives after it is dropped. */
    private long generation;
    private final Runnable progress = new Runnable() {
        @Override public void run() { record(); main.postDelayed(this, 5_000); }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    /** A request for the asset already playing or loading keeps playing, unless it asks for the start. */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        current = this;
        if (history == null) history = new PlaybackHistory(this);
        String asset = intent.getStringExtra("asset");
        if (request != null && asset != null && asset.equals(request.getStringExtra("asset"))
                && (player != null || loading) && !intent.getBooleanExtra("fromStart", false)) return START_NOT_STICKY;
        release();
        request = intent; title = intent.getStringExtra("title"); loading = true;
        long load = generation;
        new Thread(() -> {
            try {
                String url = new KayoApi(this).stream(asset);
                main.post(() -> { if (load == generation) start(url); });
            } catch (Exception error) {
                main.post(() -> { if (load != generation) return; loading = false;
                    Toast.makeText(this, error.getMessage() == null ? "The video could not be loaded."
                            : error.getMessage(), Toast.LENGTH_LONG).show(); });
            }
        }).start();
        return START_NOT_STICKY;
    }

    /** Resumes the saved position unless the request asks for the start or the stream is live. */
    private void start(String url) {
        ExoPlayer exo = new ExoPlayer.Builder(this).build();
        exo.setMediaItem(MediaItem.fromUri(url));
        if (!request.getBooleanExtra("fromStart", false) && !exo.isCurrentMediaItemLive())
            exo.seekTo(history.position(request.getStringExtra("asset")));
        exo.prepare(); exo.play();
        player = exo; loading = false;
        main.postDelayed(progress, 5_000);
    }

    private void record() {
        if (player != null) history.record(request.getStringExtra("asset"), request.getStringExtra("rawTitle"),
                player.isCurrentMediaItemLive(), request.getBooleanExtra("linear", false),
                player.getCurrentPosition(), player.getDuration());
    }

    private void release() {
        generation++; loading = false; main.removeCallbacks(progress);
        if (player != null) { record(); player.release(); player = null; }
    }

    void stopPlayback() { release(); current = null; stopSelf(); }

    /** Stops, logs out off the main thread, then runs done on the main thread. */
    void disconnect(Runnable done) {
        stopPlayback(); KayoApi api = new KayoApi(this);
        new Thread(() -> {
            try { api.logout(); } catch (Exception ignored) { }
            main.post(done);
        }).start();
    }
}
