/*
 * Registers this app install with the server once a media key is stored, then saves what the
 * server returns. exec checks and hands off under a lock, and the request itself runs on the
 * thread Utils.connThread uses. The request carries device, OS, SDK and app versions, plus the
 * stored user ID and inquiry key. A "success" reply stores a token, an inquiry key and the app
 * version, and can store a new push key and reset the GCM status. Every outcome reaches the
 * listener through onStarted.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONObject;

final class Init {

	private static final Object _LOCK = new Object();

	/**
	 * Only SUCCESS makes exec skip the request; any other value lets it run again.
	 */
	static AppC.Status sStatus = AppC.Status.NONE;

	void exec(final Context context, final AppC.OnInitListener onInitListener) {
		synchronized (_LOCK) {
			// 初期化済みの場合はステータスを返し処理を抜ける
			if (AppC.Status.SUCCESS == sStatus) {
				// Early exits call the listener on the caller's thread, while the request's
				// outcome is reported from the worker thread.
				onInitListener.onStarted(sStatus);
				return;
			}

			// 保存キーの存在チェック
			final String mediaKey = Preference.getMediaKey(context);
			if (TextUtils.isEmpty(mediaKey)) {
				onInitListener.onStarted(AppC.Status.FAILURE);
				return;
			}

			// 別スレッドで処理を実行する
			Utils.connThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject params = new JSONObject();
						params.put("mediaKey", mediaKey);
						params.put("package", context.getPackageName());
						params.put("os", Const.PLATFORM);
						params.put("osVer", Build.VERSION.RELEASE);
						params.put("sdkVer", Const.SDK_VERSION);
						// Stays empty when the package lookup fails, and that empty string is
						// still sent and compared below.
						String appVer = "";
						try {
							appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
						} catch (PackageManager.NameNotFoundException e) {
							// nop
						}
						params.put("appVer", appVer);
						params.put("userID", Preference.getUserId(context));
						params.put("inquiryKey", Preference.getInquiryKey(context));
						params.put("device", Build.MODEL);
						params.put("mode", "product");
						Locale locale = Locale.getDefault();
						params.put("locale", locale.getLanguage());

						JSONObject json = null;
						try {
							json = Http.put(Const.API_INIT, params);
						} catch (Exception e) {
							// nop
						}

						if (json == null) {
							onInitListener.onStarted(AppC.Status.FAILURE);
							return;
						}

						// A missing "result", "token", "inquiryKey" or "pushKey" throws and ends
						// in FAILURE at the outer catch.
						String result = json.getString("result");
						if (!"success".equals(result)) {
							onInitListener.onStarted(AppC.Status.FAILURE);
							return;
						}

						// トークンキーを保存
						Preference.setToken(context, json.getString("token"));
						// 問い合わせキーを保存
						Preference.setInquiryKey(context, json.getString("inquiryKey"));
						// アプリバージョンをチェック
						boolean updAppVer = !appVer.equals(Preference.getAppVer(context));
						if (updAppVer) {
							// アプリバージョンを保存
							Preference.setAppVer(context, appVer);
						}
						// プッシュキーまたはアプリバージョンが変更された場合
						String pushKey = json.getString("pushKey");
						// Example: with the same push key as before but appVer "1.1" against a
						// stored "1.0", the key is saved again and GCM status goes back to not
						// registered.
						if (!TextUtils.isEmpty(pushKey)
								&& (!pushKey.equals(Preference.getPushKey(context))
								|| updAppVer
						)) {
							// プッシュキーを保存
							Preference.setPushKey(context, pushKey);
							// GCMを初期化
							Preference.setGCMStatus(context, Const.GCM_STATUS_NOT_REGIST);
						}

						onInitListener.onStarted(AppC.Status.SUCCESS);
					} catch (Exception e) {
						onInitListener.onStarted(AppC.Status.FAILURE);
					}
				}
			});
		}
	}
}
