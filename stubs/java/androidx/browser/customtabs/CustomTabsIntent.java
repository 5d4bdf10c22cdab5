/*
 * Stand-in for AndroidX Browser's CustomTabsIntent (not served by the registries this project can
 * reach): the Builder keeps what MainActivity asks for as extras of one ACTION_VIEW intent, and
 * launchUrl opens the Uri with it in whatever browser the device has.
 */
package androidx.browser.customtabs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

public final class CustomTabsIntent {
    public static final int COLOR_SCHEME_DARK = 2;
    public static final int SHARE_STATE_OFF = 2;

    private final Intent intent;

    private CustomTabsIntent(Intent intent) { this.intent = intent; }

    public void launchUrl(Context context, Uri url) { context.startActivity(intent.setData(url)); }

    public static final class Builder {
        private final Intent intent = new Intent(Intent.ACTION_VIEW);

        public Builder setShowTitle(boolean value) { intent.putExtra("showTitle", value); return this; }
        public Builder setColorScheme(int value) { intent.putExtra("colorScheme", value); return this; }
        public Builder setShareState(int value) { intent.putExtra("shareState", value); return this; }
        public Builder setSecondaryToolbarViews(RemoteViews views, int[] clickableIds, PendingIntent action) {
            intent.putExtra("secondaryToolbar", views).putExtra("secondaryToolbarIds", clickableIds)
                .putExtra("secondaryToolbarAction", action);
            return this;
        }
        public Builder addMenuItem(String label, PendingIntent action) {
            intent.putExtra("menuItem", label).putExtra("menuItemAction", action);
            return this;
        }
        public CustomTabsIntent build() { return new CustomTabsIntent(intent); }
    }
}
