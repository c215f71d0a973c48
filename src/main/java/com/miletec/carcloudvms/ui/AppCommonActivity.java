/*
 * Base for screens that talk to a remote service. onCreate registers the activity with the
 * application and creates the shared _remoteUIHelper, whose binding and message callbacks are
 * forwarded to the two abstract methods each subclass implements. Start, stop and resume are
 * passed on to the helper after the framework call, and on destroy the helper is torn down before
 * super. One blocking loading dialog is kept in pdialog and shared by showLoading, loadingMsg and
 * hideLoading.
 */
package com.miletec.carcloudvms.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.miletec.app.CZApplication;
import com.miletec.app.CZRemoteUIExtendHelper;
import com.miletec.carcloudvms.R;

/**
 * 공통적으로 사용되는 변수 및 함수 선언한다.
 */
public abstract class AppCommonActivity extends AppCompatActivity {
	protected String TAG = getClass().getSimpleName();
	protected Activity _this=this;
    //공통 로딩 다이얼로그
	AppCompatDialog pdialog;
	protected CZRemoteUIExtendHelper _remoteUIHelper = new CZRemoteUIExtendHelper();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((CZApplication) getApplication()).registerActivity(this);
		_remoteUIHelper.create(_this, new CZRemoteUIExtendHelper.SafeRemoteBindingListener() {
			@Override
			public void onRemoteBinding(Messenger remoteMessanger) {
				// Subclasses do their service-dependent setup in onResumeWithBinding, which is
				// reached only from the helper's binding callback rather than from onResume
				// itself.
				onResumeWithBinding(remoteMessanger);
			}
		}, new CZRemoteUIExtendHelper.RemoteMessageListener() {
			@Override
			public void onRemoteMessage(int msgId, int errCode, Bundle data) {
				AppCommonActivity.this.onRemoteMessage(msgId, errCode, data);
			}
		});
	}

	public abstract void onRemoteMessage(int msgId, int errCode, Bundle data);

	public abstract void onResumeWithBinding(Messenger remoteMessanger);

	@Override public void onStart() {
		super.onStart();
		_remoteUIHelper.onStart();
	}
	@Override public void onStop() {
		super.onStop();
		_remoteUIHelper.onStop();
	}
	@Override public void onResume() {
		super.onResume();
		_remoteUIHelper.onResume();
	}
	@Override public void onDestroy() {
		_remoteUIHelper.destroy();
		super.onDestroy();
	}

	/**
	 * 프로그래스바를 띄워 화면 전환을 방지한다.
	 * @param msg 프로그래스 바 다이얼로그에 표시하고자 하는 메시지 내용
	 */
	public void showLoading(String msg) {
		if (isFinishing()) { return;}

		// A dialog already on screen is reused and only its text changes, so repeated calls never
		// stack dialogs; otherwise a new non-cancelable dialog replaces any older reference.
		if(pdialog!=null && pdialog.isShowing()){
			loadingMsg(msg);
		}else{
			pdialog = new AppCompatDialog(AppCommonActivity.this);
			pdialog.setCancelable(false);
			pdialog.getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT) );
			pdialog.setContentView(R.layout.progress_loading);
			pdialog.show();
		}

		ImageView imageView = (ImageView) pdialog.findViewById(R.id.iv_frame_loading);
		final AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
		// Starting the animation is posted to the view's queue, so it runs on a later pass of the
		// main loop rather than during this call.
		imageView.post(new Runnable() {
			@Override
			public void run() {
				frameAnimation.start();
			}
		});
		TextView textView = (TextView) pdialog.findViewById(R.id.tv_progress_message);
		// A null or empty message keeps the text already set by the layout or by an earlier call.
		if (!TextUtils.isEmpty(msg)){
			textView.setText(msg);
		}
	}

	/**
	 * 표시하고자 하는 메시지 내용을 변경한다.
	 * @param msg 프로그래스 바 다이얼로그에 표시하고자 하는 메시지 내용
	 */
	public void loadingMsg(String msg){
		if(pdialog!=null && pdialog.isShowing()){
			TextView textView = (TextView) pdialog.findViewById(R.id.tv_progress_message);
			if (!TextUtils.isEmpty(msg)){
				textView.setText(msg);
			}
		}

	}

	/**
	 * 프로그래스바를 숨긴다.
	 */
	public void hideLoading() {
		// Does nothing when no dialog exists or the dialog is already hidden.
		if(pdialog != null && pdialog.isShowing())
			pdialog.dismiss();
	}
}
