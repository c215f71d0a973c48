/*
 * Talks to a backend in two steps. First, a fixed whois service maps an account SID or a
 * registration code to a vms object. Then that object's apiURI serves as the base for the /d/
 * endpoints. authorizeDriver and authorizeDriverBySession do the lookup themselves, while the
 * other calls take the base URL and a session ID as arguments. Each POST goes through HttpUtil
 * with a JSON body and expects a reply of rescode, resdesc and data: rescode 0 means success, and
 * anything else becomes a VMSQueryException. The class keeps no state between calls.
 */
package com.miletec.app.utils.lib;

import com.miletec.app.utils.HttpUtil;
import com.miletec.app.utils.JSONHelper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VMSReqHelper {
	/**
	 * Whois bases: the first is used with /_vms/ and an account SID, the second with a regcode
	 * query.
	 */
	static final String DEFAULT_VMS_WHOISAPI_HOME_URL = "https://whois.telematics.example/whois";
	static final String DEFAULT_VMS_WHOISREGCODEAPI_HOME_URL = "https://whois.telematics.example/api/";
	/**
	 * Server result codes. accessible() maps 1 to an invalid session, and 999 is used locally for
	 * client-side failures.
	 */
	public final static int RESCODE_OK = 0;
	public final static int RESCODE_BAD_DRIVERSESSION = 1;
	public final static int RESCODE_BAD_PARAMTER = 2;
	public final static int RESCODE_NODATA = 3;
	public final static int RESCODE_FAILTOUPDATE = 4;
	
	/**
	 * Passes resdesc to super, so getMessage() and getResDesc() return the same text.
	 */
	public static class  VMSQueryException extends Exception {
		private int _rescode;
		private String _resdesc;
		
		public VMSQueryException(int rescode, String resdesc) {
			super(resdesc);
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
	 * Sends a GET to the whois service and judges success by the presence of a vms key, not by
	 * rescode. A reply without vms, unparseable text or a null response each surface as
	 * IOException. This method itself throws no VMSQueryException.
	 */
	public static JSONObject queryVMSInfoByAccountSID(String accountSid) throws IOException, VMSQueryException {	
		String json = HttpUtil.sendHttpGetRequest(DEFAULT_VMS_WHOISAPI_HOME_URL+"/_vms/"+accountSid);
		if (json == null) throw new IOException("bad account info"); // no response
		try {
			JSONObject resJobj = new JSONObject(json);
			if (resJobj.has("vms")) {
				// If vms exists but is not an object, optJSONObject gives null, and that null is
				// returned.
				return resJobj.optJSONObject("vms");
			} else {
				throw new IOException("unknown account");
			}
		} catch (JSONException e) {
			throw new IOException("bad server return format");
		}		
	}
	/**
	 * Same check as the account lookup, but keyed by regcode through the second whois base. The
	 * regcode is concatenated into the query string as given.
	 */
	public static JSONObject queryVMSInfoByRegcode(String regcode) throws IOException, VMSQueryException {
		
		String json = HttpUtil.sendHttpGetRequest(DEFAULT_VMS_WHOISREGCODEAPI_HOME_URL+"/whois?regcode="+regcode);
		if (json == null) throw new IOException("bad regcode info"); // no response
		try {
			JSONObject resJobj = new JSONObject(json);
			if (resJobj.has("vms")) {
				return resJobj.optJSONObject("vms");
			} else {
				throw new IOException("unknown regcode");
			}
		} catch (JSONException e) {
			throw new IOException("bad server return format");
		}		
	}
	
	/**
	 * Resolves the account's apiURI through whois, then posts credentials to apiURI plus
	 * /d/authorize. On rescode 0 it returns the server's data object with servcfg present. Before
	 * returning, servcfg is passed with the whois vms object to JSONHelper.softCopy.
	 */
	public static JSONObject authorizeDriver(
			String accountSid, String loginId, String loginPasswd, JSONObject loginParams)
			throws IOException, VMSQueryException {
		JSONObject vmsInfo = queryVMSInfoByAccountSID(accountSid);
		String apiUri = vmsInfo.optString("apiURI");
		String json = null;
		try {
			// loginParams is sent as a string: toString(4) serializes it with four-space
			// indentation instead of nesting it as an object. A JSONException here is swallowed
			// and ends as the IOException below.
			json = HttpUtil.sendHttpPostRequest(apiUri+"/d/authorize", new JSONObject()
			.put("accountsid", accountSid)
			.put("login_id", loginId)
			.put("login_passwd", loginPasswd)
			.put("login_params", loginParams.toString(4)));
		} catch(JSONException e){			
		}
		if (json == null) throw new IOException("bad account info"); // no response
		try {
			JSONObject resJobj = new JSONObject(json);
			// A missing rescode defaults to -1 and takes the exception branch, where optInt
			// without a default reports it as 0.
			if (resJobj.optInt("rescode", -1) == 0) {
				JSONObject data = resJobj.optJSONObject("data");

				JSONObject servcfg = data.optJSONObject("servcfg");
				// Attaching a fresh object first means the copy below lands inside data, whether
				// or not the server sent servcfg.
				if (servcfg == null) data.put("servcfg", servcfg = new JSONObject());
				JSONHelper.softCopy(servcfg, vmsInfo); //append anser from whois server

		        JSONObject subMap2 = new JSONObject()
		                    .put("user", data.optJSONObject("user"))
		                    .put("servcfg", servcfg)
		                    .put("account", data.optJSONObject("account"))
		                    .put("userstatus", data.optJSONObject("userstatus"));
		        if (data.has("vehicle")) 
		                subMap2.put("vehicle", data.optJSONObject("vehicle"));
				return data;
			} else {
				throw new VMSQueryException(resJobj.optInt("rescode"), resJobj.optString("resdesc"));
			}
		} catch (JSONException e) {
			throw new IOException("bad server return format");
		}		
	}	
	/**
	 * Same flow as authorizeDriver, but it authenticates with an existing session ID instead of
	 * credentials.
	 */
	public static JSONObject authorizeDriverBySession(
			String accountSid, String sessionId)
			throws IOException, VMSQueryException {
		JSONObject vmsInfo = queryVMSInfoByAccountSID(accountSid);
		String apiUri = vmsInfo.optString("apiURI");
		String json = null;
		try {
			json = HttpUtil.sendHttpPostRequest(apiUri+"/d/authorize", new JSONObject()
			.put("accountsid", accountSid)
			.put("sessionid", sessionId));
		} catch(JSONException e){			
		}
		if (json == null) throw new IOException("bad account info"); // no response
		try {
			JSONObject resJobj = new JSONObject(json);
			if (resJobj.optInt("rescode", -1) == 0) {
				JSONObject data = resJobj.optJSONObject("data");

				JSONObject servcfg = data.optJSONObject("servcfg");
				if (servcfg == null) data.put("servcfg", servcfg = new JSONObject());
				JSONHelper.softCopy(servcfg, vmsInfo); //append anser from whois server

		        JSONObject subMap2 = new JSONObject()
		                    .put("user", data.optJSONObject("user"))
		                    .put("servcfg", servcfg)
		                    .put("account", data.optJSONObject("account"))
		                    .put("userstatus", data.optJSONObject("userstatus"));
		        if (data.has("vehicle")) 
		                subMap2.put("vehicle", data.optJSONObject("vehicle"));
				return data;
			} else {
				throw new VMSQueryException(resJobj.optInt("rescode"), resJobj.optString("resdesc"));
			}
		} catch (JSONException e) {
			throw new IOException("bad server return format");
		}		
	}	
	

	/**
	 * Posts tripdata, serialized to a string under params, and returns data on rescode 0. Server
	 * errors keep their code, with the URL appended. Any other exception becomes code 999, I/O
	 * errors included, so no IOException escapes.
	 */
	public static JSONObject uploadTripData(String apiUrl, String sessionid, JSONObject tripdata) throws IOException, VMSQueryException {
		String url = apiUrl+"/d/upload_tripdata2";
		try {
			String resStr = HttpUtil.sendHttpPostRequest(url, new JSONObject()
						.put("sessionid", sessionid)
						.put("params", tripdata.toString()));

			JSONObject resJobj = new JSONObject(resStr);
			// optInt has no default here, so a reply lacking rescode counts as success.
			if (resJobj.optInt("rescode") != 0) {
				throw new VMSQueryException(resJobj.optInt("rescode"), 
						String.format("%s on %s", resJobj.optString("resdesc"), url));
			}
			return resJobj.optJSONObject("data");
		} catch (VMSQueryException e) {
			throw e;
		} catch (Exception e) {
			throw new VMSQueryException(999, 
					String.format("unknown error on update tripdata (error:%s) on %s", e.getMessage(), url));
		}
	}	
	
	
	public static boolean registerVehicle(String apiUrl, String sessionid, JSONObject vhParams) throws IOException, VMSQueryException {
		// The current time in milliseconds makes each request URL distinct and also shows up in
		// error messages. The method returns true on rescode 0 and otherwise throws, so it never
		// returns false.
		String url = apiUrl+"/d/register_vehicle?time="+System.currentTimeMillis();
		try {
			String resStr = HttpUtil.sendHttpPostRequest(url, new JSONObject()
						.put("sessionid", sessionid)
						.put("regparams", vhParams.toString()));

			JSONObject resJobj = new JSONObject(resStr);
			if (resJobj.optInt("rescode") != 0) {
				throw new VMSQueryException(resJobj.optInt("rescode"), 
						String.format("%s on %s", resJobj.optString("resdesc"), url));
			}
			return true;
		} catch (VMSQueryException e) {
			throw e;
		} catch (Exception e) {
			throw new VMSQueryException(999, 
					String.format("unknown error on registervehice (error:%s) on %s", e.getMessage(), url));
		}
	}	

	/**
	 * Like registerVehicle, with vehicleid naming the vehicle to change.
	 */
	public static boolean updateVehicle(String apiUrl, String sessionid, String vehicleId, JSONObject vhParams) throws IOException, VMSQueryException {
		String url = apiUrl+"/d/update_vehicle?time="+System.currentTimeMillis();
		try {
			String resStr = HttpUtil.sendHttpPostRequest(url, new JSONObject()
						.put("sessionid", sessionid)
						.put("vehicleid", vehicleId)
						.put("regparams", vhParams.toString()));

			JSONObject resJobj = new JSONObject(resStr);
			if (resJobj.optInt("rescode") != 0) {
				throw new VMSQueryException(resJobj.optInt("rescode"), 
						String.format("%s on %s", resJobj.optString("resdesc"), url));
			}
			return true;
		} catch (VMSQueryException e) {
			throw e;
		} catch (Exception e) {
			throw new VMSQueryException(999, 
					String.format("unknown error on updatevehicle (error:%s) on %s", e.getMessage(), url));
		}
	}	
	
	
	/**
	 * Sends the push token for the session. Success and error rules are the same as
	 * registerVehicle.
	 */
	public static boolean uploadPushToken(String apiUrl, String sessionid, String pushToken) throws IOException, VMSQueryException {
		String url = apiUrl+"/d/update_push_token";
		try {
			String resStr = HttpUtil.sendHttpPostRequest(url, new JSONObject()
						.put("sessionid", sessionid)
						.put("push_token", pushToken));

			JSONObject resJobj = new JSONObject(resStr);
			if (resJobj.optInt("rescode") != 0) {
				throw new VMSQueryException(resJobj.optInt("rescode"), 
						String.format("%s on %s", resJobj.optString("resdesc"), url));
			}
			return true;
		} catch (VMSQueryException e) {
			throw e;
		} catch (Exception e) {
			throw new VMSQueryException(999, 
					String.format("unknown error on updatevehicle (error:%s) on %s", e.getMessage(), url));
		}
	}	

	public static String findVPCode(String apiUrl, String sessionid, JSONObject vhParams) throws IOException, VMSQueryException {
		String url = apiUrl+"/d/findvpcode?time="+System.currentTimeMillis();
		try {
			// sessionid goes straight into the caller's vhParams, and that same object is posted,
			// so vhParams is changed after the call.
			String resStr = HttpUtil.sendHttpPostRequest(url, vhParams.put("sessionid", sessionid));

			JSONObject resJobj = new JSONObject(resStr);
			if (resJobj.optInt("rescode") != 0) {
				throw new VMSQueryException(resJobj.optInt("rescode"), 
						String.format("%s on %s", resJobj.optString("resdesc"), url));
			}
			// Returns null when data has no vpcode. If data itself is absent, the resulting
			// exception falls to the catch-all as code 999.
			return resJobj.optJSONObject("data").optString("vpcode", null);
		} catch (VMSQueryException e) {
			throw e;
		} catch (Exception e) {
			throw new VMSQueryException(999, 
					String.format("unknown error on registervehice (error:%s) on %s", e.getMessage(), url));
		}
	}	

	/**
	 * Posts a vpcode, such as the one findVPCode returns, and gives back the data object.
	 */
	public static JSONObject findVCodeSet(String apiUrl, String sessionid, String vpcode) throws IOException, VMSQueryException {
		String url = apiUrl+"/d/query_vcodeset_by_vpcode?time="+System.currentTimeMillis();
		try {

			String resStr = HttpUtil.sendHttpPostRequest(url, new JSONObject()
						.put("sessionid", sessionid)
						.put("vpcode", vpcode));

			JSONObject resJobj = new JSONObject(resStr);
			if (resJobj.optInt("rescode") != 0) {
				throw new VMSQueryException(resJobj.optInt("rescode"), 
						String.format("%s on %s", resJobj.optString("resdesc"), url));
			}
			return resJobj.optJSONObject("data");

		} catch (VMSQueryException e) {
			throw e;
		} catch (Exception e) {
			throw new VMSQueryException(999, 
					String.format("unknown error on registervehice (error:%s) on %s", e.getMessage(), url));
		}
	}	

	/**
	 * Posts to url as given, with no path appended. Unlike most calls here, the server-error
	 * description omits the URL.
	 */
	public static boolean addGroup(String url, String regcode, 
			JSONObject jobj) throws IOException, VMSQueryException {
		
		try {
			String resStr = HttpUtil.sendHttpPostRequest(url, new JSONObject()
					.put("regcode", regcode)
					.put("login_id", jobj.optString("userid")));
			JSONObject resJobj = new JSONObject(resStr);
			if (resJobj.optInt("rescode") != 0) {
				throw new VMSQueryException(resJobj.optInt("rescode"), 
						String.format("%s", resJobj.optString("resdesc")));
			}
			return true;

		} catch (VMSQueryException e) {
			throw e;
		} catch (Exception e) {
			throw new VMSQueryException(999, 
					String.format("unknown error on addGroup (error:%s) on %s", e.getMessage(), url));
		}
	}	

	/**
	 * Probes a session with a GET: rescode 0 gives true, 1 gives false, and anything else throws.
	 * A reply without rescode maps to -1, takes the default branch and is reported with code 0.
	 */
	public static boolean accessible(String apiUrl, String sessionId) throws IOException, VMSQueryException {	
		String json = HttpUtil.sendHttpGetRequest(apiUrl+"/d/accessible?sessionid="+sessionId);
		if (json == null) throw new IOException("bad account info"); // no response
		try {
			JSONObject resJobj = new JSONObject(json);
			switch (resJobj.optInt("rescode", -1)) {
			case 0:
				return true;
			case 1: // invalid session
				return false;
			default:
				throw new VMSQueryException(resJobj.optInt("rescode"), 
						String.format("%s", resJobj.optString("resdesc")));
			}
		} catch (JSONException e) {
			throw new IOException("bad response");
		}		
	}

	/**
	 * Only JSONException is converted, to code 999. An IOException from HttpUtil or the null check
	 * passes through unchanged.
	 */
	public static JSONObject webInvokeJSON(String apiUrl, JSONObject jobj) throws IOException, VMSQueryException {
		try {

			String resStr = HttpUtil.sendHttpPostRequest(apiUrl, jobj);
			if (resStr == null) throw new IOException("bad return");

			JSONObject resJobj = new JSONObject(resStr);
			if (resJobj.optInt("rescode") != 0) {
				throw new VMSQueryException(resJobj.optInt("rescode"), 
						String.format("%s on %s", resJobj.optString("resdesc"), apiUrl));
			}
			return resJobj.optJSONObject("data");

		} catch (JSONException e) {
			throw new VMSQueryException(999, "bad res format "+e.toString());
		}

	}	

	public static JSONObject webInvokeJSON(String apiUrl, String sessionId, JSONObject jobj) throws IOException, VMSQueryException {
		// sessionid is placed into jobj through JSONHelper.silentPut before delegating.
		JSONHelper.silentPut(jobj, "sessionid", sessionId);
		return webInvokeJSON(apiUrl, jobj);
	}	

	public static JSONArray webInvokeJSONArray(String apiUrl, String sessionId, JSONObject jobj) throws IOException, VMSQueryException {
		try {

			// jobj.put changes the caller's object. A JSONException from it, like one from
			// parsing, becomes code 999.
			jobj.put("sessionid", sessionId);
			String resStr = HttpUtil.sendHttpPostRequest(apiUrl, jobj);
			if (resStr == null) throw new IOException("bad account info");

			JSONObject resJobj = new JSONObject(resStr);
			if (resJobj.optInt("rescode") != 0) {
				throw new VMSQueryException(resJobj.optInt("rescode"), 
						String.format("%s on %s", resJobj.optString("resdesc"), apiUrl));
			}
			// Returns the array payload under data, or null if data is missing or not an array.
			return resJobj.optJSONArray("data");

		} catch (JSONException e) {
			throw new VMSQueryException(999, "bad res format "+e.toString());
		}

	}	

	
}
