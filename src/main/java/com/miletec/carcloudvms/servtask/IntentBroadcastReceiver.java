/*
 * Restarts the background service after the device boots or when the custom restart action is
 * broadcast. On Android O and later it starts RestartServ as a foreground service. On older
 * versions it starts MainServ directly with the extra cmd set to config. Power connect and
 * disconnect broadcasts are accepted but do nothing.
 */
package com.miletec.carcloudvms.servtask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

public class IntentBroadcastReceiver extends BroadcastReceiver {

    private static final boolean trace = false;
    private final String TAG = getClass().getSimpleName();
    public static final String ACTION_RESTART_PERSISTENTSERVICE = "ACTION.Restart.PersistentService";
    public static final Class SERVICE_CLASS = MainServ.class;
    public static final Class RESTART_CLASS = RestartServ.class;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // From Android O, a service started from the background must go through
            // startForegroundService. A plain startService call is refused there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, RESTART_CLASS));
            } else {
                Intent serviceIntent = new Intent(context, SERVICE_CLASS);
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                serviceIntent.putExtra("cmd","config");
                context.startService(serviceIntent);
            }
        } else if (action.equals(ACTION_RESTART_PERSISTENTSERVICE)) {
            // Only the restart path catches IllegalStateException, which the platform throws when
            // a service start is not allowed; the failure is printed and the broadcast ends. On
            // the boot path the same exception propagates out of onReceive.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, RESTART_CLASS));
                }else{
                    Intent serviceIntent = new Intent(context, SERVICE_CLASS);
                    serviceIntent.putExtra("cmd","config");
                    context.startService(serviceIntent);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
        }else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
        }
    }

}
