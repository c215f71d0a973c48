/*
 * Checks the service's named functions as a screen calls them: each test binds a
 * CZRemoteUIExtendHelper hosted by a plain Robolectric activity, then calls functions by name with
 * JSON arguments or SQL, and asserts either the replies or the RemoteException messages. Data sets
 * such as user, vehicle, servcfg and servstatus are written and read by name, and SQL goes through
 * SQLHelper against the app's tables. logout and detatch are checked for what each clears.
 * bindAsScreen and assertRemoteError are also used by the package's other service tests.
 */
package com.miletec.carcloudvms.servtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.RemoteException;

import com.miletec.app.CZRemoteUIExtendHelper;
import com.miletec.app.utils.SQLHelper;
import com.miletec.carcloudvms.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** S1: MainServ's functions, called as the screens call them (CZRemoteUIExtendHelper, from the screen's thread). */
@RunWith(RobolectricTestRunner.class)
public class MainServFunctionsTest {
    private CZRemoteUIExtendHelper remote;

    @Before
    public void bind() throws Exception {
        AppHost.start();
        remote = bindAsScreen();
    }

    /** Binds MainServ as AppCommonActivity does: created with the screen, bound on start, called once bound. */
    static CZRemoteUIExtendHelper bindAsScreen() throws Exception {
        // A plain activity taken through setup to the resumed state stands as the screen that owns
        // the binding.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] bound = {false};
        CZRemoteUIExtendHelper remote = new CZRemoteUIExtendHelper();
        // The connect callback flips bound; the second listener is left empty.
        remote.create(screen, messenger -> bound[0] = true, (id, err, data) -> { });
        // onStart and then onResume follow a screen's lifecycle order, and the bind happens on
        // start.
        remote.onStart();
        remote.onResume();
        // The bind completes through the looper, so it has to run before bound can be true.
        AppHost.run(100);
        assertTrue("bound to the service action", bound[0]);
        shadowOf(AppHost.app()).clearStartedServices(); // Robolectric lists the bind with the started services
        return remote;
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void answersTheScreensCalls() throws Exception {
        // A write followed by a read of the user set must give back the same field.
        remote.requestJSONObjectServFun("write_data_set", 0, "user", new JSONObject().put("usersession", "S1").put("username", "홍길동"));
        assertEquals("홍길동", remote.requestJSONObjectServFun("read_data_set", 0, "user", null).getString("username"));

        // SQLite's datetime('now') fills createdate, and the two placeholders take the id and the
        // key as strings.
        String insert = "replace into vehicles (vehicleid, vaccesskey, createdate) values (?, ?, datetime('now'))";
        // runSQLUpdate returns the count of changed rows, one for the single replaced row.
        assertEquals(1, SQLHelper.runSQLUpdate(remote, insert, new String[] {"7", "K7"}));
        assertEquals("K7", SQLHelper.runSQLQuerySingle(remote, "select * from vehicles where vehicleid = ?", new String[] {"7"}).getString("vaccesskey"));
        assertTrue(remote.requestIntServFun("dbsize", 0, null, null) > 0); // the app's database file

        // logout empties the user set and the vehicles table: the read gives an empty object and
        // the query gives no rows.
        remote.requestJSONObjectServFun("logout", 0, null, null);
        assertEquals(0, remote.requestJSONObjectServFun("read_data_set", 0, "user", null).length());
        assertEquals(0, SQLHelper.runSQLQuery(remote, "select * from vehicles", null).length());

        // An unknown function name comes back as a RemoteException mentioning "no function".
        assertRemoteError("no function", () -> remote.requestJSONObjectServFun("no_such_function", 0, null, null));
    }

    @Test
    public void failuresReachTheCallerAsErrors() throws Exception {
        // Reading a set name the service does not keep fails with code 2, while a failing SQL
        // query or update fails with code 1.
        assertRemoteError("code:2", () -> remote.requestJSONObjectServFun("read_data_set", 0, "snapshot", null));
        assertRemoteError("code:1", () -> SQLHelper.runSQLQuery(remote, "select * from no_such_table", null));
        assertRemoteError("code:1", () -> SQLHelper.runSQLUpdate(remote, "update no_such_table set a = 1", null));
        // the backend is not started: the connect request fails, and its reply still names the function
        assertRemoteError("code:1", () -> remote.requestJSONObjectServFun("request_tripengine_connect_to", 0, null,
                new JSONObject().put("daddr", "00:11:22:33:44:55").put("accessid", "*1234")));
        // the temporary OBD type of the vehicle's settings does not start with scanning: refused, the backend stays off
        remote.requestJSONObjectServFun("write_data_set", 0, "vehicle", new JSONObject().put("extratype", "bt-tmp-obd"));
        assertEquals("already started", remote.requestJSONObjectServFun("start_backend_app", 0, null, null).getString("memo"));
        assertEquals("none", remote.requestJSONObjectServFun("read_data_set", 0, "servstatus", null).getString("backend_mode"));
        // the service gone: the call times out, and the earlier reply to the same function is not handed back
        remote.requestJSONObjectServFun("read_data_set", 0, "servcfg", null);
        // Stopping the host after a good servcfg read checks that the next identical call times
        // out instead of reusing that reply.
        AppHost.stop();
        assertRemoteError("no response", () -> remote.requestJSONObjectServFun("read_data_set", 0, "servcfg", null));
    }

    @Test
    public void detatchForgetsTheVehicleKeepsTheUser() throws Exception {
        remote.requestJSONObjectServFun("write_data_set", 0, "user", new JSONObject().put("usersession", "S1"));
        remote.requestJSONObjectServFun("write_data_set", 0, "vehicle", new JSONObject().put("vehicleid", "7"));
        SQLHelper.runSQLUpdate(remote, "replace into vehicles (vehicleid, createdate) values (7, datetime('now'))", null);

        // detatch drops the vehicle set and the vehicles rows while the user session survives, as
        // the three checks below show.
        remote.requestJSONObjectServFun("detatch", 0, null, null);

        assertEquals("S1", remote.requestJSONObjectServFun("read_data_set", 0, "user", null).getString("usersession"));
        assertEquals(0, remote.requestJSONObjectServFun("read_data_set", 0, "vehicle", null).length());
        assertEquals(0, SQLHelper.runSQLQuery(remote, "select * from vehicles", null).length());
    }

    /**
     * Like Runnable, but run may throw checked exceptions, so the lambdas can call methods that
     * throw RemoteException or JSONException.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only if call throws a RemoteException whose message contains part; a normal return
     * fails with "no error", and any other exception propagates to the test unchanged.
     */
    static void assertRemoteError(String part, Call call) throws Exception {
        try {
            call.run();
            fail("no error");
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(part));
        }
    }
}
