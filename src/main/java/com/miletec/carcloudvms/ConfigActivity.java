/*
 * Settings screen with two toggles backed by the servcfg data set of the bound service. onCreate
 * builds both rows unchecked and wires listeners that put the new value into the cached _servcfg
 * and write the whole object back with write_data_set. onResumeWithBinding reads servcfg only on
 * the first binding. On every binding resume it then sets both toggles from the cached copy.
 */
package com.miletec.carcloudvms;

import android.app.Activity;
import android.os.Bundle;
import android.os.Messenger;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.JSONHelper;
import com.miletec.app.utils.ViewHelper;
import com.miletec.carcloudvms.ui.AppCommonActivity;

import org.json.JSONObject;

public class ConfigActivity extends AppCommonActivity {
	protected final String	TAG = getClass().getSimpleName();
	protected final boolean trace=false;
	protected final Activity _this=this;
	JSONObject _servcfg;
	ToggleButton _soundOnConnect_toggle,_strongConnect_toggle;
	/**
	 * Limits the servcfg read to the first binding; later resumes reuse the cached object that the
	 * listeners keep up to date.
	 */
	boolean _firstLoad=true;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
 		CZApplication.attachDbgNameTag(this, this.findViewById(android.R.id.content),"outlayer",TAG);
 		CZApplication.activateBackButton(this, R.id.layout_back);
        ((TextView)findViewById(R.id.textview_title)).setText("설정");
        ((TextView)ViewHelper.findViewByID(this,R.id.togglebtn_sound_on_connect,R.id.textview_title)).setText("접속시 사운드");
        ViewHelper.findViewByID(this,R.id.togglebtn_sound_on_connect,R.id.textview_desc).setVisibility(View.GONE);
        _soundOnConnect_toggle=(ToggleButton)ViewHelper.findViewByID(this,R.id.togglebtn_sound_on_connect,R.id.togglebtn);
        _soundOnConnect_toggle.setChecked(false);
        _soundOnConnect_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	try{
        		JSONHelper.silentPut(_servcfg,"sound_on_connect",isChecked);
            	// Each change writes the full servcfg object, not just this key; a failure only
            	// shows a setting-failed alert, and the toggle and cached value keep the new
            	// state.
            	_remoteUIHelper.requestJSONObjectServFun("write_data_set", 0,"servcfg", _servcfg);
	        }catch (Exception e) {
				e.printStackTrace();
				AppHelper.showSafeAlertDialog(_this, "알림", "설정 실패");
			}}});
        
        ((TextView)ViewHelper.findViewByID(this,R.id.togglebtn_strong_connect,R.id.textview_title)).setText("강한 차량 자동 접속");
        _strongConnect_toggle=(ToggleButton)ViewHelper.findViewByID(this,R.id.togglebtn_strong_connect,R.id.togglebtn);
        _strongConnect_toggle.setChecked(false);
        ViewHelper.findViewByID(this,R.id.togglebtn_strong_connect,R.id.textview_desc).setVisibility(View.GONE);
        _strongConnect_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	try{
        		JSONHelper.silentPut(_servcfg,"strongconnect",isChecked);
            	_remoteUIHelper.requestJSONObjectServFun("write_data_set", 0,"servcfg", _servcfg);
	        }catch (Exception e) {
				e.printStackTrace();
				AppHelper.showSafeAlertDialog(_this, "알림", "설정 실패");
			}}});
    }
	
	@Override
	public void onRemoteMessage(int what, int arg1, Bundle arg2) {
		
	}
	
	@Override
	public void onResumeWithBinding(Messenger aBinderMessenger) {
		try{
			if(_firstLoad){
	  			_firstLoad=false;
				_servcfg=_remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servcfg", null);
			}
		}catch (Exception e) {
			// If the read fails, the alert's Runnable finishes the screen, and the return skips
			// applying values to the toggles.
			AppHelper.showSafeAlertDialog(_this, "알림", "설정을 읽지 못했습니다.", new Runnable() {@Override
			public void run() {
				finish();}});
			return;
		}
		
		// setChecked fires the listeners when the state actually changes, so a stored true is
		// written straight back through write_data_set on load.
		_soundOnConnect_toggle.setChecked(_servcfg.optBoolean("sound_on_connect",false));
		_strongConnect_toggle.setChecked(_servcfg.optBoolean("strongconnect",false));
	}
}
