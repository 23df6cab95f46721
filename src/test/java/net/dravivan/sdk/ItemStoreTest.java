/*
 * Checks AppC.ItemStore counts: the catalogue from the back-end supplies the items, local changes
 * are sent to the back-end under category ids, operations queued on the back-end are applied once
 * at start, a count changed during a send survives it, and prices are written the same way in any
 * locale. Each test starts AppC with the item store before it and finishes it after, so a restart
 * inside a test reads state afresh.
 */
package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import backend.BackEndServer;

import net.dravivan.sdk.model.ItemPurchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemStoreTest {
    private AppC appC;

    @Before
    public void start() throws Exception {
        appC = Host.start(new AppC(Host.activity()).on(AppC.API.ITEM_STORE));
    }

    @After
    public void tearDown() throws Exception {
        Host.finish(appC);
    }

    @Test
    public void countsComeFromTheCatalogueAndAreSyncedToTheBackEnd() throws Exception {
        List<String> keys = new ArrayList<String>();
        // Items come in catalogue order as key, name and count; both start at zero.
        for (AppC.ITEM_STORE.Item item : AppC.ItemStore.getItems()) {
            keys.add(item.getKey() + ":" + item.getName() + ":" + item.getCount());
        }
        assertEquals(List.of("coin:Coins:0", "no_ads:No ads:0"), keys);

        // setItemCount and addItemCount return the new count: 5, then 5 + 3 = 8.
        assertEquals(5, AppC.ItemStore.setItemCount("coin", 5));
        assertEquals(8, AppC.ItemStore.addItemCount("coin", 3));
        assertEquals(8, AppC.ItemStore.getItemCount("coin"));
        assertEquals(8, AppC.ItemStore.getItem("coin").getCount());
        String token = AppC.getToken();
        // The back-end keeps counts under the category id, "101" for "coin".
        Host.await(() -> Integer.valueOf(8).equals(Host.SERVER.account(token).counts.get("101")));

        // removeItems() empties the local item list.
        AppC.ItemStore.removeItems();
        assertTrue(AppC.ItemStore.getItems().isEmpty());
    }

    @Test
    public void operationsQueuedByTheBackEndAreAppliedOnceAndSynced() throws Exception {
        BackEndServer.Account account = Host.SERVER.account(AppC.getToken());
        // Two operations are queued on the account, add 5 to coin and set no_ads to 1, to be
        // applied at the next start.
        account.ops.add(new JSONObject("{categoryID:'101',categoryKey:'coin',action:'add',itemCount:5,storeTime:''}"));
        account.ops.add(new JSONObject("{categoryID:'102',categoryKey:'no_ads',action:'set',itemCount:1,storeTime:''}"));
        Host.finish(appC);
        start();
        assertEquals(5, AppC.ItemStore.getItemCount("coin"));
        assertEquals(1, AppC.ItemStore.getItemCount("no_ads"));
        Host.await(() -> Integer.valueOf(5).equals(account.counts.get("101"))
                && Integer.valueOf(1).equals(account.counts.get("102")));

        // A second restart leaves both counts as they were, so each queued operation is applied
        // only once; applying the add again would give 10.
        Host.finish(appC);
        start();
        assertEquals(5, AppC.ItemStore.getItemCount("coin"));
        assertEquals(1, AppC.ItemStore.getItemCount("no_ads"));
    }

    @Test
    public void aCountChangedWhileItsSendIsInFlightIsKeptAndSentNext() throws Exception {
        // A separate ItemStore object writes through the application Context to the same storage
        // AppC.ItemStore reads.
        Context context = RuntimeEnvironment.getApplication();
        BackEndServer.Account account = Host.SERVER.account(AppC.getToken());
        // Holding the account keeps the back-end from answering the send until 7 is stored.
        synchronized (account) {
            AppC.ItemStore.setItemCount("coin", 5);
            // 7 is written locally while the send of 5 is still held back by the lock on the
            // account.
            new ItemStore().setItemCount(context, "coin", 7, false);
        }
        // The held send lands as 5 on the server, but the local 7 is kept, and the next
        // sendItems() carries it.
        Host.await(() -> Integer.valueOf(5).equals(account.counts.get("101")));
        AppC.ItemStore.sendItems();
        Host.await(() -> Integer.valueOf(7).equals(account.counts.get("101")));
        assertEquals(7, AppC.ItemStore.getItemCount("coin"));
    }

    @Test
    public void realPricesAreWrittenWithADecimalPointInEveryLocale() throws Exception {
        // The default locale becomes Germany's, which writes a decimal comma, and is restored in
        // finally so later tests keep their locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ItemPurchase item = new ItemPurchase();
            item.setJson(new JSONObject("{price:'1,99 €',price_amount_micros:'1990000'}"));
            // realPrice is expected from price_amount_micros, 1990000 / 1,000,000 = 1.99, written
            // with six decimals and a point, not from the localised price text.
            assertEquals("1.990000", item.realPrice);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void addingClampsAtZeroAndUnknownKeysGiveTheEmptyItem() {
        // Adding −5 is expected to stop at 0, while setItemCount keeps −2 as given.
        assertEquals(0, AppC.ItemStore.addItemCount("coin", -5));
        assertEquals(-2, AppC.ItemStore.setItemCount("coin", -2));
        // An unknown key returns 0, and getItem gives an item with an empty key and zero count
        // rather than null.
        assertEquals(0, AppC.ItemStore.setItemCount("gem", 3));
        AppC.ITEM_STORE.Item unknown = AppC.ItemStore.getItem("gem");
        assertEquals("", unknown.getKey());
        assertEquals(0, unknown.getCount());
    }
}
