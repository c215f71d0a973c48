// Stand-in for Google Play services' FusedLocationProviderClient: hands on to the platform LocationManager's GPS and
// network providers. getLastLocation completes with the newer of their last known locations (null when none);
// requestLocationUpdates registers a platform listener per provider that passes each location on as a LocationResult.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final Map<LocationCallback, List<LocationListener>> listeners = new HashMap<>();
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime()))
                newest = location;
        }
        // Completes the task before returning, whereas the real client's task may complete later.
        source.setResult(newest);
        return source.getTask();
    }

    /** A null looper means the calling thread's looper, as with the platform. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        List<LocationListener> list = new ArrayList<>();
        for (String provider : PROVIDERS) {
            if (!locationManager.getAllProviders().contains(provider))
                continue;
            LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            // Only interval and smallestDisplacement reach the platform; unlike the fused
            // provider, priority, fastestInterval and maxWaitTime are ignored, so no result ever
            // carries more than one location.
            locationManager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, listener,
                    looper != null ? looper : Looper.myLooper());
            list.add(listener);
        }
        synchronized (listeners) {
            listeners.put(callback, list);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> list;
        synchronized (listeners) {
            list = listeners.remove(callback);
        }
        if (list != null)
            for (LocationListener listener : list)
                locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
