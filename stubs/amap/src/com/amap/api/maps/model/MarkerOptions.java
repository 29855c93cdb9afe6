// Stand-in for the AMap SDK (com.amap.api.maps.model.MarkerOptions): what a new marker gets.
package com.amap.api.maps.model;

import java.util.ArrayList;

public class MarkerOptions {

    private LatLng position;
    private String title;
    /**
     * With no icon set, this list stays empty, where the AMap SDK draws its default marker.
     */
    private ArrayList<BitmapDescriptor> icons = new ArrayList<BitmapDescriptor>();

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icons = new ArrayList<BitmapDescriptor>();
        this.icons.add(icon);
        return this;
    }

    /**
     * Several icons make an animated marker, one frame each.
     */
    public MarkerOptions icons(ArrayList<BitmapDescriptor> icons) {
        this.icons = new ArrayList<BitmapDescriptor>(icons);
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<BitmapDescriptor> getIcons() {
        return icons;
    }
}
