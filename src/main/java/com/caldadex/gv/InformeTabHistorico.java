/*
 * Shows the change history of the report held by the hosting activity as a list grouped by day.
 * onCreateView builds the RecyclerView and spinner. When the activity's informe is non-empty, leer
 * shows the spinner and getService sends one GET to the GetHistoricoInforme web method. A reply
 * whose token check passes is flattened by llenarList into dataList, with a header row opening
 * each day. Bad replies and network errors end in a dialog, and a rejected token finishes the
 * activity; shared flags live in the Rutinas singleton.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class InformeTabHistorico extends Fragment {
    private final Rutinas rutinas = Rutinas.getInstance();
    /**
     * Backing list handed to the adapter; llenarList clears and refills it on every reply, so rows
     * never accumulate across loads.
     */
    private final List<Data> dataList = new ArrayList<>();
    private RecyclerView recyclerView;
    private ProgressBar wait;

    private DataListTextAdapter mAdapter;
    /**
     * Row to scroll to after a load; onCreateView resets it to 0.
     */
    private int posList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.informe_tab_historico, container, false);

        RecyclerView.LayoutManager mLayoutManager;

        mLayoutManager = new LinearLayoutManager(container.getContext());
        mAdapter = new DataListTextAdapter(dataList);

        wait = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        posList = 0;
        // Clears the shared saved flag that InformesActivity.onResume checks when deciding whether
        // to reload.
        rutinas.saved = false;

        // No request is sent for an empty report id, so the list then stays empty.
        if (!((InformeActivity) getActivity()).informe.isEmpty())
            leer();

        return view;
    }

    /**
     * Maps a numeric action code to its localized label: codes 0 to 6 pick hi0 to hi6, and any
     * other code yields an empty string so the row still renders.
     */
    private String accion(int a) {
        String accion;

        switch (a) {
            default:
                accion = "";
                break;
            case 0:
                accion = getString(R.string.hi0);
                break;
            case 1:
                accion = getString(R.string.hi1);
                break;
            case 2:
                accion = getString(R.string.hi2);
                break;
            case 3:
                accion = getString(R.string.hi3);
                break;
            case 4:
                accion = getString(R.string.hi4);
                break;
            case 5:
                accion = getString(R.string.hi5);
                break;
            case 6:
                accion = getString(R.string.hi6);
                break;
        }

        return accion;
    }

    /**
     * Stores the server's token status in the shared Rutinas state and reports whether it equals
     * 0, the only value accepted as a valid token.
     */
    private boolean comprovarToken(int tokenResult) {
        /*TokenResult 0: Token correcte*/
        rutinas.tokenResult = tokenResult;
        return tokenResult == 0;
    }

    /**
     * With tokenOk false, menuId becomes -1, which InformesActivity.onResume treats as a
     * request to finish itself as well.
     */
    private void fin(boolean tokenOk) {
        wait.setVisibility(View.GONE);

        if (!tokenOk)
            rutinas.menuId = -1;

        getActivity().finish();
    }

    private void getService() {
        // A new queue is created per call, and the finished listener stops it once its single
        // request completes, so the queue does not keep running after the request.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(r -> queue.stop());
        String url = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/"
                + "GetHistoricoInforme?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken())
                + "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD()
                + "&informe=" + rutinas.encode(((InformeActivity)getActivity()).informe);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    // The fragment may have been detached while the request was pending; without
                    // this check getString, getContext and the views would be used with no
                    // activity.
                    if (getActivity() == null) return;
                    try {
                        JSONObject respuesta = new JSONObject(response);
                        JSONObject result = respuesta.getJSONObject("GetHistoricoInformeResult");
                        // A reply without TokenResult is accepted as is; with it, only 0 passes,
                        // and any other value finishes the activity through fin(false).
                        if (result.has("TokenResult") ? comprovarToken(result.getInt("TokenResult")) : true) {
                            llenarList(result);
                        }
                        else
                            fin(false);
                    } catch (JSONException e) {
                        // Malformed or unexpected JSON hides the spinner and shows the generic
                        // error dialog.
                        wait.setVisibility(View.GONE);
                        messageBox();
                    }
                },
                error -> {
                    if (getActivity() == null) return;
                    wait.setVisibility(View.GONE);
                    messageBox();
                });

        // A 10 second timeout with 0 retries, so a slow server produces one error callback instead
        // of a resent request.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    private void leer() {
        wait.setVisibility(View.VISIBLE);
        getService();
    }

    private void llenarList(JSONObject result) throws JSONException {
        // Key of the day currently being listed; it starts empty, so the first record always opens
        // a header row.
        String s1 = "";

        dataList.clear();
        if (!result.isNull("Datos")){
            JSONArray json_array = result.getJSONArray("Datos");

            for (int i = 0; i < json_array.length(); i++) {
                JSONObject jsonobject = json_array.getJSONObject(i);

                // The first ten characters of Fecha with hyphens removed form the day key passed
                // to hoyDOW; a header is inserted whenever the key differs from the previous
                // record's, so only consecutive records of the same day share a header.
                if (!s1.equals(jsonobject.getString("Fecha").substring(0, 10).replace("-", ""))){
                    s1 = jsonobject.getString("Fecha").substring(0, 10).replace("-", "");
                    Data data = new Data(rutinas.hoyDOW(s1));
                    dataList.add(data);
                }
                Data data;
                // The row's first line is Fecha from index 11 onward plus the user. The second is
                // the action label, followed by the observations on a new line only when they are
                // non-empty.
                if (jsonobject.getString("Observaciones").isEmpty()){
                    data = new Data(	jsonobject.getString("Fecha").substring(11) + " " + jsonobject.getString("Usuario"),
                            accion(Integer.valueOf(jsonobject.getString("Accion"))), "");
                } else {
                    data = new Data(	jsonobject.getString("Fecha").substring(11) + " " + jsonobject.getString("Usuario"),
                            accion(Integer.valueOf(jsonobject.getString("Accion"))) + "\n" + jsonobject.getString("Observaciones"), "");
                }
                dataList.add(data);
            }
        }
        // Reassigning the list and setting the adapter again redraws every row from the refreshed
        // dataList.
        mAdapter.assignList(dataList);
        recyclerView.setAdapter(mAdapter);
        // Any exception from scrolling is ignored, so the spinner is still hidden below.
        try {
            recyclerView.scrollToPosition(posList);
        } catch (Exception ignored) { }

        // Rebuilds the host's options menu now that the list has changed.
        getActivity().invalidateOptionsMenu();
        wait.setVisibility(View.GONE);
    }

    /**
     * Picks the data error text or the no-connection text depending on whether the device
     * currently has a network.
     */
    private void messageBox() {
        wait.setVisibility(View.GONE);
        if (rutinas.isNetworkAvailable(getContext().getApplicationContext())) {
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        } else {
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
        }
    }

    /**
     * Non-cancelable dialog whose only button closes it with no listener.
     */
    private void messageBox(String caption, String message) {
        new AlertDialog.Builder(getContext())
                .setTitle(caption)
                .setCancelable(false)
                .setMessage(message)
                .setNeutralButton(getString(R.string.close), null)
                .create()
                .show();
    }
}
