/*
 * Keeps the shown day in the mutable _day calendar, which changeDay shifts and reloadTrips reads
 * to query that day's trips for the vehicle uid taken from servcfg. reloadTrips replaces _trips
 * with a fresh array, adds each trip's path and a haspath flag, and then notifies the adapter,
 * which renders straight from _trips. openMap reads the same array to decide whether there is
 * anything to draw and what to pass on.
 */
package com.miletec.carcloudvms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.SQLHelper;
import com.miletec.carcloudvms.ui.AppCommonActivity;
import com.miletec.carcloudvms.ui.GoogleMapDialogActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trips of one day (today first) from the local tables, newest first; a trip, or all of the day's
 * trips, is shown on GoogleMapDialogActivity with its path from the driving data.
 */
public class DayTripDataActivity extends AppCommonActivity {
    /**
     * Formats _day as yyyy-MM-dd, the date text SQLite's datetime() accepts in the query bounds.
     */
    private final SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final SimpleDateFormat _titleDateFormat = new SimpleDateFormat("MM월 dd일(EEE)");
    private final Calendar _day = Calendar.getInstance();
    private int _vehicleuid;
    private JSONArray _trips = new JSONArray();
    private BaseAdapter _adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tripdata_daybyday);

        CZApplication.attachDbgNameTag(this, this.findViewById(android.R.id.content),"outlayer",TAG);
        CZApplication.activateBackButton(this, R.id.layout_back);
        ((TextView) findViewById(R.id.textview_title)).setText(getString(R.string.nav_mgmt_driving));

        findViewById(R.id.btn_prev).setOnClickListener(v -> changeDay(-1));
        findViewById(R.id.btn_next).setOnClickListener(v -> changeDay(1));
        findViewById(R.id.btn_all).setOnClickListener(v -> openMap(-1));

        ListView listview = (ListView) findViewById(R.id.listview);
        listview.setAdapter(_adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return _trips.length();
            }
            @Override
            public Object getItem(int position) {
                return _trips.optJSONObject(position);
            }
            @Override
            public long getItemId(int position) {
                return position;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(R.layout.row_name_value, parent, false);
                JSONObject trip = _trips.optJSONObject(position);
                // Labels count down from the newest trip, so with 3 trips position 0 reads 주행(3);
                // substring(11,16) takes the HH:mm part of the yyyy-MM-dd HH:mm:ss startdate. For
                // example, dist 12345 and ts 754 give 12.3km 12분 34초.
                int ts = (int) trip.optDouble("ts");
                ((TextView) convertView.findViewById(R.id.name)).setText(String.format("주행(%d) %s", _trips.length() - position,
                        trip.optString("startdate").substring(11, 16)));
                ((TextView) convertView.findViewById(R.id.value)).setText(String.format("%.1fkm %d분 %d초",
                        trip.optDouble("dist") / 1000.0, ts / 60, ts % 60));
                return convertView;
            }
        });
        listview.setOnItemClickListener((parent, view, position, id) -> openMap(position));
    }

    @Override
    public void onResumeWithBinding(Messenger remoteMessanger) {
        try {
            // Runs on every binding resume, so the uid is re-read and the list reloaded, for
            // example after returning from the map; a missing @vehicleuid reads as 0.
            _vehicleuid = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servcfg", null).optInt("@vehicleuid");
            reloadTrips();
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.showSafeAlertDialog(_this, "Error", e.toString());
        }
    }

    @Override
    public void onRemoteMessage(int msgId, int errCode, Bundle data) {
    }

    private void changeDay(int days) {
        // The day moves even if the reload then fails; that failure is only logged.
        _day.add(Calendar.DATE, days);
        try {
            reloadTrips();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The day runs from local midnight to the next, as the main screen's today totals; startdate is kept in UTC. */
    private void reloadTrips() throws RemoteException, JSONException {
        String datestr = _dateFormat.format(_day.getTime());
        ((TextView) findViewById(R.id.txt_date)).setText(_titleDateFormat.format(_day.getTime()));
        // The local day becomes UTC bounds, so at UTC+9 it spans 15:00 UTC the day before to 15:00
        // UTC on the day. between is inclusive, so a trip starting exactly at the next local
        // midnight appears on both days.
        JSONArray trips = SQLHelper.runSQLQuery(_remoteUIHelper, "select tsid,datetime(startdate,'localtime') as startdate,ts,dist from tripdata where vehicleuid=?" +
                        " and startdate between datetime(?,'utc') and datetime(?,'utc','+1 days') order by startdate desc",
                new String[]{Integer.toString(_vehicleuid), datestr, datestr});
        for (int i = 0; trips != null && i < trips.length(); i++) {
            JSONObject trip = trips.getJSONObject(i);
            // One path query runs per trip; points with lati of 0 or less are left out and the
            // rest are ordered by ts, so haspath is false when a trip has no such point.
            JSONArray path = SQLHelper.runSQLQuery(_remoteUIHelper, "select lati,longi from drivingdata where vehicleuid=? and tsid=? and lati>0 order by ts",
                    new String[]{Integer.toString(_vehicleuid), trip.optString("tsid")});
            trip.put("path", path == null ? new JSONArray() : path).put("haspath", path != null && path.length() > 0);
        }
        // A null result clears the list instead of keeping the previous day's trips.
        _trips = trips == null ? new JSONArray() : trips;
        _adapter.notifyDataSetChanged();
    }

    /** position -1: all of the day's trips. Trips without a path have nothing to show. */
    private void openMap(int position) {
        boolean haspath = false;
        for (int i = 0; i < _trips.length(); i++)
            haspath |= (position == -1 || position == i) && _trips.optJSONObject(i).optBoolean("haspath");
        if (!haspath) {
            AppHelper.showSafeToast(_this, "경로 정보가 없습니다.", 1000);
            return;
        }
        Intent intent = new Intent(_this, GoogleMapDialogActivity.class);
        if (position == -1) {
            // The whole trip array, paths included, is passed as text for the all-trips view.
            intent.putExtra("number", -1).putExtra("drivinglist", _trips.toString());
        } else {
            JSONArray path = _trips.optJSONObject(position).optJSONArray("path");
            // number matches the row's label; the map centers on the first path point at zoom 15,
            // and that point exists because haspath requires a non-empty path.
            intent.putExtra("number", _trips.length() - position).putExtra("path", path.toString())
                    .putExtra("lati", path.optJSONObject(0).optDouble("lati")).putExtra("longi", path.optJSONObject(0).optDouble("longi"))
                    .putExtra("level", 15f);
        }
        startActivity(intent);
    }
}
