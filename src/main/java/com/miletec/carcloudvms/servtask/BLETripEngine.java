/*
 * A location trip engine driven by BLE ID events. A captured ID records its address and name and
 * starts a trip. A release stops the trip unless _triggerMode is true, and the stop is posted to
 * the data sampling handler.
 */
package com.miletec.carcloudvms.servtask;

import android.content.Context;
import android.util.Log;

/**
 * BLE Trip Device Engine
 */

public class BLETripEngine extends LocationTripEngine
        implements IDCaptureEventListener
{
    private static final String TAG = BLETripEngine.class.getSimpleName();
    private static final boolean trace = false;

    /**
     * Set only by onIDCaptured, so both device fields are null until the first capture.
     */
    private String _daddr;
    private String _dname;

    // when false, releasing the ID stops the trip
    public boolean _triggerMode = false;


    public BLETripEngine(MainServ.ServiceContext servContext, Context context, TripEngineEventListener listener)
    {
        super(servContext, context, listener);
    }

    public String getDeviceAddr()
    {
        return _daddr;
    }
    public String getDeviceName()
    {
        return _dname;
    }

    @Override
    public void onIDCaptured(String addr, String name)
    {
        Log.d(TAG, "ID Captured");
        _daddr = addr;
        _dname = name;
        // The trip starts directly on the callback's thread, unlike the stop below.
        startTrip();
    }

    @Override
    public void onIDReleased(String addr)
    {
        Log.d(TAG, "release ID");
        // stop trip when not in trigger mode
        if (!_triggerMode)
            getDataSamplingHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    stopTrip();
                }
            });
    }
}
