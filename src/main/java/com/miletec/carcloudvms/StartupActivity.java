/*
 * Startup screen that decides where the app goes once its remote service is bound. After binding
 * it loads the servcfg, account, user and vehicle data sets from the service. It then takes one of
 * three paths: it verifies a stored session with AuthorizeTask, it logs in again by session key or
 * by ID and password and then runs AuthorizeTask, or it opens the login screen. AuthorizeTask runs
 * on a worker thread. It checks server access, refreshes the push token, and then either trims old
 * local rows or pulls trip data and the vehicle image into local SQL tables through the service,
 * moving the progress bar as it goes. Its result code picks the next activity or an error dialog.
 * All tasks share the cached data-set fields and the SQL helpers, and the login tasks reload those
 * fields before AuthorizeTask reads them.
 */
package com.miletec.carcloudvms;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.miletec.app.CZApplication;
import com.miletec.app.CZRemoteUIExtendHelper;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.JSONHelper;
import com.miletec.app.utils.lib.VMSReqHelper;
import com.miletec.app.utils.lib.VssHelper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("HardCodedStringLiteral")
public class StartupActivity extends AppCompatActivity  {
    /**
     * When true, the whole vehicle image JSON received during a full sync is written to the log.
     */
    private final static boolean _trace = true;

    /**
     * Progress bar percentages reported at each stage of AuthorizeTask. They rise in this order,
     * and trim_data spreads its steps between the trip-sync value (65) and the final value (95).
     */
    static private int     PROGRESS_STEPVALUE_START = 10;
    static private int     PROGRESS_STEPVALUE_AFTERLOGIN = 30;
    static private int     PROGRESS_STEPVALUE_AFTERPROFILESYNC = 50;
    static private int     PROGRESS_STEPVALUE_AFTERTRIPSYNC = 65;
    static private int     PROGRESS_STEPVALUE_AFTERDOWNDRIVEDATA = 95;
    private final String GENIE_ADDR="api.service.example:9101";

    private final static boolean _always_sync = false;     // true 일경우 항상 동기화를 모든 데이터를 동기화한다.
    /**
     * Day offset added to today's local midnight to get the first day of trip data requested. At
     * -1 the request covers yesterday through today.
     */
    private final static int DRIVINGDATA_SYNCDAY = -1;

    protected String TAG = this.getClass().getSimpleName();
    /**
     * Outer activity reference, used inside inner tasks and anonymous runnables where "this" would
     * name the inner object.
     */
    protected Activity _this = this;
    protected Handler _ownerHandler = new Handler();      // Create the Handler object (on the main thread by default)
    /**
     * Bridge to the background service. Every data-set read, SQL query, SQL update, logout and
     * push-token call below goes through its requestXxxServFun methods, so those calls only work
     * once the binding callback has fired.
     */
    private CZRemoteUIExtendHelper  _remoteUIHelper = new CZRemoteUIExtendHelper();
    /**
     * Launch parameters parsed from the JSON string in the params extra. Depending on the mode
     * they hold accountsid with loginid/passwd or with sessionid. An absent extra gives an empty
     * object, so optString lookups return empty strings.
     */
    private JSONObject _startParams;
    private String _startMode="none";
    /**
     * Filled asynchronously by the Firebase listener in onCreate. It stays null until that
     * listener succeeds, so readers get whatever value it holds at that moment.
     */
    private String _firebaseTokenID=null;

    // 로컬 데이터셋, read_data_set 으로 가져옴
    JSONObject _servcfg=null;
    JSONObject _syncedAccountCfg=null;
    JSONObject _syncedUserCfg=null;
    JSONObject _syncedVehicleCfg=null;

    /**
     * Reloads the four cached data sets from the service, one call each. The login tasks call it
     * again after updating the auth context, so the AuthorizeTask that follows reads the data sets
     * as they stand after login. A RemoteException leaves the earlier assignments in place.
     */
    void _readLocalDataSet () throws RemoteException {
        // set global variable from read_data_set();
        _servcfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set",0,"servcfg",null);
        _syncedAccountCfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set",0,"account",null);
        _syncedUserCfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set",0,"user",null);
        _syncedVehicleCfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set",0,"vehicle",null);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        CZApplication.attachDbgNameTag(this,findViewById(android.R.id.content) ,"outlayer",TAG);

        ((CZApplication) getApplication()).registerActivity(this);

        // The progress area stays hidden unless a full sync starts. AuthorizeTask makes it visible
        // just before calling _run_syncdata2, so the trim-only path never shows it.
        findViewById(R.id.layout_progressbar).setVisibility(View.INVISIBLE);

        // immersive 모드 (네비게이션바 숨김)
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        Intent intent = getIntent();
        // startmode selects the branch in onResumeWithBinding: update_login, auto_login, or
        // anything else. A missing extra defaults to none.
        _startMode = intent.hasExtra("startmode")?intent.getStringExtra("startmode"):"none";
        _startParams = intent.hasExtra("params")? JSONHelper.silentCreateJSONObject(intent.getStringExtra("params")): new JSONObject();

        // The token request does not block startup. The listener only stores the token on success
        // and otherwise logs a warning.
        FirebaseApp.initializeApp(this);
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "token getInstanceId failed", task.getException());
                            return;
                        }

                        _firebaseTokenID = task.getResult().getToken();
                    }
                });


        // Startup work begins only from the binding callback, because every data-set read needs
        // the bound service. Remote messages are received but ignored here.
        _remoteUIHelper.create(_this, new CZRemoteUIExtendHelper.SafeRemoteBindingListener() {
            @Override
            public void onRemoteBinding(Messenger messanger) {
                onResumeWithBinding(messanger);
            }
        }, new CZRemoteUIExtendHelper.RemoteMessageListener() {
            @Override
            public void onRemoteMessage(int msgtype, int sts, Bundle msg) {

            }
        });

    }
    @Override
    public void onStart() {
        super.onStart();
        // Lifecycle calls are forwarded to the helper together with the activity's own, here and
        // in onStop and onResume.
        _remoteUIHelper.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
        _remoteUIHelper.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        _remoteUIHelper.onResume();;
    }

        /**
         * Runs when the service is bound. With a stored usersession and an apiURI in servcfg,
         * startmode update_login starts LoginBySessionKeyTask and any other mode starts
         * AuthorizeTask. Without them, auto_login starts LoginByIDTask, and anything else opens
         * LoginboxActivity after 1000 ms and finishes.
         */
        public void onResumeWithBinding(Messenger messanger) {
        try {
            _readLocalDataSet();
        } catch (Exception e) {
            // A failed data-set read stops startup here with an error dialog showing the exception
            // text; no task is started.
            AppHelper.showSafeAlertDialog(_this, "Error", e.toString());
            return;
        }



        // optString with a null fallback returns null only when usersession is absent, so this
        // branch needs both a stored session key and an API address.
        if ( ((_syncedUserCfg.optString("usersession",null)!=null) && _servcfg.has("apiURI")) ) {
            if (_startMode .equals("update_login")) {
                new LoginBySessionKeyTask().execute();
            }
            else {
                // 서버에 인증 확인 후 동기화
                new AuthorizeTask().execute();
            }
            return;
        }

        if (_startMode .equals("auto_login")) {
            new LoginByIDTask().execute();
        }
        else {
            // 1초후에 Login 화면으로 이동
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent i = new Intent(_this, LoginboxActivity.class);
                    startActivity(i);

                    // close this activity
                    finish();
                }
            }, 1000);
        }

    }


    /**
     * Returns the first row of the service's sqlQuery result as a JSON object, or null when the
     * service returns no array or an empty one.
     */
    public JSONObject runSQLQuerySingle(String sql, String[] sqlargs) throws RemoteException {
        JSONArray arr = _remoteUIHelper.requestJSONArrayServFun("sqlQuery",0,sql,sqlargs);
        return (arr ==null || arr.length()==0)?null:arr.optJSONObject(0);
    }
    public JSONArray runSQLQuery(String sql,String[] sqlargs) throws RemoteException {
        return _remoteUIHelper.requestJSONArrayServFun("sqlQuery",0,sql,sqlargs);
    }
    /**
     * Returns the integer that the service's sqlUpdate call gives back; the sync code here does
     * not read it.
     */
    public int runSQLUpdate(String sql,String[] sqlargs) throws RemoteException {
        return _remoteUIHelper.requestIntServFun("sqlUpdate",0,sql,sqlargs);
    }




    /**
     * Checked exception carrying a message and an optional cause.
     */
    private class SyncException extends  Exception {
        public SyncException (String msg) {
            super(msg);
        }
        public SyncException (String msg,Throwable err) {
            super(msg,err);
        }
    }

    /* doInBackground(Params... params)   Params – 작업을 위해 보내질 파라미터이다. */
    /* onProgressUpdate(Progress... values)   Progress – 작업 진행중에 표시되는 단위. publishProgress(Progress)로 호출하면, onProgressUpdate(Progress...)로 전달된다. */
    /* onPostExecute(Result result)   Result – 작업 종료후에 반환되는 결과이다. doInBackground의 반환 값이 된다. */
    protected class AuthorizeTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Result codes returned by doInBackground and dispatched in onPostExecute to a screen
         * change or a dialog.
         */
        private final static int NOTAUTHORIZED=0;
        private final static int GO_CONFIRM=1;
        private final static int SYNC_FAIL=2;
        private final static int NOVEHICLE=3;
        private final static int AUTHORIZED_BUT_NETWORK_ERROR=4;
        private final static int SERVER_ERROR = 5;
        private final static int APP_STARTUP_FAIL = 6;
        /**
         * Text shown inside the error dialogs; only the exception branches of _doInBackground set
         * it.
         */
        String _err_message=null;
        /**
         * Set in onPreExecute and used by doInBackground to keep each run at least 500 ms long.
         */
        private long _startTimeMillis=0;

        /**
         * Public wrapper so outer-class methods such as trim_data and _run_syncdata2 can report
         * progress through this task's protected publishProgress. It is meant to be called from
         * the worker thread.
         */
        @WorkerThread
        public void writePublishProgress (Integer level) {
            publishProgress(level);
        }
        /**
         * Reads the bar's current value. It touches a view, so it belongs on the main thread.
         */
        public int getProgressLevel () {
            ProgressBar pbar = findViewById(R.id.progressbar);
            return pbar.getProgress();
        }

        @MainThread
        protected void onPreExecute() {
            super.onPreExecute();
            _startTimeMillis = System.currentTimeMillis();
            // Orientation is locked so a rotation does not recreate the activity while the task
            // runs. onPostExecute and onCancelled release it.
            AppHelper.lockScreenOrientation(_this);

        }

        @MainThread
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            AppHelper.unlockScreenOrientation(_this);
            // Every branch except the default finishes this activity, either at once or from the
            // runnable run by the dialog.
            switch (result) {
                case NOVEHICLE: {
                    // 차량이용에 필요한 과정을 진행해야한다.
                    Intent i = new Intent(_this, ConnectingHomeActivity.class);
                    startActivity(i);

                    finish();

                    break;
                }
                // The vehicle's extratype is persisted as ui_devicetype in the app config before
                // MainActivity opens. The AUTHORIZED_BUT_NETWORK_ERROR branch repeats the same two
                // steps.
                case GO_CONFIRM: {
                    // 메인 화면으로 이동하자.
                    ((CZApplication) getApplication()).putCfgStringProperty("ui_devicetype", _syncedVehicleCfg.optString("extratype"));
                    ((CZApplication) getApplication()).saveCfg();

                    Intent i = new Intent(_this, MainActivity.class);
                    startActivity(i);

                    finish();


                    break;
                }
                case NOTAUTHORIZED: {
                    Intent i = new Intent(_this, LoginboxActivity.class);
                    startActivity(i);

                    // close this activity
                    finish();

                    break;
                }
                // Sync failure asks the service to log out before closing. A failure of that call
                // is only printed, and the activity still finishes.
                case SYNC_FAIL: {
                    AppHelper.showSafeAlertDialog(_this, "에러", "차량기록 동기화에 실패 하였습니다." +
                            "데이터네트워크를 연결해 주시고 계속 되지 않는 경우, 가나다솔루션 02-0000-0000 로 연락바랍니다.", new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        _remoteUIHelper.requestJSONObjectServFun("logout",0,null,null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    finish();
                                }
                            });
                    break;
                }
                // Access was confirmed and earlier data exists, so after the notice the app
                // proceeds to MainActivity exactly as in GO_CONFIRM.
                case AUTHORIZED_BUT_NETWORK_ERROR: {
                    AppHelper.showSafeAlertDialog(_this,"알림", String.format("데이터 네트워크 연결이 원활하지 않습니다.(%s)",_err_message),new Runnable () {
                        public void run () {
                            ((CZApplication) getApplication()).putCfgStringProperty("ui_devicetype", _syncedVehicleCfg.optString("extratype"));
                            ((CZApplication) getApplication()).saveCfg();
                            Intent i = new Intent(_this, MainActivity.class);
                            startActivity(i);

                            finish();
                        }

                    });
                    break;
                }
                case SERVER_ERROR: {
                    AppHelper.showSafeAlertDialog(_this,"에러", String.format("서버가 에러응답을 합니다.\n(%s)\n가나다솔루션으로 연락 바랍니다. 02-0000-0000 "
                            ,_err_message),new Runnable () {
                        public void run () {
                            finish();
                        }

                    });
                    break;

                }
                case APP_STARTUP_FAIL: {
                    AppHelper.showSafeAlertDialog(_this,"에러", String.format("앱실행중 문제가 발생하였습니다.(%s)\n" +
                            "재설치가 필요합니다.반복적으로 발생시 가나다솔루션 으로 연락주세요 02-0000-0000 "
                            ,_err_message),new Runnable () {
                        public void run () {
                            finish();
                        }

                    });
                    break;
                }
                default: {
                    break;
                }
            }

            AppHelper.unlockScreenOrientation(_this);
        }
        /**
         * Cancellation skips onPostExecute, so the orientation lock is released here instead.
         */
        protected void onCancelled() {
            super.onCancelled();
            AppHelper.unlockScreenOrientation(_this);
        }
        /**
         * Shows the value on the bar and as a percent label, so 65 becomes "65%". It does nothing
         * if the layout has no progress bar.
         */
        @MainThread
        protected void onProgressUpdate(Integer... values) {
            //Update the progress bar
            ProgressBar pbar = (ProgressBar) findViewById(R.id.progressbar);
            if (pbar!=null) {
                pbar.setProgress(values[0]);
                ((TextView) findViewById(R.id.progressbar_text)).setText(String.format("%d%%", values[0]));
            }
        }
        @WorkerThread
        protected Integer doInBackground(String... urls){
            // Example: work that ends 120 ms after onPreExecute sleeps 380 ms more, and work past
            // 500 ms adds no delay. An interrupt just ends the wait early and the result is still
            // returned.
            Integer result=_doInBackground(urls);
            try {
                /* 최소 0.5초는 기다리도록함 */
                if (System.currentTimeMillis()-_startTimeMillis <500)
                    Thread.sleep(500-(System.currentTimeMillis()-_startTimeMillis));
            } catch (InterruptedException e) {
            }
            return result;
        }

        @WorkerThread
        protected Integer _doInBackground(String... urls)
        {
            long _now_millis = System.currentTimeMillis();

            // Both values come from the cached data sets. A missing vehicleid is what sends the
            // user to ConnectingHomeActivity below.
            String sessionid = _syncedUserCfg.optString("usersession",null)
                    , vehicleid= _syncedVehicleCfg.optString("vehicleid",null);
            String push_token = _syncedUserCfg.optString("push_token", "");
            Integer result=GO_CONFIRM;
            publishProgress(PROGRESS_STEPVALUE_START);


            try {
                // check authentication....
                boolean accessible = VMSReqHelper.accessible(_servcfg.optString("apiURI"),sessionid);

                // Progress moves to 30 whether or not access was granted.
                publishProgress(PROGRESS_STEPVALUE_AFTERLOGIN);

                if (!accessible) {
                    result=NOTAUTHORIZED;
                    return result;
                }

                // push token 갱신
                try {_remoteUIHelper.requestJSONObjectServFun("update_push_token",0,_firebaseTokenID,null);} catch (RemoteException e) {
                    e.printStackTrace();
                }

                // Reached only after access succeeded and the push-token update was tried; a
                // RemoteException from that update is only printed. Without a vehicle the result
                // is NOVEHICLE, so no sync or trim runs.
                if (vehicleid==null) {
                    result=NOVEHICLE;
                    return result;
                }

                // A full sync runs while servcfg is not marked synced. _run_syncdata2 sets synced
                // to true as its last step, so later starts take the trim path.
                if (_always_sync || (!_servcfg.optBoolean("synced"))) {


                    // Visibility is a view change, so it is posted to the UI thread from this
                    // worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            View lit = findViewById(R.id.layout_progressbar);
                            if (lit!=null)
                                lit.setVisibility(View.VISIBLE);
                        }
                    });

                    // Any exception from the sync is caught here and gives SYNC_FAIL, including
                    // the IOException the sync wraps every failure in. Sync errors therefore never
                    // reach the outer IOException branch.
                    try {
                        _run_syncdata2(this);
                    }catch (Exception e) {
                        e.printStackTrace();
                        result = SYNC_FAIL;
                        return result;
                    }

                }
                else {
                    // Already synced, so only rows older than trimBaseDate are deleted. A
                    // RemoteException from it goes to APP_STARTUP_FAIL.
                    trim_data (this);
                }

            }
            catch (IOException e) {
                // An IOException here comes from the access check. With earlier synced data the
                // app can still open the main screen after a notice; without it the result is
                // SYNC_FAIL.
                _err_message = e.getMessage();
                result =  _servcfg.optBoolean("synced")?AUTHORIZED_BUT_NETWORK_ERROR:SYNC_FAIL;
                return result;
            }
            catch (RemoteException e) {
                // Failures of service calls map to APP_STARTUP_FAIL, and the exception message is
                // shown in the dialog.
                _err_message = e.getMessage();
                result =  APP_STARTUP_FAIL;
                return result;
            }
            catch (VMSReqHelper.VMSQueryException e) {
                // Server query errors are shown with the server's message after a fixed prefix.
                _err_message = String.format ("서버메시지: %s",e.getMessage());
                result =SERVER_ERROR;
                return result;
            }
            finally {
                try {
                    // Runs on every exit path, including the early returns, so the bar shows 95
                    // before onPostExecute. A failure of this report is ignored.
                    writePublishProgress(PROGRESS_STEPVALUE_AFTERDOWNDRIVEDATA);
                }
                catch (Exception e) {

                }
            }

            return result;
        }
    }

    /**
     * SQLite expression pasted verbatim into the trim statements. Each table loses its rows dated
     * more than two months before the current time.
     */
    String trimBaseDate = "datetime('now','-2 months')";

    /**
     * Deletes old trip, driving and diagnostic rows with three service updates, moving progress in
     * equal steps from 65 toward 95. (95-65)/5 gives 6.0 per step, so the reports are 71, 77, 83
     * and 89. The move to 95 is left to the finally block in _doInBackground.
     */
    public void trim_data (AuthorizeTask task)  throws RemoteException{
        int max_success_idx = PROGRESS_STEPVALUE_AFTERTRIPSYNC;
        final int totalsteps = 5;
        final float progressperstep = (PROGRESS_STEPVALUE_AFTERDOWNDRIVEDATA-PROGRESS_STEPVALUE_AFTERTRIPSYNC)/(float)totalsteps;
        String baseDateTime = trimBaseDate;

        // start trim_data
        task.writePublishProgress(max_success_idx+(int)(progressperstep*1));
        runSQLUpdate(String.format(
                "delete from tripdata where startdate< %s"
                ,baseDateTime
        ),null);

        task.writePublishProgress(max_success_idx+(int)(progressperstep*2));
        runSQLUpdate(String.format(
                "delete from drivingdata where drivingdate< %s"
                ,baseDateTime
        ),null);

        task.writePublishProgress(max_success_idx+(int)(progressperstep*3));
        runSQLUpdate(String.format(
                "delete from diagdata where diagdate< %s"
                ,baseDateTime
        ),null);

        task.writePublishProgress(max_success_idx+(int)(progressperstep*4));

    }

    /**
     * Full first sync, run on the AuthorizeTask worker thread. It ensures a local vehicles row,
     * stores that row's uid in servcfg, fetches yesterday-to-today trips into tripdata, and stores
     * the vehicle image in vehiclestatus. It then derives the latest status from the newest trip,
     * asks the service to rebuild the vehicle image, and marks servcfg synced. Steps before the
     * try block throw their own checked exceptions; inside it every Throwable is rethrown as
     * IOException.
     */
    public void _run_syncdata2 (AuthorizeTask task) throws RemoteException,IOException,VMSReqHelper.VMSQueryException {

        long _st=System.currentTimeMillis();
        String accountsid = _syncedAccountCfg.optString("accountsid",null);
        String sessionid = _syncedUserCfg.optString("usersession",null)
                , vehicleid= _syncedVehicleCfg.optString("vehicleid",null)
                , apiAddr = _servcfg.optString("apiURI");
        task.writePublishProgress(PROGRESS_STEPVALUE_AFTERPROFILESYNC);

        // 서버와 여기서부터 driving data 를 동기화 한다.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        Date date1 = null;
        Date datetoday = null;
        Date date2 = null;
        // Both dates are parsed from yyyyMMdd text, so each is a local midnight. Formatting then
        // re-parsing drops today's time of day.
        try {
            date1 = format.parse("20000101");
            datetoday = format.parse(format.format(cal.getTime()));

        }  catch (ParseException e) {
            // 날짜 PARSING 실패
        }

        cal.setTime(datetoday);
        cal.add(Calendar.DAY_OF_YEAR, DRIVINGDATA_SYNCDAY);        // 지정된 날짜만큼 날짜를 더한다(날짜는 음수로도 표시됨)
        // With DRIVINGDATA_SYNCDAY at -1, the from date is yesterday and the back date is today,
        // both formatted as yyyy-MM-dd in the local time zone.
        String backtimestampStrpart= format2.format(new Date());
        String fromTimestampStrpart = format2.format(cal.getTime());

        // Seconds from local midnight of 2000-01-01 to the range start, and to the current moment.
        long from_sts= (cal.getTimeInMillis() - date1.getTime())/1000;      // 초단위
        long to_sts = (new Date().getTime()-date1.getTime())/1000;      // 초단위

        int vehicleuid = 0;

        // Looks up the local vehicle uid. When no row exists, it inserts one stamped with the
        // current time and reads the uid again.
        JSONObject vehrow=runSQLQuerySingle("select uid from vehicles where vehicleid=?",new String[]{vehicleid});
        if  (vehrow==null) {
            runSQLQuerySingle("replace into vehicles (vehicleid,createdate) values (?,datetime('now')) ",new String[]{vehicleid});
            vehrow=runSQLQuerySingle("select uid from vehicles where vehicleid=?",new String[]{vehicleid});
        }

        // optInt gives 0 if the row lacks a uid, and that 0 is then used as the vehicle key
        // everywhere below.
        vehicleuid = vehrow.optInt("uid");
        // @vehicleuid is written back to the service's servcfg right away, before the network
        // calls that may fail.
        JSONHelper.silentPut(_servcfg,"@vehicleuid",vehicleuid);
        _remoteUIHelper.requestJSONObjectServFun("write_data_set",0,"servcfg",_servcfg);

        // make vehiclestatus ,  because vehiclestatus may be empty !
        runSQLUpdate("replace into vehiclestatus (vehicleuid,running,mileage,jsondata,drivingdate)  values (?,'n',0,null,datetime('now')) ",new String[]{Integer.toString(vehicleuid)});

        try {

            /*
             *  1. fetch tripdata (fixed)
             */
            Log.e(TAG, "sessionsid:" + (sessionid==null?"null":"****"));
            Log.e(TAG, String.format("tripsync start to synchornize  %s ~ %s", fromTimestampStrpart, backtimestampStrpart));
            long _st1=System.currentTimeMillis();
            // The trip request sends the vehicle id, the device time zone ID and the whole-day
            // range computed above, with the session key.
            JSONArray partjs =  VMSReqHelper.webInvokeJSONArray(apiAddr + "/d/tripdata", sessionid, (new JSONObject())
                    .put("vehicleid", vehicleid)
                    .put("timezone", TimeZone.getDefault().getID())
                    .put("from_date",fromTimestampStrpart)
                    .put("to_date", backtimestampStrpart));
            long _et1=System.currentTimeMillis();
            long _elapsedTime0 = _et1-_st1;
            Log.e(TAG, String.format("tripsync %d tripdata received (%d elasped)",partjs==null?0:partjs.length(),_elapsedTime0));

            // A null response skips trip storage and step 3 below, but the sync still goes on to
            // the vehicle image.
            if (partjs!=null) {
                JSONArray tsids = new JSONArray();


                for (int i = 0; i < partjs.length(); i++) {
                    JSONObject part = partjs.optJSONObject(i);

                    tsids.put(part.optString("tsid","empty"));
                    // Numbers and quote-doubled strings are formatted into the SQL text; only
                    // startdate is a bound argument, converted with datetime(?,'utc').
                    // getLong/getDouble/getString throw for missing fields, which the Throwable
                    // handler turns into an IOException. The four acceleration and deceleration
                    // counters default to 0.
                    runSQLUpdate(String.format(
                            "replace into tripdata" +
                                    " (vehicleuid,tsid,synced" +
                                    ",sts" +
                                    ",sdst" +
                                    ",sfco" +

                                    ",ts" +
                                    ",dist" +
                                    ",fco" +
                                    ",idlfco" +
                                    ",idlts" +

                                    ", accts" +
                                    ",acccnt" +
                                    ",declts " +
                                    ",declcnt" +
                                    ",     running" +
                                    ",x_fuelunitcost" +
                                    ", x_fueltype" +
                                    ", startdate) values (%d,'%s','y'," +
                                    "%d," +
                                    " %d," +
                                    " %d, " +
                                    "%f,%f,%d,%d,%d," +
                                    "    %d,%d,%d,%d" +
                                    ",  '%s'" +
                                    ",%d" +
                                    ",%d, datetime(?,'utc')) "
                            ,vehicleuid,part.optString("tsid","empty").replace("'","''")
                            ,part.getLong("sts")
                            ,part.getLong("sdst")
                            ,part.getLong("sfco")

                            ,part.getDouble("ts")
                            ,part.getDouble("dist")  // real type
                            ,part.getLong("fco")
                            ,part.getLong("idlfco")
                            ,part.getLong("idlts")

                            ,part.optLong("accts",0)
                            ,part.optLong("acccnt",0)
                            ,part.optLong("declts",0)
                            ,part.optLong("declcnt",0)

                            ,part.getString("running").replace("'","''")
                            ,part.getLong("x_fuelunitcost")
                            ,part.getInt("x_fueltype")
                    ),new String[]{part.getString("startdate")});
                }


                // Progress reaches 65 only when a trip array arrived.
                task.writePublishProgress(PROGRESS_STEPVALUE_AFTERTRIPSYNC);
            }

            /*
             *  2. fetch vehicleimage   fixed
             */
            Log.e(TAG,String.format("sessionid:%s , vehicleid:%s",sessionid==null?"null":"****",vehicleid));

            // A null image response is treated as a network failure. It is thrown as IOException,
            // which the Throwable handler below passes on to the caller as a sync failure.
            JSONObject vehicleimage_js = VMSReqHelper.webInvokeJSON(apiAddr + "/d/vehicleimage", sessionid, (new JSONObject())
                    .put("vehicleid", vehicleid));
            if (vehicleimage_js==null)
                throw new IOException("vehicle Image not exsit");

            SimpleDateFormat parseDFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            parseDFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Used to parse locatedate, which the SQL below already converts to local time, so
            // this parser keeps the device's default zone.
            SimpleDateFormat displayDFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // A missing snapshot_sensored is stored as an empty JSON object, pretty-printed with
            // indent 4, rather than as null.
            JSONObject snapshot_sensored = vehicleimage_js.optJSONObject("snapshot_sensored");
            if (snapshot_sensored==null)
                snapshot_sensored = new JSONObject();

            // When drivingdate is present it is quoted, with quotes doubled, into the SQL text;
            // when absent the SQL uses datetime('now'). trip_odo becomes mileage, defaulting to 0.
            String driveing_date = vehicleimage_js.optString("drivingdate",vehicleimage_js.optString("drivingdate",null));
            // drivingdate 가 없으면 현재시간
            runSQLUpdate(String.format("replace into vehiclestatus (vehicleuid,running,mileage,jsondata,drivingdate)  values (?,'n',?,?," +
                            "%s" +
                            ")"

                            ,driveing_date==null?"datetime('now')":"'"+driveing_date.replace("'","''")+"'")

                    ,new String[]{Integer.toString(vehicleuid)
                            ,Long.toString(vehicleimage_js.optLong("trip_odo"))
                            ,snapshot_sensored.toString(4)
                    });

            // vin defaults to "--". It only changes servcfg in memory here and reaches the service
            // through the write_data_set call in step 6.
            JSONHelper.silentPut(_servcfg,"vin",vehicleimage_js.optString("vin","--"));
            if (_trace) Log.e(TAG ,vehicleimage_js.toString(4));


            /*
             *  3. update vehiclestatus ,  trip 데이터를 받은 경우에만
             */
            if (partjs!=null) {
                // Newest trip by startdate. mileage is the start odometer sdst plus the trip
                // distance, and locatedate is startdate moved forward by ts seconds in local time;
                // for example, ts of 3600 gives a time one hour after the start.
                JSONObject lasttrip = runSQLQuerySingle("" +
                                "select tsid,sdst+CAST(dist AS FLOAT) as mileage,dist," +
                                "datetime(startdate, ts || ' seconds','localtime') as locatedate " +
                                "from tripdata " +
                                "where vehicleuid=? " +
                                "order by startdate desc limit 1"

                        , new String[]{Integer.toString(vehicleuid)});
                if (lasttrip!=null) {
                    try {
                        // A parse failure just leaves timestamp unset on the row.
                        lasttrip.put("timestamp", displayDFormat.parse(lasttrip.optString("locatedate")));
                    } catch (Exception e) {
                    }

                    // The trip's end record is its latest drivingdata row with ddtype 'f'. When
                    // none exists, an empty object is used and jsondata starts empty.
                    JSONObject eTripEndData = runSQLQuerySingle(
                            "select jsondata,lati,longi,alti from drivingdata " +
                                    "where vehicleuid=? and tsid=? and ddtype='f' " +
                                    "order by ts desc limit 1"
                            ,new String[]{
                                    Integer.toString(vehicleuid)
                                    ,lasttrip.optString("tsid","empty")
                            });

                    if (eTripEndData==null)
                        eTripEndData=new JSONObject();

                    JSONObject jsondata = eTripEndData.has("jsondata")?new JSONObject(eTripEndData.optString("jsondata")):new JSONObject();
                    // When the stored jsondata has a snapshot key, its snapshot_sensored object
                    // replaces it. That object may be null, and then "{}" is written. Otherwise
                    // the whole jsondata is kept.
                    if (jsondata.has("snapshot")) {
                        jsondata = jsondata.optJSONObject("snapshot_sensored");
                    }else {
                        Log.e(TAG,"!!!! No snapshot , 확인바람");
                    }
                    // The update writes drivingdate from locatedate with datetime(?,'utc'),
                    // turning that local time back into UTC. dduid points at the trip's latest
                    // drivingdata row of any ddtype. getLong on mileage throws if the query gave
                    // no value.
                    Log.e(TAG,"locatedate"+lasttrip.optString("locatedate"));
                    // drivingdate 시간으로 기록한다.
                    runSQLUpdate("update vehiclestatus set" +
                                    " tsid=?" +
                                    ",mileage=?" +
                                    ",jsondata=?" +
                                    ",running='n'" +
                                    ",dduid=(select uid from drivingdata where vehicleuid=? and tsid=? order by ts desc limit 1)" +          // dduid 가 되는건 ddtype 상관없다... 마지막이면 된다.
                                    ",drivingdate=datetime(?,'utc')" +
                                    ",updatedate=datetime('now') " +
                                    "where vehicleuid=?"
                            , new String[]{lasttrip.optString("tsid","empty")
                                    ,Long.toString(lasttrip.getLong("mileage"))
                                    ,jsondata!=null?jsondata.toString():"{}"         // jsondata String 으로 보냄
                                    ,Integer.toString(vehicleuid)
                                    ,lasttrip.optString("tsid","empty")  // 마지막 ddtype일 필요없다.
                                    ,lasttrip.optString("locatedate",null)
                                    ,Integer.toString(vehicleuid)});


                }
            }

            /*
             * 5. rebuild_vimage
             */
            _remoteUIHelper.requestJSONObjectServFun("rebuild_vimage",0,null,null);


            /*
             * 6. write sync status
             */
            _servcfg.put("synced",true);
            // synced is written only after every earlier step succeeded, and this flag is what
            // sends later startups down the trim path.
            _remoteUIHelper.requestJSONObjectServFun("write_data_set",0,"servcfg",_servcfg);
            task.writePublishProgress(PROGRESS_STEPVALUE_AFTERDOWNDRIVEDATA);

        }catch (Throwable e) {
            Log.e(TAG,"error");
            e.printStackTrace();
            // Every failure leaves as an IOException with the original as its cause, and
            // AuthorizeTask maps it to SYNC_FAIL.
            throw new IOException(e);
        }
    }

    /* fillcount 개씩 묶어서 drivingdata 에 저장 */
    public void putDrivingData (int vehicleuid, JSONArray rows, int fillcount) throws RemoteException {
        // Builds multi-row replace statements of up to fillcount rows and runs each one when full,
        // plus one for the remainder; 250 rows with fillcount 100 give statements of 100, 100 and
        // 50 rows. An empty array runs nothing, and a fillcount below 1 never fills a batch, so
        // all rows go into the final statement.
        int length = rows.length();
        StringBuilder sb = new StringBuilder();
        int idx = 0;
        int filled = 0;
        try {
            for (; idx < length; idx++) {
                JSONObject row = rows.optJSONObject(idx);
                if (filled == 0) {
                    sb.setLength(0);
                    sb.append("replace into drivingdata (uid,vehicleuid,tsid,synced,ddtype,lati,longi,alti,gspeed,speed, ts,dist,fco,fuelmode,jsondata) values ");
                }
                else {
                    sb.append(",");
                }
                // Missing coordinates become -1.0 and a missing ddtype becomes 's'. A missing
                // jsondata is written as SQL null, and a present one is quoted with its quotes
                // doubled.
                sb.append(String.format("(null,%d,'%s','y', '%s', %f,%f,%f,%d,%d,%f,%f,%d, %d,%s)"
                        ,vehicleuid
                        ,row.optString("tsid","empty").replace("'","''")
                        ,row.optString("ddtype","s").replace("'","''")
                        ,row.optDouble("lati",-1.0)
                        ,row.optDouble("longi",-1.0)
                        ,row.optDouble("alti",-1.0)
                        ,row.optInt("gspeed")
                        ,row.optInt("speed")
                        ,row.optDouble("ts")
                        ,row.optDouble("dist")
                        ,row.optLong("fco")
                        ,row.optInt("fuelmode")
                        ,row.has("jsondata")?String.format("'%s'",row.optString("jsondata",null).replace("'","''")):"null"));
                if (++filled == fillcount) {
                    runSQLUpdate(sb.toString(),null);
                    filled = 0;
                }
            }
            if (filled > 0) {
                runSQLUpdate(sb.toString(),null);
            }
        }
        finally {
            sb.setLength(0);
        }
    }

    /* 종료('f') drivingdata 의 vems2/vdpf0 값을 fillcount 개씩 묶어서 drivingdata_ref 에 저장 */
    public void putDrivingReferenceData (int vehicleuid, JSONArray rows, int fillcount) throws RemoteException {
        // Tank capacity comes from the vehicle data set's vspec.spec.ftnk_capacity. It falls back
        // to 0.0 when any level is missing or on any exception.
        int length = rows.length();
        StringBuilder sb = new StringBuilder();
        double ftnk_capacity;
        try {
            JSONObject vspec = _syncedVehicleCfg.optJSONObject("vspec");
            if (vspec != null) {
                JSONObject spec = vspec.optJSONObject("spec");
                if (spec != null)
                    ftnk_capacity = spec.optDouble("ftnk_capacity",0.0);
                else
                    ftnk_capacity = 0.0;
            }
            else {
                ftnk_capacity = 0.0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ftnk_capacity = 0.0;
        }

        int idx = 0;
        int filled = 0;
        try {
            for (; idx < length; idx++) {
                JSONObject row = rows.optJSONObject(idx);
                // Only end rows (ddtype 'f') whose jsondata parses and holds vems2 are stored.
                // Other rows are skipped and do not count toward a batch.
                if (!row.optString("ddtype","s").equals("f"))
                    continue;
                if (!row.has("jsondata"))
                    continue;

                JSONObject jsondata;
                try {
                    jsondata = new JSONObject(row.optString("jsondata",""));
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                if (!jsondata.has("vems2"))
                    continue;

                JSONObject vems2 = jsondata.optJSONObject("vems2");
                int dpf_percent;
                double dpf_amount;
                double dpf_exhaust_tmp;
                long dpf_drv_dst;
                // DPF percent, soot amount, travelled distance and exhaust temperature come from
                // vdpf0 when present, and are zero otherwise.
                if (jsondata.has("vdpf0")) {
                    JSONObject vdpf0 = jsondata.optJSONObject("vdpf0");
                    dpf_percent = vdpf0.optInt("percent",0);
                    dpf_amount = vdpf0.optDouble("amnt_g",0.0);
                    dpf_drv_dst = vdpf0.optLong("drv_dst",0);
                    dpf_exhaust_tmp = vdpf0.optDouble("exhast_tmp",0.0);
                }
                else {
                    dpf_drv_dst = 0;
                    dpf_percent = 0;
                    dpf_amount = 0.0;
                    dpf_exhaust_tmp = 0.0;
                }

                if (filled == 0) {
                    sb.setLength(0);
                    sb.append("replace into drivingdata_ref (uid,vehicleuid,tsid,ts,dist,speed,rval_fuel,rval_batt,rval_dpf,percent_dpf,tval_dpf,dval_dpf) values ");
                }
                else {
                    sb.append(",");
                }

                // 현재 연료량이 없으면 연료레벨(%)과 탱크용량으로 계산
                double fuel = vems2.optDouble("ftnk_cur",0.0);
                // When ftnk_cur is 0 or missing, fuel is estimated from the level percent: ftnk_lv
                // 40 with a capacity of 60 gives 24.0. With capacity 0.0 the estimate is 0.0.
                if (fuel <= 0.0)
                    fuel = vems2.optDouble("ftnk_lv",0.0) * ftnk_capacity / 100.0;

                sb.append(String.format("(null,%d,'%s',%f,%f,%d, %f,%f,%f,%d,%f,%d)"
                        ,vehicleuid
                        ,row.optString("tsid","empty").replace("'","''")
                        ,row.optDouble("ts")
                        ,row.optDouble("dist")
                        ,row.optInt("speed")
                        ,fuel
                        ,vems2.optDouble("bsize",0.0)
                        ,dpf_amount
                        ,dpf_percent
                        ,dpf_exhaust_tmp
                        ,dpf_drv_dst));
                // Batching works as in putDrivingData: a statement runs every fillcount kept rows
                // and once more for any remainder.
                if (++filled == fillcount) {
                    runSQLUpdate(sb.toString(),null);
                    filled = 0;
                }
            }
            if (filled > 0) {
                runSQLUpdate(sb.toString(),null);
            }
        }
        finally {
            sb.setLength(0);
        }
    }

    /**
     * Requests driving data for the given trip ids from the endpoint at the vehicle data set's
     * vssaddr, passing its vsskey and asking for zip encoding. It returns the response's
     * drivingdata array, or null when the response is null or lacks that key.
     */
    public JSONArray getDrivingDataFromServer (String domain, String vehicleid, String vaccesskey, ArrayList<String> tsids)
            throws JSONException, RemoteException, IOException, VssHelper.VssWebInvokeFailException {
        JSONObject req = new JSONObject();
        req.put("reqid","drivingdata")
                .put("params", new JSONObject()
                        .put("vehicleid",vehicleid)
                        .put("vaccesskey",vaccesskey)
                        .put("domain",domain)
                        .put("encoding","zip")
                        .put("tsids",new JSONArray(tsids)));
        String url = "http://" + _syncedVehicleCfg.optString("vssaddr") + "/vss/base/get.json.jsp";
        Log.e(TAG, String.format("-- request --\n%s", url));
        JSONObject res = VssHelper.invokeWebMethod(url, _syncedVehicleCfg.optString("vsskey"), req);
        Log.e(TAG, String.format("-- response --\n%s ", res!=null?res.toString(4):"(null)"));
        return res!=null?res.optJSONArray("drivingdata"):null;
    }

    /**
     * Logs in with the accountsid, loginid and passwd from the launch params. On success it
     * updates the service's auth context, reloads the data sets and hands over to a new
     * AuthorizeTask.
     */
    protected class LoginByIDTask extends AsyncTask<String,Integer,Integer> {

        private final static int NOTAUTHORIZED=0;
        private final static int GO_CONFIRM=1;
        private final static int SYSTEM_ERROR=2;
        private long _startTimeMillis=0;
        String _err_message;

        protected void onPreExecute() {
            super.onPreExecute();
            _startTimeMillis = System.currentTimeMillis();
            AppHelper.lockScreenOrientation(_this);
        }
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // On success a fresh AuthorizeTask verifies access and syncs, using the data sets
            // reloaded in doInBackground.
            if (result ==GO_CONFIRM) {
                // continue to sync
                new AuthorizeTask().execute();
            }
            else if (result == SYSTEM_ERROR ) {
                AppHelper.showSafeAlertDialog(_this, "에러", String.format("에러 응답으로 인한 종료(%s)", _err_message), new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
            else  {
                 // Reuses AuthorizeTask's NOTAUTHORIZED branch by calling onPostExecute directly
                 // on an instance that never executed. That branch unlocks orientation, opens
                 // LoginboxActivity and finishes.
                 new AuthorizeTask().onPostExecute(NOTAUTHORIZED);
            }
        }


        @Override
        protected Integer doInBackground(String... params) {

            try {
                PackageInfo pinfo = null;
                pinfo = _this.getPackageManager().getPackageInfo(_this.getPackageName(), PackageManager.GET_META_DATA);

                // The credentials go out with the current push token plus app package, version and
                // device build details. A null result is treated as failed authentication.
                JSONObject authctx = VMSReqHelper.authorizeDriver(_startParams.optString("accountsid"), _startParams.optString("loginid"), _startParams.optString("passwd"), new JSONObject()
                    .put("push_token", _firebaseTokenID)
                    .put("app",new JSONObject().put("name",pinfo.packageName).put("version",pinfo.versionName).put("version_code",pinfo.versionCode))
                    .put("os_build",new JSONObject().put("product",Build.PRODUCT).put("model",Build.MODEL).put("device",Build.DEVICE).put("release", Build.VERSION.RELEASE).put("codename",Build.VERSION.CODENAME).put("sdk",Build.VERSION.SDK_INT))
                );

                if (authctx == null) {
                    Log.e(TAG, "auth failed by id/passwd");
                    return NOTAUTHORIZED;
                }

                // 서비스에 인증정보 갱신
                MainActivitySupportHelper.updateAuthContextOnService(_remoteUIHelper,authctx);

                // Reloaded after the auth context on the service is updated, so AuthorizeTask
                // reads the data sets as they stand after login.
                _readLocalDataSet();

                return GO_CONFIRM;
            } catch (Exception e) {
                _err_message = e.toString();
                e.printStackTrace();
                return SYSTEM_ERROR;
            }

        }
    }

    /**
     * Same flow as LoginByIDTask, but it authenticates with the accountsid and sessionid from the
     * launch params. It is started when a stored session exists and startmode is update_login.
     */
    protected class LoginBySessionKeyTask extends AsyncTask<String, Integer, Integer> {

        private final static int NOTAUTHORIZED = 0;
        private final static int GO_CONFIRM = 1;
        private final static int SYSTEM_ERROR = 2;
        private long _startTimeMillis = 0;
        String _err_message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _startTimeMillis = System.currentTimeMillis();
            AppHelper.lockScreenOrientation(_this);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (result == GO_CONFIRM) {
                // continue to sync
                new AuthorizeTask().execute();
            } else if (result == SYSTEM_ERROR) {
                AppHelper.showSafeAlertDialog(_this, "에러", String.format("에러 응답으로 인한 종료(%s)", _err_message), new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            } else {
                // As in LoginByIDTask, a failed login is routed through AuthorizeTask's
                // NOTAUTHORIZED branch to the login screen.
                new AuthorizeTask().onPostExecute(NOTAUTHORIZED);
            }
        }

        @Override
        protected Integer doInBackground(String... params) {

            // sessionid 로 로그인
            try {
                Log.e(TAG,"accountsid:"+_startParams.optString("accountsid"));
                // A null result from the session login means the key was not accepted, and leads
                // to the login screen.
                JSONObject authctx = VMSReqHelper.authorizeDriverBySession(_startParams.optString("accountsid"), _startParams.optString("sessionid"));

                if (authctx == null) {
                    Log.e(TAG, "auth failed by sessionid");
                    return NOTAUTHORIZED;
                }

                // 서비스에 인증정보 갱신
                MainActivitySupportHelper.updateAuthContextOnService(_remoteUIHelper, authctx);

                // Reloaded so the following AuthorizeTask works from the data sets refreshed on
                // the service.
                _readLocalDataSet();

                return GO_CONFIRM;
            } catch (Exception e) {
                _err_message = e.toString();
                e.printStackTrace();
                return SYSTEM_ERROR;
            }
        }
    }
}
