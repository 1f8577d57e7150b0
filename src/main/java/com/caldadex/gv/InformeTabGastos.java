/*
 * Shows the expenses of one report inside InformeActivity as a RecyclerView list grouped under
 * date header rows, and lets the user open, select, delete or, in approval mode, reject them.
 * onCreateView picks the adapter mode and gestures from the activity's inAprobacion,
 * canQuitarGastos and color fields, then leer() starts the load. getService fetches the rows from
 * the web service, llenarList rebuilds dataList and the activity's header total, and setService or
 * setServiceRechazo post changes and call leer() again on success. State is shared through the
 * Rutinas singleton (configuration, token result, current expense) and through fields read from
 * the parent activity, so the fragment must be attached to an InformeActivity.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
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

/**
 * Implements the swipe listener interface so RecyclerItemTouchHelper reports swipes to onSwiped.
 */
public class InformeTabGastos extends Fragment implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {
    /**
     * Value written into rutinas.estado before GastoActivity is started from a row click.
     */
    private final static int ESTADO_DATOS_GASTO = 6;
    /**
     * First constructor argument of the placeholder Data that carries the title of the
     * rejection-reason dialog.
     */
    private final static int ESTADO_NOTA = 75;

    private final Rutinas rutinas = Rutinas.getInstance();
    private final List<Data> dataList = new ArrayList<>();
    private RecyclerView recyclerView;
    private DataListAdapter mAdapter;
    private ConstraintLayout coordinatorLayout;
    /**
     * Progress bar shown while each network request runs and hidden again by every success, error
     * and parse-failure path.
     */
    private ProgressBar wait;
    /**
     * Copied from InformeActivity when the view is created; the code allows editing only when it
     * is above 2, shows the add button without closing access only when it is 3, and shows the
     * validated total when it is 1.
     */
    private int color;
    /**
     * Set when a long press is refused, so that the click which follows is swallowed once.
     */
    private boolean invalidaClick;

    /**
     * Position of the last opened row, used by llenarList to scroll back after a reload; reset to
     * 0 on each view creation.
     */
    private int posList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FloatingActionButton fab;

        View v = inflater.inflate(R.layout.informe_tab_gastos, container, false);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(container.getContext());

        // Read before the listeners are built, because both lambdas and the add-button logic test
        // it.
        color = ((InformeActivity) getActivity()).color;

        // Click handler shared by all adapter modes. While any row is selected, clicks go to
        // seleccionarItem instead of opening; otherwise a click opens the expense editor. Only
        // rows whose getFecha() is empty react at all.
        final RecyclerItemClickListener itemClick = (view, position) -> {
            Data IE = dataList.get(position);
            if (hasSelectItem()) {
                if (IE.getFecha().isEmpty()) {
                    // Selecting needs both color > 2 and closing access in the configuration;
                    // otherwise the user only gets a snackbar.
                    if (color > 2 && rutinas.getConfig().getAccesoCierres()) {
                        mAdapter.seleccionarItem(position);
                        getActivity().invalidateOptionsMenu();
                    } else {
                        Snackbar.make(coordinatorLayout, getString(R.string.gastonot), Snackbar.LENGTH_LONG).setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent)).show();
                    }
                }
            } else {
                if (invalidaClick) {
                    invalidaClick = false;
                } else {
                    if (IE.getFecha().isEmpty()) {
                        // Remembered so that the list returns to this row when it is reloaded
                        // after the editor.
                        posList = position;
                        rutinas.estado = ESTADO_DATOS_GASTO;
                        // Undoes the +4 offset that llenarList adds to Tipo to pick the image,
                        // e.g. imagen 5 gives type 1. getDato1 must hold an integer string or
                        // Integer.valueOf throws.
                        rutinas.setTipoGasto(IE.getImagen() - 4);
                        rutinas.setSubtipoGasto(Integer.valueOf(IE.getDato1()));
                        // The editor gets the row through the Rutinas singleton, not through the
                        // intent, so these setters must run before startActivity.
                        rutinas.setData(IE);
                        Intent i = new Intent(getContext(), GastoActivity.class);
                        // canUpdate is true only when color is above 2; the other extras pass the
                        // report context and the approval permissions from the activity.
                        i.putExtra("canUpdate", color > 2);
                        i.putExtra("inInforme", true);
                        i.putExtra("inAprobacion", ((InformeActivity) getActivity()).inAprobacion);
                        i.putExtra("canEditIV", ((InformeActivity) getActivity()).canEditarImporteValidado);
                        startActivity(i);
                    }
                }
            }
        };
        // In approval mode the adapter gets no long-press listener; the last argument differs by
        // whether expenses may be removed.
        if (((InformeActivity) getActivity()).inAprobacion) {
            if (((InformeActivity) getActivity()).canQuitarGastos) // SECCION TAB Aprobacion INFORME CON PODER QUITAR GASTOS
                mAdapter = new DataListAdapter(dataList, null, itemClick, 2);
             else // SECCION TAB Aprobacion INFORME SIN PODER QUITAR GASTOS
                mAdapter = new DataListAdapter(dataList, null, itemClick, 0);
        } else { // SECCION TAB GASTOS
            // A long press starts selection under the same rules as a click while selection is
            // active.
            final RecyclerItemLongClickListener itemLongInformeClick = (view, position) -> {
                final Data IE = dataList.get(position);
                // Because invalidaClick is cleared here, a refused long press always takes the
                // else branch below, sets the flag and shows the snackbar; the click that follows
                // then only clears the flag.
                invalidaClick = false;
                if (IE.getFecha().isEmpty()) {
                    if (color > 2 && rutinas.getConfig().getAccesoCierres()) {
                        mAdapter.seleccionarItem(position);
                        getActivity().invalidateOptionsMenu();
                    } else {
                        if (invalidaClick){
                            invalidaClick = false;
                        }else{
                            invalidaClick = true;
                            Snackbar.make(coordinatorLayout, getString(R.string.gastonot), Snackbar.LENGTH_LONG).setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent)).show();
                        }
                    }
                }
            };
            mAdapter = new DataListAdapter(dataList, itemLongInformeClick, itemClick, 1);
        }
        recyclerView = v.findViewById(R.id.list);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        // The left-swipe helper is attached only when the activity allows removing expenses;
        // without it onSwiped is never called.
        if (((InformeActivity) getActivity()).canQuitarGastos) {
            ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this);
            new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);
        }
        fab = v.findViewById(R.id.fab);
        fab.setOnClickListener(view -> addGasto());
        fab.setBackgroundTintList(ColorStateList.valueOf(((InformeActivity) getActivity()).colorFab));
        // With closing access, the add button shows for any color above 2; without it, only for
        // color 3. It is hidden in approval mode in both cases.
        if (rutinas.getConfig().getAccesoCierres()) {
            if (color > 2 && !((InformeActivity) getActivity()).inAprobacion) {
                fab.setVisibility(View.VISIBLE);
            } else {
                fab.setVisibility(View.GONE);
            }
        } else {
            if (color == 3 && !((InformeActivity) getActivity()).inAprobacion) {
                fab.setVisibility(View.VISIBLE);
            } else {
                fab.setVisibility(View.GONE);
            }
        }
        // These views are found before leer(), which shows wait at once and, on errors, needs them
        // for feedback.
        coordinatorLayout = v.findViewById(R.id.coordinator_layout);
        wait = v.findViewById(R.id.progressBar);

        posList = 0;
        // A report with an empty number has nothing to load, so the list stays empty.
        if (!((InformeActivity) getActivity()).informe.isEmpty()) leer();

        return v;
    }

    /**
     * Opens the screen of expenses not yet in a report, passing this report's number.
     */
    private void addGasto() {
        final Intent intent = new Intent(getContext(), GastosSinInformeActivity.class);
        intent.putExtra("informe", ((InformeActivity) getActivity()).informe);
        startActivity(intent);
    }

    /**
     * Called after a swipe delete is confirmed; shows progress and posts the selected rows.
     */
    void borrar() {
        wait.setVisibility(View.VISIBLE);
        setService();
    }

    /**
     * Stores the server's token result in Rutinas and returns true only for 0; any other value
     * makes the callers close the screen through fin().
     */
    private boolean comprovarToken(int tokenResult) {
        rutinas.tokenResult = tokenResult;
        if (tokenResult == 0)
            return true;
        else
            return false;
    }

    /**
     * Used when the token is rejected: hides progress, resets menuId in Rutinas to -1 and finishes
     * InformeActivity.
     */
    private void fin() {
        wait.setVisibility(View.GONE);
        rutinas.menuId = -1;
        getActivity().finish();
    }

    /**
     * Loads the report's expenses with a GET. The two branches differ only in the endpoint name
     * and in the JSON key that wraps the result. Each call makes its own RequestQueue and stops it
     * once its request finishes.
     */
    private void getService() {
        String strRequest;
        StringRequest jsonRequest;
        RequestQueue rq = Volley.newRequestQueue(getContext());
        rq.addRequestFinishedListener(r -> rq.stop());

        if (((InformeActivity) getActivity()).inAprobacion) {
            // Token and report number are URL-encoded; server and bdd are appended as they are.
            strRequest = rutinas.getHttps() + rutinas.getConfig().getIP() + rutinas.URI + "GetGastosInformeAprobacion" +
                    "?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) +
                    "&server=" + rutinas.getConfig().getServer() +
                    "&bdd=" + rutinas.getConfig().getBDD() +
                    "&informe=" + rutinas.encode(((InformeActivity) getActivity()).informe);
            jsonRequest = new StringRequest(Request.Method.GET, strRequest,
                    response -> {
                        // The response may arrive after the fragment is detached; without this
                        // check the later calls on the activity would throw.
                        if (getActivity() == null) return;
                        try {
                            JSONObject jsonObject = new JSONObject(response).getJSONObject("GetGastosInformeAprobacionResult");

                            boolean llenar = true;
                            // A missing TokenResult counts as a valid token.
                            if (jsonObject.has("TokenResult"))
                                llenar = comprovarToken(jsonObject.getInt("TokenResult"));
                            if (llenar) {
                                llenarList(jsonObject);
                            } else {
                                fin();
                            }
                        } catch (JSONException e) {
                            wait.setVisibility(View.GONE);
                            messageBox();
                        }
                    }, error -> {
                if (getActivity() == null) return;
                wait.setVisibility(View.GONE);
                messageBox();
            });
            // 10-second timeout and zero retries, so a slow server leads straight to the error
            // dialog.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            rq.add(jsonRequest);
        } else {
            strRequest = rutinas.getHttps() + rutinas.getConfig().getIP() + rutinas.URI + "GetGastosInforme" +
                    "?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) +
                    "&server=" + rutinas.getConfig().getServer() +
                    "&bdd=" + rutinas.getConfig().getBDD() +
                    "&informe=" + rutinas.encode(((InformeActivity) getActivity()).informe);
            jsonRequest = new StringRequest(Request.Method.GET, strRequest,
                    response -> {
                        if (getActivity() == null) return;
                        try {
                            JSONObject jsonObject = new JSONObject(response).getJSONObject("GetGastosInformeResult");

                            boolean llenar = true;
                            if (jsonObject.has("TokenResult"))
                                llenar = comprovarToken(jsonObject.getInt("TokenResult"));
                            if (llenar) {
                                llenarList(jsonObject);
                            } else {
                                fin();
                            }
                        } catch (JSONException e) {
                            wait.setVisibility(View.GONE);
                            messageBox();
                        }
                    }, error -> {
                if (getActivity() == null) return;
                wait.setVisibility(View.GONE);
                messageBox();
            });
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            rq.add(jsonRequest);

        }
    }

    /**
     * Counts date header rows too, so any loaded row makes it true.
     */
    boolean hasItems() {
        return dataList.size() > 0;
    }

    /**
     * Stops at the first selected row; an empty list gives false.
     */
    boolean hasSelectItem() {
        boolean result = false;
        for (Data IE : dataList) {
            if (IE.getIsSeleccionado()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Starts every load or reload, including the one after each successful post.
     */
    void leer() {
        wait.setVisibility(View.VISIBLE);
        getService();
    }

    /**
     * Rebuilds dataList from the "Datos" array and refreshes the header total. A null Datos leaves
     * the list empty with a 0 total. Any missing field throws JSONException, which the caller
     * turns into the error dialog.
     */
    private void llenarList(JSONObject jsonObject) throws JSONException {
        double importeTotal = 0, importeValidadoTotal = 0;

        dataList.clear();

        Data IE;
        JSONObject jsonObjectIE;
        if (!jsonObject.isNull("Datos")) {
            JSONArray jsonArray = jsonObject.getJSONArray("Datos");

            String antFecha = "";
            int imagen;
            String subTipo;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObjectIE = jsonArray.getJSONObject(i);

                // A header row is added whenever Fecha differs from the previous row, so rows must
                // arrive sorted by date: dates A, A, B give header A, two rows, header B, one row,
                // while A, B, A would repeat header A.
                if (!antFecha.equals(jsonObjectIE.getString("Fecha"))) {
                    antFecha = jsonObjectIE.getString("Fecha");
                    IE = new Data(rutinas.hoyDOW(antFecha));
                    dataList.add(IE);
                }

                // An empty SubTipo is stored as "0" in the row so the click handler can parse it;
                // the description lookup still gets the original empty value and falls back to the
                // type name.
                if (jsonObjectIE.getString("SubTipo").isEmpty())
                    subTipo = "0";
                else
                    subTipo = jsonObjectIE.getString("SubTipo");

                if (((InformeActivity) getActivity()).inAprobacion) {
                    // The image index is Tipo + 4, e.g. Tipo "2" gives 6; click handling and
                    // setService subtract 4 to get the type back.
                    imagen = Integer.valueOf(jsonObjectIE.getString("Tipo")) + 4;

                    // In approval mode the row shows the validated amount and the original amount,
                    // both in the configured currency.
                    IE = new Data(imagen,
                            subTipo(jsonObjectIE.getString("Tipo"), jsonObjectIE.getString("SubTipo")),
                            jsonObjectIE.getString("NombreComercial"),
                            rutinas.dec2.format(jsonObjectIE.getDouble("ImporteValidado")) + " " + rutinas.getConfig().getMoneda().getID(),
                            rutinas.dec2.format(jsonObjectIE.getDouble("Importe")) + " " + rutinas.getConfig().getMoneda().getID(),
                            jsonObjectIE.getString("Fecha"),
                            jsonObjectIE.getString("Hora"),
                            jsonObjectIE.getString("DNI"),
                            jsonObjectIE.getInt("Color"),
                            subTipo);

                    // Validated amount, limit and alert flags are filled only in approval mode.
                    IE.setIV(jsonObjectIE.getDouble("ImporteValidado"));
                    IE.setIL(jsonObjectIE.getDouble("ImporteLimite"));
                    IE.setSL(jsonObjectIE.getBoolean("SinLimite"));
                    IE.setWFd(jsonObjectIE.getBoolean("AlertaDuplicado"));
                    IE.setWFdd(jsonObjectIE.getBoolean("AlertaDatos"));
                    IE.setWFe(jsonObjectIE.getBoolean("AlertaImporte"));
                    IE.setWFf(jsonObjectIE.getBoolean("AlertaFestivo"));
                } else {
                    // Type 1 rows show distance times cost per km as the second amount line, with
                    // the km figure in dec1 and the rate in dec2.
                    if (jsonObjectIE.getString("Tipo").equals("1")) {
                        imagen = Integer.valueOf(jsonObjectIE.getString("Tipo")) + 4;

                        IE = new Data(imagen,
                                subTipo(jsonObjectIE.getString("Tipo"), jsonObjectIE.getString("SubTipo")),
                                jsonObjectIE.getString("NombreComercial"),
                                rutinas.dec2.format(jsonObjectIE.getDouble("Importe")) + " " + rutinas.getConfig().getMoneda().getID(),
                                rutinas.dec1.format(jsonObjectIE.getDouble("TotalKms")) + " km * " + rutinas.dec2.format(jsonObjectIE.getDouble("CosteKm")) + " " + rutinas.getConfig().getMoneda().getID(),
                                jsonObjectIE.getString("Fecha"),
                                jsonObjectIE.getString("Hora"),
                                jsonObjectIE.getString("DNI"),
                                jsonObjectIE.getInt("Color"),
                                subTipo);
                    } else {

                        // When the currency matches the configuration, the second line stays
                        // empty; otherwise it shows the foreign total, its currency and the
                        // exchange rate formatted with dec8.
                        if (jsonObjectIE.getString("Moneda").equals(rutinas.getConfig().getMoneda().getID())) {
                            imagen = Integer.valueOf(jsonObjectIE.getString("Tipo")) + 4;

                            IE = new Data(imagen,
                                    subTipo(jsonObjectIE.getString("Tipo"), jsonObjectIE.getString("SubTipo")),
                                    jsonObjectIE.getString("NombreComercial"),
                                    rutinas.dec2.format(jsonObjectIE.getDouble("Importe")) + " " + rutinas.getConfig().getMoneda().getID(),
                                    "",
                                    jsonObjectIE.getString("Fecha"),
                                    jsonObjectIE.getString("Hora"),
                                    jsonObjectIE.getString("DNI"),
                                    jsonObjectIE.getInt("Color"),
                                    subTipo);
                        } else {
                            imagen = Integer.valueOf(jsonObjectIE.getString("Tipo")) + 4;

                            IE = new Data(imagen,
                                    subTipo(jsonObjectIE.getString("Tipo"), jsonObjectIE.getString("SubTipo")),
                                    jsonObjectIE.getString("NombreComercial"),
                                    rutinas.dec2.format(jsonObjectIE.getDouble("Importe")) + " " + rutinas.getConfig().getMoneda().getID(),
                                    rutinas.dec2.format(jsonObjectIE.getDouble("Total")) + " " + jsonObjectIE.getString("Moneda") + " * " + rutinas.dec8.format(jsonObjectIE.getDouble("Cambio")),
                                    jsonObjectIE.getString("Fecha"),
                                    jsonObjectIE.getString("Hora"),
                                    jsonObjectIE.getString("DNI"),
                                    jsonObjectIE.getInt("Color"),
                                    subTipo);
                        }
                    }
                }

                IE.setEM(jsonObjectIE.getBoolean("IsEntradaManual"));
                // Any nonzero TarjetaID marks the row as card-paid.
                IE.setPT(jsonObjectIE.getInt("TarjetaID") != 0);
                IE.setP(jsonObjectIE.getBoolean("IsProyecto"));
                IE.setV(jsonObjectIE.getBoolean("IsViaje"));
                IE.setF(jsonObjectIE.getBoolean("IsFactura"));
                IE.setI(jsonObjectIE.getBoolean("IsInvitacion"));
                IE.setR(jsonObjectIE.getBoolean("IsRechazo"));

                // Both totals are summed over every row of the array, whatever the mode.
                importeTotal += jsonObjectIE.getDouble("Importe");
                importeValidadoTotal += jsonObjectIE.getDouble("ImporteValidado");
                dataList.add(IE);
            }
        }
        // Example: rows with Importe 10 and 20 and ImporteValidado 10 and 15 show 25 when color is
        // 1 or in approval mode, and 30 otherwise.
        if (color == 1 || ((InformeActivity) getActivity()).inAprobacion)
            ((InformeActivity) getActivity()).cabecera(rutinas.dec2.format(importeValidadoTotal) + " " + rutinas.getConfig().getMoneda().getID());
        else
            ((InformeActivity) getActivity()).cabecera(rutinas.dec2.format(importeTotal) + " " + rutinas.getConfig().getMoneda().getID());

        // The adapter is given the rebuilt list and set again so the recycler redraws it.
        mAdapter.assignList(dataList);
        recyclerView.setAdapter(mAdapter);
        // Any exception from scrolling is ignored so that the rest of the refresh still runs.
        try {
            recyclerView.scrollToPosition(posList);
        } catch (Exception ignored) {
        }
        ((InformeActivity) getActivity()).actualizarMod(false);

        // An empty list shows the vgastos drawable as its background instead of white.
        if (dataList.size() > 0) {
            recyclerView.setBackgroundColor(Color.WHITE);
        } else {
            recyclerView.setBackground(getResources().getDrawable(R.drawable.vgastos, null));
        }
        wait.setVisibility(View.GONE);
    }

    /**
     * Chooses the message by connectivity: a data error when the network is available, a
     * no-connection alert otherwise.
     */
    private void messageBox() {
        wait.setVisibility(View.GONE);

        if (rutinas.isNetworkAvailable(getContext().getApplicationContext()))
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        else
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
    }

    /**
     * Not cancelable, so the user must press the close button, which has no action.
     */
    private void messageBox(String title, String message) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setNeutralButton(getString(R.string.close), null)
                .create()
                .show();
    }

    /**
     * Body skeleton for SetGastosInforme; setService fills the empty gastos list with the selected
     * rows. Estado is always "-1".
     */
    private SendGastosInforme send() {
        SendGastosInforme info = new SendGastosInforme();
        info.setToken(rutinas.getConfig().getUser().getToken());
        info.setServer(rutinas.getConfig().getServer());
        info.setBDD(rutinas.getConfig().getBDD());
        info.setInforme(((InformeActivity) getActivity()).informe);
        info.setEstado("-1");
        info.setGastos(new ArrayList<>());
        return info;
    }

    /**
     * Body for SetMotivoRechazo without motivo and gasto, which setServiceRechazo adds. Empresa
     * keeps only the text before the first " · ", e.g. "12 · Central" gives "12".
     */
    private SendMotivoRechazo sendMotivoRechazo() {
        SendMotivoRechazo info = new SendMotivoRechazo();
        info.setToken(rutinas.getConfig().getUser().getToken());
        info.setServer(rutinas.getConfig().getServer());
        info.setBDD(rutinas.getConfig().getBDD());
        info.setUsuario(rutinas.getConfig().getUser().getID());
        info.setEmpresa(((InformeActivity) getActivity()).empresa.split(" \u00b7 ")[0]);
        info.setInforme(((InformeActivity) getActivity()).informe);
        info.setIdioma(rutinas.idioma());
        return info;
    }

    /**
     * Asks for the rejection reason for the row at pos, which onSwiped has already removed from
     * the adapter. OK posts the reason, Cancel puts the row back, and maxLength caps the text that
     * can be typed.
     */
    private void setNote(Data IE, int maxLength, int pos) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_note, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setView(view);

        TextView textView;
        final EditText editText;

        textView = view.findViewById(R.id.textView);
        editText = view.findViewById(R.id.editText);

        textView.setText(IE.getTitulo());
        editText.setText(IE.getID());
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        editText.selectAll();
        builder.setCancelable(true)
                .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                    wait.setVisibility(View.VISIBLE);
                    setServiceRechazo(editText.getText().toString());
                })
                .setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> {
                    mAdapter.restoreItem(pos);
                });
        final AlertDialog alertDialog = builder.create();
        // Opens the keyboard together with the dialog so the user can type straight away.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * Posts every row flagged as selected in dataList to SetGastosInforme, then reloads on
     * success. With no selected rows nothing is sent and the list is just reloaded, which also
     * hides the progress bar.
     */
    private void setService() {
        RequestQueue rq = Volley.newRequestQueue(getContext());
        rq.addRequestFinishedListener(r -> rq.stop());

        String strRequest = rutinas.getHttps() + rutinas.getConfig().getIP() + rutinas.URI + "SetGastosInforme";

        SendGastosInforme info;
        JsonObjectRequest jsonRequest;
        // Only fields marked @Expose are serialized, and null fields are written as null rather
        // than left out.
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        info = send();
        for (Data data : dataList) {
            // Each entry carries the user ID, the type recovered as imagen - 4, the expense ID and
            // its origin.
            if (data.getIsSeleccionado())
                info.getGastos().add(new SendGastoList(
                        rutinas.getConfig().getUser().getID(),
                        data.getImagen() - 4,
                        data.getID(),
                        data.getOrigen()));
        }
        if (info.getGastos().size() > 0) {
            try {
                // The Gson output is parsed back into a JSONObject because JsonObjectRequest takes
                // an org.json body.
                JSONObject jsonBody = new JSONObject(gson.toJson(info));
                jsonRequest = new JsonObjectRequest(Request.Method.POST, strRequest, jsonBody,
                        response -> {
                            if (getActivity() == null) return;
                            try {
                                boolean llenar = true;
                                if (response.has("TokenResult"))
                                    llenar = comprovarToken(response.getInt("TokenResult"));
                                if (llenar) {
                                    leer();
                                } else {
                                    fin();
                                }
                            } catch (JSONException e) {
                                wait.setVisibility(View.GONE);
                                messageBox();
                            }
                        }, error -> {
                    if (getActivity() == null) return;
                    wait.setVisibility(View.GONE);
                    messageBox();
                });
                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                rq.add(jsonRequest);
            } catch (JSONException e) {
                wait.setVisibility(View.GONE);
                messageBox();
            }
        } else {
            leer();
        }
    }

    /**
     * Posts the rejection of the first selected row with the given reason. Only one expense is
     * sent even if more rows are selected; with none it only reloads.
     */
    private void setServiceRechazo(String text) {
        RequestQueue rq = Volley.newRequestQueue(getContext());
        rq.addRequestFinishedListener(r -> rq.stop());

        String strRequest = rutinas.getHttps() + rutinas.getConfig().getIP() + rutinas.URI + "SetMotivoRechazo";

        SendMotivoRechazo info;
        JsonObjectRequest jsonRequest;
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        info = sendMotivoRechazo();
        info.setMotivo(text);
        for (Data data : dataList) {
            if (data.getIsSeleccionado()) {
                // Unlike SetGastosInforme, the type is sent as a string and the first field is the
                // row's DNI instead of the user ID.
                info.setGasto(new SendGastoRechazar(
                        data.getDNI(),
                        String.valueOf(data.getImagen() - 4),
                        data.getID(),
                        data.getOrigen()));
                break;
            }
        }
        if (info.getGasto() != null) {
            try {
                JSONObject jsonBody = new JSONObject(gson.toJson(info));
                jsonRequest = new JsonObjectRequest(Request.Method.POST, strRequest, jsonBody,
                        response -> {
                            if (getActivity() == null) return;
                            try {
                                boolean llenar = true;
                                if (response.has("TokenResult"))
                                    llenar = comprovarToken(response.getInt("TokenResult"));
                                if (llenar) {
                                    leer();
                                } else {
                                    fin();
                                }
                            } catch (JSONException e) {
                                wait.setVisibility(View.GONE);
                                messageBox();
                            }
                        }, error -> {
                    if (getActivity() == null) return;
                    wait.setVisibility(View.GONE);
                    messageBox();
                });
                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                rq.add(jsonRequest);
            } catch (JSONException e) {
                wait.setVisibility(View.GONE);
                messageBox();
            }
        } else {
            leer();
        }
    }

    /**
     * Handles swipes from the touch helper, which is attached for left swipes only. In approval
     * mode a swipe starts a rejection; otherwise it starts a delete that the user must confirm.
     * Refused swipes call notifyItemChanged so the row slides back into place.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        Data IE = dataList.get(position);

        if (viewHolder instanceof DataListAdapter.MyViewHolder) {
            if (((InformeActivity) getActivity()).inAprobacion) {
                // Rows with an empty ID are ignored.
                if (!IE.getID().isEmpty()) {
                    if (direction == ItemTouchHelper.LEFT) {
                        // dataList includes header rows, so a size of 2 means one date header and
                        // the report's single expense, which can't be rejected.
                        if (dataList.size() <= 2) {
                            messageBox(getString(R.string.action_deny), getString(R.string.informeunicogasto));
                            mAdapter.notifyItemChanged(position);
                        } else {
                            mAdapter.removeItem(position);
                            // The note dialog gets a placeholder Data whose title is the reason
                            // prompt; 150 caps the reason length.
                            setNote(new Data(ESTADO_NOTA, getString(R.string.motivo), "", ""), 150, position);
                        }
                    }
                }
            } else {
                // Deleting needs color > 2, a row with an ID and closing access.
                if (color > 2 && !IE.getID().isEmpty() && rutinas.getConfig().getAccesoCierres()) {
                    mAdapter.removeItem(position);

                    // Undo puts the removed row back at the same position; Delete posts through
                    // borrar().
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setTitle(getString(R.string.app_name))
                            .setCancelable(false)
                            .setMessage(getString(R.string.gastodel))
                            .setNegativeButton(getString(R.string.action_undo), (dialogInterface, i) -> mAdapter.restoreItem(position))
                            .setPositiveButton(getString(R.string.action_delete), (dialogInterface, i) -> borrar())
                            .create()
                            .show();
                } else {
                    // Rows without an ID slide back silently; only rows with an ID get the
                    // not-allowed snackbar.
                    if (!IE.getID().isEmpty()) {
                        Snackbar.make(coordinatorLayout, getString(R.string.gastonot), Snackbar.LENGTH_LONG).setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent)).show();
                    }
                    mAdapter.notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Builds the row's uppercase type label: the generic name of tipo, replaced by the subtype
     * description from the local SubtiposGasto table when subTipo is not empty.
     */
    private String subTipo(String tipo, String subTipo) {
        String lite;
        String idioma;

        lite = rutinas.tipoGasto(Integer.valueOf(tipo), getContext());

        idioma = rutinas.idioma();
        if (!subTipo.isEmpty()) {
            String sSQL = "SELECT Descripcion FROM SubtiposGasto WHERE Tipo=? and Subtipo=? and Idioma=?";
            Cursor c = rutinas.db.rawQuery(sSQL, new String[]{tipo, subTipo, idioma});
            if (c.moveToFirst()) {
                lite = c.getString(0);
            } else {
                // Falls back to language "1" when the current language has no description; if that
                // also finds nothing, the generic type name stays. Example: idioma "2" with no row
                // runs a second query for language 1.
                if (!idioma.equals("1")) {
                    // The first cursor is closed before it is replaced; whichever cursor is left
                    // is closed below.
                    c.close();
                    sSQL = "SELECT Descripcion FROM SubtiposGasto WHERE Tipo=? and Subtipo=? and Idioma=1";
                    c = rutinas.db.rawQuery(sSQL, new String[]{tipo, subTipo});
                    if (c.moveToFirst())
                        lite = c.getString(0);
                }
            }
            c.close();
        }
        return lite.toUpperCase();
    }
}
