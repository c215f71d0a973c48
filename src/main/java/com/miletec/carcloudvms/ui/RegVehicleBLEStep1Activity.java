/*
 * Starts BLE vehicle-device registration: it parses the "dparams" JSON extra, refuses to go on
 * unless that extra has a "dtype" key, and saves it in the "regtemp1" preferences, where step 2
 * reads it back. It then shows the device name and description, asks for coarse location
 * permission, and opens step 2 from the Next button without passing any extras.
 */
package com.miletec.carcloudvms.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.miletec.carcloudvms.R;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;

import org.json.JSONObject;

public class RegVehicleBLEStep1Activity extends AppCompatActivity
{
    private final String TAG = getClass().getSimpleName();

    protected Activity _this = this;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regvehicle_blestep1);
        CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
        CZApplication.activateBackButton(_this, R.id.layout_back);

        ((CZApplication)getApplication()).registerActivity(this);

        Intent act_intent = getIntent();

        JSONObject tdparams = null;
        // A missing or unparsable extra becomes an empty object, which then fails the dtype check
        // below.
        if(act_intent.hasExtra("dparams") == true)
        {
            try
            {
                tdparams =
                        new JSONObject(act_intent.getStringExtra("dparams"));
            }
            catch(Exception e)
            {
                e.printStackTrace();
                tdparams = new JSONObject();
            }
        }
        else
        {
            tdparams = new JSONObject();
        }

        // Only the presence of dtype is checked; its value is not used on this screen.
        if(!tdparams.has("dtype"))
        {
            AppHelper.showSafeAlertDialog(_this, "err", String.format("bad activity params"), new Runnable()
            {
                @Override
                public void run()
                {
                    finish();
                }
            });
            // The return skips the preferences write, the permission request and the Next
            // listener; the dialog is handed a runnable that finishes the activity.
            return;
        }

        final SharedPreferences _sp =
                getSharedPreferences("regtemp1", Context.MODE_PRIVATE);

        // The first apply commits the clear, wiping leftovers of an earlier device, so the second
        // apply on the same editor only adds dparams.
        final SharedPreferences.Editor _tmp_sp_editor = _sp.edit();
        _tmp_sp_editor.clear();
        _tmp_sp_editor.apply();

        // optString gives an empty string for a missing key, so the titles still format.
        final String dname = tdparams.optString("dname");
        String ddesc = tdparams.optString("ddesc");

        _tmp_sp_editor.putString("dparams", tdparams.toString());
        _tmp_sp_editor.apply();

        ((TextView) findViewById(R.id.textview_title)).setText(String.format("%s 연결시작", dname));
        ((TextView) findViewById(R.id.textview_title_dname)).setText(String.format("%s", dname));
        ((TextView) findViewById(R.id.textview_title_ddesc)).setText(String.format("%s", ddesc));

        final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 1;
        // Requested on every onCreate with request code 1, and the Next button does not wait for
        // the answer. From API 23, Android needs location permission before Bluetooth scans return
        // results.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);

        findViewById(R.id.txt_next).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent =
                        new Intent(_this, RegVehicleBLEStep2Activity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Logged at error level on every resume.
        Log.e(TAG, "On Resume1");
    }
}
