/*
 * Checks AppC.DataStore against the back-end Host starts: values are written locally at once, sent
 * in the background, and the server's copy wins at the next start or when a send is refused as
 * stale. Each test starts AppC with the data store enabled and tearDown finishes it, waiting until
 * its context is dropped, so a later start reads fresh state. Waits go through Host.await, which
 * polls while running the main looper.
 */
package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.BackEndServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    private AppC appC;

    private void start() throws Exception {
        // Host.start sets the media key, starts, and waits until start reports success, so the
        // store is ready when this returns.
        appC = Host.start(new AppC(Host.activity()).on(AppC.API.DATA_STORE));
    }

    @After
    public void tearDown() throws Exception {
        Host.finish(appC);
    }

    @Test
    public void valuesAreKeptLocallySentAndReadBackAtTheNextStart() throws Exception {
        start();
        assertTrue(AppC.DataStore.put("name", "Alice"));
        assertEquals("Alice", AppC.DataStore.get("name"));
        String token = AppC.getToken();
        // Sending happens in the background, so the test polls the server account until the key
        // appears.
        Host.await(() -> Host.SERVER.account(token).datas.containsKey("name"));
        assertEquals("Alice", Host.SERVER.account(token).datas.get("name").getString("value"));

        // The server copy is replaced by version 2 holding "Bob"; after a restart the client reads
        // "Bob", so the server's value wins at start.
        Host.SERVER.account(token).datas.put("name", new JSONObject("{key:'name',value:'Bob',ver:2}"));
        Host.finish(appC);
        start();
        assertEquals("Bob", AppC.DataStore.get("name"));

        // removes() clears the local values; a missing key then reads as "", not null.
        AppC.DataStore.removes();
        assertEquals("", AppC.DataStore.get("name"));
    }

    @Test
    public void aValueChangedWhileItsSendIsInFlightIsKeptAndSentNext() throws Exception {
        start();
        Context context = RuntimeEnvironment.getApplication();
        BackEndServer.Account account = Host.SERVER.account(AppC.getToken());
        // A separate DataStore object writes through the application Context to the same storage
        // AppC.DataStore reads, as the later "Bob" check shows.
        DataStore store = new DataStore();
        // Holding the account keeps the back-end from answering the send until "Bob" is stored.
        synchronized (account) {
            store.setData(context, "name", "Alice");
            AppC.DataStore.sends();
            store.setData(context, "name", "Bob");
        }
        // The answer to the "Alice" send marks the stored entry as version 1, yet the local value
        // stays "Bob" rather than being replaced by the value that was sent.
        Host.await(() -> store.getData(context, "name").ver == 1);
        assertEquals("Bob", AppC.DataStore.get("name"));
        // A second send carries the value changed while the first was in flight.
        AppC.DataStore.sends();
        Host.await(() -> "Bob".equals(account.datas.get("name").getString("value")));
    }

    @Test
    public void overLongKeysAndValuesAreRefusedAndNothingIsStored() throws Exception {
        start();
        // Limits shown by the passing and failing cases: 100 characters per key and 500 per value
        // are accepted, one more is refused and nothing is stored.
        String key100 = "k".repeat(100);
        String value500 = "v".repeat(500);
        assertFalse(AppC.DataStore.put(key100 + "k", "v"));
        assertEquals("", AppC.DataStore.get(key100 + "k"));
        assertFalse(AppC.DataStore.put("key", value500 + "v"));
        assertEquals("", AppC.DataStore.get("key"));
        assertTrue(AppC.DataStore.put(key100, value500));
        assertEquals(value500, AppC.DataStore.get(key100));
    }

    @Test
    public void aStaleSendIsRefusedAndTheServerValueIsPulled() throws Exception {
        start();
        String token = AppC.getToken();
        // The server already holds version 3 of "score"; the local put succeeds, its send is
        // refused, and the client pulls "90" while the server value stays unchanged.
        Host.SERVER.account(token).datas.put("score", new JSONObject("{key:'score',value:'90',ver:3}"));
        assertTrue(AppC.DataStore.put("score", "10"));
        Host.await(() -> "90".equals(AppC.DataStore.get("score")));
        assertEquals("90", Host.SERVER.account(token).datas.get("score").getString("value"));
    }
}
