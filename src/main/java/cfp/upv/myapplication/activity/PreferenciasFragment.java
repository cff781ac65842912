/*
 * Shows the app's preference screen from R.xml.preferences and reacts to each saved change. A
 * change to the search preference retitles the board through TablonActivity, and a change to the
 * sport set or either notification switch resyncs Firebase Cloud Messaging topic subscriptions.
 * onCreate loads the sport names before registering the listener, and onDestroy unregisters it.
 */
package cfp.upv.myapplication.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import cfp.upv.myapplication.R;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Set;

public class PreferenciasFragment extends PreferenceFragment {
    /**
     * Sport names loaded in onCreate; both topic methods index it, so neither may run before
     * onCreate has filled it.
     */
    private static String[] arrdeportes;
    //SharedPreferences solo guarda una referencia débil al oyente: lo retiene el fragment
    private SharedPreferences.OnSharedPreferenceChangeListener oyente;

    public void onCreate(final Bundle b) {
        super.onCreate(b);

        arrdeportes =  getResources().getStringArray(R.array.deportes);

        addPreferencesFromResource(R.xml.preferences);
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(oyente = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                        Log.d("JCP....", " modif " + key);
                        if (key.equals("pref_busqueda")) {
                            // The preference holds the number as a string (default "1"); a
                            // non-numeric value makes parseInt throw inside the listener.
                            TablonActivity.cambiarTitBusqueda(Integer.parseInt(prefs.getString("pref_busqueda", "1")),
                                    PreferenciasFragment.this.getResources().getString(R.string.buscar));
                        }
                        if ((key.equals("pref_deportes"))||(key.equals("pref_notificaciones"))||(key.equals("pref_deppref"))){
                            // Topics are only subscribed when both switches are on; any other
                            // combination unsubscribes from every sport.
                            if ((prefs.getBoolean("pref_notificaciones",false))&&(prefs.getBoolean("pref_deppref",false)))
                                activarNotDeportes(prefs);
                            else
                                desactivarNotDeportes(prefs);

                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(oyente);
        super.onDestroy();
    }

    /**
     * Left empty because onCreate already inflates the preference hierarchy.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }




    /**
     * Stored values are 1-based positions in R.array.deportes, so "3" subscribes to the third
     * entry, with spaces replaced by underscores. A missing set subscribes to nothing. The sports
     * no longer chosen are unsubscribed first.
     */
    public void activarNotDeportes(SharedPreferences prefs){
        desactivarNotDeportes(prefs);
        Set<String> pref_deportes=prefs.getStringSet("pref_deportes",null);
        if (pref_deportes!=null) {
            String[] arrpref_deportes =pref_deportes.toArray(new String[0]);
            for (int i=0;i<arrpref_deportes.length;i++)
                FirebaseMessaging.getInstance().subscribeToTopic(arrdeportes[Integer.parseInt(arrpref_deportes[i])-1].replaceAll(" ","_"));
        }
    }


    /**
     * Unsubscribes from every sport's topic whatever the selection, so activarNotDeportes always
     * starts from no subscriptions.
     */
    public void desactivarNotDeportes(SharedPreferences prefs){
        for (int i=0;i<arrdeportes.length;i++)
            FirebaseMessaging.getInstance().unsubscribeFromTopic(arrdeportes[i].replaceAll(" ","_"));
    }

}
