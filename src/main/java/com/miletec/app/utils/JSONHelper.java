/*
 * Static helpers for org.json data: searching arrays or lists of objects for a key whose value
 * matches a target, reading and writing values along dot-separated paths, copying, clearing, and
 * joining one collection of objects onto another by a shared string key. The search methods all
 * compare through valueEquals, and the join methods build on findJSONObject, softCopy and
 * newJSONObject, changing the objects of their first argument in place. The silent variants catch
 * JSONException, print its stack trace or discard it, and return a fallback instead of throwing.
 */
package com.miletec.app.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

	/**
	 * Compares with String.equals against optString(i, null), which turns a number element 5 into
	 * "5", so it matches the string "5"; a null string always returns false.
	 */
	public static boolean containString(JSONArray ary, String string){
		int n = ary.length();
		
		if(string == null){
			return false;
		}
		
		for(int i=0; i < n ; i++){
			if(string.equals(ary.optString(i, null))){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first object whose keyName value matches target under valueEquals. Target is the
	 * left side there, so its type decides the comparison. Elements that are not objects are
	 * skipped, and a null for any argument gives null.
	 */
	public static JSONObject findJSONObject(JSONArray objs, String keyName, Object target) {
		if (objs != null && target != null && keyName != null) {
			int n = objs.length();
			for (int i = 0; i < n; i++) {
				JSONObject obj = objs.optJSONObject(i);
				if (obj != null) {
					Object value = obj.opt(keyName);
					if (value != null && obj.has(keyName)) {
						if (valueEquals(target, value)) {
							return obj;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * True exactly when findJSONObject finds a match, so the same null and type rules apply.
	 */
	public static boolean hasJSONObject(JSONArray objs, String keyName,
			Object target) {
		return findJSONObject(objs, keyName, target) == null ? false
				: true;
	}



	public static boolean hasJSONObject(List<JSONObject> objs, String keyName,
			Object target) {
		return findJSONObject(objs, keyName, target) == null ? false
				: true;
	}

	/**
	 * Two nulls are equal, and one null against a value is not. A String a matches b by b's text;
	 * for Integer, Long and Double, b must have the same type as a, otherwise the cast throws
	 * ClassCastException.
	 */
	public static boolean valueEquals(Object a, Object b) {
		if (a == null || b == null) {
			return a == null && b == null;
		}/// a & b are both not null.

		if (a instanceof String) {

			if (((String) a).equals(b.toString())) {
				return true;
			}

		} else if (a instanceof Integer) {
			if (((Integer) a).intValue() == ((Integer) b).intValue()) {
				return true;
			}
		} else if (a instanceof Long) {
			if (((Long) a).longValue() == ((Long) b).longValue()) {
				return true;
			}
		} else if (a instanceof Double) {
			if (((Double) a).doubleValue() == ((Double) b).doubleValue()) {
				return true;
			}
		} else {
			return a.equals(b);
		}
		return false;
	}

	/**
	 * Same search as the JSONArray overload, but over a List; null list entries are skipped.
	 */
	public static JSONObject findJSONObject(List<JSONObject> objs, String keyName,
			Object target) {
		if (objs != null && target != null && keyName != null) {
			int n = objs.size();
			for (int i = 0; i < n; i++) {
				JSONObject obj = objs.get(i);
				if (obj != null) {
					Object value = obj.opt(keyName);
					if (value != null && obj.has(keyName)) {
						if (valueEquals(target, value)) {
							return obj;
						}

					}
				}
			}
		}
		return null;
	}

	public static List<JSONObject> findAllJSONObject(
			List<JSONObject> objs, String keyName,Object target){
		// Stays null until the first match, so a search with no match, or with a null argument,
		// returns null rather than an empty list.
		List<JSONObject> findobjs = null;
		if (objs != null && target != null && keyName != null) {
			int n = objs.size();
			for (int i = 0; i < n; i++) {
				JSONObject obj = objs.get(i);
				if (obj != null) {
					Object value = obj.opt(keyName);
					if (value != null  && obj.has(keyName)) {
						if (valueEquals(target, value)) {
							if(findobjs==null){
								findobjs = new ArrayList<JSONObject>();
							}
							findobjs.add(obj);
						}
					}
				}
			}
		}
		return findobjs;		
	}
	/**
	 * @deprecated
	 * please use Object domainOpt(JSONObject ,String ) instead.
	 */
	@Deprecated
	public static Object findValuebyDomain(JSONObject src, String name) {
		return domainOpt(src, name);
	}
	
	/***
	 * Follows a dot-separated path through nested JSONObjects and returns the value found, or null.
	 */
	public static Object domainOpt(JSONObject src, String name) {
		if (name == null) {
			return null;
		}
		StringTokenizer st = new StringTokenizer(name, ".");

		// Starts at src and descends one token at a time. With src {"a":{"b":1}}, "a.b" yields 1,
		// while "a.b.c" reaches 1, finds it is not a JSONObject and yields null. A name with no
		// tokens returns src itself.
		Object cur = src;
		while (cur != null && st.hasMoreTokens()) {
			String key = null;
			if (cur instanceof JSONObject) {
				key = st.nextToken();
				cur = ((JSONObject) cur).opt(key);
			} else {
				cur = null;
			}
		}
		return cur;
	}
	
	/***
	 * pull the JSONObject along the dom name, if the sub-level object doesn't exist, create one.  
	 * 
	 * @param obj
	 * @param domName
	 * @param val
	 * @return
	 * @throws JSONException
	 */
	public static Object domainPut(JSONObject obj, String domName, Object val) throws JSONException {
		if (domName == null) {
			return null;
		}
		
		// Each token but the last names a container, and a missing or non-object value there is
		// replaced by a new empty JSONObject; "a.b" on {"a":5} discards 5 and leaves
		// {"a":{"b":val}}. The last token is put on the innermost object, whose put returns that
		// object. A domName with no tokens makes nextToken throw NoSuchElementException.
		StringTokenizer st = new StringTokenizer(domName, ".");
		String key;
		while(true){
			key = st.nextToken();
			
			Object sub = obj.opt(key);
			
			if(!st.hasMoreTokens()){
				return obj.put(key,val);
			}else{
				/// this is just a dom, the sub-level object doesn't exist, create one.
				if(sub == null || !(sub instanceof JSONObject)){
					sub = new JSONObject();
					obj.put(key, sub);
				}
				obj = (JSONObject) sub;
			}
		}
	}
	
	
	public static void silentDomainPut(JSONObject obj, String domName, Object val){
		try {
			// Only JSONException is caught; other runtime exceptions from domainPut still reach
			// the caller.
			domainPut(obj, domName, val);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static JSONArray toJSONAryay(List<?> tags){
		JSONArray ary = new JSONArray();

		// Null and empty lists both give a new empty array.
		if(tags == null || tags.size() == 0){
			return ary;
		}
		return putToJSONAryay(ary, tags);
	}

	/**
	 * Appends each element as given, in list order, after any entries already in ary; tags must
	 * not be null.
	 */
	public static JSONArray putToJSONAryay(JSONArray ary, List<?> tags){

		for(int i=0;i< tags.size();i++){
			ary.put(tags.get(i));
		}
		return ary;
	}

	/**
	 *  copy all attributes of A to M, duplicating nested objects and arrays.
	 *
	 * @param M
	 * @param A
	 */
	public static void hardCopy(JSONObject M, JSONObject A){
		if(A == null){
			return;
		}
		Iterator<String> it = A.keys();
		try{
			while(it.hasNext()){
				String key  = it.next();
				try{
					Object obj  = A.opt(key);
					// Nested objects and arrays are rebuilt from their JSON text, so M gets
					// independent copies, while other values are shared. Keys already in M are
					// overwritten, and M's other keys are left as they are.
					if(obj instanceof JSONObject){
						M.put(key, new JSONObject(((JSONObject)obj).toString()));
					}else if(obj instanceof JSONArray){
						M.put(key, new JSONArray(((JSONArray)obj).toString()));
					}else
						M.put(key, obj);
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		}finally{

		}
	}

	/**
	 * Shares every value, so nested objects in M are the same instances as in A and a change
	 * through either shows in both. Matching keys already in M are overwritten.
	 */
	public static void softCopy(JSONObject M, JSONObject A){
		if(A == null){
			return;
		}
		Iterator<String> it = A.keys();
		try{
			while(it.hasNext()){
				String key  = it.next();
				try {
					M.put(key, A.opt(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}finally{

		}
	}


	private static void clearJSONArray(JSONArray array){
		int n = array.length();
		for(int i=0;i<n;i++){
			// Walks from the last index down, so each remove leaves the indices still to visit
			// unchanged; for n = 3 it visits 2, 1, 0.
			int index = n-i-1;
			Object obj = array.opt(index);
			if(obj instanceof JSONObject)
				clearTree((JSONObject)(obj));
			else if (obj instanceof JSONArray)
				clearJSONArray((JSONArray)(obj));
			array.remove(index);
		}
	}

	/***
	 * Recursively clears nested objects and arrays, then removes every key.
	 * @param obj
	 */
	public static void clearTree(JSONObject obj){
		Iterator<String> it = obj.keys();
		try{
			while(it.hasNext()){
				String key  = it.next();
				Object value = obj.opt(key);
				// Nested containers are emptied before the key is dropped, so any other reference
				// to them also sees them empty.
				if(value instanceof JSONObject)
					clearTree((JSONObject)(value));
				else if (value instanceof JSONArray)
					clearJSONArray((JSONArray)value);

				// Removes the current key through the iterator, which keeps the iteration valid
				// while obj shrinks.
				it.remove();
			}
		}finally{
		}
	}

	/***
	 * A light clear
	 * @param obj
	 */
	public static void clear(JSONObject obj){
		// Drops only top-level keys; nested objects and arrays keep their contents.
		Iterator<String> it = obj.keys();
		try{
			while(it.hasNext()){
				it.next();
				it.remove();
			}
		}finally{
		}
	}


	public static void silentPut(JSONObject obj, String key, Object val){
		try{
			// putOpt does nothing when key or val is null, so a null val leaves any existing
			// mapping in place.
			obj.putOpt(key,val);
		}catch(JSONException ex){
			ex.printStackTrace();
		}
	}

	public static JSONObject silentCreateJSONObject(String str){
		try{
			return new JSONObject(str);
		}catch(JSONException ex){
			ex.printStackTrace();
			// An unparsable string yields an empty object rather than null.
			return new JSONObject();
		}
	}

	public static String silentToString(JSONObject obj, int justify){
		try{
			// justify is the indent width passed to toString; any failure yields an empty string.
			return obj.toString(justify);
		}catch(JSONException ex){
			return "";
		}
	}

	public static void leftJoinByStringKey(JSONArray A, JSONArray B, String on){
		if(A==null){
			throw new NullPointerException("target can't be null");
		}
		if(B == null){
			return;
		}
		// Each object of A reads its on value as a string, finds the first object in B with a
		// matching value, and copies all fields of that match into itself, overwriting its own.
		// Because optString turns a number into text and valueEquals compares a String by text, a
		// key 5 in A matches either 5 or "5" in B.
		for(int i=0;i<A.length();i++){
			JSONObject obj = A.optJSONObject(i);
			String key = obj.optString(on, null);
			if(key!=null){
				JSONObject join = findJSONObject(B, on, key);
				if(join != null){
					softCopy(obj, join);
				}
			}
		}
	}
	

	
	public static void leftJoinByStringKey(List<JSONObject> A, JSONArray B, String on){
		if(A==null){
			throw new NullPointerException("target can't be null");
		}
		if(B == null){
			return;
		}
		// Same join as above, with A given as a List.
		for(int i=0;i<A.size();i++){
			JSONObject obj = A.get(i);
			String key = obj.optString(on, null);
			if(key!=null){
				JSONObject join = findJSONObject(B, on, key);
				if(join != null){
					softCopy(obj, join);
				}
			}
		}
	}
	
	
	public static void leftSiblingJoinByStringKey(List<JSONObject> A, JSONArray B
			, String on,String namecache,String[] names){
		if(A==null){
			throw new NullPointerException("target can't be null");
		}
		if(B == null){
			return;
		}
		// Copies only the listed names from the match. With namecache set, they go in as one new
		// object under that key; otherwise they are merged into obj. Any exception during the copy
		// is swallowed and the loop moves on.
		for(int i=0;i<A.size();i++){
			JSONObject obj = A.get(i);
			String key = obj.optString(on, null);
			if(key!=null){
				JSONObject join = findJSONObject(B, on, key);
				if(join != null){
					try{
						if(namecache!=null)
							obj.put(namecache, newJSONObject(join, names));
						else
							softCopy(obj, newJSONObject(join, names));
					}catch(Exception e){
					}
				}
			}
		}
	}
	

	public static void leftSiblingJoinByStringKey(List<JSONObject> A, List<JSONObject> B, String on,String namecache,String[] names){
		if(A==null){
			throw new NullPointerException("target can't be null");
		}
		if(B == null){
			return;
		}
		// Same sibling join with B as a List, searched through the List overload of
		// findJSONObject.
		for(JSONObject obj : A){			
			String key = obj.optString(on, null);
			if(key==null){
				continue;
			}
			JSONObject join = findJSONObject(B, on, key);
			if(join==null){
				continue;
			}
			try{
				if(namecache!=null)
					obj.put(namecache, newJSONObject(join, names));
				else
					softCopy(obj, newJSONObject(join, names));
			}catch(Exception e){
			}
			
		}
	}
	
	
	public static  JSONObject newJSONObject(JSONObject src,String[] names){
		JSONObject obj = new JSONObject();
		if(names == null || src == null ){
			return obj;
		}
		// Copies only names that are non-null and present in src with a non-null value; the result
		// shares those values with src.
		for(int i=0; i < names.length; i++){
			if(names[i] != null){
				try{
					Object value = src.opt(names[i]);
					if(value != null){
						obj.put(names[i], value);
					}
				}catch(Exception e){
				}
			}
		}
		return obj;
	}
}
