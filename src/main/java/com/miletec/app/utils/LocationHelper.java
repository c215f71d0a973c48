package com.miletec.app.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;

public class LocationHelper {
    
    /**
     * gps model enabled 
     * @param context
     * @return
     */
    public static boolean isGPSProviderEnabled(Context context){
        // A null LocationManager from the context reports GPS as disabled.
        return isGPSProviderEnabled((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
    }
    
    /**
     * gps model enabled 
     * 
     * @param mLocationManager
     * @return
     */
    public static boolean isGPSProviderEnabled(LocationManager mLocationManager){
        if(mLocationManager != null){
            return mLocationManager .isProviderEnabled ( LocationManager.GPS_PROVIDER );
        }
        return false;
    }
    
    /**
     * The caller must already hold location permission, because the lint check is suppressed here.
     */
    @SuppressLint("MissingPermission")
    @WorkerThread
    public static Location getCurrentLocationByFusedAPI(Context context){
    
        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        // A one-element array lets the anonymous listener write a result that this method can
        // read.
        final Location[] mLocation = {null};

        Task<Location> lastLocation = mFusedLocationClient.getLastLocation();
        lastLocation
            .addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // Got last known location. In some rare situations this can be null.

                    if (location != null) {
                        mLocation[0] = location ;
                    }
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    return ;
                }
            });
        // The listeners run later on the main thread, so this worker thread waits for the task's
        // result; null when there is no last location or the task failed.
        try {
            mLocation[0] = Tasks.await(lastLocation);
        } catch (ExecutionException | InterruptedException e) {
        }
        if(mLocation[0] != null){
            return mLocation[0];
        }else
            return null;
    }
}
