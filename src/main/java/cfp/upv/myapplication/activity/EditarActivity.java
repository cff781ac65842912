/*
 * Loads the "Evento" extra into an edit form, and on save checks the title and date before writing
 * each field to the event's node under "eventos/<clave>". The record-route button opens
 * RutaActivity with the event key. The form is filled once in onCreate, and guardar reads it back
 * from the same EditText and Spinner fields, so the two only share those views and the event.
 */
package cfp.upv.myapplication.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import cfp.upv.myapplication.R;
import cfp.upv.myapplication.comun.Utils;
import cfp.upv.myapplication.pojo.Evento;

import com.google.firebase.database.DatabaseReference;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;

/**
 * Edición de un evento del creador, y acceso a grabar su ruta
 */
public class EditarActivity extends AppCompatActivity {
    /**
     * Kept as a field so that guardar and the route button both reach the event's key after
     * onCreate.
     */
    private Evento evento;
    private EditText edtTitulo, edtDescripcion, edtFecha, edtHora, edtLugar;
    private Spinner spnDeporte;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar);

        evento = (Evento) getIntent().getSerializableExtra("Evento");

        edtTitulo = (EditText) findViewById(R.id.edtTitulo);
        edtDescripcion = (EditText) findViewById(R.id.edtDescripcion);
        edtFecha = (EditText) findViewById(R.id.edtFecha);
        edtHora = (EditText) findViewById(R.id.edtHora);
        edtLugar = (EditText) findViewById(R.id.edtLugar);
        spnDeporte = (Spinner) findViewById(R.id.spnDeporte);

        //relleno el formulario con el evento
        edtTitulo.setText(evento.titulo);
        edtDescripcion.setText(evento.descripcion);
        edtFecha.setText(evento.fecha);
        edtHora.setText(evento.getHora());
        edtLugar.setText(evento.lugar);
        // The sport is looked up by exact text in R.array.deportes. If it is not found, indexOf
        // gives -1, and the spinner keeps its default first item, which is then saved on the next
        // guardar.
        int posDeporte = Arrays.asList(getResources().getStringArray(R.array.deportes)).indexOf(evento.getDeporte());
        if (posDeporte >= 0) spnDeporte.setSelection(posDeporte);

        Button btnGuardar = (Button) findViewById(R.id.btnGuardar);
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardar();
            }
        });

        //grabar la ruta del evento
        Button btnGrabarRuta = (Button) findViewById(R.id.btnGrabarRuta);
        btnGrabarRuta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditarActivity.this, RutaActivity.class);
                // The key is sent under "claveUUID", a different extra name from the "clave" that
                // DetalleActivity uses.
                intent.putExtra("claveUUID", evento.getClave());
                startActivity(intent);
            }
        });
    }

    /**
     * Graba los campos uno a uno (así no se pierden los apuntado_<id> del evento)
     */
    private void guardar() {
        String titulo = edtTitulo.getText().toString();
        // A title made only of spaces counts as empty. Nothing is written, and the screen stays
        // open.
        if (titulo.trim().length() == 0) {
            Toast.makeText(this, getResources().getString(R.string.faltatitulo), Toast.LENGTH_SHORT).show();
            return;
        }
        String fecha = edtFecha.getText().toString();
        String hora = edtHora.getText().toString();

        //fecha de ordenación yyyyMMddHHmm
        String fechaOrdenacion;
        try {
            // The date and time must parse together as "dd/MM/yyyy HH:mm"; otherwise a toast is
            // shown and nothing is saved. For example, "05/03/2024" with "18:30" gives
            // "202403051830", a string whose alphabetical order matches chronological order.
            // SimpleDateFormat is lenient by default, so an out-of-range day such as 32 rolls over
            // into the next month instead of failing.
            SimpleDateFormat formatoEntrada = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            SimpleDateFormat formatoOrden = new SimpleDateFormat("yyyyMMddHHmm");
            fechaOrdenacion = formatoOrden.format(formatoEntrada.parse(fecha + " " + hora));
        } catch (ParseException e) {
            Toast.makeText(this, getResources().getString(R.string.fechaincorrecta), Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d("JCP....", "guardo " + evento.getClave());
        // setValue calls are asynchronous, and finish() does not wait for them. Each child is its
        // own write, so other children of the event node stay untouched.
        DatabaseReference refEvento = Utils.getDatabase().getReference().child("eventos").child(evento.getClave());
        refEvento.child("titulo").setValue(titulo);
        refEvento.child("descripcion").setValue(edtDescripcion.getText().toString());
        refEvento.child("fecha").setValue(fecha);
        refEvento.child("hora").setValue(hora);
        refEvento.child("lugar").setValue(edtLugar.getText().toString());
        refEvento.child("deporte").setValue(spnDeporte.getSelectedItem().toString());
        refEvento.child("fechaordenacion").setValue(fechaOrdenacion);
        finish();
    }
}
