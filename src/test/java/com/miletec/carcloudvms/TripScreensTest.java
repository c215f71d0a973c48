/*
 * Opens the screens for trips, vehicle location, the vehicle page, settings, detaching and OBD
 * data, as they are reached from MainActivity after the driver logs in. Tests use DrivingTest's
 * helpers to give the driver a vehicle of a chosen type, to drive it in steps of STEP from
 * LAT/LNG, and to read map markers. AppHost.locate sets the phone's position between steps. Some
 * tests delay the map with MapFragment.readyAfterMs so that screen data comes first, and tearDown
 * resets it before stopping AppHost. The helpers call a WebView's JSApp bridge by reflection, feed
 * the WebViewClient built requests and errors, unpack WebViewActivity params, and read GoogleMap's
 * private polylines list.
 */
package com.miletec.carcloudvms;

import static com.miletec.carcloudvms.DrivingTest.LAT;
import static com.miletec.carcloudvms.DrivingTest.LNG;
import static com.miletec.carcloudvms.DrivingTest.STEP;
import static com.miletec.carcloudvms.DrivingTest.drive;
import static com.miletec.carcloudvms.DrivingTest.giveVehicle;
import static com.miletec.carcloudvms.DrivingTest.markers;
import static com.miletec.carcloudvms.DrivingTest.openFrom;
import static com.miletec.carcloudvms.DrivingTest.rows;
import static com.miletec.carcloudvms.DrivingTest.serverTrip;
import static com.miletec.carcloudvms.DrivingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.miletec.app.utils.ViewHelper;
import com.miletec.carcloudvms.servtask.MainServ;
import com.miletec.carcloudvms.ui.GoogleMapDialogActivity;
import com.miletec.carcloudvms.ui.OBDDataActivity2;
import com.miletec.carcloudvms.ui.OBDVinActivity;
import com.miletec.carcloudvms.ui.VehicleLocationActivity;
import com.miletec.carcloudvms.ui.WebViewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** The screens that show the driver's trips and vehicle, and the settings (issue 8), opened as the driver would. */
@RunWith(RobolectricTestRunner.class)
public class TripScreensTest {
    /**
     * Every test logs in with these credentials after giveVehicle has prepared the vehicle.
     */
    static final String USER = "driver@example.com", PASSWD = "pass1234";

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        // readyAfterMs is static, so it is reset here even when a test fails while the map delay
        // is set, to keep that delay out of the next test.
        MapFragment.readyAfterMs = 0;
        AppHost.stop();
    }

    @Test
    public void dayTripsAreListedAndShownOnTheMap() throws Exception {
        giveVehicle("manual-tag", "none");
        AppHost.locate(LAT, LNG);
        MainActivity main = (MainActivity) AppHost.logIn(USER, PASSWD);
        AppHost.run(1000);
        // Two drives of 2 and 3 steps leave two trips dated today.
        drive(main, 2);
        drive(main, 3);

        DayTripDataActivity days = (DayTripDataActivity) AppHost.open(openFrom(main, R.id.btn_daytripdata));
        AppHost.run(500);
        // The date header uses the default locale's weekday name and shows today, because the
        // screen opens on today.
        assertEquals(new SimpleDateFormat("MM월 dd일(EEE)").format(new java.util.Date()), text(days, R.id.txt_date));
        ListView list = days.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // Position 0 is the newest trip.
        list.performItemClick(null, 0, 0); // the newest trip, 주행(2)
        // With a 300 ms map delay, the trip's path is ready before the map, so the markers must
        // still be placed once the map arrives.
        MapFragment.readyAfterMs = 300; // the map comes after the trip's path is worked out, as it can on a phone
        GoogleMapDialogActivity one = (GoogleMapDialogActivity) AppHost.open(AppHost.nextStarted(2000));
        AppHost.run(1000);
        MapFragment.readyAfterMs = 0;
        List<Marker> pins = markers(one);
        assertEquals("주행(2) 출발", pins.get(0).getTitle());
        assertEquals("주행(2) 도착", pins.get(1).getTitle());
        // The arrival pin's latitude is three steps north of LAT.
        assertEquals(LAT + 3 * STEP, pins.get(1).getPosition().latitude, 1e-9);
        assertEquals(1, polylines(one).size());

        days.findViewById(R.id.btn_all).performClick();
        GoogleMapDialogActivity all = (GoogleMapDialogActivity) AppHost.open(AppHost.nextStarted(2000));
        AppHost.run(1000);
        // The all-trips map draws a start and an end pin plus one polyline for each of the two
        // trips.
        assertEquals(4, markers(all).size());
        assertEquals(2, polylines(all).size());

        days.findViewById(R.id.btn_prev).performClick();
        AppHost.run(500);
        // btn_prev moves to yesterday, which has no trips.
        assertEquals(0, list.getAdapter().getCount());

        // a trip recorded without a fix (-1), alone or in the list: the map opens, and nothing fails
        List<Throwable> failures = RegistrationJobsTest.crashes();
        String nofix = "[{\"lati\":-1.0,\"longi\":-1.0}]";
        // A path of only -1 coordinates is opened both as a single trip (number 1) and inside a
        // trip list (number -1).
        AppHost.open(new Intent(main, GoogleMapDialogActivity.class).putExtra("number", 1).putExtra("path", nofix));
        AppHost.open(new Intent(main, GoogleMapDialogActivity.class).putExtra("number", -1)
                .putExtra("drivinglist", "[{\"haspath\":true,\"path\":" + nofix + "}]"));
        AppHost.run(500);
        // The default handler is cleared before asserting, so later tests are not left collecting
        // into this list.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(new ArrayList<Throwable>(), failures);
    }

    @Test
    public void vehicleLocationShowsTheParkedCarAndThePhone() throws Exception {
        giveVehicle("manual-tag", "none");
        AppHost.locate(LAT, LNG);
        MainActivity main = (MainActivity) AppHost.logIn(USER, PASSWD);
        AppHost.run(1000);
        drive(main, 3);
        // The drive ends here, so the parking start shown must fall close to this time.
        long parked = System.currentTimeMillis();

        main.findViewById(R.id.nav_item_car_loc).performClick();
        // The car's data is made to arrive before the map, so the car pin has to be added once the
        // map is ready.
        MapFragment.readyAfterMs = 300; // the car's data comes before the map, as it can on a phone
        VehicleLocationActivity loc = (VehicleLocationActivity) AppHost.open(AppHost.nextStarted(2000));
        AppHost.run(1000);
        MapFragment.readyAfterMs = 0;
        Marker car = markers(loc).get(0);
        assertEquals(LAT + 3 * STEP, car.getPosition().latitude, 1e-9);
        // The address line shows the car's position to five decimals.
        assertEquals(String.format("위도 %.5f 경도 %.5f", LAT + 3 * STEP, LNG), text(loc, R.id.textview_address));
        assertEquals("차량이 주차중 입니다", text(loc, R.id.txt_vstatus));
        assertEquals("주차 시작", text(loc, R.id.textview_time_title));
        long shown = new SimpleDateFormat("yyyy년 MM월 dd일 HH시 mm분").parse(text(loc, R.id.textview_time)).getTime();
        // The shown time is cut to the minute, so it can trail the real time by up to 59 s; a
        // two-minute window covers that.
        assertTrue(shown > parked - 120000 && shown <= parked);
        assertEquals("0분", text(loc, R.id.textview_parkingtime));

        // Moving the phone off the car's spot makes the two positions distinguishable.
        AppHost.locate(LAT - STEP, LNG + STEP); // the driver walked away from the car
        loc.findViewById(R.id.imagebutton_my).performClick();
        AppHost.run(500);
        Marker me = markers(loc).get(0);
        // The my-position button replaces the car pin, leaving only the phone's pin.
        assertEquals(1, markers(loc).size());
        assertEquals(LAT - STEP, me.getPosition().latitude, 1e-9);
        assertEquals("내 위치", text(loc, R.id.textview));
        assertEquals(String.format("위도 %.5f 경도 %.5f", LAT - STEP, LNG + STEP), text(loc, R.id.textview_address));
    }

    @Test
    public void myVehiclePageAndItsBridge() throws Exception {
        giveVehicle("manual-tag", "none");
        AppHost.locate(LAT, LNG);
        MainActivity main = (MainActivity) AppHost.logIn(USER, PASSWD);
        AppHost.run(1000);
        drive(main, 3);
        // The phone is moved south of the parked car, so the two location bridge calls must give
        // different coordinates.
        AppHost.locate(LAT - STEP, LNG);

        Intent home = openFrom(main, R.id.btn_myvehicle);
        MyVehicleActivity page = (MyVehicleActivity) AppHost.open(home);
        AppHost.run(500);
        WebView web = page.findViewById(R.id.webview);
        // The page loads exactly the webHomeURI handed over by MainActivity.
        assertEquals(home.getStringExtra("webHomeURI"), shadowOf(web).getLastLoadedUrl());
        View errPanel = page.findViewById(R.id.linear_errmsg);
        // A failed request that is not for the main frame must leave the error panel hidden; only
        // a failure of the page itself shows it.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(false), hostLookupError()); // an image of the page fails
        assertEquals(View.GONE, errPanel.getVisibility());
        shadowOf(web).getWebViewClient().onReceivedError(web, request(true), hostLookupError()); // the page itself fails
        assertEquals(View.VISIBLE, errPanel.getVisibility());

        // open_extweb hands the URL to the system as an ACTION_VIEW intent.
        call(page, "open_extweb", "{\"url\":\"https://www.example.com/notice\"}");
        Intent ext = AppHost.nextStarted(1000);
        assertEquals(Intent.ACTION_VIEW, ext.getAction());
        assertEquals(Uri.parse("https://www.example.com/notice"), ext.getData());

        call(page, "open_web", "{\"url\":\"https://vss.vms.example/d/info.jsp?a=1\",\"title\":\"정보\"}");
        assertEquals("https://vss.vms.example/d/info.jsp?a=1", webParams(AppHost.nextStarted(1000)).getString("url"));

        call(page, "open_web_withlocaiton", "{\"url\":\"https://vss.vms.example/d/near.jsp?a=1\"}");
        Intent near = AppHost.nextStarted(1000);
        // open_web_withlocaiton appends the parked car's lati and longi after the URL's existing
        // query.
        assertEquals("https://vss.vms.example/d/near.jsp?a=1&lati=" + (LAT + 3 * STEP) + "&longi=" + LNG, webParams(near).getString("url"));
        // Returning from the started screen reloads the home page, which hides the error panel
        // again.
        shadowOf(page).receiveResult(near, Activity.RESULT_CANCELED, null); // back on the page: it loads the home page again
        assertEquals(View.GONE, errPanel.getVisibility());

        call(page, "open_web_with_mylocaiton", "{\"url\":\"https://vss.vms.example/d/near.jsp?a=1\"}");
        // open_web_with_mylocaiton appends the phone's position, not the car's.
        assertEquals("https://vss.vms.example/d/near.jsp?a=1&lati=" + (LAT - STEP) + "&longi=" + LNG,
                webParams(AppHost.nextStarted(1000)).getString("url"));

        call(page, "alert", "{\"message\":\"점검 예정입니다\"}");
        assertEquals("점검 예정입니다", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // After the WebView moves to a page on another host, bridge calls start nothing.
        web.loadUrl("https://www.example.com/other"); // a page of another host may not drive the app
        call(page, "open_web", "{\"url\":\"https://www.example.com/x\",\"title\":\"x\"}");
        assertNull(AppHost.nextStarted(500));
    }

    @Test
    public void settingsReachTheServiceAndSoundTheConnection() throws Exception {
        giveVehicle("manual-tag", "none");
        AppHost.locate(LAT, LNG);
        MainActivity main = (MainActivity) AppHost.logIn(USER, PASSWD);
        AppHost.run(1000);
        ConfigActivity config = (ConfigActivity) AppHost.open(openFrom(main, R.id.img_nav_config));
        AppHost.run(500);
        // Each setting row holds its own ToggleButton under R.id.togglebtn, so each is found
        // through the row's id.
        ToggleButton sound = (ToggleButton) ViewHelper.findViewByID(config, R.id.togglebtn_sound_on_connect, R.id.togglebtn);
        ToggleButton strong = (ToggleButton) ViewHelper.findViewByID(config, R.id.togglebtn_strong_connect, R.id.togglebtn);
        assertFalse(sound.isChecked());
        sound.performClick();
        strong.performClick();
        AppHost.run(300);
        // After the clicks and a 300 ms run, both switches are stored in the service's config.
        JSONObject servcfg = AppHost.service._serviceContext.getServiceConfigProp();
        assertTrue(servcfg.getBoolean("sound_on_connect"));
        assertTrue(servcfg.getBoolean("strongconnect"));
        config.finish();

        List<ShadowMediaPlayer> played = new ArrayList<>();
        // Each MediaPlayer created from now on is recorded, so the first two sounds of the drive
        // can be checked in order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        drive(main, 1);
        String res = "android.resource://" + AppHost.app().getPackageName() + "/";
        // With sound_on_connect on, the first sound is ding2_40 on connecting and the second is
        // ding when the vehicle can be connected again.
        assertEquals(DataSource.toDataSource(res + R.raw.ding2_40), played.get(0).getDataSource()); // connected
        assertEquals(DataSource.toDataSource(res + R.raw.ding), played.get(1).getDataSource()); // connectable again
    }

    @Test
    public void strongConnectGoesStraightToTheVehiclesDevice() throws Exception {
        giveVehicle("bt-obd", "00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppHost.locate(LAT, LNG);
        MainActivity main = (MainActivity) AppHost.logIn(USER, PASSWD);
        AppHost.run(1000);
        JSONObject status = AppHost.service._serviceContext.getServiceStatusProp();
        // No btdetect entry yet: the service is still scanning rather than going to the known
        // address.
        assertFalse(status.has("btdetect")); // scanning for the device

        ConfigActivity config = (ConfigActivity) AppHost.open(openFrom(main, R.id.img_nav_config));
        AppHost.run(500);
        ViewHelper.findViewByID(config, R.id.togglebtn_strong_connect, R.id.togglebtn).performClick();
        AppHost.run(300);
        // Bluetooth switching on after strong connect is enabled must make the service take the
        // vehicle's own address directly.
        AppHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        AppHost.run(1000);
        assertEquals("00:11:22:33:44:55", status.optString("btdetect"));
    }

    @Test
    public void detachingTheDeviceLogsInAgainWithoutTheVehicle() throws Exception {
        String vehicleid = giveVehicle("manual-tag", "none");
        AppHost.locate(LAT, LNG);
        MainActivity main = (MainActivity) AppHost.logIn(USER, PASSWD);
        AppHost.run(1000);
        drive(main, 2);

        Intent toDetach = openFrom(main, R.id.nav_item_detatch_device);
        // This screen is only created, not run up to the point where it gets the service's data,
        // so tapping detach there must show a notice and leave the vehicle assigned.
        Robolectric.buildActivity(DetachDeviceActivity.class, toDetach).create().get().findViewById(R.id.btn_detach).performClick();
        AppHost.run(500); // tapped before the screen has the service's data: a notice, nothing detached
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("변경이 불가합니다"));
        assertTrue(DrivingTest.vehicleOf("U1", vehicleid));
        DetachDeviceActivity detach = (DetachDeviceActivity) AppHost.open(toDetach);
        AppHost.run(500);
        assertEquals("연결해제하기", text(detach, R.id.textview_title));
        detach.findViewById(R.id.btn_detach).performClick();
        // A full detach logs in again without a vehicle, so the route lands on
        // ConnectingHomeActivity.
        AppHost.reach(ConnectingHomeActivity.class, 20000);
        assertFalse(DrivingTest.vehicleOf("U1", vehicleid));
        assertEquals(0, AppHost.service._serviceContext.getServerSyncedVehicleProp().length());
        // The server no longer ties the vehicle to U1, and the service's synced vehicle and the
        // tripdata table are both emptied.
        assertEquals(0, rows("select * from tripdata").length());
    }

    @Test
    public void otherScreensShowWhatTheirCodeShows() throws Exception {
        String vehicleid = giveVehicle("bt-obd", "00:11:22:33:44:55");
        // The trip is dated three days ago, outside the window of trips whose records are synced,
        // so only its image reaches the device.
        serverTrip(vehicleid, 3 * 24 * 60, 5000, 600, DrivingTest.OBD_DATA); // three days ago: only its image is synced
        AppHost.locate(LAT, LNG);
        MainActivity main = (MainActivity) AppHost.logIn(USER, PASSWD);
        AppHost.run(1000);
        // The session is read from the service's synced user, so the more page's URL carries the
        // same session id that the app uses.
        String session = AppHost.service._serviceContext.getServerSyncedUserProp().getString("usersession");
        Intent next;

        String home = "https://vss.vms.example/d/driver_mobile_home.jsp?dsessionid=" + session;
        Activity more = AppHost.open(new Intent(main, MoreDialogActivity.class).putExtra("webHomeURI", home));
        AppHost.run(500);
        assertEquals(home, shadowOf((WebView) more.findViewById(R.id.webview)).getLastLoadedUrl());
        call(more, "open_web", "{\"url\":\"https://vss.vms.example/d/more.jsp?a=1\",\"title\":\"더보기\"}");
        next = AppHost.nextStarted(1000);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("더보기", webParams(next).getString("title"));

        Activity obd = AppHost.open(new Intent(main, OBDDataActivity.class));
        AppHost.run(500);
        ListView rows = obd.findViewById(R.id.listview);
        assertEquals(4, rows.getAdapter().getCount());
        // In OBDDataActivity the battery row is position 2 of the 4 rows.
        assertEquals("60.0", textIn(rows.getAdapter().getView(2, null, rows), R.id.textview_battery_length)); // the battery row

        Activity obd2 = AppHost.open(new Intent(main, OBDDataActivity2.class));
        AppHost.run(500);
        assertEquals("쏘나타 2019", text(obd2, R.id.txt_vehiclename));
        assertEquals("KMHE341DBLA000001", text(obd2, R.id.txt_vin));
        ListView cards = obd2.findViewById(R.id.listview);
        // OBDDataActivity2 shows three cards, and the third one holds the battery length and
        // voltage.
        assertEquals(3, cards.getAdapter().getCount()); // speed/RPM, sensors, battery (spt_bsize)
        View battery = cards.getAdapter().getView(2, null, cards);
        assertEquals("60", textIn(battery, R.id.textview_battery_length));
        assertEquals("12.6", textIn(battery, R.id.txt_battery_v));
        long now = System.currentTimeMillis(); // a driving snapshot arrives: the header shows its time
        Bundle pack = new Bundle();
        pack.putString("drivingdata", new JSONObject().put("timestamp", now)
                .put("jsondata", new JSONObject().put("snapshot_sensored", new JSONObject(DrivingTest.OBD_DATA))).toString());
        // A broadcast whose bundle carries a drivingdata JSON with a timestamp must update the
        // header to that time, to the minute, followed by " 기준".
        MainServ.broadcastMessage(AppHost.service._serviceContext, 13, 0, pack);
        AppHost.run(500);
        assertEquals(new SimpleDateFormat("yyyy년 MM월 dd일 HH시 mm분").format(new java.util.Date(now)) + " 기준", text(obd2, R.id.writedate));

        Activity vin = AppHost.open(new Intent(main, OBDVinActivity.class));
        AppHost.run(500);
        ListView vins = vin.findViewById(R.id.listview);
        assertEquals(1, vins.getAdapter().getCount());
        View vinRow = vins.getAdapter().getView(0, null, vins);
        assertEquals("소렌토 2019 2.0", textIn(vinRow, R.id.name));
        // The VIN screen lists a single vehicle, with its model name and its VIN.
        assertEquals("VIN: 2A1122JHAAQQJHA", textIn(vinRow, R.id.value));

        Activity parking = AppHost.open(new Intent(main, ParkingLocationActivity.class));
        // The back layout finishes the parking screen.
        parking.findViewById(R.id.layout_back).performClick();
        assertTrue(parking.isFinishing());
    }

    static String textIn(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Calls the page bridge object JSApp of a screen's WebView as the page's script would. */
    static void call(Activity screen, String funID, String params) throws Exception {
        // The bridge is the object registered under JSApp; its call method takes a function id and
        // a JSON text.
        Object bridge = shadowOf((WebView) screen.findViewById(R.id.webview)).getJavascriptInterface("JSApp");
        Method m = bridge.getClass().getMethod("call", String.class, String.class);
        // setAccessible lets invoke reach call even when the bridge's class is not public.
        m.setAccessible(true);
        m.invoke(bridge, funID, params);
        AppHost.run(300);
    }

    /** A request of the page's WebView, for the page itself (main frame) or for a part of it. */
    static WebResourceRequest request(boolean mainFrame) {
        // The proxy answers only isForMainFrame; any other method returns null, which throws for
        // primitive return types, so the WebViewClient must ask nothing else.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, m, args) -> m.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    static WebResourceError hostLookupError() {
        // A host lookup failure with its matching description, passed in as if the network had
        // failed.
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    static JSONObject webParams(Intent intent) throws Exception {
        // Checks that the intent targets WebViewActivity and returns its params extra parsed as
        // JSON.
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return new JSONObject(intent.getStringExtra("params"));
    }

    @SuppressWarnings("unchecked")
    static List<PolylineOptions> polylines(Activity screen) throws Exception {
        // Reads GoogleMap's private polylines field by reflection, so renaming that field breaks
        // this helper.
        Field f = GoogleMap.class.getDeclaredField("polylines");
        f.setAccessible(true);
        return (List<PolylineOptions>) f.get(DrivingTest.map(screen));
    }
}
