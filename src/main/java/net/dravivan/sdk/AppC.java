/*
 * Sets up the SDK for one launching activity and gives apps static access to its push, data store,
 * item store and recovery features. A caller constructs AppC, enables features with on() or
 * onPush(), then calls start(). execInit() builds a holder for each enabled API and runs Init. On
 * success, startAPIs() asks every pending API to start while a 500 ms timer polls until all have
 * succeeded or the tick limit is reached, then reports to a listener chosen by what triggered
 * init. The context, activity, enabled set and listeners are static, so every AppC shares them,
 * and restored() and reset() rerun the whole sequence under a new token.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;

import net.dravivan.sdk.model.Data;
import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemInfo;

/**
 * Static facade. Each instance records the launching activity, its listeners and the enabled APIs.
 * The public holders (Recover, Push, DataStore, ItemStore) exist only after start() or a
 * recovery has run execInit().
 */
final public class AppC {

	/**
	 * Opens the recovery web pages using the static activity, so it needs a constructed AppC that
	 * has not been finished.
	 */
	public static final class RECOVER {

		public void openGenerate() {
			final Intent intent = new Intent(
					mActivity, RecoverGenerateActivity.class);
			mActivity.startActivity(intent);
			// The send and sync()'s fixed two-second sleep go to Utils.connThread, so pending
			// changes reach the server while the page is shown and the caller is not held up.
			Utils.connThread(new Runnable() {
				public void run() {
					AppC.sync();
				}
			});
		}

		public void openRestore() {
			final Intent intent = new Intent(
					mActivity, RecoverRestoreActivity.class);
			mActivity.startActivity(intent);
			Utils.connThread(new Runnable() {
				public void run() {
					AppC.sync();
				}
			});
		}

		/**
		 * Tells the server a restore was completed; any failure is dropped, so the caller gets no
		 * result.
		 */
		public void confirmRestored() {
			Utils.connThread(new Runnable() {
				public void run() {
					try {
						Http.get(Const.API_RECOVER_IS_RESTORED);
					} catch (Exception e) {}
				}
			});
		}
	}

	/**
	 * Each public method first runs init(), which creates the DataStore lazily, so calls still
	 * work after finish() has dropped it; creating it also pushes any rows left unsynced.
	 */
	public static final class DATA_STORE {

		private DataStore dataStore;

		private void init() {
			if (dataStore == null) {
				dataStore = new DataStore();
				dataStore.sendDatas(sContext);
			}
		}

		/**
		 * Called from execAPIs(); a SUCCESS status passed to the listener removes DATA_STORE from
		 * the pending set.
		 */
		void start(final OnInitListener listener) {
			init();
			dataStore.init(sContext, listener);
		}

		public boolean put(String key, String value) {
			init();
			// A key over 100 characters or a value over 500 is refused with false and nothing is
			// stored, e.g. a 501-character value; a null key or value throws here.
			if (key.length() > 100 || value.length() > 500) {
				return false;
			}
			// The row is stored locally first and the send follows in the background, so true
			// means stored, not sent.
			dataStore.setData(sContext, key, value);
			Utils.connThread(new Runnable() {
				public void run() {
					dataStore.sendDatas(sContext);
				}
			});
			return true;
		}

		public String get(String key) {
			init();
			final Data data = dataStore.getData(sContext, key);
			// A missing key reads as an empty string, so callers cannot tell an absent key from a
			// stored empty value.
			return data == null ? "" : data.value;
		}

		public void sends() {
			init();
			dataStore.sendDatas(sContext);
		}

		public void removes() {
			init();
			dataStore.removeDatas(sContext);
		}

		/**
		 * Drops only the wrapped DataStore; the next call on this holder builds a new one through
		 * init().
		 */
		void finish() {
			dataStore = null;
		}
	}

	/**
	 * Uses the same lazy pattern over ItemStore as DATA_STORE: every public method first ensures
	 * an ItemStore exists, and creating it sends pending item changes.
	 */
	public static final class ITEM_STORE {

		public static int percent = 0;
		public static long duration = 0L;

		private ItemStore itemStore;

		private void init() {
			if (itemStore == null) {
				itemStore = new ItemStore();
				itemStore.sendItems(sContext);
			}
		}

		void start(final OnInitListener listener) {
			init();
			itemStore.init(sContext, listener);
		}

		public void openItemStore() {
			init();
			// Nothing opens while ItemStore's shared status is LOADING, and the caller gets no
			// signal.
			if (net.dravivan.sdk.ItemStore.sStatus == Status.LOADING) {
				return;
			}
			final Intent intent = new Intent(
					mActivity, ItemStoreActivity.class);
			mActivity.startActivity(intent);
		}

		public int addItemCount(String itemKey, int count) {
			init();
			return itemStore.addItemCount(sContext, itemKey, count, true);
		}

		public int setItemCount(String itemKey, int count) {
			init();
			return itemStore.setItemCount(sContext, itemKey, count, true);
		}

		public int getItemCount(String itemKey) {
			init();
			return itemStore.getItemCount(sContext, itemKey);
		}

		public void setActiveItems(String screenName, String... itemKeys) {
			init();
			// An empty screen name or no keys returns with no change; otherwise one ItemActive is
			// created per key, so setActiveItems("shop", "a", "b") creates two.
			if (TextUtils.isEmpty(screenName)
					|| itemKeys == null || itemKeys.length == 0) {
				return;
			}
			for (final String itemKey : itemKeys) {
				final ItemActive itemActive = new ItemActive(screenName, itemKey);
				itemStore.createActiveItem(sContext, itemActive);
			}
		}

		public void sendItems() {
			init();
			itemStore.sendItems(sContext);
		}

		public void removeItems() {
			init();
			itemStore.removeItems(sContext);
		}

		public Item getItem(String itemKey) {
			init();
			final ItemInfo itemInfo = itemStore.getItem(sContext, itemKey);
			// An unknown key yields an Item with an empty key and name and a count of 0, rather
			// than null.
			if (itemInfo == null) {
				return new Item();
			}
			return new Item(itemInfo);
		}

		public ArrayList<Item> getItems() {
			init();
			final ArrayList<Item> items = new ArrayList<Item>();
			final ArrayList<ItemInfo> itemInfos = itemStore.getItems(sContext);
			for (final ItemInfo itemInfo : itemInfos) {
				items.add(new Item(itemInfo));
			}
			return items;
		}

		void finish() {
			itemStore = null;
		}

		/**
		 * Copies the key, name and count from an ItemInfo when built; its getters only return
		 * those copies.
		 */
		public class Item {
			private String key = "";
			private String name = "";
			private int count = 0;

			Item() {}

			Item(ItemInfo itemInfo) {
				key = itemInfo.key;
				name = itemInfo.name;
				count = itemInfo.count;
			}

			public String getKey() {
				return key;
			}

			public String getName() {
				return name;
			}

			public int getCount() {
				return count;
			}
		}
	}

	public static final class PUSH {

		private Push push;

		void init() {
			if (push == null) {
				push = new Push();
			}
		}

		void start(final OnInitListener listener) {
			init();
			// The constructor blanks the stored activity, so this falls back to the launching
			// activity's class only when onPush(Class...) has not set one.
			if (TextUtils.isEmpty(Preference.getGCMActiviry(sContext))) {
				Preference.setGCMActivity(sContext, mActivity.getClass().getName());
			}
			push.register(sContext, listener);
		}

		public String getParam() {
			try {
				final String param = Preference.getPushParam(sContext);
				if (TextUtils.isEmpty(param)) {
					return "";
				}
				// The stored value is cleared before decoding, so each payload is returned once
				// and a second call gives an empty string.
				Preference.clearPushParam(sContext);
				// The stored form is URL-encoded, e.g. "a%20b" comes back as "a b"; malformed
				// input makes decode throw and the catch returns an empty string.
				return URLDecoder.decode(param, "utf-8");
			} catch (Exception e) {
				return "";
			}
		}

		public boolean isRegist() {
			final String status = Preference.getGCMStatus(sContext);
			return status.equals(Const.GCM_STATUS_REGIST);
		}

		public String getToken() {
			return Preference.getDeviceToken(sContext);
		}

		/**
		 * Unlike the other holders, it clears the public AppC.Push field, so the next execInit()
		 * creates a fresh PUSH.
		 */
		void finish() {
			AppC.Push = null;
		}
	}

	enum Status {
		NONE, SUCCESS, FAILURE, LOADING
	}

	interface OnInitListener {
		void onStarted(Status status);
	}

	public interface OnStartedListener {
		void onStarted(boolean success);
	}

	public interface OnItemStoreViewListener {
		void onClosedView();
	}

	public interface OnRecoverViewListener {
		void onClosedGenerateView();
		void onClosedRestoreView();
	}

	public interface OnRecoverListener {
		void onRestored(boolean success);
		void onReset(boolean success);
	}

	public enum API { PUSH, ITEM_STORE, DATA_STORE }

	/**
	 * Guards construction, start(), restored(), reset() and the teardown step in finish().
	 */
	private static final Object _LOCK = new Object();
	private enum InitType { NORMAL, RESTORE, RESET }
	/**
	 * Records what triggered the latest execInit(); callStarted() uses it to choose between
	 * onStarted, onRestored and onReset.
	 */
	private static InitType _INIT_TYPE = InitType.NORMAL;
	private static Context sContext;
	// The AppC constructed last; finish() leaves the state alone once a newer one has set it up.
	private static AppC sInstance;
	private static Activity mActivity;
	/**
	 * Holds the enabled APIs that have not yet started; each is removed when its start succeeds,
	 * and the timer treats an empty set as overall success.
	 */
	private static EnumSet<API> sAPIs = EnumSet.noneOf(API.class);
	/**
	 * Created on the thread that first runs execInit(); timer ticks are posted to it, so the
	 * result listeners run on that thread.
	 */
	private static Handler sAPIsExecHandler;
	/**
	 * Non-null while a polling run is active, which stops startAPIs() from beginning a second run.
	 */
	private static Timer sAPIsTimer;
	private static StartTimerTask sAPIsExecTask;
 	private static OnStartedListener onStartedListener;
 	private static OnItemStoreViewListener onItemStoreViewListener;
 	private static OnRecoverViewListener onRecoverViewListener;
 	private static OnRecoverListener onRecoverListener;
 	/**
 	 * Recover is rebuilt on every execInit(); the other three are created only for APIs enabled
 	 * with on() before then and otherwise stay null.
 	 */
 	public static RECOVER Recover;
 	public static PUSH Push;
 	public static DATA_STORE DataStore;
 	public static ITEM_STORE ItemStore;

	/**
	 * Replaces the listener the constructor chose; because the field is static, the change applies
	 * to every AppC.
	 */
	public AppC setOnStartedListener(final OnStartedListener listener) {
		AppC.onStartedListener = listener;
		return this;
	}

	public AppC setOnItemStoreViewListener(final OnItemStoreViewListener listener) {
		AppC.onItemStoreViewListener = listener;
		return this;
	}

	public AppC setOnRecoverViewListener(final OnRecoverViewListener listener) {
		AppC.onRecoverViewListener = listener;
		return this;
	}

	public AppC setOnRecoverListener(final OnRecoverListener listener) {
		AppC.onRecoverListener = listener;
		return this;
	}

	/**
	 * An activity that implements a listener interface receives those callbacks; otherwise a no-op
	 * listener is installed, so the callback fields start out non-null.
	 */
	public AppC(Activity activity) {
		try {
			if (activity instanceof OnStartedListener) {
				AppC.onStartedListener = (OnStartedListener)activity;
			} else {
				AppC.onStartedListener = new OnStartedListener() {
					public void onStarted(boolean success) {}
				};
			}
			if (activity instanceof OnRecoverListener) {
				AppC.onRecoverListener = (OnRecoverListener)activity;
			} else {
				AppC.onRecoverListener = new OnRecoverListener() {
					public void onRestored(boolean success) {}
					public void onReset(boolean success) {}
				};
			}
			if (activity instanceof OnItemStoreViewListener) {
				AppC.onItemStoreViewListener = (OnItemStoreViewListener)activity;
			} else {
				AppC.onItemStoreViewListener = new OnItemStoreViewListener() {
					public void onClosedView() {}
				};
			}
			if (activity instanceof OnRecoverViewListener) {
				AppC.onRecoverViewListener = (OnRecoverViewListener)activity;
			} else {
				AppC.onRecoverViewListener = new OnRecoverViewListener() {
					public void onClosedGenerateView() {}
					public void onClosedRestoreView() {}
				};
			}
			// Clears the stored push activity and icon id so values from an earlier run are not
			// reused.
			Preference.setGCMActivity(activity.getApplicationContext(), "");
			Preference.setGCMIconId(activity.getApplicationContext(), 0);
			init(activity);
		} catch (Exception e) {
			// Whatever fails above, init() still runs, so the activity and context are always
			// recorded.
			init(activity);
		}
	}

	private void init(Activity activity) {
		synchronized(_LOCK) {
			// Makes this the current instance, which tells an earlier finish() still in progress
			// to leave the state alone.
			AppC.sInstance = this;
			AppC.mActivity = activity;
			AppC.sContext = activity.getApplicationContext();
			// finish() leaves sAPIs null, so an AppC built after a finish starts from an empty
			// set.
			if (AppC.sAPIs == null) {
				AppC.sAPIs = EnumSet.noneOf(API.class);
			}
		}
	}

	public AppC on(API api) {
		// Enabling the same API twice changes nothing.
		if (AppC.sAPIs.contains(api)) {
			return this;
		}
		// the item store depends on the data store
		if (api == API.ITEM_STORE) {
			if (!AppC.sAPIs.contains(API.DATA_STORE)) {
				AppC.sAPIs.add(API.DATA_STORE);
			}
		}
		AppC.sAPIs.add(api);
		return this;
	}

	/**
	 * Needs sContext from the constructor; the stored class name is then kept by PUSH.start() in
	 * place of the launching activity.
	 */
	public AppC onPush(Class<? extends Activity> gcmActiviry) {
		Preference.setGCMActivity(sContext, gcmActiviry.getName());
		return on(API.PUSH);
	}
	public AppC onPush(String notificationChannelName) {
		Preference.setNotificationChannelId(sContext, "");
		Preference.setNotificationChannelName(sContext, notificationChannelName);
		return on(API.PUSH);
	}
	public AppC onPush(Class<? extends Activity> gcmActiviry, String notificationChannelName) {
		Preference.setGCMActivity(sContext, gcmActiviry.getName());
		Preference.setNotificationChannelId(sContext, "");
		Preference.setNotificationChannelName(sContext, notificationChannelName);
		return on(API.PUSH);
	}

	public AppC setMediaKey(String mediaKey) {
		// A null or empty key leaves any stored media key unchanged.
		if (TextUtils.isEmpty(mediaKey)) {
			return this;
		}
		Preference.setMediaKey(sContext, mediaKey);
		return this;
	}

	/**
	 * Must come after the on() calls, since execInit() creates holders only for APIs enabled by
	 * then.
	 */
	public AppC start() {
		synchronized(_LOCK) {
			AppC._INIT_TYPE = InitType.NORMAL;
			execInit();
		}
		return this;
	}

	static void closedItemStoreView() {
		AppC.onItemStoreViewListener.onClosedView();
	}

	static void closedRecoverGenerate() {
		AppC.onRecoverViewListener.onClosedGenerateView();
	}

	static void closedRecoverRestore() {
		AppC.onRecoverViewListener.onClosedRestoreView();
	}

	/**
	 * Pending changes are sent under the old token and local state is cleared, then the new token
	 * is stored and init reruns with RESTORE, so the result goes to onRestored.
	 */
	static void restored(final String token) {
		synchronized(_LOCK) {
			sync();
			clear();
			AppC._INIT_TYPE = InitType.RESTORE;
			Preference.setToken(sContext, token);
			execInit();
		}
	}

	/**
	 * Follows the same sequence as restored(), but the outcome is reported through onReset.
	 */
	static void reset(final String token) {
		synchronized(_LOCK) {
			sync();
			clear();
			AppC._INIT_TYPE = InitType.RESET;
			Preference.setToken(sContext, token);
			execInit();
		}
	}

	private static void execInit() {
		if (sAPIsExecHandler == null) {
			sAPIsExecHandler = new Handler();
		}
		// Existing holders are kept, so a rerun reuses them; clear() has already emptied their
		// wrapped stores.
		AppC.Recover = new RECOVER();
		if (sAPIs.contains(API.PUSH)
				&& AppC.Push == null) {
			AppC.Push = new PUSH();
		}
		if (sAPIs.contains(API.DATA_STORE)
				&& AppC.DataStore == null) {
			AppC.DataStore = new DATA_STORE();
		}
		if (sAPIs.contains(API.ITEM_STORE)
				&& AppC.ItemStore == null) {
			AppC.ItemStore = new ITEM_STORE();
		}
		// A SUCCESS from Init starts the per-API phase, with the first poll 300 ms later; any
		// other status reports failure at once and starts no API.
		new Init().exec(sContext, new OnInitListener() {
			public void onStarted(Status status) {
				if (status == Status.SUCCESS) {
					AppC.startAPIs(300L);
				} else {
					AppC.callStarted(false);
				}
			}
		});
	}

	/**
	 * Runs off the calling thread. It cancels polling and sends pending item and data changes,
	 * waiting in sync() for the sends, which read the token through the context, then drops the
	 * holders, the enabled APIs and the context, unless another AppC has been constructed since.
	 */
	public void finish() {
		// Captured now so the teardown can tell whether a newer AppC appeared during the sleep in
		// sync().
		final AppC current = sInstance;
		try {
			Utils.connThread(new Runnable() {
				public void run() {
					try {
						// Polling stops first so the timer cannot report a result while state is
						// being dropped.
						cancelAPIs();
						sync();
						synchronized(_LOCK) {
							// An AppC constructed since this call keeps the state it has set up.
							if (sInstance != current) {
								return;
							}
							if (AppC.Push != null) {
								AppC.Push.finish();
								net.dravivan.sdk.Push.sStatus = Status.NONE;
							}
							if (AppC.DataStore != null) {
								AppC.DataStore.finish();
								net.dravivan.sdk.DataStore.sStatus = Status.NONE;
							}
							if (AppC.ItemStore != null) {
								AppC.ItemStore.finish();
								net.dravivan.sdk.ItemStore.sStatus = Status.NONE;
							}
							if (sAPIs != null) {
								sAPIs.clear();
								sAPIs = null;
							}
							mActivity = null;
							sContext = null;
							Init.sStatus = Status.NONE;
						}
					} catch (Exception e) {}
				}
			});
		} catch (Exception e) {}
	}

	/**
	 * Blanks the token, user id and inquiry key, removes local items and data rows, and resets
	 * each active store's status to NONE. Each API that had a holder is added back to sAPIs so the
	 * following execInit() starts it again. An exception stops the clearing part-way and is
	 * swallowed.
	 */
	private static void clear() {
		try {
			Init.sStatus = Status.NONE;
			Preference.setToken(sContext, "");
			Preference.setUserId(sContext, "");
			Preference.setInquiryKey(sContext, "");
			if (AppC.Push != null) {
				net.dravivan.sdk.Push.sStatus = Status.NONE;
				AppC.Push.finish();
				sAPIs.add(API.PUSH);
			}
			if (AppC.ItemStore != null) {
				AppC.ItemStore.removeItems();
				AppC.ItemStore.finish();
				net.dravivan.sdk.ItemStore.sStatus = Status.NONE;
				sAPIs.add(API.ITEM_STORE);
			}
			if (AppC.DataStore != null) {
				AppC.DataStore.removes();
				AppC.DataStore.finish();
				net.dravivan.sdk.DataStore.sStatus = Status.NONE;
				sAPIs.add(API.DATA_STORE);
			}
		} catch (Exception e) {}
	}

	/**
	 * Queues the item sends, then the data sends, then blocks the calling thread for 2 s as a
	 * fixed allowance, since it cannot tell when the sends finish.
	 */
	static void sync() {
		try {
			if (AppC.ItemStore != null) {
				AppC.ItemStore.sendItems();
			}
			if (AppC.DataStore != null) {
				AppC.DataStore.sends();
			}
			Thread.sleep(2000L);
		} catch (Exception e) {}
	}

	public static String getInquiryKey() {
		return Preference.getInquiryKey(sContext);
	}

	/**
	 * Begins one polling run on a daemon timer, with the first tick after the delay and then one
	 * every 500 ms.
	 */
	private static void startAPIs(long delay) {

		if (sAPIsTimer != null) {
			return;
		}

		sAPIsExecTask = new StartTimerTask();
		sAPIsTimer = new Timer(true);
		sAPIsTimer.schedule(sAPIsExecTask, delay, 500L);
		// Starts are requested only here, once per run; an API whose start fails stays pending,
		// and the run ends in failure at the tick limit.
		execAPIs();
	}

	private static void cancelAPIs() {
		// Does nothing when no run is active, so finish() and the timer task can both call it.
		if (sAPIsTimer != null) {
			sAPIsTimer.cancel();
			sAPIsTimer = null;
			sAPIsExecTask.cancel();
			sAPIsExecTask = null;
		}
	}

	private static void execAPIs() {
		try {
			// With no token, no API is started and the pending set is unchanged, so the run fails
			// at the tick limit unless the set was already empty.
			if (TextUtils.isEmpty(Preference.getToken(sContext))) {
				return;
			}
			// Push
			if (sAPIs.contains(API.PUSH)) {
				AppC.Push.start(new OnInitListener() {
					public void onStarted(Status status) {
						if (status == Status.SUCCESS) {
							sAPIs.remove(API.PUSH);
						}
					}
				});
			}
			// DataStore
			if (sAPIs.contains(API.DATA_STORE)) {
				AppC.DataStore.start(new OnInitListener() {
					public void onStarted(Status status) {
						if (status == Status.SUCCESS) {
							sAPIs.remove(API.DATA_STORE);
						}
					}
				});
			}
			// ItemStore
			if (sAPIs.contains(API.ITEM_STORE)) {
				AppC.ItemStore.start(new OnInitListener() {
					public void onStarted(Status status) {
						if (status == Status.SUCCESS) {
							sAPIs.remove(API.ITEM_STORE);
						}
					}
				});
			}
		} catch (Exception e) {}
	}

	static String getToken() {
		// Returns an empty string once finish() has cleared the context.
		if (sContext == null) {
			return "";
		}
		return Preference.getToken(sContext);
	}

	private static void callStarted(boolean success) {
		switch(_INIT_TYPE) {
		case NORMAL:
			onStartedListener.onStarted(success);
			break;
		case RESTORE:
			onRecoverListener.onRestored(success);
			break;
		case RESET:
			onRecoverListener.onReset(success);
			break;
		}
	}

	/**
	 * Checks the pending set on each tick and reports the result once. From startAPIs(300L), ticks
	 * arrive at 300, 800, 1300 ms and so on; ticks 1 to 30 raise checkCount to 30, and tick 31, at
	 * 300 + 30 × 500 = 15300 ms, reports failure if anything is still pending.
	 */
	static final class StartTimerTask extends TimerTask {

		private static final int CHECK_MAX_COUNT = 30;
		private int checkCount = 0;

		public void run() {
			AppC.sAPIsExecHandler.post(new Runnable() {
				public void run() {
					try {
						if (AppC.sAPIs.isEmpty()) {
							AppC.cancelAPIs();
							AppC.callStarted(true);
						} else {
							if (checkCount >= StartTimerTask.CHECK_MAX_COUNT) {
								AppC.cancelAPIs();
								AppC.callStarted(false);
							} else {
								checkCount++;
							}
						}
					} catch (Exception e) {
						// Any error while checking ends the run as a failure.
						AppC.cancelAPIs();
						AppC.callStarted(false);
					}
				}
			});
		}
	}
}
