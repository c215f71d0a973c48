/*
 * Test service: each start command makes it foreground with a fixed notification; START_NOT_STICKY
 * means the system will not recreate it after it is killed.
 */
package com.miletec.carcloudvms.servtask;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.miletec.carcloudvms.R;

public class MainServTest extends Service {

    protected static String TAG = "MainServTest";

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        MainServSupportHelper.startForegroundWithNotification(this,
                R.drawable.ic_notification_message, "카클라우드테스트", "테스트중입니다.", "테스트");
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported.
        return null;
    }

}
