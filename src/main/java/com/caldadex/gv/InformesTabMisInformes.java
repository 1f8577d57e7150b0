/*
 * Shows the user's own reports in a swipeable RecyclerView, loaded from a remote JSON service with
 * Volley and grouped under date header rows. onCreateView wires long-click, click and left-swipe
 * handlers to the shared dataList and then calls leer, which locks the drawer, shows the progress
 * bar and calls getService; llenarList turns the response into dataList. Deleting goes through
 * borrar and setService, which post the IDs of the selected rows and then reload through leer. A
 * TokenResult other than 0 in either response ends the activity through fin. State for other
 * screens travels through the Rutinas singleton (estado, data, tokenResult, menuId).
 */
package com.caldadex.gv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

public class InformesTabMisInformes extends Fragment implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {
    /**
     * Values written to rutinas.estado just before InformeActivity is started:
     * ESTADO_DATOS_INFORME when an existing row is opened, ESTADO_INFORME_NEW from addInforme.
     */
    private static final int ESTADO_DATOS_INFORME = 6;
    private static final int ESTADO_INFORME_NEW = 600;
    private final Rutinas rutinas = Rutinas.getInstance();

    /**
     * Position that llenarList scrolls to after a reload; set to the row being opened, and reset
     * to 0 on view creation, on add and on delete.
     */
    private int posList;
    /**
     * Holds date header rows and report rows together in server order; the adapter shows this same
     * list, and llenarList clears and refills it on every load.
     */
    private final List<Data> dataList = new ArrayList<>();
    private DataListAdapter mAdapter;
    /**
     * Set by the long-click handler so that the next ordinary click is skipped instead of opening
     * the report; the click handler resets it after skipping once.
     */
    private boolean invalidaClick;
    private ConstraintLayout coordinatorLayout;
    private RecyclerView recyclerView;
    private ProgressBar wait;

    public InformesTabMisInformes() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.informes_tab_mis_informes, container, false);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(container.getContext());
        // Rows can only be selected with closing access (getAccesoCierres), an empty getFecha and
        // color 4. With access, a row that has an ID but fails that test shows informenot and
        // suppresses the next click; without access, informesnot is shown and the click is also
        // suppressed. With access and an empty ID, informesnot is shown but the click is not
        // suppressed.
        RecyclerItemLongClickListener listenerlong = (view, position) -> {
            Data data = dataList.get(position);
            invalidaClick = false;
            if (rutinas.getConfig().getAccesoCierres() && data.getFecha().isEmpty() && data.getColor() == 4) {
                mAdapter.seleccionarItem(position);
                // Rebuilds the activity's options menu so that it can react to the new selection
                // state.
                getActivity().invalidateOptionsMenu();
            } else if (rutinas.getConfig().getAccesoCierres() && !data.getID().isEmpty()) {
                invalidaClick = true;
                Snackbar.make(coordinatorLayout, getString(R.string.informenot), Snackbar.LENGTH_LONG)
                        .setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent))
                        .show(); // Don't forget to show!
            } else {
                if (!rutinas.getConfig().getAccesoCierres()){
                    invalidaClick = true;
                }
                Snackbar.make(coordinatorLayout, getString(R.string.informesnot), Snackbar.LENGTH_LONG)
                        .setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent))
                        .show(); // Don't forget to show!
            }
        };
        // While any row is selected, clicks only toggle selection. Rows with a non-empty getFecha
        // are ignored in both modes, so they never open or select.
        RecyclerItemClickListener listener = (view, position) -> {
            Data data = dataList.get(position);
            if (hasSelectItem()) {
                if (data.getFecha().isEmpty() && data.getColor() == 4) {
                    mAdapter.seleccionarItem(position);
                    getActivity().invalidateOptionsMenu();
                } else if (data.getFecha().isEmpty()) {
                    Snackbar.make(coordinatorLayout, getString(R.string.informenot), Snackbar.LENGTH_LONG)
                            .setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent))
                            .show(); // Don't forget to show!
                }
            } else {
                if (invalidaClick) {
                    invalidaClick = false;
                } else {
                    // The report is handed to InformeActivity through rutinas (estado and data),
                    // not through the intent; posList remembers the row so the list scrolls back
                    // to it on the next load.
                    if (data.getFecha().isEmpty()) {
                        posList = position;
                        rutinas.estado = ESTADO_DATOS_INFORME;
                        rutinas.setData(data);
                        Intent intent = new Intent(getContext(), InformeActivity.class);
                        intent.putExtra("inAprobacion", false);
                        startActivity(intent);
                    }
                }
            }
        };
        // specify an adapter
        mAdapter = new DataListAdapter(dataList, listenerlong, listener, 1);
        recyclerView = rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        // Left swipes are reported back to onSwiped in this fragment.
        RecyclerItemTouchHelper itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);
        coordinatorLayout = rootView.findViewById(R.id.coordinator_layout);
        wait = rootView.findViewById(R.id.progressBar);
        // Each new view resets scroll and click state and loads the list again from the server.
        posList=0;
        invalidaClick = false;
        leer();
        return rootView;
    }


    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        // Removing a row needs closing access, color 4 and a non-empty ID. The row is taken out of
        // the adapter at once. The dialog cannot be cancelled, so the user must pick undo, which
        // puts the row back at the same position, or delete, which calls borrar.
        Data data = dataList.get(position);
        if (viewHolder instanceof DataListAdapter.MyViewHolder) {
            if (rutinas.getConfig().getAccesoCierres() && data.getColor() == 4 && !data.getID().isEmpty()) {
                mAdapter.removeItem(position);
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.app_name))
                        .setCancelable(false)
                        .setMessage(getString(R.string.informedel))
                        .setNegativeButton(getString(R.string.action_undo), (dialog, id) -> mAdapter.restoreItem(position))
                        .setPositiveButton(getString(R.string.action_delete), (dialog, id) -> borrar())
                        .create().show();
            } else {
                if (rutinas.getConfig().getAccesoCierres() && !data.getID().isEmpty()) {
                    Snackbar.make(coordinatorLayout, getString(R.string.informenot), Snackbar.LENGTH_LONG)
                            .setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent))
                            .show(); // Don't forget to show!
                } else if (!rutinas.getConfig().getAccesoCierres()){
                    Snackbar.make(coordinatorLayout, getString(R.string.informesnot), Snackbar.LENGTH_LONG)
                            .setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent))
                            .show(); // Don't forget to show!
                }
                // Redraws the swiped row so that its view slides back into place when the swipe is
                // refused.
                mAdapter.notifyItemChanged(position);
            }
        }
    }


    /**
     * Starts InformeActivity for a new report: a fresh Data(4) goes into rutinas, and posList 0
     * makes the reload scroll to the top.
     */
    void addInforme() {
        posList = 0;
        rutinas.estado = ESTADO_INFORME_NEW;
        Data data = new Data(4);
        rutinas.setData(data);
        Intent intent = new Intent(getActivity(), InformeActivity.class);
        intent.putExtra("inAprobacion", "false");
        startActivity(intent);
    }

    /**
     * Locks the drawer and shows the progress bar. They stay that way until the setService chain
     * ends in llenarList, messageBox or fin.
     */
    void borrar() {
        posList = 0;
        ((InformesActivity) getActivity()).setDrawnerEnabled(false);
        wait.setVisibility(View.VISIBLE);
        setService();
    }

    /**
     * Stores every token result in rutinas.tokenResult before testing it; only 0 is accepted.
     */
    private boolean comprovarToken(int Token) {
        rutinas.tokenResult = Token;
        if (Token == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Setting rutinas.menuId to -1 also makes LeyendaActivity.onResume close that screen.
     */
    private void fin() {
        ((InformesActivity) getActivity()).setDrawnerEnabled(true);
        wait.setVisibility(View.GONE);
        rutinas.menuId = -1;
        getActivity().finish();
    }

    private void getService() {
        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        // Each call builds its own queue, and stopping it once its one request finishes ends that
        // queue's dispatcher threads.
        queue.addRequestFinishedListener(r -> queue.stop());
        // The token, user ID and company NIF go through rutinas.encode; the server and BDD values
        // are appended without encoding.
        String url = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetInformes?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() + "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID()) + "&empresa=" + rutinas.encode(rutinas.getConfig().getEmpresa().getNIF());
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    // The response arrives after the fragment has been detached, so it is dropped,
                    // because every step below needs the activity.
                    if (getActivity() == null) return;
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        JSONObject jsonObject = jsonObj.getJSONObject("GetInformesResult");
                        // A response without TokenResult is treated as valid and listed directly.
                        if (jsonObject.has("TokenResult")) {
                            if (comprovarToken(jsonObject.getInt("TokenResult"))) {
                                llenarList(jsonObject);
                            } else {
                                fin();
                            }
                        } else {
                            llenarList(jsonObject);
                        }
                    } catch (JSONException e) {
                        ((InformesActivity) getActivity()).setDrawnerEnabled(true);
                        wait.setVisibility(View.GONE);
                        messageBox();
                    }

                }, error -> {
            if (getActivity() == null) return;
            ((InformesActivity) getActivity()).setDrawnerEnabled(true);
            wait.setVisibility(View.GONE);
            messageBox();
        });
        // Add the request to the RequestQueue.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Stops at the first selected row; an empty list gives false.
     */
    public boolean hasSelectItem() {
        boolean toret = false;
        for (Data data : dataList) {
            if (data.getIsSeleccionado()) {
                toret = true;
                break;
            }
        }
        return toret;
    }

    void leer() {
        ((InformesActivity) getActivity()).setDrawnerEnabled(false);
        wait.setVisibility(View.VISIBLE);
        getService();
    }

    @SuppressLint("DefaultLocale")
    private void llenarList(JSONObject jsonObj) throws JSONException {
        // The list is cleared first, so a response without Datos ends with an empty list and the
        // empty-state background.
        dataList.clear();
        if (!jsonObj.isNull("Datos")) {
            JSONArray datos = jsonObj.getJSONArray("Datos");
            String fecha = "";
            for (int i = 0; i < datos.length(); i++) {
                JSONObject obj = datos.getJSONObject(i);
                // A header row is added each time Fecha differs from the previous row's. For
                // example, Fechas A, A, B give header A, two rows, header B, one row: five
                // entries. Rows must arrive grouped by date, or a date gets repeated headers.
                if (!fecha.equals(obj.getString("Fecha"))) {
                    fecha = obj.getString("Fecha");
                    Data data = new Data(rutinas.hoyDOW(fecha));
                    dataList.add(data);
                }
                Data dat;
                // Color 1 rows show two amounts, Validado and then Total. Other rows show only
                // Total and an empty second amount. Each amount is formatted by rutinas.dec2 and
                // followed by the currency ID.
                if (obj.getInt("Color") == 1) {
                    dat = new Data(2, obj.getString("Descripcion"), obj.getString("ProyectoDescripcion"), rutinas.dec2.format(obj.getDouble("Validado")) + " " + rutinas.getConfig().getMoneda().getID(), rutinas.dec2.format(obj.getDouble("Total")) + " " + rutinas.getConfig().getMoneda().getID(), obj.getString("ID"), obj.getString("Fecha"), "", obj.getInt("Color"), obj.getString("Proyecto"));
                } else {
                    dat = new Data(2, obj.getString("Descripcion"), obj.getString("ProyectoDescripcion"), rutinas.dec2.format(obj.getDouble("Total")) + " " + rutinas.getConfig().getMoneda().getID(), "", obj.getString("ID"), obj.getString("Fecha"), "", obj.getInt("Color"), obj.getString("Proyecto"));
                }
                // The flag is true only when the report has a non-empty Proyecto.
                dat.setP(!obj.getString("Proyecto").isEmpty());
                dataList.add(dat);
            }
        }

        mAdapter.assignList(dataList);
        // Setting the adapter again makes the RecyclerView rebind all rows from the refilled list.
        recyclerView.setAdapter(mAdapter);
        try {
            // Any exception from scrolling to posList is ignored, so a failed scroll still lets
            // the load finish.
            recyclerView.scrollToPosition(posList);
        } catch (Exception ignored) {
        }
        getActivity().invalidateOptionsMenu();
        if (dataList.size() > 0) {
            recyclerView.setBackgroundColor(Color.WHITE);
        } else {
            recyclerView.setBackground(getResources().getDrawable(R.drawable.vinformes, null));
        }
        ((InformesActivity) getActivity()).setDrawnerEnabled(true);
        wait.setVisibility(View.GONE);
    }

    /**
     * Shows a data error when the network is available and a no-connection message when it is not,
     * after releasing the drawer and progress bar.
     */
    private void messageBox() {
        ((InformesActivity) getActivity()).setDrawnerEnabled(true);
        wait.setVisibility(View.GONE);
        if (rutinas.isNetworkAvailable(getContext().getApplicationContext())) {
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        } else {
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
        }
    }

    /**
     * The dialog cannot be cancelled; the close button has no listener and only dismisses it.
     */
    private void messageBox(String titulo, String msg) {
        new AlertDialog.Builder(getContext())
                .setTitle(titulo)
                .setCancelable(false)
                .setMessage(msg)
                .setNeutralButton(getString(R.string.close), null)
                .create().show();
    }

    /**
     * Builds the request body with token, server and BDD and an empty report list, which
     * setService fills.
     */
    private SendInformes send() {
        SendInformes send = new SendInformes();
        send.setToken(rutinas.getConfig().getUser().getToken());
        send.setServer(rutinas.getConfig().getServer());
        send.setBDD(rutinas.getConfig().getBDD());
        send.setInformes(new ArrayList<>());
        return send;
    }

    private void setService() {
        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(r -> queue.stop());
        String url = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/SetInformes";

        // Only fields marked @Expose are written, and null values are kept as explicit nulls.
        Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
        SendInformes send = send();
        // Counts the selected rows; with none, no POST is made and the list is only reloaded.
        int l = 0;
        for (Data data : dataList) {
            if (data.getIsSeleccionado()) {
                ++l;
                send.getInformes().add(new SendInforme(data.getID()));
            }
        }
        if (l > 0) {
            try {
                // The Gson text is parsed back into a JSONObject because JsonObjectRequest takes
                // its body in that form.
                JSONObject jsonobj = new JSONObject(gson.toJson(send));
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                        (Request.Method.POST, url, jsonobj,
                                response -> {
                                    if (getActivity() == null) return;
                                    try {
                                        if (response.has("TokenResult")) {
                                            // After a deletion is accepted, leer fetches the list
                                            // again instead of editing dataList locally.
                                            if (comprovarToken(response.getInt("TokenResult"))) {
                                                leer();
                                            } else {
                                                fin();
                                            }
                                        } else {
                                            leer();
                                        }
                                    } catch (JSONException e) {
                                        ((InformesActivity) getActivity()).setDrawnerEnabled(true);
                                        wait.setVisibility(View.GONE);
                                        messageBox();
                                    }

                                }, error -> {
                    if (getActivity() == null) return;
                    ((InformesActivity) getActivity()).setDrawnerEnabled(true);
                    wait.setVisibility(View.GONE);
                    messageBox();
                });

                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                queue.add(jsonObjectRequest);

            } catch (JSONException e) {
                ((InformesActivity) getActivity()).setDrawnerEnabled(true);
                wait.setVisibility(View.GONE);
                messageBox();
            }
        } else {
            leer();
        }
    }
}
