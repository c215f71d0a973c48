/*
 * Short-lived service that brings MainServ back up. Each start command checks whether the app is
 * exempt from battery optimization, stores the answer in MainServ.USE_UNREVEAL_RESTART, starts
 * MainServ with cmd "config", and stops itself. When the app is exempt, it first goes foreground
 * with its own ongoing notification, unless the main service channel already shows one, and drops
 * it after the hand-off. START_NOT_STICKY keeps the system from recreating it.
 */
package com.miletec.carcloudvms.servtask;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.miletec.carcloudvms.R;

public class RestartServ extends Service {
    protected final static String TAG = "RestartServ";
    private static final boolean trace = true;

    /**
     * Differs from the helper's 121311, so this notification and the main service's do not replace
     * each other.
     */
    private static int NOTI_ID_SERVICE = 102;



    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent){
        return super.onUnbind(intent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Stored in a static field on MainServ before MainServ is started, so the value is set
        // when that start command is sent.
        MainServ.USE_UNREVEAL_RESTART = MainServSupportHelper.isAppOnWhiteList((PowerManager) this.getSystemService(Context.POWER_SERVICE), this.getApplicationContext());

        if (trace) Log.e(TAG, String.format("RestartServ.class, run onStartCommand with NOT_STICKY"));

        if (MainServ.USE_UNREVEAL_RESTART) {
            if (trace) Log.e(TAG, String.format("unreveal restart (so startservice MainServ on foreground)"));
            Log.e(TAG, "start self foreground with noti for unreveal");
            startForegroundWithNoti(this,"카클라우드");

            // in unreveal state, start MainServ on foreground without some checking
            Intent _fserv = new Intent(this, MainServ.class);
            // Both branches send the same "config" command; they differ only in whether this
            // service goes foreground first.
            _fserv.putExtra("cmd", "config");
            this.startService(_fserv);

            // to avoid foreground with noti on another reveal
            this.stopForeground(true);
            // Stopping right after the hand-off keeps this service alive only for the length of
            // one start command.
            this.stopSelf();
            Log.e(TAG, "stop foreground & stop self after unreveal start");
        }
        else {
            if (trace) Log.e(TAG, String.format("normal restart (start MainServ on background, so it's up to MainServ for ALIVE by noti)"));
            // normal style
            Intent _bserv = new Intent(this, MainServ.class);
            _bserv.putExtra("cmd", "config");
            // No foreground notification here; the started MainServ runs without one from this
            // service.
            this.startService(_bserv);
            this.stopSelf();
        }

        return START_NOT_STICKY;
    }

    /**
     * Does nothing below API 26. Returns early if any active notification is on the main service
     * channel, so two foreground notifications never show at once.
     */
    private void startForegroundWithNoti(Service service, String contentSubStr) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "carcloudvmsRestartService")
            .setSmallIcon(R.drawable.ic_notification_sync)
            .setContentTitle(contentSubStr)
            .setAutoCancel(false)
            .setOngoing(true);

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (StatusBarNotification not : mNotificationManager.getActiveNotifications())
                if (not.getNotification().getChannelId().equals("carcloudvmsService"))
                    return; // 실행중인 서비스 스킵

            // Minimum importance, no badge and no sound keep the brief notification unobtrusive.
            NotificationChannel notificationChannel = new NotificationChannel("carcloudvmsRestartService", "carcloudvmsRestartService", NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(notificationChannel);
            service.startForeground(NOTI_ID_SERVICE, builder.build());
        }
    }

    /**
     * Same pattern as startForegroundWithNoti with a separate channel: it returns without
     * promoting if an active notification's channel is "carcloud", and does nothing below API 26.
     */
    private void startNotificationForFG(String contentSubStr, String contentSubStr2) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "carcloudService")
                .setSmallIcon(R.drawable.ic_notification_sync)
                .setContentTitle(contentSubStr2)
                .setAutoCancel(false)
                .setOngoing(true); // work on foreground mode

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StatusBarNotification[] notis = mNotificationManager.getActiveNotifications();
            for (int i = 0; i < notis.length; i++)
            {
                StatusBarNotification _capture = notis[i];
                if (_capture.getNotification().getChannelId().equals("carcloud"))
                    return; // 실행중인 서비스 스킵
            }
            NotificationChannel notificationChannel = new NotificationChannel("carcloudService", "carcloudService", NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);

            mNotificationManager.createNotificationChannel(notificationChannel);

            startForeground(NOTI_ID_SERVICE, builder.build());
        }
    }

}
