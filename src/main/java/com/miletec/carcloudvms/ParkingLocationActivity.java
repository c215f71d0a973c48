/*
 * Shows the activity_parking_location layout with the shared back button and debug name tag, and
 * holds no logic of its own.
 */
package com.miletec.carcloudvms;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.miletec.app.CZApplication;

/**
 * 차량 현재 위치 화면
 */

public class ParkingLocationActivity extends AppCompatActivity {
    protected String TAG = getClass().getSimpleName();
    protected Activity _this = this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_location);

        CZApplication.attachDbgNameTag(this, findViewById(android.R.id.content), "outlayer", TAG);
        CZApplication.activateBackButton(this, R.id.layout_back);
    }
}
