/*
 * Records a trip from the fused location provider. create builds the provider client and a
 * callback that stores each fix as the last location. manualStartTrip, which startTrip also uses,
 * asks for high-accuracy updates on the sampling handler's looper, and stopTrip cancels them.
 * doSampling compares the last fix with the previous one, skips fixes that are unchanged, under 2
 * m away or too far for the time elapsed, and fills the sample with coordinates and deltas. The
 * start, update and end hooks add a sample's deltadist to the trip and attach a drivingdata
 * record.
 */
package com.miletec.carcloudvms.servtask;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.miletec.app.utils.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationTripEngine extends TripEngine implements LocationChangeListener, TripEngine.ManualStartAvailable {
    private static final String TAG = LocationTripEngine.class.getSimpleName();
    private static final boolean trace = true;

    /**
     * Set in create; manualStartTrip and stopTrip dereference it, so create must run first.
     */
    private FusedLocationProviderClient _fusedLocationProviderClient = null;
    /**
     * The fix seen by the previous doSampling call. manualStartTrip resets it to null so that the
     * first sample of a trip reports zero deltas.
     */
    private Location _preLoc = null;
    protected Location getPrevLocation() { return _preLoc; }
    private Location _lastLocation = null;

    protected LocationCallback _defaultLocationCallback;
    protected LocationListener _defaultLocationListener;
    private boolean _locationAcquireEnabled = false;
    private long _loccationAcquireStartTime;
    private long _lastLocationAcireTime;
    private Context _appContext;
    public LocationTripEngine(MainServ.ServiceContext servctx,
                              Context appContext,
                              TripEngineEventListener tripEngineEventListener) {
        super(servctx, tripEngineEventListener);
        _appContext = appContext;
    }

    @Override
    public void create() {
        super.create();
        _fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(_appContext);
        _defaultLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onLocationChanged(locationResult.getLastLocation());
            }
        };
        _defaultLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (trace) Log.e(TAG, String.format("location changed (delete this)"));
                LocationTripEngine.this.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                if (trace) Log.e(TAG, String.format("fused status changed  (delete this)" + status));
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
    }

    /**
     * Runs for each fix the callback delivers. It only stores the fix; doSampling later decides
     * whether to use it.
     */
    @Override
    public void onLocationChanged(Location location) {
        _lastLocation = location;
        _lastLocationAcireTime = System.currentTimeMillis();
    }

    public Location getLastLocation() {
        return _lastLocation;
    }

    /**
     * Returns false and changes nothing when a trip is already running. Otherwise it returns true,
     * even if location permission is missing.
     */
    protected boolean manualStartTrip() {
        if(isTripStarted()) {
            return false;
        }
        // Updates are requested every 5 s, at most every 1 s, and only after a move of at least 10
        // m, at high accuracy.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(5000)
                .setFastestInterval(1000)
                .setSmallestDisplacement(10)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        try {
            _preLoc = null;
            // A placeholder fix at -1 latitude, longitude and altitude gives the first sample of a
            // trip coordinates before any real fix arrives.
            if (_lastLocation == null) {
                /* 마지막 위치가 없으면 bogus 를 넣어 둔다. 3가지 항목을 쳌 : 위도, 경도, 고도 */
                _lastLocation = new Location("");
                _lastLocation.setLatitude(-1);
                _lastLocation.setLongitude(-1);
                _lastLocation.setAltitude(-1);

            }
            _locationAcquireEnabled = true;
            _loccationAcquireStartTime = System.currentTimeMillis();
            // Passing the sampling handler's looper makes the callback, and so every write of
            // _lastLocation, run on that handler's thread.
            _fusedLocationProviderClient.requestLocationUpdates(locationRequest, _defaultLocationCallback, getDataSamplingHandler().getLooper());
        } catch (java.lang.SecurityException e) {
            // permissions for location are not set.
            e.printStackTrace();
            /* 비상용 */
            _lastLocation = new Location("");
        }
        finally {
            // sampleUpdated runs on both the success path and the SecurityException path.
            sampleUpdated();
        }
        return true;
    }

    @Override
    public void startTrip() {
        manualStartTrip();
    }

    @Override
    public void stopTrip() {
        // Updates are removed before the base class ends the trip.
        _fusedLocationProviderClient.removeLocationUpdates(_defaultLocationCallback);
        super.stopTrip();
    }

    /**
     * Returns false when the current fix should not become a sample. In every path past the first
     * check, the current fix becomes _preLoc so the next call compares against it.
     */
    @Override
    protected boolean doSampling(final JSONObject sample, final long timestamp) {
        boolean sampled = false;
        Location currentLoc = getLastLocation();
        Location prevLoc = getPrevLocation();
        // This is a reference comparison, so it only catches the case where _lastLocation has not
        // been replaced since the last call, including both being null. An equal but distinct fix
        // passes.
        if(prevLoc == currentLoc) {
            // 이전위치와 현재위치가 같다면 좌표가 변하지 않는 것이다.
            sampled = false;
            return sampled;
        }

        /* 두번 연속 측위되는 거리가 2M 아래면 거르는 것으로 한다. */
        if(prevLoc != null) {
            float dist_between_prev_and_current = Float.NEGATIVE_INFINITY;
            try {
                float[] fs = new float[1];
                Location.distanceBetween(prevLoc.getLatitude(), _preLoc.getLongitude(),
                        currentLoc.getLatitude(), currentLoc.getLongitude(),
                        fs);
                dist_between_prev_and_current = fs[0];
                // Moves under 2 m, or over 100 m per second between the fixes (counting at most
                // the 5 s update interval), are dropped as jitter or jumps, but still become the
                // new previous fix.
                if (dist_between_prev_and_current < 2) {
                    _preLoc = currentLoc;
                    sampled =  false;
                    return sampled;
                }
                float secs_between = (currentLoc.getElapsedRealtimeNanos() - prevLoc.getElapsedRealtimeNanos()) / 1e9f;
                // Example: fixes 0.5 s apart clamp to 1 s and allow at most 100 m. Fixes 12 s
                // apart clamp to 5 s and allow 500 m, so a 600 m step is skipped.
                if (dist_between_prev_and_current > 100 * Math.min(5, Math.max(1, secs_between))) {
                    _preLoc = currentLoc;
                    sampled =  false;
                    return sampled;
                }
            }catch (Exception e) {
                e.printStackTrace();
                _preLoc = currentLoc;
                sampled =  false;
                return sampled;
            }
        }

        try {
            if (currentLoc != null) {
                sample.put("lati", currentLoc.getLatitude()).put("longi", currentLoc.getLongitude())
                        .put("alti", currentLoc.getAltitude())
                        .put("accuracy", currentLoc.getAccuracy())
                        .put("locatetime", currentLoc.getTime());
                // getSpeed is in metres per second, so multiplying by 3600 gives metres per hour,
                // truncated to an int; 5 m/s becomes 18000.
                sample.put("speed", (int) (currentLoc.getSpeed() * 3600));
            } else {
                sample.put("speed", 0);
            }
            Location rloc = getPrevLocation();
            if(rloc  == null) {
                sample.put("speed_from_delta", 0.0);
                sample.put("deltadist",  0.0);
                sample.put("deltams",  0);
            }else {
                long v_time = currentLoc.getTime() - rloc.getTime();
                float[] f = new float[1];
                Location.distanceBetween(rloc.getLatitude(), rloc.getLongitude(),
                        currentLoc.getLatitude(), currentLoc.getLongitude(),
                        f);
                float dist_between = f[0];
                // Example: 50 m over 5000 ms gives 10 m/s, stored as speed_from_delta 36000 metres
                // per hour. A zero time gap gives 0 instead of dividing by zero.
                float v_speed = v_time == 0 ? 0.0f : dist_between * 1000 / v_time; // m/s
                sample.put("speed_from_delta", (int) (v_speed * 60 * 60));
                sample.put("deltadist", dist_between);
                sample.put("deltams", v_time);
            }
            sampled = true;
        }catch(Exception e) {
            e.printStackTrace();
        }finally {
            // _preLoc advances even when a put throws, so a failing fix is not compared against
            // again.
            _preLoc = currentLoc;
        }

        return sampled;
    }

    /**
     * Shared by the start, update and end hooks. sdst is taken from the vehicle's trip_odo
     * property only when tripdata has none yet, so it keeps the value set at trip start. dist
     * grows by the sample's deltadist, so 120.5 plus 8.2 gives 128.7. A JSON failure is printed
     * and leaves tripdata partly updated.
     */
    protected void _doGeneratingTripData(String tsid, int privilege, JSONObject tripdata, final JSONObject sample, final long timestamp) {
        try {
            tripdata.put("sdst", tripdata.optLong("sdst", getMainServContext().getVehicleImageProp().optLong("trip_odo")))
                    .put("dist", tripdata.optDouble("dist",0.0)+sample.optDouble("deltadist",0.0d))
                    .put("speed", sample.optDouble("speed",0.0d));
            JSONHelper.silentPut(tripdata, "timestamp", timestamp);

            // A fresh drivingdata object replaces the previous one on every call, so tripdata
            // carries only the latest point.
            JSONHelper.silentPut(tripdata, "drivingdata", buildDrivingData(tripdata, privilege, sample));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void doGeneratingTripStart(String tsid, JSONObject tripdata, final JSONObject sample, final long timestamp) {
        super.doGeneratingTripStart(tsid, tripdata, sample, timestamp);
        // Trip start records its point at high privilege, as trip end does; updates use low
        // privilege.
        _doGeneratingTripData(tsid, DD_HIGH_PRIVILEGE, tripdata, sample, timestamp);
    }

    @Override
    protected boolean doGeneratingTripUpdate(String tsid, JSONObject tripdata, final JSONObject sample, final long timestamp) {
        super.doGeneratingTripUpdate(tsid, tripdata, sample, timestamp);
        _doGeneratingTripData(tsid, DD_LOW_PRIVILEGE, tripdata, sample, timestamp);
        return true;
    }

    @Override
    protected void doGeneratingTripEnd(String tsid, JSONObject tripdata, final JSONObject sample, final long timestamp) {
        super.doGeneratingTripEnd(tsid, tripdata, sample, timestamp);
        sample.remove("deltadist"); // the last sample's distance is already in the trip
        // With deltadist removed, dist stays unchanged while the end point is still recorded at
        // high privilege.
        _doGeneratingTripData(tsid, DD_HIGH_PRIVILEGE, tripdata, sample, timestamp);
    }

    /**
     * Reuses the drivingdata left in tripdata by the last hook: it zeroes the speed and refreshes
     * ts and timestamp from tripdata. If tripdata has no drivingdata, the put on null throws and
     * is caught, so only privilege gets set.
     */
    @Override
    protected void doGeneratingNoshow(String tsid, JSONObject tripdata, final long timestamp) {
        super.doGeneratingNoshow(tsid, tripdata, timestamp);
        JSONHelper.silentPut(tripdata, "privilege", DD_LOW_PRIVILEGE);
        JSONObject drivingData = tripdata.optJSONObject("drivingdata");
        try {
            drivingData.put("speed", 0)
                    .put("ts", tripdata.optDouble("ts"))
                    .put("timestamp", tripdata.optLong("timestamp"));
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fields match the drivingdata table columns. Coordinates default to -1 when the sample
     * has none, and speed, ts and dist default to 0. tsid may be null, and ddtype is always s.
     */
    private JSONObject buildDrivingData(final JSONObject tripdata,
                                        int privilege,
                                        final JSONObject sample) {
        JSONObject drivingdata = new JSONObject();
        try {
            drivingdata.put("privilege", privilege)
                    .put("tsid", tripdata.optString("tsid",null))
                    .put("lati", sample.optDouble("lati", -1.0d))
                    .put("longi", sample.optDouble("longi", -1.0d))
                    .put("alti", sample.optDouble("alti", -1.0d))
                    .put("speed", sample.optDouble("speed", 0.0d))
                    .put("ts", tripdata.optDouble("ts",0.0d))
                    .put("dist", tripdata.optDouble("dist",0.0d))
                    .put("fco", tripdata.optLong("fco",0l))
                    .put("timestamp", tripdata.optLong("timestamp"))
            ;
            drivingdata.put("ddtype", "s");
        }catch(JSONException e) {
            e.printStackTrace();
        }
        return drivingdata;
    }
}
