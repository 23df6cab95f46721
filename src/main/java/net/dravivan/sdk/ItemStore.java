/*
 * Keeps per-category item counts in the local DB and keeps them in step with the server. init
 * downloads categories and products and merges them into the DB. It then applies the server's
 * add/set operations and pushes any unsent counts. addItemCount and setItemCount mark a row unsent
 * and can push at once; sendItems marks rows as sent only for those the server accepts. sStatus
 * and _LOCK are static, shared by every instance, and _LOCK guards both the init check and every
 * count write. sendLog posts one purchase-related event without retry.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemCategory;
import net.dravivan.sdk.model.ItemInfo;
import net.dravivan.sdk.model.ItemLog;
import net.dravivan.sdk.model.ItemOperate;
import net.dravivan.sdk.model.ItemPurchase;

import org.json.JSONArray;
import org.json.JSONObject;

final class ItemStore {

	// アイテムログのアクション
	static final String ACTION_CLICK = "click";
	static final String ACTION_PURCHASE = "purchase";
	static final String ACTION_ORDER = "order";

	private static final Object _LOCK = new Object();
	/**
	 * Moves NONE to LOADING to SUCCESS or FAILURE, and init never sets it back to NONE, so a
	 * failed init keeps reporting FAILURE.
	 */
	static volatile AppC.Status sStatus = AppC.Status.NONE;
	
	/**
	 * Static, so only the first createActiveItem call while the class is loaded clears stored
	 * active items; later calls only add.
	 */
	static boolean resetFlg = false;

	void init(final Context context, final AppC.OnInitListener onInitListener) {
		synchronized (_LOCK) {
			// 初期化済み・初期化中の場合はステータスを返し処理を抜ける
			if (sStatus != AppC.Status.NONE) {
				onInitListener.onStarted(sStatus);
				return;
			}

			sStatus = AppC.Status.LOADING;

			// 別スレッドで処理を実行する
			Utils.connThread(new Runnable() {
				@Override
				public void run() {
					JSONObject json = null;
					try {
						json = Http.get(Const.API_ITEMS_INIT);
					} catch (Exception e) {
						// nop
					}

					try {
						if (json == null) {
							sStatus = AppC.Status.FAILURE;
							onInitListener.onStarted(sStatus);
							return;
						}

						String result = json.getString("result");
						if (!result.equals("success")) {
							sStatus = AppC.Status.FAILURE;
							onInitListener.onStarted(sStatus);
							return;
						}

						// カテゴリの保存
						ArrayList<ItemCategory> categories = ItemCategory.toEntities(json.getJSONArray("categories"));
						// New categories insert the category and all its products. Known ones keep
						// their local current count unless their storeTime is empty, and products
						// keep their stored price.
						DB db = new DB(context);
						for (ItemCategory category : categories) {
							// カテゴリをすでに保存済みの場合、カテゴリ情報を更新する
							ItemCategory findCategory = db.findItemCategoryByKey(category.categoryKey);
							if (findCategory == null) {
								db.createItemCategory(category);
								// 全商品を保存
								for (ItemPurchase item : category.items) {
									db.createItemPurchase(item);
								}
							} else {
								// カテゴリ名を更新
								findCategory.categoryName = category.categoryName;
								if (TextUtils.isEmpty(findCategory.storeTime)) {
									findCategory.currentCount = category.currentCount;
								}
								db.storeItemCategory(findCategory);
								// 商品を保存または更新する
								for (ItemPurchase item : category.items) {
									ItemPurchase findItem = db.findItemPurchaseByProductId(item.productId);
									if (findItem == null) {
										db.createItemPurchase(item);
									} else {
										// 価格を引き継ぐ
										item.price = findItem.price;
										// 商品を更新
										db.storeItemPurchase(item);
									}
								}
							}

							// アイテムの保存
							ItemInfo findInfo = db.findItemInfoByKey(category.categoryKey);
							if (findInfo == null) {
								// New rows get an empty store time and the INIT send status, so
								// sendItems, which selects only NO rows, skips them until a count
								// change.
								findInfo = new ItemInfo(category.id, category.categoryKey, category.categoryName, category.currentCount, "", ItemInfo.SEND_STATUS_INIT);
								db.createItemInfo(findInfo);
							} else {
								// カテゴリ名を更新
								findInfo.name = category.categoryName;
								// Store times are compared as strings. A local row with no store
								// time takes the server's count. A null category.storeTime makes
								// compareTo throw, which ends in FAILURE.
								if (TextUtils.isEmpty(findInfo.storeTime) || findInfo.storeTime.compareTo(category.storeTime) < 0) {
									findInfo.count = category.currentCount;
								}
								db.storeItemInfo(findInfo);
							}
						}

						// 同期処理の適用
						ArrayList<ItemOperate> ops = ItemOperate.toEntities(json.getJSONArray("ops"));
						// Operations are applied with isSend false so the single sendItems call
						// after the loop pushes all of them at once.
						if (ops != null && !ops.isEmpty()) {
							for (ItemOperate op : ops) {
								if (ItemOperate.ACTION_ADD.equals(op.action)) {
									addItemCount(context, op.categoryKey, op.itemCount, false);
								} else if (ItemOperate.ACTION_SET.equals(op.action)) {
									setItemCount(context, op.categoryKey, op.itemCount, false);
								}
							}
						}

						// アイテム数を同期する
						sendItems(context);

						// ライセンスキーの保存
						Boolean isLicenseKey = json.getBoolean("isLicenseKey");
						Preference.setLicenseKey(context, isLicenseKey);

						sStatus = AppC.Status.SUCCESS;

						onInitListener.onStarted(sStatus);

					} catch (Exception e) {
						sStatus = AppC.Status.FAILURE;
						onInitListener.onStarted(sStatus);
					}
				}
			});
		}
	}

	/**
	 * Returns products, not item infos, grouped in the order the infos come from the DB.
	 */
	ArrayList<ItemPurchase> findItemInfoAll(Context context){
		DB db = new DB(context);
		ArrayList<ItemInfo> findItems = db.findItemInfoAll();
		ArrayList<ItemPurchase> items = new ArrayList<ItemPurchase>();
		for (ItemInfo item : findItems) {
			items.addAll(db.findItemPurchaseByKey(item.key));
		}
		return items;
	}
	
	ItemPurchase getItemPurchase(Context context, String productId) {
		return (new DB(context)).findItemPurchaseByProductId(productId);
	}

	/**
	 * Unknown keys return 0 without a write. Example: count 3 plus -5 gives -2, which is clamped
	 * to 0 and stored.
	 */
	int addItemCount(Context context, String key, int count, boolean isSend) {
		DB db = new DB(context);
		ItemInfo item = db.findItemInfoByKey(key);
		if (item == null) {
			return 0;
		}
		item.count += count;
		if (item.count < 0) {
			item.count = 0;
		}
		item.sendStatus = ItemInfo.SEND_STATUS_NO;
		item.storeTime = Utils.getDatetime();
		// Writing under _LOCK keeps this store from interleaving with the check-then-mark step in
		// sendItems.
		synchronized (_LOCK) {
			db.storeItemInfo(item);
		}
		if (isSend) {
			sendItems(context);
		}
		return item.count;
	}

	/**
	 * Unlike addItemCount, no clamp is applied, so a negative count is stored as given.
	 */
	int setItemCount(Context context, String key, int count, boolean isSend) {
		DB db = new DB(context);
		ItemInfo item = db.findItemInfoByKey(key);
		if (item == null) {
			return 0;
		}
		item.count = count;
		item.sendStatus = ItemInfo.SEND_STATUS_NO;
		item.storeTime = Utils.getDatetime();
		synchronized (_LOCK) {
			db.storeItemInfo(item);
		}
		if (isSend) {
			sendItems(context);
		}
		return item.count;
	}

	/**
	 * 0 is returned both for an unknown key and for a stored count of zero.
	 */
	int getItemCount(Context context, String key) {
		DB db = new DB(context);
		ItemInfo item = db.findItemInfoByKey(key);
		if (item != null) {
			return item.count;
		}
		return 0;
	}

	ItemInfo getItem(Context context, String key) {
		return (new DB(context)).findItemInfoByKey(key);
	}

	ArrayList<ItemInfo> getItems(Context context) {
		return (new DB(context)).findItemInfoAll();
	}

	void sendItems(Context context) {
		ArrayList<ItemInfo> itemInfos = (new DB(context)).findItemInfosBySendStatus(ItemInfo.SEND_STATUS_NO);
		sendItems(context, itemInfos);
	}

	void createActiveItem(Context context, ItemActive activeItem){
		DB db = new DB(context);
		if(resetFlg == false){
			db.removeActiveItems();
			resetFlg = true;
		}
		// A row with the same key and itemId is left as is, so duplicates are not stored.
		if(db.findActiveItemsByKey_Id(activeItem.key, activeItem.itemId) == null){
			db.createActiveItem(activeItem);	
		}
	}
	
	ArrayList<ItemActive> getActiveCategories(Context context){
		return (new DB(context)).findActiveItemsAll();
	}
	
	/**
	 * Returns without sending when the list is empty or no token is stored in preferences.
	 */
	void sendItems(final Context context, final ArrayList<ItemInfo> itemInfos) {
		if (itemInfos == null || itemInfos.isEmpty()) {
			return;
		}

		String token = Preference.getToken(context);
		if (TextUtils.isEmpty(token)) {
			return;
		}

		// 別スレッドで処理を実行する
		Utils.connThread(new Runnable() {
			@Override
			public void run() {
				// If building the array throws, params lacks "categoryInfos" and the request is
				// still sent.
				JSONObject params = new JSONObject();
				try {
					JSONArray categoryInfos = new JSONArray();
					for (ItemInfo item : itemInfos) {
						JSONObject categoryInfo = new JSONObject();
						categoryInfo.put("categoryID", item.id);
						categoryInfo.put("currentCount", item.count);
						categoryInfo.put("storeTime", item.storeTime);
						categoryInfos.put(categoryInfo);
					}
					params.put("categoryInfos", categoryInfos);
				} catch (Exception e) {
					// nop
				}

				JSONObject json = null;
				try {
					json = Http.put(Const.API_ITEMS_SYNC, params);
				} catch (Exception e) {
					// nop
				}

				if (json == null) {
					return;
				}

				try {
					String result = json.getString("result");
					if (!"success".equals(result)) {
						return;
					}
					JSONArray statuses = json.getJSONArray("statuses");
					HashMap<String, String> statusMap = new HashMap<String, String>();
					// Keyed by "id"; when an id repeats, the last status wins.
					int len = statuses.length();
					for (int ii = 0; ii < len; ii++) {
						JSONObject status = statuses.getJSONObject(ii);
						statusMap.put(status.getString("id"), status.getString("result"));
					}
					DB db = new DB(context);
					// Only rows the server reports as "success" are marked sent. All others stay
					// "no" and are resent on the next sync. Only the send status is written, and
					// only while the row still holds what was sent (checked and written under the
					// lock that count changes are stored under), so a count changed during the
					// send is neither overwritten nor marked sent.
					for (ItemInfo item : itemInfos) {
						// 送信結果を保存
						if (statusMap.containsKey(item.id) && statusMap.get(item.id).equals("success")) {
							synchronized (_LOCK) {
								ItemInfo current = db.findItemInfoByKey(item.key);
								if (current != null && current.count == item.count
										&& TextUtils.equals(current.storeTime, item.storeTime)) {
									db.storeItemInfoBySendStatus(item.id, ItemInfo.SEND_STATUS_SUCCESS);
								}
							}
						}
					}
				} catch (Exception e) {
					// A reply without "statuses" or with malformed entries leaves every row as NO,
					// so all of them are resent on the next sync.
					return;
				}
			}
		});
	}

	/**
	 * Active items are not removed here.
	 */
	void removeItems(Context context) {
		DB db = new DB(context);
		db.removeItemInfos();
		db.removeItemCategories();
		db.removeItemPurchases();
	}

	/**
	 * The fields and store time are taken on the caller's thread when this is called, not when the
	 * request runs. A null itemPurchase throws before any thread starts.
	 */
	void sendLog(final String action, final ItemPurchase itemPurchase) {
		final ItemLog itemLog = new ItemLog();
		itemLog.id = itemPurchase.id;
		itemLog.price = itemPurchase.realPrice;
		itemLog.currency = itemPurchase.currency;
		itemLog.storeTime = Utils.getDatetime();
		itemLog.action = action;
		Utils.connThread(new Runnable() {
			@Override
			public void run() {
				JSONObject params = new JSONObject();
				try {
					params.put("itemLog", ItemLog.toJson(itemLog));
				} catch (Exception e) {
					// nop
				}

				JSONObject json = null;
				try {
					json = Http.post(Const.API_ITEMS_LOG, params);
				} catch (Exception e) {
					// nop
				}

				if (json == null) {
					return;
				}

				String result = "";
				try {
					result = json.getString("result");
				} catch (Exception e) {
					// nop
				}
				if (result.equals("success")) {
					// ログ送信完了
				} else {
					// ログ送信失敗
				}
			}
		});
	}
}
