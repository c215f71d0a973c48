// Stand-in for Google Play services' maps Marker: a copy of the options it was added with, kept in its map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private final String title;
    final BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker; owner is the map's list of markers. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        position = options.position;
        title = options.title;
        icon = options.icon;
        owner.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        position = latlng;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        owner.remove(this);
    }
}
