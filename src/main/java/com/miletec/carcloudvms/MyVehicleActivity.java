/*
 * Shows the page given by the "webHomeURI" extra in a WebView and lets that page drive the app
 * through a JavaScript bridge named JSApp. Load failures raise an error panel, and the loading
 * indicator hides a second after each page finishes. Bridge calls run on the UI thread, only while
 * the current page shares the home host. They open external or in-app pages, optionally with a
 * stored or device position appended, or show an alert. Pages opened with request code 100 reload
 * the home page on return, and the service config read once on binding supplies the vehicle id.
 */
package com.miletec.carcloudvms;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.JSONHelper;
import com.miletec.app.utils.LocationHelper;
import com.miletec.app.utils.SQLHelper;
import com.miletec.carcloudvms.ui.AppCommonActivity;
import com.miletec.carcloudvms.ui.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 차량설정 클래스
 */
public class MyVehicleActivity extends AppCommonActivity {
    /**
     * Tag handed to attachDbgNameTag for the content view.
     */
    protected String TAG = getClass().getName();
    /**
     * Main-thread handler used to delay hideLoading after a page finishes.
     */
    protected Handler _ownerHandler = new Handler();

    /**
     * Page loaded on first resume and on return from request 100; its host is also the only one
     * whose pages may use the bridge.
     */
    String _webHomeURI;
    private WebView _webView;
    private WebSettings _webViewSettings;
    JSONObject _servcfg = null;
    JSONObject _usercfg = null;
    /**
     * Parameters of the latest bridge call. The two location cases rewrite its "url" and pass it
     * on, the device-location case from a later callback.
     */
    JSONObject _returnParam;

    /**
     * True until the first onResume, so the home page is loaded there only once.
     */
    boolean _first = true;
    private TextView _txtErrMsg;
    private LinearLayout _linearErrMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myvehicle);

        CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
        CZApplication.activateBackButton(this, R.id.layout_back);
        
        ((TextView)findViewById(R.id.textview_title)).setText(getString(R.string.nav_mgmt_myvehicle));

        _txtErrMsg = (TextView)findViewById(R.id.txt_errmsg);
        _linearErrMsg = (LinearLayout)findViewById(R.id.linear_errmsg);
        // The error panel starts hidden and is shown only by the WebViewClient callbacks below.
        _linearErrMsg.setVisibility(View.GONE);

        Intent intent = getIntent();
        _webHomeURI = intent.getStringExtra("webHomeURI");

        _webView = (android.webkit.WebView)findViewById(R.id.webview);
        CharSequence originalSequence = _webView.getSettings().getUserAgentString();
        _webViewSettings = _webView.getSettings();
        // Appends "JSApp" directly to the stock user agent, with no space before it, which a page
        // can check for.
        _webViewSettings.setUserAgentString(originalSequence+"JSApp");
        // JavaScript must be on for the page to reach the bridge registered below.
        _webViewSettings.setJavaScriptEnabled(true);
        // Fixes text at 100 percent so the system font scale does not resize page text.
        _webViewSettings.setTextZoom(100);
        _webView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = Uri.parse(view.getUrl());
                // Returning the default lets every link load inside this WebView rather than
                // leaving the app.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the page itself counts; a failed image or script leaves the page.
                if (!request.isForMainFrame()) return;
                // Halts the failed main-frame load before the panel is shown.
                view.stopLoading();
                _linearErrMsg.setVisibility(View.VISIBLE);
                // A host lookup failure, as when no data network is up, gets the no-network
                // message. Other errors show a network-error line followed by the WebView's own
                // description.
                if(error.getErrorCode() == ERROR_HOST_LOOKUP){
                    _txtErrMsg.setText("데이터 네트워크가 연결되어 있지 않습니다.확인바랍니다.");
                }else {
                    _txtErrMsg.setText("네트웍 연결 오류 \n" + error.getDescription().toString());
                }
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only status 500 of the page itself raises the error panel; other HTTP error
                // statuses, and those of its images or scripts, leave the page as it is.
                if(request.isForMainFrame() && errorResponse.getStatusCode() == 500) {
                    _linearErrMsg.setVisibility(View.VISIBLE);
                    _txtErrMsg.setText(R.string.dlgdesc_startup_loginfail_ioerror);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the loading indicator one second after each finished page.
                _ownerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                }, (long)1000);
                // A title containing "404", e.g. "404 Not Found", is taken as a missing page and
                // shows a page-not-found message in the panel.
                if(view.getTitle().contains("404")){
                    _linearErrMsg.setVisibility(View.VISIBLE);
                    _txtErrMsg.setText("페이지가 존재하지 않습니다. ");
                }
            }
        });
        // Registers the object as window.JSApp, so a page calls JSApp.call(funID, jsonString).
        _webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void call(final String funID, final String params) {
                // Bridge methods are invoked off the main thread, so the work moves to the UI
                // thread, where WebView getters, activity starts and dialogs must run.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a page whose host matches the home host, ignoring case, may trigger
                        // any action; other calls return silently.
                        if (!isHomeOrigin(_webView.getUrl())) {
                            return;
                        }
                        try {
                            JSONObject param;
                            // A null params string gives an empty object. Malformed JSON throws
                            // and is caught below, so no action runs.
                            if(params == null){
                                param = new JSONObject();
                            }else{
                                param = new JSONObject(params);
                            }
                            _returnParam = param;
                            switch(funID){
                                // Hands "url" to whatever app handles ACTION_VIEW; a missing key
                                // yields an empty string.
                                case "open_extweb":{// open external web : external browser
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(param.optString("url")));
                                    startActivity(intent);
                                }
                                break;
                                case "open_web":{// open internal layer web
                                    Intent intent = new Intent(getApplication(), WebViewActivity.class);
                                    intent.putExtra("params", param.toString());
                                    // With "refresh": 1 the page opens for result with code 100,
                                    // so the home page reloads when it closes; any other value
                                    // starts it plainly.
                                    if(param.optInt("refresh", 0) == 1){
                                        startActivityForResult(intent, 100);
                                    }else {
                                        startActivity(intent);
                                    }
                                }
                                break;
                                case "open_web_withlocaiton":{// append the vehicle's last recorded position to the url
                                    // Needs _servcfg from onResumeWithBinding; while it is null
                                    // this throws and the catch below drops the call.
                                    int vehicleuid = _servcfg.optInt("@vehicleuid");
                                    // Takes the single row returned for this vehicle, joining trip
                                    // data with vehicle status on the same tsid.
                                    JSONObject latestTripdata = SQLHelper.runSQLQuerySingle(_remoteUIHelper, "select td.*,datetime(td.startdate,'unixepoch','localtime') as stimestamp, vs.mileage,vs.jsondata from tripdata td join vehiclestatus vs on td.vehicleuid=vs.vehicleuid and td.tsid=vs.tsid where td.vehicleuid=?", new String[]{Integer.toString(vehicleuid)});
                                    JSONObject latestDrivingdataRow;
                                    if(latestTripdata != null){
                                        // From that trip's driving data, keeps the row with the
                                        // largest ts.
                                        latestDrivingdataRow = SQLHelper.runSQLQuerySingle(_remoteUIHelper,
                                                "SELECT * FROM drivingdata WHERE vehicleuid=? and tsid=? order by ts desc limit 1",
                                                new String[]{Integer.toString(vehicleuid), latestTripdata.optString("tsid")});
                                    }else{
                                        latestDrivingdataRow = new JSONObject();
                                    }
                                    // -1 marks a missing coordinate. E.g. lati 37.5 and longi
                                    // 127.0 turn "page?a=1" into "page?a=1&lati=37.5&longi=127.0",
                                    // while a missing row leaves the url unchanged.
                                    double lati = latestDrivingdataRow.optDouble("lati", -1);
                                    double longi = latestDrivingdataRow.optDouble("longi", -1);

                                    Intent intent = new Intent(getApplication(), WebViewActivity.class);
                                    String url = _returnParam.optString("url");
                                    if(lati != -1 && longi != -1)
                                        url += "&lati=" + lati + "&longi=" + longi;
                                    // Writes the extended url back into _returnParam, which is
                                    // what the opened page receives.
                                    JSONHelper.silentPut(_returnParam, "url", url);
                                    intent.putExtra("params", _returnParam.toString());
                                    // Always opened with code 100, so closing it reloads the home
                                    // page.
                                    startActivityForResult(intent, 100);
                                }
                                break;
                                case "open_web_with_mylocaiton":{// append the device's last known position to the url
                                    // With neither fine nor coarse location permission granted,
                                    // the whole screen closes instead of opening the page.
                                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                            && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                        finish();
                                        return;
                                    }
                                    // A disabled GPS provider gets a toast and no page.
                                    if(!LocationHelper.isGPSProviderEnabled(_this)){
                                        AppHelper.showSafeToast(_this, "위치정보를 설정해주세요", 1000);
                                        return;
                                    }

                                    FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
                                    // getLastLocation completes later. The listener is registered
                                    // with this activity, and the callback reads _returnParam as
                                    // left by the latest bridge call.
                                    mFusedLocationClient.getLastLocation()
                                            .addOnCompleteListener(_this, new OnCompleteListener<Location>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Location> task) {
                                                    if (task.isSuccessful()) {
                                                        Location mLastLocation = task.getResult();
                                                        // A successful task can still yield null when no
                                                        // position is known. Then nothing opens and no toast
                                                        // is shown.
                                                        if(mLastLocation != null){
                                                            Intent intent = new Intent(getApplication(), WebViewActivity.class);
                                                            // Here the coordinates are appended unconditionally,
                                                            // in the same "&lati=...&longi=..." form as the
                                                            // stored-position case.
                                                            String url = _returnParam.optString("url") + "&lati=" + mLastLocation.getLatitude() + "&longi=" + mLastLocation.getLongitude();
                                                            try {
                                                                // put returns the same object, so _returnParam
                                                                // itself now carries the extended url.
                                                                intent.putExtra("params", _returnParam.put("url", url).toString());
                                                            } catch (JSONException e) {}
                                                            startActivityForResult(intent, 100);
                                                        }
                                                    } else {
                                                        AppHelper.showSafeToast(_this, "현재 위치를 알수 없습니다.", 1000);
                                                    }
                                                }
                                            });
                                }
                                break;
                                case "alert": {
                                    String msg = param.optString("message");
                                    // optString returns an empty string rather than null for a
                                    // missing key, so a call without "message" still shows a
                                    // dialog with empty text.
                                    if (msg != null) {
                                        AlertDialog alertDialog = new AlertDialog.Builder(_this)
                                                .setTitle("알림")
                                                .setMessage(msg)
                                                .setPositiveButton("확인",
                                                        new DialogInterface.OnClickListener() {
                                                            // The button only closes the dialog.
                                                            public void onClick(DialogInterface dialog, int whichButton) { }
                                                        }).create();
                                        alertDialog.show();
                                    }
                                }
                                break;
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, "JSApp");
    }

    /**
     * Compares only hosts, ignoring case, scheme, port and path. E.g. a home on host "App.host"
     * admits a page on "app.host" under another scheme. Two URIs without a host also match, and a
     * null argument never does.
     */
    private boolean isHomeOrigin(String url) {
        if (_webHomeURI == null || url == null) {
            return false;
        }
        String homeHost = Uri.parse(_webHomeURI).getHost();
        String pageHost = Uri.parse(url).getHost();
        return homeHost == null ? pageHost == null : homeHost.equalsIgnoreCase(pageHost);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops loading, detaches the WebView from its parent and only then destroys it, the order
        // WebView.destroy expects.
        _webView.stopLoading();
        ViewGroup vg = (ViewGroup) _webView.getParent();
        if(vg != null) vg.removeView(_webView);
        _webView.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first resume loads the page; later reloads come from onActivityResult.
        if(_first) {//first try to load
            _first = false;
            ConnectivityManager cm = (ConnectivityManager) _this.getSystemService(CONNECTIVITY_SERVICE);
            // Without a data network a notice dialog is shown, and its runnable finishes the
            // screen.
            if (!AppHelper.isDataNetworkAvaible(cm)) {
                AppHelper.showSafeAlertDialog(_this, getString(R.string.dlgtitle_notice), String.format("데이터 네트워크가 연결되어 있지 않습니다.확인바랍니다."), new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            } else {
                showLoading("Loading...");
                if (_webHomeURI != null) {
                    _webView.loadUrl(_webHomeURI);
                }
            }
        }
    }

    @Override
    public void onResumeWithBinding(Messenger arg0) {
        try {
            // Both configs are read only while _servcfg is null, so later bindings reuse them; a
            // failure shows the exception text in an error dialog.
            if (_servcfg == null) {
                _servcfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servcfg", null);
                _usercfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "user", null);
            }
        }catch (Exception e){
            AppHelper.showSafeAlertDialog(_this, "Error", e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 comes from the bridge cases that open pages for result. The result code and
        // data are ignored, the error panel is cleared and the home page reloads.
        switch(requestCode){
            case 100:{
                _linearErrMsg.setVisibility(View.GONE);
                showLoading("Loading...");
                if (_webHomeURI != null) {
                    _webView.loadUrl(_webHomeURI);
                }
            }break;
        }
    }

    @Override
    public void onRemoteMessage(int arg0, int arg1, Bundle arg2) {
    }
}
