/*
 * Application object that loads a JSON configuration from shared preferences at startup, serves
 * typed reads and writes against that in-memory object, and stores it back only when saveCfg is
 * called. It also records model, SDK and package version details, and keeps a set of live
 * activities so the app can finish all of them or all but one.
 */
package com.miletec.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CZApplication extends MultiDexApplication {

	public static final boolean use_test_server = false;

	public static final String SESAT_HOSTURL = "www.fleet-service.example";
	public static final String SESAT_SUPPORT_HOME_URL = "https://www.fleet-service.example/app";
	public static final String SESATAPI_HOME_URL = "https://www.fleet-service.example/api";

	public static int badgeNum = 0;

	public static final String CACHED_REGINFO_PREFRENCE_NAME = "regtemp";
	public static final String CACHED_REGINFO_PREFRENCE_VEHICLE = "regtemp1";

	private static final String PREFRENCENAME = "preferences";

	private final String TAG = CZApplication.class.getSimpleName();

	public HashSet<Activity> activityHashSet = new HashSet<Activity>();

	/**
	 * Never null after onCreate: a missing entry parses from "{}" and an unparsable one is
	 * replaced by an empty object.
	 */
	private JSONObject _appCfg;
	/**
	 * Stays null if the package lookup or a put fails, because that exception is swallowed, so
	 * osVersionInfo() can return null.
	 */
	private JSONObject _osVersionInfo;

	public JSONObject osVersionInfo() {
		return _osVersionInfo;
	}

	public static final boolean release = true;
	@Override
	public void onCreate() {
		super.onCreate();

		// MODE_MULTI_PROCESS is used here and in saveCfg, so each getSharedPreferences call
		// rechecks the file for writes made by another process.
		String appcfg = getSharedPreferences(PREFRENCENAME, Context.MODE_MULTI_PROCESS).getString("appcfg", "{}");
		
		try {
			_appCfg = new JSONObject(appcfg);
		} catch (Exception e) {
			e.printStackTrace();
			_appCfg = new JSONObject();
		}

		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			
			_osVersionInfo = new JSONObject().put("model", Build.MODEL).put("sdk_int", Build.VERSION.SDK_INT)
					.put("versionCode", pi.versionCode).put("versionName", pi.versionName);
		} catch (Exception e) {

		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public int getCfgIntProperty(String name, int def) {
		return _appCfg.optInt(name, def);
	}

	/**
	 * Put methods change only the in-memory object; values not followed by saveCfg are lost when
	 * the process ends.
	 */
	public void putCfgIntProperty(String name, int val) {
		try {
			_appCfg.put(name, val);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void putCfgBooleanProperty(String name, boolean val) {
		try {
			_appCfg.put(name, val);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getCfgStringProperty(String name, String def) {
		return _appCfg.optString(name, def);
	}

	public boolean getCfgBooleanProperty(String name, boolean def) {
		return _appCfg.optBoolean(name, def);
	}

	/**
	 * Under the Android JSON API, a null val removes the key instead of storing null.
	 */
	public void putCfgStringProperty(String name, String val) {
		try {
			_appCfg.put(name, val);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Iterator<String> getCfgPropertyKeys(String prefix, String def) {
		return _appCfg.keys();
	}

	/**
	 * Serializes the whole config with four-space indentation and commits synchronously on the
	 * calling thread; a serialization error is printed and nothing is written.
	 */
	public void saveCfg() {
		SharedPreferences prefs = getSharedPreferences(PREFRENCENAME, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = prefs.edit();

		try {
			try {
				editor.putString("appcfg", _appCfg.toString(4));
				editor.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} finally {

		}
	}

	public void registerActivity(Activity ac) {
		activityHashSet.add(ac);
	}

	public void unregisterActivity(Activity ac) {
		activityHashSet.remove(ac);
	}

	/**
	 * Finishes every registered activity except ac, which stays registered. Removal is deferred to
	 * a second loop because removing from the HashSet while its iterator is live would throw
	 * ConcurrentModificationException.
	 */
	public void clearAllOtherActivity(Activity ac) {
		ArrayList<Activity> tem = new ArrayList<Activity>();
		Iterator<Activity> it = activityHashSet.iterator();

		while (it.hasNext()) {
			Activity activity = it.next();
			if (activity != ac) {
				tem.add(activity);
				try {
					activity.finish();
					Log.d("Application", "STOP:" + activity.toString());
				} catch (Exception e) {

				}
			}
		}
		for (int i = 0; i < tem.size(); i++) {
			activityHashSet.remove(tem.get(i));
		}
	}

	public void finishAllActivity() {
		ArrayList<Activity> tem = new ArrayList<Activity>();
		Iterator<Activity> it = activityHashSet.iterator();

		while (it.hasNext()) {
			Activity ac = it.next();
			tem.add(ac);
			try {
				ac.finish();
			} catch (Exception e) {

			}
		}
		for (int i = 0; i < tem.size(); i++) {
			activityHashSet.remove(tem.get(i));
		}
	}

	/**
	 * Returns false when no view has bkNavBarID, since calling setOnClickListener on the null view
	 * throws and is caught; otherwise a click finishes the activity.
	 */
	public static boolean activateBackButton(final Activity activity, int bkNavBarID) {
		try {
			activity.findViewById(bkNavBarID).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.finish();
				}

			});

			return true;
		} catch (Exception e) {
			return false;
		} finally {

		}
	}

	public static void attachDbgNameTag(Context ctx, final View v, final String nameTag, final String title) {
	}

}
