/*
 * First screen of the by-search registration path. It fixes the device parameters for a Bluetooth
 * OBD device instead of letting the user pick a type, titles itself from their name, and asks for
 * coarse location. When bound to the service, it asks the service to stop the backend app.
 */
package com.miletec.carcloudvms.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import com.miletec.carcloudvms.R;
import com.miletec.app.CZApplication;

import org.json.JSONObject;

/**
 * Start of the by-search path: does for the Bluetooth OBD device what RegVehicleOBDStep1Activity
 * does for the picked type (saves "dparams" in "regtemp1", asks for location), then goes to the
 * affiliation code and vehicle number step (RegVehicleOBDStep1BActivity), which leads to the scan.
 */
public class RegVehicleStartBySearchActivity extends AppCommonActivity {
    private final String TAG = getClass().getSimpleName();
    protected Activity _this = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regvehicle_obdstep1);
        CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
        CZApplication.activateBackButton(_this, R.id.layout_back);

        JSONObject dParams = new JSONObject();
        try {
            // put with non-null string keys and values does not throw here, so the empty catch is
            // never reached.
            dParams.put("dtype", "bt-obd").put("dname", "블루투스형").put("ddesc", "몬스터게이지 CZ4500");
        } catch (org.json.JSONException e) {
        }
        // Each visit overwrites "dparams"; apply writes asynchronously, and the later steps read
        // the value from the same "regtemp1" preferences.
        getSharedPreferences("regtemp1", MODE_PRIVATE).edit().putString("dparams", dParams.toString()).apply();
        ((TextView) findViewById(R.id.textview_title)).setText(String.format("%s 연결시작", dParams.optString("dname")));
        // The next button does not wait for the answer to this request; request code 1 is not used
        // elsewhere in this class.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        findViewById(R.id.txt_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(_this, RegVehicleOBDStep1BActivity.class));
            }
        });
    }

    @Override
    public void onRemoteMessage(int msg, int arg1, Bundle extras) {
    }

    @Override
    public void onResumeWithBinding(Messenger remoteMessenger) {
        try {
            // Runs on every resume that brings a binding; a failure is ignored so the screen stays
            // usable.
            _remoteUIHelper.requestJSONObjectServFun("stop_backend_app", 0, null, new JSONObject());
        } catch (Exception e) {
        }
    }
}
