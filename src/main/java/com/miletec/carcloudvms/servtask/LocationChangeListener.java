/*
 * Single callback that receives each new location fix.
 */
package com.miletec.carcloudvms.servtask;

import android.location.Location;

public interface LocationChangeListener {
    void onLocationChanged(final Location location);
}
