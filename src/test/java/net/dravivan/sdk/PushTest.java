/*
 * Checks push handling: registering the Firebase device token with the back-end, handing out the
 * parameter of a tapped notification once, turning incoming messages into notifications, and
 * registering a refreshed token. Messages and token refreshes are fed by building the SDK's
 * services with Robolectric and calling their callbacks directly. Each test sets appC, and
 * tearDown finishes it and waits until its context is dropped.
 */
package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import net.dravivan.sdk.fcm.FcmListenerService;
import net.dravivan.sdk.fcm.InstanceIdService;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private AppC appC;

    @After
    public void tearDown() throws Exception {
        Host.finish(appC);
    }

    @Test
    public void theDeviceTokenIsRegisteredWithTheBackEnd() throws Exception {
        // After a successful start the device counts as registered, and AppC and the back-end
        // account both hold the current Firebase token.
        appC = Host.start(new AppC(Host.activity()).onPush(Activity.class, "News"));
        assertTrue(AppC.Push.isRegist());
        String deviceToken = FirebaseInstanceId.getInstance().getToken();
        assertEquals(deviceToken, AppC.Push.getToken());
        assertEquals(deviceToken, Host.SERVER.account(AppC.getToken()).deviceToken);
    }

    @Test
    public void theTappedNotificationsParameterIsGivenOnce() throws Exception {
        // Started without waiting for the result, since only the stored parameter is read here.
        appC = new AppC(Host.activity()).onPush("News").setMediaKey(Host.MEDIA_KEY).start();
        // The stored parameter is URL-encoded; getParam() gives it decoded, %20 as a space, then
        // clears it, so a second call returns "".
        Preference.setPushParam(RuntimeEnvironment.getApplication(), "sale%20now");
        assertEquals("sale now", AppC.Push.getParam());
        assertEquals("", AppC.Push.getParam());
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    /**
     * Builds the message service and passes a message with fixed opt and u fields; the u value is
     * what getParam() later returns.
     */
    private static void receive(String message) {
        Robolectric.buildService(FcmListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage(Map.of("message", message, "opt", "1,0,1", "u", "sale")));
    }

    @Test
    public void aMessageBecomesANotificationThatOpensTheStoredActivity() throws Exception {
        appC = new AppC(Host.activity()).onPush(Activity.class, "News").setMediaKey(Host.MEDIA_KEY).start();
        // The text before %title% becomes the notification title, "Sale" here.
        receive("Sale%title%Today only");
        Notification notification = notifications().getAllNotifications().get(0);
        // The channel is named with the string given to onPush.
        assertEquals("News", manager().getNotificationChannel(notification.getChannelId()).getName());
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        // The small icon is the resource id cnvIconId resolves for the name app_icon.
        assertEquals(FcmListenerService.cnvIconId(RuntimeEnvironment.getApplication(), "app_icon"),
                notification.getSmallIcon().getResId());
        // Defaults are exactly sound and lights, without vibration.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, notification.defaults);
        // Tapping the notification opens the Activity class passed to onPush.
        assertEquals(Activity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("sale", AppC.Push.getParam());
    }

    @Test
    public void withoutAStoredActivityOrATitleNothingIsPosted() throws Exception {
        // Not started: a start would store the launching Activity.
        appC = new AppC(Host.activity()).onPush("News");
        // AppC is not started, so no Activity is stored and this message posts nothing.
        receive("Sale%title%Today only");
        // With an Activity name stored directly, a message without %title% also posts nothing.
        Preference.setGCMActivity(RuntimeEnvironment.getApplication(), Activity.class.getName());
        receive("Today only");
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void aRefreshedDeviceTokenIsRegisteredAgain() throws Exception {
        appC = Host.start(new AppC(Host.activity()).onPush("News"));
        // refreshToken() changes the Firebase token, and onTokenRefresh() on the instance-id
        // service is expected to send the new one before it returns.
        FirebaseInstanceId.getInstance().refreshToken();
        Robolectric.buildService(InstanceIdService.class).create().get().onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Host.SERVER.account(AppC.getToken()).deviceToken);
    }
}
