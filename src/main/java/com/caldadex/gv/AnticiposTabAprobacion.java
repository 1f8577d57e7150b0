/*
 * Shows the advance requests waiting for approval and lets the user deny, validate or approve them
 * through a web service. leer and getService load the rows with a GET request, and llenarList
 * turns them into a list in which each new Fecha value starts a header row. Swiping a row opens a
 * deny-note dialog or an amount dialog, and their OK buttons call the second getService. aprobar
 * posts the selected rows through setService. After each successful write the list is reloaded
 * with leer, and any non-zero TokenResult makes fin close the activity. State shared with other
 * screens goes through the Rutinas singleton: estado, data, tokenResult and menuId.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputFilter;
import android.text.InputType;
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

public class AnticiposTabAprobacion extends Fragment implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {

    /**
     * Passed as the first Data argument when building the prompt for the deny and amount dialogs.
     */
    private static final int ESTADO_NOTA = 75;
    /**
     * Stored in rutinas.estado, together with the tapped row in rutinas.setData, just before
     * AnticipoActivity is started.
     */
    private static final int ESTADO_DATOS_ANTICIPO = 6;

    /**
     * Set by a long press on a row whose getFecha() is not empty, so the tap handler ignores the
     * next tap once and then clears the flag.
     */
    private boolean invalidaClick;
    /**
     * Position of the row last opened by a tap; llenarList scrolls back to it after each reload.
     */
    private int posList;

    private final Rutinas rutinas = Rutinas.getInstance();

    private RecyclerView recyclerView;
    private final List<Data> dataList = new ArrayList<>();
    private DataListAdapter mAdapter;

    private ProgressBar wait;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.anticipos_tab_aprobacion, container, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(container.getContext());

        // A long press only toggles selection on rows whose getFecha() is empty; any other row
        // just arms invalidaClick. The options menu is rebuilt so it can reflect the new
        // selection.
        RecyclerItemLongClickListener itemLongClickListener = (v, position) -> {
            Data item = dataList.get(position);
            invalidaClick = false;
            if (item.getFecha().isEmpty()) {
                mAdapter.seleccionarItem(position);
                getActivity().invalidateOptionsMenu();
            } else {
                invalidaClick = true;
            }
        };

        // While any row is selected, a tap toggles selection in the same way as a long press.
        // Otherwise a tap opens the row in AnticipoActivity in read-only approval mode, unless
        // invalidaClick has to swallow it first.
        RecyclerItemClickListener itemClickListener = (v, position) -> {
            Data item = dataList.get(position);
            if (hasSelectItem()) {
                if (item.getFecha().isEmpty()) {
                    mAdapter.seleccionarItem(position);
                    getActivity().invalidateOptionsMenu();
                }
            } else {
                if (invalidaClick) {
                    invalidaClick = false;
                } else {
                    if (item.getFecha().isEmpty()) {
                        posList = position;
                        rutinas.estado = ESTADO_DATOS_ANTICIPO;
                        rutinas.setData(item);
                        Intent intent = new Intent(getContext(), AnticipoActivity.class);
                        intent.putExtra("canUpdate", false);
                        intent.putExtra("inAprobacion", true);
                        startActivity(intent);
                    }
                }
            }
        };

        mAdapter = new DataListAdapter(dataList, itemLongClickListener, itemClickListener, 2);
        recyclerView = view.findViewById(R.id.list);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        //add item touch callback
        RecyclerItemTouchHelper callback =
                new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, this);
        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);

        ConstraintLayout coordinatorLayout = view.findViewById(R.id.coordinator_layout);
        wait = view.findViewById(R.id.progressBar);
        posList = 0;

        // The first load starts as soon as the view exists; the RecyclerView and the progress bar
        // must be assigned before this call because the callbacks use them.
        leer();

        return view;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        // A swipe on a row with an empty ID is undone by redrawing that position. Left opens the
        // deny dialog with a 150-character note; right opens the amount dialog, which is editable
        // only when getDato1() is "S".
        Data item = dataList.get(position);
        if (viewHolder instanceof DataListAdapter.MyViewHolder) {
            if (!item.getID().isEmpty()) {
                // The row leaves the adapter before the dialog opens. Either dialog puts it back
                // with restoreItem when left with Cancel, back or a tap outside.
                mAdapter.removeItem(position);
                if (direction == ItemTouchHelper.LEFT) {
                    // opción no aprobar
                    setNote(new Data(ESTADO_NOTA, getString(R.string.motivo), "", ""), 150, position, item);
                } else {
                    setNumber(new Data(ESTADO_NOTA, getString(R.string.importev), rutinas.dec2.format(item.getIV()),
                            String.valueOf(item.getIV())), true, false, item.getDato1().equals("S"), position, item);
                }
            } else {
                // refrescar la línea seleccionada
                mAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Locks the drawer and shows the spinner before the POST. Every outcome of setService unlocks
     * them again, either through leer/llenarList or through the error paths.
     */
    void aprobar() {
        ((AnticiposActivity) getActivity()).setDrawnerEnabled(false);
        wait.setVisibility(ProgressBar.VISIBLE);
        setService();
    }

    /**
     * Keeps the result in rutinas.tokenResult for code that runs after this screen closes; only 0
     * lets the caller go on to use the data.
     */
    private boolean comprovarToken(int tokenResult) {
        rutinas.tokenResult = tokenResult;
        return (tokenResult == 0);
    }

    /**
     * Ends the screen when the token is rejected. menuId is reset to -1 in the shared Rutinas
     * before the activity finishes.
     */
    private void fin() {
        ((AnticiposActivity) getActivity()).setDrawnerEnabled(true);
        wait.setVisibility(ProgressBar.GONE);
        rutinas.menuId = -1;
        getActivity().finish();
    }

    private void getService() {
        // Each call makes its own queue and stops it when its one request finishes, so no queue
        // outlives its request.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(r -> queue.stop());

        String url = rutinas.getHttps() + rutinas.getConfig().getIP()
                + rutinas.URI + "GetACuentasAprobacion?token="
                + rutinas.encode(rutinas.getConfig().getUser().getToken()) +
                "&server=" + rutinas.getConfig().getServer() +
                "&bdd=" + rutinas.getConfig().getBDD() +
                "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID());

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    // The fragment may already be detached when the response arrives; touching
                    // getActivity() would then fail, so the reply is dropped.
                    if (getActivity() == null) return;
                    try {
                        JSONObject data = new JSONObject(response).getJSONObject("GetACuentasAprobacionResult");
                        boolean cargarDatos = true;
                        // A reply without TokenResult counts as valid, so cargarDatos stays true.
                        if (data.has("TokenResult")) cargarDatos = comprovarToken(data.getInt("TokenResult"));
                        if (cargarDatos) {
                            llenarList(data);
                        } else fin();
                    } catch (JSONException e) {
                        ((AnticiposActivity) getActivity()).setDrawnerEnabled(true);
                        wait.setVisibility(ProgressBar.GONE);
                        messageBox();
                    }
                }, error -> {
            if (getActivity() == null) return;
            ((AnticiposActivity) getActivity()).setDrawnerEnabled(true);
            wait.setVisibility(ProgressBar.GONE);
            messageBox();
        });

        // 10-second timeout and 0 retries, so a slow server produces one error dialog instead of
        // repeated calls.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(getRequest);
    }

    /**
     * dv is "D" to deny, with the note in observaciones and 0 as the amount, or "V" to validate,
     * with the amount in validado and empty observations. fecha and hora take the item's ID and
     * Origen.
     */
    private void getService(Data item, String dv, String observaciones, double validado) {
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(r -> queue.stop());

        // fecha and hora are not encoded, unlike the other user-supplied values; validado is sent
        // as String.valueOf(double), so an amount of 25 becomes "25.0".
        String url = rutinas.getHttps() + rutinas.getConfig().getIP()
                + rutinas.URI + "GetDenegarValidarACuenta?token="
                + rutinas.encode(rutinas.getConfig().getUser().getToken()) +
                "&server=" + rutinas.getConfig().getServer() +
                "&bdd=" + rutinas.getConfig().getBDD() +
                "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID()) +
                "&dni=" + item.getDNI() +
                "&fecha=" + item.getID() +
                "&hora=" + item.getOrigen() +
                "&validado=" + rutinas.encode(String.valueOf(validado)) +
                "&observaciones=" + rutinas.encode(observaciones) +
                "&dv=" + rutinas.encode(dv);

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    if (getActivity() == null) return;
                    try {
                        JSONObject data = new JSONObject(response).getJSONObject("GetDenegarValidarACuentaResult");
                        boolean cargarDatos = true;
                        if (data.has("TokenResult")) cargarDatos = comprovarToken(data.getInt("TokenResult"));
                        if (cargarDatos) {
                            // Reloading rebuilds dataList from the server, which drops the removed
                            // row or shows the updated amount; the swiped row is not restored on
                            // this path.
                            leer();
                        } else fin();
                    } catch (JSONException e) {
                        ((AnticiposActivity) getActivity()).setDrawnerEnabled(true);
                        wait.setVisibility(ProgressBar.GONE);
                        messageBox();
                    }
                }, error -> {
            if (getActivity() == null) return;
            ((AnticiposActivity) getActivity()).setDrawnerEnabled(true);
            wait.setVisibility(ProgressBar.GONE);
            messageBox();
        });

        getRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(getRequest);
    }

    /**
     * Linear scan over every row; it is used both by the tap handler and when deciding what to
     * approve.
     */
    public boolean hasSelectItem() {
        for (Data item : dataList) {
            if (item.getIsSeleccionado()) return true;
        }
        return false;
    }

    void leer() {
        ((AnticiposActivity) getActivity()).setDrawnerEnabled(false);
        wait.setVisibility(ProgressBar.VISIBLE);
        getService();
    }

    private void llenarList(JSONObject dato) throws JSONException {
        // A null Datos leaves the list empty, which later swaps the white background for the
        // empty-state drawable.
        dataList.clear();
        if (!dato.isNull("Datos")) {
            JSONArray datos = dato.getJSONArray("Datos");
            String fecha = "";
            String canEditValidado = "N";
            for (int i = 0; i < datos.length(); i++) {
                JSONObject data = datos.getJSONObject(i);
                // Headers follow the order of the reply: Fecha values A, A, B give header A, two
                // rows, header B, one row. An unsorted reply such as A, B, A gives three headers.
                if (!fecha.equals(data.getString("Fecha"))) {
                    fecha = data.getString("Fecha");
                    Data nueva = new Data(rutinas.hoyDOW(fecha));
                    dataList.add(nueva);
                }
                // canEditValidado is recomputed for each row and ends up as the tenth Data
                // argument, "S" or "N".
                canEditValidado = data.getBoolean("PuedeEditarImporteValidado") ? "S" : "N";
                Data nueva;
                // With nothing validated yet, the amount text is Total and the validated text is
                // empty. Otherwise both texts show Validado. The numeric last argument is Total in
                // both cases.
                if (data.getDouble("Validado") == 0) {
                    nueva = new Data(
                            1, data.getString("Motivo"),
                            data.getString("UsuarioNombre"),
                            rutinas.dec2.format(data.getDouble("Total")) + " " + data.getString("Moneda"),
                            "",
                            data.getString("Fecha"),
                            data.getString("Hora"),
                            data.getString("DNI"),
                            10,
                            canEditValidado,
                            data.getDouble("Total")
                    );
                } else {
                    nueva = new Data(
                            1,
                            data.getString("Motivo"),
                            data.getString("UsuarioNombre"),
                            rutinas.dec2.format(data.getDouble("Validado")) + " " + data.getString("Moneda"),
                            rutinas.dec2.format(data.getDouble("Validado")) + " " + data.getString("Moneda"),
                            data.getString("Fecha"),
                            data.getString("Hora"),
                            data.getString("DNI"),
                            10,
                            canEditValidado,
                            data.getDouble("Total")
                    );
                }
                nueva.setP(data.getBoolean("IsProyecto"));
                nueva.setV(data.getBoolean("IsViaje"));
                dataList.add(nueva);
            }
        }
        // The adapter is assigned again after the new list so the RecyclerView rebinds every row.
        mAdapter.assignList(dataList);
        recyclerView.setAdapter(mAdapter);
        // Any exception from scrolling to a stale posList, for example after the list shrank, is
        // ignored so the load still completes.
        try {
            recyclerView.scrollToPosition(posList);
        } catch (Exception ignored) {
        }
        // The list was rebuilt with no rows selected, so the menu is refreshed to match.
        getActivity().invalidateOptionsMenu();
        if (dataList.size() > 0) {
            recyclerView.setBackgroundColor(Color.WHITE);
        } else recyclerView.setBackground(getResources().getDrawable(R.drawable.vaprobaciones, null));

        ((AnticiposActivity) getActivity()).setDrawnerEnabled(true);
        wait.setVisibility(ProgressBar.GONE);
    }

    /**
     * Unlocks the UI, then picks the message: a generic data error while the network is available,
     * otherwise a no-connection alert.
     */
    private void messageBox() {
        ((AnticiposActivity) getActivity()).setDrawnerEnabled(true);
        wait.setVisibility(ProgressBar.GONE);
        if (rutinas.isNetworkAvailable(getContext().getApplicationContext()))
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        else messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
    }

    /**
     * Not cancelable, so only the Close button dismisses it.
     */
    private void messageBox(String titulo, String message) {
        new AlertDialog.Builder(getContext())
                .setTitle(titulo)
                .setCancelable(false)
                .setMessage(message)
                .setNeutralButton(getString(R.string.close), null)
                .create()
                .show();
    }

    /**
     * Fills the credentials shared by every call and leaves ACuentas empty; setService adds one
     * entry per selected row.
     */
    private SendAnticiposAprobar send() {
        SendAnticiposAprobar sendaprobar = new SendAnticiposAprobar();
        sendaprobar.setToken(rutinas.getConfig().getUser().getToken());
        sendaprobar.setServer(rutinas.getConfig().getServer());
        sendaprobar.setBDD(rutinas.getConfig().getBDD());
        sendaprobar.setUsuario(rutinas.getConfig().getUser().getID());
        sendaprobar.setACuentas(new ArrayList<>());
        return sendaprobar;
    }

    /**
     * Prompts for the deny note, prefilled with dato.getID() and limited to longitud characters.
     * OK sends dv "D" with the note and 0 as the amount.
     */
    private void setNote(final Data dato, int longitud, final int position, final Data item) {
        LayoutInflater li = LayoutInflater.from(getContext());
        View dialogView = li.inflate(R.layout.dialog_input_note, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getContext());
        alertDialogBuilder.setView(dialogView);

        final TextView textView = dialogView.findViewById(R.id.textView);
        final EditText editText = dialogView.findViewById(R.id.editText);

        textView.setText(dato.getTitulo());
        editText.setText(dato.getID());
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(longitud)});
        editText.selectAll();

        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), (dialog, id) -> {
                    ((AnticiposActivity) getActivity()).setDrawnerEnabled(false);
                    wait.setVisibility(ProgressBar.VISIBLE);
                    // no aprobar
                    getService(item, "D", editText.getText().toString(), 0);
                })
                .setNegativeButton(getString(R.string.cancel),
                        (dialog, id) -> mAdapter.restoreItem(position))
                .setOnCancelListener(dialog -> mAdapter.restoreItem(position));
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * Prompts for the validated amount, prefilled from dato.getID(), and sends dv "V" with the
     * parsed value on OK. The flags choose the keyboard: this class always passes decimal=true and
     * signed=false, so only unsigned decimals can be typed.
     */
    private void setNumber(final Data dato, boolean decimal, boolean signed, boolean editable, final int position, final Data item) {
        LayoutInflater li = LayoutInflater.from(getContext());
        View dialogView = li.inflate(R.layout.dialog_input_number, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getContext());

        String text = dato.getID();
        alertDialogBuilder.setView(dialogView);
        final TextView textView = dialogView.findViewById(R.id.textView);
        final EditText editText = dialogView.findViewById(R.id.editText);

        textView.setText(dato.getTitulo());
        // Zero shows an empty field. Otherwise trailing zeros and then a bare point are stripped:
        // "12.0" becomes "12." and then "12", while "12.5" is left unchanged.
        if (Double.valueOf(text) == 0) text = "";
        else {
            while (text.endsWith("0")) {
                text = text.substring(0, text.length() - 1);
            }
            if (text.endsWith(".")) {
                text = text.substring(0, text.length() - 1);
            }
        }
        editText.setText(text);
        editText.selectAll();
        // With editing disabled, OK can still validate the prefilled amount as it stands.
        editText.setEnabled(editable);
        if (signed && decimal)
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        if (signed && !decimal)
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        if (!signed && decimal)
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), (dialog, id) -> {
                    // An empty field is no amount: OK then acts like Cancel.
                    if (editText.getText().toString().isEmpty()) {
                        dialog.cancel();
                        return;
                    }
                    // Parsed with the '.' decimal separator that the number keyboard produces.
                    double valor = Double.valueOf(editText.getText().toString());
                    ((AnticiposActivity) getActivity()).setDrawnerEnabled(false);
                    wait.setVisibility(ProgressBar.VISIBLE);
                    // aprobar
                    getService(item, "V", "", valor);
                })
                .setNegativeButton(getString(R.string.cancel),
                        (dialog, id) -> dialog.cancel())
                .setOnCancelListener(dialog -> mAdapter.restoreItem(position));
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    private void setService() {
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(r -> queue.stop());

        String url = rutinas.getHttps() + rutinas.getConfig().getIP()
                + rutinas.URI + "SetACuentasAprobar";

        // Nulls are written out and only @Expose fields are serialized; the JSON text is then
        // turned into a JSONObject because JsonObjectRequest takes one as its body.
        final Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
        final SendAnticiposAprobar data = send();
        // Each selected row contributes its DNI, ID, Origen and IV, the same date, time and amount
        // values that the single deny or validate call sends.
        for (Data d : dataList) if (d.getIsSeleccionado())
            data.getACuentas().add(new SendAnticipoAprobar(
                    d.getDNI(),
                    d.getID(),
                    d.getOrigen(),
                    d.getIV()
            ));
        // With nothing selected no POST is made, and leer alone reloads the list and clears the
        // spinner that aprobar showed.
        if (data.getACuentas().size() > 0) {
            try {
                JSONObject sendData = new JSONObject(gson.toJson(data));

                JsonObjectRequest jsObjRequest = new JsonObjectRequest
                        (Request.Method.POST, url, sendData, response -> {
                            if (getActivity() == null) return;
                            try {
                                boolean cargarDatos = true;
                                // This reply is read at its top level, while the GET replies are
                                // wrapped under a "...Result" key.
                                if (response.has("TokenResult"))
                                    cargarDatos = comprovarToken(response.getInt("TokenResult"));
                                if (cargarDatos) {
                                    leer();
                                } else fin();
                            } catch (JSONException e) {
                                ((AnticiposActivity) getActivity()).setDrawnerEnabled(true);
                                wait.setVisibility(ProgressBar.GONE);
                                messageBox();
                            }
                        }, error -> {
                    if (getActivity() == null) return;
                    ((AnticiposActivity) getActivity()).setDrawnerEnabled(true);
                    wait.setVisibility(ProgressBar.GONE);
                    messageBox();
                });

                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                queue.add(jsObjRequest);
            } catch (JSONException e) {
                ((AnticiposActivity) getActivity()).setDrawnerEnabled(true);
                wait.setVisibility(ProgressBar.GONE);
                messageBox();
            }
        } else leer();
    }
}
