// Stand-in for the Google Maps Android API's BitmapDescriptor: keeps the resource id, decodes nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public String toString() {
        return "res/0x" + Integer.toHexString(resourceId);
    }
}
