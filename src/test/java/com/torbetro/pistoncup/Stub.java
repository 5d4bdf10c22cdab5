package com.torbetro.pistoncup;

import android.content.Context;

import java.net.URL;
import java.nio.file.Path;

import org.robolectric.RuntimeEnvironment;

/** Starts StubServer over stubs/data once per test JVM, points the app at it and pins the season. */
final class Stub {
    static final int SEASON = 2026;
    private static StubServer server;

    static synchronized StubServer start() throws Exception {
        if (server == null) {
            server = new StubServer(Path.of("stubs/data"), 0);
            System.setProperty("pistoncup.nascar", server.base() + "nascar/");
            System.setProperty("pistoncup.kayo", server.base() + "kayo/");
            System.setProperty("pistoncup.updates", server.base() + "updates/manifest.json");
        }
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("paddock", 0).edit().putInt("season", SEASON).commit();
        return server;
    }

    /** Signs the app in as a user would: a device code, approval on the stub's sign-in page, the token. */
    static void signIn() throws Exception {
        KayoApi api = new KayoApi(RuntimeEnvironment.getApplication());
        String id = api.deviceCode().getString("secondScreenId");
        new URL(System.getProperty("pistoncup.kayo") + "signin/device/" + id).openStream().close();
        api.acceptDeviceToken(api.deviceToken(id));
    }
}
