/*
 * Exercises each command NextTvIntentService runs against the local server from Host.server().
 * Each test starts the service with a param extra naming the command, then waits for its effect.
 * The effect may be a broadcast whose action is the command name, values in Constants or
 * SharedPrefHelper, files in the app directory, or data the server recorded. setUp points
 * SERVER_URL at the server and keeps the first service the application started on its own. It
 * drains the rest so each test sees only what it starts. Effects are awaited through Host.await
 * rather than asserted at once. The last test swaps in a shadow of InputManagerGlobal that records
 * the key events a simulated back injects.
 */
package com.ixtavan.sp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubserver.StubServer;

/** The start-up commands, each run through NextTvIntentService against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartupCommandsTest {
    private Application app;
    private StubServer server;
    /**
     * The first service the application started while the test was being set up, checked by the
     * first test.
     */
    private Intent startedByTheApplication;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Host.server();
        Constants.SERVER_URL = server.base();
        // The application's own start is not run here.
        startedByTheApplication = shadowOf(app).getNextStartedService();
        // Drains the remaining started services, so startedParams in a test returns only what that
        // test caused.
        startedParams();
    }

    /**
     * Starts NextTvIntentService with the command name in the param extra, which selects what the
     * service does.
     */
    private void command(String param) {
        app.startService(new Intent(app, NextTvIntentService.class).putExtra("param", param));
    }

    /**
     * Pops every recorded service start and returns their param extras in start order. After a
     * call the queue is empty, so a second call sees only newer starts.
     */
    private List<String> startedParams() {
        List<String> params = new ArrayList<String>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            params.add(i.getStringExtra("param"));
        }
        return params;
    }

    /**
     * True if any broadcast sent so far carries this action. Broadcasts stay recorded within a
     * test, so a test that repeats a command clears them first.
     */
    private boolean broadcast(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theServiceAsksForTheServerUrlAndThenForTheOtherCommands() {
        assertEquals(NextTvService.class.getName(), startedByTheApplication.getComponent().getClassName());
        // Creating NextTvService first asks only for the server URL.
        Robolectric.buildService(NextTvService.class).create();
        assertEquals(Arrays.asList("getServerUrlJSONByVolley"), startedParams());
        // The broadcast the URL command sends when done, followed by running the main looper,
        // makes the service start the five remaining commands in this order.
        app.sendBroadcast(new Intent("getServerUrlJSONByVolley"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("mobile-api/get-header-menu-items/", "mobile-api/get-discovery-url/",
                "mobile-api/get-splash-screen-urls/", "mobile-api/get-watermark-url/", "mobile-api/get-new-app-version/"),
                startedParams());
    }

    @Test
    public void theServerUrlComesFromThePlatformCheck() throws Exception {
        // Cleared so that the assertion proves the check set the value.
        Constants.SERVER_URL = null;
        command("getServerUrlJSONByVolley");
        Host.await(() -> broadcast("getServerUrlJSONByVolley"));
        assertEquals(server.base(), Constants.SERVER_URL);
    }

    @Test
    public void anEmptyOrFailedPlatformCheckLeavesNoServerUrlAndStillBroadcasts() throws Exception {
        // A server on a free local port that answers every path with a JSON body whose url is
        // empty.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> {
            byte[] b = "{\"url\":\"\"}".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        empty.start();
        String port = System.getProperty("stubserver.port");
        // Sends the platform check to that server through the stubserver.port property. The old
        // value is put back in finally, so other tests reach the usual server.
        System.setProperty("stubserver.port", String.valueOf(empty.getAddress().getPort()));
        try {
            command("getServerUrlJSONByVolley");
            Host.await(() -> broadcast("getServerUrlJSONByVolley"));
            // An empty url leaves SERVER_URL null, yet the broadcast still goes out, so anything
            // waiting on it is not left hanging.
            assertNull(Constants.SERVER_URL);

            // With the server stopped the request fails. SERVER_URL is preset to a non-null value
            // so the null afterwards shows the failure cleared it. Old broadcasts are cleared so
            // the wait sees the new one.
            empty.stop(0);
            shadowOf(app).clearBroadcastIntents();
            Constants.SERVER_URL = "x";
            command("getServerUrlJSONByVolley");
            Host.await(() -> broadcast("getServerUrlJSONByVolley"));
            assertNull(Constants.SERVER_URL);
        } finally {
            System.setProperty("stubserver.port", port);
        }
    }

    @Test
    public void theHeaderMenuFillsNamesAndUrlsInStepAndTellsHome() throws Exception {
        // Cleared so the lists hold only this response's items.
        Constants.mNames.clear();
        Constants.mUrls.clear();
        command("mobile-api/get-header-menu-items/");
        Host.await(() -> broadcast("mobile-api/get-header-menu-items/"));
        // Names and URLs fill the same indexes, and each URL is resolved against the server base.
        // The raw items are also stored as a JSON array under menu-items.
        assertEquals(Arrays.asList("Home", "Videos", "Live"), Constants.mNames);
        assertEquals(server.base() + "page/videos", Constants.mUrls.get(1));
        assertEquals("Live", new JSONArray(SharedPrefHelper.getString(app, "menu-items")).getJSONObject(2).getString("title"));
    }

    @Test
    public void theDiscoveryUrlBecomesTheNewsPage() throws Exception {
        command("mobile-api/get-discovery-url/");
        // Waits on the stored preference, then checks NEW_PAGE holds the same value.
        Host.await(() -> SharedPrefHelper.getString(app, "discovery-url") != null);
        assertEquals(server.base() + "page/news", Constants.NEW_PAGE);
        assertEquals(Constants.NEW_PAGE, SharedPrefHelper.getString(app, "discovery-url"));
    }

    @Test
    public void splashScreensAreFetchedAndKeptOnce() throws Exception {
        // Reset so that no earlier value can satisfy the checks.
        SplashScreenHelp.SPLASH1 = SplashScreenHelp.SPLASH2 = null;
        String url1 = server.base() + "images/splash1.png";
        String url2 = server.base() + "images/splash2.png";
        // Each kept image is named by the hash code of its URL plus .png, so the test can predict
        // both file names.
        File kept1 = new File(app.getFilesDir(), url1.hashCode() + ".png");
        File kept2 = new File(app.getFilesDir(), url2.hashCode() + ".png");
        // Set true beforehand, so its turning false shows the command ran.
        SharedPrefHelper.set(app, Constants.ISSPLASH_SCREEN_SINGLE, true);
        command("mobile-api/get-splash-screen-urls/");
        Host.await(() -> kept1.isFile() && kept2.isFile());
        assertFalse(SharedPrefHelper.getBoolean(app, Constants.ISSPLASH_SCREEN_SINGLE));
        assertEquals(url1, SharedPrefHelper.getString(app, "splash-screen-url1"));
        assertEquals(url2, SharedPrefHelper.getString(app, "splash-screen-url2"));

        // Kept images are not fetched again.
        assertTrue(kept1.delete() && kept2.delete());
        // The files are deleted while the stored URLs stay the same. The second run still clears
        // the flag but writes no file, so whether to download rests on the stored URLs, not on the
        // files being present.
        SharedPrefHelper.set(app, Constants.ISSPLASH_SCREEN_SINGLE, true);
        command("mobile-api/get-splash-screen-urls/");
        Host.await(() -> !SharedPrefHelper.getBoolean(app, Constants.ISSPLASH_SCREEN_SINGLE));
        // Host.await serves as a half-second pause here, giving a late download time to appear
        // before the check.
        long end = System.currentTimeMillis() + 500;
        Host.await(() -> System.currentTimeMillis() > end);
        assertFalse(kept1.exists() || kept2.exists());
    }

    @Test
    public void theWatermarkUrlIsKept() throws Exception {
        command("mobile-api/get-watermark-url/");
        Host.await(() -> SharedPrefHelper.getString(app, "watermark-url") != null);
        // The watermark URL is resolved against the server base and kept both in Constants.murl
        // and under watermark-url.
        assertEquals(server.base() + "images/watermark.png", Constants.murl);
        assertEquals(Constants.murl, SharedPrefHelper.getString(app, "watermark-url"));
    }

    @Test
    public void theNewAppVersionIsBroadcast() throws Exception {
        command("mobile-api/get-new-app-version/");
        Host.await(() -> broadcast("mobile-api/get-new-app-version/"));
        // Keeps the last broadcast with this action if more than one was sent.
        Intent version = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("mobile-api/get-new-app-version/".equals(i.getAction())) {
                version = i;
            }
        }
        // A missing extra would give the default 0, which none of the expected values equal.
        assertEquals(1, version.getIntExtra("current", 0));
        assertEquals(1, version.getIntExtra("minversion", 0));
        assertEquals(2, version.getIntExtra("lastversion", 0));
        assertEquals(server.base() + "page/download", version.getStringExtra("url"));
    }

    @Test
    public void apiDataIsSentWithTheDeviceAndLocation() throws Exception {
        // The server keeps a list of received api-data posts. Counting first lets the test pick
        // out the one this command adds.
        int before = server.apiData().size();
        // The extra names, longtitude included, are the ones the service reads for the location.
        app.startService(new Intent(app, NextTvIntentService.class).putExtra("param", "mobile-api/send-api-data/")
                .putExtra("latitude", 25.5).putExtra("longtitude", 121.25));
        Host.await(() -> server.apiData().size() > before);
        Map<String, String> sent = server.apiData().get(before);
        // app-uuid is the device UUID with -1 appended, and the location travels inside a JSON
        // string under data.
        assertEquals(Constants.getDeviceUUID(app) + "-1", sent.get("app-uuid"));
        JSONObject data = new JSONObject(sent.get("data"));
        assertEquals(25.5, data.getDouble("latitude"), 0);
        assertEquals(121.25, data.getDouble("longtitude"), 0);
    }

    /** Records the input events injected into the device. */
    @Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
    public static class RecordingInput {
        /**
         * Static because Robolectric creates the shadow instance. The test clears the list before
         * use.
         */
        static final List<InputEvent> injected = new ArrayList<InputEvent>();

        @Implementation
        protected boolean injectInputEvent(InputEvent event, int mode) {
            // Returning true reports each injection as done.
            injected.add(event);
            return true;
        }
    }

    @Test
    @Config(shadows = RecordingInput.class)
    public void theSimulatedBackInjectsABackKey() throws Exception {
        RecordingInput.injected.clear();
        // Unlike the other commands, the simulated back is started by an intent whose action is
        // the package name, limited to this package.
        app.startService(new Intent(app.getPackageName()).setPackage(app.getPackageName()).putExtra("param", "onSimulateBack"));
        // One back press is two injected events, down then up.
        Host.await(() -> RecordingInput.injected.size() == 2);
        KeyEvent down = (KeyEvent) RecordingInput.injected.get(0);
        assertEquals(KeyEvent.KEYCODE_BACK, down.getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, down.getAction());
        assertEquals(KeyEvent.ACTION_UP, ((KeyEvent) RecordingInput.injected.get(1)).getAction());
    }
}
