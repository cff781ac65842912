package cfp.upv.myapplication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cfp.upv.myapplication.activity.EditarActivity;
import cfp.upv.myapplication.activity.RutaActivity;
import cfp.upv.myapplication.activity.TablonActivity;
import cfp.upv.myapplication.comun.Utils;
import cfp.upv.myapplication.pojo.PosicionGPS;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.List;

/**
 * Grabar la ruta de un evento con el GPS (trabajo 10) y las reglas de RutaActivity
 */
@RunWith(RobolectricTestRunner.class)
public class RutaTest {
    private GoogleMap mapa;
    private ShadowTextToSpeech voz;
    //la última actividad abierta con abrir
    static ActivityController<? extends Activity> controlador;

    @Before
    public void limpiar() {
        FirebaseDatabase.getInstance().reiniciar();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // El tablón con los datos de ejemplo, pestaña "Mis eventos": la fila de evento1, de usuario1
    static View filaMiEvento() throws Exception {
        Lanzador.cargarDatos("stubs/datos.json");
        TablonActivity t = Robolectric.buildActivity(TablonActivity.class).setup().get();
        return Lanzador.filas(t, 1).get(0);
    }

    // La actividad del último intent lanzado, con permiso de ubicación
    static <T extends Activity> T abrir(Class<T> clase) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<T> c = Robolectric.buildActivity(clase, shadowOf(app()).getNextStartedActivity()).setup();
        controlador = c;
        idle();
        return c.get();
    }

    // Se apaga el GPS y se cierra la última actividad abierta: no queda escuchando al GPS
    static void apagarGpsYCerrar() {
        LocationManager gps = (LocationManager) app().getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        controlador.pause().stop().destroy();
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }

    // Con solo la ubicación aproximada se pide la precisa, que el GPS necesita
    static void pidePermisoPreciso(Activity a) {
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    static GoogleMap mapa(FragmentActivity a) {
        final GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(
                new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap g) {
                        m[0] = g;
                    }
                });
        idle();
        return m[0];
    }

    static Marker marca(GoogleMap m, String titulo) {
        for (Marker k : m.getMarcadores()) {
            if (k.getTitle().equals(titulo)) return k;
        }
        return null;
    }

    static Polyline ultima(GoogleMap m) {
        List<Polyline> p = m.getPolilineas();
        return p.get(p.size() - 1);
    }

    // Hay datos de voz (petición 1234) y el TextToSpeech se inicia
    static ShadowTextToSpeech voz(Activity a) {
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(),
                TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        ShadowTextToSpeech v = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        v.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return v;
    }

    // Un fijo del GPS en el segundo seg (reloj y tiempo transcurrido), precisión 5 m y altitud seg
    static Location fijo(double lat, double lng, int seg, float vel) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setAltitude(seg);
        l.setSpeed(vel);
        l.setTime(seg * 1000L);
        l.setElapsedRealtimeNanos(seg * 1000000000L);
        return l;
    }

    static void enviar(Location l) {
        shadowOf((LocationManager) app().getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    // Fila "más" de evento1 → Editar → "Grabar ruta" → RutaActivity
    private RutaActivity abrirRuta() throws Exception {
        filaMiEvento().findViewById(R.id.btnMore).performClick();
        ((ListView) shadowOf(app()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 0);
        abrir(EditarActivity.class).findViewById(R.id.btnGrabarRuta).performClick();
        RutaActivity r = abrir(RutaActivity.class);
        mapa = mapa(r);
        voz = voz(r);
        return r;
    }

    // Primer fijo, y se inicia la ruta en el mismo sitio
    private static void iniciar(RutaActivity r) {
        enviar(fijo(39.47, -0.36, 0, 0));
        r.findViewById(R.id.btnInicioRuta).performClick();
        enviar(fijo(39.47, -0.36, 1, 3));
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    //lee un camino de la base de datos
    static DataSnapshot leer(String camino) {
        final DataSnapshot[] s = new DataSnapshot[1];
        Utils.getDatabase().getReference().child(camino).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot d) {
                        s[0] = d;
                    }

                    @Override
                    public void onCancelled(DatabaseError e) {
                    }
                });
        idle();
        return s[0];
    }

    @Test
    public void grabaLaRutaDelEventoConElGps() throws Exception {
        RutaActivity r = abrirRuta();
        // "Buscando GPS" hasta el primer fijo, que habilita el inicio
        ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(r.getString(R.string.BuscandoGPS), shadowOf(d).getMessage());
        assertTrue(d.isShowing());
        assertFalse(r.findViewById(R.id.btnInicioRuta).isEnabled());
        iniciar(r);
        assertFalse(d.isShowing());
        //"GPS encontrado" solo cuando llega el primer fijo
        assertEquals(Arrays.asList(r.getString(R.string.encontradoGPS)), voz.getSpokenTextList());
        assertEquals(View.VISIBLE, r.findViewById(R.id.btnParar).getVisibility());
        Marker salida = marca(mapa, "Salida");
        assertEquals(39.47, salida.getPosition().latitude, 0);
        assertEquals(120f, salida.getIcon().getHue(), 0);
        enviar(fijo(39.475, -0.36, 2, 3));
        enviar(fijo(39.48, -0.36, 3, 3));
        assertEquals("Has recorrido un kilómetro a 5 minutos 33 segundos  por kilómetro", voz.getLastSpokenText());
        assertEquals("1.11 km", texto(r, R.id.txtDistancia));
        assertEquals("5:33 min/km", texto(r, R.id.txtVel));
        assertEquals("3.0 m", texto(r, R.id.txtAltitud));
        // menos precisa que el doble de la mejor y no más de 12 s después: no cuenta
        Location imprecisa = fijo(39.485, -0.36, 15, 3);
        imprecisa.setAccuracy(10);
        enviar(imprecisa);
        // en pausa no cuenta ninguna, ni lo andado hasta reanudar
        r.findViewById(R.id.btnParar).performClick();
        assertEquals("Reanudar", texto(r, R.id.btnParar));
        enviar(fijo(39.49, -0.36, 16, 3));
        r.findViewById(R.id.btnParar).performClick();
        assertEquals("Pausar", texto(r, R.id.btnParar));
        // más de 12 s después del último fijo, el de la pausa, sí, aunque sea menos precisa
        imprecisa = fijo(39.495, -0.36, 29, 3);
        imprecisa.setAccuracy(10);
        enviar(imprecisa);
        // al detener se toma un fijo más, el de la meta, y ninguno después
        r.findViewById(R.id.btnDetener).performClick();
        enviar(fijo(39.5, -0.36, 30, 3));
        enviar(fijo(39.505, -0.36, 31, 3));
        double[] lat = {39.47, 39.475, 39.48, 39.495, 39.5};
        assertEquals(lat.length, ultima(mapa).getPoints().size());
        assertEquals(Color.GREEN, ultima(mapa).getColor());
        r.findViewById(R.id.btnAceptar).performClick();
        assertTrue(r.isFinishing());
        int i = 0;
        for (DataSnapshot s : leer("rutas/ruta_evento1").getChildren()) {
            PosicionGPS p = s.getValue(PosicionGPS.class);
            float[] desdeSalida = new float[1];
            Location.distanceBetween(39.47, -0.36, lat[i] - (i > 2 ? 0.01 : 0), -0.36, desdeSalida);
            assertEquals(lat[i++], p.getLatitud(), 0);
            assertEquals(desdeSalida[0], p.getDistancia(), 1);
        }
        assertEquals(lat.length, i);
    }

    @Test
    public void ritmoHabladoYDescartarNoGraba() throws Exception {
        RutaActivity r = abrirRuta();
        iniciar(r);
        // 1000/61 m/s son 61 s por km: "1:1", un minuto y un segundo
        enviar(fijo(39.4795, -0.36, 2, 1000f / 61));
        assertEquals("Has recorrido un kilómetro a un minuto un segundo  por kilómetro", voz.getLastSpokenText());
        // parado: "0:0" y la velocidad mostrada no cambia
        enviar(fijo(39.489, -0.36, 3, 0));
        assertEquals("Has recorrido 2 kilómetros, ritmo actual 0 minutos 0 segundos  por kilómetro",
                voz.getLastSpokenText());
        assertEquals("1:1 min/km", texto(r, R.id.txtVel));
        r.findViewById(R.id.btnDetener).performClick();
        enviar(fijo(39.49, -0.36, 4, 0));
        r.findViewById(R.id.btnDescartar).performClick();
        assertTrue(r.isFinishing());
        // sigue la ruta de ejemplo
        assertEquals(6, leer("rutas/ruta_evento1").getChildrenCount());
        assertEquals(39.4765, leer("rutas/ruta_evento1").child("0/latitud").getValue(Double.class), 0);
        apagarGpsYCerrar();
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pidePermisoPreciso(Robolectric.buildActivity(RutaActivity.class, r.getIntent()).setup().get());
    }
}
