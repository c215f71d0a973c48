/*
 * Screen that detaches the vehicle. onResumeWithBinding caches the vehicle, account, user and
 * servcfg data sets and the user's session id once, and the detach button runs runConfirm on a
 * background thread. runConfirm asks the bound service to detach and calls the web API's detach
 * endpoint with the cached ids. On the UI thread it then finishes all activities and starts
 * StartupActivity in update_login mode with the account and session ids.
 */
package com.miletec.carcloudvms;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.support.annotation.WorkerThread;
import android.view.View;
import android.widget.TextView;

import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.lib.VMSReqHelper;
import com.miletec.carcloudvms.ui.AppCommonActivity;

import org.json.JSONObject;

public class DetachDeviceActivity extends AppCommonActivity {
	protected String	TAG = getClass().getSimpleName();
	protected Activity _this=this;
	protected boolean trace=false;
	
	private String _sessionid;
	JSONObject _syncedVehicleCfg;
	JSONObject _servCfg;
	JSONObject _syncedAccountCfg;
	JSONObject _syncedUserCfg;
	String _vehicleRegName;
	boolean _firstLoad=true;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detachdevice);
		CZApplication.attachDbgNameTag(this, this.findViewById(android.R.id.content),"outlayer",TAG);
 		CZApplication.activateBackButton(this, R.id.layout_back);
 		((TextView)findViewById(R.id.textview_title)).setText("연결해제하기");
 		
 		findViewById(R.id.btn_detach).setOnClickListener(new View.OnClickListener() {@Override
			public void onClick(View v) {
 			AsyncTask.execute(new Runnable() {@Override
				public void run() {
 				runConfirm();}});}});
    }
	@WorkerThread
	public void runConfirm(){
		// A null accountsid makes org.json's put drop that key from both the web body and the
		// restart params.
		final String accountsid= _syncedAccountCfg!=null ?_syncedAccountCfg.optString("accountsid") : null;
		try{
			final String apiURI=_servCfg.optString("apiURI");
			// The service detach is requested before the web call, so a failing web call leaves it
			// already requested; a null _servCfg throws before either step.
			_remoteUIHelper.requestJSONObjectServFun("detatch", 0,  null, null);
			VMSReqHelper.webInvokeJSON(apiURI+"/d/detatchDriverFromVehicle", _sessionid,
					new JSONObject()
					.put("accountsid", accountsid)
					.put("sessionid",_sessionid)
					.put("vehicleid",_syncedVehicleCfg.optString("vehicleid"))
					.put("devicesid",_syncedVehicleCfg.optString("devicesid")));
			
			// Navigation is posted to the UI thread because runConfirm runs on a worker thread.
			runOnUiThread(new Runnable() { @Override public void run() {
						try{
							((CZApplication) DetachDeviceActivity.this.getApplication()).finishAllActivity();
							final Intent intent = new Intent(_this,Class.forName(String.format("com.miletec.carcloudvms.StartupActivity")));
							intent.putExtra("startmode","update_login");
							intent.putExtra("params",
									new JSONObject()
									.put("accountsid",accountsid)
									.put("sessionid", _sessionid).toString());
							startActivity(intent);
							finish();
							}catch (Exception e) {
								e.printStackTrace();
								AppHelper.showSafeAlertDialog(_this, "알림", "에러로 다음 화면이동 불가합니다. 앱을 종료후 다시 실행해 주세요.");
							}}});
		}catch (Exception e) {
			// Any failure in the service call, the web call or the JSON building ends here with an
			// alert carrying the exception text, and no navigation happens.
			e.printStackTrace();
			AppHelper.showSafeAlertDialog(_this, "알림", "변경이 불가합니다.:"+e.toString());
		}
	}
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onRemoteMessage(int what, int arg1, Bundle arg2) {
		
	}
	
	@Override
	public void onResumeWithBinding(Messenger aBinderMessenger) {
		try{
			if(_firstLoad){
	  			_firstLoad=false;
	  			_syncedVehicleCfg=_remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "vehicle", null);
				_syncedAccountCfg=_remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "account", null);
				_syncedUserCfg=_remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "user", null);
	  			_servCfg =_remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servcfg", null);
				_vehicleRegName=_syncedVehicleCfg.optString("vname",_syncedVehicleCfg.optString("name",_syncedUserCfg.optString("username","(이름없음)")));
				// The session id comes from the user set's usersession field and stays null when
				// that field is missing.
				_sessionid=_syncedUserCfg.optString("usersession", null);
	  		}
	  			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
