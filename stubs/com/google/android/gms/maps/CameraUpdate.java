// Sustituye a com.google.android.gms.maps.CameraUpdate de play-services-maps: la posición a la
// que GoogleMap.moveCamera lleva la cámara.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition posicion;

    CameraUpdate(CameraPosition posicion) {
        this.posicion = posicion;
    }
}
