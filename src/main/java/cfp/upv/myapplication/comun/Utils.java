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

    /**
     * Icono de la lista según el deporte
     */
    public static int getIcoDeporte(String deporte) {
        if ("Running".equals(deporte)) return R.drawable.ico_running;
        if ("Trail Running".equals(deporte)) return R.drawable.ico_trail;
        if ("Ciclismo".equals(deporte)) return R.drawable.ico_ciclismo;
        if ("Senderismo".equals(deporte)) return R.drawable.ico_senderismo;
        if ("Natación".equals(deporte)) return R.drawable.ico_natacion;
        return R.drawable.ico_defecto;
    }

    /**
     * Icono del marcador del mapa según el deporte
     */
    public static int getIcoMarker(String deporte) {
        if ("Running".equals(deporte)) return R.drawable.marker_running;
        if ("Trail Running".equals(deporte)) return R.drawable.marker_trail;
        if ("Ciclismo".equals(deporte)) return R.drawable.marker_ciclismo;
        if ("Senderismo".equals(deporte)) return R.drawable.marker_senderismo;
        if ("Natación".equals(deporte)) return R.drawable.marker_natacion;
        return R.drawable.marker_defecto;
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
