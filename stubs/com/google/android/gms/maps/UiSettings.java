// Sustituye a com.google.android.gms.maps.UiSettings de play-services-maps: el mapa no se dibuja,
// así que los controles no hacen nada.
package com.google.android.gms.maps;

public class UiSettings {

    public void setZoomControlsEnabled(boolean activado) {
    }

    public void setCompassEnabled(boolean activado) {
    }
}
