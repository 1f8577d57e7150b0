/*
 * Shows and edits one SendAnticipo record as a list of rows, then posts it to a web service. On
 * creation the fragment either loads an existing record through GetACuenta or builds a new one
 * from the user's stored defaults. For a new record it may first fetch the default trip and
 * project through GetViaje and GetSubProyecto. Every load path ends in mostrar, which rebuilds the
 * rows and the save state. Row taps open a dialog here or a selection in AnticipoActivity, and
 * each answer comes back through seleccionarDatoResult. Saving copies the rows into the record and
 * posts it to SetACuentas, closing the activity on success; shared state such as the mode, the
 * current trip, the local database and the result flags lives in the Rutinas singleton.
 */
package com.caldadex.gv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen's state lives in the fields below and in rutinas. mostrar is the only place rows are
 * created; later edits change existing rows in place.
 */
@SuppressWarnings({"UnnecessaryReturnStatement", "NullableProblems"})
public class AnticipoTabDetalles extends Fragment {

    // Progress spinner. It is shown while a request is pending and hidden by mostrar, fin and
    // every error path.
    private ProgressBar wait;
    // Shared singleton. This fragment reads the config, the mode, the local db and the current
    // trip from it, and writes saved, menuId, tokenResult and the trip back.
    private final Rutinas rutinas = Rutinas.getInstance();
    private ListView lst;
    // Recomputed by saveOn after each list rebuild; saveAnticipo only saves when it is true.
    private boolean canSave;
    // Closed flags are set by mostrar only for a new record and are cleared in
    // seleccionarDatoResult when the user picks another trip, project or subproject. Any true flag
    // blocks saving.
    private boolean viajeClosed;
    private boolean proyectoClosed;
    private boolean subProyectoClosed;
    // Guards setService so that a second tap while a POST is pending sends nothing. It is reset by
    // the response, the error handler or a JSON build failure.
    private boolean inProcess;
    // The record being shown and later sent. It is built in onCreateView for a new record or in
    // llenarList for a loaded one, and filled from the rows by save.
    private SendAnticipo anticipo;
    // One row per row kind; rebuilt from scratch by mostrar and searched by getDato.
    private final List<Data> dataList = new ArrayList<>();
    // Copy of rutinas.estado taken on creation; it selects between loading an existing record and
    // creating a new one.
    private int estado;
    // Chooses which lookup getService sends for a new record: 1 requests the default trip, any
    // other value the default project and subproject. It becomes 2 once the trip is stored, so the
    // next call fetches the project.
    private int viajeProyecto;
    // Date and time of the record. fecha is compared as a string with the trip's start and end,
    // and save copies both into the record.
    private String fecha;
    private String hora;
    // Current currency code; nombreMoneda looks it up and amount rows show it after the figure.
    private String moneda;
    // Mode value for an existing record loaded from the server.
    private static final int ESTADO_DATOS_ANTICIPO = 6;
    // Mode value for a new record built from defaults.
    private static final int ESTADO_ANTICIPO_NEW = 600;
    // The remaining constants tag rows: each Data row carries one, and seleccionarDato,
    // seleccionarDatoResult and getDato switch or search on it.
    private static final int ESTADO_PROYECTO = 73;
    private static final int ESTADO_VIAJE = 74;
    private static final int ESTADO_MONEDA = 65;
    private static final int ESTADO_SUBPROYECTO = 86;
    private static final int ESTADO_FECHA = 150;
    private static final int ESTADO_IMPORTE = 151;
    private static final int ESTADO_MOTIVO = 153;
    private static final int ESTADO_FECHAMAXIMAENTREGA = 75;

    // Inflates the layout, resets the per-screen state, wires the list and save button, then
    // starts loading for the current mode. For a new record with neither a default trip nor a
    // default project it calls mostrar at once. With only a default project it fetches that
    // project; with a default trip it fetches the trip first. Any other mode leaves the list
    // empty.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup contenedor, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.anticipo_tab_detalles, contenedor, false);

        wait = view.findViewById(R.id.progressBar);

        estado = rutinas.estado;
        // Today's date and the current time seed a new record; llenarList replaces them for a
        // loaded one.
        fecha = rutinas.hoy();
        hora = rutinas.ahoraSeg();
        // Falls back to the company's configured currency when the user has no stored default or
        // the currency default is hidden.
        moneda = defecto("Moneda", rutinas.getConfig().getMoneda().getID());
        viajeClosed = false;
        proyectoClosed = false;
        subProyectoClosed = false;
        viajeProyecto=0;
        canSave = false;
        inProcess = false;
        // Cleared here and set true only by fin after a successful save, so a value left by an
        // earlier screen does not remain.
        rutinas.saved = false;

        lst = view.findViewById(R.id.listView);
        // The tapped position indexes dataList directly, which works because the adapter is built
        // from that same list in the same order.
        lst.setOnItemClickListener((padre, vista, posicion, id) -> seleccionarDato(posicion));
        int colorFab = ((AnticipoActivity)getActivity()).colorFab;
        ImageButton btn = view.findViewById(R.id.fab);
        btn.setOnClickListener(v -> saveAnticipo());
        btn.setBackgroundTintList(ColorStateList.valueOf(colorFab));
        // The save button is shown only when the activity allows updates; seleccionarDato checks
        // the same flag before opening any editor.
        if (((AnticipoActivity)getActivity()).canUpdate) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }

        switch (estado){
            case ESTADO_DATOS_ANTICIPO:
                leer();
                break;
            case ESTADO_ANTICIPO_NEW:
                // New record from stored defaults: the trip key (DNIViaje, ContadorViaje,
                // OrigenViaje), amount 0, the company NIF, the currency, and the project (Nota1)
                // and subproject.
                anticipo = new SendAnticipo(rutinas.getConfig().getUser().getID(), fecha, hora,
                        defecto("DNIViaje", ""), defecto("ContadorViaje",0), defecto("OrigenViaje", "-"), 0, 0,
                        rutinas.getConfig().getEmpresa().getNIF(), "", "", moneda,
                        "", defecto("Nota1", ""), "", defecto("Subproyecto", ""));
                if (defecto("DNIViaje", "").isEmpty()) {
                    if (defecto("Nota1", "").isEmpty()) {
                        // No default trip and no default project, so the rows are shown directly.
                        // The trip's start and end are passed as "00000000" and "99999999", so an
                        // eight-digit fecha compares between them and the date warning in mostrar
                        // stays silent.
                        mostrar(defecto("ViajeD", ""), "00000000", "99999999", 0,
                                defecto("Nota1D", ""), 0, "", defecto("SubproyectoD", ""), 0, false);
                    }else{
                        // Default project but no trip: skip the trip request and fetch the project
                        // and subproject.
                        viajeProyecto=2;
                        leer();
                    }
                }else{
                    // Default trip: fetch it first. getService chains to the project request when
                    // a default project also exists.
                    viajeProyecto=1;
                    leer();

                }
                break;
        }

        return view;
    }

    // Warns without blocking when fecha lies outside the current trip's start and end. The check
    // compares strings, so it orders dates correctly as long as both sides use the same
    // fixed-width digit form.
    private void comprobarViaje()
    {
        if (fecha.compareTo(rutinas.getViaje().getInicio()) < 0 || fecha.compareTo(rutinas.getViaje().getFin()) > 0) {
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.app_name))
                    .setCancelable(false)
                    .setMessage(getString(R.string.alert_fecha_viaje))
                    .setNeutralButton(getString(R.string.close), null)
                    .create()
                    .show();
        }
    }

    // Stores the server's token code in rutinas and reports success only for 0. Callers end the
    // screen through fin(false) on any other value.
    private boolean comprovarToken(int token) {
        rutinas.tokenResult = token;
        return token == 0;
    }

    // Returns the user's stored default for a column of Defectos, or the given fallback. Fields
    // the configuration hides skip the query: the currency when default field 25 is hidden, the
    // trip key when the user lacks trip access or field 2 is hidden, and project and subproject
    // when field 1 is hidden.
    private String defecto(String campo, String defecto) {
        String sentencia;
        String ret;

        if (campo.equals("Moneda") && ocultoDefecto(25)) {
            ret = defecto;
        }else if ((campo.equals("DNIViaje") || campo.equals("OrigenViaje")) && (!rutinas.getConfig().getUser().getAccesoViajes() || oculto(2))){
            ret = defecto;
        }else if ((campo.equals("Nota1") || campo.equals("Subproyecto")) && oculto(1)){
                ret = defecto;
        }else{
            ret = defecto;
            // The column name goes into the SQL text because bind parameters only carry values;
            // user and company are bound. If no row exists, ret keeps the fallback.
            sentencia = "SELECT " + campo + " FROM Defectos WHERE Usuario=? and Empresa=?";
            @SuppressLint("Recycle") final Cursor cursor = rutinas.db.rawQuery(sentencia, new String[]{
                    String.valueOf(rutinas.getConfig().getUser().getID()),
                    String.valueOf(rutinas.getConfig().getEmpresa().getNIF())});
            if (cursor.moveToFirst()) {
                ret = cursor.getString(0);
            }
            cursor.close();
        }return ret;
    }

    // Integer form of defecto. Only ContadorViaje has a shortcut, which returns the fallback when
    // the user lacks trip access. When the row exists but getInt throws, the result is 0 rather
    // than the fallback.
    private int defecto(String campo, int defecto) {
        String sentencia;
        int i;

        if (campo.equals("ContadorViaje")&&!rutinas.getConfig().getUser().getAccesoViajes()){
            i = defecto;
        }else {
            i = defecto;
            sentencia = "SELECT " + campo + " FROM Defectos WHERE Usuario=? and Empresa=?";
            @SuppressLint("Recycle") final Cursor cursor = rutinas.db.rawQuery(sentencia, new String[]{
                    String.valueOf(rutinas.getConfig().getUser().getID()),
                    String.valueOf(rutinas.getConfig().getEmpresa().getNIF())});
            if (cursor.moveToFirst()) {
                try {
                    i = cursor.getInt(0);
                } catch (Exception e) {
                    i = 0;
                }
            }
            cursor.close();
        }return i;
    }

    // Reads a label row from Etiquetas and takes the column whose index is rutinas.idioma() parsed
    // as an integer. If the label is missing or blank, "Proyecto" and "SubProyecto" fall back to
    // string resources; any other label stays empty.
    private String etiquetaIdioma(String campo) {
        String ret;
        String sentencia;

        ret = "";
        sentencia = "SELECT * FROM Etiquetas WHERE Etiqueta='" + campo + "'";
        @SuppressLint("Recycle") final Cursor cursor = rutinas.db.rawQuery(sentencia, null);
        if (cursor.moveToFirst()) {
            ret = cursor.getString(Integer.valueOf(rutinas.idioma()));
        }
        cursor.close();
        if (ret.isEmpty()) {
            if (campo.equals("Proyecto")) {ret = getString(R.string.proyecto); }
            if (campo.equals("SubProyecto")) {ret = getString(R.string.proyectosub); }
        }return ret;
    }

    // Hides the spinner and always finishes the activity. A successful save sets rutinas.saved;
    // any other ending sets rutinas.menuId to -1 and leaves saved false, as onCreateView set it.
    private void fin(boolean saved) {
        wait.setVisibility(View.GONE);
        if (saved) {
            rutinas.saved = true;
        }else{
            rutinas.menuId = -1;
        }getActivity().finish();
    }

    // Linear search by row kind that returns the first match or null. mostrar always adds exactly
    // one row of each of the eight kinds, so lookups after mostrar find a row.
    private Data getDato(int campo) {
        for (Data item : dataList) {
            if (item.getEstado() == campo) {
                return item;
            }
        }return null;
    }

    // Sends the GET for the current step and routes the answer. For an existing record, GetACuenta
    // is keyed by the DNI, ID and Origen of rutinas.getData(), and the answer goes to llenarList.
    // For a new record, viajeProyecto 1 requests GetViaje for the default trip, and any other
    // value requests GetSubProyecto for the default project and subproject.
    private void getService() {
        RequestQueue queue = Volley.newRequestQueue(getContext());
        // Each call makes its own queue, so stopping it once its single request finishes shuts
        // down that queue's dispatchers.
        queue.addRequestFinishedListener(r -> queue.stop());
        String url;
        final Data dato;

        // The entry selected on the previous screen; it is only read for an existing record.
        dato = rutinas.getData();

        switch (estado){
            case ESTADO_DATOS_ANTICIPO:
                url =
                        rutinas.getHttps()+rutinas.getConfig().getIP()+ rutinas.URI + "GetACuenta?" +
                        "token="+rutinas.encode(rutinas.getConfig().getUser().getToken()) +
                        "&server="+rutinas.getConfig().getServer() +
                        "&bdd="+rutinas.getConfig().getBDD() +
                        "&user="+ rutinas.encode(dato.getDNI()) +
                        "&fecha="+ dato.getID() +
                        "&hora="+ dato.getOrigen();
                break;
            case ESTADO_ANTICIPO_NEW:
                if (viajeProyecto==1) {
                    url =
                            rutinas.getHttps()+rutinas.getConfig().getIP()+ rutinas.URI + "GetViaje?" +
                            "token="+rutinas.encode(rutinas.getConfig().getUser().getToken()) +
                            "&server="+rutinas.getConfig().getServer() +
                            "&bdd="+rutinas.getConfig().getBDD() +
                            "&dni="+ rutinas.encode(defecto("DNIViaje", "")) +
                            "&contador="+ defecto("ContadorViaje",0) +
                            "&origen="+ defecto("OrigenViaje", "-") +
                            "&idioma="+rutinas.idioma();
                }else{
                    url =
                            rutinas.getHttps()+rutinas.getConfig().getIP()+ rutinas.URI + "GetSubProyecto?" +
                            "token="+rutinas.encode(rutinas.getConfig().getUser().getToken()) +
                            "&server="+rutinas.getConfig().getServer() +
                            "&bdd="+rutinas.getConfig().getBDD() +
                            "&proyecto="+ defecto("Nota1", "") +
                            "&subproyecto="+ rutinas.encode(defecto("Subproyecto", ""));
                }
                break;
            default:
                url ="";
                break;
        }
        final StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET, url,
                response -> {
            // The fragment may have been detached while waiting; without this check the getString
            // and getContext calls below would fail.
            if (getActivity() == null) return;
            JSONObject jObj;
            JSONObject jsonResult = null;

            try {
                jObj = new JSONObject(response);
                // Each service wraps its answer in a property named after the method, such as
                // GetViajeResult.
                switch (estado){
                    case ESTADO_DATOS_ANTICIPO:
                        jsonResult = jObj.getJSONObject("GetACuentaResult");
                        break;
                    case ESTADO_ANTICIPO_NEW:
                        if (viajeProyecto==1) {
                            jsonResult = jObj.getJSONObject("GetViajeResult");
                        } else {
                            jsonResult = jObj.getJSONObject("GetSubProyectoResult");
                        }break;
                    default:
                        break;
                }if (jsonResult.has("TokenResult")) {
                    if (comprovarToken(jsonResult.getInt("TokenResult"))) {
                        switch (estado) {
                            case ESTADO_DATOS_ANTICIPO:
                                llenarList(jsonResult);
                                break;
                            case ESTADO_ANTICIPO_NEW:
                                if (viajeProyecto==1) {
                                    // With a default project as well, the trip's details are
                                    // stored in rutinas.getViaje() and a second request for the
                                    // project follows; mostrar runs when that answer arrives.
                                    // Without a default project the trip is shown alone and the
                                    // project rows stay empty.
                                    if (!defecto("Nota1", "").isEmpty()) {
                                        rutinas.getViaje().setDNI(jsonResult.getString("DNI"));
                                        rutinas.getViaje().setContador(Integer.valueOf(jsonResult.getString("Contador")));
                                        rutinas.getViaje().setOrigen(jsonResult.getString("Origen"));
                                        rutinas.getViaje().setNombre(jsonResult.getString("Motivo"));
                                        rutinas.getViaje().setInicio(jsonResult.getString("DesdeFecha"));
                                        rutinas.getViaje().setFin(jsonResult.getString("HastaFecha"));
                                        rutinas.getViaje().setCerrado(Integer.valueOf(jsonResult.getString("Cerrado")));
                                        rutinas.getViaje().setPais(jsonResult.getString("Pais"));
                                        rutinas.getViaje().setCanarias(Integer.valueOf(jsonResult.getString("Canarias")));
                                        rutinas.getViaje().setMoneda(jsonResult.getString("Moneda"));
                                        rutinas.getViaje().setContadorA(Integer.valueOf(jsonResult.getString("ContadorA")));
                                        viajeProyecto = 2;
                                        getService();
                                    } else {
                                        mostrar(jsonResult.getString("Motivo"), jsonResult.getString("DesdeFecha"), jsonResult.getString("HastaFecha"), Integer.valueOf(jsonResult.getString("Cerrado")), defecto("Nota1D", ""), 0, jsonResult.getString("ContadorA"), defecto("SubproyectoD", ""), 0, false);
                                    }
                                }else{
                                    // Project answer: the nested Proyecto object carries the
                                    // project's description, closed flag and whether it has
                                    // subprojects, while the outer object describes the
                                    // subproject. With no default trip the rows show no trip;
                                    // otherwise the trip stored in the previous step is reused
                                    // from rutinas.getViaje().
                                    final JSONObject proyecto = jsonResult.getJSONObject("Proyecto");
                                    if (defecto("DNIViaje", "").isEmpty()) {
                                        mostrar(defecto("ViajeD", ""), "00000000", "99999999", 0,
                                                proyecto.getString("Descripcion"),
                                                Integer.valueOf(proyecto.getString("Cerrado")),
                                                "", jsonResult.getString("Descripcion"),
                                                Integer.valueOf(jsonResult.getString("Cerrado")),
                                                proyecto.getBoolean("Subproyectos"));
                                    } else {
                                        mostrar (rutinas.getViaje().getNombre(),
                                                 rutinas.getViaje().getInicio(),
                                                 rutinas.getViaje().getFin(),
                                                 rutinas.getViaje().getCerrado(),
                                                 proyecto.getString("Descripcion"),
                                                 Integer.valueOf(proyecto.getString("Cerrado")),
                                                 String.valueOf(rutinas.getViaje().getContadorA()),
                                                 jsonResult.getString("Descripcion"),
                                                 Integer.valueOf(jsonResult.getString("Cerrado")),
                                                 proyecto.getBoolean("Subproyectos"));
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        fin(false);
                    }
                } else {
                    // Same routing as the valid-token branch, for answers that carry no
                    // TokenResult.
                    switch (estado) {
                        case ESTADO_DATOS_ANTICIPO:
                            llenarList(jsonResult);
                            break;
                        case ESTADO_ANTICIPO_NEW:
                            if (viajeProyecto==1) {
                                if (!defecto("Nota1", "").isEmpty()) {
                                    rutinas.getViaje().setDNI(jsonResult.getString("DNI"));
                                    rutinas.getViaje().setContador(Integer.valueOf(jsonResult.getString("Contador")));
                                    rutinas.getViaje().setOrigen(jsonResult.getString("Origen"));
                                    rutinas.getViaje().setNombre(jsonResult.getString("Motivo"));
                                    rutinas.getViaje().setInicio(jsonResult.getString("DesdeFecha"));
                                    rutinas.getViaje().setFin(jsonResult.getString("HastaFecha"));
                                    rutinas.getViaje().setCerrado(Integer.valueOf(jsonResult.getString("Cerrado")));
                                    rutinas.getViaje().setPais(jsonResult.getString("Pais"));
                                    rutinas.getViaje().setCanarias(Integer.valueOf(jsonResult.getString("Canarias")));
                                    rutinas.getViaje().setMoneda(jsonResult.getString("Moneda"));
                                    rutinas.getViaje().setContadorA(Integer.valueOf(jsonResult.getString("ContadorA")));
                                    viajeProyecto = 2;
                                    getService();
                                } else {
                                    mostrar(jsonResult.getString("Motivo"), jsonResult.getString("DesdeFecha"), jsonResult.getString("HastaFecha"), Integer.valueOf(jsonResult.getString("Cerrado")), defecto("Nota1D", ""), 0, jsonResult.getString("ContadorA"), defecto("SubproyectoD", ""), 0, false);
                                }
                            }else{
                                final JSONObject proyecto = jsonResult.getJSONObject("Proyecto");
                                if (defecto("DNIViaje", "").isEmpty()) {
                                    mostrar(defecto("ViajeD", ""), "00000000", "99999999", 0,
                                            proyecto.getString("Descripcion"),
                                            Integer.valueOf(proyecto.getString("Cerrado")),
                                            "", jsonResult.getString("Descripcion"),
                                            Integer.valueOf(jsonResult.getString("Cerrado")),
                                            proyecto.getBoolean("Subproyectos"));
                                } else {
                                    mostrar (rutinas.getViaje().getNombre(),
                                             rutinas.getViaje().getInicio(),
                                             rutinas.getViaje().getFin(),
                                             rutinas.getViaje().getCerrado(),
                                             proyecto.getString("Descripcion"),
                                             Integer.valueOf(proyecto.getString("Cerrado")),
                                             String.valueOf(rutinas.getViaje().getContadorA()),
                                             jsonResult.getString("Descripcion"),
                                             Integer.valueOf(jsonResult.getString("Cerrado")),
                                             proyecto.getBoolean("Subproyectos"));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (JSONException e) {
                // An answer that does not have the expected JSON shape shows the generic alert and
                // leaves the screen as it was.
                wait.setVisibility(View.GONE);
                messageBox();
            }
        },
        error -> {
            if (getActivity() == null) return;
            // Network or server failure: hide the spinner and tell the user, choosing the message
            // by network availability.
            wait.setVisibility(View.GONE);
            messageBox();
        });
        // Ten-second timeout and no retries, so a failure reaches the error handler after a single
        // attempt.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjectRequest);
    }

    // Shows the spinner and starts the request. The spinner stays up across the chained trip and
    // project requests until mostrar or an error path hides it.
    void leer() {
        wait.setVisibility(View.VISIBLE);
        getService();
    }

    // Copies an existing record from the GetACuenta answer into fecha, hora, moneda and a new
    // SendAnticipo, then shows it. The answer's date and time are passed twice to the constructor.
    // The trip, project and subproject descriptions and closed flags go to mostrar.
    private void llenarList(JSONObject jsonResult) throws JSONException {

        fecha = jsonResult.getString("Fecha");
        hora = jsonResult.getString("Hora");
        moneda = jsonResult.getString("Moneda");
        anticipo = new SendAnticipo(jsonResult.getString("DNI"),
                fecha, hora,
                jsonResult.getString("DNI_Viaje"), Integer.valueOf(jsonResult.getString("ContadorViaje")),
                jsonResult.getString("OrigenViaje"), jsonResult.getDouble("Importe"), 2,
                jsonResult.getString("Empresa"), fecha, hora, jsonResult.getString("Moneda"),
                jsonResult.getString("Motivo"), jsonResult.getString("Nota1"), jsonResult.getString("FechaMaximaEntrega"),
                jsonResult.getString("Subproyecto"));
        mostrar( jsonResult.getString("MotivoViaje"),
                jsonResult.getString("InicioViaje"),
                jsonResult.getString("FinViaje"),
                Integer.valueOf(jsonResult.getString("CerradoViaje")),
                jsonResult.getString("Proyecto"),
                Integer.valueOf(jsonResult.getString("CerradoProyecto")),
                jsonResult.getString("ContadorViajeA"),
                jsonResult.getString("SubproyectoD"),
                Integer.valueOf(jsonResult.getString("CerradoSubproyecto")),
                jsonResult.getBoolean("Subproyectos"));
    }

    // Hides the spinner, then picks between the data-error alert and the no-connection alert by
    // asking rutinas whether a network is available.
    private void messageBox() {
        wait.setVisibility(View.GONE);
        if (rutinas.isNetworkAvailable(getContext().getApplicationContext())) {
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        }else {
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
        }
    }

    // Non-cancelable alert with a single close button; it only informs the user and changes no
    // state.
    private void messageBox(String titulo, String mensaje) {
        new AlertDialog.Builder(getContext())
                .setTitle(titulo)
                .setCancelable(false)
                .setMessage(mensaje)
                .setNeutralButton(getString(R.string.close), null)
                .create()
                .show();
    }

    // Every load path ends here. It stores the record's trip key and the given trip dates in
    // rutinas.getViaje(), warns about closed items or an out-of-range date for a new record, and
    // sets the activity header. It then rebuilds all eight rows, marks the activity unmodified,
    // recomputes canSave and hides the spinner. hasSon decides whether the subproject row is
    // required and visible.
    private void mostrar(String motivoViaje, String inicioViaje, String finViaje, int viajeCerrado, String proyecto, int proyectoCerrado, String viajeA, String subProyecto, int subProyectoCerrado, boolean hasSon) {
        String nombreMoneda;

        // Looks up the name for the moneda field; for a loaded record llenarList has already set
        // it from the answer.
        nombreMoneda = nombreMoneda();

        // The trip key comes from the record rather than the answer, so it matches what save sends
        // unless the user picks another trip.
        rutinas.getViaje().setDNI(anticipo.getDNIViaje());

        rutinas.getViaje().setContador(Integer.valueOf(anticipo.getContadorViaje()));
        rutinas.getViaje().setOrigen(anticipo.getOrigenViaje());
        rutinas.getViaje().setInicio(inicioViaje);
        rutinas.getViaje().setFin(finViaje);
        rutinas.getViaje().setCerrado(viajeCerrado);
        rutinas.getViaje().setContadorA(viajeA);

        // Only new records get these warnings and closed flags, and a single message shows, in
        // priority order: trip and project both closed, trip, project, subproject, then the date
        // range. An existing record keeps all flags false, so closed items never block saving it.
        if (estado == ESTADO_ANTICIPO_NEW) {
            if (viajeCerrado == 1 && proyectoCerrado == 1) {
                viajeClosed = true;
                proyectoClosed = true;
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.app_name))
                        .setCancelable(false)
                        .setMessage(getString(R.string.alert_viaje_cerrado)+"\n"+getString(R.string.alert_proyecto_cerrado))
                        .setNeutralButton(getString(R.string.close), null)
                        .create()
                        .show();
            }else if (viajeCerrado == 1) {
                viajeClosed = true;
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.app_name))
                        .setCancelable(false)
                        .setMessage(getString(R.string.alert_viaje_cerrado))
                        .setNeutralButton(getString(R.string.close), null)
                        .create()
                        .show();
            }else if (proyectoCerrado == 1) {
                proyectoClosed = true;
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.app_name))
                        .setCancelable(false)
                        .setMessage(getString(R.string.alert_proyecto_cerrado))
                        .setNeutralButton(getString(R.string.close), null)
                        .create()
                        .show();
            }else if (subProyectoCerrado == 1) {
                subProyectoClosed = true;
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.app_name))
                        .setCancelable(false)
                        .setMessage(getString(R.string.alert_subproyecto_cerrado))
                        .setNeutralButton(getString(R.string.close), null)
                        .create()
                        .show();
            }else if (fecha.compareTo(rutinas.getViaje().getInicio()) < 0 || fecha.compareTo(rutinas.getViaje().getFin()) > 0) {
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.app_name))
                        .setCancelable(false)
                        .setMessage(getString(R.string.alert_fecha_viaje))
                        .setNeutralButton(getString(R.string.close), null)
                        .create()
                        .show();
            }
        }

        // A new record has no values yet, so the header gets no arguments; an existing one shows
        // its reason, date, and amount with currency.
        if (estado == ESTADO_ANTICIPO_NEW) {
            ((AnticipoActivity)getActivity()).cabecera();
        }else{
            ((AnticipoActivity)getActivity()).cabecera(anticipo.getMotivo(), rutinas.hoy(anticipo.getFecha()), rutinas.dec2.format(anticipo.getImporte()) + " " + anticipo.getMoneda());
        }

        // The order rows are added here is the list order that seleccionarDato relies on through
        // the tapped position.
        dataList.clear();
        dataList.add(new Data(ESTADO_FECHA, getString(R.string.fecha), rutinas.hoy(anticipo.getFecha()), anticipo.getFecha(),true, false));
        dataList.add(new Data(ESTADO_IMPORTE, getString(R.string.solicitadoi), rutinas.dec2.format(anticipo.getImporte()) + " " + anticipo.getMoneda(), String.valueOf(anticipo.getImporte()), true, false));
        // The currency row is always required. It is hidden when default field 25 is hidden,
        // matching the shortcut in defecto.
        dataList.add(new Data(ESTADO_MONEDA, getString(R.string.moneda), anticipo.getMoneda() + " · " + nombreMoneda, anticipo.getMoneda(),true, ocultoDefecto(25)));
        dataList.add(new Data(ESTADO_MOTIVO, getString(R.string.motivo), anticipo.getMotivo(), anticipo.getMotivo(), obligatorio(4), oculto(4)));
        // With no project, the subproject row is empty too. A subproject row is required exactly
        // when the project has subprojects, and hidden otherwise.
        if (anticipo.getProyecto().isEmpty()) {
            dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), getString(R.string.ninguno), "", obligatorio(1), oculto(1)));
            dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", hasSon, !hasSon));
        }else{
            if (proyectoCerrado == 1) {
                dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), anticipo.getProyecto() + " · " + proyecto + " " + getString(R.string.closed), anticipo.getProyecto(), obligatorio(1), oculto(1)));
            }else{
                dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), anticipo.getProyecto() + " · " + proyecto, anticipo.getProyecto(), obligatorio(1), oculto(1)));
            }if (anticipo.getSubproyecto().isEmpty()){
                dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", hasSon, !hasSon));
            }else{
                if (subProyectoCerrado == 1) {
                    dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), anticipo.getSubproyecto() + " · " + subProyecto + " " + getString(R.string.closed), anticipo.getSubproyecto(), hasSon, !hasSon));
                }else{
                    dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), anticipo.getSubproyecto() + " · " + subProyecto, anticipo.getSubproyecto(), hasSon, !hasSon));
                }
            }
        }
        // The trip row's raw value is its counter. With no trip it is "0" with origin "-" and no
        // DNI, which save treats as no trip. The row is hidden when the user lacks trip access or
        // field 2 is hidden.
        if (anticipo.getDNIViaje().isEmpty()) {
            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), getString(R.string.ninguno), "0", obligatorio(2), !rutinas.getConfig().getUser().getAccesoViajes()||oculto(2), "-", ""));
        }else{
            if (viajeCerrado == 1) {
                // The trip label prefers viajeA. When viajeA is empty, origin and counter are
                // joined, so origin "A" and counter "12" read "A12 · " followed by motivoViaje.
                if (viajeA.isEmpty()) {
                    dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), anticipo.getOrigenViaje() + anticipo.getContadorViaje() + " · " + motivoViaje + " " + getString(R.string.closed), anticipo.getContadorViaje(), obligatorio(2), !rutinas.getConfig().getUser().getAccesoViajes()||oculto(2), anticipo.getOrigenViaje(), anticipo.getDNIViaje()));
                }else{
                    dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), viajeA + " · " + motivoViaje + " " + getString(R.string.closed), anticipo.getContadorViaje(), obligatorio(2), !rutinas.getConfig().getUser().getAccesoViajes()||oculto(2), anticipo.getOrigenViaje(), anticipo.getDNIViaje()));
                }
            }else{
                if (viajeA.isEmpty()) {
                    dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), anticipo.getOrigenViaje() + anticipo.getContadorViaje() + " · " + motivoViaje, anticipo.getContadorViaje(), obligatorio(2), !rutinas.getConfig().getUser().getAccesoViajes()||oculto(2), anticipo.getOrigenViaje(), anticipo.getDNIViaje()));
                }else{
                    dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), viajeA + " · " + motivoViaje, anticipo.getContadorViaje(), obligatorio(2), !rutinas.getConfig().getUser().getAccesoViajes()||oculto(2), anticipo.getOrigenViaje(), anticipo.getDNIViaje()));
                }
            }
        }
        // Deadline row. rutinas.hoy gives its shown text from the raw value, and field 3 decides
        // whether it is required or hidden.
        dataList.add(new Data(ESTADO_FECHAMAXIMAENTREGA, getString(R.string.fechame), rutinas.hoy(anticipo.getFechaMaximaEntrega()),anticipo.getFechaMaximaEntrega(),obligatorio(3),oculto(3)));

        lst.setAdapter(new DataListDoubleAdapter(getContext(), dataList));
        ((AnticipoActivity)getActivity()).actualizarMod(false);
        saveOn();
        // Rebuilds the activity's options menu now that the record is shown.
        getActivity().invalidateOptionsMenu();
        wait.setVisibility(View.GONE);
    }

    // Returns the name from Monedas for the moneda field, or "(na)" when the row is missing or its
    // name is null.
    private String nombreMoneda() {
        String ret;
        String sentencia;

        ret = "(na)";
        sentencia = "SELECT ifNull(Nombre,'(na)') FROM Monedas WHERE Moneda=?";
        @SuppressLint("Recycle") final Cursor cursor = rutinas.db.rawQuery(sentencia, new String[]{String.valueOf(moneda)});
        if (cursor.moveToFirst()) {
            ret = cursor.getString(0);
        }
        cursor.close();
        return ret;
    }

    // True only when CamposGasto has a row for this field id with Tipo 101 whose obligatorio
    // column equals 1; a missing row or any other value gives false.
    private Boolean obligatorio(int id) {
        boolean ret;
        String sentencia;

        ret = false;
        sentencia = "SELECT obligatorio FROM CamposGasto WHERE ID=" + id + " and Tipo=" + 101;
        @SuppressLint("Recycle") final Cursor cursor = rutinas.db.rawQuery(sentencia, null);
        if (cursor.moveToFirst()) {
            if (cursor.getInt(0) == 1) {
                ret = true;
            }
        }
        cursor.close();
        return ret;
    }

    // Same lookup as obligatorio, reading the oculto column instead.
    private Boolean oculto(int id) {
        boolean ret;
        String sentencia;

        ret = false;
        sentencia = "SELECT oculto FROM CamposGasto WHERE ID=" + id + " and Tipo=" + 101;
        @SuppressLint("Recycle") final Cursor cursor = rutinas.db.rawQuery(sentencia, null);
        if (cursor.moveToFirst()) {
            if (cursor.getInt(0) == 1) {
                ret = true;
            }
        }
        cursor.close();
        return ret;
    }

    // Same as oculto, but for rows with Tipo 98.
    private Boolean ocultoDefecto(int id) {
        boolean ret;
        String sentencia;

        ret = false;
        sentencia = "SELECT oculto FROM CamposGasto WHERE ID=" + id + " and Tipo="+ 98; // 98=defecto
        @SuppressLint("Recycle") final Cursor cursor = rutinas.db.rawQuery(sentencia, null);
        if (cursor.moveToFirst()) {
            if (cursor.getInt(0) == 1) {
                ret = true;
            }
        }
        cursor.close();
        return ret;
    }

    // Rebuilds the adapter so edited rows redraw while keeping the scroll: the first visible
    // position is read before the adapter is cleared and restored afterwards. It also recomputes
    // canSave, since an edit can fill or empty a required row.
    private void refreshList() {
        int position = lst.getFirstVisiblePosition();
        lst.setAdapter(null);
        lst.setAdapter(new DataListDoubleAdapter(getContext(), dataList));
        lst.setSelection(position);
        saveOn();
    }

    // Copies fecha, hora, moneda and each row's raw value into the record, then posts it. Rows are
    // found with getDato, which depends on mostrar having built all eight.
    private void save() {
        wait.setVisibility(View.VISIBLE);

        anticipo.setFecha(fecha);
        anticipo.setHora(hora);
        anticipo.setMoneda(moneda);

        // The amount's raw value is kept with a dot as decimal separator (seleccionarDatoResult
        // replaces commas), so Double.valueOf can parse it.
        anticipo.setImporte(Double.valueOf(getDato(ESTADO_IMPORTE).getID()));
        anticipo.setMotivo(getDato(ESTADO_MOTIVO).getID());
        anticipo.setProyecto(getDato(ESTADO_PROYECTO).getID());
        anticipo.setSubproyecto(getDato(ESTADO_SUBPROYECTO).getID());

        // A trip row with no DNI clears the record's trip to an empty DNI, counter "0" and an
        // empty origin.
        if (getDato(ESTADO_VIAJE).getDNI().isEmpty()) {
            anticipo.setDNIViaje("");
            anticipo.setContadorViaje("0");
            anticipo.setOrigenViaje("");
        }else{
            anticipo.setDNIViaje(getDato(ESTADO_VIAJE).getDNI());
            anticipo.setContadorViaje(getDato(ESTADO_VIAJE).getID());
            anticipo.setOrigenViaje(getDato(ESTADO_VIAJE).getOrigen());
        }

        anticipo.setFechaMaximaEntrega(getDato(ESTADO_FECHAMAXIMAENTREGA).getID());

        setService();
    }

    // Save button handler. With canSave it saves; otherwise it tells the user why, checking closed
    // trip, project and subproject in that order before the generic message about required fields.
    private void saveAnticipo() {
        if (canSave) {
            save();
        }else {
            if (viajeClosed) {
                messageBox(getString(R.string.save), getString(R.string.alert_viaje_cerrado));
            }else if (proyectoClosed) {
                messageBox(getString(R.string.save), getString(R.string.alert_proyecto_cerrado));
            }else if (subProyectoClosed) {
                messageBox(getString(R.string.save), getString(R.string.alert_subproyecto_cerrado));
            }else{
                messageBox(getString(R.string.save), getString(R.string.alert_save_not));
            }
        }
    }

    // Sets canSave when every required row has a value and nothing is closed. The loop stops at
    // the first required row that is missing.
    private void saveOn() {
        boolean obligatoryOK = true;
        int i = 0;
        while (i < dataList.size()) {

            //noinspection ConstantConditions
            if (dataList.get(i).getIsObligatorio() && (!rutinas.isNumber(dataList.get(i).getID()) || rutinas.isZeros(dataList.get(i).getID()) ? dataList.get(i).getID().isEmpty() : Double.valueOf(dataList.get(i).getID()) == 0)) {
                obligatoryOK = false;
                break;
            }
            i++;
        }
        // A closed trip, project or subproject blocks saving even when every required row is
        // filled.
        canSave = obligatoryOK && !viajeClosed && !proyectoClosed && !subProyectoClosed;
    }

    // Opens the editor for a tapped row, but only when the activity allows updates. Text, dates
    // and the amount are edited in dialogs here, while project, subproject, trip and currency open
    // a selection in AnticipoActivity. Every editor reports back through seleccionarDatoResult.
    private void seleccionarDato(int posicion) {
        final Data dato = dataList.get(posicion);
        //noinspection ConstantConditions
        if (((AnticipoActivity)getActivity()).canUpdate) {
            switch (dato.getEstado()) {
                case ESTADO_MOTIVO:
                    // The reason text is capped at 150 characters by the dialog's length filter.
                    setNote(dato, 150);
                    break;
                case ESTADO_FECHA:
                    setDate(dato);
                    break;
                case ESTADO_IMPORTE:
                    // Amount entry allows a decimal point and a sign.
                    setNumber(dato, true, true);
                    break;
                case ESTADO_FECHAMAXIMAENTREGA:
                    setDate(dato);
                    break;
                case ESTADO_PROYECTO:
                case ESTADO_VIAJE:
                case ESTADO_MONEDA:
                    ((AnticipoActivity)getActivity()).seleccionarDato(dato.getEstado(), dato.getID());
                    break;
                case ESTADO_SUBPROYECTO:
                    // Before a subproject is chosen, the current project's raw value is stored in
                    // rutinas so the activity's selection can read it.
                    rutinas.setProyecto(getDato(ESTADO_PROYECTO).getID());
                    ((AnticipoActivity)getActivity()).seleccionarDato(dato.getEstado(), dato.getID());
                    break;
                default:
                    break;
            }
        }
    }

    // Applies an edited value to its row and keeps related rows and fields in step. It always ends
    // by marking the activity modified and redrawing, including after a cancelled date picker.
    void seleccionarDatoResult(int estado, String titulo, String texto, String id, String dato1) {
        final Data dato;

        dato = getDato(estado);
        switch (estado) {
            case ESTADO_PROYECTO:
                // dato1 "S" marks a project that has subprojects. Changing the project always
                // resets the subproject to none and clears both closed flags.
                final boolean visible = dato1.equals("S");
                proyectoClosed = false;
                if (id.isEmpty()) {
                    dato.setID("");
                    dato.setDato(texto);
                }else{
                    dato.setID(id);
                    dato.setDato(id + " · " + texto);
                }
                getDato(ESTADO_SUBPROYECTO).setID("");
                getDato(ESTADO_SUBPROYECTO).setDato(getString(R.string.ninguno));
                // Hidden unless the new project was marked "S".
                getDato(ESTADO_SUBPROYECTO).setIsOculto(!visible);
                subProyectoClosed = false;
                break;
            case ESTADO_SUBPROYECTO:
                if (id.isEmpty()) {
                    dato.setID("");
                    dato.setDato(texto);
                }else{
                    dato.setID(id);
                    dato.setDato(id + " · " + texto);
                }
                subProyectoClosed = false;
                break;
            case ESTADO_IMPORTE:
                // The amount is reformatted through dec2C and any comma becomes a dot, so the raw
                // value stays parseable; a formatter result of "12,50" is stored as "12.50". The
                // shown text uses dec2 plus the current currency.
                final double importe = Double.valueOf(id);
                dato.setID(rutinas.dec2C.format(importe).replace(",", "."));
                dato.setDato(rutinas.dec2.format(importe) + " " + moneda);
                break;
            case ESTADO_MOTIVO:
                dato.setID(id);
                dato.setDato(texto);
                break;
            case ESTADO_VIAJE:
                viajeClosed = false;
                // The chosen trip is taken from rutinas.getViaje() rather than from id. An empty
                // DNI means no trip, stored as counter "0" with origin "-".
                if (rutinas.getViaje().getDNI().isEmpty()) {
                    dato.setID("0");
                    dato.setOrigen("-");
                    dato.setDNI("");
                    dato.setDato(texto);
                }else{
                    dato.setID(String.valueOf(rutinas.getViaje().getContador()));
                    dato.setOrigen(rutinas.getViaje().getOrigen());
                    dato.setDNI(rutinas.getViaje().getDNI());
                    dato.setDato(rutinas.getViaje().getContadorA() + " · " + texto);
                }
                // Warns if the record's date falls outside the newly chosen trip.
                comprobarViaje();
                break;
            case ESTADO_MONEDA:
                // A currency change also redraws the amount row, whose text ends with the currency
                // code.
                moneda = id;
                dato.setID(id);
                dato.setDato(id + " · " + texto);
                getDato(ESTADO_IMPORTE).setDato(rutinas.dec2.format(Double.valueOf(getDato(ESTADO_IMPORTE).getID())) + " " + moneda);
                break;
            case ESTADO_FECHA:
                // An empty id comes from a cancelled picker and leaves the date unchanged. A new
                // date also resets hora to the current time and rechecks the trip range.
                if (!id.isEmpty()) {
                    fecha = id;
                    hora = rutinas.ahoraSeg();
                    dato.setID(id);
                    dato.setDato(texto);
                    comprobarViaje();
                }
                break;
            case ESTADO_FECHAMAXIMAENTREGA:
                // Unlike the record date, an empty id here, from a cancelled picker, clears the
                // deadline.
                dato.setID(id);
                dato.setDato(texto);
                break;
        }((AnticipoActivity)getActivity()).actualizarMod(true);
        refreshList();
    }

    // Wraps a clone of the record in a single-item SendAnticipos together with the token, server
    // and database, which is the body setService posts to SetACuentas.
    private SendAnticipos send() {
        SendAnticipos anticipos = new SendAnticipos();

        anticipos.setToken(rutinas.getConfig().getUser().getToken());
        anticipos.setServer(rutinas.getConfig().getServer());
        anticipos.setBDD(rutinas.getConfig().getBDD());
        anticipos.setACuentas(new ArrayList<SendAnticipo>());

        anticipos.getACuentas().add(anticipo.Clone());

        return anticipos;
    }

    // Opens a date picker at the row's date, or at today when the row is empty. The raw value is
    // read as digits: characters 0-3 are the year, 4-5 the month, 6-7 the day.
    private void setDate(final Data d) {
        int y;
        int m;
        int dd;

        if (d.getID().isEmpty()) {
            final Calendar c = Calendar.getInstance();
            y = c.get(Calendar.YEAR);
            m = c.get(Calendar.MONTH);
            dd = c.get(Calendar.DAY_OF_MONTH);
        } else {
            y = Integer.valueOf(d.getID().substring(0, 4));
            // Calendar and DatePickerDialog count months from 0, so month digits "03" become 2;
            // the callback adds 1 back.
            m = Integer.valueOf(d.getID().substring(4, 6)) - 1;
            dd = Integer.valueOf(d.getID().substring(6, 8));
        }DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                (datePicker, year, monthOfYear, dayOfMonth) -> {
                    // The picked date becomes the raw value, and rutinas.hoy of it becomes the
                    // shown text.
                    final String result = rutinas.dataToString(year, monthOfYear+1, dayOfMonth);
                    seleccionarDatoResult(d.getEstado(), d.getTitulo(), rutinas.hoy(result), result, "");
                }, y, m, dd);
        // Cancelling reports empty values, which seleccionarDatoResult ignores for the record date
        // but applies to the deadline.
        datePickerDialog.setOnCancelListener(dialog -> seleccionarDatoResult(d.getEstado(), d.getTitulo(), "", "", ""));
        datePickerDialog.show();
    }

    // Text input dialog prefilled with the row's raw value and limited to maxLength characters. OK
    // passes the text as both the shown and the raw value; cancel changes nothing.
    private void setNote(final Data d, int maxLength) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        @SuppressLint("InflateParams") final View v = inflater.inflate(R.layout.dialog_input_note, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setView(v);
        final TextView textView = v.findViewById(R.id.textView);
        final EditText editText = v.findViewById(R.id.editText);
        textView.setText(d.getTitulo());
        editText.setText(d.getID());
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(filterArray);
        editText.selectAll();
        alertDialogBuilder.setCancelable(true)
                .setPositiveButton(getString(R.string.ok),
                        (dialog, id) -> seleccionarDatoResult(d.getEstado(), d.getTitulo(), editText.getText().toString(), editText.getText().toString(), "")
                ).setNegativeButton(getString(R.string.cancel),
                (dialog, id) -> dialog.cancel());
        final AlertDialog dialog = alertDialogBuilder.create();
        //noinspection ConstantConditions
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    // Number input dialog prefilled with the row's raw value. A zero value starts empty; otherwise
    // trailing zeros and a bare trailing dot are trimmed, so "12.50" shows as "12.5" and "12.00"
    // as "12". The flags choose the keyboard type.
    private void setNumber(final Data d, boolean dec, boolean signed) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        @SuppressLint("InflateParams") final View v = inflater.inflate(R.layout.dialog_input_number, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        String nr = d.getID();
        alertDialogBuilder.setView(v);
        final TextView textView = v.findViewById(R.id.textView);
        final EditText editText = v.findViewById(R.id.editText);
        textView.setText(d.getTitulo());
        if (Double.valueOf(nr) == 0) {
            nr = "";
        }else{
            while (nr.endsWith("0")) {
                nr = nr.substring(0, nr.length()-1);
            }if (nr.endsWith(".")) {
                nr = nr.substring(0, nr.length()-1);
            }
        }editText.setText(nr);
        editText.selectAll();
        if (dec&&signed) { editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL); }
        if (dec&&!signed) { editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); }
        if (!dec&&signed) { editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED); }
        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok),
                        (dialog, id) -> {
                            // An empty entry acts as cancel, so the amount keeps its previous
                            // value.
                            if (editText.getText().toString().isEmpty()) {
                                dialog.cancel();
                            }else{
                                seleccionarDatoResult(d.getEstado(), d.getTitulo(), editText.getText().toString(), editText.getText().toString(), "");
                            }
                        }
                )
                .setNegativeButton(getString(R.string.cancel),
                        (dialog, id) -> dialog.cancel()
                );
        final AlertDialog dialog = alertDialogBuilder.create();
        //noinspection ConstantConditions
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    // Posts the record to SetACuentas, one request at a time. Gson serializes nulls and only
    // fields marked @Expose. A true Ret ends the screen with fin(true) in either mode, a false Ret
    // shows the no-save alert and keeps the screen for another try, and a nonzero TokenResult ends
    // it with fin(false).
    private void setService() {
        // Skips when a POST is already pending. The response, error and JSON-failure paths below
        // release the flag.
        if (!inProcess) {
            inProcess = true;
            RequestQueue queue = Volley.newRequestQueue(getContext());
            queue.addRequestFinishedListener(r -> queue.stop());
            String url = rutinas.getHttps()+rutinas.getConfig().getIP()+ rutinas.URI + "SetACuentas";
            Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
            SendAnticipos anticipos = send();
            try {
                final JSONObject j = new JSONObject(gson.toJson(anticipos));
                final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, j,
                        response -> {
                            // The fragment may have been detached while the POST was pending.
                            if (getActivity() == null) return;
                            inProcess = false;
                            try {
                                // As in getService, an answer without TokenResult skips the token
                                // check and goes straight to Ret.
                                if (response.has("TokenResult")) {
                                    if (comprovarToken(response.getInt("TokenResult"))) {
                                        if (response.getBoolean("Ret")) {
                                            switch (estado) {
                                                case ESTADO_DATOS_ANTICIPO:
                                                    fin(true);
                                                    break;
                                                case ESTADO_ANTICIPO_NEW:
                                                    fin(true);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {
                                            wait.setVisibility(View.GONE);
                                            messageBox(getString(R.string.save), getString(R.string.alert_no_save));
                                        }
                                    } else {
                                        fin(false);
                                    }
                                }else {
                                    if (response.getBoolean("Ret")) {
                                        switch (estado) {
                                            case ESTADO_DATOS_ANTICIPO:
                                                fin(true);
                                                break;
                                            case ESTADO_ANTICIPO_NEW:
                                                fin(true);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        wait.setVisibility(View.GONE);
                                        messageBox(getString(R.string.save), getString(R.string.alert_no_save));
                                    }
                                }
                            } catch (JSONException e) {
                                wait.setVisibility(View.GONE);
                                messageBox();
                            }
                        },
                        error -> {
                            if (getActivity() == null) return;
                            inProcess = false;
                            wait.setVisibility(View.GONE);
                            messageBox();
                        });
                // Same ten-second, single-attempt policy as getService, so Volley does not resend
                // the record after a timeout.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                queue.add(jsonObjectRequest);
            } catch (JSONException e) {
                // Building the JSON body failed, so nothing was sent and the flag is released
                // here.
                inProcess = false;
                wait.setVisibility(View.GONE);
                messageBox();
            }
        }
    }
}
