/*
 * Uploads unsynced trip and driving records from the local vehicle database to the server in small
 * batches, on a repeating handler task whose interval adapts to success, failure and pending work.
 * create starts the loop, and commit or changeUploadSchedulingMode force an immediate run. destroy
 * stops it. Each run of _task_schedule calls _uploadVehicleData, which sends the oldest unsynced
 * trip with a slice of its driving rows and marks what was sent. Counters and the chosen interval
 * are mirrored into the service status properties after every run so other components can read the
 * uploader's state.
 */
package com.miletec.carcloudvms.servtask;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.miletec.app.utils.JSONHelper;
import com.miletec.app.utils.lib.VMSReqHelper;
import com.miletec.cruzplus.utils.AppUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous Upload manager
 */
public class TripDataUploadManager {
    private final String TAG = getClass().getName();
    private static final boolean trace = false;
    private static final boolean toast_trace = false;

    private static final int NOWORK = 0;
    private static final int DOING = 1;

    private static final int MODE_SLOW_SCHEDULINGMODE = 1;
    private static final int MODE_NORMAL_SCHEDULINGMODE = 2;
    private static final int MODE_FAST_SCHEDULINGMODE = 3;

    //실패 횟수를 세는 최대값
    private final int MAX_CHEKABLE_WORKFAIL_CNT = 100;
    //서버에 보내고 싶은 데이터 개수 - 오류 상태일 때
    private final int TRANSMITABLE_DATACNT_ON_ERR = 1;
    //서버에 보내고 싶은 데이터 개수 - 정상 상태일 때
    private final int TRANSMITABLE_DATACNT_FOR_CLEAN = 20;
    //몇번의 시도가 실패한 경우 어떤 설정을 할 지 기준
    private final int WORKFAILCNT_FOR_ERR = 3;

    private final TripDataUploadManager _this = this;
    private boolean _created = false;

    protected Handler _uploadHandler;
    private Looper _uploadHandlerLooper;

    private Context _ctx;
    private ConnectivityManager _cm;
    private MainServ.ServiceContext _servCtx;
    private VehicleDataDB _vdb;
    /**
     * Delay before the next run; 60 s is used for the first run after create, and every later
     * value is chosen at the end of each run.
     */
    private long _scheduleTimeMillis = 60*1000;
    /**
     * Consecutive failures: it rises on upload exceptions and while offline, and any successful
     * upload resets it to 0. It decides both batch size and retry interval.
     */
    private int _uploadWorkFailCnt;

    private int _schedulingMode;
    /**
     * DOING means rows may still be waiting or the last attempt failed, so the next run comes
     * sooner; NOWORK falls back to the mode-based interval.
     */
    private int _uploadWorkRunning;

    private String _localVehicleuid;

    /**
     * Only stores collaborators; nothing is scheduled until create is called.
     */
    public TripDataUploadManager(Context ctx, MainServ.ServiceContext servCtx, VehicleDataDB vdb) {
        _ctx = ctx;
        _servCtx = servCtx;
        _schedulingMode = MODE_NORMAL_SCHEDULINGMODE;
        _vdb = vdb;
        _uploadWorkFailCnt = 0;
        _cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * A second call returns at once because _created is never cleared, not even by destroy.
     */
    public void create(Looper targetLooper) {
        if (_created) {
            return;
        }

        // Read once here; a missing key gives optInt's 0, so queries then filter on vehicleuid
        // "0".
        _localVehicleuid = Integer.toString(_servCtx.getServiceConfigProp().optInt("@vehicleuid"));

        if (targetLooper == null) {
            HandlerThread hth = new HandlerThread("upload handle thread ", Process.THREAD_PRIORITY_LOWEST);
            hth.setDaemon(true);
            hth.start();
            _uploadHandlerLooper = hth.getLooper();
            _uploadHandler = new Handler(_uploadHandlerLooper);
        } else {
            // A caller-supplied looper is not owned here, so leaving this null keeps destroy from
            // quitting it.
            _uploadHandlerLooper = null;
            _uploadHandler = new Handler(targetLooper);
        }

        _created = true;

        _writeUploadManagerStatusOnProps();
        _uploadHandler.postDelayed(_task_schedule, _scheduleTimeMillis);
    }

    /**
     * Nulling the handler also stops rescheduling, because the task's finally block only posts
     * again when _uploadHandler is non-null.
     */
    public void destroy() {
        if (_uploadHandler != null) {
            try {
                _uploadHandler.removeCallbacks(_task_schedule);
                if (_uploadHandlerLooper != null)
                    _uploadHandlerLooper.quit();
            } catch (Exception e) {
            } finally {
                _uploadHandlerLooper = null;
                _uploadHandler = null;
            }
        }
        _cm = null;
        _ctx = null;
    }

    /**
     * Runs the task now. This needs create to have run and destroy not to have, or the handler is
     * null. The task removes any pending copy of itself first, so no second loop appears.
     */
    public void commit() {
        _uploadHandler.post(_task_schedule);
    }

    /**
     * The async flag is ignored. The mode only affects the interval when no work is pending: fast
     * gives 10 s, normal and slow both give 60 s.
     */
    public void changeUploadSchedulingMode(int mode, boolean async) {
        _schedulingMode = mode;

        commit();
    }

    /**
     * With more than WORKFAILCNT_FOR_ERR failures (so 4 or more) a running upload reports as on
     * error, otherwise as clean.
     */
    public void _writeUploadManagerStatusOnProps() {
        String workStatus = "nowork";
        if (_uploadWorkRunning == DOING) {
            if (_uploadWorkFailCnt > WORKFAILCNT_FOR_ERR) {
                workStatus = "doing(on error)";
            } else {
                workStatus = "doing(clean)";
            }
        }

        JSONHelper.silentPut(_servCtx.getServiceStatusProp(), "upload_mgr.work_status", workStatus);
        JSONHelper.silentPut(_servCtx.getServiceStatusProp(), "upload_mgr.upload_fail_cnt", _uploadWorkFailCnt);
        JSONHelper.silentPut(_servCtx.getServiceStatusProp(), "upload_mgr.schedule_interval", _scheduleTimeMillis);
    }

    private Runnable _task_schedule = new Runnable() {
        @Override
        public void run() {

            int updateCnt = -1;

            if (_uploadHandler != null) {
                // Clears a delayed copy so that a commit arriving before the scheduled time does
                // not leave two pending runs.
                _uploadHandler.removeCallbacks(_task_schedule);
            }

            try {
                if (AppUtils.isDataNetworkAvaible(_cm)) {

                    // Uploads only when the temp_connect status is not 1 and a user session
                    // exists; otherwise the run counts as idle without touching the failure count.
                    if (_servCtx.getServiceStatusProp().optInt("sta.temp_connect") != 1
                            && _servCtx.getServerSyncedUserProp().optString("usersession", "").length() != 0) {

                        boolean doneeverything=true;

                        try {
                            int trycnt;
                            // After 3 consecutive failures the batch drops from 20 driving rows to
                            // 1, so a record the server rejects is retried on its own.
                            if(_uploadWorkFailCnt<WORKFAILCNT_FOR_ERR){
                                trycnt = TRANSMITABLE_DATACNT_FOR_CLEAN;
                                updateCnt = _uploadVehicleData(trycnt);
                            }else{
                                trycnt = TRANSMITABLE_DATACNT_ON_ERR;
                                updateCnt = _uploadVehicleData(trycnt);
                            }

                            // A full batch (for example 20 rows returned for a try of 20) means
                            // more may remain, so the loop stays in DOING; a short batch or 0
                            // means everything is sent.
                            doneeverything = (updateCnt< trycnt);
                            _uploadWorkFailCnt=0;
                        } catch (Exception e){
                            e.printStackTrace();
                            updateCnt=-1;
                            //실패한 경우 다시 시도하도록 작업 중으로 둠
                            doneeverything=false;
                            // Unlike the offline branch, this increment is not capped at
                            // MAX_CHEKABLE_WORKFAIL_CNT.
                            ++_uploadWorkFailCnt;
                        }

                        if(!doneeverything){
                            _uploadWorkRunning = DOING;
                        } else {
                            _uploadWorkRunning = NOWORK;
                        }
                    } else {
                        _uploadWorkRunning = NOWORK;
                    }
                } else {
                    // Offline runs also raise the count (up to 100), so after three offline runs
                    // the first upload back online sends a batch of 1.
                    if (_uploadWorkFailCnt < MAX_CHEKABLE_WORKFAIL_CNT) {
                        ++_uploadWorkFailCnt;
                    }
                    _uploadWorkRunning = NOWORK;
                }

            } finally {
                if (_uploadHandler != null) {
                    _uploadHandler.removeCallbacks(_task_schedule);
                    //스케줄러에서 무슨 일을 했는지에 따라서 어떤 스케줄러로 전환할 지 결정.
                    if(_uploadWorkRunning == DOING){
                        //처리한게 있는 경우 스케줄을 마음대로 바꿈.
                        if(_uploadWorkFailCnt > 9){
                            //오류 경우가 많은 경우 인터벌을 오래.
                            _scheduleTimeMillis = 1000*60*10;
                        } else {
                            //처리해야할게 남아 있으면 빠른 속도로 직.
                            if(_uploadWorkFailCnt > WORKFAILCNT_FOR_ERR){
                                // Worked example: 4 to 9 consecutive failures retry every minute,
                                // 10 or more every 10 minutes, and a clean pending backlog is
                                // drained every second.
                                _scheduleTimeMillis = 1000*60*1;
                            } else {
                                _scheduleTimeMillis = 1000*1;
                            }
                        }
                    } else {
                        //처리한게 없는 경우 정상 속도로 옮김
                        if(_schedulingMode == MODE_FAST_SCHEDULINGMODE){
                            _scheduleTimeMillis = 1000*10;
                        } else if(_schedulingMode == MODE_NORMAL_SCHEDULINGMODE){
                            _scheduleTimeMillis = 1000*60;
                        } else {
                            _scheduleTimeMillis = 1000*60;
                        }
                    }
                    // Status is written before the next post, so it reflects the interval just
                    // chosen.
                    _writeUploadManagerStatusOnProps();
                    _uploadHandler.postDelayed(_task_schedule, _scheduleTimeMillis);
                }
            }
        }
    };

    /**
     * Returns how many driving rows were marked synced; the scheduler compares this with
     * maxSendCount to tell whether more remain. JSON errors are rethrown as IOException, so the
     * caller treats them as a failed upload.
     */
    private int _uploadVehicleData(int maxSendCount) throws IOException, VMSReqHelper.VMSQueryException {

        Log.e(TAG, String.format("request to upload tripdata cnt=%d", maxSendCount));

        String usersession = _servCtx.getServerSyncedUserProp().optString("usersession");
        String apiURI = _servCtx.getServiceConfigProp().optString("apiURI");
        String vehicleid = _servCtx.getServerSyncedVehicleProp().optString("vehicleid");

        int dataSendCntSucceed = 0;

        JSONArray tripdatas = new JSONArray();

        try {

            // Selects at most one trip (limit is the literal 1): the unsynced trip with the oldest
            // start date for this vehicle.
            int tripdataCnt = _vdb.runSQLSelect(tripdatas,
                    "select updatedate,tsid,sts,sdst," +
                            "  sfco,ts,dist,fco,idlfco," +
                            "  idlts,accts,acccnt,declts,declcnt," +
                            "   running,x_fuelunitcost,x_fueltype,datetime(startdate,'localtime') as startdate from tripdata where vehicleuid=? and synced='n' order by startdate asc limit ?",
                    new String[]{_localVehicleuid, Integer.toString(1)});

            // Returning 0 tells the scheduler the backlog is empty.
            if (tripdataCnt == 0)
                return 0;
            JSONObject tripdataToSend = new JSONObject().put("tripdata", new JSONArray()).put("vehicleid", vehicleid);

            for (int i = 0; i < tripdataCnt; i++) {
                JSONArray drivingdata = new JSONArray();
                JSONObject tripdata = tripdatas.optJSONObject(i);
                tripdataToSend.optJSONArray("tripdata").put(tripdata);
                // Driving rows are taken in timestamp order, up to maxSendCount per call; a trip
                // with none left is still sent, without a drivingdata array.
                if (_vdb.runSQLSelect(drivingdata,
                        "select uid,ddtype,lati,longi,alti,speed,ts,dist,fco,fuelmode,jsondata,datetime(drivingdate,'localtime') as drivingdate from drivingdata where vehicleuid=? and tsid=? and synced='n' order by ts asc limit ?",
                        new String[]{_localVehicleuid, tripdata.optString("tsid", "empty"), Integer.toString(maxSendCount)}) != 0) {
                    tripdata.put("drivingdata", drivingdata);
                }
            }

            // If this throws, nothing below runs, so no row is marked synced and the same data is
            // sent again next run.
            VMSReqHelper.uploadTripData(apiURI, usersession, tripdataToSend);
            //update synced state of vehicledata

            StringBuilder strb = new StringBuilder();
            for(int i=0; i < tripdataCnt; i++){
                JSONObject tripdata = tripdatas.optJSONObject(i);
                strb.setLength(0);
                JSONArray dralist = tripdata.optJSONArray("drivingdata");
                if(dralist != null){
                    JSONObject drivingdata=null;
                    for (int k=0; k<dralist.length(); k++){
                        drivingdata = dralist.getJSONObject(k);
                        if (k!=0)strb.append(",");
                        strb.append(drivingdata.optInt("uid",0));
                    }
                    // The update count, not the number selected, becomes the result.
                    dataSendCntSucceed = _vdb.runSQLUpdate(String.format("update drivingdata set synced='y' where uid in (%s)", strb.toString()), new String[0]);
                }
                // Example with maxSendCount 20 and 45 pending rows: calls return 20, 20 and then
                // 5, and only on the last call is the trip marked synced. With exactly 20 left,
                // one extra call sends the trip with no rows; the result stays 0, so the trip is
                // closed then.
                if(dataSendCntSucceed < maxSendCount) {
                    //남은 drivingdata가 없으면 tripdata도 synced 처리
                    if(_vdb.runSQLUpdate("update tripdata set synced='y' where vehicleuid=? and tsid=? and updatedate=?",
                            new String[]{_localVehicleuid, tripdata.optString("tsid"), tripdata.optString("updatedate")}) == 1) {
                        // Matching on updatedate means a trip changed since it was selected is not
                        // marked synced and is picked up again later.
                        Log.e(TAG, String.format("ok tripdata synced =%s",tripdata.optString("tsid")));
                    }
                }
            }
            strb.setLength(0);
            return dataSendCntSucceed;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
