/*
 * Keeps an ordered map of string keys to string values, with typed getters that parse on read and
 * typed setters that format on write. The insertion order of the backing LinkedHashMap decides the
 * order of keys(), toString and toJSONObject. toString writes a brace-wrapped, CRLF-separated
 * key:value text that loadPropSet parses back. loadJSONPropSet and JSONToProps read a flat,
 * comma-separated form. Getters do not throw on missing or unparsable values; they return the
 * caller's default or a -1 sentinel.
 */
package com.miletec.cruzplus.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PropSet {
		
	/**
	 * Null only after destroy(); any call after that fails with NullPointerException.
	 */
	private LinkedHashMap<String, String> _map = null;		
		
	public PropSet() {
		_map = new LinkedHashMap<String, String>();
	}
	
	public PropSet(int size) {
		_map = new LinkedHashMap<String, String>( size );
	}
	
	/**
	 * Expects text in the toString layout, which loadPropSet parses.
	 */
	public PropSet(String loadStr) {
		this();
		loadPropSet(loadStr);
	}
	
	/**
	 * Returns the live key view, so removing a key from it removes the entry from this set.
	 */
	public Set<String> keys() {
		return _map.keySet();
	}
	
	public String getProperty(String name) {
		return _map.get(name);
	}
	
	public String getProperty(String name, String def) {
		String r = _map.get(name);
		if ( r == null ) return def;
		else return r;
	}
	
	public int getIntProperty(String name, int def) {
		String r = _map.get(name);
		if ( r == null ) return def;
		
		try {
			return Integer.parseInt(r);
		} catch (NumberFormatException e) {
			return def;
		} finally {
		}
	}	
	
	/**
	 * Reads hex without a prefix: "ff" gives 255 and "-1" gives -1, while "ffffffff" overflows int
	 * and returns def.
	 */
	public int getHexIntProperty(String name, int def) {
		String r = _map.get(name);
		if ( r == null ) return def;
		
		try {
			return Integer.parseInt(r,16);
		} catch (NumberFormatException e) {
			return def;
		} finally {
		}
	}	
	
	public long getHexLongProperty(String name, long def) {
		String r = _map.get(name);
		if ( r == null ) return def;
		
		try {
			return Long.parseLong(r,16);
		} catch (NumberFormatException e) {
			return def;
		} finally {
		}
	}		
	
	public long getLongProperty(String name, long def) {
		String r = _map.get(name);
		if ( r == null ) return def;
		
		try {
			return Long.parseLong(r);
		} catch (NumberFormatException e) {
			return def;
		} finally {
		}
	}
	
	/**
	 * Returns -1.0f when the key is missing or unparsable, so a stored "-1" cannot be told apart
	 * from absence.
	 */
	public float getFloatProperty(String name) {
		String r = _map.get(name);
		if ( r == null ) return -1.0f;
		
		try {
			return Float.parseFloat(r);
		} catch (NumberFormatException e) {
			return -1.0f;
		} finally {
		}
	}
	
	public float getFloatProperty(String name, float def) {
		String r = _map.get(name);
		if ( r == null ) return def;
		
		try {
			return Float.parseFloat(r);
		} catch (NumberFormatException e) {
			return def;
		} finally {
		}
	}
	
	public int getIntProperty(String name) {
		String r = _map.get(name);
		if ( r == null ) return -1;
		
		try {
			return Integer.parseInt(r);
		} catch (NumberFormatException e) {
			return -1;
		} finally {
		}
	}
	
	/**
	 * Boolean.parseBoolean does not throw; any text other than "true", in any case, yields false,
	 * so def applies only when the key is missing.
	 */
	public boolean getBooleanProperty(String name, boolean def) {
		String r = _map.get(name);
		if ( r == null ) return def;
		
		try {
			return Boolean.parseBoolean(r);
		} catch (Exception e) {
			return def;
		} finally {
		}
	}	
	
	public double getDoubleProperty(String name, double def) {
		String r = _map.get(name);
		if ( r == null ) return def;
		
		try {
			return Double.parseDouble(r);
		} catch (NumberFormatException e) {
			return def;
		} finally {
		}
	}	

	/**
	 * Returns the previous value for key, or null if there was none or it was stored as null.
	 */
	public String setProperty(String key, String val) {
		return _map.put(key, val);
	}
	
	public String setProperty(String key, boolean val) {
		return _map.put(key, Boolean.toString(val));
	}
	
	public String setProperty(String key, double val) {
		return _map.put(key, Double.toString(val));
	}
	
	public String setProperty(String key, int val) {
		return _map.put(key, Integer.toString(val));
	}
	
	public String setProperty(String key, long val) {
		return _map.put(key, Long.toString(val));
	}
	
	/**
	 * Writes lowercase hex without a prefix, and negatives keep a minus sign: -255 becomes "-ff",
	 * which getHexLongProperty reads back unchanged.
	 */
	public String setPropertyWithHexFormat(String key, long val) {
		return _map.put(key, Long.toString(val, 16));
	}

	public String setPropertyWithHexFormat(String key, int val) {
		return _map.put(key, Integer.toString(val, 16));
	}

	/**
	 * Same as setProperty but returns this for chaining, e.g. new PropSet().append("a",
	 * 1).append("b", true).
	 */
	public PropSet append(String key, String val) {
		_map.put(key, val);
		return this;
	}

	public PropSet append(String key, double val) {
		_map.put(key, Double.toString(val));
		return this;
	}

	public PropSet append(String key, int val) {
		_map.put(key, Integer.toString(val));
		return this;
	}

	public PropSet append(String key, long val) {
		_map.put(key, Long.toString(val));
		return this;
	}

	public PropSet append(String key, boolean val) {
		_map.put(key, Boolean.toString(val));
		return this;
	}
	
	public Iterator<String> keyIterator() {
		return _map.keySet().iterator();
	}
	
	public void clear() {
		_map.clear();
	}
	
	public void destroy() {
		clear();
		_map = null;
	}
	
	public void loadJSONPropSet(String loadStr) {
		if ( loadStr == null )
			return;
		
		// Splits on braces and on every comma, so a value that contains a comma is cut in two, and
		// a piece without a colon is dropped.
		String[] parts = loadStr.split("\\{|\\}|,");
		for ( String p : parts ) {
			if ( p == null )
				continue;
			
			p = p.trim();
			// Only the first colon separates key from value, so "t:12:30" stores key t with value
			// "12:30".
			int pos = p.indexOf(':');
			if ( pos == -1 )
				continue;
			
			String k = p.substring(0, pos);
			// Quotes are stripped from the key only; values keep any quotes they carry.
			if ( k.length() > 2 && k.startsWith("\"") && k.endsWith("\"") )
				k = k.substring(1, k.length()-1);
			
			String v = p.substring(pos + 1).trim();
			// An empty value is stored as null, the same form toString writes as a bare "key:".
			if ( v.length() == 0 )
				v = null;
			
			_map.put(k, v);			
		}
	}
	
	public void loadPropSet(String loadStr) {
		if ( loadStr == null )
			return;
		
		// Splits on braces and on commas followed by a line break, matching the toString layout,
		// so values may contain plain commas: "{\r\na:1,\r\nb:x,y\r\n}" yields a=1 and b=x,y.
		String[] parts = loadStr.split("\\{|\\}|(,\\n)|(,\\r\\n)");
		for ( String p : parts ) {
			if ( p == null )
				continue;
			
			p = p.trim();
			int pos = p.indexOf(':');
			if ( pos == -1 )
				continue;
			// The key is not trimmed at the colon, so "a : 1" stores key "a " with value "1".
			String k = p.substring(0, pos);
			String v = p.substring(pos + 1).trim();
			if ( v.length() == 0 )
				v = null;
			
			_map.put(k, v);
		}
	}
	
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		try {
			for ( Map.Entry<String, String> e : _map.entrySet() ) {
				json.put(e.getKey(), e.getValue());
			}
		} finally {
		}

		return json;
	}
	
	@Override
	public String toString() {
	    StringBuffer sb = new StringBuffer();

	    try {
	    	sb.append("{\r\n");
	    	int i = 0;
	    	for ( Map.Entry<String, String> e : _map.entrySet() ) {
	    		// i counts entries, so the separator goes between entries and never before the
	    		// first.
	    		if ( (i++ != 0) ) 
	    			sb.append(",\r\n");

	    		sb.append(e.getKey());
	    		sb.append(":");
	    		if ( e.getValue() != null )
	    			sb.append(e.getValue());
	    	}
	    	
	    	sb.append("\r\n}");
	    	return sb.toString();

	    } finally {
	    	sb.setLength(0);	    	
	    }
	  }
	
	/**
	 * All double quotes are removed from the JSON text first, so {"a":"x","b":2} becomes {a:x,b:2}
	 * and loads a=x and b=2; quotes inside values are lost and commas inside them split the value.
	 */
	public static void JSONToProps(JSONObject js, PropSet ps) {
		String str = js.toString().replace("\"", "");	
		ps.loadJSONPropSet( str );
	}
}
