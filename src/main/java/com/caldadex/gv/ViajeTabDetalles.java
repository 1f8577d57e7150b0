/*
 * Shows one trip's details as a list of Data rows, lets the user edit them when allowed, and saves
 * them to a remote JSON service. onCreateView does one of two things. For an existing trip it
 * loads the data through leer, getService and llenarList, which end in mostrar. For a new trip it
 * builds a blank SendViaje and calls mostrar directly. Edits go through seleccionarDato, which
 * opens a date picker, a text dialog or a picker in the host ViajeActivity; every result returns
 * through seleccionarDatoResult, which refreshes the list and reruns saveOn to recompute canSave.
 * Saving copies the rows back into viaje in save, then setService posts it. After a new trip is
 * created, the fragment switches to the existing-trip state and reloads it. The shared Rutinas
 * singleton carries estado, saved, menuId and the current trip, which decide what happens after
 * the activity finishes.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViajeTabDetalles extends Fragment {

    private final Rutinas rutinas = Rutinas.getInstance();
    /**
     * Rows shown in the list, each tagged with one ESTADO code; getDato finds a row by its code,
     * and mostrar adds each code exactly once.
     */
    private final List<Data> dataList = new ArrayList<>();
    private ListView lst;
    private ProgressBar wait;
    /**
     * Trip being edited: built blank in onCreateView for a new trip or from the server reply in
     * llenarList, then overwritten from the rows in save.
     */
    private SendViaje viaje;
    /**
     * Screen mode copied from rutinas.estado; setService moves it from ESTADO_VIAJE_NEW to
     * ESTADO_DATOS_VIAJE after the first successful save.
     */
    private int estado;
    /**
     * Country and currency codes start from the configured default currency, then are replaced by
     * server values and by picker results.
     */
    private String pais, moneda;
    /**
     * Set only by saveOn; saveViaje refuses to save while it is false.
     */
    private boolean canSave;
    /**
     * Color value of the current data item; together with the owner, closed and approval checks it
     * decides which fields can be edited.
     */
    private int color;
    /**
     * Set while a save request is pending, so repeated taps on the button send only one request.
     */
    private boolean inProcess;

    /**
     * Codes that tag each row; they are also passed to the activity pickers, which hand them back
     * to seleccionarDatoResult.
     */
    private static final int ESTADO_DATOS_VIAJE = 6;
    private static final int ESTADO_VIAJE_NEW = 600;
    private static final int ESTADO_DESDE = 50;
    private static final int ESTADO_HASTA = 51;
    private static final int ESTADO_MOTIVO = 52;
    private static final int ESTADO_PAIS = 64;
    private static final int ESTADO_MONEDA = 65;
    private static final int ESTADO_SUBTIPO_VIAJE = 66;
    private static final int ESTADO_DESCRIPCION= 67;
    private static final int ESTADO_VIAJEROS = 68;
    private static final int ESTADO_CERRADO = 69;
    private static final int ESTADO_EMPRESA = 152;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viaje_tab_detalles,container,false);
        wait = view.findViewById(R.id.progressBar);
        estado = rutinas.estado;
        moneda = rutinas.getConfig().getMoneda().getID();
        pais = rutinas.getConfig().getMoneda().getPais();
        canSave = false;
        color = rutinas.getData().getColor();

        inProcess = false;
        // Cleared here so that llenarList only acts on saved after this fragment has itself
        // created a trip.
        rutinas.saved = false;
        lst = view.findViewById(R.id.listView);
        // A row whose item id is -1 toggles its switch between 0 and 1; any other row goes through
        // the edit rules in seleccionarDato.
        lst.setOnItemClickListener((parent, view1, position, id) -> {
            if (id==-1) {
                if (dataList.get(position).getSwitch() == 0)
                    dataList.get(position).setSwitch(1);
                else
                    dataList.get(position).setSwitch(0);
            } else seleccionarDato(position);
        });

        ImageButton fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(view1 -> saveViaje());
        fab.setBackgroundTintList(ColorStateList.valueOf(((ViajeActivity)getActivity()).colorFab));
        // The button shows when the user owns the trip, the trip is open, color is 3, 4 or 10, and
        // the activity is not in approval. If any check fails, the inner test still keeps it
        // visible for a new trip, or when only the color check failed. Example: a new trip with
        // color 5 stays visible.
        if (!rutinas.getConfig().getUser().getID().equals(rutinas.getViaje().getDNI()) || rutinas.getViaje().getCerrado()!=0 || !(color == 3 || color == 4 || color == 10) || ((ViajeActivity)getActivity()).inAprobacion) {
            if (estado!=ESTADO_VIAJE_NEW && (!rutinas.getConfig().getUser().getID().equals(rutinas.getViaje().getDNI()) || rutinas.getViaje().getCerrado()!=0 || ((ViajeActivity)getActivity()).inAprobacion)) fab.setVisibility(View.GONE);
            else fab.setVisibility(View.VISIBLE);
        } else fab.setVisibility(View.VISIBLE);

        // Any other estado value leaves the list empty.
        switch (estado) {
            case ESTADO_DATOS_VIAJE:
                leer();
                break;
            case ESTADO_VIAJE_NEW:
                // New-trip defaults: the current user as owner, counter 0, origin "M", the default
                // country and currency, today for both dates, not closed, and the configured
                // company.
                viaje = new SendViaje(rutinas.getConfig().getUser().getID(),0,"M",pais,0,"",moneda,rutinas.hoy(),rutinas.hoy(),0,rutinas.getConfig().getEmpresa().getNIF(),0,0,"");
                mostrar("",getString(R.string.ninguno));
                break;
        }
        return view;
    }

    /**
     * Stores the token result in rutinas.tokenResult and accepts only 0.
     */
    private boolean comprovarToken(int token) {
        rutinas.tokenResult = token;
        return rutinas.tokenResult == 0;
    }

    /**
     * Closes the activity. A true reload marks rutinas.saved so the caller can refresh; false
     * instead sets menuId to -1.
     */
    private void fin(boolean reload) {
        wait.setVisibility(View.GONE);
        if (reload) rutinas.saved = true;
        else rutinas.menuId = -1;
        getActivity().finish();
    }

    /**
     * Used after a new trip is saved when request access is on: the activity stays open, its menu
     * and header are refreshed, the modified flag is cleared and the first tab is selected.
     */
    private void medios() {
        wait.setVisibility(View.GONE);

        ((ViajeActivity) getActivity()).invalidateOptionsMenu();
        ((ViajeActivity) getActivity()).actualizarMod(false);
        ((ViajeActivity) getActivity()).cabecera(rutinas.getData().getTitulo(), rutinas.getData().getSubtitulo());
        ((ViajeActivity) getActivity()).selectTab(0);
    }

    /**
     * Linear search that returns the first row with the given code, or null when none has it.
     */
    private Data getDato(int estado) {
        for (Data d: dataList) {
            if (d.getEstado() == estado) return d;
        }
        return null;
    }

    private void getService() {
        // A new queue is made for each call and stopped as soon as its request finishes.
        RequestQueue rq = Volley.newRequestQueue(getContext());
        rq.addRequestFinishedListener(r -> rq.stop());
        // The GET query passes the token, server, database, owner, counter, origin and language;
        // the token and the owner are passed through rutinas.encode.
        String url = rutinas.getHttps() + rutinas.getConfig().getIP() + "/" + "Tickelia18" + "/" + "Gestion_Viajes_WCF" + "/" + "wcfJsonGV.svc" + "/" + "GetViaje?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) +
                "&server=" + rutinas.getConfig().getServer() + "&bdd="+rutinas.getConfig().getBDD()+"&dni="+rutinas.encode(rutinas.getViaje().getDNI())+"&contador=" + rutinas.getViaje().getContador()+"&origen="+rutinas.getViaje().getOrigen() + "&idioma=" + rutinas.idioma();


        StringRequest sR = new StringRequest(Request.Method.GET, url, response -> {
            // If the fragment has been detached by the time the reply arrives, the reply is
            // ignored so no view or activity is touched.
            if (getActivity() == null) return;
            try {
                JSONObject jObj = new JSONObject(response);
                // The service wraps its payload in GetViajeResult.
                jObj = jObj.getJSONObject("GetViajeResult");

                // TokenResult is optional; a non-zero value closes the activity without a reload.
                if (jObj.has("TokenResult")) {
                    int token = jObj.getInt("TokenResult");
                    if (!comprovarToken(token)) {
                        fin(false);
                        return;
                    }
                }

                llenarList(jObj);

            } catch (JSONException e) {
                wait.setVisibility(View.GONE);
                messageBox();
            }
        }, error -> {
            if (getActivity() == null) return;
            wait.setVisibility(View.GONE);
            messageBox();
        });
        // Ten-second timeout with no retries.
        sR.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        rq.add(sR);
    }

    /**
     * Shows the spinner and sends the request; the spinner is hidden later, either by mostrar or
     * by an error path.
     */
    void leer() {
        wait.setVisibility(View.VISIBLE);
        getService();
    }

    /**
     * Builds viaje from the reply; counter, canary flag and closed state arrive as strings and are
     * parsed to integers, so a non-numeric value throws.
     */
    private void llenarList(JSONObject jObj) throws JSONException {

        // Starts as the "none" text. The first traveller who is not the owner replaces it and
        // later names are joined with line breaks; for travellers owner, A and B the text is
        // "A\nB".
        StringBuilder viajeros = new StringBuilder(getString(R.string.ninguno));

        pais = jObj.getString("Pais");
        moneda = jObj.getString("Moneda");
        viaje = new SendViaje(jObj.getString("DNI"), Integer.valueOf(jObj.getString("Contador")), jObj.getString("Origen"),pais,Integer.valueOf(jObj.getString("Canarias")),jObj.getString("Motivo"),moneda,jObj.getString("DesdeFecha"),jObj.getString("HastaFecha"),2,jObj.getString("Empresa"), Integer.parseInt(jObj.getString("Cerrado")),jObj.getInt("SubtipoViaje"),jObj.getString("Descripcion"));

        rutinas.getViaje().setInicio(viaje.getDesde());
        rutinas.getViaje().setFin(viaje.getHasta());
        // The shared traveller list is cleared before it is filled, so reloading does not
        // duplicate entries.
        rutinas.getViaje().getViajeros().clear();
        // JSONObject.isNull is also true when the key is missing; either way the traveller list
        // stays empty and the text stays "none".
        if (!jObj.isNull("Viajeros")) {
            JSONArray jsonArray = jObj.getJSONArray("Viajeros");
            for (int x = 0; x < jsonArray.length(); x++) {
                JSONObject jsonObject = jsonArray.getJSONObject(x);
                rutinas.getViaje().getViajeros().add(new SendViajero(jsonObject.getString("DNI"), jsonObject.getString("Nombre"), jsonObject.getString("EsConductor")));
                if (!jsonObject.getString("DNI").equals(viaje.getDNI())) {
                    if (viajeros.toString().equals(getString(R.string.ninguno))) viajeros = new StringBuilder(jsonObject.getString("Nombre"));
                    else {
                        viajeros.append("\n");
                        viajeros.append(jsonObject.getString("Nombre"));
                    }
                }
            }
        }

        mostrar(jObj.getString("SubtipoViajeD"), viajeros.toString());

        // Because onCreateView clears saved, this runs on the reload that follows creating a new
        // trip in setService.
        if (rutinas.saved) {
            if (rutinas.getConfig().getAccesoSolicitudes()) {
                // Builds the list header for the new trip: "from X to Y" as the title and "counter
                // · reason" as the subtitle, then keeps the screen open through medios.
                rutinas.setData(new Data(3, getString(R.string.del) + " " + rutinas.hoy(viaje.getDesde()) + " " + getString(R.string.al) + " " + rutinas.hoy(viaje.getHasta()), jObj.getString("ContadorA") + " · " + viaje.getMotivo(), "", viaje.getContador(), viaje.getOrigen(), viaje.getDNI(), "N", jObj.getString("Borrable"), rutinas.getViaje().getColor(), viaje.getEmpresa(), Integer.valueOf(jObj.getString("ContadorA"))));
                medios();
            } else fin(true);
        }
    }

    private void messageBox() {
        wait.setVisibility(View.GONE);
        // Chooses between a data error and a no-connection message, depending on whether a network
        // is available.
        if (rutinas.isNetworkAvailable(getContext().getApplicationContext())) messageBox(getString(R.string.app_name),getString(R.string.alert_datos));
        else messageBox(getString(R.string.app_name),getString(R.string.alert_no_connect));
    }

    private void messageBox(String title, String message) {


        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setNeutralButton(getString(R.string.close),null)
                .create()
                .show();
    }

    /**
     * Rebuilds every row from viaje, pais and moneda; the order of the add calls below is the
     * order shown on screen.
     */
    private void mostrar(String subtipo, String viajeros) {
        if (estado == ESTADO_VIAJE_NEW) ((ViajeActivity)getActivity()).cabecera();
        else ((ViajeActivity) getActivity()).cabecera(rutinas.getData().getTitulo(), rutinas.getData().getSubtitulo());

        dataList.clear();


        // The company row's ID is the trimmed text before the first "·" in the activity's company
        // text, for example "X1 · Name" gives "X1". Its last flag is the negation of inAprobacion.
        dataList.add(new Data(ESTADO_EMPRESA, getString(R.string.empresa), ((ViajeActivity)getActivity()).empresa, ((ViajeActivity)getActivity()).empresa.split("·")[0].trim(), false, !((ViajeActivity)getActivity()).inAprobacion));
        dataList.add(new Data(ESTADO_DESDE, getString(R.string.desde), rutinas.hoy(viaje.getDesde()), viaje.getDesde(), true, false));
        dataList.add(new Data(ESTADO_HASTA, getString(R.string.hasta), rutinas.hoy(viaje.getHasta()), viaje.getHasta(), true, false));
        dataList.add(new Data(ESTADO_MOTIVO, getString(R.string.motivo), viaje.getMotivo(), viaje.getMotivo(), true, false));
        // The fifth and sixth arguments take the mandatory and hidden flags, which here are read
        // from the local field table for field 4.
        dataList.add(new Data(ESTADO_DESCRIPCION, getString(R.string.descripcion), viaje.getDescripcion(), viaje.getDescripcion(), obligatorio(4), oculto(4)));
        // Subtype 0 shows empty text, otherwise "code · description". The row is mandatory only
        // when subtypes are enabled in the config.
        if (viaje.getSubtipo() == 0) dataList.add(new Data(ESTADO_SUBTIPO_VIAJE, getString(R.string.tipo), "", String.valueOf(viaje.getSubtipo()), rutinas.getConfig().getSubtiposViajes(), !rutinas.getConfig().getSubtiposViajes()));
        else dataList.add(new Data(ESTADO_SUBTIPO_VIAJE, getString(R.string.tipo), viaje.getSubtipo() + " · " + subtipo, String.valueOf(viaje.getSubtipo()), rutinas.getConfig().getSubtiposViajes(), !rutinas.getConfig().getSubtiposViajes()));
        // The country row also carries the canary switch, which save reads back as "0" or "1".
        dataList.add(new Data(ESTADO_PAIS, getString(R.string.pais), pais + " · " + nombrePais(), pais, true, false, Integer.valueOf(viaje.getCanarias()), getString(R.string.canarias)));
        dataList.add(new Data(ESTADO_MONEDA, getString(R.string.moneda), moneda + " · " + nombreMoneda(), moneda, true, false));
        // The travellers row has an empty ID and is never mandatory. Its last flag is true when
        // there is no travellers access or the trip is new.
        dataList.add(new Data(ESTADO_VIAJEROS, getString(R.string.viajeros), viajeros, "", false, !rutinas.getConfig().getAccesoViajeros() || (estado==ESTADO_VIAJE_NEW)?true:false));
        // The closed row stores the trip's closed value as its ID and shows it as yes or no.
        dataList.add(new Data(ESTADO_CERRADO, getString(R.string.end), rutinas.siNo(Integer.valueOf(viaje.getCerrado()), getContext()), viaje.getCerrado(), false, estado == ESTADO_VIAJE_NEW));

        lst.setAdapter(new DataListDoubleAdapter(getContext(), dataList));

        ((ViajeActivity) getActivity()).actualizarMod(false);
        // Recomputes canSave for the fresh rows before the options menu is rebuilt.
        saveOn();
        getActivity().invalidateOptionsMenu();

        wait.setVisibility(View.GONE);
    }

    /**
     * Looks up the local name of the current currency; it returns "(na)" when there is no row or
     * the name is null.
     */
    private String nombreMoneda() {
        String query = "SELECT ifNull(Nombre,'(na)') FROM Monedas WHERE Moneda=?";
        Cursor cursor = rutinas.db.rawQuery(query, new String[]{String.valueOf(moneda)});
        String nombre = "(na)";
        if (cursor.moveToFirst()) nombre = cursor.getString(0);
        cursor.close();
        return nombre;
    }

    /**
     * Same lookup for the current country in the Paises table.
     */
    private String nombrePais() {
        String query = "SELECT ifNull(Nombre,'(na)') FROM Paises WHERE Pais=?";
        Cursor cursor = rutinas.db.rawQuery(query, new String[]{String.valueOf(pais)});
        String nombre = "(na)";
        if (cursor.moveToFirst()) nombre = cursor.getString(0);
        cursor.close();
        return nombre;
    }

    /**
     * Reads the mandatory flag for field cod from CamposGasto; it is true only when the column
     * equals 1, and false when no row matches.
     */
    private Boolean obligatorio(int cod) {
        boolean ret = false;

        String query = "SELECT obligatorio FROM CamposGasto WHERE ID=" + cod +" and Tipo=151";
        Cursor cursor = rutinas.db.rawQuery(query, null);
        if (cursor.moveToFirst()) ret = (cursor.getInt(0) == 1);
        cursor.close();

        return ret;
    }

    /**
     * Same as obligatorio, but reads the oculto column.
     */
    private Boolean oculto(int cod) {
        boolean ret = false;

        String query = "SELECT oculto FROM CamposGasto WHERE ID=" + cod +" and Tipo=151";
        Cursor cursor = rutinas.db.rawQuery(query, null);
        if (cursor.moveToFirst()) ret = (cursor.getInt(0) == 1);
        cursor.close();

        return ret;
    }

    /**
     * Remembers the first visible position, sets a new adapter so changed rows redraw, restores
     * the scroll, then reruns saveOn because values may have changed.
     */
    private void refreshList() {
        int pos = lst.getFirstVisiblePosition();
        lst.setAdapter(null);
        lst.setAdapter(new DataListDoubleAdapter(getContext(), dataList));
        lst.setSelection(pos);
        saveOn();
    }

    /**
     * Copies each row's ID value back into viaje; the display text is not used.
     */
    private void save() {
        wait.setVisibility(View.VISIBLE);
        viaje.setPais(pais);
        viaje.setCanarias(String.valueOf(getDato(ESTADO_PAIS).getSwitch()));
        viaje.setMotivo(getDato(ESTADO_MOTIVO).getID());
        viaje.setDescripcion(getDato(ESTADO_DESCRIPCION).getID());
        viaje.setMoneda(moneda);
        viaje.setDesde(getDato(ESTADO_DESDE).getID());
        viaje.setHasta(getDato(ESTADO_HASTA).getID());
        // With subtypes enabled the row ID is parsed as an integer; seleccionarDatoResult stores
        // "0" rather than an empty value, which keeps that parse working.
        if (rutinas.getConfig().getSubtiposViajes())viaje.setSubtipo(Integer.valueOf(getDato(ESTADO_SUBTIPO_VIAJE).getID()));
        else viaje.setSubtipo(0);
        viaje.setCerrado(getDato(ESTADO_CERRADO).getID());
        // Travellers are copied as new SendViajero objects from the shared list.
        viaje.getViajeros().clear();
        for (SendViajero viajero: rutinas.getViaje().getViajeros()) {
            viaje.getViajeros().add(new SendViajero(viajero.getDNI(),viajero.getNombre(),viajero.getEsConductor()));
        }
        setService();
    }

    /**
     * Refuses with a message while canSave is false. When the closed row is "1" it asks for
     * confirmation first; answering no leaves everything unchanged.
     */
    private void saveViaje() {
        if (canSave) {
            if (getDato(ESTADO_CERRADO).getID().equals("1"))
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.app_name))
                        .setCancelable(false)
                        .setMessage(getString(R.string.alert_viaje_cerrar))
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, (arg0, arg1) -> save())
                        .create()
                        .show();
            else save();
        } else messageBox(getString(R.string.save), getString(R.string.alert_save_not));
    }

    /**
     * A mandatory row whose ID passes isNumber and fails isZeros counts as filled only when its
     * numeric value is non-zero. Any other mandatory row counts as filled when its ID is
     * non-empty. The first unfilled mandatory row stops the loop with false; with no mandatory
     * rows the result is true.
     */
    private void saveOn() {
        boolean ret = true;
        for (int x=0; x<dataList.size(); x++) {
            if (dataList.get(x).getIsObligatorio()) {
                ret = !(rutinas.isNumber(dataList.get(x).getID()) && !rutinas.isZeros(dataList.get(x).getID()) ? (Double.valueOf(dataList.get(x).getID()) == 0) : dataList.get(x).getID().isEmpty());
                if (!ret) break;
            }
        }
        canSave = ret;
    }

    private void seleccionarDato(int position) {
        boolean show = false;
        Data dato = dataList.get(position);
        // Full editing needs all of these: the user owns the trip, it is open, color is 3, 4 or
        // 10, and the activity is not in approval.
        if (rutinas.getConfig().getUser().getID().equals(viaje.getDNI()) && viaje.getCerrado().equals("0") && (color == 3 || color == 4 || color == 10) && !((ViajeActivity)getActivity()).inAprobacion) {
            switch (dato.getEstado()) {
                case ESTADO_HASTA:
                case ESTADO_DESDE:
                    setDate(dato);
                    break;
                case ESTADO_MOTIVO:
                    // The reason is limited to 150 characters and the description to 500.
                    setNote(dato,150);
                    break;
                case ESTADO_DESCRIPCION:
                    setNote(dato, 500);
                    break;
                case ESTADO_SUBTIPO_VIAJE:
                case ESTADO_MONEDA:
                case ESTADO_PAIS:
                    ((ViajeActivity)getActivity()).seleccionarDato(dato.getEstado(), dato.getID());
                    break;
                case ESTADO_VIAJEROS:
                    ((ViajeActivity)getActivity()).seleccionarDato(dato.getEstado(), dato.getID());
                    break;
                case ESTADO_CERRADO:
                    // Toggles the ID between "0" and "1"; Integer.valueOf requires the ID to be
                    // numeric.
                    dato.setID(Integer.valueOf(dato.getID())==0?"1":"0");
                    dato.setDato(rutinas.siNo(Integer.valueOf(dato.getID()), getContext()));
                    show = true;
                    break;
                default:
                    show = false;
            }
        } else if (viaje.getCerrado().equals("0") && (color == 3 || color == 4)) {
                if (dato.getEstado() == ESTADO_VIAJEROS) {
                    ((ViajeActivity)getActivity()).seleccionarDato(dato.getEstado(), dato.getID());
                } else if (dato.getEstado() == ESTADO_CERRADO && rutinas.getConfig().getUser().getID().equals(viaje.getDNI())) {
                    dato.setID(Integer.valueOf(dato.getID())==0?"1":"0");
                    dato.setDato(rutinas.siNo(Integer.valueOf(dato.getID()), getContext()));
                    show = true;
                }
        } else if (viaje.getCerrado().equals("0")) {
            if (rutinas.getConfig().getUser().getID().equals(viaje.getDNI()) && !((ViajeActivity)getActivity()).inAprobacion) {
                if (dato.getEstado() == ESTADO_CERRADO) {
                    dato.setID(Integer.valueOf(dato.getID())==0?"1":"0");
                    dato.setDato(rutinas.siNo(Integer.valueOf(dato.getID()), getContext()));
                    show = true;
                }
            }
        }
        // Only the direct toggles refresh here; dialogs and pickers refresh later through
        // seleccionarDatoResult.
        if (show) {
            ((ViajeActivity) getActivity()).actualizarMod(true);
            refreshList();
        }
    }

    /**
     * Applies a picker or dialog result to the row with code estado: dato is the display text and
     * id the stored value. The row is then marked modified and the list refreshed.
     */
    void seleccionarDatoResult(int estado, String titulo, String dato, String id, String aux) {
        Data data = getDato(estado);
        switch (estado) {
            case ESTADO_DESDE:
                // Dates are 8-digit yyyymmdd strings, so string order matches date order. A
                // from-date later than a set to-date clears the field and does not store it.
                if (!id.isEmpty() && !getDato(ESTADO_HASTA).getID().isEmpty() && id.compareTo(getDato(ESTADO_HASTA).getID()) > 0) {
                    data.setID("");
                    data.setDato("");
                } else {
                    data.setID(id);
                    data.setDato(dato);
                }
                break;
            case ESTADO_HASTA:
                // A to-date earlier than the from-date clears the row. For example, picking the
                // day before the from-date leaves the to-date empty.
                if (!id.isEmpty() && id.compareTo(getDato(ESTADO_DESDE).getID()) < 0) {
                    data.setID("");
                    data.setDato("");
                } else {
                    data.setID(id);
                    data.setDato(dato);
                }
                break;
            case ESTADO_MOTIVO:
            case ESTADO_DESCRIPCION:
                data.setID(id);
                data.setDato(dato);
                break;
            case ESTADO_VIAJEROS:
                data.setID(id);
                data.setDato(dato);
                break;
            case ESTADO_SUBTIPO_VIAJE:
                // An empty or "0" subtype is stored as "0" with plain text; any other value shows
                // as "code · text".
                if (id.equals("0") || id.isEmpty()) {
                    data.setID("0");
                    data.setDato(dato);
                } else {
                    data.setID(id);
                    data.setDato(id + " · " + dato);
                }
                break;
            case ESTADO_PAIS:
                // Choosing a country also switches the currency to that country's currency through
                // the join; if the country has no row, the currency stays as it was.
                pais = id;
                data.setID(id);
                data.setDato(id + " · " + dato);
                String query = "SELECT Paises.Moneda, ifNull(Monedas.Nombre,'(na)'), ifnull(Monedas.Abreviatura,'') "
                        + "FROM Paises "
                        + "     LEFT JOIN Monedas ON Paises.Moneda=Monedas.Moneda "
                        + "WHERE Paises.Pais=?";
                Cursor cursor = rutinas.db.rawQuery(query, new String[]{String.valueOf(pais)});
                if (cursor.moveToFirst()) {
                    moneda = cursor.getString(0);
                    getDato(ESTADO_MONEDA).setID(moneda);
                    getDato(ESTADO_MONEDA).setDato(moneda + " · " + cursor.getString(1));
                }
                cursor.close();
                break;
            case ESTADO_MONEDA:
                // Only the currency changes; the country is not updated to match.
                moneda = id;
                data.setID(id);
                data.setDato(id + " · " + dato);
                break;
        }

        ((ViajeActivity) getActivity()).actualizarMod(true);
        refreshList();
    }

    /**
     * Wraps viaje with the token, server and database in a single-element trip list; Clone is
     * given the shared traveller list.
     */
    private SendViajes send() {
        SendViajes data = new SendViajes();
        data.setToken(rutinas.getConfig().getUser().getToken());
        data.setServer(rutinas.getConfig().getServer());
        data.setBDD(rutinas.getConfig().getBDD());
        data.setViajes(new ArrayList<>());
        data.getViajes().add(viaje.Clone(rutinas.getViaje().getViajeros()));
        return data;
    }

    private void setDate(Data data) {
        int year, month, day;
        // An empty date opens the picker on today; otherwise the yyyymmdd ID is split, and the
        // month is reduced by one because the picker's months start at zero.
        if (data.getID().isEmpty()) {
            Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        } else {
            year = Integer.valueOf(data.getID().substring(0, 4));
            month = Integer.valueOf(data.getID().substring(4, 6)) - 1;
            day = Integer.valueOf(data.getID().substring(6, 8));
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), (datePicker, anio, mes, dia) -> {
            // Converts back with the month plus one. The stored ID is the key, and the display
            // text comes from rutinas.hoy.
            String key = rutinas.dataToString(anio, mes + 1, dia);
            seleccionarDatoResult(data.getEstado(), data.getTitulo(), rutinas.hoy(key), key, "");
        }, year, month, day);
        // Cancelling passes empty strings, which clear the date row in seleccionarDatoResult.
        datePickerDialog.setOnCancelListener(dialogInterface -> seleccionarDatoResult(data.getEstado(), data.getTitulo(), "", "", ""));
        datePickerDialog.show();
    }

    private void setNote(Data data, int limit) {
        View vNote = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_note, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(vNote);
        TextView lbl = vNote.findViewById(R.id.textView);
        final EditText etNote = vNote.findViewById(R.id.editText);
        lbl.setText(data.getTitulo());
        // The dialog opens with the current value, capped at limit characters and fully selected
        // so typing replaces it.
        etNote.setText(data.getID());
        InputFilter[] filters = { new InputFilter.LengthFilter(limit) };
        etNote.setFilters(filters);
        etNote.selectAll();
        alertDialogBuilder.setCancelable(true)
                .setPositiveButton(getString(R.string.ok),
                        (dialog, id) -> seleccionarDatoResult(data.getEstado(),
                                data.getTitulo(), etNote.getText().toString(), etNote.getText().toString(), ""))
                .setNegativeButton(getString(R.string.cancel),
                        (dialog, id) -> dialog.cancel());

        AlertDialog alertDialog = alertDialogBuilder.create();
        // Asks for the soft keyboard to show as soon as the dialog opens.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    private void setService() {
        if (!inProcess) {
            inProcess = true;

            RequestQueue rq = Volley.newRequestQueue(getContext());
            rq.addRequestFinishedListener(r -> rq.stop());

            String url = rutinas.getHttps() + rutinas.getConfig().getIP() + "/" + "Tickelia18" + "/" + "Gestion_Viajes_WCF" + "/" + "wcfJsonGV.svc" + "/" + "SetViajes";
            // Only fields marked with @Expose are serialized, and null values are kept in the
            // JSON.
            final Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
            SendViajes obj = send();

            try {
                // If the Gson output cannot be turned into a JSONObject, the catch below resets
                // inProcess so a later save can still run.
                JSONObject postparams = new JSONObject(gson.toJson(obj));

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, postparams, response -> {
                    if (getActivity() == null) return;
                    // Cleared before any other check, so a rejected token or a failed save still
                    // allows another attempt.
                    inProcess = false;
                    try {
                        if (response.has("TokenResult")) {
                            int token = response.getInt("TokenResult");
                            if (!comprovarToken(token)) {
                                fin(false);
                                return;
                            }
                        }

                        // A non-negative Ret means success; for a new trip it also carries the new
                        // trip's counter.
                        if (response.getInt("Ret") >= 0) {

                            switch (estado) {
                                case ESTADO_DATOS_VIAJE:
                                    // Existing trip: close the activity with a reload.
                                    fin(true);
                                    break;

                                case ESTADO_VIAJE_NEW:
                                    // New trip: becomes an existing trip with the current user as
                                    // owner, the returned counter, origin "M" and color 4. leer
                                    // then reloads it, and because saved is set, llenarList either
                                    // stays through medios or closes through fin(true).
                                    rutinas.saved = true;
                                    estado = ESTADO_DATOS_VIAJE;
                                    rutinas.estado = estado;
                                    rutinas.getViaje().setDNI(rutinas.getConfig().getUser().getID());
                                    rutinas.getViaje().setContador(response.getInt("Ret"));
                                    rutinas.getViaje().setOrigen("M");
                                    rutinas.getViaje().setColor(4);
                                    leer();
                                    break;
                            }
                        } else {
                            // A negative Ret keeps the screen open and shows the not-saved
                            // message.
                            wait.setVisibility(View.GONE);
                            messageBox(getString(R.string.save), getString(R.string.alert_no_save));
                        }
                    } catch (JSONException e) {
                        wait.setVisibility(View.GONE);
                        messageBox();
                    }
                }, error -> {
                    if (getActivity() == null) return;
                    inProcess = false;
                    wait.setVisibility(View.GONE);
                    messageBox();
                });
                // Same ten-second timeout with no retries as the read request.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                rq.add(jsonObjectRequest);

            } catch (JSONException e) {
                inProcess = false;
                wait.setVisibility(View.GONE);
                messageBox();
            }
        }
    }
}
