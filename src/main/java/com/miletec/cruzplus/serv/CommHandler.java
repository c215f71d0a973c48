/*
 * Drives a Bluetooth link to a vehicle device as a state machine built on an Android Handler, so
 * all work runs on the thread of the Looper passed to the constructor. Callers post COMMPROC_*
 * messages; each message first runs its requested action, then advances the machine by _commState
 * (READY, CONNECTING, EXCHANGE) and, inside EXCHANGE, by _commSubState (identify, auth, waiting,
 * device sync, data sync, silent). The handler keeps itself running by posting delayed
 * COMMPROC_NONE or COMMPROC_START_CONNECT messages, so polling and reconnecting need no outside
 * loop. The JSONObjects given to the constructor are shared and updated in place: the status
 * object under "comm." and "sta." keys, plus the profile and vehicle data objects. Results and
 * events go to OnCommEventListener, and destroy() blocks its caller until the handler thread has
 * processed COMMPROC_DESTROY.
 */
package com.miletec.cruzplus.serv;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.miletec.cruzplus.utils.BTConnection;
import com.miletec.cruzplus.utils.BTEasyDiscoverer;
import com.miletec.cruzplus.utils.SimpleSOD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 클랙스온과 통신을 하기 위한 쓰레드 핸들러
 */
@SuppressLint("HandlerLeak")
public class CommHandler extends Handler {
	/*
	 * 멤버변수 
	 */
	public interface OnCommEventListener {
		/*
		 * 접속관련 이벤트 
		 */
		
		/**
		 * 차량 접속을 결정한 시점
		 */
		public void onCommStartConnectingMode();

		/**
		 * Called when scan-connect mode starts Bluetooth discovery, before any connection attempt
		 * is made.
		 */
		public void onCommStartScan();
		
		/**
		 * Called when discovery is stopped: after the target is found, after discovery ends
		 * without it, or when scan-connect no longer applies.
		 */
		public void onCommEndScan();
		/**
		 * 차량 접속을 위한 액션 중 실패했을 경우
		 */
		public void onCommEndConnectingMode();

		/**
		 * addr is the address about to be connected and nth is _tryToCount, the attempt number in
		 * the current run, which is reset to 0 only after a successful connect.
		 */
		public void onCommTryToConnecting(String addr, int nth);
		
		/**
		 * 차량에 접속에 성공했을 경우
		 */
		public void onCommConnected();
		
		/**
		 * 차량 접속중 실패하였을 경우
		 * @param reasonType
		 * @param msg
		 */
		public void onCommConnectingFailed(int reasonType, String msg);
		
		/**
		 * 차량 접속이 끊겼을 경우<br>
		 * 다른 디바이스에 접속되었다가 해제되었을 경추 fromOtherDevice 값이 false 가<br>
		 * 차량 접속을 종료한 시점일경우 fromOtherDevice 값이 true가 된다.
		 * @param fromOtherDevice
		 */
		public void onCommDisconnected(boolean fromOtherDevice);
		
		/**
		 * CLAKSON + 중간단과 접속에 성공하였을 경우
		 */
		public void onCommLinked();
		
		/**
		 * 차량과 SYNCED 상태가 되었을 경우
		 * @throws IOException 
		 */
		public void onCommSynced() throws IOException;
		
		/**
		 * CLAKSON + 중강단과 접속은 되었으나 통신이 안되는 경우<br>
		 */
		public void onCommLinkFailed();
		
		/**
		 * CLAKSON+과의 접속은 성공하였으나 장치의 접속암호 인증에 실패한 경우<br>
		 */
		public void onCommFailToAuthorize();
		
		/**
		 * CLAKSON+과의 접속은 성공하였으나 장치의 접속암호 인증에 성공한 경우<br>
		 */
		public void onCommAuthorized();
		
		
		/*
		 * 데이터 관련 이벤트
		 */
		
		public void onCommVehicleData(JSONObject data) throws IOException;
		
		/**
		 * Receives the sync result after translated fields are merged into it, before it is cached
		 * and before onCommVehicleData; COMMPROC_UPDATEVDATA also calls it with the injected
		 * object.
		 */
		public void onCommReviseVImage(JSONObject data);
		
		/*
		 * 상태 이상 이벤트
		 */
		public boolean onCommQueryContinueToConnecting();
		
		public long onRequestGetODO();		
	}
	
	/**
	 * 약식 닷컴 통신 로그를 받을 인터페이스
	 *
	 */
	public interface OnCommLogListener {
		/**
		 * 콜백 메소드 
		 * @param logType
		 * @param logText
		 */
		public void onCommLog(int logType, String logText);
	}
	
	/**
	 * 지정된 시간간격안의 조회횟수 한계
	 */
	private static final int MAX_VALID_COUNT_OF_TRY_TO_CONNECT = 3;
	
	/**
	 * 무선통신 커넥션이 끊어졌을 때 접속시도간격<br>
	 */
	private static final int MAX_CONNECTING_INTERVAL = 1000 * 5;
	
	
	/**
	 * 별도 액션 없이 현재 통신상태에 따른 처리만 수행한다.<br>
	 */
	public static final int	COMMPROC_NONE 			= 0;
	
	/**
	 * 장치를 초기화하고 접속종료상태(공중망이라도 접속할 수 없는 상태)로 만들어줌<br>
	 */
	public static final int COMMPROC_INITIALIZE		= 1;
	
	/**
	 * 무선 통신을 위한 접속환경을 만들어 주기 위한것<br>
	 * 접속 대기 상태일 경우에만 접속 모드로 전환된다.
	 */
	public static final int	COMMPROC_START_CONNECT	= 2;
	
	/**
	 * 무선 접속을 종료한다.<br> 
	 */
	public static final int	COMMPROC_DISCONNECT		= 3;
	
	
	/**
	 * 
	 * 무선 접속을 종료하고 다시 접속 모드로 전환한다.<br> 
	 */
	public static final int	COMMPROC_DISCONNECT0	= 4;
	
	
	/**
	 * 차량정보의 프로파일 정보를 업데이트한다.<br> 
	 */
	public static final int	COMMPROC_UPDATEPROFILE	= 5;
	
	/**
	 * 무선 접속을 종료하고 핸들러를 폐기한다.<br>
	 */
	public static final int COMMPROC_DESTROY		= 6;
	
	/**
	 * 차량데이터를 외부 타 모듈을 통해 인위적으로 전달한다.<br>
	 */
	public static final int COMMPROC_UPDATEVDATA	= 8;
	
	/**
	 * 수신된 차량 데이터를 초기화한다.
	 */
	public static final int COMMPROC_REINITVDATA	= 9;	
	/*
	 * 통신 에러 정보코드
	 */
	private static final int COMMERR_NO				= 0x00;
	/**
	 * Error codes are stored in _commLastError as steps finish; CONNECTION_FAIL covers a disabled
	 * adapter, discovery that misses the target and a failed socket connect.
	 */
	private static final int COMMERR_CONNECTION_FAIL	= 0x01;
	private static final int COMMERR_BADDEVICE		= 0x02;
	private static final int COMMERR_BADACCESSID	= 0x03;
	private static final int COMMERR_BADLOGIC		= 0x04;
	private static final int COMMERR_IOERROR		= 0x05;
	
	/*
	 * 일반상태값 
	 */
	public static final int COMMSTATE_NOT_INITIALIZE	= -1;
	/**
	 * The current COMMSTATE value is written to "comm.state" in the status object after each
	 * message's action phase.
	 */
	public static final int COMMSTATE_READY			= 0x00;
	public static final int COMMSTATE_CONNECTING		= 0x01;
	public static final int COMMSTATE_EXCHANGE			= 0x02;
	
	/*
	 * 하부 상태값
	 */
	public static final int COMMSUBSTATE_IDENTIFY		= 0x00;
	/**
	 * In EXCHANGE the sub-states run as IDENTIFY, AUTH, WAITING (temporary connections only),
	 * SYNCDEV, then SYNCDATA, which alternates with SILENTMODE.
	 */
	public static final int COMMSUBSTATE_AUTH			= 0x01;
	public static final int COMMSUBSTATE_SYNCDEV		= 0x02;
	public static final int COMMSUBSTATE_SYNCDATA		= 0x03;
	public static final int COMMSUBSTATE_WAITING		= 0x05;
	public static final int COMMSUBSTATE_SILENTMODE	= 0x06;
	
	/**
	 * 하위호환성 디바이스 코드 
	 */
	public static final String DEVCODE_FIRST			= "CZ3000";
	
	/**
	 * 로그를 남기기 위한 유형값
	 * 접속 처리에 대한것
	 */
	private static int COMMLOGTYPE_COMMRAW			= 0x00000000;
	/**
	 * 컨텍스트 처리에 대한것.
	 */
	private static int COMMLOGTYPE_HANDLERACTION		= 0x00000001;
	
	
	/**
	 * 트레이스처리 
	 */
	private static final boolean trace = false;
	/**
	 * 수신한 명령에 대한 추적기능 (명령과 응답데이타에 대한 서술적 내용)
	 */
	private static final boolean traceR = false;
	/**
	 * 시간을 동기화할 경우 시간변환에 대한 결과값을 알아낸다.
	 */
	private static final boolean traceSyncTime = false;
	/**
	 * 로그타입<br> 
	 */
	private static final int			LOG_COMMTYPE				= 2;
	
	/**
	 * Tag used only for the Log.e call when injected vehicle data cannot be parsed.
	 */
	private String					TAG							= getClass().getName();
	
	/**
	 * 핸들러가 폐기됐는지 여부<br> 
	 */
	private boolean					_destroyed					= false;
	/**
	 * 핸들러가 폐기중일 경우 대기를 위한 공유객체<br> 
	 */
	private Object					_destroyObj					= new Object();
	/*
	 * 기타 설정값들 
	 */
	private Context					_appContext					= null;
	
	/**
	 * 로그인한 사용자의 설정정보<br> 
	 */
	private JSONObject				_setupObj					= null;
	/**
	 * 장치 설정값 (사전정의된 사용자 설정값)
	 */
	private JSONObject				_deviceConfigObj			= null;
	
	/**
	 * 차량프로파일 값<br> 
	 */
	private JSONObject				_vehicleProfileObj			= null;
	
	/**
	 * 차량자료 값<br> 
	 */
	private JSONObject				_vehicleDataObj				= null;
	
	/**
	 * 통신 상태값 <br>
	 * 상태값에 따라 화면의 내용이 실시간으로 변한다.<br> 
	 */
	private JSONObject				_commStatusObj				= null;
	
	/**
	 * Counts data queries; its low two bits pick lighter or heavier query sets, and SYNCDEV resets
	 * it to 0.
	 */
	private int						_vehicle_queryCnt			= 0;
	
	/**
	 * 풀 쿼리 요청에 대한 플래그값<br> 
	 */
	private boolean					_requestFullQuery			= false;
	
	/**
	 * 테이터 통신중 수신된 차량 쿼리결과값<br>
	 * 메시지 핸들러가 해당 데이터를 받아와 UI로 전달할 값만을 임시 보관<br>
	 */
	private String					_lastReceivedVehicleSyncData = null;
	
	/**
	 * 테이터 통신중 수신된 전체 차량 쿼리결과값<br>
	 * 메시지 핸들러가 해당 데이터를 받아와 UI로 전달할 값만을 임시 보관<br>
	 */
	private String					_lastReceivedVehicleFullQuerySyncData = null;
	
	/**
	 * 테이터 통신중 수신된 차량의 vimage 정보 원본값<br>
	 * vimage 가 응답되지 않은 쿼리결과에 사용하기 위해 내부적으로 유지한다.
	 */
	private String					_lastReceivedVImage			= null;
	
	/**
	 * 테이터 통신중 수신된 OBD 기기 응답 데이타<br>
	 * vimage 가 응답되지 않은 쿼리결과에 사용하기 위해 내부적으로 유지한다.<br>
	 */
	private String					_lastReceivedVOBDImage		= null;
	
	/**
	 * Translator output for the last response that carried vimage; it is merged into later
	 * responses that lack vimage, and reinit() clears it.
	 */
	private JSONObject				_lastReceivedExtraJSON		= null;
	/**
	 * 장치와의 블루투스 연결<br> 
	 */
	private BTConnection 			_btConnection				= new BTConnection();
	
	/**
	 * 장치와의 접속처리 액션을 담당하는 컴포넌트
	 * 
	 */
	private SimpleSOD					_sod						= null;
	
	/**
	 * 코드변환기 <br>
	 */
	private CruzplusTranslator			_trans						= null;
	
	/**
	 * 시스템 기록시간을 구하기 위한 기준점 데이타값 (2000.1.1 0:0:0:000)<br> 
	 */
	private Date						_baseDate					= null;
	
	/**
	 * End time of the last SYNCDATA query; used to measure the idle gap and to hold queries for 2
	 * seconds while the phone is ringing.
	 */
	private long					_commLastTouchTime			= 0;
	/**
	 * Previous query duration plus the idle gap since it ended, e.g. 200 ms plus 300 ms gives 500;
	 * values under 500 or 1000 ms select the lighter query sets.
	 */
	private long					_commQueryInterval			= 0;
	private long					_commQuerySleepInterval		= 0;		// 이전 쿼리 종료 후 경과시간
	/**
	 * Duration of the last query; it is subtracted from the next poll delay so polls are spaced
	 * from start to start, e.g. a 300 ms interval and a 120 ms query give a 180 ms delay.
	 */
	private long					_commQueryExaustedTime		= 0;
	/**
	 * 마지막으로 채널연결을 시도한 시간
	 */
	long				_commLastTryToConnectTimeMillis	= 0;
	
	/**
	 * Reset to MAX_VALID_COUNT_OF_TRY_TO_CONNECT each time a message ends its action phase in
	 * READY.
	 */
	private int					_valid_count_of_try_to_connect;
	
	/**
	 * 전체 연결시도 횟수
	 */
	int							_connectingCount			= 0;
	
	/**
	 * 하나의 접속행위내에서 현재 연결시도횟수
	 */
	int							_tryToCount					= 0;
	
	/**
	 * 접속 재시도를 위한 지연시간 처리용 값<br> 
	 */
	long						_tryToConnectingTime		= 0;
	
	private long				_stackDDTime				= 0;
	
	/**
	 * 마지막 통신 에러 정보.<br> 
	 */
	private int						_commLastError 				= COMMERR_NO;
	
	/**
	 * 접속한 장치의 디바이스 코드<br>
	 */
	String							_devCode					= "CZ0000";
	
	/**
	 * 블루투스 디스커버리로 찾을 대상 장치의 주소값<br> 
	 */
	String 							_btDiscoveryTargetAddr;
	
	/**
	 * 장치 디스커버시 <br>
	 * true : 목표장치를 찾음 <br>
	 * false : 목표장치를 찾지 못하거나 또는 디스커버가 시작되지 않음.
	 */
	boolean							_btDiscoverySuccess			= false;
	
	/**
	 * 장치 디스커버리 이벤트 리스너</br>
	 * 장치 디스커버리 과정을 감지하여 관련 처리를 한다.
	 */
	BTEasyDiscoverer.DiscoveryEventListener _btEasyDiscoveryEventListener = new BTEasyDiscoverer.DiscoveryEventListener() {
		@Override
		public void onFoundDevice(BluetoothDevice device) {
			// A discovered device counts as the target only when its address string equals
			// _btDiscoveryTargetAddr exactly, including letter case.
			if (device.getAddress().equals(_btDiscoveryTargetAddr)) 
				_btDiscoverySuccess = true;
		}
		
		@Override
		public void onDiscoveryStarted() {
			
		}
		
		@Override
		public void onDiscoveryFinished() {
			
		}
	};
	
	/**
	 * Created in the constructor with the listener above, so discovery results set
	 * _btDiscoverySuccess on the handler's behalf.
	 */
	BTEasyDiscoverer					_btDiscoverer;
	
	/**
	 * Starts as NOT_INITIALIZE, which the state phase ignores; START_CONNECT also does nothing
	 * until INITIALIZE or a disconnect has set READY.
	 */
	private int						_commState					= COMMSTATE_NOT_INITIALIZE;
	private int						_commSubState				= COMMSUBSTATE_IDENTIFY;
	
	private OnCommEventListener 	_onCommEventListener 		= null;
	
	/**
	 * Set true on ringing and false only on idle; the off-hook state leaves it unchanged, so it
	 * stays true through an answered call.
	 */
	private boolean					_engaged					= false;
	
	private PhoneStateListener 		_phoneStateListener			= null;
	
	/**
	 * Mirrors the vehicle's "drvstart" flag and selects the driving or stopped poll interval.
	 */
	private boolean					_driveStart					= false;
	
	/**
	 * Also handed to _sod, so log output from the device link reaches the same listener.
	 */
	private OnCommLogListener		_logLsn						= null;
	
	int								processCnt					= 0;
	
	/**
	 * CommHandler 객체 생성자<br>
	 * @param app
	 * @param looper
	 * @param deviceConfigObj
	 * @param vehicleProfileObj
	 * @param vehicleDataObj
	 * @param commStatusObj
	 * @param setupObj
	 * @param listener
	 */
	public CommHandler(Context app, Looper looper, JSONObject deviceConfigObj
			, JSONObject vehicleProfileObj
			, JSONObject vehicleDataObj
			, JSONObject commStatusObj
			, JSONObject setupObj
			, OnCommEventListener listener) {
		// Messages run on this looper's thread, which is where all state-machine fields are read
		// and written.
		super(looper);
		
		_appContext = app;
		
		_deviceConfigObj = deviceConfigObj;
		_vehicleProfileObj = vehicleProfileObj;
		_vehicleDataObj = vehicleDataObj;
		_commStatusObj = commStatusObj;
		_setupObj = setupObj;
		_onCommEventListener = listener;
		
		// The device link object exists from the start; its streams are attached by recycleSOD
		// only after a Bluetooth connect succeeds.
		_sod = SimpleSOD.createSOD();

		// The native library is loaded before the translator is created and its version is read
		// into "cruzplus_translator_ver".
		System.loadLibrary("com_miletec_cruzplus_serv_CruzplusTranslator");
		_trans = new CruzplusTranslator();
		CommHandler.silentJSONPut(_commStatusObj, "cruzplus_translator_ver", CruzplusTranslator.getVersionString());
		
		// Month 0 is January; device times in this class are counted in seconds from this base,
		// e.g. synctime sends (now - base) / 1000.
		Calendar cal = Calendar.getInstance();
		try {
			cal.set(2000, 0, 1, 0, 0, 0);
			_baseDate = cal.getTime();
		} finally {
			cal = null;
		}
		
		// Call state feeds _engaged, which throttles data queries while a call is ringing.
		_phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE :
					_engaged = false;
					break;
				case TelephonyManager.CALL_STATE_RINGING :
					_engaged = true;
					break;
				}
			}		
		};
		((TelephonyManager) _appContext.getSystemService(Context.TELEPHONY_SERVICE))
			.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		// The default adapter is used for discovery in scan-connect mode.
		_btDiscoverer = new BTEasyDiscoverer(_appContext, BluetoothAdapter.getDefaultAdapter(), _btEasyDiscoveryEventListener);
	}
	
	/**
	 * 초기화작업
	 */
	public void reinit() {
		// Clearing the vimage caches means the next response without vimage has nothing to merge,
		// and _driveStart false falls back to the stopped poll interval.
		_lastReceivedVehicleFullQuerySyncData = null;
		_lastReceivedVehicleSyncData = null;
		_lastReceivedVImage = null;
		_lastReceivedVOBDImage = null;
		_lastReceivedExtraJSON = null;
		_driveStart = false;
	}
	
	/**
	 * Forwards the listener to _sod, which exists from the constructor, so this can be called at
	 * any time after construction.
	 */
	public void setLogListener(OnCommLogListener lsn) {
		_logLsn = lsn;
		_sod.setLogListener(_logLsn);
	}
	
	/**
	 * 
	 * @param jso
	 * @param key
	 * @param value
	 */
	public void setStringProperty(JSONObject jso, String key, String value) {
		// Goes through putOpt, so a null value leaves any existing key unchanged instead of
		// failing.
		CommHandler.silentJSONPut(jso, key, value);
	}
	
	public String getLastReceivedVehicleSyncData() {
		// Returns the serialized form of the last object passed toward onCommVehicleData, or null
		// before any sync or after reinit().
		return _lastReceivedVehicleSyncData;
	}
	
	public String getLastReceivedVehicleFullQuerySyncData() {
		// Null until a response containing dp0 is cached after requestFullQuery() or a sync; each
		// call translates a fresh parse of the cached text, and a failed translation returns null.
		if (_lastReceivedVehicleFullQuerySyncData == null)
			return null;
		
		String ret = null;
		try {
			ret = translateVehicleData(_lastReceivedVehicleFullQuerySyncData).toString();
		} catch (Exception e) {
			ret = null;
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public void requestFullQuery() {
		// The flag is read on the handler thread; the next SYNCDATA pass sends the full query, and
		// the cached full result is cleared so the getter returns null until a new one arrives.
		_requestFullQuery = true;
		_lastReceivedVehicleFullQuerySyncData = null;
	}
	
	/**
	 * 현재 블루투스 접속상태인가?<br> 
	 * @return<br>
	 * true : 접속중인 상태<br>
	 * false : 접속되지 않은 상태<br>
	 */
	public boolean isCommConnected() {
		return _btConnection.isConnected();
	}
	
	/**
	 * 통신액션 메시지를 처리한다. 처리중 발생한 예외는 무시한다.<br> 
	 * @param msg
	 */
	@Override
	public void handleMessage(Message msg) {
		// Any throwable from one message is discarded so the looper keeps running; a pass that
		// throws before posting its next message stops the polling chain.
		try {
			onCommHandleMessage(msg);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Must not be called on this handler's own looper thread: the wait below would keep that
	 * thread busy and COMMPROC_DESTROY could never run.
	 */
	public void destroy() {
		removeMessages(COMMPROC_NONE);
		removeMessages(COMMPROC_INITIALIZE);
		removeMessages(COMMPROC_START_CONNECT);
		removeMessages(COMMPROC_DISCONNECT);
		removeMessages(COMMPROC_DISCONNECT0);
		removeMessages(COMMPROC_NONE);
		removeMessages(COMMPROC_INITIALIZE);
		removeMessages(COMMPROC_START_CONNECT);
		
		
		// DESTROY is queued after the removals so it runs once the message in progress and any
		// remaining queued messages are done.
		sendEmptyMessage(COMMPROC_DESTROY);
		synchronized (_destroyObj) {
			try {
				// Waits in 100 ms slices and rechecks the flag, which the DESTROY branch sets and
				// signals from its finally block.
				while (_destroyed != true) {
					_destroyObj.wait(100);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 별도 스레드에서 불려지는 메시지 핸들러.<br>
	 * 요청된 통신액션을 처리한 뒤 현재 통신상태(COMMSTATE_*)에 따른 처리를 수행한다.<br>
	 * COMMPROC_UPDATEPROFILE, COMMPROC_UPDATEVDATA, COMMPROC_REINITVDATA 는 상태 처리를 하지 않는다.<br>
	 * @param msg
	 */
	public void onCommHandleMessage(Message msg) {
		// Two phases: the switch below performs the requested action and can return early, then a
		// second switch acts on the resulting _commState.
		try {
			switch (msg.what) {
			case COMMPROC_INITIALIZE :
			{							
				try {
					// Closes the link whenever the state is not READY, including the first call
					// from NOT_INITIALIZE.
					if (_commState != COMMSTATE_READY) {
						try {
							_sod.close();
						} catch (Exception e) {}
						
						try {
							_btConnection.disconnect();
						} catch (Exception e) {}
					}
					
					_commState = COMMSTATE_READY;
					
					// Stops discovery when setup enables scan-connect; "sta.scanconnect" is left
					// as it is here.
					if (_setupObj.optInt("cfg.scanconnect") == 1) {
						_btDiscoverer.stopDiscovery();
					}
					
				} finally {
				}
			}
			break;
			case COMMPROC_UPDATEPROFILE : 
			{
				try {
					// Only runs while connected; the reply must contain dp0 or getJSONObject
					// throws, the error is printed and the profile is left untouched.
					if (_btConnection.isConnected()) {
						try {
							String line;
							JSONObject jsonObj = null;
							
							line = _sod.writeJSonQuery("*jnote dp0,vp0\r");
							
							jsonObj = new JSONObject(line);
							
							// dp0 is merged first and vp0 second, so keys present in both take the
							// vp0 value.
							updateJSONProperties(_vehicleProfileObj, jsonObj.getJSONObject("dp0"));
							if (jsonObj.has("vp0"))
								updateJSONProperties(_vehicleProfileObj, jsonObj.getJSONObject("vp0"));
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} finally {
				}
			}
			// Returning skips the state phase, but the outer finally still writes "comm.state".
			return;
			case COMMPROC_REINITVDATA : 
			{
				reinit();
			}
			return;
			case COMMPROC_UPDATEVDATA : 
			{
				// Expects the JSON text under "vdata"; it goes through the same listener call,
				// cache and onCommVehicleDATA path as a device response, but without the
				// translator.
				Bundle bd = msg.getData();
				String s;
				if (bd != null && bd.containsKey("vdata")) {
					s = bd.getString("vdata");
					try {
						JSONObject jso = new JSONObject(s);
						if (_onCommEventListener != null)
							try {
								_onCommEventListener.onCommReviseVImage(jso);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						
						_lastReceivedVehicleSyncData = jso.toString();
						onCommVehicleDATA(jso);
						
					} catch (Exception e) {
						Log.e(TAG, "fail to restruct vdata");
						e.printStackTrace();
					}
				}
				
			}
			return;
			// DESTROY shares the DISCONNECT teardown and differs only in signalling destroy() from
			// the finally block.
			case COMMPROC_DESTROY :
			case COMMPROC_DISCONNECT :
			{
				try {
					
					try {
						_sod.close();
					} catch (Exception e) {}
					
					// Clearing the scan flag before stopping discovery makes the next CONNECTING
					// pass start a fresh scan.
					if (_commStatusObj.optInt("sta.scanconnect") == 1) {
						silentJSONPut(_commStatusObj, "sta.scanconnect", 0);
						_btDiscoverer.stopDiscovery();
					}
					
					// Captured before disconnecting so onCommDisconnected(true) fires only when a
					// live link was actually dropped.
					boolean wasConnected = _btConnection != null && _btConnection.isConnected();
					try {
						_btConnection.disconnect();
					} catch (Exception e) {
						
					}
					
					// Removing queued polls and reconnect attempts ends both loops, leaving the
					// machine idle in READY.
					removeMessages(COMMPROC_START_CONNECT);
					removeMessages(COMMPROC_NONE);
					_commState = COMMSTATE_READY;
					
					if (_onCommEventListener != null && wasConnected) {
						try { _onCommEventListener.onCommDisconnected(true);
						} catch (Exception e) {}
					}
				} finally {
					// In finally so destroy() is released even if a teardown step throws.
					if (msg.what == COMMPROC_DESTROY) {
						synchronized (_destroyObj) {
							_destroyed = true;
							_destroyObj.notify();
						}
					}
				}
			}
			break;
			// Same teardown as DISCONNECT but reports onCommDisconnected(false) and enters
			// CONNECTING, so the state phase of this same message immediately tries to reconnect;
			// the EXCHANGE error paths post this message.
			case COMMPROC_DISCONNECT0 :
			{
				try {
					
					try {
						_sod.close();
					} catch (Exception e) {}
					
					if (_commStatusObj.optInt("sta.scanconnect") == 1) {
						silentJSONPut(_commStatusObj, "sta.scanconnect", 0);
						_btDiscoverer.stopDiscovery();
					}
					
					boolean wasConnected = _btConnection != null && _btConnection.isConnected();
					try {
						_btConnection.disconnect();
					} catch (Exception e) {
						
					}
					
					removeMessages(COMMPROC_NONE);
					removeMessages(COMMPROC_START_CONNECT);
					
					if (_onCommEventListener != null && wasConnected)
						try { _onCommEventListener.onCommDisconnected(false);
						} catch (Exception e) {}
					
					_commState = COMMSTATE_CONNECTING;
					
					try{
						_onCommEventListener.onCommStartConnectingMode();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} finally {
				}
			}
			break;
			case COMMPROC_START_CONNECT:
			{
				try {
					// Queued polls and retries are removed first so only one connect loop runs.
					removeMessages(COMMPROC_NONE);
					removeMessages(COMMPROC_START_CONNECT);
					
					// A temporary connection uses "sta.temp_devaddr", otherwise the configured
					// "devaddr"; "00:00:00:00:00:00" is the default and is treated as no address.
					String addr = _commStatusObj.optInt("sta.temp_connect") == 1
							? _commStatusObj.optString("sta.temp_devaddr", "00:00:00:00:00:00")
									: _deviceConfigObj.optString("devaddr", "00:00:00:00:00:00");
					
					// Connecting mode starts only from READY with an address and a device type
					// other than "audiobt"; if a retry arrives while already CONNECTING, the state
					// is kept and the phase below makes the next attempt.
					if (_commState == COMMSTATE_READY
							&& !addr.equals("00:00:00:00:00:00")
							&& !_deviceConfigObj.optString("devtype", "cruzplus").equals("audiobt")) {
						_commState = COMMSTATE_CONNECTING;
						
						try {
							_onCommEventListener.onCommStartConnectingMode();
						} catch (Exception e) {e.printStackTrace();}
					}
				} finally {
				}
			}
			break;
			}
			
			// 접속할 장치 주소가 없으면 접속모드를 해제한다.
			if (_commState == COMMSTATE_CONNECTING) {
				// Also covers DISCONNECT0, so losing the address or switching to "audiobt" stops
				// reconnecting.
				String addr = _commStatusObj.optInt("sta.temp_connect") == 1
						? _commStatusObj.optString("sta.temp_devaddr", "00:00:00:00:00:00")
								: _deviceConfigObj.optString("devaddr", "00:00:00:00:00:00");
				
				if (addr.equals("00:00:00:00:00:00")
						|| _deviceConfigObj.optString("devtype", "cruzplus").equals("audiobt")) {
					_commState = COMMSTATE_READY;
				}
			}
		} finally {
			// In finally so "comm.state" is updated even when a branch returns early.
			silentJSONPut(_commStatusObj, "comm.state", _commState);
		}
		
		switch (_commState){
			case COMMSTATE_READY :
			{
				// READY does nothing further and posts no message, so the machine stays idle until
				// the next request.
				_valid_count_of_try_to_connect = MAX_VALID_COUNT_OF_TRY_TO_CONNECT;
			}
			break;
			case COMMSTATE_CONNECTING :
			{
				try {
					String addr;
					addr = _commStatusObj.optInt("sta.temp_connect") == 1
							? _commStatusObj.optString("sta.temp_devaddr", "00:00:00:00:00:00")
									: _deviceConfigObj.optString("devaddr", "00:00:00:00:00:00");
					
					// Labelled block: break tryConnect skips the connect attempt but still runs
					// the connected check below. Scanning is bypassed when START_CONNECT carries
					// arg1 == 1, when setup has scan-connect off, or for a temporary connection.
					tryConnect: {
						// 스캔연결 전처리
						if ((msg.what == COMMPROC_START_CONNECT && msg.arg1 == 1)
								|| _setupObj.optInt("cfg.scanconnect") != 1
								|| _commStatusObj.optInt("sta.temp_connect") != 0
							) {
							
							// 스캔연결을 사용하지 않을 경우 진행중인 스캔을 종료한다.
							if (_commStatusObj.optInt("sta.scanconnect") == 1) {
								// Ends a scan left over from an earlier pass before connecting
								// directly.
								silentJSONPut(_commStatusObj, "sta.scanconnect", 0);
								_btDiscoverer.stopDiscovery();
								_onCommEventListener.onCommEndScan();
							}
						} else {
							// 스캔연결 모델
							if (_commStatusObj.optInt("sta.scanconnect") == 0) {
								// 시작
								try {
									// First scan pass only starts discovery and leaves; the
									// not-connected path below then polls every 500 ms. Later
									// passes wait while discovery runs, fail if it ends without
									// the target, or stop it and fall through to connect when the
									// target was seen.
									_btDiscoverer.startDiscovery();
								} catch (BTEasyDiscoverer.DeviceDisabledException e) {
									// 블루투스 off 상태
									_commLastError  = COMMERR_CONNECTION_FAIL;
									break tryConnect;
								}
								
								// Target and found flag are reset before scanning so a result from
								// an earlier scan is not reused.
								_btDiscoveryTargetAddr = addr;
								_btDiscoverySuccess = false;
								
								silentJSONPut(_commStatusObj, "sta.scanconnect", 1);
								_commLastError = COMMERR_NO;
								
								try { 
									_onCommEventListener.onCommStartScan();
								} catch (Exception e) {e.printStackTrace();}
								break tryConnect;
							}
							
							// Target not seen yet: keep waiting while discovery is still running.
							if (_btDiscoverySuccess == false) {
								if (_btDiscoverer.isDiscovering() == true) {
									_commLastError = COMMERR_NO;
									break tryConnect;
								}
								
								// Discovery ended without the target; the flag returns to 0 so the
								// retry delay applies and the next pass starts a new scan.
								silentJSONPut(_commStatusObj, "sta.scanconnect", 0);
								_commLastError = COMMERR_CONNECTION_FAIL;
								
								try { 
									_btDiscoverer.stopDiscovery();
									_onCommEventListener.onCommEndScan();
								} catch (Exception e) {e.printStackTrace();}
								break tryConnect;
							}
							
							// 목표 블루투스 대상 검색
							silentJSONPut(_commStatusObj, "sta.scanconnect", 0);
							_btDiscoverer.stopDiscovery();
							_onCommEventListener.onCommEndScan();
						}
						
						// _connectingCount counts every attempt; _tryToCount counts attempts since
						// the last success.
						_connectingCount++;
						_tryToCount++;
						// Attempt start time; the retry delay below subtracts the time elapsed
						// since it.
						_tryToConnectingTime = System.currentTimeMillis();
						
						silentJSONPut(_commStatusObj, "comm.addr", addr);
						try {
							if (_onCommEventListener != null) {
								try {
									_onCommEventListener.onCommTryToConnecting(addr, _tryToCount);
								} catch (Exception e) {}
							}
							
							// connect() blocks this thread until it succeeds or throws
							// IOException; the new streams then become the device link's streams.
							_btConnection.connect(addr);
							_sod.recycleSOD(_btConnection.getOutputStream(), _btConnection.getInputStream());
							
							silentJSONPut(_commStatusObj, "sta.btaddr", _btConnection.getAddress());
							silentJSONPut(_commStatusObj, "sta.btname", _btConnection.getName());
							
							_commLastError = COMMERR_NO;
							
							// 연결 안정화 대기
							_tryToConnectingTime = 0;
							
							// A 1 second pause on the handler thread before reporting the
							// connection; no other message is processed meanwhile.
							try { Thread.sleep(1000); } catch (Exception e) { }
							
							try {
								if (_onCommEventListener != null)
									_onCommEventListener.onCommConnected();
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							_tryToCount = 0;
						} catch (IOException e) {
							
							// Both ends are closed after a failed attempt so the next one starts
							// from a clean link; the listener gets reason 2 and the exception
							// message.
							try { _sod.close(); } catch(Exception e2){}
							try { _btConnection.disconnect(); } catch(Exception e2) {}
							
							_commLastError = COMMERR_CONNECTION_FAIL;
							
							if (_onCommEventListener != null)
								try { 
									_onCommEventListener.onCommConnectingFailed(2, e.getMessage());
								} catch (Exception e1) { e1.printStackTrace(); }
							
						} finally {
							// Records when the attempt ended, whether it succeeded or failed.
							_commLastTryToConnectTimeMillis= System.currentTimeMillis();
						}
					}
					
					// On success the EXCHANGE sequence starts at IDENTIFY with its first pass 100
					// ms later.
					if (_btConnection.isConnected()) {
						_commState = COMMSTATE_EXCHANGE;
						_commSubState = COMMSUBSTATE_IDENTIFY;
						
						removeMessages(COMMPROC_NONE);
						sendEmptyMessageDelayed(COMMPROC_NONE, 100);
						
					} else {
						// While discovery runs, the machine re-polls every 500 ms to check its
						// progress.
						if (_commStatusObj.optInt("sta.scanconnect") == 1) {
							sendEmptyMessageDelayed(COMMPROC_NONE, 500);
						} else {
							// Retries only for the configured address and only if the listener
							// agrees; a temporary connection gets one attempt and then returns to
							// READY.
							if (_onCommEventListener != null && _commStatusObj.optInt("sta.temp_connect") == 0 && _onCommEventListener.onCommQueryContinueToConnecting()) {
								// Retry delay is the configured interval minus the time the
								// attempt took, e.g. 5000 - 3000 gives 2000 ms; values below 0 or
								// above 10000 become 5000, which also covers a stale start time
								// when the attempt was skipped.
								long dl = _setupObj.optInt("cfg.interval_retry_to_connect", MAX_CONNECTING_INTERVAL) - (System.currentTimeMillis() - _tryToConnectingTime);
								if (dl < 0 || dl > 1000 * 10)
									dl = MAX_CONNECTING_INTERVAL;
								
								removeMessages(COMMPROC_NONE);
								removeMessages(COMMPROC_START_CONNECT);
								sendEmptyMessageDelayed(COMMPROC_START_CONNECT, dl <= 0 ? 0 : dl);
							} else {
								// Written to "comm.state" directly because the outer finally has
								// already run; the 100 ms poll lets the READY branch run.
								_commState = COMMSTATE_READY;
								silentJSONPut(_commStatusObj, "comm.state", _commState);
								removeMessages(COMMPROC_NONE);
								sendEmptyMessageDelayed(COMMPROC_NONE, 100);
							}
						}
					}
				} finally {							
					// Fires whenever this pass leaves CONNECTING, whether it moved to EXCHANGE or
					// fell back to READY.
					if (_commState != COMMSTATE_CONNECTING)
						try { _onCommEventListener.onCommEndConnectingMode(); } catch (Exception e) { e.printStackTrace(); }
				}
			}
			break;		

			case COMMSTATE_EXCHANGE :
			{
				JSONObject jsonObj;
				String cmdResp = null;
				
				try {							
					switch (_commSubState) {
						case COMMSUBSTATE_SILENTMODE :
							// Silence lasts while "comm.silent" is 1 and under 10 s have passed
							// since "comm.silent_reqtime"; with no request time the default 0
							// makes the elapsed time huge, so silence ends on the next pass.
							if (_commStatusObj.optInt("comm.silent") == 1) {
								if (System.currentTimeMillis()	- _commStatusObj.optLong("comm.silent_reqtime", 0) > 1000 * 10) {
									_commStatusObj.remove("comm.silent");
									_commStatusObj.remove("comm.silent_reqtime");
									_commSubState = COMMSUBSTATE_SYNCDATA;
								}
							} else {
								_commSubState = COMMSUBSTATE_SYNCDATA;
							}
							break;
						case COMMSUBSTATE_SYNCDATA : 
						{
							// While the phone rings, a query is skipped unless 2 s have passed
							// since the last one ended; passes still come about every second.
							if (_engaged 
									&& System.currentTimeMillis() < _commLastTouchTime + 2000
								) {
								break;										
							}
							
							// A silence request switches sub-state without querying the device.
							if (_commStatusObj.optInt("comm.silent", 0) == 1) {
								_commSubState = COMMSUBSTATE_SILENTMODE;
								break;
							}
							// SYNC
							long thisTurnStartTime = System.currentTimeMillis();
							
							// Example: the previous query took 200 ms and ended 300 ms ago, so
							// _commQueryInterval is 500.
							_commQuerySleepInterval = thisTurnStartTime - _commLastTouchTime;
							_commQueryInterval = _commQueryExaustedTime + _commQuerySleepInterval ;
							
							try {
								// For the first-generation device code, under 1000 ms every fourth
								// query (count & 3 == 0) adds vp0 and vflt. For other devices,
								// under 500 ms counts 0 and 2 mod 4 include vimage and crmsgs,
								// while 1 and 3 omit them; slower polls always include them.
								if (_devCode.equals(DEVCODE_FIRST)) {
									if (_requestFullQuery) 
										cmdResp = _sod.writeJSonQuery("*jnote dp0,vp0,trip,vems0,vtms0,vtcs0,vmsgs,vodo0,hs,vflt\r");
									else
										if (_commQueryInterval < 1000) {
											if ((_vehicle_queryCnt & 3) == 0) {
												cmdResp = _sod.writeJSonQuery("*jnote trip,vems0,vtms0,vp0,vflt,hs\r");
											} else {
												cmdResp = _sod.writeJSonQuery("*jnote trip,vems0,vtms0,hs\r");
											}
										} else {
											cmdResp = _sod.writeJSonQuery("*jnote trip,vp0,vems0,vtms0,vflt,hs\r");
										}
								} else {
									if (_requestFullQuery) 
										cmdResp = _sod.writeJSonQuery("*jnote dp0,trip,vems0,hs,vmsgs,vimage,crmsgs\r");
									else {
										if (_commQueryInterval < 500) {
											switch (_vehicle_queryCnt & 3) {
											case 0 :
											case 2 :
												cmdResp = _sod.writeJSonQuery("*jnote trip,vems0,hs,vimage,crmsgs\r");
												break;											
											default :
												cmdResp = _sod.writeJSonQuery("*jnote trip,vems0,hs\r");
											}
										}
										else {
											cmdResp = _sod.writeJSonQuery("*jnote trip,vems0,vimage,hs,crmsgs\r");
										}
									}
									
								}
							} finally {
								// In finally so the counter advances even when the write throws.
								_vehicle_queryCnt++;
							}
							
							try {
								// A reply that is not valid JSON is caught below, printed, and the
								// timing fields are still updated.
								jsonObj = new JSONObject(cmdResp);
								
								if (_devCode.equals(DEVCODE_FIRST)) {
									// First-generation full results get a fixed dp0 object added
									// and clear the request here;
									// _lastReceivedVehicleFullQuerySyncData is never set for this
									// device code.
									if (_requestFullQuery) {
										jsonObj.put("dp0"
												, new JSONObject()
														.put("ver", 100)
														.put("dname", DEVCODE_FIRST)
														.put("serial", "000000")
														.put("memo", "written by commahndler")
												
												);

										_lastReceivedVehicleSyncData = jsonObj.toString();
										
										_requestFullQuery = false;
									} else {
										_lastReceivedVehicleSyncData = cmdResp;
									}
								} else {
									// With vimage present, the raw vimage and crmsgs are cached,
									// translated, and the translated keys merged into the
									// response, overwriting same-named keys.
									if (jsonObj.has("vimage")) {
										_lastReceivedVImage = jsonObj.optString("vimage", null);
										_lastReceivedVOBDImage = jsonObj.optString("crmsgs", null);
										
										String s = _trans.translate(_lastReceivedVImage, _lastReceivedVOBDImage);
										
										_lastReceivedExtraJSON = new JSONObject(s);
										updateJSONProperties(jsonObj, _lastReceivedExtraJSON);
										if (_onCommEventListener != null)
											try {
												_onCommEventListener.onCommReviseVImage(jsonObj);
											} catch (Throwable e) {
												e.printStackTrace();
											}
										
										_lastReceivedVehicleSyncData = jsonObj.toString();
									} else {
										// Without vimage, the last translated result and raw
										// fields are reattached; if none were received yet,
										// nothing is merged and put with null adds no key.
										updateJSONProperties(jsonObj, _lastReceivedExtraJSON);
										try {
											jsonObj.put("vimage", _lastReceivedVImage);
											jsonObj.put("crmsgs", _lastReceivedVOBDImage);
										} catch (Throwable e) {}
										
										if (_onCommEventListener != null)
											try {
												_onCommEventListener.onCommReviseVImage(jsonObj);
											} catch (Throwable e) {
												e.printStackTrace();
											}
										
										_lastReceivedVehicleSyncData = jsonObj.toString();
									}
									
									// Any response carrying dp0 counts as a full result and
									// satisfies a pending full-query request.
									if (jsonObj.has("dp0")) {
										_lastReceivedVehicleFullQuerySyncData = _lastReceivedVehicleSyncData;
										_requestFullQuery = false;
									}
								}
								
								// Updates the shared data objects and notifies the listener; an
								// IOException from it reaches the outer catch and triggers a
								// reconnect.
								onCommVehicleDATA(jsonObj);
								
							} catch (Throwable e) {
								e.printStackTrace();
							} finally {
								// In finally so timing reflects failed queries too.
								_commLastTouchTime = System.currentTimeMillis();
								_commQueryExaustedTime = _commLastTouchTime - thisTurnStartTime;
							}
						}
						break;
						case COMMSUBSTATE_WAITING :
							// A temporary connection stays in WAITING and sends "*nop" on each
							// pass; other connections move on to SYNCDEV.
							if (_commStatusObj.optInt("sta.temp_connect") == 1) {
								_sod.writeSingleLineCommand("*nop\r");
								_commSubState = COMMSUBSTATE_WAITING;
								sendEmptyMessageDelayed(COMMPROC_NONE, 500);
							} else {
								_commSubState = COMMSUBSTATE_SYNCDEV;
							}
							break;
						case COMMSUBSTATE_AUTH :
							// The access ID comes from the temporary or configured settings with
							// "*" as default; a reply not starting with "+" fails authorization.
							if (!_sod.writeSingleLineCommand(String.format("*access %s\r"
									, _commStatusObj.optInt("sta.temp_connect") == 1
										? _commStatusObj.optString("sta.temp_accessid", "*")
										: _deviceConfigObj.optString("accessid", "*")
									)).startsWith("+"))
							{
								_commLastError = COMMERR_BADACCESSID;
								
								// The disconnect runs 10 ms later and returns the machine to
								// READY.
								sendEmptyMessageDelayed(COMMPROC_DISCONNECT, 10);
								
								// 접속 비밀번호가 틀렸습니다.
								if (_onCommEventListener != null)
									_onCommEventListener.onCommFailToAuthorize();
								
								// Returning skips the poll rescheduling at the end, so the
								// disconnect is the only message left to run.
								return;
							}
	
							if (_onCommEventListener != null)
								_onCommEventListener.onCommAuthorized();
							
							if (_commStatusObj.optInt("sta.temp_connect") == 1)
								_commSubState = COMMSUBSTATE_WAITING;
							else
								_commSubState = COMMSUBSTATE_SYNCDEV;
							
							break;
							
						case COMMSUBSTATE_IDENTIFY :
						{
							// 접속확인
							String res = _sod.writeSingleLineCommand("*access *1234\r");
							String data = null;
							
							// A reply starting with "-" is taken as the expected device; the
							// serial is the text between the first "[" and last "]". Without
							// brackets substring throws and the outer catch reconnects through
							// DISCONNECT0.
							if (res.startsWith("-")) {
								setStringProperty(_commStatusObj
										, "sta.devserial"
										, res.substring(res.indexOf("[") + 1, res.lastIndexOf("]")));
								
								data = _sod.writeSingleLineCommand("*vid\r");
								
								if (data.startsWith("+")) {
									try {
										// The device code lies between the first and last space
										// and the version follows the last space, e.g. "+ CZ3000
										// 2" gives "CZ3000" and 2; with one space the substring
										// throws and _devCode keeps its previous value.
										_devCode = data.substring(data.indexOf(" ") + 1, data.lastIndexOf(" "));
										setStringProperty(_commStatusObj, "sta.devcode", _devCode);
									} catch (Exception e) {
										e.printStackTrace();
									}
																				
									try {
										int i = Integer.parseInt(data.substring(data.lastIndexOf(" ") + 1));
										_commStatusObj.put("sta.devver", i);
									} catch (Exception e) {
										e.printStackTrace();
									}										
								} else {
									// Any other reply to the identify steps reports a link failure
									// and schedules a reconnect.
									_commLastError = COMMERR_BADDEVICE;
									
									// 접속장치 없음 이벤트
									if (_onCommEventListener != null)
										_onCommEventListener.onCommLinkFailed();
									
									sendEmptyMessageDelayed(COMMPROC_DISCONNECT0, 100);
									return;
								}
								
								_commSubState = COMMSUBSTATE_AUTH;								
							} else {
								_commLastError = COMMERR_BADDEVICE;
								
								// 접속장치 없음 이벤트
								if (_onCommEventListener != null)
									_onCommEventListener.onCommLinkFailed();
								
								sendEmptyMessageDelayed(COMMPROC_DISCONNECT0, 100);
								return;
							}									
							
							// Reported after identification succeeds, before authorization.
							try {
								// 연결 성공 이벤트
								if (_onCommEventListener != null)
									_onCommEventListener.onCommLinked();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
						break;
						case COMMSUBSTATE_SYNCDEV :
						{
							// DName/Serial 채크 등
							cmdResp = _sod.writeJSonQuery("*jnote dp0,vp0\r");
							jsonObj = new JSONObject(cmdResp);
							
							updateJSONProperties(_vehicleProfileObj, jsonObj.getJSONObject("dp0"));
							if (jsonObj.has("vp0"))
								updateJSONProperties(_vehicleProfileObj, jsonObj.getJSONObject("vp0"));
							
							// Restarting the counter makes the first data query fall in the count
							// & 3 == 0 slot.
							_vehicle_queryCnt = 0;
							
							if (!_devCode.equals(DEVCODE_FIRST)) {
								// Up to two tries for a "+" reply. Fields start at index 2 and end
								// at spaces, e.g. "+ 1 0 x" gives time flag "1" (not synced) and
								// odo flag "0"; a missing trailing space throws, leaving the
								// remaining flag false.
								for (int i = 0; i < 2; i++) {
									cmdResp = _sod.writeSingleLineCommand("*qrsync\r");
									if (cmdResp.startsWith("+")) {
										boolean 	notSyncedTime = false;
										boolean		notSyncedOdo = false;
										
										try {
											int start_set = 2, end_set;
											end_set = cmdResp.indexOf(' ', start_set);
											
											notSyncedTime = !cmdResp.substring(start_set, end_set).equals("0");
											start_set = end_set + 1;
											
											end_set = cmdResp.indexOf(' ', start_set);
											notSyncedOdo = !cmdResp.substring(start_set, end_set).equals("0");
										} catch (Exception e) {
											e.printStackTrace();
										}
										
										if (notSyncedTime) {
											_sod.writeSingleLineCommand(String.format("*synctime %d\r", (System.currentTimeMillis() - _baseDate.getTime()) / 1000L));
										}
										
										if (notSyncedOdo)
											_sod.writeSingleLineCommand(String.format("*rstodo\r"));

										break;
									}
								}
							}
							
							boolean needSyncTime = false;
							
							// Host seconds since the base date are compared with the profile's
							// ctimesec: a gap of 10 s or less needs nothing, 30 s or more forces a
							// sync, e.g. host 1000 and device 980 gives 20, which falls back to
							// the trip start check.
							if (_vehicleProfileObj.has("ctimesec")) {
								long ctimesec = _vehicleProfileObj.optLong("ctimesec");
								long secd = (System.currentTimeMillis() - _baseDate.getTime()) / 1000 - ctimesec;
								if (secd < 0)
									secd *= -1;
								
								if (secd > 10) {
									if (secd >= 30) {
										needSyncTime = true;
									} else {
										cmdResp = _sod.writeJSonQuery("*jnote trip2\r");
										// The trip start "sts" is seconds since the base date,
										// converted here to epoch milliseconds.
										long tripStartTime = new JSONObject(cmdResp).getJSONObject("trip2").optLong("sts") * 1000 + _baseDate.getTime();
										
										try {
											Calendar midnight = Calendar.getInstance();
											midnight.setTime(new Date());
											// MILLISECOND is left as is.
											midnight.set(Calendar.HOUR_OF_DAY, 0);
											midnight.set(Calendar.MINUTE, 0);
											midnight.set(Calendar.SECOND, 0);
											
											long midnightTime = midnight.getTimeInMillis();
											
											// A trip that started at or before today's midnight,
											// or starts in the future, means the device clock
											// needs setting.
											if (midnightTime >= tripStartTime) {
												// 트립 시간이 너무 오래됨
												needSyncTime = true;
											} else {
												if (tripStartTime >= System.currentTimeMillis()) {
													// 트립 시간이 미래임
													needSyncTime = true;
												}
											}
										} finally {
										}
										
									}
								}
							} else {
								// Without ctimesec, the trip start alone decides whether to set
								// the clock.
								cmdResp = _sod.writeJSonQuery("*jnote trip2\r");
								long tripStartTime = new JSONObject(cmdResp).getJSONObject("trip2").optLong("sts") * 1000 + _baseDate.getTime();
								
								try {
									Calendar midnight = Calendar.getInstance();
									midnight.setTime(new Date());
									midnight.set(Calendar.HOUR_OF_DAY, 0);
									midnight.set(Calendar.MINUTE, 0);
									midnight.set(Calendar.SECOND, 0);
									
									long midnightTime = midnight.getTimeInMillis();
									
									if (midnightTime >= tripStartTime) {
										// 트립 시간이 너무 오래됨
										needSyncTime = true;
									} else {
										if (tripStartTime >= System.currentTimeMillis()) {
											// 트립 시간이 미래임
											needSyncTime = true;
										}
									}
								} finally {
								}
							}
							
							if (needSyncTime) {
								// Sends the host clock as whole seconds since the base date.
								_sod.writeSingleLineCommand(String.format("*synctime %d\r", (System.currentTimeMillis() - _baseDate.getTime()) / 1000L)).equals("+ collapse");
							}
							
							// Device sync is done; later passes poll data and onCommSynced is
							// reported once per connection.
							_commSubState = COMMSUBSTATE_SYNCDATA;
							_commLastError = COMMERR_NO;

							try {
								if (_onCommEventListener != null)
									_onCommEventListener.onCommSynced();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						break;						
					}
					
					// Delay is the interval minus the last query duration: 1000 ms when driving
					// and ringing, "cfg.interval_syncdata" (300) when driving,
					// "cfg.interval_syncdata_onstop" (1000) when stopped; e.g. stopped with a 250
					// ms query gives 750, and Handler treats negative delays as 0.
					removeMessages(COMMPROC_NONE);
					
					if (_driveStart) {
						if (_engaged)
							sendEmptyMessageDelayed(COMMPROC_NONE, 1000 - _commQueryExaustedTime);
						else
							sendEmptyMessageDelayed(COMMPROC_NONE
									, _setupObj.optInt("cfg.interval_syncdata", 300) - _commQueryExaustedTime
									);
					} else
						sendEmptyMessageDelayed(COMMPROC_NONE
								, _setupObj.optInt("cfg.interval_syncdata_onstop", 1000) - _commQueryExaustedTime
								);
					
				} catch (IOException e) {
					// 연결이 끊긴 경우(Broken pipe)는 스택을 출력하지 않는다.
					String m = e.getLocalizedMessage(); 
					// A null message or one starting with "Broken" is not printed; both still
					// trigger a reconnect after 100 ms.
					if (m != null && !m.startsWith("Broken"))
						e.printStackTrace();
					
					_commLastError = COMMERR_IOERROR;
					
					sendEmptyMessageDelayed(COMMPROC_DISCONNECT0, 100);
				} catch (Throwable e) {
					e.printStackTrace();
					_commLastError = COMMERR_BADLOGIC;
					
					sendEmptyMessageDelayed(COMMPROC_DISCONNECT0, 100);
				}
			}
			break;
		}
	}
	
	public void translateVehicleData(JSONObject jso) throws JSONException, ParseException {
		// Only runs when vimage is present; crmsgs must then exist too or getString throws.
		// Translated keys overwrite same-named keys in jso.
		if (jso.has("vimage")) {
			String s = _trans.translate(jso.getString("vimage"), jso.getString("crmsgs"));
			updateJSONProperties(jso, new JSONObject(s));
		}
	}
	
	public JSONObject translateVehicleData(String cmdResp) throws JSONException, ParseException {
		// Parses the text into a new object, so the caller's cached string is never modified.
		JSONObject jso = new JSONObject(cmdResp);
		
		translateVehicleData(jso);
		
		return jso;
	}
	
	public void reinitTrans(int rcode, int seed, String sparr) {
		// A negative code is replaced by 0 before reinitializing the translator.
		if (rcode < 0) {
			_trans.initilize(0, seed, sparr);			
		} else {
			_trans.initilize(rcode, seed, sparr);
		}
	}
	
	private void onCommVehicleDATA(JSONObject jsonObj) throws IOException {
		try {
			// Publishes the query timing into the status object before the vehicle data is
			// applied.
			_commStatusObj.put("comm.qinterval", _commQueryInterval);
			_commStatusObj.put("comm.qexaust", _commQueryExaustedTime);
		} catch (Exception e) {
		}
		long s = System.currentTimeMillis();
		
		try {
			// First-generation responses must contain vtms0 and vems0; if either is missing a
			// JSONException ends this update, so the listener is not called and _driveStart is
			// unchanged.
			if (_devCode.equals(DEVCODE_FIRST)) {
				updateJSONProperties(_vehicleDataObj, jsonObj.getJSONObject("vtms0"));
				updateJSONProperties(_vehicleDataObj, jsonObj.getJSONObject("vems0"));

				if (jsonObj.has("vp0"))
					updateJSONProperties(_vehicleProfileObj, jsonObj.getJSONObject("vp0"));
			} else {
				updateJSONProperties(_vehicleDataObj, jsonObj.getJSONObject("vems0"));
				
				// For other devices vems0 is required, then each name listed in "vnames" and
				// present in the response is merged, with voem skipped and vdpf0 and vems1 treated
				// specially.
				if (jsonObj.has("vnames")) {
					JSONArray ja = jsonObj.getJSONArray("vnames");
					
					for (int ji = 0; ji < ja.length(); ji++) {
						String vName = ja.getString(ji);		
						JSONObject addobj;
						
						if (jsonObj.has(vName)) {
							if (vName.equals("voem")) {
								continue;
							} else
								if (vName.equals("vdpf0")) {
									addobj = jsonObj.getJSONObject(vName);
									
									// vdpf0 fields are copied under new names; missing ints become
									// 0, while a missing amnt_g gives NaN, which put rejects with
									// JSONException, ending this update.
									_vehicleDataObj.put("shoot_percent", addobj.optInt("percent"));
									_vehicleDataObj.put("shoot_amnt_g",addobj.optDouble("amnt_g"));
									_vehicleDataObj.put("dpf_drv_dst",addobj.optInt("drv_dst"));
									_vehicleDataObj.put("dpf_exhast_tmp",addobj.optInt("exhast_tmp"));
									_vehicleDataObj.put("dpf_regen",addobj.optInt("regen"));
									
								} else {
									if (vName.equals("vems1")) {
										addobj = jsonObj.getJSONObject(vName);
										if (addobj.has("fuelcut")) {
											// fuelcut is removed from the response object itself,
											// so the listener also receives it without that key.
											addobj.remove("fuelcut");
										}
										updateJSONProperties(_vehicleDataObj, jsonObj.getJSONObject(vName));
									}
									else
										updateJSONProperties(_vehicleDataObj, jsonObj.getJSONObject(vName));
								}
						} // if (jsonObj.has(vName)) 
					}
				}
			}
			
			
			JSONObject jsonTemp = null;
			
			boolean temp_drvstart = _vehicleDataObj.optInt("drvstart", 0) == 1;
			
			 // On the change from stopped to driving with odotype 0 and a trip array, element 1 is
			 // read and needs at least two elements; if its sdst is 0 the method returns early
			 // after sending "*rstodo" when dist exceeds 10000, leaving _driveStart unchanged so
			 // the check repeats on the next response.
			 if(	_driveStart != temp_drvstart  					// 주행에 변경상태가 감지되었고, 
					&& temp_drvstart == true  				// 시동이 켜지고,
					&& (_vehicleProfileObj.optInt("odotype") == 0)// odotype이 본차(0)모드로 설정되어 있고,
					&& jsonObj.has("trip")) {					// trip1 정보가 있을시
				
				jsonTemp = jsonObj.getJSONArray("trip").getJSONObject(1);
				int sdst = jsonTemp.optInt("sdst");					
				int dist = jsonTemp.optInt("dist");
				
				if( sdst == 0){
					if(dist > 10000){
						_sod.writeSingleLineCommand("*rstodo\r");
					}
					return;
				}
			} 
			
			// Updated only after the start check so a later poll can still detect the transition.
			_driveStart = temp_drvstart;
			
			if (_onCommEventListener != null) {
				_onCommEventListener.onCommVehicleData(jsonObj);
			}
			
		} catch(IOException e) {
			// IO errors are rethrown so the EXCHANGE handler reconnects; JSON errors are only
			// logged.
			Log.w("io error", jsonObj != null ? jsonObj.toString() : "null");
			throw e;
		} catch(JSONException e) {

			Log.w("jsonerr", jsonObj != null ? jsonObj.toString() : "null");
			e.printStackTrace();
		} finally {
		}
	}
	
	/**
	 * Shallow merge: each top-level key of from overwrites target, nested objects are shared
	 * rather than merged, a null source is ignored, and an error leaves earlier keys already
	 * copied.
	 */
	private static void updateJSONProperties(JSONObject target, JSONObject from) {
		if (from == null)
			return;
		
		Iterator<String> iters = from.keys();
		try {
			
			while (iters.hasNext()) {
				String k = iters.next();
				target.put(k, from.get(k));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			iters = null;
		}
	}
	
	public String writeCOMM(String command) throws IOException {
		// Queries that return JSON go through writeJSonQuery; everything else is sent as a
		// single-line command and returns its reply line.
		if (command.startsWith("*jnote ") || command.equals("*mph chk") || command.equals("*mphd chk"))
			return _sod.writeJSonQuery(command);

		return _sod.writeSingleLineCommand(command);
	}
	
	public void writeMultilineCOMM(String commandSet, int milis) throws IOException {
		// Forwards to sendCOMM_CommandSet with the same pause between lines.
		sendCOMM_CommandSet(commandSet, milis);
	}
	
	/**
	 * 편치 디바이스로 명령을 전달한다.<br>
	 * @param commandSet 전달할 명령 문자열 집합(캐리지리턴 기준으로 라인화됨.)
	 * @param milis 전달간의 간격
	 * @throws IOException 
	 */
	public void sendCOMM_CommandSet(String commandSet, int milis) throws IOException {
		// Null or empty input sends nothing.
		if (commandSet == null || commandSet.length() == 0)
			return;
		
		StringReader sr = new StringReader(commandSet);
		BufferedReader br = new BufferedReader(sr);
		
		try {
			String line;
			// readLine splits on \n, \r or \r\n; each line is trimmed, blank lines are skipped,
			// and the rest are sent as "*" + line + "\r", e.g. "a\r\n b" sends "*a\r" then "*b\r".
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0)
					continue;
				_sod.writeSingleLineCommand(String.format("*%s\r", line));
				if (milis != 0) {
					// With milis 0 there is no pause; an interrupted sleep stops the remaining
					// lines.
					try {
						Thread.sleep(milis);
					} catch (Exception e) {
						break;
					}
				}
			}
		} finally {
			try { sr.close(); } catch (Exception e) {}
			try { br.close(); } catch (Exception e) {}
		}
	}
	
	
	/**
	 * JSONObject 자료를 조용히 저장한다.<br>
	 * @param jso
	 * @param name
	 * @param value
	 */
	public static void silentJSONPut(JSONObject jso, String name, Object value) {
		try {
			// putOpt stores nothing when the name or value is null; a non-finite number raises
			// JSONException, which is printed and ignored.
			jso.putOpt(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void clearJSONObject(JSONObject jso) {
		// Removing through the keys() iterator empties the object in place, so code holding the
		// same reference sees it empty.
		Iterator<String> iter = jso.keys();
		try {
			while (iter.hasNext()) {
				iter.next();
				iter.remove();
			}
		} finally {
			iter = null;
		}
	}
}
