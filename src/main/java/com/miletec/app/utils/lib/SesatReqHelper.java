/*
 * Wraps JSON-over-HTTP POST calls to a server whose replies carry rescode, resdesc and a payload
 * under resdata or data. Each static method builds a request object, sends it through
 * HttpUtil.sendHttpPostRequest and parses the reply. It returns the payload only when rescode
 * reads as 0; any other code becomes a SesatQueryException with the server's code and description.
 * The methods share no state and can be called in any order. Transport or parse failures surface
 * as IOException or as a SesatQueryException with code 999, depending on the method.
 */
package com.miletec.app.utils.lib;

import com.miletec.app.utils.HttpUtil;
import com.miletec.app.utils.JSONHelper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SesatReqHelper {
	/**
	 * Server result codes. The code 999, which the methods below use for client-side failures, is
	 * not among them.
	 */
	public final static int RESCODE_OK = 0;
	public final static int RESCODE_BAD_DRIVERSESSION = 1;
	public final static int RESCODE_BAD_PARAMTER = 2;
	public final static int RESCODE_NODATA = 3;
	public final static int RESCODE_FAILTOUPDATE = 4;
	
	/**
	 * Holds the server's rescode and resdesc. No message is passed to Exception, so getMessage()
	 * stays null and callers should read getResDesc().
	 */
	public static class  SesatQueryException extends Exception {
		private int _rescode;
		private String _resdesc;
		
		public SesatQueryException(int rescode, String resdesc) {
			_rescode = rescode;
			_resdesc = resdesc;
		}
		public int getResCode() {
			return _rescode;
		}
		public String getResDesc() {
			return _resdesc;
		}
		public String toString() {		
			return String.format(_resdesc);
		}
	}

	
	/**
	 * Posts id and passwd and returns the resdata array when rescode is 0. A missing rescode
	 * defaults to -1 and counts as failure. The exception then carries code 0 from optInt's
	 * default and an empty description.
	 */
	public static JSONArray queryAccountListByDriverID(String apiUrl, String id, String passwd) throws IOException, SesatQueryException {	
		String json = null;
		try {
			// A JSONException while building the request is dropped. json stays null, and the
			// check below reports it as an IOException.
			json = HttpUtil.sendHttpPostRequest(apiUrl, new JSONObject().put("id", id).put("passwd", passwd));
		} catch(JSONException e){			
		}
		if (json == null) throw new IOException("bad login info"); // no response
		
		try {
			JSONObject resJobj = new JSONObject(json);
			if (resJobj.optInt("rescode", -1) == 0) {
				// optJSONArray yields null if resdata is absent or not an array, so a successful
				// call can still return null.
				return resJobj.optJSONArray("resdata");
			} else {
				throw new SesatQueryException(resJobj.optInt("rescode"), resJobj.optString("resdesc"));
			}
		} catch (JSONException e) {
			throw new IOException("bad server return format");
		}		
	}	

	/**
	 * Same flow as queryAccountListByDriverID, but the request carries only driversid.
	 */
	public static JSONArray queryAccountListOnLogin(String apiUrl, String driversId) throws IOException, SesatQueryException {
		
		String json = null;
		try {
			json = HttpUtil.sendHttpPostRequest(apiUrl, new JSONObject().put("driversid", driversId));
		} catch(JSONException e){			
		}
		if (json == null) throw new IOException("bad login info"); // no response
		try {
			JSONObject resJobj = new JSONObject(json);
			if (resJobj.optInt("rescode", -1) == 0) {
				return resJobj.optJSONArray("resdata");
			} else {
				throw new SesatQueryException(resJobj.optInt("rescode"), resJobj.optString("resdesc"));
			}
		} catch (JSONException e) {
			throw new IOException("bad server return format");
		}		
	}

	/**
	 * Copies five fields out of jobj into the request; optString turns any missing field into an
	 * empty string rather than failing. Unlike the query methods, a missing rescode reads as 0 and
	 * counts as success, returning data or null.
	 */
	public static JSONObject registerDriver(String apiUrl, String regcode, 
			JSONObject jobj) throws IOException, SesatQueryException {
		
		try {
			String resStr = HttpUtil.sendHttpPostRequest(apiUrl, new JSONObject()
					.put("regcode", regcode)
					.put("login_id", jobj.optString("login_id"))
					.put("login_pw", jobj.optString("login_pw"))
					.put("name", jobj.optString("name"))
					.put("email", jobj.optString("email"))
					.put("tel", jobj.optString("tel")));
			JSONObject resJobj = new JSONObject(resStr);
			if (resJobj.optInt("rescode") != 0) {
				throw new SesatQueryException(resJobj.optInt("rescode"), 
						String.format("%s on %s", resJobj.optString("resdesc"), apiUrl));
			}
			return resJobj.optJSONObject("data");

		} catch (SesatQueryException e) {
			// Rethrown as is, so the catch-all below does not rewrap the server's own code as 999.
			throw e;
		} catch (Exception e) {
			// Everything else becomes code 999 with the cause's message and the URL, I/O failures
			// and JSON errors included. As a result no IOException escapes this method.
			throw new SesatQueryException(999, 
					String.format("unknown error on registerDriver (error:%s) on %s", e.getMessage(), apiUrl));
		}
	}	
	
	/**
	 * Sends regcode, plus jobj's userid field as login_id. Error handling mirrors registerDriver.
	 */
	public static JSONObject addDriverOtherGroup(String apiUrl, String regcode, 
			JSONObject jobj) throws IOException, SesatQueryException {
		
		try {
			String resStr = HttpUtil.sendHttpPostRequest(apiUrl, new JSONObject()
					.put("regcode", regcode)
					.put("login_id", jobj.optString("userid")));
			JSONObject resJobj = new JSONObject(resStr);
			if (resJobj.optInt("rescode") != 0) {
				throw new SesatQueryException(resJobj.optInt("rescode"), 
						String.format("%s", resJobj.optString("resdesc"), apiUrl));
			}
			return resJobj.optJSONObject("data");

		} catch (SesatQueryException e) {
			throw e;
		} catch (Exception e) {
			throw new SesatQueryException(999, 
					String.format("unknown error on addGroup (error:%s) on %s", e.getMessage(), apiUrl));
		}
	}	

	/**
	 * Only JSONException is converted, to code 999. An IOException from HttpUtil or from the null
	 * check propagates unchanged.
	 */
	public static JSONObject webInvokeJSON(String apiUrl, JSONObject jobj) throws IOException, SesatQueryException {
		try {

			String resStr = HttpUtil.sendHttpPostRequest(apiUrl, jobj);
			if (resStr == null) throw new IOException("bad return");

			JSONObject resJobj = new JSONObject(resStr);
			if (resJobj.optInt("rescode") != 0) {
				throw new SesatQueryException(resJobj.optInt("rescode"), 
						String.format("%s on %s", resJobj.optString("resdesc"), apiUrl));
			}
			return resJobj.optJSONObject("data");

		} catch (JSONException e) {
			throw new SesatQueryException(999, "bad res format "+e.toString());
		}

	}	

	public static JSONObject webInvokeJSON(String apiUrl, String sessionId, JSONObject jobj) throws IOException, SesatQueryException {
		// Adds sessionid to jobj through JSONHelper.silentPut, then delegates to the two-argument
		// form.
		JSONHelper.silentPut(jobj, "sessionid", sessionId);
		return webInvokeJSON(apiUrl, jobj);
	}	

	public static JSONArray webInvokeJSONArray(String apiUrl, String sessionId, JSONObject jobj) throws IOException, SesatQueryException {
		try {

			// This put writes into the caller's jobj, which keeps the sessionid key after the
			// call.
			jobj.put("sessionid", sessionId);
			String resStr = HttpUtil.sendHttpPostRequest(apiUrl, jobj);
			if (resStr == null) throw new IOException("bad account info");

			JSONObject resJobj = new JSONObject(resStr);
			if (resJobj.optInt("rescode") != 0) {
				throw new SesatQueryException(resJobj.optInt("rescode"), 
						String.format("%s on %s", resJobj.optString("resdesc"), apiUrl));
			}
			// Reads the array under data, not under resdata as the account-list queries do.
			return resJobj.optJSONArray("data");

		} catch (JSONException e) {
			throw new SesatQueryException(999, "bad res format "+e.toString());
		}

	}	
}
