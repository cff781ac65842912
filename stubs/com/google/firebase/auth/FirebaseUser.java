// Sustituto de com.google.firebase.auth.FirebaseUser (Firebase Authentication): el usuario con sesión.
package com.google.firebase.auth;

/**
 * Concrete with a public constructor; the real class is abstract.
 */
public class FirebaseUser {
    private final String uid;
    private final String nombre;
    private final String email;

    public FirebaseUser(String uid, String nombre, String email) {
        this.uid = uid;
        this.nombre = nombre;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return nombre;
    }

    public String getEmail() {
        return email;
    }
}
