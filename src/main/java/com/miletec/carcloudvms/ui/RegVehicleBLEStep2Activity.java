/*
 * Lists nearby Bluetooth devices found by an EasyBTScanner with LE-only scanning turned off, and
 * lets the user pick one for the vehicle device being registered. Each device found is one
 * JSONObject row, held in _btList in display order and in _btMap under its MAC address, so a
 * device seen again updates its own row. A single text button changes role with the scan: while
 * searching a tap stops it, after a stop it rescans, and after a row is tapped it becomes next.
 * Next merges the device's address and type into the "dparams" JSON in "regtemp1" and opens step
 * 3. The first onResumeWithBinding asks the bound service to stop the backend app and starts the
 * scan 500 ms later.
 */
package com.miletec.carcloudvms.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.support.annotation.UiThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.carcloudvms.R;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.EasyBTScanner;
import com.miletec.app.utils.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RegVehicleBLEStep2Activity extends AppCommonActivity
{
    private final String TAG = getClass().getSimpleName();

    /**
     * Outer-activity reference for the anonymous adapter, listeners and runnables.
     */
    protected Activity _this = this;

    private EasyBTScanner _easyBTScanner;
    private BaseAdapter _btListAdapter;
    private LayoutInflater _inflater;
    /**
     * Row data in display order; _btMap holds the same objects by MAC address, and both must be
     * cleared together, or a device found again would update a row that is no longer shown.
     */
    private List<JSONObject> _btList;
    private HashMap<String, JSONObject> _btMap;
    private TextView _next_resume_btn;
    /**
     * The parameters step 1 saved; the chosen device's daddr and dclass are added to them before
     * step 3.
     */
    private JSONObject _tempDParams;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regvehicle_blestep2);
        CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
        CZApplication.activateBackButton(_this, R.id.layout_back);

        ((CZApplication)getApplication()).registerActivity(this);
        final SharedPreferences _sp =
                getSharedPreferences("regtemp1", Context.MODE_PRIVATE);

        // Reads back the JSON that step 1 saved under "dparams".
        _tempDParams = JSONHelper.silentCreateJSONObject(_sp.getString("dparams", null));
        final String dname = _tempDParams.optString("dname");
        String ddesc = _tempDParams.optString("ddesc");

        ((TextView) findViewById(R.id.textview_title)).setText(String.format("%s 검색 및 선택", dname));

        _next_resume_btn = (TextView) findViewById(R.id.txt_next);

        _btList = new ArrayList<JSONObject>();
        _btMap = new HashMap<String, JSONObject>();

        _inflater = LayoutInflater.from(_this);

        final ListView listView = (ListView) findViewById(R.id.listview);
        // The adapter reads _btList directly, so each change to the list must be followed by
        // notifyDataSetChanged.
        listView.setAdapter(_btListAdapter = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return _btList.size();
            }

            @Override
            public Object getItem(int i)
            {
                return _btList.get(i);
            }

            @Override
            public long getItemId(int i)
            {
                return i;
            }

            @Override
            public View getView(int i, View row, ViewGroup viewGroup)
            {
                viewGroup.getContext();
                int ilayout = getItemViewType(i);
                LayoutInflater inflater = _inflater;
                JSONObject atomjson = _btList.get(i);
                // A new row is inflated from the item's own "view_layout" id only when none is
                // recycled; in both cases onBindViewData fills it, and recycling works because
                // every row here uses row_btinfo.
                if (row == null)
                {
                    row = inflater.inflate(atomjson.optInt("view_layout"), viewGroup, false);
                    onBindViewData(row, i, atomjson);
                }
                else
                {
                    onBindViewData(row, i, atomjson);
                }

                return row;
            }
        });

        _next_resume_btn.setText("검색");

        EasyBTScanner.onBTEventListener _scan_listener = new EasyBTScanner.onBTEventListener()
        {
            @Override
            public void onBTFound(int result, BluetoothDevice bluetoothDevice, int i)
            {
                Log.e(TAG, bluetoothDevice.toString());
                String rssi_string;
                // RSSI in dBm is sorted into three buckets: below -90 is weak, -90 to -71 is
                // medium, and -70 or above is strong. A reading of -85 shows as medium.
                if (i < -90)
                    rssi_string = "약함";
                else if (i < -70)
                    rssi_string = "중간";
                else
                    rssi_string = "강함";

                try
                {
                    JSONObject _unit_json = null;
                    // The first sighting of an address appends a new row; later sightings rewrite
                    // the same object, so the row keeps its position and no device appears twice.
                    if (_btMap.containsKey(bluetoothDevice.getAddress()))
                        _unit_json = _btMap.get(bluetoothDevice.getAddress());
                    else
                    {
                        _unit_json = new JSONObject();
                        _btList.add(_unit_json);
                        _btMap.put(bluetoothDevice.getAddress(), _unit_json);
                    }

                    String device_addr = bluetoothDevice.getAddress();
                    // The row title is the MAC address. The description joins the device name (or
                    // a no-name placeholder), the type as LE, Classic, DUAL or unknown, the
                    // strength bucket, and the raw value in brackets, such as (-85).
                    _unit_json
                            .put("view_layout", R.layout.row_btinfo)
                            .put("name", bluetoothDevice.getAddress())
                            .put("desc", String.format("%s 타입:%s/신호크기:%s(%d)",
                                    bluetoothDevice.getName() == null ? "(이름없음)" : bluetoothDevice.getName(),
                                    bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE ? "LE" :
                                            (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC ? "Classic" :
                                                    (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL ? "DUAL" : "UNKNWON")),
                                    rssi_string, i))
                            .put("value", "")
                            .put("device_name", bluetoothDevice.getName())
                            .put("device_addr", bluetoothDevice.getAddress())
                            .put("device_class", bluetoothDevice.getType());
                    // Addresses that start with 00:13 or 00:19 are flagged intensive, which
                    // onBindViewData draws in the main colour.
                    if( device_addr.startsWith("00:13") ||
                        device_addr.startsWith("00:19"))
                        _unit_json.put("intensive", true);
                    else
                        _unit_json.put("intensive", false);

                    // The adapter is told of the change on the UI thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _btListAdapter.notifyDataSetChanged();
                        }
                    });
                }
                catch (Exception exce)
                {
                    // A failure while filling the row is only printed.
                    exce.printStackTrace();
                }
            }

            @Override
            public void onPauseScan()
            {
                Log.e(TAG, "scan sleep time");
            }

            @Override
            public void onResumeScan()
            {
                Log.e(TAG, "scan sleep time");
            }

            // After a stop the button becomes rescan, which clears the list and scans again.
            @Override
            public void onStopScan()
            {
                Log.e(TAG, "scan stoped");
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _next_resume_btn.setText("재검색");
                        _next_resume_btn.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                onRequestRescan();
                            }
                        });
                    }
                });
            }

            // While scanning, the button shows searching, and a tap on it stops the scan.
            @Override
            public void onStartScan()
            {
                Log.e(TAG, "scan started");
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _next_resume_btn.setText("검색중");
                        _next_resume_btn.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                onRequestStopScan();
                            }
                        });
                    }
                });
            }
        };

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        // The Handler is created in onCreate, so it is bound to the main thread's looper.
        _easyBTScanner = new EasyBTScanner(_this, bluetoothManager.getAdapter(), _scan_listener, new Handler());
        _easyBTScanner.enableOnlyLEScan(false);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // Kept in the listener object itself: -1 until a row is tapped, then the last tapped
            // position, read when next is pressed.
            int _selectedIndex = -1;

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                _selectedIndex = i;

                _easyBTScanner.stopScan();
                _next_resume_btn.setText("다음");
                // Next replaces whatever handler the button had; a later rescan's onStartScan
                // replaces it again.
                _next_resume_btn.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View view)
                    {
                        if (_selectedIndex >= 0)
                        {

                            JSONObject atomjson = _btList.get(_selectedIndex);
                            // The type is stored as text, so DEVICE_TYPE_LE (2) becomes "2"; a
                            // daddr or dclass from an earlier pick is overwritten.
                            JSONHelper.silentPut(_tempDParams, "daddr", atomjson.optString("device_addr"));
                            JSONHelper.silentPut(_tempDParams, "dclass", atomjson.optString("device_class"));

                            // commit writes synchronously, so the preferences already hold the
                            // chosen device when step 3 starts.
                            _sp.edit().putString("dparams", _tempDParams.toString()).commit();

                            Intent intent =
                                    new Intent(_this, RegVehicleBLEStep3Activity.class);
                            startActivity(intent);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fills name, desc and value only for row_btinfo rows; a row of any other layout comes back as
     * inflated.
     */
    protected void onBindViewData(View row, int position, JSONObject itemjson)
    {
        int viewLayoutResId = itemjson.optInt("view_layout");
        if (viewLayoutResId == R.layout.row_btinfo)
        {
            ((TextView) row.findViewById(R.id.name)).setText(itemjson.optString("name"));
            if (itemjson.optBoolean("intensive"))
            {
                ((TextView) row.findViewById(R.id.name)).setTextColor(getResources().getColor(R.color.colorMain));
            }
            else
            {
                ((TextView) row.findViewById(R.id.name)).setTextColor(getResources().getColor(R.color.colorText));
            }
            ((TextView) row.findViewById(R.id.desc)).setText(itemjson.optString("desc"));
            ((TextView) row.findViewById(R.id.value)).setText(itemjson.optString("value"));
        }
    }

    /**
     * Stop, clear and start are each guarded on their own, so a failure in one still lets the
     * others run. Map and list are cleared together, so devices found again get fresh rows.
     */
    @UiThread
    public void onRequestRescan()
    {
        try
        {
            _easyBTScanner.stopScan();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            _btList.clear();
            _btMap.clear();
            _btListAdapter.notifyDataSetChanged();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            _easyBTScanner.startScan();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Unlike onRequestRescan, this call is not guarded, so a scanner exception reaches the click
     * handler.
     */
    public void onRequestStopScan()
    {
        _easyBTScanner.stopScan();
    }

    /**
     * 처음 바인딩된 경우에만 자동으로 BT 검색을 시작하고,
     * 그 이후에는 사용자 액션으로 재검색하도록 하기 위한 플래그임
     */
    private boolean _first = true;

    /**
     * Sends "stop_backend_app" to the bound service on every call; if that throws, an alert asks
     * the user to go back, the activity finishes, and no scan starts. Only the first successful
     * call schedules a scan, 500 ms later; later calls just set the button to rescan.
     */
    @Override
    public void onResumeWithBinding(Messenger remoteMessenger)
    {
        Log.e(TAG, "On onResumeWithBinding");
        try
        {
            _remoteUIHelper.requestJSONObjectServFun("stop_backend_app", 0, null, new JSONObject());

            if(_first)
            {
                _first = false;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            _easyBTScanner.startScan();
                            Log.e(TAG,"첫번째 검색시작");

                        }
                        catch (EasyBTScanner.ScanException e)
                        {
                            e.printStackTrace();
                        }
                    }
                },500);
            }
            else
            {
                Log.e(TAG,"두번째이므로 검색 안함");
                _next_resume_btn.setText("재검색");
                _next_resume_btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        onRequestRescan();
                    }
                });
            }
        }
        catch(Exception e)
        {
            AppHelper.showSafeAlertDialog(_this, "알림",
                    "카클라우드 서비스 중지 실패. 뒤로 돌아가 다시 장치를 검색해 주세요",
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            finish();
                        }
                    });
        }
    }

    /**
     * Remote messages are ignored on this screen.
     */
    @Override
    public void onRemoteMessage(int what, int arg, Bundle data)
    {

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // onPause stops only a running scan, while onStop below stops it unconditionally.
        if (_easyBTScanner.isScanning())
            _easyBTScanner.stopScan();
        Log.e(TAG, "On Pause");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        _easyBTScanner.stopScan();
    }

    @Override
    public void onDestroy()
    {
        // Drops the list, map and adapter references; any exception on the way is swallowed, so
        // super.onDestroy still runs.
        try
        {
            _btMap.clear();
            _btList.clear();
            _btMap       = null;
            _btList      = null;
            _btListAdapter = null;
        }
        catch(Exception e)
        {}
        super.onDestroy();
    }

}
