// Sustituye a com.google.android.gms.maps.SupportMapFragment de play-services-maps: un Fragment
// de la support library que no pinta el mapa (su vista es una View vacía) y entrega su GoogleMap
// a los OnMapReadyCallback en el hilo principal una vez creado el fragment.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment {

    // El único mapa de este fragment
    private final GoogleMap mapa = new GoogleMap();
    // Callbacks pedidos antes de onCreate, se entregan al crearse
    private final ArrayList<OnMapReadyCallback> pendientes = new ArrayList<OnMapReadyCallback>();
    private boolean creado = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        creado = true;
        for (OnMapReadyCallback callback : pendientes) {
            entregar(callback);
        }
        pendientes.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // El mapa no se dibuja
        return new View(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (creado) entregar(callback);
        else pendientes.add(callback);
    }

    private void entregar(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mapa);
            }
        });
    }
}
