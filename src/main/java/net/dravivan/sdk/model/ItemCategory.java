/*
 * Models a category of purchasable items together with its ItemPurchase list and display fields,
 * and maps it to and from JSON. toEntity parses a category and hands each element of "items" to
 * ItemPurchase.toEntity; toJson does the reverse through ItemPurchase.toJson. The
 * underscore-prefixed display fields are read after the core fields, so a missing display key
 * still leaves the core fields and items set.
 */
package net.dravivan.sdk.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ItemCategory 虚拟物品分类
 */
public class ItemCategory {
	public String categoryKey;
	public ArrayList<ItemPurchase> items = new ArrayList<ItemPurchase>();
	public int currentCount;
	public String storeTime;
	
	public String id;
	public String categoryName;
	
	
	public String _imagePath;
	public String _productType;
	public String _description;
	public String _price;
	
	
	public ItemCategory() {
		
	}
	
	/**
	 * The list is stored as passed, not copied; only _imagePath is set to empty, and the other
	 * display fields stay null.
	 */
	public ItemCategory(String id, String categoryKey,
			String categoryName,
			ArrayList<ItemPurchase> items,
			int currentCount, String storeTime) {
		this.id = id;
		this.categoryKey = categoryKey;
		this.categoryName = categoryName;
		this.items = items;
		this.currentCount = currentCount;
		this.storeTime = storeTime;
		_imagePath = "";
	}
	
	private ItemCategory(JSONObject jCategory){
		ItemCategory category = ItemCategory.toEntity(jCategory);
		this.id = category.id;
		this.categoryKey = category.categoryKey;
		this.categoryName = category.categoryName;
		this.items = category.items;
		this.currentCount = category.currentCount;
		this.storeTime = category.storeTime;
	}
	
	/**
	 * Null comes back only on a JSONException, such as an element that is not an object; toEntity
	 * itself never returns null, so each element adds a category, possibly only partly filled.
	 */
	public static ArrayList<ItemCategory> toEntities(JSONArray jRecords) {
		try {
			ArrayList<ItemCategory> records = new ArrayList<ItemCategory>();
			int n = jRecords.length();
			for(int i=0; i<n; i++) {
				JSONObject jEntity = jRecords.getJSONObject(i);
				records.add(ItemCategory.toEntity(jEntity));
			}
			return records;
		} catch(JSONException e) {
			return null;
		}
	}
	
	// on a parse error the fields read so far are kept
	public static ItemCategory toEntity(JSONObject jCategory) {
		ItemCategory category = new ItemCategory();
		try {
			category.id 			= jCategory.getString("id");
			category.categoryKey 	= jCategory.getString("categoryKey");
			category.categoryName 	= jCategory.getString("categoryName");
			category.currentCount 	= jCategory.getInt("currentCount");
			category.items 			= new ArrayList<ItemPurchase>();
			category.storeTime 		= jCategory.getString("storeTime");
			// A missing "items" key gives an empty list rather than an error.
			JSONArray jItems = new JSONArray();
			if(jCategory.has("items")) {
				jItems = jCategory.getJSONArray("items");
			}
			int m = jItems.length();
			for(int j=0; j<m; j++) {
				JSONObject jItem = jItems.getJSONObject(j);
				// The parent's categoryKey is written into each item object, which changes the
				// caller's JSON, so that ItemPurchase.toEntity can read it; an item that fails to
				// parse adds a null entry.
				jItem.put("categoryKey", category.categoryKey);
				category.items.add(ItemPurchase.toEntity(jItem));
			}
			
			
			category._imagePath 	= jCategory.getString("imagePath");
			category._productType 	= jCategory.getString("productType");
			category._description 	= jCategory.getString("description");
			// _price is always empty after parsing; toJson writes it as "price", but toEntity
			// never reads that key back.
			category._price			= "";
		} catch(Exception e) { }
		return category;
	}
	
	public static JSONArray toJsons(ArrayList<ItemCategory> entities) {
		try {
			JSONArray jEntities = new JSONArray();
			for(ItemCategory category : entities) {
				JSONObject jCategory = toJson(category);
				jEntities.put(jCategory);
			}
			return jEntities;
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns null if any put throws. Items are written by ItemPurchase.toJson, which stores the
	 * currency under "currency" while ItemPurchase.toEntity reads "price_currency_code", so
	 * currency does not survive a round trip through these methods.
	 */
	public static JSONObject toJson(ItemCategory category) {
		try {
			JSONObject jCategory = new JSONObject();
			jCategory.put("id", category.id);
			jCategory.put("categoryKey", category.categoryKey);
			jCategory.put("categoryName", category.categoryName);
			jCategory.put("currentCount", category.currentCount);
			JSONArray jItems = new JSONArray();
			for(ItemPurchase item : category.items) {
				JSONObject jItem = ItemPurchase.toJson(item);
				jItems.put(jItem);
			}
			jCategory.put("items", jItems);
			jCategory.put("storeTime", category.storeTime);
			
			jCategory.put("imagePath", category._imagePath);
			jCategory.put("productType", category._productType);
			jCategory.put("description", category._description);
			jCategory.put("price", category._price);
			return jCategory;
		} catch(Exception e) {
			return null;
		}
	}
	
	public String toString(){
		String string 
			= "ItemCategory [" 
				+ "id=" 			+ id 
				+ ", categoryKey=" 	+ categoryKey 
				+ ", categoryName=" + categoryName 
				+ ", items=" 		+ items 
				+ ", currentCount=" + currentCount 
				+ ", storeTime=" 	+ storeTime		
				+ ", _imagePath=" 	+ _imagePath
				+ ", _productType=" + _productType
				+ ", _description=" + _description
				+ ", _price=" 		+ _price
				+ "]";
		return string;
	}
}
