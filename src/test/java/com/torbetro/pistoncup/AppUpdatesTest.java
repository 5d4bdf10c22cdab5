/*
 * Drives the settings update check end to end on Robolectric against a local stub server. The same
 * button is tapped by whatever text it shows, walking through the newer, current and unset cases
 * by changing the manifest property between taps. The finally block points the property back at
 * the stub's manifest.json for later tests.
 */
package com.torbetro.pistoncup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings' update check against the stub's release manifests. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    @Test public void aNewerReleaseOffersTheDownloadTheSameOneIsUpToDate() throws Exception {
        StubServer stub = Stub.start();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.tap(app, "Settings");
        try {
            // 0.1.10 is newer than the installed 0.1.9 only when compared part by part as numbers.
            Host.tap(app, "Check for updates");
            assertTrue(Host.screen(app), Host.waitFor(app, "Piston Cup 0.1.10", 5000));
            Host.tap(app, "Download");
            // Robolectric records started activities instead of opening them, so the Download
            // intent's data can be read back.
            assertEquals(stub.base() + "updates/pistoncup-0.1.10.apk", shadowOf(app).getNextStartedActivity().getDataString());

            System.setProperty("pistoncup.updates", stub.base() + "updates/current.json");
            // The button is found by the text the previous check left on it.
            Host.tap(app, "Version 0.1.10 is available");
            assertTrue(Host.waitFor(app, "Piston Cup is up to date · 0.1.9", 5000));

            // With the property cleared, the check answers at once without any request.
            System.clearProperty("pistoncup.updates");
            Host.tap(app, "Piston Cup is up to date");
            assertTrue(Host.waitFor(app, "Updates can’t be checked", 1000));
        } finally {
            System.setProperty("pistoncup.updates", stub.base() + "updates/manifest.json");
        }
    }
}
