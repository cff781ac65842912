/*
 * Records a running route on a Google map: after a GPS fix is found, accepted fixes while
 * recording add to the distance, draw the path, show pace and altitude, and announce each whole
 * kilometre by text-to-speech. The finished list of points can be written to Firebase Realtime
 * Database under rutas/ruta_<claveUUID> or discarded. ESTADO drives the flow: 0 idle, 1 recording,
 * 2 paused, 3 stopped awaiting one last fix, 4 finished. The View-taking methods change ESTADO,
 * and comprobarBotones then syncs the buttons. Location updates start in onResume and stop in
 * onDestroy, and the speech engine exists only after the voice-data check in onActivityResult
 * passes.
 */
package cfp.upv.myapplication.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cfp.upv.myapplication.R;
import cfp.upv.myapplication.comun.Utils;
import cfp.upv.myapplication.pojo.PosicionGPS;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.DatabaseReference;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

public class RutaActivity extends AppCompatActivity implements
        OnMapReadyCallback, LocationListener, TextToSpeech.OnInitListener {
    /**
     * In milliseconds: a fix arriving more than 12 s after the reference is accepted however poor
     * its accuracy.
     */
    private static final long MIN_TIEMPO_REFRESCO = 12000;
    private static final long MIN_DISTANCIA_REFRESCO = 10;
    /**
     * True until the camera is first centred; centring also enables the start button.
     */
    private boolean isFirst = true;
    /**
     * Set by iniRuta so the next accepted fix drops the start marker and zeroes the distance
     * instead of being drawn as a position.
     */
    private boolean isSalida = false;
    /**
     * Ensures "GPS found" is spoken once, and lets onInit speak it later if the speech engine was
     * not ready yet.
     */
    private boolean gpsEncontrado;
    private LocationManager manejador;
    /**
     * Last accepted fix; it is both the accuracy reference and the point the next distance step is
     * measured from.
     */
    private Location mejorLocaliz;
    private Button btnIniciar;
    private Button btnPausar;
    private Button btnDetener;
    private Button btnGrabar;
    private Button btnDescartar;

    private Chronometer chrono;


    private GoogleApiClient mGoogleApiClient;
    private TextView txtVel;
    private TextView txtAltitud;
    private TextView txtDuracion;
    private TextView txtDistancia;
    /**
     * Cumulative path; each recorded fix adds a point and the whole line is drawn again.
     */
    private PolylineOptions pathOptions;


    private Marker marcaPos;
    /**
     * Points saved by grabarRutaBBBDD, each holding the cumulative distance at that moment.
     */
    private ArrayList<PosicionGPS> arrPos;

    private GoogleMap mMap;



    private ProgressDialog progreso;

    private RelativeLayout relMapa;

    /**
     * Negative elapsed time captured on pause, e.g. -90000 after 1:30; on resume the base becomes
     * now - 90000, so the chronometer continues from 1:30.
     */
    private long tiempoParado;

    /**
     * distancia is the total route length in metres.
     */
    private float distancia, minXkm;

    /**
     * kmAnt is the last whole kilometre announced.
     */
    private int ESTADO, kmAnt = 0;

    /**
     * Taken from the launching intent; if absent the concatenation gives the node name
     * "ruta_null".
     */
    private String claveUUID = null;

    private DecimalFormat dformato;

    private static TextToSpeech textVoice;

    private int OBTENER_PERMISO_LOCATION=101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_ruta);
        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        relMapa = (RelativeLayout) findViewById(R.id.relLayMapa);
        // Botones
        btnIniciar = (Button) findViewById(R.id.btnInicioRuta);
        btnDetener = (Button) findViewById(R.id.btnDetener);
        btnPausar = (Button) findViewById(R.id.btnParar);
        btnGrabar = (Button) findViewById(R.id.btnAceptar);
        btnDescartar = (Button) findViewById(R.id.btnDescartar);
        // Textview
        txtVel = (TextView) findViewById(R.id.txtVel);
        txtAltitud = (TextView) findViewById(R.id.txtAltitud);
        txtDistancia = (TextView) findViewById(R.id.txtDistancia);
        // Crono
        chrono = (Chronometer) findViewById(R.id.chronometer);

        // Rounding DOWN keeps the shown distance from exceeding the real one, e.g. 2.999 km
        // displays as "2.99".
        dformato = new DecimalFormat("##.##");
        dformato.setRoundingMode(RoundingMode.DOWN);
        ESTADO = 0;

        Intent i = getIntent();
        claveUUID = i.getStringExtra("claveUUID");

        // Al pulsar el botón inicio
        btnIniciar.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                iniRuta(v);
            }
        });

        // Obtener el Google Maps
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady arrives later; until then mMap is null and actualizaMejorLocaliz only moves
        // the reference fix without drawing or recording.
        mapFragment.getMapAsync(this);

        progreso = new ProgressDialog(this);
        progreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progreso.setMessage(getResources().getString(R.string.BuscandoGPS));
        progreso.setCancelable(false);
        progreso.setIndeterminate(true);
        // Not cancelable: it stays until the first onLocationChanged or until permission is
        // denied.
        progreso.show();
        gpsEncontrado = false;

        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // Answered in onActivityResult under request code 1234, which creates the speech engine
        // only if voice data is present.
        startActivityForResult(checkIntent, 1234);
    }

    @SuppressWarnings({"MissingPermission"})
    private void iniciarLocationManager() {
        // Skipped while recording or once a manager exists, so repeated onResume calls do not
        // register updates twice.
        if ((ESTADO != 1) && (manejador == null)) {
            // Taken only on API 23+ when fine or coarse location is denied: the GPS provider needs
            // fine. The activity closes after 3 s because the route cannot be tracked.
            if ((Build.VERSION.SDK_INT >= 23)&&((ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    ||(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))){
                progreso.dismiss();
                ActivityCompat.requestPermissions(this,  new String[]{Manifest.permission.ACCESS_FINE_LOCATION},OBTENER_PERMISO_LOCATION);
                Snackbar.make(relMapa, getResources().getString(R.string.sinpermisoubicacion), Snackbar.LENGTH_LONG).setAction("Action", null).show();

                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() { finalizaActivity(); }
                }, 3000);

            }else{
                Log.d("JCP....", "iniciarLocationManager");
                manejador = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                if (manejador.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // Last known GPS and network fixes seed the reference; at ESTADO 0 they only
                    // centre the map.
                    actualizaMejorLocaliz(manejador.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                } else {
                    mostrarAviso("GPS DISABLED");
                }

                if (manejador.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    actualizaMejorLocaliz(manejador.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                }
                // Zero minimum time and distance deliver every GPS fix; all filtering happens in
                // actualizaMejorLocaliz.
                manejador.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
        }
    }

    public void finalizaActivity(){
        finish();
    }

    private void mostrarAviso(String strMensaje) {
        Snackbar.make(relMapa, strMensaje, Snackbar.LENGTH_LONG).setAction("Action", null).show();

        // Only this exact text opens the location settings after 3 s; onProviderDisabled passes
        // "GPS DISABLED." with a period, which only shows the Snackbar.
        if (strMensaje.equals("GPS DISABLED")) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }, 3000);
        }
    }

    private void actualizaMejorLocaliz(Location localiz) {
        // While paused (2) a fix only becomes the reference, so the distance moved before resuming
        // is not added; once finished (4) fixes are ignored.
        if (localiz != null && ESTADO == 2) mejorLocaliz = localiz;
        if (localiz != null && (ESTADO != 2 && ESTADO != 4)) {
            // Accuracy is a radius in metres, smaller being better: against a 10 m reference, a 15
            // m fix is accepted and a 25 m one is rejected unless it is over 12 s newer.
            if (mejorLocaliz == null
                    || localiz.getAccuracy() < 2 * mejorLocaliz.getAccuracy()
                    || localiz.getTime() - mejorLocaliz.getTime() > MIN_TIEMPO_REFRESCO) {

                LatLng latlng = new LatLng(localiz.getLatitude(), localiz.getLongitude());
                if (mMap != null) {

                    // The first accepted fix after the map is ready centres at zoom 17 and enables
                    // starting a route.
                    if (isFirst) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17f));
                        isFirst = false;
                        btnIniciar.setEnabled(true);
                    }
                    // Only one position marker is kept; the previous one is removed before drawing
                    // again.
                    if (marcaPos != null) {
                        marcaPos.remove();
                    }
                    // Si es el inicio de la ruta
                    if (isSalida) {
                        Marker salida = mMap.addMarker(new MarkerOptions().position(latlng).title(getResources().getString(R.string.salida)));
                        salida.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                        isSalida = false;
                        distancia = 0;
                    // SI NO ES LA SALIDA
                    } else {
                        marcaPos = mMap.addMarker(new MarkerOptions().position(latlng).title(getResources().getString(R.string.meta)));
                        if (ESTADO == 1) {
                            marcaPos.setIcon(Utils.getBitmapCorrer(getApplicationContext(), R.drawable.running));
                        } else if (ESTADO == 3) {
                            marcaPos.setIcon(Utils.getBitmapCorrer(getApplicationContext(), R.drawable.markerfinish));
                        }
                    }
                    // Si la activity está en modo grabación o en modo parada.
                    if ((ESTADO == 1) || (ESTADO == 3)) {
                        // Se calcula la distancia total desde el inicio
                        distancia += mejorLocaliz.distanceTo(localiz);
                        //Se calculan los Km
                        float km = distancia / 1000;
                        // Whole kilometres by truncation: 2050 m gives km 2.05 and kmAct 2, so
                        // passing from 1 to 2 triggers one announcement.
                        int kmAct = (int) km;
                        // Pace text built by Utils from the fix's speed; avisarCambioKM splits it
                        // at ':'.
                        String minutoskm = Utils.converMSegToMinKm(localiz.getSpeed());
                        if (kmAct != kmAnt) {
                            avisarCambioKM(minutoskm, kmAct);
                            kmAnt = kmAct;
                        }

                        txtDistancia.setText(dformato.format(km) + " km");
                        txtAltitud.setText(localiz.getAltitude() + " m");

                        // A speed of 0 leaves the previous pace on screen.
                        if (localiz.getSpeed() != 0) {
                            txtVel.setText(minutoskm + " min/km");
                        } else {
                            Log.d("JCP....", "");
                        }

                        PosicionGPS posicion = new PosicionGPS();
                        posicion.setAltitud(localiz.getAltitude());
                        posicion.setLongitud(localiz.getLongitude());
                        posicion.setLatitud(localiz.getLatitude());
                        posicion.setVelocidad(localiz.getSpeed());
                        posicion.setDistancia(distancia);

                        arrPos.add(posicion);
                        pathOptions.add(latlng);
                        // Each call adds a new polyline holding the full path so far.
                        mMap.addPolyline(pathOptions);

                        // Follows the runner while keeping whatever zoom the user has set.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, mMap.getCameraPosition().zoom));
                    }
                    if (ESTADO == 3) ESTADO = 4;
                }
                // The reference advances on every accepted fix, even when the map is not ready.
                mejorLocaliz = localiz;
            }
        }
    }

    public void avisarCambioKM(String minutoskm, int kmAct) {
        // Splits the pace into minutes and seconds, e.g. "5:30" becomes "5", the minutes word,
        // then "30" and the seconds word. A value of "1" uses the singular strings, and missing
        // parts stay empty.
        StringTokenizer strTokRitmo = new StringTokenizer(minutoskm, ":");
        String ritmoMin = "";
        if (strTokRitmo.hasMoreTokens()) ritmoMin = strTokRitmo.nextToken();
        String ritmoSeg = "";
        if (strTokRitmo.hasMoreTokens()) ritmoSeg = strTokRitmo.nextToken();

        if ("1".equals(ritmoMin)) ritmoMin = getResources().getString(R.string.unminuto);
        else ritmoMin = ritmoMin + " " + getResources().getString(R.string.minutos) + " ";

        if ("1".equals(ritmoSeg))
            ritmoMin = ritmoMin + " " + getResources().getString(R.string.unsegundo) + " ";
        else
            ritmoMin = ritmoMin + ritmoSeg + " " + getResources().getString(R.string.segundos) + " ";
        // The first kilometre uses its own phrase; later ones state the count and current pace.
        if (kmAct == 1)
            hablar(getResources().getString(R.string.harecorridounkm) + " " + ritmoMin + " " + getResources().getString(R.string.porkilometro));
        else
            hablar(getResources().getString(R.string.harecorrido) + " " + kmAct + " " + getResources().getString(R.string.ritmoactual) + " " + ritmoMin + " " + getResources().getString(R.string.porkilometro));
    }

    public void onMapReady(GoogleMap googleMap) {

        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(true);

        this.mMap = googleMap;

        // Covers a fix that arrived before the map: centre on it now and mark it as the current
        // location.
        if ((isFirst) && (mejorLocaliz != null)) {
            LatLng latlng = new LatLng(mejorLocaliz.getLatitude(), mejorLocaliz.getLongitude());
            mMap.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(latlng, 17f));
            isFirst = false;
            btnIniciar.setEnabled(true);
            if (marcaPos != null) {
                marcaPos.remove();
            }
            marcaPos = mMap.addMarker(new MarkerOptions().position(latlng).title(getResources().getString(R.string.miubicacion)));
        }
    }

    public void iniRuta(View v) {
        // Any previous route's points and path are dropped; the new path is drawn green, 8 px
        // wide.
        if (arrPos != null) arrPos.clear();
        pathOptions = new PolylineOptions().width(8).color(Color.GREEN);
        arrPos = new ArrayList<PosicionGPS>();
        ESTADO = 1;
        isSalida = true;
        comprobarBotones();
        // Restarts the chronometer at 0:00.
        chrono.setBase(SystemClock.elapsedRealtime());
        chrono.start();
    }

    public void pausarRuta(View v) {
        // Toggles: from paused it resumes recording with the saved elapsed time; otherwise it
        // pauses and freezes the clock.
        if (ESTADO == 2) {
            ESTADO = 1;
            chrono.setBase(SystemClock.elapsedRealtime() + tiempoParado);
            chrono.start();
        } else {
            ESTADO = 2;
            tiempoParado = chrono.getBase() - SystemClock.elapsedRealtime();
            chrono.stop();
        }
        comprobarBotones();
    }

    public void detenerRuta(View v) {
        // ESTADO 3 lets one more accepted fix be recorded with the finish icon before fixes are
        // ignored.
        ESTADO = 3;
        chrono.stop();
        comprobarBotones();
    }

    public void descartarRuta(View v) {
        ESTADO = 0;
        finish();
    }

    public void grabarRutaBBBDD(View v) {
        ESTADO = 0;
        // Grabar en la base de datos la ruta del usuario
        DatabaseReference rootRef = Utils.getDatabase().getReference();
        String nombre = "ruta_" + claveUUID;
        Log.d("JCP....", nombre);
        DatabaseReference rutas = rootRef.child("rutas").child(nombre);
        // setValue replaces the whole node with the list; the write completes asynchronously while
        // the activity closes.
        rutas.setValue(arrPos);
        finish();
    }

    public void comprobarBotones() {
        // Si el usuario esta en modo corriendo...
        if (ESTADO == 1) {
            btnIniciar.setVisibility(View.INVISIBLE);
            btnPausar.setVisibility(View.VISIBLE);
            btnDetener.setVisibility(View.VISIBLE);
            btnDescartar.setVisibility(View.INVISIBLE);
            btnGrabar.setVisibility(View.INVISIBLE);
            btnPausar.setText(getResources().getString(R.string.pausar));
        }
        // Si el usuario para el tiempo...
        if (ESTADO == 3) {
            btnIniciar.setVisibility(View.INVISIBLE);
            btnPausar.setVisibility(View.INVISIBLE);
            btnDetener.setVisibility(View.INVISIBLE);
            btnDescartar.setVisibility(View.VISIBLE);
            btnGrabar.setVisibility(View.VISIBLE);
        }
        // Si el usuario pausa...
        if (ESTADO == 2) {
            btnPausar.setText(getResources().getString(R.string.reanudar));
        }
        // Estado inicial
        if (ESTADO == 0) {
            btnIniciar.setVisibility(View.VISIBLE);
            btnPausar.setVisibility(View.INVISIBLE);
            btnDetener.setVisibility(View.INVISIBLE);
            btnDescartar.setVisibility(View.INVISIBLE);
            btnGrabar.setVisibility(View.INVISIBLE);
        }
    }

    public void onStatusChanged(String proveedor, int estado, Bundle extras) {
        // Status changes are announced by provider name only for providers other than GPS.
        if (!LocationManager.GPS_PROVIDER.equals(proveedor)) {
            mostrarAviso(proveedor + ".");
            hablar(proveedor);
        }
    }

    public void onProviderEnabled(String proveedor) {
        mostrarAviso("GPS ENABLED");
        hablar(getResources().getString(R.string.habilitadoGPS));
    }

    public void onProviderDisabled(String proveedor) {
        mostrarAviso("GPS DISABLED.");
        hablar(getResources().getString(R.string.deshabilitadoGPS));
    }

    public void detenerGPS() {
        // Without location permission no updates were registered. Updates are removed even while
        // the GPS provider is disabled.
        if ((Build.VERSION.SDK_INT >= 23)&&(ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                &&(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)){

        }else {
            if (manejador != null) {
                manejador.removeUpdates(this);
            }
        }
    }

    public void onLocationChanged(Location location) {
        // The spinner closes on any location callback, even a null one.
        progreso.dismiss();
        if (location != null) {
            if (gpsEncontrado == false) {
                gpsEncontrado = true;
                hablar(getResources().getString(R.string.encontradoGPS));
            }
            actualizaMejorLocaliz(location);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("JCP....", "onRESUME");
        // Runs on every resume; the guard inside makes repeat calls do nothing once updates are
        // registered.
        iniciarLocationManager();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("JCP....", "onSTART");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("JCP....", "onSTOP");

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("JCP....", "onPause");
    }

    @Override
    protected void onDestroy() {
        // Stops updates and releases the speech engine; nulling the static field makes later
        // hablar calls fail inside its catch.
        detenerGPS();
        Log.e("JCP....", "Destroy");
        if (textVoice != null) {
            textVoice.stop();
            textVoice.shutdown();
            textVoice = null;
        }
        super.onDestroy();
    }

    public void onInit(int status) {
        // Requests Spanish (Spain); if the language is missing or unsupported it is only logged
        // and speech still proceeds.
        if (status != TextToSpeech.ERROR) {
            Locale loc = new Locale("es", "ES");
            int result = textVoice.setLanguage(loc);
            if ((result == TextToSpeech.LANG_MISSING_DATA) || (result == TextToSpeech.LANG_NOT_SUPPORTED)) {
                Log.d("JCP....","Lenguage no disponible");
            }
            // A fix found before the engine was ready is announced now.
            if (gpsEncontrado == true) {
                hablar(getResources().getString(R.string.encontradoGPS));
            }
        } else {
            Log.d("JCP....","ERROR");
        }
    }

    public static void hablar(String cadena) {

        // Any exception, including a null textVoice before the engine exists, is caught and only
        // logged.
        try {
            // Speaks only when idle, except "BUSCANDO GPS", which interrupts; QUEUE_FLUSH drops
            // anything still queued.
            if (!textVoice.isSpeaking()||(cadena.equals("BUSCANDO GPS"))) {
                // API 21 added the four-argument speak with an utterance id; older versions use
                // the three-argument form.
                if (Build.VERSION.SDK_INT >= 21) {
                    textVoice.speak(cadena, TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    textVoice.speak(cadena, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        } catch (Exception e) {
            Log.d("JCP....", "Error al hablar");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234) {
            // When voice data passes the check the engine is created with this activity as its
            // init listener; otherwise the installer opens and textVoice stays null.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                textVoice = new TextToSpeech(this, this);
            } else {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }
    }
}
