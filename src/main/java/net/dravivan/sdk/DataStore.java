/*
 * Keeps key/value rows in a local DB and syncs them with the server. init() runs a single
 * background pull through syncDatas() and records the outcome in the shared sStatus. setData()
 * writes rows locally as unsynced, and sendDatas() pushes every unsynced row, then marks accepted
 * rows synced or, on a failure reply, pulls the server values. The shared _LOCK orders local
 * writes against the update made after a send.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import net.dravivan.sdk.model.Data;

import org.json.JSONObject;

final class DataStore {

	private static final Object _LOCK = new Object();

	static volatile AppC.Status sStatus = AppC.Status.NONE;

	/**
	 * A load starts only while sStatus is NONE; any later call, even during LOADING, gets the
	 * current status at once, so a caller that sees LOADING gets no second callback.
	 */
	void init(final Context context, final AppC.OnInitListener listener) {
		synchronized(_LOCK) {
			if (sStatus != AppC.Status.NONE) {
				listener.onStarted(sStatus);
				return;
			}
			sStatus = AppC.Status.LOADING;
			// The listener is called from this background task, not from the caller's thread.
			Utils.connThread(new Runnable() {
				public void run() {
					try {
						if (syncDatas(context)) {
							sStatus = AppC.Status.SUCCESS;
							listener.onStarted(sStatus);
						} else {
							sStatus = AppC.Status.FAILURE;
							listener.onStarted(sStatus);
						}
					} catch (Exception e) {
						sStatus = AppC.Status.FAILURE;
						listener.onStarted(sStatus);
					}
				}
			});
		}
	}

	Data getData(Context context, final String key) {
		final DB db = new DB(context);
		return db.findDataByKey(key);
	}

	ArrayList<Data> getDatas(Context context) {
		final DB db = new DB(context);
		return db.getDatas();
	}

	/**
	 * The lookup and the write share _LOCK so they cannot interleave with the update after a send;
	 * a changed value is reset to STATE_INIT so the next send carries it.
	 */
	void setData(Context context, final String key, final String value) {

		final DB db = new DB(context);
		synchronized(_LOCK) {
			Data data = db.findDataByKey(key);
			if (data == null) {
				data = new Data(key, value);
				db.createData(data);
			} else {
				data.value = value;
				data.state = Data.STATE_INIT;
				db.storeData(data);
			}
		}
	}

	void sendDatas(Context context) {
		sendDatas(context, false);
	}

	void sendDatas(final Context context, boolean force) {
		final DB db = new DB(context);
		// Only unsynced rows are sent; when there are none, or no token is stored yet, no request
		// is made and no task is started.
		final ArrayList<Data> datas = db.getDatasByNotSync();
		if (datas == null || datas.isEmpty()) {
			return;
		}
		if (TextUtils.isEmpty(Preference.getToken(context))) {
			return;
		}
		Utils.connThread(new Runnable() {
			public void run() {
				JSONObject jsonRequest = new JSONObject();
				try {
					jsonRequest.put("datastores", Data.toJsons(datas));
				} catch (Exception e) {}
				JSONObject jsonResponse = null;
				try {
					jsonResponse = Http.put(Const.API_DATAS_PUTS, jsonRequest);
				} catch (Exception e) {}
				// With no reply, every row stays unsynced for a later send.
				if (jsonResponse == null) {
					return;
				}
				try {
					final String result = jsonResponse.getString("result");
					switch(result) {
					case "success":
						for (Data data : datas) {
							// Accepted rows become synced. A version of 0 is raised to 1; higher
							// versions are kept. A row whose value was changed during the send
							// keeps the new value unsynced, so the next send carries it.
							synchronized(_LOCK) {
								Data current = db.findDataByKey(data.key);
								if (current != null) {
									current.ver = current.ver == Data.VER_INIT ? Data.VER_SYNCED : current.ver;
									if (TextUtils.equals(current.value, data.value)) {
										current.state = Data.STATE_SYNCED;
									}
									db.storeData(current);
								}
							}
						}
						break;
					case "failure":
						// On a failure reply the local rows stay unsynced and the server's values
						// are pulled instead.
						syncDatas(context);
						break;
					}
				} catch (Exception e) {}
			}
		});
	}

	/**
	 * Pulls every server row. An unknown key is inserted as synced, and a known key is overwritten
	 * only when the server version is higher: local ver 2 with server ver 3 takes the server
	 * value, while equal versions keep the local value even if it is unsynced. Returns false on no
	 * reply, a non-success result or a parse error, and rows written before the error stay.
	 */
	boolean syncDatas(Context context) {
		JSONObject jsonResponse = null;
		try {
			jsonResponse = Http.get(Const.API_DATAS_GETS);
		} catch (Exception e) {}
		try {
			if (jsonResponse == null
					|| !jsonResponse.getString("result").equals("success")) {
				return false;
			}
			final ArrayList<Data> datas = Data.toDatas(
					jsonResponse.getJSONArray("datastores"));
			final DB db = new DB(context);
			for (final Data data : datas) {
				Data existsData = db.findDataByKey(data.key);
				if (existsData == null) {
					existsData = new Data(data.key, data.value, data.ver, Data.STATE_SYNCED);
					db.createData(existsData);
					continue;
				}
				if (data.ver > existsData.ver) {
					existsData.value = data.value;
					existsData.ver = data.ver;
					existsData.state = Data.STATE_SYNCED;
					db.storeData(existsData);
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	void removeDatas(Context context) {
		final DB db = new DB(context);
		db.removeDatas();
	}
}
