/*
 * Shows a trip's requests (transport, hotel, rental and parking) in a list grouped under date
 * headers, loaded from a web service with Volley, and lets the owner of an open trip add, select
 * and delete them. A load goes leer → getService → llenarList, which rebuilds dataList and the add
 * button. A swipe-confirmed delete goes borrar → setService, which posts the selected rows and
 * then calls leer again. sendClose → getServiceSend marks the trip saved and closes the host
 * activity. State is shared with other screens through the Rutinas singleton: the fragment reads
 * the trip and config and writes estado, saved, tokenResult and menuId.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViajeTabMedios extends Fragment implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {

    /**
     * Shared singleton; the permission checks, every request URL and the state handed to
     * SolicitudActivity all go through it.
     */
    private final Rutinas rutinas = Rutinas.getInstance();
    private RecyclerView recyclerView;
    private DataListAdapter mAdapter;
    private ConstraintLayout coordinatorLayout;
    private ProgressBar wait;

    /**
     * Row index of the last opened request; llenarList scrolls back to it after a reload so the
     * list keeps its place when the user returns.
     */
    private int posList;
    private FloatingActionButton fab;
    /**
     * Cached from the trip and refreshed at each load; editing is allowed only while it is 3 or 4,
     * together with the ownership and open-trip checks.
     */
    private int color;
    /**
     * Set when a long press lands on a request that cannot be selected, so that the next plain tap
     * is swallowed instead of opening the request.
     */
    private boolean invalidaClick;

    /**
     * Value written to rutinas.estado so that SolicitudActivity starts an empty request rather
     * than an existing one.
     */
    private static final int ESTADO_SOLICITUD_NEW = 900;

    /**
     * Holds both date header rows and request rows in display order; the adapter is built on and
     * reassigned this same list.
     */
    private final List<Data> dataList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.viaje_tab_medios, container, false);

        // Takes its context from container, so the fragment must be inflated into a parent view.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(container.getContext());

        color = rutinas.getViaje().getColor();

        // Long press starts or changes the multi-selection. Only request rows, recognised by an
        // empty date text, can be selected, and only when the current user owns the trip, the trip
        // is not closed (getCerrado() == 0) and color is 3 or 4.
        RecyclerItemLongClickListener onItemLongClickListener = (view, position) -> {
            Data data = dataList.get(position);
            invalidaClick = false;
            if (data.getFecha().isEmpty() &&
                    (rutinas.getViaje().getDNI().equals(rutinas.getConfig().getUser().getID())) &&
                            (rutinas.getViaje().getCerrado() == 0) &&
                            (color == 3 || color == 4)) {
                mAdapter.seleccionarItem(position);
                // Selection changed, so the host activity rebuilds its options menu.
                getActivity().invalidateOptionsMenu();
            } else {
                // A request that cannot be selected gets a refusal message and arms invalidaClick;
                // header rows are ignored silently.
                if (data.getFecha().isEmpty()) {
                    invalidaClick = true;
                    Snackbar
                            .make(coordinatorLayout, this.getString(R.string.medionot), Snackbar.LENGTH_LONG)
                            .setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent))
                            .show();
                }
            }
        };

        // A plain tap behaves in one of two ways. While any row is selected, it extends the
        // selection under the same rules as a long press. With no selection, it opens the tapped
        // request.
        RecyclerItemClickListener onItemClickListener = (view, position) -> {
            Data data = dataList.get(position);

            if (hasSelectItem()) {
                if (data.getFecha().isEmpty() &&
                        (rutinas.getViaje().getDNI().equals(rutinas.getConfig().getUser().getID())) &&
                        (rutinas.getViaje().getCerrado() == 0) &&
                        (color == 3 || color == 4)) {
                    mAdapter.seleccionarItem(position);
                    getActivity().invalidateOptionsMenu();
                } else {
                    if (data.getFecha().isEmpty()) {
                        Snackbar
                                .make(coordinatorLayout, this.getString(R.string.medionot), Snackbar.LENGTH_LONG)
                                .setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent))
                                .show();
                    }
                }
            } else {
                // Consumes the tap that follows a refused long press, so that press does not also
                // open the request.
                if (invalidaClick) {
                    invalidaClick = false;
                } else {
                    if (data.getFecha().isEmpty()) {
                        // Records the row for the scroll-back, then passes the row's image value
                        // as estado and the row itself through Rutinas before starting
                        // SolicitudActivity.
                        posList = position;
                        rutinas.estado = data.getImagen();
                        rutinas.setData(data);
                        Intent intent = new Intent(getContext(), SolicitudActivity.class);
                        intent.putExtra("inAprobacion", ((ViajeActivity) getActivity()).inAprobacion);
                        intent.putExtra("empresa", ((ViajeActivity) getActivity()).empresa);
                        startActivity(intent);
                    }
                }
            }
        };

        // The final argument 1 is passed as given to DataListAdapter.
        mAdapter = new DataListAdapter(dataList, onItemLongClickListener, onItemClickListener, 1);

        recyclerView = rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // No drag directions, and only left swipes, which are handled in onSwiped.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this);

        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);

        coordinatorLayout = rootView.findViewById(R.id.coordinator_layout);

        wait = rootView.findViewById(R.id.progressBar);

        posList = 0;

        // Cleared on each view creation; only a successful getServiceSend sets it back to true.
        rutinas.saved = false;

        fab = rootView.findViewById(R.id.fab);

        fab.setOnClickListener(view -> addSolicitud());

        fab.setBackgroundTintList(ColorStateList.valueOf(((ViajeActivity) getActivity()).colorFab));

        // The add button follows the same permission rule as selection: it shows only for the trip
        // owner while the trip is open and color is 3 or 4.
        if (rutinas.getViaje().getDNI().equals(rutinas.getConfig().getUser().getID()) &&
                    (rutinas.getViaje().getCerrado() == 0) && (color == 3 || color == 4)) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }

        // A trip whose identifier in the host activity is empty has nothing to load, so the list
        // starts empty.
        if (!((ViajeActivity) getActivity()).viaje.isEmpty()) {
            leer();
        }

        return rootView;
    }

    /**
     * A left swipe on a request row that has an ID asks for deletion when the user may edit. In
     * every other case the row is redrawn in place.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, final int position) {
        Data data = dataList.get(position);

        if (viewHolder instanceof DataListAdapter.MyViewHolder) {
            if (rutinas.getViaje().getDNI().equals(rutinas.getConfig().getUser().getID()) &&
                        (rutinas.getViaje().getCerrado() == 0) && (color == 3 || color == 4)) {
                if (!data.getID().isEmpty()) {
                    // The row is taken out of the view at once. Undo puts it back at the same
                    // position, while Delete runs borrar, which sends the rows marked selected in
                    // dataList. The dialog cannot be dismissed without choosing one of the two.
                    mAdapter.removeItem(position);

                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setTitle(getString(R.string.app_name));
                    dialog.setCancelable(false);
                    dialog.setMessage(getString(R.string.mediodel))
                        .setNegativeButton(getString(R.string.action_undo), (dialog1, which) -> {
                            mAdapter.restoreItem(position);
                        })
                        .setPositiveButton(getString(R.string.action_delete), (dialog1, which) -> {
                            borrar();
                        })
                            .create()
                            .show();
                    return;
                }
            }

            // The swipe was refused: request rows explain why, and notifyItemChanged makes the
            // swiped view slide back into its slot.
            if (!data.getID().isEmpty()) {
                Snackbar
                        .make(coordinatorLayout, this.getString(R.string.medionot), Snackbar.LENGTH_LONG)
                        .setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent))
                        .show();
            }
            mAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Starts SolicitudActivity for a new request: estado becomes ESTADO_SOLICITUD_NEW, and the
     * trip's traveller list for the request is emptied first.
     */
    private void addSolicitud() {
        rutinas.estado = ESTADO_SOLICITUD_NEW;
        rutinas.getViaje().getViajerosSolicitud().clear();
        Intent intent = new Intent(getContext(), SolicitudActivity.class);
        intent.putExtra("inAprobacion", ((ViajeActivity) getActivity()).inAprobacion);
        intent.putExtra("empresa", ((ViajeActivity) getActivity()).empresa);
        startActivity(intent);
    }

    /**
     * Shows the progress bar and starts the delete call; setService hides it again on error, or
     * reloads the list through leer on success.
     */
    void borrar() {
        wait.setVisibility(View.VISIBLE);
        setService();
    }

    /**
     * Stores the server's token code in Rutinas and reports success only for 0; for example, 0
     * gives true and any other code gives false.
     */
    private boolean comprovarToken(int tokenResult) {
        rutinas.tokenResult = tokenResult;

        return (tokenResult == 0);
    }

    /**
     * Token-failure exit: hides progress, resets rutinas.menuId to -1 and closes the host
     * activity.
     */
    private void fin() {
        wait.setVisibility(View.GONE);

        rutinas.menuId = -1;

        getActivity().finish();
    }

    /**
     * Fetches the trip's requests with a GET. Each call builds its own RequestQueue, which the
     * finished listener stops after the single request completes, success or error.
     */
    private void getService() {
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());

        // The token and DNI are encoded through rutinas.encode; server, bdd, contador and origen
        // are appended as they are.
        final String url = rutinas.getHttps() + rutinas.getConfig().getIP() + rutinas.URI +
                "GetSolicitudes?" +
                "token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) +
                "&server=" + rutinas.getConfig().getServer() +
                "&bdd=" + rutinas.getConfig().getBDD() +
                "&dni=" + rutinas.encode(rutinas.getViaje().getDNI()) +
                "&contador=" + rutinas.getViaje().getContador() +
                "&origen=" + rutinas.getViaje().getOrigen();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            // The response may arrive after the fragment has been detached; it is then dropped,
            // because the UI calls need the activity.
            if (getActivity() == null) return;
            try {
                JSONObject responseJSON = new JSONObject(response).getJSONObject("GetSolicitudesResult");

                boolean tokenOk = true;
                // A reply without TokenResult counts as valid; with it, only 0 lets the list load,
                // and anything else ends in fin.
                if (responseJSON.has("TokenResult")) {
                    tokenOk = comprovarToken(responseJSON.getInt("TokenResult"));
                }
                if (tokenOk) {
                    llenarList(responseJSON);
                } else {
                    fin();
                }
            } catch (JSONException ex) {
                wait.setVisibility(View.GONE);
                messageBox();
            }
        }, error -> {
            if (getActivity() == null) return;
            wait.setVisibility(View.GONE);
            messageBox();
        });

        // A 10 000 ms timeout with zero retries, so a failed request is reported once, through
        // messageBox.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Same GET pattern as getService, against GetSolicitudesSend. On a valid token it sets
     * rutinas.saved and closes the host activity instead of reloading.
     */
    private void getServiceSend() {
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());

        final String url = rutinas.getHttps() + rutinas.getConfig().getIP() + rutinas.URI +
                "GetSolicitudesSend?" +
                "token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) +
                "&server=" + rutinas.getConfig().getServer() +
                "&bdd=" + rutinas.getConfig().getBDD() +
                "&dni=" + rutinas.encode(rutinas.getViaje().getDNI()) +
                "&contador=" + rutinas.getViaje().getContador() +
                "&origen=" + rutinas.getViaje().getOrigen();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            if (getActivity() == null) return;
            try {
                JSONObject responseJSON = new JSONObject(response).getJSONObject("GetSolicitudesSendResult");

                boolean tokenOk = true;
                if (responseJSON.has("TokenResult")) {
                    tokenOk = comprovarToken(responseJSON.getInt("TokenResult"));
                }
                if (tokenOk) {
                    rutinas.saved = true;
                    getActivity().finish();
                } else {
                    fin();
                }
            } catch (JSONException ex) {
                wait.setVisibility(View.GONE);
                messageBox();
            }
        }, error -> {
            if (getActivity() == null) return;
            wait.setVisibility(View.GONE);
            messageBox();
        });

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * True when dataList holds at least one row, headers included.
     */
    boolean hasItems() {
        return dataList.size() > 0;
    }

    /**
     * Linear scan of the rows; an empty list gives false.
     */
    boolean hasSelectItem() {
        for (Data data : dataList) {
            if (data.getIsSeleccionado()) {
                return true;
            }
        }
        return false;
    }

    void leer() {
        wait.setVisibility(View.VISIBLE);
        getService();
    }

    /**
     * Rebuilds dataList from the reply. Each SolicitudesFecha entry is joined to its detail record
     * in the array for its Tipo by the pair ContadorSolicitud and OrigenSolicitud. A missing
     * SolicitudesFecha leaves the list empty.
     */
    private void llenarList(JSONObject responseJSON) throws JSONException {
        dataList.clear();
        Data data;

        if (!responseJSON.isNull("SolicitudesFecha")) {
            JSONArray jSolicitudes = responseJSON.getJSONArray("SolicitudesFecha");
            String fecha = "";

            // Entries must come sorted by date: for dates A, A, B the list becomes header A,
            // request, request, header B, request. An unsorted date would get a second header.
            for (int i = 0; i < jSolicitudes.length(); i++) {
                JSONObject jSolicitud = jSolicitudes.getJSONObject(i);

                if (!fecha.equals(jSolicitud.getString("Fecha"))) {
                    fecha = jSolicitud.getString("Fecha");
                    data = new Data(rutinas.hoyDOW(fecha));
                    dataList.add(data);
                } else {
                    // A repeated date adds no header, so data stays null unless a detail record
                    // matches.
                    data = null;
                }

                // Tipo 1 to 4 pick the transport, hotel, rental and parking arrays. Any other
                // Tipo, or a missing array, leaves data as the header or null, and nothing more is
                // added.
                switch (jSolicitud.getInt("Tipo")) {
                    case 1:
                        if (!responseJSON.isNull("SolicitudesTransporte")) {
                            JSONArray jRespuesta1 = responseJSON.getJSONArray("SolicitudesTransporte");

                            for (int i1 = 0; i1 < jRespuesta1.length(); i1++) {
                                JSONObject jRecord1 = jRespuesta1.getJSONObject(i1);
                                JSONObject jSolicitudRecord1 = jRecord1.getJSONObject("Solicitud");
                                // This break leaves only the inner search loop, so the first
                                // detail record matching both keys wins.
                                if (jSolicitudRecord1.getString("ContadorSolicitud").equals(jSolicitud.get("ContadorSolicitud")) &&
                                        jSolicitudRecord1.getString("OrigenSolicitud").equals(jSolicitud.get("OrigenSolicitud"))) {
                                    data = new Data(10, tipoTransporte(Integer.valueOf(jRecord1.getString("TipoTransporte"))), jRecord1.getString("Origen") + " - " + jRecord1.getString("Destino"),
                                                         jSolicitudRecord1.getString("ContadorSolicitud"), jSolicitudRecord1.getString("OrigenSolicitud"), jSolicitudRecord1.getString("DNI"), 10);
                                    // Marks the row as having more than one traveller.
                                    data.setVs(jSolicitudRecord1.getJSONArray("Viajeros").length() > 1);
                                    break;
                                }
                            }
                        }
                        break;
                    case 2:
                        if (!responseJSON.isNull("SolicitudesHotel")) {
                            JSONArray jRespuesta2 = responseJSON.getJSONArray("SolicitudesHotel");

                            for (int i2 = 0; i2 < jRespuesta2.length(); i2++) {
                                JSONObject jRecord2 = jRespuesta2.getJSONObject(i2);
                                JSONObject jSolicitudRecord2 = jRecord2.getJSONObject("Solicitud");
                                if (jSolicitudRecord2.getString("ContadorSolicitud").equals(jSolicitud.get("ContadorSolicitud")) &&
                                        jSolicitudRecord2.getString("OrigenSolicitud").equals(jSolicitud.get("OrigenSolicitud"))) {
                                    data = new Data(11, jRecord2.getString("Noches") + " " + getString(R.string.noches),jRecord2.getString("Poblacion"),
                                            jSolicitudRecord2.getString("ContadorSolicitud"), jSolicitudRecord2.getString("OrigenSolicitud"), jSolicitudRecord2.getString("DNI"), 10);
                                    data.setVs(jSolicitudRecord2.getJSONArray("Viajeros").length() > 1);
                                    break;
                                }
                            }
                        }
                        break;
                    case 3:
                        if (!responseJSON.isNull("SolicitudesAlquiler")) {
                            JSONArray jRespuesta3 = responseJSON.getJSONArray("SolicitudesAlquiler");

                            for (int i3 = 0; i3 < jRespuesta3.length(); i3++) {
                                JSONObject jRecord3 = jRespuesta3.getJSONObject(i3);
                                JSONObject jSolicitudRecord3 = jRecord3.getJSONObject("Solicitud");
                                if (jSolicitudRecord3.getString("ContadorSolicitud").equals(jSolicitud.get("ContadorSolicitud")) &&
                                        jSolicitudRecord3.getString("OrigenSolicitud").equals(jSolicitud.get("OrigenSolicitud"))) {
                                    data = new Data(12, rutinas.ahora(jRecord3.getString("HoraRecogida")), jRecord3.getString("LugarRecogida") + " - " + jRecord3.getString("LugarDevolucion"),
                                                         jSolicitudRecord3.getString("ContadorSolicitud"), jSolicitudRecord3.getString("OrigenSolicitud"), jSolicitudRecord3.getString("DNI"), 10);
                                    data.setVs(jSolicitudRecord3.getJSONArray("Viajeros").length() > 1);
                                    break;
                                }
                            }
                        }
                        break;
                    case 4:
                        if (!responseJSON.isNull("SolicitudesParking")) {
                            JSONArray jRespuesta4 = responseJSON.getJSONArray("SolicitudesParking");

                            for (int i4 = 0; i4 < jRespuesta4.length(); i4++) {
                                JSONObject jRecord4 = jRespuesta4.getJSONObject(i4);
                                JSONObject jSolicitudRecord4 = jRecord4.getJSONObject("Solicitud");
                                if (jSolicitudRecord4.getString("ContadorSolicitud").equals(jSolicitud.get("ContadorSolicitud")) &&
                                        jSolicitudRecord4.getString("OrigenSolicitud").equals(jSolicitud.get("OrigenSolicitud"))) {
                                    // Parking rows show "until" plus the departure date, and their
                                    // TipoParking text goes through the same tipoTransporte
                                    // mapping as transport.
                                    data = new Data(8, getString(R.string.hasta) + " " + rutinas.hoy(jRecord4.getString("FechaSalida")), tipoTransporte(Integer.valueOf(jRecord4.getString("TipoParking"))),
                                                         jSolicitudRecord4.getString("ContadorSolicitud"), jSolicitudRecord4.getString("OrigenSolicitud"), jSolicitudRecord4.getString("DNI"), 10);
                                    data.setVs(jSolicitudRecord4.getJSONArray("Viajeros").length() > 1);
                                    break;
                                }
                            }
                        }
                        break;
                }

                // Only a matched request row is added: its header was added above.
                if (data != null && !data.getID().isEmpty()) dataList.add(data);
            }
        }

        // Hands the rebuilt list to the adapter and reattaches it so the RecyclerView redraws from
        // scratch.
        mAdapter.assignList(dataList);
        recyclerView.setAdapter(mAdapter);

        // Any failure to scroll to the remembered position is ignored.
        try {
            recyclerView.scrollToPosition(posList);
        } catch (Exception ex) {
        }

        getActivity().invalidateOptionsMenu();

        // An empty result shows the vmedios drawable as the list background in place of plain
        // white.
        if (dataList.size() > 0) {
            recyclerView.setBackgroundColor(Color.WHITE);
        } else {
            recyclerView.setBackground(getResources().getDrawable(R.drawable.vmedios, null));
        }

        // Permission is checked again with the trip values in Rutinas, since they may have changed
        // since the view was created.
        color = rutinas.getViaje().getColor();

        if (rutinas.getViaje().getDNI().equals(rutinas.getConfig().getUser().getID()) &&
                (rutinas.getViaje().getCerrado() == 0) && (color == 3 || color == 4)) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }

        wait.setVisibility(View.GONE);
    }

    /**
     * Picks the message by connectivity: a data error when the network is up, a no-connection
     * alert otherwise.
     */
    private void messageBox() {
        wait.setVisibility(View.GONE);

        if (rutinas.isNetworkAvailable(getContext().getApplicationContext())) {
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        } else {
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
        }
    }

    private void messageBox(String sTitulo, String sMensage) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(sTitulo)
                .setCancelable(false)
                .setMessage(sMensage)
                .setNeutralButton(getString(R.string.close),null)
                .create()
                .show();
    }

    /**
     * Builds the delete payload header from the current user, server, database and trip, with an
     * empty request list that setService fills.
     */
    private SendSolicitudesL send() {
        SendSolicitudesL sendSolicitudes = new SendSolicitudesL();
        sendSolicitudes.setToken(rutinas.getConfig().getUser().getToken());
        sendSolicitudes.setServer(rutinas.getConfig().getServer());
        sendSolicitudes.setBDD(rutinas.getConfig().getBDD());
        sendSolicitudes.setDNI(rutinas.getViaje().getDNI());
        sendSolicitudes.setContadorViaje(String.valueOf(rutinas.getViaje().getContador()));
        sendSolicitudes.setOrigenViaje(rutinas.getViaje().getOrigen());
        sendSolicitudes.setSolicitudes(new ArrayList<>());

        return sendSolicitudes;
    }

    /**
     * Shows progress and sends the trip through getServiceSend; on success the host activity
     * finishes.
     */
    void sendClose() {
        wait.setVisibility(View.VISIBLE);
        getServiceSend();
    }

    /**
     * Posts the selected rows to SetSolicitudesDel as JSON, then reloads the list through leer.
     */
    private void setService() {
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());

        final String url = rutinas.getHttps() + rutinas.getConfig().getIP() + rutinas.URI +
                "SetSolicitudesDel";

        // Only fields marked @Expose are written, and null values are written rather than omitted.
        Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();

        SendSolicitudesL sendSolicitudes = send();

        for (Data data : dataList) {
            if (data.getIsSeleccionado()) {
                // Each selected row contributes its ID, parsed with Integer.valueOf, and its
                // origen; a non-numeric ID throws NumberFormatException here.
                sendSolicitudes.getSolicitudes().add(new SendSolicitudL(Integer.valueOf(data.getID()), data.getOrigen()));
            }
        }

        // When nothing is selected no POST is sent, and the list is simply reloaded from the
        // server.
        if (sendSolicitudes.getSolicitudes().size() > 0) {
            try {
                JSONObject sendData = new JSONObject(gson.toJson(sendSolicitudes));

                // The POST reply is checked for TokenResult directly on its root object, with no
                // wrapping result key.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, sendData, response -> {
                    if (getActivity() == null) return;
                    try {
                        boolean tokenOk = true;
                        if (response.has("TokenResult")) {
                            tokenOk = comprovarToken(response.getInt("TokenResult"));
                        }
                        if (tokenOk) {
                            leer();
                        } else {
                            fin();
                        }
                    } catch (JSONException ex) {
                        wait.setVisibility(View.GONE);
                        messageBox();
                    }
                }, error -> {
                    if (getActivity() == null) return;
                    wait.setVisibility(View.GONE);
                    messageBox();
                });

                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(jsonObjectRequest);
            } catch (JSONException ex) {
                wait.setVisibility(View.GONE);
                messageBox();
            }
        } else {
            leer();
        }
    }

    /**
     * Maps type codes 1 to 3 to the strings t1 to t3; any other code gives an empty label.
     */
    private String tipoTransporte(int i) {
        switch (i) {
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
