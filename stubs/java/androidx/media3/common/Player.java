/*
 * Stand-in for AndroidX Media3's Player (not served by the registries this project can reach):
 * only the members the project calls.
 */
package androidx.media3.common;

public interface Player {
    void setMediaItem(MediaItem item);
    void prepare();
    void play();
    void seekTo(long positionMs);
    long getCurrentPosition();
    long getDuration();
    boolean isCurrentMediaItemLive();
    void release();
}
