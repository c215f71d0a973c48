/*
 * Runs the app the way a driver would, under Robolectric, and checks what the screens, the local
 * SQLite tables and AppHost's server end up holding. Each test first writes a vehicle, and
 * sometimes a finished trip, into AppHost.server's state, sets the phone's location and logs in.
 * It then moves time and location forward with AppHost.run, AppHost.locate and the main looper.
 * The static helpers do the shared work: drive presses start, moves north and presses stop; rows
 * reads the service's database; await keeps running the host until a condition holds.
 */
package com.miletec.carcloudvms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.miletec.app.utils.ViewHelper;
import com.miletec.carcloudvms.ui.ChangeGroupActivity;
import com.miletec.carcloudvms.ui.ModifyAccountActivity;
import com.miletec.carcloudvms.ui.RegVehicleSelectTypeActivity;
import com.miletec.carcloudvms.ui.VehicleLocationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/** The dashboard, trips from the phone and from the tag, and their upload (issue 8), run as the driver would. */
@RunWith(RobolectricTestRunner.class)
public class DrivingTest {
    /**
     * Every position in these tests is LAT plus a whole number of STEP with LNG fixed, so each
     * move is due north and Location.distanceBetween gives the length of each leg.
     */
    static final double LAT = 37.5665, LNG = 126.9780, STEP = 0.0006; // a step is about 67 m north
    static final String OBD_DATA = "{\"vems2\":{\"bsize\":60,\"bvol\":12.6,\"bcurt\":1.5,\"btmp\":25},\"voem\":{\"spt_bsize\":1}}";

    /**
     * The helpers below read AppHost.server and AppHost.app, so they are meant to be called
     * between AppHost.start here and AppHost.stop in tearDown.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void dashboardShowsTheDriverTheVehicleTodaysTripsAndOpensEveryMenuScreen() throws Exception {
        // The vehicle and its server trip are written before login, so the dashboard finds them
        // when it first loads; the trip's 12300 m appears below as 12.3.
        String vehicleid = giveVehicle("bt-obd", "00:11:22:33:44:55");
        serverTrip(vehicleid, 60, 12300, 1500, "{}");
        AppHost.locate(LAT, LNG);
        MainActivity main = (MainActivity) AppHost.logIn("driver@example.com", "pass1234");
        AppHost.run(1000);

        assertEquals("홍길동", text(main, R.id.txt_header_name));
        assertEquals("가나다물류", text(main, R.id.txt_header_gname));
        assertEquals("driver@example.com", text(main, R.id.txt_header_email));
        assertEquals("12가3456", text(main, R.id.txt_carnum));
        assertEquals("쏘나타 2019", text(main, R.id.txt_carinfo));
        assertEquals("차량 연결대기중", text(main, R.id.txt_conn)); // broadcast 6 of the service the screen started
        assertEquals("12.3", text(main, R.id.txt_driving_dis));
        assertEquals("1", text(main, R.id.txt_driving_cnt));
        // serverTrip started the trip 60 minutes ago and it lasted 1500 s, which is 25 minutes, so
        // it ended 35 minutes ago; 36 is also accepted in case a minute boundary passes before the
        // check.
        assertTrue(text(main, R.id.txt_slidetitle).matches("3[56]분전 운행종료")); // ended 35 minutes before the login
        assertEquals("12.3", text(main, R.id.textview_driving_distance));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mapfrag_cover).getVisibility()); // a synced trip has no position

        Object[][] menu = {
                {R.id.nav_item_trip_day, DayTripDataActivity.class}, {R.id.btn_daytripdata, DayTripDataActivity.class},
                {R.id.nav_item_myvehicle, MyVehicleActivity.class}, {R.id.btn_myvehicle, MyVehicleActivity.class},
                {R.id.nav_item_car_loc, VehicleLocationActivity.class}, {R.id.mapfrag, VehicleLocationActivity.class},
                {R.id.nav_item_set_vehicle, DetachDeviceActivity.class}, {R.id.nav_item_change_vname, DetachDeviceActivity.class},
                {R.id.nav_item_detatch_device, DetachDeviceActivity.class}, {R.id.nav_item_set_group, ChangeGroupActivity.class},
                {R.id.nav_item_set_scanner, RegVehicleSelectTypeActivity.class}, {R.id.nav_item_set_driver, ModifyAccountActivity.class},
                {R.id.img_nav_config, ConfigActivity.class}};
        // Each entry pairs a clickable view with the activity it must start; the loop clicks it,
        // checks the started intent's class, opens that screen, lets it run and closes it again.
        for (Object[] item : menu) {
            main.findViewById((Integer) item[0]).performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            // Some menu items first ask about the current vehicle connection; the dialog is
            // answered with its negative button, and reset clears it so the next item doesn't find
            // the same dialog again.
            if (ask != null && ask.isShowing()) {
                ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "연결해제"
                ShadowAlertDialog.reset();
            }
            // Waits up to 2000 ms for the click to start an activity; the class comparison below
            // uses the intent's component name.
            Intent next = AppHost.nextStarted(2000);
            assertEquals(((Class<?>) item[1]).getName(), next.getComponent().getClassName());
            Activity screen = AppHost.open(next);
            AppHost.run(300);
            // Running the screen for 300 ms first gives a screen that rejects its intent time to
            // finish itself, which this check catches; the screen's class name is the failure
            // message.
            assertFalse(screen.getClass().getSimpleName(), screen.isFinishing());
            screen.finish();
        }
        // The home address the vehicle screen receives must carry the usersession the service
        // synced at login.
        assertEquals("https://vss.vms.example/d/driver_mobile_home2.jsp?dsessionid="
                        + AppHost.service._serviceContext.getServerSyncedUserProp().getString("usersession") + "&release=1",
                openFrom(main, R.id.btn_myvehicle).getStringExtra("webHomeURI"));

        // Worked: 0.5 ml every 100 ms is 5 ml a second, or 18,000 ml an hour, which matches the
        // 18.0 both fuel gauges must show.
        Bundle update = new Bundle(); // the service's trip update: the car's position, 0.5 ml of fuel per 100 ms
        update.putString("drivingdata", new JSONObject().put("lati", LAT).put("longi", LNG)
                .put("jsondata", "{\"vems0\":{\"fco100ms\":500000},\"vems1\":{\"fco100ms\":500000}}").toString());
        main.onRemoteMessage(13, 0, update);
        AppHost.run(300);
        assertEquals("18.0", text(main, R.id.layout_ifco, R.id.txt_value));
        assertEquals("18.0", text(main, R.id.layout_ifco2, R.id.txt_value));
        // readyAfterMs is static, so it is set only around the second dashboard and put back to 0
        // in finally, even when an assertion fails; a 1500 ms run against a 60 s delay means the
        // gauge must update before the map is ready.
        MapFragment.readyAfterMs = 60000; // the same update on a dashboard whose map is not ready yet
        try {
            MainActivity slow = (MainActivity) AppHost.open(new Intent(AppHost.app(), MainActivity.class));
            slow.onRemoteMessage(13, 0, update);
            AppHost.run(1500);
            assertEquals("18.0", text(slow, R.id.layout_ifco2, R.id.txt_value));
        } finally {
            MapFragment.readyAfterMs = 0;
        }
    }

    @Test
    public void manualTripIsRecordedFromThePhonesLocationAndUploaded() throws Exception {
        String vehicleid = giveVehicle("manual-tag", "none");
        AppHost.locate(LAT, LNG);
        MainActivity main = (MainActivity) AppHost.logIn("driver@example.com", "pass1234");
        AppHost.run(1000);
        assertEquals("차량 연결대기중", text(main, R.id.txt_conn));

        // Four steps give three counted legs (see drive), so dist is about 3 × 67 m, about 200 m,
        // shown as 0.2 after dividing by 1000 with one decimal.
        double dist = drive(main, 4);

        assertEquals("차량 연결대기중", text(main, R.id.txt_conn));
        assertEquals("주차중", text(main, R.id.txt_vstatus));
        assertEquals(String.format("%.1f", dist / 1000), text(main, R.id.textview_driving_distance));
        assertEquals(String.format("%.1f", dist / 1000), text(main, R.id.txt_driving_dis));
        assertEquals("1", text(main, R.id.txt_driving_cnt));
        Marker car = markers(main).get(0);
        // The car marker sits at the last location, four steps north, even though the first leg is
        // not counted in the distance.
        assertEquals(LAT + 4 * STEP, car.getPosition().latitude, 1e-9);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mapfrag_cover).getVisibility());

        // The upload runs in the background, so the test waits up to 10 s for the trip row to be
        // marked synced before comparing it with the server.
        await(() -> rows("select * from tripdata where synced='y'").length() == 1, 10000);
        JSONObject trip = rows("select * from tripdata").getJSONObject(0);
        assertEquals((long) dist, trip.getLong("dist"));
        assertEquals("n", trip.getString("running"));
        // The stored mileage is the vehicle's base_mileage from giveVehicle plus the trip's whole
        // metres.
        assertEquals(87400000 + (long) dist, rows("select mileage from vehiclestatus").getJSONObject(0).getLong("mileage"));
        JSONObject up = AppHost.server.state().getJSONObject("trips").getJSONObject(vehicleid).getJSONObject(trip.getString("tsid"));
        assertEquals((long) dist, up.getLong("dist"));
        // Driving data row 1 of the uploaded trip carries the final position, the same one the
        // marker shows.
        assertEquals(LAT + 4 * STEP, up.getJSONArray("drivingdata").getJSONObject(1).getDouble("lati"), 1e-9);
    }

    @Test
    public void tagPresenceStartsAndEndsATrip() throws Exception {
        String tagAddr = "AA:BB:CC:00:00:01";
        giveVehicle("bt-tag", tagAddr);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The tag is found by the Bluetooth scan, so the adapter must be on before login for the
        // service to start scanning.
        shadowOf(adapter).setEnabled(true);
        AppHost.locate(LAT, LNG);
        MainActivity main = (MainActivity) AppHost.logIn("driver@example.com", "pass1234");
        AppHost.run(1000);
        assertEquals("차량 연결대기중", text(main, R.id.txt_conn));
        // For a tag vehicle the start/stop button stays hidden while waiting; here the trip starts
        // from the scan, not from a press.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_startstop_btn).getVisibility());

        Intent seen = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(tagAddr))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60);
        // The found-device broadcast is sent again on each 200 ms pass of await, so the tag stays
        // visible until the label shows the connection or 10 s pass.
        await(() -> { // the tag comes near: the scan finds it
            AppHost.app().sendBroadcast(seen);
            return "차량과 연결됨".equals(text(main, R.id.txt_conn));
        }, 10000);
        assertEquals("주행종료", text(main, R.id.startstop_btn));
        // Each pass moves the clock 5 s, moves the phone one step north and broadcasts the tag
        // again so it still counts as present.
        for (int i = 1; i <= 3; i++) { // the car moves with the tag in it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            AppHost.locate(LAT + i * STEP, LNG);
            AppHost.app().sendBroadcast(seen);
            AppHost.run(1300);
        }
        AppHost.run(1500);
        assertEquals("운행중", text(main, R.id.txt_vstatus));

        // Ten 3 s ticks are 30 s of host time, within the 45 s that await allows.
        await(() -> "주차중".equals(text(main, R.id.txt_vstatus)), 45000); // the tag is gone: ten silent 3 s ticks end the trip
        assertEquals("차량 연결대기중", text(main, R.id.txt_conn));
        JSONObject trip = rows("select * from tripdata").getJSONObject(0);
        assertEquals("n", trip.getString("running"));
        float[] d = new float[1];
        // The counted distance runs from the first position after the trip starts (one step north)
        // to the last (three steps north); the 1 m tolerance covers the stored value being
        // truncated to whole metres.
        Location.distanceBetween(LAT + STEP, LNG, LAT + 3 * STEP, LNG, d);
        assertEquals(d[0], trip.getLong("dist"), 1);
    }

    @Test
    public void logoutWithTripsNotUploadedOffersTheUpload() throws Exception {
        String vehicleid = giveVehicle("manual-tag", "none");
        AppHost.locate(LAT, LNG);
        MainActivity main = (MainActivity) AppHost.logIn("driver@example.com", "pass1234");
        AppHost.run(1000);
        // With both networks reported down the trip can't be uploaded, so it stays unsynced in
        // tripdata for the logout check.
        network(false);
        double dist = drive(main, 3, 2 * STEP); // about 97 km/h
        network(true);
        assertEquals((long) dist, rows("select dist from tripdata").getJSONObject(0).getLong("dist"));

        main.findViewById(R.id.nav_item_etc_logout).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("아직 업로드 되지 않은 기록이 1 건이 있습니다. 먼저 업로드를 진행하시겠습니까 ? ", shadowOf(ask).getMessage().toString());
        // The server has no trip for the vehicle yet, which confirms the dialog counted a trip
        // that only exists locally.
        assertFalse(AppHost.server.state().getJSONObject("trips").has(vehicleid));
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // 기록업로드: commitUpload
        await(() -> rows("select * from tripdata where synced='n'").length() == 0, 10000);
        String tsid = rows("select tsid from tripdata").getJSONObject(0).getString("tsid");
        assertTrue(AppHost.server.state().getJSONObject("trips").getJSONObject(vehicleid).has(tsid));

        // The pending trip is now uploaded, so the second logout shows the plain confirmation
        // instead of the upload offer.
        main.findViewById(R.id.nav_item_etc_logout).performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("로그아웃이 이뤄지면 더이상 차량과 자동으로 연결이 되지 않습니다.로그아웃 하시겠습니까?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(500);
        assertTrue(main.isFinishing());
        AppHost.reach(LoginboxActivity.class, 15000);
        // After logout and the return to the login screen, the local trip table is empty.
        assertEquals(0, rows("select * from tripdata").length());
    }

    static double drive(MainActivity main, int steps) throws Exception {
        // Uses the default step, about 67 m per 5 s.
        return drive(main, steps, STEP);
    }

    /** Presses 주행시작, moves the phone `steps` steps of `step` degrees north, a fix each 5 s, presses 주행종료; returns the distance in m. */
    static double drive(MainActivity main, int steps, double step) throws Exception {
        main.findViewById(R.id.startstop_btn).performClick();
        // The service needs about 1500 ms of host time to report the connection and switch the
        // button label before the first move.
        AppHost.run(1500);
        assertEquals("차량과 연결됨", text(main, R.id.txt_conn));
        assertEquals("주행종료", text(main, R.id.startstop_btn));
        double dist = 0;
        float[] d = new float[1];
        for (int i = 1; i <= steps; i++) {
            // Idling the main looper 5 s before each move spaces the locations 5 s apart on the
            // app's clock; the 1300 ms run then lets the service take in the new location.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            AppHost.locate(LAT + i * step, LNG);
            AppHost.run(1300);
            Location.distanceBetween(LAT + (i - 1) * step, LNG, LAT + i * step, LNG, d);
            if (i > 1) dist += d[0]; // the first fix follows the placeholder the trip starts from
        }
        assertEquals("운행중", text(main, R.id.txt_vstatus));
        main.findViewById(R.id.startstop_btn).performClick();
        AppHost.run(2000);
        return dist;
    }

    /** A vehicle of the driver's group given to the driver on the stand-in server, as its registration would. */
    static String giveVehicle(String extratype, String extraid) throws Exception {
        // Removes the driver U1 from every vehicle they hold, so after the append the new vehicle
        // is the only one the driver has.
        JSONArray vehicles = AppHost.server.state().getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++)
            if ("U1".equals(vehicles.getJSONObject(i).opt("usersid")))
                vehicles.getJSONObject(i).remove("usersid");
        // System.nanoTime makes each call's id different within a run; the id also builds
        // devserial.
        String id = "V" + System.nanoTime();
        vehicles.put(new JSONObject().put("vehicleid", id).put("accountsid", "A1").put("usersid", "U1")
                .put("extratype", extratype).put("extraid", extraid).put("accessid", "1234").put("devserial", "SN-" + id)
                .put("name", "12가3456").put("vname", "12가3456").put("vpname", "쏘나타 2019").put("vpcode", "HD-SN19-G")
                .put("vin", "KMHE341DBLA000001").put("base_mileage", 87400000));
        return id;
    }

    /** A trip of the vehicle on the stand-in server, as an upload leaves it: it started minutesAgo, one driving data row. */
    static void serverTrip(String vehicleid, int minutesAgo, long dist, long ts, String jsondata) throws Exception {
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Worked: with minutesAgo 60 the trip starts 3,600,000 ms before now, and drivingdate
        // below is start plus ts seconds, the trip's end.
        long start = System.currentTimeMillis() - minutesAgo * 60000L;
        Calendar base = Calendar.getInstance();
        base.set(2000, 0, 1, 0, 0, 0);
        String tsid = "T" + System.nanoTime();
        JSONObject trips = AppHost.server.state().getJSONObject("trips");
        if (!trips.has(vehicleid)) trips.put(vehicleid, new JSONObject());
        // sts counts whole seconds from the calendar instant set just above to the trip's start.
        trips.getJSONObject(vehicleid).put(tsid, new JSONObject().put("tsid", tsid).put("sts", (start - base.getTimeInMillis()) / 1000)
                .put("sdst", 87400000).put("sfco", 0).put("ts", ts).put("dist", dist).put("fco", 0).put("idlfco", 0).put("idlts", 0)
                .put("running", "n").put("x_fuelunitcost", 0).put("x_fueltype", 0).put("startdate", local.format(new Date(start)))
                .put("drivingdata", new JSONArray().put(new JSONObject().put("ddtype", "s").put("lati", LAT).put("longi", LNG)
                        .put("ts", ts).put("dist", dist).put("jsondata", jsondata).put("drivingdate", local.format(new Date(start + ts * 1000))))));
    }

    /** Whether the stand-in server gives the vehicle to the driver. */
    static boolean vehicleOf(String usersid, String vehicleid) throws Exception {
        // Finds the first vehicle with that id and reports whether its usersid matches; an unknown
        // vehicle gives false.
        JSONArray vehicles = AppHost.server.state().getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++)
            if (vehicleid.equals(vehicles.getJSONObject(i).opt("vehicleid")))
                return usersid.equals(vehicles.getJSONObject(i).opt("usersid"));
        return false;
    }

    /** The phone's data network, as the host reports it. */
    static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // Both mobile and Wi-Fi are set, so neither type reports a connection when on is false.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detail, type, 0, true, state));
    }

    /** Clicks a view of a screen and returns the intent of the screen it starts. */
    static Intent openFrom(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        // Waits up to 2000 ms for the started intent.
        return AppHost.nextStarted(2000);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int row, int id) {
        // Reads the TextView id found inside the row view via ViewHelper, for layouts that repeat
        // the same text id in several rows.
        return ((TextView) ViewHelper.findViewByID(screen, row, id)).getText().toString();
    }

    /** Runs the app until the condition holds (an AssertionError after timeoutMs). */
    static void await(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The deadline is wall-clock time; the condition is always checked at least once, and the
        // error is thrown only after a failed check past the deadline, with 200 ms of host time
        // run between checks.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            AppHost.run(200);
        }
    }

    /** The stand-in map of a screen (its fragment R.id.mapfrag). */
    static GoogleMap map(Activity screen) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.mapfrag)).getMapAsync(m -> map[0] = m);
        AppHost.run(100);
        return map[0];
    }

    /** The markers on a screen's stand-in map, which keeps them in a package field. */
    @SuppressWarnings("unchecked")
    static List<Marker> markers(Activity screen) throws Exception {
        // Reads GoogleMap's private markers list by reflection; a GoogleMap class without that
        // field throws NoSuchFieldException.
        Field f = GoogleMap.class.getDeclaredField("markers");
        f.setAccessible(true);
        return (List<Marker>) f.get(map(screen));
    }

    /** Rows of the service's local tables. */
    static JSONArray rows(String sql) throws Exception {
        JSONArray rows = new JSONArray();
        // The database is opened read-only, and try-with-resources closes the cursor and then the
        // database even when the query fails.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(AppHost.app().getDatabasePath("czlocaldata.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++)
                    row.put(c.getColumnName(i), c.getString(i));
                rows.put(row);
            }
        }
        return rows;
    }
}
