/*
 * Runs the vehicle-type step of vehicle registration, where the user picks five dependent codes in
 * a fixed order: manufacturer, model, year, class and fuel. Each pick is a JSONObject row in
 * _itemList holding a display label under "value" and a code under "result". Rows are seeded from
 * a draft kept in shared preferences, and on the first resume they can be overwritten from the
 * server when the vehicle config already has a vpcode. Tapping a row opens SelectVehicleActivity
 * with a query built from the earlier rows, and the reply fills that row and clears every row
 * after it. The next button needs all five codes, asks the server for a vpcode in the background,
 * saves the draft and opens step 4; _servcfg and _sessionId must already be set by
 * onResumeWithBinding for this to work.
 */
package com.miletec.carcloudvms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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

/**
 * Extends AppCommonActivity, which calls onResumeWithBinding and provides the _remoteUIHelper that
 * supplies the server, vehicle and user data sets.
 */
public class RegVehicleBLEStep3Activity extends AppCommonActivity {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Lets anonymous listeners and runnables pass the activity where a Context or Activity is
     * needed.
     */
    protected Activity _this = this;

    /**
     * These indexes serve as list positions, as each row's "idx", as switch cases in the click
     * handler and as request codes. Their order matters because each row's query filters on the
     * codes of the rows before it, and onActivityResult clears every row after the one chosen.
     */
    private static final int MFCODE_IDX  = 0;
    private static final int MDCODE_IDX  = 1;
    private static final int MFYEAR_IDX  = 2;
    private static final int CLCODE_IDX  = 3;
    private static final int FUELCODE_IDX  = 4;



    private LayoutInflater _inflater;
    /**
     * Holds exactly five rows, added in index order in onCreate, so a list position always matches
     * its IDX constant.
     */
    private List<JSONObject> _itemList;
    private HashMap<String, JSONObject> _btMap;

    private BaseAdapter _itemListAdapter;

    /**
     * These three fields and _sessionId stay null until onResumeWithBinding fills them, and the
     * row click and next handlers read _servcfg.
     */
    private JSONObject _vehicleCfg;
    private JSONObject _servcfg;
    /**
     * Draft vehicle parameters stored under the key "vparams" in the "regtemp1" preferences. It is
     * read in onCreate, extended by the next button and written back before step 4 opens.
     */
    private JSONObject _tempVParams;
    private String     _sessionId;

    /**
     * Runs on a background thread through AsyncTask.execute. It fetches the code set for the
     * configured vpcode and copies each *_desc field into a row's value and each code into its
     * result. Any exception is only logged, so the rows keep the values seeded from the draft.
     */
    public Runnable _loadVehicleCodeSet = new Runnable() {
        @Override
        public void run() {
            String apiUri = _servcfg.optString("apiURI");
            // Passes null when the vehicle config has no vpcode, but the caller only starts this
            // runnable when that key exists.
            String vpCode = _vehicleCfg.optString("vpcode", null);

            try {
                JSONObject vcodeSet =
                        VMSReqHelper.findVCodeSet(apiUri, _sessionId, vpCode);

                JSONHelper.silentPut(_itemList.get(MFCODE_IDX), "value",  vcodeSet.optString("mfcode_desc"));
                JSONHelper.silentPut(_itemList.get(MFCODE_IDX), "result", vcodeSet.optString("mfcode"));

                JSONHelper.silentPut(_itemList.get(MDCODE_IDX), "value", vcodeSet.optString("mdcode_desc"));
                JSONHelper.silentPut(_itemList.get(MDCODE_IDX), "result", vcodeSet.optString("mdcode"));

                JSONHelper.silentPut(_itemList.get(MFYEAR_IDX), "value", vcodeSet.optString("mfyear_desc"));
                JSONHelper.silentPut(_itemList.get(MFYEAR_IDX), "result", vcodeSet.optString("mfyear"));

                JSONHelper.silentPut(_itemList.get(CLCODE_IDX), "value", vcodeSet.optString("clcode_desc"));
                JSONHelper.silentPut(_itemList.get(CLCODE_IDX), "result", vcodeSet.optString("clcode"));

                JSONHelper.silentPut(_itemList.get(FUELCODE_IDX), "value", vcodeSet.optString("fuelcode_desc"));
                JSONHelper.silentPut(_itemList.get(FUELCODE_IDX), "result", vcodeSet.optString("fuelcode"));

                // The adapter must be notified on the main thread, so the refresh is posted there
                // after the rows change off it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _itemListAdapter.notifyDataSetChanged();
                    }
                });

            } catch (Exception e) {
                Log.w(TAG, "skipable error for " + e.toString());
                e.printStackTrace();
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_regvehicle_blestep3);

        /*
        Debug Use Only
         */
        CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);

        CZApplication.activateBackButton(_this, R.id.layout_back);

        ((TextView)findViewById(R.id.textview_title)).setText("차종 선택");

        // With no saved draft the default "{}" gives an empty object, so on a first visit no row
        // gets a code from it.
        SharedPreferences sp = getSharedPreferences("regtemp1", Context.MODE_PRIVATE);
        _tempVParams =
                JSONHelper.silentCreateJSONObject(
                        sp.getString("vparams", "{}"));

        this._itemList = new ArrayList<JSONObject>();
        this._btMap    = new HashMap<String, JSONObject>();
        this._inflater = LayoutInflater.from(this);

        ListView lv = (ListView) findViewById(R.id.listview);
        // The adapter reads straight from _itemList, so changing a row and calling
        // notifyDataSetChanged is how every update reaches the screen.
        lv.setAdapter( _itemListAdapter = new BaseAdapter() {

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
            public View getView(int position, View itemView, ViewGroup parent) {
                Context ctx = parent.getContext();
                int viewType = getItemViewType(position);

                LayoutInflater inflater = _inflater;
                JSONObject item = _itemList.get(position);


                // A row layout is inflated only when there is no recycled view, and both paths
                // rebind the current row's data.
                if (itemView == null) {
                    itemView = inflater.inflate(R.layout.row_select_item, parent, false);
                    onBindViewData(itemView, position, item);
                } else {
                    onBindViewData(itemView, position, item);
                }

                return itemView;
            }
        });


        // Each row starts with its idx, a fixed name and a placeholder label, and has no result
        // yet. A JSONException here is swallowed.
        try {
            JSONObject item = null;

            item = new JSONObject();
            item.put("idx", MFCODE_IDX).put("name", "제조사").put("value", "선택해주세요");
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


        } catch (JSONException e) {
        }

        // Each row then takes the draft's label and code by key pair, for example mfcode_desc into
        // value and mfcode into result for row 0. A key missing from the draft is passed as null.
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

        // The tapped position becomes the request code, and the URL carries the results of all
        // earlier rows as filters. For example, tapping the year row at position 2 sends the
        // mfcode and mdcode results from rows 0 and 1. The bind_name and bind_value field names
        // differ per row.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
              @Override
              public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                  String apiUri = _servcfg.optString("apiURI");
                  Intent intent = new Intent(_this, SelectVehicleActivity.class);
                  JSONObject p = new JSONObject();

                  switch (position) {
                      case MFCODE_IDX:
                          try {
                              p.put("title", "차종").put("url", apiUri + "/d/query_vcodeset?test=1&type=mfcodes")
                                      .put("bind_name", "name").put("bind_value", "mfcode");
                          } catch (Exception e) {
                              e.printStackTrace();
                          }
                          break;
                      case MDCODE_IDX:
                          try {
                              // If an earlier row has no result, optString returns "" and the
                              // query parameter is sent empty.
                              p.put("title", "모델").put("url", apiUri + String.format("/d/query_vcodeset?test=1&type=mdcodes&mfcode=%s",
                                                                    _itemList.get(MFCODE_IDX).optString("result")))
                                      .put("bind_name", "name_kr").put("bind_value", "mdcode");
                          } catch (Exception e) {
                              e.printStackTrace();
                          }
                          break;
                      case MFYEAR_IDX:
                          try {
                              p.put("title", "연식").put("url", apiUri + String.format("/d/query_vcodeset?test=1&type=mfyears&mfcode=%s&mdcode=%s",
                                                                        _itemList.get(MFCODE_IDX).optString("result"),
                                                                        _itemList.get(MDCODE_IDX).optString("result")))
                                      .put("bind_name", "name_kr").put("bind_value", "mfyear");
                          } catch (Exception e) {
                              e.printStackTrace();
                          }
                          break;
                      case CLCODE_IDX:
                          try {
                              p.put("title", "클래스").put("url", apiUri + String.format("/d/query_vcodeset?test=1&type=clcodes&mfcode=%s&mdcode=%s&mfyear=%s",
                                                                        _itemList.get(MFCODE_IDX).optString("result"),
                                                                        _itemList.get(MDCODE_IDX).optString("result"),
                                                                        _itemList.get(MFYEAR_IDX).optString("result")))
                                      .put("bind_name", "name").put("bind_value", "clcode");
                          } catch (Exception e) {
                              e.printStackTrace();
                          }
                          break;
                      case FUELCODE_IDX:
                          try {
                              p.put("title", "유종").put("url", apiUri + String.format("/d/query_vcodeset?test=1&type=fuelcodes&mfcode=%s&mdcode=%s&mfyear=%s&clcode=%s",
                                                                        _itemList.get(MFCODE_IDX).optString("result"),
                                                                        _itemList.get(MDCODE_IDX).optString("result"),
                                                                        _itemList.get(MFYEAR_IDX).optString("result"),
                                                                        _itemList.get(CLCODE_IDX).optString("result")))
                                      .put("bind_name", "name_kr").put("bind_value", "fuelcode");
                          } catch (Exception e) {
                              e.printStackTrace();
                          }
                          break;

                  }

                  // The settings travel as a JSON string extra, and the pick comes back in
                  // onActivityResult with this position as its request code.
                  intent.putExtra("params", p.toString());
                  startActivityForResult(intent, position);

              }
        });

        findViewById(R.id.txt_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An item counts as filled only when optString with a null fallback finds a
                // "result", so any row without a code stops the step with an alert.
                boolean isFill = true;

                for (int i = 0; i < _itemList.size(); i++) {
                    JSONObject item = _itemList.get(i);
                    String v = item.optString("result", null);

                    if (v == null) {
                        isFill = false;
                        break;
                    }
                }

                if (!isFill) {
                    AppHelper.showSafeAlertDialog(_this, "알림", "차종 정보를 모두 입력하여 주세요.");
                    return;
                }

                // The codes and labels of all five rows are copied into the draft under the same
                // keys that onCreate reads back.
                try {
                    _tempVParams.put("mfcode",   _itemList.get(MFCODE_IDX).optString("result"));
                    _tempVParams.put("mdcode",   _itemList.get(MDCODE_IDX).optString("result"));
                    _tempVParams.put("mfyear",   _itemList.get(MFYEAR_IDX).optString("result"));
                    _tempVParams.put("clcode",   _itemList.get(CLCODE_IDX).optString("result"));
                    _tempVParams.put("fuelcode", _itemList.get(FUELCODE_IDX).optString("result"));

                    _tempVParams.put("mfcode_desc",   _itemList.get(MFCODE_IDX).optString("value"));
                    _tempVParams.put("mdcode_desc",   _itemList.get(MDCODE_IDX).optString("value"));
                    _tempVParams.put("mfyear_desc",   _itemList.get(MFYEAR_IDX).optString("value"));
                    _tempVParams.put("clcode_desc",   _itemList.get(CLCODE_IDX).optString("value"));
                    _tempVParams.put("fuelcode_desc", _itemList.get(FUELCODE_IDX).optString("value"));

                    // Joins the manufacturer label, the class label and the year code with spaces;
                    // labels "A" and "B" with year code "Y" give "A B Y".
                    _tempVParams.put("vpname",
                                     String.format("%s %s %s",
                                                   _itemList.get(MFCODE_IDX).optString("value"),
                                                   _itemList.get(CLCODE_IDX).optString("value"),
                                                   _itemList.get(MFYEAR_IDX).optString("result")));

                } catch (JSONException e) {
                }

                // The vpcode lookup is a network call, so it runs off the main thread. The draft
                // is saved and step 4 opened only after it succeeds. An IOException and a
                // VMSQueryException each show their own alert, and in both cases the draft is not
                // saved.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        String apiUri = _servcfg.optString("apiURI");

                        try {
                            String vpcode =
                                    VMSReqHelper.findVPCode(apiUri, _sessionId, _tempVParams);

                            JSONHelper.silentPut(_tempVParams, "vpcode", vpcode);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferences sp = getSharedPreferences("regtemp1", Context.MODE_PRIVATE);
                                    // commit writes synchronously, so the draft holding the new
                                    // vpcode is stored before step 4 starts.
                                    sp.edit().putString("vparams", _tempVParams.toString()).commit();

                                    Intent intent = new Intent(_this, RegVehicleBLEStep4Activity.class);
                                    startActivity(intent);
                                }
                            });

                        } catch (IOException e) {
                            e.printStackTrace();
                            AppHelper.showSafeAlertDialog(_this,
                                                          "에러",
                                                          "데이터 통신이 꺼져 있거나 또는 서버 문제로 선택하신 차량에 대한 차량코드를 얻을수 없습니다. 예제회사 본사로 문의 바랍니다.(02-0000-0000)");
                        } catch (VMSReqHelper.VMSQueryException e) {
                            e.printStackTrace();
                            AppHelper.showSafeAlertDialog(_this,
                                                          "에러",
                                                          "선택하신 차량에 대한 차량코드를 얻을수 없습니다. 예제회사 본사로 문의 바랍니다.(02-0000-0000)");
                        }
                    }
                });
            }
        });
    }


    /**
     * Reads "view_layout", which no row sets, so optInt returns 0 and every row goes through the
     * single shared case. The name is tinted and the label is shown, or "" when a row has no
     * value.
     */
    protected void onBindViewData(View itemView, int position, JSONObject model) {
        int view_layout =model.optInt("view_layout");

        switch (view_layout) {
            case 0:
            default: {
                ((TextView)itemView.findViewById(R.id.name)).setText(model.optString("name", ""));
                ((TextView)itemView.findViewById(R.id.name)).setTextColor(getColor(R.color.colorMain));
                ((TextView)itemView.findViewById(R.id.value)).setText(model.optString("value", ""));
            }

            break;
        }
    }

    /**
     * The request code is the row index set by the click handler. A null data intent leaves the
     * rows unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode > _itemList.size())
            return;

        if (data != null) {
            JSONObject item = _itemList.get(requestCode);

            // Both keys are removed before the new label and code are put.
            _itemList.get(requestCode).remove("value");
            _itemList.get(requestCode).remove("result");

            JSONHelper.silentPut(item, "value", data.getStringExtra("name"));
            JSONHelper.silentPut(item, "result", data.getStringExtra("value"));

            // later selections depend on this one, so they are cleared
            for (int i = requestCode + 1; i < _itemList.size(); i++) {
                _itemList.get(i).remove("value");
                _itemList.get(i).remove("result");
            }

            _itemListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Set on the first resume so the server code-set load runs once. Later resumes, such as
     * returning from the picker, do not overwrite the user's picks.
     */
    boolean firstCheck = false;

    @Override
    public void onResumeWithBinding(Messenger client) {
        try {
            // All three data sets are reread on every resume, and the session id comes from the
            // user set's "usersession".
            _servcfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servcfg", null);
            _vehicleCfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "vehicle", null);
            JSONObject user = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "user", null);
            _sessionId = user.optString("usersession", null);

            if (!firstCheck) {
                firstCheck = true;

                // The code-set load starts only when the vehicle config already holds a vpcode.
                if (_vehicleCfg.has("vpcode"))
                    AsyncTask.execute(_loadVehicleCodeSet);
            }
        } catch (Exception e) {
            // Any failure while reading the data sets is shown to the user as the exception text.
            AppHelper.showSafeAlertDialog(_this, "Error", e.toString());
        }
    }

    /**
     * This screen ignores messages from the remote side.
     */
    @Override
    public void onRemoteMessage(int what, int arg, Bundle data) {
    }
}
