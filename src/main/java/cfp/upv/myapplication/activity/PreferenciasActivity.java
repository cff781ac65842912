/*
 * Hosts PreferenciasFragment as the whole screen by replacing android.R.id.content with it through
 * the platform FragmentManager, with no layout of its own.
 */
package cfp.upv.myapplication.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Pantalla de preferencias: muestra PreferenciasFragment
 */
public class PreferenciasActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PreferenciasFragment())
                .commit();
    }
}
