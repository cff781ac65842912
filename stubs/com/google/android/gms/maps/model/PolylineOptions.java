// Sustituye a com.google.android.gms.maps.model.PolylineOptions de play-services-maps.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects polyline points, width and color through chained setters that each return the same
 * object, and gives them back through getters.
 */
public final class PolylineOptions {

    private final ArrayList<LatLng> puntos = new ArrayList<LatLng>();
    // Valores por defecto de Google Maps: 10 px y negro
    private float ancho = 10f;
    private int color = 0xff000000;

    public PolylineOptions width(float ancho) {
        this.ancho = ancho;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions add(LatLng punto) {
        puntos.add(punto);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> nuevos) {
        for (LatLng punto : nuevos) {
            puntos.add(punto);
        }
        return this;
    }

    public List<LatLng> getPoints() {
        return puntos;
    }

    public float getWidth() {
        return ancho;
    }

    public int getColor() {
        return color;
    }
}
