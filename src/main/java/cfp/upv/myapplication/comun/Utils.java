package cfp.upv.myapplication.comun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import cfp.upv.myapplication.R;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Arrays;

/**
 * Utilidades comunes: base de datos, iconos de deportes y ritmos
 */
public class Utils {

    /**
     * Base de datos de la aplicación
     */
    public static FirebaseDatabase getDatabase() {
        return FirebaseDatabase.getInstance();
    }

    //deportes de R.array.deportes y sus iconos; el último, para cualquier otro deporte
    private static final String[] DEPORTES = {"Running", "Trail Running", "Ciclismo", "Senderismo", "Natación"};
    private static final int[] ICONOS = {R.drawable.ico_running, R.drawable.ico_trail, R.drawable.ico_ciclismo,
            R.drawable.ico_senderismo, R.drawable.ico_natacion, R.drawable.ico_defecto};
    private static final int[] MARCADORES = {R.drawable.marker_running, R.drawable.marker_trail,
            R.drawable.marker_ciclismo, R.drawable.marker_senderismo, R.drawable.marker_natacion, R.drawable.marker_defecto};

    //posición del deporte, o la del icono por defecto
    private static int posDeporte(String deporte) {
        int pos = Arrays.asList(DEPORTES).indexOf(deporte);
        return pos < 0 ? DEPORTES.length : pos;
    }

    /**
     * Icono de la lista según el deporte
     */
    public static int getIcoDeporte(String deporte) {
        return ICONOS[posDeporte(deporte)];
    }

    /**
     * Icono del marcador del mapa según el deporte
     */
    public static int getIcoMarker(String deporte) {
        return MARCADORES[posDeporte(deporte)];
    }

    /**
     * Pinta el drawable en un Bitmap para usarlo de icono en el mapa
     */
    public static BitmapDescriptor getBitmapDescriptor(Context contexto, int idDrawable) {
        Drawable dibujo = ContextCompat.getDrawable(contexto, idDrawable);
        Bitmap bitmap = Bitmap.createBitmap(dibujo.getIntrinsicWidth(), dibujo.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        dibujo.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        dibujo.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Icono del corredor (o de la meta) en el mapa
     */
    public static BitmapDescriptor getBitmapCorrer(Context contexto, int idDrawable) {
        return getBitmapDescriptor(contexto, idDrawable);
    }

    /**
     * Convierte metros por segundo en ritmo "minutos:segundos" por km
     */
    public static String converMSegToMinKm(float metrosSeg) {
        if (metrosSeg <= 0) return "0:0";
        int segundosKm = Math.round(1000 / metrosSeg);
        return (segundosKm / 60) + ":" + (segundosKm % 60);
    }
}
