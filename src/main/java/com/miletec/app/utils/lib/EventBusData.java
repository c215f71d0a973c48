/*
 * Wraps a JSON object and a key string together, so one event object can carry both a string
 * lookup and its tag.
 */
package com.miletec.app.utils.lib;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBusData {
	private JSONObject busDataJobj;
	private String key = null;
	
	public EventBusData(JSONObject obj, String key) {
		busDataJobj = obj;
		this.key = key;
	}
	
	public String getData(String attr) throws JSONException {
		return busDataJobj.getString(attr);
	}
	public String getKey() {		
		return key;
	}
}
