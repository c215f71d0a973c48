/*
 * Finds services that answer the MOBILE_SERVICE action, picks one by package priority, binds to it
 * and exchanges Messenger messages with it. When the connection comes up, the activity sends
 * MSG_REGISTER_CLIENT with _rxMessenger as the reply target, and IncomingHandler logs the
 * "MyString" value of each reply. Tapping the logo opens the login screen and also sends the
 * service a test bundle. onDestroy unbinds only while the connection callback reports the service
 * as connected.
 */
package com.miletec.carcloudvms;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;

public class StartupActivityBackup extends AppCompatActivity
{
    public static final String service_action_name = "com.miletec.carcloudvms.MOBILE_SERVICE";
    /**
     * Package names tried in this order when more than one installed package offers the service
     * action.
     */
    public static final String top_priority_packagename = "com.miletec.carcloudvms";
    public static final String second_priority_packagename = "com.miletec.carcloud";

    protected String TAG = getClass().getSimpleName();
    /**
     * Lets the anonymous listeners below reach the activity, where plain this would mean the
     * listener itself.
     */
    protected Activity _this = this;    // reference member

    private ServiceConnection myConnection;

    private Intent _runIntent;
    private Messenger _servMessanger;
    /**
     * Set true in onServiceConnected and false in onServiceDisconnected; onDestroy reads it to
     * decide whether to unbind.
     */
    private boolean _servMessangerBound;

    public final int MSG_REGISTER_CLIENT = 1;
    public final int MSG_UNREGISTER_CLIENT = 2;

    /**
     * Its IncomingHandler is created with the activity, so replies are handled on the looper of
     * the thread that constructs the activity.
     */
    final Messenger _rxMessenger = new Messenger(new IncomingHandler());

    public StartupActivityBackup()
    {
        // Built in the constructor so the connection object already exists when onCreate calls
        // bindService.
        myConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                _servMessanger = new Messenger(service);
                _servMessangerBound = true;

                Message msg = Message.obtain(null, MSG_REGISTER_CLIENT);
                // replyTo tells the service where to send its answers, which then arrive at
                // IncomingHandler.
                msg.replyTo = _rxMessenger;

                try
                {
                    _servMessanger.send(msg);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                Log.e(TAG, "ok binded");
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                _servMessanger = null;
                _servMessangerBound = false;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        // name tag
        CZApplication.attachDbgNameTag(this,
                findViewById(android.R.id.content), "outlayer", TAG);

        // go to login if clicked logo
        findViewById(R.id.logo).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent loginIntent = new Intent(_this, LoginboxActivity.class);
                startActivity(loginIntent);

                // Message.obtain() leaves what at 0, so this carries only the "MyString" bundle
                // and no register or unregister code.
                Message msg = Message.obtain();
                Bundle b = new Bundle();
                b.putString("MyString", "HI HI");
                msg.setData(b);

                try
                {
                    _servMessanger.send(msg);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // select service intent for MainServ
        Intent[] infos = AppHelper.queryServiceIntents(_this, service_action_name);
        // A null result means no service matched the action, and nothing is bound.
        if (infos != null)
        {
            Intent intent = null;
            // multiple package csp feature set, follow the priority
            if (infos.length > 1)
            {
                // 1st priority
                for (int i = 0; i < infos.length; i++)
                {
                    intent = infos[i];
                    String pkgName = intent.getComponent().getPackageName();
                    if (top_priority_packagename.equals(pkgName))
                    {
                        break;
                    }
                    // Resetting after each miss keeps intent null after the loop unless the break
                    // fired on a match.
                    intent = null;
                }
                if (intent == null)
                {
                    // 2nd priority
                    for (int i = 0; i < infos.length; i++)
                    {
                        intent = infos[i];
                        String pkgName = intent.getComponent().getPackageName();
                        if (second_priority_packagename.equals(pkgName))
                        {
                            break;
                        }
                        intent = null;
                    }
                    // or select first service
                    if (intent == null)
                    {
                        intent = infos[0];
                    }
                }
            }
            else
                intent = infos[0];

            // BIND_AUTO_CREATE starts the service if needed; onServiceConnected runs later, not
            // during this call.
            this.bindService(intent, myConnection, Context.BIND_AUTO_CREATE);
            Log.e(TAG, "run bind service");
        }
        else
        {
            Log.e(TAG, "can't find service");
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (_servMessangerBound)
        {
            this.unbindService(myConnection);
        }
    }

    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // A reply without a "MyString" entry logs null as the text.
            String str = msg.getData().getString("MyString");
            Log.e(TAG, String.format("ok activity msg received " + str));
        }
    }
}
