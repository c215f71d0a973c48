/*
 * Shows a web page in a panel that slides up over a dimmed, transparent window, and slides back
 * down before the activity finishes. The page address comes from the "webHomeURI" extra and is
 * loaded on the first onResume. Scripts on that page can call JSApp.call(funID, params) to open
 * WebViewActivity, optionally with the last known location appended. Calls are honored only while
 * the current page shares scheme, host and port with the home address. The close button, a tap
 * outside the panel and back all leave through the same slide-down path. Once the service is
 * bound, the servcfg and user data sets are read and cached.
 */
package com.miletec.carcloudvms;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.LocationHelper;
import com.miletec.carcloudvms.ui.AppCommonActivity;
import com.miletec.carcloudvms.ui.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreDialogActivity extends AppCommonActivity {
    protected String TAG = getClass().getName();

    private static final String VMS_HOME_URL   = "/d/driver_mobile_home.jsp";
    /**
     * Duration in milliseconds shared by the slide and the background fade.
     */
    private final int ANI_DURATION = 250;

    private View _contentView;
    private View _webViewWrapper;

    private WebView _webView;
    private WebSettings _webViewSettings;

    /**
     * Filled on service binding; a null _servcfg means the read is still to be done.
     */
    JSONObject _servcfg =null;
    JSONObject _usercfg  =null;

    /**
     * Parsed params of the latest script call. The location callback reads this field when it
     * completes, not when the call was made.
     */
    JSONObject _returnParam;

    String     _webHomeURI ;

    /**
     * Makes the page load and slide-in run only on the first onResume, not on later resumes.
     */
    boolean _first = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Transparent window so the previous screen stays visible; the dim comes from animating
        // the content view's background.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.activity_moredialog);

        _contentView = findViewById(android.R.id.content);

         _webViewWrapper = findViewById(R.id.webview_wrapper);
         // Kept invisible until slideToTop makes it visible on the first resume.
         _webViewWrapper.setVisibility(View.INVISIBLE);

        _webHomeURI =this.getIntent().getStringExtra("webHomeURI");

        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) _webViewWrapper.getLayoutParams();
        int barHeight = AppHelper.getStatusBarHeight(this);
        // Height is two thirds of the screen, with integer division first: 1920 px gives 640*2 =
        // 1280. The bottom margin is half of a third minus half the status bar: with a 72 px bar,
        // 320-36 = 284.
        rl.height =  getBaseContext().getResources().getDisplayMetrics().heightPixels /3*2  ;
        //상태바 높이의 절반만큼 보정
        rl.bottomMargin =  (getBaseContext().getResources().getDisplayMetrics().heightPixels /3)/2   - ( barHeight/2);
        _webViewWrapper.setLayoutParams(rl);

        WindowManager window = getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        window.getDefaultDisplay().getMetrics(dm);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _finish();
            }
        });

        //------------------------

        _webView = (WebView) findViewById(R.id.webview);

        // The suffix is appended without a separator, so the agent string ends in "...JSApp".
        String userAgent = _webView.getSettings().getUserAgentString();
        userAgent+="JSApp";
        _webView.getSettings().setUserAgentString(userAgent);

        _webView.setWebViewClient(new WebViewClient());  //다른 웹  링크를 클릭했을때, 시스템브라우져가 열리지 않도록 한다.

        _webViewSettings = _webView.getSettings();
        _webViewSettings.setJavaScriptEnabled(true);

        // Bridge methods run on a WebView background thread, so the work is posted to the UI
        // thread. The UI thread is also required for _webView.getUrl().
        _webView.addJavascriptInterface(new Object(){
            @JavascriptInterface
            public void call(String funID, String params){

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("##", funID);
                        Log.e("##", String.valueOf(params));
                        // Checks the page showing now; if _webHomeURI is null, every call is
                        // ignored.
                        if (!isHomeOrigin(_webView.getUrl())) {
                            return;
                        }
                        try {
                            // Null params become an empty object. Invalid JSON throws, is caught
                            // below, and the call is dropped.
                            _returnParam= params == null ? new JSONObject() : new JSONObject(params);

                            switch (funID) {
                                case "open_web": {
                                    Log.e("##", "ok");
                                    // Passes the whole params object to WebViewActivity as the
                                    // "params" string extra.
                                    Intent intent = new Intent(getApplication(), WebViewActivity.class);
                                    intent.putExtra("params", _returnParam.toString());
                                    startActivity(intent);
                                }
                                break;
                                case "open_web_withlocaiton": {

                                    // With neither fine nor coarse location granted, the activity
                                    // finishes at once, with no permission request and no slide
                                    // animation.
                                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                            ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                        finish();
                                        return;
                                    }

                                    // GPS off shows a toast and leaves the panel open.
                                    boolean gps_enable = LocationHelper.isGPSProviderEnabled(_this);
                                    if(gps_enable==false ){
                                        AppHelper.showSafeToast(_this,"위치정보를 설정해주세요",1000);
                                        return;
                                    }

                                    // getLastLocation returns a cached fix. A null fix does
                                    // nothing, and a failed task shows a toast.
                                    FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
                                    mFusedLocationClient.getLastLocation().addOnCompleteListener(_this, new OnCompleteListener<Location>(){
                                        @Override
                                        public void onComplete(@NonNull Task<Location> task) {
                                            if (task.isSuccessful()) {
                                                Location currentLocation = task.getResult();

                                                if (currentLocation != null) { //마지막 위치가 없으면 null

                                                    Intent intent = new Intent(getApplication(), WebViewActivity.class);
                                                    String url =  _returnParam.optString("url");
                                                    url += "&lati=" + currentLocation.getLatitude() + "&longi=" + currentLocation.getLongitude();
                                                    try {
                                                        // put overwrites "url" in _returnParam itself. If it
                                                        // throws, the activity starts without the "params"
                                                        // extra.
                                                        intent.putExtra("params", _returnParam.put("url",url).toString());
                                                    } catch (JSONException e) {
                                                    }

                                                    startActivity(intent);
                                                }
                                            } else {
                                                AppHelper.showSafeToast(_this,"현재 위치를 알수 없습니다.",1000);
                                            }

                                        }
                                    });
                                }
                                break;

                                // Unknown function ids are ignored.
                                default: {
                                }
                                break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, "JSApp");

        // A tap outside the panel closes it the same way as back.
        findViewById(R.id.layout_outside).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _finish();
            }
        });
    }

    /**
     * Plays the slide-down; the activity finishes only when that animation ends.
     */
    private void _finish(){

        slideToBottom(_webViewWrapper);

    }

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
        if (homeHost == null ? pageHost != null : !homeHost.equalsIgnoreCase(pageHost))
            return false;
        return home.getPort() == page.getPort();
    }

    @Override
    public void onBackPressed() {
        _finish();
    }

    private void slideToBottom(View view) {

        // Moves from the current place down by the view's height. fillAfter keeps the panel there
        // until finish.
        TranslateAnimation animate = new TranslateAnimation(0,0,0,view.getHeight());  // 뷰 높이만큼 아래로 슬라이드
        animate.setDuration(ANI_DURATION);
        animate.setFillAfter(true);  // 애니메이션 종료 위치 유지
        animate.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));

        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                    // Passing 0,0 suppresses the system exit transition, since the slide has
                    // already played.
                    MoreDialogActivity.this.finish();
                    overridePendingTransition(0, 0);
            }
        });

        // Fades the content background from semi-transparent black to fully transparent over the
        // same duration.
        ValueAnimator backgroundAnim = ValueAnimator.ofObject(new ArgbEvaluator(), 0xAA000000, 0);
        backgroundAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {@Override
        public void onAnimationUpdate(ValueAnimator animator) {
            _contentView.setBackgroundColor((Integer) animator.getAnimatedValue());
        }
        });
        backgroundAnim.setDuration(ANI_DURATION);

        view.startAnimation(animate);
        backgroundAnim.start();

        // Marked GONE right after the animation starts; the animation still runs its end listener,
        // which finishes the activity.
        view.setVisibility(View.GONE);

    }

    private void slideToTop(View view) {
        // Starts one view height below and moves up to the resting place, the reverse of
        // slideToBottom.
        TranslateAnimation animate = new TranslateAnimation(0,0,view.getHeight(),0);  // 뷰 높이만큼 아래에서 위로 슬라이드
        animate.setDuration(ANI_DURATION);
        animate.setFillAfter(true);  // 애니메이션 종료 위치 유지
        animate.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));

        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
            }
            @Override public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        // Fades the dim in, the reverse of the slide-down fade.
        ValueAnimator backgroundAnim = ValueAnimator.ofObject(new ArgbEvaluator(), 0, 0xAA000000);
        backgroundAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {@Override
        public void onAnimationUpdate(ValueAnimator animator) {
            _contentView.setBackgroundColor((Integer) animator.getAnimatedValue());
        }
        });
        backgroundAnim.setDuration(ANI_DURATION);

        view.startAnimation(animate);
        backgroundAnim.start();

        // Reveals the wrapper, which onCreate left INVISIBLE.
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The WebView is stopped and detached from its parent before destroy(), since destroy is
        // meant for a WebView already removed from the view hierarchy.
        _webView.stopLoading();

        ViewGroup vg= (ViewGroup)_webView.getParent();
        if(vg!=null)
            vg.removeView(_webView);
        _webView.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        if(_first) {
            _first=false;
            _webView.loadUrl(_webHomeURI);

            slideToTop(_webViewWrapper);


        }
    }

    /**
     * Reads only while _servcfg is null, so a null result or a failed read is retried on the next
     * binding. Errors are shown in an alert instead of being thrown.
     */
    @Override
    public void onResumeWithBinding(Messenger messenger) {
        try {
            if (_servcfg == null) {
                _servcfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "servcfg", null);
                _usercfg = _remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "user", null);
            }
        } catch (Exception ex) {
            AppHelper.showSafeAlertDialog(_this, "Error", ex.toString());
        }
    }

    /**
     * Remote messages are not handled by this screen.
     */
    @Override
    public void onRemoteMessage(int msgId, int errCode, Bundle data) {
    }
}
