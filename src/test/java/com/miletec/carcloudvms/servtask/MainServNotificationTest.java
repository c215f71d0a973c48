/*
 * Checks that the service's foreground notification line and its connect sounds follow the backend
 * mode, and that the service comes back after being destroyed or after boot. Before each test a
 * screen binding stores servcfg with sound_on_connect, a user session and a manual-tag vehicle
 * named 12가3456, so the waiting line names that vehicle. Trip records are fed straight into the
 * backend's trip listener, taken from MainServ by reflection. shownLine reads the first text line
 * of the service's last foreground notification, or null when it has none.
 */
package com.miletec.carcloudvms.servtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.miletec.app.CZRemoteUIExtendHelper;
import com.miletec.app.utils.SQLHelper;
import com.miletec.carcloudvms.AppHost;
import com.miletec.carcloudvms.MainActivitySupportHelper;
import com.miletec.carcloudvms.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** S7: MainServ's notification and sound follow the backend mode; its restart alarm and boot start it again. */
@RunWith(RobolectricTestRunner.class)
public class MainServNotificationTest {
    /**
     * The line expected whenever the vehicle is not connected.
     */
    private static final String WAITING = "12가3456의 연결을 대기하고 있습니다.";
    private CZRemoteUIExtendHelper remote;

    @Before
    public void signedInWithManualVehicle() throws Exception {
        AppHost.start();
        remote = MainServFunctionsTest.bindAsScreen();
        remote.requestJSONObjectServFun("write_data_set", 0, "servcfg", new JSONObject().put("sound_on_connect", true));
        remote.requestJSONObjectServFun("write_data_set", 0, "user", new JSONObject().put("usersession", "S1"));
        remote.requestJSONObjectServFun("write_data_set", 0, "vehicle",
                new JSONObject().put("vehicleid", "7").put("extratype", "manual-tag").put("vehiclename", "12가3456"));
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void notificationAndSoundFollowTheMode() throws Exception {
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Records every MediaPlayer the code creates, in order, so the sounds played can be
        // counted and identified.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        // Starts the service as the main screen does, then follows the started service for up to
        // 1000 ms.
        MainActivitySupportHelper.startService(AppHost.app(), null); // as MainActivity.onResume
        AppHost.followService(1000);
        assertEquals(WAITING, shownLine(AppHost.service));

        // A manual trip start switches the line to the connected text.
        remote.requestJSONObjectServFun("manual_start_trip", 0, null, null);
        assertEquals("12가3456에 연결되었습니다.", shownLine(AppHost.service));
        remote.requestJSONObjectServFun("vsetup", 0, null, new JSONObject().put("vpcode", "HD-SN19-G"));
        AppHost.run(300); // the trip has started from the phone's position
        assertEquals(1, remote.requestJSONObjectServFun("read_data_set", 0, "servstatus", null).getInt("vsetup.resultval")); // no device
        // _backendApp is private, so reflection reaches it and its trip listener to feed records
        // without a device.
        Field backend = MainServ.class.getDeclaredField("_backendApp");
        backend.setAccessible(true);
        TripEngine.TripEngineEventListener trips = ((BackendApp) backend.get(AppHost.service))._tripEngineEventListener;
        // The same object is reused for the end event: put changes it in place and returns it, so
        // running is "n" when onTripEnded gets it.
        JSONObject noDrivingData = new JSONObject().put("tsid", "T1").put("running", "y").put("ts", 20);
        trips.onTripUpdated(noDrivingData); // an engine's records without driving data
        trips.onTripEnded(noDrivingData.put("running", "n"));
        assertEquals("n", SQLHelper.runSQLQuerySingle(remote, "select running from tripdata where tsid = ?", new String[] {"T1"}).getString("running"));
        // make_connectable brings the waiting line back.
        remote.requestJSONObjectServFun("make_connectable", 0, null, null);
        assertEquals(WAITING, shownLine(AppHost.service));

        // Exactly two players were created, ding2_40 first and ding second.
        assertEquals(2, sounds.size());
        assertEquals(R.raw.ding2_40, sounds.get(0).getSourceResId());
        assertEquals(R.raw.ding, sounds.get(1).getSourceResId());

        // The test service shows its own line instead of a vehicle's.
        Service test = AppHost.startService(new Intent(AppHost.app(), MainServTest.class));
        assertEquals("테스트중입니다.", shownLine(test));
    }

    @Test
    public void restartAlarmAndBootStartItAgain() throws Exception {
        AppHost.stop(); // destroyed with a session and a vehicle: the restart alarm is set
        // Ten seconds of main looper time let the restart alarm fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The restart goes through RestartServ first and then brings MainServ back.
        assertTrue(AppHost.followService(1000) instanceof RestartServ);
        assertTrue(AppHost.followService(1000) instanceof MainServ);
        assertEquals(WAITING, shownLine(AppHost.service));

        AppHost.stop();
        // Boot completion takes the same path as the alarm.
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(AppHost.followService(1000) instanceof RestartServ);
        assertTrue(AppHost.followService(1000) instanceof MainServ);
        assertEquals(WAITING, shownLine(AppHost.service));
    }

    /** The line the service's foreground notification shows, or null when it is not in the foreground. */
    static String shownLine(Service service) {
        // Null both when no foreground notification was ever posted and when foreground was
        // stopped afterwards.
        Notification n = shadowOf(service).getLastForegroundNotification();
        if (n == null || shadowOf(service).isForegroundStopped())
            return null;
        // The line is the first entry of the notification's text-lines extra.
        return n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString();
    }
}
