/*
 * Drives the app's start routes in Robolectric against a server whose state sits in
 * AppHost.server. Each test first seeds drivers, vehicles, sessions or trips into that state while
 * holding its lock. It then launches the app, opens StartupActivity with a start mode, or opens
 * another entry screen, and waits with AppHost.reach for the screen the route should end on. The
 * helpers make drivers with unique login ids, vehicles in group A1, start intents, and a bound
 * CZRemoteUIExtendHelper that reads the service's tables and data sets. Assertions check which
 * screen is reached, the dialog texts, the server's session records and the rows the first sync
 * stores.
 */
package com.miletec.carcloudvms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ImageViewCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.app.CZRemoteUIExtendHelper;
import com.miletec.app.utils.SQLHelper;
import com.miletec.app.utils.lib.VMSReqHelper;
import com.miletec.carcloudvms.ui.PreviewActivity;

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

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A1-A4: the start and its routes, logging in, the auto_login / update_login starts and the first sync; the other
 * entries to the login screen (A22: PreviewActivity, StartupActivityBackup).
 */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {
    /**
     * Every driver made by driver() gets this password, so logins use it and "wrong" is always
     * refused.
     */
    static final String PW = "pw1234";
    /**
     * Static, so it keeps counting across tests in the same JVM; driver() adds it to the login id.
     */
    static int seq;

    @Before
    public void setUp() throws Exception {
        // Every test begins on a freshly started AppHost, and tearDown pairs this call with
        // AppHost.stop.
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void startRoutesBySession() throws Exception {
        // Both drivers are in group A1, but only withCar gets a vehicle, which is what splits
        // their routes.
        String noCar = driver("A1"), withCar = driver("A1");
        vehicle(withCar);
        // no session → login; logged in without a vehicle → ConnectingHomeActivity
        assertTrue(AppHost.logIn(noCar, PW) instanceof ConnectingHomeActivity);
        // the session expires at the server → the next start goes to the login screen
        expire(noCar);
        AppHost.launch();
        LoginboxActivity login = AppHost.reach(LoginboxActivity.class, 15000);
        // a session with a vehicle: /d/accessible, the first sync, MainActivity
        submit(login, withCar, PW);
        AppHost.reach(MainActivity.class, 30000);
        // the next start with that session: trim, MainActivity
        AppHost.launch();
        AppHost.reach(MainActivity.class, 30000);
    }

    @Test
    public void logInPicksAccount() throws Exception {
        // A driver in two groups, so a successful login must first ask which account to use.
        String id = driver("A1", "A2");
        AppHost.launch();
        LoginboxActivity login = AppHost.reach(LoginboxActivity.class, 15000);
        submit(login, id, PW);
        SelectAccountActivity pick = AppHost.reach(SelectAccountActivity.class, 15000);
        ListView list = pick.findViewById(R.id.listview);
        // Position 1 is the second account. Its row is first built from scratch, and then built
        // again from row 0's view passed as the recycled view. This checks that the adapter
        // rewrites the name and does not keep row 0's text.
        assertEquals("라마바운수", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.name)).getText().toString());
        View scrolledOut = list.getAdapter().getView(0, null, list); // a long list hands a row back for another account
        assertEquals("라마바운수", ((TextView) list.getAdapter().getView(1, scrolledOut, list).findViewById(R.id.name)).getText().toString());
        // Picking position 1 must finish the picker; returnResult hands its result back to the
        // login screen, which then goes on to ConnectingHomeActivity because this driver has no
        // vehicle.
        list.performItemClick(null, 1, 1);
        assertTrue(pick.isFinishing());
        AppHost.returnResult(pick, login);
        AppHost.reach(ConnectingHomeActivity.class, 20000);
        // The server's session for this driver must record A2, the account picked in the list.
        synchronized (AppHost.server) {
            assertEquals("A2", AppHost.server.state().getJSONObject("sessions").getJSONObject(session(id)).getString("accountsid"));
        }
    }

    @Test
    public void logInRefused() throws Exception {
        AppHost.launch();
        LoginboxActivity login = AppHost.reach(LoginboxActivity.class, 15000);
        // An empty id is refused on the device with a string resource, before any request is made.
        submit(login, "", PW);
        assertEquals(login.getString(R.string.dlgdesc_startup_emptyemptyorpasswd), dialogText());
        submit(login, driver("A1"), "wrong");
        AppHost.run(3000);
        // A wrong password does reach the server, and the dialog shows the server's own message
        // text.
        assertEquals("해당 아이디가 존재하지 않거나 비밀번호가 일치하지 않습니다.", dialogText());
        // A zero wait and a null result mean that no screen was started by either refusal.
        assertNull(AppHost.nextStarted(0));
    }

    @Test
    public void autoLoginThenUpdateLogin() throws Exception {
        String id = driver("A1");
        // RegUserStep3Activity's start after sign-up
        AppHost.open(startup("auto_login", new JSONObject().put("accountsid", "A1").put("loginid", id).put("passwd", PW)));
        AppHost.reach(ConnectingHomeActivity.class, 20000);
        // RegVehicleManualActivity registers the vehicle, then starts update_login with the session
        String sid = session(id);
        // The session id is read back from the server state so that the vehicle can be registered
        // with it, as RegVehicleManualActivity would do.
        VMSReqHelper.registerVehicle("https://api.vms.example", sid, new JSONObject().put("base_mileage", 87400000)
                .put("vpname", "쏘나타").put("vpcode", "HD-SN19-G").put("fuelcode", "G").put("name", "12가3456")
                .put("vin", "").put("dtype", "manual-tag").put("daddr", "none").put("dname", "none").put("dver", 0));
        // update_login carries only the group and the session id, and it must reach MainActivity
        // now that the driver has a vehicle.
        AppHost.open(startup("update_login", new JSONObject().put("accountsid", "A1").put("sessionid", sid)));
        CZRemoteUIExtendHelper h = bind(AppHost.reach(MainActivity.class, 30000));
        // Mode 0 reads the service's "vehicle" data set, which must hold the name registered
        // above.
        assertEquals("12가3456", h.requestJSONObjectServFun("read_data_set", 0, "vehicle", null).getString("name"));
        // the authorize replies carry no servcfg: the whois fields still reach the service's servcfg
        assertEquals("https://api.vms.example", h.requestJSONObjectServFun("read_data_set", 0, "servcfg", null).getString("apiURI"));
        h.destroy();
    }

    @Test
    public void autoLoginRefused() throws Exception {
        // The wrong password makes auto_login fail at the server, and the startup screen shows the
        // error in a dialog.
        Activity startup = AppHost.open(startup("auto_login", new JSONObject().put("accountsid", "A1").put("loginid", driver("A1")).put("passwd", "wrong")));
        AppHost.run(4000);
        assertEquals("에러 응답으로 인한 종료(unknown id or wrong password)", dialogText());
        // Pressing OK on that dialog must close the startup screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertTrue(startup.isFinishing());
    }

    @Test
    public void firstSyncThenTrim() throws Exception {
        String id = driver("A1");
        String vid = vehicle(id);
        // Trips are placed 7 days ago, 1 day ago and now; 86400000 ms is one day.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        synchronized (AppHost.server) {
            AppHost.server.state().getJSONObject("trips").put(vid, new JSONObject()
                    .put("T0", trip("T0", f.format(new Date(now - 7 * 86400000L)), 87390000, 10000))
                    .put("T1", trip("T1", f.format(new Date(now - 86400000L)), 87400000, 5000))
                    .put("T2", trip("T2", f.format(new Date(now)), 87405000, 12500)));
        }
        Activity main = AppHost.logIn(id, PW);
        assertTrue(main instanceof MainActivity);
        CZRemoteUIExtendHelper h = bind(main);
        // the trips from yesterday on land in tripdata; the newest one and the image make vehiclestatus and the vin
        assertEquals("[{\"tsid\":\"T1\",\"synced\":\"y\"},{\"tsid\":\"T2\",\"synced\":\"y\"}]",
                SQLHelper.runSQLQuery(h, "select tsid, synced from tripdata order by tsid", null).toString());
        JSONObject status = SQLHelper.runSQLQuerySingle(h, "select tsid, mileage from vehiclestatus", null);
        assertEquals("T2", status.getString("tsid"));
        // The mileage is 87417500, which is T2's sdst of 87405000 plus its dist of 12500.
        assertEquals(87417500, status.getLong("mileage"));
        JSONObject servcfg = h.requestJSONObjectServFun("read_data_set", 0, "servcfg", null);
        assertTrue(servcfg.getBoolean("synced"));
        // The vin comes from the server's vehicle record that vehicle() wrote.
        assertEquals("KMH00000000000001", servcfg.getString("vin"));
        // a later start trims the rows older than two months
        SQLHelper.runSQLUpdate(h, "update tripdata set startdate=datetime('now','-3 months') where tsid='T1'", null);
        AppHost.launch();
        AppHost.reach(MainActivity.class, 30000);
        assertEquals("[{\"tsid\":\"T2\"}]", SQLHelper.runSQLQuery(h, "select tsid from tripdata", null).toString());
        h.destroy();
    }

    @Test
    public void firstSyncFailureIsReported() throws Exception {
        String id = driver("A1");
        String vid = vehicle(id);
        JSONObject bad = trip("T0", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 87400000, 5000);
        // Without this field the trip cannot be stored, so the first sync fails.
        bad.remove("x_fuelunitcost"); // a trip the app cannot store
        synchronized (AppHost.server) {
            AppHost.server.state().getJSONObject("trips").put(vid, new JSONObject().put("T0", bad));
        }
        Activity startup = AppHost.logIn(id, PW);
        // logIn returns the screen that was reached; a failed sync must hold on StartupActivity
        // and not open MainActivity.
        assertTrue(startup instanceof StartupActivity); // not MainActivity with half the data
        assertTrue(dialogText().startsWith("차량기록 동기화에 실패"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
        assertTrue(startup.isFinishing());
    }

    @Test
    public void previewPagesThenLogin() throws Exception {
        PreviewActivity preview = (PreviewActivity) AppHost.open(new Intent(AppHost.app(), PreviewActivity.class));
        ViewPager pager = preview.findViewById(R.id.pager);
        // The pager has four pages, and item 2 is the third page.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(2); // the user swipes to the third page
        AppHost.run(100);
        assertEquals(preview.getString(R.string.preview_title2), ((TextView) preview.findViewById(R.id.txt_content_title)).getText().toString());
        assertEquals(preview.getString(R.string.preview_content2), ((TextView) preview.findViewById(R.id.txt_content)).getText().toString());
        // The third page's indicator image is tinted colorMain.
        assertEquals(ContextCompat.getColor(preview, R.color.colorMain),
                ImageViewCompat.getImageTintList((ImageView) preview.findViewById(R.id.img_preview3)).getDefaultColor());
        int shown = 0;
        // The fragment whose section_number argument is 3 is the page on show, and its image must
        // come from img_preview2.
        for (Fragment page : preview.getSupportFragmentManager().getFragments())
            if (page.getArguments().getInt("section_number") == 3)
                shown = shadowOf(((ImageView) page.getView().findViewById(R.id.img_preview)).getDrawable()).getCreatedFromResId();
        assertEquals(R.drawable.img_preview2, shown);
        preview.findViewById(R.id.btn_login).performClick();
        Intent next = AppHost.nextStarted(1000);
        assertEquals(LoginboxActivity.class.getName(), next.getComponent().getClassName());
        // The login button hands LoginboxActivity an empty JSON object as params and finishes the
        // preview.
        assertEquals("{}", next.getStringExtra("params"));
        assertTrue(preview.isFinishing());
    }

    @Test
    public void startupBackupBindsThenLogo() throws Exception {
        // setup() runs the activity through create, start and resume, so it binds to the service
        // here.
        ActivityController<StartupActivityBackup> c = Robolectric.buildActivity(StartupActivityBackup.class).setup();
        AppHost.run(200);
        // Exactly one client registered with the service context means this screen is listening
        // for the service's messages.
        assertEquals(1, AppHost.service._serviceContext.clients().size()); // registered for the service's messages
        c.get().findViewById(R.id.logo).performClick();
        assertEquals(LoginboxActivity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());
        // The bound connections are counted before destroying, so the check holds no matter how
        // many other screens are bound.
        int bound = shadowOf(AppHost.app()).getBoundServiceConnections().size();
        c.pause().stop().destroy(); // closed: its binding goes with it
        assertEquals(bound - 1, shadowOf(AppHost.app()).getBoundServiceConnections().size());
    }

    /**
     * Builds a server trip record in which only tsid, startdate, starting mileage (sdst) and
     * distance vary. A sync derives the vehicle's mileage from sdst plus dist.
     */
    static JSONObject trip(String tsid, String startdate, long sdst, double dist) throws Exception {
        return new JSONObject().put("tsid", tsid).put("startdate", startdate).put("sts", 0).put("sdst", sdst).put("sfco", 0)
                .put("ts", 1800.0).put("dist", dist).put("fco", 900).put("idlfco", 10).put("idlts", 60).put("running", "n")
                .put("x_fuelunitcost", 1650).put("x_fueltype", 1).put("drivingdata", new JSONArray());
    }

    static Intent startup(String mode, JSONObject params) {
        // Both extras are strings, and params is the JSON text that StartupActivity reads.
        return new Intent(AppHost.app(), StartupActivity.class).putExtra("startmode", mode).putExtra("params", params.toString());
    }

    /** Types the id and password and presses login, as the user does. */
    static void submit(Activity login, String id, String pw) throws Exception {
        ((EditText) login.findViewById(R.id.editview_email)).setText(id);
        ((EditText) login.findViewById(R.id.editview_password)).setText(pw);
        login.findViewById(R.id.btn_login).performClick();
        AppHost.run(200);
    }

    static String dialogText() {
        // Reads the message of the AlertDialog shown most recently, so each check must follow the
        // dialog it means.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** A driver of the given groups in the stand-in server's state; returns the login id. */
    static String driver(String... accounts) throws Exception {
        // Adding nanoTime to the counter keeps the ids distinct from any driver left by earlier
        // tests. usersid is "U" plus the id, and vehicle() and session() both rely on that.
        String id = "startjobs" + (++seq) + "." + System.nanoTime() + "@example.com";
        JSONArray a = new JSONArray();
        for (String s : accounts)
            a.put(s);
        synchronized (AppHost.server) {
            // The group ids are stored as an array under accounts; passing two ids makes the login
            // offer a choice.
            AppHost.server.state().getJSONArray("drivers").put(new JSONObject().put("usersid", "U" + id).put("userid", id)
                    .put("passwd", PW).put("username", "김기사").put("email", id).put("accounts", a));
        }
        return id;
    }

    /** A manual-tag vehicle of the driver in group A1 in the stand-in server's state; returns its id. */
    static String vehicle(String id) throws Exception {
        // The vehicle id is "V" plus the login id; the record joins group A1 with a fixed name,
        // vin and base_mileage that the tests assert.
        String vid = "V" + id;
        synchronized (AppHost.server) {
            AppHost.server.state().getJSONArray("vehicles").put(new JSONObject().put("vehicleid", vid).put("accountsid", "A1")
                    .put("usersid", "U" + id).put("extratype", "manual-tag").put("name", "12가3456").put("vname", "12가3456")
                    .put("vpname", "쏘나타").put("vin", "KMH00000000000001").put("base_mileage", 87400000));
        }
        return vid;
    }

    static String session(String id) throws Exception {
        // Returns the key of the first session whose usersid matches the driver, or null when the
        // driver has none.
        synchronized (AppHost.server) {
            JSONObject sessions = AppHost.server.state().getJSONObject("sessions");
            for (java.util.Iterator<String> it = sessions.keys(); it.hasNext(); ) {
                String k = it.next();
                if (sessions.getJSONObject(k).getString("usersid").equals("U" + id))
                    return k;
            }
        }
        return null;
    }

    static void expire(String id) throws Exception {
        // Looks the driver's sessions up again after each removal, so all of them go and no key
        // iterator is used across a change.
        for (String sid; (sid = session(id)) != null; )
            synchronized (AppHost.server) {
                AppHost.server.state().getJSONObject("sessions").remove(sid);
            }
    }

    /** The service bound as a screen binds it (CZRemoteUIExtendHelper), for its sqlQuery and data sets. */
    static CZRemoteUIExtendHelper bind(Activity on) throws Exception {
        // The message handler does nothing; onStart and a short run let the binding complete
        // before queries are made. Callers must call destroy() when they are done.
        CZRemoteUIExtendHelper h = new CZRemoteUIExtendHelper();
        h.create(on, m -> { }, null);
        h.onStart();
        AppHost.run(100);
        return h;
    }
}
