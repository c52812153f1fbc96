package com.ixtavan.sp2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Does what the device does for the app under Robolectric: runs the services that the app starts
 * (an IntentService's work on a worker thread) and the main looper, until a condition holds. The
 * server stand-in is started once.
 */
final class Host {
    interface Condition {
        boolean holds() throws Exception;
    }

    private static StubServer server;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    static StubServer server() throws IOException {
        if (server == null) {
            server = StubServer.start();
        }
        return server;
    }

    static void await(Condition done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.holds(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            runStartedServices();
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs what the app has asked for with startService since the last call. */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
            if (name.equals(NextTvService.class.getName())) {
                Robolectric.buildService(NextTvService.class, i).create().startCommand(0, 1);
            } else if (name.equals(NextTvIntentService.class.getName()) || name.equals(app.getPackageName())) {
                // NextTvIntentService, also when started by its action, the package name.
                final Intent intent = i;
                final NextTvIntentService service = Robolectric.buildService(NextTvIntentService.class, i).create().get();
                worker.execute(() -> service.onHandleIntent(intent));
            }
        }
    }
}
