// Sustituye a com.google.android.gms.maps.OnMapReadyCallback de play-services-maps
// (el de verdad solo funciona con la app Google Play services, que aquí no hay).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
