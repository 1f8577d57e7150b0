/*
 * Shows the trips awaiting the current user's approval in a RecyclerView and sends the approve or
 * deny decisions to a JSON web service over Volley. leer() fetches the list and llenarList()
 * rebuilds dataList from it. A right swipe approves one trip after a confirmation dialog, a left
 * swipe denies it with a typed note, and a long press starts a multi-selection that aprobar()
 * posts in one batch. Every request disables the drawer and shows the progress bar; on success it
 * reloads the list through leer(). If the server returns a nonzero TokenResult, fin() closes the
 * activity. The selection state in dataList, posList, invalidaClick and the shared Rutinas
 * instance are read across the listeners and the callbacks.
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

public class ViajesTabAprobacion extends Fragment implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {

    /**
     * ESTADO_NOTA is the first Data constructor argument for the note dialog's data;
     * ESTADO_DATOS_VIAJE is written to rutinas.estado before ViajeActivity is opened.
     */
    private static final int ESTADO_NOTA = 75;
    private static final int ESTADO_DATOS_VIAJE = 6;
    private final Rutinas rutinas = Rutinas.getInstance();
    private DataListAdapter mAdapter;
    /**
     * Backing list handed to the adapter; llenarList clears and refills it in place, and every
     * listener position indexes into it.
     */
    private final List<Data> dataList = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Position of the last trip opened for detail, restored by scrollToPosition after each reload;
     * reset to 0 on view creation.
     */
    private int posList;
    private ProgressBar wait;
    /**
     * One-shot flag set by a long press on a row with a non-empty fecha, so the click that follows
     * that press is swallowed instead of opening the trip.
     */
    private boolean invalidaClick;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.viajes_tab_aprobacion, container, false);
        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(container.getContext());
        // Only rows whose fecha is empty can be selected; for any other row the flag is raised so
        // the trailing click is ignored. The flag is cleared first so a stale value never
        // survives.
        final RecyclerItemLongClickListener recyclerItemLongClickListener = (view, position) -> {
            Data data = dataList.get(position);
            invalidaClick = false;
            if (data.getFecha().isEmpty()) {
                mAdapter.seleccionarItem(position);
                getActivity().invalidateOptionsMenu();
            } else invalidaClick = true;
        };
        // While any row is selected, a click toggles the selection of another selectable row;
        // otherwise it opens the trip detail, unless the preceding long press set invalidaClick.
        final RecyclerItemClickListener recyclerItemClickListener = (view, position) -> {
            Data data = dataList.get(position);
            if (hasSelectItem()) {
                if (data.getFecha().isEmpty()) {
                    mAdapter.seleccionarItem(position);
                    getActivity().invalidateOptionsMenu();
                }
            } else {
                final Intent i;
                // Consumes the flag, so only the one click right after the long press is ignored.
                if (invalidaClick) invalidaClick = false;
                else {
                    if (data.getFecha().isEmpty()) {
                        // The row is copied into the shared Rutinas viaje before startActivity so
                        // ViajeActivity can read it. getID holds the "Contador" string from
                        // llenarList and must parse as an integer, or Integer.valueOf throws.
                        posList = position;
                        rutinas.estado = ESTADO_DATOS_VIAJE;
                        rutinas.setData(data);
                        rutinas.getViaje().setDNI(data.getDNI());
                        rutinas.getViaje().setContador(Integer.valueOf(data.getID()));
                        rutinas.getViaje().setOrigen(data.getOrigen());
                        rutinas.getViaje().setColor(data.getColor());
                        // llenarList sets SN to "S" for closed trips, so Cerrado becomes 1 only
                        // for those and 0 otherwise.
                        if (data.getSN().equals("S")) rutinas.getViaje().setCerrado(1);
                        else rutinas.getViaje().setCerrado(0);
                        i = new Intent(getContext(), ViajeActivity.class);
                        i.putExtra("inAprobacion", true);
                        i.putExtra("empresa", data.getDato1());
                        startActivity(i);
                    }
                }
            }
        };
        mAdapter = new DataListAdapter(dataList, recyclerItemLongClickListener, recyclerItemClickListener, 2);
        // Drag flags 0 and swipe flags LEFT|RIGHT: rows can be swiped in both directions but never
        // dragged.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT, this);
        recyclerView = v.findViewById(R.id.list);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);
        wait = v.findViewById(R.id.progressBar);
        posList = 0;
        // Initial load; the list stays empty until the GET response reaches llenarList.
        leer();
        return v;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        final Data data = dataList.get(position);
        if (viewHolder instanceof DataListAdapter.MyViewHolder) {
            if (!data.getID().isEmpty()) {
                mAdapter.removeItem(position);
                if (direction == ItemTouchHelper.LEFT) {
                    // The empty ID argument makes setNote start the note field blank, with the
                    // "motivo" string as the dialog title.
                    Data d = new Data(ESTADO_NOTA, getString(R.string.motivo), "", "");
                    setNote(d, 150, position);
                } else {
                    new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.app_name))
                            .setCancelable(false)
                            .setMessage(getString(R.string.viajeapp))
                            .setNegativeButton(getString(R.string.action_undo),
                                    (dialog, id) -> mAdapter.restoreItem(position))
                            .setPositiveButton(getString(R.string.action_approve),
                                    (dialog, id) -> aprobar(data))
                            .create()
                            .show();
                }

            } else mAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Batch approval of every selected row: shows the progress bar and hands off to setService,
     * which reloads the list even when nothing is selected.
     */
    void aprobar() {
        ((ViajesActivity) getActivity()).setDrawnerEnabled(false);
        wait.setVisibility(View.VISIBLE);
        setService();
    }

    /**
     * Single-trip approval used by the right-swipe confirmation; sends dv "V" with no note.
     */
    private void aprobar(Data data) {
        ((ViajesActivity) getActivity()).setDrawnerEnabled(false);
        wait.setVisibility(View.VISIBLE);
        getService(data.getID(), data.getOrigen(), data.getDNI(), "V", "");
    }

    /**
     * Stores the server's token code in the shared Rutinas instance; only 0 counts as valid, so
     * for example 1 returns false and the caller ends in fin().
     */
    private boolean comprovarToken(int tokenResult) {
        rutinas.tokenResult = tokenResult;
        return rutinas.tokenResult == 0;
    }

    /**
     * Called on an invalid token: restores the drawer and progress bar, sets rutinas.menuId to -1
     * and finishes the hosting activity.
     */
    private void fin() {
        ((ViajesActivity) getActivity()).setDrawnerEnabled(true);
        wait.setVisibility(View.GONE);
        rutinas.menuId = -1;
        getActivity().finish();
    }

    /**
     * Fetches the pending trips. Each call builds its own RequestQueue and stops it once its
     * single request finishes. The payload sits under "GetViajesAprobacionResult"; a missing
     * TokenResult is treated as valid.
     */
    private void getService() {
        RequestQueue mQueue;
        mQueue = Volley.newRequestQueue(getContext());
        mQueue.addRequestFinishedListener(r -> mQueue.stop());
        String url = rutinas.getHttps() +
                rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/" +
                "GetViajesAprobacion?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) +
                "&server=" + rutinas.getConfig().getServer() +
                "&bdd=" + rutinas.getConfig().getBDD() +
                "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID());
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    // The response can arrive after the fragment is detached; getActivity() is
                    // then null and the casts below would fail, so it returns early.
                    if (getActivity() == null) return;
                    try {
                        JSONObject jsonObjectDetail = new JSONObject(response);
                        jsonObjectDetail = jsonObjectDetail.getJSONObject("GetViajesAprobacionResult");
                        boolean tokenValidado = true;
                        if (jsonObjectDetail.has("TokenResult")) {
                            tokenValidado = comprovarToken(jsonObjectDetail.getInt("TokenResult"));
                        }
                        if (tokenValidado) llenarList(jsonObjectDetail);
                        else fin();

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
                    messageBox();
                }
        );
        // 10000 ms timeout with 0 retries: one attempt, then the error listener shows
        // messageBox().
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(stringRequest);
    }

    /**
     * Sends a single approve (dv "V") or deny (dv "D") for the trip identified by dni, contador
     * and origen, along with the note. On success leer() reloads the list, so the swiped row
     * disappears or reappears as the server now reports it.
     */
    private void getService(String contador, String origen, String dni, String dv, String observaciones) {
        // D = Denegar,
        // V = Validar
        RequestQueue mQueue;
        mQueue = Volley.newRequestQueue(getContext());
        mQueue.addRequestFinishedListener(r -> mQueue.stop());

        String url = rutinas.getHttps() +
                rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/" +
                "GetDenegarValidarViaje?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) +
                "&server=" + rutinas.getConfig().getServer() +
                "&bdd=" + rutinas.getConfig().getBDD() +
                "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID()) +
                "&dni=" + dni +
                "&contador=" + contador +
                "&origen=" + origen +
                "&observaciones=" + rutinas.encode(observaciones) +
                "&dv=" + rutinas.encode(dv);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    if (getActivity() == null) return;
                    try {
                        JSONObject jsonObjectDetail = new JSONObject(response);
                        jsonObjectDetail = jsonObjectDetail.getJSONObject("GetDenegarValidarViajeResult");
                        boolean tokenValidado = true;
                        if (jsonObjectDetail.has("TokenResult")) {
                            tokenValidado = comprovarToken(jsonObjectDetail.getInt("TokenResult"));
                        }
                        if (tokenValidado) leer();
                        else fin();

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
                    messageBox();
                }
        );
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(stringRequest);
    }


    /**
     * Linear scan; true as soon as any row is selected. The click listener uses it to choose
     * between toggling a selection and opening the trip.
     */
    public boolean hasSelectItem() {
        for (Data aux : dataList) {
            if (aux.getIsSeleccionado()) return true;
        }
        return false;
    }

    /**
     * Shows the busy state before the request; llenarList or an error path restores the drawer and
     * hides the progress bar.
     */
    void leer() {
        ((ViajesActivity) getActivity()).setDrawnerEnabled(false);
        wait.setVisibility(View.VISIBLE);
        getService();
    }

    /**
     * Rebuilds dataList from the "Datos" array. isNull is true for both a missing and a null key,
     * so either case leaves the list empty and shows the empty-state drawable. For example, a
     * record with Cerrado "0", DesdeFecha A and HastaFecha B gets the title "<del> hoy(A) <al>
     * hoy(B)" and SN "N". Any other Cerrado value gets the closed title and SN "S".
     */
    private void llenarList(JSONObject jsonObjectDetail) throws JSONException {
        dataList.clear();
        if (!jsonObjectDetail.isNull("Datos")) {
            JSONArray jsonArray = jsonObjectDetail.getJSONArray("Datos");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Data data;
                // The two branches differ only in the title and in the "N"/"S" flag that the click
                // listener turns into setCerrado.
                if (jsonObject.getString("Cerrado").equals("0")) {
                    data = new Data(3,
                            getString(R.string.del) + " " + rutinas.hoy(jsonObject.getString("DesdeFecha")) + " " + getString(R.string.al) + " " + rutinas.hoy(jsonObject.getString("HastaFecha")),
                            jsonObject.getString("ContadorA") + " · " + jsonObject.getString("Motivo"),
                            "",
                            jsonObject.getString("Contador"),
                            jsonObject.getString("Origen"),
                            jsonObject.getString("DNI"),
                            "N",
                            jsonObject.getString("Borrable"),
                            10,
                            jsonObject.getString("Empresa") + " · " + jsonObject.getString("EmpresaNombre"),
                            Integer.valueOf(jsonObject.getString("ContadorA")));
                } else {
                    data = new Data(3,
                            getString(R.string.closed),
                            jsonObject.getString("ContadorA") + " · " + jsonObject.getString("Motivo"),
                            "",
                            jsonObject.getString("Contador"),
                            jsonObject.getString("Origen"),
                            jsonObject.getString("DNI"),
                            "S",
                            jsonObject.getString("Borrable"),
                            10,
                            jsonObject.getString("Empresa") + " · " + jsonObject.getString("EmpresaNombre"),
                            Integer.valueOf(jsonObject.getString("ContadorA")));
                }
                data.setSubdato(jsonObject.getString("UsuarioNombre"));
                data.setVTransporte(jsonObject.getBoolean("HasTransporte"));
                data.setVAlojamiento(jsonObject.getBoolean("HasAlojamiento"));
                data.setVAlquiler(jsonObject.getBoolean("HasAlquiler"));
                data.setVAparcamiento(jsonObject.getBoolean("HasAparcamiento"));
                // Traveller is true when the trip's DNI differs from the logged-in user's ID. For
                // example, user "123" and DNI "456" give true.
                data.setTraveller(!rutinas.getConfig().getUser().getID().equals(jsonObject.getString("DNI")));
                data.setA(jsonObject.getBoolean("Incidencias"));
                data.setVs(jsonObject.getBoolean("Viajeros"));
                dataList.add(data);
            }
        }
        mAdapter.assignList(dataList);
        // The same adapter is set again after assignList so the view rebinds every row from the
        // refreshed list.
        recyclerView.setAdapter(mAdapter);
        try {
            // posList can exceed the new list size after a reload; any exception from scrolling is
            // ignored.
            recyclerView.scrollToPosition(posList);
        } catch (Exception ignored) {
        }
        // Rebuilds the options menu so it reflects the reloaded list and its selection.
        getActivity().invalidateOptionsMenu();
        if (dataList.size() > 0)
            recyclerView.setBackgroundColor(Color.WHITE);
        else recyclerView.setBackground(getResources().getDrawable(R.drawable.vaprobaciones, null));
        ((ViajesActivity) getActivity()).setDrawnerEnabled(true);
        wait.setVisibility(View.GONE);
    }

    /**
     * Shared failure path: clears the busy state, then tells a data error apart from a missing
     * network connection by checking connectivity at that moment.
     */
    private void messageBox() {
        ((ViajesActivity) getActivity()).setDrawnerEnabled(true);
        wait.setVisibility(View.GONE);
        if (rutinas.isNetworkAvailable(getContext().getApplicationContext()))
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        else
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
    }

    /**
     * Non-cancelable dialog whose single neutral button only dismisses it.
     */
    private void messageBox(String titulo, String mensaje) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(titulo)
                .setCancelable(false)
                .setMessage(mensaje)
                .setNeutralButton(getString(R.string.close), null)
                .create()
                .show();
    }

    /**
     * Builds the batch payload with the session token, server, database and user ID, plus an empty
     * trip list that setService fills.
     */
    private SendViajesAprobar send() {
        SendViajesAprobar v = new SendViajesAprobar();
        v.setToken(rutinas.getConfig().getUser().getToken());
        v.setServer(rutinas.getConfig().getServer());
        v.setBDD(rutinas.getConfig().getBDD());
        v.setUsuario(rutinas.getConfig().getUser().getID());
        v.setViajes(new ArrayList<>());
        return v;
    }

    /**
     * The note dialog starts with data's ID as text, selected so typing replaces it, and is capped
     * at max characters. OK sends a denial ("D") with the typed note for the row at position.
     * Cancel, or dismissing by back or outside touch, restores the removed row.
     */
    private void setNote(Data data, int max, final int position) {
        View promptsView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_note, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptsView);
        TextView textView = promptsView.findViewById(R.id.textView);
        final EditText editText = promptsView.findViewById(R.id.editText);
        textView.setText(data.getTitulo());
        editText.setText(data.getID());
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        editText.selectAll();
        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok),
                        (dialog, id) -> {
                            ((ViajesActivity) getActivity()).setDrawnerEnabled(false);
                            wait.setVisibility(View.VISIBLE);
                            getService(dataList.get(position).getID(), dataList.get(position).getOrigen(), dataList.get(position).getDNI(), "D", editText.getText().toString());
                        })
                .setNegativeButton(getString(R.string.cancel),
                        (dialog, id) -> mAdapter.restoreItem(position))
                .setOnCancelListener(dialog -> mAdapter.restoreItem(position));
        AlertDialog alertDialog = alertDialogBuilder.create();
        // Asks for the soft keyboard to show as soon as the dialog opens.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    private void setService() {
        RequestQueue mQueue;
        mQueue = Volley.newRequestQueue(getContext());
        mQueue.addRequestFinishedListener(r -> mQueue.stop());
        String url = rutinas.getHttps() +
                rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/" +
                "SetViajesAprobar";
        Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
        SendViajesAprobar ser = send();
        for (Data aux : dataList)
            if (aux.getIsSeleccionado())
                ser.getViajes().add(new Viaje(aux.getDNI(), Integer.valueOf(aux.getID()), aux.getOrigen()));
        if (ser.getViajes().size() > 0) {
            try {
                // JsonObjectRequest needs a JSONObject, so the Gson string is parsed back; a parse
                // failure takes the same path as a network error.
                JSONObject jsonObject = new JSONObject(gson.toJson(ser));
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                        (JSONObject response) -> {
                            if (getActivity() == null) return;
                            try {
                                boolean tokenValidado = true;
                                if (response.has("TokenResult")) {
                                    tokenValidado = comprovarToken(response.getInt("TokenResult"));
                                }
                                if (tokenValidado) leer();
                                else fin();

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
                            messageBox();
                        });
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                        10000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                mQueue.add(jsonObjectRequest);
            } catch (JSONException e) {
                ((ViajesActivity) getActivity()).setDrawnerEnabled(true);
                wait.setVisibility(View.GONE);
                messageBox();
            }
        } else leer();
    }

}
