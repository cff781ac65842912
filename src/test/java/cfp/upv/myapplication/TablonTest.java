/*
 * Robolectric tests that start TablonActivity on the sample data and check its tabs, live updates,
 * search, sign-ups with alarms and notifications, the detail and route screens, the share, edit
 * and delete menus, and the preferences that change the search hint and messaging topics. Before
 * each test, preparar resets the database stub and the topic set, starts the stub web service
 * server, loads stubs/datos.json and only then builds the activity, so the activity reads the
 * loaded data. The row helpers go through Lanzador.filas, which selects the tab, runs the main
 * looper and lays out the screen, so every call reflects the database as it is at that moment.
 * terminar undoes the time zone change made by the first test.
 */
package cfp.upv.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import cfp.upv.myapplication.activity.Aplicacion;
import cfp.upv.myapplication.activity.DetalleActivity;
import cfp.upv.myapplication.activity.DetalleMapsActivity;
import cfp.upv.myapplication.activity.EditarActivity;
import cfp.upv.myapplication.activity.PreferenciasActivity;
import cfp.upv.myapplication.activity.RutaActivity;
import cfp.upv.myapplication.activity.TablonActivity;
import cfp.upv.myapplication.comun.GestorNotificaciones;
import cfp.upv.myapplication.comun.Utils;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.FirebaseStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import servicios.ServidorGoogle;

/**
 * Los trabajos del tablón desde el arranque de la aplicación, con los datos de ejemplo
 */
@RunWith(RobolectricTestRunner.class)
public class TablonTest {
    /**
     * A new activity is built for each test by preparar, so rows and listeners never carry over
     * between tests.
     */
    private TablonActivity tablon;

    @Before
    public void preparar() throws Exception {
        // Clearing the stub first keeps events, sign-ups or routes written by an earlier test out
        // of this one.
        FirebaseDatabase.getInstance().reiniciar();
        // This is the same live set that the preferences test reads; clearing it removes
        // subscriptions left by earlier tests.
        FirebaseMessaging.getInstance().getTemas().clear();
        // The delete test reads the messages that reach this server to check the notice sent to
        // the topic.
        ServidorGoogle.iniciar();
        Lanzador.cargarDatos("stubs/datos.json");
        // setup() takes the activity through create, start and resume, so its tabs and list exist
        // once this returns.
        tablon = Robolectric.buildActivity(TablonActivity.class).setup().get();
    }

    @After
    public void terminar() {
        // Passing null restores the JVM's initial default zone, undoing the zone set in the first
        // test so later date formats are unaffected.
        TimeZone.setDefault(null);
    }

    /**
     * Each call selects the tab again and lays the screen out again, so counts taken after a
     * database change are current.
     */
    private List<View> filas(int pestana) {
        return Lanzador.filas(tablon, pestana);
    }

    private List<String> titulos(int pestana) {
        List<String> titulos = new ArrayList<>();
        // Titles are collected in on-screen order, so list comparisons also check the sort order.
        for (View fila : filas(pestana)) titulos.add(Lanzador.texto(fila, R.id.titulo));
        return titulos;
    }

    //pulsa el botón "más" de la fila (si la hay) y devuelve la lista del último menú emergente
    private ListView menu(View fila) {
        // With null no click is made, so the popup opened by an earlier step, such as the share
        // submenu, can be read.
        if (fila != null) fila.findViewById(R.id.btnMore).performClick();
        // Only the most recent popup is returned, so this must run after the click that opens the
        // menu.
        return (ListView) shadowOf(tablon.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pestanasMuestranSusEventosYDejanFueraLosDeHaceMasDeUnDia() {
        View fila = filas(0).get(0);
        assertEquals(1, filas(0).size());
        assertEquals("Subida a la Calderona", Lanzador.texto(fila, R.id.titulo));
        assertEquals("Trail de 18 km", Lanzador.texto(fila, R.id.txtDescripcion));
        assertEquals("22/03/2030 08:30", Lanzador.texto(fila, R.id.txtFecha));
        assertEquals("Serra", Lanzador.texto(fila, R.id.txtLugar));
        //13 hijos - 11
        assertEquals("2", Lanzador.texto(fila, R.id.txtNumAp));
        assertTrue(((CheckBox) fila.findViewById(R.id.chkApuntado)).isChecked());
        // Checks that the cover image was created from the ico_trail resource, which fits the
        // row's trail event.
        assertEquals(R.drawable.ico_trail,
                shadowOf(((ImageView) fila.findViewById(R.id.imgPortada)).getDrawable()).getCreatedFromResId());

        // Tab 1 holds the user's own events; here the box is unchecked because the user is not
        // signed up for this one.
        fila = filas(1).get(0);
        assertEquals(1, filas(1).size());
        assertEquals("Carrera del Turia", Lanzador.texto(fila, R.id.titulo));
        assertEquals("1", Lanzador.texto(fila, R.id.txtNumAp));
        assertFalse(((CheckBox) fila.findViewById(R.id.chkApuntado)).isChecked());

        //zona horaria en la que ahora son las 6:xx: las 12:30 de ayer quedan entre 12 y 24 horas atrás
        long ahora = System.currentTimeMillis();
        // The first part is the current UTC hour h. For h = 10, (42 - 10) % 24 - 12 = -4, giving
        // GMT-4, where it is 6:xx; for h = 20 it gives GMT+10. The offsets stay between -12 and
        // +11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (42 - ahora / 3600000 % 24) % 24 - 12)));
        // yyyyMMddHHmm text sorts like time, and because the formatter is created after the zone
        // change it formats in the new zone.
        SimpleDateFormat orden = new SimpleDateFormat("yyyyMMddHHmm");
        Calendar mediodia = Calendar.getInstance();
        mediodia.add(Calendar.DATE, -1);
        mediodia.set(Calendar.HOUR_OF_DAY, 12);
        mediodia.set(Calendar.MINUTE, 30);
        // With the clock at about 6:xx, yesterday at 12:30 is about 17.5 to 18.5 hours back,
        // between the one-hour and the two-day copies.
        String[][] nuevos = {{"viejo", orden.format(new Date(ahora - 2 * 86400000L))},
                {"reciente", orden.format(new Date(ahora - 3600000))}, {"mediodia", orden.format(mediodia.getTime())}};
        for (String[] nuevo : nuevos) {
            // evento3 is read again on each pass as a template, so every copy has all its fields
            // and only the key, title and sort date are replaced.
            Map<String, Object> evento = (Map<String, Object>) RutaTest.leer("eventos/evento3").getValue();
            evento.put("clave", nuevo[0]);
            evento.put("titulo", nuevo[0]);
            evento.put("fechaordenacion", nuevo[1]);
            // Each copy is written under its own key, so the three events sit next to the sample
            // events.
            Utils.getDatabase().getReference().child("eventos").child(nuevo[0]).setValue(evento);
        }
        // The two-day-old copy is missing from the expected list, while the two copies from within
        // the last day come first.
        assertEquals(Arrays.asList("mediodia", "reciente", "Carrera del Turia", "Subida a la Calderona",
                "Vuelta a la Albufera", "Travesía a nado"), titulos(2));
    }

    @Test
    public void tablonEnVivoCambiaYQuitaFilasConSusIndices() {
        // Tab 2 is opened first so that its query is listening before the changes below.
        filas(2);
        DatabaseReference eventos = Utils.getDatabase().getReference().child("eventos");
        // A single field is changed; the third row is updated in place without reopening the tab.
        eventos.child("evento3/titulo").setValue("Albufera cambiada");
        assertEquals("Albufera cambiada", Lanzador.texto(filas(2).get(2), R.id.titulo));
        // The removed event is kept so it can be written back while another tab is open.
        Object albufera = RutaTest.leer("eventos/evento3").getValue();
        //quitar evento2 baja el índice de los siguientes: el segundo borrado quita evento3 y no evento4
        eventos.child("evento2").removeValue();
        eventos.child("evento3").removeValue();
        assertEquals(Arrays.asList("Carrera del Turia", "Travesía a nado"), titulos(2));
        //la consulta de la pestaña anterior ya no escucha: el evento ajeno que vuelve no sale en "Mis eventos"
        filas(1);
        // Writing evento3 back while tab 1 is active checks that tab 2's earlier query no longer
        // adds rows.
        eventos.child("evento3").setValue(albufera);
        assertEquals(Collections.singletonList("Carrera del Turia"), titulos(1));
    }

    @Test
    public void buscarPorTituloFechaODeporteSegunPreferencia() {
        SearchView busqueda = tablon.findViewById(R.id.busqueda);
        // Each case gives the pref_busqueda value, the query and the one expected title: "1"
        // searches by title, "2" by date and "3" by sport.
        String[][] casos = {{"1", "Vuelta", "Vuelta a la Albufera"}, {"2", "22/03", "Subida a la Calderona"},
                {"3", "Nat", "Travesía a nado"}};
        for (String[] caso : casos) {
            // commit() writes at once, so the search that follows already reads the new
            // preference.
            PreferenceManager.getDefaultSharedPreferences(tablon).edit().putString("pref_busqueda", caso[0]).commit();
            // Passing true submits the query and runs the search.
            busqueda.setQuery(caso[1], true);
            // Tab 0 normally shows only Subida a la Calderona, so a different single row here
            // shows that the search result is what is on screen.
            assertEquals(Collections.singletonList(caso[2]), titulos(0));
        }
        //el filtro del adaptador, por título sin mayúsculas; vacío vuelve a la lista de la pestaña
        filas(2);
        ((Aplicacion) tablon.getApplication()).getAdaptador().setBusqueda("VUELTA");
        assertEquals(Collections.singletonList("Vuelta a la Albufera"), titulos(2));
        ((Aplicacion) tablon.getApplication()).getAdaptador().setBusqueda("");
        // Four is the full list of tab 2, the same four events seen before any removal.
        assertEquals(4, filas(2).size());
    }

    @Test
    public void apuntarseProgramaLaAlarmaYDesapuntarseLaCancela() throws Exception {
        ((CheckBox) filas(2).get(2).findViewById(R.id.chkApuntado)).performClick();
        // Signing up stores "1" in the event under the current user's key and "apuntado" under
        // that user's sign-ups.
        assertEquals("1", RutaTest.leer("eventos/evento3/apuntado_usuario1").getValue());
        assertEquals("apuntado", RutaTest.leer("apuntados/usuario1/evento3").getValue());
        // The count comes from the event's child count minus 11, so the new key makes it 12 - 11 =
        // 1.
        assertEquals("1", Lanzador.texto(filas(2).get(2), R.id.txtNumAp));
        ShadowAlarmManager alarmas = shadowOf((AlarmManager) tablon.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarma = alarmas.peekNextScheduledAlarm();
        // The alarm is set for the event's own date and time, parsed in the default time zone.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse("05/04/2030 10:00").getTime(), alarma.getTriggerAtMs());

        //salta la alarma: notificación con el título del evento
        new GestorNotificaciones().onReceive(tablon.getApplication(), shadowOf(alarma.operation).getSavedIntent());
        // The receiver is given the intent saved in the alarm, so the notification is built just
        // as it would be when the alarm fires.
        Notification aviso = shadowOf((NotificationManager) tablon.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Vuelta a la Albufera", aviso.extras.getString(Notification.EXTRA_TITLE));

        ((CheckBox) filas(2).get(2).findViewById(R.id.chkApuntado)).performClick();
        // Signing out removes both entries and cancels the alarm, leaving nothing scheduled.
        assertNull(RutaTest.leer("eventos/evento3/apuntado_usuario1").getValue());
        assertNull(RutaTest.leer("apuntados/usuario1/evento3").getValue());
        assertTrue(alarmas.getScheduledAlarms().isEmpty());
    }

    @Test
    public void filaAbreElDetalleYEsteLaRuta() {
        // The only row of tab 0 is Subida a la Calderona, whose key is evento2 as the extras below
        // show.
        filas(0).get(0).performClick();
        DetalleActivity detalle = Robolectric.buildActivity(DetalleActivity.class,
                shadowOf(tablon).getNextStartedActivity()).setup().get();
        View vista = detalle.getWindow().getDecorView();
        assertEquals("Subida a la Calderona", Lanzador.texto(vista, R.id.titulo));
        assertEquals("2 apuntados", Lanzador.texto(vista, R.id.txtNumAp));

        detalle.findViewById(R.id.btnRuta).performClick();
        // The route button opens DetalleMapsActivity and passes the event's fields as string
        // extras.
        Intent mapa = shadowOf(detalle).getNextStartedActivity();
        assertEquals(DetalleMapsActivity.class.getName(), mapa.getComponent().getClassName());
        String extras = "";
        // The extras are joined in a fixed order with "|" so a single comparison checks all six.
        for (String clave : new String[]{"titulo", "descripcion", "deporte", "clave", "latitud", "longitud"}) {
            extras += mapa.getStringExtra(clave) + "|";
        }
        assertEquals("Subida a la Calderona|Trail de 18 km|Trail Running|evento2|39.6873|-0.4312|", extras);
    }

    @Test
    public void compartirDesdeElMenuDeUnEventoAjeno() {
        //una aplicación que recibe textos
        ResolveInfo correo = new ResolveInfo();
        // The fake app that accepts text/plain lets the share submenu list a target.
        correo.activityInfo = new ActivityInfo();
        correo.activityInfo.packageName = "com.correo";
        correo.activityInfo.name = "Enviar";
        shadowOf(tablon.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), correo);
        //evento3 es de otro usuario: solo compartir
        ListView menu = menu(filas(2).get(2));
        // For another user's event the menu has only one entry, share.
        assertEquals(1, menu.getAdapter().getCount());
        assertEquals(R.id.itemcompartir, ((MenuItem) menu.getAdapter().getItem(0)).getItemId());
        menu.performItemClick(null, 0, 0);
        // Running the looper lets the share action open its submenu, which menu(null) reads next.
        shadowOf(Looper.getMainLooper()).idle();
        //el submenú del ShareActionProvider (la fila 0 es su cabecera): la aplicación elegida recibe el texto
        menu(null).performItemClick(null, 1, 1);
        // The shared text is a fixed prefix, then the event's title and its date.
        assertEquals("SportsMeet te recomienda: Vuelta a la Albufera 05/04/2030 10:00",
                shadowOf(tablon).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void borrarMiEventoTrasConfirmarLoQuitaTodoYAvisaAlTema() throws Exception {
        // A one-byte upload to the event's image path lets the test check that deleting the event
        // also deletes its image.
        StorageReference imagen = FirebaseStorage.getInstance().getReference().child("images/evento_evento1.jpg");
        imagen.putBytes(new byte[]{1});
        // The current message count is also the index where the delete notice will appear.
        int enviados = ServidorGoogle.getMensajes().size();
        //el tema lleva "_" en lugar de espacios
        Utils.getDatabase().getReference().child("eventos/evento1/deporte").setValue("Trail Running");
        //el creador tiene compartir, editar y borrar
        ListView menu = menu(filas(1).get(0));
        // The creator's menu has share, edit and delete at positions 0, 1 and 2.
        assertEquals(3, menu.getAdapter().getCount());
        assertEquals(R.id.itemeditar, ((MenuItem) menu.getAdapter().getItem(1)).getItemId());
        assertEquals(R.id.itemborrar, ((MenuItem) menu.getAdapter().getItem(2)).getItemId());
        menu.performItemClick(null, 2, 2);
        // Running the looper shows the confirmation snackbar; deletion only happens when its
        // action is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        tablon.findViewById(R.id.snackbar_action).performClick();

        // The event, its route, its image and its row all have to be gone.
        assertNull(RutaTest.leer("eventos/evento1").getValue());
        assertNull(RutaTest.leer("rutas/ruta_evento1").getValue());
        assertFalse(imagen.existe());
        assertTrue(filas(1).isEmpty());
        // The notice reaches the server on another thread, so this polls up to 100 times with 50
        // ms waits, about 5 seconds in all.
        for (int i = 0; i < 100 && ServidorGoogle.getMensajes().size() == enviados; i++) Thread.sleep(50);
        JSONObject mensaje = new JSONObject(ServidorGoogle.getMensajes().get(enviados));
        assertEquals("/topics/Trail_Running", mensaje.getString("to"));
        assertEquals("Evento borrado", mensaje.getJSONObject("notification").getString("title"));
        assertEquals("Carrera del Turia", mensaje.getJSONObject("notification").getString("body"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void editarMiEventoGuardaSusCamposYGrabaSuRuta() {
        // Position 1 of the creator's menu is edit.
        menu(filas(1).get(0)).performItemClick(null, 1, 1);
        EditarActivity editar = Robolectric.buildActivity(EditarActivity.class,
                shadowOf(tablon).getNextStartedActivity()).setup().get();
        editar.findViewById(R.id.btnGrabarRuta).performClick();
        Intent ruta = shadowOf(editar).getNextStartedActivity();
        assertEquals(RutaActivity.class.getName(), ruta.getComponent().getClassName());
        // The route screen gets the event key evento1 under claveUUID.
        assertEquals("evento1", ruta.getStringExtra("claveUUID"));

        //sin título no graba
        EditText titulo = editar.findViewById(R.id.edtTitulo);
        // A title of only whitespace is rejected, so the stored title stays the same.
        titulo.setText(" ");
        editar.findViewById(R.id.btnGuardar).performClick();
        assertEquals("Carrera del Turia", RutaTest.leer("eventos/evento1/titulo").getValue());

        titulo.setText("Carrera cambiada");
        editar.findViewById(R.id.btnGuardar).performClick();
        Map<String, Object> evento = (Map<String, Object>) RutaTest.leer("eventos/evento1").getValue();
        assertEquals("Carrera cambiada", evento.get("titulo"));
        // The sort date is stored as yyyyMMddHHmm, here 15/03/2030 09:00.
        assertEquals("203003150900", evento.get("fechaordenacion"));
        //los 11 campos y el apuntado_usuario2
        assertEquals("1", evento.get("apuntado_usuario2"));
        assertEquals(12, evento.size());
        assertEquals("Carrera cambiada", Lanzador.texto(filas(1).get(0), R.id.titulo));
    }

    @Test
    public void preferenciasCambianLaBusquedaYLosTemas() {
        ((Toolbar) tablon.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.itempreferencias, 0);
        PreferenciasActivity preferencias = Robolectric.buildActivity(PreferenciasActivity.class,
                shadowOf(tablon).getNextStartedActivity()).setup().get();
        // The preferences fragment is placed in the activity's content view, so it is found by
        // that id.
        PreferenceFragment fragmento = (PreferenceFragment) preferencias.getFragmentManager()
                .findFragmentById(android.R.id.content);
        SearchView busqueda = tablon.findViewById(R.id.busqueda);
        // The hint matches the search mode "1", by title, before any change.
        assertEquals("Buscar por título", busqueda.getQueryHint().toString());
        //el oyente de las preferencias sobrevive a la recolección de basura
        System.gc();
        ((ListPreference) fragmento.findPreference("pref_busqueda")).setValue("2");
        // The hint in the already open board changes as soon as the preference is set, because the
        // listener is still registered.
        assertEquals("Buscar por fecha", busqueda.getQueryHint().toString());

        // This is the live topic set, so each assertion below sees the subscriptions as they are
        // after the previous change.
        Set<String> temas = FirebaseMessaging.getInstance().getTemas();
        MultiSelectListPreference deportes = (MultiSelectListPreference) fragmento.findPreference("pref_deportes");
        TwoStatePreference notificaciones = (TwoStatePreference) fragmento.findPreference("pref_notificaciones");
        // Sport values 2 and 5 give the Trail_Running and Natación topics checked below.
        deportes.setValues(new HashSet<>(Arrays.asList("2", "5")));
        ((TwoStatePreference) fragmento.findPreference("pref_deppref")).setChecked(true);
        // Choosing sports does not subscribe anything while notifications are off.
        assertTrue(temas.isEmpty());
        notificaciones.setChecked(true);
        assertEquals(new HashSet<>(Arrays.asList("Trail_Running", "Natación")), temas);
        deportes.setValues(Collections.singleton("1"));
        // Changing the sports while notifications are on replaces the subscribed topics instead of
        // adding to them.
        assertEquals(Collections.singleton("Running"), temas);
        notificaciones.setChecked(false);
        // Turning notifications off unsubscribes from every topic.
        assertTrue(temas.isEmpty());
    }
}
