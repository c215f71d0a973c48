/*
 * Shows a vehicle's last recorded position and driving or parking status on a map, and can switch
 * to the device's own position. onCreate builds the views and asks for the map asynchronously.
 * onResumeWithBinding reads the vehicle status row from the local database, and updateUIVehicleLoc
 * draws the marker, the address, the start time and the elapsed time. If that data arrives before
 * onMapReady, the drawing is parked in _pendingUpdate and replayed once the map exists. The "my"
 * button shows the last device fix and starts periodic updates through _locationCallback; the car
 * button reloads the vehicle data and stops those updates.
 */
package com.miletec.carcloudvms.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.LocationHelper;
import com.miletec.app.utils.SQLHelper;
import com.miletec.app.utils.runnable.ExRunnable2;
import com.miletec.carcloudvms.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleLocationActivity extends AppCommonActivity implements OnMapReadyCallback {

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    protected String TAG = this.getClass().getSimpleName();

    private FusedLocationProviderClient mFusedLocationProviderClient;
    protected Activity _this = this;
    private TextView _textView, _textView_address, _textView_time;
    private TextView _textview_parkingtime, _textview_vstatus,_textview_timeTitle;
    private ImageView _imgview_vstatus;
    private GoogleMap _gmap;
    /**
     * Initial camera target, and the fallback marker position when the record has no lati or
     * longi.
     */
    static final LatLng SEOUL = new LatLng(37.56621, 126.97790);
    /**
     * Matches the "YYYY-MM-DD HH:MM:SS" text produced by the SQLite datetime() call in the query.
     * Both formats are used only inside the UI-thread runnable.
     */
    private SimpleDateFormat _dateFormatFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat _displayFormat = new SimpleDateFormat("yyyy년 MM월 dd일 HH시 mm분");

    private ImageButton _imagebutton_my = null;
    private ImageButton _imagebutton_car = null;
    protected Location mLastLocation;
    /**
     * Placeholders shown when the status row has no drivingdate.
     */
    static final String _emptyParkingStartTime = "--월 --일 --:--분";
    static final String _emptyParkingPeriodTime = "--일 --시간 --분";


    /**
     * The newest fix delivered to _locationCallback; it is only read inside that callback.
     */
    private Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_location);
        CZApplication.attachDbgNameTag(this, (findViewById(android.R.id.content)), "outlayer", TAG);
        CZApplication.activateBackButton(this, R.id.layout_back);
        ((TextView)findViewById(R.id.textview_title)).setText(getString(R.string.activity_main_vehiclelocation));
        // The same client is used by clickMyLocation to start updates, and by clickVehicleLocation
        // and onDestroy to stop them.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(_this);
        initView();
    }


    private void initView() {
        // getMapAsync calls onMapReady later on the main thread, so _gmap stays null until then
        // and drawing code must allow for that.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapfrag);
        mapFragment.getMapAsync(this);

        _textView = findViewById(R.id.textview);
        _textView_address = findViewById(R.id.textview_address);
        _textView_time = findViewById(R.id.textview_time);
        _textview_parkingtime = findViewById(R.id.textview_parkingtime);
        _textview_vstatus = findViewById(R.id.txt_vstatus);
        _imgview_vstatus = findViewById(R.id.img_vstatus);
        _textview_timeTitle = findViewById(R.id.textview_time_title);
        _imagebutton_car = (ImageButton)findViewById(R.id.imagebutton_car);
        _imagebutton_car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickVehicleLocation();
            }
        });

        _imagebutton_my = (ImageButton)findViewById(R.id.imagebutton_my);
        _imagebutton_my.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickMyLocation();
            }
        });
    }


    /**
     * Both overrides only delegate; no screen state is saved, and the data is reloaded from the
     * database instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reloads the vehicle data every time this is called, so the screen reflects the latest stored
     * row.
     */
    @Override
    public void onResumeWithBinding(Messenger mgr) {
        reloadVehicleRecordData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any updates started by clickMyLocation, so the callback no longer fires for this
        // destroyed activity.
        if (mFusedLocationProviderClient != null) {
            mFusedLocationProviderClient.removeLocationUpdates(_locationCallback);
        }
    }

    @Override
    public void onRemoteMessage(int arg1, int arg2, Bundle data) {
    }



    /** Vehicle data that came before the map; drawn by onMapReady. */
    private Runnable _pendingUpdate;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        _gmap = googleMap;
        // Shows Seoul at zoom 10 before any vehicle data is drawn. Replaying the pending update
        // afterwards moves the camera on to the vehicle.
        _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(SEOUL, 10));
        if (_pendingUpdate != null)
            _pendingUpdate.run();
        // Cleared so a parked update is replayed at most once.
        _pendingUpdate = null;
    }

    /**
     * Reads the single vehiclestatus row and passes its "snapshot" and the row itself to the UI. A
     * missing snapshot is replaced by the row, which carries the position of the vehicle's last
     * driving data; a missing row becomes empty JSON, so the screen shows the fallback values. A jsondata that is not valid JSON throws; the
     * exception is only logged and the UI stays unchanged.
     */
    private void reloadVehicleRecordData() {
        // The LEFT JOIN keeps a status row even when no drivingdata row matches; in that case lati
        // and longi are simply absent from the result.
        String sql = "SELECT vs.tsid, vs.running, vs.jsondata, datetime(vs.drivingdate, 'localtime')as drivingdate, dd.lati, dd.longi from vehiclestatus vs left join drivingdata dd on dd.uid=vs.dduid";
        try {
            JSONObject record = SQLHelper.runSQLQuerySingle(_remoteUIHelper, sql, null);

            if(record == null) {
                record = new JSONObject();
            }

            JSONObject jsondata = null;
            if(record.has("jsondata")) {
                jsondata = new JSONObject(record.optString("jsondata"));
            }
            else {
                jsondata = new JSONObject();
            }

            // Example: with jsondata {"snapshot":{"lati":37.5,"longi":127.0}}, the marker uses the
            // snapshot's coordinates while the status fields still come from record.
            JSONObject snapshot = jsondata.optJSONObject("snapshot") != null ? jsondata.optJSONObject("snapshot") : record;

            updateUIVehicleLoc(snapshot, record);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread because the map and views may only be touched there. _gmap is set in
     * onMapReady; if the data arrives before the map is ready, the update is kept for onMapReady.
     */
    private void updateUIVehicleLoc(final JSONObject locObj, final JSONObject statusObj) throws JSONException {
        // Inside run, "this" is the runnable itself, so storing it in _pendingUpdate lets
        // onMapReady replay the same two objects later.
        runOnUiThread(new ExRunnable2<JSONObject, JSONObject>(locObj, statusObj) {
            @Override
            public void run() {
                if (_gmap == null) {
                    _pendingUpdate = this;
                    return;
                }

                try {

                    // A missing coordinate puts the marker at SEOUL, while the address lookup
                    // below receives 0.0 for it instead.
                    LatLng currentLocation = new LatLng(locObj.optDouble("lati", SEOUL.latitude),
                                                                locObj.optDouble("longi", SEOUL.longitude));

                    String address = AppHelper.getGeoRoughAddress(_this, locObj.optDouble("lati", 0.0),
                                                                locObj.optDouble("longi", 0.0));

                    // Removes whatever marker was drawn before, whether the car's or the device's.
                    _gmap.clear();
                    // A marker is added only when the lookup returned an address; without one, the
                    // camera still moves but no pin is drawn.
                    if (address != null) {
                        _gmap.addMarker(new MarkerOptions().position(currentLocation).title(address == null ? getResources().getString(R.string.v_loc_no_address) : address).icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.icon_parking_pin_car)));
                    }

                    // Jumps straight to zoom 15 around the point, then runs a 2000 ms zoom
                    // animation to the same level.
                    _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15));
                    _gmap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
                    _gmap.getUiSettings().setZoomControlsEnabled(true);

                    if (statusObj.has("drivingdate") ) {

                        // A drivingdate in an unexpected format throws ParseException. That skips
                        // the rest of this run, so the status, address and bold styling are left
                        // as they were.
                        Date date1 = _dateFormatFull.parse(statusObj.getString("drivingdate"));
                        _textView_time.setText(_displayFormat.format((date1)));

                        Date date2 = new Date();

                        // Example: a diff of 93,780,000 ms gives 93,780,000/86,400,000 = 1 day,
                        // then 93,780,000/3,600,000 = 26 % 24 = 2 hours, then 93,780,000/60,000 =
                        // 1563 % 60 = 3 minutes.
                        long diff = date2.getTime() - date1.getTime();
                        long diffMinutes = diff / (60 * 1000) % 60;
                        long diffHours = diff / (60 * 60 * 1000) % 24;
                        long diffDays = diff / (24 * 60 * 60 * 1000);

                        // Picks the widest format that applies. The example above prints with
                        // days, 2 h 3 min prints hours and minutes, and anything under an hour
                        // prints minutes only, which can be 0.
                        if(diffDays > 0) {
                            _textview_parkingtime.setText(String.format(getString(R.string.v_loc_time_interval_format_with_day),diffDays,diffHours,diffMinutes));
                        }
                        else if(diffHours > 0) {
                            _textview_parkingtime.setText(String.format(getString(R.string.v_loc_time_interval_format), diffHours, diffMinutes));
                        }
                        else {
                            _textview_parkingtime.setText(String.format(getString(R.string.v_loc_time_interval_format_only_min),diffMinutes));
                        }
                    }
                    else {
                        _textView_time.setText(_emptyParkingStartTime);
                        _textview_parkingtime.setText(_emptyParkingPeriodTime);
                    }

                    // "y" means driving and any other value means parking. If the key is absent,
                    // the status text, title and icon keep their previous values.
                    if (statusObj.has("running")) {
                        if (statusObj.optString("running").equals("y")) {
                            _textview_vstatus.setText(getResources().getString(R.string.v_loc_text_driving));
                            _textview_timeTitle.setText(getResources().getString(R.string.v_loc_driving_start));
                            _imgview_vstatus.setImageResource(R.drawable.icon_driving);
                        }
                        else {
                            _textview_vstatus.setText(getResources().getString(R.string.v_loc_text_parking));
                            _textview_timeTitle.setText(getResources().getString(R.string.v_loc_parking_start));
                            _imgview_vstatus.setImageResource(R.drawable.icon_parking);

                        }
                    }

                    _textView_address.setText(address == null ? getResources().getString(R.string.v_loc_no_address) : address);

                    // Reads the text back from the view, so the span applies to whichever status
                    // string is currently shown. The span covers three characters from start.
                    String info = _textview_vstatus.getText().toString();
                    SpannableString ss1=  new SpannableString(info);

                    // bold the status word, starting at "주"
                    int start = info.indexOf("주");
                    ss1.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, start + 1 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    _textview_vstatus.setText(ss1);
                }
                catch(JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @SuppressLint("MissingPermission")
    private void clickMyLocation() {
        // When the GPS provider is off, the helper shows a toast and the method returns before the
        // button highlight changes.
        if(!LocationHelper.isGPSProviderEnabled(_this)) {
            AppHelper.showSafeToast(_this, "위치정보를 설정해주세요", 1000);
            return;
        }

        // The highlight switches before the permission check, so an early return below still
        // leaves the "my" button highlighted.
        _imagebutton_car.setBackground(getResources().getDrawable(R.drawable.btn_car_off, null));
        _imagebutton_my.setBackground(getResources().getDrawable(R.drawable.btn_me_on, null));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, the method returns here when the helper reports false. Neither
            // the last location nor updates are requested then.
            if (!AppHelper.checkPermissionsAndOpenDialogActivity(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, _this, 0)) {
                return;
            }
        }

        // One-shot query; the Task listener is bound to this activity and runs on the main thread.
        // The result can be null when the device has no known fix; then only the label and the
        // fallback text change.
        mFusedLocationProviderClient.getLastLocation().addOnCompleteListener(_this, new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                if (task.isSuccessful()) {
                    // Default text, kept when there is no fix or the address lookup returns null.
                    String address = getResources().getString(R.string.v_loc_cant_reading_my_location);
                    mLastLocation = task.getResult();

                    if (mLastLocation != null) {
                        LatLng currentLocation = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                        address = AppHelper.getGeoRoughAddress(_this, mLastLocation.getLatitude(), mLastLocation.getLongitude());
                        if (address == null) {
                            address = getResources().getString(R.string.v_loc_cant_reading_my_location);
                        }

                        _gmap.clear();
                        _gmap.addMarker(new MarkerOptions().position(currentLocation).title(address).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_parking_pin_me)));

                        _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15));
                        _gmap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
                        _gmap.getUiSettings().setZoomControlsEnabled(true);
                    }
                    _textView.setText(getString(R.string.v_loc_my_address));
                    _textView_address.setText(address);
                }
            }
        });
        // Continuous updates are requested every 2 s at high accuracy. A null looper makes them
        // arrive on the calling thread's looper, which is the main thread here. The callback then
        // keeps moving the device marker.
        LocationRequest request = new LocationRequest();
        request.setInterval(2 * 1000).setFastestInterval(10).setMaxWaitTime(2).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mFusedLocationProviderClient.requestLocationUpdates(request, _locationCallback, null);
    }

    private void clickVehicleLocation() {
        // Stopping updates after the reload keeps _locationCallback from replacing the car marker
        // with the device position.
        _imagebutton_car.setBackground(getResources().getDrawable(R.drawable.btn_car_on, null));
        _imagebutton_my.setBackground(getResources().getDrawable(R.drawable.btn_me_off, null));
        _textView.setText(getString(R.string.v_loc_address));
        reloadVehicleRecordData();
        if (mFusedLocationProviderClient != null) {
            mFusedLocationProviderClient.removeLocationUpdates(_locationCallback);
        }
    }


    /**
     * One shared instance, so that removeLocationUpdates in onDestroy and clickVehicleLocation
     * matches the callback registered in clickMyLocation.
     */
    LocationCallback _locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            List<Location> locationList = locationResult.getLocations();
            // A result may batch several fixes; only the last, newest one is drawn.
            if (locationList.size() > 0) {
                //최근 위치를 실시간 업데이트
                location = locationList.get(locationList.size() - 1);
                String data = "위도:" + String.valueOf(location.getLatitude()) + " 경도:" + String.valueOf(location.getLongitude());
                Log.d(TAG, "onLocationResult : " + data);
                final LatLng latestLatLng = new LatLng(location.getLatitude(), location.getLongitude());

                // Only the map is updated here. The marker has no title, and the address text
                // keeps whatever clickMyLocation set.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _gmap.clear();
                        _gmap.addMarker(new MarkerOptions().position(latestLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_parking_pin_me)));
                        _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latestLatLng, 15));
                        _gmap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
                        _gmap.getUiSettings().setZoomControlsEnabled(true);
                    }
                });
            }
        }

    };


}
