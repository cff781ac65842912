package cfp.upv.myapplication.activity;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import cfp.upv.myapplication.comun.Utils;
import cfp.upv.myapplication.pojo.Evento;
import cfp.upv.myapplication.pojo.Usuario;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * Description: Clase de la aplicación (es la primera en cargarse)
 */
public class Aplicacion extends Application {
    private AdaptadorEventos adaptador;
    private Vector<Evento> vectorDeportes;
    private TablonActivity tablon;
    /**
     * Invariant: maps each event key to that event's current index in vectorDeportes; every
     * insert, removal or clear must update both together.
     */
    private HashMap<String,Integer> tablaIndices=new HashMap<>();
    private final String busqueda;
    private final int tipoPestana;
    //la consulta viva del tablón y su escucha, que se quita al ejecutar otra
    private Query queryActual;
    private ChildEventListener oyenteActual;

    public Aplicacion() {
        tipoPestana = 0;
        // Fixed to null, so actualizaEventos never takes its search branch and accepts every
        // snapshot before the date check.
        busqueda=null;

    }

    /**
     * Método utilizado por el sistema Android: Crea los objetos
     */
    @Override
    public void onCreate() {
        super.onCreate();

        //creamos el vector y el adaptador
        vectorDeportes=new Vector<>();
        // The adapter gets the same vector instance, so changes made here show up after
        // notifyDataSetChanged.
        adaptador = new AdaptadorEventos(getApplicationContext(), vectorDeportes, this);

    }

    public TablonActivity getTablonActivity(){
        return tablon;
    }

    /**
     * Limpia los eventos
     */
    public void limpiaEventos(){
        Log.d("JCP....","borro e inicio ");
        // Cleared together with the vector so no stale key points past the end of the list.
        tablaIndices=new HashMap<>(); //limpiamos la lista de indices
        vectorDeportes.removeAllElements(); //limpiamos el vector
        adaptador.notifyDataSetChanged();
    }

    /**
     * Prepara la RecycledView
     * @param progreso variable que dice si hay que mostrar algún progressbar
     * @param finalTablon el Tablón
     * @param busqueda la clave de la búsqueda
     * @param tipoPestana el tipo de pestaña
     */
    public void cargaRecicled(ProgressDialog progreso, TablonActivity finalTablon,final String busqueda, int tipoPestana){
        //Firebase conectar, buscar e imprimir
        FirebaseDatabase bbddevento = Utils.getDatabase();

        comprobarExistenDatos(progreso, bbddevento, busqueda);

        tablon=finalTablon;

        //Obtenemos una referencia a los eventos del CFP
        Query queryRef=null;

        //si hay búsqueda tiene prioridad sobre las pestañas
        if (busqueda!=null && !busqueda.equals("")) {
            //obtenemos el preference default
            SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(this);
            //debemos especificar dentro de que campo vamos a buscar
            String strCampo="titulo";
            // pref_busqueda "3" searches by sport, "2" by date, and any other value or none by
            // title.
            if ("3".equals(pref.getString("pref_busqueda",null))) {
                strCampo="deporte";
            }
            if ("2".equals(pref.getString("pref_busqueda",null))) {
                strCampo="fecha";
            }
            //end y start abre y cierra valores
            queryRef=bbddevento.getReference().child("eventos").orderByChild(strCampo).startAt(busqueda).endAt(busqueda + "\uf8ff");
        } else { //ahora empezamos por las pestañas

            // Without a search, tipoPestana must be 0, 1 or 2; any other value leaves queryRef
            // null and executeQuery then throws on it.
            if (tipoPestana==2){ //fecha
                queryRef=bbddevento.getReference().child("eventos").orderByChild("fechaordenacion");
            }
            if (tipoPestana==1){ //tus tareas
                //eventos creados por el usuario
                queryRef= bbddevento.getReference().child("eventos").orderByChild("idCreador").equalTo(Usuario.id);
            }
            if (tipoPestana==0){ //las que estas apuntado
                queryRef= bbddevento.getReference().child("eventos").orderByChild("apuntado_"+Usuario.id).equalTo("1");
            }
        }

        //Ejecuta la consulta
        executeQuery(queryRef, progreso);
        //y actualizamos para que carge los item por primera vez
        adaptador.notifyDataSetChanged();
    }

    /**
     * Ejecuta la consulta para cargar el adaptador
     * @param queryRef parámetro con la referencia a los datos a cargar
     * @param progreso variable que dice si hay que mostrar algún progressbar
     */
    public void executeQuery(Query queryRef,final ProgressDialog progreso){
        //la consulta anterior deja de añadir sus eventos a la lista
        if (queryActual!=null) queryActual.removeEventListener(oyenteActual);
        queryActual=queryRef;
        // Keeps the local cache for this query up to date even while no listener is attached.
        queryRef.keepSynced(true);

        oyenteActual=queryRef.addChildEventListener(new ChildEventListener() {
            //Evento encargado de las altas de nuevos objetos Evento
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
                //la primera vez recorre uno a uno
                Log.d("JCP....","onChildAdded");
                actualizaEventos(snapshot,progreso,false);
            }
            //Evento encargado de las modificaciones a los objetos Evento
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.d("JCP....", "onchildchanged");
                actualizaEventos(dataSnapshot, progreso, true);
            }

            @Override
            public void onChildRemoved(final DataSnapshot snapshot) {
                // Requires the removed event to have a clave child; without it toString throws.
                final String clave = snapshot.child("clave").getValue().toString();

                Log.d("JCP....","onchildremoved " + snapshot.exists());

                //comprueba que el evento ya no existe antes de quitarlo del vector
                Query queryRemove= Utils.getDatabase().getReference().child("eventos").orderByChild("clave").equalTo(clave);
                queryRemove.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (!dataSnapshot.exists()) {
                            //Elimina manualmente la linea del vector
                            if (tablaIndices.containsKey(clave) == true){
                                Integer indice = tablaIndices.get(clave);

                                //los elementos posteriores bajan una posición en la tabla de indices
                                for (int i=indice+1;i<vectorDeportes.size();i++){
                                    tablaIndices.put(vectorDeportes.get(i).getClave(),i-1);
                                }

                                //Borro el elemento que hemos borrado en Eventos
                                vectorDeportes.remove(indice.intValue());
                                tablaIndices.remove(clave);

                                adaptador.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError) {

                    }
                });
            }

            //Evento encargado de mover los objetos Evento
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                Log.d("JCP....", "onchildmoved");
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                Log.d("JCP....", "onchildcancelled");
                // Dismissed here too, so a refused or failed query does not leave the dialog on
                // screen.
                progreso.dismiss();
            }
        });

    }

    /**
     * Comprueba si existen datos para el usuario actual
     * @param progreso variable que dice si hay que mostrar algún progressbar
     * @param bbddevento Referencia a los eventos de la base de datos
     * @param busqueda la clave de la búsqueda
     */
    public void comprobarExistenDatos(final ProgressDialog progreso,FirebaseDatabase bbddevento,final String busqueda){

        Query queryRef;
        //la query depende de si hay búsqueda o del usuario
        if (busqueda!=null && !busqueda.equals("")) {

            SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(this);
            //debemos especificar dentro de que campo vamos a buscar
            String strCampo="titulo";
            //si elegiste deporte
            if ("3".equals(pref.getString("pref_busqueda",null))) {
                strCampo="deporte";
            }
            if ("2".equals(pref.getString("pref_busqueda",null))) {
                strCampo="fecha";
            }
            //end y start abre y cierra valores
            queryRef=bbddevento.getReference().child("eventos").orderByChild(strCampo).startAt(busqueda).endAt(busqueda + "\uf8ff");
        }
        else if (Usuario.id!=null) {
            //eventos a los que está apuntado el usuario
            queryRef=bbddevento.getReference().child("apuntados").child(Usuario.id).orderByKey();

        }
        else {
            queryRef=bbddevento.getReference().child("apuntados");
        }

        //ahora ejecuto la query
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            // The dialog is dismissed once this single read returns, whether or not data exists;
            // if the read is cancelled it stays on screen.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                progreso.dismiss();
                if (!dataSnapshot.exists()) {
                    progreso.dismiss();
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
            }
        });
    }

    //actualiza el vector de eventos con el snapshot recibido
    public void actualizaEventos(DataSnapshot snapshot, ProgressDialog progreso, boolean isModificacion){

        boolean bInserto=false;


        if (busqueda!=null && !busqueda.equals("")) {
            //ahora todo dependerá de si estoy o no apuntado
            if (Usuario.id!= null && snapshot.child("apuntado_"+Usuario.id)!=null){
                if (snapshot.child("apuntado_"+Usuario.id).exists()){
                    bInserto=true;
                }
            }

        }
        else {
            bInserto=true;
        }
        if (bInserto==true && (snapshot!=null)){
            //los eventos de hace más de un día no se insertan
            Calendar cal = Calendar.getInstance();
            //hago un -24 horas desde ahora
            cal.setTimeInMillis(System.currentTimeMillis() - 86400000);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
            try {
                // If fechaordenacion is missing or does not parse, the exception is swallowed and
                // the event is kept.
                Date dateEvento=dateFormat.parse(snapshot.child("fechaordenacion").getValue().toString());
                if (dateEvento.getTime()<cal.getTimeInMillis()){
                    bInserto=false;
                }
            } catch (Exception e) {

            }
        }
        Evento e=new Evento();
        if (bInserto==true && (e!=null) && (snapshot!=null)){

            try {
                if (snapshot.child("lugar") != null) {
                    if (snapshot.child("lugar").getValue() != null) {
                        e.setLugar(snapshot.child("lugar").getValue().toString());
                    }
                }
                if (snapshot.child("fecha") != null) {
                    if (snapshot.child("fecha").getValue() != null) {
                        e.setFecha(snapshot.child("fecha").getValue().toString());
                    }
                }
                // deporte, descripcion, hora and titulo are not null-checked; if any is missing,
                // toString throws and the outer catch drops the whole snapshot.
                e.setDeporte(snapshot.child("deporte").getValue().toString());

                if (snapshot.child("idCreador") != null) {
                    if (snapshot.child("idCreador").getValue() != null) {
                        e.setIdCreador(snapshot.child("idCreador").getValue().toString());
                    }
                }
                if (snapshot.child("clave") != null) {
                    if (snapshot.child("clave").getValue() != null) {
                        e.setclave(snapshot.child("clave").getValue().toString());
                    }
                }

                e.setDescripcion(snapshot.child("descripcion").getValue().toString());
                e.setHora(snapshot.child("hora").getValue().toString());
                e.setTitulo(snapshot.child("titulo").getValue().toString());

                if (snapshot.child("latitud") != null) {
                    if (snapshot.child("latitud").getValue() != null) {
                        e.setLatitud(Double.parseDouble(snapshot.child("latitud").getValue().toString()));
                    }
                }
                if (snapshot.child("longitud") != null) {
                    if (snapshot.child("longitud").getValue() != null) {
                        e.setLongitud(Double.parseDouble(snapshot.child("longitud").getValue().toString()));
                    }
                }

                //el num de apuntados se calcula por el número de hijos del evento
                e.setNumapuntados((int) snapshot.getChildrenCount() - 11);

                //comprobar si estoy o no apuntado
                Log.d("JCP....", "user_" + Usuario.id);
                if (Usuario.id != null && snapshot.child("apuntado_" + Usuario.id) != null) {
                    if (snapshot.child("apuntado_" + Usuario.id).exists()) { //si me encuentra
                        e.setbApuntado(true);
                    }
                }

                //tablaIndices guarda la posición en el vector de cada clave
                if ((isModificacion==false)&&(!tablaIndices.containsKey(snapshot.child("clave").getValue().toString()))) {
                    Log.d("JCP....","alta");
                    //es nuevo
                    tablaIndices.put(e.getClave(),vectorDeportes.size());
                    vectorDeportes.add(e);

                } else { //es una modificación

                    //busco la posición según la clave y reemplazo el elemento
                    Integer indice=tablaIndices.get(e.getClave());

                    if ((vectorDeportes != null) && (indice != null) && (vectorDeportes.size() >= indice.intValue()) &&
                            (vectorDeportes.size() >0) ) {
                        Log.d("JCP....", "modificación "+indice);
                        vectorDeportes.set(indice, e);
                    }
                }

            } catch (Exception e1) {
                //esto es por si hay algún error en los campos
            }
        }

        // Runs on every call, even when the snapshot was skipped or failed to parse.
        progreso.dismiss();
        adaptador.notifyDataSetChanged();
    }
    public AdaptadorEventos getAdaptador() {
        return adaptador;
    }
    public Vector<Evento> getVectorDeportes() {
        return vectorDeportes;
    }

}
