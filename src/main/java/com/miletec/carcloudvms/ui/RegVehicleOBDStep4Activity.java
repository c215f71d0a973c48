/*
 * Runs the last step of an OBD vehicle registration: once the service connection is bound, it
 * reads the config data sets, prefills the odometer for an already known vehicle, and one second
 * later starts SetupTask. SetupTask asks the background service to install the vehicle driver
 * ("vsetup"), polls "servstatus" to move a progress bar, then calls "vsetup_apply". Only a
 * SETUPERR_OK result reveals the odometer input and arms the confirm button. Confirming registers
 * or updates the vehicle through VMSReqHelper, clears the "regtemp1" preferences that earlier
 * steps filled, stops the backend app and restarts into StartupActivity for a fresh login.
 */
package com.miletec.carcloudvms.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.miletec.carcloudvms.R;
import com.miletec.carcloudvms.servtask.SetupTaskConstant;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.JSONHelper;
import com.miletec.app.utils.SQLHelper;
import com.miletec.app.utils.lib.VMSReqHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RegVehicleOBDStep4Activity extends AppCommonActivity {
    private static final boolean trace = true;
    private final String TAG = this.getClass().getSimpleName();
    protected Activity _this = this;

    /**
     * Data sets read from the service in onResumeWithBinding; onConfirmBtn and
     * updateVehicleRegistration dereference them, so they depend on that read having succeeded.
     */
    private JSONObject _servcfg = null;
    private JSONObject _syncedAccountCfg =null;
    private JSONObject _syncedUserCfg =null;
    private JSONObject _syncedVehicleCfg =null;
    /**
     * Device and vehicle choices saved by earlier registration steps in the "regtemp1"
     * preferences; an empty object when a key was never written.
     */
    private JSONObject _cached_dParams;
    private JSONObject _cached_vParams;
    /**
     * Filled asynchronously by the fused location client; while it is still null the registration
     * request is sent without lati, longi and alti.
     */
    private Location _lastLocation;
    private String _sessionId;
    /**
     * Volatile because onConfirmBtn sets it on the UI thread while the worker thread clears it
     * again on failure.
     */
    private volatile boolean _confirming = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regvehicle_obdstep4);
        CZApplication.attachDbgNameTag(this,findViewById(android.R.id.content),"outlayer",TAG);
        CZApplication.activateBackButton(_this,R.id.layout_back);

        ((TextView)findViewById(R.id.textview_title)).setText("드라이버 설치 및 운행거리 입력");

        // Same preference file that updateVehicleRegistration clears once the server call has
        // returned without an exception.
        SharedPreferences laodedPrefs = getSharedPreferences("regtemp1",MODE_PRIVATE);
        _cached_dParams = JSONHelper.silentCreateJSONObject(laodedPrefs.getString("dparams","{}"));
        _cached_vParams = JSONHelper.silentCreateJSONObject(laodedPrefs.getString("vparams","{}"));

        // Hidden until SetupTask succeeds; INVISIBLE rather than GONE keeps its space in the
        // layout.
        findViewById(R.id.layout_odometer).setVisibility(View.INVISIBLE);
        // Provisional listener only; SetupTask.onPreExecute replaces it through
        // changeBottomBtnMode before setup runs.
        findViewById(R.id.layout_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only once the driver setup has succeeded, which shows the odometer input.
                if(findViewById(R.id.layout_odometer).getVisibility() == View.VISIBLE)
                    onConfirmBtn();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with makeScreenON in onResumeWithBinding, so the screen is held on only while this
        // step is in the foreground.
        AppHelper.clearScreenON(_this);
    }

    @Override
    public void onResumeWithBinding(Messenger messenger) {
        AppHelper.makeScreenON(_this);
        try {
            _servcfg                 = _remoteUIHelper.requestJSONObjectServFun("read_data_set",0,"servcfg",null);
            _syncedAccountCfg        = _remoteUIHelper.requestJSONObjectServFun("read_data_set",0,"account",null);
            _syncedUserCfg           = _remoteUIHelper.requestJSONObjectServFun("read_data_set",0,"user",null);
            _syncedVehicleCfg        = _remoteUIHelper.requestJSONObjectServFun("read_data_set",0,"vehicle",null);
            // The user session is the credential for registerVehicle/updateVehicle and is also
            // handed to StartupActivity after confirmation.
            _sessionId               = _syncedUserCfg.optString("usersession",null);

            String vehicleuid        = _servcfg.optString("@vehicleuid",null);

            // A vehicleid in the synced vehicle set means the vehicle is already registered, so
            // its stored mileage is shown as the starting value.
            if(_syncedVehicleCfg.optString("vehicleid", null) != null){
                JSONObject vstatRec = SQLHelper.runSQLQuerySingle(_remoteUIHelper,"SELECT mileage from vehiclestatus where vehicleuid=?", new String[]{vehicleuid});
                if(vstatRec!=null) {
                    ((EditText) findViewById(R.id.editview_odometer)).setText(String.format("%.1f",vstatRec.optDouble("mileage", 0.0)/1000.0));
                }
            }

            // Each pass through this method that gets past the reads posts a new SetupTask one
            // second later; doInBackground skips starting "vsetup" again if the service reports it
            // already running.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new SetupTask().execute();
                }
            },1000);
        }catch(Exception e){
            e.printStackTrace();
            AppHelper.showSafeAlertDialog(_this,"Error",e.toString());
            return;
        }

        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        Location[] lastLocationHolder = new Location[1];
        lastLocationHolder[0] = null;

        // Without either fine or coarse location permission the step cannot continue and the
        // activity closes.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }
        // Asynchronous: the result may arrive after the user has confirmed, in which case the
        // request goes out without coordinates. A null location leaves _lastLocation unchanged.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            _lastLocation = location;
                            Log.e(TAG, "ok " + _lastLocation.toString());
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "fail to read getLastLocation");
                    }
                });
    }

    /**
     * Validates the odometer, sends the registration on a background thread and, on success,
     * restarts the app at StartupActivity; failures show an alert and re-enable confirming.
     */
    public void onConfirmBtn(){
        // A tap while an earlier one is still registering is ignored.
        if(_confirming)
            return;
        _confirming = true;
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread, so view changes go through runOnUiThread. parseDouble
                // throws NumberFormatException for non-numeric input, which ends in the generic
                // error alert below.
                double din_mileage;
                EditText editview_odometer = findViewById(R.id.editview_odometer);
                // An empty field shows an inline error and clears the flag so the user can try
                // again.
                if(editview_odometer.length() == 0){
                    runOnUiThread(() -> editview_odometer.setError("계기판에 쓰여져 있는 현재까지 운행거리를 입력 바랍니다."));
                    _confirming = false;
                    return;
                }
                try {
                    din_mileage = Double.parseDouble(editview_odometer.getText().toString());

                    // No vehicleid means a first registration; passing null makes
                    // updateVehicleRegistration call registerVehicle instead of updateVehicle.
                    String onconf_vehicleid  = _syncedVehicleCfg.optString("vehicleid", null);
                    if (onconf_vehicleid == null) {
                        updateVehicleRegistration(null, din_mileage);
                    } else {
                        updateVehicleRegistration(onconf_vehicleid, din_mileage);
                    }
                    // the registration's temporary device link ends, so that the service starts the vehicle's own
                    _remoteUIHelper.requestJSONObjectServFun("stop_backend_app", 0, null, new JSONObject());

                    // _confirming is left set on this path because every activity is finished here
                    // and the new StartupActivity takes over.
                    runOnUiThread(() -> {
                        ((CZApplication)getApplication()).finishAllActivity();
                        try {
                            Intent i = new Intent(_this, Class.forName(String.format("com.miletec.carcloudvms.StartupActivity")));
                            {
                                JSONObject params = new JSONObject();
                                // StartupActivity gets the account id and session id as a JSON
                                // string in "params", together with startmode "update_login".
                                JSONHelper.silentPut(params, "accountsid", _syncedAccountCfg.optString("accountsid"));
                                JSONHelper.silentPut(params, "sessionid", _sessionId);
                                i.putExtra("startmode", "update_login");
                                i.putExtra("params", params.toString());
                            }
                            startActivity(i);
                            finish();
                        } catch (Exception e) {
                        }
                    });
                }catch(VMSReqHelper.VMSQueryException e) {
                    // Result codes from the server: 1 means failed authentication, 2 means
                    // malformed or missing parameters, 4 means the vehicle registration or update
                    // failed; any other code shows the server's own description.
                    _confirming = false;
                    if (e.getResCode() == 1) {
                        AppHelper.showSafeAlertDialog(_this, "Error", "잘못된 인증입니다.");
                    } else if (e.getResCode() == 2) {
                        AppHelper.showSafeAlertDialog(_this, "Error", "앱의 전송 파라미터가 잘못된 형식이거나 존재하지 않습니다.");
                    } else if (e.getResCode() == 4) {
                        e.printStackTrace();
                        AppHelper.showSafeAlertDialog(_this, "Error", "차량정보 등록/변경에 실패 하였습니다.문의 바랍니다.");
                    } else {
                        e.printStackTrace();
                        AppHelper.showSafeAlertDialog(_this, "Error", String.format("%s)", e.getResDesc()));
                    }
                }catch(Exception e) {
                    _confirming = false;
                    e.printStackTrace();
                    AppHelper.showSafeAlertDialog(_this, "Error", String.format("에러: %s",e.getMessage()));
                }
            }
        });
    }

    /**
     * Collects account, device and vehicle values from the cached preference sets and the service
     * data sets, sends them to the API at apiURI, then clears the "regtemp1" preferences. A
     * service RemoteException surfaces as an IOException; server errors propagate as
     * VMSQueryException for onConfirmBtn to map.
     */
    public void updateVehicleRegistration(String sync_vehicleid,double din_mileage) throws IOException, VMSReqHelper.VMSQueryException {
        try {
            SimpleDateFormat sfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String acc_id = _syncedAccountCfg.optString("accountsid");
            String usersid = _syncedUserCfg.optString("usersid");
            String apiuri = _servcfg.optString("apiURI");

            String dcategory = String.format("#%s",_cached_dParams.optString("dclass"));
            String dtype = _cached_dParams.optString("dtype");
            String dclass = _cached_dParams.optString("dclass");
            String daddr = _cached_dParams.optString("daddr");
            String accessid = _cached_dParams.optString("accessid");

            // The name chosen in an earlier step wins; the synced vehicle's current name is the
            // fallback.
            String vehiclename = _cached_vParams.optString("vehiclename", _syncedVehicleCfg.optString("name"));
            String vpname = _cached_vParams.optString("vpname");
            String vpcode = _cached_vParams.optString("vpcode");

            // The odometer input is scaled by 1000 and truncated to int; e.g. an input of 12.5 is
            // sent as base_mileage 12500.
            int mileage = (int)(din_mileage*1000);

            JSONObject vnote = new JSONObject();
            JSONObject requestParams = null;

            try {
                {
                    // dev.dp0 holds the device's serial, name and version; servstatus holds the
                    // driver scripts that SetupTask's "vsetup" produced.
                    JSONObject dp0Root = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "dev.dp0", null);
                    JSONObject servReq = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servstatus", null);
                    JSONObject vnoteRaw = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "dev.raw_data", null);
                    JSONObject vnoteTr = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "dev.translated", null);
                    // The translated device data is merged into the raw data with
                    // JSONHelper.softCopy, and that merged object is what is sent as "vnote".
                    if(vnoteTr != null)
                        JSONHelper.softCopy(vnoteRaw,vnoteTr);

                    if (dp0Root == null) dp0Root = new JSONObject();
                    // serial and dname are each sent under two keys (dserial/devserial,
                    // dname/devcode). dver must parse as an integer, defaulting to 0. A null
                    // vaccesskey makes org.json's put drop that key.
                    requestParams = new JSONObject()
                            .put("base_mileage", mileage)
                            .put("base_datetime", sfmt.format(new Date()))
                            .put("vpname", vpname)
                            .put("vpcode", vpcode)
                            .put("fuelcode", _cached_vParams.optString("fuelcode"))
                            .put("name", vehiclename)
                            .put("vin", "")
                            .put("dtype", dtype )
                            .put("daddr", daddr )
                            .put("dserial", dp0Root.optString("serial"))
                            .put("dname", dp0Root.optString("dname"))
                            .put("dver", Integer.parseInt(dp0Root.optString("ver", "0")))
                            .put("devserial", dp0Root.optString("serial"))
                            .put("devcode", dp0Root.optString("dname"))
                            .put("vaccesskey", _syncedVehicleCfg.optString("vaccesskey", null))
                            .put("vczscript", servReq.optString("vsetup.vczscript"))
                            .put("vexscript", servReq.optString("vsetup.vexscript"))
                            .put("accessid", accessid)
                            .put("vnote", vnoteRaw);

                    if (_lastLocation != null)
                        requestParams.put("lati", _lastLocation.getLatitude())
                                .put("longi", _lastLocation.getLongitude())
                                .put("alti", _lastLocation.getAltitude());

                    // Same request body for both calls; only the presence of sync_vehicleid picks
                    // between creating and updating.
                    if (sync_vehicleid == null) {
                        VMSReqHelper.registerVehicle(apiuri, _sessionId, requestParams);
                    } else {
                        VMSReqHelper.updateVehicle(apiuri, _sessionId, sync_vehicleid, requestParams);
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }

            // Reached only when the request returned without a VMSQueryException, so a failed
            // registration keeps the cached choices for a retry.
            SharedPreferences.Editor ed = getSharedPreferences("regtemp1",MODE_PRIVATE).edit();
            ed.clear();
            ed.apply();
        }catch(RemoteException e){
            throw new IOException("can't connect to service");
        }catch(VMSReqHelper.VMSQueryException e){
            throw e;
        }
    }

    @Override
    public void onRemoteMessage(int msgid,int arg1,Bundle msgdata){
    }

    /**
     * Drives the driver installation on a worker thread: doInBackground returns one of the
     * SETUPERR_ codes below, onProgressUpdate moves the bar, and onPostExecute turns the code into
     * a message and a bottom-button mode.
     */
    private class SetupTask extends AsyncTask<JSONObject,JSONObject,Integer>{

        public static final int SETUPERR_OK                         = 0;
        public static final int SETUPERR_NOTCONNECTED_DEVICE        = 1;
        public static final int SETUPERR_IOERROR_DEVICE             = 2;
        public static final int SETUPERR_REMOTECALL_ERROR           = 3;
        public static final int SETUPERR_SERVER_INVOKE_ERROR        = 4;
        public static final int SETUPERR_SERVER_DRIVERSCRIPT_ERROR  = 5;
        /**
         * Returned when the service still reports the setup running after 40 one-second polls.
         */
        public static final int SETUPERR_SETUPOVERTIME              = 98;
        public static final int SETUPERR_UNKNOWN                    = 99;
        /**
         * Returned when the service read fails with a NullPointerException or the helper is gone;
         * onPostExecute then touches no views.
         */
        public static final int SETUPERR_ACTIVITYDESTROIED          = 100;

        private ProgressDialog progressDialog;

        /**
         * Shows the setup panel at 0 percent and switches the bottom button to "installing", which
         * replaces the click listener set in onCreate.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.layout_setup).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.txt_setup)).setText("차량 통신 드라이브를 설치중입니다.");
            ((ProgressBar)findViewById(R.id.pg_setup)).setProgress(0);
            changeBottomBtnMode("installing");
        }

        @Override
        @MainThread
        protected void onProgressUpdate(JSONObject... val){
           // "step" is a percentage, possibly fractional; optInt truncates it, e.g. 29.8 becomes
           // 29 on the bar.
           JSONObject params = val[0];

           int nSetupStep = params.optInt("step", 0);
           ProgressBar pgBar = ((ProgressBar)findViewById(R.id.pg_setup));

           if(params.has("text")){
               ((TextView)findViewById(R.id.txt_setup)).setText(params.optString("text"));
           }

           if(pgBar != null)
               pgBar.setProgress(nSetupStep);

        }

        /**
         * Rewrites the bottom button's text, colours and click listener for one of four modes; an
         * unknown mode leaves the button as it is.
         */
        public void changeBottomBtnMode(String mode ){
            TextView btnText = ((TextView)findViewById(R.id.txt_next));
            View btnLayout = findViewById(R.id.layout_next);

            switch(mode){
                case "installing":{
                    btnText.setText("설치중");
                    btnText.setTextColor(getResources().getColor(R.color.color_light_gray));
                    btnLayout.setBackgroundColor(getResources().getColor(R.color.colorDarkTransparent));
                    btnLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(_this,"설치가 완료되고 다음으로 진행해 주세요", Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                }
                case "ok":{
                    btnText.setText("완료");
                    btnText.setTextColor(getResources().getColor(R.color.colorWhite));
                    btnLayout.setBackgroundColor(getResources().getColor(R.color.colorMain));
                    btnLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onConfirmBtn();
                        }
                    });
                    break;
                }
                case "restart":{
                    btnText.setText("뒤로");
                    btnText.setTextColor(getResources().getColor(R.color.colorWhite));
                    btnLayout.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    btnLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Goes back to the first registration step with the cached device
                            // parameters; CLEAR_TOP reuses an existing instance of that step and
                            // removes the activities above it.
                            Intent i = new Intent(_this, RegVehicleOBDStep1Activity.class);
                            i.putExtra("dparams", _cached_dParams.toString());
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }
                    });
                    break;
                }
                case "back":{
                    btnText.setText("뒤로");
                    btnText.setTextColor(getResources().getColor(R.color.colorWhite));
                    btnLayout.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    btnLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    break;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer errid){
            super.onPostExecute(errid);
            if(errid == SETUPERR_ACTIVITYDESTROIED)
                return;

            TextView txtSetup = ((TextView)findViewById(R.id.txt_setup));
            ProgressBar pgBar = ((ProgressBar)findViewById(R.id.pg_setup));

            pgBar.setProgress(100);
            switch (errid){
                case SETUPERR_OK:{
                    txtSetup.setText(String.format("차량 통신 드라이브 설치 완료"));
                    changeBottomBtnMode("ok");
                    findViewById(R.id.layout_odometer).setVisibility(View.VISIBLE);
                    break;
                }
                case SETUPERR_NOTCONNECTED_DEVICE:{
                    txtSetup.setText(String.format("장치와 연결이 끊어져 있어 진행할 수 없습니다."));
                    changeBottomBtnMode("restart");
                    break;
                }
                case SETUPERR_IOERROR_DEVICE:{
                    txtSetup.setText(String.format("장치와 통신에러로 진행할 수 없습니다."));
                    changeBottomBtnMode("restart");
                    break;
                }
                case SETUPERR_REMOTECALL_ERROR:{
                    txtSetup.setText(String.format("백그라운드 서비스 장애로 진행할 수 없습니다."));
                    changeBottomBtnMode("restart");
                    break;
                }
                case SETUPERR_SERVER_INVOKE_ERROR:{
                    txtSetup.setText(String.format("서버 장애로 진행할 수 없습니다."));
                    changeBottomBtnMode("back");
                    break;
                }
                case SETUPERR_SERVER_DRIVERSCRIPT_ERROR:{
                    txtSetup.setText(String.format("잘못 인코딩된 드라이버로 설치될 수 없습니다."));
                    changeBottomBtnMode("back");
                    break;
                }
                case SETUPERR_SETUPOVERTIME:{
                    txtSetup.setText(String.format("디바이스 설치 시간을 초과 하였습니다."));
                    changeBottomBtnMode("back");
                    break;
                }
                case SETUPERR_UNKNOWN:{
                    txtSetup.setText(String.format("알수없는 에러로 진행불가능 합니다."));
                    changeBottomBtnMode("restart");
                    break;
                }
            }
            pgBar.setVisibility(View.GONE);
        }

        @Override
        protected Integer doInBackground(JSONObject ... obdfnobjs){
            boolean isRunFlag = false;
            String vname = _cached_vParams.optString("vehiclename");
            String vpcode = _cached_vParams.optString("vpcode");
            String vpname = _cached_vParams.optString("vpname");

            JSONObject vcodeset = null;
            try {
                // The vehicle's manufacturer, model, year, class and fuel codes for the service;
                // the class code is read from the cached "clcode" key.
                vcodeset = new JSONObject()
                        .put("mfcode", _cached_vParams.optString("mfcode"))
                        .put("mdcode", _cached_vParams.optString("mdcode"))
                        .put("mfyear", _cached_vParams.optString("mfyear"))
                        .put("classcode", _cached_vParams.optString("clcode"))
                        .put("fuelcode", _cached_vParams.optString("fuelcode"));
            }catch (JSONException e){

            }

            // service status read before starting the setup; its maxstep is used for progress
            JSONObject initServReq = null;
            try {
                JSONObject dp0Root = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "dev.dp0", null);
                String dname = dp0Root.optString("dname");
                String serial = dp0Root.optString("serial");
                int ver = Integer.parseInt(dp0Root.optString("ver", "0"));
                initServReq = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servstatus", null);

                // Checking the running flag first keeps a resumed activity from restarting a setup
                // that is already in progress.
                if (!initServReq.optBoolean("vsetup.running", false)) {
                    _remoteUIHelper.requestJSONObjectServFun("vsetup", 0, null, new JSONObject().put("vpcode", vpcode).put("dname", dname).put("dver", ver).put("dserial", serial).put("vpname", vpname).put("vcodeset", vcodeset));
                }
            } catch (JSONException e) {
                ;
            } catch (RemoteException e) {
                return SETUPERR_REMOTECALL_ERROR;
            }

            try {Thread.sleep(1000);} catch (Exception e) {}

            try {
                publishProgress(new JSONObject().put("step", (double) 10).put("text", String.format("차량 통신 드라이브를 설치중입니다.")));
            } catch (JSONException e) {
                ;
            }

            try{
                // maxStep scales the service's step count to a percentage; 10 is assumed when the
                // service does not report it.
                int maxStep = initServReq.optInt("vsetup.maxstep", 10);
                int nSetupStep = 0;
                int advRerusltVal = 0;

                int tick = 0;
                JSONObject servReq = null;

                // At most 40 polls about one second apart; an interrupted sleep leaves the loop
                // early.
                for(tick = 0;tick < 40;tick++) {
                    try {Thread.sleep(1000);} catch (Exception e) {break;}

                    try {
                        servReq = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servstatus", null);
                    }catch(NullPointerException e) {
                        return SETUPERR_ACTIVITYDESTROIED;
                    }

                    nSetupStep = servReq.optInt("vsetup.step");
                    advRerusltVal = servReq.optInt("vsetup.resultval");
                    String advertiseDesc = servReq.optString("vsetup.resultdesc");
                    isRunFlag = servReq.optBoolean("vsetup.running");

                    try {
                        // Integer division runs first: with maxStep 10 and step 3, 3*100/10 = 30,
                        // times 0.6 is 18, so the bar shows 28. Step equal to maxStep reaches 70.
                        publishProgress(new JSONObject().put("step", 10 + ((nSetupStep * 100 / maxStep) * 0.6)).put("text", String.format("차량 통신 드라이브를 설치중입니다.")));
                    } catch (JSONException e) {}

                    // Once the service reports the setup finished, its result value decides the
                    // outcome; only SETUPTASK_OK continues to the apply phase.
                    if(isRunFlag == false){
                        switch(advRerusltVal){
                            case SetupTaskConstant.SETUPTASK_OK: break;
                            case SetupTaskConstant.SETUPTASK_NOTCONNECTED_DEVICE:  return SETUPERR_NOTCONNECTED_DEVICE;
                            case SetupTaskConstant.SETUPTASK_SERVER_INVOKE_ERROR:  return SETUPERR_SERVER_INVOKE_ERROR;
                            case SetupTaskConstant.SETUPTASK_SCRIPT_RUNNING_ERROR:  return SETUPERR_IOERROR_DEVICE;
                            case SetupTaskConstant.SETUPTASK_BADSCRIPT:  return SETUPERR_SERVER_DRIVERSCRIPT_ERROR;
                            default: return SETUPERR_UNKNOWN;
                        }

                        break;
                    }
                }

                // Still running after the polling loop ends means the 40-second budget ran out.
                if(isRunFlag == true) return SETUPERR_SETUPOVERTIME;
                // Ten further ticks of about one second ramp the bar from 70 up to 97 (tick 9
                // gives 70 + 90*0.3) before the driver is applied.
                for(tick = 0;tick < 10;tick++) {
                    if(_remoteUIHelper == null) return SETUPERR_ACTIVITYDESTROIED;

                    try {Thread.sleep(1000);} catch (Exception e) {break;}
                    try {
                        publishProgress(new JSONObject().put("step", 70 + (((double)(tick * 100) / (double)10) * 0.3)).put("text", String.format("차량 통신 드라이브를 적용중입니다.")));
                    } catch (JSONException e) {}
                }

                try {
                    // The apply call and the status read after it are best effort: any exception
                    // here is swallowed and the task still returns SETUPERR_OK.
                    _remoteUIHelper.requestJSONObjectServFun("vsetup_apply", 0, null, null);
                    try {
                        servReq = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servstatus", null);
                    }catch(NullPointerException e) {
                        return SETUPERR_ACTIVITYDESTROIED;
                    }

                    JSONObject appStat = servReq.optJSONObject("vsetup.apply");
                    Log.e(TAG, appStat.toString());
                } catch (Exception e) {}

            }catch (RemoteException e){
                return SETUPERR_REMOTECALL_ERROR;
            }

            return SETUPERR_OK;
        }
    }
}
