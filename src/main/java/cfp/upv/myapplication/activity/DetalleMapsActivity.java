package cfp.upv.myapplication.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cfp.upv.myapplication.R;
import cfp.upv.myapplication.comun.Utils;
import cfp.upv.myapplication.manejadores_xml.ManejadorDirectionsAPI;
import cfp.upv.myapplication.pojo.PosicionGPS;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

//Esta clase muestra en el mapa la ruta mientras se está corriendo
public class  DetalleMapsActivity extends AppCompatActivity implements OnMapReadyCallback,LocationListener,TextToSpeech.OnInitListener {
    private static TextToSpeech textVoice;  //textoToSpeech
    private GoogleMap mapa;                 //Mapa donde se pinta la ruta
    private Marker marcaPos;               //Marca de posicion donde estamos
    private RelativeLayout relMapa;        //Layout donde se muestra el mapa
    private Location mejorLocaliz;         //mejor localizacion desde que empezamos recorrido
    private boolean dibujadoPath=false;    //ruta dibujada en el mapa
    private boolean entrenando=false;      //bandera para saber si estamos entrenando o no
    private long tiempoParado;
    private ArrayList<PosicionGPS> arrPosiciones; //array de puntos gps que forman la ruta

    private LatLng latlngSalida;
    private LatLng latlngMeta;


    //para el cronometro
    private Chronometer chrono;

    //distancias
    private float distancia;
    private float minXkm;
    private DecimalFormat dformato;

    //Textview para pintar los datos
    private TextView txtVel;
    private TextView txtAltitud;
    private TextView txtDistancia;
    private TextView txtDuracion;

    //floating buttons
    private FloatingActionButton btnEntreno;
    private FloatingActionButton btnDatos;
    private FloatingActionButton btnGrapf;

    private GraphView graph; //Grafica mostrada en pantalla

    //contenedores para graph y Datos
    private LinearLayout layGrap;
    private LinearLayout layDatos;

    //bandera para mostrar el mapa yase encontro gps
    private boolean gpsPreciso=false;

    //Variables para mandar  por voz la informacion cada km recorrido
    private int kmAnt=0;
    private boolean avisoSalida =false;
    private boolean avisoMeta =false;

    //referencia al mapa de Google Maps
    private GoogleMap mMap;
    private String titulo;
    private String deporte;  //tipo de deporte
    private String descripcion;
    private String clave; //clave de la ruta. Necesita para ir  buscar los puntos gps en la BD
    private LatLng latLong;
    //Para la ruta hasta el punto de salida
    private Polyline rutaHastaSalida;
    private LocationManager manejador; //Manejador ubicacion gps
    /**
     * In milliseconds. It is also used in actualizaMejorLocaliz as the age after which a newer fix
     * replaces the best one.
     */
    private static final long MIN_TIEMPO_REFRESCO=30000; //tiempo minimo para preguntar por el gps
    private int OBTENER_PERMISO_LOCATION=101;
    private boolean gpsEncontrado;  //el gps ya se ha encontrado al menos por niguna vez

    /**
     * Se crea la activity con el Mapa
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        //Obtengo los componentes de la escena
        graph = (GraphView)findViewById(R.id.grafica);
        layGrap = (LinearLayout)findViewById(R.id.layGrap);
        layDatos=(LinearLayout)findViewById(R.id.layDatos);
        relMapa =(RelativeLayout)findViewById(R.id.relLayMapa);
        btnEntreno=(FloatingActionButton)findViewById(R.id.fab);
        btnDatos=(FloatingActionButton)findViewById(R.id.fabDatos);
        btnGrapf=(FloatingActionButton)findViewById(R.id.fabgrafica);
        ocultarGraph();

        //Obtengo los parametros de la activity anterior
        titulo=getIntent().getStringExtra("titulo");
        descripcion=getIntent().getStringExtra("descripcion");
        deporte=getIntent().getStringExtra("deporte");
        clave=getIntent().getStringExtra("clave");
        // Coordinates arrive as string extras. parseDouble throws if one is missing or not
        // numeric.
        double latitud=Double.parseDouble(getIntent().getStringExtra("latitud"));
        double longitud=Double.parseDouble(getIntent().getStringExtra("longitud"));
        latLong=new LatLng(latitud,longitud);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        //configuración del graph
        graph.setTitle(getResources().getString(R.string.titulografica));
        // Manual X bounds are needed for the setMinX/setMaxX calls in the Firebase callback to
        // take effect.
        graph.getViewport().setXAxisBoundsManual(true);    //Para que pueda usar MinX
        graph.getGridLabelRenderer().setTextSize(27);

        //Descargo las la ruta y relleno el grafico
        final FirebaseDatabase database = Utils.getDatabase();
        final DatabaseReference ref = database.getReference();
        DatabaseReference rootRef = ref.child("rutas");
        // The route points are read once from "rutas/ruta_<clave>", ordered by key.
        Query query = rootRef.child("ruta_" + clave).orderByKey();
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Log.d("JCP....", "Tiene Ruta "+dataSnapshot.getChildrenCount());
                    int i=0;
                    arrPosiciones=new ArrayList<>();   //array de puntos con los que dibujaremos la ruta;
                    PosicionGPS pos;
                    // The array is sized by the child count and filled in key order, one DataPoint
                    // per stored position, with x as distance and y as altitude.
                    DataPoint arrDP[]=new DataPoint[(int)dataSnapshot.getChildrenCount()];
                    // It ends holding the last child's distance, which becomes the graph's maximum X.
                    double distanciaTotal = 0;
                    for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                         pos = postSnapshot.getValue(PosicionGPS.class);
                         arrPosiciones.add(pos);
                         DataPoint dp = new DataPoint(pos.getDistancia(), pos.getAltitud());
                         distanciaTotal=pos.getDistancia();
                        Log.d("JCP....",i+"distancia "+pos.getDistancia()+","+pos.getAltitud());
                        arrDP[i++]=dp;
                    }
                    // Both the Firebase callback and onMapReady call this, because either may
                    // finish first. The guard in dibujaPath waits until both mapa and
                    // arrPosiciones exist, and dibujadoPath makes it draw only once.
                    dibujaPath();  //Ruta a mostrar en el path
                    LineGraphSeries<DataPoint> series = new LineGraphSeries<>(arrDP);
                    series.setColor(Color.GREEN);
                    graph.getViewport().setMinX(0);
                    graph.getViewport().setMaxX(distanciaTotal);
                    graph.addSeries(series);
                    // The View argument is not used, so null is passed. This shows the graph and
                    // the training button.
                    verGraph(null);

                } else {
                    Log.d("JCP....", "No Tiene Ruta");
                    //No hay ruta almacenada. No se muestraa el grafico
                    ocultarGraph();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        //Inicializo los Textview
        txtVel=(TextView)findViewById(R.id.txtVel);
        txtAltitud=(TextView)findViewById(R.id.txtAltitud);
        txtDistancia=(TextView)findViewById(R.id.txtDistancia);
        chrono = (Chronometer) this.findViewById(R.id.chronometer);
        // RoundingMode.DOWN truncates instead of rounding, so 2.359 km is shown as "2.35".
        dformato =new DecimalFormat("##.##");
        dformato.setRoundingMode(RoundingMode.DOWN);

        gpsEncontrado=false;


        //Compruebo si esta instalado el TextToSpeech
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // Request code 1234 is matched in onActivityResult. The TextToSpeech engine is only
        // created there, once the voice data check passes.
        startActivityForResult(checkIntent, 1234);

    }//Fin oncreate

    /**
     * Ocultar el grafico
     */
    public void ocultarGraph(){
        graph.setVisibility(View.GONE);
        layGrap.setVisibility(View.GONE);
        btnEntreno.setVisibility(View.GONE);
        layDatos.setVisibility(View.GONE);
    }

    /**
     * mostrar grafico
     */
    public void verGraph(View v){
        graph.setVisibility(View.VISIBLE);
        layGrap.setVisibility(View.VISIBLE);
        layDatos.setVisibility(View.GONE);
        btnEntreno.setVisibility(View.VISIBLE);

        // While training, exactly one of btnDatos and btnGrapf is shown, whichever switches to the
        // other panel.
        if(entrenando) {
            btnDatos.setVisibility(View.VISIBLE);
            btnGrapf.setVisibility(View.GONE);
        }
    }


    /**
     * Muestro los datos del recorrido
     */
    public void verDatos(View v){
        graph.setVisibility(View.GONE);
        layGrap.setVisibility(View.GONE);
        layDatos.setVisibility(View.VISIBLE);

        btnEntreno.setVisibility(View.VISIBLE);

        if(entrenando) {
            btnDatos.setVisibility(View.GONE);
            btnGrapf.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dibuja la ruta en el Mapa de Google Maps
     */
    public void dibujaPath() {
        //pintar ruta pre-requisitos
        if(dibujadoPath || mapa==null || arrPosiciones==null)return;

            dibujadoPath=true;
            //Dibujar Ruta
            PolylineOptions pathOptions = new PolylineOptions()
                    .width(8)
                    .color(Color.GREEN);
            PosicionGPS posGPS;
            LatLng latlng;
            for (int i = 0; i < arrPosiciones.size(); i++) {
                //coloca los markers de salida y fin de recorrido
                posGPS=arrPosiciones.get(i);
                latlng=new LatLng(posGPS.getLatitud(),posGPS.getLongitud());
                if(i==0) {
                    Marker med =mapa.addMarker(new MarkerOptions().position(latlng).title(getResources().getString(R.string.salida)));
                    latlngSalida=latlng;
                    med.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                }
                if(i==arrPosiciones.size()-1) {
                    Marker med =mapa.addMarker(new MarkerOptions().position(latlng).title(getResources().getString(R.string.meta)));
                    latlngMeta =latlng;
                    med.setIcon(Utils.getBitmapCorrer(getApplicationContext(), R.drawable.markerfinish));
                }

                pathOptions.add(latlng);
                mapa.addPolyline(pathOptions);
            }//fin for
    }


    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Here we add the marker of the route, move the camera and draw the route.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapa = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(true);

        mMap = googleMap;

        //Coloco el Marcador de la ruta
        Marker marca=mMap.addMarker(new MarkerOptions()
                .position(latLong)
                .title(titulo)
                .snippet(descripcion)
                .anchor(0.5f, 0.5f));
                marca.setIcon(Utils.getBitmapDescriptor(getApplicationContext(), Utils.getIcoMarker(deporte)));
        // Zoom 16 centred on the route marker. The camera is not moved again when the path is
        // drawn.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLong, 16));

        dibujaPath();


    }//fin onMapReady

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * metodo al picar en el fab para entrenar y localizarnos
     * @param v
     */
    public void entrenarRuta(View v){
        // Training needs at least one route point, because the start and goal markers come from
        // that list.
        if(arrPosiciones.size()>0) {
            //Si no encontro GPS lo digo por voz
            if(!gpsEncontrado) {
                hablar(getResources().getString(R.string.buscandoGPS));
            }
            btnEntreno.setVisibility(View.GONE);
            // entrenando must be true before iniciarLocationManager, which returns without doing
            // anything otherwise.
            entrenando=true;
            distancia=0;

            iniciarLocationManager();

            //paso a mostrar los datos
            verDatos(v);

            // Resetting the base to elapsedRealtime makes the chronometer count from zero.
            chrono.setBase(SystemClock.elapsedRealtime());
            chrono.start();
        }
    }


    //Metodo para obtener la URL Donde me va dar la ruta entre 2 puntos
    public String getURLDirections() {
        StringBuilder urlString = new StringBuilder();

        if(arrPosiciones.size()>0) {
            // Index 0 is the route's start point, so the directions go from the current best fix
            // to the start.
            PosicionGPS posFin = arrPosiciones.get(0);

            urlString.append(System.getProperty("directions.url", "http://maps.google.com/maps/api/directions/xml?"));
            urlString.append("origin=");//from
            // mejorLocaliz must already be set. This is only called from actualizaMejorLocaliz
            // after it has been assigned.
            urlString.append(mejorLocaliz.getLatitude());
            urlString.append(",");
            urlString.append(mejorLocaliz.getLongitude());
            urlString.append("&destination=");//to
            urlString.append(posFin.getLatitud());
            urlString.append(",");
            urlString.append(posFin.getLongitud());
            urlString.append("&sensor=true&mode=walking&output=dragdir");
        }
        Log.d("JCP....",urlString.toString());

        return urlString.toString();
    }



    //////////////////////////  GPS //////////////////

    //Manejador del GPS.
    private void iniciarLocationManager() {
        // The null check prevents registering the listener twice. onResume calls this too, but
        // nothing happens until entrenando is set by entrenarRuta.
        if(manejador==null && entrenando) {
            // Get the location manager
            //el GPS necesita la ubicación precisa: con solo la aproximada también se pide
            if (Build.VERSION.SDK_INT >= 23 && //Se comprueba si es Android 6.x, necesario pedir permiso
                    (ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    ) {

                //Mandar un permiso
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        OBTENER_PERMISO_LOCATION);

                // The permission request is asynchronous. manejador stays null here, so a later
                // call tries again.
                mostrarAviso(getResources().getString(R.string.sinpermisoubicacion));
                return;
            }else {
                //Si tenemos permiso lo usamos
                manejador = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                //preguntar si nos habilito el gps
                if(manejador.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // The last known fixes from GPS and network seed mejorLocaliz. They pass
                    // through the same acceptance filter as live updates.
                    Location location = manejador.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    actualizaMejorLocaliz(location);
                }else{
                    mostrarAviso("GPS DISABLED");
                }
                if (manejador.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Location location = manejador.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    actualizaMejorLocaliz(location);
                }
                //Asociar un manejador a LocationManager para que detecte lso cambios
                manejador.requestLocationUpdates
                        (LocationManager.GPS_PROVIDER, MIN_TIEMPO_REFRESCO, 20, this);
            }
        }
    }

    //mensaje  debajo de la pantalla avisando
    private void mostrarAviso(String strMensaje){
        Snackbar.make(relMapa, strMensaje, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
        //Preguntar para habilitar el GPS
        if(strMensaje.equals("GPS DISABLED")) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }, 3000L);
        }
    }

    //Se debe obtener la mejor localizacion durante un cierto tiempo
    private void actualizaMejorLocaliz(Location localiz) {
        //Nos quedamos con la mejor precision y la ultima de la actualizacion
        if (localiz != null && (mejorLocaliz == null
                || localiz.getAccuracy() < 2 * mejorLocaliz.getAccuracy()
                || localiz.getTime() - mejorLocaliz.getTime() > MIN_TIEMPO_REFRESCO)) {
            //Coloco la marca
            LatLng latlng=new LatLng(localiz.getLatitude(),localiz.getLongitude());
            // Keep the previous accepted fix before overwriting it, so the distance below is added
            // from the last accepted position rather than from the new one.
            Location anterior = mejorLocaliz;
            mejorLocaliz = localiz;
            if(marcaPos!=null) marcaPos.remove();
            marcaPos =mMap.addMarker(new MarkerOptions().position(latlng).title(getResources().getString(R.string.miubicacion)));

            //somos un punto cercano a la meta
            float distMeta[]=new float[1];
            // distanceBetween writes its result into distMeta[0]. The goal distance is copied out
            // before the same array is reused for the start point.
            Location.distanceBetween(latlngMeta.latitude,latlngMeta.longitude,localiz.getLatitude(),localiz.getLongitude(),distMeta);
            float distanciaMeta=distMeta[0];

            //preguntar si estamos cerca del punto de salida
            Location.distanceBetween(latlngSalida.latitude,latlngSalida.longitude,localiz.getLatitude(),localiz.getLongitude(),distMeta);
            // Each announcement is spoken at most once per activity instance, when the position
            // comes within 10 metres of the first or last route point.
            if(distMeta[0]<10  && !avisoSalida){  //hasta 10 metros lo tomamos como valido
                hablar(getResources().getString(R.string.cercasalida));
                avisoSalida=true;
            }
            //preguntar si donde estamos es la meta
            if(distanciaMeta<10 && !avisoMeta){
                hablar(getResources().getString(R.string.cercameta));
                avisoMeta=true;
            }

            //acumulo distancia desde la localizacion anterior
            if(anterior!=null) {
                distancia+=anterior.distanceTo(localiz);
            }
            // The distance is accumulated in metres. For example, 2350 m gives km 2.35 and kmAct
            // 2. The pace is spoken each time the whole kilometre changes; kmAnt starts at 0.
            float km=distancia/1000;
            int kmAct=(int)km;
            // The speed is in m/s and is converted to a "minutes:seconds" pace per km.
            String minutoskm= Utils.converMSegToMinKm(localiz.getSpeed());

            if(kmAct!=kmAnt) {
                avisarCambioKM(minutoskm,kmAct);  //avisar por voz los km a pie
                kmAnt=kmAct;
            }

            //pintar los datos
            txtDistancia.setText( dformato.format(km)+" km");
            txtAltitud.setText(localiz.getAltitude() +" m");

            // At zero speed the previous pace text is kept.
            if(localiz.getSpeed()!=0){
                txtVel.setText(minutoskm+" min/km");
            }else Log.d("JCP....", "");

            // The walking route to the start is requested on the first accepted fix and again for
            // any later fix with accuracy over 10 m.
            if(entrenando && (mejorLocaliz.getAccuracy()>10 || !gpsPreciso)) {
                //me pinta la ruta hasta el inicio
                DescargarRuta downloadTask = new DescargarRuta();
                downloadTask.execute(getURLDirections());
            }

            // This is always true on the first accepted fix, so gpsPreciso becomes true then. From
            // there on, the download above runs only for fixes less accurate than 10 m.
            if(mejorLocaliz.getAccuracy()<10 || !gpsPreciso){
                //marco que ya se tiene buena precision
                gpsPreciso=true;
            }
        }

    }

    /**
     * Le enviamos al evento el Ritmo en minutos y el km
     * @param minutoskm ritmo en formato minutos:segundos por km
     * @param kmAct km recorridos
     */
    public void avisarCambioKM(String minutoskm, int kmAct){
        // Splits a pace such as "5:30" into "5" and "30". A missing part stays as an empty string.
        StringTokenizer strTokRitmo=new StringTokenizer(minutoskm,":");
        String ritmoMin="";
        if(strTokRitmo.hasMoreTokens())ritmoMin=strTokRitmo.nextToken();
        String ritmoSeg="";
        if(strTokRitmo.hasMoreTokens())ritmoSeg=strTokRitmo.nextToken();

        if("1".equals(ritmoMin)){
            ritmoMin=getResources().getString(R.string.unminuto);
        }else ritmoMin=ritmoMin+" "+getResources().getString(R.string.minutos)+" ";
        // For exactly one second, the singular phrase replaces the number instead of following it.
        if("1".equals(ritmoSeg)){
            ritmoMin=ritmoMin+" "+getResources().getString(R.string.unsegundo)+" ";
        }else ritmoMin=ritmoMin+ritmoSeg+" "+getResources().getString(R.string.segundos)+" ";

        // The singular phrase is used for the first kilometre; otherwise the kilometre count is
        // spoken.
        if(kmAct==1)hablar(getResources().getString(R.string.harecorridounkm)+ " "+ritmoMin+" "+getResources().getString(R.string.porkilometro));
        else hablar(getResources().getString(R.string.harecorrido)+ " "+kmAct+" "+
                getResources().getString(R.string.ritmoactual)+" "+ritmoMin+" "+getResources().getString(R.string.porkilometro));

    }

    //Si se para o acaba el ejercicio hay que detener el GPS por el consumo de bateria
    public void detenerGPS() {
        // Updates are removed only if a location permission is granted, even while the GPS provider
        // is disabled.
        if(Build.VERSION.SDK_INT < 23 ||
                ContextCompat.checkSelfPermission( getApplicationContext(),Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission( getApplicationContext(),Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            if (manejador != null) {
                manejador.removeUpdates(this);
            }
        }
    }
    //Implementacion metodos  LocationListener
    @Override
    public void onLocationChanged(Location location) {
        if(location!=null){
            if(!gpsEncontrado){
                gpsEncontrado=true;
                hablar(getResources().getString(R.string.encontradoGPS));
            }
            actualizaMejorLocaliz(location);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        // Status changes are announced for providers other than GPS only.
        if(!LocationManager.GPS_PROVIDER.equals(s)){
            mostrarAviso(s+".");
            hablar(s);
        }
    }

    @Override
    public void onProviderEnabled(String s) {
        mostrarAviso("GPS ENABLED");
        hablar(getResources().getString(R.string.habilitadoGPS));
    }

    @Override
    public void onProviderDisabled(String s) {
        mostrarAviso("GPS DISABLED.");
        hablar(getResources().getString(R.string.deshabilitadoGPS));
    }
    ////////////////FIN GPS ///////////////////////


    //////////////////// CICLO DE VIDA DE LA ACTIVITY ////////////////////
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("JCP....", "onRESUME");
        iniciarLocationManager();  //reiniciamos el GPS
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("JCP....", "onSTART");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("JCP....", "onPause");
    }

    @Override
    protected void onDestroy() {
        // GPS and speech are stopped here because the static textVoice would otherwise outlive
        // this activity.
        detenerGPS();
        Log.e("JCP....", "Destroy");
        if(textVoice !=null){
            textVoice.stop();
            textVoice.shutdown();
            textVoice=null;
        }
        super.onDestroy();
    }

    /////////////////// TEXTTOSPEECH
    @Override
    public void onInit(int status) {
        if(status!=TextToSpeech.ERROR){
            Log.d("JCP....", "TEXTTOSPEECH cargado");
            // Speech uses Spanish (Spain). If that language is missing or unsupported, this is
            // only logged and the engine keeps its default.
            Locale loc = new Locale("es", "ES");
                int result = textVoice.setLanguage(loc);
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
                    Log.d("JCP....", "Lenguage no disponible");
        }else{
            Log.d("JCP....", "ERROR");
        }
    }
    public static void hablar(String cadena){
        // textVoice is static and only created once the data check passes. If it is still null,
        // the exception is caught and only logged.
        try {
            // Nothing new is spoken while speech is in progress, except the exact text "BUSCANDO
            // GPS". QUEUE_FLUSH then cuts off the current utterance.
            if (!textVoice.isSpeaking() || cadena.equals("BUSCANDO GPS")) {
                // From API 21 on, the four-argument speak with a null utterance id is used.
                if (Build.VERSION.SDK_INT >= 21) textVoice.speak(cadena, TextToSpeech.QUEUE_FLUSH, null, null);
                else textVoice.speak(cadena, TextToSpeech.QUEUE_FLUSH, null);
            }
        }catch (Exception e){
            Log.d("JCP....","Error al hablar");
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // The activity is its own OnInitListener, so onInit sets the language once the
                // engine is ready.
                textVoice = new TextToSpeech(this,this);
            }
            else {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }
    }

////////////////////////////////
    /////////////////////INNER CLASS //////////////////////////
    private class DescargarRuta extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... param) {
            String data = "";
            //me descargo la ruta de google maps de ida
            try {
                data = downloadUrl(param[0]);
            } catch (Exception e) {
                Log.d("JCP....",e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try{
                //Se borra el anterior Path creado en el Mapa
                if(rutaHastaSalida!=null) rutaHastaSalida.remove();


                // Instanciamos el manejador SAX con la configuracion por defecto
                // tambien se puede configurar en los argumentos del metodo
                SAXParserFactory fabrica = SAXParserFactory.newInstance();
                SAXParser parser = fabrica.newSAXParser();
                XMLReader lector = parser.getXMLReader();
                //No se resuelven entidades externas
                lector.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                        return new InputSource(new StringReader(""));
                    }
                });
                ManejadorDirectionsAPI manejadorXML =new ManejadorDirectionsAPI();
                lector.setContentHandler(manejadorXML);
                // If the download failed, result is empty and parsing throws. The catch below logs
                // it and no new route is drawn.
                lector.parse(new InputSource(new StringReader(result)));

                ArrayList<ArrayList<LatLng>> points = manejadorXML.getArrPosicionesGPS();

                PolylineOptions lineOptions = new PolylineOptions();

                //me recupero todos los puntos GPS de la ruta
                for (int i = 0; i < points.size(); i++) {
                    lineOptions.addAll(points.get(i));
                    lineOptions.width(8);
                    lineOptions.color(Color.CYAN);
                }
               //Le añado la ruta al mapa
                rutaHastaSalida= mMap.addPolyline(lineOptions);

            }catch(Exception e){
                Log.d("JCP....",e.toString());
            }
        }

        private String downloadUrl(String strUrl) throws IOException {
            String data = "";
            InputStream iStream = null;
            HttpURLConnection urlConnection = null;
            try{
                URL url = new URL(strUrl);
                // Creating an http connection to communicate with url
                urlConnection = (HttpURLConnection) url.openConnection();

                // Connecting to url
                urlConnection.connect();
                // Reading data from url
                iStream = urlConnection.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
                String line = "";
                StringBuffer sb = new StringBuffer();

                // readLine drops line breaks, so the lines are concatenated without separators
                // before being parsed as XML.
                while( ( line = br.readLine())!= null){
                    sb.append(line);
                }
                data = sb.toString();
                br.close();
            }catch(Exception e){
                Log.d("JCP....", e.getMessage());
            }finally{
                iStream.close();
                urlConnection.disconnect();
            }


            return data;
        }
    }//fin descargarRuta

}
