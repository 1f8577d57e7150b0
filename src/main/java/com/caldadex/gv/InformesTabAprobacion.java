/*
 * Lists the reports waiting for the current user's approval, fetched from a web service, and lets
 * the user validate, deny or open them. leer() locks the drawer and shows the spinner,
 * getService() downloads the list, and llenarList() rebuilds dataList with a date header before
 * each new date. A right swipe validates one report and a left swipe denies it, each after a note
 * dialog, while aprobar() posts every selected report at once. Each successful change reloads the
 * list through leer(), and a non-zero TokenResult from any call closes the hosting activity
 * through fin().
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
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

/**
 * Receives swipes through RecyclerItemTouchHelper. Every network callback returns early once the
 * fragment has no activity, because each one touches the activity's drawer, spinner or dialogs.
 */
public class InformesTabAprobacion extends Fragment implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {
    /**
     * Shared singleton that supplies config, user token, formatting and encoding helpers, and
     * holds the estado, tokenResult and menuId values this class writes.
     */
    private final Rutinas rutinas = Rutinas.getInstance();
    private DataListAdapter mAdapter;
    private final List<Data> dataList = new ArrayList<>();
    private RecyclerView recyclerView;
    private ProgressBar wait;
    /**
     * Position of the last report opened by a tap. onCreateView resets it to 0, and llenarList
     * scrolls back to it after each reload.
     */
    private int posList;
    /**
     * Set by a long press on a row that cannot be selected, so the next tap is consumed once
     * instead of opening that row.
     */
    private boolean invalidaClick;
    /**
     * Written to rutinas.estado just before InformeActivity is started.
     */
    private static final int ESTADO_DATOS_INFORME = 6;
    /**
     * First constructor argument of the note Data that onSwiped passes to setNote.
     */
    private static final int ESTADO_NOTA = 75;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.informes_tab_aprobacion, container, false);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(container.getContext());
        // A long press starts or toggles selection only on rows whose getFecha() is empty. It
        // clears invalidaClick first, so the flag only survives a press on an ineligible row.
        RecyclerItemLongClickListener longClickListener = (view12, position) -> {
            final Data item = dataList.get(position);
            invalidaClick = false;
            if (item.getFecha().isEmpty()) {
                mAdapter.seleccionarItem(position);
                getActivity().invalidateOptionsMenu();
            } else {
                invalidaClick = true;
            }
        };
        // While any row is selected, a tap toggles the selection of eligible rows. Otherwise the
        // tap opens the report, unless it is the tap that follows a long press on an ineligible
        // row.
        RecyclerItemClickListener clickListener = (view1, position) -> {
            final Data item = dataList.get(position);
            if (hasSelectItem()) {
                if (item.getFecha().isEmpty()) {
                    mAdapter.seleccionarItem(position);
                    getActivity().invalidateOptionsMenu();
                }
            } else if (invalidaClick) {
                invalidaClick = false;
            } else {
                if (item.getFecha().isEmpty()) {
                    posList = position;
                    rutinas.estado = ESTADO_DATOS_INFORME;
                    // The third field is cut out of the DNI string built in llenarList. For
                    // example, "P1 · Obra::E1 · Central::S::N" splits on "::" to "P1 · Obra", then
                    // on "·" to " Obra", and trims to "Obra".
                    rutinas.setData(new Data(item.getImagen(), item.getSubtitulo(), item.getDNI().split("::")[0].split("·")[1].trim(), item.getDato(), item.getSubdato(), item.getID(), item.getOrigen(), "", item.getColor(), item.getDato1()));
                    Intent intent = new Intent(getContext(), InformeActivity.class);
                    intent.putExtra("inAprobacion", true);
                    // The third and fourth "::" fields hold "S" or "N". With the example string,
                    // canQuitarGastos is true, canEditarImporteValidado is false and empresa is
                    // "E1 · Central".
                    intent.putExtra("canQuitarGastos", item.getDNI().split("::")[2].equals("S"));
                    intent.putExtra("canEditarImporteValidado", item.getDNI().split("::")[3].equals("S"));
                    intent.putExtra("empresa", item.getDNI().split("::")[1]);
                    startActivity(intent);
                }
            }
        };
        mAdapter = new DataListAdapter(dataList, longClickListener, clickListener, 2);
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        // Drag directions are 0 and swipes are allowed both ways, so only swipes reach onSwiped.
        RecyclerItemTouchHelper helper = new RecyclerItemTouchHelper(0, (ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT), this);
        new ItemTouchHelper(helper).attachToRecyclerView(recyclerView);
        wait = view.findViewById(R.id.progressBar);
        posList = 0;
        // Loads the list as soon as the view exists, which needs wait to be assigned first.
        leer();
        return view;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        final Data item = dataList.get(position);
        if (viewHolder instanceof DataListAdapter.MyViewHolder) {
            // Rows with an empty ID are not removed. They are only redrawn, which undoes the swipe
            // visually.
            if (!item.getID().isEmpty()) {
                // The row disappears at once; cancelling the note dialog puts it back with
                // restoreItem.
                mAdapter.removeItem(position);
                if (direction == ItemTouchHelper.LEFT) {
                    // A left swipe asks for a reason and denies the report ("D"). A right swipe
                    // asks for remarks and validates it ("V"). Both notes are limited to 150
                    // characters, and setNote branches on getID() of this note item.
                    setNote(new Data(ESTADO_NOTA, getString(R.string.motivo), "", "D"), 150, position);
                } else {
                    setNote(new Data(ESTADO_NOTA, getString(R.string.observa), "", "V"), 150, position);
                }
            } else {
                mAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Bulk approval of every selected row. The spinner stays visible until setService's request
     * finishes or the list is reloaded.
     */
    void aprobar() {
        ((InformesActivity) getActivity()).setDrawnerEnabled(false);
        wait.setVisibility(View.VISIBLE);
        setService();
    }

    /**
     * Validates a single report with the remarks the user typed, using the same endpoint as a
     * denial.
     */
    private void aprobar(Data item, String observaciones) {
        ((InformesActivity) getActivity()).setDrawnerEnabled(false);
        wait.setVisibility(View.VISIBLE);
        getService(item.getID(), "V", observaciones);
    }

    /**
     * Stores the server's token result in rutinas.tokenResult and accepts it only when it is 0.
     */
    private boolean comprovarToken(int tokenResult) {
        rutinas.tokenResult = tokenResult;
        return (tokenResult == 0);
    }

    /**
     * Ends the session screen after a rejected token: it unlocks the drawer, hides the spinner,
     * resets rutinas.menuId to -1 and finishes the activity.
     */
    private void fin() {
        ((InformesActivity) getActivity()).setDrawnerEnabled(true);
        wait.setVisibility(View.GONE);
        rutinas.menuId = -1;
        getActivity().finish();
    }

    /**
     * Downloads the approval list with a GET request. The token and user are encoded into the
     * query, while server and bdd are appended as they are.
     */
    private void getService() {
        // A new request queue is created for every call and stopped once its request is done.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(r -> queue.stop());
        String https = rutinas.getHttps();
        String ip = rutinas.getConfig().getIP();
        String token = rutinas.encode(rutinas.getConfig().getUser().getToken());
        String server = rutinas.getConfig().getServer();
        String bdd = rutinas.getConfig().getBDD();
        String url = https + ip + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetInformesAprobacion?token=" + token + "&server=" + server + "&bdd=" + bdd + "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID());
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            if (getActivity() == null) return;
            try {
                // A body without this wrapper key, or a body that is not JSON, raises
                // JSONException and ends in the error dialog.
                JSONObject obj = (new JSONObject(response)).getJSONObject("GetInformesAprobacionResult");
                // A missing TokenResult counts as valid; only a present, non-zero value leads to
                // fin().
                if (!(obj.has("TokenResult") ? comprovarToken(obj.getInt("TokenResult")) : true)) {
                    fin();
                } else {
                    llenarList(obj);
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
        //Tiempo de espera de la peticion, sin reintentos
        int socketTimeout = 10000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        queue.add(request);
    }

    /**
     * Sends one deny ("D") or validate ("V") decision for report iD along with the note text. If
     * the reply is accepted, it reloads the list, so the removed row only stays gone if the server
     * dropped it.
     */
    private void getService(String iD, String dv, String observaciones) {
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(r -> queue.stop());
        String https = rutinas.getHttps();
        String ip = rutinas.getConfig().getIP();
        String token = rutinas.encode(rutinas.getConfig().getUser().getToken());
        String server = rutinas.getConfig().getServer();
        String bdd = rutinas.getConfig().getBDD();
        // user, observaciones and dv go through rutinas.encode, while the report ID is appended
        // unchanged.
        String url = https + ip + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetDenegarValidarInforme?token=" + token + "&server=" + server + "&bdd=" + bdd + "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID()) + "&informe=" + iD + "&observaciones=" + rutinas.encode(observaciones) + "&dv=" + rutinas.encode(dv);
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            if (getActivity() == null) return;
            try {
                JSONObject obj = (new JSONObject(response)).getJSONObject("GetDenegarValidarInformeResult");
                if (!(obj.has("TokenResult") ? comprovarToken(obj.getInt("TokenResult")) : true)) {
                    fin();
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
        //Tiempo de espera de la peticion, sin reintentos
        int socketTimeout = 10000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        queue.add(request);
    }

    /**
     * Linear scan that returns true as soon as any row is selected, and false for an empty list.
     */
    public boolean hasSelectItem() {
        for (Data a : dataList) {
            if (a.getIsSeleccionado()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entry point for every reload. It locks the drawer and shows the spinner, and llenarList or
     * an error path undoes both.
     */
    void leer() {
        ((InformesActivity) getActivity()).setDrawnerEnabled(false);
        wait.setVisibility(View.VISIBLE);
        getService();
    }

    /**
     * Rebuilds dataList from the "Datos" array, then refreshes the adapter, the scroll position,
     * the options menu and the background. A null or absent "Datos" leaves the list empty.
     */
    private void llenarList(JSONObject obj) throws JSONException {
        dataList.clear();
        if (!obj.isNull("Datos")) {
            JSONArray items = obj.getJSONArray("Datos");
            Data item;
            String dFecha, PuedeQuitarGastos = "N", PuedeEditarImporteValidado = "N";
            dFecha = "";
            for (int i = 0; i < items.length(); ++i) {
                JSONObject data = items.getJSONObject(i);
                // A header row is inserted whenever Fecha differs from the previous row's. For the
                // dates A, A, B the list becomes header A, row, row, header B, row: five items.
                // Grouping therefore depends on the server's order.
                if (!dFecha.equals(data.getString("Fecha"))) {
                    dFecha = data.getString("Fecha");
                    //Cabecera de fecha
                    item = new Data(rutinas.hoyDOW(dFecha));
                    dataList.add(item);
                }
                // Both permissions are packed into the DNI string as "S"/"N", to be split again
                // when the row is opened.
                PuedeQuitarGastos = data.getBoolean("PuedeQuitarGastos") ? "S" : "N";
                PuedeEditarImporteValidado = data.getBoolean("PuedeEditarImporteValidado") ? "S" : "N";
                // With no validated amount, only the total is shown and the secondary amount stays
                // empty. For Validado 100 and Total 120, the validated amount is shown first and
                // the total second, each formatted with dec2 plus the currency ID.
                if (data.getDouble("Validado") == 0.0) {
                    item = new Data(2, data.getString("UsuarioNombre"), data.getString("Descripcion"), rutinas.dec2.format(data.getDouble("Total")) + " " + rutinas.getConfig().getMoneda().getID(), "", data.getString("ID"), data.getString("Fecha"), data.getString("Proyecto") + " · " + data.getString("ProyectoDescripcion") + "::" + data.getString("Empresa") + " · " + data.getString("EmpresaNombre") + "::" + PuedeQuitarGastos + "::" + PuedeEditarImporteValidado, data.getInt("Color"), data.getString("Proyecto"));
                } else {
                    item = new Data(2, data.getString("UsuarioNombre"), data.getString("Descripcion"), rutinas.dec2.format(data.getDouble("Validado")) + " " + rutinas.getConfig().getMoneda().getID(), rutinas.dec2.format(data.getDouble("Total")) + " " + rutinas.getConfig().getMoneda().getID(), data.getString("ID"), data.getString("Fecha"), data.getString("Proyecto") + " · " + data.getString("ProyectoDescripcion") + "::" + data.getString("Empresa") + " · " + data.getString("EmpresaNombre") + "::" + PuedeQuitarGastos + "::" + PuedeEditarImporteValidado, data.getInt("Color"), data.getString("Proyecto"));
                }
                item.setP(!data.getString("Proyecto").isEmpty());
                // Any missing key throws JSONException, which aborts the fill and shows the
                // caller's error dialog.
                item.setWFd(data.getBoolean("AlertaDuplicado"));
                item.setWFdd(data.getBoolean("AlertaDatos"));
                item.setWFe(data.getBoolean("AlertaImporte"));
                item.setWFf(data.getBoolean("AlertaFestivo"));
                dataList.add(item);
            }
        }
        mAdapter.assignList(dataList);
        recyclerView.setAdapter(mAdapter);
        try {
            // Wrapped in a try so that a stale posList cannot break the refresh.
            recyclerView.scrollToPosition(posList);
        } catch (Exception e) {
            //Nada
        }
        getActivity().invalidateOptionsMenu();
        // An empty list replaces the white background with the vaprobaciones drawable.
        if (dataList.size() > 0) {
            recyclerView.setBackgroundColor(Color.WHITE);
        } else {
            recyclerView.setBackground(getResources().getDrawable(R.drawable.vaprobaciones, null));
        }
        ((InformesActivity) getActivity()).setDrawnerEnabled(true);
        wait.setVisibility(View.GONE);
    }

    /**
     * Restores the drawer and spinner, then picks the message: the data alert when the network is
     * available, and the no-connection alert otherwise.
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

    private void messageBox(String sTitulo, String sMsg) {
        new AlertDialog.Builder(getContext())
                .setTitle(sTitulo)
                .setCancelable(false)
                .setMessage(sMsg)
                .setNeutralButton(getString(R.string.close), null)
                .create()
                .show();
    }

    /**
     * Base payload for the bulk approval POST. Unlike the GET URLs, the token and user go into the
     * JSON body without rutinas.encode, and informes starts empty for setService to fill.
     */
    private SendInformesAprobar send() {
        SendInformesAprobar send = new SendInformesAprobar();
        send.setToken(rutinas.getConfig().getUser().getToken());
        send.setServer(rutinas.getConfig().getServer());
        send.setBDD(rutinas.getConfig().getBDD());
        send.setUsuario(rutinas.getConfig().getUser().getID());
        send.setInformes(new ArrayList<>());
        return send;
    }

    /**
     * Shows a note dialog for the swiped row at position. OK sends the decision and Cancel
     * restores the row in the adapter.
     */
    private void setNote(Data item, int maxComentario, int position) {
        View promptsView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_note, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptsView);
        TextView textView = promptsView.findViewById(R.id.textView);
        final EditText editText = promptsView.findViewById(R.id.editText);
        textView.setText(item.getTitulo());
        editText.setText("");
        // Caps the note at maxComentario characters as the user types; callers pass 150.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxComentario)});
        editText.selectAll();
        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), (dialog, id) -> {
                    // "D" denies through getService directly, and anything else validates through
                    // aprobar. Both read the row's ID from dataList at the swiped position.
                    if (item.getID().equals("D")) {
                        ((InformesActivity) getActivity()).setDrawnerEnabled(false);
                        wait.setVisibility(View.VISIBLE);
                        getService(dataList.get(position).getID(), "D", editText.getText().toString());
                    } else {
                        aprobar(dataList.get(position), editText.getText().toString());
                    }
                })
                .setNegativeButton(getString(R.string.cancel),
                        (dialog, id) -> {
                            mAdapter.restoreItem(position);
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        // Opens the soft keyboard together with the dialog so that the note can be typed straight
        // away.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * Posts the IDs of all selected rows for approval, then reloads the list. When nothing is
     * selected, it skips the request and just reloads.
     */
    private void setService() {
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(r -> queue.stop());
        String https = rutinas.getHttps();
        String ip = rutinas.getConfig().getIP();
        String url = https + ip + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/SetInformesAprobar";
        // Only fields marked with @Expose are serialized, and null fields are written out instead
        // of dropped.
        Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
        SendInformesAprobar send = send();
        // Collects the IDs of the selected rows in list order.
        for (Data a : dataList) {
            if (a.getIsSeleccionado()) {
                send.getInformes().add(a.getID());
            }
        }
        //Solo se envia si hay informes seleccionados
        if (send.getInformes().size() > 0) {
            try {
                JSONObject jsonObj = new JSONObject(gson.toJson(send));
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObj, response -> {
                    if (getActivity() == null) return;
                    try {
                        // Unlike the GET replies, this reply carries TokenResult at the top level,
                        // with no wrapper object.
                        if (!(response.has("TokenResult") ? comprovarToken(response.getInt("TokenResult")) : true)) {
                            fin();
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
                //Tiempo de espera de la peticion, sin reintentos
                int socketTimeout = 10000;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                request.setRetryPolicy(policy);
                queue.add(request);
            } catch (JSONException e) {
                ((InformesActivity) getActivity()).setDrawnerEnabled(true);
                wait.setVisibility(View.GONE);
                messageBox();
            }
        } else {
            // Nothing was selected. Reloading hides the spinner that aprobar() showed and
            // refreshes the selection state.
            leer();
        }
    }
}
