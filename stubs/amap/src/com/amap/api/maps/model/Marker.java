// Stand-in for the AMap SDK (com.amap.api.maps.model.Marker): a marker kept by its AMap.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.ArrayList;

/**
 * Equality is identity: a click hands back the same instance that addMarker returned.
 */
public class Marker {

    private final AMap map;
    private final LatLng position;
    private final String title;
    private volatile Object object;
    private final ArrayList<BitmapDescriptor> icons;
    private volatile float anchorU = 0.5F;
    private volatile float anchorV = 1.0F;
    private volatile boolean removed;

    /**
     * The position is fixed once the marker is built, unlike the AMap SDK's Marker, which can be
     * moved later with setPosition.
     */
    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icons = new ArrayList<BitmapDescriptor>(options.getIcons());
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public ArrayList<BitmapDescriptor> getIcons() {
        return icons;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public void remove() {
        removed = true;
        map.removeMarker(this);
    }

    public boolean isRemoved() {
        return removed;
    }
}
