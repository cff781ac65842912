/*
 * Robolectric tests for the map screen of an event: showing its saved route and graph, training
 * along it while GPS fixes are sent, and decoding one step's polyline with ManejadorDirectionsAPI.
 * The UI tests use the statically imported RutaTest helpers to open screens, reach the map, send
 * fixes and check the voice output.
 */
package cfp.upv.myapplication;

import static cfp.upv.myapplication.RutaTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import cfp.upv.myapplication.activity.DetalleActivity;
import cfp.upv.myapplication.activity.DetalleMapsActivity;
import cfp.upv.myapplication.comun.Utils;
import cfp.upv.myapplication.manejadores_xml.ManejadorDirectionsAPI;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.FirebaseDatabase;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import servicios.ServidorGoogle;

/**
 * Ver la ruta guardada de un evento (trabajo 11) y entrenar sobre ella (trabajo 12)
 */
@RunWith(RobolectricTestRunner.class)
public class DetalleMapsTest {

    @Before
    public void limpiar() {
        // Resets the database before each test, so that data removed or written by one test does
        // not reach the next.
        FirebaseDatabase.getInstance().reiniciar();
    }

    // Fila de evento1 → DetalleActivity → btnRuta → DetalleMapsActivity
    private DetalleMapsActivity abrirMapa() throws Exception {
        filaMiEvento().performClick();
        abrir(DetalleActivity.class).findViewById(R.id.btnRuta).performClick();
        return abrir(DetalleMapsActivity.class);
    }

    /**
     * Gives the visibility constant of a view, so that checks stay one line.
     */
    private static int visible(DetalleMapsActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void muestraLaRutaGuardadaYSuGrafica() throws Exception {
        DetalleMapsActivity a = abrirMapa();
        GoogleMap m = mapa(a);
        // The event marker is found by its title, and its snippet is the description.
        assertEquals("10 km por el antiguo cauce", marca(m, "Carrera del Turia").getSnippet());
        Marker salida = marca(m, "Salida");
        assertEquals(-0.3594, salida.getPosition().longitude, 0);
        // A hue of 120 is the green default marker colour for the start.
        assertEquals(120f, salida.getIcon().getHue(), 0);
        assertEquals(-0.3885, marca(m, "Meta").getPosition().longitude, 0);
        // The route's longitudes in saved order. The last polyline on the map must have exactly
        // these points, from the start to the finish.
        double[] lng = {-0.3594, -0.365, -0.3712, -0.377, -0.3829, -0.3885};
        List<LatLng> camino = ultima(m).getPoints();
        assertEquals(lng.length, camino.size());
        for (int i = 0; i < lng.length; i++) {
            assertEquals(lng[i], camino.get(i).longitude, 0);
        }
        // la gráfica, un punto por posición, y el botón de entrenar
        GraphView g = (GraphView) a.findViewById(R.id.grafica);
        assertEquals(View.VISIBLE, g.getVisibility());
        assertEquals(View.VISIBLE, visible(a, R.id.fab));
        assertEquals(View.GONE, visible(a, R.id.layDatos));
        Series serie = g.getSeries().get(0);
        // The graph's X axis reaches 2679.3, the distance in metres of the last point. Counting
        // the values from 0 to there gives one graph point per route position.
        assertEquals(2679.3, serie.getHighestValueX(), 0);
        int n = 0;
        for (Iterator it = serie.getValues(0, 2679.3); it.hasNext(); it.next()) n++;
        assertEquals(lng.length, n);
        // sin ruta guardada ni gráfica ni botón de entrenar
        Utils.getDatabase().getReference().child("rutas").removeValue();
        // A second activity is built from the same intent after "rutas" is removed, so the same
        // event now has no route.
        DetalleMapsActivity b = Robolectric.buildActivity(DetalleMapsActivity.class, a.getIntent()).setup().get();
        // Lets the database callbacks run before the hidden views are checked.
        idle();
        assertEquals(View.GONE, visible(b, R.id.grafica));
        assertEquals(View.GONE, visible(b, R.id.fab));
        assertNull(marca(mapa(b), "Salida"));
    }

    @Test
    public void entrenaSobreLaRuta() throws Exception {
        // Starts the local server that answers the walking-directions request made below.
        ServidorGoogle.iniciar();
        DetalleMapsActivity a = abrirMapa();
        GoogleMap m = mapa(a);
        ShadowTextToSpeech voz = voz(a);
        // The fab starts training, and the data panel is shown first.
        a.findViewById(R.id.fab).performClick();
        // entrenando se ven los datos, y se cambia de panel con los botones
        assertEquals(View.VISIBLE, visible(a, R.id.layDatos));
        a.findViewById(R.id.fabgrafica).performClick();
        assertEquals(View.VISIBLE, visible(a, R.id.grafica));
        assertEquals(View.GONE, visible(a, R.id.layDatos));
        a.findViewById(R.id.fabDatos).performClick();
        assertEquals(View.VISIBLE, visible(a, R.id.layDatos));
        assertEquals(View.GONE, visible(a, R.id.grafica));
        // a 1055 m de la salida: el camino a pie hasta ella llega de ServidorGoogle
        enviar(fijo(39.486, -0.3594, 0, 3));
        // Polls for up to 100 × 50 ms, about 5 s, until the walking path arrives and is drawn as a
        // cyan polyline.
        for (int i = 0; i < 100 && ultima(m).getColor() != Color.CYAN; i++) {
            Thread.sleep(50);
            idle();
        }
        List<LatLng> aPie = ultima(m).getPoints();
        assertEquals(Color.CYAN, ultima(m).getColor());
        assertEquals(39.486, aPie.get(0).latitude, 1e-9);
        // The walking path goes from the fix to the start latitude 39.4765.
        assertEquals(39.4765, aPie.get(aPie.size() - 1).latitude, 1e-9);
        // salida, meta, salida y meta, cada 31 s (el GPS se pidió cada 30 s y 20 m)
        enviar(fijo(39.4765, -0.3594, 31, 3));
        enviar(fijo(39.468, -0.3885, 62, 3));
        enviar(fijo(39.4765, -0.3594, 93, 3));
        enviar(fijo(39.468, -0.3885, 124, 3));
        // The position marker follows the last fix, which is at the finish.
        assertEquals(39.468, marca(m, "Mi ubicación").getPosition().latitude, 0);
        assertEquals("9.08 km", ((TextView) a.findViewById(R.id.txtDistancia)).getText().toString());
        // 5:33 is what Utils.converMSegToMinKm gives for 3 m/s: round(1000 / 3) = 333 s, and 333 /
        // 60 = 5, 333 % 60 = 33.
        assertEquals("5:33 min/km", ((TextView) a.findViewById(R.id.txtVel)).getText().toString());
        String ritmo = " 5 minutos 33 segundos  por kilómetro";
        String km = " kilómetros, ritmo actual" + ritmo;
        // The exact order of every spoken phrase is checked, from the GPS search to each distance
        // announcement.
        assertEquals(Arrays.asList("Buscando señal GPS", "GPS encontrado", "Estás cerca de la salida",
                "Has recorrido un kilómetro a" + ritmo, "Estás cerca de la meta", "Has recorrido 3" + km,
                "Has recorrido 6" + km, "Has recorrido 9" + km), voz.getSpokenTextList());
        apagarGpsYCerrar();
        // With the fine-location permission denied, pressing fab on a new activity has to ask for
        // that permission again.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DetalleMapsActivity b = Robolectric.buildActivity(DetalleMapsActivity.class, a.getIntent()).setup().get();
        idle();
        b.findViewById(R.id.fab).performClick();
        pidePermisoPreciso(b);
    }

    @Test
    public void decodificaLaPolilineaDeUnStep() throws Exception {
        // ejemplo de la documentación de Google; el overview_polyline no cuenta
        ManejadorDirectionsAPI h = new ManejadorDirectionsAPI();
        // The response has one step polyline and one overview_polyline. Only points whose parent
        // is polyline and grandparent is step are decoded, so the overview's points are ignored.
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(
                "<DirectionsResponse><route><leg><step><polyline><points>_p~iF~ps|U_ulLnnqC_mqNvxq`@"
                        + "</points></polyline></step></leg><overview_polyline><points>_p~iF~ps|U</points>"
                        + "</overview_polyline></route></DirectionsResponse>")), h);
        // Exactly one list is expected, because the overview_polyline adds nothing.
        assertEquals(1, h.getArrPosicionesGPS().size());
        List<LatLng> p = h.getArrPosicionesGPS().get(0);
        double[] esperado = {38.5, -120.2, 40.7, -120.95, 43.252, -126.453};
        // The three positions are compared with a tolerance of 1e-9, because decoding divides
        // integers by 1e5.
        assertEquals(3, p.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(esperado[2 * i], p.get(i).latitude, 1e-9);
            assertEquals(esperado[2 * i + 1], p.get(i).longitude, 1e-9);
        }
    }
}
