/*
 * Drives vehicle registration through the app's real screens. The flows are registration with an
 * OBD device (scan, lock code, model codes, odometer), registration by search with an affiliation
 * code, step 4's setup failures, the service's link to the registered device and its return after
 * a drop, and the bt-tag, manual and OBD step 2B screens. Most helpers wait by calling AppHost.run
 * in short slices until a view's visibility, a list's count or the latest alert changes, or a
 * wall-clock deadline passes, and the callers then assert on the result. listen registers a
 * Messenger with the service and records the ids of its broadcasts. registered reads the last
 * vehicle in the server state. setUp puts both devices in range and grants permissions; tearDown
 * stops the host and removes any handler crashes() installed.
 */
package com.miletec.carcloudvms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.miletec.app.utils.ViewHelper;
import com.miletec.app.utils.lib.VMSReqHelper;
import com.miletec.carcloudvms.servtask.MainServ;
import com.miletec.carcloudvms.ui.RegVehicleBLEStep1Activity;
import com.miletec.carcloudvms.ui.RegVehicleBLEStep2Activity;
import com.miletec.carcloudvms.ui.RegVehicleBLEStep3Activity;
import com.miletec.carcloudvms.ui.RegVehicleBLEStep4Activity;
import com.miletec.carcloudvms.ui.RegVehicleFindVPCodeActivity;
import com.miletec.carcloudvms.ui.RegVehicleManualActivity;
import com.miletec.carcloudvms.ui.RegVehicleOBDStep1Activity;
import com.miletec.carcloudvms.ui.RegVehicleOBDStep1BActivity;
import com.miletec.carcloudvms.ui.RegVehicleOBDStep2Activity;
import com.miletec.carcloudvms.ui.RegVehicleOBDStep2BActivity;
import com.miletec.carcloudvms.ui.RegVehicleOBDStep4Activity;
import com.miletec.carcloudvms.ui.RegVehicleSelectTypeActivity;
import com.miletec.carcloudvms.ui.RegVehicleStartBySearchActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubdevice.ObdDevice;

/** Vehicle registration with the Bluetooth OBD device (A7-A10) and the service's link to the vehicle's device (S2, S6). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {
    /**
     * CAR is the address of car and the value each registered vehicle's extraid is checked
     * against.
     */
    static final String ID = "driver@example.com", PW = "pass1234", CAR = "00:11:22:33:44:55";
    final ObdDevice car = new ObdDevice(CAR, "CZ4000", "1234");
    final ObdDevice stranger = new ObdDevice("66:55:44:33:22:11", "CZ4000", "0000"); // not a device of the driver's group

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // Both devices are in range, so a scan without the only-registered filter lists two rows.
        AppBluetooth.inRange(car, stranger);
        // allowed by the driver before (the screens ask for them)
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        AppHost.stop();
        // Clears the default handler that crashes() may have set, so it does not outlive this
        // test.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void noVehicleHome() throws Exception { // A7
        Activity home = AppHost.logIn(ID, PW);
        // The activity's toString is the failure message, showing which screen opened instead.
        assertTrue(home.toString(), home instanceof ConnectingHomeActivity);
        home.findViewById(R.id.layout_new_vehicle).performClick();
        AppHost.reach(RegVehicleSelectTypeActivity.class, 3000);
        home.findViewById(R.id.layout_select_vehicle).performClick();
        AppHost.reach(RegVehicleStartBySearchActivity.class, 3000);
        home.findViewById(R.id.textview_support).performClick(); // 로그아웃
        // Logging out finishes the home screen before the login screen is reached.
        assertTrue(home.isFinishing());
        AppHost.reach(LoginboxActivity.class, 10000);
    }

    @Test
    public void registerWithObdDevice() throws Exception { // A8, then S2: the service connects the registered device
        // The device is already driving, so it has data to report while registration runs; the
        // vnote check at the end expects the device's vems0 data.
        car.drive(); // the engine runs while the driver registers
        Activity home = AppHost.logIn(ID, PW);
        home.findViewById(R.id.layout_new_vehicle).performClick();
        AppHost.follow(3000).findViewById(R.id.layout_select_btobd).performClick();
        AppHost.reach(RegVehicleOBDStep1Activity.class, 3000).findViewById(R.id.txt_next).performClick();
        RegVehicleOBDStep2Activity step2 = AppHost.reach(RegVehicleOBDStep2Activity.class, 3000);
        ListView list = step2.findViewById(R.id.listview);
        // The only-registered checkbox starts checked, so the scan lists only car.
        assertEquals(1, rows(list)); // "only registered": the stranger is not listed
        step2.findViewById(R.id.checkbox_onlyreg).performClick();
        step2.findViewById(R.id.layout_next).performClick(); // 재검색
        assertEquals(2, rows(list));
        tap(list, stranger.addr);
        step2.findViewById(R.id.layout_next).performClick(); // 다음
        // Picking the stranger is refused with this alert, and the car is tapped next.
        assertEquals("소속기업의 커넥티드 장치만 연결이 가능합니다.", alert());
        tap(list, CAR);
        step2.findViewById(R.id.layout_next).performClick(); // the device refuses the app's default access id
        // The wrong code 9999 is given first; step4 then waits for the panel again and gives 1234.
        lockCode(step2, "9999");
        RegVehicleOBDStep4Activity step4 = step4(step2); // the lock-code panel showed again: the wrong code was refused too
        assertEquals("차량 통신 드라이브 설치 완료", setup(step4));
        // Listening starts before the re-login, so the broadcasts of the service's startup are all
        // recorded.
        List<Integer> broadcasts = listen();
        ((EditText) step4.findViewById(R.id.editview_odometer)).setText("48215.3");
        step4.findViewById(R.id.layout_next).performClick();
        // The odometer 48215.3 is stored as base_mileage 48215300, checked below: 48215.3 × 1000.
        Intent login = AppHost.nextStarted(10000);
        assertEquals("update_login", login.getStringExtra("startmode"));
        AppHost.open(login);
        MainActivity main = AppHost.reach(MainActivity.class, 20000); // the next authorize answers the vehicle
        while (AppHost.followService(1000) != null) // the dashboard starts the service: the vehicle's backend starts
            ;
        TextView conn = main.findViewById(R.id.txt_conn);
        // Polls in 200 ms slices for at most 20 s of wall time until id 14 arrives.
        for (long end = System.currentTimeMillis() + 20000; !broadcasts.contains(14) && System.currentTimeMillis() < end; )
            AppHost.run(200);
        // Ids 7, 8 and 14 must all have arrived, in any order; the message lists the ids that did.
        assertTrue(broadcasts.toString(), broadcasts.containsAll(Arrays.asList(7, 8, 14)));
        assertEquals("차량과 연결됨", conn.getText().toString());

        JSONObject v = registered();
        assertEquals("U1", v.getString("usersid"));
        assertEquals(CAR, v.getString("extraid"));
        assertEquals("1234", v.getString("accessid"));
        assertEquals("HD-SN19-G", v.getString("vpcode"));
        assertEquals("KMHE341DBKA000001", v.getString("vin")); // read from the device by the server's scan script
        assertEquals(48215300, v.getInt("base_mileage"));
        assertTrue(v.toString(), v.getJSONObject("vnote").has("vems0")); // the device's data
    }

    @Test
    public void registerBySearch() throws Exception { // A9
        Activity home = AppHost.logIn(ID, PW);
        home.findViewById(R.id.layout_select_vehicle).performClick();
        AppHost.reach(RegVehicleStartBySearchActivity.class, 3000).findViewById(R.id.txt_next).performClick();
        RegVehicleOBDStep1BActivity step1b = AppHost.reach(RegVehicleOBDStep1BActivity.class, 3000);
        ((EditText) step1b.findViewById(R.id.edittext)).setText("12가3456");
        EditText code = step1b.findViewById(R.id.edittext_regcode);
        // An invalid code is typed first; run(1500) gives the screen time to look it up, as the
        // company name appearing below for a valid code shows.
        code.setText("ZZZ999");
        AppHost.run(1500);
        step1b.findViewById(R.id.txt_next).performClick();
        assertEquals("소속코드가 잘못 입력되었습니다.관리자에게 소속코드를 확인하여 주세요", alert());
        // After the refusal no new screen opens within 500 ms.
        assertNull(AppHost.follow(500));
        code.setText("GND001");
        AppHost.run(1500);
        assertEquals("가나다물류", ((TextView) step1b.findViewById(R.id.textview_companyname)).getText().toString());
        step1b.findViewById(R.id.txt_next).performClick();
        // step 1B again: the draft's vehicle number; a code typed before the screen's link to the service is up
        List<Throwable> crashes = crashes();
        // Only create() runs here, so the code is typed before start, postCreate and resume.
        ActivityController<RegVehicleOBDStep1BActivity> again = Robolectric.buildActivity(RegVehicleOBDStep1BActivity.class).create();
        // The vehicle number typed on the first 1B screen is filled in again on create.
        assertEquals("12가3456", ((EditText) again.get().findViewById(R.id.edittext)).getText().toString());
        ((EditText) again.get().findViewById(R.id.edittext_regcode)).setText("GND001");
        AppHost.run(1000);
        again.start().postCreate(null).resume().visible();
        AppHost.run(1500);
        assertEquals("가나다물류", ((TextView) again.get().findViewById(R.id.textview_companyname)).getText().toString());
        assertTrue(crashes.toString(), crashes.isEmpty());
        // This step 2 is the one opened by the earlier next tap on step1b.
        RegVehicleOBDStep4Activity step4 = step4(scanned(AppHost.reach(RegVehicleOBDStep2Activity.class, 3000)));
        assertEquals("차량 통신 드라이브 설치 완료", setup(step4));
        EditText odometer = step4.findViewById(R.id.editview_odometer);
        odometer.setText("."); // no number
        step4.findViewById(R.id.layout_next).performClick();
        // The alert text is the message of a NumberFormatException for ".".
        assertEquals("에러: For input string: \".\"", nextAlert());
        odometer.setText("48215.3");
        // The count before the taps proves that two quick taps add exactly one vehicle.
        int before = AppHost.server.state().getJSONArray("vehicles").length();
        step4.findViewById(R.id.layout_next).performClick();
        step4.findViewById(R.id.layout_next).performClick(); // a second quick tap
        assertEquals("update_login", AppHost.nextStarted(10000).getStringExtra("startmode"));
        AppHost.run(2000);
        assertEquals(before + 1, AppHost.server.state().getJSONArray("vehicles").length()); // registered once
        JSONObject v = registered();
        assertEquals("12가3456", v.getString("name")); // the vehicle number of step 1B
        assertEquals(CAR, v.getString("extraid"));
    }

    @Test
    public void setupResultsOnScreen() throws Exception { // S6
        AppHost.logIn(ID, PW).findViewById(R.id.layout_new_vehicle).performClick();
        AppHost.follow(3000).findViewById(R.id.layout_select_btobd).performClick();
        AppHost.reach(RegVehicleOBDStep1Activity.class, 3000).findViewById(R.id.txt_next).performClick();
        RegVehicleOBDStep4Activity step4 = step4(scanned(AppHost.reach(RegVehicleOBDStep2Activity.class, 3000)));
        // Replacing sessions with an empty object drops every session, so the setup request fails
        // on the server.
        AppHost.server.state().put("sessions", new JSONObject()); // the driver's session has ended on the server
        assertEquals("서버 장애로 진행할 수 없습니다.", setup(step4)); // vsetup.resultval 2
        // After a failed setup, the next button reads 뒤로.
        assertEquals("뒤로", ((TextView) step4.findViewById(R.id.txt_next)).getText().toString());

        // Only the stranger stays in range, so the car is out of range.
        AppBluetooth.inRange(stranger); // the car leaves: the link drops
        AppHost.run(3000);
        // Opening step 4 again starts the setup again, now with the device gone.
        step4 = (RegVehicleOBDStep4Activity) AppHost.open(new Intent(AppHost.app(), RegVehicleOBDStep4Activity.class));
        assertEquals("장치와 연결이 끊어져 있어 진행할 수 없습니다.", setup(step4)); // vsetup.resultval 1
        step4.findViewById(R.id.layout_next).performClick(); // 뒤로: registration again from step 1
        Activity step1 = AppHost.reach(RegVehicleOBDStep1Activity.class, 3000);
        assertEquals("블루투스형 연결시작", ((TextView) step1.findViewById(R.id.textview_title)).getText().toString());
        // Step 1 is open and not finishing, so registration starts again from there.
        assertFalse(step1.isFinishing());
    }

    @Test
    public void serviceConnectsTheDevice() throws Exception { // S2
        AppHost.logIn(ID, PW);
        // Takes the first key of sessions, which is the session created by the login above.
        String sid = AppHost.server.state().getJSONObject("sessions").keys().next();
        // the vehicle as step 4 registers it, then its re-login
        VMSReqHelper.registerVehicle(AppHost.server.state().getJSONObject("whois").getString("apiURI"), sid, new JSONObject()
                .put("base_mileage", 48215300).put("vpname", "현대 중형 2019").put("vpcode", "HD-SN19-G").put("fuelcode", "G")
                .put("name", "12가3456").put("dtype", "bt-obd").put("daddr", CAR).put("dserial", car.serial).put("dname", "CZ4000")
                .put("dver", 210).put("accessid", "1234"));
        // Listening starts after the vehicle is registered but before the re-login, so the link's
        // broadcasts are caught.
        List<Integer> broadcasts = listen();
        // The intent carries what step 4 starts: startmode update_login and params with accountsid
        // and sessionid.
        AppHost.open(new Intent(AppHost.app(), StartupActivity.class).putExtra("startmode", "update_login")
                .putExtra("params", new JSONObject().put("accountsid", "A1").put("sessionid", sid).toString()));
        MainActivity main = AppHost.reach(MainActivity.class, 20000);
        while (AppHost.followService(1000) != null)
            ;
        // Waits for id 8 here; ids 7, 14 and 8 are then all required.
        for (long end = System.currentTimeMillis() + 20000; !broadcasts.contains(8) && System.currentTimeMillis() < end; )
            AppHost.run(200);
        assertTrue(broadcasts.toString(), broadcasts.containsAll(Arrays.asList(7, 14, 8)));
        assertEquals("차량과 연결됨", ((TextView) main.findViewById(R.id.txt_conn)).getText().toString());

        // Strong connect is switched on in the config screen before the link is dropped.
        Activity config = AppHost.open(new Intent(AppHost.app(), ConfigActivity.class));
        ((ToggleButton) ViewHelper.findViewByID(config, R.id.togglebtn_strong_connect, R.id.togglebtn)).performClick(); // 강한 접속
        // Both the Messenger ids and the recorded broadcast intents are cleared, so only the
        // reconnection is checked.
        broadcasts.clear();
        shadowOf(AppHost.app()).clearBroadcastIntents();
        AppBluetooth.inRange(stranger); // a moment out of range: the link drops
        // The car comes back in range.
        AppBluetooth.inRange(car, stranger);
        for (long end = System.currentTimeMillis() + 20000; !broadcasts.contains(8) && System.currentTimeMillis() < end; )
            AppHost.run(200);
        // Id 6 must be present as well as 7 and 8.
        assertTrue(broadcasts.toString(), broadcasts.containsAll(Arrays.asList(6, 7, 8)));
        // No ACTION_FOUND broadcast may have been sent, so the link came back without a Bluetooth
        // discovery.
        for (Intent sent : shadowOf(AppHost.app()).getBroadcastIntents())
            assertFalse("scanned", BluetoothDevice.ACTION_FOUND.equals(sent.getAction()));
    }

    @Test
    public void tagAndManualScreens() throws Exception { // A10
        AppHost.logIn(ID, PW);
        // bt-tag: what the type screen's tag row (hidden while trace is off) passes
        Activity ble1 = AppHost.open(new Intent(AppHost.app(), RegVehicleBLEStep1Activity.class)
                .putExtra("dparams", "{\"dtype\":\"bt-tag\",\"dname\":\"태그형\",\"ddesc\":\"BLE/BT기반 단순 자동기록\"}"));
        // The title is built from dname in dparams.
        assertEquals("태그형 연결시작", ((TextView) ble1.findViewById(R.id.textview_title)).getText().toString());
        ble1.findViewById(R.id.txt_next).performClick();
        RegVehicleBLEStep2Activity ble2 = AppHost.reach(RegVehicleBLEStep2Activity.class, 3000);
        ListView list = ble2.findViewById(R.id.listview);
        // Unlike OBD step 2, this list has no only-registered filter, so both devices show.
        assertEquals(2, rows(list)); // every device found
        tap(list, CAR);
        ble2.findViewById(R.id.txt_next).performClick();
        // codes picks the model codes on step 3 and returns step 4.
        RegVehicleBLEStep4Activity ble4 = codes(AppHost.reach(RegVehicleBLEStep3Activity.class, 3000),
                RegVehicleBLEStep4Activity.class);
        AppHost.run(500);
        ((EditText) ble4.findViewById(R.id.editview_name)).setText("34나5678");
        ((EditText) ble4.findViewById(R.id.editview_odometer)).setText(".");
        ble4.findViewById(R.id.txt_next).performClick();
        assertEquals("에러: For input string: \".\"", nextAlert());
        ((EditText) ble4.findViewById(R.id.editview_odometer)).setText("1200");
        ble4.findViewById(R.id.txt_next).performClick();
        assertEquals("update_login", AppHost.nextStarted(10000).getStringExtra("startmode"));
        JSONObject v = registered();
        // extratype comes from the dtype passed in dparams.
        assertEquals("bt-tag", v.getString("extratype"));
        assertEquals(CAR, v.getString("extraid"));
        assertEquals("34나5678", v.getString("name"));

        // manual-tag: what the type screen's manual row passes
        Activity codes = AppHost.open(new Intent(AppHost.app(), RegVehicleFindVPCodeActivity.class).putExtra("dparams",
                "{\"dtype\":\"manual-tag\"}").putExtra("next_activity", RegVehicleManualActivity.class.getName()));
        // The code screen moves on to the screen named by next_activity.
        RegVehicleManualActivity manual = codes(codes, RegVehicleManualActivity.class);
        AppHost.run(500);
        ((EditText) manual.findViewById(R.id.edittext)).setText(".");
        manual.findViewById(R.id.txt_next).performClick();
        assertEquals("에러: For input string: \".\"", nextAlert());
        ((EditText) manual.findViewById(R.id.edittext)).setText("87400");
        manual.findViewById(R.id.txt_next).performClick();
        assertEquals("update_login", AppHost.nextStarted(10000).getStringExtra("startmode"));
        v = registered();
        assertEquals("manual-tag", v.getString("extratype"));
        // 87400 is stored multiplied by 1000, as the OBD odometer is.
        assertEquals(87400000, v.getInt("base_mileage"));

        // OBDStep2B: over the device the scan step chose
        AppHost.app().getSharedPreferences("regtemp1", Context.MODE_PRIVATE).edit()
                .putString("dparams", new JSONObject().put("dtype", "bt-obd").put("daddr", CAR).put("dclass", "1").toString()).commit();
        // commit() writes regtemp1 synchronously, so step 2B can read dparams as soon as it opens.
        Activity step2b = AppHost.open(new Intent(AppHost.app(), RegVehicleOBDStep2BActivity.class));
        // The next button reads 검색중 while the screen is searching, and the screen stays open.
        assertEquals("검색중", ((TextView) step2b.findViewById(R.id.txt_next)).getText().toString());
        assertFalse(step2b.isFinishing());
        ((EditText) step2b.findViewById(R.id.edit_lockcode)).setText("1234");
        step2b.findViewById(R.id.btn_confirm_lockcode).performClick(); // the connect request for that device
        View progress = step2b.findViewById(R.id.pg_connecting);
        // Waits in 200 ms slices, for at most 15 s, while the connecting progress is visible.
        for (long end = System.currentTimeMillis() + 15000; progress.getVisibility() == View.VISIBLE
                && System.currentTimeMillis() < end; )
            AppHost.run(200);
        // Once the progress hides, the screen must show the connection-failure text.
        assertEquals("장치와 연결에 실패 하였습니다.", ((TextView) step2b.findViewById(R.id.txt_connecting)).getText().toString());
    }

    /** The message of the alert the screen shows. */
    static String alert() {
        // Reads whichever dialog was shown last, so an older alert still matches if no new one
        // appeared.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Waits (at most 10 s) for an alert shown after the last one; its message, or null when none shows. */
    static String nextAlert() throws Exception {
        // Identity comparison: any new dialog object changes the latest one and ends the wait.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        for (long end = System.currentTimeMillis() + 10000; ShadowAlertDialog.getLatestAlertDialog() == last
                && System.currentTimeMillis() < end; )
            AppHost.run(200);
        // Returns null when the latest dialog is still the one seen before the wait.
        return ShadowAlertDialog.getLatestAlertDialog() == last ? null : alert();
    }

    /** The exceptions that end the app's threads from now on (a crash on a phone). */
    static List<Throwable> crashes() {
        // The list is a CopyOnWriteArrayList because the handler adds from the crashing thread
        // while the test reads.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // This replaces the default handler for every thread until tearDown clears it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        return crashes;
    }

    /** The vehicle the stand-in server registered last. */
    static JSONObject registered() throws Exception {
        JSONArray vehicles = AppHost.server.state().getJSONArray("vehicles");
        // Takes the last element; on an empty array, getJSONObject(-1) throws JSONException.
        return vehicles.getJSONObject(vehicles.length() - 1);
    }

    /** Waits until the scan lists some rows; their number. */
    static int rows(ListView list) throws Exception {
        // Waits up to 5 s for the first row, then 500 ms more so that later results join the list
        // before counting.
        for (long end = System.currentTimeMillis() + 5000; list.getAdapter().getCount() == 0
                && System.currentTimeMillis() < end; )
            AppHost.run(200);
        AppHost.run(500);
        return list.getAdapter().getCount();
    }

    /** Taps the scan row of the device with this address. */
    static void tap(ListView list, String addr) {
        // Clicks every row whose device_addr matches; if no row matches, nothing is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((JSONObject) list.getAdapter().getItem(i)).optString("device_addr").equals(addr))
                list.performItemClick(null, i, i);
    }

    /** In the scan list, the driver taps the car and 다음. */
    static RegVehicleOBDStep2Activity scanned(RegVehicleOBDStep2Activity step2) throws Exception {
        rows(step2.findViewById(R.id.listview));
        tap(step2.findViewById(R.id.listview), CAR);
        step2.findViewById(R.id.layout_next).performClick();
        return step2;
    }

    /** The car refused the app's default access id: the driver gives its lock code, then the model codes; step 4. */
    static RegVehicleOBDStep4Activity step4(RegVehicleOBDStep2Activity step2) throws Exception {
        // 1234 is the lock code car was built with.
        lockCode(step2, "1234");
        // Waits up to 15 s for the code screen after the lock code is confirmed.
        return codes(AppHost.reach(RegVehicleFindVPCodeActivity.class, 15000), RegVehicleOBDStep4Activity.class);
    }

    /** The device refused the access id: waits for the lock-code panel, types the code and confirms. */
    static void lockCode(Activity step2, String code) throws Exception {
        View panel = step2.findViewById(R.id.layout_lockcode);
        // Waits up to 12 s in 200 ms slices for the panel to show.
        for (long end = System.currentTimeMillis() + 12000; panel.getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < end; )
            AppHost.run(200);
        // Fails if the panel never appeared within the wait.
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((EditText) step2.findViewById(R.id.edit_lockcode)).setText(code);
        step2.findViewById(R.id.btn_confirm_lockcode).performClick();
    }

    /** Picks the five codes of a gasoline Sonata 2019 on the code screen, then its next screen. */
    static <T extends Activity> T codes(Activity codes, Class<T> next) throws Exception {
        // picks[row] is chosen for code row 0 to 4, in order.
        AppHost.run(500);
        String[] picks = {"현대", "쏘나타", "2019년", "중형", "가솔린"};
        for (int row = 0; row < picks.length; row++)
            pick(codes, row, picks[row]);
        codes.findViewById(R.id.txt_next).performClick();
        return AppHost.reach(next, 10000);
    }

    /** Taps a row of the code screen, picks the entry named so in SelectVehicleActivity and hands its result back. */
    static void pick(Activity caller, int row, String name) throws Exception {
        ((ListView) caller.findViewById(R.id.listview)).performItemClick(null, row, row);
        // The picker is the screen the row tap opened.
        Activity picker = AppHost.follow(3000);
        ListView entries = picker.findViewById(R.id.listview);
        // Waits up to 10 s in 100 ms slices for the picker's entries to load.
        for (long end = System.currentTimeMillis() + 10000; entries.getAdapter().getCount() == 0
                && System.currentTimeMillis() < end; )
            AppHost.run(100);
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if (name.equals(((TextView) entries.getAdapter().getView(i, null, entries).findViewById(R.id.name)).getText().toString()))
                entries.performItemClick(null, i, i);
        // A finishing picker shows that an entry with that name was found and chosen.
        assertTrue(name, picker.isFinishing());
        // The finished picker's result is handed back to the caller, whose row takes the picked
        // code.
        AppHost.returnResult(picker, caller);
    }

    /** Lets the device setup of step 4 run to its end; the text it ends with. */
    static String setup(Activity step4) throws Exception {
        View progress = step4.findViewById(R.id.pg_setup);
        // A first run of 1500 ms comes before the visibility check, so a setup whose progress has
        // not shown yet is not taken as finished.
        AppHost.run(1500);
        // Waits up to 40 s in 500 ms slices while the setup progress is visible.
        for (long end = System.currentTimeMillis() + 40000; progress.getVisibility() == View.VISIBLE
                && System.currentTimeMillis() < end; )
            AppHost.run(500);
        return ((TextView) step4.findViewById(R.id.txt_setup)).getText().toString();
    }

    /** The ids of the service's broadcasts from now on, as a screen bound to it receives them. */
    static List<Integer> listen() throws Exception {
        final List<Integer> ids = new CopyOnWriteArrayList<>();
        // MSG_REGISTER_CLIENT carries the replyTo Messenger that the service sends its messages
        // to.
        Message register = Message.obtain(null, MainServ.MSG_REGISTER_CLIENT);
        // Replies are handled on the main looper, so ids grow only as that looper runs.
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // Only MSG_BROADCAST is counted, and arg1 is the id recorded.
                if (m.what == MainServ.MSG_BROADCAST)
                    ids.add(m.arg1);
            }
        });
        // Binds by calling onBind directly and sends the registration through a Messenger over the
        // returned binder.
        new Messenger(AppHost.service.onBind(new Intent(AppHost.SERVICE_ACTION))).send(register);
        return ids;
    }
}
