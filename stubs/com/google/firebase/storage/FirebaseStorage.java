// Sustituto de com.google.firebase.storage.FirebaseStorage (Cloud Storage for Firebase): un almacén
// de ficheros en memoria, por camino ("images/evento_x.jpg").
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static FirebaseStorage instancia;

    final Map<String, byte[]> ficheros = new HashMap<>();

    public static synchronized FirebaseStorage getInstance() {
        if (instancia == null) instancia = new FirebaseStorage();
        return instancia;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
