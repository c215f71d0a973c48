/*
 * Shows the device-type choice for vehicle registration. onCreate builds four fixed parameter
 * objects with dtype, dname and ddesc, fills one option row from each, and on a click starts the
 * matching next step with that object serialized as the "dparams" extra. Because trace is false,
 * the tag and manual rows are hidden and the communication-type row gets no click handler. The
 * support text becomes a logout action. onResumeWithBinding hides that action once the synced
 * vehicle data has a vehicleid.
 */
package com.miletec.carcloudvms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miletec.carcloudvms.R;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.ViewHelper;

import org.json.JSONObject;

public class RegVehicleSelectTypeActivity extends AppCommonActivity {
    private final String TAG = getClass().getSimpleName();
    protected Activity _this = this;

    /**
     * The field is false at construction and nothing here changes it, so only the Bluetooth OBD
     * row can be clicked through in onCreate.
     */
    protected boolean trace = false;

    /**
     * Each object is built in onCreate and passed whole to the next activity as a JSON string.
     */
    JSONObject _deviceParams_btOBD, _deviceParams_wsOBD, _deviceParams_btTag, _deviceParams_manualTag;
    JSONObject _syncedVehicleCfg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regvehicle_selectype);

        CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
        CZApplication.activateBackButton(_this, R.id.layout_back);

        // The keys are literals, so the puts do not fail in practice; the empty catch only
        // satisfies the checked exception.
        try{
            _deviceParams_btOBD = new JSONObject().put("dtype","bt-obd").put("dname","블루투스형").put("ddesc","몬스터게이지 CZ4500");
            _deviceParams_wsOBD = new JSONObject().put("dtype","ws-obd").put("dname","통신형").put("ddesc","카클라우드 3G/LTE형 CZ6000");
            _deviceParams_btTag = new JSONObject().put("dtype","bt-tag").put("dname","태그형").put("ddesc","BLE/BT기반 단순 자동기록");
            _deviceParams_manualTag = new JSONObject().put("dtype","manual-tag").put("dname","메뉴얼").put("ddesc","클릭 시작/중지");
        }catch (org.json.JSONException e){
        }

        // Every row uses the same child ids title, desc and image, so each lookup also names the
        // row that contains it.
        TextView t0 = (TextView) ViewHelper.findViewByID(this,R.id.layout_select_btobd,R.id.title);
        t0.setText(String.format("%s",_deviceParams_btOBD.optString("dname")));
        t0 = (TextView) ViewHelper.findViewByID(this,R.id.layout_select_btobd,R.id.desc);
        t0.setText(String.format("%s",_deviceParams_btOBD.optString("ddesc")));
        ImageView im0 = (ImageView) ViewHelper.findViewByID(this,R.id.layout_select_btobd,R.id.image);
        im0.setImageResource(R.drawable.icon_big_x1device);

        t0 = (TextView) ViewHelper.findViewByID(this,R.id.layout_select_wsobd,R.id.title);
        t0.setText(String.format("%s",_deviceParams_wsOBD.optString("dname")));
        // The communication-type row is drawn in colorStroke.
        t0.setTextColor(getResources().getColor(R.color.colorStroke));
        t0 = (TextView) ViewHelper.findViewByID(this,R.id.layout_select_wsobd,R.id.desc);
        t0.setText(String.format("%s",_deviceParams_wsOBD.optString("ddesc")));
        t0.setTextColor(getResources().getColor(R.color.colorStroke));
        ImageView im1 = (ImageView) ViewHelper.findViewByID(this,R.id.layout_select_wsobd,R.id.image);
        im1.setImageResource(R.drawable.icon_lte);


        t0 = (TextView) ViewHelper.findViewByID(this,R.id.layout_select_bttag,R.id.title);
        t0.setText(String.format("%s",_deviceParams_btTag.optString("dname")));
        t0 = (TextView) ViewHelper.findViewByID(this,R.id.layout_select_bttag,R.id.desc);
        t0.setText(String.format("%s",_deviceParams_btTag.optString("ddesc")));
        ImageView im2 = (ImageView) ViewHelper.findViewByID(this,R.id.layout_select_bttag,R.id.image);
        im2.setImageResource(R.drawable.icon_big_bluetooth);

        t0 = (TextView) ViewHelper.findViewByID(this,R.id.layout_select_manualtag,R.id.title);
        t0.setText(String.format("%s",_deviceParams_manualTag.optString("dname")));
        t0 = (TextView) ViewHelper.findViewByID(this,R.id.layout_select_manualtag,R.id.desc);
        t0.setText(String.format("%s",_deviceParams_manualTag.optString("ddesc")));
        ImageView im3 = (ImageView) ViewHelper.findViewByID(this,R.id.layout_select_manualtag,R.id.image);
        // The manual row shares the Bluetooth icon with the tag row.
        im3.setImageResource(R.drawable.icon_big_bluetooth);

        if (trace == false) {
            findViewById(R.id.layout_select_bttag).setVisibility(View.GONE);
            findViewById(R.id.layout_select_manualtag).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.textview_title)).setText("기기 선택");

        TextView t = (TextView) findViewById(R.id.textview_support);
        if (t != null) {
            t.setText("로그아웃");

            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The logout result is not read. The startup class is loaded by name, so a
                        // ClassNotFoundException is among the exceptions caught, and on any
                        // exception the screen stays open.
                        JSONObject res = _remoteUIHelper.requestJSONObjectServFun("logout", 0, null, null);

                        Intent i = new Intent(_this, Class.forName("com.miletec.carcloudvms.StartupActivity"));
                        startActivity(i);
                        // finish removes this screen so that Back from startup does not return to
                        // it.
                        finish();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        findViewById(R.id.layout_select_btobd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Bluetooth OBD choice goes to OBD step 1.
                Intent i = new Intent(_this, RegVehicleOBDStep1Activity.class);
                i.putExtra("dparams",_deviceParams_btOBD.toString());
                startActivity(i);
            }
        });
        // The click handler is attached only when trace is true.
        if (trace) {
            findViewById(R.id.layout_select_wsobd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This row and the tag row open the same BLE step and differ only in the
                    // dparams they pass.
                    Intent i = new Intent(_this, RegVehicleBLEStep1Activity.class);
                    i.putExtra("dparams",_deviceParams_wsOBD.toString());
                    startActivity(i);
                }
            });
        }
        findViewById(R.id.layout_select_bttag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(_this, RegVehicleBLEStep1Activity.class);
                i.putExtra("dparams",_deviceParams_btTag.toString());
                startActivity(i);
            }
        });

        findViewById(R.id.layout_select_manualtag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The manual choice skips device setup and goes straight to vehicle-code lookup,
                // naming the activity to open next by its class name.
                Intent i = new Intent(_this, RegVehicleFindVPCodeActivity.class);
                i.putExtra("dparams",_deviceParams_manualTag.toString());
                i.putExtra("next_activity", RegVehicleManualActivity.class.getName());
                startActivity(i);
            }
        });
    }

    @Override
    public void onRemoteMessage(int id,int subid,Bundle bundle) {
    }

    @Override
    public void onResumeWithBinding(Messenger messenger) {
        try {
            // Reads the synced vehicle data. When it has a vehicleid, the logout action is made
            // INVISIBLE, which keeps its space in the layout. Any exception, including a failed
            // read, is ignored.
            _syncedVehicleCfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "vehicle", null);

            if (_syncedVehicleCfg.has("vehicleid")) {
                TextView t = (TextView) findViewById(R.id.textview_support);
               t.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
        }
    }
}
