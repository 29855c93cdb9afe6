// Stand-in for Google Maps (com.google.android.gms.maps.model.BitmapDescriptor): a marker image, as a bitmap or a drawable id.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A drawable id is only kept, not decoded, so icons can be made before any map exists.
 */
public class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getResourceId() {
        return resourceId;
    }
}
