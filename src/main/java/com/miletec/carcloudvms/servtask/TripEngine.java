/*
 * Runs a repeating sampling loop on its own background HandlerThread and turns each sample into
 * trip start, update, no-show and end events. Each tick calls the subclass's doSampling. A true
 * result starts a trip (new ID, fresh trip data) or updates the running one, and an update
 * returning false ends it. A false result during a running trip only produces a no-show update
 * once the last generation is older than the no-show timeout. Trip state, the shared trip-data and
 * sample JSON objects and the "trip", "trip.starttime", "trip.ts" and "tripengine.cnt" status
 * properties are changed from tasks posted to that thread. create must run before sampleUpdated or
 * stopTrip, because both post to the handler it builds.
 */
package com.miletec.carcloudvms.servtask;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.miletec.app.utils.JSONHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONObject;

/**
 * TripData 발생 모듈
 */
public abstract class TripEngine {
	public static final int DD_HIGH_PRIVILEGE = 0;
	public static final int DD_LOW_PRIVILEGE = 2;
	/**
	 * Sampling period used until setSamplingInterval changes it.
	 */
	private static final int DEFAULT_SAMPLING_TIMEMS = 1000;
	private static final int DEFAULT_NOSHOW_TIMEOUTMS = 10000;
	/**
	 * Floor on the delay before the next tick, so a slow sample never causes an immediate re-run.
	 */
	private static final int DEFAULT_MINIMUM_SAMPLING_TIMEMS = 300;
	private long _samplingCnt;
	private int _samplingIntervalMS;
	private int _noshowTimeoutMS;
	/**
	 * Epoch milliseconds of 2000-01-01 00:00:00 in the device's default time zone; trip start data
	 * reports whole seconds since this point as "sts".
	 */
	protected final long _baseDateTimeMillis;

	private Runnable _dataSamplingTask = new Runnable() {
		@Override
		public void run() {
			// Measures how long _run took so that ticks stay about one interval apart, for
			// example: interval 1000 and sample 200 ms gives a next delay of 800; sample 800 ms
			// gives 200, which is below 300, so the delay becomes 300.
			long ts = System.currentTimeMillis();

			// Exceptions from sampling are printed and swallowed so the loop always reschedules
			// itself.
			try {
				_run();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				ts = System.currentTimeMillis() - ts;
			}

			//샘플링 소요시간을 제외한 나머지 시간 후에 다시 실행한다.
			if ((_samplingIntervalMS - ts) < DEFAULT_MINIMUM_SAMPLING_TIMEMS) {
				_samplingSupportHandler.postDelayed(_dataSamplingTask, DEFAULT_MINIMUM_SAMPLING_TIMEMS);
			} else {
				_samplingSupportHandler.postDelayed(_dataSamplingTask, _samplingIntervalMS - ts);
			}

		}

		public void _run() {
			long ts;// 이벤트 발생 타임스템프 정보
			ts = System.currentTimeMillis();

			// Tick counter published to the status properties; create resets it to 0.
			JSONHelper.silentPut(getMainServContext().getServiceStatusProp(), "tripengine.cnt", _samplingCnt++);

			//샘플링동작은 엔진의 구현에 따라 결정된다.
			if (doSampling(_samplevalueHolder, ts)) {
				//실제 드라이빙이 동작중일때 
				if (_tripStarted == false) {

					_tripStarted = true;
					_tripStartTimeStamp = ts;

					JSONHelper.silentPut(getMainServContext().getServiceStatusProp(), "trip", "running");
					JSONHelper.silentPut(getMainServContext().getServiceStatusProp(), "trip.starttime", _tripStartTimeStamp);
					JSONHelper.silentPut(getMainServContext().getServiceStatusProp(), "trip.ts", 0.0f);

					// 32-character hex trip ID taken from a random UUID with its dashes removed.
					_tripID = UUID.randomUUID().toString().replace("-", "");

					//트립데이터를 생성한다.
					doGeneratingTripStart(_tripID, _tripdataHolder, _samplevalueHolder, ts);
					// This generation time is what the no-show check below measures against.
					_tripdataGeneratedTimeStamp = ts;//트립데이터 생성시간을 갱신한다.

					//시작이벤트를 전파한다.
					Log.e(TAG, "tripdata (with start trip)");

					if (_tripEngineEventListener != null)
						_tripEngineEventListener.onTripStarted(_tripdataHolder);
				} else {
					// Elapsed trip seconds, for example 2500 ms after start gives 2.5.
					double sts = (ts - _tripStartTimeStamp) / 1000.0;

					JSONHelper.silentPut(getMainServContext().getServiceStatusProp(), "trip.ts", sts);
					boolean updated = doGeneratingTripUpdate(_tripID, _tripdataHolder, _samplevalueHolder, ts);//트립데이터를 업데이트한다.
					_tripdataGeneratedTimeStamp = ts;//트립데이터 생성시간을 갱신한다.
					if (updated) {
						if (_tripEngineEventListener != null)
							_tripEngineEventListener.onTripUpdated(_tripdataHolder);
					} else {
						// A false update result ends the trip in this same tick, and the next true
						// sample starts a new trip with a new ID.
						JSONHelper.silentPut(getMainServContext().getServiceStatusProp(), "trip", "end");

						_tripStarted = false;
						doGeneratingTripEnd(_tripID, _tripdataHolder, _samplevalueHolder, ts);

						if (_tripEngineEventListener != null)
							_tripEngineEventListener.onTripEnded(_tripdataHolder);
					}
				}

			} else {//실제 드라이빙이 끝났을때 
				if (_tripStarted) {
					//1. 마지막 트립데이터 생성타임스템프 갱신시간이 _noshowTimeoutMS보다 클경우 이벤트를 발생한다.
					if ((ts - _tripdataGeneratedTimeStamp) > _noshowTimeoutMS) {
						//NO SHOW 발생
						Log.e(TAG, "No show occured");

						doGeneratingNoshow(_tripID, _tripdataHolder, ts);
						_tripdataGeneratedTimeStamp = ts;//트립데이터 생성시간을 갱신한다.

						if (_tripEngineEventListener != null)
							_tripEngineEventListener.onTripUpdated(_tripdataHolder);
					}

				}

			}

		}
	};

	/**
	 * Callbacks run on the sampling thread and always receive the same reused trip-data object.
	 */
	public interface TripEngineEventListener {
		public void onTripStarted(JSONObject tripdata);

		public void onTripUpdated(JSONObject tripdata);

		public void onTripEnded(JSONObject tripdata);
	}

	public interface ManualStartAvailable {
		public void startTrip();
	}

	private boolean _tripStarted;
	private long _tripStartTimeStamp;
	private long _tripdataGeneratedTimeStamp;
	private String _tripID;
	/**
	 * Single trip-data object shared by every trip; doGeneratingTripStart clears it and later
	 * steps mutate it in place.
	 */
	private final JSONObject _tripdataHolder;

	private Handler _samplingSupportHandler;
	private Looper _samplingHandlerLooper;

	private TripEngineEventListener _tripEngineEventListener;

	private MainServ.ServiceContext _serviceContext;
	/**
	 * Sample object handed to doSampling on every tick; create clears it.
	 */
	private final JSONObject _samplevalueHolder;
	private static final String TAG = TripEngine.class.getSimpleName();
	private static final boolean trace = true;

	protected MainServ.ServiceContext getMainServContext() {
		return _serviceContext;
	}

	protected Handler getDataSamplingHandler() {
		return _samplingSupportHandler;
	}

	public TripEngine(MainServ.ServiceContext c, TripEngineEventListener tripEngineEventListener) {
		super();

		_serviceContext = c;
		_tripEngineEventListener = tripEngineEventListener;

		//절대시간 값을 구한다.

		Calendar __baseCal = Calendar.getInstance();

		//기준은 2000년 1월1일
		__baseCal.set(2000, 0, 1, 0, 0, 0);
		// Calendar.set leaves the millisecond field from the current time, so the base can lie up
		// to 999 ms after midnight.
		_baseDateTimeMillis = __baseCal.getTimeInMillis();
		//기준시간코드 끝

		_samplevalueHolder = new JSONObject();
		_tripStarted = false;
		_tripStartTimeStamp = 0L;
		_tripdataHolder = new JSONObject();
		_tripdataGeneratedTimeStamp = 0L;
		_samplingIntervalMS = DEFAULT_SAMPLING_TIMEMS;
		_noshowTimeoutMS = DEFAULT_NOSHOW_TIMEOUTMS;
	}

	protected void setNoShowTimeout(int newTimeoutMS) {
		_noshowTimeoutMS = newTimeoutMS;
	}

	protected void setSamplingInterval(int newSamplingTimeMS) {
		// Clamped to at least 100 ms, but the run loop's 300 ms floor still limits how soon the
		// next tick runs.
		this._samplingIntervalMS = newSamplingTimeMS < 100 ? 100 : newSamplingTimeMS;
	}

	public void create() {

		_tripID = null;
		_samplingCnt = 0L;

		JSONHelper.clear(_samplevalueHolder);
		JSONHelper.silentPut(getMainServContext().getServiceStatusProp(), "trip", "stop");

		//data sampling 스레드 생성
		if (_samplingHandlerLooper == null) {
			// Built only when no looper exists, so repeated create calls reset the trip ID,
			// counter and samples without starting a second loop.
			HandlerThread __ht = new HandlerThread("trip support thread", Process.THREAD_PRIORITY_BACKGROUND);
			__ht.setDaemon(true);
			__ht.start();
			_samplingHandlerLooper = __ht.getLooper();
			_samplingSupportHandler = new Handler(_samplingHandlerLooper);//샘플링 스레드 핸들러에서 데이터 샘플링 로직을 수행시킨다.
			_samplingSupportHandler.post(_dataSamplingTask);
		}

	}

	public void destroy() {
		//data sampling 스레드 파기  
		if (_samplingSupportHandler != null) {
			// Pending ticks are dropped before the looper quits; clearing the looper lets a later
			// create build a fresh thread and handler.
			_samplingSupportHandler.removeCallbacks(_dataSamplingTask);
			_samplingHandlerLooper.quit();
			_samplingHandlerLooper = null;
		}

		_tripID = null;
	}

	protected void sampleUpdated() {
		// Replaces the pending tick with an immediate one, so a new sample is processed now and
		// interval timing restarts from this tick.
		_samplingSupportHandler.removeCallbacks(_dataSamplingTask);
		_samplingSupportHandler.post(_dataSamplingTask);

	}

	/**
	 * 
	 * @param sampleData
	 *             샘플링된 데이터값을 리턴받을 객체 
	 * @param ts  타임스템프
	 */
	protected abstract boolean doSampling(JSONObject sampleData, long ts);

	/**
	 * 현재 트립데이터가 동작하는 여부를 리턴한다. 
	 */
	public boolean isTripStarted() {
		return _tripStarted;
	}

	/**
	 * 마지막 트립 ID를 얻는다.(create/destroy 이후는 null을 리턴)
	 */
	public String getLastTripID() {
		return _tripID;
	}

	protected void doGeneratingTripStart(String tripID, JSONObject generatedTripdata, JSONObject sampledData, long ts) {

		// _run sets _tripStartTimeStamp to ts just before calling this, so the elapsed value here
		// is 0.0.
		double sts = (ts - _tripStartTimeStamp) / 1000.0;

		long baseDiff = (ts - _baseDateTimeMillis);

		// Integer division truncates to whole seconds since the base date.
		baseDiff /= 1000;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		JSONHelper.clear(generatedTripdata);
		try {
			generatedTripdata.put("tsid", tripID)//트립ID
					.put("running", "y")//트립 유지여부
					.put("sts", (double) baseDiff)//기준시간(2000년 1월1일)부터의 초
					.put("ts", sts)//트립시작부터 현재까지 운행초
					.put("stimestamp", ts)//트립시작시간 
					.put("startdate", sdf.format(ts))//트립시작날짜 
					.put("timestamp", ts);//모든 데이터가 종합된 날짜.
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 트립데이터를 갱신한다. 이 메소드가 false를 리턴하면, 트립은 종료된다.
	 * @param tripID
	 *             트립ID
	 * @param generatedTripdata
	 *             트립데이터가 담길 JSONObject
	 * @param sampledData
	 *             샘플링된 데이터 
	 * @param ts
	 *             타임스템프 값
	 */
	protected boolean doGeneratingTripUpdate(String tripID, JSONObject generatedTripdata, JSONObject sampledData, long ts) {

		// The base version always returns true; only an override can end a trip through this path.
		double sts = (ts - _tripStartTimeStamp) / 1000.0;

		try {
			generatedTripdata.put("ts", sts).put("timestamp", ts);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	protected void doGeneratingTripEnd(String tripID, JSONObject generatedTripdata, JSONObject sampledData, long ts) {
		// Guards against stopTrip before any trip has started, giving 0.0 instead of seconds since
		// the Unix epoch.
		double sts = (_tripStartTimeStamp == 0) ? 0.0 : (ts - _tripStartTimeStamp) / 1000.0;

		try {
			generatedTripdata.put("ts", sts).put("running", "n").put("timestamp", ts);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * @param tripID
	 *             트립ID
	 * @param generatedTripdata
	 *             생성된 트립데이터
	 * @param ts
	 *             타임스템프 값
	 */
	protected void doGeneratingNoshow(String tripID, JSONObject generatedTripdata, long ts) {

		// Only refreshes the elapsed time and timestamp; "running" stays "y".
		double sts = (ts - _tripStartTimeStamp) / 1000.0;

		try {
			generatedTripdata.put("ts", sts).put("timestamp", ts);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void stopTrip() {
		// Posted to the sampling thread so it cannot interleave with a tick. It fires onTripEnded
		// even when no trip is running, and _tripID may then be null.
		_samplingSupportHandler.post(new Runnable() {

			public void run() {
				JSONHelper.silentPut(getMainServContext().getServiceStatusProp(), "trip", "stop");
				_tripStarted = false;

				doGeneratingTripEnd(_tripID, _tripdataHolder, _samplevalueHolder, System.currentTimeMillis());
				//ts 업데이트 하지 말고~~

				if (_tripEngineEventListener != null)
					_tripEngineEventListener.onTripEnded(_tripdataHolder);
			}
		});
	}
}
