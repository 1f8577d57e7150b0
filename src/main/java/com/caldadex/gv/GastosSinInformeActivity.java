/*
 * Lists expenses that are not yet in a report, lets the user select some of them and posts the
 * selection to the report named by the "informe" intent extra. onCreate saves the current project
 * and state filters into fields and overrides them in the shared Rutinas singleton: state "1", and
 * the project from rutinas.getData() when the config groups reports per project. It then loads the
 * list with a GET to a JSON web service built from those filters. The singleton also carries
 * estado, saved, menuId and tokenResult between screens. Each exit path restores the saved filter
 * values before the activity finishes, so the calling screen gets its own filters back.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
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

public class GastosSinInformeActivity extends AppCompatActivity
{
    /**
     * Shared singleton: this screen reads its config and writes its filters, estado, saved, menuId
     * and tokenResult.
     */
    private final Rutinas rutinas = Rutinas.getInstance();
    /**
     * Stored in rutinas.estado just before a row is opened in GastoActivity.
     */
    private static final int ESTADO_DATOS_GASTO = 6;
    private DataListAdapter mAdapter;
    private RecyclerView recyclerView;
    /**
     * Holds the date header rows and the expense rows in display order. The adapter works on this
     * same list, and llenarList clears and refills it in place.
     */
    private final List<Data> dataList = new ArrayList<>();
    private ProgressBar wait;
    private ImageButton fab;

    /**
     * Set when a long press selects a row, so the single click that can follow the long press is
     * consumed once instead of opening the expense.
     */
    private boolean invalidaClick;
    /**
     * Position of the row that was opened last. llenarList scrolls back to it after a reload.
     */
    private int posList;
    /**
     * Project, state and report filter values in force when the screen opened. filtros and
     * onBackPressed write them back into the shared filters.
     */
    private String proyecto = "";
    private String proyectoD = "";
    private String estado = "";
    private String estadoD = "";
    private String informe = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gastos_sin_informe);

        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);

        final android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setElevation(0);
        ab.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.side_nav_bar));

        // Acts only on rows whose getFecha() is empty. It selects the row and rebuilds the menu,
        // which shows or hides the fab to match.
        RecyclerItemLongClickListener longClickListener = (view, position) -> {
            final Data dd = dataList.get(position);
            invalidaClick = false;
            if (dd.getFecha().isEmpty()) {
                invalidaClick = true;
                mAdapter.seleccionarItem(position);
                invalidateOptionsMenu();
            }
        };

        // Once any row is selected, clicks only toggle rows whose getFecha() is empty. With no
        // selection, a click right after a selecting long press is swallowed. Otherwise an
        // eligible row is opened in GastoActivity.
        RecyclerItemClickListener clickListener = (view, position) -> {
            final Data dd = dataList.get(position);
            if (hasSelectItem()) {
                if (dd.getFecha().isEmpty()) {
                    mAdapter.seleccionarItem(position);
                    invalidateOptionsMenu();
                }
            } else if (invalidaClick) {
                invalidaClick = false;
            } else if (dd.getFecha().isEmpty()) {
                posList = position;
                rutinas.estado = ESTADO_DATOS_GASTO;
                // llenarList stores the image as Tipo + 4, so subtracting 4 gives the type back:
                // Tipo "1" gives image 5 and type 1 here. Integer.valueOf throws
                // NumberFormatException if getDato1() is not a whole number.
                rutinas.setTipoGasto(dd.getImagen() - 4);
                rutinas.setSubtipoGasto(Integer.valueOf(dd.getDato1()));
                rutinas.setData(dd);
                Intent intent = new Intent(this, GastoActivity.class);
                // All three extras are false for rows opened from this list.
                intent.putExtra("inInforme", false);
                intent.putExtra("canUpdate", false);
                intent.putExtra("inAprobacion", false);
                startActivity(intent);
            }
        };

        // specify an adapter
        mAdapter = new DataListAdapter(dataList, longClickListener, clickListener, 1);
        // The adapter is built over dataList with both listeners, so adapter positions match
        // dataList indexes.
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        wait = findViewById(R.id.progressBar);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> save());
        posList = 0;
        // The filters are saved here, before the overrides below change them, so they can be
        // restored on exit.
        proyecto = rutinas.getFiltros().getProyecto();
        proyectoD = rutinas.getFiltros().getProyectoD();
        estado = rutinas.getFiltros().getEstado();
        estadoD = rutinas.getFiltros().getEstadoD();
        invalidaClick = false;
        // Cleared so that onResume reloads only after another screen sets saved to true.
        rutinas.saved = false;
        rutinas.getFiltros().setInInforme(true);
        // With per-project reports, the list is limited to the project held in rutinas.getData().
        if (rutinas.getConfig().getInformeXProyecto()) {
            rutinas.getFiltros().setIsProyecto(true);
            rutinas.getFiltros().setProyecto(rutinas.getData().getDato1());
            rutinas.getFiltros().setProyectoD(rutinas.getData().getSubtitulo());
        }
        // The state filter is forced to "1" while this screen is open.
        rutinas.getFiltros().setEstado("1");
        rutinas.getFiltros().setEstadoD(getString(R.string.legend_ok));
        // Precondition: the launching intent must carry extras, because getExtras() returns null
        // when there are none and this line would then throw.
        informe = getIntent().getExtras().getString("informe");
        leer();
    }

    @Override
    public void onBackPressed()
    {
        // Restores the filters in the same way as filtros, but lets the default back handling
        // close the activity.
        rutinas.getFiltros().setInInforme(false);
        if (rutinas.getConfig().getInformeXProyecto()) {
            rutinas.getFiltros().setIsProyecto(false);
            rutinas.getFiltros().setProyecto(proyecto);
            rutinas.getFiltros().setProyectoD(proyectoD);
        }
        rutinas.getFiltros().setEstado(estado);
        rutinas.getFiltros().setEstadoD(estadoD);
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // fin sets menuId to -1 after the server rejects the token. If that value is found on
        // resume, this screen also restores the filters and finishes.
        if (rutinas.menuId == -1) {
            // Filtros cancelar
            filtros();
        } else {
            // A child screen set saved, so the list is fetched again and the menu is rebuilt.
            if (rutinas.saved) {
                invalidateOptionsMenu();
                leer();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_gastos_sin_informe, menu);
        // This runs again on every invalidateOptionsMenu call. The header colours are reapplied
        // each time, and the fab is visible only while at least one row is selected.
        leerColores();
        if (hasSelectItem()) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }
        // The first menu item is assumed to be the filter action. Its icon depends on
        // Filtros.isEmpty() for the shared filters, which at this point include the overrides set
        // in onCreate.
        if (rutinas.getFiltros().isEmpty()) {
            menu.getItem(0).setIcon(R.drawable.ic_action_filter);
        } else {
            menu.getItem(0).setIcon(R.drawable.ic_action_filter_on);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button leaves through filtros, so the saved filters are restored just as
                // with back.
                filtros();
                return true;

            case R.id.action_about: {
                Intent intent = new Intent(this, LeyendaActivity.class);
                intent.putExtra("leyenda", 20);
                startActivity(intent);
            }
            return true;

            case R.id.action_filter:
                startActivity(new Intent(this, FiltrosGastosActivity.class));
                return true;

            case R.id.action_sel_all:
                // Selecionar todos
                seleccionar(true);
                return true;

            case R.id.action_sel_not:
                // Selecionar no todos
                seleccionar(false);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the server token code in the singleton and accepts only 0. Every caller sends any
     * other value to fin.
     */
    private boolean comprovarToken(int t)
    {
        rutinas.tokenResult = t;
        return (t == 0);
    }

    /**
     * Puts back the filter values saved in onCreate and closes this screen. Both the Up button and
     * a successful save end here.
     */
    private void filtros()
    {
        rutinas.getFiltros().setInInforme(false);
        if (rutinas.getConfig().getInformeXProyecto()) {
            rutinas.getFiltros().setIsProyecto(false);
            rutinas.getFiltros().setProyecto(proyecto);
            rutinas.getFiltros().setProyectoD(proyectoD);
        }
        rutinas.getFiltros().setEstado(estado);
        rutinas.getFiltros().setEstadoD(estadoD);
        finish();
    }

    /**
     * Handles a rejected token: hides the progress bar, sets menuId to -1 so the screens still
     * open can react to it in onResume, and closes this screen.
     */
    private void fin()
    {
        wait.setVisibility(View.GONE);
        rutinas.menuId = -1;
        filtros();
    }

    /**
     * Fetches the filtered list of expenses without a report. The URL is built with #NAME#
     * placeholders, and each placeholder is then replaced with the matching filter value passed
     * through rutinas.encode. Any JSON or network failure hides the progress bar and shows a
     * message.
     */
    private void getService()
    {
        RequestQueue queue = Volley.newRequestQueue(this);
        // A new queue is created for each call, and this listener stops it once its single request
        // has finished.
        queue.addRequestFinishedListener(r -> queue.stop());

        String url = rutinas.getHttps() +
                rutinas.getConfig().getIP() +
                "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/" +
                "GetGastosSinInformeFiltro?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) +
                "&server=" + rutinas.getConfig().getServer() +
                "&bdd=" + rutinas.getConfig().getBDD() +
                "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID()) +
                "&empresa=" + rutinas.encode(rutinas.getConfig().getEmpresa().getNIF()) +
                "&pais=#PAIS#&moneda=#MONEDA#" +
                "&proyecto=#PROYECTO#" +
                "&viaje=#VIAJE#" +
                "&tarjeta=#TARJETA#" +
                "&desde=#DESDE#" +
                "&hasta=#HASTA#" +
                "&estado=#ESTADO#" +
                "&tipogasto=#TIPOGASTO#";

        Filtros f = rutinas.getFiltros();
        url = url.replace("#PAIS#", rutinas.encode(f.getPais()))
                .replace("#MONEDA#", rutinas.encode(f.getMoneda()))
                .replace("#PROYECTO#", rutinas.encode(f.getProyecto()))
                .replace("#VIAJE#", rutinas.encode(f.getViaje()))
                .replace("#TARJETA#", rutinas.encode(f.getTarjeta()))
                .replace("#DESDE#", rutinas.encode(f.getDesde()))
                .replace("#HASTA#", rutinas.encode(f.getHasta()))
                .replace("#ESTADO#", rutinas.encode(f.getEstado()))
                .replace("#TIPOGASTO#", rutinas.encode(f.getTipoGasto()));

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // The list sits inside the GetGastosSinInformeFiltroResult object. If that
                        // key is missing, a JSONException sends control to the error dialog.
                        JSONObject datos = jsonResponse.getJSONObject("GetGastosSinInformeFiltroResult");
                        boolean tokenOk = true;
                        // A response without TokenResult counts as an accepted token.
                        if (datos.has("TokenResult")) {
                            tokenOk = comprovarToken(datos.getInt("TokenResult"));
                        }
                        if (tokenOk) {
                            llenarList(datos);
                        } else {
                            fin();
                        }
                    } catch (JSONException e) {
                        wait.setVisibility(View.GONE);
                        messageBox();
                    }

                },
                error -> {
                    wait.setVisibility(View.GONE);
                    messageBox();
                });

        // Uses a 10 second timeout and 0 retries, so each call to leer sends exactly one GET.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Linear scan that returns true as soon as one row is selected. Both the fab and the click
     * behaviour depend on it.
     */
    private boolean hasSelectItem()
    {
        for (Data dd : dataList) {
            if (dd.getIsSeleccionado()) {
                return true;
            }
        }
        return false;
    }

    private void leer()
    {
        wait.setVisibility(View.VISIBLE);
        // Lee los gastos sin informe del servidor
        getService();
    }

    private void leerColores()
    {
        // Applies only when both colours are configured. Color.parseColor throws
        // IllegalArgumentException if a stored value is not valid hex.
        if (!(rutinas.getConfig().getColor().isEmpty() || rutinas.getConfig().getColorDark().isEmpty())) {
            final int[] colors = {Color.parseColor("#" + rutinas.getConfig().getColorDark()),
                    Color.parseColor("#" + rutinas.getConfig().getColor())};
            GradientDrawable grGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            getWindow().setStatusBarColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));
            getSupportActionBar().setBackgroundDrawable(grGradientDrawable);
        }
    }

    /**
     * Rebuilds dataList from the Datos array, adding a header row each time Fecha differs from the
     * previous row. The grouping is therefore correct only if the server sorts rows by Fecha. For
     * example, dates A, A, B give 5 rows: header A, expense, expense, header B, expense.
     */
    private void llenarList(JSONObject datos) throws JSONException
    {
        // Llenamos la lista de gastos
        dataList.clear();
        // A null or missing Datos leaves the list empty, and the empty-list background is then
        // shown.
        if (!datos.isNull("Datos")) {
            JSONArray tikets = datos.getJSONArray("Datos");
            String fecha = "";
            for (int i = 0; i < tikets.length(); i++) {
                final JSONObject tiket = tikets.getJSONObject(i);

                if (!fecha.equals(tiket.getString("Fecha"))) {
                    // Nueva fecha: cabecera del grupo
                    fecha = tiket.getString("Fecha");
                    Data dd = new Data(rutinas.hoyDOW(fecha));
                    dataList.add(dd);
                }
                // An empty SubTipo is stored as "0". subTipo receives the raw value, so it skips
                // its database lookup in that case.
                final String subtipo = (tiket.getString("SubTipo").isEmpty() ? "0" : tiket.getString("SubTipo"));
                Data dd;
                // The three branches differ only in the detail line. Tipo "1" shows kilometres
                // times cost per km, an expense in the base currency shows no detail, and other
                // currencies show the original total, the currency and the exchange rate.
                if (tiket.getString("Tipo").equals("1")) {
                    // KM
                    dd = new Data(Integer.valueOf(tiket.getString("Tipo")) + 4,
                            subTipo(tiket.getString("Tipo"), tiket.getString("SubTipo")),
                            tiket.getString("NombreComercial"),
                            rutinas.dec2.format(tiket.getDouble("Importe")) + " " + rutinas.getConfig().getMoneda().getID(),
                            rutinas.dec1.format(tiket.getDouble("TotalKms"))
                                    + " km * " + rutinas.dec2.format(tiket.getDouble("CosteKm"))
                                    + " " + rutinas.getConfig().getMoneda().getID(),
                            tiket.getString("Fecha"),
                            tiket.getString("Hora"),
                            tiket.getString("DNI"),
                            tiket.getInt("Color"),
                            subtipo);
                } else {
                    if (tiket.getString("Moneda").equals(rutinas.getConfig().getMoneda().getID())) {
                        // Moneda Base
                        dd = new Data(Integer.valueOf(tiket.getString("Tipo")) + 4,
                                subTipo(tiket.getString("Tipo"), tiket.getString("SubTipo")),
                                tiket.getString("NombreComercial"),
                                rutinas.dec2.format(tiket.getDouble("Importe")) + " " + rutinas.getConfig().getMoneda().getID(),
                                "",
                                tiket.getString("Fecha"),
                                tiket.getString("Hora"),
                                tiket.getString("DNI"),
                                tiket.getInt("Color"),
                                subtipo);
                    } else {
                        dd = new Data(Integer.valueOf(tiket.getString("Tipo")) + 4,
                                subTipo(tiket.getString("Tipo"), tiket.getString("SubTipo")),
                                tiket.getString("NombreComercial"),
                                rutinas.dec2.format(tiket.getDouble("Importe")) + " " + rutinas.getConfig().getMoneda().getID(),
                                rutinas.dec2.format(tiket.getDouble("Total")) + " " + tiket.getString("Moneda") + " * " + rutinas.dec8.format(tiket.getDouble("Cambio")),
                                tiket.getString("Fecha"),
                                tiket.getString("Hora"),
                                tiket.getString("DNI"),
                                tiket.getInt("Color"),
                                subtipo);
                    }
                }

                dd.setEM(tiket.getBoolean("IsEntradaManual"));
                // Any TarjetaID other than 0 sets the card flag.
                dd.setPT(tiket.getInt("TarjetaID") != 0);
                dd.setP(tiket.getBoolean("IsProyecto"));
                dd.setV(tiket.getBoolean("IsViaje"));
                dd.setF(tiket.getBoolean("IsFactura"));
                dd.setI(tiket.getBoolean("IsInvitacion"));
                dd.setR(tiket.getBoolean("IsRechazo"));
                dataList.add(dd);
            }
        }
        mAdapter.assignList(dataList);
        // Setting the adapter again redraws the list. scrollToPosition then goes back to the last
        // opened row, and any exception from a stale position is ignored.
        recyclerView.setAdapter(mAdapter);
        try {
            recyclerView.scrollToPosition(posList);
        } catch (Exception ignored) {
        }

        if (dataList.size() > 0) {
            recyclerView.setBackgroundColor(Color.WHITE);
        } else {
            // With no rows, a background drawable is shown in place of the white list.
            recyclerView.setBackground(getResources().getDrawable(R.drawable.vgastos, null));
        }

        // The rows are new objects, so no row is selected any more. Rebuilding the menu hides the
        // fab again.
        invalidateOptionsMenu();

        wait.setVisibility(View.GONE);
    }

    /**
     * Shows the data error text when a network is available, and the no-connection text otherwise.
     */
    private void messageBox()
    {
        wait.setVisibility(View.GONE);
        if (rutinas.isNetworkAvailable(getApplicationContext())) {
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        } else {
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
        }
    }

    private void messageBox(String title, String msg)
    {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(msg)
                .setNeutralButton(getString(R.string.close), null)
                .create()
                .show();
    }

    /**
     * Called from the fab, which is visible only while some row is selected.
     */
    private void save()
    {
        wait.setVisibility(View.VISIBLE);
        // Asocia gastos seleccionados al informe
        setService();
    }

    /**
     * Selects or deselects only rows whose getFecha() is empty, but sends a change notice for
     * every row. Each indexOf is a linear search, so the loop takes quadratic time.
     */
    private void seleccionar(boolean selec)
    {
        for (Data dd : dataList) {
            if (dd.getFecha().isEmpty()) dd.setIsSeleccionado(selec);
            mAdapter.notifyItemChanged(dataList.indexOf(dd));
        }
        invalidateOptionsMenu();
    }

    /**
     * Builds the fixed part of the POST body: token, server, database, report id and state "0",
     * with an empty expense list that setService then fills.
     */
    private SendGastosInforme send ()
    {
        SendGastosInforme datos = new SendGastosInforme();
        datos.setToken(rutinas.getConfig().getUser().getToken());
        datos.setServer(rutinas.getConfig().getServer());
        datos.setBDD(rutinas.getConfig().getBDD());
        datos.setInforme(informe);
        datos.setEstado("0");
        datos.setGastos(new ArrayList<>());

        return datos;
    }

    /**
     * Posts the selected expenses for the report. On success it sets rutinas.saved and closes this
     * screen through filtros. With nothing selected it sends no POST and reloads the list instead.
     */
    private void setService()
    {
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(r -> queue.stop());

        String url = rutinas.getHttps() +
                rutinas.getConfig().getIP() +
                "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/" +
                "SetGastosInforme";

        // Solo se serializan los campos con @Expose
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        SendGastosInforme datos = send ();
        for (Data gasto : dataList) {
            if (gasto.getIsSeleccionado()) {
                datos.getGastos().add(
                        new SendGastoList(gasto.getDNI(), gasto.getImagen() - 4, gasto.getID(), gasto.getOrigen())
                );
            }
        }
        if (datos.getGastos().size() > 0) {
            try {
                // The Gson output is parsed into a JSONObject because JsonObjectRequest takes its
                // body in that form.
                JSONObject jsonBody = new JSONObject(gson.toJson(datos));
                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                        response -> {
                            try {
                                boolean tokenOk = true;
                                // Uses the same token rule as the GET: a missing TokenResult
                                // counts as valid, and a non-zero code goes to fin.
                                if (response.has("TokenResult")) {
                                    tokenOk = comprovarToken(response.getInt("TokenResult"));
                                }
                                if (tokenOk) {
                                    // Correcto
                                    wait.setVisibility(View.GONE);
                                    rutinas.saved = true;
                                    filtros();
                                } else {
                                    fin();
                                }
                            } catch (JSONException e) {
                                wait.setVisibility(View.GONE);
                                messageBox();
                            }

                        },
                        error -> {
                            wait.setVisibility(View.GONE);
                            messageBox();
                        });

                // One try with a 10 second timeout, the same as the list request.
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                        10000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // Add the request to the RequestQueue.
                queue.add(jsonObjReq);
            } catch (JSONException e) {
                wait.setVisibility(View.GONE);
                messageBox();
            }
        } else {
            // Lista vacia, no se añade nadie al informe
            leer();
        }
    }

    /**
     * Starts from the type description given by rutinas.tipoGasto. If a subtype is given, it looks
     * up its description in the local SubtiposGasto table for the current language, and if nothing
     * is found and the language is not "1", it retries with language 1. The result is upper-cased.
     * Integer.valueOf throws if Tipo is not numeric.
     */
    private String subTipo(String Tipo, String SubTipo)
    {
        String SubtipoD = rutinas.tipoGasto(Integer.valueOf(Tipo), this);
        String idioma = rutinas.idioma();
        if (!SubTipo.isEmpty()) {
            String q = "SELECT " + "Descripcion" + " FROM SubtiposGasto WHERE Tipo=? and Subtipo=? and Idioma=?";
            Cursor cursor = rutinas.db.rawQuery(q, new String[]{Tipo, SubTipo, idioma});
            if (cursor.moveToFirst()) {
                SubtipoD = cursor.getString(0);
            } else if (!idioma.equals("1")) {
                // The first cursor is closed before the variable is reused for the fallback query.
                cursor.close();
                q = "SELECT " + "Descripcion" + " FROM SubtiposGasto WHERE Tipo=? and Subtipo=? and Idioma=" + 1;
                cursor = rutinas.db.rawQuery(q, new String[]{Tipo, SubTipo});
                if (cursor.moveToFirst()) {
                    SubtipoD = cursor.getString(0);
                }
            }
            // Closes whichever cursor is still open: the first one, or the fallback one.
            cursor.close();
        }
        return SubtipoD.toUpperCase();
    }
}
