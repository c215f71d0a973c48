/*
 * Finishes driver sign-up: the user types a group code, and a background runnable sends it to
 * SesatReqHelper.registerDriver together with the id, name, phone number and password saved
 * earlier in the "regtemp" preferences. On success the saved fields are cleared, the application
 * is asked to finish all its activities, and StartupActivity starts in auto_login mode with the
 * returned account id and the saved credentials. A server result code or an I/O error ends the
 * runnable early with an alert, so the saved fields stay for another try. Calls must run in order:
 * the click queues _task_register, which sets _accountsid before it posts the UI-thread step that
 * reads it.
 */
package com.miletec.carcloudvms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.miletec.carcloudvms.R;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.ViewHelper;
import com.miletec.app.utils.lib.SesatReqHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RegUserStep3Activity extends Activity
{
    private static final boolean _blockToClearCache = false;

    private final String TAG = getClass().getSimpleName();

    /**
     * Outer-activity reference for the anonymous listener and runnables, where this would mean the
     * inner object.
     */
    protected Activity _this = this;

    private EditText _editGCode = null;

    private View _nextBtn = null;
    /**
     * Set on the worker thread from the reply's "accountsid" value (an empty string when the key
     * is absent), then read by the UI-thread runnable that starts StartupActivity.
     */
    private String _accountsid;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg3);
        CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
        ((TextView) findViewById(R.id.textview_title)).setText(getString(R.string.titlbar_registration));
        CZApplication.activateBackButton(_this, R.id.layout_back);

        ((CZApplication)getApplication()).registerActivity(this);

        ((TextView) ViewHelper.findViewByID(this, R.id.layout_content, R.id.title)).setText(getString(R.string.groupcode_add_title));
        ((TextView) ViewHelper.findViewByID(this, R.id.layout_content, R.id.desc)).setText(getString(R.string.groupcode_add_desc));
        _editGCode = (EditText) ViewHelper.findViewByID(this, R.id.layout_content, R.id.edittext);
        // Plain text with a keyboard that starts each word with a capital; the typed value is sent
        // unchanged.
        _editGCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        _editGCode.setHint(getString(R.string.dlgdesc_startup_emptygroupcode));

        // 그룹인증 Next
        _nextBtn = findViewById(R.id.layout_next);
        _nextBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String gcode = _editGCode.getEditableText().toString();
                // Only an exactly empty field is refused here; anything else, spaces included, is
                // sent as typed.
                if(gcode.equals(""))
                {
                    AppHelper.showSafeAlertDialog(_this, getString(R.string.guide), getString(R.string.dlgdesc_input_gcode));
                    // The hint is recoloured in the main colour so the empty field stands out
                    // after the alert.
                    _editGCode.setHintTextColor(getResources().getColor(R.color.colorMain));
                    _editGCode.requestFocus();
                }
                else {
                    // Registration does network I/O, so it runs on the shared AsyncTask executor
                    // rather than the UI thread; repeated taps queue more than one task, run one
                    // after another.
                    AsyncTask.execute(_task_register);
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    public Runnable _task_register = new Runnable()
    {
        @Override
        public void run()
        {
            // "regtemp" holds the id, name, phone number and password saved by the earlier steps;
            // a missing key reads as null.
            SharedPreferences _sp = getSharedPreferences("regtemp", Context.MODE_PRIVATE);
            long writedate = _sp.getLong("writedate", -1);
            String cachedID = _sp.getString("id", null);
            String name = _sp.getString("name", null);
            String phonenum = _sp.getString("phonenum", null);
            String cachedPasswd = _sp.getString("passwd", null);
            // Read on the worker thread when the task runs, so it holds the field's text at that
            // moment, not at the tap.
            String gcode = _editGCode.getText().toString();
            // An earlier tap's task has registered the driver and cleared the saved fields.
            if (cachedID == null)
                return;

            try
            {
                // Stays null only if building the object throws; the name is percent-encoded by
                // encodeURIComponent, the other values go in as stored, and the saved id fills
                // both login_id and email.
                JSONObject qparams = null;

                try
                {
                    qparams = new JSONObject()
                            .put("gcode", gcode)
                            .put("login_id", cachedID)
                            .put("login_pw", cachedPasswd)
                            .put("email", cachedID)
                            .put("name", encodeURIComponent(name))
                            .put("tel", phonenum);
                }
                catch (JSONException e)
                {
                    // json 파라미터는 언제나 정상생성 되기 때문에 예외
                }

                try
                {
                    // A refusal from the server arrives as SesatQueryException with a result code
                    // and is handled just below; an IOException skips to the outer catch.
                    JSONObject recvjson = SesatReqHelper.registerDriver(
                            "https://www.fleet-service.example/api/register_driver",
                            gcode, qparams);
                    _accountsid = recvjson.optString("accountsid");

                    // 임시데이터 삭제
                    SharedPreferences.Editor editor = _sp.edit();
                    // Clearing drops every regtemp key, the password included, so a task still
                    // queued from another tap finds no id and returns without sending.
                    editor.clear();
                    editor.apply();

                }
                catch (SesatReqHelper.SesatQueryException e)
                {
                    // Code 2 means the e-mail is already registered and the user must go back a
                    // step; 3 means the group code is unknown; any other code shows the code and
                    // the server's description. Each case returns before the UI-thread step, so
                    // nothing is cleared or launched.
                    switch (e.getResCode())
                    {
                        case 2:
                            AppHelper.showSafeAlertDialog(_this, getString(R.string.guide),
                                    String.format("이미 가입된 이메일입니다. 이전단계로 가서 다시 입력하여 주세요 "));
                            return;
                        case 3:
                            AppHelper.showSafeAlertDialog(_this, getString(R.string.guide),
                                    String.format("등록되지 않은 기업코드입니다. 다시 입력 바랍니다."));
                            return;
                        default:
                            AppHelper.showSafeAlertDialog(_this, getString(R.string.guide),
                                    String.format("서버 실패 응답(%d): %s", e.getResCode(), e.getResDesc()));
                            return;
                    }
                }
            }
            catch (IOException e)
            {
                // A communication failure shows the communication-failure text and the bad-format
                // text together, as "first (second)".
                AppHelper.showSafeAlertDialog(_this,
                        getString(R.string.dlgtitle_notice),
                        String.format("%s (%s)",
                                getString(R.string.dlgdesc_failt_to_comm_server),
                                getString(R.string.dlgdesc_bad_format)));
                return;
            }
            // Reached only after a successful registration; finishing the activities and starting
            // the next one run on the main thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ((CZApplication)getApplication()).finishAllActivity();
                    try
                    {
                        // The startup class is looked up by name, so a missing class throws
                        // ClassNotFoundException into the catch below.
                        Intent intent =
                                new Intent(_this, Class.forName(String.format("com.miletec.carcloudvms.StartupActivity")));
                        intent.putExtra("startmode", "auto_login");
                        // StartupActivity gets the credentials as one JSON string in "params",
                        // with the keys accountsid, loginid and passwd, next to startmode
                        // auto_login.
                        intent.putExtra("params", new JSONObject()
                                .put("accountsid", _accountsid)
                                .put("loginid", cachedID)
                                .put("passwd", cachedPasswd)
                                .toString());
                        startActivity(intent);
                        finish();
                    }
                    catch (Exception e)
                    {
                        // Any failure here, from the class lookup or a JSON put, is printed and
                        // shown as an Error dialog with the exception message.
                        e.printStackTrace();
                        AppHelper.showSafeAlertDialog(_this,
                                "Error", e.getMessage());
                    }
                }
            });
        }
    };


    /**
     * Percent-encodes the way JavaScript's encodeURIComponent does: URLEncoder does form encoding,
     * then the replacements turn + into %20 and put back ! ' ( ) ~ as literal characters. For "a b
     * (c)!", URLEncoder gives "a+b+%28c%29%21" and the result is "a%20b%20(c)!". A literal + in
     * the input was already encoded as %2B, so the first replacement leaves it alone.
     */
    public static String encodeURIComponent(String s)
    {
        String result = null;

        try
        {
            result = URLEncoder.encode(s, "UTF-8")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~");
        }

        // This exception should never occur.
        catch (UnsupportedEncodingException e)
        {
        }

        // Null only when UTF-8 is reported as unsupported.
        return result;
    }

}
