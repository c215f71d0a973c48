/*
 * Scans for nearby Bluetooth devices, lists them (by default only addresses on a server-supplied
 * permitted list) and connects the chosen one through a bound backend service. After binding,
 * onResumeWithBinding checks the phone permission, network and Bluetooth, loads the user and
 * server config, and fetches the permitted list on a background thread. onResumeAfterBinding then
 * restarts the backend in once mode and starts the first scan. Scanner callbacks fill the shared
 * _btList/_btMap and switch the bottom button between searching, rescan and next via
 * changeBottomBar. ConnectTask saves the chosen device, asks the service to connect and polls its
 * status. onRemoteMessage records the status mode that ConnectTask reads to choose between
 * lock-code entry and a failure message.
 */
package com.miletec.carcloudvms.ui;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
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
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miletec.carcloudvms.R;
import com.miletec.app.CZAppBroadcastIDs;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.EasyBTScanner;
import com.miletec.app.utils.JSONHelper;
import com.miletec.app.utils.lib.VMSReqHelper;
import com.miletec.app.utils.runnable.ExRunnable2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegVehicleOBDStep2Activity extends AppCommonActivity {
	final private String TAG = this.getClass().getSimpleName();
	private static final boolean trace = true;
	private EasyBTScanner _easyBTScanner;
	private BaseAdapter _btListAdapter;
	/**
	 * Rows in display order, newest device first; each JSONObject is also held in _btMap, so an
	 * update through either one shows in the list.
	 */
	private List<JSONObject> _btList;
	/**
	 * Keyed by device address so repeated sightings of a device update one row instead of adding
	 * duplicates.
	 */
	private HashMap<String, JSONObject> _btMap;
	private LayoutInflater _inflater;
	/**
	 * Checked for every found device; the checkbox toggles it, and a rescan is needed before
	 * already-listed rows reflect the change.
	 */
	private boolean _use_bt_addr_filter = true;

	/**
	 * Registration params read from the "regtemp1" preferences in onCreate; ConnectTask adds the
	 * device fields and writes them back.
	 */
	private JSONObject _tempDParams;
	protected Activity _this=this;
	/**
	 * Left null when the telephony lookup throws.
	 */
	private String _phoneNumber;
	/**
	 * Read from the service once per activity instance, while _usercfg is still null; they supply
	 * the session id and API base URL for the device-list request.
	 */
	JSONObject _usercfg;
	JSONObject _servcfg;
	private final boolean test=false;
	/**
	 * True until the first scan has been scheduled; later resumes only offer a rescan.
	 */
	private boolean _first=true;
	/**
	 * Index into _btList of the tapped row, or -1 until a row is tapped.
	 */
	private int _selectedIndex=-1;
	/**
	 * Last lock code confirmed by the user; while null, ConnectTask sends "*0000" as the access
	 * id.
	 */
	private String _input_lockcode=null;
	/**
	 * Permitted devices from the server, each with an "addr" field; while null,
	 * checkAvailableDevice rejects every address.
	 */
	private JSONArray _btAvailableList=null;
	private TextView _next_resume_txt;
	private LinearLayout _next_resume_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regvehicle_obdstep2);

		CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content),"outlayer", TAG);

		CZApplication.activateBackButton(_this,R.id.layout_back);
		((CZApplication) getApplication()).registerActivity(this);

		ViewGroup viewGroup= (ViewGroup) findViewById(R.id.layout_connecting);
		// CHANGING transitions animate the connecting panel when its children resize;
		// getLayoutTransition returns null unless the layout declares one.
		viewGroup.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
		SharedPreferences sharedPref = getSharedPreferences("regtemp1", 0);
		String dparamsJSONStr = sharedPref.getString("dparams", null);
		// dname feeds the title below; the object itself is kept for ConnectTask to extend.
		_tempDParams= JSONHelper.silentCreateJSONObject(dparamsJSONStr);
		String dname = _tempDParams.optString("dname");
		String ddesc = _tempDParams.optString("ddesc");
		((TextView)findViewById(R.id.textview_title)).setText(String.format("%s 검색 및 선택",dname));

		_next_resume_txt=(TextView)findViewById(R.id.txt_next);
		_next_resume_btn=(LinearLayout)findViewById(R.id.layout_next);
		_btList = new ArrayList<JSONObject>();
		_btMap = new HashMap<String, JSONObject>();
		_inflater = LayoutInflater.from(this);

		ListView listView = (ListView) findViewById(R.id.listview);
		// Each row object carries its own layout id under "view_layout", which getView inflates
		// for new views; recycled views are only rebound.
		_btListAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return _btList.size();
			}
			@Override
			public Object getItem(int i) {
				return _btList.get(i);
			}
			@Override
			public long getItemId(int i) {
				return i;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Context context = parent.getContext();
				int itemViewType = getItemViewType(position);
				LayoutInflater inflater = _inflater;
				JSONObject rowInfo = _btList.get(position);
				View rowView = convertView;
				if (rowView == null) {
					rowView = inflater.inflate(rowInfo.optInt("view_layout"), parent, false);
					onBindViewData(rowView, position, rowInfo);
				} else
					onBindViewData(rowView, position, rowInfo);
				return rowView;
			}
		};

		listView.setAdapter(_btListAdapter);

		_next_resume_txt.setText("검색중");
		// Scan callbacks that build rows and move the bottom bar between searching and rescan.
		EasyBTScanner.onBTEventListener ListListener=new EasyBTScanner.onBTEventListener() {
			long scanTime;
			@Override
			public void onBTFound(int doluuid, BluetoothDevice device, int rssi) {
				String addr=device.getAddress();
				// With the filter on, devices not on the permitted list are dropped before logging
				// or listing.
				if (_use_bt_addr_filter == true && !checkAvailableDevice(addr))
					return;
				Log.e(TAG, device.toString());
				// Signal label from RSSI, e.g. -95 is weakest, -80 falls in the middle band (not
				// below -90 but below -70), and -60 is strongest.
				String rssiText=rssi<-90?"약함":rssi<-70?"중간":"강함";
				JSONObject btinfo = null;
				try {
					// A known address reuses its row object and overwrites every field; a new one
					// is inserted at index 0 and registered in the map.
					if (_btMap.containsKey(device.getAddress())) {
						btinfo = _btMap.get(device.getAddress());
					} else {
						btinfo = new JSONObject();
						_btList.add(0, btinfo);
						_btMap.put(device.getAddress(), btinfo);
					}
					btinfo.put("view_layout", R.layout.row_btinfo)
							.put("name", device.getAddress())
							.put("desc",
								 String.format("%s 타입:%s/신호크기:%s(%d)",
											   device.getName() == null ? "(이름없음)"
													   : device.getName(),
											   device.getType() == BluetoothDevice.DEVICE_TYPE_LE ? "LE"
													   : device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC ? "Classic"
													   : device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL ? "DUAL" : "UNKNWON", rssiText, rssi))
							.put("value", "")
							.put("device_name", device.getName())
							.put("device_addr", device.getAddress())
							.put("device_class", device.getType());
					// Addresses with these two prefixes are flagged "intensive", which
					// onBindViewData shows in the main color.
					if(addr.startsWith("00:13")|| addr.startsWith("00:19"))
					{
						btinfo.put("intensive",true);
					}
					else
					{
						btinfo.put("intensive",false);
					}
					// runOnUiThread runs the notification directly on the main thread or posts it
					// there otherwise; the adapter must be notified on the main thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_btListAdapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPauseScan() {
				Log.e(TAG, "scan sleep time");
			}

			@Override
			public void onResumeScan() {
				Log.e(TAG, "scan sleep time");
			}

			@Override
			public void onStartScan() {
				// Start time kept only to log the elapsed scan time in onStopScan.
				scanTime = System.currentTimeMillis();
				Log.e(TAG, "scan started");
				changeBottomBar("searching", 0);
			}

			@Override
			public void onStopScan() {
				long scanElepsed=System.currentTimeMillis()-scanTime;
				Log.e(TAG, String.format("scan stoped (%d elasped)",scanElepsed));
				changeBottomBar("rescan",0);
			}
		};
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		// The Handler is created in onCreate, so it is tied to the main thread's looper.
		_easyBTScanner = new EasyBTScanner(_this,bluetoothAdapter,ListListener,new Handler());
		_easyBTScanner.enableOnlyLEScan(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Stopping the scan also keeps _selectedIndex on the same row, since newly found
				// devices are inserted at index 0.
				_selectedIndex=i;
				_easyBTScanner.stopScan();
				findViewById(R.id.layout_lockcode).setVisibility(View.GONE);
				findViewById(R.id.layout_connecting).setVisibility(View.GONE);
				EditText lockcode_txt=(EditText)findViewById(R.id.edit_lockcode);
				// Refills a previously confirmed lock code so a retry does not need retyping.
				if(_input_lockcode!=null) {
					lockcode_txt.setText(_input_lockcode);
				}
				changeBottomBar("next", 0);
			}
		});

		findViewById(R.id.btn_confirm_lockcode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditText lockcode_txt=(EditText)findViewById(R.id.edit_lockcode);
				// Trimmed before the length check, e.g. " 12 " becomes "12" and is rejected;
				// "1234" passes and reconnects the selected row with this code.
				_input_lockcode=lockcode_txt.getText().toString().trim();
				if(_input_lockcode.length()<4)
				{
					lockcode_txt.setError("4자리 이상 입력해 주세요");
					return;
				}
				JSONObject rowInfo=_btList.get(_selectedIndex);
				new RegVehicleOBDStep2Activity.ConnectTask().execute(rowInfo);
			}
		});

		// The filter starts on; toggling it stops the scan and leaves the bar in rescan mode so
		// the next scan uses the new setting.
		CheckBox cb=(CheckBox)findViewById(R.id.checkbox_onlyreg);
		_use_bt_addr_filter=true;
		cb.setChecked(true);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(((CheckBox)findViewById(R.id.checkbox_onlyreg)).isChecked()==true)
				{
					_use_bt_addr_filter=true;
				}
				else
				{
					_use_bt_addr_filter=false;
				}
				onRequestStopScan();
			}
		});


	}

	/**
	 * Posts to the UI thread, where the mode decides progress-bar visibility, the button text and
	 * which click handler replaces the previous one. Unrecognized modes change nothing.
	 */
	private void changeBottomBar(String mode,int remained_sec) {
		runOnUiThread(new ExRunnable2<String,Integer>(mode,remained_sec) {
			@Override
			public void run() {
				switch (getParam())
				{
				case "next":
					findViewById(R.id.progressbar).setVisibility(View.GONE);
					_next_resume_txt.setText("다음");
					_next_resume_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
                            // The permitted list is checked again here, so devices shown with the
                            // filter off are still refused before connecting.
                            if(_selectedIndex>=0) {
                                JSONObject rowInfo = _btList.get(_selectedIndex);
                                if(!checkAvailableDevice(rowInfo.optString("device_addr")))
                                {
                                    AppHelper.showSafeAlertDialog(_this,"알림","소속기업의 커넥티드 장치만 연결이 가능합니다.");
                                    return;
                                }
                                new RegVehicleOBDStep2Activity.ConnectTask().execute(rowInfo);
                            }
						}
					});
					break;
				case "searching":
					{
						findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
						_next_resume_txt.setText("검색중");
						_next_resume_btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								onRequestStopScan();
							}
						});
						break;
					}
				case "rescan":
					{
						findViewById(R.id.progressbar).setVisibility(View.GONE);
						_next_resume_txt.setText("재검색");
						_next_resume_btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Both panels are hidden before clearing the list, so no stale
								// connecting or lock-code state stays visible.
								findViewById(R.id.layout_connecting).setVisibility(View.GONE);
								findViewById(R.id.layout_lockcode).setVisibility(View.GONE);
								onRequestRescan();
							}
						});
						break;
					}
				}
			}
		});

	}
	/**
	 * Linear search for an exact string match of the address against each entry's "addr"; e.g. a
	 * list of two entries with no match returns false after both are compared.
	 */
	private boolean checkAvailableDevice(String deviceAddr)
	{
		if(_btAvailableList==null)return false;
		boolean isInlist=false;
		for(int i=0;i<_btAvailableList.length();i++)
		{
			isInlist=deviceAddr.equals(_btAvailableList.optJSONObject(i).optString("addr"));
			if(isInlist==true){
				return true;
			}
		}
		return false;
	}

	/**
	 * Binds only rows built with row_btinfo; other layouts are left untouched.
	 */
	protected void onBindViewData(View rowView, int postion, JSONObject rowInfo) {

		if (rowInfo.optInt("view_layout") == R.layout.row_btinfo) {
			((TextView) rowView.findViewById(R.id.name)).setText(rowInfo.optString("name"));
			if(rowInfo.optBoolean("intensive"))
			{
				((TextView) rowView.findViewById(R.id.name)).setTextColor(ContextCompat.getColor(_this,R.color.colorMain));
			}
			else
			{
				((TextView) rowView.findViewById(R.id.name)).setTextColor(ContextCompat.getColor(_this,R.color.colorText));
			}
			((TextView) rowView.findViewById(R.id.desc)).setText(rowInfo.optString("desc"));
			((TextView) rowView.findViewById(R.id.value)).setText(rowInfo.optString("value"));
		}
	}
	
	/**
	 * Stops any running scan, empties the list and map, then starts a new scan 300 ms later. Each
	 * stage catches its own exceptions, so a failed stop does not prevent clearing or restarting.
	 */
	@UiThread
	public void onRequestRescan() {
		try {
			if(_easyBTScanner.isScanning())
			{
				_easyBTScanner.stopScan();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			_btList.clear();
			_btMap.clear();
			_btListAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					_easyBTScanner.startScan();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		},300);

	}
	/**
	 * Also leaves the button in rescan mode, the state onStopScan would set as well.
	 */
	public void onRequestStopScan()
	{
		_easyBTScanner.stopScan();
		changeBottomBar("rescan",0);
	}

	/**
	 * Maps service messages to top-bar modes; if building the JSON throws, the bar and its stored
	 * mode are left unchanged.
	 */
	@Override
	public void onRemoteMessage(int msgType, int msgArg, Bundle data) {
		Log.e(TAG, "msgid:" + msgType);
		switch (msgType) {
			case CZAppBroadcastIDs.MODE_CONNECTING: {
				try {
					String params = data.getString("params");
					changeTopConnectingBar("connecting",new JSONObject().put("daddr",data.getString("daddr"))
							.put("dname",data.getString("dname")));
				} catch (JSONException e) {
				}
				break;
			}
			case CZAppBroadcastIDs.MODE_CONNECTED: {
				try {
					String params = data.getString("params");
					changeTopConnectingBar("connected",new JSONObject().put("daddr",data.getString("daddr"))
							.put("dname",data.getString("dname")));
				} catch (JSONException e) {
				}
				break;
			}
			case CZAppBroadcastIDs.DEVICE_CONNECT_SYNCHRONIZED:
			{
				try {
					// Both profiles must be valid JSON strings, otherwise the exception skips the
					// update.
					changeTopConnectingBar("synchronized",new JSONObject().put("daddr",data.getString("daddr"))
							.put("dname",data.getString("dname"))
							.put("device_profile",new JSONObject(data.getString("device_profile")))
							.put("mobility_profile",new JSONObject(data.getString("mobility_profile"))));
				} catch (JSONException e) {
				}
				break;
			}
			case CZAppBroadcastIDs.DEVICE_CONNECT_NOAUTHORIZED:
			{
				// This stored mode is what ConnectTask.onPostExecute checks to offer lock-code
				// entry.
				changeTopConnectingBar("notauthorized",null);
				break;
			}
			case CZAppBroadcastIDs.DEVICE_CONNECT_IOERROR: {
				changeTopConnectingBar("ioerror",null);
				break;
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Every return to the screen starts with both panels hidden.
		findViewById(R.id.layout_lockcode).setVisibility(View.GONE);
		findViewById(R.id.layout_connecting).setVisibility(View.GONE);
	}

	@Override
	public void onResumeWithBinding(Messenger recevier) {
		Log.e(TAG, "On onResumeWithBinding");
		// Returns without further setup when the phone-state permission check fails.
		if(!AppHelper.checkPermissionsAndOpenDialogActivity(new String[]{android.Manifest.permission.READ_PHONE_STATE}, _this,1))return;
		try {
			TelephonyManager tMgr = (TelephonyManager)_this.getSystemService(_this.TELEPHONY_SERVICE);
			_phoneNumber = tMgr.getLine1Number();
		}
		catch(Exception e)
		{
			_phoneNumber=null;
		}
		// Without a data network or Bluetooth, the alert's callback leaves the screen, and nothing
		// further is set up.
		if (!AppHelper.isDataNetworkAvaible((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))) {
			AppHelper.showSafeAlertDialog(this, "알림", "데이터 네트워크를 켜주세요", new Runnable() {
				@Override
				public void run() {
					onBackPressed();
				}
			});
			return;
		}
		if (!isTurnedOnBluetooth()) {
			AppHelper.showSafeAlertDialog(this, "알림", "블루투스를 켜주세요", new Runnable() {
				@Override
				public void run() {
					onBackPressed();
				}
			});
			return;
		}
		if(_usercfg ==null) {
			try {
				_usercfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "user", null);
				_servcfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servcfg", null);
			} catch (RemoteException e1) {
				e1.printStackTrace();
				_usercfg =null;
			}

		}
		// Runs the HTTP request off the main thread; whether or not it succeeds, setup continues
		// on the UI thread.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				String sesstion_id = _usercfg !=null?_usercfg.optString("usersession"):null;
				String apiURI = _servcfg !=null?_servcfg.optString("apiURI"):null;
				try {
					JSONObject resultJSON = VMSReqHelper.webInvokeJSON(apiURI + "/d/available_devices", sesstion_id, new JSONObject());
					if (resultJSON != null) {
						// Replaced only when a response arrives; on failure the previous list,
						// possibly null, stays.
						_btAvailableList=resultJSON.optJSONArray("devices");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onResumeAfterBinding();
					}
				});
			}
		});
	}
	/**
	 * Stops the backend app and restarts it in once mode, then starts the first scan after 500 ms;
	 * later calls only show rescan. Any exception shows an alert whose callback finishes the
	 * activity.
	 */
	private void onResumeAfterBinding() {
		try {
			_remoteUIHelper.requestJSONObjectServFun("stop_backend_app",0,null,new JSONObject());
			_remoteUIHelper.requestJSONObjectServFun("start_backend_app_oncemode",0,null,new JSONObject());

			if(_first==true) {
				_first=false;
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							_easyBTScanner.startScan();
							Log.e(TAG,"첫번째 검색시작");
						} catch (EasyBTScanner.ScanException e) {
							e.printStackTrace();
						}
					}
				},500);
			}
			else
			{
				Log.e(TAG,"on resum 에 의해 나갔다가 다시 들어온 두번째이므로 검색 안함");
				changeBottomBar("rescan",0);
			}

		}
		catch(Exception e)
		{
			AppHelper.showSafeAlertDialog(_this,"알림","카클라우드 서비스 중지 실패. 뒤로 돌아가 다시 장치를 검색해 주세요", new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
			return;
		}

	}

	/**
	 * False when the device has no adapter or the query throws.
	 */
	public static boolean isTurnedOnBluetooth() {
		try {
			BluetoothAdapter BA = BluetoothAdapter.getDefaultAdapter();
			if (BA == null)
				return false;
			else
				return BA.isEnabled();
		} catch (Exception e) {
			return false;
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Scanning stops whenever the screen leaves the foreground; onStop stops it again without
		// the check.
		if (_easyBTScanner.isScanning()) {
			_easyBTScanner.stopScan();
		}
		Log.e(TAG, "On Pause");
	}

	@Override
	public void onStop() {
		super.onStop();
		_easyBTScanner.stopScan();
	}

	@Override
	public void onDestroy() {
		try{
			// References are dropped after clearing, so any later callback that touches them would
			// fail.
			_btMap.clear();
			_btList.clear();
			_btMap=null;
			_btList=null;
			_btListAdapter=null;
		}
		catch(Exception e)
		{

		}
		super.onDestroy();

	}

	/**
	 * Written only inside changeTopConnectingBar's UI-thread runnable and read by
	 * ConnectTask.onPostExecute; starts as "none".
	 */
	private String _topConnectionStatusBarMode="none";

	private String getTopConnectionStatusBarMode ()
	{
		return _topConnectionStatusBarMode;
	}

	/**
	 * The mode is stored before the switch, so modes without a text case, such as "connected",
	 * still update it while leaving the text as it was.
	 */
	private void changeTopConnectingBar(String mode,JSONObject readydata) {
		runOnUiThread(new ExRunnable2<String,JSONObject>(mode,readydata){
			@Override
			public void run() {
				String _mode=getParam();
				JSONObject readydata_=getParam2();
				TextView textview=(TextView)findViewById(R.id.txt_connecting);
				_topConnectionStatusBarMode =_mode;
				switch (_mode)
				{
					case "none":
						break;
					case "connecting":
						textview.setText("장치와 연결중 입니다.");
						break;
					case "synchronized":
						textview.setText("장치와 연결되었습니다.");
						break;
					case "ioerror":
						textview.setText("장치에 연결할 수 없습니다.");
						break;
					case "notauthorized":
						textview.setText("장치 인증에 실패하였습니다.");
						break;
					case "unknown":
						textview.setText("연결과정에 알 수 없는 에러가 발생했습니다.");
						break;
				}
			}
		});
	}


	/**
	 * Falls back to a new, unattached View when nothing has focus, so a View is always passed on.
	 */
	public static void hideKeyboard(Activity activity)
	{
		InputMethodManager m = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedView = activity.getCurrentFocus();
		if(focusedView==null)
		{
			focusedView=new View(activity);
		}
		m.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
	}

	/**
	 * Connects to one selected row and reports 0 for connected, 1 for failed or timed out, and 98
	 * when a service call throws.
	 */
	private class ConnectTask extends AsyncTask<JSONObject, Integer, Integer> {
		private ProgressDialog progressDialog;
		public static final int CONNECTTASK_ERR_OK=0;
		public static final int CONNECTTASK_ERR_FAILTOCONNECT=1;
		public static final int CONNECTTASK_ERR_REMOTE_ERROR=98;

		/**
		 * Shows the connecting panel with an empty progress bar and hides lock-code entry while
		 * the attempt runs.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			hideKeyboard(_this);
			((TextView)findViewById(R.id.txt_connecting)).setText("장치와 연결중입니다.");
			ProgressBar pg=(ProgressBar)findViewById(R.id.pg_connecting);
			pg.setProgress(0);
			pg.setVisibility(View.VISIBLE);
			findViewById(R.id.layout_connecting).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_lockcode).setVisibility(View.GONE);
		}

		@MainThread
		@Override
		protected void onProgressUpdate(Integer... values) {
			ProgressBar pg=(ProgressBar)findViewById(R.id.pg_connecting);
			if(pg!=null) {
				pg.setProgress(values[0]);
			}
		}
		/**
		 * Progress is forced to 100. Success waits 1200 ms and opens the VP-code screen; an
		 * unauthorized result switches to lock-code entry after 1200 ms; any other failure hides
		 * the bar and shows a failure message.
		 */
		@Override
		protected void onPostExecute(Integer errCode) {
			TextView textview=(TextView)findViewById(R.id.txt_connecting);
			ProgressBar pg=(ProgressBar)findViewById(R.id.pg_connecting);
			pg.setProgress(100);
			if(errCode== CONNECTTASK_ERR_OK) {
				textview.setText("장치와 연결되었습니다.");
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent activity_screen=new Intent(_this,RegVehicleFindVPCodeActivity.class);
						JSONObject dparams=new JSONObject();
						// The next screen receives fresh params holding only the device type, plus
						// the class name of the activity to follow.
						JSONHelper.silentPut(dparams,"dtype","bt-obd");
						activity_screen.putExtra("dparams", dparams.toString());
						activity_screen.putExtra("next_activity", RegVehicleOBDStep4Activity.class.getName());
						startActivity(activity_screen);
					}
				},1200);
			}
			else {
				// Relies on onRemoteMessage having already stored "notauthorized" before the task
				// finished.
				if(getTopConnectionStatusBarMode().equals("notauthorized"))
				{
					// authentication failed: switch from the progress panel to lock code input
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							View _v=findViewById(R.id.layout_connecting);
							if(_v!=null)_v.setVisibility(View.GONE);
							_v=findViewById(R.id.layout_lockcode);
							if(_v!=null)_v.setVisibility(View.VISIBLE);
						}
					},1200);
				}
				else {
					pg.setVisibility(View.GONE);
					textview.setText("장치와 연결에 실패 하였습니다.");

				}
			}
		}

		@Override
		protected Integer doInBackground(JSONObject... rowInfo) {


			JSONObject row=rowInfo[0];
			// The chosen device and access id are written to preferences before connecting, so the
			// stored params match this attempt even if it fails.
			JSONHelper.silentPut(_tempDParams, "daddr", row.optString("device_addr"));
			JSONHelper.silentPut(_tempDParams, "dclass", row.optString("device_class"));
			JSONHelper.silentPut(_tempDParams, "accessid",_input_lockcode==null?"*0000":_input_lockcode);
			SharedPreferences sharedPref = getSharedPreferences("regtemp1", 0);
			// commit writes synchronously, which is acceptable here on the background thread.
			sharedPref.edit().putString("dparams", _tempDParams.toString()).commit();
			try {
				try {
					_remoteUIHelper.requestJSONObjectServFun("request_tripengine_connect_to", 0, null, new JSONObject().put("daddr",row.optString("device_addr"))
							.put("dclass",row.optString("device_class"))
							.put("accessid",_input_lockcode==null?"*0000":_input_lockcode));
				}
				catch(JSONException je)
				{

				}
				// poll the backend once per second while it is still connecting
				String mode="";
				// The loop runs for i = 1..9, so the status is polled at most nine times about a
				// second apart. Progress goes 10, 20 … 90, e.g. i = 3 gives 3*100/10 = 30.
				int waitsec=10;
				for(int i=1;i<waitsec;i++)
				{
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {

					}
					JSONObject servstatus=_remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servstatus", null);
					mode = servstatus.optString("backend_mode");
					Log.e(TAG,String.format("backendmode:%s , %s",mode,servstatus.toString()));
					// Any mode other than "connecting" ends polling early.
					if(!mode.equals("connecting"))
						break;
					publishProgress(i*100/waitsec);
				}
				// Only "connected" gives success; "none", a mode still "connecting" after the last
				// poll, or any other value counts as failure.
				int errcode=CONNECTTASK_ERR_FAILTOCONNECT;
				switch(mode)
				{
					case "connected":
						errcode=CONNECTTASK_ERR_OK;
						break;
					case "none":
						errcode=CONNECTTASK_ERR_FAILTOCONNECT;
						break;
				}
				return errcode;
			} catch (RemoteException e) {
				e.printStackTrace();
				// onPostExecute treats this code as a failure like any other non-zero code.
				return CONNECTTASK_ERR_REMOTE_ERROR;
			}

		}
	}
}
