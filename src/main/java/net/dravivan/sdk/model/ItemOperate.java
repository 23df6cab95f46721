/*
 * Parses a list of category operations from JSON, each an action with an item count and a store
 * time.
 */
package net.dravivan.sdk.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemOperate {
	public static final String ACTION_ADD = "add";
	public static final String ACTION_SET = "set";
	
	public String categoryId;
	public String categoryKey;
	public int itemCount;
	/**
	 * Holds whatever string the JSON gives; it is not checked against ACTION_ADD or ACTION_SET.
	 */
	public String action;
	public String storeTime;
	
	/**
	 * Logs under tag "appc" and returns null only on a JSONException, such as a non-object
	 * element; otherwise each element adds an operation, possibly only partly filled.
	 */
	public static ArrayList<ItemOperate> toEntities(JSONArray jRecords) {
		try {
			ArrayList<ItemOperate> records = new ArrayList<ItemOperate>();
			int count = jRecords.length();
			for(int i=0; i<count; i++) {
				JSONObject jRecord = jRecords.getJSONObject(i);
				records.add(ItemOperate.toEntity(jRecord));
			}
			return records;
		} catch(JSONException e) {
			Log.e("appc", "ops", e);
			return null;
		}
	}
	
	// on a parse error the fields read so far are kept
	public static ItemOperate toEntity(JSONObject jRecord) {
		ItemOperate operate = new ItemOperate();
		try {
			// The key here is "categoryID", not the "id" that ItemCategory reads.
			operate.categoryId 		= jRecord.getString("categoryID");
			operate.categoryKey 	= jRecord.getString("categoryKey");
			operate.action 			= jRecord.getString("action");
			operate.itemCount 		= jRecord.getInt("itemCount");
			operate.storeTime 		= jRecord.getString("storeTime");
		} catch(Exception e) { }
		return operate;
	}
}
