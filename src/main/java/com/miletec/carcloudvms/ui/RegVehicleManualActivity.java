/*
 * Lets the user enter the odometer reading in km and sends it to register a new vehicle or update
 * the synced one, together with the draft vehicle settings saved in the "regtemp1" preferences.
 * Before that, onResumeWithBinding must load the server, account, user and vehicle data sets from
 * the bound service and start a last-location read. The Next handler then calls
 * updateVehicleRegistration off the main thread using those fields. On success, every activity is
 * closed and the startup screen is opened in "update_login" mode with the account id and session
 * id.
 */
package com.miletec.carcloudvms.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.miletec.carcloudvms.R;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.JSONHelper;
import com.miletec.app.utils.ViewHelper;
import com.miletec.app.utils.lib.VMSReqHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RegVehicleManualActivity extends AppCommonActivity {
	private final String TAG = this.getClass().getSimpleName();
	private static final boolean trace = true;
	protected Activity _this = this;		

	/**
	 * The click handler and updateVehicleRegistration read these without null checks, so a resume
	 * must have completed first.
	 */
	private JSONObject _servcfg = null;
	private JSONObject _syncedAccountCfg = null;
	private JSONObject _syncedUserCfg = null;
	private JSONObject _syncedVehicleCfg = null;	
	/**
	 * Set only when the last-location read succeeds with a non-null result; while it stays null,
	 * the request body carries no coordinates.
	 */
	private Location   _lastLocation;
	/**
	 * Parsed from "regtemp1" in updateVehicleRegistration; an absent key gives an empty object, so
	 * every optString falls back to its default.
	 */
	private JSONObject _cached_dParams;
	private JSONObject _cached_vParams;
	/**
	 * Taken from the user data set's "usersession" and null when that is absent; used for the
	 * server calls and for the restart parameters.
	 */
	private String _sessionId;

	@Override
	public void onRemoteMessage(int msg, int arg1, Bundle extras) {
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regvehicle_manual);
		CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
		CZApplication.activateBackButton(_this, R.id.layout_back);
		((TextView)findViewById(R.id.textview_title)).setText("운행 거리 입력");
		TextView postfix = (TextView)ViewHelper.findViewByID(this, R.id.layout_content, R.id.postfix);
		postfix.setVisibility(View.VISIBLE);
		postfix.setText("㎞");				
		((TextView)ViewHelper.findViewByID(this, R.id.layout_content, R.id.title)).setText("계기판 주행거리를 입력하세요"); 		
		((EditText)ViewHelper.findViewByID(this, R.id.layout_content, R.id.edittext)).setHint("예)87400");
		findViewById(R.id.txt_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs on a background thread so the network calls in updateVehicleRegistration do
				// not block the UI; alerts go through showSafeAlertDialog.
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						EditText edit = (EditText)findViewById(R.id.edittext);
						// An empty field stops here with an alert; text that is not a number, such
						// as "87,400", fails parseDouble and reaches the generic catch, which
						// shows its message.
						if(edit.length()==0){
							AppHelper.showSafeAlertDialog(_this, "알림", "총 운행거리 입력 바랍니다.");
							return;
						}
						try  {
							double mileage = Double.parseDouble(edit.getText().toString());
							// A missing "vehicleid" gives null, which makes
							// updateVehicleRegistration register a new vehicle instead of updating
							// one.
							String vehicleId = _syncedVehicleCfg.optString("vehicleid", null);
							if(vehicleId==null)
								updateVehicleRegistration(null, mileage);
							else
								updateVehicleRegistration(vehicleId, mileage);							
							
							// Reached only if the registration call returned without throwing; the
							// activity changes need the main thread.
							runOnUiThread(()->{
								((CZApplication)getApplication()).finishAllActivity();
								try {
									Class<?> cls = Class.forName(String.format("com.miletec.carcloudvms.StartupActivity"));									
									Intent intent = new Intent(_this, cls);
									JSONObject attr = new JSONObject();
									JSONHelper.silentPut(attr, "accountsid", _syncedAccountCfg.optString("accountsid"));
									JSONHelper.silentPut(attr, "sessionid", _sessionId);
									// The startup screen receives the mode plus a JSON string
									// holding "accountsid" and "sessionid".
									intent.putExtra("startmode", "update_login");
									intent.putExtra("params", attr.toString());
									startActivity(intent);
									finish();
								} catch (Exception e1) {										
								}
							});
						}catch(VMSReqHelper.VMSQueryException e) {
		      				// Server result codes become messages: 1 for authentication, 2 for
		      				// malformed or missing parameters, 4 for a failed registration or
		      				// change; any other code shows the server's description.
		      				if(e.getResCode()==1)
		      					AppHelper.showSafeAlertDialog(_this, "Error", "잘못된 인증입니다.");
		      				else if(e.getResCode()==2)
		      					AppHelper.showSafeAlertDialog(_this, "Error", "앱의 전송 파라미터가 잘못된 형식이거나 존재하지 않습니다.");
		      				else if(e.getResCode()==4){
		      					e.printStackTrace();
		      					AppHelper.showSafeAlertDialog(_this, "Error", "차량정보 등록/변경에 실패 하였습니다.문의 바랍니다.");
		      				}
		      				else {
		      					e.printStackTrace();
		      					AppHelper.showSafeAlertDialog(_this, "Error", String.format("%s)", e.getResDesc()));
		      				}
						}catch (Exception e) {
							e.printStackTrace();
		      				AppHelper.showSafeAlertDialog(_this, "Error", String.format("에러: %s",e.getMessage()));
						}
					}																			
				});				
			}
		});		
	}

	@Override
	public void onResumeWithBinding(Messenger remoteMessenger) {
		
		try {		
			// The first failing read shows an alert and returns before the location request,
			// leaving the later fields null.
			_servcfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servcfg", null);

			_syncedAccountCfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "account", null);
			_syncedUserCfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "user", null);
			_syncedVehicleCfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "vehicle", null);
			_sessionId = _syncedUserCfg.optString("usersession", null);
		} catch (Exception e) {	
			e.printStackTrace();
			AppHelper.showSafeAlertDialog(_this, "Error", e.toString());
			return ;
		}			
		
        // Construct a FusedLocationProviderClient.
        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);				
		final Location [] mLastLocation = new Location[] {null};		
		// Without either fine or coarse location permission, the screen closes instead of
		// registering without coordinates.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			finish();
			return;
		}
		
		// Asynchronous: if Next is pressed before this succeeds, the request is sent without a
		// location.
		mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {	                            
			@Override
			public void onSuccess(Location location) {
				if(location != null){
					_lastLocation = location;
					Log.e(TAG, "ok " + _lastLocation.toString());
				}
			}
		})									
		.addOnFailureListener(new OnFailureListener() {	 			
			@Override
			public void onFailure(@NonNull Exception e) {
				Log.e(TAG, "fail to read getLastLocation");
			}
		});			
	}	
	
	/**
	 * Builds the request body from the draft preferences, the synced data sets and the entered
	 * distance. It calls registerVehicle when syncedVehicleId is null and updateVehicle otherwise.
	 * Network and server errors propagate to the click handler, which shows the alert, and the
	 * draft is kept in that case.
	 */
	public void updateVehicleRegistration(String syncedVehicleId, double odo) throws IOException, VMSReqHelper.VMSQueryException {
		try {
				SharedPreferences pref = getSharedPreferences("regtemp1", MODE_PRIVATE);
				_cached_dParams = JSONHelper.silentCreateJSONObject(pref.getString("dparams", "{}"));
				_cached_vParams = JSONHelper.silentCreateJSONObject(pref.getString("vparams", "{}"));
        		final SimpleDateFormat df =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    			String accountId = _syncedAccountCfg.optString("accountsid");
        		String userId = _syncedUserCfg.optString("usersid");
        		String apiURI = _servcfg.optString("apiURI");
				// The draft's name wins; otherwise the synced vehicle's "name" is used, or an
				// empty string.
				String vehicleName = _cached_vParams.optString("vehiclename", _syncedVehicleCfg.optString("name"));
				String vpName = _cached_vParams.optString("vpname");
				// Looked up from the server using the draft; if it throws, no registration call is
				// made.
				String vpCode = VMSReqHelper.findVPCode(apiURI, _sessionId, _cached_vParams);
				// Converts km to thousandths of a km and truncates: 87400 gives 87,400,000, and
				// 87.4567 gives 87,456. Entries above about 2,147,483 km saturate at
				// Integer.MAX_VALUE.
				int base_odo = (int) (odo*1000);
				try {
					JSONObject vparam = new JSONObject().
	    					put("base_mileage", base_odo).
	    					put("base_datetime", df.format(new Date())).
	    					put("vpname", vpName).
	    					put("vpcode", vpCode).
	    					put("fuelcode", _cached_vParams.optString("fuelcode")).
	    					put("name", vehicleName).
	    					put("vin", "").
	    					put("dtype", "manual-tag").
	    					put("dserial", null).
	    					put("daddr", "none").
	    					put("dname", "none").
	    					put("dver", 0);
					
					// Latitude, longitude and altitude are added only when a fix was stored.
					if(_lastLocation != null){
						vparam.put("lati", _lastLocation.getLatitude()).
							   put("longi", _lastLocation.getLongitude()).
							   put("alti", _lastLocation.getAltitude());
					}
					if(syncedVehicleId == null)
						VMSReqHelper.registerVehicle(apiURI, _sessionId, vparam);
					else
						VMSReqHelper.updateVehicle(apiURI, _sessionId, syncedVehicleId, vparam);

				} catch (JSONException e) {			
					e.printStackTrace();
				}
				// Clears the whole draft, both "dparams" and "vparams". This runs after the server
				// call, and also after a JSONException while building the body; a thrown
				// VMSQueryException or IOException skips it.
				SharedPreferences.Editor editor = getSharedPreferences("regtemp1", MODE_PRIVATE).edit();						
				editor.clear();
				editor.apply();
		}catch(VMSReqHelper.VMSQueryException e){
			throw e;		
		}											
	}	
}
