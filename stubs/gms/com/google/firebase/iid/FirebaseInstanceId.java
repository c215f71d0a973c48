// Stand-in for Firebase's FirebaseInstanceId: the token is made once (random) and kept on the phone in the
// SharedPreferences "com.google.android.gms.appid" (key "token"), so every later call gives the same token.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<InstanceIdResult> getInstanceId() {
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        final String token;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
            String kept = prefs.getString("token", null);
            if (kept == null) {
                kept = UUID.randomUUID().toString();
                prefs.edit().putString("token", kept).commit();
            }
            token = kept;
        }
        // The task is complete on return; the real one completes later.
        source.setResult(() -> token);
        return source.getTask();
    }
}
