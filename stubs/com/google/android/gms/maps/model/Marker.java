// Sustituye a com.google.android.gms.maps.model.Marker de play-services-maps: un marcador puesto
// en el GoogleMap de los stubs (lo crea GoogleMap.addMarker).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final LatLng posicion;
    private final String titulo;
    private final String snippet;
    // null: el marcador por defecto
    private BitmapDescriptor icono;
    // Los marcadores del mapa en el que está
    private final List<Marker> mapa;

    public Marker(MarkerOptions opciones, List<Marker> mapa) {
        posicion = opciones.getPosition();
        titulo = opciones.getTitle();
        snippet = opciones.getSnippet();
        this.mapa = mapa;
    }

    public LatLng getPosition() {
        return posicion;
    }

    public String getTitle() {
        return titulo;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icono;
    }

    public void setIcon(BitmapDescriptor icono) {
        this.icono = icono;
    }

    // Lo quita del mapa
    public void remove() {
        mapa.remove(this);
    }
}
