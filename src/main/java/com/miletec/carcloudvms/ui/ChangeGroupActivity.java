/*
 * Lists the accounts the signed-in user can join, and switches to one of them after asking for its
 * password. Once the remote service is bound, onResumeWithBinding reads the stored user and
 * account records. reloadUserData then fetches the account list on a background thread and refills
 * the adapter on the UI thread. Tapping a row other than the current account opens a password
 * dialog, and its confirm button runs loginRunnable in the background. When authorization
 * succeeds, every activity is finished and the login screen is started in auto-login mode for the
 * chosen account. The title-bar text opens the add-group screen, and returning from it reloads the
 * list.
 */
package com.miletec.carcloudvms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.support.annotation.WorkerThread;
import android.support.design.widget.BottomSheetDialog;
import android.text.InputType;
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
import com.miletec.app.utils.lib.SesatReqHelper;
import com.miletec.app.utils.lib.VMSReqHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeGroupActivity extends AppCommonActivity {
    protected String TAG = getClass().getSimpleName();
    /**
     * Refers to the activity from inside the anonymous listeners, where plain this would mean the
     * listener.
     */
    protected Activity _this = this;
    protected boolean trace = false;

    private ListViewAdapter _list_adapter = null;
    private ListView        listview = null;

    /**
     * Filled in onResumeWithBinding from the synced records; the row click handler and
     * loginRunnable read these, so they stay null until the service is bound.
     */
    String _usersid;
    private String _sessionid;
    String _accountsid;
    /**
     * Set by a row click and read later by loginRunnable on a worker thread.
     */
    String _selectedAccountSID;
    /**
     * Written by the dialog's confirm button just before loginRunnable is queued, which is why
     * that runnable can read it.
     */
    String _password;
    JSONObject _syncedUserCfg;
    JSONObject _syncedAccountCfg;

    /**
     * Title-bar label whose text showRemoveIcon and hideRemoveIcon switch.
     */
    private TextView _txt_manage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_changeaccount);
        CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
        CZApplication.activateBackButton(this, R.id.layout_back);
        ((TextView) findViewById(R.id.textview_title)).setText(getString(R.string.nav_setting_group));

        // Must follow setContentView, because initView looks up views in that layout.
        initView();
    }

    private void initView() {
        _list_adapter = new ListViewAdapter();
        listview = (ListView) findViewById(R.id.listview);
        listview.setAdapter(_list_adapter);
        listview.setEmptyView(findViewById(R.id.empty));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item = (JSONObject) _list_adapter.getItem(position);
                try {
                    // optString yields an empty string when the row has no accountsid, so such a
                    // row never matches the current account and always leads to the password
                    // dialog.
                    _selectedAccountSID = item.optString("accountsid");
                    // If the service has not supplied _accountsid yet, equals throws a
                    // NullPointerException; the catch below shows it as an error alert.
                    if(_accountsid.equals(_selectedAccountSID)) {
                        AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), "이미 해당 기업으로 접속되어 있습니다");
                    } else {
                        inputPassword();
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                    AppHelper.showSafeAlertDialog(_this, "Error", e.getMessage());
                }
            }
        });

        _txt_manage = (TextView)findViewById(R.id.textview_support);
        // Initial label; showRemoveIcon and hideRemoveIcon overwrite it later.
        _txt_manage.setText("추가");
        ((TextView) findViewById(R.id.textview_support)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddGroup();
            }
        });
    }

    @Override
    public void onResumeWithBinding(Messenger service) {
        try {
            _syncedUserCfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "user", null);
            _syncedAccountCfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "account", null);

            _usersid = _syncedUserCfg.optString("usersid", null);
            _sessionid =  _syncedUserCfg.optString("usersession", null);
            _accountsid = _syncedAccountCfg.optString("accountsid", null);

        }catch(Exception e) {
            AppHelper.showSafeAlertDialog(_this, "Error", e.toString());
            return;
        }
        reloadUserData();
    }

    private void reloadUserData() {
        // Runs the query on AsyncTask's default executor, so the network call stays off the UI
        // thread.
        AsyncTask.execute(() -> queryGrouptList());
    }

    @WorkerThread
    private void queryGrouptList() {
        try {
            // Asks the service for the accounts of _usersid; the result is captured by the
            // UI-thread lambda below.
            JSONArray accountList = SesatReqHelper.queryAccountListOnLogin("https://www.fleetportal.example/api/vms/myaccounts_onlogin", _usersid);
            // The adapter's list is refilled on the UI thread, together with its notify, so the
            // ListView never sees a count other than the one the adapter last reported.
            runOnUiThread(() -> {
                // A null result leaves the previous rows in place; notifyDataSetChanged still
                // runs.
                if (accountList != null) {
                    _list_adapter._listData.clear();
                    for(int i=0; i<accountList.length(); i++) {
                        _list_adapter.addItem(accountList.optJSONObject(i));
                    }
                }
                _list_adapter.notifyDataSetChanged();
            });
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SesatReqHelper.SesatQueryException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and shows a modal dialog for the password; its confirm button starts the account
     * switch.
     */
    private void inputPassword() {
        LinearLayout dialogLayout = (LinearLayout) View.inflate(this, R.layout.dialog_text_input, null);
        TextView txtview_desc = (TextView)dialogLayout.findViewById(R.id.textview);

        if(txtview_desc != null) {
            txtview_desc.setText(getString(R.string.input_password_dlg_desc));
        }

        EditText edittext = (EditText)dialogLayout.findViewById(R.id.edittext);
        // Masks the typed characters.
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Not cancelable, so it closes only through its two buttons.
        AlertDialog alertDialog = new AlertDialog.Builder(_this)
                .setTitle(getString(R.string.input_password_dlg_title))
                .setCancelable(false)
                .setView(dialogLayout)
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field is looked up again through the dialog; it is the same view as
                        // the edittext captured above.
                        EditText edittext = (EditText)((AlertDialog)dialog).findViewById(R.id.edittext);
                        String textInput = edittext.getText().toString().trim();

                        // Hides the keyboard before either an alert or the background login
                        // follows.
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);

                        // Whitespace-only input trims to nothing and only shows a notice; the
                        // dialog is already closing, so the user must tap the row again.
                        if(textInput.length() == 0) {
                            AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), getString(R.string.input_password_dlg_desc));
                            return;
                        }

                        // Stored before the runnable is queued, because loginRunnable reads the
                        // field rather than a parameter.
                        _password = textInput;
                        AsyncTask.execute(loginRunnable);

                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        EditText edittext = (EditText)((AlertDialog)dialogInterface).findViewById(R.id.edittext);
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                    }
                })
                .create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });

        alertDialog.show();
    }

    /**
     * Runs on a worker thread and authorizes the stored user id against the selected account with
     * the typed password.
     */
    private Runnable loginRunnable = new Runnable() {
        @Override
        public void run() {
            String email = _syncedUserCfg.optString("userid", null);
            String password = _password;
            try {
                _this.getPackageManager().getPackageInfo(_this.getPackageName(), PackageManager.GET_META_DATA);
                JSONObject jParam = new JSONObject();

                // A null result from authorizeDriver is treated as a wrong password, and the
                // current session is left unchanged.
                if(VMSReqHelper.authorizeDriver(_selectedAccountSID, email, password, jParam) == null) {
                    AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice),
                            String.format("비밀번호가 일치 하지 않습니다."));
                    return;
                }

                ((CZApplication)getApplication()).finishAllActivity();
                // re-launch login-page to auto-login as selected account
                Intent loginIntent = new Intent();
                // The extras carry the start mode, plus a JSON string with email, password and
                // account id, so the login screen can sign in again without input.
                loginIntent.putExtra("startmode", "autoLogin");
                loginIntent.putExtra("params", new JSONObject()
                        .put("email", email)
                        .put("password", password)
                        .put("accountsid", _selectedAccountSID)
                        .toString());
                // The target is named by its class string rather than by a class reference.
                loginIntent.setComponent(
                        new ComponentName(getPackageName(),  "com.miletec.carcloudvms.LoginboxActivity"));
                startActivity(loginIntent);
                finish();

            } catch(VMSReqHelper.VMSQueryException e) {
                // Only result code 3 produces the wrong-password notice; any other code ends
                // silently.
                if(e.getResCode() == 3) {
                    AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice),
                            String.format("비밀번호가 일치 하지 않습니다."));
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), e.toString());
            }
        }
    };

    /**
     * Kept in a field so the option click handlers can dismiss the sheet.
     */
    BottomSheetDialog _dialog;
    /**
     * Shows a bottom sheet with an add option and a remove option; each one does its action and
     * then closes the sheet.
     */
    public void showBottomSheetDialog() {
        View view = getLayoutInflater().inflate(R.layout.frag_bottom_manage_group, null);

        _dialog = new BottomSheetDialog(this);
        _dialog.setContentView(view);

        LinearLayout add = (LinearLayout)view.findViewById(R.id.linear_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddGroup();
                _dialog.dismiss();
            }
        });

        LinearLayout remove = (LinearLayout) view.findViewById(R.id.linear_remove);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRemoveIcon();
                _dialog.dismiss();
            }
        });

        _dialog.show();
    }

    /**
     * Read by the adapter's getView; changing it takes effect only after notifyDataSetChanged
     * redraws the rows.
     */
    boolean _showRemoveIcon = false;
    public void showRemoveIcon() {
        _showRemoveIcon = true;
        _txt_manage.setText(getString(R.string.cancel));
        _list_adapter.notifyDataSetChanged();
    }

    public void hideRemoveIcon() {
        _showRemoveIcon = false;
        // Restores a label that differs from the one initView sets.
        _txt_manage.setText("관리");
        _list_adapter.notifyDataSetChanged();
    }


    private void onAddGroup() {
        Intent intent = new Intent(_this, AddGroupActivity.class);
        // Request code 500 is the one onActivityResult matches to reload the list.
        startActivityForResult(intent, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 500:
            {
                // Reloads for any result code, including a cancelled add.
                reloadUserData();
                break;
            }
            default:
                break;
        }
    }

    private void onDeleteGroup() {

    }

    @Override
    public void onRemoteMessage(int msgType, int msgCode, Bundle msgBundle) {

    }

    /**
     * Backs the ListView with the account JSON objects in server order; the row id is simply the
     * position.
     */
    public class ListViewAdapter extends BaseAdapter {
        private List<JSONObject> _listData = new ArrayList<>();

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
            final Context context = parent.getContext();
            View v = convertView;
            // Reuses a recycled row when one is given, and inflates a new one only when needed.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.row_roundbox_name, parent, false);
            }

            JSONObject obj = _listData.get(position);
            TextView name = (TextView)v.findViewById(R.id.name);
            // A missing name shows as empty text.
            name.setText(obj.optString("name"));

            ImageView img_delete = (ImageView)v.findViewById(R.id.img_delete);
            // Every row's delete icon follows the single activity-wide flag.
            if(_showRemoveIcon) {
                img_delete.setVisibility(View.VISIBLE);
            } else {
                img_delete.setVisibility(View.GONE);
            }

            return v;
        }

        /**
         * Does not notify the list view; callers call notifyDataSetChanged after adding.
         */
        public void addItem(JSONObject item) {
            _listData.add(item);
        }

    }
}
