/*
 * Lists the user's trips from a web service and lets the user open, create or delete them.
 * onCreateView builds the list and calls leer, which disables the drawer, shows the progress bar
 * and sends a GET to GetViajes; llenarList then rebuilds dataList from "Datos" and restores the
 * UI. A tap on a row with an empty fecha copies that trip into the Rutinas singleton and starts
 * ViajeActivity. Long presses and taps made while a selection exists toggle the selection, and a
 * left swipe asks to delete the row. borrar posts the selected trips to SetViajes and then reads
 * the list again. A TokenResult other than 0 ends the activity through fin.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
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

public class ViajesTabMisViajes extends Fragment implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {

    /**
     * Singleton that gives the configuration, URLs and encoding, and holds the estado, data and
     * viaje written before ViajeActivity starts.
     */
    private final Rutinas rutinas;
    /**
     * Written to rutinas.estado when an existing trip is opened; ESTADO_VIAJE_NEW is written
     * instead when a trip is created.
     */
    private static final int ESTADO_DATOS_VIAJE				= 6;
    private static final int ESTADO_VIAJE_NEW               = 600;
    /**
     * The same instance is handed to the adapter and is cleared and refilled in place on every
     * read, so both always see the same rows.
     */
    private final List<Data> dataList;
    /**
     * Row to scroll to after the next reload. A tap that opens a trip sets it to that row;
     * onCreateView, addViaje and borrar reset it to 0.
     */
    private int posList;
    private DataListAdapter mAdapter;
    private RecyclerView recyclerView;
    private ProgressBar wait;
    private ConstraintLayout coordinatorLayout;
    /**
     * Set by a long press on a row with Borrable "N", so that the next plain tap with nothing
     * selected is ignored once instead of opening the trip.
     */
    private boolean invalidaClick;

    public ViajesTabMisViajes() {
        super();
        rutinas = Rutinas.getInstance();
        dataList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.viajes_tab_mis_viajes, container, false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(container.getContext());
        // Only rows with an empty fecha and Borrable "S" can be selected. Rows with Borrable "N"
        // show a snackbar, and any other row is ignored.
        RecyclerItemLongClickListener longListener = (view, position) -> {
            Data data = dataList.get(position);
            invalidaClick = false;
            if (data.getFecha().isEmpty() && data.getBorrable().equals("S")) {
                mAdapter.seleccionarItem(position);
                // Rebuilds the options menu so that it matches the new selection state.
                getActivity().invalidateOptionsMenu();
            } else if (data.getBorrable().equals("N")) {
                invalidaClick = true;
                Snackbar.make(coordinatorLayout, getString(R.string.viajenot), Snackbar.LENGTH_LONG)
                        .setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent)).show();
            }
        };
        RecyclerItemClickListener itemListener = (view, position) -> {
            Data data = dataList.get(position);
            // While anything is selected, a tap follows the long-press rules instead of opening
            // the trip.
            if (hasSelectItem()) {
                if (data.getFecha().isEmpty() && data.getBorrable().equals("S")) {
                    mAdapter.seleccionarItem(position);
                    getActivity().invalidateOptionsMenu();
                } else if (data.getBorrable().equals("N")) {
                    Snackbar.make(coordinatorLayout, getString(R.string.viajenot), Snackbar.LENGTH_LONG)
                            .setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent)).show();
                }
            } else {
                if (invalidaClick) {
                    invalidaClick = false;
                } else {
                    if (data.getFecha().isEmpty()) {
                        posList = position;
                        rutinas.estado = ESTADO_DATOS_VIAJE;
                        rutinas.setData(data);
                        rutinas.getViaje().setDNI(data.getDNI());
                        // The ID must be numeric; Integer.valueOf throws NumberFormatException
                        // otherwise.
                        rutinas.getViaje().setContador(Integer.valueOf(data.getID()));
                        rutinas.getViaje().setOrigen(data.getOrigen());
                        rutinas.getViaje().setColor(data.getColor());
                        // The viaje is marked closed (1) only when SN is exactly "S".
                        if (data.getSN().equals("S")) rutinas.getViaje().setCerrado(1);
                        else rutinas.getViaje().setCerrado(0);
                        Intent viajes = new Intent(getContext(), ViajeActivity.class);
                        viajes.putExtra("inAprobacion", false);
                        startActivity(viajes);
                    }
                }
            }
        };
        mAdapter = new DataListAdapter(dataList, longListener, itemListener, 1);
        recyclerView = rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        // The first argument is 0, so rows cannot be dragged, and only a left swipe is handled.
        RecyclerItemTouchHelper itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);
        coordinatorLayout = rootView.findViewById(R.id.coordinator_layout);
        wait = rootView.findViewById(R.id.progressBar);
        // Scrolls the first load to the top.
        posList = 0;
        leer();
        return rootView;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        Data data = dataList.get(position);
        if (viewHolder instanceof DataListAdapter.MyViewHolder) {
            // The row is removed from the adapter before the dialog. Undo puts it back at the same
            // position. Delete marks only the swiped trip as selected in dataList and calls
            // borrar, which sends the selected trips.
            if (data.getBorrable().equals("S") && (!data.getID().isEmpty())) {
                mAdapter.removeItem(position);
                new AlertDialog.Builder(getContext()).setTitle(getString(R.string.app_name)).setCancelable(false)
                        .setMessage(getString(R.string.viajedel))
                        .setNegativeButton(getString(R.string.action_undo), (dialog, which) -> mAdapter.restoreItem(position))
                        .setPositiveButton(getString(R.string.action_delete), (dialog, which) -> {
                            for (Data d : dataList) d.setIsSeleccionado(d == data);
                            borrar();
                        }).create().show();
            } else {
                // Rows that are not deletable, or that have an empty ID, stay in the list; only
                // Borrable "N" explains why with a snackbar.
                if (data.getBorrable().equals("N"))
                    Snackbar.make(coordinatorLayout, getString(R.string.viajenot), Snackbar.LENGTH_LONG)
                            .setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent)).show();
                // Redraws the swiped row so that it slides back into place.
                mAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Starts ViajeActivity on a new trip: a fresh Data(4) and ESTADO_VIAJE_NEW replace whatever
     * trip was stored before.
     */
    void addViaje() {
        posList = 0;
        rutinas.estado = ESTADO_VIAJE_NEW;
        rutinas.setData(new Data(4));
        rutinas.getViaje().net();
        Intent viajes = new Intent(getContext(), ViajeActivity.class);
        viajes.putExtra("inAprobacion", "false");
        startActivity(viajes);
    }

    /**
     * Locks the drawer and shows progress until setService ends. Each path ends in leer and
     * llenarList, fin or messageBox, and each of these unlocks the drawer again.
     */
    void borrar() {
        posList = 0;
        ((ViajesActivity) getActivity()).setDrawnerEnabled(false);
        wait.setVisibility(View.VISIBLE);
        setService();
    }

    /**
     * Stores the server's token result on rutinas. Only 0 counts as valid: for example, a
     * TokenResult of 3 returns false, and the callers then call fin.
     */
    private boolean comprovarToken(int value) {
        rutinas.tokenResult = value;
        return (rutinas.tokenResult == 0);
    }

    /**
     * Ends the screen: unlocks the drawer, resets rutinas.menuId to -1 and finishes the host
     * activity.
     */
    private void fin() {
        ((ViajesActivity) getActivity()).setDrawnerEnabled(true);
        wait.setVisibility(View.GONE);
        rutinas.menuId = -1;
        getActivity().finish();
    }

    private void getService() {
        // A new queue is made for each call and stopped once its request finishes.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(r -> queue.stop());
        // The token, user ID and company NIF are passed through rutinas.encode; server and bdd are
        // sent as they are.
        String url = rutinas.getHttps() + rutinas.getConfig().getIP()
                + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetViajes?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken())
                + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD()
                + "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID())
                + "&empresa=" + rutinas.encode(rutinas.getConfig().getEmpresa().getNIF());
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    // Leaves early if the fragment is no longer attached, since the steps below
                    // need the activity and its views.
                    if (getActivity() == null) return;
                    try {
                        JSONObject json = new JSONObject(response);
                        json = json.getJSONObject("GetViajesResult");
                        boolean tokenOk = true;
                        // A response without TokenResult is treated as a valid token.
                        if (json.has("TokenResult")) tokenOk = comprovarToken(json.getInt("TokenResult"));
                        if (tokenOk) {
                            llenarList(json);
                        } else {
                            fin();
                        }
                    } catch (JSONException e) {
                        ((ViajesActivity) getActivity()).setDrawnerEnabled(true);
                        wait.setVisibility(View.GONE);
                        messageBox();
                    }
                },
                error -> {
                    if (getActivity() == null) return;
                    ((ViajesActivity) getActivity()).setDrawnerEnabled(true);
                    wait.setVisibility(View.GONE);
                    messageBox(); });
        // 10-second timeout with zero retries, so one slow or failed call goes straight to the
        // error message.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Stops at the first selected row. It returns false for an empty list.
     */
    public boolean hasSelectItem() {
        int i = 0;
        boolean result = false;
        while ((i < dataList.size()) && !result) {
            if (dataList.get(i).getIsSeleccionado()) result = true;
            i++;
        }
        return result;
    }

    /**
     * Locks the drawer and shows progress; llenarList or one of the error paths undoes both.
     */
    void leer() {
        ((ViajesActivity) getActivity()).setDrawnerEnabled(false);
        wait.setVisibility(View.VISIBLE);
        getService();
    }

    private void llenarList(JSONObject json) throws JSONException {
        // The old rows are dropped first, so a null "Datos" leaves an empty list.
        dataList.clear();
        Data data;
        if (!json.isNull("Datos")) {
            JSONArray jsonArray = json.getJSONArray("Datos");
            for(int i=0;i<jsonArray.length();i++){
                json = jsonArray.getJSONObject(i);
                // Only "0" counts as open and gets a date range built with rutinas.hoy from
                // DesdeFecha and HastaFecha. Any other Cerrado value shows the closed label
                // instead.
                if (json.getString("Cerrado").equals("0")) {
                    // A missing key, or a ContadorA that is not an integer, throws. A
                    // JSONException goes to getService's handler, which shows the data error.
                    data = new Data(3, getString(R.string.del) + " " + rutinas.hoy(json.getString("DesdeFecha"))
                            + " "  + getString(R.string.al) + " " + rutinas.hoy(json.getString("HastaFecha")),
                            json.getString("ContadorA") + " \u00B7 " + json.getString("Motivo"), "",
                            json.getString("Contador"), json.getString("Origen"), json.getString("DNI"),
                            "N", json.getString("Borrable"), json.getInt("Color"),
                            json.getString("Empresa") + " \u00B7 " + json.getString("EmpresaNombre"),
                            Integer.valueOf(json.getString("ContadorA")));
                } else {
                    data = new Data(3, getString(R.string.closed),
                            json.getString("ContadorA") + " \u00B7 " + json.getString("Motivo"), "",
                            json.getString("Contador"), json.getString("Origen"), json.getString("DNI"),
                            "S", json.getString("Borrable"), json.getInt("Color"),
                            json.getString("Empresa") + " \u00B7 " + json.getString("EmpresaNombre"),
                            Integer.valueOf(json.getString("ContadorA")));
                }
                // Without access to requests, every row gets color 10 in place of the server's
                // Color.
                if (!rutinas.getConfig().getAccesoSolicitudes()) data.setColor(10);
                data.setVTransporte(json.getBoolean("HasTransporte"));
                data.setVAlojamiento(json.getBoolean("HasAlojamiento"));
                data.setVAlquiler(json.getBoolean("HasAlquiler"));
                data.setVAparcamiento(json.getBoolean("HasAparcamiento"));
                // Marks rows whose DNI differs from the logged-in user's ID.
                data.setTraveller(!rutinas.getConfig().getUser().getID().equals(json.getString("DNI")));
                data.setA(json.getBoolean("Incidencias"));
                data.setVs(json.getBoolean("Viajeros"));
                dataList.add(data);
            }
        }
        mAdapter.assignList(dataList);
        recyclerView.setAdapter(mAdapter);
        // Restores the scroll position to the row last opened, or to the top after a load, add or
        // delete.
        try {
            recyclerView.scrollToPosition(posList);
        } catch (Exception e) {
        }
        // Rebuilds the menu, since the fresh rows are built with no selection.
        getActivity().invalidateOptionsMenu();
        // An empty list shows the vviajes drawable in place of the white background.
        if (dataList.size() > 0) recyclerView.setBackgroundColor(Color.WHITE);
        else recyclerView.setBackground(getResources().getDrawable(R.drawable.vviajes, null));
        ((ViajesActivity) getActivity()).setDrawnerEnabled(true);
        wait.setVisibility(View.GONE);
    }

    /**
     * Network availability is checked at the moment of failure, to choose between the
     * no-connection message and the data-error message.
     */
    private void messageBox() {
        ((ViajesActivity) getActivity()).setDrawnerEnabled(true);
        wait.setVisibility(View.GONE);
        if (rutinas.isNetworkAvailable(getContext().getApplicationContext()))
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        else messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
    }

    private void messageBox(String title, String msg) {
        new AlertDialog.Builder(getContext())
                .setTitle(title).setCancelable(false).setMessage(msg)
                .setNeutralButton(getString(R.string.close), null).create().show();
    }

    /**
     * Builds the request envelope with the token, server and database, and an empty trip list that
     * setService fills.
     */
    private SendViajes send() {
        SendViajes send = new SendViajes();
        send.setToken(rutinas.getConfig().getUser().getToken());
        send.setServer(rutinas.getConfig().getServer());
        send.setBDD(rutinas.getConfig().getBDD());
        send.setViajes(new ArrayList<>());
        return send;
    }

    private void setService() {
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(r -> queue.stop());
        String url = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/SetViajes";
        // Only fields annotated with Expose are serialized, and nulls are written out, not
        // skipped.
        Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
        SendViajes send = send();
        // One entry per selected row, carrying the logged-in user's ID, the numeric trip ID and
        // the origin. A non-numeric ID throws NumberFormatException here.
        for (Data data : dataList)
            if (data.getIsSeleccionado())
                send.getViajes().add(new SendViaje(rutinas.getConfig().getUser().getID(),
                        Integer.valueOf(data.getID()), data.getOrigen()));
        // When nothing is selected, no POST is sent and the list is simply read again.
        if (send.getViajes().size() > 0) {
            try {
                JSONObject jsonBody = new JSONObject(gson.toJson(send));
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                        response -> {
                            if (getActivity() == null) return;
                            try {
                                boolean tokenOk = true;
                                if (response.has("TokenResult"))
                                    tokenOk = comprovarToken(response.getInt("TokenResult"));
                                if (tokenOk) {
                                    // Reads the list again so that the deleted trips disappear and
                                    // the progress UI is cleared.
                                    leer();
                                } else {
                                    fin();
                                }
                            } catch (JSONException e) {
                                ((ViajesActivity) getActivity()).setDrawnerEnabled(true);
                                wait.setVisibility(View.GONE);
                                messageBox();
                            }
                        },
                        error -> {
                            if (getActivity() == null) return;
                            ((ViajesActivity) getActivity()).setDrawnerEnabled(true);
                            wait.setVisibility(View.GONE);
                            messageBox(); });
                request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                queue.add(request);
            } catch (JSONException ignored) {
                ((ViajesActivity) getActivity()).setDrawnerEnabled(true);
                wait.setVisibility(View.GONE);
                messageBox();
            }
        }
        else leer();
    }

}

// Fin de la clase ViajesTabMisViajes
