/*
 * Collects the vehicle number and a six-character affiliation code, both prefilled from the
 * "vparams" draft in "regtemp1". When the code field holds exactly six characters, a background
 * web lookup resolves it to a company name. A returned name is shown and marks the code as
 * accepted. Confirm validates both fields, writes them back into the draft, and opens
 * RegVehicleOBDStep2Activity.
 */
package com.miletec.carcloudvms.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.miletec.carcloudvms.R;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.JSONHelper;
import com.miletec.app.utils.lib.SesatReqHelper;
import com.miletec.app.utils.runnable.ExRunnable;

import org.json.JSONObject;

public class RegVehicleOBDStep1BActivity extends AppCommonActivity {
	private final String TAG = this.getClass().getSimpleName();
	protected Activity _this = this;	
	JSONObject _usercfg;
	/**
	 * Other draft keys are kept when the two fields are written back on confirm.
	 */
	private JSONObject _tempVParams;
	/**
	 * Becomes true only after a lookup returns a "name". An edit that leaves a length other than
	 * six resets it, and onClickConfirm refuses while it is false.
	 */
	private boolean _regCodeAvailable = false;

	@Override
	public void onRemoteMessage(int msg, int arg1, Bundle extras) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regvehicle_obdstep1b);
		CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
		CZApplication.activateBackButton(_this, R.id.layout_back);
		((CZApplication)getApplication()).registerActivity(this);
		final Intent intent = getIntent();	
		SharedPreferences pref = getSharedPreferences("regtemp1", MODE_PRIVATE);
		_tempVParams = JSONHelper.silentCreateJSONObject(pref.getString("vparams", "{}"));	
		String vehicleName = _tempVParams.optString("vehiclename", "");
		String regCode =  _tempVParams.optString("regcode", "");			
		((TextView)findViewById(R.id.textview_title)).setText(String.format("소속 및 차량번호 입력"));
		findViewById(R.id.txt_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickConfirm();
			}
		});

		final EditText edittextVehicleName = ((EditText)findViewById(R.id.edittext));
		// Starts with the draft's "vehiclename" read above, empty when there is none.
		edittextVehicleName.setText(vehicleName);

		final EditText edittextRegCode = ((EditText)findViewById(R.id.edittext_regcode));
		// Set before the watcher is attached, so a prefilled code is not looked up here;
		// onResumeWithBinding checks it instead.
		edittextRegCode.setText(regCode);	
		edittextRegCode.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Counts raw characters, spaces included. For example, typing a seventh character
				// hides the company name and clears acceptance, so confirm then shows the alert.
				if(edittextRegCode.length()==6){
					onRequestCheckAccount(edittextRegCode.getText().toString());
				}else{
					findViewById(R.id.textview_companyname).setVisibility(View.INVISIBLE);
					_regCodeAvailable = false;
				}
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}		
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	public void onRequestCheckAccount(String regCode){
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				try {		
					// _usercfg is filled in onResumeWithBinding. A lookup started before that ends
					// in the catch below, and onResumeWithBinding repeats it.
					String sessionId = _usercfg.optString("usersession");
					JSONObject param = new JSONObject().put("regcode", regCode);
					// The request body is {"regcode": code}. A null response, or one without
					// "name", leaves the flag and the company label unchanged.
					JSONObject response = SesatReqHelper.webInvokeJSON("https://www.fleetportal.example/api/whoisByRegCode", param);
					if(response!=null){
						if(response.has("name")){			
							// The name is passed into the runnable so the label and flag are
							// updated on the main thread.
							runOnUiThread(new ExRunnable<String>(response.optString("name")) {
								@Override
								public void run() {
									TextView text = (TextView) findViewById(R.id.textview_companyname);
									String companyName = getParam();
									text.setText(companyName);	
									_regCodeAvailable = true;
									text.setVisibility(View.VISIBLE);
								}
							});					
						}	
					}
				} catch (Exception e) {
					e.printStackTrace();
				}					
			}
		});
	}

	@Override
	public void onResumeWithBinding(Messenger remoteMessenger) {
		try {
			// Loaded once per activity instance. A failed read shows an alert and leaves it null,
			// so lookups keep failing.
			if(_usercfg==null)			
				_usercfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "user", null);
		} catch (Exception e) {
    		AppHelper.showSafeAlertDialog(_this, "Error", e.toString());
		}	
		EditText text = (EditText) findViewById(R.id.edittext_regcode);
		// Retries the lookup for a six-character code not yet accepted, which covers the prefilled
		// draft code.
		if(_regCodeAvailable==false && text.length()==6){
			onRequestCheckAccount(text.getText().toString());
		}
	}	
	
	public void onClickConfirm(){
		EditText edittextVehicleName = (EditText)findViewById(R.id.edittext);
		EditText edittextRegCode = (EditText)findViewById(R.id.edittext_regcode);	
		String vehicleName = edittextVehicleName.getText().toString();
		String regCode = edittextRegCode.getText().toString();	
		vehicleName = vehicleName.trim();
		regCode = regCode.trim();		
		// Both checks use trimmed text. A code shorter than six gets a field error before the
		// acceptance check runs.
		if(vehicleName.length() < 6){
			edittextVehicleName.setError("차량번호를 입력하여주세요.(6자리이상)");
			return;			
		}
		if(regCode.length() < 6){
			edittextRegCode.setError("소속코드를 입력하여주세요.(6자리)");
			return;			
		}else if(_regCodeAvailable==false){
			AppHelper.showSafeAlertDialog(_this, "알림", "소속코드가 잘못 입력되었습니다.관리자에게 소속코드를 확인하여 주세요");
			return;			
		}
		JSONHelper.silentPut(_tempVParams, "vehiclename", vehicleName);
		JSONHelper.silentPut(_tempVParams, "regcode", regCode);
		// commit writes synchronously, so the draft is stored before the next step reads it.
		getSharedPreferences("regtemp1", MODE_PRIVATE).edit().putString("vparams", _tempVParams.toString()).commit();
		Intent intent = new Intent(_this, RegVehicleOBDStep2Activity.class);
        startActivity(intent);
	}
}
