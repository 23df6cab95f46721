/*
 * Models one purchasable item and maps it to and from JSON. toEntity builds it from a category's
 * item object, into which ItemCategory injects categoryKey; setJson then overlays store pricing
 * and derives realPrice from a micros amount; toJson writes the item back out. realPrice stays
 * empty until setJson runs with a usable micros value.
 */
package net.dravivan.sdk.model;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * ItemPurchase 虚拟物品
 */
public class ItemPurchase {
	public static final String PRODUCT_TYPE_FIX 	= "1";  //物品类型为不可消耗物品
	public static final String PRODUCT_TYPE_CONSUME = "0";  //物品类型为消耗型物品
	
	public String id;
	public String categoryKey;
	public String productId;
	public String productType;
	public int itemCount;
	public String itemName;
	public String price;
	public String realPrice;
	public String currency;  //货币类型
	
	
	public String _imagePath;
	public String _unitType;
	public boolean _exchangeable = false;
	
	
	public ItemPurchase() {
		
	}
	
	/**
	 * _imagePath and _unitType become empty strings here, whereas the no-argument constructor
	 * leaves them null.
	 */
	public ItemPurchase(String id, String categoryKey, String productId,
			String productType, int itemCount, String itemName,
			String price, String realPrice, String currency) {
		this.id = id;
		this.categoryKey = categoryKey;
		this.productId = productId;
		this.productType = productType;
		this.itemCount = itemCount;
		this.itemName = itemName;
		this.price = price;
		this.realPrice = realPrice;
		this.currency = currency;
		
		this._exchangeable = false;
		this._imagePath = "";
		this._unitType = "";
	}
	
	/**
	 * id, productID, productType, itemCount, itemName, imagePath and unitType are required, and
	 * any missing one makes the whole result null; categoryKey, price, price_currency_code and
	 * exchangeable fall back to empty or false.
	 */
	public static ItemPurchase toEntity(JSONObject jItem) {
		try {
			ItemPurchase item = new ItemPurchase();
			item.id 			= jItem.getString("id");
			item.categoryKey 	= (jItem.has("categoryKey")) ? jItem.getString("categoryKey") : "";
			item.productId 		= jItem.getString("productID");  //虚拟产品ID
			item.productType	= jItem.getString("productType"); 	
			                                                     //虚拟产品类型   可消耗 "0"         不可消耗"1"
			item.itemCount 		= jItem.getInt("itemCount"); 	 //虚拟物品数量
			item.itemName 		= jItem.getString("itemName");
			item._imagePath 	= jItem.getString("imagePath");
			item._unitType 		= jItem.getString("unitType");
			item.realPrice 		= "";
			item.price			= (jItem.has("price")) ? jItem.getString("price") : ""; //价格
			item.currency 		= (jItem.has("price_currency_code")) ? jItem.getString("price_currency_code") : ""; //货币类型
			item._exchangeable	= (jItem.has("exchangeable")) ? jItem.getBoolean("exchangeable") : false;
			return item;
		} catch(Exception e) { }
		return null;
	}
	
	/**
	 * If "price" is missing nothing changes, because it is read first and the exception is
	 * swallowed.
	 */
	public void setJson(JSONObject info) {
		try {
			price = info.getString("price");
			String micros = (info.has("price_amount_micros")) ? info.getString("price_amount_micros") : "";
			if(TextUtils.isEmpty(micros)) {
				realPrice = "";
			} else {
				try {
					// The division treats micros as millionths of the unit, so "1990000" becomes
					// 1.99 and is formatted as "1.990000"; an unparsable value empties realPrice.
					// Locale.US keeps a dot as the decimal separator.
					float rPrice = Float.parseFloat(micros) / 1000000;
					realPrice = String.format(Locale.US, "%.6f", rPrice);
				} catch (Exception e) {
					realPrice = "";
				}
			}
			// A missing currency code empties currency instead of keeping the earlier value.
			currency = (info.has("price_currency_code")) ? info.getString("price_currency_code") : "";
		} catch(Exception e) { }
	}
	
	/**
	 * Writes currency under "currency", while toEntity reads "price_currency_code", so parsing
	 * this output gives an empty currency; returns null if any put throws.
	 */
	public static JSONObject toJson(ItemPurchase item) {
		try {
			JSONObject jItem = new JSONObject();
			jItem.put("id", item.id);
			jItem.put("categoryKey", item.categoryKey);
			jItem.put("productID", item.productId);
			jItem.put("productType", item.productType);
			jItem.put("itemCount", item.itemCount);
			jItem.put("itemName", item.itemName);
			jItem.put("price", item.price);
			jItem.put("realPrice", item.realPrice);
			jItem.put("currency", item.currency);
			
			jItem.put("exchangeable", item._exchangeable);
			jItem.put("imagePath", item._imagePath);
			jItem.put("unitType", item._unitType);
			return jItem;
		} catch(Exception e) {
			return null;
		}
	}
	
	public String toString() {
		String string 
			= "ItemPurchase ["
				+ "id=" 			+ id 
				+ ", categoryKey=" 	+ categoryKey 
				+ ", productId=" 	+ productId 
				+ ", productType=" 	+ productType 
				+ ", itemCount=" 	+ itemCount 
				+ ", itemName=" 	+ itemName 
				+ ", price=" 		+ price 
				+ ", realPrice=" 	+ realPrice 
				+ ", currency=" 	+ currency 
				+ ", _imagePath=" 	+ _imagePath
				+ ", _unitType=" 	+ _unitType
			+ "]";
		return string;
	}
}
