/*
 * Final step of a vehicle registration flow: it takes a vehicle number and a total distance, sends
 * a register or update request to the VMS server, and then restarts the app at its startup
 * activity in "update_login" mode. When the service binding resumes, onResumeWithBinding loads the
 * server, account, user and vehicle config sets and the session id, prefills the fields for an
 * already registered vehicle, and asks for the last known location. The click handler depends on
 * those fields already being filled. updateVehicleRegistration combines them with device and
 * vehicle-profile params cached in the "regtemp1" preferences, then clears that cache.
 */
package com.miletec.carcloudvms.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.miletec.carcloudvms.R;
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

public class RegVehicleBLEStep4Activity extends AppCommonActivity {
    /**
     * Used both as the log tag and as the debug name tag attached to the root view.
     */
    private final String TAG = this.getClass().getSimpleName();
    private final static boolean trace = true;
    /**
     * Set asynchronously by the location success listener; it stays null when no fix is available,
     * and then the request carries no coordinates.
     */
    private Location _lastLocation;
    protected Activity _this = this;

    /**
     * The four config sets are filled only by onResumeWithBinding and are read later by the click
     * handler and by updateVehicleRegistration.
     */
    private JSONObject _servcfg = null;
    private JSONObject _syncedAccountCfg = null;
    private JSONObject _syncedUserCfg = null;
    private JSONObject _syncedVehicleCfg = null;

    /**
     * Reloaded from the "regtemp1" preferences on each updateVehicleRegistration call; a missing
     * entry becomes an empty object.
     */
    private JSONObject _cached_dParams;
    private JSONObject _cached_vParams;

    /**
     * Taken from the user config's "usersession", or null if that key is absent; it is sent with
     * every VMS request and passed on to the startup activity.
     */
    private String _sessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regvehicle_blestep4);

        View rootLV = findViewById(android.R.id.content);
        CZApplication.attachDbgNameTag(this, rootLV, "outlayer", TAG);
        CZApplication.activateBackButton(_this, R.id.layout_back);

        ((TextView) findViewById(R.id.textview_title)).setText("차량번호 및 운행거리 입력");

        findViewById(R.id.txt_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The work runs on AsyncTask's shared background executor because
                // updateVehicleRegistration makes blocking network requests.
                AsyncTask.execute(new Runnable() {
                    public void run() {
                        EditText et_name = (EditText) findViewById(R.id.editview_name);
                        EditText et_odometer = (EditText) findViewById(R.id.editview_odometer);

                        String vehicleName = et_name.getText().toString().trim();
                        // The distance is checked before the name, so when both are empty only the
                        // distance message appears. The name is trimmed, so a name of only spaces
                        // is rejected, but the distance is checked on its raw length.
                        if (et_odometer.length() == 0) {
                            AppHelper.showSafeAlertDialog(_this, "알림", "총 운행거리 입력 바랍니다.");
                            return;
                        }
                        if (vehicleName.length() == 0) {
                            AppHelper.showSafeAlertDialog(_this, "알림", "차량 식별을 위해 차량번호를 입력 바랍니다.");
                            return;
                        }

                        String odometerInput = et_odometer.getText().toString();
                        try {
                            // Input that is not a number, such as "12,345", throws
                            // NumberFormatException, which the generic catch below reports as an
                            // error dialog.
                            double odometer = Double.parseDouble(odometerInput);

                            // Whether the synced vehicle config holds a "vehicleid" decides
                            // between a new registration and an update of that vehicle.
                            String vehicleId = _syncedVehicleCfg.optString("vehicleid", null);
                            if (vehicleId == null) {
                                //신규 차량 등록
                                updateVehicleRegistration(null, vehicleName, odometer);
                            } else {//차량 갱신 (차량 정보를 다시 하고 갱신하는 경우)
                                updateVehicleRegistration(vehicleId, vehicleName, odometer);
                            }
                            // This is reached only if the request did not throw. It runs on the UI
                            // thread, closes every tracked activity and starts a fresh startup
                            // activity so no registration screens stay in the history.
                            runOnUiThread(()->{
                                //@@NOTE: 히스토리 끊기
                                CZApplication app = ((CZApplication)getApplication());
                                app.finishAllActivity();
                                try {
                                    // String.format with no arguments returns the class name
                                    // unchanged.
                                    Intent newIntent = new Intent(_this, Class.forName(String.format("com.miletec.carcloudvms.StartupActivity")));
                                    JSONObject params = new JSONObject();
                                    JSONHelper.silentPut(params, "accountsid", _syncedAccountCfg.optString("accountsid"));
                                    JSONHelper.silentPut(params, "sessionid", _sessionId);

                                    newIntent.putExtra("startmode", "update_login");
                                    newIntent.putExtra("params", params.toString());
                                    startActivity(newIntent);
                                    finish();
                                }catch(Exception e) {}
                            });
                        } catch (VMSReqHelper.VMSQueryException e) {
                            // The server result codes map to messages as follows: 1 is an
                            // authentication error, 2 is a parameter error and 4 is a failed
                            // registration. Any other code shows the server's own description.
                            if (e.getResCode() == 1) {//결과가 1이면 인증 에러
                                AppHelper.showSafeAlertDialog(_this, "Error", "잘못된 인증입니다.");
                            }else if (e.getResCode() == 2) {//파라미터 에러
                                AppHelper.showSafeAlertDialog(_this, "Error", "앱의 전송 파라미터가 잘못된 형식이거나 존재하지 않습니다.");
                            }
                            else if (e.getResCode() == 4) {//결과가 4이면 차량 등록 실패
                                e.printStackTrace();
                                String msg = "차량정보 등록/변경에 실패 하였습니다.문의 바랍니다.";
                                AppHelper.showSafeAlertDialog(_this, "Error", msg);
                            }else{//그럼 msg의 값을 보여줌.
                                e.printStackTrace();
                                AppHelper.showSafeAlertDialog(_this, "Error", String.format("%s)", e.getResDesc()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppHelper.showSafeAlertDialog(_this, "Error", String.format("에러: %s", e.getMessage()));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onResumeWithBinding(Messenger serviceMessenger) {
        try {
            // The four data sets are read one after another. If any read or later step throws, the
            // catch shows the error and returns before the location lookup.
            _servcfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servcfg", null);
            _syncedAccountCfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "account", null);
            _syncedUserCfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "user", null);
            _syncedVehicleCfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "vehicle", null);

            _sessionId = _syncedUserCfg.optString("usersession", null);

            // Local key of the vehicle, used to look up its stored mileage.
            String uid = _servcfg.optString("@vehicleuid", null);

            String vehicleId = _syncedVehicleCfg.optString("vehicleid", null);
            // Fields are restored only for a vehicle already registered on the server; a new
            // vehicle starts with empty fields.
            if (vehicleId != null) {//등록 후 값 복원
                EditText et_name = (EditText) findViewById(R.id.editview_name);
                et_name.setText(_syncedVehicleCfg.optString("name", ""));

                //차량 상태 정보 읽기
                String sql = "SELECT mileage from vehiclestatus where vehicleuid=?";
                // A single-row query for the vehicle's stored mileage. If no row comes back, the
                // distance field is left as it is.
                JSONObject vehicleInfo = SQLHelper.runSQLQuerySingle(_remoteUIHelper, sql, new String[]{uid});
                if (vehicleInfo != null) {
                    EditText et_odometer = (EditText) findViewById(R.id.editview_odometer);
                    // Stored mileage is in thousandths of the shown unit, matching the
                    // multiplication by 1000 on upload, so 123456 is shown as "123.5".
                    et_odometer.setText(String.format("%.1f", vehicleInfo.optDouble("mileage", 0) / 1000.0));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.showSafeAlertDialog(_this, "Error", e.toString());
            return;
        }

        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // If neither fine nor coarse location permission is granted, the screen closes instead of
        // asking for permission.
        if (ActivityCompat.checkSelfPermission(RegVehicleBLEStep4Activity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && //
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //Permission 확인 후 퍼미션 허가 상태가 아니라면 그냥 Back 처리,
            finish();
            return;
        }
        // getLastLocation can succeed with a null location when no recent fix exists, so only
        // non-null results are kept.
        fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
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

    @Override
    public void onRemoteMessage(int arg0, int arg1, Bundle arg2) {
    }

    /**
     * This runs on the caller's thread and blocks on the network. IOException and
     * VMSQueryException reach the caller before the cache is cleared, so the cached params survive
     * a failed attempt. A JSONException while building params is caught and only logged, and the
     * cache is still cleared.
     */
    public void updateVehicleRegistration(String vehicleId,//null if new vehicle
                                          String vehicleName,
                                          double odometerKm) throws IOException, VMSReqHelper.VMSQueryException {
        try {
            SharedPreferences spf_temp1 = this.getSharedPreferences("regtemp1", Context.MODE_PRIVATE);
            // The "{}" default turns a missing cache entry into an empty object, whose optString
            // lookups then return "".
            _cached_dParams = JSONHelper.silentCreateJSONObject(spf_temp1.getString("dparams", "{}"));
            _cached_vParams = JSONHelper.silentCreateJSONObject(spf_temp1.getString("vparams", "{}"));

            SimpleDateFormat dateSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String accountId = _syncedAccountCfg.optString("accountsid");
            String userId = _syncedUserCfg.optString("usersid");

            //단말 정보
            String URI = _servcfg.optString("apiURI");

            // The device class is sent with a "#" prefix, so a dclass of "ABC" becomes "#ABC".
            String deviceClass = String.format("#%s", _cached_dParams.optString("dclass"));
            String unitType = _cached_dParams.optString("dtype");
            String unitAddr = _cached_dParams.optString("daddr");

            String vpName = _cached_vParams.optString("vpname");
            // The vehicle-profile code is resolved through VMSReqHelper from the cached vehicle
            // params, using the API URI and the session.
            String vpCode = VMSReqHelper.findVPCode(URI, _sessionId, _cached_vParams);

            // The distance in km is converted to thousandths and truncated to an int, so 12.3456
            // becomes 12345.
            int odometer = (int) (odometerKm * 1000);
            try {
                JSONObject params = new JSONObject();
                params.put("base_mileage", odometer);
                // The time is formatted in the device's default time zone, for example "2020-01-31
                // 08:05:09".
                params.put("base_datetime", dateSDF.format(new Date()));
                params.put("vpname", vpName);
                params.put("vpcode", vpCode);
                params.put("fuelcode", _cached_vParams.optString("fuelcode"));
                params.put("name", vehicleName);
                params.put("vin", "");

                params.put("dtype", unitType);
                params.put("devcode", "undef");
                // In org.json, putting null removes the key, so "devserial" is left out of the
                // request.
                params.put("devserial", null);
                params.put("daddr", unitAddr);
                params.put("dname", deviceClass);
                params.put("dver", 0);

                // Coordinates and altitude are included only when the location listener has stored
                // a fix by the time of the click.
                if (_lastLocation != null) {
                    params.put("lati", _lastLocation.getLatitude());
                    params.put("longi", _lastLocation.getLongitude());
                    params.put("alti", _lastLocation.getAltitude());//고도
                }

                if (vehicleId == null) { //NEW VEHICLE (업데이트의 경우 _syncedVehicleCfg가 NULL이 아님)
                    VMSReqHelper.registerVehicle(URI, _sessionId, params);
                } else {
                    VMSReqHelper.updateVehicle(URI, _sessionId, vehicleId, params);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The cached device and vehicle params are discarded once the request has returned
            // without throwing.
            SharedPreferences.Editor editor = this.getSharedPreferences("regtemp1", Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.apply();
        } catch (VMSReqHelper.VMSQueryException e) {
            throw e;
        }
    }
}
