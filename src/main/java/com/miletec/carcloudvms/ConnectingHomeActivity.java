/*
 * Entry screen for connecting a vehicle. It offers two tiles, one opening the new-vehicle
 * registration flow and one opening the search-based selection flow, plus a logout link. onCreate
 * clears the regtemp1 preferences and wires the tiles. onResumeWithBinding loads the vehicle,
 * account and user data sets from the bound service once, then shows the account name on every
 * binding resume.
 */
package com.miletec.carcloudvms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Messenger;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miletec.app.CZApplication;
import com.miletec.app.utils.ViewHelper;
import com.miletec.carcloudvms.ui.AppCommonActivity;
import com.miletec.carcloudvms.ui.RegVehicleSelectTypeActivity;
import com.miletec.carcloudvms.ui.RegVehicleStartBySearchActivity;

import org.json.JSONObject;

public class ConnectingHomeActivity extends AppCommonActivity {
	protected String	TAG = getClass().getSimpleName();
	protected Activity _this=this;
	protected boolean trace=false;
	
	JSONObject _syncedAccountCfg;
	JSONObject _syncedUserCfg;
	JSONObject _syncedVehicleCfg;
	String _vehicleRegName;
	/**
	 * Limits the three data-set reads to the first binding; later resumes reuse the cached
	 * objects.
	 */
	boolean _firstLoad=true;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conhome);
 		CZApplication.attachDbgNameTag(this, this.findViewById(android.R.id.content),"outlayer",TAG);

 		CZApplication.activateBackButton(this, R.id.layout_back);
        
        ((TextView)findViewById(R.id.textview_title)).setText("차량 연결");
        
        // Every visit to this screen drops whatever the regtemp1 preferences hold before either
        // registration flow can start; apply writes the change asynchronously.
        SharedPreferences settings = this.getSharedPreferences("regtemp1",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.apply();
        
   		((TextView)ViewHelper.findViewByID(this, R.id.layout_new_vehicle, R.id.title)).setText(getString(R.string.connect_new_vehicle_title));
   		((TextView)ViewHelper.findViewByID(this, R.id.layout_new_vehicle, R.id.desc)).setText(getString(R.string.connect_new_vehicle_desc));
   		((ImageView)ViewHelper.findViewByID(this, R.id.layout_new_vehicle, R.id.image)).setImageResource(R.drawable.icon_big_newvehicle);
        
   		((TextView)ViewHelper.findViewByID(this, R.id.layout_select_vehicle, R.id.title)).setText(getString(R.string.connect_select_vehicle_title));
   		((TextView)ViewHelper.findViewByID(this, R.id.layout_select_vehicle, R.id.desc)).setText(getString(R.string.connect_select_vehicle_desc));
   		((ImageView)ViewHelper.findViewByID(this, R.id.layout_select_vehicle, R.id.image)).setImageResource(R.drawable.icon_big_vehicle);
   		
   		findViewById(R.id.layout_new_vehicle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConnectingHomeActivity.this.startActivity(new Intent(_this, RegVehicleSelectTypeActivity.class));
			}
   		});
   		findViewById(R.id.layout_select_vehicle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConnectingHomeActivity.this.startActivity(new Intent(_this, RegVehicleStartBySearchActivity.class));
			}
   		});
   		// The null check lets a layout without textview_support skip the logout link.
   		final TextView ts=(TextView)findViewById(R.id.textview_support);
   		if(ts!=null){
   			ts.setText("로그아웃");
   			ts.setOnClickListener(new View.OnClickListener() {@Override
				public void onClick(View v) {
					try{
						// The service logout must succeed before StartupActivity is opened and
						// this screen finished; if the logout or the class lookup throws, the user
						// stays here and only a stack trace is printed.
						_remoteUIHelper.requestJSONObjectServFun("logout", 0, null, null);

						final Intent logoutIntent=new Intent(_this,Class.forName("com.miletec.carcloudvms.StartupActivity"));
						ConnectingHomeActivity.this.startActivity(logoutIntent);
						ConnectingHomeActivity.this.finish();
						
			        }catch (Exception e) {
						e.printStackTrace();
					}}});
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
				// Name fallback order is vname, then the vehicle's name, then the user's username,
				// then (이름없음); a vehicle set holding only name Car1 yields Car1. The fallbacks are
				// evaluated eagerly, so a null user set throws here even when vname exists.
				_vehicleRegName=_syncedVehicleCfg.optString("vname",_syncedVehicleCfg.optString("name",_syncedUserCfg.optString("username","(이름없음)")));
			}
			// The account name is reapplied on every binding resume from the cached object; a
			// missing name field shows as empty text.
			final TextView textview_account_name=(TextView)findViewById(R.id.textview_account_name);
			textview_account_name.setText(_syncedAccountCfg.optString("name"));
	  		
		}catch (Exception e) {
			// Any failure, such as a data set read returning null, leaves the account name unset
			// and is only logged.
			e.printStackTrace();
		}
	}
}
