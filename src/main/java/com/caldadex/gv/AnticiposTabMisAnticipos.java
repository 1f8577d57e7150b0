/*
 * Loads the user's entries from a web service into a list grouped under date header rows, and lets
 * the user open, select or swipe-delete them. onCreateView wires the adapter, the click listeners
 * and the swipe helper, then calls leer, which shows the progress bar and sends a GET; llenarList
 * rebuilds dataList from the reply. Deleting runs borrar, then setService, which POSTs the
 * selected rows and calls leer again on success. Values for the AnticipoActivity screen are set on
 * the shared Rutinas singleton just before that activity starts. A nonzero TokenResult in any
 * reply calls fin, which closes the host activity.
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

public class AnticiposTabMisAnticipos extends Fragment implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {
    // Constantes
    private static final int ESTADO_DATOS_ANTICIPO = 6;
    private static final int ESTADO_ANTICIPO_NEW = 600;
    // Objetos
    private ConstraintLayout coordinatorLayout;
    private DataListAdapter mAdapter;
    private RecyclerView recyclerView;
    /**
     * The same instance is handed to the adapter and is cleared and refilled in place by
     * llenarList. It holds both date header rows and entry rows, so positions from the adapter
     * index straight into it.
     */
    private final List<Data> dataList = new ArrayList<>();
    private final Rutinas rutinas = Rutinas.getInstance();
    private ProgressBar wait;
    /**
     * Set when a long press lands on a color 1 row, so the plain click that follows the same press
     * is swallowed once instead of opening the row.
     */
    private boolean invalidaClick;
    // Variables
    private int posList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.anticipos_tab_mis_anticipos, container, false);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(container.getContext());

        // A long press goes to seleccionarItem only when the row's fecha is empty and its color
        // isn't 1. Color 1 rows show the acuentanot snackbar and arm invalidaClick. Any other row
        // is ignored.
        RecyclerItemLongClickListener longclick = (v, position) -> {
            Data data = dataList.get(position);
            invalidaClick = false;
            if (data.getFecha().isEmpty() && data.getColor() != 1) {
                mAdapter.seleccionarItem(position);
                getActivity().invalidateOptionsMenu();
            }
            else {
                if (data.getColor() == 1) {
                    invalidaClick = true;
                    Snackbar.make(coordinatorLayout, getString(R.string.acuentanot),
                            Snackbar.LENGTH_LONG)
                            .setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent))
                            .show();
                }
            }
        };

        // While any row is selected, a tap goes through the same selection rules as a long press.
        // Otherwise the tap opens the row, unless invalidaClick is set from the long press just
        // before.
        RecyclerItemClickListener click = (v, position) -> {
            Data data = dataList.get(position);
            if (hasSelectItem()) {
                if (data.getFecha().isEmpty() && data.getColor() != 1) {
                    mAdapter.seleccionarItem(position);
                    getActivity().invalidateOptionsMenu();
                }
                else {
                    if (data.getColor() == 1) {
                        Snackbar.make(coordinatorLayout, getString(R.string.acuentanot),
                                Snackbar.LENGTH_LONG)
                                .setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent))
                                .show();
                    }
                }
            }
            else {
                if (invalidaClick) {
                    invalidaClick = false;
                }
                else {
                    if (data.getFecha().isEmpty()) {
                        // Remembered so that the next llenarList scrolls back to this row.
                        posList = position;

                        // The singleton is filled before startActivity, so the state and the row
                        // are in place by the time the new activity starts.
                        rutinas.estado = ESTADO_DATOS_ANTICIPO;
                        rutinas.setData(data);

                        Intent intent = new Intent(getContext(), AnticipoActivity.class);
                        // Existing rows are launched with canUpdate false; addAnticipo passes
                        // true.
                        intent.putExtra("canUpdate", false);
                        intent.putExtra("inAprobacion", false);
                        startActivity(intent);
                    }
                }
            }
        };

        mAdapter = new DataListAdapter(dataList, longclick, click, 1);

        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // Drag directions 0 and swipe LEFT only; swipes come back to onSwiped through this
        // fragment as the listener.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);

        coordinatorLayout = view.findViewById(R.id.coordinator_layout);
        wait = view.findViewById(R.id.progressBar);

        posList = 0;

        // Starts the first load as soon as the view exists; the progress bar stays visible until
        // llenarList or an error path hides it.
        leer();
        return view;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, final int position) {
        Data data = dataList.get(position);

        if (viewHolder instanceof DataListAdapter.MyViewHolder) {
            // Only color 2 rows with a non-empty ID can be deleted. The row is removed from the
            // adapter before the dialog opens so it disappears at once; Undo puts it back at the
            // same position.
            if (data.getColor() == 2 && !data.getID().isEmpty()) {
                mAdapter.removeItem(position);
                new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.app_name))
                    .setCancelable(false)
                    .setMessage(getString(R.string.informedel))
                    .setNegativeButton(getString(R.string.action_undo), (dialogInterface, i) -> {
                        mAdapter.restoreItem(position);
                    })
                    .setPositiveButton(getString(R.string.action_delete), (dialogInterface, i) -> {
                        // borrar sends only the rows whose getIsSeleccionado is true at that
                        // moment, and then reloads the list from the server.
                        borrar();
                    })
                    .create().show();
            }
            else {
                // Rows of any other color get the acuentanot snackbar; a color 2 row with an empty
                // ID is refused without a message.
                if (data.getColor() != 2) {
                    Snackbar.make(coordinatorLayout, getString(R.string.acuentanot),
                            Snackbar.LENGTH_LONG)
                            .setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent))
                            .show();
                }
                // Rebinds the swiped row so its view slides back into place, because the item was
                // not removed.
                mAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Starts AnticipoActivity on a fresh Data built with 2, as an editable new entry; posList goes
     * back to the top of the list.
     */
    void addAnticipo() {
        posList = 0;

        rutinas.estado = ESTADO_ANTICIPO_NEW;
        rutinas.setData(new Data(2));

        Intent intent = new Intent(getActivity(), AnticipoActivity.class);
        intent.putExtra("canUpdate", true);
        intent.putExtra("inAprobacion", false);
        startActivity(intent);
    }

    /**
     * Disables the drawer and shows progress before the POST; each success or error path of
     * setService turns both back.
     */
    void borrar() {
        posList = 0;

        ((AnticiposActivity) getActivity()).setDrawnerEnabled(false);
        wait.setVisibility(View.VISIBLE);
        setService();
    }

    /**
     * Linear scan that stops at the first selected row; an empty list gives false. The click
     * listener uses it to decide whether a tap selects a row or opens it.
     */
    public boolean hasSelectItem() {
        for (Data data : dataList) {
            if (data.getIsSeleccionado()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Locks the drawer and shows the progress bar, then fetches; llenarList, fin, messageBox or
     * the error callback undoes both.
     */
    void leer() {
        ((AnticiposActivity) getActivity()).setDrawnerEnabled(false);
        wait.setVisibility(View.VISIBLE);
        getService();
    }

    /**
     * Request body with the session token, server and database, plus an empty ACuentas list that
     * setService fills.
     */
    private SendAnticipos send() {
        SendAnticipos send = new SendAnticipos();
        send.setToken(rutinas.getConfig().getUser().getToken());
        send.setServer(rutinas.getConfig().getServer());
        send.setBDD(rutinas.getConfig().getBDD());
        send.setACuentas(new ArrayList<>());
        return send;
    }

    /**
     * Runs when the server returns a nonzero TokenResult: it unlocks the UI, resets rutinas.menuId
     * to -1 and finishes the host activity.
     */
    private void fin() {
        ((AnticiposActivity) getActivity()).setDrawnerEnabled(true);
        wait.setVisibility(View.GONE);
        rutinas.menuId = -1;
        getActivity().finish();
    }

    private void messageBox() {
        ((AnticiposActivity) getActivity()).setDrawnerEnabled(true);
        wait.setVisibility(View.GONE);
        // Tells a bad reply (alert_datos) apart from having no network (alert_no_connect) by
        // checking connectivity at the time of the failure.
        if (rutinas.isNetworkAvailable(getContext().getApplicationContext())) {
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        }
        else {
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
        }
    }

    private void messageBox(String title, String message) {
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setNeutralButton(getString(R.string.close), null)
                .create().show();
    }

    /**
     * Stores the code on the singleton for other screens and accepts only 0. For example, 0 lets
     * the list be filled, while 3 sends control to fin.
     */
    private boolean comprovarToken(int tokenResult) {
        rutinas.tokenResult = tokenResult;
        return tokenResult == 0;
    }

    private void llenarList(JSONObject jsonObject) throws JSONException {
        // Cleared first, so a reply with a null or missing Datos leaves an empty list and the
        // placeholder background.
        dataList.clear();
        if (!jsonObject.isNull("Datos")) {
            // Last date seen. A header row is added whenever a record's Fecha differs from the
            // previous one, so dates A, A, B give header A, entry, entry, header B, entry, which
            // is five rows. The same date appearing again after a different one gets a second
            // header.
            String fecha = "";
            JSONArray jsonArray = jsonObject.getJSONArray("Datos");
            for (int n = 0; n < jsonArray.length(); n++) {
                // Reuses the variable for each element; the outer object is not read again after
                // this.
                jsonObject = jsonArray.getJSONObject(n);
                if (!fecha.equals(jsonObject.getString("Fecha"))) {
                    fecha = jsonObject.getString("Fecha");
                    Data data = new Data(rutinas.hoyDOW(fecha));
                    dataList.add(data);
                }
                Data data;
                // Color 1 rows carry two amounts, ImporteEntregado and Importe, each formatted
                // with dec2 and followed by the currency. Other colors carry only Importe and
                // leave the second amount empty.
                if (jsonObject.getInt("Color") == 1) {
                    data = new Data(
                        1,
                        jsonObject.getString("Motivo"),
                        "",
                        rutinas.dec2.format(jsonObject.getDouble("ImporteEntregado")) + " " + jsonObject.getString("Moneda"),
                        rutinas.dec2.format(jsonObject.getDouble("Importe")) + " " + jsonObject.getString("Moneda"),
                        jsonObject.getString("Fecha"),
                        jsonObject.getString("Hora"),
                        jsonObject.getString("DNI"),
                        jsonObject.getInt("Color"),
                        ""
                    );
                }
                else {
                    data = new Data(
                        1,
                        jsonObject.getString("Motivo"),
                        "",
                        rutinas.dec2.format(jsonObject.getDouble("Importe")) + " " + jsonObject.getString("Moneda"),
                        "",
                        jsonObject.getString("Fecha"),
                        jsonObject.getString("Hora"),
                        jsonObject.getString("DNI"),
                        jsonObject.getInt("Color"),
                        ""
                    );
                }
                // Flags copied from IsProyecto and IsViaje onto every entry row; header rows don't
                // get them.
                data.setP(jsonObject.getBoolean("IsProyecto"));
                data.setV(jsonObject.getBoolean("IsViaje"));
                dataList.add(data);
            }
        }
        mAdapter.assignList(dataList);
        // Setting the adapter again makes the RecyclerView rebind all rows from the refilled list.
        recyclerView.setAdapter(mAdapter);

        try {
            // Any exception from the scroll is swallowed so that loading still finishes.
            recyclerView.scrollToPosition(posList);
        } catch (Exception ignored) { }

        // Rebuilds the options menu, since the rebuilt rows replace any earlier selection.
        getActivity().invalidateOptionsMenu();

        if (dataList.size() > 0) {
            recyclerView.setBackgroundColor(Color.WHITE);
        }
        else {
            // An empty list shows the vanticipos drawable in place of the white background.
            recyclerView.setBackground(getResources().getDrawable(R.drawable.vanticipos, null));
        }
        ((AnticiposActivity) getActivity()).setDrawnerEnabled(true);
        wait.setVisibility(View.GONE);
    }

    private void getService() {
        // Each call builds its own queue, and the finished listener stops that queue after its one
        // request.
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        String https = rutinas.getHttps();
        String ip = rutinas.getConfig().getIP();
        String weburl = rutinas.URI;
        String token = rutinas.encode(rutinas.getConfig().getUser().getToken());
        String server = rutinas.getConfig().getServer();
        String bdd = rutinas.getConfig().getBDD();
        String ID = rutinas.encode(rutinas.getConfig().getUser().getID());
        String NIF = rutinas.encode(rutinas.getConfig().getEmpresa().getNIF());
        // Token, user ID and NIF go through rutinas.encode, while server and bdd are appended as
        // they are.
        String url = https + ip + weburl + "GetACuentasAll?token=" + token + "&server=" + server + "&bdd=" + bdd + "&user=" + ID + "&empresa=" + NIF;
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                response -> {
                    // The fragment may be detached by the time the reply arrives; without this
                    // check getActivity calls below would throw.
                    if (getActivity() == null) return;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        jsonObject = jsonObject.getJSONObject("GetACuentasAllResult");
                        // A reply without TokenResult is treated as valid.
                        if (jsonObject.has("TokenResult") ? comprovarToken(jsonObject.getInt("TokenResult")) : true)
                            llenarList(jsonObject);
                        else
                            fin();
                    } catch (JSONException e) {
                        ((AnticiposActivity) getActivity()).setDrawnerEnabled(true);
                        wait.setVisibility(View.GONE);
                        messageBox();
                    }
                },
                error -> {
                    if (getActivity() == null) return;
                    ((AnticiposActivity) getActivity()).setDrawnerEnabled(true);
                    wait.setVisibility(View.GONE);
                    messageBox();
                }
        );
        // 10-second timeout with 0 retries, so a slow server fails once and shows the message box.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        requestQueue.add(stringRequest);
    }

    private void setService() {
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        requestQueue.addRequestFinishedListener(r -> requestQueue.stop());
        String https = rutinas.getHttps();
        String ip = rutinas.getConfig().getIP();
        String weburl = rutinas.URI;
        String url = https + ip + weburl + "SetACuentas";
        // Only fields marked with Gson's Expose annotation are written, and null values are kept
        // as JSON nulls.
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        SendAnticipos send = send();
        Data data;
        // Each selected row becomes a SendAnticipo holding the user ID, the row's ID and its
        // origen; header and unselected rows are skipped.
        for (int n=0; n<dataList.size(); n++) {
            data = dataList.get(n);
            if (data.getIsSeleccionado()) {
                send.getACuentas().add(
                        new SendAnticipo(
                                rutinas.getConfig().getUser().getID(),
                                data.getID(),
                                data.getOrigen()
                        )
                );
            }
        }
        // With nothing selected no POST is sent; the list is simply reloaded.
        if (send.getACuentas().size() > 0) {
            try {
                // The Gson string is parsed back into a JSONObject because JsonObjectRequest takes
                // an object body; a parse failure takes the same path as a network error.
                JSONObject jsonObjectSend = new JSONObject(gson.toJson(send));
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                        Request.Method.POST,
                        url,
                        jsonObjectSend,
                        response -> {
                            if (getActivity() == null) return;
                            try {
                                // On success the list is fetched again, so the deleted rows vanish
                                // only once the server's new data arrives.
                                if (response.has("TokenResult") ? comprovarToken(response.getInt("TokenResult")) : true)
                                    leer();
                                else
                                    fin();
                            } catch (JSONException e) {
                                ((AnticiposActivity) getActivity()).setDrawnerEnabled(true);
                                wait.setVisibility(View.GONE);
                                messageBox();
                            }
                        },
                        error -> {
                            if (getActivity() == null) return;
                            ((AnticiposActivity) getActivity()).setDrawnerEnabled(true);
                            wait.setVisibility(View.GONE);
                            messageBox();
                        }
                );
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                        10000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                requestQueue.add(jsonObjectRequest);
            } catch (JSONException e) {
                ((AnticiposActivity) getActivity()).setDrawnerEnabled(true);
                wait.setVisibility(View.GONE);
                messageBox();
            }
        }
        else {
            leer();
        }
    }
}
