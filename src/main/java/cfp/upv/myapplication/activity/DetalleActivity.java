/*
 * Shows one event in read-only text views and, when the route button is pressed, opens
 * DetalleMapsActivity with that event's fields as separate extras. The event is read from the
 * serializable "Evento" extra, so the screen only works when it is started with that extra set.
 */
package cfp.upv.myapplication.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cfp.upv.myapplication.R;
import cfp.upv.myapplication.pojo.Evento;

/**
 * Detalle de un evento, con el botón que abre su ruta
 */
public class DetalleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle);

        //el evento que nos pasa la fila
        final Evento evento = (Evento) getIntent().getSerializableExtra("Evento");
        // The "Evento" extra is required: without it, getClave() throws here, before any view is
        // filled.
        Log.d("JCP....", "detalle " + evento.getClave());

        ((TextView) findViewById(R.id.titulo)).setText(evento.titulo);
        ((TextView) findViewById(R.id.txtDescripcion)).setText(evento.descripcion);
        ((TextView) findViewById(R.id.txtFecha)).setText(evento.fecha + " " + evento.getHora());
        ((TextView) findViewById(R.id.txtLugar)).setText(evento.lugar);
        ((TextView) findViewById(R.id.txtDeporte)).setText(evento.getDeporte());
        ((TextView) findViewById(R.id.txtNumAp)).setText(evento.getNumapuntados() + " "
                + getResources().getString(R.string.apuntados));

        //abre el mapa con la ruta del evento
        Button btnRuta = (Button) findViewById(R.id.btnRuta);
        btnRuta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DetalleActivity.this, DetalleMapsActivity.class);
                intent.putExtra("titulo", evento.titulo);
                intent.putExtra("descripcion", evento.descripcion);
                intent.putExtra("deporte", evento.getDeporte());
                intent.putExtra("clave", evento.getClave());
                // Coordinates are sent as strings built by String.valueOf, so the receiver has to
                // read them with getStringExtra and parse them. An event whose coordinates were
                // never set sends "0.0".
                intent.putExtra("latitud", String.valueOf(evento.getLatitud()));
                intent.putExtra("longitud", String.valueOf(evento.getLongitud()));
                startActivity(intent);
            }
        });
    }
}
