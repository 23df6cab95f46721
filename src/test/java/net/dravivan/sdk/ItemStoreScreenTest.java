/*
 * Drives the item-store screen end to end: AppC asks the host Activity to open ItemStoreActivity,
 * the test builds that Activity from the captured Intent, then calls the methods its page would
 * call. It checks the URL the WebView loads, how item lists are priced and filtered, how orders,
 * outside links and a reset link are handled, and when the screen closes and notifies the
 * listener. The WebView is reached by reflection on the private mWebView field so the Robolectric
 * shadow can report loaded URLs and expose the installed WebViewClient.
 */
package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ItemStoreScreenTest {
    /**
     * Two categories, "coin" with product coin_100 and "no_ads" with product no_ads, in the JSON
     * shape editItems() takes; the tests read results by position, so the order matters.
     */
    private static final String CATEGORIES = "{categories:[{id:'101',categoryKey:'coin',categoryName:'Coins',"
            + "currentCount:0,storeTime:'',imagePath:'',productType:'0',description:'',items:[{id:'1001',"
            + "productID:'coin_100',productType:'0',itemCount:100,itemName:'100 coins',imagePath:'',unitType:'coin'}]},"
            + "{id:'102',categoryKey:'no_ads',categoryName:'No ads',currentCount:0,storeTime:'',imagePath:'',"
            + "productType:'1',description:'',items:[{id:'1002',productID:'no_ads',productType:'1',itemCount:1,"
            + "itemName:'No ads',imagePath:'',unitType:'pass'}]}]}";
    private Activity host;
    private AppC appC;
    /**
     * Counts calls to the item-store view listener, which the tests expect once per screen close.
     */
    private final AtomicInteger closed = new AtomicInteger();

    @Before
    public void start() throws Exception {
        host = Host.activity();
        // The close listener is set before start(), so it is in place for every screen a test
        // opens.
        appC = Host.start(new AppC(host).on(AppC.API.ITEM_STORE).setOnItemStoreViewListener(closed::incrementAndGet));
    }

    @After
    public void tearDown() throws Exception {
        Host.finish(appC);
    }

    /**
     * openItemStore() only asks the host to start ItemStoreActivity; Robolectric records that
     * Intent instead of launching it, so the screen is built from it here and the looper runs
     * briefly for work posted during creation.
     */
    private ItemStoreActivity open() throws Exception {
        AppC.ItemStore.openItemStore();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ItemStoreActivity.class.getName(), intent.getComponent().getClassName());
        ItemStoreActivity screen = Robolectric.buildActivity(ItemStoreActivity.class, intent).setup().get();
        Host.idleFor(100);
        return screen;
    }

    /**
     * Shadow of the screen's private WebView, giving the last loaded URL and the installed
     * WebViewClient.
     */
    private static ShadowWebView page(ItemStoreActivity screen) throws Exception {
        java.lang.reflect.Field field = ItemStoreActivity.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        return shadowOf((WebView) field.get(screen));
    }

    @Test
    public void theStorePageIsLoadedPricedAndAnOrderIsRefusedByTheLicenceBeforeClosing() throws Exception {
        ItemStoreActivity screen = open();
        // The page URL carries the token, inquiry key and locale plus fixed via and platform
        // values; the locale is "en" under Robolectric's default.
        assertEquals(Const.WEB_ITEM_STORE + "?token=" + AppC.getToken() + "&inquiry_key=" + AppC.getInquiryKey()
                + "&locale=en&via=cloud&platform=android", page(screen).getLastLoadedUrl());

        // editItems() returns the categories with prices added; the first item is expected to be
        // priced "120".
        JSONObject priced = new JSONObject(screen.editItems(CATEGORIES));
        assertEquals("120", priced.getJSONArray("categories").getJSONObject(0)
                .getJSONArray("items").getJSONObject(0).getString("price"));

        // The order names the coin item; the purchase is refused, so the coin count stays 0.
        screen.orderItem("{id:'1001',categoryKey:'coin',productID:'coin_100',productType:'0',itemCount:100,"
                + "itemName:'100 coins',imagePath:'',unitType:'coin'}");
        Host.idleFor(200);
        assertEquals(0, AppC.ItemStore.getItemCount("coin"));
        // The refusal goes back to the page as a javascript: URL calling $.setNativeData with a
        // purchase entry.
        assertTrue(page(screen).getLastLoadedUrl().startsWith("javascript:$.setNativeData({'purchase':"));

        // close() finishes the screen and calls the view listener exactly once.
        screen.close();
        assertTrue(screen.isFinishing());
        assertEquals(1, closed.get());
    }

    @Test
    public void onlyTheStoresOwnPagesLoadInPlaceAndOnlyWebLinksAreHandedOut() throws Exception {
        ItemStoreActivity screen = open();
        // Returns false for pages under WEB_ITEM_STORE, so they load in the WebView, and true for
        // another web URL, which is started as an Intent carrying that URL.
        assertFalse(page(screen).getWebViewClient().shouldOverrideUrlLoading(null, Const.WEB_ITEM_STORE + "help.html"));
        assertTrue(page(screen).getWebViewClient().shouldOverrideUrlLoading(null, "https://elsewhere.example/"));
        assertEquals("https://elsewhere.example/", shadowOf(screen).getNextStartedActivity().getDataString());

        // moveWeb() starts nothing for a file: URL and passes an https URL on as the data of an
        // Intent.
        screen.moveWeb("file:///data/data/net.dravivan.sdk/shared_prefs/x.xml");
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.moveWeb("https://elsewhere.example/help");
        assertEquals("https://elsewhere.example/help", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void onlyTheActiveItemsAreListed() throws Exception {
        // With only coin_100 active under "coin", editItems() keeps the single "coin" category and
        // drops "no_ads".
        AppC.ItemStore.setActiveItems("coin", "coin_100");
        JSONObject listed = new JSONObject(open().editItems(CATEGORIES));
        assertEquals(1, listed.getJSONArray("categories").length());
        assertEquals("coin", listed.getJSONArray("categories").getJSONObject(0).getString("categoryKey"));
    }

    @Test
    public void anEmptyItemListClosesTheScreen() throws Exception {
        ItemStoreActivity screen = open();
        // An empty list returns "" and finishes the screen, calling the close listener once.
        assertEquals("", screen.editItems(""));
        assertTrue(screen.isFinishing());
        assertEquals(1, closed.get());
    }

    @Test
    public void aResetLinkResetsUnderTheGivenTokenAndCloses() throws Exception {
        ItemStoreActivity screen = open();
        String token = Host.SERVER.newAccount().token;
        page(screen).getWebViewClient().shouldOverrideUrlLoading(null, "appcsdk://reset?token=" + token);
        Host.await(() -> token.equals(AppC.getToken()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void nothingOpensWhileTheItemStoreIsLoading() {
        // With the status forced to LOADING, openItemStore() starts nothing and calls no listener;
        // the status is set back to SUCCESS before the assertions so later code sees the usual
        // value.
        ItemStore.sStatus = AppC.Status.LOADING;
        AppC.ItemStore.openItemStore();
        ItemStore.sStatus = AppC.Status.SUCCESS;
        assertNull(shadowOf(host).getNextStartedActivity());
        assertFalse(closed.get() > 0);
    }
}
