// Sustituto de com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging): guarda los
// temas a los que está suscrito este dispositivo.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instancia;

    private final Set<String> temas = new LinkedHashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instancia == null) instancia = new FirebaseMessaging();
        return instancia;
    }

    public void subscribeToTopic(String tema) {
        temas.add(tema);
    }

    public void unsubscribeFromTopic(String tema) {
        temas.remove(tema);
    }

    /** El conjunto vivo de temas suscritos, en orden de suscripción. */
    public Set<String> getTemas() {
        return temas;
    }
}
