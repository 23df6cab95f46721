package net.dravivan.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import backend.BackEndServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;

/**
 * Test helper: one back-end stand-in for the whole run, the client pointed at it before Const
 * loads, a host Activity, and waiting for work that the SDK hands to other threads.
 */
public final class Host {
    public static final String MEDIA_KEY = "example-media-key";
    /**
     * Created when Host is first used, so the system properties point at this server before Const
     * reads them.
     */
    public static final BackEndServer SERVER = startServer();

    private Host() {}

    private static BackEndServer startServer() {
        try {
            BackEndServer server = BackEndServer.start(0);
            System.setProperty("appc.api", server.url());
            // The web address is the API address without its /sdk path.
            System.setProperty("appc.web", server.url().replace("/sdk", ""));
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the back-end, runs the body, and serves again. */
    public static void withServerDown(Callable<Void> body) throws Exception {
        SERVER.stop();
        try {
            body.call();
        } finally {
            // The restart runs in finally, so a failing body cannot leave later tests without a
            // back-end.
            SERVER.restart();
        }
    }

    /** Starts as a host app does, with the registered media key, and waits for onStarted(true). */
    public static AppC start(AppC appC) throws Exception {
        // Null until the listener fires, so await can tell "not yet" apart from false.
        AtomicReference<Boolean> started = new AtomicReference<Boolean>();
        appC.setOnStartedListener(started::set).setMediaKey(MEDIA_KEY).start();
        await(() -> started.get() != null);
        assertTrue(started.get());
        return appC;
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // SDK callbacks reach the main looper only while it is idled here; the 20 ms sleep
            // lets background threads progress between passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for the given time, for work that must not happen. */
    public static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Never returns early, so a test can check afterwards that nothing happened during the
        // window.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** finish() and wait until it has dropped the context, so the next test starts clean. */
    public static void finish(AppC appC) throws Exception {
        appC.finish();
        awaitFinished();
    }

    public static void awaitFinished() throws Exception {
        Field context = AppC.class.getDeclaredField("sContext");
        context.setAccessible(true);
        // sContext is static; its return to null is the sign that finish() has completed.
        await(() -> context.get(null) == null);
    }
}
