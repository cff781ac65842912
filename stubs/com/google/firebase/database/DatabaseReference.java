// Sustituto de com.google.firebase.database.DatabaseReference (Firebase Realtime Database):
// un camino dentro del árbol en memoria de FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> ruta) {
        super(db, ruta);
    }

    /** Admite caminos con "/", como "a/b". */
    public DatabaseReference child(String ruta) {
        List<String> nueva = new ArrayList<>(this.ruta);
        nueva.addAll(FirebaseDatabase.trocear(ruta));
        return new DatabaseReference(db, nueva);
    }

    /** String, Number, Boolean, Map, List o bean; null borra. */
    public void setValue(Object valor) {
        db.escribir(ruta, valor);
    }

    public void removeValue() {
        db.escribir(ruta, null);
    }
}
