/*
 * Bridges Unity's C# side to the AppC SDK. InitAppC builds the AppC instance on the Android UI
 * thread and registers listeners that forward SDK events to a named Unity game object through
 * UnitySendMessage. It then enables the requested APIs and starts the SDK. Every other method
 * except Finish forwards straight to a static AppC member. Finish uses the instance that InitAppC
 * creates, so InitAppC must have run first.
 */
package net.dravivan.unity;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import net.dravivan.sdk.AppC;

public class appc {
    /**
     * Assigned only inside the UI-thread runnable, so it can still be null right after InitAppC
     * returns.
     */
    private AppC appC;

    /**
     * Each entry in apis is a code: 0 turns on the item store, 1 turns on push and 2 turns on the
     * data store; other values are ignored. For example, {0, 2} enables the item store and data
     * store but not push. activityName must be a fully qualified class name, because it is
     * resolved with Class.forName.
     */
    public void InitAppC(final String gameObjName, final int[] apis, final String mediaKey, final String activityName, final String channelName) {
        // The runnable is queued on the UI thread, so setup finishes after this method returns
        // rather than during the call.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appC = new AppC(UnityPlayer.currentActivity);

                appC.setOnStartedListener(new AppC.OnStartedListener() {
                    @Override
                    public void onStarted(boolean success) {
                        String pushParam = "";

                        // If getParam throws, the exception is swallowed and the initial pushParam
                        // value is sent, so the Unity callback still fires.
                        try {
                            pushParam = AppC.Push.getParam();

                        }

                        catch (Exception e) {

                        }

                        // Message format is "true%INIT%<param>" or "false%INIT%<param>"; the C# side
                        // must split on the literal "%INIT%" marker.
                        UnityPlayer.UnitySendMessage(gameObjName, "OnCallBack", (success ? "true" : "false") + "%INIT%" + pushParam);
                    }
                });

                // Both recover callbacks ignore the success flag and send no payload, so Unity
                // learns only which event occurred.
                appC.setOnRecoverListener(new AppC.OnRecoverListener() {
                     @Override
                     public void onRestored(boolean success) {
                         UnityPlayer.UnitySendMessage(gameObjName, "OnCallBackRecoverRestored", "");
                     }

                     @Override
                     public void onReset(boolean success) {
                         UnityPlayer.UnitySendMessage(gameObjName, "OnCallBackRecoverReset", "");
                     }
                });

                appC.setOnItemStoreViewListener(new AppC.OnItemStoreViewListener() {
                    @Override
                    public void onClosedView() {
                        UnityPlayer.UnitySendMessage(gameObjName, "OnCallBackClosedItemstoreView", "");
                    }
                });

                appC.setOnRecoverViewListener(new AppC.OnRecoverViewListener() {
                    @Override
                    public void onClosedGenerateView() {

                    }

                    @Override
                    public void onClosedRestoreView() {

                    }
                });

                for (int api : apis) {
                    switch (api) {
                        case 0:
                            appC.on(AppC.API.ITEM_STORE);

                            Log.d("appc", "plugin itemstore ON");

                            break;

                        case 1:
                            // A missing activity class is logged and leaves push off, while the
                            // loop goes on to enable any remaining APIs.
                            try {
                                Class activity = Class.forName(activityName);

                                // An empty channelName selects the one-argument onPush overload.
                                if (channelName.isEmpty())
                                    appC.onPush(activity);

                                else
                                    appC.onPush(activity, channelName);

                                Log.d("appc", "plugin push ON");
                            }

                            catch (ClassNotFoundException e) {
                                Log.e("appc", "class not found", e);
                            }

                            break;

                        case 2:
                            appC.on(AppC.API.DATA_STORE);

                            Log.d("appc", "plugin datastore ON");

                            break;
                    }
                }

                // Called only after all listeners and APIs are configured, so that setup is in
                // place before start runs.
                appC.setMediaKey(mediaKey);
                appC.start();
            }
        });
    }

    /**
     * Uses the instance field rather than a static AppC member.
     */
    public void Finish() {
        appC.finish();
    }

    public void OpenItemStore() {
        AppC.ItemStore.openItemStore();
    }

    public String GetGroupName(String groupID) {
        return AppC.ItemStore.getItem(groupID).getName();
    }

    public int GetItemCount(String itemID) {
        return AppC.ItemStore.getItemCount(itemID);
    }

    public void SetItemCount(String itemID, int count) {
        AppC.ItemStore.setItemCount(itemID, count);
    }

    public void AddItemCount(String itemID, int count) {
        AppC.ItemStore.addItemCount(itemID, count);
    }

    public String GetInquiryKey() {
        return AppC.getInquiryKey();
    }

    public boolean PutDataStore(String key, String value) {
        return AppC.DataStore.put(key, value);
    }

    public String GetDataStore(String key) {
        return AppC.DataStore.get(key);
    }

    public void OpenGenerate() {
        AppC.Recover.openGenerate();
    }

    public void OpenRestore() {
        AppC.Recover.openRestore();
    }

    public void ConfirmRestored() {
        AppC.Recover.confirmRestored();
    }
}
