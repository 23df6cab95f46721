/*
 * Robolectric test of the Unity bridge from the game's side. InitAppC starts the SDK for the game
 * object "Game". The test then drives the data store, item counts and item store through the
 * bridge. It reads the callbacks the bridge sends back from UnityPlayer.messages, in the order
 * they were sent.
 */
package net.dravivan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import net.dravivan.sdk.Host;
import net.dravivan.sdk.ItemStoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppcTest {
    @Test
    public void aGameStartsTheSdkUsesItAndHearsBackThroughUnityMessages() throws Exception {
        UnityPlayer.currentActivity = Host.activity();
        // Cleared so index 0 is the init callback and index 1 the item store's close callback.
        UnityPlayer.messages.clear();
        appc bridge = new appc();
        bridge.InitAppC("Game", new int[] {0, 1, 2}, Host.MEDIA_KEY, Activity.class.getName(), "News");
        Host.await(() -> !UnityPlayer.messages.isEmpty());
        assertEquals(List.of("Game.OnCallBack(true%INIT%)"), UnityPlayer.messages);

        assertTrue(bridge.PutDataStore("level", "3"));
        assertEquals("3", bridge.GetDataStore("level"));
        bridge.SetItemCount("coin", 4);
        bridge.AddItemCount("coin", 2);
        // A count set to 4 and then raised by 2 gives 6.
        assertEquals(6, bridge.GetItemCount("coin"));
        assertEquals("Coins", bridge.GetGroupName("coin"));
        assertEquals(8, bridge.GetInquiryKey().length());

        bridge.OpenItemStore();
        // Takes the intent OpenItemStore started from the current activity, builds that activity
        // from it and closes it, which should produce the close callback.
        Robolectric.buildActivity(ItemStoreActivity.class,
                shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup().get().close();
        assertEquals("Game.OnCallBackClosedItemstoreView()", UnityPlayer.messages.get(1));

        bridge.Finish();
        // Waits for the finish to complete so no SDK work is left running after the test.
        Host.awaitFinished();
    }
}
