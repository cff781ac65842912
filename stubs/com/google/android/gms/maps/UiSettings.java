// Sustituye a com.google.android.gms.maps.UiSettings de play-services-maps: solo guarda los valores.
package com.google.android.gms.maps;

public class UiSettings {

    private boolean zoomControls = true;
    private boolean brujula = true;

    public void setZoomControlsEnabled(boolean activado) {
        zoomControls = activado;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public void setCompassEnabled(boolean activado) {
        brujula = activado;
    }

    public boolean isCompassEnabled() {
        return brujula;
    }
}
