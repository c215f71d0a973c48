/*
 * Runs the lock-code and connection step of registering a Bluetooth OBD device. onCreate loads the
 * device parameters that an earlier step saved under "dparams" in the "regtemp1" preferences. The
 * confirm button starts a ConnectTask, which saves the updated parameters, asks the remote service
 * to connect, and polls the service status. The task then opens the vehicle-code screen, shows the
 * lock-code panel again, or shows a failure message. onRemoteMessage records broadcast statuses in
 * _topConnectionStatusBarMode, and onPostExecute reads that field to choose between a lock-code
 * retry and a failure. onResumeWithBinding checks permission, data network and Bluetooth, and
 * backs out with an alert when the network or Bluetooth is off.
 */
package com.miletec.carcloudvms.ui;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.MainThread;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miletec.carcloudvms.R;
import com.miletec.app.CZAppBroadcastIDs;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.JSONHelper;
import com.miletec.app.utils.runnable.ExRunnable2;

import org.json.JSONObject;

public class RegVehicleOBDStep2BActivity extends AppCommonActivity {
    private final String TAG = getClass().getSimpleName();
    private static final boolean trace = true;
    protected Activity _this = this;

    private boolean _first = true;
    private LinearLayout _next_resume_btn;
    private TextView _next_resume_txt;
    private String _phoneNumber;

    /**
     * Stays null until the confirm button is pressed, and then holds the trimmed text, which must
     * be at least 4 characters long; doInBackground sends "*0000" in its place while it is null.
     */
    private String _input_lockcode=null;
    /**
     * Holds the parameters read from preferences in onCreate; doInBackground adds daddr, dclass
     * and accessid and writes the whole object back under the same key.
     */
    private JSONObject _tempDParams;

    /**
     * Holds the last status passed to changeTopConnectingBar and starts as "none"; onPostExecute
     * checks it for "notauthorized" after the connection attempt ends.
     */
    private String _topConnectionStatusBarMode="none";

    /**
     * Runs one connection attempt: it swaps panels on the main thread, sends the request and polls
     * in the background, and picks the next screen from the returned code. An AsyncTask runs only
     * once, so each click builds a new instance.
     */
    private class ConnectTask extends AsyncTask<JSONObject,Integer,Integer> {
        private ProgressDialog progressDialog;
        /**
         * These result codes are returned by doInBackground and compared in onPostExecute; every
         * code except OK leads to the failure or lock-code branch.
         */
        public static final int CONNECTTASK_ERR_OK=0;
        public static final int CONNECTTASK_ERR_FAILTOCONNECT=1;
        public static final int CONNECTTASK_ERR_REMOTE_ERROR=98;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hideKeyboard(_this);
            TextView txtview = (TextView) findViewById(R.id.txt_connecting);
            txtview.setText("장치와 연결중입니다.");

            ProgressBar progbar = (ProgressBar) findViewById(R.id.pg_connecting);
            progbar.setProgress(0);
            progbar.setVisibility(View.VISIBLE);

            // Swaps the lock-code panel for the progress panel while the attempt runs.
            findViewById(R.id.layout_connecting).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_lockcode).setVisibility(View.GONE);
        }

        @MainThread
        @Override
        protected void onProgressUpdate(Integer... values) {

            ProgressBar progbar = (ProgressBar)findViewById(R.id.pg_connecting);
            if( progbar!=null )
                progbar.setProgress(values[0]); // progress
        }

        @Override
        protected void onPostExecute(Integer reserror) {
            TextView txtview = (TextView) findViewById(R.id.txt_connecting);
            ProgressBar progbar = (ProgressBar) findViewById(R.id.pg_connecting);
            // The bar is set to full whatever the outcome, before the branch is chosen.
            progbar.setProgress(100);

            if( reserror==CONNECTTASK_ERR_OK ) {
                txtview.setText("장치와 연결되었습니다.");

                // Waits 1200 ms so the connected message is visible before the next activity
                // starts.
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        // 다음 단계: 자동차 정보 입력
                        Intent i = new Intent(_this, RegVehicleFindVPCodeActivity.class);
                        startActivity(i);
                    }
                }, 1200);
                return;
            }

            // The mode becomes "notauthorized" only if a DEVICE_CONNECT_NOAUTHORIZED broadcast
            // arrived before the task ended. In that case the lock-code panel returns after 1200
            // ms so the user can try another code.
            if( _topConnectionStatusBarMode.equals("notauthorized") ) {
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        // 연결 표시를 숨기고 잠금코드 입력창을 보여준다.
                        View v = findViewById(R.id.layout_connecting);
                        if( v!=null ) v.setVisibility(View.GONE);
                        v = findViewById(R.id.layout_lockcode);
                        if( v!=null ) v.setVisibility(View.VISIBLE);
                    }
                }, 1200);
                return;
            } else {
                // Covers REMOTE_ERROR and FAILTOCONNECT when no authorization failure was
                // reported: the bar is hidden and the failure text stays on screen.
                progbar.setVisibility(View.GONE);
                txtview.setText("장치와 연결에 실패 하였습니다.");
            }
        }

        @Override
        protected Integer doInBackground(JSONObject... jsonObjects) {

            JSONObject device_info = jsonObjects[0];

            JSONHelper.silentPut(_tempDParams,"daddr", device_info.optString("device_addr"));
            JSONHelper.silentPut(_tempDParams, "dclass", device_info.optString("device_class"));
            JSONHelper.silentPut(_tempDParams, "accessid", _input_lockcode == null ? "*0000" : _input_lockcode);

            // The parameters are committed before the connect request, so the stored daddr, dclass
            // and accessid persist whether or not the connection succeeds.
            SharedPreferences.Editor ed = getSharedPreferences("regtemp1",0).edit();
            ed.putString("dparams", _tempDParams.toString());
            ed.commit();

            try {
                // 장치 접속 요청 보내기...
                try {
                    // Sends the same address, class and access id that were just stored. If
                    // building the JSON throws, the request is skipped, but the polling below
                    // still runs.
                    JSONObject rres = _remoteUIHelper.requestJSONObjectServFun("request_tripengine_connect_to", 0, null, new JSONObject()
                            .put("daddr", device_info.optString("device_addr"))
                            .put("dclass", device_info.optString("device_class"))
                            .put("accessid",_input_lockcode==null ? "*0000" : _input_lockcode) );

                } catch (org.json.JSONException e) {
                    // 잘못된 값으로 요청한 경우로 연산된다.
                }
                String backend_mode="";
                // Polls at most 9 times (i = 1 to 9), one second apart, and stops as soon as
                // backend_mode is no longer "connecting". After each poll that is still
                // connecting, it publishes 100*i/10 percent, which gives 10, 20, and so on up to
                // 90.
                for( int i=1; i < 10 ; i++) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    // 연결 상태 체크
                    JSONObject resjson = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servstatus", null);
                    // optString returns "" when the key is missing, so the loop ends and the
                    // switch falls through to FAILTOCONNECT.
                    backend_mode = resjson.optString("backend_mode");
                    Log.e(TAG,String.format("backendmode:%s , %s",backend_mode,resjson.toString()) );
                    if( backend_mode.equals("connecting") == false )
                        break;

                    publishProgress((100 * i / 10));
                }

                // Only "connected" yields OK. "none", an empty or unknown value, or a status still
                // "connecting" after the last poll all end in FAILTOCONNECT.
                switch(backend_mode)
                {
                    case "connected":
                        return CONNECTTASK_ERR_OK;
                    case "none":
                        return CONNECTTASK_ERR_FAILTOCONNECT;
                }
            } catch (RemoteException e) {
                // A RemoteException from either request ends the task with REMOTE_ERROR.
                e.printStackTrace();
                return CONNECTTASK_ERR_REMOTE_ERROR;
            }
            return CONNECTTASK_ERR_FAILTOCONNECT;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regvehicle_obdstep2b);

        CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content),"outlayer",TAG);
        CZApplication.activateBackButton(_this, R.id.layout_back);
        ((CZApplication) this.getApplication()).registerActivity(this);
// Connecting 부분.
        ViewGroup vg = (ViewGroup)findViewById(R.id.layout_connecting);
        // getLayoutTransition returns null when the ViewGroup has no transition, so the layout
        // must give this panel one. CHANGING animates the panel's own size changes.
        LayoutTransition mTransitioner = vg.getLayoutTransition();
        mTransitioner.enableTransitionType(LayoutTransition.CHANGING);
        String dparams = getSharedPreferences("regtemp1",Context.MODE_PRIVATE).getString("dparams",null);
        _tempDParams = JSONHelper.silentCreateJSONObject(dparams);
        String dname = _tempDParams.optString("dname");
        String ddesc = _tempDParams.optString("ddesc");

        _next_resume_txt = (TextView) findViewById(R.id.txt_next);
        _next_resume_txt.setText("검색중");

        View lwrap = findViewById(R.id.btn_confirm_lockcode);
        lwrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText et = (EditText) findViewById(R.id.edit_lockcode);
                // Input shorter than 4 characters after trimming shows a field error and starts no
                // task.
                _input_lockcode = et.getText().toString().trim();

                if (_input_lockcode.length() < 4) {
                    et.setError("4자리 이상 입력해 주세요");
                    return;
                }

                // The device is the one the scan step saved in "dparams".
                JSONObject device_info = new JSONObject();
                // The saved keys are copied under the device_addr and device_class names that
                // doInBackground reads from its argument.
                JSONHelper.silentPut(device_info, "device_addr", _tempDParams.optString("daddr"));
                JSONHelper.silentPut(device_info, "device_class", _tempDParams.optString("dclass"));
                ConnectTask conn = new ConnectTask();
                conn.execute(device_info);
            }
        });
    }
    private void changeTopConnectingBar(final String status, final JSONObject params)
    {
        // Posts the update to the UI thread and carries status and params in an ExRunnable2, which
        // run reads back through getParam and getParam2.
        runOnUiThread(new ExRunnable2<String,JSONObject>(status,params)
        {
            @Override
            public void run() {
                String status = getParam();
                JSONObject infoparams = getParam2();

                TextView txtview = (TextView)findViewById(R.id.txt_connecting);

                // 확실하게 초기상태 셋을 여기서 한다.
                _topConnectionStatusBarMode = status;
                switch(status)
                {
                    case "synchronized":
                        txtview.setText("장치와 연결되었습니다.");
                        break;
                    case "connecting":
                        txtview.setText("장치와 연결중 입니다.");
                        break;
                    case "ioerror":
                        txtview.setText("장치에 연결할 수 없습니다.");
                        break;
                    case "notauthorized":
                        txtview.setText("장치 인증에 실패하였습니다.");
                        break;
                    case "unknown":
                        txtview.setText("연결과정에 알 수 없는 에러가 발생했습니다.");
                        break;
                }
            }
        });
    }

    private String getTopConnectionStatusBarMode()
    {
        return _topConnectionStatusBarMode;
    }

    @Override
    public void onRemoteMessage(int id,int arg1,Bundle bundle)
    {
        Log.e(TAG,"msgid:"+id);

        // Maps each broadcast id to a status string for changeTopConnectingBar.
        switch (id) {
            // 장치 접속 완료

            case CZAppBroadcastIDs.MODE_CONNECTED:
                try {
                    String params = bundle.getString("params");
                    changeTopConnectingBar("connected", new JSONObject()
                            .put("daddr", bundle.getString("daddr"))
                            .put("dname", bundle.getString("dname")));
                } catch (org.json.JSONException e) {
                }

                break;
            // 서버와 접속 환료
            case CZAppBroadcastIDs.DEVICE_CONNECT_SYNCHRONIZED:
                try {
                    // If either profile string is not valid JSON, the JSONException is caught
                    // silently and this status update is dropped.
                    changeTopConnectingBar("synchronized", new JSONObject()
                            .put("daddr", bundle.getString("daddr"))
                            .put("dname", bundle.getString("dname"))
                            .put("device_profile", new JSONObject(bundle.getString("device_profile")))
                            .put("mobility_profile", new JSONObject(bundle.getString("mobility_profile"))));
                } catch (org.json.JSONException e) {
                }
                break;
            // 서버와 접속 도중 I/O ERROR - 즉 BT 연결 Error가 발생했을 경우.
            case CZAppBroadcastIDs.DEVICE_CONNECT_IOERROR: // Remote application error (IO error)
                // I/O and authorization failures carry no parameters.
                changeTopConnectingBar("ioerror",null );
                break;
            // 장치 Server 접속 요청을 하였으나 Lock Code가 일치 하지 않음.
            case CZAppBroadcastIDs.DEVICE_CONNECT_NOAUTHORIZED: // Not Authorized
                changeTopConnectingBar("notauthorized",null );
                break;

            case CZAppBroadcastIDs.MODE_CONNECTING:
                try {
                    String params = bundle.getString("params");
                    changeTopConnectingBar("connecting", new JSONObject()
                            .put("daddr", bundle.getString("daddr"))
                            .put("dname", bundle.getString("dname")));
                } catch (org.json.JSONException e) {
                }
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both panels are hidden on every resume; only the task's own steps show them again.
        findViewById(R.id.layout_lockcode).setVisibility(View.GONE);
        findViewById(R.id.layout_connecting).setVisibility(View.GONE);
    }

    JSONObject _usercfg;
    JSONObject _servcfg;

    @Override
    public void onResumeWithBinding(Messenger messenger) {
        Log.e(TAG, "On onResumeWithBinding");

        String[] perms = new String[]{
                Manifest.permission.READ_PHONE_STATE
        };

        // If the permission is not granted, the helper opens its dialog with request code 1 and
        // none of the checks below run.
        if (AppHelper.checkPermissionsAndOpenDialogActivity(perms, _this, 1) == false) {
            return;
        }

        try {
            // Any exception while reading the line number leaves _phoneNumber null.
            _phoneNumber = ((TelephonyManager) _this.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (Exception e) {
            _phoneNumber = null;
        }

        if (AppHelper.isDataNetworkAvaible((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)) == false) {
            AppHelper.showSafeAlertDialog(this, "알림", "데이터 네트워크를 켜주세요", new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
            return;
        }

        if (isTurnedOnBluetooth() == false) {
            AppHelper.showSafeAlertDialog(this, "알림", "블루투스를 켜주세요", new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
            return;
        }

        // The configurations are read only once per instance. A RemoteException resets _usercfg to
        // null so that the next resume tries again.
        if (_usercfg == null) {
            try {
                _usercfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "user", null);
                _servcfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servcfg", null);
            } catch (RemoteException e) {
                e.printStackTrace();
                _usercfg = null;
            }
        }
    }

    /**
     * Returns false when the device has no adapter or when the check throws.
     */
    public static boolean isTurnedOnBluetooth() {
        try {
            BluetoothAdapter bt_adapter = BluetoothAdapter.getDefaultAdapter();
            if (bt_adapter == null) return false;
            return bt_adapter.isEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "On Pause");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
