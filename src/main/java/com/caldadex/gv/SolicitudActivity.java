/*
 * Shows, creates and edits one request of the current trip, in one of four kinds chosen by the
 * field tb: transport, hotel, car rental or parking. The shared Rutinas singleton decides how the
 * screen starts. For a stored request, leer locks the kind toggles and getService fetches it, and
 * llenarList turns the reply into typed request objects. For a new request, mostrar fills in
 * defaults instead. Each mostrar variant lays the fields out as Data rows in dataList; taps go
 * through seleccionarDato to a dialog or child activity, and every edit returns through
 * seleccionarDatoResult, which updates the row and reruns saveOn. Saving copies the row IDs back
 * into the typed objects and posts them through setService, and fin records the outcome in Rutinas
 * before closing.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolicitudActivity extends AppCompatActivity {
    //Transporte
    private static final int ESTADO_SOLICITUD_TRANSPORTE = 10;
    /**
     * Row identifiers for the transport form. Each Data row carries one of these as its estado,
     * and seleccionarDato and seleccionarDatoResult switch on them, so values must stay distinct
     * across all four groups and the request-kind values.
     */
    private static final int ESTADO_TIPO_TRANSPORTE = 69;
    private static final int ESTADO_FECHA = 92;
    private static final int ESTADO_ORIGEN = 93;
    private static final int ESTADO_HORA_MINIMA_SALIDA = 94;
    private static final int ESTADO_DESTINO = 95;
    private static final int ESTADO_HORA_MAXIMA_LLEGADA = 96;
    private static final int ESTADO_NOTA_TRANSPORTE = 97;
    //Hotel
    private static final int ESTADO_SOLICITUD_HOTEL = 11;
    /**
     * Row identifiers for the hotel form: entry date, town, rooms, nights, board code and note.
     */
    private static final int ESTADO_FECHA_ENTRADA = 101;
    private static final int ESTADO_POBLACION = 102;
    private static final int ESTADO_HABITACIONES = 103;
    private static final int ESTADO_NOCHES = 104;
    private static final int ESTADO_DESAYUNO_INCLUIDO = 105;
    private static final int ESTADO_NOTA_HOTEL = 106;
    //Alquiler
    private static final int ESTADO_SOLICITUD_ALQUILER = 12;
    /**
     * Row identifiers for the rental form: driver, pick-up place, date and time, return place,
     * date and time, passengers and note.
     */
    private static final int ESTADO_CONDUCTOR = 111;
    private static final int ESTADO_LUGAR_RECOGIDA = 112;
    private static final int ESTADO_FECHA_RECOGIDA = 113;
    private static final int ESTADO_HORA_RECOGIDA = 114;
    private static final int ESTADO_LUGAR_DEVOLUCION = 115;
    private static final int ESTADO_FECHA_DEVOLUCION = 116;
    private static final int ESTADO_HORA_DEVOLUCION = 117;
    private static final int ESTADO_PASAJEROS = 118;
    private static final int ESTADO_NOTA_ALQUILER = 119;
    //Parking
    private static final int ESTADO_SOLICITUD_PARKING = 8;
    /**
     * Row identifiers for the parking form: entry date, exit date, cars, parking type and note.
     */
    private static final int ESTADO_FECHA_ENTRADA_PARKING = 121;
    private static final int ESTADO_FECHA_SALIDA_PARKING = 122;
    private static final int ESTADO_COCHES = 123;
    private static final int ESTADO_TIPO_PARKING = 124;
    private static final int ESTADO_NOTA_PARKING = 125;
    /**
     * Row listing the travellers attached to the request; only the transport and hotel forms
     * append it.
     */
    private static final int ESTADO_VIAJEROS_SOLICITUD = 13;
    /**
     * rutinas.estado value for opening the screen on a new request; onCreate then starts on the
     * transport kind with counter 0 and origin "M".
     */
    private static final int ESTADO_SOLICITUD_NEW = 900;
    /**
     * Request code shared by both child activities; onActivityResult ignores results with any
     * other code.
     */
    private static final int REQUEST_CODE = 10;
    /**
     * Singleton carrying state between screens: config and user, current trip, the request picked
     * elsewhere, the active estado, and the menuId and saved flags.
     */
    private final Rutinas rutinas=Rutinas.getInstance();
    /**
     * Rows of the current form in display order; ListView positions index it directly, while
     * getDato finds rows by estado.
     */
    private final List<Data> dataList = new ArrayList<>();
    /**
     * Copy of rutinas.estado taken in onCreate; seleccionarDato overwrites rutinas.estado with a
     * row estado while a child activity is open, and onActivityResult restores it from here.
     */
    private int estado;
    private ImageButton fab;
    private ListView lst;
    /**
     * Counter and origin that identify the request on the server; 0 and "M" for a new request,
     * otherwise the ID and origin of rutinas.getData().
     */
    private int contadorSolicitud;
    private String origenSolicitud;
    /**
     * True while a save POST is in flight, so further save taps are ignored until its response or
     * error arrives.
     */
    private boolean inProcess;
    /**
     * Result of the last saveOn pass; false while any required row is empty or holds zero.
     */
    private boolean canSave;
    private LinearLayout ll;
    /**
     * The four toggles act as one choice of request kind; checking one unchecks the others and
     * rebuilds the form.
     */
    private ToggleButton tb1;
    private ToggleButton tb2;
    private ToggleButton tb3;
    private ToggleButton tb4;
    private ProgressBar wait;
    /**
     * Selected request kind, 1 transport, 2 hotel, 3 rental, 4 parking; it selects the URL, JSON
     * key, typed object and row layout in every switch of this class.
     */
    private int tb;
    /**
     * Common part shared by all kinds, holding trip and request keys, kind, notes and status; the
     * typed objects below are built around it.
     */
    private SendSolicitud solicitud;
    private SendSolicitud_Transporte solicitudT;
    private SendSolicitud_Hotel solicitudH;
    private SendSolicitud_Alquiler solicitudA;
    private SendSolicitud_Parking solicitudP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitud);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.side_nav_bar));
        wait=findViewById(R.id.progressBar);
        ll=findViewById(R.id.ll);
        tb1=findViewById(R.id.toggleButton1);
        tb2=findViewById(R.id.toggleButton2);
        tb3=findViewById(R.id.toggleButton3);
        tb4=findViewById(R.id.toggleButton4);
        // Each listener reacts only to checking, so the setChecked(false) calls it makes on the
        // other toggles do not run mostrar again.
        tb1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                tb = 1;
                tb2.setChecked(false);
                tb3.setChecked(false);
                tb4.setChecked(false);
                mostrar();
            }
        });
        tb2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                tb = 2;
                tb1.setChecked(false);
                tb3.setChecked(false);
                tb4.setChecked(false);
                mostrar();
            }
        });
        tb3.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                tb = 3;
                tb1.setChecked(false);
                tb2.setChecked(false);
                tb4.setChecked(false);
                mostrar();
            }
        });
        tb4.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                tb = 4;
                tb1.setChecked(false);
                tb2.setChecked(false);
                tb3.setChecked(false);
                mostrar();
            }
        });
        // Keeps the entry state so it can be restored after a child activity returns.
        estado =rutinas.estado;
        canSave = false;
        inProcess = false;
        Bundle b = getIntent().getExtras();
        b.getBoolean("inAprobacion");
        b.getString("empresa");
        lst = findViewById(R.id.listView);
        lst.setOnItemClickListener((adapterView, view, i, l) -> seleccionarDato(i));
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> saveSolicitud());
        // Editing is offered only when the trip belongs to the logged-in user, is not closed and
        // its color code is 3 or 4; seleccionarDato repeats this test before opening any editor.
        if(rutinas.getViaje().getDNI().equals(rutinas.getConfig().getUser().getID()) && rutinas.getViaje().getCerrado()==0 && (rutinas.getViaje().getColor()==3 || rutinas.getViaje().getColor()==4)) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }
        // Cleared on entry so that a true value afterwards comes from a save made on this screen.
        rutinas.saved = false;
        // For the hotel, rental and parking kinds, setChecked(true) fires that toggle's listener
        // if it was unchecked, so mostrar first builds a default form; leer then locks the toggles
        // and requests the stored data, which replaces those rows.
        switch(rutinas.estado){
            case ESTADO_SOLICITUD_TRANSPORTE:
                tb=1;
                // Integer.valueOf throws NumberFormatException if the stored request ID is not a
                // whole number.
                contadorSolicitud = Integer.valueOf(rutinas.getData().getID());
                origenSolicitud = rutinas.getData().getOrigen();
                leer();
                break;
            case ESTADO_SOLICITUD_HOTEL:
                tb=2;
                contadorSolicitud = Integer.valueOf(rutinas.getData().getID());
                origenSolicitud = rutinas.getData().getOrigen();
                tb2.setChecked(true);
                leer();
                break;
            case ESTADO_SOLICITUD_ALQUILER:
                tb=3;
                contadorSolicitud = Integer.valueOf(rutinas.getData().getID());
                origenSolicitud = rutinas.getData().getOrigen();
                tb3.setChecked(true);
                leer();
                break;
            case ESTADO_SOLICITUD_PARKING:
                tb=4;
                contadorSolicitud = Integer.valueOf(rutinas.getData().getID());
                origenSolicitud = rutinas.getData().getOrigen();
                tb4.setChecked(true);
                leer();
                break;
            case ESTADO_SOLICITUD_NEW:
                tb=1;
                contadorSolicitud = 0;
                origenSolicitud = "M";
                mostrar();
                break;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // fin(false) sets menuId to -1 when the server rejects the token, and this check closes
        // the screen whenever it returns to the foreground in that state.
        if(rutinas.menuId==-1){
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.solicitud, menu);
        // llenarList and mostrar call invalidateOptionsMenu, which runs this method again and
        // reapplies the configured colours.
        leerColores();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // rutinas.estado still holds the estado of the row that opened the child, set in
        // seleccionarDato, so the result is applied to that row with its id upper-cased.
        // Afterwards the entry state is restored whether the child returned OK or not.
        if(requestCode==REQUEST_CODE){
            if(resultCode==RESULT_OK){
                seleccionarDatoResult(rutinas.estado, data.getExtras().getString("titulo"), data.getExtras().getString("dato"), data.getExtras().getString("id").toUpperCase(), data.getExtras().getString("dato1"));
            }
            rutinas.estado=estado;
        }
    }

    /**
     * Stores the server's token status in Rutinas and treats only 0 as a valid token.
     */
    private boolean comprovarToken(int tokenResult){
        rutinas.tokenResult=tokenResult;
        return tokenResult==0;
    }

    /**
     * A successful save sets rutinas.saved; any other exit sets menuId to -1, the value onResume
     * treats as a signal to close.
     */
    private void fin(boolean saved){
        wait.setVisibility(View.GONE);
        if(saved) {
            rutinas.saved=true;
        }else{
            rutinas.menuId=-1;
        }
        finish();
    }

    /**
     * Returns the first row whose estado matches, or null when the current form has no such row,
     * as with the travellers row on rental and parking forms.
     */
    private Data getDato(int estado){
        for(Data dataEntity : dataList){
            if(dataEntity.getEstado()==estado){
                return dataEntity;
            }
        }
        return null;
    }

    /**
     * Fetches the stored request of kind tb with a GET to the JSON service. The token and the trip
     * DNI are passed through rutinas.encode; the other query values are appended as they are. Each
     * call builds its own queue and stops it once the request finishes.
     */
    private void getService(){
        RequestQueue queue= Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(r -> queue.stop());
        String url="";
        switch(tb){
            case 1:
                url=rutinas.getHttps()+rutinas.getConfig().getIP()+"/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetSolicitudTransporte?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() + "&dni=" + rutinas.encode(rutinas.getViaje().getDNI()) + "&contadorviaje=" + rutinas.getViaje().getContador() + "&origenviaje=" + rutinas.getViaje().getOrigen() + "&contadorsolicitud=" + rutinas.getData().getID() + "&origensolicitud=" + rutinas.getData().getOrigen();
                break;
            case 2:
                url=rutinas.getHttps()+rutinas.getConfig().getIP()+"/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetSolicitudHotel?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() + "&dni=" + rutinas.encode(rutinas.getViaje().getDNI()) + "&contadorviaje=" + rutinas.getViaje().getContador() + "&origenviaje=" + rutinas.getViaje().getOrigen() + "&contadorsolicitud=" + rutinas.getData().getID() + "&origensolicitud=" + rutinas.getData().getOrigen();
                break;
            case 3:
                url=rutinas.getHttps()+rutinas.getConfig().getIP()+"/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetSolicitudAlquiler?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() + "&dni=" + rutinas.encode(rutinas.getViaje().getDNI()) + "&contadorviaje=" + rutinas.getViaje().getContador() + "&origenviaje=" + rutinas.getViaje().getOrigen() + "&contadorsolicitud=" + rutinas.getData().getID() + "&origensolicitud=" + rutinas.getData().getOrigen();
                break;
            case 4:
                url=rutinas.getHttps()+rutinas.getConfig().getIP()+"/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetSolicitudParking?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() + "&dni=" + rutinas.encode(rutinas.getViaje().getDNI()) + "&contadorviaje=" + rutinas.getViaje().getContador() + "&origenviaje=" + rutinas.getViaje().getOrigen() + "&contadorsolicitud=" + rutinas.getData().getID() + "&origensolicitud=" + rutinas.getData().getOrigen();
                break;
        }
        // The reply wraps the payload under the method name plus "Result", for example
        // GetSolicitudHotelResult when tb is 2.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject result = new JSONObject(response);
                        String jsonName="";
                        switch(tb){
                            case 1:
                                jsonName="GetSolicitudTransporte";
                                break;
                            case 2:
                                jsonName="GetSolicitudHotel";
                                break;
                            case 3:
                                jsonName="GetSolicitudAlquiler";
                                break;
                            case 4:
                                jsonName="GetSolicitudParking";
                                break;
                        }
                        JSONObject solicitud = result.getJSONObject(jsonName + "Result");
                        boolean next=true;
                        // A reply without TokenResult counts as valid; a non-zero TokenResult
                        // closes the screen through fin(false).
                        if(solicitud.has("TokenResult")){
                            next=comprovarToken(solicitud.getInt("TokenResult"));
                        }
                        if(next){
                            llenarList(solicitud);
                        }else{
                            fin(false);
                        }
                    } catch (JSONException e) {
                        wait.setVisibility(View.GONE);
                        messageBox();
                    }
                },
                error -> {
                    wait.setVisibility(View.GONE);
                    messageBox();
                }
        );
        // Ten-second timeout with zero retries, so a slow server produces a single error callback.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Shows the spinner and locks all four kind toggles, so the kind cannot be switched while the
     * stored request loads or is shown.
     */
    private void leer(){
        wait.setVisibility(View.VISIBLE);
        tb1.setEnabled(false);
        tb2.setEnabled(false);
        tb3.setEnabled(false);
        tb4.setEnabled(false);
        getService();
    }

    /**
     * Applies only when both configured colours are non-empty; they are hex strings without the
     * leading "#". The gradient runs dark to light, left to right, on the action bar and the
     * header layout. The status bar and the save button get the dark colour alone.
     */
    private void leerColores(){
        if(!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
            int[] colors = {Color.parseColor("#" + rutinas.getConfig().getColorDark()), Color.parseColor("#" + rutinas.getConfig().getColor())};
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            getWindow().setStatusBarColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));
            getSupportActionBar().setBackgroundDrawable(gd);
            ll.setBackground(gd);
            fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#" + rutinas.getConfig().getColorDark())));
        }
    }

    /**
     * Common fields and travellers come from the "Solicitud" child of the reply, while
     * kind-specific fields are read from the result object itself. Numeric fields arrive as
     * strings and are parsed with Integer.valueOf.
     */
    private void llenarList(JSONObject solicitud) throws JSONException {
        String aux = getString(R.string.ninguno);
        JSONObject objRec;
        objRec = solicitud.getJSONObject("Solicitud");
        // The trip's request-traveller list is replaced rather than merged; save later copies this
        // list into the request it sends.
        rutinas.getViaje().getViajerosSolicitud().clear();
        if(!objRec.isNull("Viajeros")) {
            JSONArray objRecV = objRec.getJSONArray("Viajeros");
            JSONObject objRecV2;
            for (int i = 0; i < objRecV.length(); i++) {
                objRecV2 = objRecV.getJSONObject(i);
                rutinas.getViaje().getViajerosSolicitud().add(new SendViajero(objRecV2.getString("DNI"), objRecV2.getString("Nombre"), objRecV2.getString("EsConductor")));
                // aux starts as the "none" text and collects the names of travellers other than
                // the trip owner, one per line. With travellers owner, A and B it ends as "A\nB";
                // with only the owner it stays "none".
                if (!objRecV2.getString("DNI").equals(rutinas.getViaje().getDNI())) {
                    if (aux.equals(getString(R.string.ninguno))) {
                        aux = objRecV2.getString("Nombre");
                    } else {
                        aux = aux + "\n" + objRecV2.getString("Nombre");
                    }
                }
            }
        }
        // The Estado string from the server is parsed into the status field of the common part;
        // Notas fills its notes.
        this.solicitud = new SendSolicitud(rutinas.getViaje().getDNI(), rutinas.getViaje().getContador(), rutinas.getViaje().getOrigen(), contadorSolicitud, origenSolicitud, tb, objRec.getString("Notas"), Integer.valueOf(objRec.getString("Estado")));
        switch(tb){
            case 1:
                // mostrarT clears dataList, so the travellers row has to be appended after it; the
                // rental and parking branches add no such row.
                solicitudT = new SendSolicitud_Transporte(this.solicitud, Integer.valueOf(solicitud.getString("TipoTransporte")), solicitud.getString("Origen"), solicitud.getString("Destino"), solicitud.getString("Fecha"), solicitud.getString("HoraMinimaSalida"), solicitud.getString("HoraMaximaLlegada"), 2);
                mostrarT();
                dataList.add(new Data(ESTADO_VIAJEROS_SOLICITUD, getString(R.string.viajeros), aux, "", false, !rutinas.getConfig().getAccesoViajeros() || rutinas.estado==ESTADO_SOLICITUD_NEW));
                break;
            case 2:
                solicitudH = new SendSolicitud_Hotel(this.solicitud, solicitud.getString("Poblacion"), Integer.valueOf(solicitud.getString("Habitaciones")), solicitud.getString("FechaEntrada"), Integer.valueOf(solicitud.getString("Noches")), Integer.valueOf(solicitud.getString("DesayunoIncluido")), 2);
                mostrarH();
                dataList.add(new Data(ESTADO_VIAJEROS_SOLICITUD, getString(R.string.viajeros), aux, "", false, !rutinas.getConfig().getAccesoViajeros() || rutinas.estado==ESTADO_SOLICITUD_NEW));
                break;
            case 3:
                solicitudA = new SendSolicitud_Alquiler(this.solicitud, solicitud.getString("DNI_Conductor"), solicitud.getString("LugarRecogida"), solicitud.getString("FechaRecogida"), solicitud.getString("HoraRecogida"), solicitud.getString("LugarDevolucion"), solicitud.getString("FechaDevolucion"), solicitud.getString("HoraDevolucion"), Integer.valueOf(solicitud.getString("NumeroPasajeros")), 2);
                mostrarA();
                break;
            case 4:
                solicitudP = new SendSolicitud_Parking(this.solicitud, solicitud.getString("FechaEntrada"), solicitud.getString("FechaSalida"), Integer.valueOf(solicitud.getString("Coches")), Integer.valueOf(solicitud.getString("TipoParking")), 2);
                mostrarP();
                break;
        }
        // saveOn runs after the rows exist, so the save check reflects the loaded values.
        saveOn();
        invalidateOptionsMenu();
        wait.setVisibility(View.GONE);
        ll.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the data-error text when the network is up and the no-connection text otherwise.
     */
    private void messageBox(){
        wait.setVisibility(View.GONE);
        if(rutinas.isNetworkAvailable(getApplicationContext())){
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        }else{
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps; its single close button just closes
     * it.
     */
    private void messageBox(String titulo, String texto){
        new AlertDialog.Builder(this).setTitle(titulo).setCancelable(false).setMessage(texto).setNeutralButton(getString(R.string.close), null).create().show();
    }

    /**
     * Starts a new request of kind tb from defaults: the trip's start and end dates, the user's
     * default origin, transport type and earliest departure time, with empty notes and status 0.
     */
    private void mostrar(){
        String aux = getString(R.string.ninguno);
        String inicio = rutinas.getViaje().getInicio();
        String fin = rutinas.getViaje().getFin();
        String origenDef = rutinas.getConfig().getUser().getOrigenDef();
        // A start of "00000000" and an end of "99999999" are treated as no date, so the date rows
        // start empty.
        if (inicio.equals("00000000")) {
            inicio = "";
        }
        if (fin.equals("99999999")) {
            fin = "";
        }
        solicitud = new SendSolicitud(rutinas.getViaje().getDNI(), rutinas.getViaje().getContador(), rutinas.getViaje().getOrigen(), contadorSolicitud, origenSolicitud, tb, "", 0);
        switch(tb){
            case 1:
                solicitudT = new SendSolicitud_Transporte(solicitud, rutinas.getConfig().getUser().getTransporteDef(), origenDef, "", inicio, rutinas.getConfig().getUser().getHoraMinimaSalidaDef(), "", 0);
                mostrarT();
                dataList.add(new Data(ESTADO_VIAJEROS_SOLICITUD, getString(R.string.viajeros), aux, "", false, !rutinas.getConfig().getAccesoViajeros() || rutinas.estado==ESTADO_SOLICITUD_NEW));
                break;
            case 2:
                // Hotel defaults to the default origin as town, one room, the trip start as entry
                // date, one night and board code 1.
                solicitudH = new SendSolicitud_Hotel(this.solicitud, origenDef, 1, inicio, 1, 1, 0);
                mostrarH();
                dataList.add(new Data(ESTADO_VIAJEROS_SOLICITUD, getString(R.string.viajeros), aux, "", false, !rutinas.getConfig().getAccesoViajeros() || rutinas.estado==ESTADO_SOLICITUD_NEW));
                break;
            case 3:
                // Rental defaults the driver to the logged-in user and both the pick-up and return
                // places to the default origin; the return date is the trip end.
                solicitudA = new SendSolicitud_Alquiler(this.solicitud, rutinas.getConfig().getUser().getID(), origenDef, inicio, "", origenDef, fin, "", 1, 0);
                mostrarA();
                break;
            case 4:
                // Parking type defaults to the user's default transport type code, and mostrarP
                // labels it with tipoTransporte as well.
                solicitudP = new SendSolicitud_Parking(this.solicitud, inicio, fin, 1, rutinas.getConfig().getUser().getTransporteDef(), 0);
                mostrarP();
                break;
        }
        saveOn();
        invalidateOptionsMenu();
        wait.setVisibility(View.GONE);
        ll.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the rental rows. Each Data row gets a display text and a raw ID: dates are stored
     * as yyyyMMdd and shown through rutinas.hoy, times as HHmm and shown through rutinas.ahora.
     * The order here is the list order seen by seleccionarDato.
     */
    private void mostrarA(){
        dataList.clear();
        // The driver is stored by DNI and shown by the matching trip traveller's name.
        dataList.add(new Data(ESTADO_CONDUCTOR, getString(R.string.conductor), nombreDNI(solicitudA.getDNI_Conductor()), solicitudA.getDNI_Conductor(), true, false));
        dataList.add(new Data(ESTADO_LUGAR_RECOGIDA, getString(R.string.lugarr), solicitudA.getLugarRecogida(), solicitudA.getLugarRecogida(), true, false));
        dataList.add(new Data(ESTADO_FECHA_RECOGIDA, getString(R.string.fechar), rutinas.hoy(solicitudA.getFechaRecogida()), solicitudA.getFechaRecogida(), true, false));
        dataList.add(new Data(ESTADO_HORA_RECOGIDA, getString(R.string.horar),rutinas.ahora(solicitudA.getHoraRecogida()), solicitudA.getHoraRecogida(), false, false));
        dataList.add(new Data(ESTADO_LUGAR_DEVOLUCION, getString(R.string.lugard), solicitudA.getLugarDevolucion(), solicitudA.getLugarDevolucion(), true, false));
        dataList.add(new Data(ESTADO_FECHA_DEVOLUCION, getString(R.string.fechad), rutinas.hoy(solicitudA.getFechaDevolucion()), solicitudA.getFechaDevolucion(), false, false));
        dataList.add(new Data(ESTADO_HORA_DEVOLUCION, getString(R.string.horad),rutinas.ahora(solicitudA.getHoraDevolucion()), solicitudA.getHoraDevolucion(), false, false));
        dataList.add(new Data(ESTADO_PASAJEROS, getString(R.string.pasajeros), solicitudA.getPasajeros(), solicitudA.getPasajeros(), true, false));
        dataList.add(new Data(ESTADO_NOTA_ALQUILER, getString(R.string.nota), solicitud.getNotas(), solicitud.getNotas(), false, false));
        lst.setAdapter(new DataListDoubleAdapter(this, dataList));
    }

    /**
     * Rebuilds the hotel rows; the board code is shown through pension.
     */
    private void mostrarH(){
        dataList.clear();
        dataList.add(new Data(ESTADO_FECHA_ENTRADA, getString(R.string.fechae), rutinas.hoy(solicitudH.getFecha()), solicitudH.getFecha(), true, false));
        dataList.add(new Data(ESTADO_POBLACION, getString(R.string.poblacion), solicitudH.getPoblacion(), solicitudH.getPoblacion(), true, false));
        dataList.add(new Data(ESTADO_HABITACIONES, getString(R.string.habitaciones), solicitudH.getHabitaciones(), solicitudH.getHabitaciones(), true, false));
        dataList.add(new Data(ESTADO_NOCHES, getString(R.string.noches), solicitudH.getNoches(), solicitudH.getNoches(), true, false));
        dataList.add(new Data(ESTADO_DESAYUNO_INCLUIDO, getString(R.string.pension), pension(Integer.valueOf(solicitudH.getDesayunoIncluido())), solicitudH.getDesayunoIncluido(), false, false));
        dataList.add(new Data(ESTADO_NOTA_HOTEL, getString(R.string.nota), solicitud.getNotas(), solicitud.getNotas(), false, false));
        lst.setAdapter(new DataListDoubleAdapter(this, dataList));
    }

    /**
     * Rebuilds the parking rows; the parking type is labelled with the transport type texts.
     */
    private void mostrarP(){
        dataList.clear();
        dataList.add(new Data(ESTADO_FECHA_ENTRADA_PARKING, getString(R.string.fechae), rutinas.hoy(solicitudP.getFechaEntrada()), solicitudP.getFechaEntrada(), true, false));
        dataList.add(new Data(ESTADO_FECHA_SALIDA_PARKING, getString(R.string.fechas), rutinas.hoy(solicitudP.getFechaSalida()), solicitudP.getFechaSalida(), false, false));
        dataList.add(new Data(ESTADO_COCHES, getString(R.string.coches), solicitudP.getCoches(), solicitudP.getCoches(), true, false));
        dataList.add(new Data(ESTADO_TIPO_PARKING, getString(R.string.tpark), tipoTransporte(Integer.valueOf(solicitudP.getTipoParking())), solicitudP.getTipoParking(), true, false));
        dataList.add(new Data(ESTADO_NOTA_PARKING, getString(R.string.nota), solicitud.getNotas(), solicitud.getNotas(), false, false));
        lst.setAdapter(new DataListDoubleAdapter(this, dataList));
    }

    /**
     * Rebuilds the transport rows; notes always come from the common request part.
     */
    private void mostrarT(){
        dataList.clear();
        dataList.add(new Data(ESTADO_TIPO_TRANSPORTE, getString(R.string.tipo), tipoTransporte(Integer.valueOf(solicitudT.getTipo())), solicitudT.getTipo(), true, false));
        dataList.add(new Data(ESTADO_FECHA, getString(R.string.fecha),rutinas.hoy(solicitudT.getFecha()), solicitudT.getFecha(), true, false));
        dataList.add(new Data(ESTADO_ORIGEN, getString(R.string.origen), solicitudT.getOrigen(), solicitudT.getOrigen(), true, false));
        dataList.add(new Data(ESTADO_HORA_MINIMA_SALIDA, getString(R.string.horams),rutinas.ahora(solicitudT.getHoraMinimaSalida()), solicitudT.getHoraMinimaSalida(), false, false));
        dataList.add(new Data(ESTADO_DESTINO, getString(R.string.destino), solicitudT.getDestino(), solicitudT.getDestino(), true, false));
        dataList.add(new Data(ESTADO_HORA_MAXIMA_LLEGADA, getString(R.string.horaml), rutinas.ahora(solicitudT.getHoraMaximaLlegada()), solicitudT.getHoraMaximaLlegada(), false, false));
        dataList.add(new Data(ESTADO_NOTA_TRANSPORTE, getString(R.string.nota), solicitud.getNotas(), solicitud.getNotas(), false, false));
        lst.setAdapter(new DataListDoubleAdapter(this, dataList));
    }

    /**
     * Looks up the trip traveller with this DNI and returns their name, or "" when none matches.
     */
    private String nombreDNI(String DNI){
        for(SendViajero viajero : rutinas.getViaje().getViajeros()){
            if(viajero.getDNI().equals(DNI)){
                return viajero.getNombre();
            }
        }
        return "";
    }

    /**
     * Maps board codes 0 to 3 to their texts; any other code gives "".
     */
    private String pension(int pension){
        switch(pension){
            case 0:
                return getString(R.string.p0);
            case 1:
                return getString(R.string.p1);
            case 2:
                return getString(R.string.p2);
            case 3:
                return getString(R.string.p3);
            default:
                return "";
        }
    }

    /**
     * Replacing the adapter redraws edited rows, and restoring the first visible position keeps
     * the list from jumping to the top. saveOn runs last so the save check follows every edit.
     */
    private void refreshList(){
        int index = lst.getFirstVisiblePosition();
        lst.setAdapter(null);
        lst.setAdapter(new DataListDoubleAdapter(this, dataList));
        lst.setSelection(index);
        saveOn();
    }

    /**
     * Copies each row's raw ID back into the typed request of kind tb and the notes into the
     * common part, then attaches the travellers and posts. The local solicitud shadows the field
     * and receives the common part returned by getSolicitud.
     */
    private void save(){
        wait.setVisibility(View.VISIBLE);
        SendSolicitud solicitud = null;
        switch(tb){
            case 1:
                solicitudT.setTipo(getDato(ESTADO_TIPO_TRANSPORTE).getID());
                solicitudT.setOrigen(getDato(ESTADO_ORIGEN).getID());
                solicitudT.setDestino(getDato(ESTADO_DESTINO).getID());
                solicitudT.setFecha(getDato(ESTADO_FECHA).getID());
                solicitudT.setHoraMinimaSalida(getDato(ESTADO_HORA_MINIMA_SALIDA).getID());
                solicitudT.setHoraMaximaLlegada(getDato(ESTADO_HORA_MAXIMA_LLEGADA).getID());
                // Notes live on the common part, which the typed request was built around, not on
                // the typed object.
                this.solicitud.setNotas(getDato(ESTADO_NOTA_TRANSPORTE).getID());
                solicitud = solicitudT.getSolicitud();
                break;
            case 2:
                solicitudH.setPoblacion(getDato(ESTADO_POBLACION).getID());
                solicitudH.setHabitaciones(getDato(ESTADO_HABITACIONES).getID());
                solicitudH.setFecha(getDato(ESTADO_FECHA_ENTRADA).getID());
                solicitudH.setNoches(getDato(ESTADO_NOCHES).getID());
                solicitudH.setDesayunoIncluido(getDato(ESTADO_DESAYUNO_INCLUIDO).getID());
                this.solicitud.setNotas(getDato(ESTADO_NOTA_HOTEL).getID());
                solicitud = solicitudH.getSolicitud();
                break;
            case 3:
                solicitudA.setDNI_Conductor(getDato(ESTADO_CONDUCTOR).getID());
                solicitudA.setLugarRecogida(getDato(ESTADO_LUGAR_RECOGIDA).getID());
                solicitudA.setFechaRecogida(getDato(ESTADO_FECHA_RECOGIDA).getID());
                solicitudA.setHoraRecogida(getDato(ESTADO_HORA_RECOGIDA).getID());
                solicitudA.setLugarDevolucion(getDato(ESTADO_LUGAR_DEVOLUCION).getID());
                solicitudA.setFechaDevolucion(getDato(ESTADO_FECHA_DEVOLUCION).getID());
                solicitudA.setHoraDevolucion(getDato(ESTADO_HORA_DEVOLUCION).getID());
                solicitudA.setPasajeros(getDato(ESTADO_PASAJEROS).getID());
                this.solicitud.setNotas(getDato(ESTADO_NOTA_ALQUILER).getID());
                solicitud = solicitudA.getSolicitud();
                break;
            case 4:
                solicitudP.setFechaEntrada(getDato(ESTADO_FECHA_ENTRADA_PARKING).getID());
                solicitudP.setFechaSalida(getDato(ESTADO_FECHA_SALIDA_PARKING).getID());
                solicitudP.setCoches(getDato(ESTADO_COCHES).getID());
                solicitudP.setTipoParking(getDato(ESTADO_TIPO_PARKING).getID());
                this.solicitud.setNotas(getDato(ESTADO_NOTA_PARKING).getID());
                solicitud = solicitudP.getSolicitud();
                break;
        }
        // The outgoing travellers are rebuilt as new SendViajero objects from the trip's
        // request-traveller list, so later changes to that list do not alter this request.
        solicitud.getViajeros().clear();
        for(SendViajero viajero : rutinas.getViaje().getViajerosSolicitud()){
            solicitud.getViajeros().add(new SendViajero(viajero.getDNI(), viajero.getNombre(), viajero.getEsConductor()));
        }
        setService();
    }

    /**
     * Scans the rows in order and stops at the first required row that blocks saving. A numeric ID
     * that rutinas.isZeros does not flag blocks when its value is 0; any other ID blocks when it
     * is empty. Rows not marked required are never checked.
     */
    private void saveOn(){
        canSave=true;
        for(int i=0;i<dataList.size();i++){
            if(dataList.get(i).getIsObligatorio()){
                if(rutinas.isNumber(dataList.get(i).getID()) && !rutinas.isZeros(dataList.get(i).getID())){
                    if(Double.valueOf(dataList.get(i).getID())==0){
                        canSave=false;
                        break;
                    }
                }else{
                    if(dataList.get(i).getID().isEmpty()){
                        canSave=false;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Save button handler; when saveOn has found a missing required value it explains that instead
     * of posting.
     */
    private void saveSolicitud(){
        if(canSave){
            save();
        }else{
            messageBox(getString(R.string.save), getString(R.string.alert_save_not));
        }
    }

    /**
     * Tap handler. rutinas.estado is set to the row's estado so that onActivityResult can find the
     * row. Dialogs and child activities return asynchronously, so the refreshList here only
     * redraws current values; the edit itself arrives later through seleccionarDatoResult.
     */
    private void seleccionarDato(int posicion){
        Data dataEntity = dataList.get(posicion);
        if(rutinas.getViaje().getDNI().equals(rutinas.getConfig().getUser().getID()) && rutinas.getViaje().getCerrado()==0 && (rutinas.getViaje().getColor()==3 || rutinas.getViaje().getColor()==4)) {
            rutinas.estado = dataEntity.getEstado();
            switch (rutinas.estado) {
                case ESTADO_FECHA:
                case ESTADO_FECHA_ENTRADA:
                case ESTADO_FECHA_RECOGIDA:
                case ESTADO_FECHA_DEVOLUCION:
                case ESTADO_FECHA_ENTRADA_PARKING:
                case ESTADO_FECHA_SALIDA_PARKING:
                    setDate(dataEntity);
                    break;
                case ESTADO_HORA_MINIMA_SALIDA:
                case ESTADO_HORA_MAXIMA_LLEGADA:
                case ESTADO_HORA_RECOGIDA:
                case ESTADO_HORA_DEVOLUCION:
                    setHour(dataEntity);
                    break;
                case ESTADO_ORIGEN:
                case ESTADO_DESTINO:
                case ESTADO_POBLACION:
                    // Free text is capped at 50 characters for origin, destination and town, 35
                    // for pick-up and return places, and 500 for notes.
                    setText(dataEntity, 50);
                    break;
                case ESTADO_LUGAR_RECOGIDA:
                case ESTADO_LUGAR_DEVOLUCION:
                    setText(dataEntity, 35);
                    break;
                case ESTADO_HABITACIONES:
                case ESTADO_NOCHES:
                case ESTADO_PASAJEROS:
                case ESTADO_COCHES:
                    // Counts are entered as unsigned whole numbers.
                    setNumber(dataEntity, false, false);
                    break;
                case ESTADO_NOTA_TRANSPORTE:
                case ESTADO_NOTA_HOTEL:
                case ESTADO_NOTA_ALQUILER:
                case ESTADO_NOTA_PARKING:
                    setNote(dataEntity, 500);
                    break;
                case ESTADO_CONDUCTOR:
                case ESTADO_TIPO_TRANSPORTE:
                case ESTADO_DESAYUNO_INCLUIDO:
                case ESTADO_TIPO_PARKING:
                    // Coded fields open BuscaActivity with the row's current ID; the choice comes
                    // back through onActivityResult.
                    Intent miIntent = new Intent(this, BuscaActivity.class);
                    miIntent.putExtra("id", dataEntity.getID());
                    startActivityForResult(miIntent, REQUEST_CODE);
                    break;
                case ESTADO_VIAJEROS_SOLICITUD:
                    Intent viajerosIntent = new Intent(this, ViajerosSolicitudActivity.class);
                    viajerosIntent.putExtra("id", dataEntity.getID());
                    startActivityForResult(viajerosIntent, REQUEST_CODE);
                    break;
            }
            refreshList();
        }
    }

    /**
     * Applies an edited value to the row with this estado: dato is the display text and id the raw
     * value saved later. refreshList then redraws the list and revalidates.
     */
    private void seleccionarDatoResult(int estado, String titulo, String dato, String id, String dato1){
        Data dataEntity = getDato(estado);
        switch(estado){
            case ESTADO_CONDUCTOR:
                // An empty driver ID clears the displayed name; otherwise the name returned by the
                // search is shown.
                if(id.isEmpty()){
                    dataEntity.setDato("");
                }else{
                    dataEntity.setDato(dato);
                }
                dataEntity.setID(id);
                break;
            case ESTADO_HABITACIONES:
            case ESTADO_NOCHES:
            case ESTADO_PASAJEROS:
            case ESTADO_COCHES:
                // values above 255 are reset to 0
                if(Integer.valueOf(id) > 255){
                    dataEntity.setID("0");
                }else{
                    dataEntity.setID(id);
                }
                // The display text is the stored ID itself, so an entry of 12 shows as 12 and one
                // of 300 shows as 0.
                dataEntity.setDato(dataEntity.getID());
                break;
            // Date and time pickers report a cancel with empty id and dato, so cancelling a picker
            // clears that row.
            case ESTADO_TIPO_TRANSPORTE:
            case ESTADO_FECHA:
            case ESTADO_ORIGEN:
            case ESTADO_DESTINO:
            case ESTADO_HORA_MINIMA_SALIDA:
            case ESTADO_HORA_MAXIMA_LLEGADA:
            case ESTADO_FECHA_ENTRADA:
            case ESTADO_POBLACION:
            case ESTADO_DESAYUNO_INCLUIDO:
            case ESTADO_LUGAR_RECOGIDA:
            case ESTADO_FECHA_RECOGIDA:
            case ESTADO_HORA_RECOGIDA:
            case ESTADO_LUGAR_DEVOLUCION:
            case ESTADO_FECHA_DEVOLUCION:
            case ESTADO_HORA_DEVOLUCION:
            case ESTADO_FECHA_ENTRADA_PARKING:
            case ESTADO_FECHA_SALIDA_PARKING:
            case ESTADO_TIPO_PARKING:
                dataEntity.setID(id);
                dataEntity.setDato(dato);
                break;
            case ESTADO_VIAJEROS_SOLICITUD:
                dataEntity.setID(id);
                dataEntity.setDato(dato);
                break;
            case ESTADO_NOTA_TRANSPORTE:
            case ESTADO_NOTA_HOTEL:
            case ESTADO_NOTA_ALQUILER:
            case ESTADO_NOTA_PARKING:
                dataEntity.setID(id);
                dataEntity.setDato(dato);
                break;
        }
        refreshList();
    }

    /**
     * Wraps a clone of the rental request with token, server and database as the body for
     * SetSolicitudesAlquiler; the list holds exactly one request.
     */
    private SendSolicitudes_Alquiler sendA(){
        SendSolicitudes_Alquiler sendSolicitudesAlquiler = new SendSolicitudes_Alquiler();
        sendSolicitudesAlquiler.setToken(rutinas.getConfig().getUser().getToken());
        sendSolicitudesAlquiler.setServer(rutinas.getConfig().getServer());
        sendSolicitudesAlquiler.setBDD(rutinas.getConfig().getBDD());
        sendSolicitudesAlquiler.setSolicitudes(new ArrayList<>());
        sendSolicitudesAlquiler.getSolicitudes().add(solicitudA.Clone());
        return sendSolicitudesAlquiler;
    }

    /**
     * Builds the body for SetSolicitudesHotel the same way, with one hotel clone.
     */
    private SendSolicitudes_Hotel sendH(){
        SendSolicitudes_Hotel sendSolicitudesHotel = new SendSolicitudes_Hotel();
        sendSolicitudesHotel.setToken(rutinas.getConfig().getUser().getToken());
        sendSolicitudesHotel.setServer(rutinas.getConfig().getServer());
        sendSolicitudesHotel.setBDD(rutinas.getConfig().getBDD());
        sendSolicitudesHotel.setSolicitudes(new ArrayList<>());
        sendSolicitudesHotel.getSolicitudes().add(solicitudH.Clone());
        return sendSolicitudesHotel;
    }

    /**
     * Builds the body for SetSolicitudesParking the same way, with one parking clone.
     */
    private SendSolicitudes_Parking sendP(){
        SendSolicitudes_Parking sendSolicitudesParking = new SendSolicitudes_Parking();
        sendSolicitudesParking.setToken(rutinas.getConfig().getUser().getToken());
        sendSolicitudesParking.setServer(rutinas.getConfig().getServer());
        sendSolicitudesParking.setBDD(rutinas.getConfig().getBDD());
        sendSolicitudesParking.setSolicitudes(new ArrayList<>());
        sendSolicitudesParking.getSolicitudes().add(solicitudP.Clone());
        return sendSolicitudesParking;
    }

    private SendSolicitudes_Transporte sendT(){
        SendSolicitudes_Transporte sendSolicitudesTransporte = new SendSolicitudes_Transporte();
        sendSolicitudesTransporte.setToken(rutinas.getConfig().getUser().getToken());
        sendSolicitudesTransporte.setServer(rutinas.getConfig().getServer());
        sendSolicitudesTransporte.setBDD(rutinas.getConfig().getBDD());
        sendSolicitudesTransporte.setSolicitudes(new ArrayList<>());
        // Only the transport clone receives the trip's request-traveller list as an argument.
        sendSolicitudesTransporte.getSolicitudes().add(solicitudT.Clone(rutinas.getViaje().getViajerosSolicitud()));
        return sendSolicitudesTransporte;
    }

    /**
     * Opens a date picker preset from the row's yyyyMMdd ID, or today when the ID is empty. The
     * stored month is 1-based but Calendar and the picker are 0-based, so month digits "03" open
     * as 2 and the chosen month gets 1 added back. The new ID comes from rutinas.dataToString and
     * its display text from rutinas.hoy.
     */
    private void setDate(Data dataEntity){
        int ano;
        int mes;
        int dia;
        if(dataEntity.getID().isEmpty()){
            Calendar calendar = Calendar.getInstance();
            ano = calendar.get(Calendar.YEAR);
            mes = calendar.get(Calendar.MONTH);
            dia = calendar.get(Calendar.DAY_OF_MONTH);
        }else{
            ano = Integer.valueOf(dataEntity.getID().substring(0, 4));
            mes = Integer.valueOf(dataEntity.getID().substring(4, 6)) - 1;
            dia = Integer.valueOf(dataEntity.getID().substring(6, 8));
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, myAno, myMes, myDia) -> {
            String f = rutinas.dataToString(myAno, myMes + 1, myDia);
            seleccionarDatoResult(dataEntity.getEstado(), dataEntity.getTitulo(), rutinas.hoy(f), f, "");
        }, ano, mes, dia);
        datePickerDialog.setOnCancelListener(dialog -> seleccionarDatoResult(dataEntity.getEstado(), dataEntity.getTitulo(), "", "", ""));
        datePickerDialog.show();
    }

    /**
     * Opens a 24-hour time picker preset from the row's HHmm ID, or the current time when it is
     * empty. The choice is stored zero-padded, so 9 hours and 5 minutes become "0905", and shown
     * through rutinas.ahora.
     */
    private void setHour(Data dataEntity){
        int hora;
        int minutos;
        if(dataEntity.getID().isEmpty()){
            Calendar calendar = Calendar.getInstance();
            hora = calendar.get(Calendar.HOUR_OF_DAY);
            minutos = calendar.get(Calendar.MINUTE);
        }else{
            hora = Integer.valueOf(dataEntity.getID().substring(0, 2));
            minutos = Integer.valueOf(dataEntity.getID().substring(2, 4));
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(SolicitudActivity.this, (timePicker, myHora, myMinutos) -> {
            String t = String.format(Locale.getDefault(), "%02d", myHora) + String.format(Locale.getDefault(), "%02d", myMinutos);
            seleccionarDatoResult(dataEntity.getEstado(), dataEntity.getTitulo(), rutinas.ahora(t), t, "");
        }, hora, minutos, true);
        timePickerDialog.setOnCancelListener(dialog -> seleccionarDatoResult(dataEntity.getEstado(), dataEntity.getTitulo(), "", "", ""));
        timePickerDialog.show();
    }

    /**
     * Edits a note with the given length cap and the keyboard shown. OK stores the text as both
     * display and ID, so an empty text clears the note; cancel leaves the row unchanged.
     */
    private void setNote(Data dataEntity, int limit){
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_input_note, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogLayout);
        TextView label= dialogLayout.findViewById(R.id.textView);
        EditText input = dialogLayout.findViewById(R.id.editText);
        label.setText(dataEntity.getTitulo());
        input.setText(dataEntity.getID());
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(limit);
        input.setFilters(FilterArray);
        input.selectAll();
        dialogBuilder.setCancelable(true).setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> seleccionarDatoResult(dataEntity.getEstado(), dataEntity.getTitulo(), input.getText().toString(), input.getText().toString(), "")).setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
        AlertDialog dialog = dialogBuilder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * A stored 0 opens as an empty field. Other values lose trailing decimal zeros, so "2.50"
     * opens as "2.5" and "3.0" as "3". When decimal and signed are both false, none of the three
     * branches applies and the layout's own input type stays. OK on an empty field cancels,
     * keeping the old value.
     */
    private void setNumber(Data dataEntity, boolean decimal, boolean signed){
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_input_number, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        String numero = dataEntity.getID();
        dialogBuilder.setView(dialogLayout);
        TextView label= dialogLayout.findViewById(R.id.textView);
        EditText input = dialogLayout.findViewById(R.id.editText);
        label.setText(dataEntity.getTitulo());
        if(Double.valueOf(numero) == 0){
            numero = "";
        }else {
            while ( numero.contains(".") && numero.endsWith("0")) {
                numero = numero.substring(0, numero.length() - 1);
            }
            if (numero.endsWith(".")) {
                numero = numero.substring(0, numero.length() - 1);
            }
        }
        input.setText(numero);
        input.selectAll();
        if(signed && decimal){
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        if(signed && !decimal){
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        if(!signed && decimal){
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        dialogBuilder.setCancelable(true).setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> {
            if(input.getText().toString().isEmpty()){
                dialog.cancel();
            }else{
                seleccionarDatoResult(dataEntity.getEstado(), dataEntity.getTitulo(), input.getText().toString(), input.getText().toString(), "");
            }
        }).setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
        AlertDialog dialog = dialogBuilder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Posts the request of kind tb as JSON. Gson writes only fields marked with Expose and writes
     * nulls explicitly, and inProcess blocks a second post until this one answers.
     */
    private void setService(){
        if(!inProcess){
            inProcess=true;
            RequestQueue queue= Volley.newRequestQueue(this);
            queue.addRequestFinishedListener(r -> queue.stop());
            JsonObjectRequest jsonRequest;
            String url="";
            JSONObject jsonBody=null;
            Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
            try {
                switch(tb){
                    case 1:
                        url=rutinas.getHttps()+rutinas.getConfig().getIP()+"/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/SetSolicitudesTransporte";
                        jsonBody = new JSONObject(gson.toJson(sendT()));
                        break;
                    case 2:
                        url=rutinas.getHttps()+rutinas.getConfig().getIP()+"/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/SetSolicitudesHotel";
                        jsonBody = new JSONObject(gson.toJson(sendH()));
                        break;
                    case 3:
                        url=rutinas.getHttps()+rutinas.getConfig().getIP()+"/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/SetSolicitudesAlquiler";
                        jsonBody = new JSONObject(gson.toJson(sendA()));
                        break;
                    case 4:
                        url=rutinas.getHttps()+rutinas.getConfig().getIP()+"/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/SetSolicitudesParking";
                        jsonBody = new JSONObject(gson.toJson(sendP()));
                        break;
                }
                jsonRequest = new JsonObjectRequest(
                        Request.Method.POST,
                        url,
                        jsonBody,
                        response -> {
                            inProcess=false;
                            try {
                                boolean next=true;
                                // As when loading, a missing TokenResult counts as valid and a
                                // non-zero one closes the screen.
                                if(response.has("TokenResult")){
                                    next=comprovarToken(response.getInt("TokenResult"));
                                }
                                if(next){
                                    // Ret true means the server stored the request; false leaves
                                    // the screen open with its values so the user can try again.
                                    if(response.getBoolean("Ret")){
                                        fin(true);
                                    }else{
                                        wait.setVisibility(View.GONE);
                                        messageBox(getString(R.string.save), getString(R.string.alert_no_save));
                                    }
                                }else{
                                    fin(false);
                                }
                            } catch (JSONException e) {
                                wait.setVisibility(View.GONE);
                                messageBox();
                            }
                        },
                        error -> {
                            inProcess=false;
                            wait.setVisibility(View.GONE);
                            messageBox();
                        }
                );
                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                queue.add(jsonRequest);
            } catch (JSONException e) {
                inProcess=false;
                wait.setVisibility(View.GONE);
                messageBox();
            }
        }
    }

    /**
     * Same flow as setNote with the single-line text layout: a length cap, the text saved as both
     * display and ID, and the keyboard shown.
     */
    private void setText(Data dataEntity, int limit){
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_input_text, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogLayout);
        TextView label= dialogLayout.findViewById(R.id.textView);
        EditText input = dialogLayout.findViewById(R.id.editText);
        label.setText(dataEntity.getTitulo());
        input.setText(dataEntity.getID());
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(limit);
        input.setFilters(FilterArray);
        input.selectAll();
        dialogBuilder.setCancelable(true).setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> seleccionarDatoResult(dataEntity.getEstado(), dataEntity.getTitulo(), input.getText().toString(), input.getText().toString(), "")).setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
        AlertDialog dialog = dialogBuilder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Maps type codes 1 to 3 to their texts for both transport and parking types; any other code
     * gives "".
     */
    private String tipoTransporte(int tipo){
        switch(tipo){
            case 1:
                return getString(R.string.t1);
            case 2:
                return getString(R.string.t2);
            case 3:
                return getString(R.string.t3);
            default:
                return "";
        }
    }

}
