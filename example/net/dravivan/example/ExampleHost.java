/*
 * Drives the SDK end to end inside a Robolectric test. The single run method starts the local
 * back-end and points the SDK at it through system properties. It then walks the data store, item
 * store, recovery pages, push, the Unity bridge and a native ad in that order, printing each call
 * and its answer. Listener callbacks land in the shared heard list, and callbacks waits for them,
 * reports them and clears the list, so each printed line shows only what arrived since the
 * previous one. Screens the SDK starts are built from Robolectric's record of started intents, and
 * their link handling is driven by calling the WebViewClient directly.
 */
package net.dravivan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import backend.BackEndServer;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieNativeAd;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieNativeAdInfo;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAdLoadListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAdVideoListener;

import net.dravivan.sdk.AppC;
import net.dravivan.sdk.ItemStoreActivity;
import net.dravivan.sdk.RecoverGenerateActivity;
import net.dravivan.sdk.RecoverRestoreActivity;
import net.dravivan.sdk.fcm.FcmListenerService;
import net.dravivan.unity.appc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example host app, run under Robolectric as its Android host: it starts the back-end
 * replacement, points the SDK at it and does a host app's part in every job, printing what it
 * called and what came back. It asserts nothing. Start: mvn -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /** The host app's own screen. */
    public static class ExampleActivity extends Activity {}

    /**
     * Copy-on-write, so listener adds from any thread can run while callbacks joins or streams the
     * list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<String>();
    /**
     * The host screen; open reads the intents it started, and the Unity bridge and the native ad
     * are placed on it.
     */
    private Activity activity;

    @Test
    public void run() throws Exception {
        BackEndServer server = BackEndServer.start(0);
        // Both properties are set before AppC is built, so they are in place by the time start
        // runs.
        System.setProperty("appc.api", server.url());
        // replace drops each occurrence of /sdk, so a url whose path is /sdk becomes its bare
        // origin.
        System.setProperty("appc.web", server.url().replace("/sdk", ""));
        say("back-end replacement listening", server.url());
        // setup runs create, start and resume, so the host screen is already resumed when AppC is
        // given it.
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        AppC appC = new AppC(activity).on(AppC.API.ITEM_STORE).on(AppC.API.DATA_STORE)
                .onPush(ExampleActivity.class, "News")
                .setOnStartedListener(ok -> heard.add("onStarted(" + ok + ")"))
                .setOnItemStoreViewListener(() -> heard.add("onClosedView()"))
                .setOnRecoverViewListener(new AppC.OnRecoverViewListener() {
                    public void onClosedGenerateView() { heard.add("onClosedGenerateView()"); }
                    public void onClosedRestoreView() { heard.add("onClosedRestoreView()"); }
                }).setOnRecoverListener(new AppC.OnRecoverListener() {
                    public void onRestored(boolean ok) { heard.add("onRestored(" + ok + ")"); }
                    public void onReset(boolean ok) { heard.add("onReset(" + ok + ")"); }
                }).setMediaKey("example-media-key").start();
        say("AppC start() with item store, data store and push", callbacks(() -> !heard.isEmpty()));
        say("AppC.getInquiryKey()", AppC.getInquiryKey());
        say("Push.isRegist(), getToken()", AppC.Push.isRegist() + ", " + AppC.Push.getToken());

        say("DataStore.put(\"name\", \"Alice\")", AppC.DataStore.put("name", "Alice"));
        say("DataStore.get(\"name\")", AppC.DataStore.get("name"));
        say("DataStore.put(<101-character key>, \"x\")", AppC.DataStore.put("k".repeat(101), "x"));

        for (AppC.ITEM_STORE.Item item : AppC.ItemStore.getItems()) {
            say("ItemStore.getItems()", item.getKey() + " \"" + item.getName() + "\" count " + item.getCount());
        }
        say("ItemStore.setItemCount(\"coin\", 5)", AppC.ItemStore.setItemCount("coin", 5));
        say("ItemStore.addItemCount(\"coin\", 3)", AppC.ItemStore.addItemCount("coin", 3));
        say("ItemStore.getItemCount(\"coin\")", AppC.ItemStore.getItemCount("coin"));

        AppC.ItemStore.openItemStore();
        ItemStoreActivity store = open(ItemStoreActivity.class);
        // The url is kept because its token query value names the account read from the server
        // further down.
        String url = page(store).getLastLoadedUrl();
        say("ItemStore.openItemStore() loads the store page", url);
        say("store page: SDK.editItems(coin category)", store.editItems("{categories:[{id:'101',categoryKey:'coin',"
                + "categoryName:'Coins',currentCount:0,storeTime:'',imagePath:'',productType:'0',description:'',"
                + "items:[{id:'1001',productID:'coin_100',productType:'0',itemCount:100,itemName:'100 coins',"
                + "imagePath:'',unitType:'coin'}]}]}"));
        // The order is answered to the page, so idle(300) lets the main looper run that answer
        // before the page's last url is read.
        store.orderItem("{id:'1001',categoryKey:'coin',productID:'coin_100',productType:'0',itemCount:100,"
                + "itemName:'100 coins',imagePath:'',unitType:'coin'}");
        idle(300);
        say("store page: SDK.orderItem(coin_100), answered to the page", page(store).getLastLoadedUrl()
                + "; coin count " + AppC.ItemStore.getItemCount("coin"));
        store.close();
        say("store page: SDK.close()", callbacks(() -> !heard.isEmpty()));
        // The greedy regex keeps the value after the last token= up to the next &, e.g.
        // ...?token=abc&x=1 gives abc; a url without token= is left whole.
        String token = url.replaceAll(".*token=([^&]*).*", "$1");
        idle(500);
        BackEndServer.Account account = server.account(token);
        say("server state", "counts " + account.counts + ", datas " + account.datas.values());

        AppC.Recover.openGenerate();
        say("Recover.openGenerate()", page(open(RecoverGenerateActivity.class)).getLastLoadedUrl());
        click(RecoverGenerateActivity.class, "appcsdk://close");
        say("generate page: appcsdk://close", callbacks(() -> !heard.isEmpty()));
        AppC.Recover.openRestore();
        RecoverRestoreActivity restore = open(RecoverRestoreActivity.class);
        say("Recover.openRestore()", page(restore).getLastLoadedUrl());
        String restoredToken = server.newAccount().token;
        // Calls the page's WebViewClient as the WebView would for a clicked link, with null in
        // place of the view.
        page(restore).getWebViewClient().shouldOverrideUrlLoading(null, "appcsdk://restored?token=" + restoredToken);
        say("restore page: appcsdk://restored?token=" + restoredToken, callbacks(() -> !heard.isEmpty()));
        AppC.Recover.openGenerate();
        String resetToken = server.newAccount().token;
        click(RecoverGenerateActivity.class, "appcsdk://reset?token=" + resetToken);
        // Waits until an onReset entry appears rather than any callback, so entries that arrive
        // earlier do not end the wait.
        say("generate page: appcsdk://reset?token=" + resetToken,
                callbacks(() -> heard.stream().anyMatch(s -> s.startsWith("onReset"))));

        // The service is created through Robolectric and handed a RemoteMessage built from a plain
        // data map, as a delivered push would be.
        Robolectric.buildService(FcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(
                Map.of("message", "Sale%title%Coins at half price today", "opt", "1,1,1", "u", "sale")));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads every notification Robolectric recorded on the manager; if none was posted,
        // nothing is printed.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            say("push message turned into a notification", notification.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getString(Notification.EXTRA_TEXT) + " on channel \""
                    + manager.getNotificationChannel(notification.getChannelId()).getName() + "\", opens "
                    + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getShortClassName());
        }
        // Java evaluates the two calls left to right, so the first value is the first call's and
        // the quoted one is the second's.
        say("Push.getParam(), then again", AppC.Push.getParam() + ", \"" + AppC.Push.getParam() + "\"");

        AppC.DataStore.put("level", "7");
        // finish follows the put directly; idle(3000) then gives the SDK three seconds to send
        // what was pending.
        appC.finish();
        idle(3000);
        // The reset link carried resetToken, so the stored data is read from that account.
        say("finish() sent what was pending", "server datas " + server.account(resetToken).datas.values());

        runUnityGame();
        placeNativeAd();
        // Stopped last, after every step that could still reach it.
        server.stop();
    }

    /** The Unity bridge as a game calls it; the UnityPlayer stand-in prints each UnitySendMessage. */
    private void runUnityGame() throws Exception {
        UnityPlayer.currentActivity = activity;
        appc bridge = new appc();
        bridge.InitAppC("ExampleGame", new int[] {0, 1, 2}, "example-media-key", ExampleActivity.class.getName(), "News");
        // Waits until the bridge has sent at least one message to the game, or 20 seconds pass.
        await(() -> !UnityPlayer.messages.isEmpty());
        say("Unity PutDataStore(\"level\", \"8\")", bridge.PutDataStore("level", "8"));
        say("Unity GetDataStore(\"level\")", bridge.GetDataStore("level"));
        bridge.SetItemCount("coin", 10);
        bridge.AddItemCount("coin", 2);
        say("Unity SetItemCount(\"coin\", 10), AddItemCount(\"coin\", 2), GetItemCount(\"coin\")",
                bridge.GetItemCount("coin"));
        say("Unity GetGroupName(\"no_ads\")", bridge.GetGroupName("no_ads"));
        say("Unity GetInquiryKey()", bridge.GetInquiryKey());
        bridge.OpenItemStore();
        open(ItemStoreActivity.class).close();
        bridge.OpenGenerate();
        say("Unity OpenGenerate()", page(open(RecoverGenerateActivity.class)).getLastLoadedUrl());
        bridge.ConfirmRestored();
        idle(500);
        say("Unity ConfirmRestored()", "asked the back-end's /recover/isRestored");
        bridge.Finish();
        idle(3000);
        say("Unity Finish()", "done");
    }

    /**
     * Loads a 200 by 112 native ad, then places, plays, moves, resizes and removes its view,
     * printing the layout after each step.
     */
    private void placeNativeAd() throws Exception {
        AdfurikunMovieNativeAd ad = new AdfurikunMovieNativeAd(activity, "ad_6016_reward", 200, 112);
        ad.setAdfurikunNativeAdLoadListener(new AdfurikunNativeAdLoadListener() {
            public void onNativeAdLoadFinish(AdfurikunMovieNativeAdInfo info, String tag) {
                heard.add("onNativeAdLoadFinish(network " + info.getAdnetworkKey() + ", " + tag + ")");
            }
            public void onNativeAdLoadError(AdfurikunMovieError error, String tag) {
                heard.add("onNativeAdLoadError(" + error.getErrorType() + ", " + tag + ")");
            }
        });
        ad.setAdfurikunNativeAdVideoListener(new AdfurikunNativeAdVideoListener() {
            public void onNativeAdViewPlayStart(String adId) { heard.add("onNativeAdViewPlayStart(" + adId + ")"); }
            public void onNativeAdViewPlayFinish(String adId) { heard.add("onNativeAdViewPlayFinish(" + adId + ")"); }
            public void onNativeAdViewPlayFail(String adId, AdfurikunMovieError error) {
                heard.add("onNativeAdViewPlayFail(" + adId + ", " + error.getErrorType() + ")");
            }
        });
        ad.load();
        say("native ad load()", callbacks(() -> !heard.isEmpty()) + ", isPrepared() " + ad.isPrepared());
        ad.overlayOnActivity(0, 40);
        say("overlayOnActivity(0, 40)", placed(ad));
        ad.play();
        // Needs two new entries, e.g. a play start and finish, because the one from load was
        // already cleared by the previous callbacks.
        say("play()", callbacks(() -> heard.size() > 1));
        ad.setGravity(1, 2);
        say("setGravity(centre, bottom)", placed(ad));
        ad.fitWidth(0);
        say("fitWidth(top)", placed(ad));
        ad.remove();
        // One looper pass lets a posted removal take effect before the view is looked up by its
        // tag.
        idle(0);
        say("remove()", "ad view still on the Activity: "
                + (activity.getWindow().getDecorView().findViewWithTag("AdfurikunMoiveNativeView_ad_6016_reward") != null));
    }

    /**
     * Formats width, height and the left and top margins of the ad view's parent, e.g. 200x112 at
     * (0, 40); the parent's layout params must be margin params or the cast throws.
     */
    private String placed(AdfurikunMovieNativeAd ad) {
        // Runs pending main-thread work once so the latest placement is applied before it is read.
        idle(0);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ((View) ad.getNativeAdView().getParent()).getLayoutParams();
        return params.width + "x" + params.height + " at (" + params.leftMargin + ", " + params.topMargin + ")";
    }

    /**
     * Each call consumes the next intent the host Activity started, so screens must be opened in
     * the order the SDK started them; getNextStartedActivity gives null when none is pending.
     */
    private <T extends Activity> T open(Class<T> screen) {
        T opened = Robolectric.buildActivity(screen, shadowOf(activity).getNextStartedActivity()).setup().get();
        idle(200);
        return opened;
    }

    /** The page's link, as the WebView hands it to the screen's client. */
    private void click(Class<? extends Activity> screen, String link) {
        page(open(screen)).getWebViewClient().shouldOverrideUrlLoading(null, link);
    }

    /**
     * Breadth-first walk: each ViewGroup's children are appended to the list being scanned, so the
     * WebView nearest the content root wins; returns null when the tree holds none.
     */
    private static org.robolectric.shadows.ShadowWebView page(Activity screen) {
        List<View> views = new ArrayList<View>(List.of(screen.findViewById(android.R.id.content)));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof WebView) {
                return shadowOf((WebView) views.get(i));
            }
            if (views.get(i) instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(j));
                }
            }
        }
        return null;
    }

    /** Waits for the callbacks the condition names, and hands over everything heard so far. */
    private String callbacks(Callable<Boolean> condition) throws Exception {
        await(condition);
        // Joined and cleared here, so the next call reports only later callbacks.
        String result = String.join(", ", heard);
        heard.clear();
        return result;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 seconds; on timeout it returns quietly, and the caller
        // goes on with whatever was heard.
        for (long end = System.currentTimeMillis() + 20000; !condition.call() && System.currentTimeMillis() < end;) {
            idle(20);
        }
    }

    /**
     * Runs every due main-looper task and sleeps up to 20 ms between rounds until millis have
     * passed. The do-while runs at least once, so idle(0) is one pass with no sleep. An interrupt
     * ends the wait early.
     */
    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(Math.min(20, millis));
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    private static void say(String called, Object result) {
        System.out.println("EXAMPLE " + called + "\n    -> " + result);
    }
}
