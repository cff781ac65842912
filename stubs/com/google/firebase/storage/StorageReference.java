// Sustituto de com.google.firebase.storage.StorageReference (Cloud Storage for Firebase): un camino
// del almacén en memoria de FirebaseStorage.
package com.google.firebase.storage;

public class StorageReference {
    private final FirebaseStorage almacen;
    private final String ruta;

    StorageReference(FirebaseStorage almacen, String ruta) {
        this.almacen = almacen;
        this.ruta = ruta;
    }

    /** Une con "/" como Firebase: sin barras al principio, al final ni repetidas. */
    public StorageReference child(String hijo) {
        StringBuilder sb = new StringBuilder();
        for (String p : (ruta + "/" + hijo).split("/")) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(p);
        }
        return new StorageReference(almacen, sb.toString());
    }

    public void putBytes(byte[] datos) {
        almacen.ficheros.put(ruta, datos.clone());
    }

    public void delete() {
        almacen.ficheros.remove(ruta);
    }

    /** Si hay un fichero guardado en este camino. */
    public boolean existe() {
        return almacen.ficheros.containsKey(ruta);
    }
}
