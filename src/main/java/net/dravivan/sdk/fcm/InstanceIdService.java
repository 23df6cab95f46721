/*
 * When FCM refreshes its token, this service reads the current token and registers it through
 * Push.registerDevice, passing the application context.
 */
package net.dravivan.sdk.fcm;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import net.dravivan.sdk.Push;

public class InstanceIdService extends FirebaseInstanceIdService {
    /**
     * INSTANCEID取得
     */
    @Override
    public void onTokenRefresh() {
        Context context;
        String instanceId;
        
        context = getApplicationContext();
        // InstanceID取得
        instanceId = FirebaseInstanceId.getInstance().getToken();
        
        new Push().registerDevice(context,instanceId);
    }
}
