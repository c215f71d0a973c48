/*
 * Shows a one-row list with a vehicle name and VIN once the service binding is ready. It reads the
 * vehicle uid from the "servcfg" data set and checks that a vehiclestatus row exists for it. Only
 * then does it fill the adapter on the UI thread. The adapter creates row views in loadView, which
 * tags each view with a holder carrying the row's "id". getView reuses a recycled view only when
 * that id matches, and onBindViewData then fills the name and value fields according to the card
 * id.
 */
package com.miletec.carcloudvms.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.carcloudvms.R;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.SQLHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OBDVinActivity extends AppCommonActivity {
	/**
	 * Card id that loadView and onBindViewData switch on.
	 */
	private static final String CARD_NORMAL = "normal";
	protected String TAG = getClass().getSimpleName();
	protected Activity _this = this;
	private ListViewAdapter _list_adapter = null;
	private ListView listview;

	//////////////////////////////////////////////////////////////////////////////////
	// LIFECYCLE
	//////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_obddata2);

		CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
		CZApplication.activateBackButton(this, R.id.layout_back);

		((TextView)findViewById(R.id.textview_title)).setText("OBD진단");

		_list_adapter = new ListViewAdapter();
		listview = (ListView)findViewById(R.id.listview);
		listview.setAdapter(_list_adapter);
	}

	@Override
	public void onResumeWithBinding(Messenger messenger) {
		try {
			JSONObject config = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servcfg", null);

			// optInt returns 0 when "@vehicleuid" is missing, so the query then runs with the uid
			// "0".
			int vehicle_uid = config.optInt("@vehicleuid");
			// The query only acts as a gate: when it returns null, no row is added and the list
			// keeps whatever it showed before.
			if (SQLHelper.runSQLQuerySingle(_remoteUIHelper, "select jsondata,datetime(drivingdate,'localtime') as drivingdate from vehiclestatus where vehicleuid=?", new String[]{Integer.toString(vehicle_uid)}) == null) {
				return;
			}

			runOnUiThread(() -> {
				try {
					// Clearing first stops repeated resumes from adding the row more than once.
					_list_adapter._listData.clear();

					_list_adapter.addItem(new JSONObject().put("id", CARD_NORMAL).put("view_layout", R.layout.row_name_value).put("name", "소렌토 2019 2.0").put("value", "VIN: 2A1122JHAAQQJHA"));

					_list_adapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			});
		} catch (Exception e) {
			// A failure while reading the config or running the query is shown as an alert with
			// the exception text.
			AppHelper.showSafeAlertDialog(_this, "Error", e.toString());
		}
	}

	@Override
	public void onRemoteMessage(int respType, int result, Bundle bundle) {

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Fills the name and value fields for "normal" cards; any other id leaves the row's views as
	 * they were.
	 */
	protected void onBindViewData(View container, int position, JSONObject data)  {
		switch(data.optString("id")) {
			case CARD_NORMAL:
				((TextView)container.findViewById(R.id.name)).setText(data.optString("name"));
				((TextView)container.findViewById(R.id.value)).setText(data.optString("value"));
				break;
		}
	}

	private class ListViewAdapter extends BaseAdapter {
		private List<JSONObject> _listData = new ArrayList<>();

		public ListViewAdapter() {
		}

		@Override
		public int getCount() {
			return _listData.size();
		}

		@Override
		public Object getItem(int position) {
			return _listData.get(position);
		}

		public void addItem(JSONObject data) {
			_listData.add(data);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Every id, including unknown ones through the default branch, inflates row_name_value
		 * with no parent. The view is tagged with a holder recording the row id, so getView can
		 * later tell whether a recycled view fits the row.
		 */
		private View loadView(JSONObject data) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder holder0;

			View retval;

			holder0 = new ViewHolder();

			switch(data.optString("id")) {
				case CARD_NORMAL:
					retval = inflater.inflate(R.layout.row_name_value, null);
					break;
				default:
					retval = inflater.inflate(R.layout.row_name_value, null);
			}

			holder0.mView = retval;
			holder0.id = data.optString("id");
			retval.setTag(holder0);

			return retval;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Context context = parent.getContext();
			JSONObject itemval = (JSONObject)getItem(position);

			View retval;
			if(convertView == null) {
				retval = loadView(itemval);
			}
			else {
				ViewHolder holder0 = (ViewHolder)convertView.getTag();

				// A recycled view is reused only when its holder id equals the row's "id"; for
				// example, a "normal" view shown for a "normal" row is rebound rather than
				// inflated again.
				if(!holder0.id.equals(itemval.optString("id"))) {
					retval = loadView(itemval);
				}
				else {
					// holder0.mView is the same view the holder is tagged on, because loadView
					// stores the view in its own tag.
					retval = holder0.mView;
				}
			}

			onBindViewData(retval, position, itemval);

			return retval;
		}

		private class ViewHolder {
			public String id;
			public View mView;
		}

	}
}
