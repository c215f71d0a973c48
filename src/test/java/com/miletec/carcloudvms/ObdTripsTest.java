/*
 * Runs one full trip for a Bluetooth OBD vehicle. The test adds a bt-obd vehicle to the server
 * state, logs the driver in and hands the queued service starts to the service by hand. The
 * simulated device then drives and parks, and the test checks the service's local tables and the
 * dashboard texts against the change in the device's odometer. setUp keeps a copy of the server's
 * vehicles array, and tearDown stops the host and then puts that copy back. rows turns each result
 * row into a JSONObject of column-name to string, which the assertions then read.
 */
package com.miletec.carcloudvms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubdevice.ObdDevice;

/** S3: trips from the Bluetooth OBD device, recorded by the service for a bt-obd vehicle and shown on the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class ObdTripsTest {
    /**
     * The third argument, "1234", is also the accessid written into the vehicle record below, and
     * devserial is taken from this device's serial.
     */
    final ObdDevice car = new ObdDevice("00:11:22:33:44:55", "CZ4000", "1234");
    JSONArray vehicles;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppBluetooth.inRange(car);
        // The array is copied through toString, so the vehicle put into the live array later does
        // not change this snapshot.
        vehicles = new JSONArray(AppHost.server.state().getJSONArray("vehicles").toString());
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
        // Restoring the snapshot removes the vehicle this test appended to the server's vehicles.
        AppHost.server.state().put("vehicles", vehicles);
    }

    @Test
    public void tripFromTheObdDevice() throws Exception {
        // the driver's vehicle, registered with the device as registration leaves it
        AppHost.server.state().getJSONArray("vehicles").put(new JSONObject().put("vehicleid", "V9").put("accountsid", "A1")
                .put("usersid", "U1").put("extratype", "bt-obd").put("extraid", car.addr).put("accessid", "1234")
                .put("devserial", car.serial).put("name", "12가3456").put("vname", "12가3456").put("vpname", "쏘나타 2019")
                .put("vpcode", "HD-SN19-G").put("base_mileage", (long) car.odometer()));
        MainActivity main = (MainActivity) AppHost.logIn("driver@example.com", "pass1234");
        // Each queued start is popped and passed to onStartCommand until getNextStartedService
        // returns null, because Robolectric records started services without running them.
        for (Intent started; (started = shadowOf(AppHost.app()).getNextStartedService()) != null; )
            AppHost.service.onStartCommand(started, 0, 1); // Android starts the service the dashboard asks for
        AppHost.run(4000);
        assertEquals("차량과 연결됨", text(main, R.id.txt_conn));

        // The odometer is read before driving, so dist covers only this trip.
        double odo = car.odometer();
        car.drive();
        AppHost.run(5000);
        assertEquals("운행중", text(main, R.id.txt_vstatus));
        car.park();
        AppHost.run(3000);
        // The cast truncates: a change of 1234.9 gives dist 1234.
        long dist = (long) (car.odometer() - odo);

        JSONArray trips = rows("select * from tripdata");
        assertEquals(1, trips.length());
        // A delta of 20 lets the recorded distance differ from the odometer change by up to 20.
        assertEquals(dist, trips.getJSONObject(0).getLong("dist"), 20);
        assertEquals("n", trips.getJSONObject(0).getString("running"));
        JSONArray dd = rows("select * from drivingdata");
        assertTrue(dd.length() >= 2); // the trip's start and end, with the device's data
        assertTrue(new JSONObject(dd.getJSONObject(0).getString("jsondata")).getJSONObject("vems0").getInt("rpm") > 0);
        assertEquals("주차중", text(main, R.id.txt_vstatus));
        // dist is shown divided by 1000 with one decimal: dist 1234 must read "1.2".
        assertEquals(String.format("%.1f", dist / 1000.0), text(main, R.id.textview_driving_distance));
        assertEquals("1", text(main, R.id.txt_driving_cnt));
    }

    static String text(MainActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Rows of the service's local tables. */
    static JSONArray rows(String sql) throws Exception {
        JSONArray rows = new JSONArray();
        // The database is opened read-only, and try-with-resources closes the cursor and the
        // database even when the query throws.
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
