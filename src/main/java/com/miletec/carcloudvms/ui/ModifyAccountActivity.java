/*
 * Shows the signed-in user's account fields in a list and lets the user change the name, phone
 * number or password, or end the service, each through a modal dialog. A list click stores the
 * row's menu id in _menuid and opens that row's dialog. A confirmed dialog writes the new value
 * into a field and runs _task_update on an AsyncTask worker, which posts to the server's
 * updatedriverinfo endpoint, writes the returned user object back through the remote helper and
 * rebuilds the list. The user record, API base URL and session id are read in onResumeWithBinding,
 * so server calls depend on that having run first. Ending the service posts to a separate endpoint
 * and, on a zero result, logs out and restarts at the startup activity.
 */
package com.miletec.carcloudvms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.carcloudvms.R;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.lib.EventBusProvider;
import com.miletec.app.utils.lib.VMSReqHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyAccountActivity extends AppCommonActivity {
	/**
	 * Menu ids stored under "menuid" in the list rows. The ID row has no "menuid", so optInt
	 * returns 0 for it, which matches none of these, and clicking that row does nothing.
	 */
	private static final int MENUITEM_CHANGE_NAME = 1;
	private static final int MENUITEM_CHANGE_PHONE = 2;
	private static final int MENUITEM_CHANGE_PASSWORD = 3;
	private static final int MENUITEM_TERMINATE = 4;

	protected String TAG = getClass().getSimpleName();
	protected Activity _this = this;

	private ListViewAdapter _list_adapter = null;
	ListView listview = null;
	/**
	 * Last user record read from the remote "user" data set; the name and phone are restored from
	 * it when an update request fails.
	 */
	JSONObject _userInfo;
	String _vmsApiUrl;
	String _sessionId;
	String _userID;
	/**
	 * _userName and _phoneNumber hold the values shown in the list. A confirmed dialog overwrites
	 * one of them before the request is sent, so it holds the unsaved value until the request
	 * finishes or the failure path restores it.
	 */
	String _userName;
	String _phoneNumber;
	/**
	 * Both passwords are kept between the first password dialog and the confirmation dialog, which
	 * compares its input with _newPassword before anything is sent.
	 */
	String _oldPassword;
	String _newPassword;
	/**
	 * Set by every list click before its dialog opens, and read later by _task_update on the
	 * worker thread to choose which fields to send.
	 */
	int _menuid = 0;

	/**
	 * Runs on an AsyncTask worker thread. The branch it takes is picked by _menuid, which the last
	 * list click sets, so that click must set it before any dialog confirms. A network or query
	 * failure is shown to the user, and the name and phone go back to the saved user's.
	 */
	public Runnable _task_update = new Runnable() {
		public void run() {
			JSONObject res;
			try {
				res = null;
				if(_menuid == MENUITEM_CHANGE_NAME) {
					// All three branches post to the same endpoint and differ only in the body
					// keys: "newname", "newphone", or "newpasswd" together with "oldpasswd".
					res = VMSReqHelper.webInvokeJSON(_vmsApiUrl + "/d/updatedriverinfo", _sessionId,
							new JSONObject().put("newname", _userName));
				}
				else if(_menuid == MENUITEM_CHANGE_PHONE) {
					res = VMSReqHelper.webInvokeJSON(_vmsApiUrl + "/d/updatedriverinfo", _sessionId,
							new JSONObject().put("newphone", _phoneNumber));
				}
				else if(_menuid == MENUITEM_CHANGE_PASSWORD) {
					res = VMSReqHelper.webInvokeJSON(_vmsApiUrl + "/d/updatedriverinfo", _sessionId,
							new JSONObject().put("newpasswd", _newPassword).put("oldpasswd", _oldPassword));
				}

				// The reply's "user" object is stored and the list rebuilt; see updateUserData.
				updateUserData(res);
			} catch (IOException | VMSReqHelper.VMSQueryException e) {
				e.printStackTrace();
				// Roll the pending name and phone back to the stored record, so a later list
				// rebuild does not show a value the server did not accept.
				_userName = _userInfo.optString("username");
				_phoneNumber = _userInfo.optString("phone_num");
				AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), String.format("%s", e.getMessage()));
			} catch (JSONException e) {
				// Logged only: the user sees no notice and the name and phone are not rolled back
				// on this path.
				e.printStackTrace();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, including those in initView.
		setContentView(R.layout.activity_modify_account);

		CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
		CZApplication.activateBackButton(this, R.id.layout_back);

		((TextView)findViewById(R.id.textview_title)).setText(getString(R.string.menuname_modify_account));

		initView();
	}

	private void initView() {
		_list_adapter = new ListViewAdapter();
		listview = (ListView)findViewById(R.id.listview);
		listview.setAdapter(_list_adapter);
		// The empty view stays visible until onResumeWithBinding has loaded the user and
		// reloadUserData has added the rows.
		listview.setEmptyView(findViewById(R.id.empty));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject listitem = (JSONObject)_list_adapter.getItem(position);

				// _menuid is set here, before the dialog opens, because the dialog's confirm path
				// starts _task_update later and the task reads _menuid only when it runs.
				_menuid = listitem.optInt("menuid");
				switch (_menuid) {
					case MENUITEM_CHANGE_NAME:
						onChangeName();
						break;
					case MENUITEM_CHANGE_PHONE:
						onChangePhone();
						break;
					case MENUITEM_CHANGE_PASSWORD:
						onChangePassword();
						break;
					case MENUITEM_TERMINATE:
						onTerminate();
						break;
				}
			}
		});
	}


	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Runs once the service binding is ready and reads the user record, the server config and the
	 * session id through the remote helper. If any read throws, for example when a data set
	 * returns null, the exception is only logged and the list is not built.
	 */
	@Override
	public void onResumeWithBinding(Messenger messenger) {
		try {
			_userInfo = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "user", null);
			// The null default makes a missing "apiURI" key give null rather than an empty string.
			_vmsApiUrl = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servcfg", null).optString("apiURI", null);
			// The session id comes from a second read of the same "user" data set rather than from
			// _userInfo.
			_sessionId = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "user", null).optString("usersession", null);
			_userID = _userInfo.optString("email");
			_userName = _userInfo.optString("username");
			_phoneNumber = _userInfo.optString("phone_num");

			reloadUserData();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onRemoteMessage(int respType, int result, Bundle bundle) {
	}

	/**
	 * Rebuilds the five rows from the current fields on the UI thread, because updateUserData
	 * calls it from the _task_update worker thread. Row order: ID (no menu id, no arrow), name,
	 * phone, password, terminate; the password and terminate rows have an empty description.
	 */
	private void reloadUserData() {
		runOnUiThread(() -> {
			try {
				// Clearing first keeps repeated reloads, one per resume or update, from appending
				// a second set of rows.
				_list_adapter._listData.clear();
				_list_adapter.addItem(new JSONObject().put("title", getString(R.string.account_fieldname_id))
						.put("desc", _userID).put("nexticon", false));
				_list_adapter.addItem(new JSONObject().put("title", getString(R.string.account_fieldname_name))
						.put("desc", _userName).put("menuid", MENUITEM_CHANGE_NAME).put("nexticon", true));
				_list_adapter.addItem(new JSONObject().put("title", getString(R.string.account_fieldname_phone))
						.put("desc", _phoneNumber).put("menuid", MENUITEM_CHANGE_PHONE).put("nexticon", true));
				_list_adapter.addItem(new JSONObject().put("title", getString(R.string.account_modify_passwd))
						.put("desc", "").put("menuid", MENUITEM_CHANGE_PASSWORD).put("nexticon", true));
				_list_adapter.addItem(new JSONObject().put("title", getString(R.string.account_terminate))
						.put("desc", "").put("menuid", MENUITEM_TERMINATE).put("nexticon", true));

				_list_adapter.notifyDataSetChanged();

				// The current name is posted on the event bus on every rebuild, including the
				// first load after resume.
				EventBusProvider.getInstance().post(_userName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * The input is prefilled with the current name. Confirm trims it and rejects an empty result
	 * with a notice; otherwise it stores the name in _userName and starts _task_update. Cancel
	 * only hides the keyboard.
	 */
	private void onChangeName() {
		View v = View.inflate(this, R.layout.dialog_text_input, null);
		LinearLayout dialog_view = (LinearLayout) v;

		TextView v1 = dialog_view.findViewById(R.id.textview);
		if(v1 != null)
			v1.setText(getString(R.string.account_changename_dlg_subtitle));

		EditText et = dialog_view.findViewById(R.id.edittext);
		et.setText(_userName);
		AlertDialog dlg = new AlertDialog.Builder(_this)
				.setTitle(getString(R.string.account_changename_dlg_title))
				.setCancelable(false)
				.setView(v)

				.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog dlg = (AlertDialog) dialog;
						// The field is looked up again through the dialog, because the listener
						// receives the dialog and not the inflated view.
						EditText et = dlg.findViewById(R.id.edittext);
						String newval = et.getText().toString().trim();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

						// Whitespace-only input trims to length 0 and is rejected. The dialog
						// still closes, because AlertDialog buttons dismiss it, and _userName
						// stays unchanged.
						if (newval.length() == 0) {
							AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_notallow_emptyname));
							return;
						}

						_userName = newval;
						// The worker reads _userName and _menuid when it runs, so both must
						// already be set here.
						AsyncTask.execute(_task_update);
					}

				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog dlg = (AlertDialog) dialog;
						EditText et = dlg.findViewById(R.id.edittext);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					}

				})
				.create();

		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dlg) {
			}
		});

		dlg.show();
	}

	/**
	 * Same flow as onChangeName, but the input accepts only phone characters and an empty number
	 * is rejected with its own notice.
	 */
	private void onChangePhone() {
		View v = View.inflate(this, R.layout.dialog_text_input, null);
		LinearLayout dialog_view = (LinearLayout) v;

		TextView v1 = dialog_view.findViewById(R.id.textview);
		if(v1 != null)
			v1.setText(getString(R.string.account_changephone_dlg_subtitle));

		EditText et = dialog_view.findViewById(R.id.edittext);
		et.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
		// Typed keys are limited to digits, '+' and '-'. The value sent is the trimmed text as it
		// is displayed, including any separators the formatting watcher inserted.
		et.setKeyListener(DigitsKeyListener.getInstance("0123456789+-"));
		et.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		// The text is set after the watcher is attached, so the prefilled number goes through the
		// watcher as well.
		et.setText(_phoneNumber);
		AlertDialog dlg = new AlertDialog.Builder(_this)
		.setTitle(getString(R.string.account_changephone_dlg_title))
		.setCancelable(false)
		.setView(v)

		.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog dlg = (AlertDialog)dialog;
				EditText et = dlg.findViewById(R.id.edittext);
				String newval = et.getText().toString().trim();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

				if(newval.length() == 0) {
					AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.dlgdesc_notallow_emptytel));
					return;
				}

				_phoneNumber = newval;
				AsyncTask.execute(_task_update);
			}

		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog dlg = (AlertDialog)dialog;
				EditText et = dlg.findViewById(R.id.edittext);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			}

		})
		.create();

		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dlg) {
			}
		});

		dlg.show();
	}

	/**
	 * Two masked fields take the old and new password. The old one must be non-empty after
	 * trimming, and the new one must be at least 6 characters after trimming. Passing both checks
	 * opens a confirmation dialog; nothing is sent yet.
	 */
	private void onChangePassword() {
		View v = View.inflate(this, R.layout.dialog_text_input2, null);
		LinearLayout dialog_view = (LinearLayout) v;

		TextView v1 = dialog_view.findViewById(R.id.textview1);
		if(v1 != null)
			v1.setText(getString(R.string.account_changepassword_dlg1_subtitle1));
		v1 = dialog_view.findViewById(R.id.textview2);
		if(v1 != null)
			v1.setText(getString(R.string.account_changepassword_dlg1_subtitle2));

		EditText et1 = dialog_view.findViewById(R.id.edittext1);
		et1.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
		EditText et2 = dialog_view.findViewById(R.id.edittext2);
		et2.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
		AlertDialog dlg = new AlertDialog.Builder(_this)
		.setTitle(getString(R.string.account_changepassword_dlg1_title))
		.setCancelable(false)
		.setView(v)

		.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog dlg = (AlertDialog)dialog;
				EditText et1 = dlg.findViewById(R.id.edittext1);
				String oldval = et1.getText().toString().trim();
				EditText et2 = dlg.findViewById(R.id.edittext2);
				String newval = et2.getText().toString().trim();

				if(oldval.length() == 0) {
					AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.account_changepassword_dlgdesc_noinput));
					return;
				}

				// Trimming happens first, so " abc12 " becomes "abc12", which has length 5 and is
				// rejected.
				if(newval.length() < 6) {
					AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.account_changepassword_dlgdesc_notallow_size));
					return;
				}

				_oldPassword = oldval;
				_newPassword = newval;

				// The confirmation dialog compares its input with _newPassword and then starts the
				// request, so both fields must be stored before this call.
				onChangePasswordConfirm();
			}

		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog dlg = (AlertDialog)dialog;
				EditText et1 = dlg.findViewById(R.id.edittext1);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et1.getWindowToken(), 0);
				EditText et2 = dlg.findViewById(R.id.edittext2);
				imm.hideSoftInputFromWindow(et2.getWindowToken(), 0);
			}

		})
		.create();

		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dlg) {
			}
		});

		dlg.show();
	}

	/**
	 * Asks for the new password again. Only a value that exactly equals _newPassword after
	 * trimming starts _task_update, which sends both passwords. On a mismatch a notice is shown,
	 * nothing is sent, and the user must start again from the list.
	 */
	private void onChangePasswordConfirm() {
		View v = View.inflate(this, R.layout.dialog_text_input, null);
		LinearLayout dialog_view = (LinearLayout) v;

		TextView v1 = dialog_view.findViewById(R.id.textview);
		if(v1 != null)
			v1.setText(getString(R.string.account_changepassword_dlg2_subtitle));

		EditText et = dialog_view.findViewById(R.id.edittext);
		et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
		AlertDialog dlg = new AlertDialog.Builder(_this)
		.setTitle(getString(R.string.account_changepassword_dlg2_title))
		.setCancelable(false)
		.setView(v)

		.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog dlg = (AlertDialog)dialog;
				EditText et = dlg.findViewById(R.id.edittext);
				String newval = et.getText().toString().trim();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

				// equals is case-sensitive, so "abc123" typed against "ABC123" counts as a
				// mismatch.
				if(!newval.equals(_newPassword)) {
					AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.account_changepassword_dlgdesc_notequals_newpasswd));
					return;
				}

				AsyncTask.execute(_task_update);
			}

		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog dlg = (AlertDialog)dialog;
				EditText et = dlg.findViewById(R.id.edittext);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			}

		})
		.create();

		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dlg) {
			}
		});

		dlg.show();
	}

	/**
	 * OK starts the terminate request; the null cancel listener means Cancel only closes the
	 * dialog.
	 */
	private void onTerminate() {
		new AlertDialog.Builder(_this)
				.setTitle(getString(R.string.dlgtitle_notice))
				.setCancelable(false)
				.setMessage(getString(R.string.dlgdesc_leaveservice))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						reqTerminateToServer();
					}
				})
				.setNegativeButton(getString(R.string.cancel), null)
				.show();
	}

	/**
	 * Runs on an AsyncTask worker and posts an empty JSON body to the terminate endpoint.
	 */
	private void reqTerminateToServer() {
		AsyncTask.execute(() -> {
			JSONObject res;
			try {
				res = VMSReqHelper.webInvokeJSON(_vmsApiUrl + "/d/terminate", _sessionId,
						new JSONObject());

				// optInt returns 0 when "resdata" is missing, so a reply without that key takes
				// this branch just like an explicit 0.
				if(res.optInt("resdata") == 0) {
					try {
						// Steps in order: log out in the service, close every activity, start the
						// startup activity, then finish this one.
						_remoteUIHelper.requestJSONObjectServFun("logout", 0, null, null);
						((CZApplication)getApplication()).finishAllActivity();
						// The activity class is looked up by name at runtime. A
						// ClassNotFoundException lands in the catch below and is shown as a
						// notice.
						Intent intent = new Intent(_this, Class.forName("com.miletec.carcloudvms.StartupActivity"));
						startActivity(intent);
						finish();
					}
					catch(Exception ex) {
						ex.printStackTrace();
						AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), String.format("%s", ex.getMessage()));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (VMSReqHelper.VMSQueryException e) {
				e.printStackTrace();
			}

		});
	}

	/**
	 * Writes the reply's "user" object into the remote data set, reads it back into _userInfo and
	 * rebuilds the list. The rebuilt rows use _userName and _phoneNumber, which already hold the
	 * values typed in the dialog, not the values from the reply. On a RemoteException nothing is
	 * rebuilt.
	 */
	private void updateUserData(JSONObject res) {
		try {
			_remoteUIHelper.requestJSONObjectServFun("write_data_set", 0, "user", res.optJSONObject("user"));
			_userInfo = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "user", null);

			reloadUserData();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each row is a JSONObject with "title", "desc", "nexticon" and, on rows that open a dialog,
	 * "menuid". A row's id is its position.
	 */
	public class ListViewAdapter extends BaseAdapter {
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

		/**
		 * addItem does not notify the list; callers call notifyDataSetChanged once after adding a
		 * batch.
		 */
		public void addItem(JSONObject data) {
			_listData.add(data);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Context context = parent.getContext();

			// All rows share one layout, so any recycled view can be rebound; a new view is
			// inflated only when none is given.
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.fragpanel_listitem_account, parent, false);
			}

			JSONObject itemval = (JSONObject)getItem(position);

			TextView v1 = (TextView)convertView.findViewById(R.id.title);
			v1.setText(itemval.optString("title"));
			v1 = (TextView)convertView.findViewById(R.id.status_description);
			v1.setText(itemval.optString("desc"));
			ImageView nextIcon = (ImageView)convertView.findViewById(R.id.next_icon);
			// A missing "nexticon" key reads as false, so the arrow is hidden.
			nextIcon.setVisibility(itemval.optBoolean("nexticon") ? View.VISIBLE : View.GONE);

			return convertView;
		}
	}
}
