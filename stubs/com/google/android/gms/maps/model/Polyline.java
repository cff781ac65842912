// Sustituye a com.google.android.gms.maps.model.Polyline de play-services-maps: una polilínea
// puesta en el GoogleMap de los stubs (la crea GoogleMap.addPolyline). Copia los puntos de las
// opciones al crearse: añadir después a las mismas opciones no la cambia.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final ArrayList<LatLng> puntos;
    private final float ancho;
    private final int color;
    // Las polilíneas del mapa en el que está
    private final List<Polyline> mapa;

    public Polyline(PolylineOptions opciones, List<Polyline> mapa) {
        puntos = new ArrayList<LatLng>(opciones.getPoints());
        ancho = opciones.getWidth();
        color = opciones.getColor();
        this.mapa = mapa;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(puntos);
    }

    public float getWidth() {
        return ancho;
    }

    public int getColor() {
        return color;
    }

    // La quita del mapa
    public void remove() {
        mapa.remove(this);
    }
}
