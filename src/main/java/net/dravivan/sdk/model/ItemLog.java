/*
 * Records one item action with its price, currency and store time, plus a send status, and
 * serialises the record through toJson.
 */
package net.dravivan.sdk.model;

import org.json.JSONObject;

public class ItemLog {
	public static final String SEND_STATUS_INIT 	= "init";
	public static final String SEND_STATUS_SUCCESS 	= "success";
	public static final String SEND_STATUS_FAILURE 	= "failue";
	public static final String SEND_STATUS_NO 		= "no";
	
	public String id;
	public String price;
	public String currency;
	public String action;
	public String storeTime;
	/**
	 * Takes one of the SEND_STATUS_ constants; ItemInfo declares the same string values.
	 */
	public String sendStatus;
	
	public ItemLog() {
		
	}
	
	public ItemLog(String id, String price, String currency, String action,
			String storeTime, String sendStatus) {
		this.id = id;
		this.price = price;
		this.currency = currency;
		this.action = action;
		this.storeTime = storeTime;
		this.sendStatus = sendStatus;
	}
	
	/**
	 * Writes five fields but not sendStatus, which stays on the object; returns null if any put
	 * throws.
	 */
	public static JSONObject toJson(ItemLog log) {
		try {
			JSONObject jLog = new JSONObject();
			jLog.put("id", log.id);
			jLog.put("price", log.price);
			jLog.put("currency", log.currency);
			jLog.put("action", log.action);
			jLog.put("storeTime", log.storeTime);
			return jLog;
		} catch (Exception e) {
			return null;
		}
	}
}
