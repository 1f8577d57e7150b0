/*
 * Shows a pick list for whichever selection context the shared Rutinas singleton holds in estado,
 * and hands the chosen row back to the calling screen through setResult. onCreate sets the action
 * bar title and, for lists that come from the server, a GET URL; mostrar then rebuilds dataList
 * from fixed entries or local SQLite rows. mostrar then either binds the list directly or calls
 * getService, whose reply goes through llenarList (and subCampo) before lista binds the adapter.
 * In search mode mostrarList filters dataList into dataListF, and isSearch decides which of the
 * two lists lista shows and seleccionarDato indexes. Rutinas also supplies the config, database
 * and current trip, and for trips it receives the selected trip's fields.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuscaActivity extends AppCompatActivity {

    /**
     * Shared singleton: estado chooses which list this screen builds, getConfig supplies the URL
     * pieces and colours, db is the local database queried by mostrar.
     */
    private final Rutinas rutinas = Rutinas.getInstance();
    /**
     * result is the service method name, used to find the "<result>Result" object in the reply;
     * metodo is the full request URL, left empty for lists built only from local data; id is the
     * caller's current choice, used to scroll to it; nombre is the title.
     */
    private String result, metodo, id, nombre;
    /**
     * True while the search box is active; it picks which list is bound and clicked, and what
     * typing does.
     */
    private boolean isSearch;

    private ProgressBar wait;
    private ImageView btnSearch;
    private EditText edtBuscar;
    private ListView lst;
    /**
     * dataList holds every option built by mostrar and llenarList; dataListF holds clones of the
     * ones matching the filter. ListView positions index whichever list lista bound, so
     * seleccionarDato must read the same one.
     */
    private final List<Data> dataList = new ArrayList<>();
    private final List<Data> dataListF = new ArrayList<>();

    /**
     * Values of rutinas.estado; each one selects a title, an optional service call, how rows are
     * built and how the pick is returned.
     */
    private static final int ESTADO_MONEDA = 65;
    private static final int ESTADO_VIAJE = 74;
    private static final int ESTADO_PAIS = 64;
    private static final int ESTADO_TIPO_TRANSPORTE = 69;
    private static final int ESTADO_SUBTIPO_VIAJE = 66;
    private static final int ESTADO_TARJETA = 63;
    private static final int ESTADO_TIPOGASTO = 100;
    private static final int ESTADO_SUBTIPO = 81;
    private static final int ESTADO_SUBCAMPO = 101;
    private static final int ESTADO_ESTADO = 99;
    private static final int ESTADO_PROYECTO = 73;
    private static final int ESTADO_CONDUCTOR = 111;
    private static final int ESTADO_RUTA = 83;
    private static final int ESTADO_DESAYUNO_INCLUIDO = 105;
    private static final int ESTADO_TIPOINCIDENCIA = 87;
    private static final int ESTADO_SUBPROYECTO = 86;
    private static final int ESTADO_TIPO_PARKING = 124;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busca);

        wait = findViewById(R.id.progressBar);
        id = "";
        isSearch = false;

        lst = findViewById(R.id.listView);
        // The lambda's id parameter shadows the field and is not used; only the position matters.
        lst.setOnItemClickListener((parent, v, position, id) -> seleccionarDato(position));
        edtBuscar = findViewById(R.id.editTextSearch);
        edtBuscar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // In search mode typing only refilters the already loaded dataList in memory;
                // otherwise mostrar rebuilds everything, rerunning the SQL LIKE query and, for
                // server lists, another request.
                if (isSearch)
                    mostrarList();
                else
                    mostrar();
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Tapping the box only enters search mode, it never leaves it; leaving is done by the
        // button.
        edtBuscar.setOnClickListener(v -> {
            if (!isSearch) {
                edtBuscar.setFocusableInTouchMode(true);
                if (edtBuscar.requestFocus())
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(edtBuscar, InputMethodManager.SHOW_IMPLICIT);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                btnSearch.setImageResource(R.drawable.ic_action_cancel_black);
                isSearch = true;
            }
        });

        // btnSearch is assigned after the text box listener above that uses it, which is fine
        // because that listener only runs on a later tap.
        btnSearch = findViewById(R.id.imageButtonSearch);
        btnSearch.setOnClickListener(v -> {
            // Leaving search: setText("") fires onTextChanged while isSearch is still true, so
            // mostrarList refills dataListF with a clone of every item in dataList order. lista
            // below then binds that list, and positions keep matching dataList once isSearch
            // flips.
            if (isSearch) {
                edtBuscar.setText("");
                edtBuscar.setFocusableInTouchMode(false);
                lst.requestFocus();
                btnSearch.setImageResource(R.drawable.ic_action_search_black);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                lista();
            } else {
                edtBuscar.setFocusableInTouchMode(true);
                if (edtBuscar.requestFocus()) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(edtBuscar, InputMethodManager.SHOW_IMPLICIT);
                }

                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                btnSearch.setImageResource(R.drawable.ic_action_cancel_black);
            }
            // Flipped after both branches, so code inside each branch sees the old value.
            isSearch = !isSearch;
        });

        //region Inicializar metodo servidor
        id = getIntent().getExtras().getString("id");

        // Lists served remotely get a method name and a URL carrying the user token, server,
        // database and list-specific parameters, user values passed through rutinas.encode. Cases
        // with metodo set to "" are built entirely by mostrar from fixed entries or local tables.
        switch (rutinas.estado) {
            case ESTADO_TARJETA:
                nombre = getString(R.string.fp);
                result = "GetTarjetas";
                metodo = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetTarjetas?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() + "&empresa=" + rutinas.encode(rutinas.getConfig().getEmpresa().getNIF()) + "&usuario=" + rutinas.encode(rutinas.getConfig().getUser().getID());
                break;
            case ESTADO_PAIS:
                nombre = getString(R.string.pais);
                metodo = result = "";
                break;
            case ESTADO_MONEDA:
                nombre = getString(R.string.moneda);
                metodo = result = "";
                break;
            case ESTADO_VIAJE:
                nombre = getString(R.string.viaje);
                result = "GetViajesNoCerrados";
                metodo = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetViajesNoCerrados?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() + "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID()) + "&empresa=" + rutinas.encode(rutinas.getConfig().getEmpresa().getNIF());
                break;
            case ESTADO_TIPO_TRANSPORTE:
                nombre = getString(R.string.ttrans);
                metodo = result = "";
                break;
            case ESTADO_SUBTIPO_VIAJE:
                nombre = getString(R.string.tipo);
                result = "GetSubTiposViaje";
                metodo = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetSubTiposViaje?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() + "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID()) + "&idioma=" + rutinas.encode(rutinas.idioma());
                break;
            case ESTADO_TIPOGASTO:
                nombre = getString(R.string.tgasto);
                metodo = result = "";
                break;
            case ESTADO_SUBTIPO:
                nombre = getString(R.string.subtipo);
                metodo = result = "";
                break;
            case ESTADO_SUBCAMPO:
                // Unlike the other cases, the title comes from the current sub-field rather than a
                // string resource.
                nombre = rutinas.getSubCampo().getTitulo();
                result = "GetSubCampoGastoRespuestas";
                metodo = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetSubCampoGastoRespuestas?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() + "&campo=" + rutinas.encode("" + rutinas.getSubCampo().getCampo());
                break;
            case ESTADO_ESTADO:
                nombre = getString(R.string.estado);
                metodo = result = "";
                break;
            case ESTADO_PROYECTO:
                nombre = getString(R.string.proyecto);
                result = "GetProyectos";
                metodo = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetProyectos?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() + "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID());
                break;
            case ESTADO_CONDUCTOR:
                nombre = getString(R.string.conductor);
                result = "GetViajerosViaje";
                // Drivers are scoped to the current trip, identified by its DNI, contador and
                // origen.
                metodo = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetViajerosViaje?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() + "&dni=" + rutinas.encode(rutinas.getViaje().getDNI()) + "&contador=" + rutinas.getViaje().getContador() + "&origen=" + rutinas.getViaje().getOrigen();
                break;
            case ESTADO_RUTA:
                nombre = getString(R.string.ruta);
                result = "GetRutas";
                metodo = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetRutas?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() + "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID());
                break;
            case ESTADO_DESAYUNO_INCLUIDO:
                nombre = getString(R.string.pension);
                metodo = result = "";
                break;
            case ESTADO_TIPOINCIDENCIA:
                nombre = getString(R.string.incidencia);
                metodo = result = "";
                break;
            case ESTADO_SUBPROYECTO:
                nombre = getString(R.string.proyectosub);
                result = "GetSubProyectos";
                metodo = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetSubProyectos?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() + "&proyecto=" + rutinas.encode(rutinas.getProyecto());
                break;
            case ESTADO_TIPO_PARKING:
                nombre = getString(R.string.tpark);
                metodo = result = "";
                break;

        }
        //endregion

        getSupportActionBar().setTitle(nombre);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.side_nav_bar));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The spinner is hidden again by lista or by the error paths of getService.
        wait.setVisibility(View.VISIBLE);
        // Called last because it needs metodo, result and the views set above.
        mostrar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.busca, menu);
        // When both config colours are set, this replaces the side_nav_bar background set in
        // onCreate with a gradient.
        leerColores();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Consumed without any action.
            case R.id.action_clear:
                return true;
            // Up closes the picker without setResult, so the caller gets no RESULT_OK.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //region procedimientos comunes
    private boolean comprovarToken(int result) {
        rutinas.tokenResult = result;
        if (rutinas.tokenResult != 0) return false;
        else return true;
    }

    /**
     * Maps a country's Distintivo column to the label shown as its row title; 0 and values outside
     * 1 to 4 give an empty label, e.g. 2 gives R.string.d2.
     */
    private String distintivo(int dato) {
        switch (dato) {
            case 0:
                return "";
            case 1:
                return getString(R.string.d1);
            case 2:
                return getString(R.string.d2);
            case 3:
                return getString(R.string.d3);
            case 4:
                return getString(R.string.d4);
            default:
                return "";
        }
    }

    /**
     * Token-failure exit: hides the spinner, resets the shared rutinas.menuId to -1 and closes
     * without a result.
     */
    private void fin() {
        wait.setVisibility(View.GONE);
        rutinas.menuId = -1;
        finish();
    }

    /**
     * One request per call on a fresh queue, which its finished listener stops once the request
     * ends, on success or error.
     */
    private void getService() {
        final RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, metodo,
                response -> {
                    try {
                        // The body must be an object wrapping "<result>Result", e.g. result
                        // "GetRutas" reads key "GetRutasResult"; a missing key or malformed JSON
                        // goes to the catch and the error dialog.
                        JSONObject jsonResponse = new JSONObject(response).getJSONObject(result + "Result");
                        boolean sigo = true;
                        // TokenResult is optional: without it the data is loaded unchecked; with a
                        // non-zero value the screen closes through fin.
                        if (jsonResponse.has("TokenResult"))
                            sigo = comprovarToken(jsonResponse.getInt("TokenResult"));
                        if (sigo) llenarList(jsonResponse);
                        else fin();
                    } catch (JSONException e) {
                        wait.setVisibility(View.GONE);
                        messageBox();
                    }
                },
                error -> {
                    wait.setVisibility(View.GONE);
                    messageBox();
                });

        // 10-second timeout and zero retries, so a slow server reaches the error dialog after one
        // attempt.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Colours are stored as hex digits without the leading "#"; the action bar gets a
     * left-to-right gradient from the dark to the normal colour, and the status bar the dark one.
     */
    private void leerColores() {
        if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
            int[] colours = {Color.parseColor("#" + rutinas.getConfig().getColorDark()),
                    Color.parseColor("#" + rutinas.getConfig().getColor())};
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colours);
            getWindow().setStatusBarColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));
            getSupportActionBar().setBackgroundDrawable(gd);
        }
    }

    /**
     * Rebinds the adapter to the list matching isSearch. In normal mode it scrolls to the first
     * row whose ID equals the caller's id; no match leaves it at the top. It hides the spinner,
     * ending every successful load.
     */
    private void lista() {
        lst.setAdapter(null);
        if (isSearch)
            lst.setAdapter(new DataListDoubleAdapter(this, dataListF));
        else {
            lst.setAdapter(new DataListDoubleAdapter(this, dataList));
            if (!id.isEmpty()) {
                for (int i = 0; i < dataList.size(); i++) {
                    if (dataList.get(i).getID().equals(id)) {
                        lst.setSelection(i);
                        break;
                    }
                }
            }
        }
        wait.setVisibility(View.GONE);
    }

    /**
     * Appends server rows after the fixed rows mostrar already added, so entries like "none" stay
     * first. A missing or null Datos adds nothing but the list is still shown.
     */
    private void llenarList(JSONObject resultado) throws JSONException {
        if (!resultado.isNull("Datos")) {
            JSONArray datos = resultado.getJSONArray("Datos");
            for (int i = 0; i < datos.length(); i++) {
                JSONObject jsonObject = datos.getJSONObject(i);
                // Local-only estados appear as empty cases since they never have a URL; sub-field
                // rows are handled after the loop by subCampo.
                switch (rutinas.estado) {
                    case ESTADO_MONEDA:
                    case ESTADO_PAIS:
                        break;
                    case ESTADO_VIAJE:
                        // Trip title is "<ContadorA> <del> <from> <al> <to>" with localized words;
                        // seleccionarDato splits this title on the same words to recover the
                        // dates, so both must change together. ContadorA must be numeric text, as
                        // it is also parsed to an int.
                        dataList.add(new Data(jsonObject.getString("ContadorA") + " " + getString(R.string.del) + " " + rutinas.hoy(jsonObject.getString("DesdeFecha")) + " " + getString(R.string.al) + " " + rutinas.hoy(jsonObject.getString("HastaFecha")), jsonObject.getString("Motivo"), jsonObject.getString("Contador"), jsonObject.getString("Origen"), jsonObject.getString("DNI"), jsonObject.getString("Canarias"), jsonObject.getString("Pais"), jsonObject.getString("Moneda"), Integer.valueOf(jsonObject.getString("ContadorA"))));
                        break;
                    case ESTADO_TIPO_TRANSPORTE:
                    case ESTADO_TIPOGASTO:
                    case ESTADO_ESTADO:
                    case ESTADO_DESAYUNO_INCLUIDO:
                    case ESTADO_TIPOINCIDENCIA:
                    case ESTADO_TIPO_PARKING:
                    case ESTADO_SUBTIPO:
                        break;
                    case ESTADO_SUBTIPO_VIAJE:
                        dataList.add(new Data(jsonObject.getString("ID"), jsonObject.getString("Descripcion"), jsonObject.getString("ID")));
                        break;
                    // The last argument encodes the card type with an offset: 100 + Tipo, or 110 +
                    // Tipo when Amiga is true; e.g. Tipo "2" gives 102 or 112. The cash row from
                    // mostrar uses 100.
                    case ESTADO_TARJETA:
                        if (jsonObject.getBoolean("Amiga"))
                            dataList.add(new Data(jsonObject.getString("Banco"), jsonObject.getString("Tarjeta"), String.valueOf(jsonObject.getInt("ID")), 110 + Integer.valueOf(jsonObject.getString("Tipo"))));
                        else
                            dataList.add(new Data(jsonObject.getString("Banco"), jsonObject.getString("Tarjeta"), String.valueOf(jsonObject.getInt("ID")), 100 + Integer.valueOf(jsonObject.getString("Tipo"))));
                        break;
                    case ESTADO_SUBCAMPO:
                        break;
                    case ESTADO_CONDUCTOR:
                        dataList.add(new Data("", jsonObject.getString("Nombre"), jsonObject.getString("DNI")));
                        break;
                    case ESTADO_SUBPROYECTO:
                        dataList.add(new Data(jsonObject.getString("Subproyecto"), jsonObject.getString("Descripcion"), jsonObject.getString("Subproyecto")));
                        break;
                    case ESTADO_PROYECTO:
                        // "S" or "N" records whether the project has subprojects.
                        String p = "N";
                        if (jsonObject.getBoolean("Subproyectos"))
                            p = "S";
                        dataList.add(new Data(jsonObject.getString("Proyecto"), jsonObject.getString("Descripcion"), jsonObject.getString("Proyecto"), p));
                        break;
                    case ESTADO_RUTA:
                        // Title shows the kilometres formatted by rutinas.dec1 plus the unit; the
                        // raw double is also passed to Data.
                        dataList.add(new Data(rutinas.dec1.format(jsonObject.getDouble("Kilometros")) + " " + getString(R.string.kms), jsonObject.getString("Descripcion"), jsonObject.getString("Ruta"), jsonObject.getDouble("Kilometros")));
                        break;
                }
            }

            if (rutinas.estado == ESTADO_SUBCAMPO) subCampo(datos);
        }
        lista();
    }

    /**
     * With a network available the failure is reported as a data error, otherwise as no
     * connection.
     */
    private void messageBox() {
        wait.setVisibility(View.GONE);
        if (rutinas.isNetworkAvailable(getApplicationContext()))
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        else
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
    }

    /**
     * Modal dialog, not cancelable, closed only by its neutral button; the activity stays open.
     */
    private void messageBox(String titulo, String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(titulo).setCancelable(false).setMessage(msg).setNeutralButton(getString(R.string.close), null).create();
        alertDialog.show();
    }

    /**
     * Clears and rebuilds dataList, then shows it directly when there is no URL or fetches server
     * rows that llenarList appends. It runs on create and on every keystroke outside search mode.
     */
    private void mostrar() {
        dataList.clear();
        String sql;
        Cursor cursor;

        switch (rutinas.estado) {
            case ESTADO_MONEDA:
                // The search text is bound as a parameter wrapped in %, so LIKE matches it
                // anywhere in the code followed by the name.
                sql = "SELECT Moneda, Nombre, Abreviatura, FormatoMoneda FROM Monedas WHERE Moneda || Nombre LIKE ? ORDER BY Nombre";
                cursor = rutinas.db.rawQuery(sql, new String[]{"%" + edtBuscar.getText().toString().trim() + "%"});
                if (cursor.moveToFirst()) {
                    do {
                        dataList.add(new Data(cursor.getString(0), cursor.getString(1), cursor.getString(0)));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                break;
            case ESTADO_PAIS:
                // ORDER BY Distintivo groups countries by their label before sorting by name; the
                // title column then shows that label.
                sql = "SELECT Pais, Nombre, Moneda, Distintivo FROM Paises WHERE Nombre LIKE ? ORDER BY Distintivo, Nombre";
                cursor = rutinas.db.rawQuery(sql, new String[]{"%" + edtBuscar.getText().toString().trim() + "%"});
                if (cursor.moveToFirst()) {
                    do {
                        dataList.add(new Data(distintivo(cursor.getInt(3)), cursor.getString(0) + " · " + cursor.getString(1), cursor.getString(0)));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                break;
            case ESTADO_VIAJE:
                // The "none" row carries id "0", which seleccionarDato treats as clearing the
                // trip.
                dataList.add(new Data("", getString(R.string.ninguno), "0"));
                break;
            case ESTADO_SUBTIPO_VIAJE:
                dataList.add(new Data("", getString(R.string.ninguno), ""));
                break;
            case ESTADO_TIPO_TRANSPORTE:
                dataList.add(new Data("", getString(R.string.t1), "1"));
                dataList.add(new Data("", getString(R.string.t2), "2"));
                dataList.add(new Data("", getString(R.string.t3), "3"));
                break;
            case ESTADO_TARJETA:
                dataList.add(new Data("", getString(R.string.metalico), "-", 100));
                break;
            case ESTADO_TIPOGASTO:
                // Expense types 1 to 13, skipping hidden ones; the last argument is the type plus
                // 4, e.g. type 3 gives 7.
                for (int i = 1; i <= 13; i++)
                    if (!rutinas.tipoGastoOculto(i))
                        dataList.add(new Data("", rutinas.tipoGasto(i, this), String.valueOf(i), i + 4));

                break;
            case ESTADO_SUBTIPO:
                // Tipo and Idioma are concatenated into the SQL; only the search text is bound.
                sql = "SELECT Subtipo, Descripcion FROM SubtiposGasto WHERE Descripcion LIKE ? AND Tipo=" + rutinas.getTipoGasto() + " AND Idioma=" + rutinas.idioma() + " AND Oculto=0 ORDER BY Descripcion";
                cursor = rutinas.db.rawQuery(sql, new String[]{"%" + edtBuscar.getText().toString().trim() + "%"});
                if (cursor.moveToFirst()) {
                    do {
                        dataList.add(new Data(cursor.getString(0), cursor.getString(1), cursor.getString(0)));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                break;
            case ESTADO_SUBCAMPO:
                // The "not applicable" row is offered only when the sub-field has Obligatorio 0.
                if (rutinas.getSubCampo().getObligatorio() == 0) {
                    dataList.add(new Data("", getString(R.string.na), ""));
                }
                break;
            case ESTADO_ESTADO:
                dataList.add(new Data("", getString(R.string.legend_ok), "1", 201));
                dataList.add(new Data("", getString(R.string.legend_fi), "3", 203));
                dataList.add(new Data("", getString(R.string.legend_ocr), "4", 204));
                break;
            case ESTADO_PROYECTO:
                dataList.add(new Data("", getString(R.string.ninguno), ""));
                break;
            // Drivers come only from the service, so no fixed row is added.
            case ESTADO_CONDUCTOR:
                break;
            case ESTADO_RUTA:
                dataList.add(new Data("", getString(R.string.ninguna), "0", "0"));
                break;
            case ESTADO_DESAYUNO_INCLUIDO:
                dataList.add(new Data("", getString(R.string.p0), "0"));
                dataList.add(new Data("", getString(R.string.p1), "1"));
                dataList.add(new Data("", getString(R.string.p2), "2"));
                dataList.add(new Data("", getString(R.string.p3), "3"));
                break;
            case ESTADO_TIPOINCIDENCIA:
                // Options depend on the trip's colour code: 2 offers option 1, 1 or 5 offer
                // options 2 and 3, any other code leaves the list empty.
                if (rutinas.getViaje().getColor() == 2)
                    dataList.add(new Data("", getString(R.string.incidencia1), "1"));
                if ((rutinas.getViaje().getColor() == 1) || (rutinas.getViaje().getColor() == 5))
                    dataList.add(new Data("", getString(R.string.incidencia2), "2"));
                if ((rutinas.getViaje().getColor() == 1) || (rutinas.getViaje().getColor() == 5))
                    dataList.add(new Data("", getString(R.string.incidencia3), "3"));
                break;
            case ESTADO_SUBPROYECTO:
                dataList.add(new Data("", getString(R.string.ninguno), ""));
                break;
            case ESTADO_TIPO_PARKING:
                dataList.add(new Data("", getString(R.string.t1), "1"));
                dataList.add(new Data("", getString(R.string.t2), "2"));
                dataList.add(new Data("", getString(R.string.t3), "3"));
                break;
        }
        // Local-only lists are bound at once; server lists wait for the reply.
        if (metodo.isEmpty()) lista();
        else getService();
    }

    /**
     * Case-insensitive substring match on title followed by dato, copying clones in dataList
     * order; e.g. title "12" and dato "Madrid" give "12madrid", which filter "dri" matches. An
     * empty filter keeps every row.
     */
    private void mostrarList() {
        String filtro = edtBuscar.getText().toString().trim().toLowerCase();
        dataListF.clear();
        for (Data dat : dataList) {
            String texto = (dat.getTitulo() + dat.getDato()).trim().toLowerCase();
            if (texto.contains(filtro))
                dataListF.add(dat.cloneData());
        }
        // Focus is pulled back to the search box before the list is rebound.
        edtBuscar.requestFocus();
        lista();
    }

    /**
     * Returns the clicked row; it must index the same list lista bound, chosen again by isSearch.
     */
    private void seleccionarDato(int posicion) {
        Intent resultado = new Intent();
        Data data;

        if (isSearch) data = dataListF.get(posicion);
        else data = dataList.get(posicion);

        switch (rutinas.estado) {
            // Routes return the upper-cased ID and, as dato1, getIV converted to text.
            case ESTADO_RUTA:
                resultado.putExtra("id", data.getID().toUpperCase());
                resultado.putExtra("dato1", String.valueOf(data.getIV()));
                break;
            case ESTADO_VIAJE:
                // The "none" row resets the shared trip with net() and returns an empty id.
                if (data.getID().equals("0")) {
                    rutinas.getViaje().net();
                    resultado.putExtra("id", "");
                } else {
                    // Copies the chosen trip into the shared rutinas trip, which the rest of the
                    // app reads after this screen closes.
                    rutinas.getViaje().setDNI(data.getDNI());
                    rutinas.getViaje().setContador(Integer.valueOf(data.getID()));
                    rutinas.getViaje().setOrigen(data.getOrigen());
                    rutinas.getViaje().setNombre(data.getDato());
                    // Dates come back by splitting the title from llenarList on the localized del
                    // and al words; e.g. "7 del A al B" yields start "A" and end "B" before
                    // fechaAndroid converts them.
                    rutinas.getViaje().setInicio(rutinas.fechaAndroid(data.getTitulo().split(getString(R.string.del))[1].split(getString(R.string.al))[0].trim()));
                    rutinas.getViaje().setFin(rutinas.fechaAndroid(data.getTitulo().split(getString(R.string.al))[1].trim()));
                    rutinas.getViaje().setCerrado(0);
                    rutinas.getViaje().setPais(data.getDato1());
                    rutinas.getViaje().setCanarias(data.getSN());
                    rutinas.getViaje().setMoneda(data.getDato2());
                    rutinas.getViaje().setContadorA(data.getContadorA());

                    // The id joins DNI, "/", origen and contador, e.g. DNI "X", origen "O",
                    // contador "12" give "X/O12".
                    resultado.putExtra("id", data.getDNI() + "/" + data.getOrigen() + data.getID());
                }
                resultado.putExtra("dato1", data.getDato1());
                break;
            default:
                // Every other estado returns the ID in upper case with dato1 unchanged.
                resultado.putExtra("id", data.getID().toUpperCase());
                resultado.putExtra("dato1", data.getDato1());
                break;
        }

        // titulo and dato are returned for every estado.
        resultado.putExtra("titulo", data.getTitulo());
        resultado.putExtra("dato", data.getDato());
        setResult(RESULT_OK, resultado);
        finish();
    }

    /**
     * The service sends one row per answer value and language; this first pass collects the
     * distinct Valor strings in first-seen order, so each answer is listed once.
     */
    private void subCampo(JSONArray datos) throws JSONException {
        List<String> tipos = new ArrayList<>();
        for (int i = 0; i < datos.length(); i++) {
            String valor = datos.getJSONObject(i).getString("Valor");
            boolean rep = false;
            for (String t : tipos) {
                if (t.equals(valor)) {
                    rep = true;
                    break;
                }
            }
            if (!rep) tipos.add(valor);
        }

        // For each value, the first row in the current rutinas.idioma() language is used, keeping
        // the order of the first pass.
        for (String valor : tipos) {
            boolean enc = false;
            for (int i = 0; i < datos.length(); i++) {
                JSONObject jsonObject = datos.getJSONObject(i);
                if (jsonObject.getString("Valor").equals(valor) && jsonObject.getString("Idioma").equals(rutinas.idioma())) {
                    dataList.add(new Data(jsonObject.getString("Valor"), jsonObject.getString("Descripcion"), jsonObject.getString("Valor")));
                    enc = true;
                    break;
                }
            }
            // Fall back to language "1" when there is no entry in the current language
            if (!enc) {
                for (int i = 0; i < datos.length(); i++) {
                    JSONObject jsonObject = datos.getJSONObject(i);
                    if (jsonObject.getString("Valor").equals(valor) && jsonObject.getString("Idioma").equals("1")) {
                        dataList.add(new Data(jsonObject.getString("Valor"), jsonObject.getString("Descripcion"), jsonObject.getString("Valor")));
                        break;
                    }
                }
            }
        }
    }
    //endregion
}
