/*
 * Shows a list of rows fetched from the URL in the "params" extra and returns the tapped row.
 * onCreate parses the params and attaches an adapter over _rows. The first onResumeWithBinding
 * reads the user session from the service, fetches the rows on a background thread and swaps them
 * in on the UI thread. A tap sets the result and finishes the activity.
 */
package com.miletec.carcloudvms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.carcloudvms.R;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.JSONHelper;
import com.miletec.app.utils.lib.VMSReqHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Code set picker. The "params" extra gives the title, the list URL, and the row keys shown as the
 * name (bind_name) and returned as the code (bind_value); a tap returns them as "name" and
 * "value".
 */
public class SelectVehicleActivity extends AppCommonActivity {
    private final String TAG = getClass().getSimpleName();
    protected Activity _this = this;
    /**
     * Keys read from it: title, url, bind_name and bind_value.
     */
    private JSONObject _params;
    /**
     * Empty until the fetch completes, so the list starts blank; it is replaced only on the UI
     * thread, together with notifyDataSetChanged, so the ListView never sees the count change
     * without notice.
     */
    private JSONArray _rows = new JSONArray();
    private BaseAdapter _adapter;
    /**
     * Makes the fetch run on the first binding only, not on every resume.
     */
    boolean firstCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectvehicle);
        CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
        CZApplication.activateBackButton(_this, R.id.layout_back);

        _params = JSONHelper.silentCreateJSONObject(getIntent().getStringExtra("params"));
        ((TextView) findViewById(R.id.textview_title)).setText(_params.optString("title"));

        ListView lv = (ListView) findViewById(R.id.listview);
        lv.setAdapter(_adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return _rows.length();
            }

            @Override
            public Object getItem(int position) {
                return _rows.optJSONObject(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a row only when the ListView has no recycled view to reuse.
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(R.layout.row_select_item, parent, false);
                ((TextView) convertView.findViewById(R.id.name)).setText(_rows.optJSONObject(position).optString(_params.optString("bind_name")));
                return convertView;
            }
        });
        lv.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject row = _rows.optJSONObject(position);
            Intent intent = new Intent();
            // Both extras are strings; a missing key gives "" rather than null.
            intent.putExtra("name", row.optString(_params.optString("bind_name")));
            intent.putExtra("value", row.optString(_params.optString("bind_value")));
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
    }

    @Override
    public void onRemoteMessage(int what, int arg, Bundle data) {
    }

    @Override
    public void onResumeWithBinding(Messenger messenger) {
        if (firstCheck) return;
        firstCheck = true;
        try {
            // The session is read on the calling thread before the background work starts; it is
            // null when the user data has no usersession.
            final String sessionId = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "user", null).optString("usersession", null);
            // The list URL carries its query; the session goes in the body like the other /d/ calls.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on the AsyncTask thread pool, off the UI thread.
                        final JSONArray rows = VMSReqHelper.webInvokeJSONArray(_params.optString("url"), sessionId, new JSONObject());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null result keeps the previous rows; the adapter is notified
                                // in either case.
                                if (rows != null) _rows = rows;
                                _adapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        // A failed fetch leaves the list as it was, and firstCheck stays set, so
                        // later resumes do not retry.
                        e.printStackTrace();
                        AppHelper.showSafeAlertDialog(_this, "에러", "목록을 가져올 수 없습니다. " + e.toString());
                    }
                }
            });
        } catch (Exception e) {
            // Reached when reading the session fails; the fetch is not started, and later resumes
            // skip it as well.
            AppHelper.showSafeAlertDialog(_this, "Error", e.toString());
        }
    }
}
