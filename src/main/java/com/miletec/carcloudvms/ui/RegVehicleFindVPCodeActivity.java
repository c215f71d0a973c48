/*
 * Lets the user choose a vehicle's manufacturer, model, model year, class and fuel type from a
 * five-row list, asks the server for the matching vehicle code, and then opens the activity named
 * by the caller. Each row is a JSON object in _itemList: "value" holds the label shown and
 * "result" holds the chosen code. Rows are first filled from the "vparams" JSON saved in the
 * "regtemp1" preferences, then from picker results in onActivityResult, or from the server when
 * the bound service's vehicle config already has a "vpcode". The next button needs all five codes;
 * it saves them together with the looked-up code and starts the next screen.
 */
package com.miletec.carcloudvms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.JSONHelper;
import com.miletec.app.utils.lib.VMSReqHelper;
import com.miletec.carcloudvms.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegVehicleFindVPCodeActivity extends AppCommonActivity {
    private final String TAG = getClass().getSimpleName();
	protected Activity _this = this;
	private LayoutInflater _inflater;
	/**
	 * Fully qualified class name from the "next_activity" extra; it is resolved with Class.forName
	 * only after the code lookup succeeds.
	 */
	private String _nextActivityName;
	/**
	 * Rows are stored in the order of the *_IDX constants, so list index, ListView position and
	 * request code all refer to the same row.
	 */
	private List<JSONObject> _itemList;
	private HashMap<String, JSONObject> _btMap;
	private BaseAdapter _itemListAdapter;
	Handler _ownerHandler;
	/**
	 * These configs and _sessionId are filled in onResumeWithBinding; the row click handler and
	 * the next button read "apiURI" from _servcfg, so they rely on binding having finished first.
	 */
	private JSONObject _servcfg;
	private JSONObject _vehicleCfg;
	private JSONObject _currentDeviceProfile;
	private String _sessionId;
	/**
	 * Working copy of the saved vparams; it is written back to preferences only after the code
	 * lookup returns.
	 */
	private JSONObject _tempVParams;

	public RegVehicleFindVPCodeActivity() {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regvehicle_obdstep3);
		CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
		CZApplication.activateBackButton(_this, R.id.layout_back);
		((TextView)findViewById(R.id.textview_title)).setText("차종 선택");

		Intent intent = getIntent();
		_nextActivityName = intent.getStringExtra("next_activity");
		// With no next activity there is nowhere to go, so the dialog callback closes this screen.
		if(_nextActivityName == null){
			AppHelper.showSafeAlertDialog(_this, "Warning", "Next Activity Not Defined", new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}

		SharedPreferences sp = getSharedPreferences("regtemp1", Context.MODE_PRIVATE);
		// The "{}" default gives an empty object on a first visit, so every saved key below is
		// absent.
		_tempVParams = JSONHelper.silentCreateJSONObject(sp.getString("vparams", "{}"));

		_itemList = new ArrayList<>();
		_btMap = new HashMap<>();
		_inflater = LayoutInflater.from(this);
		ListView lv = (ListView)findViewById(R.id.listview);
		// The adapter always uses row_select_item and rebinds both new and recycled views through
		// onBindViewData.
		lv.setAdapter(_itemListAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return _itemList.size();
			}

			@Override
			public Object getItem(int position) {
				return _itemList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Context context = parent.getContext();
				int itemViewType = getItemViewType(position);
				LayoutInflater inflater = _inflater;
				JSONObject item = _itemList.get(position);
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.row_select_item, parent, false);
					onBindViewData(convertView, position, item);
				} else {
					onBindViewData(convertView, position, item);
				}
				return convertView;
			}
		});

		try{
			// Rows are added as manufacturer, model, year, class, fuel, which matches index values
			// 0 to 4; each starts with a placeholder prompt and no "result".
			JSONObject item = new JSONObject();
			item.put("idx", MFCODE_IDX).put("name", "자동차 제조사").put("value", "선택해주세요");
			_itemList.add(item);

			item = new JSONObject();
			item.put("idx", MDCODE_IDX).put("name", "모델").put("value", "선택해주세요");
			_itemList.add(item);

			item = new JSONObject();
			item.put("idx", MFYEAR_IDX).put("name", "연식").put("value", "선택해주세요");
			_itemList.add(item);

			item = new JSONObject();
			item.put("idx", CLCODE_IDX).put("name", "클래스").put("value", "선택해주세요");
			_itemList.add(item);

			item = new JSONObject();
			item.put("idx", FUELCODE_IDX).put("name", "유종").put("value", "선택해주세요");
			_itemList.add(item);
		}catch (JSONException je){}

		// Restores label/code pairs saved by an earlier pass through the next button, so returning
		// to this screen keeps earlier choices.
		JSONHelper.silentPut(_itemList.get(MFCODE_IDX), "value", _tempVParams.optString("mfcode_desc", null));
		JSONHelper.silentPut(_itemList.get(MFCODE_IDX), "result", _tempVParams.optString("mfcode", null));
		JSONHelper.silentPut(_itemList.get(MDCODE_IDX), "value", _tempVParams.optString("mdcode_desc", null));
		JSONHelper.silentPut(_itemList.get(MDCODE_IDX), "result", _tempVParams.optString("mdcode", null));
		JSONHelper.silentPut(_itemList.get(MFYEAR_IDX), "value", _tempVParams.optString("mfyear_desc", null));
		JSONHelper.silentPut(_itemList.get(MFYEAR_IDX), "result", _tempVParams.optString("mfyear", null));
		JSONHelper.silentPut(_itemList.get(CLCODE_IDX), "value", _tempVParams.optString("clcode_desc", null));
		JSONHelper.silentPut(_itemList.get(CLCODE_IDX), "result", _tempVParams.optString("clcode", null));
		JSONHelper.silentPut(_itemList.get(FUELCODE_IDX), "value", _tempVParams.optString("fuelcode_desc", null));
		JSONHelper.silentPut(_itemList.get(FUELCODE_IDX), "result", _tempVParams.optString("fuelcode", null));

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
				// Each query is narrowed by the codes already chosen in earlier rows. For example,
				// tapping the fuel row (4) sends mfcode, mdcode, mfyear and clcode. bind_name and
				// bind_value tell the picker which fields to show and which to return.
				String apiURI = _servcfg.optString("apiURI");
				Intent intent = new Intent(_this, SelectVehicleActivity.class);
				JSONObject param = new JSONObject();
				try {
					switch (position){
						case MFCODE_IDX:
							param.put("title", "차종").put("url", apiURI+"/d/query_vcodeset?test=1&type=mfcodes")
									.put("bind_name", "name").put("bind_value", "mfcode");
							break;
						case MDCODE_IDX:
							param.put("title", "모델").put("url", apiURI+String.format("/d/query_vcodeset?test=1&type=mdcodes&mfcode=%s",
									_itemList.get(MFCODE_IDX).optString("result"))).put("bind_name", "name_kr").put("bind_value", "mdcode");
							break;
						case MFYEAR_IDX:
							param.put("title", "연식").put("url", apiURI+String.format("/d/query_vcodeset?test=1&type=mfyears&mfcode=%s&mdcode=%s",
									_itemList.get(MFCODE_IDX).optString("result"), _itemList.get(MDCODE_IDX).optString("result"))).put("bind_name", "name_kr").put("bind_value", "mfyear");
							break;
						case CLCODE_IDX:
							param.put("title", "클래스").put("url", apiURI+String.format("/d/query_vcodeset?test=1&type=clcodes&mfcode=%s&mdcode=%s&mfyear=%s",
									_itemList.get(MFCODE_IDX).optString("result"), _itemList.get(MDCODE_IDX).optString("result"), _itemList.get(MFYEAR_IDX).optString("result")))
									.put("bind_name", "name").put("bind_value", "clcode");
							break;
						case FUELCODE_IDX:
							param.put("title", "유종").put("url", apiURI+String.format("/d/query_vcodeset?test=1&type=fuelcodes&mfcode=%s&mdcode=%s&mfyear=%s&clcode=%s",
									_itemList.get(MFCODE_IDX).optString("result"), _itemList.get(MDCODE_IDX).optString("result"), _itemList.get(MFYEAR_IDX).optString("result"), _itemList.get(CLCODE_IDX).optString("result")))
									.put("bind_name", "name_kr").put("bind_value", "fuelcode");
							break;
					}
				}catch (Exception je){je.printStackTrace();}
				intent.putExtra("params", param.toString());
				// The row position is the request code, which onActivityResult uses to decide
				// which row to update.
				startActivityForResult(intent, position);
			}
		});

		findViewById(R.id.txt_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The next step is blocked unless every row has a "result" key; the null fallback
				// makes a missing key stop the loop.
				boolean bCodeAllSet = true;
				for(int i = 0; i < _itemList.size(); i++){
					String rc = _itemList.get(i).optString("result", null);
					if(rc == null) {
						bCodeAllSet = false;
						break;
					}
				}

				if(!bCodeAllSet){
					AppHelper.showSafeAlertDialog(_this, "알림", "차종 정보를 모두 입력하여 주세요.");
					return;
				}

				try {
					// Copies the codes and their labels into the params sent to the server. vpname
					// joins the manufacturer label, class label and year code, so "X", "Y" and "Z"
					// give "X Y Z".
					_tempVParams.put("mfcode", _itemList.get(MFCODE_IDX).optString("result"));
					_tempVParams.put("mdcode", _itemList.get(MDCODE_IDX).optString("result"));
					_tempVParams.put("mfyear", _itemList.get(MFYEAR_IDX).optString("result"));
					_tempVParams.put("clcode", _itemList.get(CLCODE_IDX).optString("result"));
					_tempVParams.put("fuelcode", _itemList.get(FUELCODE_IDX).optString("result"));
					_tempVParams.put("mfcode_desc", _itemList.get(MFCODE_IDX).optString("value"));
					_tempVParams.put("mdcode_desc", _itemList.get(MDCODE_IDX).optString("value"));
					_tempVParams.put("mfyear_desc", _itemList.get(MFYEAR_IDX).optString("value"));
					_tempVParams.put("clcode_desc", _itemList.get(CLCODE_IDX).optString("value"));
					_tempVParams.put("fuelcode_desc", _itemList.get(FUELCODE_IDX).optString("value"));
					_tempVParams.put("vpname", String.format("%s %s %s",
							_itemList.get(MFCODE_IDX).optString("value"), _itemList.get(CLCODE_IDX).optString("value"), _itemList.get(MFYEAR_IDX).optString("result")));
				}catch (JSONException je){}

				// The network lookup runs off the UI thread; saving to preferences and starting
				// the next activity are posted back with runOnUiThread.
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						String apiURI = _servcfg.optString("apiURI");
						try {
							String vpCode = VMSReqHelper.findVPCode(apiURI, _sessionId, _tempVParams);
							// The returned code is stored under "vpcode" so it is saved with the
							// other params.
							JSONHelper.silentPut(_tempVParams, "vpcode", vpCode);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									SharedPreferences sp = getSharedPreferences("regtemp1", Context.MODE_PRIVATE);
									// commit writes synchronously, so the saved params are on disk
									// before the next activity starts.
									sp.edit().putString("vparams", _tempVParams.toString()).commit();
									try {
										// The next activity is created from the class-name string;
										// if the class cannot be found, the alert shows the
										// exception message and the user stays on this screen.
										Class c = Class.forName(_nextActivityName);
										Intent intent = new Intent(_this, c);
										startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
										AppHelper.showSafeAlertDialog(_this, "알림", "진행불가 " + e.getMessage());
									}
								}
							});
						} catch (IOException ioe){
							ioe.printStackTrace();
							AppHelper.showSafeAlertDialog(_this, "에러", "데이터 통신이 꺼져 있거나 또는 서버 문제로 선택하신 차량에 대한 차량코드를 얻을수 없습니다. 가나다 본사로 문의 바랍니다.(02-0000-0000)");
						} catch (VMSReqHelper.VMSQueryException qe){
							qe.printStackTrace();
							AppHelper.showSafeAlertDialog(_this, "에러", "선택하신 차량에 대한 차량코드를 얻을수 없습니다. 가나다 본사로 문의 바랍니다.(02-0000-0000)");
						}
					}
				});
			}
		});
	}

	/**
	 * Shows the row name in the text color and the selected label in the main color; a missing key
	 * shows as empty text.
	 */
	protected void onBindViewData(View view, int position, JSONObject item) {
		int viewlayout = item.optInt("view_layout");
		((TextView)view.findViewById(R.id.name)).setText(item.optString("name", ""));
		((TextView)view.findViewById(R.id.name)).setTextColor(getResources().getColor(R.color.colorText));
		((TextView)view.findViewById(R.id.value)).setText(item.optString("value", ""));
		((TextView)view.findViewById(R.id.value)).setTextColor(getResources().getColor(R.color.colorMain));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is the index of the row that opened the picker.
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode > _itemList.size()) return;
		// data is null when the picker closes without a choice, and the row is left unchanged in
		// that case.
		if(data != null){
			JSONObject item = _itemList.get(requestCode);
			// The old pair is removed before the picker's "name" and "value" extras are stored as
			// the new label and code.
			_itemList.get(requestCode).remove("value");
			_itemList.get(requestCode).remove("result");
			JSONHelper.silentPut(item, "value", data.getStringExtra("name"));
			JSONHelper.silentPut(item, "result", data.getStringExtra("value"));
			// later selections depend on this one, so clear them
			for(int i = requestCode+1; i < _itemList.size(); i++){
				_itemList.get(i).remove("value");
				_itemList.get(i).remove("result");
			}
			// Redraws the list so both the new choice and the cleared later rows are shown.
			_itemListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRemoteMessage(int msgId, int errCode, Bundle data) {
	}

	@Override
	public void onResumeWithBinding(Messenger emitter) {
		// All four data sets are read again from the bound service on each resume, so the session
		// and API address stay current.
		try {
			_servcfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servcfg", null);
			_vehicleCfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "vehicle", null);
			_currentDeviceProfile = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "dev.dp0", null);
			JSONObject sessionCfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "user", null);
			_sessionId = sessionCfg.optString("usersession", null);

			// firstCheck limits the server prefill to the first resume, so later resumes do not
			// overwrite choices made since then.
			if(!firstCheck) {
				firstCheck = true;
				if (_vehicleCfg.has("vpcode")) {
					// The reverse lookup runs only when the stored vehicle config already has a
					// code.
					AsyncTask.execute(_loadVehicleCodeSet);
				}
			}
		}catch (Exception e){
			AppHelper.showSafeAlertDialog(_this, "Error", e.toString());
		}
	}

	/**
	 * MFYEAR_IDX is 2, which puts year between model and class in both the list and the query
	 * chain.
	 */
	private static final int MFCODE_IDX = 0;
	private static final int MDCODE_IDX = 1;
	private static final int CLCODE_IDX = 3;
	private static final int FUELCODE_IDX = 4;
	private static final int MFYEAR_IDX = 2;
	/**
	 * Reverse lookup: sends the stored vpcode and fills all five rows with the server's label/code
	 * pairs, replacing any values restored from preferences. The rows are changed on the
	 * background thread and the list is refreshed on the UI thread. A failure is only logged, and
	 * the rows keep their current values.
	 */
	public Runnable _loadVehicleCodeSet = new Runnable() {
		@Override
		public void run() {
			String apiURI = _servcfg.optString("apiURI");
			String vpCode = _vehicleCfg.optString("vpcode", null);
			try {
				JSONObject queryResult = VMSReqHelper.findVCodeSet(apiURI, _sessionId, vpCode);
				JSONHelper.silentPut(_itemList.get(MFCODE_IDX), "value", queryResult.optString("mfcode_desc"));
				JSONHelper.silentPut(_itemList.get(MFCODE_IDX), "result", queryResult.optString("mfcode"));
				JSONHelper.silentPut(_itemList.get(MDCODE_IDX), "value", queryResult.optString("mdcode_desc"));
				JSONHelper.silentPut(_itemList.get(MDCODE_IDX), "result", queryResult.optString("mdcode"));
				JSONHelper.silentPut(_itemList.get(MFYEAR_IDX), "value", queryResult.optString("mfyear_desc"));
				JSONHelper.silentPut(_itemList.get(MFYEAR_IDX), "result", queryResult.optString("mfyear"));
				JSONHelper.silentPut(_itemList.get(CLCODE_IDX), "value", queryResult.optString("clcode_desc"));
				JSONHelper.silentPut(_itemList.get(CLCODE_IDX), "result", queryResult.optString("clcode"));
				JSONHelper.silentPut(_itemList.get(FUELCODE_IDX), "value", queryResult.optString("fuelcode_desc"));
				JSONHelper.silentPut(_itemList.get(FUELCODE_IDX), "result", queryResult.optString("fuelcode"));

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_itemListAdapter.notifyDataSetChanged();
					}
				});
			}catch (Exception je){
				Log.w(TAG, "skipable error for "+je.toString());
				je.printStackTrace();
			}
		}
	};

	boolean firstCheck = false;
	/**
	 * Shows the connected device's "dname" in the connection banner and makes the banner visible;
	 * with no device profile, the banner is shown with its existing text.
	 */
	Runnable _showDeviceInfoTask = new Runnable() {
		@Override
		public void run() {
			TextView txt_connectinfo = (TextView)findViewById(R.id.txt_connectinfo);
			if(_currentDeviceProfile != null){
				String dpid = _currentDeviceProfile.optString("ver");
				String name = _currentDeviceProfile.optString("dname");
				txt_connectinfo.setText(String.format("%s에 연결되었습니다.", name));
			}
			findViewById(R.id.layout_connectinfo).setVisibility(View.VISIBLE);
		}
	};

}
