// Sustituye a com.google.android.gms.maps.model.BitmapDescriptorFactory de play-services-maps.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    public static final float HUE_GREEN = 120f;

    private BitmapDescriptorFactory() {
    }

    /**
     * Unlike the real factory, works without maps initialization.
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap imagen) {
        return new BitmapDescriptor(null, imagen);
    }
}
