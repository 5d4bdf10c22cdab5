/*
 * Stand-in for AndroidX Media3's MediaItem (not served by the registries this project can reach):
 * an item holding the URI it was made from.
 */
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final Uri uri;

    private MediaItem(Uri uri) { this.uri = uri; }

    public static MediaItem fromUri(String uri) { return new MediaItem(Uri.parse(uri)); }
}
