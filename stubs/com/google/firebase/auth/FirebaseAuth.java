// Sustituto de com.google.firebase.auth.FirebaseAuth (Firebase Authentication): la sesión es la de
// las propiedades de sistema usuario.id, usuario.nombre y usuario.email, o un usuario de prueba.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth instancia = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instancia;
    }

    /** Se lee en cada llamada, así una prueba puede cambiar de usuario. */
    public FirebaseUser getCurrentUser() {
        return new FirebaseUser(System.getProperty("usuario.id", "usuario1"),
                System.getProperty("usuario.nombre", "Usuario de prueba"),
                System.getProperty("usuario.email", "usuario@example.com"));
    }
}
