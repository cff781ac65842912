/*
 * Starting screen that fills the static Usuario from the signed-in Firebase user, attaches the
 * application's shared adapter to a list, and reloads that adapter through Aplicacion whenever a
 * tab is chosen or a search is submitted. tipoActual remembers the current tab, so that a search
 * filters within that tab and clearing the search returns to it. The search view is kept in a
 * static field so that cambiarTitBusqueda, which can be called without an instance, can change its
 * hint.
 */
package cfp.upv.myapplication.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import cfp.upv.myapplication.R;
import cfp.upv.myapplication.pojo.Usuario;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Tablón de eventos: pestañas, búsqueda y lista de eventos (actividad de inicio)
 */
public class TablonActivity extends AppCompatActivity {
    //estática para que cambiarTitBusqueda pueda cambiar el texto de la búsqueda
    private static SearchView busqueda;
    private Aplicacion app;
    /**
     * The current tab number, 0 to 2. It starts at 0 to match the first tab that onCreate loads.
     */
    private int tipoActual = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tablon);

        //el usuario identificado
        FirebaseUser usuario = FirebaseAuth.getInstance().getCurrentUser();
        // With nobody signed in, the Usuario fields keep whatever values they had before, which is
        // null on a fresh process.
        if (usuario != null) {
            Usuario.id = usuario.getUid();
            Usuario.nombre = usuario.getDisplayName();
            Usuario.email = usuario.getEmail();
        }
        Log.d("JCP....", "usuario " + Usuario.id);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        app = (Aplicacion) getApplication();

        //la lista de eventos con el adaptador de la aplicación
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // The adapter belongs to Aplicacion, so the loading calls below fill this list without
        // holding a reference to it.
        recycler.setAdapter(app.getAdaptador());

        //la búsqueda
        busqueda = (SearchView) findViewById(R.id.busqueda);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string and parsed here. Without a saved value it is "1",
        // so the hint uses campos_busqueda[0]. A non-numeric value throws NumberFormatException.
        cambiarTitBusqueda(Integer.parseInt(pref.getString("pref_busqueda", "1")), getResources().getString(R.string.buscar));
        busqueda.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String texto) {
                Log.d("JCP....", "buscar " + texto);
                // The list is cleared before every load, so a search replaces the tab's results
                // instead of adding to them.
                app.limpiaEventos();
                app.cargaRecicled(crearProgreso(), TablonActivity.this, texto, tipoActual);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String texto) {
                //sin texto se vuelve a la pestaña
                if (texto.length() == 0) {
                    cargarPestana(tipoActual);
                }
                return true;
            }
        });

        //las pestañas
        TabLayout pestanas = (TabLayout) findViewById(R.id.pestanas);
        pestanas.addTab(pestanas.newTab().setText(R.string.apuntado));
        pestanas.addTab(pestanas.newTab().setText(R.string.miseventos));
        pestanas.addTab(pestanas.newTab().setText(R.string.porfecha));
        pestanas.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Choosing a different tab reloads it. Tapping the tab that is already selected
                // calls onTabReselected, which does nothing.
                cargarPestana(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        //la primera pestaña se carga al empezar
        cargarPestana(0);
    }

    /**
     * Carga los eventos de una pestaña (0 apuntado, 1 mis eventos, 2 por fecha)
     */
    private void cargarPestana(int tipo) {
        Log.d("JCP....", "pestaña " + tipo);
        // Saved before loading so that a later search reuses this tab type.
        tipoActual = tipo;
        app.limpiaEventos();
        app.cargaRecicled(crearProgreso(), this, null, tipo);
    }

    /**
     * Muestra el diálogo de carga (la aplicación lo cierra)
     */
    private ProgressDialog crearProgreso() {
        // Shown at once and passed to Aplicacion, which has to dismiss it when loading ends.
        ProgressDialog progreso = new ProgressDialog(this);
        progreso.setMessage(getResources().getString(R.string.cargando));
        progreso.show();
        return progreso;
    }

    /**
     * Cambia el texto de la búsqueda según el campo (1 título, 2 fecha, 3 deporte)
     */
    public static void cambiarTitBusqueda(int tipo, String buscar) {
        // busqueda is null until a TablonActivity has run onCreate; until then the call does
        // nothing.
        if (busqueda == null) return;
        String[] campos = busqueda.getContext().getResources().getStringArray(R.array.campos_busqueda);
        // The type is 1-based: for example, type 2 shows "<buscar> " followed by
        // campos_busqueda[1]. A type outside the array's range throws
        // ArrayIndexOutOfBoundsException.
        busqueda.setQueryHint(buscar + " " + campos[tipo - 1]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tablon, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.itempreferencias) {
            startActivity(new Intent(this, PreferenciasActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
