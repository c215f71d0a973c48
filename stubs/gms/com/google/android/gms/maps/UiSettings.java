// Stand-in for Google Play services' maps UiSettings: keeps the switches it is given.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean allGesturesEnabled = true;
    boolean zoomControlsEnabled;

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
