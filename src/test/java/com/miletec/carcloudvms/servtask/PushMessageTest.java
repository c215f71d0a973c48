/*
 * Delivers intents shaped like FCM's to SmartFirebaseMessagingService through startService, then
 * polls until the effect shows: a new token in the server's driver record and the service's user
 * set, simple_noti as a toast, notice and gcm.notification fields as a notification that opens
 * StartupActivity, and a custom rsync command in MainServ's log. until runs the looper in 50 ms
 * steps and fails once 12 s pass, because the effects arrive on the service's worker thread and
 * through the main looper.
 */
package com.miletec.carcloudvms.servtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.miletec.carcloudvms.AppHost;
import com.miletec.carcloudvms.StartupActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

/** S8: push messages and token refreshes delivered to SmartFirebaseMessagingService (stubs/gms stand-in). */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void newTokenReachesTheServiceAndTheServer() throws Exception {
        AppHost.logIn("driver@example.com", "pass1234");
        // A new token comes as the NEW_TOKEN action with a token extra.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "T-NEW"));
        // the service's worker waits for the bind, which the main looper delivers
        until(() -> "T-NEW".equals(driver().optString("push_token")));
        // The same token must also be in the service's user set, read through a fresh screen
        // binding.
        assertEquals("T-NEW", MainServFunctionsTest.bindAsScreen().requestJSONObjectServFun("read_data_set", 0, "user", null).getString("push_token"));
    }

    @Test
    public void messagesShowAsToastOrNotification() throws Exception {
        // Title and text are sent URL-encoded, so the decoded text must show in the toast.
        deliver(new Intent().putExtra("msgtype", "simple_noti").putExtra("title", enc("알림")).putExtra("text", enc("배차가 변경되었습니다.")));
        until(() -> "배차가 변경되었습니다.".equals(ShadowToast.getTextOfLatestToast()));

        deliver(new Intent().putExtra("msgtype", "notice").putExtra("title", enc("공지")).putExtra("text", enc("점검 안내")));
        // A notice posts the notification read by shown, with title and text decoded.
        until(() -> shown() != null && "공지".equals(shown().extras.getString(Notification.EXTRA_TITLE)));
        assertEquals("점검 안내", shown().extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens StartupActivity.
        Intent opens = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(StartupActivity.class.getName(), opens.getComponent().getClassName());

        // A message with only gcm.notification title and body also posts under the same
        // notification id, replacing the notice.
        deliver(new Intent().putExtra("gcm.notification.title", "운행 알림").putExtra("gcm.notification.body", "운행을 시작하세요"));
        until(() -> "운행 알림".equals(shown().extras.getString(Notification.EXTRA_TITLE)));
        assertEquals("운행을 시작하세요", shown().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void rsyncReachesTheService() throws Exception {
        // A custom message carries its command as a JSON string in params: type rsync, the cmd and
        // its own params.
        JSONObject custom = new JSONObject().put("type", "rsync").put("cmd", "tripdata").put("params", new JSONObject().put("day", "2024-05-01"));
        deliver(new Intent().putExtra("msgtype", "custom").putExtra("params", custom.toString()));
        // The command is seen reaching the service through MainServ's error-level log line naming
        // the function and its arguments.
        until(() -> ShadowLog.getLogsForTag("MainServ").stream()
                .anyMatch(l -> l.type == Log.ERROR && l.msg.contains("funID:rsync arg0:0 arg1:tripdata")));
    }

    /** What the FCM client does with a message or a new token: an intent to the app's MESSAGING_EVENT service. */
    private static void deliver(Intent intent) throws Exception {
        // setClass aims the intent at the messaging service whether or not it has an action.
        AppHost.startService(intent.setClass(AppHost.app(), SmartFirebaseMessagingService.class));
    }

    private static Notification shown() {
        // The app's push notifications are read by the id 301.
        return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(301);
    }

    private static JSONObject driver() {
        // The first driver in the test server's state is the one the tests log in or update.
        return AppHost.server.state().optJSONArray("drivers").optJSONObject(0);
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static void until(BooleanSupplier done) throws Exception {
        // done is checked before every step; while it stays false the loop fails once 12000 ms
        // have passed, and otherwise runs the looper for 50 ms.
        for (long end = System.currentTimeMillis() + 12000; !done.getAsBoolean(); AppHost.run(50))
            assertTrue("not in time", System.currentTimeMillis() < end);
    }
}
