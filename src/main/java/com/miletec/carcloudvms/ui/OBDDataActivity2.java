/*
 * Shows a vehicle's OBD diagnostic readings as a list of cards, each card being one ListView row
 * built from a small JSON item. onResumeWithBinding reads the service config and vehicle metadata
 * through _remoteUIHelper, queries the stored vehiclestatus row for that vehicle, splits its JSON
 * into per-module sections held in fields, and then rebuilds the card list on the UI thread.
 * onRemoteMessage replaces the same section fields from trip broadcasts on a background executor
 * and then posts a list refresh. ListViewAdapter picks a layout by each item's "id", and
 * onBindViewData fills it from whatever the section fields hold at bind time. The fields are
 * therefore written off the UI thread and read on it, and they must be set before any
 * notifyDataSetChanged.
 */
package com.miletec.carcloudvms.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miletec.carcloudvms.R;
import com.miletec.app.CZAppBroadcastIDs;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.SQLHelper;
import com.miletec.app.utils.ViewHelper;
import com.miletec.app.utils.runnable.ExRunnable2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each card id has two matching switch cases, one in ListViewAdapter.loadView and one in
 * onBindViewData, so a new card needs both.
 */
public class OBDDataActivity2 extends AppCommonActivity {
    /**
     * Passed to CZApplication.attachDbgNameTag in onCreate. It holds the runtime simple class
     * name.
     */
    protected String TAG = getClass().getSimpleName();
    /**
     * Used as the Activity context for the error dialog shown from the catch block in
     * onResumeWithBinding.
     */
    protected Activity _this = this;

    /**
     * Matches the text that SQLite's datetime() returns, so the drivingdate column can be parsed
     * before it is reformatted for display.
     */
    private SimpleDateFormat _sqlLiteDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Display pattern with Korean unit suffixes after each field. It produces the header text
     * together with the suffix appended by the callers.
     */
    private SimpleDateFormat _humanReadableDateTimeFormat = new SimpleDateFormat("yyyy년 MM월 dd일 HH시 mm분");

    private ListViewAdapter _list_adapter = null;
    private ListView listview = null;

    /**
     * Each value is stored under "id" in a list item. loadView chooses the layout by it and
     * onBindViewData chooses how to fill that layout.
     */
    private static final String CARD_HEAD = "head";
    private static final String CARD_DRIVINGDATA = "driving";
    private static final String CARD_DRIVINGDATA2 = "driving2";
    private static final String CARD_SENSORDATA = "sensor";
    private static final String CARD_DPFDATA = "dpf";
    private static final String CARD_TPMSDATA = "tpms";
    private static final String CARD_BATTERYDATA = "battery";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findViewById is called below and in initView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obddata2);
        // Tags the root content view with TAG for debugging.
        CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content),"outlayer", TAG);
        CZApplication.activateBackButton(this, R.id.layout_back);
        ((TextView)findViewById(R.id.textview_title)).setText("OBD진단");
        // Creates the adapter, which onResumeWithBinding and onRemoteMessage dereference without a
        // null check, so this must run before either can be called.
        initView();
    }

    /**
     * Attaches one adapter to the ListView for the Activity's lifetime. Later refreshes change the
     * adapter's list instead of replacing the adapter.
     */
    private void initView(){
        _list_adapter = new ListViewAdapter();
        listview = (ListView) findViewById(R.id.listview);
        listview.setAdapter(_list_adapter);
    }

    /**
     * Header text shared by the head text view and the CARD_HEAD binder. Trip broadcasts also
     * overwrite it.
     */
    String _readDatetime = "";
    String _vin = "";
    String _vname = "";

    /**
     * Module sections of the latest status. Each is either taken from the status JSON or set to an
     * empty JSONObject, so the binders' opt calls return defaults (0, empty string, or NaN for
     * optDouble) instead of throwing.
     */
    JSONObject _jobj_voem;
    JSONObject _jobj_vems0;
    JSONObject _jobj_vems1;
    JSONObject _jobj_vems2;
    JSONObject _jobj_vtms0;
    JSONObject _jobj_tpms;
    JSONObject _jobj_dpf;
    /**
     * Runs once the remote service is bound. The remote reads and the SQL query here are
     * synchronous calls made before the list is rebuilt.
     */
    @Override
    public void onResumeWithBinding(Messenger remote_messenger) {
        try {
            // Service config supplies the vehicle uid and VIN. Vehicle metadata supplies the
            // display name.
            JSONObject jobj_servcfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servcfg", null);
            JSONObject jobj_vehiclemeta = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "vehicle", null);
            // optInt gives 0 when "@vehicleuid" is missing, so the query then runs with uid "0".
            int _vehicleuid = jobj_servcfg.optInt("@vehicleuid");
            _vin = jobj_servcfg.optString("vin");
            // Falls back from "vpname" to "name" and then to a fixed placeholder string.
            _vname = jobj_vehiclemeta.optString("vpname", jobj_vehiclemeta.optString("name", "(이름없음)"));

            // datetime(drivingdate,'localtime') converts the stored time to local time in the
            // 'yyyy-MM-dd HH:mm:ss' form that _sqlLiteDateFormat parses.
            JSONObject jobj_status = SQLHelper.runSQLQuerySingle(_remoteUIHelper,
                    "select jsondata,datetime(drivingdate,'localtime') as drivingdate from vehiclestatus where vehicleuid=?",
                    new String[]{
                            Integer.toString(_vehicleuid)
                    });

            // With no status row, the header and the card list are left as they are.
            if (jobj_status == null) {
                return;
            }
            // Data holding a "snapshot" is narrowed to its "snapshot_sensored" part, as StartupActivity and
            // BackendApp do; data stored already narrowed is used as it is.
            JSONObject jobj_jsondata = new JSONObject(jobj_status.optString("jsondata", "{}"));
            // If "snapshot" is present but "snapshot_sensored" is not, optJSONObject returns null,
            // and the has() calls below throw; the outer catch then shows an error dialog.
            JSONObject jobj_cached_status = jobj_jsondata.has("snapshot") ? jobj_jsondata.optJSONObject("snapshot_sensored") : jobj_jsondata;

            if (jobj_status.has("drivingdate")){
                // Parses the SQLite text and reformats it for display. A ParseException reaches
                // the outer catch and shows the error dialog.
                _readDatetime = _humanReadableDateTimeFormat.format(_sqlLiteDateFormat.parse(jobj_status.optString("drivingdate"))) + " 기준";
            } else {
                _readDatetime = "--: -- 기준";
            }
            ((TextView)findViewById(R.id.txt_vehiclename)).setText(_vname);
            ((TextView)findViewById(R.id.txt_vin)).setText(_vin);
            ((TextView)findViewById(R.id.writedate)).setText(_readDatetime);

                                                    _jobj_voem = jobj_cached_status.has("voem") ? jobj_cached_status.getJSONObject("voem") : new JSONObject();
                                                    _jobj_vems0 = jobj_cached_status.has("vems0") ? jobj_cached_status.getJSONObject("vems0") : new JSONObject();
                                                    _jobj_vems1 = jobj_cached_status.has("vems1") ? jobj_cached_status.getJSONObject("vems1") : new JSONObject();
                                                    _jobj_vems2 = jobj_cached_status.has("vems2") ? jobj_cached_status.getJSONObject("vems2") : new JSONObject();
                                                    // The "vtcm0" section is preferred, and "vtms0" is
                                                    // read only when "vtcm0" is absent. Both feed the
                                                    // gear position and transmission oil rows of the
                                                    // sensor card.
                                                    _jobj_vtms0 = jobj_cached_status.has("vtcm0") ? jobj_cached_status.getJSONObject("vtcm0") : jobj_cached_status.has("vtms0") ? jobj_cached_status.getJSONObject("vtms0") : new JSONObject();
                                                    _jobj_tpms = jobj_cached_status.has("vtpms0") ? jobj_cached_status.getJSONObject("vtpms0") : new JSONObject();
                                                     _jobj_dpf = jobj_cached_status.has("vdpf0") ? jobj_cached_status.getJSONObject("vdpf0") : new JSONObject();

                                                    // The list is rebuilt on the UI thread because the
                                                    // adapter's data backs the ListView. Clearing it
                                                    // first keeps each resume from appending a second
                                                    // copy of every card.
                                                    runOnUiThread(() -> {
                                                        try {
                                                            _list_adapter._listData.clear();

                                                            // Cards appear in the order they are added.
                                                            // Speed/RPM and sensor cards are always shown.
                                                            JSONObject jobj_driv = new JSONObject();
                                                            jobj_driv.put("id", CARD_DRIVINGDATA).put("view_layout", R.layout.obddata_card_drivingdata).put("title", "속도/RPM");
                                                            _list_adapter.addItem(jobj_driv);

                                                            JSONObject jobj_sensor = new JSONObject();
                                                            jobj_sensor.put("id", CARD_SENSORDATA).put("view_layout", R.layout.obddata_card_sensordata).put("title", "센서데이터");
                                                            _list_adapter.addItem(jobj_sensor);

                                                            // Optional cards depend on voem support flags.
                                                            // optInt yields 0 for a missing flag, so the card is
                                                            // shown only when the flag is exactly 1.
                                                            if (_jobj_voem.optInt("spt_dpf") == 1) {
                                                                JSONObject jobj_dpf = new JSONObject();
                                                                jobj_dpf.put("id", CARD_DPFDATA).put("view_layout", R.layout.obddata_card_dpf).put("title", "DPF");
                                                                _list_adapter.addItem(jobj_dpf);
                                                            }

                                                            if (_jobj_voem.optInt("spt_tpms") == 1) {
                                                                JSONObject jobj_tpms = new JSONObject();
                                                                jobj_tpms.put("id", CARD_TPMSDATA).put("view_layout", R.layout.obddata_card_tpms).put("title", "타이어진단");
                                                                _list_adapter.addItem(jobj_tpms);
                                                            }
                                                            if (_jobj_voem.optInt("spt_bsize") == 1) {
                                                                JSONObject jobj_battery = new JSONObject();
                                                                jobj_battery.put("id", CARD_BATTERYDATA).put("view_layout", R.layout.obddata_card_battery).put("title",  getResources().getString(R.string.batter_title));
                                                                _list_adapter.addItem(jobj_battery);
                                                            }

                                                            // addItem does not notify, so this single call makes
                                                            // the ListView pick up all the cards added above.
                                                            _list_adapter.notifyDataSetChanged();
                                                        }catch(Exception ignored){

                                                                                                                    }
                                                                                                                });
            // Writes random test_kmh/test_rpm values that the CARD_DRIVINGDATA2 binder reads, then
            // asks for a redraw.
            new TimerTask(){

                @Override
                public void run() {
                    // counter is static, so it keeps counting across Activity instances until
                    // onDestroy resets it.
                    Log.e("1번태스크카운터:", String.valueOf(counter));
                    counter++;
                    Random rand = new Random();
                    // nextInt(191) yields 0 to 190, so speed ranges over 10 to 200. For example,
                    // 85 gives rpm 85 * 20 = 1700.
                    int randkmh = rand.nextInt(191) + 10;
                    try {
                        _jobj_vems0.put("test_kmh", randkmh);
                        _jobj_vems0.put("test_rpm", randkmh  * 20);

                    // Posted to the UI thread because run() executes on a timer thread and the
                    // adapter must be notified on the main thread.
                    runOnUiThread(() -> {
                    _list_adapter.notifyDataSetChanged();
                    });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

        } catch (Exception e) {
            // Any exception in the resume path, including the date parse, is shown to the user as
            // its toString text.
            AppHelper.showSafeAlertDialog(_this, "Error", e.toString());
        }
    }


    /**
     * Only trip start, end and update messages are handled; all other ids are ignored.
     */
    @Override
    public void onRemoteMessage(int msgid, int errcode, Bundle extra){
        if (msgid == CZAppBroadcastIDs.TRIPDATA_START || msgid == CZAppBroadcastIDs.TRIPDATA_END || msgid == CZAppBroadcastIDs.TRIPDATA_UPDATED){
            // Parsing runs on AsyncTask's background executor. UI changes are posted back with
            // runOnUiThread.
            AsyncTask.execute(new ExRunnable2<Integer,Bundle>(msgid,extra){
                @Override
                public void run() {
                    try {
                        // The "drivingdata" extra is a JSON string whose "jsondata" member is
                        // itself a JSON string, so parsing takes two levels. A missing extra
                        // parses as "{}".
                        JSONObject jobj_jsondata = new JSONObject(extra.getString("drivingdata", "{}"));
                        // If "snapshot_sensored" is absent this is null and the has() calls below
                        // throw. The exception is only printed, the section fields keep their
                        // earlier values, and no refresh is posted.
                        JSONObject jobj_snapshot = new JSONObject(jobj_jsondata.optString("jsondata", "{}")).optJSONObject("snapshot_sensored");

                        if (jobj_jsondata.has("timestamp")){
                            // The driving data carries its time as "timestamp" in milliseconds.
                            // When it is absent, the placeholder text is used.
                            _readDatetime = _humanReadableDateTimeFormat.format(new Date(jobj_jsondata.optLong("timestamp"))) + " 기준";
                        } else {
                            _readDatetime = "--: -- 기준";
                        }

                        // Same section extraction as in onResumeWithBinding, but here the input is
                        // always the sensored snapshot.
                        _jobj_voem = jobj_snapshot.has("voem") ? jobj_snapshot.getJSONObject("voem") : new JSONObject();
                        _jobj_vems0 = jobj_snapshot.has("vems0") ? jobj_snapshot.getJSONObject("vems0") : new JSONObject();
                        _jobj_vems1 = jobj_snapshot.has("vems1") ? jobj_snapshot.getJSONObject("vems1") : new JSONObject();
                        _jobj_vems2 = jobj_snapshot.has("vems2") ? jobj_snapshot.getJSONObject("vems2") : new JSONObject();
                        _jobj_vtms0 = jobj_snapshot.has("vtcm0") ? jobj_snapshot.getJSONObject("vtcm0") : jobj_snapshot.has("vtms0") ? jobj_snapshot.getJSONObject("vtms0") : new JSONObject();
                        _jobj_tpms = jobj_snapshot.has("vtpms0") ? jobj_snapshot.getJSONObject("vtpms0") : new JSONObject();
                        _jobj_dpf = jobj_snapshot.has("vdpf0") ? jobj_snapshot.getJSONObject("vdpf0") : new JSONObject();
                        // Only the date text and the existing card bindings are refreshed. The
                        // card list is not rebuilt, so changed voem support flags take effect only
                        // on the next resume.
                        runOnUiThread(() -> {
                            ((TextView)findViewById(R.id.writedate)).setText(_readDatetime);
                            _list_adapter.notifyDataSetChanged();
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Resets the shared static counter and stops the timer if one was assigned.
        super.onDestroy();
        counter = 0;
        if(timer !=null){
        timer.cancel();}
    }

    /**
     * Static, so it is shared by every instance of this Activity.
     */
    static int counter = 0;
    Timer timer;

    /**
     * Called from getView for each row as it is shown or refreshed. Values come from the section
     * fields at that moment, not from the item JSON, except for the title (and, for the head card,
     * the vin).
     */
    protected void onBindViewData(View view, int position, JSONObject data) {
        String itemviewID = data.optString("id");
        switch (itemviewID) {
            case CARD_HEAD:
                ((TextView) view.findViewById(R.id.txt_vehiclename)).setText(data.optString("title"));
                ((TextView) view.findViewById(R.id.txt_vin)).setText(data.optString("vin"));

                TextView tv_write_datetime =  view.findViewById(R.id.writedate);
                tv_write_datetime.setText(_readDatetime);
                   break;
            // optString returns an empty string when speed or rpm is missing, so the value text is
            // blank rather than 0.
            case CARD_DRIVINGDATA:
                ((TextView) view.findViewById(R.id.title)).setText(data.optString("title"));
                ((TextView)ViewHelper.findViewByID(view,R.id.layout_speed, R.id.textview_name)).setText(getResources().getString(R.string.speed));
                ((TextView)ViewHelper.findViewByID(view,R.id.layout_rpm, R.id.textview_name)).setText(getResources().getString(R.string.rpm));
                ((TextView)ViewHelper.findViewByID(view,R.id.layout_speed, R.id.textview_unit)).setText(getResources().getString(R.string.speed_unit));
                ((TextView)ViewHelper.findViewByID(view,R.id.layout_rpm, R.id.textview_unit)).setText("rpm");
                ((TextView)ViewHelper.findViewByID(view,R.id.layout_speed, R.id.textview_value)).setText(_jobj_vems0.optString("speed"));
                ((TextView)ViewHelper.findViewByID(view,R.id.layout_rpm, R.id.textview_value)).setText(_jobj_vems0.optString("rpm"));

                break;

            case CARD_DRIVINGDATA2:
                // Both bars take their values from the test_kmh/test_rpm entries that the
                // TimerTask writes into _jobj_vems0. Without them optInt gives 0.
                ProgressBar mprog_speed = view.findViewById(R.id.prog_speed);
                    ProgressBar mprog_rpm = view.findViewById(R.id.prog_rpm);

                    mprog_speed.setProgress( _jobj_vems0.optInt("test_kmh"));
                    mprog_rpm.setProgress( _jobj_vems0.optInt("test_rpm"));

                TextView txt_kmh = view.findViewById(R.id.txt_speed);
                TextView txt_rpm = view.findViewById(R.id.txt_rpm);

                // "%2d" pads to width two, so 5 shows as " 5" and 120 shows as "120".
                txt_kmh.setText(String.format("%2d",_jobj_vems0.optInt("test_kmh")));
                txt_rpm.setText(String.format("%2d", _jobj_vems0.optInt("test_rpm")));

                // Each bind starts an animation of the speed bar's "arcProgress" from 100 down to
                // 0 over 3 seconds with deceleration.
                ObjectAnimator progressAnimator = ObjectAnimator.ofInt(mprog_speed, "arcProgress", 100,0);
                progressAnimator.setDuration(3000);
                progressAnimator.setInterpolator(sDecelerator);

                progressAnimator.start();

                // A second animator on the same bar and property runs for 20 seconds linearly. It
                // is started right after the first, so both run at once.
                progressAnimator = ObjectAnimator.ofInt(mprog_speed, "arcProgress", 100,0);
                progressAnimator.setDuration(20000);
                progressAnimator.setInterpolator(sLinearInterpolator);

                progressAnimator.start();



                break;
            // The row labels, icons and units are fixed. The values come from vtms0 (gear
            // position, transmission oil temperature), vems1 (coolant, pressure, intake
            // temperature) and vems2 (fuel). The outside-temperature row is filled separately
            // below.
            case CARD_SENSORDATA:
                ((TextView) view.findViewById(R.id.title)).setText(data.optString("title"));
                //Image, Text,Value,단위 조절...
                ( (ImageView)ViewHelper.findViewByID(view,R.id.layout_gearpos, R.id.image)).setImageResource(R.drawable.icon_emergency);
                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_gearpos, R.id.txt_name)).setText(getResources().getString(R.string.gearpos));
                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_gearpos, R.id.txt_unit)).setVisibility(View.GONE);

                ((ImageView)ViewHelper.findViewByID(view,R.id.layout_missionoil, R.id.image)).setImageResource(R.drawable.icon_missionoil);
                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_missionoil, R.id.txt_name)).setText(getResources().getString(R.string.missionoil));
                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_missionoil, R.id.txt_unit)).setText(getResources().getString(R.string.unit_c));

                ((ImageView)ViewHelper.findViewByID(view,R.id.layout_cool, R.id.image)).setImageResource(R.drawable.icon_coolant);
                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_cool, R.id.txt_name)).setText(getResources().getString(R.string.coolant));
                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_cool, R.id.txt_unit)).setText(getResources().getString(R.string.unit_c));

                ((ImageView)ViewHelper.findViewByID(view,R.id.layout_atmps, R.id.image)).setImageResource(R.drawable.icon_atmps);
                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_atmps, R.id.txt_name)).setText(getResources().getString(R.string.atmps));
                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_atmps, R.id.txt_unit)).setText(getResources().getString(R.string.unit_kpa));

                ((ImageView)ViewHelper.findViewByID(view,R.id.layout_intmp, R.id.image)).setImageResource(R.drawable.icon_intemp);
                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_intmp, R.id.txt_name)).setText(getResources().getString(R.string.intemp));
                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_intmp, R.id.txt_unit)).setText(getResources().getString(R.string.unit_c));

                ((ImageView)ViewHelper.findViewByID(view,R.id.layout_outtmp, R.id.image)).setImageResource(R.drawable.icon_outtemp);
                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_outtmp, R.id.txt_name)).setText(getResources().getString(R.string.outtemp));
                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_outtmp, R.id.txt_unit)).setText(getResources().getString(R.string.unit_c));

                ((ImageView)ViewHelper.findViewByID(view,R.id.layout_fuelcur, R.id.image)).setImageResource(R.drawable.icon_sensor_fuel);
                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_fuelcur, R.id.txt_name)).setText(getResources().getString(R.string.fuelcur));
                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_fuelcur, R.id.txt_unit)).setText(getResources().getString(R.string.fuel_unit));

                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_gearpos, R.id.txt_value)).setText(String.format("%2d", _jobj_vtms0.optInt("gear_pos")));
                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_missionoil, R.id.txt_value)).setText(String.format("%2d", _jobj_vtms0.optInt("temp_at")));
                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_cool, R.id.txt_value)).setText(String.format("%.1f", _jobj_vems1.optDouble("coolant")));
                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_atmps, R.id.txt_value)).setText(String.format("%.1f", _jobj_vems1.optDouble("at_ps")));

                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_intmp, R.id.txt_value)).setText(String.format("%.1f", _jobj_vems1.optDouble("int_atmp")));
                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_fuelcur, R.id.txt_value)).setText(String.format("%.1f", _jobj_vems2.optDouble("ftnk_cur")));

                // The fuel row is the last row in the card, so its divider is hidden.
                LinearLayout ll_divider =  (LinearLayout)ViewHelper.findViewByID(view,R.id.layout_fuelcur, R.id.linear_divider);

                ll_divider.setVisibility(View.GONE);

                // Shown as 0.0 when vems1 has no "exhaust_air_temp" array.
                Double out_temp = 0.0;
                if (_jobj_vems1.has("exhaust_air_temp"))
                {
                    JSONArray air_array = null;
                    try
                    {
                        air_array = _jobj_vems1.getJSONArray("exhaust_air_temp");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // optDouble(index, -1) yields -1 for a missing or non-numeric entry, and a
                    // negative value counts as no reading.
                    Double bank1 = air_array.optDouble(0, -1);
                    Double bank2 = air_array.optDouble(1,  -1);
                    Double bank3 = air_array.optDouble(2,  -1);
                    Double bank4 = air_array.optDouble(3,  -1);
                    // prefer bank1/bank2; fall back to bank3/bank4 when neither is valid
                    Double bank12 = bank1 < 0 ? bank2 : bank1;
                    out_temp = bank3 < 0 ? bank4 : bank3;
                    if (!(bank12 < 0)) {
                        out_temp = bank12;
                    }

                }
                ( (TextView)ViewHelper.findViewByID(view,R.id.layout_outtmp, R.id.txt_value)).setText(String.format("%.1f", out_temp));

                break;
            // DPF temperature and amount come from the "vdpf0" section and are shown with one
            // decimal, or as NaN when missing.
            case CARD_DPFDATA:
                ((TextView) view.findViewById(R.id.title)).setText(data.optString("title"));
                ((TextView)ViewHelper.findViewByID(view,R.id.layout_dpf_temp, R.id.textview_name)).setText(getResources().getString(R.string.dpftemp));
                ((TextView)ViewHelper.findViewByID(view,R.id.layout_dpf_g, R.id.textview_name)).setText(getResources().getString(R.string.dpfamount));
                ((TextView)ViewHelper.findViewByID(view,R.id.layout_dpf_g, R.id.textview_unit)).setText(getResources().getString(R.string.unit_g));
                ((TextView)ViewHelper.findViewByID(view,R.id.layout_dpf_temp, R.id.textview_value)).setText( String.format("%.1f", _jobj_dpf.optDouble("exhast_tmp")));
                ((TextView)ViewHelper.findViewByID(view,R.id.layout_dpf_g, R.id.textview_value)).setText( String.format("%.1f", _jobj_dpf.optDouble("amnt_g")));

                break;
            // Battery size is shown as an integer and voltage, current and temperature with one
            // decimal, all from vems2.
            case CARD_BATTERYDATA:
                ((TextView) view.findViewById(R.id.title)).setText(data.optString("title"));
                ((TextView) view.findViewById(R.id.textview_battery_length)).setText(String.format("%2d", _jobj_vems2.optInt("bsize")));
                ((TextView) view.findViewById(R.id.txt_battery_v)).setText(String.format("%.1f", _jobj_vems2.optDouble("bvol")));
                ((TextView) view.findViewById(R.id.txt_battery_a)).setText(String.format("%.1f", _jobj_vems2.optDouble("bcurt")));
                ((TextView) view.findViewById(R.id.txt_battery_c)).setText(String.format("%.1f", _jobj_vems2.optDouble("btmp")));

                break;
            // Pressure and temperature for the four wheels (front/rear, left/right) are each
            // looked up inside their own wheel layout, so one child id is reused across four
            // containers.
            case CARD_TPMSDATA:
                ((TextView) view.findViewById(R.id.title)).setText(data.optString("title"));
                ((TextView) AppHelper.findViewByID(view, R.id.layout_fl, R.id.textview_pressure_value)).setText(
                        String.format("%.1f", _jobj_tpms.optDouble("fl_ps")));
                ((TextView) AppHelper.findViewByID(view, R.id.layout_fr, R.id.textview_pressure_value)).setText(
                        String.format("%.1f", _jobj_tpms.optDouble("fr_ps")));
                ((TextView) AppHelper.findViewByID(view, R.id.layout_rl, R.id.textview_pressure_value)).setText(
                        String.format("%.1f", _jobj_tpms.optDouble("rl_ps")));
                ((TextView) AppHelper.findViewByID(view, R.id.layout_rr, R.id.textview_pressure_value)).setText(
                        String.format("%.1f", _jobj_tpms.optDouble("rr_ps")));
                ((TextView) AppHelper.findViewByID(view, R.id.layout_fl, R.id.textview_temperature_value)).setText(
                        String.format("%.1f", _jobj_tpms.optDouble("fl_tmp")));
                ((TextView) AppHelper.findViewByID(view, R.id.layout_fr, R.id.textview_temperature_value)).setText(
                        String.format("%.1f", _jobj_tpms.optDouble("fr_tmp")));
                ((TextView) AppHelper.findViewByID(view, R.id.layout_rl, R.id.textview_temperature_value)).setText(
                        String.format("%.1f", _jobj_tpms.optDouble("rl_tmp")));
                ((TextView) AppHelper.findViewByID(view, R.id.layout_rr, R.id.textview_temperature_value)).setText(
                        String.format("%.1f", _jobj_tpms.optDouble("rr_tmp")));

                break;
            default:
                break;
        }
    }

    /**
     * Rows are built from JSON items. A recycled row view is reused only when it was built for the
     * same card id.
     */
    private class ListViewAdapter extends BaseAdapter {
        /**
         * Cleared and refilled by onResumeWithBinding on the UI thread. The order of entries is
         * the order of cards on screen.
         */
        private List<JSONObject> _listData = new ArrayList<>();

        public ListViewAdapter() {

       }

        /**
         * Inflates the layout for the item's card id and tags the view with a holder recording
         * that id, which getView uses to decide on reuse.
         */
        private View loadView(JSONObject data){
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder viewHolder = new ViewHolder();
            View view;


            switch (data.optString("id")) {
                case CARD_HEAD:
                    // Inflating with a null parent means the root's layout_* attributes from XML
                    // are not applied.
                    view = inflater.inflate(R.layout.obddata_card_head, null);

                    break;
                case CARD_DRIVINGDATA:
                    view = inflater.inflate(R.layout.obddata_card_drivingdata, null);
                    break;
                case CARD_DRIVINGDATA2:
                    view = inflater.inflate(R.layout.obddata_card_drivingdata2, null);
                    break;
                case CARD_SENSORDATA:
                    view = inflater.inflate(R.layout.obddata_card_sensordata, null);
                    break;
                case CARD_DPFDATA:
                    view = inflater.inflate(R.layout.obddata_card_dpf, null);
                    break;
                case CARD_BATTERYDATA:
                    view = inflater.inflate(R.layout.obddata_card_battery, null);
                    break;
                case CARD_TPMSDATA:
                    view = inflater.inflate(R.layout.obddata_card_tpms, null);
                    break;
                // Ids without a case of their own get the TPMS layout.
                default:
                    view = inflater.inflate(R.layout.obddata_card_tpms, null);
                    break;
            }

            viewHolder.mView = view;
            viewHolder.id = data.optString("id");
            view.setTag(viewHolder);

            return view;
        }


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
            // Position doubles as the id. Items carry no stable identifier.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            parent.getContext();

            JSONObject currentData = _listData.get(position);
            View view = null;

            if (convertView == null) {
                view = loadView(currentData);
            }else{
                ViewHolder holder = (ViewHolder) convertView.getTag();
                // A different card id means the recycled layout lacks this card's views, so a
                // fresh view is inflated.
                if (!holder.id.equals(currentData.optString("id"))){
                    view = loadView(currentData);
                }else{
                    // mView is the view that carries this holder, i.e. convertView itself.
                    view = holder.mView;
                }
            }
            // Binding runs on every call, so each refresh re-reads the current section fields.
            onBindViewData(view, position, currentData);
            return view;
        }

        /**
         * Appends without notifying. The caller must call notifyDataSetChanged, as
         * onResumeWithBinding does once after adding all the cards.
         */
        public void addItem(JSONObject data) {
            _listData.add(data);
        }

        /**
         * Ties a row view to the card id it was inflated for.
         */
        private class ViewHolder {
            public View mView;
            public String id;
        }

    }

    //주행속도/rpm 게이지용
    private static final LinearInterpolator sLinearInterpolator = new LinearInterpolator();
    /**
     * These interpolators are static and shared by all instances. The decelerating and linear ones
     * pace the two speed-bar animations in the CARD_DRIVINGDATA2 binder.
     */
    private static final DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
    private static final AccelerateInterpolator sAccelerator = new AccelerateInterpolator();
    private static final OvershootInterpolator
            sOvershooter = new OvershootInterpolator(0.9f);
}
