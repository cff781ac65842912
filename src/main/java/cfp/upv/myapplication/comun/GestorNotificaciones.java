/*
 * Schedules and cancels a wall-clock alarm for each event, and turns that alarm into a
 * notification when it fires. The alarm PendingIntent targets this same receiver, carrying the
 * title, date and time, so onReceive only needs those extras. sendMessage is separate: it posts a
 * JSON notification to a topic over HTTP on a new thread.
 */
package cfp.upv.myapplication.comun;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cfp.upv.myapplication.R;
import cfp.upv.myapplication.pojo.Evento;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;

/**
 * Alarmas de los eventos apuntados y mensajes a los temas de cada deporte
 */
public class GestorNotificaciones extends BroadcastReceiver {
    /**
     * Channel id shared by the channel created on API 26+ and by the builder that posts to it.
     */
    private static final String CANAL = "eventos";

    /**
     * Programa una alarma a la fecha y hora del evento
     */
    public void programarAlarma(Evento evento, Context contexto) {
        try {
            // The time is interpreted in the device's default time zone. A parse error, or a null
            // field, is only logged, and then no alarm is set.
            long hora = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(evento.fecha + " " + evento.getHora()).getTime();
            AlarmManager am = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP fires at that wall-clock time even when the device is asleep.
            am.set(AlarmManager.RTC_WAKEUP, hora, getIntentAlarma(evento, contexto));
        } catch (Exception e) {
            Log.d("JCP....", "Error al programar la alarma " + e);
        }
    }

    /**
     * Cancela la alarma del evento
     */
    public void cancelarAlarma(Evento evento, Context contexto) {
        AlarmManager am = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getIntentAlarma(evento, contexto));
    }

    //el mismo PendingIntent para programar y cancelar: código según la clave del evento
    private PendingIntent getIntentAlarma(Evento evento, Context contexto) {
        Intent intent = new Intent(contexto, GestorNotificaciones.class);
        intent.putExtra("titulo", evento.titulo);
        intent.putExtra("fecha", evento.fecha);
        intent.putExtra("hora", evento.getHora());
        // The request code is the hash of the key, and extras do not count when PendingIntents are
        // matched. So cancelarAlarma finds the same intent, and FLAG_UPDATE_CURRENT makes a second
        // call for the same event replace its extras. Two keys with equal hashes would share one
        // alarm.
        return PendingIntent.getBroadcast(contexto, evento.clave.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Salta la alarma: notificación con el título y la hora del evento
     */
    @Override
    public void onReceive(Context contexto, Intent intent) {
        NotificationManager nm = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating one that already exists again does not fail.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CANAL, contexto.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(contexto, CANAL)
                .setSmallIcon(R.drawable.running)
                .setContentTitle(intent.getStringExtra("titulo"))
                .setContentText(intent.getStringExtra("fecha") + " " + intent.getStringExtra("hora"))
                .setAutoCancel(true);
        // The notification id is the hash of the title, so two events with the same title replace
        // each other's notification.
        nm.notify(intent.getStringExtra("titulo").hashCode(), builder.build());
    }

    /**
     * Envía una notificación al tema (deporte) por Firebase Cloud Messaging
     */
    public void sendMessage(final String titulo, final String mensaje, final String tema) {
        // A new thread is used because the network call cannot run on the main thread. The caller
        // gets no result back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject notificacion = new JSONObject();
                    notificacion.put("title", titulo);
                    notificacion.put("body", mensaje);
                    JSONObject json = new JSONObject();
                    // The tema is appended to "/topics/", so it is used as a topic name without
                    // further checks.
                    json.put("to", "/topics/" + tema);
                    json.put("notification", notificacion);

                    // The system property "fcm.url" overrides the endpoint. When it is not set,
                    // the public FCM send URL is used.
                    URL url = new URL(System.getProperty("fcm.url", "https://fcm.googleapis.com/fcm/send"));
                    HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
                    conexion.setRequestMethod("POST");
                    conexion.setDoOutput(true);
                    conexion.setRequestProperty("Content-Type", "application/json");
                    OutputStream os = conexion.getOutputStream();
                    os.write(json.toString().getBytes("UTF-8"));
                    os.close();
                    // getResponseCode waits for the server's reply. Any error along the way is
                    // caught below and only logged.
                    Log.d("JCP....", "sendMessage " + conexion.getResponseCode());
                    conexion.disconnect();
                } catch (Exception e) {
                    Log.d("JCP....", "Error al enviar el mensaje " + e);
                }
            }
        }).start();
    }
}
