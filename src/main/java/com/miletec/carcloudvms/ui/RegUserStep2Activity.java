/*
 * Second registration step: collects an e-mail ID, the password twice, the driver name and the
 * phone number, checks them locally, then asks the server whether they can be registered. onCreate
 * prefills the ID, name and phone from the "regtemp" preferences when saveCache wrote them less
 * than a day ago. The confirm listener validates the fields in order and stops at the first
 * failure, showing an alert and focusing that field. When all checks pass, it posts the ID and
 * phone from a background task. Only a zero rescode stores the form through saveCache and opens
 * RegUserStep3Activity.
 */
package com.miletec.carcloudvms.ui;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.miletec.app.utils.HttpUtil;
import com.miletec.app.utils.ViewHelper;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegUserStep2Activity extends Activity
{
    private final String TAG = this.getClass().getSimpleName();

    private EditText _editID = null;
    private EditText _editPwd = null;
    private EditText _editPwdConfirm = null;
    private EditText _editName = null;
    private EditText _editPhoneNum = null;

    private AlertDialog _tempConfirmDialog;
    private Pattern _emailPattern = Pattern.compile("^[_a-z0-9-]+(.[_a-z0-9-]+)*@(?:[_a-zA-Z0-9-]+\\.)+\\w+$");


    Activity _this = this;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg2);
        CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
        CZApplication.activateBackButton(_this, R.id.layout_back);
        ((CZApplication)getApplication()).registerActivity(this);
        ((TextView) findViewById(R.id.textview_title)).setText(getString(R.string.titlbar_registration));

        //
        // temp cache info
        //
        SharedPreferences tempsharepref = getSharedPreferences("regtemp", Context.MODE_PRIVATE);
        // Defaults to -1 when nothing was cached, which makes the age check below fail so no
        // fields are prefilled.
        long cacheWriteDate = tempsharepref.getLong("writedate", -1);
        String myId = tempsharepref.getString("id", null);
        String name = tempsharepref.getString("name", null);
        String phontnum = tempsharepref.getString("phonenum", null);


        _editID = (EditText) ViewHelper.findViewByID(this, R.id.layout_id, R.id.edittext);
        _editID.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        _editPwd = (EditText) ViewHelper.findViewByID(this, R.id.layout_passwd, R.id.edittext);
        _editPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        _editPwdConfirm = (EditText) ViewHelper.findViewByID(this, R.id.layout_passwd_confirm, R.id.edittext);
        _editPwdConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        _editName = (EditText) ViewHelper.findViewByID(this, R.id.layout_name, R.id.edittext);
        _editPhoneNum = (EditText) ViewHelper.findViewByID(this, R.id.layout_phonenum, R.id.edittext);
        _editPhoneNum.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);



        _editID.setHint(getString(R.string.reg_input_hint_id));
        _editPwd.setHint(getString(R.string.reg_input_passwd));
        _editPwdConfirm.setHint(R.string.reg_input_passwd_confirm);
        _editName.setHint(getString(R.string.reg_input_name));
        _editPhoneNum.setHint(getString(R.string.reg_input_phonum));

        // The cache is honoured for one day, since 1000*60*60*24 = 86,400,000 ms. Data written 2
        // hours ago is restored and data 25 hours old is ignored. The stored password is not read
        // back here.
        if (System.currentTimeMillis() - cacheWriteDate < (1000 * (60 * 60 * 24))) // 1일
        {
            _editID.setText(myId);
            _editName.setText(name);
            _editPhoneNum.setText(phontnum);
        }

        View btnNext = findViewById(R.id.layout_next);

        TextView labelID = (TextView)ViewHelper.findViewByID(this, R.id.layout_id, R.id.subtitle);
        labelID.setText(R.string.email);

        TextView labelPwd = (TextView)ViewHelper.findViewByID(this, R.id.layout_passwd, R.id.subtitle);
        labelPwd.setText(R.string.passwd);

        TextView labelPwdConfirm = (TextView)ViewHelper.findViewByID(this, R.id.layout_passwd_confirm, R.id.subtitle);
        labelPwdConfirm.setText(R.string.regdlg_passwd_recheck);

        TextView labelName = (TextView)ViewHelper.findViewByID(this, R.id.layout_name, R.id.subtitle);
        labelName.setText(R.string.driver_name);

        TextView labelPhoneNum = (TextView)ViewHelper.findViewByID(this, R.id.layout_phonenum, R.id.subtitle);
        labelPhoneNum.setText(R.string.phonenum);


        // If the layout lacks the next button, no confirm listener is attached.
        if (btnNext != null)
        {
            btnNext.setOnClickListener(onClickConfirm);
        }
    }


    /**
     * Stores the current form under "regtemp" with the present time as writedate, which restarts
     * the one-day window checked in onCreate; apply writes asynchronously. It is called only after
     * the server returns rescode 0.
     */
    private void saveCache()
    {
        SharedPreferences tempsharepref = getSharedPreferences("regtemp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = tempsharepref.edit();
        editor.putString("id", _editID.getText().toString());
        editor.putString("name", _editName.getText().toString());
        editor.putString("phonenum", _editPhoneNum.getText().toString());
        editor.putLong("writedate", System.currentTimeMillis());
        editor.putString("passwd", _editPwd.getText().toString());
        editor.apply();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    private View.OnClickListener onClickConfirm = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {


            String userId = _editID.getEditableText().toString();
            if (userId == null || userId.trim().length() == 0)
            {
                AppHelper.showSafeAlertDialog(_this, getString(R.string.guide), getString(R.string.reg_input_id));
                _editID.requestFocus();
                return;
            }

            // The ID is trimmed before matching, so leading or trailing spaces do not fail the
            // check.
            if (_emailPattern.matcher(userId.trim()).matches() == false)
            {
                AppHelper.showSafeAlertDialog(_this, getString(R.string.guide), getString(R.string.dlgdesc_check_email));
                _editID.requestFocus();
                return;
            }

            String passwd = _editPwd.getEditableText().toString();
            // Length is counted after trimming: "  abc12  " counts 5 and is rejected, while
            // "abc123" passes.
            if (passwd == null || passwd.trim().length() < 6)
            {
                AppHelper.showSafeAlertDialog(_this, getString(R.string.guide), getString(R.string.reg_msg_check_passwd));
                _editPwd.requestFocus();
                return;
            }

            String passwdConfirm = _editPwdConfirm.getEditableText().toString();
            if (passwdConfirm == null || passwdConfirm.trim().length() < 6)
            {
                AppHelper.showSafeAlertDialog(_this, getString(R.string.guide), getString(R.string.reg_msg_input_passwd_retry));
                _editPwdConfirm.requestFocus();
                return;
            }

            String name = _editName.getEditableText().toString();
            if (name == null || name.trim().length() == 0)
            {
                AppHelper.showSafeAlertDialog(_this, getString(R.string.guide), getString(R.string.dlgdesc_notallow_emptyname));
                _editName.requestFocus();
                return;
            }


            String phoneNum = _editPhoneNum.getEditableText().toString();
            if (phoneNum == null || phoneNum.trim().length() == 0)
            {
                AppHelper.showSafeAlertDialog(_this, getString(R.string.guide), getString(R.string.dlgdesc_notallow_emptytel));
                _editPhoneNum.requestFocus();
                return;
            }

            // 패스워드 일치 여부 확인
            if (_editPwd.getEditableText().toString().equals(_editPwdConfirm.getEditableText().toString()) == false)
            {
                // Equality is checked on the untrimmed text after both lengths have passed, so
                // "abc123" and "abc123 " count as different.
                AppHelper.showSafeAlertDialog(_this, getString(R.string.confirm), getString(R.string.regdlg_msg_passwdnotequal));
                return;
            }

            // The network call runs off the main thread through AsyncTask.execute. The listener
            // returns at once, and the result is handled inside the runnable.
            Runnable run = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // 인터넷 상에서 운전자 등록 정보를 이용하여 이메일 정보 유무 확인
                        String ret = HttpUtil.sendHttpPostRequest("https://www.vehicle-service.example/api/check_driver_reginfo",
                                new JSONObject()
                                        .put("id", _editID.getText().toString())
                                        .put("email", _editID.getText().toString())
                                        .put("tel", _editPhoneNum.getText().toString()));

                        // The request sends the ID text as both id and email. The reply must be a
                        // JSON object; otherwise the JSONException below reports a format error.
                        JSONObject resobj = new JSONObject(ret);
                        // A missing rescode becomes -1 and falls through to the generic failure
                        // branch, which shows resdesc.
                        int rescode = resobj.optInt("rescode", -1);
                        // A rescode of 0 means the ID is free, so the form is cached and step
                        // three opens. A rescode of 2 means the ID is already registered, and
                        // anything else shows the server's resdesc.
                        if (rescode == 0)
                        {
                            saveCache();


                            Intent intent = new Intent(_this, RegUserStep3Activity.class);
                            startActivity(intent);
                        }
                        else if (rescode == 2)
                        {
                            AppHelper.showSafeAlertDialog(_this, getString(R.string.guide), String.format("이미 가입된 아이디 입니다. 다른 아이디를 입력하여주세요."));
                        }
                        else
                        {
                            AppHelper.showSafeAlertDialog(_this, getString(R.string.guide), String.format("서버 확인 실패: %s", resobj.optString("resdesc")));
                        }
                    }
                    catch (JSONException e)
                    {
                        AppHelper.showSafeAlertDialog(_this, getString(R.string.guide), String.format("가입 진행이 불가합니다. 서버 응답이 포멧에 맞지 않습니다. (error:%s)", e.getMessage()));
                    }
                    catch (IOException e)
                    {
                        // IOException covers failed communication and is reported together with
                        // its message.
                        AppHelper.showSafeAlertDialog(_this, getString(R.string.guide), String.format("가입 진행이 불가합니다. 데이터 통신이 되지 않거나 서비스사 사정으로 진행되지 않습니다. (error:%s)", e.getMessage()));
                    }
                }
            };

            AsyncTask.execute(run);


        }
    };

    /**
     * Accepts a 010, 011 or 016–019 prefix, optional separators, a 3–4 digit middle and a 4-digit
     * end; for example, "011 123 4567" passes.
     */
    private static boolean isValidCellPhoneNumber(String cellPhoneNumber)
    {
        boolean returnValue = false;
        try
        {
            String regex = "^\\s*(010|011|016|017|018|019)(-|\\)|\\s)*(\\d{3,4})(-|\\s)*(\\d{4})\\s*$";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(cellPhoneNumber);
            returnValue = m.matches();

            // A matched number starting with 010 must also have 11 characters once hyphens are
            // removed. "010-1234-5678" becomes "01012345678" and passes, while "010-123-5678"
            // gives 10 and fails.
            if (returnValue && cellPhoneNumber != null && cellPhoneNumber.length() > 0)
            {
                if (cellPhoneNumber.startsWith("010") && cellPhoneNumber.replace("-", "").length() != 11)
                {
                    returnValue = false;
                }
            }
        }
        catch (Exception e)
        {
            // ignore.
        }
        // A null argument makes the matcher throw, which the catch swallows, so null returns
        // false.
        return returnValue;
    }
}
