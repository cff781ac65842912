// Sustituye a com.google.android.gms.maps.GoogleMap de play-services-maps: no dibuja nada, guarda
// lo que hay en el mapa (marcadores, polilíneas, tipo de mapa y cámara) para poder leerlo.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_HYBRID = 4;

    // 1 = mapa normal, el tipo por defecto
    private int tipoMapa = 1;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camara = new CameraPosition(new LatLng(0, 0), 0f);
    private final ArrayList<Marker> marcadores = new ArrayList<Marker>();
    private final ArrayList<Polyline> polilineas = new ArrayList<Polyline>();

    public void setMapType(int tipo) {
        tipoMapa = tipo;
    }

    public int getMapType() {
        return tipoMapa;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions opciones) {
        Marker marcador = new Marker(opciones, marcadores);
        marcadores.add(marcador);
        return marcador;
    }

    public Polyline addPolyline(PolylineOptions opciones) {
        Polyline polilinea = new Polyline(opciones, polilineas);
        polilineas.add(polilinea);
        return polilinea;
    }

    public void moveCamera(CameraUpdate actualizacion) {
        camara = actualizacion.posicion;
    }

    public CameraPosition getCameraPosition() {
        return camara;
    }

    // Copia de los marcadores que hay ahora en el mapa, en el orden en que se añadieron
    public List<Marker> getMarcadores() {
        return new ArrayList<Marker>(marcadores);
    }

    // Copia de las polilíneas que hay ahora en el mapa, en el orden en que se añadieron
    public List<Polyline> getPolilineas() {
        return new ArrayList<Polyline>(polilineas);
    }
}
