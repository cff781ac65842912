// Sustituye a com.google.android.gms.maps.model.MarkerOptions de play-services-maps.
package com.google.android.gms.maps.model;

/**
 * Stores only position, title and snippet; anchor values are dropped, whereas the library keeps
 * them.
 */
public final class MarkerOptions {

    private LatLng posicion;
    private String titulo;
    private String snippet;

    public MarkerOptions position(LatLng posicion) {
        this.posicion = posicion;
        return this;
    }

    public MarkerOptions title(String titulo) {
        this.titulo = titulo;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    // Sin dibujo el ancla no cambia nada
    public MarkerOptions anchor(float u, float v) {
        return this;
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
}
