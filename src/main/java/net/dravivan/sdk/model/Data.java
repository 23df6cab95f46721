/*
 * Holds a key/value record with a version number and a local state, and converts it to and from
 * org.json objects. Parsing marks every record STATE_SYNCED, while toJson writes only key, value
 * and ver, so the state never leaves the object.
 */
package net.dravivan.sdk.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data 实体类
 */
public class Data {
	public static final int VER_INIT 	= 0;
	public static final int VER_SYNCED 	= 1;
	
	public static final int STATE_INIT 	= 0;
	public static final int STATE_SYNCED= 1;
	
	public String key;
	public String value;
	public int ver;
	public int state = STATE_INIT;
	
	
	public Data(){
		
	}
	
	public Data(String key, String value){
		this(key, value, VER_INIT, STATE_INIT);
	}
	
	public Data(String key, String value, int ver, int state){
		this.key 	= key;
		this.value 	= value;
		this.ver 	= ver;
		this.state 	= state;
	}
	
	
	/**
	 * Returns null if the array is null or an element is not a JSON object; an element missing
	 * key, value or ver adds a null entry instead of stopping the loop.
	 */
	public static ArrayList<Data> toDatas(JSONArray jsonDatas) {
		try {
			ArrayList<Data> datas = new ArrayList<Data>();
			int n = jsonDatas.length();
			for(int i=0; i<n; i++) {
				JSONObject jData = jsonDatas.getJSONObject(i);
				
				Data data = Data.toData(jData);
				datas.add(data);
			}
			return datas;
		} catch(Exception e) {
			return null;
		}
	}
	
	
	public static Data toData(JSONObject jData) {
		Data data = new Data();
		try {
			data.key 	= jData.getString("key");
			data.value 	= jData.getString("value");
			data.ver 	= jData.getInt("ver");
			// Anything built from JSON counts as already synced; only the constructors give
			// STATE_INIT.
			data.state 	= STATE_SYNCED;
		}catch(Exception e) {
			return null;
		}
		return data;
	}
	
	public static JSONArray toJsons(ArrayList<Data> datas) {
		JSONArray jDatas = new JSONArray();
		for(Data data : datas) {
			JSONObject jData = toJson(data);
			jDatas.put(jData);
		}
		return jDatas;
	}
	
	public static JSONObject toJson(Data data) {
		JSONObject jData = new JSONObject();
		try {
			jData.put("key", data.key);
			jData.put("value", data.value);
			jData.put("ver", data.ver);
			return jData;
		} catch (JSONException e) {
			return null;
	    }
	}
	
	@Override
	public String toString() {
		return "Data [key=" + key + ", value=" + value + ", ver=" + ver
				+ ", state=" + state + "]";
	}
	
}
