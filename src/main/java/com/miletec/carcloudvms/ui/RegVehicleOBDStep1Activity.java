/*
 * Starts device-based registration with the device description passed as the "dparams" extra. The
 * description is rejected if it has no "dtype"; otherwise it is stored in the "regtemp1"
 * preferences, where later steps read it. The screen then shows the device name, asks for coarse
 * location permission, and opens RegVehicleOBDStep2Activity when Next is pressed. Each resume with
 * the bound service asks the service to stop its backend app.
 */
package com.miletec.carcloudvms.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miletec.carcloudvms.R;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;

import org.json.JSONObject;

public class RegVehicleOBDStep1Activity extends AppCommonActivity {
	private final String TAG = this.getClass().getSimpleName();
	protected Activity _this = this;	
	private final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 1;

	@Override
	public void onRemoteMessage(int msg, int arg1, Bundle extras) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regvehicle_obdstep1);
		CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
		CZApplication.activateBackButton(_this, R.id.layout_back);
		((CZApplication)getApplication()).registerActivity(this);
        Intent intent = getIntent();
        /*
         * get dparams
         */
        JSONObject dParams;
        // A missing extra and text that is not valid JSON both end as an empty object, which then
        // fails the "dtype" check below.
        if(intent.hasExtra("dparams")){
        	try {
        		dParams = new JSONObject(intent.getStringExtra("dparams"));
        	} catch (Exception e) {
        		e.printStackTrace();
        		dParams = new JSONObject();
        	}
        }else{
        	dParams = new JSONObject();
        }
        if(!dParams.has("dtype")){
        	// The activity closes only when the alert's runnable runs; the return leaves the
        	// stored draft untouched.
        	AppHelper.showSafeAlertDialog(this, "err", String.format("bad activity params"), new Runnable() {
				@Override
				public void run() {
					finish();
				}
			} );
        	return;
        }	
        
        SharedPreferences pref = getSharedPreferences("regtemp1", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String dname = dParams.optString("dname");
        String ddesc = dParams.optString("ddesc");        
		// Replaces any earlier device draft; apply writes in the background, but readers of the
		// same preferences see the new value at once.
		editor.putString("dparams", dParams.toString());	
		editor.apply();			
		((TextView)findViewById(R.id.textview_title)).setText(String.format("%s 연결시작", dname));		
		ImageView image = (ImageView) findViewById(R.id.image);		
		image.setBackground((GradientDrawable) getDrawable(R.drawable.roundbox_10dp));
		image.setClipToOutline(true);	
		ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
		findViewById(R.id.txt_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(_this, RegVehicleOBDStep2Activity.class);
	        	startActivity(intent);
			}
		});		
		
	}

	@Override
	public void onResumeWithBinding(Messenger remoteMessenger) {
		Log.e(TAG, "On onResumeWithBinding");	
		try{
			// A failure of the stop request is ignored, so the screen stays usable without it.
			_remoteUIHelper.requestJSONObjectServFun("stop_backend_app", 0, null, new JSONObject());	
		} catch (Exception e1) {
		}
	}	
}
