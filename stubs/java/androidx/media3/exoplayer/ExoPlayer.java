/*
 * Stand-in for AndroidX Media3's ExoPlayer (not served by the registries this project can reach):
 * it decodes nothing. It keeps the item and the play state, and a position that moves with
 * SystemClock.elapsedRealtime while prepared and playing. The item's URL query tells it whether
 * the stream is live (live=true) and its length (duration=<ms>); the position stops at the
 * length, where the item has ended.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

public final class ExoPlayer implements Player {
    public static final class Builder {
        public Builder(Context context) { }

        public ExoPlayer build() { return new ExoPlayer(); }
    }

    private MediaItem item;
    private boolean prepared, playWhenReady;
    private long base, since;

    private ExoPlayer() { }

    @Override public void setMediaItem(MediaItem item) { this.item = item; seekTo(0); }

    @Override public void prepare() { seekTo(getCurrentPosition()); prepared = true; }

    @Override public void play() { seekTo(getCurrentPosition()); playWhenReady = true; }

    @Override public void seekTo(long positionMs) { base = positionMs; since = SystemClock.elapsedRealtime(); }

    @Override public long getCurrentPosition() {
        long position = base + (item != null && prepared && playWhenReady
                ? SystemClock.elapsedRealtime() - since : 0), duration = getDuration();
        return duration > 0 ? Math.min(position, duration) : position;
    }

    @Override public long getDuration() {
        String duration = item == null ? null : item.uri.getQueryParameter("duration");
        return duration == null ? 0 : Long.parseLong(duration);
    }

    @Override public boolean isCurrentMediaItemLive() {
        return item != null && "true".equals(item.uri.getQueryParameter("live"));
    }

    @Override public void release() { item = null; prepared = playWhenReady = false; }
}
