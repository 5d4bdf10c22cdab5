package com.torbetro.pistoncup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher behind stubs/start, not a test: Robolectric hosts MainActivity against the stub that
 * stubs/start runs, shows the sample season (as if picked in Settings), prints the screen, then
 * taps each text given in -Dtaps (separated by |; "back" presses Back) and prints it again. A link
 * the app opens is opened as a browser would, and the player it starts is started.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("paddock", 0).edit()
            .putInt("season", Integer.getInteger("season", Stub.SEASON)).commit();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(4000);
        System.out.println("=== Piston Cup\n" + Host.screen(activity));
        for (String tap : System.getProperty("taps", "").split("\\|")) {
            if (tap.isBlank()) continue;
            if (tap.equals("back")) activity.onBackPressed(); else Host.tap(activity, tap);
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction()) && next.getDataString().startsWith("http://127.0.0.1"))
                System.out.println("=== browser\n" + Host.browse(activity));
            else if (next != null && next.getComponent() != null && next.getComponent().getClassName().endsWith("PlaybackActivity"))
                activity = Host.player(activity);
            Host.idle(3000);
            System.out.println("=== after tapping " + tap + "\n" + Host.screen(activity));
        }
    }
}
