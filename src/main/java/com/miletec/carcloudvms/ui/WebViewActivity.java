/*
 * Shows a web page whose URL and title come from the JSON in the "params" intent extra. Load
 * failures, HTTP 500 answers and pages titled with 404 replace it with an error panel. Pages call
 * back through a JavaScript object named JSApp; each call moves to the UI thread and runs only
 * while the current page shares scheme, host and port with the starting URL. The bridge can open
 * another instance of this screen, close it, open the dialer, show an alert, or export trip rows
 * using the data sets that onResumeWithBinding fetches.
 */
package com.miletec.carcloudvms.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miletec.carcloudvms.R;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.TripToExcelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends AppCommonActivity{
	
	// 디버깅 태그
 	protected final String TAG = this.getClass().getSimpleName();
 	/**
 	 * Built with the activity on the main thread, so posted tasks run there; used to delay hiding
 	 * the loading indicator.
 	 */
 	protected Handler _ownerHandler = new Handler();
 	Activity _this;
 	
 	private LinearLayout _linearErrMsg;
 	private TextView _txtErrMsg;
 	private WebView _webView;
 	private WebSettings _webViewSettings;
 	
 	/**
 	 * Assigned only in onResumeWithBinding; only the export bridge action reads them, and a null
 	 * one makes that action throw into its catch.
 	 */
 	JSONObject _syncedUserCfg;
 	JSONObject _syncedAccountCfg;
 	JSONObject _syncedVehicleCfg;
 		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		
		_this = this;
		
		// 상용코드. title bar를 activate.
		CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
        CZApplication.activateBackButton(this, R.id.layout_back);
        
        Bundle extra = getIntent().getExtras();
        String paramsString = extra.getString("params");
        final JSONObject paramsJson;
        try {
			paramsJson = new JSONObject(paramsString);
		} catch (JSONException e) {
			// A malformed params string stops the activity during creation, since nothing would be
			// left to load or title.
			throw new RuntimeException("bad json format"+e.toString());
		}
        // The page this screen is opened with: its origin is the one that gets location and the bridge.
        _webHomeURI = paramsJson.optString("url", null);
        
        TextView txtTitle = (TextView)(findViewById(R.id.textview_title));
        txtTitle.setText( paramsJson.optString("title", "(notitle)") );
		
		// 상용코드. 디버깅용 네임 자동부착  
        CZApplication.attachDbgNameTag(this, findViewById( android.R.id.content), "outlayer", TAG);
		
        _txtErrMsg = (TextView) findViewById(R.id.txt_errmsg);
        _linearErrMsg = (LinearLayout)findViewById(R.id.linear_errmsg);
        // The panel starts hidden; only the error callbacks below show it, and nothing here hides
        // it again.
        _linearErrMsg.setVisibility(View.GONE);
        
        _webView = (WebView)findViewById(R.id.webview);
        _webViewSettings = _webView.getSettings();
        
        String originalUserAgent = _webViewSettings.getUserAgentString();
        // Appended with no separator, so a served page can tell from its user agent that it runs
        // inside this screen.
        _webViewSettings.setUserAgentString(originalUserAgent + "JSApp");
        
        _webViewSettings.setJavaScriptEnabled(true);
        // Pins text scaling at 100 percent, so the system font size setting does not resize page
        // text.
        _webViewSettings.setTextZoom(100);
		_webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				Uri url = Uri.parse(view.getUrl());
				// Default handling returns false, so the WebView follows every link itself,
				// whatever its host.
				return super.shouldOverrideUrlLoading(view, request);
			}
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				view.stopLoading();
				_linearErrMsg.setVisibility(View.VISIBLE);

				// A failed host lookup is reported as a missing data network; every other error
				// shows its own description.
				if (error.getErrorCode() == ERROR_HOST_LOOKUP) {
					_txtErrMsg.setText("데이터 네트워크가 연결되어 있지 않습니다.확인바랍니다.");
				} else {
					_txtErrMsg.setText( "네트웍 연결 오류 \n" + error.getDescription().toString());
				}
			}

			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedHttpError (
					WebView view,
					WebResourceRequest request,
					WebResourceResponse errorResponse
					){

				// Only status 500 shows the panel; other HTTP error codes leave the page as
				// received.
				if (errorResponse.getStatusCode() == 500) {
					_linearErrMsg.setVisibility(View.VISIBLE);
					_txtErrMsg.setText(R.string.dlgdesc_startup_loginfail_ioerror);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				// The loading indicator shown before loadUrl is hidden half a second after each
				// finished page.
				_ownerHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						hideLoading();
					}
				}, 500);
				if(view.getTitle().contains("404")){
					_linearErrMsg.setVisibility(View.VISIBLE);
					_txtErrMsg.setText("페이지가 존재하지 않습니다. ");
				}
			}
		});
		_webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				super.onGeolocationPermissionsShowPrompt(origin, callback);
				// Location goes only to the starting page's origin, and the false third argument
				// keeps the answer from being remembered, so each request is checked again.
				callback.invoke(origin,isHomeOrigin(origin),false);
			}
		});

		_webView.addJavascriptInterface(new Object(){
			@JavascriptInterface
			public void call(final String function, final String paramString){

				// JavascriptInterface methods are called off the UI thread, so the work hops to it
				// before touching views or starting activities.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Bridge calls are run only while the page shown has the scheme, host and port
						// of the page this screen was opened with. Pages reached by links elsewhere
						// cannot trigger actions.
						if (!isHomeOrigin(_webView.getUrl())) {
							return;
						}
						try{

							JSONObject params;
							// A call without arguments gets an empty object, so actions that need
							// none still run.
							if(paramString==null){
								params = new JSONObject();
							}else{
								params = new JSONObject(paramString);
							}

							// Unknown function names match no case and are ignored.
							switch(function) {
								case "open_web":
									Intent intent = new Intent(getApplication(), WebViewActivity.class);
									intent.putExtra("params", params.toString());

									// Records this screen's own URL, not the child's, so
									// onActivityResult can reload it when a refreshing child
									// returns.
									_webURL = paramsJson.optString("url", null);
									// For example {"url":…,"refresh":1} opens the child with
									// request code 100, which onActivityResult answers with a
									// reload; any other value just opens it.
									if(params.optInt("refresh",0)==1){
										startActivityForResult(intent, 100);
									}else {
										startActivity(intent);
									}
									break;
								case "close_web":
									finish();
									break;
								case "call":
									String phoneNumber = params.optString("phone");
									onRequestPhoneCall(phoneNumber);
									break;
								case "export":
									// Throws if "data" is missing or not an array; that
									// JSONException ends in the catch below.
									TripToExcelUtils.saveExcelXLS(
											_syncedUserCfg.optString("username"),
											_syncedAccountCfg.optString("name"),
											_syncedVehicleCfg,
											params.optString("startdate"),
											params.optString("enddate"),
											params.getJSONArray("data"),
											_this
									);
									break;
								case "alert":
									String alertMessage = params.optString("message");
									if(alertMessage != null) {
										AlertDialog alert = new android.app.AlertDialog.Builder(_this)
												.setTitle("알림")
												.setMessage(alertMessage)
												.setPositiveButton(
														"확인",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {

															}
														}
												)
												.create();
										alert.show();
									}
									break;
							}
						}catch(Exception e){
							// Any failure, from bad JSON to a missing data set, is only printed;
							// the page gets no reply.
							e.printStackTrace();
						}

					}
				});
			}

		}, "JSApp");
		
		/** 우선 네트워크 체크 후 웹페이지 로딩  */
		if(!AppHelper.isDataNetworkAvaible( ( (ConnectivityManager)_this.getSystemService(Context.CONNECTIVITY_SERVICE)) )){
			// Offline at start, the page is never loaded and dismissing the notice closes the
			// screen.
			AppHelper.showSafeAlertDialog(_this,
					getString(R.string.dlgtitle_notice),
					String.format("데이터 네트워크가 연결되어 있지 않습니다.확인바랍니다."),
					new Runnable() {							
						@Override
						public void run() {
							finish();
						}
					});
		}else{
			showLoading("Loading...");
			String loadURL = paramsJson.optString("url",null);
			if(loadURL != null)
				_webView.loadUrl(loadURL);
		}
		
	}

	String _webURL;
	String _webHomeURI;

	private boolean isHomeOrigin(String url) {
		if (url == null || _webHomeURI == null)
			return false;
		Uri home = Uri.parse(_webHomeURI);
		Uri page = Uri.parse(url);
		String homeScheme = home.getScheme();
		String homeHost = home.getHost();
		String pageHost = page.getHost();
		if (homeScheme == null || !homeScheme.equalsIgnoreCase(page.getScheme()))
			return false;
		// A home URL without a host matches only pages that also lack one.
		if (homeHost == null ? pageHost != null : !homeHost.equalsIgnoreCase(pageHost))
			return false;
		return home.getPort() == page.getPort();
	}

	private void  onRequestPhoneCall(String phoneNumber){
		// ACTION_DIAL only fills in the dialer; the user still places the call.
		Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phoneNumber));
		// When the permission check fails, no dialer opens; 100 is the request code handed to that
		// check.
		if(!AppHelper.checkPermissionsAndOpenDialogActivity(
				new String[]{ Manifest.permission.CALL_PHONE},
				_this,100))return;
		try{
			startActivity(intent);
		}catch(SecurityException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Loading stops and the view leaves its parent before destroy(), so the layout no longer
		// holds a destroyed WebView.
		_webView.stopLoading();
		ViewGroup parent = (ViewGroup) _webView.getParent();
		if(parent!=null){
			parent.removeView(_webView);
		}
		_webView.destroy();
	}

	@Override
	public void onRemoteMessage(int what, int arg, Bundle data) {
	
	}

	@Override
	public void onResumeWithBinding(Messenger messenger) {
		try {
			// Fetched in order user, vehicle, account in one try block, so a failure leaves the
			// later fields at their previous values.
			_syncedUserCfg = _remoteUIHelper.requestJSONObjectServFun(
					"read_data_set",
					0,
					"user",
					null
			);
			_syncedVehicleCfg = _remoteUIHelper.requestJSONObjectServFun(
					"read_data_set",
					0,
					"vehicle",
					null
			);
			_syncedAccountCfg = _remoteUIHelper.requestJSONObjectServFun(
					"read_data_set",
					0,
					"account",
					null
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Reloads for any result code, including a cancelled child, as long as the request
			// code is 100.
			if(requestCode == 100){
				showLoading("Loading...");
				String loadURL = _webURL;
				if(loadURL != null)
					_webView.loadUrl(loadURL);
			}
	}
}
