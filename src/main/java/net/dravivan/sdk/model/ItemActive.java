/*
 * Pairs a key with an item id; a plain holder with no logic.
 */
package net.dravivan.sdk.model;

public class ItemActive {
	public String key;
	public String itemId;
	
	public ItemActive(String key, String itemId){
		this.key = key;
		this.itemId = itemId;
	}
}
