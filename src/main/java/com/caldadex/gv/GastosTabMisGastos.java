/*
 * Shows the user's expense list and lets rows be selected, opened for editing or deleted by
 * swiping. The list comes from a remote JSON service, filtered by values held in the shared
 * Rutinas singleton, and rows are grouped under date rows. leer() disables the drawer, shows the
 * spinner and calls getService(), whose response goes through llenarList() to rebuild dataList and
 * the total. A swipe-delete marks only that row as selected, and borrar() then setService() post
 * the selected rows and call leer() again to reload. A non-zero TokenResult in either response is
 * stored in Rutinas and closes the host activity through fin(); the host must be a GastosActivity.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class GastosTabMisGastos extends Fragment
        implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {

    /**
     * Stored in rutinas.estado just before GastoActivity is opened from a row tap.
     */
    private static final int ESTADO_DATOS_GASTO = 6;
    private final Rutinas rutinas = Rutinas.getInstance();
    private RecyclerView recyclerView;
    private DataListAdapter mAdapter;
    /**
     * The adapter holds this same list, so clearing or refilling it in llenarList changes what the
     * adapter shows once assignList is called.
     */
    private final List<Data> dataList = new ArrayList<>();
    private LinearLayout ll;
    private ProgressBar wait;
    private TextView txtTotal;
    /**
     * Position of the last row opened for editing; every reload scrolls back to it, so after
     * editing the user returns to the same place.
     */
    private int posList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gastos_tab_mis_gastos, container, false);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(container.getContext());

        // Only rows whose fecha is empty react to a long press; invalidateOptionsMenu makes the
        // activity rebuild its menu for the new selection state.
        RecyclerItemLongClickListener ItemLong = (view, position) -> {
            if (dataList.get(position).getFecha().isEmpty()) {
                mAdapter.seleccionarItem(position);
                getActivity().invalidateOptionsMenu();
            }
        };

        // While any row is selected, a tap behaves like a long press; otherwise a tap on a row
        // with an empty fecha stores that row in Rutinas and opens GastoActivity for editing.
        RecyclerItemClickListener ItemClic = (view, position) -> {
            Data data = dataList.get(position);
            if (hasSelectItem()) {
                if (data.getFecha().isEmpty()) {
                    mAdapter.seleccionarItem(position);
                    getActivity().invalidateOptionsMenu();
                }
            } else {
                if (data.getFecha().isEmpty()) {
                    posList = position;
                    rutinas.estado = ESTADO_DATOS_GASTO;
                    // llenarList stores the row image as the expense type plus 4, so subtracting 4
                    // restores the type; for example, image 5 gives type 1.
                    rutinas.setTipoGasto(data.getImagen() - 4);
                    // Integer.valueOf throws NumberFormatException if dato1 is not a whole number.
                    rutinas.setSubtipoGasto(Integer.valueOf(data.getDato1()));
                    rutinas.setData(data);
                    Intent i = new Intent(getContext(), GastoActivity.class);
                    i.putExtra("inInforme", false);
                    i.putExtra("canUpdate", true);
                    i.putExtra("inAprobacion", false);
                    startActivity(i);
                }
            }
        };

        mAdapter = new DataListAdapter(dataList, ItemLong, ItemClic, 1);

        recyclerView = v.findViewById(R.id.list);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        final SwipeRefreshLayout ptr = v.findViewById(R.id.ptr);
        ptr.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        // Refreshing is switched off right after the request starts, so the pull indicator
        // vanishes at once and the progress bar covers the load.
        ptr.setOnRefreshListener(() -> {
            leer();
            ptr.setRefreshing(false);

        });

        // No drag directions and only left swipes are enabled; each swipe ends in onSwiped.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback =
                new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);

        wait = v.findViewById(R.id.progressBar);
        txtTotal = v.findViewById(R.id.textViewT);
        ll = v.findViewById(R.id.linearLayoutTotal);

        ll.setOnClickListener(v1 -> {
            Intent i = new Intent(getContext(), TotalesGastosActivity.class);
            startActivity(i);
        });

        // Starts at the top on every new view, before the first load uses it to scroll.
        posList = 0;

        // Both calls need ll, wait and txtTotal to be assigned first, so they must stay after the
        // findViewById lines.
        leerColores();
        leer();

        return v;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, final int position) {
        final int adapterPosition;
        final Data data = dataList.get(position);
        if (viewHolder instanceof DataListAdapter.MyViewHolder) {
            if (!data.getID().isEmpty()) {
                // The position is saved before removeItem, because after removal the view holder
                // no longer reports a valid adapter position for the undo.
                adapterPosition = viewHolder.getAdapterPosition();
                mAdapter.removeItem(viewHolder.getAdapterPosition());

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getContext())
                                .setTitle(getString(R.string.app_name)).setCancelable(false)
                                .setMessage(getString(R.string.gastodel))
                                .setNegativeButton(getString(R.string.action_undo), (dialog, which) ->
                                        mAdapter.restoreItem(adapterPosition))
                                .setPositiveButton(getString(R.string.action_delete), (dialog, which) -> {
                                    // Only the swiped row is sent, not the rows selected before.
                                    for (Data d : dataList) d.setIsSeleccionado(d == data);
                                    borrar();
                                });
                builder.create().show();
            } else {
                mAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * The drawer stays disabled and the spinner visible until setService's request ends, either in
     * a reload through leer or in an error message.
     */
    void borrar() {

        ((GastosActivity) getActivity()).setDrawnerEnabled(false);
        wait.setVisibility(View.VISIBLE);

        setService();
    }

    /**
     * Stores the code in rutinas.tokenResult and treats only 0 as a valid token.
     */
    private boolean comprovarToken(int TokenResult) {
        rutinas.tokenResult = TokenResult;
        return TokenResult == 0;
    }

    /**
     * Runs after a rejected token: it re-enables the drawer, resets rutinas.menuId to -1 and
     * closes the host activity.
     */
    private void fin() {
        ((GastosActivity) getActivity()).setDrawnerEnabled(true);
        wait.setVisibility(View.GONE);
        rutinas.menuId = -1;
        getActivity().finish();
    }

    /**
     * Builds the GET URL from the connection settings and the filters, then sends it once with a
     * 10 second timeout. Success with a valid token fills the list; a parse error or network error
     * re-enables the UI and shows a message.
     */
    private void getService() {

        RequestQueue queue = Volley.newRequestQueue(getContext());
        // Each call makes its own queue; stopping it when its single request finishes keeps its
        // worker threads from lingering.
        queue.addRequestFinishedListener(r -> queue.stop());

        String url = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetGastosFiltro?" +
                "token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) +
                "&server=" + rutinas.getConfig().getServer() +
                "&bdd=" + rutinas.getConfig().getBDD() +
                "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID()) +
                "&empresa=" + rutinas.encode(rutinas.getConfig().getEmpresa().getNIF()) +
                "&pais=#PAIS#" +
                "&moneda=#MONEDA#" +
                "&proyecto=#PROYECTO#" +
                "&viaje=#VIAJE#" +
                "&tarjeta=#TARJETA#" +
                "&desde=#DESDE#" +
                "&hasta=#HASTA#" +
                "&estado=#ESTADO#" +
                "&tipogasto=#TIPOGASTO#";

        // Each #NAME# placeholder is swapped for the encoded filter value; String.replace changes
        // every occurrence, and each placeholder appears once.
        Filtros f = rutinas.getFiltros();
        url = url.replace("#PAIS#", rutinas.encode(f.getPais()));
        url = url.replace("#MONEDA#", rutinas.encode(f.getMoneda()));
        url = url.replace("#PROYECTO#", rutinas.encode(f.getProyecto()));
        url = url.replace("#VIAJE#", rutinas.encode(f.getViaje()));
        url = url.replace("#TARJETA#", rutinas.encode(f.getTarjeta()));
        url = url.replace("#DESDE#", rutinas.encode(f.getDesde()));
        url = url.replace("#HASTA#", rutinas.encode(f.getHasta()));
        url = url.replace("#ESTADO#", rutinas.encode(f.getEstado()));
        url = url.replace("#TIPOGASTO#", rutinas.encode(f.getTipoGasto()));

        StringRequest getReq = new StringRequest(Request.Method.GET, url,
                response -> {
                    // The fragment may be detached by the time the reply arrives; getActivity() is
                    // then null and all UI work is skipped.
                    if (getActivity() == null) return;
                    try {
                        JSONObject jObj = new JSONObject(response);
                        JSONObject jSon = jObj.getJSONObject("GetGastosFiltroResult");

                        // Compruebo el token
                        boolean tokenOk = true;
                        // A reply without TokenResult counts as a valid token.
                        if (jSon.has("TokenResult")) {
                            tokenOk = comprovarToken(jSon.getInt("TokenResult"));
                        }
                        if (tokenOk) {
                            llenarList(jSon);
                        } else {
                            fin();
                        }

                    } catch (JSONException e) {
                        ((GastosActivity) getActivity()).setDrawnerEnabled(true);
                        wait.setVisibility(View.GONE);
                        messageBox();
                    }
                },

                error -> {
                    if (getActivity() == null) return;
                    ((GastosActivity) getActivity()).setDrawnerEnabled(true);
                    wait.setVisibility(View.GONE);
                    messageBox();
                });
        // 10000 ms timeout and 0 retries, so a slow server gives one error instead of duplicate
        // requests.
        getReq.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(getReq);
    }

    /**
     * Linear scan that stops at the first selected row; an empty list gives false.
     */
    public boolean hasSelectItem() {

        for (Data d : dataList) {
            if (d.getIsSeleccionado()) {
                return true;
            }
        }
        return false;
    }

    void leer() {

        ((GastosActivity) getActivity()).setDrawnerEnabled(false);
        wait.setVisibility(View.VISIBLE);

        getService();
    }

    /**
     * Paints the totals bar with a left-to-right gradient from colorDark to color when both are
     * set; otherwise the layout's own background stays. The stored values have no leading '#', so
     * one is prepended, e.g. "FF0000" becomes "#FF0000".
     */
    private void leerColores() {
        if (!rutinas.getConfig().getColor().isEmpty() &&
                !rutinas.getConfig().getColorDark().isEmpty()) {

            int[] colores = new int[2];
            colores[0] = Color.parseColor("#" + rutinas.getConfig().getColorDark());
            colores[1] = Color.parseColor("#" + rutinas.getConfig().getColor());

            GradientDrawable degradado = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT, colores);

            ll.setBackground(degradado);
        }
    }

    /**
     * Rebuilds dataList from the Datos array; a null or missing Datos leaves the list empty and
     * the total 0. A date row is added whenever an element's Fecha differs from the previous
     * element's, so dates A, A, B give a date row, two expenses, a date row, one expense.
     * Afterwards it updates the total, the adapter, the scroll position, the menu, the drawer and
     * the background.
     */
    private void llenarList(JSONObject jSon) throws JSONException {
        dataList.clear();
        double total = 0;
        if (!jSon.isNull("Datos")) {
            JSONArray datos = jSon.getJSONArray("Datos");

            String fecha = "";
            for (int i = 0; i < datos.length(); i++) {
                JSONObject o = datos.getJSONObject(i);
                Data data;
                if (!fecha.equals(o.getString("Fecha"))) {
                    fecha = o.getString("Fecha");
                    data = new Data(rutinas.hoyDOW(fecha));
                    dataList.add(data);
                }

                // An empty SubTipo is stored as "0", while subTipo() gets the raw value and skips
                // its lookup when it is empty.
                String subt = o.getString("SubTipo").isEmpty() ? "0" : o.getString("SubTipo");

                // Type "1" rows show kilometres times cost per km as the second line. Rows already
                // in the configured currency have no second line. Any other row shows its original
                // Total, its currency and the Cambio rate formatted with dec8.
                if (o.getString("Tipo").equals("1")) {
                    // The image index is Tipo + 4; the click handler and setService subtract 4 to
                    // get the type back.
                    data = new Data(Integer.valueOf(o.getString("Tipo")) + 4,
                            subTipo(o.getString("Tipo"), o.getString("SubTipo")),
                            o.getString("NombreComercial"),
                            rutinas.dec2.format(o.getDouble("Importe")) + " " + rutinas.getConfig().getMoneda().getID(),
                            rutinas.dec1.format(o.getDouble("TotalKms")) + " km * " +
                                    rutinas.dec2.format(o.getDouble("CosteKm")) + " " + rutinas.getConfig().getMoneda().getID(),
                            o.getString("Fecha"), o.getString("Hora"), o.getString("DNI"), o.getInt("Color"), subt);
                } else if (o.getString("Moneda").equals(rutinas.getConfig().getMoneda().getID())) {
                    data = new Data(Integer.valueOf(o.getString("Tipo")) + 4,
                            subTipo(o.getString("Tipo"), o.getString("SubTipo")),
                            o.getString("NombreComercial"),
                            rutinas.dec2.format(o.getDouble("Importe")) + " " + rutinas.getConfig().getMoneda().getID(),
                            "",
                            o.getString("Fecha"), o.getString("Hora"), o.getString("DNI"), o.getInt("Color"), subt);
                } else {
                    data = new Data(Integer.valueOf(o.getString("Tipo")) + 4,
                            subTipo(o.getString("Tipo"), o.getString("SubTipo")),
                            o.getString("NombreComercial"),
                            rutinas.dec2.format(o.getDouble("Importe")) + " " + rutinas.getConfig().getMoneda().getID(),
                            rutinas.dec2.format(o.getDouble("Total")) + " " + o.getString("Moneda") + " * " + rutinas.dec8.format(o.getDouble("Cambio")),
                            o.getString("Fecha"), o.getString("Hora"), o.getString("DNI"), o.getInt("Color"), subt);
                }

                data.setEM(o.getBoolean("IsEntradaManual"));
                // The card flag is set whenever TarjetaID is non-zero.
                data.setPT(o.getInt("TarjetaID") != 0);
                data.setP(o.getBoolean("IsProyecto"));
                data.setV(o.getBoolean("IsViaje"));
                data.setF(o.getBoolean("IsFactura"));
                data.setI(o.getBoolean("IsInvitacion"));
                data.setR(o.getBoolean("IsRechazo"));
                // Importe is summed for every row whatever its branch, and it is shown with the
                // configured currency.
                total += o.getDouble("Importe");

                dataList.add(data);
            }
        }
        txtTotal.setText(rutinas.dec2.format(total) + " " + rutinas.getConfig().getMoneda().getID());

        // The adapter is set again after assignList, so the RecyclerView rebinds the whole new
        // list before it scrolls.
        mAdapter.assignList(dataList);
        recyclerView.setAdapter(mAdapter);
        try {
            // posList may lie past the end of a list that has become shorter, and any exception
            // thrown by the scroll is ignored.
            recyclerView.scrollToPosition(posList);
        } catch (Exception ignored) {
        }

        getActivity().invalidateOptionsMenu();

        ((GastosActivity) getActivity()).setDrawnerEnabled(true);

        wait.setVisibility(View.GONE);

        // An empty result shows the vgastos drawable instead of a white list; ll's visibility is
        // changed only when there are rows.
        if (dataList.size() > 0) {
            recyclerView.setBackgroundColor(Color.WHITE);
            ll.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setBackground(getResources().getDrawable(R.drawable.vgastos, null));
        }
    }

    /**
     * Re-enables the UI and picks the message by connectivity: a data error when the network is
     * up, a no-connection notice otherwise.
     */
    private void messageBox() {
        ((GastosActivity) getActivity()).setDrawnerEnabled(true);
        wait.setVisibility(View.GONE);
        if (rutinas.isNetworkAvailable(getContext().getApplicationContext())) {
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        } else {
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
        }
    }

    private void messageBox(String strTitulo, String strMensaje) {
        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(getContext());
        alertDialog.setTitle(strTitulo);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(strMensaje);
        alertDialog.setNeutralButton(getString(R.string.close), null);
        alertDialog.create().show();
    }

    /**
     * Envelope holding the user's token, server and database; its gastos list starts empty and
     * setService fills it.
     */
    private SendGastos send() {
        SendGastos send = new SendGastos();
        send.setToken(rutinas.getConfig().getUser().getToken());
        send.setServer(rutinas.getConfig().getServer());
        send.setBDD(rutinas.getConfig().getBDD());
        send.setGastos(new ArrayList<>());
        return send;
    }

    /**
     * Posts every selected row to SetGastos; each entry carries the user ID, the type (image minus
     * 4), the row ID and its origin. If nothing is selected it skips the request and just reloads.
     * A reply with a valid token reloads the list, and a rejected token closes the activity.
     */
    private void setService() {

        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(r -> queue.stop());

        String url = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/SetGastos";

        // Only fields marked with @Expose are written, and null fields are written as JSON null
        // instead of being left out.
        Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation()
                .create();

        SendGastos send = send();

        for (Data data : dataList) {
            if (data.getIsSeleccionado()) {
                send.getGastos().add(new
                        SendGasto(rutinas.getConfig().getUser().getID(),
                        data.getImagen() - 4, data.getID(), data.getOrigen()));
            }
        }

        if (send.getGastos().size() > 0) {
            try {
                JSONObject jSon = new JSONObject(gson.toJson(send));
                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,
                        jSon,
                        response -> {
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
                            } catch (JSONException e) {
                                ((GastosActivity) getActivity()).setDrawnerEnabled(true);
                                wait.setVisibility(View.GONE);
                                messageBox();
                            }

                        },
                        error -> {
                            if (getActivity() == null) return;
                            ((GastosActivity) getActivity()).setDrawnerEnabled(true);
                            wait.setVisibility(View.GONE);
                            messageBox();
                        });
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                queue.add(jsonObjReq);


            } catch (JSONException e) {
                ((GastosActivity) getActivity()).setDrawnerEnabled(true);
                wait.setVisibility(View.GONE);
                messageBox();
            }
        } else {
            leer();
        }
    }

    /**
     * Returns the upper-cased label for a row: the type name from rutinas.tipoGasto, or the
     * SubtiposGasto description when a subtype is given. The lookup tries the current language
     * first and then language 1; for example, with language 2 and no row for it, the language 1
     * text is used, and if neither exists the type name stays.
     */
    private String subTipo(String tipo, String subTipo) {

        String descripcion = rutinas.tipoGasto(Integer.valueOf(tipo), getContext());

        String idioma = rutinas.idioma();
        String sql;

        if (!subTipo.isEmpty()) {
            // parseInt throws NumberFormatException for text that is not a whole number, so only
            // numbers reach the query.
            int tipoId = Integer.parseInt(tipo.trim());
            int subTipoId = Integer.parseInt(subTipo.trim());
            sql = "SELECT Descripcion FROM SubtiposGasto WHERE " +
                    "Tipo=" + tipoId + " and " +
                    "Subtipo=" + subTipoId + " and Idioma=" + idioma;
            Cursor cursor = rutinas.db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                descripcion = cursor.getString(0);
            } else {
                // Sin descripción en el idioma actual: se busca en el idioma 1
                if (!idioma.equals("1")) {
                    // The first cursor is closed before the variable is reused; the close after
                    // this block handles whichever cursor is current.
                    cursor.close();
                    sql = "SELECT Descripcion FROM SubtiposGasto WHERE " +
                            "Tipo=" + tipoId + " and " +
                            "Subtipo=" + subTipoId + " and Idioma=1";
                    cursor = rutinas.db.rawQuery(sql, null);
                    if (cursor.moveToFirst()) {
                        descripcion = cursor.getString(0);
                    }
                }
            }
            cursor.close();
        }

        return descripcion.toUpperCase();
    }
}
