// Stand-in for the Baidu Map SDK's BitmapDescriptor: keeps the resource id, decodes nothing.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public String toString() {
        return "res/0x" + Integer.toHexString(resourceId);
    }
}
