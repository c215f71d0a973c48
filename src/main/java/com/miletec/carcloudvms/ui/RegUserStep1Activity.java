/*
 * First registration step, where the user must accept the terms of service and the
 * location-information terms before moving on. A select-all checkbox drives the two term
 * checkboxes, and tapping a term row's text opens that terms page in WebViewActivity. The next
 * button checks both boxes in order before starting RegUserStep2Activity. This activity is not
 * finished when moving on, so going back from step two returns here with the boxes as they were
 * left.
 */
package com.miletec.carcloudvms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.miletec.carcloudvms.R;
import com.miletec.app.CZApplication;
import com.miletec.app.utils.AppHelper;
import com.miletec.app.utils.ViewHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RegUserStep1Activity extends Activity
{
    private final String TAG = this.getClass().getSimpleName();

    private static final boolean _blockToClearCache = true;

    protected Activity _this = this;
    private View _btnNext;
    private CheckBox _checkboxTos;
    private CheckBox _checkboxLocation;
    private CheckBox _checkboxAll;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg1);
        CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
        CZApplication.activateBackButton(_this, R.id.layout_back);
        ((CZApplication)getApplication()).registerActivity(this);
        ((TextView) findViewById(R.id.textview_title)).setText(getString(R.string.titlbar_term));

        // Each term checkbox is fetched through ViewHelper using its row id together with a child
        // id that both rows share.
        _checkboxTos = (CheckBox) ViewHelper.findViewByID(this, R.id.layout_tos, R.id.checkbox);
        _checkboxLocation = (CheckBox) ViewHelper.findViewByID(this, R.id.layout_location, R.id.checkbox);
        _checkboxAll = (CheckBox) findViewById(R.id.checkbox_all);
        // Toggling select-all copies its state to both term boxes, so unchecking it clears both.
        // Changing a single term box does not update select-all.
        _checkboxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                _checkboxTos.setChecked(isChecked);
                _checkboxLocation.setChecked(isChecked);
            }
        });
        _checkboxTos.setText(getString(R.string.reg_agree_tos));
        _checkboxLocation.setText(getString(R.string.reg_agree_location));

        _btnNext = findViewById(R.id.layout_next);
        _btnNext.setOnClickListener(onClickNext);

        TextView _textviewTosButton = (TextView) ViewHelper.findViewByID(this, R.id.layout_tos, R.id.textview);
        TextView _textviewLocationButton = (TextView) ViewHelper.findViewByID(this, R.id.layout_location, R.id.textview);
        _textviewTosButton.setOnClickListener(new OnGoTextClickListener("tos"));
        _textviewLocationButton.setOnClickListener(new OnGoTextClickListener("location"));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Opens a terms page for one kind; the kind both picks the title and becomes the query value
     * in the page URL.
     */
    class OnGoTextClickListener implements View.OnClickListener
    {
        protected String _kind;
        protected String _goClassname;

        public OnGoTextClickListener(String kind)
        {
            _kind = kind;
        }

        @Override
        public void onClick(View view)
        {
            JSONObject params = new JSONObject();
            try
            {
                // Only "tos" and "location" set a title; any other kind sends params with a url
                // but no title.
                if (_kind.equals("tos"))
                {
                    params.put("title", "이용약관");
                }
                else if (_kind.equals("location"))
                {
                    params.put("title", "위치정보 약관");
                }

                params.put("url", "https://www.vehicle-service.example/app/rules.jsp?kind=" + _kind);
            }
            catch (JSONException e)
            {
                // A JSONException from put is only printed; the intent is still started with
                // whatever params were built so far.
                e.printStackTrace();
            }

            Intent intent = new Intent(getApplication(), WebViewActivity.class);
            intent.putExtra("params", params.toString());
            startActivity(intent);
        }
    }

    View.OnClickListener onClickNext = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The do/while(false) gives a block that break can leave. The first unchecked term
            // shows its alert and stops, so when both are unchecked only the terms-of-service
            // alert appears.
            do
            {
                if (_checkboxTos.isChecked() == false)
                {
                    AppHelper.showSafeAlertDialog(_this, getString(R.string.guide),
                            getString(R.string.dlgdesc_agree_tos));
                    break;
                }

                if (_checkboxLocation.isChecked() == false)
                {
                    AppHelper.showSafeAlertDialog(_this, getString(R.string.guide),
                            getString(R.string.dlgdesc_agree_location));
                    break;
                }

                try
                {
                    Intent intent = new Intent(_this, RegUserStep2Activity.class);
                    startActivity(intent);
                }
                catch (Exception e)
                {
                    // Any exception from starting step two is only printed, which leaves the user
                    // on this screen.
                    e.printStackTrace();
                }
            } while (false);
        }
    };
}
