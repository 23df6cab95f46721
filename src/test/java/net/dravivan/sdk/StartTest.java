/*
 * Robolectric tests of how AppC starts and finishes against the test back end reached through
 * Host. Each test starts an instance with the data store API through start(), which blocks until
 * the on-started listener reports true or false. The test then checks that result, the inquiry
 * key, or the data the server holds for the install's token. tearDown finishes whichever instance
 * the field holds last.
 */
package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppC appC;
    private final AtomicReference<Boolean> started = new AtomicReference<Boolean>();

    private void start(String mediaKey) throws Exception {
        // Cleared first so the await below waits for this start's own report, not a value left by
        // an earlier start in the same test.
        started.set(null);
        appC = new AppC(Host.activity()).on(AppC.API.DATA_STORE)
                .setOnStartedListener(started::set).setMediaKey(mediaKey).start();
        // The listener's Boolean is null until AppC reports, so any report, success or failure,
        // ends the wait.
        Host.await(() -> started.get() != null);
    }

    @After
    public void tearDown() throws Exception {
        // Only the instance in the field is finished here; an earlier start in the same test was
        // replaced without a finish of its own.
        Host.finish(appC);
    }

    @Test
    public void startReportsSuccessAndStoresTheInquiryKey() throws Exception {
        start(Host.MEDIA_KEY);
        assertTrue(started.get());
        assertEquals(Host.SERVER.account(AppC.getToken()).inquiryKey, AppC.getInquiryKey());
    }

    @Test
    public void startFailsWhenTheBackEndRefusesOrCannotBeReached() throws Exception {
        // A media key the back end has not registered should make the launch fail, so the listener
        // gets false and no inquiry key is stored, leaving "".
        start("unregistered-media-key");
        assertFalse(started.get());
        assertEquals("", AppC.getInquiryKey());

        // The same registered key that succeeds elsewhere, sent while the server is down, must
        // also report false.
        Host.withServerDown(() -> {
            start(Host.MEDIA_KEY);
            return null;
        });
        assertFalse(started.get());
    }

    @Test
    public void finishSendsPendingDataAndANewAppCStartsAgain() throws Exception {
        start(Host.MEDIA_KEY);
        String token = AppC.getToken();
        Host.withServerDown(() -> {
            // The put still succeeds on the device, and after 300 ms idle the server holds
            // nothing, so the value is pending.
            assertTrue(AppC.DataStore.put("level", "3"));
            Host.idleFor(300);
            return null;
        });
        assertTrue(Host.SERVER.account(token).datas.isEmpty());

        // Finishing is expected to push the pending value once the server is reachable again, so
        // the test waits until "level" arrives.
        Host.finish(appC);
        Host.await(() -> Host.SERVER.account(token).datas.containsKey("level"));
        start(Host.MEDIA_KEY);
        assertTrue(started.get());
        // A new AppC after finish keeps the same account token and reads back the value written
        // before.
        assertEquals(token, AppC.getToken());
        assertEquals("3", AppC.DataStore.get("level"));
    }

    @Test
    public void anAppCStartedRightAfterFinishKeepsWorkingOnceTheFinishIsDone() throws Exception {
        start(Host.MEDIA_KEY);
        // finish is not awaited here, so the next start overlaps it; the 3000 ms idle lets the
        // finish complete before the new instance is used.
        appC.finish();
        start(Host.MEDIA_KEY);
        assertTrue(started.get());
        Host.idleFor(3000);
        assertTrue(AppC.DataStore.put("level", "4"));
        assertEquals("4", AppC.DataStore.get("level"));
        assertEquals(Host.SERVER.account(AppC.getToken()).inquiryKey, AppC.getInquiryKey());
    }
}
