/*
 * Drives the main dashboard screen for one vehicle: a header with driver, group and email, a
 * connection-status label, today's trip totals, and a sliding bottom panel with the latest trip, a
 * map marker and detailed engine, transmission, DPF, battery and TPMS readings. onCreate wires the
 * views, the navigation drawer and the asynchronously loaded map. onResumeWithBinding reads the
 * vehicle, server, account and user data sets through _remoteUIHelper on its first call only. On
 * every call it then refreshes the labels, loads the newest trip and driving rows with SQL, and
 * decides whether a trip is running. onRemoteMessage handles two kinds of broadcast:
 * connection-mode broadcasts update _vstatus_connected on the UI thread, and trip broadcasts are
 * parsed on a background task before onTripdataUpdated switches back to the UI thread to redraw.
 * Most handlers read _syncedVehicleCfg, _extraType and _vehicleuid, which only the first
 * onResumeWithBinding fills.
 */
package com.miletec.carcloudvms;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miletec.app.CZAppBroadcastIDs;
import com.miletec.app.CZApplication;
import com.miletec.app.CZRemoteUIExtendHelper;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.JSONHelper;
import com.miletec.app.utils.SQLHelper;
import com.miletec.app.utils.ViewHelper;
import com.miletec.app.utils.lib.EventBusProvider;
import com.miletec.app.utils.runnable.ExRunnable2;
import com.miletec.carcloudvms.ui.AppCommonActivity;
import com.miletec.carcloudvms.ui.ChangeGroupActivity;
import com.miletec.carcloudvms.ui.ModifyAccountActivity;
import com.miletec.carcloudvms.ui.RegVehicleSelectTypeActivity;
import com.miletec.carcloudvms.ui.VehicleLocationActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits _this, TAG and _remoteUIHelper from AppCommonActivity, along with the
 * onResumeWithBinding and onRemoteMessage hooks it overrides here.
 */
public class MainActivity extends AppCommonActivity {
    //데이타
    private final static LatLng SEOUL = new LatLng(37.56621, 126.9779);
    /**
     * Request code passed to the permission check in onResumeWithBinding and matched again in
     * onRequestPermissionsResult, so the two values must stay equal.
     */
    final static int PERMISSION_CALLBACK_FROM_ALLOW_LOCATION = 1;
    static int counter = 0;

    /**
     * Copied from the vehicle data set's "extratype" on the first binding; "bt-tag" and
     * "manual-tag" decide when the trip start/stop button appears.
     */
    private String _extraType;
    /**
     * Resolved once through a fallback chain (vname, then name, then the user's username, then a
     * placeholder) and shown as the vehicle title.
     */
    private String _vehicleRegName;

    //Views
    private TextView _txt_userName;
    private TextView _txt_userGName;
    private TextView _txt_userEmail;
    private TextView _textView_vstatus;

    private TextView _textView_todayTitle;

    private TextView _textView_carnum;
    private TextView _textView_carinfo;

    /**
     * These today's-total labels are filled only by updateUI_TodayDataPanel.
     */
    private TextView _textView_tripDistance;
    private TextView _textView_tripTs;
    private TextView _textView_avrSpeed;
    private TextView _textView_tripEffi;
    private TextView _textView_tripCnt;
    private TextView _textView_tripFCO;

    //고정 뷰
    private GoogleMap _gmap;
    /**
     * The four data sets are fetched together by "read_data_set" on the first binding and kept for
     * the activity's life; only the user set is fetched again, when setDName is raised.
     */
    JSONObject _syncedVehicleCfg;
    JSONObject _syncedAccountCfg;
    JSONObject _syncedUserCfg;
    JSONObject _servcfg;

    JSONObject _testJsondata;
    JSONObject _testTripData;
    /**
     * Its state decides keep-screen-on: ANCHORED or EXPANDED keeps the screen on, and COLLAPSED or
     * HIDDEN releases it.
     */
    private SlidingUpPanelLayout _slidupPanel;

    Timer timer;
    final boolean isDevelopment = false;
    /**
     * True only while the backend mode is "connected"; set on resume (when location is permitted)
     * and by the MODE_CONNECTED and MODE_CONNECTABLE messages, and used for the running state and
     * the start/stop button label.
     */
    boolean _vstatus_connected;//vehicle status connected
    private int _vehicleuid;
    /**
     * Raised by getDriverName and lowered by the next onResumeWithBinding, which rereads the user
     * data set so the header shows the new name.
     */
    boolean setDName = false;

    /**
     * Keeps the four data-set reads in onResumeWithBinding to one per activity instance; later
     * resumes reuse the cached objects.
     */
    private boolean _firstLoad = true;

    /**
     * Converts density-independent pixels to pixels with the display metrics; for example, 10 dp
     * at a density of 2.0 gives 20 px.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_nav);
        // Registration lets the event bus deliver String posts to getDriverName; onDestroy
        // unregisters to match.
        EventBusProvider.getInstance().register(this);
        CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", this.TAG);


        // Any device type other than "manual-tag" or "bt-tag", including the "bt-obd" default,
        // keeps the fuel, efficiency, OBD and RPM rows visible.
        String devtype = ((CZApplication) getApplication()).getCfgStringProperty("ui_devicetype", "bt-obd");
        if (devtype.equals("manual-tag") || devtype.equals("bt-tag")) {
            this.findViewById(R.id.layout_totalfco).setVisibility(View.GONE);
            this.findViewById(R.id.layout_fueleffi).setVisibility(View.GONE);

            this.findViewById(R.id.layout_today_totalfco).setVisibility(View.GONE);
            this.findViewById(R.id.layout_today_fueleffi).setVisibility(View.GONE);

            this.findViewById(R.id.layout_forOBD).setVisibility(View.GONE);
            this.findViewById(R.id.layout_prog_rpm).setVisibility(View.GONE);
        }

        _slidupPanel = (SlidingUpPanelLayout) this.findViewById(R.id.sliding_layout);
        if (_slidupPanel != null) {
            // Anchors the panel at 90% of its travel, one of the two states that turn
            // keep-screen-on on in the listener below.
            _slidupPanel.setAnchorPoint(0.9f);
            _slidupPanel.setClipPanel(true);
        }
        _slidupPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // onResume and onPause repeat this rule, so returning to the screen with the panel
                // open turns keep-screen-on back on after onPause cleared it.
                if (newState == SlidingUpPanelLayout.PanelState.ANCHORED || newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    AppHelper.makeScreenON(_this);
                } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED || newState == SlidingUpPanelLayout.PanelState.HIDDEN) {
                    AppHelper.clearScreenON(_this);
                }
            }
        });



        final View bodyLayout = this.findViewById(R.id.layout_body);
        // Runs its body only on the first layout pass, once layout_body has a position, to set
        // where focus_roundbox sits; the listener stays attached but does nothing afterwards.
        bodyLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            boolean fistChanged = false;
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int h = bodyLayout.getMeasuredHeight();
                if(!fistChanged){
                    fistChanged = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup vg = (ViewGroup)findViewById(R.id.focus_roundbox);
                            // Centers the round box on the body's top edge: a body at Y 600 with a
                            // box height of 80 puts the box at Y 560.
                            vg.setY(bodyLayout.getY() - getResources().getDimension(R.dimen.main_focusbox_height)/2);
                        }
                    });
                }
            }
        });

        //NAV MENU 연결하기

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Must run before any drawer item is tapped, because it attaches onClickNavContent to each
        // item.
        this.initNavView();

        this.findViewById(R.id.img_nav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left-edge drawer opens here; onClickNavContent closes it with Gravity.START
                // after any item is handled.
                drawer.openDrawer(Gravity.LEFT);
            }
        });

        this.findViewById(R.id.btn_myvehicle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMyVehicle();
            }
        });

        this.findViewById(R.id.btn_daytripdata).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, DayTripDataActivity.class));
            }
        });

        _textView_vstatus = (TextView)findViewById(R.id.txt_vstatus);
        _txt_userName = (TextView) findViewById(R.id.txt_header_name);
        _txt_userGName = (TextView) findViewById(R.id.txt_header_gname);
        _txt_userEmail = (TextView) findViewById(R.id.txt_header_email);
        _textView_carnum = (TextView) findViewById(R.id.txt_carnum);
        _textView_carinfo = (TextView) findViewById(R.id.txt_carinfo);

        _textView_todayTitle = (TextView) findViewById(R.id.txt_today);
        _textView_tripDistance = (TextView) findViewById(R.id.txt_driving_dis);
        _textView_tripTs = (TextView) findViewById(R.id.txt_driving_time);
        _textView_avrSpeed = (TextView) findViewById(R.id.txt_average_speed);
        _textView_tripEffi = (TextView) findViewById(R.id.txt_driving_effi);
        _textView_tripCnt = (TextView) findViewById(R.id.txt_driving_cnt);
        _textView_tripFCO = (TextView) findViewById(R.id.txt_driving_fco);

        // INVISIBLE keeps the button's space in the layout; _showTripStartStopButton makes it
        // visible later for tag device types.
        View v= findViewById(R.id.layout_startstop_btn);
        if(v != null){
            v.setVisibility(View.INVISIBLE);
        }

        MainActivitySupportHelper.createUI_BottomSlidePanel(_this);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapfrag);
        // The map arrives later, and until then _gmap stays null, which updateUI_BottomGoogleMap
        // handles by retrying; the map is made static (no gestures, zoom 10 on a fixed
        // coordinate), and a tap opens the full location screen.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                _gmap = googleMap;
                _gmap.getUiSettings().setAllGesturesEnabled(false);
                _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(SEOUL, 10));
                _gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        startActivity(new Intent(_this, VehicleLocationActivity.class));
                    }
                });
            }
        });
    }

    /**
     * Needs both _syncedUserCfg and _servcfg, which the first binding sets together; before that
     * the else branch shows a notice that driver information is unavailable.
     */
    private void onClickMyVehicle() {
        if (_syncedUserCfg != null) {
            Intent intent = new Intent(MainActivity.this, MyVehicleActivity.class);
            // The URL is built from the https scheme, the host in "vmshost", a fixed page path and
            // a query carrying the user session, then handed to MyVehicleActivity as the
            // "webHomeURI" extra.
            String query = String.format("?dsessionid=%s&release=1", _syncedUserCfg.optString("usersession"));
            String webHomeURL = String.format("https://%s%s%s", _servcfg.optString("vmshost"),
                    "/d/driver_mobile_home2.jsp", query);
            // 세션 정보는 로그에 남기지 않는다.
            Log.e(TAG, "WEBHOMEURL:" + String.format("https://%s%s", _servcfg.optString("vmshost"),
                    "/d/driver_mobile_home2.jsp"));
            intent.putExtra("webHomeURI", webHomeURL);
            startActivity(intent);
        } else {
            AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), String.format("운전자 정보를 확인할 수 없습니다."), new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        if (panel != null && (panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || panel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets the button label from the current connection flag and replaces the click listener on
     * each call; the flag itself is changed only by later connection-mode messages, not by this
     * click.
     */
    private void _showTripStartStopButton() {
        final View startstopButtonLayout = findViewById(R.id.layout_startstop_btn);
        final Button startstopButton = (Button) findViewById(R.id.startstop_btn);
        if (_vstatus_connected) {
            startstopButton.setText("주행종료");
        } else {
            startstopButton.setText("주행시작");
        }
        startstopButtonLayout.setVisibility(View.VISIBLE);

        startstopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When connected, the click asks the service to "make_connectable" and then resets
                // the label, hiding the button unless the type is "manual-tag"; if the request
                // throws, the label stays unchanged.
                if (_vstatus_connected) {
                    try {
                        _remoteUIHelper.requestJSONObjectServFun("make_connectable", 0, null, null);
                        startstopButton.setText("주행시작");
                        if (!_extraType.equals("manual-tag")) {
                            startstopButtonLayout.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // When not connected, the label switches to the end-trip text before
                    // "manual_start_trip" is sent, so it changes even if that request throws.
                    startstopButton.setText("주행종료");

                    try {
                        _remoteUIHelper.requestJSONObjectServFun("manual_start_trip", 0, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * One listener serves every drawer item and the config icon, dispatching on view id; an id
     * without a case gets the "in preparation" notice, and the drawer closes after any tap.
     */
    View.OnClickListener onClickNavContent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_nav_config:
                    startActivity(new Intent(_this, ConfigActivity.class));
                    break;
                case R.id.nav_item_etc_logout:
                    MainActivitySupportHelper.onMenuLogout(_this, _remoteUIHelper);
                    break;

                case R.id.nav_item_trip_day:
                    startActivity(new Intent(_this, DayTripDataActivity.class));

                    break;
                case R.id.nav_item_car_loc:
                    startActivity(new Intent(_this, VehicleLocationActivity.class));
                    break;
                case R.id.nav_item_set_driver:
                    startActivity(new Intent(_this, ModifyAccountActivity.class));

                    break;
                case R.id.nav_item_set_group:
                    startActivity(new Intent(_this, ChangeGroupActivity.class));

                    break;
                case R.id.nav_item_set_scanner:
                    startActivity(new Intent(_this, RegVehicleSelectTypeActivity.class));

                    break;
                case R.id.nav_item_set_vehicle:
                    // Both the vehicle-change and vehicle-number items first ask the user to
                    // confirm a detach; only the second ("detach") button opens
                    // DetachDeviceActivity, and cancel does nothing.
                    AppHelper.showSafeAlertDialog(_this, "선택", "다른차량으로 연결하려면 기존 차량과의 연결을 먼저 해제하셔야 합니다. 진행하시겠습니까?", "취소", new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, "연결해제", new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(_this, DetachDeviceActivity.class));
                        }
                    });
                    break;
                case R.id.nav_item_change_vname:
                    AppHelper.showSafeAlertDialog(_this, "선택", "차량번호를 변경하려면 기존 차량과의 연결을 먼저 해제하고, 신규차량을 등록해야 합니다. 진행하시겠습니까 ? ", "취소", new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, "연결해제", new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(_this, DetachDeviceActivity.class));
                        }
                    });
                    break;
                case R.id.nav_item_myvehicle:
                    onClickMyVehicle();
                    break;
                case R.id.nav_item_detatch_device:
                    // Unlike the two items above, this item opens the detach screen directly, with
                    // no confirmation.
                    startActivity(new Intent(_this, DetachDeviceActivity.class));
                    break;

                default:
                    AppHelper.showSafeAlertDialog(_this, "Notice", "준비중입니다.");
                    break;
            }
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(Gravity.START, true);
        }
    };



    /**
     * Maps a backend mode string to a code, then to a label and blink state: "connecting" and
     * "connectable" blink, while "connected" and "none" stay steady. Any other string leaves stat
     * at -1, and the label is not changed.
     */
    void setConnText(String newStatus) {
        TextView txt_conn = (TextView) findViewById(R.id.txt_conn);

        int stat = -1;
        switch (newStatus) {
            case "connecting":
                stat = 0;
                break;
            case "connected":
                stat = 1;
                break;
            case "none":
                stat = 3;
                break;
            case "connectable":
                stat = 2;
                break;
        }
        switch (stat) {
            case 0:
                txt_conn.setText("연결중");
                makeTextViewBlink(txt_conn, true);
                break;
            case 1:
                txt_conn.setText("차량과 연결됨");
                makeTextViewBlink(txt_conn, false);
                break;
            case 2:
                txt_conn.setText("차량 연결대기중");
                makeTextViewBlink(txt_conn, true);
                break;
            case 3:
                txt_conn.setText("비접속 모드");
                makeTextViewBlink(txt_conn, false);
                break;
            default:
                break;
        }
    }

    /**
     * Blinking fades the text from transparent to opaque over 500 ms, after a 1 s start delay, and
     * reverses endlessly, so one fade-in and fade-out cycle takes 1 s.
     */
    private void makeTextViewBlink(TextView txt_conn, boolean blink) {
        if (blink) {

            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500); //You can manage the blinking time with this parameter
            anim.setStartOffset(1000);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            txt_conn.startAnimation(anim);
        } else {
            txt_conn.setAnimation(null);
        }
    }

    @Override
    public void onDestroy() { // 액티비티가 종료될 때부터
        // Matches the registration in onCreate and releases keep-screen-on in case the panel was
        // still open.
        EventBusProvider.getInstance().unregister(this);
        AppHelper.clearScreenON(_this);
        super.onDestroy(); // 소멸
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the helper to start the service on every resume, not only on the first.
        MainActivitySupportHelper.startService(this, null);

        Log.e(TAG, "on resume");
        if(_slidupPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                _slidupPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED){
            AppHelper.makeScreenON(_this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppHelper.clearScreenON(_this);
    }

    /**
     * Takes its data from _remoteUIHelper, and any exception from those requests or from the JSON
     * work lands in the single catch at the end, which shows an error dialog.
     */
    @Override
    public void onResumeWithBinding(Messenger msgener) {
        try {
            if (_firstLoad) {
                _firstLoad = false;

                // The order matters only in that _servcfg and _syncedVehicleCfg must be loaded
                // before the two lines after the reads use them.
                _syncedVehicleCfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "vehicle", null);
                _servcfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servcfg", null);
                _syncedAccountCfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "account", null);
                _syncedUserCfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "user", null);

                _vehicleuid = _servcfg.optInt("@vehicleuid");
                _extraType = _syncedVehicleCfg.optString("extratype");

                // For example, with no "vname" but a "name" of "Truck 7", the title is "Truck 7";
                // with neither, it is the username, and with no username either, it is the
                // placeholder.
                _vehicleRegName =
                        _syncedVehicleCfg.optString("vname",
                                _syncedVehicleCfg.optString("name",
                                        _syncedUserCfg.optString("username", "(이름없음)")));
            }

            // A driver-name change posted on the event bus is picked up here, on the next resume,
            // rather than when the event arrives.
            if (setDName == true) {
                setDName = false;
                _syncedUserCfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "user", null);

            }

            _textView_carnum.setText(_vehicleRegName);
            _textView_carinfo.setText(_syncedVehicleCfg.optString("vpname"));

            _txt_userGName.setText(_syncedAccountCfg.optString("name", "(이름없음)"));
            _txt_userName.setText(_syncedUserCfg.optString("username", "(이름없음)"));
            _txt_userEmail.setText(_syncedUserCfg.optString("email", "(이메일 정보없음)"));

            // The service status is read on every resume; a missing "backend_mode" becomes "none",
            // which shows the offline-mode label.
            JSONObject servStatus = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servstatus", null);
            setConnText(servStatus.optString("backend_mode", "none"));


            /* 마지막 TRIPDATA를 정보를 읽어온다. */
            JSONObject newTripData = SQLHelper.runSQLQuerySingle(_remoteUIHelper, "select td.*,datetime(td.startdate,'unixepoch','localtime') as stimestamp, vs.mileage,vs.jsondata from tripdata td join vehiclestatus vs on td.vehicleuid=vs.vehicleuid and td.tsid=vs.tsid where td.vehicleuid=?",
                    new String[]{Integer.toString(_vehicleuid)});
            // The trip query joins tripdata to vehiclestatus on vehicleuid and tsid and returns a
            // single row, or null when nothing matches.
            JSONObject newDriveData = null;
            // Without a trip row, both objects become empty; with one, the newest drivingdata row
            // for the same tsid is loaded (order by ts desc, limit 1), and an empty object stands
            // in if there is none.
            if (newTripData == null) {
                newTripData = new JSONObject();
                newDriveData = new JSONObject();
            } else {
                newDriveData = SQLHelper.runSQLQuerySingle(_remoteUIHelper,
                        "SELECT * FROM drivingdata WHERE vehicleuid=? and tsid=? order by ts desc limit 1",
                        new String[]{Integer.toString(_vehicleuid), newTripData.optString("tsid")});
                if (newDriveData == null) newDriveData = new JSONObject();
            }
            // Moves the vehiclestatus "jsondata" string from the trip row into the driving object;
            // updateUI_BottomSlidePanel reads it back as a string and parses it again for the
            // detail sections.
            newDriveData.put("jsondata", JSONHelper.silentCreateJSONObject(newTripData.optString("jsondata", "{}")));

            // Today's totals are recomputed on every resume, separately from the latest-trip
            // panel.
            JSONObject tododata = this.build_todayTripData(_remoteUIHelper, _vehicleuid);
            updateUI_TodayDataPanel(tododata);


            boolean tripRunning = false;
            // On Android M and later, a missing fine-location permission opens the request dialog
            // and skips the running-state, panel and button updates below for this resume.
            boolean locationPermitted = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(AppHelper.checkPermissionsAndOpenDialogActivity(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, _this, PERMISSION_CALLBACK_FROM_ALLOW_LOCATION) == false){
                    //권한이 없으면 이후 처리를 건너뛴다.
                    locationPermitted = false;
                }
            }

            if(locationPermitted) {
                if (servStatus.optString("backend_mode").equals("connected")) {
                    _vstatus_connected = true;
                } else {
                    _vstatus_connected = false;
                }
                // newTripData is never null at this point, because the branch above replaces null
                // with an empty object; running therefore means connected plus a "running" value
                // of "y".
                tripRunning =
                        _vstatus_connected && (newTripData != null) &&
                                newTripData.optString("running").equals("y");

                MainActivitySupportHelper.changeUI_BottomSlidePanel_byRunning(_this, tripRunning);
                updateUI_BottomSlidePanel(newTripData, newDriveData);
                // "bt-tag" gets the button only while connected, "manual-tag" always gets it, and
                // other types never get it from this method.
                if (_extraType.equals("bt-tag")) {
                    if (_vstatus_connected == true) {
                        _showTripStartStopButton();
                    }
                } else if (_extraType.equals("manual-tag")) {
                    _showTripStartStopButton();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.showSafeAlertDialog(_this, "Error", e.toString());
        }
    }


    @Subscribe
    public void getDriverName(String driverName) {
        setDName = true;
    }

    @Override
    public void onRemoteMessage(final int msgid, final int respmsgid, final Bundle data) {
        // Connection modes are handled on the UI thread because they touch views; trip broadcasts
        // go to a background task first, and any other id is ignored.
        switch (msgid) {
            case CZAppBroadcastIDs.MODE_CONNECTABLE:
            case CZAppBroadcastIDs.MODE_CONNECTING:
            case CZAppBroadcastIDs.MODE_CONNECTED:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (msgid) {
                            case CZAppBroadcastIDs.MODE_CONNECTED:
                                setConnText("connected");
                                // A connected state shows the start/stop button for either tag
                                // device type, matching the rule in onResumeWithBinding except
                                // that "bt-tag" needs no extra check here.
                                _vstatus_connected = true;
                                if (_extraType.equals("bt-tag") || _extraType.equals("manual-tag")) {
                                    _showTripStartStopButton();
                                }
                                break;
                            case CZAppBroadcastIDs.MODE_CONNECTABLE:
                                // Only "connectable" clears the flag; "connecting" changes the
                                // label but leaves the flag as it was.
                                _vstatus_connected = false;
                                setConnText("connectable");
                                break;
                            case CZAppBroadcastIDs.MODE_CONNECTING:
                                setConnText("connecting");
                                break;
                            default:
                                _vstatus_connected = false;
                                break;
                        }
                    }
                });
                break;
            case CZAppBroadcastIDs.TRIPDATA_START:
            case CZAppBroadcastIDs.TRIPDATA_END:
            case CZAppBroadcastIDs.TRIPDATA_UPDATED:
                // JSON parsing of the bundle runs off the UI thread; the message id travels inside
                // the runnable and is read back with getParam(). Missing keys parse as empty
                // objects, and a parse failure is printed and the event dropped.
                AsyncTask.execute(new ExRunnable2<Integer, Bundle>(Integer.valueOf(msgid), data) {
                    @Override
                    public void run() {
                        try {
                            final JSONObject tripdata = new JSONObject(data.getString("tripdata", "{}"));
                            final JSONObject drivingdata = new JSONObject(data.getString("drivingdata", "{}"));
                            onTripdataUpdated(getParam().intValue(), tripdata, drivingdata);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MainActivity.PERMISSION_CALLBACK_FROM_ALLOW_LOCATION:
                if (AppHelper.isAllPermisionResultGranted(grantResults) == true) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                _remoteUIHelper.requestJSONObjectServFun("confirm_location", 0, null, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
        }
    }

    @WorkerThread
    protected void onTripdataUpdated(int msgid, final JSONObject tripdata, final JSONObject drivingdata) {
        switch (msgid) {
            case CZAppBroadcastIDs.TRIPDATA_UPDATED:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MainActivity.this.updateUI_TodayDataPanel(MainActivity.this.build_todayTripData(_remoteUIHelper, _vehicleuid));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        updateUI_BottomSlidePanel(tripdata, drivingdata);
                    }
                });
                break;
            case CZAppBroadcastIDs.TRIPDATA_START:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            MainActivity.this.updateUI_TodayDataPanel(MainActivity.this.build_todayTripData(_remoteUIHelper, _vehicleuid));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A trip start forces the running layout; the panel then decides its own
                        // running label from the connection flag and "running".
                        MainActivitySupportHelper.changeUI_BottomSlidePanel_byRunning(_this, true);
                        updateUI_BottomSlidePanel(tripdata, drivingdata);
                    }
                });
                break;
            case CZAppBroadcastIDs.TRIPDATA_END:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            MainActivity.this.updateUI_TodayDataPanel(MainActivity.this.build_todayTripData(_remoteUIHelper, _vehicleuid));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A trip end forces the parked layout, whatever the connection flag says.
                        MainActivitySupportHelper.changeUI_BottomSlidePanel_byRunning(_this, false);
                        // 여기서 UI갱신
                        updateUI_BottomSlidePanel(tripdata, drivingdata);
                    }
                });
                break;
            default:

                break;
        }
    }

    /**
     * Each drawer item is a layout holding txt_nav_content or txt_nav_title and img_nav_content
     * children, looked up by parent id and child id; myvehicle, change_vname and detatch_device
     * get no icon here and keep whatever their layout defines.
     */
    private void initNavView() {
        //NAV content 항목 세팅하기


        ((TextView) ViewHelper.findViewByID(this,
                R.id.nav_title_mgmt, R.id.txt_nav_title)).setText(getString(R.string.nav_title_mgmt_driving));
        ((TextView) ViewHelper.findViewByID(this,
                R.id.nav_item_trip_day, R.id.txt_nav_content)).setText(getString(R.string.nav_mgmt_driving));


        ((TextView) ViewHelper.findViewByID(this,
                R.id.nav_item_myvehicle, R.id.txt_nav_content)).setText(getString(R.string.nav_mgmt_myvehicle));
        ((TextView) ViewHelper.findViewByID(this,
                R.id.nav_item_car_loc, R.id.txt_nav_content)).setText(getString(R.string.nav_mgmt_car_loc));


        ((TextView) ViewHelper.findViewByID(this,
                R.id.nav_title_setting, R.id.txt_nav_title)).setText(getString(R.string.nav_title_setting));

        ((TextView) ViewHelper.findViewByID(this,
                R.id.nav_item_set_vehicle, R.id.txt_nav_content)).setText(getString(R.string.nav_setting_vehicle));

        ((TextView) ViewHelper.findViewByID(this,
                R.id.nav_item_change_vname, R.id.txt_nav_content)).setText(getString(R.string.nav_change_vname));

        ((TextView) ViewHelper.findViewByID(this,
                R.id.nav_item_detatch_device, R.id.txt_nav_content)).setText(getString(R.string.nav_mgmt_detatch_device));
        ((TextView) ViewHelper.findViewByID(this,
                R.id.nav_item_set_group, R.id.txt_nav_content)).setText(getString(R.string.nav_setting_group));
        ((TextView) ViewHelper.findViewByID(this,
                R.id.nav_item_set_scanner, R.id.txt_nav_content)).setText(getString(R.string.nav_setting_scanner));

        ((TextView) ViewHelper.findViewByID(this,
                R.id.nav_title_driver, R.id.txt_nav_title)).setText(getString(R.string.nav_title_driver));
        ((TextView) ViewHelper.findViewByID(this,
                R.id.nav_item_set_driver, R.id.txt_nav_content)).setText(getString(R.string.nav_setting_driver));

        ((TextView) ViewHelper.findViewByID(this,
                R.id.nav_item_etc_logout, R.id.txt_nav_content)).setText(getString(R.string.nav_etc_logout));


        /// IMAGE 세팅
        ((ImageView) ViewHelper.findViewByID(this,
                R.id.nav_item_car_loc, R.id.img_nav_content)).setImageResource(R.drawable.ic_nav_parking);
        ((ImageView) ViewHelper.findViewByID(this,
                R.id.nav_item_trip_day, R.id.img_nav_content)).setImageResource(R.drawable.ic_nav_driving);
        ((ImageView) ViewHelper.findViewByID(this,
                R.id.nav_item_set_group, R.id.img_nav_content)).setImageResource(R.drawable.ic_nav_set_group);
        ((ImageView) ViewHelper.findViewByID(this,
                R.id.nav_item_set_vehicle, R.id.img_nav_content)).setImageResource(R.drawable.ic_nav_set_vehicle);
        ((ImageView) ViewHelper.findViewByID(this,
                R.id.nav_item_set_scanner, R.id.img_nav_content)).setImageResource(R.drawable.ic_nav_set_scanner);
        ((ImageView) ViewHelper.findViewByID(this,
                R.id.nav_item_set_driver, R.id.img_nav_content)).setImageResource(R.drawable.ic_nav_set_driver);
        ((ImageView) ViewHelper.findViewByID(this,
                R.id.nav_item_etc_logout, R.id.img_nav_content)).setImageResource(R.drawable.ic_nav_logout);

        ///아이템에 LISTENER 부착


        findViewById(R.id.nav_item_car_loc).setOnClickListener(onClickNavContent);
        // Every id given this listener needs a matching case in onClickNavContent, or tapping it
        // shows the "in preparation" notice.
        findViewById(R.id.nav_item_trip_day).setOnClickListener(onClickNavContent);
        findViewById(R.id.nav_item_myvehicle).setOnClickListener(onClickNavContent);
        findViewById(R.id.nav_item_set_group).setOnClickListener(onClickNavContent);
        findViewById(R.id.nav_item_detatch_device).setOnClickListener(onClickNavContent);

        findViewById(R.id.nav_item_set_vehicle).setOnClickListener(onClickNavContent);
        findViewById(R.id.nav_item_change_vname).setOnClickListener(onClickNavContent);
        findViewById(R.id.nav_item_set_scanner).setOnClickListener(onClickNavContent);
        findViewById(R.id.nav_item_set_driver).setOnClickListener(onClickNavContent);
        findViewById(R.id.nav_item_etc_logout).setOnClickListener(onClickNavContent);


        findViewById(R.id.img_nav_config).setOnClickListener(onClickNavContent);

        // app ver 정보
        try {
            // Shows the installed version name; if the package lookup fails, the label keeps its
            // layout text.
            PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);

            TextView txt = (TextView)this.findViewById(R.id.txt_appver);
            txt.setText(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    //////////******************** GMAP UI **********************************/
    SimpleDateFormat _simpleLocalDatetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * These formatters use the device's default time zone; _dateFormat's local date string is also
     * the bound for the today query.
     */
    SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat _todayTitleDateFormat = new SimpleDateFormat("MM월 dd일(EEE)");

    /**
     * Shared fallback for missing sections, so the optX lookups on it return their defaults; the
     * code only reads from it.
     */
    final private JSONObject emptyJSONObject = new JSONObject();

    /**
     * Sums consumption, distance and duration and counts trips for this vehicle whose startdate
     * lies between today's local midnight converted to UTC and one day later. For example, in a
     * UTC+9 zone, the local start 00:00 becomes 15:00 UTC on the day before. With no matching
     * rows, the aggregate still returns one row: cnt is 0 and the sums are null, which the optX
     * defaults in updateUI_TodayDataPanel turn into zeros.
     */
    JSONObject build_todayTripData(CZRemoteUIExtendHelper remoteHelper, int vehicleuid) throws RemoteException {
        Date d = new Date();
        String datestr = _dateFormat.format(d);
        return SQLHelper.runSQLQuerySingle(remoteHelper, "select sum(fco) as fco,sum(dist) as dist,sum(ts) as ts,count(*) as cnt from tripdata where vehicleuid=?" +
                        " and startdate between datetime(?,'utc') and datetime(?,'utc','+1 days') limit 1",
                new String[]{Integer.toString(vehicleuid), datestr, datestr});
    }

    public void updateUI_TodayDataPanel(JSONObject todayTripData) {
        Date d = new Date();


        String datestr = _dateFormat.format(d);
        // The title shows the month, day and weekday of the current device time, not of the
        // queried data.
        _textView_todayTitle.setText(_todayTitleDateFormat.format(d));

        // The raw "fco" is divided by 1e9 for display and "dist" is in meters, divided by 1000 for
        // kilometers.
        double currFCOMilli = todayTripData.optLong("fco", 0) / 1e9;
        double currDistanceKM = todayTripData.optDouble("dist", 0) / 1000.0f;
        double currEffi = 0;
        // Efficiency is kilometers per displayed fuel unit: dist / fco × 1e6 equals (dist/1000) /
        // (fco/1e9). For dist 12000 and fco 1.5e9, that is 12.0 km over 1.50, giving 8.00, and it
        // stays 0 when fco is 0.
        if (currFCOMilli != 0)
            currEffi = todayTripData.optDouble("dist") / (double) todayTripData.optLong("fco") * 1000000f;
        int cnt = todayTripData.optInt("cnt");
        int ts = (int) todayTripData.optDouble("ts");
        // Splits the seconds: for ts 3725, tsMin is 62, tsHour 1, tsMinRem 2 and tsSecRem 5.
        int tsMin = ts / 60;
        int tsMinRem = tsMin % 60;
        int tsHour = tsMin / 60;
        int tsSecRem = ts % 60;

        _textView_tripDistance.setText(String.format("%.1f", currDistanceKM));
        Spanned tsText;
        // Leading zero units are dropped: 45 s shows seconds only, 125 s shows minutes and
        // seconds, and 3725 s shows hours, minutes and seconds.
        if (tsMinRem == 0 && tsHour == 0) {
            tsText = Html.fromHtml(String.format("%2d초", tsSecRem));
        } else if (tsHour == 0) {
            tsText = Html.fromHtml(String.format("%2d분 %2d초", tsMinRem, tsSecRem));
        } else {
            tsText = Html.fromHtml(String.format("%d시간 %2d분 %2d초", tsHour, tsMinRem, tsSecRem));
        }
        _textView_tripTs.setText(tsText);
        // Average speed is km × 3600 / seconds; for 12.0 km over 3725 s that gives 11.60, and a
        // zero duration shows "0" rather than dividing.
        _textView_avrSpeed.setText(ts == 0 ? "0" : String.format("%.2f", (currDistanceKM * 3600f / (double) ts)));
        _textView_tripEffi.setText(String.format("%.2f", currEffi));
        _textView_tripCnt.setText(String.format("%d", cnt));
        _textView_tripFCO.setText(String.format("%.2f", currFCOMilli));
    }
//////////////////////////////


    //////////
    int _mapAccessTryCnt = 0;
    /**
     * The marker, its position and its options are created together for the first valid position
     * and cleared together when the position is lost; a null _currentVehiclePos is what triggers
     * creating a new marker.
     */
    private Marker _currentVehicleMarker = null;
    private LatLng _currentVehiclePos = null;
    private MarkerOptions _currentVehicleMarkerOptions= null;

    public void updateUI_BottomGoogleMap(final JSONObject drivingdata) {
        // The map arrives asynchronously from getMapAsync. This method retries every 300 ms for up
        // to 4 attempts. If the map is still null after that, the position is not shown.
        if (_gmap == null && _mapAccessTryCnt < 4) {

            // The Handler binds to the calling thread's looper, which is the UI thread for every
            // caller in this class. _mapAccessTryCnt is never reset, so once four retries are
            // spent, later calls with a null map go straight to the covered branch.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    _mapAccessTryCnt++;
                    updateUI_BottomGoogleMap(drivingdata);
                }
            }, 300);
            return;
        }
        // A missing "lati", or a negative one, is treated as "no position", as is a map that is
        // still not ready. In that case the map is hidden behind mapfrag_cover and any existing
        // marker is removed. This also rejects valid southern-hemisphere latitudes.
        if (_gmap != null && drivingdata.has("lati") && !(drivingdata.optDouble("lati",-1) < 0)) {
            findViewById(R.id.mapfrag_cover).setVisibility(View.INVISIBLE);
            // The first valid fix adds a marker with the parked-car icon; later fixes move that
            // same marker and keep its options in step.
            if(_currentVehiclePos == null){
                _currentVehiclePos = new LatLng(drivingdata.optDouble("lati"), drivingdata.optDouble("longi"));
                _currentVehicleMarker = _gmap.addMarker(
                        _currentVehicleMarkerOptions = new MarkerOptions().position(_currentVehiclePos).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_parking_pin_car)));
            }
            else{
                _currentVehiclePos = new LatLng(drivingdata.optDouble("lati"), drivingdata.optDouble("longi"));;
                _currentVehicleMarkerOptions.position(_currentVehiclePos);
                _currentVehicleMarker.setPosition(_currentVehiclePos);
            }


            // Each update recenters the camera on the vehicle at zoom 15.
            _gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(_currentVehiclePos, 15));
        } else {
            findViewById(R.id.mapfrag_cover).setVisibility(View.VISIBLE);
            // Clearing the position here makes the next valid fix add a fresh marker rather than
            // move the removed one.
            if(_currentVehicleMarker != null){
                _currentVehicleMarker.remove();
                _currentVehicleMarkerOptions =null;
                _currentVehiclePos =null;
            }
        }
    }


    @UiThread
    public void updateUI_BottomSlidePanel(final JSONObject tripdata, final JSONObject drivingdata) {
        JSONObject jsondata = JSONHelper.silentCreateJSONObject(drivingdata.optString("jsondata", "{}"));

        JSONObject vemsData = emptyJSONObject;
        JSONObject vems1Data = emptyJSONObject;
        JSONObject vems2Data = emptyJSONObject;

        JSONObject vtcmData = emptyJSONObject;
        JSONObject vdpfData = emptyJSONObject;
        JSONObject vtpmsData = emptyJSONObject;
        JSONObject voemData = emptyJSONObject;

        // Same running rule as in onResumeWithBinding: connected, a non-null trip, and "running"
        // equal to "y".
        boolean runningState = _vstatus_connected == true &&
                tripdata != null && tripdata.optString("running").equals("y");

        _textView_vstatus.setText(runningState ? "운행중" : "주차중");

        View slidUpPanel = this.findViewById(R.id.layout_main_bottom_slide);
        // Without the panel layout, nothing below runs; the running label above has already been
        // set.
        if (slidUpPanel == null) return; //SLIDE PANEL ID로 부터 얻어온다.
        String carnum = _syncedVehicleCfg.optString("vpname");
        // The device serial, not a vehicle number, is what fills the txt_vin field.
        String code = _syncedVehicleCfg.optString("devserial");
        ((TextView) slidUpPanel.findViewById(R.id.txt_vin)).setText(code);

        // "sts" counts seconds from MainActivitySupportHelper.TRIPBASE_DATETIME_MILLIS, and the
        // stop time adds the duration "ts". For sts 100 and ts 30.5, the start is base + 100000 ms
        // and the stop base + 130500 ms.
        long startDatetimeMill = MainActivitySupportHelper.TRIPBASE_DATETIME_MILLIS + tripdata.optLong("sts") * 1000;
        long stopDatetimeMill = startDatetimeMill + (long) (tripdata.optDouble("ts") * 1000.0);
        long currTimeMill = System.currentTimeMillis();
        String writedate = "";
        String titlestr = "";

        // Elapsed time since the trip stopped, in whole seconds, with floor-divided minutes, hours
        // and days for the title.
        long timedval = (currTimeMill - stopDatetimeMill) / 1000;
        long easyminuteAlign = timedval / 60;
        long easyHourAlign = easyminuteAlign / 60;
        long easyDayAlign = easyHourAlign / 24;

        // Without "sts" there is no trip, so placeholder title and date texts are shown; the start
        // and stop fields below still format the base time.
        if (tripdata.has("sts") == false) {//아에 운행정보는 없다.
            titlestr = "- 일전 운행종료";
            writedate = String.format("운행내역이 없습니다.");
            ((TextView) slidUpPanel.findViewById(R.id.txt_slidetitle)).setText(titlestr);
            ((TextView) slidUpPanel.findViewById(R.id.writedate)).setText(writedate);

        } else {//운행정보가 있다면
            // Picks the largest unit that fits: 7 s shows the "just now" text, and 7300 s gives
            // 121 minutes, then 2 hours, so the hours-ago text with 2.
            if (timedval < 10) {
                titlestr = String.format("조금전 운행종료");
            } else if (timedval < 60) {
                titlestr = String.format("%d초전 운행종료", timedval);
            } else if (easyminuteAlign < 60) {
                titlestr = String.format("%d분전 운행종료", easyminuteAlign);
            } else if (easyHourAlign < 24) {
                titlestr = String.format("%d시간전 운행종료", easyHourAlign);
            } else {
                titlestr = String.format("%d 일전 운행종료", easyDayAlign);
            }

            ((TextView) slidUpPanel.findViewById(R.id.txt_slidetitle)).setText(titlestr);

            // Parked shows the stop time with a "parked" suffix; running shows the same stop time
            // alone.
            if (!runningState) {
                //주차중의 텍스트
                ((TextView) slidUpPanel.findViewById(R.id.writedate)).setText(String.format("%s 주차", _simpleLocalDatetimeFormat.format(stopDatetimeMill)));
            } else {
                //운행중의 텍스트
                ((TextView) slidUpPanel.findViewById(R.id.writedate)).setText(String.format("%s", _simpleLocalDatetimeFormat.format(stopDatetimeMill)));
            }
        }




        // Map position comes from drivingdata's "lati" and "longi"; the method retries itself
        // while the map is still loading.
        updateUI_BottomGoogleMap(drivingdata);

        ((TextView) slidUpPanel.findViewById(R.id.txt_tripstart_datetime)).setText(String.format("%s", _simpleLocalDatetimeFormat.format(startDatetimeMill)));
        ((TextView) slidUpPanel.findViewById(R.id.txt_tripstop_datetime)).setText(String.format("%s", _simpleLocalDatetimeFormat.format(stopDatetimeMill)));


        // Same unit rules as the today panel; the speed field is divided by 1000, so a "speed" of
        // 54000 shows as 54.
        double currFCOMilli = tripdata.optLong("fco", 0) / 1e9;
        double currDistanceM = tripdata.optDouble("dist", 0);
        double currDistanceKM = tripdata.optDouble("dist", 0) / 1000.0f;
        double currEffi = 0;

        if (currFCOMilli != 0)
            currEffi = currDistanceM / (double) tripdata.optLong("fco", 0) * 1000000f;
        double speedKMH = drivingdata.optInt("speed", 0) / 1000f;

        // Same seconds split and display rule as updateUI_TodayDataPanel, applied to this trip's
        // duration.
        int tripts = (int) tripdata.optDouble("ts");

        int tsMin = tripts / 60;
        int tsMinRem = tsMin % 60;
        int tsHour = tsMin / 60;
        int tsSecRem = tripts % 60;
        Spanned tsText;
        if (tsMinRem == 0 && tsHour == 0) {
            tsText = Html.fromHtml(String.format("%2d초", tsSecRem));
        } else if (tsHour == 0) {
            tsText = Html.fromHtml(String.format("%2d분 %2d초", tsMinRem, tsSecRem));
        } else {
            tsText = Html.fromHtml(String.format("%d시간 %2d분 %2d초", tsHour, tsMinRem, tsSecRem));
        }

        ((TextView) slidUpPanel.findViewById(R.id.textview_driving_time)).setText(tsText);
        ((TextView) slidUpPanel.findViewById(R.id.textview_driving_distance)).setText(String.format("%.1f", currDistanceKM));
        ((TextView) slidUpPanel.findViewById(R.id.textview_driving_fueleffi)).setText(String.format("%.2f", currEffi));
        ((TextView) slidUpPanel.findViewById(R.id.textview_average_speed)).setText(tripts == 0 ? "0" : String.format("%.2f", currDistanceM * 3600.0 / 1000. / (double) tripts));

        ((TextView) slidUpPanel.findViewById(R.id.textview_driving_totalfco)).setText(String.format("%.2f", currFCOMilli));

        // Picks each section (vems0, vems1, vems2, vtcm0, vdpf0, vtpms0, voem) out of the vehicle
        // JSON, and a missing key falls back to the shared empty object.
        if (jsondata != null) {
            //vehiclstatus JSON정보를 읽어서 확장정보로 표시한다.
            if (jsondata.has("vems0")) {
                vemsData = jsondata.optJSONObject("vems0");
            } else vemsData = emptyJSONObject;

            if (jsondata.has("vems1")) {
                vems1Data = jsondata.optJSONObject("vems1");
            } else vems1Data = emptyJSONObject;

            if (jsondata.has("vems2")) {
                vems2Data = jsondata.optJSONObject("vems2");
            } else vems2Data = emptyJSONObject;

            if (jsondata.has("vtcm0")) {
                vtcmData = jsondata.optJSONObject("vtcm0");
            } else vtcmData = emptyJSONObject;

            if (jsondata.has("vdpf0")) {
                vdpfData = jsondata.optJSONObject("vdpf0");
            } else vdpfData = emptyJSONObject;

            if (jsondata.has("vtpms0")) {
                vtpmsData = jsondata.optJSONObject("vtpms0");
            } else vtpmsData = emptyJSONObject;

            if (jsondata.has("voem")) {
                voemData = jsondata.optJSONObject("voem");
            } else voemData = emptyJSONObject;

        } else {
            vemsData = vems1Data = vems2Data = vtcmData = vdpfData = vtpmsData = voemData = emptyJSONObject;
        }


        //Progress bar update
        ProgressBar progSpeed = (ProgressBar) slidUpPanel.findViewById(R.id.prog_speed);
        ProgressBar progRpm = (ProgressBar) slidUpPanel.findViewById(R.id.prog_rpm);
        // The speed gauge gets the km/h value truncated to an int; the RPM gauge gets vems0's
        // "rpm" as is, and 0 when missing.
        int sp = (int) speedKMH;
        int rpmval = vemsData.optInt("rpm");
        progSpeed.setProgress(sp);
        progRpm.setProgress(rpmval);

        ((TextView) slidUpPanel.findViewById(R.id.txt_speed)).setText(String.format("%d", sp));
        ((TextView) slidUpPanel.findViewById(R.id.txt_rpm)).setText(String.format("%d", rpmval));

        // While running, each update replays a one-second linear sweep of "arcProgress" from 100
        // to 0 on both gauges. An animator kept in the view's tag is reused when present, and one
        // still running is cancelled so the sweep restarts.
        if (runningState) {
            ObjectAnimator prevAnimatorSp = (ObjectAnimator) progSpeed.getTag();
            ObjectAnimator prevAnimatorRpm = (ObjectAnimator) progRpm.getTag();
            if (prevAnimatorSp == null) {
                prevAnimatorSp = ObjectAnimator.ofInt(progSpeed, "arcProgress", 100, 0); // see this max value coming back here, we animate towards that value
                prevAnimatorSp.setDuration(1000);
                prevAnimatorSp.setInterpolator(new LinearInterpolator());
            }
            if (prevAnimatorRpm == null) {
                prevAnimatorRpm = ObjectAnimator.ofInt(progRpm, "arcProgress", 100, 0); // see this max value coming back here, we animate towards that value
                prevAnimatorRpm.setDuration(1000);
                prevAnimatorRpm.setInterpolator(new LinearInterpolator());
            }
            if (prevAnimatorSp.isRunning()) {
                prevAnimatorSp.cancel();
            }
            if (prevAnimatorRpm.isRunning()) {
                prevAnimatorRpm.cancel();
            }
            prevAnimatorSp.start();
            prevAnimatorRpm.start();
        }


        // When the vehicle JSON could not be parsed, the detail sections keep the values from the
        // previous update.
        if (jsondata == null) {
            Log.e(TAG, "translatedData is null");
            return;
        }

        View engineUICell = this.findViewById(R.id.layout_main_slidepanel_engine);

        // Instantaneous fuel rate per hour from a per-100 ms fuel figure: 10 × 3600 / 1e9 for both
        // vems0 and vems1, so the same figure shows the same rate.
        String currIFCOLPH = String.format("%.1f", vemsData.optDouble("fco100ms", 0) * 10
                * 60 * 60 / 1e9);

        String currIFCOLPH2 = String.format("%.1f", vems1Data.optDouble("fco100ms",0.0) * 10
                * 60 * 60 / 1e9);

        // Each reading shows 0.0 when its key is missing, because every lookup passes a default of
        // 0.
        String coolTEMP = String.format("%.1f", vems1Data.optDouble("coolant", 0));
        String intAirTEMP = String.format("%.1f", vems1Data.optDouble("int_atmp", 0));
        String atmPS = String.format("%.1f", vems1Data.optDouble("at_ps", 0));
        String fuelTankCur = String.format("%.1f", vems2Data.optDouble("ftnk_cur", 0));
        Double outTemp = 0.0;
        // Takes the first non-negative entry of the exhaust temperature array, in slot order 0, 1,
        // 2, 3, with missing slots read as -1. For example, [-1, 420.5] shows 420.5, all-negative
        // shows -1.0, and no array at all shows 0.0.
        if (vems1Data.has("exhaust_air_temp")) {

            JSONArray exhaustTemps = null;
            try {
                exhaustTemps = vems1Data.getJSONArray("exhaust_air_temp");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Double exhaust1 = exhaustTemps.optDouble(0,-1);
            Double exhaust2 = exhaustTemps.optDouble(1,-1);
            Double exhaust3 = exhaustTemps.optDouble(2,-1);
            Double exhaust4 = exhaustTemps.optDouble(3,-1);

            if(exhaust1 < 0) exhaust1 = exhaust2;
            if(exhaust3 < 0) exhaust3 = exhaust4;
            if(exhaust1 < 0) exhaust1 = exhaust3;

            outTemp =  exhaust1;
        }
        String outAirTEMP = String.format("%.1f", outTemp);

        ((TextView) ViewHelper.findViewByID(engineUICell, R.id.layout_ifco, R.id.txt_value)).setText(currIFCOLPH);


        ((TextView) ViewHelper.findViewByID(engineUICell, R.id.layout_ifco2, R.id.txt_value)).setText(currIFCOLPH2);
        ((TextView) ViewHelper.findViewByID(engineUICell, R.id.layout_cool, R.id.txt_value)).setText(coolTEMP);
        ((TextView) ViewHelper.findViewByID(engineUICell, R.id.layout_atmps, R.id.txt_value)).setText(atmPS);
        ((TextView) ViewHelper.findViewByID(engineUICell, R.id.layout_intmp, R.id.txt_value)).setText(intAirTEMP);
        ((TextView) ViewHelper.findViewByID(engineUICell, R.id.layout_fuelcur, R.id.txt_value)).setText(fuelTankCur);


        ((TextView) ViewHelper.findViewByID(engineUICell, R.id.layout_outtmp, R.id.txt_value)).setText(outAirTEMP);

        View tcuUI = this.findViewById(R.id.layout_main_slidepanel_tcu);
        // Transmission temperature and gear position are ints padded to width 2, and 0 when the
        // section or key is missing.
        String itmp_atf = String.format("%2d", vtcmData.optInt("temp_at"));
        String gear_pos = String.format("%2d", vtcmData.optInt("gear_pos"));
        ((TextView) ViewHelper.findViewByID(tcuUI, R.id.layout_gearpos, R.id.txt_value)).setText(gear_pos);
        ((TextView) ViewHelper.findViewByID(tcuUI, R.id.layout_missionoil, R.id.txt_value)).setText(itmp_atf);

        View dpfView = this.findViewById(R.id.layout_main_slidepanel_dpf);
        // The DPF section is shown only when voem's "spt_dpf" is nonzero. Its optDouble lookups
        // have no default, so a missing key formats as "NaN".
        if (voemData.optInt("spt_dpf", 0) == 0) {
            dpfView.setVisibility(View.GONE);
        } else {
            dpfView.setVisibility(View.VISIBLE);

            String dpf_temp = String.format("%.1f", vdpfData.optDouble("exhast_tmp"));
            ((TextView) ViewHelper.findViewByID(dpfView, R.id.layout_dpf_temp, R.id.textview_value)).setText(dpf_temp);

            String dpfAmountText;
            String dpfUnitText;
            // Grams are used only when "amnt_g" exists and "percent" is zero or below (a missing
            // percent reads as 0); otherwise the percent is shown. Both cases write to the same
            // layout_dpf_g value and unit views.
            if (vdpfData.has("amnt_g") && vdpfData.optInt("percent") <= 0) {
                dpfAmountText = String.format("%.1f", vdpfData.optDouble("amnt_g"));
                dpfUnitText = getString(R.string.unit_g);
                ((TextView) ViewHelper.findViewByID(dpfView, R.id.layout_dpf_g, R.id.textview_value)).setText(dpfAmountText);
                ((TextView) ViewHelper.findViewByID(dpfView, R.id.layout_dpf_g, R.id.textview_unit)).setText(dpfUnitText);
            } else {
                dpfAmountText = String.format("%.1f", vdpfData.optDouble("percent"));
                dpfUnitText = getString(R.string.unit_percent);

                ((TextView) ViewHelper.findViewByID(dpfView, R.id.layout_dpf_g, R.id.textview_value)).setText(dpfAmountText);
                ((TextView) ViewHelper.findViewByID(dpfView, R.id.layout_dpf_g, R.id.textview_unit)).setText(dpfUnitText);
            }
            // The distance is divided by 1000 before display, the same scaling this class applies
            // to other meter values.
            String dpf_dst = String.format("%.1f", vdpfData.optDouble("drv_dst") / 1000);
            ((TextView) ViewHelper.findViewByID(dpfView, R.id.layout_dpf_dst, R.id.txt_value)).setText(dpf_dst);

            // A fluid level in percent wins over an amount in liters; with neither key, the fluid
            // row keeps its previous text.
            if (vdpfData.has("fluid_level")) {
                ((TextView) ViewHelper.findViewByID(dpfView, R.id.layout_dpf_fluid, R.id.txt_value)).setText(String.format("%.1f", vdpfData.optDouble("fluid_level")));
                ((TextView) ViewHelper.findViewByID(dpfView, R.id.layout_dpf_fluid, R.id.txt_unit)).setText(getString(R.string.unit_percent));
            } else if (vdpfData.has("fluid_amnt_l")) {
                ((TextView) ViewHelper.findViewByID(dpfView, R.id.layout_dpf_fluid, R.id.txt_value)).setText(String.format("%.1f", vdpfData.optDouble("fluid_amnt_l")));
                ((TextView) ViewHelper.findViewByID(dpfView, R.id.layout_dpf_fluid, R.id.txt_unit)).setText(getString(R.string.liter));
            }
        }
        View electroView = this.findViewById(R.id.layout_main_slidepanel_battery);

        TextView b_length = (TextView) electroView.findViewById(R.id.textview_battery_length);
        // Battery size is an int padded to width 2; voltage and current have no default, so
        // missing keys show "NaN".
        String b_len = String.format("%2d", vems2Data.optInt("bsize"));
        b_length.setText(b_len);

        TextView b_v = (TextView) electroView.findViewById(R.id.txt_battery_v);
        String b_voltage = String.format("%.1f", vems2Data.optDouble("bvol"));
        b_v.setText(b_voltage);

        TextView b_a = (TextView) electroView.findViewById(R.id.txt_battery_a);
        String b_ampere = String.format("%.1f", vems2Data.optDouble("bcurt"));
        b_a.setText(b_ampere);


        // The battery temperature is shown only when "spt_btmp" is exactly 1. Otherwise its row is
        // set to GONE, and nothing here makes it visible again.
        if (voemData.optInt("spt_btmp", 0) == 1) {
            String b_temp = String.format("%.1f", vems2Data.optDouble("btmp"));
            ((TextView) electroView.findViewById(R.id.txt_battery_c)).setText(b_temp);
        } else {
            LinearLayout linear_btemp = (LinearLayout) electroView.findViewById(R.id.linear_btemp);
            linear_btemp.setVisibility(View.GONE);
        }


        View tpmsView = this.findViewById(R.id.layout_main_slidepanel_tpms);
        // The TPMS section is shown only when voem's "spt_tpms" is nonzero. It then fills pressure
        // and temperature for front-left, front-right, rear-left and rear-right, looking the views
        // up with AppHelper rather than ViewHelper.
        if(voemData.optInt("spt_tpms",0) == 0){

            tpmsView.setVisibility(View.GONE);
        }
        else {
            tpmsView.setVisibility(View.VISIBLE);

            TextView tpms_fl_pres = (TextView) AppHelper.findViewByID(tpmsView, R.id.layout_fl, R.id.textview_pressure_value);
            String fl_pres = String.format("%.1f", vtpmsData.optDouble("fl_ps"));
            tpms_fl_pres.setText(fl_pres);
            TextView tpms_fr_pres = (TextView) AppHelper.findViewByID(tpmsView, R.id.layout_fr, R.id.textview_pressure_value);
            String fr_pres = String.format("%.1f", vtpmsData.optDouble("fr_ps"));
            tpms_fr_pres.setText(fr_pres);
            TextView tpms_rl_pres = (TextView) AppHelper.findViewByID(tpmsView, R.id.layout_rl, R.id.textview_pressure_value);
            String rl_pres = String.format("%.1f", vtpmsData.optDouble("rl_ps"));
            tpms_rl_pres.setText(rl_pres);
            TextView tpms_rr_pres = (TextView) AppHelper.findViewByID(tpmsView, R.id.layout_rr, R.id.textview_pressure_value);
            String rr_pres = String.format("%.1f", vtpmsData.optDouble("rr_ps"));
            tpms_rr_pres.setText(rr_pres);

            TextView tpms_fl_tmp = (TextView) AppHelper.findViewByID(tpmsView, R.id.layout_fl, R.id.textview_temperature_value);
            String fl_tmp = String.format("%.1f", vtpmsData.optDouble("fl_tmp"));
            tpms_fl_tmp.setText(fl_tmp);
            TextView tpms_fr_tmp = (TextView) AppHelper.findViewByID(tpmsView, R.id.layout_fr, R.id.textview_temperature_value);
            String fr_tmp = String.format("%.1f", vtpmsData.optDouble("fr_tmp"));
            tpms_fr_tmp.setText(fr_tmp);
            TextView tpms_rl_tmp = (TextView) AppHelper.findViewByID(tpmsView, R.id.layout_rl, R.id.textview_temperature_value);
            String rl_tmp = String.format("%.1f", vtpmsData.optDouble("rl_tmp"));
            tpms_rl_tmp.setText(rl_tmp);
            TextView tpms_rr_tmp = (TextView) AppHelper.findViewByID(tpmsView, R.id.layout_rr, R.id.textview_temperature_value);
            String rr_tmp = String.format("%.1f", vtpmsData.optDouble("rr_tmp"));
            tpms_rr_tmp.setText(rr_tmp);
        }
    }

}
