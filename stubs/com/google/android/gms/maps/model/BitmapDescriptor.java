// Sustituye a com.google.android.gms.maps.model.BitmapDescriptor de play-services-maps: el icono
// de un marcador, o un color (hue) del marcador por defecto o un Bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Float hue;
    private final Bitmap bitmap;

    BitmapDescriptor(Float hue, Bitmap bitmap) {
        this.hue = hue;
        this.bitmap = bitmap;
    }

    // El color del marcador por defecto, o null si el icono es un Bitmap
    public Float getHue() {
        return hue;
    }

    // El Bitmap del icono, o null si es el marcador por defecto
    public Bitmap getBitmap() {
        return bitmap;
    }
}
