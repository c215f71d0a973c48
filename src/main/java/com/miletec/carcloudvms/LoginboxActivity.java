/*
 * Presents a login form and turns the entered ID and password into an authorized session that is
 * handed to a bound service before the startup screen opens. A tap on the login button first asks
 * a remote endpoint which accounts belong to the credentials. With more than one account, a
 * chooser activity is started and its reply comes back through onActivityResult; otherwise the
 * first account is used. Both paths, and the "autoLogin" start mode supplied through intent
 * extras, end in the shared loginRunnable, which reads the fields again, authorizes with device
 * and push-token details, and finishes this activity on success. _selectedAccountSID is the state
 * that links the account lookup to that runnable.
 */
package com.miletec.carcloudvms;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.JSONHelper;
import com.miletec.app.utils.lib.SesatReqHelper;
import com.miletec.app.utils.lib.VMSReqHelper;
import com.miletec.carcloudvms.ui.AppCommonActivity;
import com.miletec.carcloudvms.ui.RegUserStep1Activity;
import com.miletec.carcloudvms.ui.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginboxActivity extends AppCommonActivity
{
    protected static final String TAG = LoginboxActivity.class.getSimpleName();
    private static final boolean trace = false;

    /**
     * Lets the anonymous listeners and runnables below refer to the activity without writing
     * LoginboxActivity.this.
     */
    protected Activity	_this = this;
    private JSONObject _startParams;
    private boolean _test = true;
    /**
     * Filled only when the Firebase token request in onCreate completes successfully; until then
     * loginRunnable builds its request with null here.
     */
    private String _firebaseTokenID = null;
    /**
     * Stays "none" when the intent carries no "startmode" extra; only "autoLogin" changes the flow
     * below.
     */
    private String _startMode = "none";
    /**
     * Matched in onActivityResult to recognize the reply from SelectAccountActivity.
     */
    private int ACTIVITY_REQUEST_CODE_SELECT_ACCOUNT = 1;
    private static final String LOST_URI = "/lost.jsp";

    /**
     * Set from the start params, the single-account lookup or the chooser result, and read by
     * loginRunnable when it authorizes.
     */
    String _selectedAccountSID;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loginbox);

        {	// tag the root view for debugging
            CZApplication.attachDbgNameTag(LoginboxActivity.this,
                    findViewById(android.R.id.content), "outlayer", TAG);
        }

        {	// handle intent parameters
            Intent intent = getIntent();
            _startMode = intent.hasExtra("startmode") ? intent.getStringExtra("startmode") : "none";
            // Without a "params" extra an empty object is used, so the optString calls below
            // return empty strings instead of failing.
            _startParams = intent.hasExtra("params") ?
                    JSONHelper.silentCreateJSONObject(intent.getStringExtra("params")) : new JSONObject();
        }

        if(!_startMode.equals("none"))
        {
            // The fields are prefilled from the params and login starts at once; the return skips
            // wiring the buttons and the Firebase token request, so the push token stays null for
            // this login.
            if(_startMode.equals("autoLogin"))
            {
                {
                    _selectedAccountSID = _startParams.optString("accountsid");
                    ((EditText)findViewById(R.id.editview_email)).setText(
                            _startParams.optString("email"));

                    ((EditText)findViewById(R.id.editview_password)).setText(
                            _startParams.optString("password"));
                }

                // The runnable reads the EditTexts itself, which is why the fields are filled
                // before it is queued.
                AsyncTask.execute(loginRunnable);

                return;
            }

        }

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String strID = ((EditText)findViewById(R.id.editview_email)).getText().toString();
                final String strPasswd = ((EditText)findViewById(R.id.editview_password)).getText().toString();

                // Either field empty stops here with a notice and no request is sent.
                if(strID.length() == 0 || strPasswd.length() == 0)
                {
                    AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice),
                            getString(R.string.dlgdesc_startup_emptyemptyorpasswd));
                    return;
                }

                if(!AppHelper.isDataNetworkAvaible((ConnectivityManager) _this.getSystemService(CONNECTIVITY_SERVICE)))
                    AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice),
                            String.format("데이터 네트워크가 연결되어 있지 않습니다.확인바랍니다."));

                // The account lookup is a network call, so it runs on a background thread through
                // AsyncTask.execute.
                AsyncTask.execute(new Runnable() {

                    @Override
                    public void run() {
                        try
                        {
                            JSONArray accounts = SesatReqHelper.queryAccountListByDriverID("https://www.fleetportal.example/api/vms/myaccounts", strID, strPasswd);
                            // Two or more accounts open the chooser; exactly one is used directly.
                            // An empty array makes getJSONObject(0) throw a JSONException, which
                            // the generic catch below shows as an alert.
                            if(accounts.length() > 1)
                            {	// start activity to choose account
                                JSONObject json = new JSONObject();
                                JSONHelper.silentPut(json, "accounts", accounts);
                                Intent intent = new Intent(_this, SelectAccountActivity.class);
                                intent.putExtra("params", json.toString());
                                // The chooser's "accountsid" result resumes the login in
                                // onActivityResult.
                                startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SELECT_ACCOUNT);
                                return;
                            }

                            _selectedAccountSID = accounts.getJSONObject(0).optString("accountsid");
                            // Login continues as a separate background task rather than inside
                            // this one.
                            AsyncTask.execute(loginRunnable);
                        }
                        catch(SesatReqHelper.SesatQueryException e)
                        {
                            // Result code 2 gets the fixed credentials message; any other code
                            // shows the exception text instead.
                            if(e.getResCode() == 2)
                            {
                                AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice),
                                        String.format("%s", "해당 아이디가 존재하지 않거나 비밀번호가 일치하지 않습니다."));
                                return;
                            }
                            AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice),
                                    String.format("%s", e.toString()));
                        }
                        catch(Exception e)
                        {
                            AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice),
                                    String.format("%s", e.toString()));
                        }
                    }});
            }
        });

        findViewById(R.id.txt_forgot).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onFindIDPassword();
            }
        });

        findViewById(R.id.txt_reg).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(_this, RegUserStep1Activity.class);
                startActivity(intent);
            }});

        {
            FirebaseApp.initializeApp(this);
            // The token arrives asynchronously through the completion listener; a failed task
            // returns early and leaves _firebaseTokenID null.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }

                            // Get new Instance ID token
                            _firebaseTokenID = task.getResult().getToken();
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the presence of result data and the request code decide what happens; with no data,
        // no login starts.
        if(data == null) return;

        if(requestCode == ACTIVITY_REQUEST_CODE_SELECT_ACCOUNT)
        {
            _selectedAccountSID = data.getStringExtra("accountsid");
            // The chosen SID is stored before the runnable is queued because the runnable reads
            // the field, not a parameter.
            AsyncTask.execute(loginRunnable);
            return;
        }

    }

    /**
     * Remote messages are ignored on this screen.
     */
    @Override
    public void onRemoteMessage(int receiverID, int receiverSubID, Bundle bundle)
    {

    }

    /**
     * Each resume with a service binding sends "logout" through _remoteUIHelper; any failure is
     * only printed.
     */
    @Override
    public void onResumeWithBinding(Messenger msger)
    {	// try logout
        try
        {
            _remoteUIHelper.
                    requestJSONObjectServFun("logout" , 0, null, null);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Shared final step for every login path: it reads the current field values and the previously
     * selected account SID.
     */
    private Runnable loginRunnable = new Runnable() {

        @Override
        public void run() {
            final String strID = ((EditText)findViewById(R.id.editview_email)).getText().toString();
            final String strPasswd = ((EditText)findViewById(R.id.editview_password)).getText().toString();

            try
            {
                // Supplies the package name, version name and version code placed in the "app"
                // part of the request.
                PackageInfo pi = _this.getPackageManager().getPackageInfo(
                        _this.getPackageName(),
                        PackageManager.GET_META_DATA);


                // The extra JSON carries push_token, app details and an os_build object taken from
                // android.os.Build; any JSONException from put is handled by the outer catch.
                JSONObject info = VMSReqHelper.authorizeDriver(_selectedAccountSID, strID, strPasswd,
                        new JSONObject().put("push_token", _firebaseTokenID).
                                put("app", new JSONObject().
                                        put("name", pi.packageName).
                                        put("version", pi.versionName).
                                        put("version_code", pi.versionCode)).
                                put("os_build", new JSONObject().
                                        put("product", Build.PRODUCT).
                                        put("model", Build.MODEL).
                                        put("device", Build.DEVICE).
                                        put("release", Build.VERSION.RELEASE).
                                        put("codename", Build.VERSION.CODENAME).
                                        put("sdk", Build.VERSION.SDK_INT))
                );

                // A null result means authorization did not succeed, so the user stays on this
                // screen.
                if(info == null)
                {
                    AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice),
                            String.format("해당 아이디를 찾을수 없거나 비밀번호가 일치 하지 않습니다."));
                    return;
                }

                try {	// short pause before handing the auth context to the service
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

                // The authorization result is handed to the service through _remoteUIHelper before
                // StartupActivity is launched.
                MainActivitySupportHelper.updateAuthContextOnService(_remoteUIHelper, info);

                Intent intent = new Intent(_this, StartupActivity.class);
                startActivity(intent);

                // Removing this activity means Back from StartupActivity does not return to the
                // login form.
                finish();
            }
            catch (Exception e)
            {
                // Any failure here, including a missing package entry or a JSON error, is printed
                // and shown to the user as the exception text.
                e.printStackTrace();
                AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), e.toString());
            }

        }

    };

    /**
     * Checked exception carrying a message and an optional cause.
     */
    private static class NetworkUnaviableException extends Exception
    {
        public NetworkUnaviableException(String msg)
        {
            super(msg);
        }

        public NetworkUnaviableException(String msg, Throwable t)
        {
            super(msg, t);
        }
    }

    /**
     * Opens the ID/password recovery page in WebViewActivity, passing its address and title as
     * JSON in the "params" extra.
     */
    private void onFindIDPassword()
    {
        if(!AppHelper.isDataNetworkAvaible((ConnectivityManager)
                _this.getSystemService(CONNECTIVITY_SERVICE)))
        {
            AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice),
                    String.format("데이터 네트워크가 연결되어 있지 않습니다.확인바랍니다."));
        }

        JSONObject params = new JSONObject();
        try {
            // The address is the fixed base plus LOST_URI, and the title comes from string
            // resources.
            params.put("url", "https://www.fleetportal.example/app" + LOST_URI);
            params.put("title", getResources().getString(R.string.loginbox_find_idpw));
        } catch (JSONException e)
        {

        }

        // The intent is built from the application context rather than the activity.
        Intent intent = new Intent(getApplication(), WebViewActivity.class);
        intent.putExtra("params", params.toString());
        startActivity(intent);
    }

}
