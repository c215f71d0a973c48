package com.miletec.carcloudvms.servtask;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.miletec.carcloudvms.R;
import com.miletec.app.CZRemoteConnection;
import com.miletec.app.utils.JSONHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives FCM pushes and token refreshes, shows them as a notification or toast, or relays custom
 * requests over a CZRemoteConnection to the MOBILE_SERVICE component.
 */
public class SmartFirebaseMessagingService extends FirebaseMessagingService {
    private final String TAG = this.getClass().getName();

    private static final boolean trace = true;
    private static int NOTI_ID = 301;

    Handler _supportHandler;
    Looper _supportHandlerLooper;
    Object _supportHandlerCreatingSyncObject = new Object();
    /**
     * Lazily creates one lowest-priority daemon HandlerThread whose looper is handed to
     * CZRemoteConnection; the double null check under the lock keeps two callers from each
     * starting a thread.
     */
    public void checkSupportHandler(){
        if(_supportHandler==null) {
            synchronized (_supportHandlerCreatingSyncObject) {
                if(_supportHandler==null){
                    HandlerThread hth = new HandlerThread("upload handle thread ", Process.THREAD_PRIORITY_LOWEST);
                    hth.setDaemon(true);
                    hth.start();
                    // The looper must be stored before _supportHandler, since callers that see a
                    // non-null handler skip the lock and then read the looper.
                    _supportHandlerLooper = hth.getLooper();
                    _supportHandler = new Handler(_supportHandlerLooper);
                }
            }
        }
    }

    public SmartFirebaseMessagingService() {
        super();
    }

    /**
     * Called when message is received.
     * 메시지 수신시 호출됨.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // [START_EXCLUDE]
        // There are two types of messages data messages and notification messages. Data messages are handled
        // here in onMessageReceived whether the app is in the foreground or background. Data messages are the type
        // traditionally used with GCM. Notification messages are only received here in onMessageReceived when the app
        // is in the foreground. When the app is in the background an automatically generated notification is displayed.
        // When the user taps on the notification they are returned to the app. Messages containing both notification
        // and data payloads are treated as notification messages. The Firebase console always sends notification
        // messages. For more see: https://firebase.google.com/docs/cloud-messaging/concept-options
        // [END_EXCLUDE]

        // send 함수로 푸시 메세지를 보낼 때 개발자가 설정한 메세지 페이로드를 수신할 수 있다.
        super.onMessageReceived(remoteMessage);

        Log.e(TAG, "remote message " + remoteMessage);
        // Check if message contains a notification payload.
        // 수신된 메세지에 notification 콘텐츠가 존재하는 경우 처리한다.
        if (remoteMessage.getNotification() != null) {
            // Notification payloads reach this method only while the app is in the foreground, so
            // the system tray covers the background case without this call.
            trace(String.format("title:%s\nbody:%s", remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody()));
            // notification 메세지 호출.
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }

        // [START_EXCLUDE]
        // Additionally, if additional custom payload(s) is(are) provided during the push message API call and you want to do something in addition to logging/displaying the payload(s) provided through the notification tray (such as parsing or processing the payload(s) to do various things in the background such as start sync service, download big image, sync new content, etc.), then you can use the payload(s) provided from the remoteMessage object.
        // if the app is in background, the os display a notification in the tray for you so you only use this class if you want to do something in addition to just the notification stuff, this is an optional place for you additional code
        // [END_EXCLUDE]
        JSONObject jsobj;
        // A message can carry both a notification and a data payload, and both branches then run,
        // so one push may raise two alerts.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> mp = remoteMessage.getData();
            if(mp!=null){
                jsobj = new JSONObject(mp);
                trace("msgdata: " + JSONHelper.silentToString(jsobj,4)); // not a format: URL-encoded text holds %
                routeDataNotification(jsobj);
            } else {
                trace(String.format("msgdata is null"));
            }
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        if (trace) Log.e(TAG, "Refreshed token (new): " + s);
        checkSupportHandler();
        CZRemoteConnection czc = null;
        try {
            // A fresh connection is opened per token and closed in finally; a RemoteException only
            // logs, so that token is not pushed to the service.
            czc = CZRemoteConnection.openCZRemoteConnection(this, "com.miletec.carcloudvms.MOBILE_SERVICE",getPackageName(),_supportHandlerLooper);
            czc.invokeRemoteJSONObjectFun("update_push_token",0,s,null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }finally {
            if(czc!=null){
                try{ czc.close(); } catch (Exception e2 ){}
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    private void routeDataNotification(JSONObject jobj) {
        // optString returns "" for a missing key, never null, so a message without msgtype falls
        // to the last branch and is shown as a notification.
        String xmsgtype = jobj.optString("msgtype");
        if (xmsgtype == null)
            return;
        if (xmsgtype.equals("simple_noti")) {
            String msgtitle="bad encoding text", msgbody="bad encoding text";
            try{
                // Title and text arrive URL-encoded; a '+' decodes to a space. The fallback text
                // is used only if UTF-8 is unsupported, and a malformed %-escape throws
                // IllegalArgumentException, which is not caught here.
                msgtitle = URLDecoder.decode(jobj.optString("title", ""), "UTF-8");
                msgbody = URLDecoder.decode(jobj.optString("text", ""), "UTF-8");
            } catch (UnsupportedEncodingException e){
                msgtitle="bad encoding text";
                msgbody="bad encoding text";
            }
            // Only the body is shown, as a toast (on the main looper: this worker thread has none); the title is unused.
            final String toastText = msgbody;
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, toastText, Toast.LENGTH_LONG).show());
        } else if (xmsgtype.equals("custom")) {
            try{
                // params is itself a JSON string inside the data map, so it is parsed a second
                // time; a parse error is caught and logged.
                String params = jobj.optString("params", null);
                if (params != null) {
                    onGenieCustomRequest(new JSONObject(params));
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            String msgtitle="bad encoding text", msgbody="bad encoding text";
            try{
                msgtitle = URLDecoder.decode(jobj.optString("title", ""), "UTF-8");
                msgbody = URLDecoder.decode(jobj.optString("text", ""), "UTF-8");
            } catch (UnsupportedEncodingException e){
                msgtitle="bad encoding text";
                msgbody="bad encoding text";
            }
            sendNotification(msgtitle, msgbody);
        }
    }

    /**
     * 수신된 메세지를 Notification을 통해 표시해준다.
     */
    private void sendNotification(String messageTitle, String messageBody) {
        // getLaunchIntentForPackage returns null when the package has no launcher activity, which
        // would throw here.
        Intent intent = getPackageManager()
                .getLaunchIntentForPackage(getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 1 and FLAG_ONE_SHOT are shared by every notification, so a later one
        // replaces the pending intent of an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "carcloudvms")
                .setSmallIcon(R.drawable.ic_notification_message)
                .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a notification is not shown without its channel; creating an existing
        // channel again does nothing, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(
                    new NotificationChannel("carcloudvms",
                            "carcloudvms", NotificationManager.IMPORTANCE_DEFAULT));

        // NOTI_ID is fixed, so each new notification replaces the previous one rather than
        // stacking.
        notificationManager.notify(NOTI_ID /*ID of notification*/, notificationBuilder.build());
    }

    /**
     * Handles "custom" pushes; only type "rsync" sends anything, while "voice_noti" just opens and
     * closes a connection.
     */
    public void onGenieCustomRequest(JSONObject jobj) {
        if (jobj == null)
            return;

        try {
            Log.e(TAG,"genie custom request: "+jobj.toString(4));
        } catch (Exception e) {}

        checkSupportHandler();

        String type = jobj.optString("type","");
        if(type.equals("rsync") || type.equals("voice_noti")){
            CZRemoteConnection czc = null;
            try {
                czc = CZRemoteConnection.openCZRemoteConnection(this,"com.miletec.carcloudvms.MOBILE_SERVICE",getPackageName(),_supportHandlerLooper);
                if(type.equals("rsync")) {
                    Bundle rsp = new Bundle();
                    rsp.putString("cmd", jobj.optString("cmd", null));
                    rsp.putString("type", "text/json");
                    // optJSONObject returns null when "params" is missing or not an object, so
                    // this throws NullPointerException, which is not caught here; the Bundle is
                    // built but not sent.
                    rsp.putString("params", jobj.optJSONObject("params").toString());
                    // Forwards the command name and params to the service's "rsync" function.
                    czc.invokeRemoteJSONObjectFun("rsync", 0, jobj.optString("cmd", null), jobj.optJSONObject("params"));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                if (czc != null) {
                    try {
                        czc.close();
                    } catch (Exception e2) {
                    }
                }
            }
        }
    }

    private void trace(String str) {
        if (trace)
            Log.d(TAG, str);
    }
}
