// Sustituye a com.google.android.gms.maps.model.Marker de play-services-maps: un marcador puesto
// en el GoogleMap de los stubs (lo crea GoogleMap.addMarker).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final MarkerOptions opciones;
    // null: el marcador por defecto
    private BitmapDescriptor icono;
    // Los marcadores del mapa en el que está
    private final List<Marker> mapa;

    public Marker(MarkerOptions opciones, List<Marker> mapa) {
        this.opciones = opciones;
        this.mapa = mapa;
    }

    public LatLng getPosition() {
        return opciones.getPosition();
    }

    public String getTitle() {
        return opciones.getTitle();
    }

    public String getSnippet() {
        return opciones.getSnippet();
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
