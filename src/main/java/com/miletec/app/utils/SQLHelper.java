/*
 * Thin wrappers that send an SQL string and its parameters to the remote helper's "sqlQuery" or
 * "sqlUpdate" service function and return its rows or integer result; RemoteException passes
 * straight to the caller.
 */
package com.miletec.app.utils;

import android.os.RemoteException;

import com.miletec.app.CZRemoteUIExtendHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQLHelper {
	
	public static JSONObject runSQLQuerySingle(CZRemoteUIExtendHelper remoteHelper, String sql, String[] params) throws RemoteException{
		JSONArray ary = remoteHelper.requestJSONArrayServFun("sqlQuery", 0,  sql, params);
		// A null or empty result gives null, and so does a first row that is not a JSONObject.
		if(ary==null || ary.length()==0){
			return null;
		}else{
			return ary.optJSONObject(0);
		}
	}

	public static JSONArray runSQLQuery(CZRemoteUIExtendHelper remoteHelper, String sql, String[] params) throws RemoteException{
		return remoteHelper.requestJSONArrayServFun("sqlQuery", 0,  sql, params);		
	}
	
	public static int runSQLUpdate(CZRemoteUIExtendHelper remoteHelper, String sql, String[] params) throws RemoteException{
		return remoteHelper.requestIntServFun("sqlUpdate", 0,  sql, params);
	}
}
