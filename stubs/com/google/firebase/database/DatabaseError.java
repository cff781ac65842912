// Sustituto de com.google.firebase.database.DatabaseError (Firebase Realtime Database).
// La base de datos en memoria nunca cancela una escucha, así que nunca se crea uno.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
