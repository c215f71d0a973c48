/*
 * Sends a typed group code, together with the stored user object, to add the driver to another
 * group. Once the remote service is bound, the user data set is read into _userObj, and only then
 * is the Next button wired, so taps before binding, or after a failed read, do nothing. A tap
 * trims the code and hides the keyboard. An empty code shows a notice; otherwise the code is
 * stored in _gCode and _task_add_group runs on AsyncTask's background executor, which closes the
 * screen when the reply is non-null.
 */
package com.miletec.carcloudvms.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.ViewHelper;
import com.miletec.app.utils.lib.SesatReqHelper;
import com.miletec.carcloudvms.R;

import java.io.IOException;

import org.json.JSONObject;

public class AddGroupActivity extends AppCommonActivity {
    protected String TAG = getClass().getSimpleName();
    @SuppressWarnings("unused")
    protected boolean trace=false;
    protected Activity _this = this;
	private EditText _editGCode=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_group);
		CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
		CZApplication.activateBackButton(this, R.id.layout_back);
		((TextView)findViewById(R.id.textview_title)).setText( getString(R.string.dlgdesc_title_add_group) );

		((TextView)ViewHelper.findViewByID(this, R.id.layout_content, R.id.title)).setText( getString(R.string.groupcode_add_title) );
		((TextView)ViewHelper.findViewByID(this, R.id.layout_content, R.id.desc)).setText( getString(R.string.groupcode_add_desc) );
		_editGCode = (EditText) ViewHelper.findViewByID(this, R.id.layout_content, R.id.edittext);
		// Cap-words input capitalises the first letter of each word as the code is typed.
		_editGCode.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		_editGCode.setHint(getString(R.string.dlgdesc_startup_emptygroupcode));
	}

	@Override
	public void onRemoteMessage(int msgId, int errCode, final Bundle bundle) {
	}

	JSONObject _userObj;

	@Override
	public void onResumeWithBinding(Messenger remoteMsg) {
		try {
			_userObj=_remoteUIHelper.requestJSONObjectServFun("read_data_set", 0, "user", null);
			findViewById(R.id.txt_next).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					String gCode=_editGCode.getText().toString().trim();
					InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_editGCode.getWindowToken(),0);
					// A code made only of spaces trims to empty and gets the same notice.
					if(gCode.length()==0) {
						AppHelper.showSafeAlertDialog(_this,getString(R.string.dlgtitle_notice),
								getString(R.string.dlgdesc_error_group_code));
					}else{
						// The code goes through a field because the shared Runnable takes no
						// arguments; the field is read when the background task actually runs.
						_gCode=gCode;
						AsyncTask.execute(_task_add_group);
					}
				}
			});
		} catch (Exception e) {
			AppHelper.showSafeAlertDialog(_this, "Error", e.toString());
		}

	}
	String _gCode="";
	public Runnable _task_add_group=new Runnable() {
		@Override public void run() {
			JSONObject result = null;
			try {
				// This runs off the main thread; an IOException is only printed, which leaves
				// result null, so the screen stays open with no message.
				result= SesatReqHelper.addDriverOtherGroup("https://www.fleet-service.example/api/add_driver_othergroup", _gCode, _userObj);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SesatReqHelper.SesatQueryException e) {
				AppHelper.showSafeAlertDialog(_this,getString(R.string.dlgtitle_notice),
						String.format("%s", e.toString()));
			}
			if(result!=null) {
				finish();
			}
		}
	};
}
