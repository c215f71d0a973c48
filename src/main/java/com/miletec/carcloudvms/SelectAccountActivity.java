/*
 * Lets the user pick one account from the "accounts" array in the "params" JSON extra. Each
 * account becomes a row record with its name, a "vmsid: ..." description and its accountsid, all
 * shown with the row_roundbox_name layout. Tapping a row returns RESULT_OK with that row's
 * "accountsid" extra and closes the screen.
 */
package com.miletec.carcloudvms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectAccountActivity extends AppCompatActivity {
    protected String TAG = getClass().getSimpleName();
    protected Activity _this = this;

    private List<JSONObject> _listData;
    private LayoutInflater _inflater;

    /**
     * When false, the description view is removed from selectaccount_row_bigtitle rows instead of
     * being filled.
     */
    protected boolean trace = false;
    JSONObject _params = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectaccount);

        CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
        CZApplication.activateBackButton(this, R.id.layout_back);
        ((TextView)findViewById(R.id.textview_title)).setText("소속선택");

        Intent intent = getIntent();
        String paramstr = intent.getStringExtra("params");
        try {
            // Unparseable params show an error dialog and end onCreate early, leaving the list
            // without data or adapter.
            _params = new JSONObject(paramstr);
        } catch (Exception e) {
            AppHelper.showSafeAlertDialog(this, "error", "bad params");
            return;
        }
        if(_params == null){
            _params = new JSONObject();
        }

        JSONArray accounts = _params.optJSONArray("accounts");

        _listData = new ArrayList<JSONObject>();

        try {
            // A missing "accounts" array, or an entry that is not an object, throws here. The
            // catch keeps the rows added so far, so missing accounts give an empty list.
            for(int i = 0 ; i < accounts.length();i++){
                JSONObject item = accounts.optJSONObject(i);
                // E.g. vmsid "V12" gives the description "vmsid: V12"; "view_layout" picks the row
                // layout for inflation and binding.
                _listData.add(new JSONObject()
                        .put("name", item.optString("name"))
                        .put("desc", String.format("vmsid: %s", item.optString("vmsid")))
                        .put("accountsid", item.optString("accountsid"))
                        .put("view_layout", R.layout.row_roundbox_name)
                );
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        _inflater = LayoutInflater.from(this);
        ListView listview = (ListView)findViewById(R.id.listview);
        // Returns the tapped row's accountsid to the caller, e.g. "a7" as extra "accountsid", then
        // finishes.
        listview.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject record = _listData.get(position);
            Intent _intent = new Intent();
            _intent.putExtra("accountsid", record.optString("accountsid"));
            setResult(Activity.RESULT_OK, _intent);
            finish();
        });

        listview.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return _listData.size();
            }
            @Override
            public Object getItem(int position) {
                return _listData.get(position);
            }
            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                parent.getContext();

                getItemViewType(position);

                JSONObject record = _listData.get(position);
                // Views are inflated once and bound on every call, so a recycled view shows
                // its new row's name.
                if (convertView == null) {
                    convertView = _inflater.inflate(record.optInt("view_layout"), parent, false);
                }
                onBindViewData(convertView, position, record);
                return convertView;
            }
        });
    }

    protected void onBindViewData(View vi, int viewIndex, JSONObject record){
        switch(record.optInt("view_layout")) {
            // Rows built in onCreate all use this layout, so only the name is shown.
            case R.layout.row_roundbox_name: {
                ((TextView) vi.findViewById(R.id.name)).setText(record.optString("name"));
            }break;
            case R.layout.row_name_value: {
                ((TextView) vi.findViewById(R.id.name)).setText(record.optString("name"));
                ((TextView) vi.findViewById(R.id.value)).setText(record.optString("accountsid"));
            }break;
            case R.layout.selectaccount_row_bigtitle:{
                ((TextView) vi.findViewById(R.id.name)).setText(record.optString("name"));
                // Without trace the description view is detached from its parent, so the row shows
                // the name alone.
                if(trace){
                    ((TextView) vi.findViewById(R.id.desc)).setText(record.optString("desc"));
                }else{
                    TextView tv_desc = (TextView) vi.findViewById(R.id.desc);
                    ((ViewGroup)tv_desc.getParent()).removeView(tv_desc);
                }
            }break;
        }
    }
}
