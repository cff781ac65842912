package cfp.upv.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cfp.upv.myapplication.activity.TablonActivity;
import cfp.upv.myapplication.comun.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import servicios.ServidorGoogle;

/**
 * Arranque de la aplicación bajo Robolectric (mvn -q test-compile exec:java): hace de anfitrión Android. Carga
 * stubs/datos.json en la base de datos de sustitución, arranca el servidor de servicios web de sustitución y
 * TablonActivity, imprime las filas de cada pestaña del tablón y guarda el tablón en target/tablon.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Lanzador {
    //alto de la pantalla, en píxeles: caben todas las filas de ejemplo
    private static final int ALTO = 1200;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result resultado = JUnitCore.runClasses(Lanzador.class);
        for (Failure fallo : resultado.getFailures()) {
            System.out.println(fallo.getTrace());
        }
        System.exit(resultado.wasSuccessful() ? 0 : 1);
    }

    /**
     * Carga un fichero con el formato de exportación de Firebase en la base de datos, con setValue
     */
    public static void cargarDatos(String fichero) throws Exception {
        String texto = new String(Files.readAllBytes(Paths.get(fichero)), "UTF-8");
        Utils.getDatabase().getReference().setValue(aValor(new JSONObject(texto)));
    }

    //JSONObject a Map y JSONArray a List
    private static Object aValor(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> mapa = new LinkedHashMap<>();
            Iterator<String> claves = ((JSONObject) json).keys();
            while (claves.hasNext()) {
                String clave = claves.next();
                mapa.put(clave, aValor(((JSONObject) json).get(clave)));
            }
            return mapa;
        }
        if (json instanceof JSONArray) {
            List<Object> lista = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                lista.add(aValor(((JSONArray) json).get(i)));
            }
            return lista;
        }
        return json;
    }

    @Test
    public void arrancar() throws Exception {
        ServidorGoogle.iniciar();
        cargarDatos("stubs/datos.json");
        TablonActivity tablon = Robolectric.buildActivity(TablonActivity.class).setup().get();
        TabLayout pestanas = (TabLayout) tablon.findViewById(R.id.pestanas);
        for (int i = 0; i < pestanas.getTabCount(); i++) {
            System.out.println("== " + pestanas.getTabAt(i).getText());
            for (View fila : filas(tablon, i)) {
                System.out.println(texto(fila, R.id.titulo) + " | " + texto(fila, R.id.txtFecha) + " | "
                        + texto(fila, R.id.txtLugar) + " | " + texto(fila, R.id.txtDeporte) + " | "
                        + texto(fila, R.id.txtNumAp) + " apuntados");
            }
        }
        Bitmap imagen = Bitmap.createBitmap(480, ALTO, Bitmap.Config.ARGB_8888);
        tablon.getWindow().getDecorView().draw(new Canvas(imagen));
        FileOutputStream salida = new FileOutputStream("target/tablon.png");
        imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        salida.close();
        System.out.println("Tablón guardado en target/tablon.png");
    }

    /**
     * Selecciona la pestaña, deja correr el hilo principal, maqueta el tablón y devuelve sus filas
     */
    public static List<View> filas(TablonActivity tablon, int pestana) {
        ((TabLayout) tablon.findViewById(R.id.pestanas)).getTabAt(pestana).select();
        shadowOf(Looper.getMainLooper()).idle();
        View pantalla = tablon.getWindow().getDecorView();
        pantalla.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(ALTO, View.MeasureSpec.EXACTLY));
        pantalla.layout(0, 0, 480, ALTO);
        RecyclerView lista = (RecyclerView) tablon.findViewById(R.id.recycler);
        List<View> filas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            filas.add(lista.getChildAt(i));
        }
        return filas;
    }

    public static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString().trim();
    }
}
