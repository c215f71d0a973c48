/*
 * Static helpers shared by the background services: they post the foreground notification,
 * schedule or cancel a repeating alarm broadcast that restarts the service, and save MainServ's
 * JSON state in one SharedPreferences file. Each load method reads a key, falling back to "{}",
 * and puts the parsed object into MainServ's shared objects. Each save method writes those objects
 * as JSON text indented by 4 and commits synchronously. Device data is guarded by the
 * _deviceProperties lock and main configuration by the _mainDataMap lock, so a load and a save of
 * the same group never interleave. The clear methods change memory only; a later save call must
 * write the result.
 */
package com.miletec.carcloudvms.servtask;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.miletec.app.utils.JSONHelper;
import com.miletec.carcloudvms.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class MainServSupportHelper {

    /**
     * Single preferences file used by every load and save here; renaming it makes loads fall back
     * to "{}" and lose what was stored under the old name.
     */
    private static final String SERVSTORAGE_PREFRENCENAME = "preference";
    public static final String service_action_name = "com.miletec.carcloudvms.MOBILE_SERVICE";
    /**
     * One id for both startForeground and cancelNotification, so cancel removes exactly the
     * notification the foreground call posted.
     */
    private static int NOTI_ID_SERVICE = 121311;
    /**
     * RestartServ scans active notifications for this channel id to tell whether the main service
     * is already showing its notification.
     */
    public static final String NOTI_CHANNEL_ID = "carcloudvmsService";

    public final int RESTART_TIME_INTERVAL = 5;

    public static void cancelNotification(Service service) {
        NotificationManager mNotificationManager = (NotificationManager) service.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Removes the notification only; the service keeps running and stays foreground if it was
        // promoted.
        mNotificationManager.cancel(NOTI_ID_SERVICE);
    }

    public static void stopForeground(Service service) {
        // Passing true also removes the notification posted by startForegroundWithNotification.
        service.stopForeground(true);
    }

    public static Notification startForegroundWithNotification(Service service, int iconId, String atitle, String bcontent, String stit) {
        NotificationCompat.Builder builder;

        // Channels exist only from API 26; creating one whose id already exists does not add a
        // duplicate, so calling this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(
                    NOTI_CHANNEL_ID,
                    "차량커넥티드서비스", NotificationManager.IMPORTANCE_MIN);
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);
            builder = new NotificationCompat.Builder(service, NOTI_CHANNEL_ID);
        } else
            builder = new NotificationCompat.Builder(service);

        Intent intent = new Intent();
        // Tapping opens MainActivity by class name; CLEAR_TOP with SINGLE_TOP reuses a running
        // instance instead of stacking a new one.
        intent.setComponent(new ComponentName(service.getPackageName(), "com.miletec.carcloudvms.MainActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT updates any existing matching PendingIntent
        // instead of creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent)
                .setSmallIcon(iconId)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setVibrate(null)
                .setWhen(System.currentTimeMillis());

        //사용자화 main content
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // The expanded view shows bcontent as its single line under atitle, with stit as the
        // summary; no plain content title is set on the builder.
        inboxStyle.addLine(bcontent).setBigContentTitle(atitle)
                .setSummaryText(stit);

        builder.setStyle(inboxStyle);

        Notification notification = builder.build();//notification setting

        // Promotes the calling service using NOTI_ID_SERVICE; the built notification is also
        // returned to the caller.
        service.startForeground(NOTI_ID_SERVICE, notification);

        return notification;
    }

    /**
     * Builds with Notification.Builder(context, channelId) and NotificationChannel, which exist
     * only from API 26, so callers must run on O or later; the lint annotation only suppresses the
     * warning.
     */
    @SuppressLint("NewApi")
    private static void showNotificationA(Service service, String atitle, String bcontent, String stit) {
        // 사용할 notification의 객체를 가져온다
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel mChannel = new NotificationChannel(
                NOTI_CHANNEL_ID,
                "차량커넥티드서비스", NotificationManager.IMPORTANCE_MIN);
        mChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(mChannel);

        Notification.Builder builder = new Notification.Builder(service, NOTI_CHANNEL_ID);

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(service.getPackageName(), "com.miletec.carcloudvms.StartupActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent, 0);
        builder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notification_connecting2)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setVibrate(null)
                .setWhen(System.currentTimeMillis());

        //사용자화 main content
        android.app.Notification.InboxStyle inboxStyle = new android.app.Notification.InboxStyle();
        inboxStyle.addLine(bcontent).setBigContentTitle(atitle)
                .setSummaryText(stit);

        builder.setStyle(inboxStyle);

        //notification setting
        Notification notification = builder.build();

        // Posted through notify rather than startForeground, so the flag marks the notification
        // but does not promote the service.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        // 설정한 값으로 노티피케이션 동작시킨다
        notificationManager.notify(NOTI_ID_SERVICE, notification);
    }

    /**
     * Cancellation matches on the same component, action and request code 0, so this intent must
     * stay identical to the one in registerRestartAlarm or the alarm keeps firing.
     */
    public static void unregisterRestartAlarm(Context context) {
        Intent intent = new Intent(context, IntentBroadcastReceiver.class);
        intent.setAction("ACTION.Restart.PersistentService");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    public static void registerRestartAlarm(Context context) {
        Intent intent = new Intent(context, IntentBroadcastReceiver.class);
        intent.setAction("ACTION.Restart.PersistentService");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

        // We want the alarm to go off 10 seconds from now.
        long firstTime = SystemClock.elapsedRealtime() + (10 * 1000);

        // -- Schedule the alarm --
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Uses the elapsed-realtime clock, which keeps counting through sleep, and wakes the
        // device; e.g. called at 50,000 ms, it fires at 60,000, 70,000 and so on. Registering
        // again replaces the earlier alarm because the PendingIntent matches.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 10 * 1000, sender); // 10 seconds
    }

    /**
     * Restores device data under the _deviceProperties lock; on first run every key is missing, so
     * each entry becomes an empty object.
     */
    public static void loadDeviceDataSet(MainServ servObj) {
        synchronized (servObj._deviceProperties) {
            SharedPreferences pref = servObj.getSharedPreferences(SERVSTORAGE_PREFRENCENAME, Context.MODE_MULTI_PROCESS);
            String vehicleimage = pref.getString("vehicleimage", "{}");
            // Goes through JSONHelper.softCopy into the existing _vehicleImage; the field itself
            // is not reassigned.
            JSONHelper.softCopy(servObj._vehicleImage, JSONHelper.silentCreateJSONObject(vehicleimage));

            String dp0 = pref.getString("dp0", "{}");
            String mp0 = pref.getString("mp0", "{}");
            String raw_data = pref.getString("raw_data", "{}");
            String translated = pref.getString("translated", "{}");

            // Unlike _vehicleImage, these four entries are replaced with newly created objects.
            servObj._deviceProperties.put("dp0", JSONHelper.silentCreateJSONObject(dp0));
            servObj._deviceProperties.put("mp0", JSONHelper.silentCreateJSONObject(mp0));
            servObj._deviceProperties.put("raw_data", JSONHelper.silentCreateJSONObject(raw_data));
            servObj._deviceProperties.put("translated", JSONHelper.silentCreateJSONObject(translated));
        }
    }

    /**
     * Writes device data as indented JSON under the _deviceProperties lock and commits it.
     */
    public static void saveDeviceDataSet(MainServ servObj) {
        synchronized (servObj._deviceProperties) {
            SharedPreferences.Editor prefedit = servObj.getSharedPreferences(SERVSTORAGE_PREFRENCENAME, Context.MODE_MULTI_PROCESS).edit();
            prefedit.putString("vehicleimage", JSONHelper.silentToString(servObj._vehicleImage, 4));
            prefedit.putString("dp0", JSONHelper.silentToString(servObj._deviceProperties.get("dp0"), 4));
            prefedit.putString("mp0", JSONHelper.silentToString(servObj._deviceProperties.get("mp0"), 4));
            prefedit.putString("raw_data", JSONHelper.silentToString(servObj._deviceProperties.get("raw_data"), 4));
            prefedit.putString("translated", JSONHelper.silentToString(servObj._deviceProperties.get("translated"), 4));
            // commit is synchronous, so the write ends before the lock is released.
            prefedit.commit();
        }
    }

    /**
     * Restores the four main configuration objects under the _mainDataMap lock. new JSONObject
     * throws on malformed text, and the single catch ends the whole load: if "user" is malformed,
     * servcfg is loaded but user, vehicle and account stay as they were.
     */
    public static void loadMainDataSet(MainServ servObj) {
        synchronized (servObj._mainDataMap) {
            try {
                SharedPreferences pref = servObj.getSharedPreferences(SERVSTORAGE_PREFRENCENAME, Context.MODE_MULTI_PROCESS);
                String servcfg = pref.getString("servcfg", "{}");
                JSONHelper.softCopy(servObj._servCfg, new JSONObject(servcfg));
                String user = pref.getString("user", "{}");
                JSONHelper.softCopy(servObj._usercfg, new JSONObject(user));
                String vehicle = pref.getString("vehicle", "{}");
                JSONHelper.softCopy(servObj._vehiclecfg, new JSONObject(vehicle));
                String account = pref.getString("account", "{}");
                JSONHelper.softCopy(servObj._accountcfg, new JSONObject(account));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes all four main groups in one commit under the same lock used by the load.
     */
    public static void saveMainDataSetAll(MainServ servObj) {
        synchronized (servObj._mainDataMap) {
            SharedPreferences.Editor prefedit = servObj.getSharedPreferences(SERVSTORAGE_PREFRENCENAME, Context.MODE_MULTI_PROCESS).edit();
            prefedit.putString("servcfg", JSONHelper.silentToString(servObj._servCfg, 4));
            prefedit.putString("user", JSONHelper.silentToString(servObj._usercfg, 4));
            prefedit.putString("vehicle", JSONHelper.silentToString(servObj._vehiclecfg, 4));
            prefedit.putString("account", JSONHelper.silentToString(servObj._accountcfg, 4));
            prefedit.commit();
        }
    }

    /**
     * Resets service configuration to defaults in place, keeping any existing install date.
     */
    public static void initServCfgDataSet(JSONObject servCfgMap) {
        // Created per call because SimpleDateFormat is not thread-safe; a missing install date
        // becomes the current local time in this pattern.
        final SimpleDateFormat _sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // keep the existing install date across the reset
        String installdate = servCfgMap.optString("installdate", null);
        // 세션 데이터 정리: 이용약관, 보안초기화 언급된 경우임.
        JSONHelper.clear(servCfgMap);
        // Defaults after the reset: installed and alwayson are true, and both raw-receive flags
        // are false.
        JSONHelper.silentPut(servCfgMap, "installed", true);
        if (installdate == null)
            JSONHelper.silentPut(servCfgMap, "installdate", _sdformat.format(new Date()));
        else
            JSONHelper.silentPut(servCfgMap, "installdate", installdate);

        JSONHelper.silentPut(servCfgMap, "alwayson", true);

        JSONHelper.silentPut(servCfgMap, "receive_raw_btfound", false);
        JSONHelper.silentPut(servCfgMap, "receive_raw_location", false);
    }

    /**
     * Unlike the load and save methods, takes no lock and does not save. _servCfg is set back to
     * defaults rather than emptied, so installed and the install date remain.
     */
    public static void clearMainDataSetAll(MainServ servObj) {
        JSONHelper.clear(servObj._usercfg);
        JSONHelper.clear(servObj._accountcfg);
        JSONHelper.clear(servObj._vehiclecfg);
        JSONHelper.clear(servObj._servStatus);
        // servConfig는 초기상태로 !!!!!!
        initServCfgDataSet(servObj._servCfg);
    }

    /**
     * Leaves user and account configuration in memory; only vehicle configuration and service
     * status are cleared.
     */
    public static void clearMainDataSetForDetatch(MainServ servObj) { // _servCfg 는 삭제하지 않음
        JSONHelper.clear(servObj._vehiclecfg);
        JSONHelper.clear(servObj._servStatus);
    }

    /**
     * Writes one group chosen by byWhere. An unknown key writes nothing but still commits, and a
     * null key throws NullPointerException from the switch.
     */
    public static void saveMainDataSet(MainServ servObj, final String byWhere) {
        synchronized (servObj._mainDataMap) {
            SharedPreferences.Editor prefedit = servObj.getSharedPreferences(SERVSTORAGE_PREFRENCENAME, Context.MODE_MULTI_PROCESS).edit();
            switch (byWhere) {
                case "servcfg":
                    prefedit.putString("servcfg", JSONHelper.silentToString(servObj._servCfg, 4));
                    break;
                case "user":
                    prefedit.putString("user", JSONHelper.silentToString(servObj._usercfg, 4));
                    break;
                case "vehicle":
                    prefedit.putString("vehicle", JSONHelper.silentToString(servObj._vehiclecfg, 4));
                    break;
                case "account":
                    prefedit.putString("account", JSONHelper.silentToString(servObj._accountcfg, 4));
                    break;
            }
            prefedit.commit();
        }
    }

    /**
     * Battery optimization exemptions exist only from API 23 (M); older devices report true, as
     * nothing there can restrict the app this way.
     */
    public static boolean isAppOnWhiteList(PowerManager pm, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return pm.isIgnoringBatteryOptimizations(context.getPackageName());
        } else {
            return true;
        }
    }

    /**
     * The player releases itself when playback finishes, so the caller keeps no reference and may
     * call this again for each sound.
     */
    public static void playSound(final Context context, final int soundID) {
        final MediaPlayer sndPlayer = MediaPlayer.create(context, soundID);

        sndPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                sndPlayer.release();
            }
        });
        sndPlayer.start();
    }
}
