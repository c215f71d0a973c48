/*
 * Lists four OBD data sections (driving, engine sensor, battery and TPMS) as rows whose records
 * each name their own row layout and title. Each record sits both in the ordered list the adapter
 * reads and in a map keyed by its "id", so updating a map entry changes the row it backs. On
 * binding, battery values from the "vems2" part of the "dev.translated" data set are copied into
 * the battery record and the list is redrawn. The row binder then fills titles, plus the "sco"
 * value for the battery row.
 */
package com.miletec.carcloudvms;

import android.app.Activity;
import android.os.Bundle;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.carcloudvms.ui.AppCommonActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class OBDDataActivity extends AppCommonActivity {
    protected String TAG = getClass().getSimpleName();
    protected Activity _this = this;

    private BaseAdapter _listViewAdapter;
    /**
     * Row records in display order; the adapter's count and positions come from here.
     */
    private List<JSONObject> _listData;
    /**
     * The same record objects keyed by "id" (driving, engine, battery, tpms), used to find the
     * record to update.
     */
    private HashMap<String, JSONObject> _dataMap;
    private LayoutInflater _inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obddata);

        CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
        CZApplication.activateBackButton(this, R.id.layout_back);
        
        ((TextView)findViewById(R.id.textview_title)).setText("OBD진단");

        _listData = new ArrayList<>();
        _dataMap = new HashMap<>();
        // If building a record throws, the rows added so far stay and the rest are skipped.
        try {
            // "view_layout" holds the layout resource id that both inflation and onBindViewData
            // switch on.
            JSONObject lastDrivingData = new JSONObject()
                    .put("id", "driving")
                    .put("view_layout", R.layout.obddata_row_drivingdata)
                    .put("title", "RPM/속도");
            _listData.add(lastDrivingData);
            _dataMap.put(lastDrivingData.optString("id"), lastDrivingData);
            JSONObject lastSensorData = new JSONObject()
                    .put("id", "engine")
                    .put("view_layout", R.layout.obddata_row_sensordata)
                    .put("title", "센서데이터");
            _listData.add(lastSensorData);
            _dataMap.put(lastSensorData.optString("id"), lastSensorData);
            JSONObject lastBatteryData = new JSONObject()
                    .put("id", "battery")
                    .put("view_layout", R.layout.obddata_row_battery)
                    .put("title", "배터리데이터");
            _listData.add(lastBatteryData);
            _dataMap.put(lastBatteryData.optString("id"), lastBatteryData);
            JSONObject lastTpmsData = new JSONObject()
                    .put("id", "tpms")
                    .put("view_layout", R.layout.obddata_row_tpms)
                    .put("title", "TPMS데이터");
            _listData.add(lastTpmsData);
            _dataMap.put(lastTpmsData.optString("id"), lastTpmsData);
        }catch (Exception e){
            e.printStackTrace();
        }

        _inflater = LayoutInflater.from(this);
        ListView listview = (ListView)findViewById(R.id.listview);
        listview.setAdapter(_listViewAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return _listData.size();
            }
            @Override
            public Object getItem(int position) {
                return _listData.get(position);
            }
            @Override
            public long getItemId(int position) {
                // A row's id is simply its position.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                parent.getContext();

                getItemViewType(position);

                JSONObject record = _listData.get(position);
                // A fresh view is inflated from the record's own layout, so each row type gets its
                // own view.
                if (convertView == null) {
                    convertView = _inflater.inflate(record.optInt("view_layout"), parent, false);
                    onBindViewData(convertView, position, record);
                }else{
                    // A recycled view is replaced by a fresh inflation whenever its view id
                    // differs from the record's layout id, and is bound either way.
                    if(convertView.getId() != record.optInt("view_layout")){
                        convertView = _inflater.inflate(record.optInt("view_layout"), parent, false);
                    }
                    onBindViewData(convertView, position, record);
                }
                return convertView;
            }
        });

    }

    /**
     * Chooses what to fill by the record's layout id. Every row gets its title, and only the
     * battery row also shows a value.
     */
    protected void onBindViewData(View vi, int viewIndex, JSONObject record){
        switch(record.optInt("view_layout")){
            case R.layout.obddata_row_drivingdata:{
                TextView title = (TextView)vi.findViewById(R.id.title);
                title.setText(record.optString("title"));
            }break;
            case R.layout.obddata_row_sensordata:{
                TextView title = (TextView)vi.findViewById(R.id.title);
                title.setText(record.optString("title"));
            }break;
            case R.layout.obddata_row_battery:{
                TextView title = (TextView)vi.findViewById(R.id.title);
                title.setText(record.optString("title"));

                TextView sco = (TextView)vi.findViewById(R.id.textview_battery_length);
                // Shows "sco", copied from vems2 "bsize" on binding, as text, e.g. 60.0 shows
                // "60.0". Before the first binding the key is absent and optString gives an empty
                // string.
                sco.setText(record.optString("sco"));

            }break;
            case R.layout.obddata_row_tpms:{
                TextView title = (TextView)vi.findViewById(R.id.title);
                title.setText(record.optString("title"));
            }break;
        }
    }

    @Override
    public void onResumeWithBinding(Messenger arg0) {
        try {
            // The snapshot must hold a "vems2" object; without it each optJSONObject below yields
            // null and the dereference throws into the error dialog.
            JSONObject snapshot = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "dev.translated", null);
            _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "vehicle", null);

            JSONObject batteryData = _dataMap.get("battery");
            // optDouble without a default yields NaN for a missing key, and JSONObject.put rejects
            // NaN with an exception. So an absent bsize, bvol or bcurt ends the update in the
            // error dialog, keeping values put before it. btmp, bcapt and bold default to -1
            // instead.
            batteryData.put("sco", snapshot.optJSONObject("vems2").optDouble("bsize"));
            batteryData.put("bvol", snapshot.optJSONObject("vems2").optDouble("bvol"));
            batteryData.put("btmp", snapshot.optJSONObject("vems2").optDouble("btmp", -1));
            batteryData.put("bcurt", snapshot.optJSONObject("vems2").optDouble("bcurt"));
            batteryData.put("bcapt", snapshot.optJSONObject("vems2").optDouble("bcapt", -1));
            batteryData.put("bold", snapshot.optJSONObject("vems2").optDouble("bold", -1));

            // Redraws the rows so the battery row picks up the new "sco".
            _listViewAdapter.notifyDataSetChanged();
        }catch (Exception e){
            AppHelper.showSafeAlertDialog(_this, "Error", e.toString());
        }
    }

    @Override
    public void onRemoteMessage(int arg0, int arg1, Bundle arg2) {
    }
}
