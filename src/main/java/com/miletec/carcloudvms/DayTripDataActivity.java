package com.miletec.carcloudvms;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.miletec.app.CZApplication;

public class DayTripDataActivity extends AppCompatActivity {
	protected String	TAG = getClass().getSimpleName();
	protected Activity _this=this;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tripdata_daybyday);
        

        CZApplication.attachDbgNameTag(this, this.findViewById(android.R.id.content),"outlayer",TAG);
        CZApplication.activateBackButton(this, R.id.layout_back);
    }
}
