package net.dravivan.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * Class preferences
 *
 */
public final class Preference {

	/** SDK Name (Token) */
	private static final String PREFS_NAME_TOKEN = "token";
	/** App version */
	private static final String PREFS_NAME_APP_VERSION = "app_version";
	/** GCM device token */
	private static final String PREFS_NAME_DEVICE_TOKEN = "device_token";
	/** GCM status */
	private static final String PREFS_NAME_GCM_STATUS = "gcm_status";
	/** GCM transition destination activity class name */
	private static final String PREFS_NAME_GCM_ACTIVITY = "gcm_activity";
	/** GCM icon */
	private static final String PREFS_NAME_GCM_ICON_ID = "gcm_icon";
	/** Notification channel ID */
	private static final String PREFS_NAME_NOTIFICATION_CHANNEL_ID = "notification_channel_id";
	/** Notification channel name */
	private static final String PREFS_NAME_NOTIFICATION_CHANNEL_NAME = "notification_channel_name";
	/** Inquiry key */
	private static final String PREFS_NAME_INQUIRY_KEY = "inquiry_key";
	/** User ID */
	private static final String PREFS_NAME_USER_ID = "player_id";
	/** Push key */
	private static final String PREFS_NAME_PUSH_KEY = "notif_id";
	/** License key state */
	private static final String PREFS_NAME_PUBLIC_KEY_STATE = "public_key_state";
	/** Arguments passed from GCM to promotion & store */
	private static final String PREFS_NAME_PUSH_PARAM = "push_param";

	/** File name preferences / APPC_CPISDK_INF_X1_ */
	private static final String PREFS_NAME_FILE_ =
			"APPC_CPISDK_INF_X1_";

	/** Media key */
	private static String _MEDIA_KEY;


	/**
	 * Get the Locale
	 * @param context context
	 * @return Locale (ja_JP)
	 */
	static String getLocale(final Context context) {
		// Locale.toString joins language and country, e.g. "ja_JP".
		return Locale.getDefault().toString();
	}
	/**
	 * Whether the license key was verified
	 * @param context context
	 * @return The owner true
	 */
	static boolean isLicenseKey(final Context context) {
		// Any non-empty stored value counts as verified. setLicenseKey writes either "ok" or "".
		String s = getPrefs(context, PREFS_NAME_PUBLIC_KEY_STATE, "");
		return !TextUtils.isEmpty(s);
	}
	/**
	 * Stores whether the license key was verified
	 * @param context context
	 * @param flg The owner true
	 */
	static void setLicenseKey(final Context context
			, final Boolean flg) {
		// flg is a boxed Boolean, so null throws when it is unboxed.
		setPrefs(context, PREFS_NAME_PUBLIC_KEY_STATE, flg ? "ok" : "");
	}
	/**
	 * SDK token (server communication)
	 * @param context context
	 * @return Server SDK
	 */
	static String getToken(final Context context) {
		return getPrefs(context, PREFS_NAME_TOKEN, "");
	}
	/**
	 * SDK token (server communication)
	 * @param context context
	 * @param token SDK
	 */
	static void setToken(final Context context, final String token) {
		setPrefs(context, PREFS_NAME_TOKEN, token);
	}
	/**
	 * Acquires the version of the app
	 * @param context context
	 * @return App version
	 */
	static String getAppVer(final Context context) {
		// The version name is cached on the first read. After an app update the old value is
		// returned until setAppVer runs. If no name is found, the empty result is stored and the
		// lookup repeats on the next call.
		String ver = getPrefs(context, PREFS_NAME_APP_VERSION, "");
		if (TextUtils.isEmpty(ver)) {
			ver = getAppVersionName(context);
			setAppVer(context, ver);
		}
		return ver;
	}
	/**
	 * Saves the version of the app
	 * @param context context
	 * @param ver App version
	 */
	static void setAppVer(final Context context, final String ver) {
		setPrefs(context, PREFS_NAME_APP_VERSION, ver);
	}
	/**
	 * Get the GCM device token
	 * @param context context
	 * @return Push token
	 */
	static String getDeviceToken(final Context context) {
		return getPrefs(context, PREFS_NAME_DEVICE_TOKEN, "");
	}
	/**
	 * GCM device token set
	 * @param context context
	 * @param deviceToken Push token
	 */
	static void setDeviceToken(final Context context, final String deviceToken) {
		// Empty values are ignored, so this setter never clears a stored device token. The GCM
		// status and activity setters behave the same way.
		if (!TextUtils.isEmpty(deviceToken)) {
			setPrefs(context, PREFS_NAME_DEVICE_TOKEN, deviceToken);
		}
	}
	/**
	 * Acquire GCM System status
	 * @param context context
	 * @return Status
	 */
	static String getGCMStatus(final Context context) {
		// Before any status has been stored, the result is Const.GCM_STATUS_NOT_REGIST.
		return getPrefs(context, PREFS_NAME_GCM_STATUS, Const.GCM_STATUS_NOT_REGIST);
	}
	/**
	 * GCM system status set
	 * @param context context
	 * @param status Statue
	 */
	static void setGCMStatus(final Context context, final String status) {
		if (!TextUtils.isEmpty(status)) {
			setPrefs(context, PREFS_NAME_GCM_STATUS, status);
		}
	}
	/**
	 * GCM transition destination
	 * @return class name
	 */
	public static String getGCMActiviry(final Context context) {
		// Unlike the other getters, this one returns null when nothing is stored.
		return getPrefs(context, PREFS_NAME_GCM_ACTIVITY, null);
	}
	/**
	 * GCM transition destination
	 * @param context context
	 * @param activityName Class name
	 */
	static void setGCMActivity(final Context context, final String activityName) {
		if (!TextUtils.isEmpty(activityName)) {
			setPrefs(context, PREFS_NAME_GCM_ACTIVITY, activityName);
		}
	}
	/**
	 * GCM icon set
	 * @param context context
	 * @param resId Drawable
	 */
	static void setGCMIconId(final Context context, final int resId) {
		setPrefs(context, PREFS_NAME_GCM_ICON_ID, String.valueOf(resId));
	}
	public static int getGCMIconId(final Context context) {
		// "0" when unset. A stored value that is not numeric throws NumberFormatException.
		return Integer.parseInt(
				getPrefs(context, PREFS_NAME_GCM_ICON_ID, "0"));
	}
	/**
	 * Notification channel ID set
	 * @param context context
	 * @param channelId Push channel ID
	 */
	static void setNotificationChannelId(final Context context, final String channelId) {
		setPrefs(context, PREFS_NAME_NOTIFICATION_CHANNEL_ID, channelId);
	}
	/**
	 * Notification channel ID acquisition
	 * @param context context
	 * @return channelId Push channel ID
	 */
	public static String getNotificationChannelId(final Context context) {
		return getPrefs(context, PREFS_NAME_NOTIFICATION_CHANNEL_ID, "");
	}
	/**
	 * Notification channel name set
	 * @param context context
	 * @param channelName Push channel name
	 */
	static void setNotificationChannelName(final Context context, final String channelName) {
		setPrefs(context, PREFS_NAME_NOTIFICATION_CHANNEL_NAME, channelName);
	}
	/**
	 * Notification channel name acquisition
	 * @param context context
	 * @return channelName Push channel name
	 */
	public static String getNotificationChannelName(final Context context) {
		return getPrefs(context, PREFS_NAME_NOTIFICATION_CHANNEL_NAME, "");
	}
	/**
	 * Inquiry Key
	 * @param context context
	 * @return Inquiry key
	 */
	static String getInquiryKey(final Context context) {
		return getPrefs(context, PREFS_NAME_INQUIRY_KEY, "");
	}
	/**
	 * Inquiry Key
	 * @param context context
	 * @param key Inquiry key
	 */
	static void setInquiryKey(final Context context, final String key) {
		setPrefs(context, PREFS_NAME_INQUIRY_KEY, key);
	}
	/**
	 * User ID
	 * @param context context
	 * @return User ID
	 */
	static String getUserId(final Context context) {
		return getPrefs(context, PREFS_NAME_USER_ID, "");
	}
	/**
	 * User ID
	 * @param context context
	 * @param tid User ID
	 */
	static void setUserId(final Context context, final String tid) {
		setPrefs(context, PREFS_NAME_USER_ID, tid);
	}
	/**
	 * Push key
	 * @param context context
	 * @param key Push key
	 */
	static void setPushKey(final Context context, final String key) {
		setPrefs(context, PREFS_NAME_PUSH_KEY, key);
	}
	/**
	 * Acquisition Push key
	 * @param context context
	 * @return Push key
	 */
	public static String getPushKey(final Context context) {
		return getPrefs(context, PREFS_NAME_PUSH_KEY, "");
	}
	/**
	 * Promotion and the argument that I passed from GCM & Shop
	 * @param context context
	 * @return {@link String} GCM data value
	 */
	static String getPushParam(final Context context) {
		return getPrefs(context, PREFS_NAME_PUSH_PARAM, "");
	}
	/**
	 * I received the argument from GCM promotion & Store
	 * @param context context
	 * @param param Param
	 */
	public static void setPushParam(final Context context, final String param) {
		setPrefs(context, PREFS_NAME_PUSH_PARAM, param);
	}
	/**
	 * Clears the argument received from GCM promotion & Store
	 * @param context context
	 */
	static void clearPushParam(final Context context) {
		setPrefs(context, PREFS_NAME_PUSH_PARAM, "");
	}

	/**
	 * Acquisition of application version
	 * @param context context
	 * @return App version
	 */
	static String getAppVersionName(final Context context) {
		String version = "";
		try {
			PackageInfo pInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	/**
	 * Media key
	 * @param context context
	 * @return Media key
	 */
	static String getMediaKey(final Context context) {
		// The media key lives only in a static field and is never persisted. It is gone when the
		// process ends, and until it is set again this returns null.
		if (!TextUtils.isEmpty(_MEDIA_KEY)) {
			return _MEDIA_KEY;
		}
		Log.e("appc", "empty mediaKey");
		return null;
	}
	/**
	 * Media key
	 * @param context context
	 * @param mediaKey Media key
	 */
	static void setMediaKey(final Context context, final String mediaKey) {
		// Empty keys are ignored, so a set key cannot be cleared.
		if (!TextUtils.isEmpty(mediaKey)) {
			_MEDIA_KEY = mediaKey;
		}
	}

	/**
	 * Loads a meta-data value from the manifest
	 * @param context context
	 * @param strXmlKey key
	 * @return value, or the default if absent
	 */
	static String loadManifestMetaData(final Context context
			, final String strXmlKey, final String defaultValue) {
		String result = null;
		try {
			ApplicationInfo appinfo =
				context.getPackageManager().getApplicationInfo(
						context.getPackageName()
						, PackageManager.GET_META_DATA);
			// A missing metaData bundle throws and falls back to the default. A non-string value
			// makes getString return null, so the default is used as well.
			result = appinfo.metaData.getString(strXmlKey);
		} catch (Exception e) { }
		if (result == null) {
			return defaultValue;
		} else {
			return result;
		}
	}
	/**
	 * Loads a meta-data value from the manifest
	 * @param context context
	 * @param strXmlKey key
	 * @return value, or the default if absent or zero
	 */
	static int loadManifestMetaData(final Context context
			, final String strXmlKey, final int defaultValue) {
		Integer result = null;
		try {
			ApplicationInfo appinfo =
				context.getPackageManager().getApplicationInfo(
						context.getPackageName()
						, PackageManager.GET_META_DATA);
			// getInt returns 0 for a missing key, so the value is never null here. A missing key
			// and an explicit 0 both give defaultValue.
			result = appinfo.metaData.getInt(strXmlKey);
		} catch (Exception e) { }
		if (result == null || result.intValue() == 0) {
			return defaultValue;
		} else {
			return result;
		}
	}

	/**
	 * Prefs to load
	 * @param key key
	 * @param context Context
	 * @param defaultValue Default value
	 * @return {@link String} Value. Returns the default if it is not present
	 */
	@SuppressLint("WorldReadableFiles")
	private static String getPrefs(final Context context
			, final String key, final String defaultValue) {
		String value = null;
		try {
			// Get settings
			SharedPreferences	prefs = context.getSharedPreferences(
						PREFS_NAME_FILE_ + context.getPackageName()
						, Context.MODE_PRIVATE);
			// If the key holds a non-string value, getString throws. The exception is logged and
			// the default is returned.
			value = prefs.getString(key, null);
			Log.d("appc", "get prefsName:" + key);
		} catch (Exception e) {
			Log.d("appc", e.toString());
		}
		return (value != null ? value : defaultValue);
	}
	/**
	 * Prefs to save
	 * @param key key
	 * @param context Context
	 * @param value Value
	 */
	@SuppressLint("WorldReadableFiles")
	private synchronized static void setPrefs(final Context context
			, final String key, final String value) {
		try {
			// Save settings
			SharedPreferences	prefs = context.getSharedPreferences(
						PREFS_NAME_FILE_ + context.getPackageName()
						, Context.MODE_PRIVATE);
			// The data set
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, value);
			// commit writes synchronously on the calling thread, and its boolean result is
			// ignored. Writes are serialized by synchronized, but reads are not.
			editor.commit();
			Log.d("appc", "set prefsName:" + key);
		} catch (Exception e) {
			Log.d("appc", e.toString());
		}
	}
}
