/*
 * Turns incoming FCM data messages into one system notification that opens an app activity.
 * onMessageReceived pulls the title and body out of the "message" field and passes them, with
 * "opt" and "u", to startNotification. That method resolves the target activity, the small icon
 * and the accent colour, and stores "u" through Preference. It then works out the sound, vibrate
 * and light defaults and posts the notification, creating a channel on Android 8.0 and later. A
 * fixed notification ID means each new push replaces the one before it.
 */
package net.dravivan.sdk.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.dravivan.sdk.Preference;

public class FcmListenerService extends FirebaseMessagingService {
    /**
     * Because the request code is fixed, every push reuses one PendingIntent slot, and
     * FLAG_UPDATE_CURRENT refreshes it in place.
     */
    private static final int PENDING_INTENT_REQUEST_CODE	= 5475;
    private static final int NOTIFICATION_ID				= 3358;
	private static final String _NOTIFICATION_CHANNEL_ID	= "itemstore_channel";
	private static final String _NOTIFICATION_CHANNEL_NAME	= "プッシュ通知";
    
    /**
     * メッセージ受信
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
		String msg = message.getData().get("message");
		// The message must hold exactly one "%title%": "Hi%title%Body" gives title "Hi" and body
		// "Body". "Hi%title%" loses its empty trailing part to split and has length 1, so it is
		// ignored, as is a missing or empty message.
		String[] parts = (TextUtils.isEmpty(msg)) ? null : msg.split("%title%");
		
		// タイトルID分割判定
		if (parts != null && parts.length == 2) {
			String title = parts[0];
			String body = parts[1];
			String opt = message.getData().get("opt");
			String u = message.getData().get("u");
			
			// 通知
			this.startNotification(getApplicationContext(),title,body,opt,u);
		}
    }
    
    /**
     * 通知
     */
    @SuppressWarnings("deprecation")
	private void startNotification(final Context context,String title,String body,String options,String u) {
    	Class<?> cls = null;	// Activity
    	String packageName;		// パッケージネーム
		ApplicationInfo ai;		// ApplicationInfo
		int iconId = 0;			// Notification Icon ID
		int colorId = 0;		// Notification Color ID

		try {
			// An activity to open is required: the stored one, else the package's MainActivity; any
			// failure to resolve it leaves cls null and no notification is posted.
			String activityName = Preference.getGCMActiviry(context);
			cls = TextUtils.isEmpty(activityName) ? null : Class.forName(activityName);
			
			if (cls == null) {
				cls = Class.forName(context.getPackageName() + ".MainActivity");
			}

			// 画像or色指定が見つからない場合
			try {
				// パッケージネーム
				packageName = getPackageName();
				// パッケージ情報
				ai = getPackageManager().getApplicationInfo(packageName,PackageManager.GET_META_DATA);
				// Without meta-data the icon falls back to the names below.
				Bundle metaData = ai.metaData != null ? ai.metaData : new Bundle();
				// Google指定アイコン
				iconId = metaData.getInt("com.google.firebase.messaging.default_notification_icon");
				// Google指定色
				colorId = metaData.getInt("com.google.firebase.messaging.default_notification_color");
				
				// Each missing or 0 meta-data entry leaves 0, so the icon falls back to
				// ic_launcher and then to app_icon.
				if (iconId == 0) {
					iconId = cnvIconId(context,"ic_launcher");
				}
				
				if (iconId == 0) {
					iconId = cnvIconId(context,"app_icon");
				}
			} catch (Exception e) {
				// エラー
				Log.e(getClass().getName(), "package can not be found");
			}
		} catch (Exception e) {
			cls = null;
		}
		
		// アクティビティーが見つからない場合
		if (cls == null) {
			// エラー
			Log.e("appC", "push not found activity");
			
			return;
		}
		
		// 通知アイコンが見つからない場合
		if (iconId == 0) {
			// エラー
			Log.e("appC", "push not found icon");
			
			return;
		}

		final Intent intent = new Intent(this,cls);
    	
    	// Every default, sound, vibrate and lights, is set unless opt gives exactly three values.
    	int defaults = Notification.DEFAULT_ALL;
    	
    	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	
		// The "u" value is stored before the API-level check, so it is saved even on devices where
		// no notification is posted.
		Preference.setPushParam(context,u);
		
		final PendingIntent pendingIntent = PendingIntent.getActivity(this,PENDING_INTENT_REQUEST_CODE,intent,PendingIntent.FLAG_UPDATE_CURRENT);
    	
		// Defaults ---------------------------- 
		String[] flags = (TextUtils.isEmpty(options)) ? null : options.split(",");

		// For example, opt "1,0,1" gives DEFAULT_SOUND | DEFAULT_LIGHTS, "0,0,0" gives no
		// defaults, and "1,1" is ignored.
		if (flags != null && flags.length == 3) {
			defaults = (flags[0].equals("1") ? Notification.DEFAULT_SOUND : 0)
				| (flags[1].equals("1") ? Notification.DEFAULT_VIBRATE : 0)
				| (flags[2].equals("1") ? Notification.DEFAULT_LIGHTS : 0);
		}
		
		// API 15以下
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			return;
		}
		
        Notification.Builder builder;
        NotificationManager manager;

        manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        
        // 8.0以上
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channel id and name come from Preference and fall back to the constants. Creating a
			// channel whose id already exists updates it rather than adding a second one.
			String id = Preference.getNotificationChannelId(context);
			
			if (TextUtils.isEmpty(id)) {
				id = _NOTIFICATION_CHANNEL_ID;
			}

			String name = Preference.getNotificationChannelName(context);
			
			if (TextUtils.isEmpty(name)) {
				name = _NOTIFICATION_CHANNEL_NAME;
			}
			
			NotificationChannel channel = new NotificationChannel(id,name,NotificationManager.IMPORTANCE_HIGH);
			
			channel.enableLights(false);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        	
        	manager.createNotificationChannel(channel);
        	
        	builder = new Notification.Builder(this,id);
        } else {
        	builder = new Notification.Builder(this);
		}
        
		// Builder ----------------------------
        builder.setWhen(System.currentTimeMillis())
        	.setContentIntent(pendingIntent)
			.setSmallIcon(iconId)
			.setTicker(title)
			.setContentTitle(title)
			.setContentText(body)
		// Defaults ------------------
			.setDefaults(defaults)
		// AutoCancel
			.setAutoCancel(true);
		
		// Color
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (colorId != 0) {
				// colorId is a resource ID from the meta-data, so it is resolved to an actual
				// colour before it is set.
				builder.setColor(ContextCompat.getColor(context,colorId));
			}
		}
		
		// Notify
		manager.notify(NOTIFICATION_ID, builder.build());
    }

    /** 
     * 通知アイコンチェック
     */
    public static int cnvIconId(Context context, String iconName) {
        // The name is looked up as a drawable first and then as a mipmap. getIdentifier returns 0
        // when nothing matches, and 0 means the lookup failed.
        int iconId = 0;

        // drawable から取得
        try {
            iconId = context.getResources().getIdentifier(
                    iconName,
                    "drawable",
                    context.getPackageName());
        } catch (Exception e) {}

        // mipmap から取得
        try {
            if (iconId == 0) {
                iconId = context.getResources().getIdentifier(
                        iconName,
                        "mipmap",
                        context.getPackageName());
            }
        } catch (Exception e) {}

        return iconId;
    }
}
