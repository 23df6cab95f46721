/*
 * Plain holder for an item's id, key, name, count, store time and send status; it has no parsing
 * or serialisation of its own.
 */
package net.dravivan.sdk.model;

public class ItemInfo {
	public static final String SEND_STATUS_INIT 	= "init";
	public static final String SEND_STATUS_SUCCESS 	= "success";
	public static final String SEND_STATUS_FAILURE 	= "failue";
	public static final String SEND_STATUS_NO 		= "no";
	
	public String id;
	public String key;
	public String name;
	public int count;
	public String storeTime;
	/**
	 * Expected to hold one of the SEND_STATUS_ constants; nothing here checks the value, and the
	 * no-argument constructor leaves it null.
	 */
	public String sendStatus;
	
	public ItemInfo() {
		
	}
	
	public ItemInfo(String id, String key, String name, int count,
			String storeTime, String sendStatus) {
		this.id = id;
		this.key = key;
		this.name = name;
		this.count = count;
		this.storeTime = storeTime;
		this.sendStatus = sendStatus;
	}
	
	@Override
	public String toString() {
		return "Item [id=" + id + ", key=" + key + ", name=" + name
				+ ", count=" + count + ", storeTime=" + storeTime
				+ ", sendStatus=" + sendStatus 
				+ "]";
	}
	
	
}
