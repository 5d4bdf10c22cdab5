package com.torbetro.pistoncup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the Android host's part under Robolectric for the start and the tests: runs the main
 * looper while the app's worker threads talk to the stub, reads and taps what is on screen (the
 * top sheet first), opens a started link as a browser would, and starts the player the app asks for.
 */
final class Host {
    /** Runs the main looper (its clock four times as fast) for about this long, or until the text shows. */
    static boolean waitFor(Activity activity, String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (text != null && find(activity, text) != null) return true;
            Thread.sleep(25);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    static void idle(long millis) throws InterruptedException { waitFor(null, null, millis); }

    private static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        if (activity != null) roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The first shown view whose text or description contains the text, in the top sheet first. */
    static View find(Activity activity, String text) {
        List<View> found = all(activity, text, false);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<View> all(Activity activity, String text, boolean exact) {
        List<View> found = new ArrayList<>();
        for (View root : roots(activity)) {
            collect(root, text, exact, found);
            if (!found.isEmpty()) break;
        }
        return found;
    }

    private static void collect(View view, String text, boolean exact, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        String description = view.getContentDescription() == null ? null : view.getContentDescription().toString();
        for (String value : new String[] {shown, description})
            if (value != null && (exact ? value.equals(text) : value.contains(text))) { found.add(view); return; }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, exact, found);
    }

    /** Taps the first view showing exactly the text (else containing it) that is or sits in something tappable. */
    static void tap(Activity activity, String text) throws InterruptedException {
        List<View> found = all(activity, text, true);
        if (found.isEmpty()) found = all(activity, text, false);
        for (View view : found) {
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            if (view.isClickable()) { view.performClick(); idle(50); return; }
        }
        throw new AssertionError("Nothing to tap: " + text + "\n" + screen(activity));
    }

    /** Every shown text, the top sheet first, one a line. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View root : roots(activity)) text(root, out);
        return out.toString();
    }

    private static void text(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text(((ViewGroup) view).getChildAt(i), out);
    }

    /** Opens the last link the app started, as the browser would; returns the page. */
    static String browse(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) throw new AssertionError("No link opened");
        try (InputStream page = new URL(intent.getDataString()).openStream()) {
            return new String(page.readAllBytes());
        }
    }

    /** Starts the player activity and its service as the system would for the app's last start. */
    static PlaybackActivity player(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || !PlaybackActivity.class.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("The player was not opened");
        PlaybackActivity player = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        Intent service = shadowOf(player).getNextStartedService();
        // A running service gets the new start, as Android would deliver it.
        if (service != null && PlaybackService.current != null) PlaybackService.current.onStartCommand(service, 0, 1);
        else if (service != null) Robolectric.buildService(PlaybackService.class, service).create().startCommand(0, 1);
        return player;
    }
}
