// Stand-in for Firebase's FirebaseMessagingService: a plain Service. Each delivered intent is handled on one worker
// thread, as the real one does: action "com.google.firebase.messaging.NEW_TOKEN" calls onNewToken with the extra
// "token"; any other intent's extras become a RemoteMessage (see there for the key names) for onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(() -> {
            try {
                // onDeletedMessages is never called here; the real service calls it for
                // deleted-messages intents.
                if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction()))
                    onNewToken(intent.getStringExtra("token"));
                else
                    onMessageReceived(new RemoteMessage(intent.getExtras() != null ? intent.getExtras() : new Bundle()));
            } finally {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
