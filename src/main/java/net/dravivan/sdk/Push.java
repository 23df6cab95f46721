/*
 * Registers this device's push token with the server at most once per process. A lock and a static
 * status let only the first register call do the work, and later calls get the stored status
 * straight back. When preferences say the device is not registered, it uses the saved token or
 * else asks Firebase for one, then posts it. registerDevice records the token, marks the device as
 * registered only when the server answers "success", and leaves it marked not registered
 * otherwise.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

public final class Push
{
    /**
     * Serialises register across instances and threads, because sStatus is static.
     */
    private static final Object _LOCK = new Object();
    static AppC.Status sStatus;
    private AsyncTask<Void, Void, Void> mRegisterTask;
    
    void register(Context context, AppC.OnInitListener listener)
    {
        synchronized (_LOCK)
        {
            // Only the first call, while the status is null or NONE, moves on to register; every
            // later call gets the current status.
            if (sStatus == null || sStatus == AppC.Status.NONE)
            {
                sStatus = AppC.Status.LOADING;
            }
            else
            {
                listener.onStarted(sStatus);
                return;
            }
            
            String status = Preference.getGCMStatus(context);
            // The token is sent only while preferences mark the device as not registered, so a
            // device that is already registered skips the network call.
            if (status.equals(Const.GCM_STATUS_NOT_REGIST))
            {
                final String regId;
                String savedToken = Preference.getDeviceToken(context);
                if (TextUtils.isEmpty(savedToken))
                {
                    // Firebase can return null when no token exists yet; then nothing is posted in
                    // this call.
                    final String token = FirebaseInstanceId.getInstance().getToken();
                    regId = token;
                }
                else
                    regId = savedToken;
                
                if (!TextUtils.isEmpty(regId))
                {
                    registerDevice(context, regId);
                }
            }
            
            // The status becomes SUCCESS even when registration was skipped or failed, so no later
            // call in this process tries again.
            sStatus = AppC.Status.SUCCESS;
            listener.onStarted(sStatus);
        }
    }
    
    /**
     * Marks the device as not registered and saves the token before the request, so a failure
     * leaves the status for a later process to retry. The HTTP post runs on the caller's thread
     * and, when called from register, inside the lock.
     */
    public void registerDevice(Context context, String regId)
    {
        Preference.setGCMStatus(context, Const.GCM_STATUS_NOT_REGIST);
        Preference.setDeviceToken(context, regId);
        
        try
        {
            JSONObject params = new JSONObject();
            params.put("token", regId);
            
            JSONObject result = Http.post(Const.API_PUSH_DEVICE, params);
            if (result != null)
            {
                try
                {
                    // A missing "result" key throws, and the catch keeps the status at not
                    // registered.
                    if (result.getString("result").equals("success"))
                    {
                        Preference.setGCMStatus(context, Const.GCM_STATUS_REGIST);
                        Log.d("appc", "device token registered");
                    }
                }
                catch (Exception e)
                {
                    Preference.setGCMStatus(context, Const.GCM_STATUS_NOT_REGIST);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Preference.setGCMStatus(context, Const.GCM_STATUS_NOT_REGIST);
        }
    }
    
}
