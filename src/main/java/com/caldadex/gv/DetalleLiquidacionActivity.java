/*
 * Loads and lists the detail lines of one liquidation, either expenses (detalle 10 or 11) or
 * advances (detalle 12 or 13), from a remote service into a RecyclerView grouped under per-date
 * rows. onCreate reads the "detalle" and "titulo" extras, saves the record held in the Rutinas
 * singleton as the parent, and calls leer, which shows the progress bar and sends a Volley GET.
 * The response goes through comprovarToken to llenarList, which rebuilds dataList and the adapter.
 * Tapping a qualifying row puts it into Rutinas and opens GastoActivity or AnticipoActivity, and
 * onResume then puts the parent record back. Rutinas fields (estado, data, menuId, tokenResult)
 * carry this context between screens.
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

public class DetalleLiquidacionActivity extends AppCompatActivity {

    /**
     * Backing list for the adapter, holding date rows interleaved with expense or advance rows;
     * llenarList clears and refills it on each response.
     */
    private final List<Data> dataList = new ArrayList<>();
    /**
     * Shared singleton that supplies config, database, number formatters and the state passed
     * between screens.
     */
    private final Rutinas rutinas = Rutinas.getInstance();
    /**
     * Values written to rutinas.estado just before opening the advance and expense detail screens.
     */
    private static final int ESTADO_DATOS_ANTICIPO = 6;
    private static final int ESTADO_DATOS_GASTO = 6;
    private ProgressBar wait;
    private DataListAdapter mAdapter;
    private RecyclerView recyclerView;
    /**
     * Parent record taken from rutinas.getData() in onCreate; its ID is sent as "numero", and
     * onResume restores it because a tap replaces rutinas data with the tapped row.
     */
    private Data rutinasData;
    /**
     * Position of the last tapped row, starting at 0; llenarList scrolls back to it after each
     * reload.
     */
    private int posList;
    /**
     * Value of the "detalle" extra: 10 or 11 selects expenses, 12 or 13 advances, and it is also
     * sent to the service as the "detalle" parameter.
     */
    private int detalle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detalle_liquidacion);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.side_nav_bar));

        // Tap handler for list rows; it opens a detail screen only for rows whose getFecha() is
        // empty and ignores the rest.
        RecyclerItemClickListener mRecyclerItemClickListener = (view, position) -> {
                    Data d = dataList.get(position);
                    if (d.getFecha().isEmpty()) {

                        Intent intent = null;
                        // Remembered so that the list returns to this row when it is reloaded.
                        posList=position;

                        switch (detalle)
                        {
                            case 10: case 11: //Gastos
                                rutinas.estado = ESTADO_DATOS_GASTO;
                                // Expense rows are built with image Tipo+4, so subtracting 4 gets
                                // the type back; for example, Tipo 2 is stored as 6 and passed on
                                // as 2.
                                rutinas.setTipoGasto(d.getImagen()-4);
                                // Integer.valueOf throws NumberFormatException if the row's dato1
                                // is not numeric.
                                rutinas.setSubtipoGasto(Integer.valueOf(d.getDato1()));
                                rutinas.setData(d);
                                intent = new Intent(DetalleLiquidacionActivity.this, GastoActivity.class);
                                // The detail screen is opened with all its flags false.
                                intent.putExtra("inInforme",false);
                                intent.putExtra("canUpdate",false);
                                intent.putExtra("inAprobacion",false);
                                break;

                            case 12: case 13: //Anticipos
                                posList=position;
                                rutinas.estado = ESTADO_DATOS_ANTICIPO;
                                rutinas.setData(d);
                                intent = new Intent(DetalleLiquidacionActivity.this, AnticipoActivity.class);
                                intent.putExtra("canUpdate",false);
                                intent.putExtra("inAprobacion",false);
                                break;
                        }
                        startActivity(intent);
                    }
        };

        // The adapter wraps the same dataList instance that llenarList later clears and refills.
        mAdapter = new DataListAdapter(dataList, null,mRecyclerItemClickListener,1);
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        wait = findViewById(R.id.progressBar);
        posList=0;
        // Must be read before any tap replaces rutinas data with a list row.
        rutinasData = rutinas.getData();
        Bundle bundle = getIntent().getExtras();

        // Bundle.getInt returns 0 when the key is missing, and 0 matches none of the cases below.
        detalle=bundle.getInt("detalle");

        getSupportActionBar().setTitle(bundle.getString("titulo"));
        // Placeholder background shown until data arrives; llenarList switches it to white when
        // rows exist.
        switch (detalle)
        {
            case 10: case 11: //Gastos
            recyclerView.setBackgroundResource(R.drawable.vgastos);
                break;
            case 12: case 13://Anticipos
            recyclerView.setBackgroundResource(R.drawable.vanticipos);
                break;
        }
        rutinas.saved=false;
        // Starts the asynchronous load, so the list stays empty until the response arrives.
        leer();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Puts the parent record back after a detail screen has run with a list row in rutinas.
        rutinas.setData(rutinasData);
        // A menuId of -1, which fin sets after a token failure, also closes this screen when it
        // comes back to the front.
        if (rutinas.menuId == -1)
            finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detalle_liquidacion, menu);
        // Applies the configured colours to the action bar and status bar each time the menu is
        // built.
        leerColores();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_about:
                Intent intent= new Intent(this, LeyendaActivity.class);
                // The legend code depends on detalle, 20 for expenses and 30 for advances; any
                // other value opens LeyendaActivity with no "leyenda" extra.
                switch (detalle)
                {
                    case 10:
                    case 11:
                        intent.putExtra("leyenda",20);
                        break;
                    case 12:
                    case 13:
                        intent.putExtra("leyenda",30);
                        break;
                }
                startActivity(intent);
                return true;
            default:
                break;
        }
        // The Up arrow, enabled in onCreate, simply closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the server's token result in rutinas and returns true only for 0; for example, 0
     * fills the list and any other value calls fin.
     */
    private boolean comprovarToken(int tokenResult)
    {
        rutinas.tokenResult=tokenResult;
        return tokenResult==0;
    }

    /**
     * Hides the spinner, sets menuId to -1 so that screens checking it in onResume also close, and
     * finishes.
     */
    private void fin()
    {
        wait.setVisibility(View.GONE);
        rutinas.menuId=-1;
        finish();
    }

    /**
     * Builds the GetDetalleLiquidacion URL from the config and the parent ID, passing the token,
     * user and numero through rutinas.encode, and queues one GET request.
     */
    private void getService()
    {
        // A new queue is made per call, and the finished-request listener stops it once the single
        // request completes.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(r -> queue.stop());
        String URL = rutinas.getHttps() +
                rutinas.getConfig().getIP() +
                rutinas.URI +
                "GetDetalleLiquidacion?token=" +
                rutinas.encode(rutinas.getConfig().getUser().getToken()) +
                "&server=" + rutinas.getConfig().getServer() +
                "&bdd=" + rutinas.getConfig().getBDD() +
                "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID()) +
                "&numero=" + rutinas.encode(rutinasData.getID()) +
                "&detalle=" + detalle;

        StringRequest stringRequest = new StringRequest
                (Request.Method.GET, URL, response ->
                {
                    try {

                        JSONObject obj = new JSONObject(response);
                        JSONObject jsonObj = obj.getJSONObject("GetDetalleLiquidacionResult");
                        // TokenResult is optional; when it is absent, the list is filled without a
                        // token check.
                        if (jsonObj.has("TokenResult"))
                        {
                            if (comprovarToken(jsonObj.getInt("TokenResult")))
                                llenarList(jsonObj);
                            else
                                fin();
                        }
                        else
                            llenarList(jsonObj);
                    } catch (JSONException e) {
                        // JSON parse failures and network errors both end in the same message
                        // dialog.
                        wait.setVisibility(View.GONE);
                        messageBox();
                    }
                },
                error -> {
                    wait.setVisibility(View.GONE);
                    messageBox();
                });
        // Sets a 10-second timeout with zero retries, so one failure goes straight to the error
        // handler.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    private void leer()
    {
        wait.setVisibility(View.VISIBLE);
        getService();
    }

    private void leerColores()
    {
        // Both colours must be set; they are stored as hex without the leading '#', and
        // Color.parseColor throws IllegalArgumentException on an invalid value.
        if (rutinas.getConfig().getColor().isEmpty() || rutinas.getConfig().getColorDark().isEmpty())
            return;
        int[] colors = {android.graphics.Color.parseColor("#" + rutinas.getConfig().getColorDark()), android.graphics.Color.parseColor("#" + rutinas.getConfig().getColor())};
        // Gradient runs from the dark colour on the left to the normal colour on the right.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        getWindow().setStatusBarColor(android.graphics.Color.parseColor("#"+rutinas.getConfig().getColorDark()));
        getSupportActionBar().setBackgroundDrawable(gradient);
    }

    /**
     * Rebuilds dataList from the DatosG array for expenses or the DatosA array for advances,
     * inserting a date row whenever Fecha changes. It then rebinds the adapter, scrolls to
     * posList, picks the background and hides the spinner.
     */
    private void llenarList(JSONObject jsonObj) throws JSONException {
        Data d;

        // Cleared first so that repeated loads never duplicate rows.
        dataList.clear();
        switch (detalle)
        {
            case 10:
            case 11:
                // isNull is true when the key is absent or JSON null, and in both cases the list
                // stays empty.
                if (!jsonObj.isNull("DatosG")) {
                    // f holds the last date seen, so grouping depends on the server order; for
                    // example, the dates A, A, B give date row A, two items, date row B, one item.
                    String f="";
                    JSONArray j = jsonObj.getJSONArray("DatosG");
                    for (int i = 0; i < j.length(); i++) {
                        JSONObject gasto = j.getJSONObject(i);
                        if (!f.equals(gasto.getString("Fecha"))) {
                            f = gasto.getString("Fecha");
                            d = new Data(rutinas.hoyDOW(f));
                            dataList.add(d);
                        }
                        // An empty SubTipo becomes "0" in the last Data field, while subTipo()
                        // still gets the raw value and then falls back to the type name.
                        String subtipo="";
                        if (gasto.getString("SubTipo").isEmpty())
                            subtipo="0";
                        else subtipo=gasto.getString("SubTipo");
                        // There are three layouts for the second line: type "1" shows total km
                        // times cost per km; an expense in the configured currency shows nothing;
                        // any other currency shows the original total, its currency code and the
                        // exchange rate formatted with dec8.
                        if (gasto.getString("Tipo").equals("1"))
                            d = new Data(Integer.valueOf(gasto.getString("Tipo")) + 4,
                                    subTipo(gasto.getString("Tipo"), gasto.getString("SubTipo")),
                                    gasto.getString("NombreComercial"),
                                    rutinas.dec2.format(gasto.getDouble("Importe")) + " " + rutinas.getConfig().getMoneda().getID(),
                                    rutinas.dec1.format(gasto.getDouble("TotalKms")) + " km * " + rutinas.dec2.format(gasto.getDouble("CosteKm")) + " " + rutinas.getConfig().getMoneda().getID(),
                                    gasto.getString("Fecha"),
                                    gasto.getString("Hora"),
                                    gasto.getString("DNI"),
                                    gasto.getInt("Color"),
                                    subtipo);
                        else
                            if (gasto.getString("Moneda").equals(rutinas.getConfig().getMoneda().getID()))
                                d = new Data(Integer.valueOf(gasto.getString("Tipo")) + 4,
                                        subTipo(gasto.getString("Tipo"), gasto.getString("SubTipo")),
                                        gasto.getString("NombreComercial"),
                                        rutinas.dec2.format(gasto.getDouble("Importe")) + " " + rutinas.getConfig().getMoneda().getID(),
                                        "",
                                        gasto.getString("Fecha"),
                                        gasto.getString("Hora"),
                                        gasto.getString("DNI"),
                                        gasto.getInt("Color"),
                                        subtipo);
                            else
                                d = new Data(Integer.valueOf(gasto.getString("Tipo")) + 4,
                                        subTipo(gasto.getString("Tipo"), gasto.getString("SubTipo")),
                                        gasto.getString("NombreComercial"),
                                        rutinas.dec2.format(gasto.getDouble("Importe")) + " " + rutinas.getConfig().getMoneda().getID(),
                                        rutinas.dec2.format(gasto.getDouble("Total")) + " " + gasto.getString("Moneda") + " * " + rutinas.dec8.format(gasto.getDouble("Cambio")),
                                        gasto.getString("Fecha"),
                                        gasto.getString("Hora"),
                                        gasto.getString("DNI"),
                                        gasto.getInt("Color"),
                                        subtipo);
                        // Flags taken from the server row; PT is true when TarjetaID is nonzero.
                        d.setEM(gasto.getBoolean("IsEntradaManual"));
                        d.setPT(gasto.getInt("TarjetaID")!=0);
                        d.setP(gasto.getBoolean("IsProyecto"));
                        d.setV(gasto.getBoolean("IsViaje"));
                        d.setF(gasto.getBoolean("IsFactura"));
                        d.setI(gasto.getBoolean("IsInvitacion"));
                        d.setR(gasto.getBoolean("IsRechazo"));
                        dataList.add(d);
                    }
                }
                break;
            case 12:
            case 13:
                if (!jsonObj.isNull("DatosA")) {
                    String f="";
                    JSONArray j = jsonObj.getJSONArray("DatosA");
                    for (int i = 0; i < j.length(); i++) {
                        JSONObject anticipo = j.getJSONObject(i);
                        if (!f.equals(anticipo.getString("Fecha"))) {
                            f = anticipo.getString("Fecha");
                            d = new Data(rutinas.hoyDOW(f));
                            dataList.add(d);
                        }
                        // Rows with Color 1 show both the delivered amount and the requested
                        // amount; any other Color shows only Importe.
                        if (anticipo.getInt("Color")==1)
                            d = new Data(1,
                                    anticipo.getString("Motivo"),
                                    "",
                                    rutinas.dec2.format(anticipo.getDouble("ImporteEntregado")) + " " + anticipo.getString("Moneda"),
                                    rutinas.dec2.format(anticipo.getDouble("Importe")) + " " + anticipo.getString("Moneda"),
                                    anticipo.getString("Fecha"),
                                    anticipo.getString("Hora"),
                                    anticipo.getString("DNI"),
                                    anticipo.getInt("Color"),
                                    "");
                        else
                            d = new Data(1,
                                    anticipo.getString("Motivo"),
                                    "",
                                    rutinas.dec2.format(anticipo.getDouble("Importe")) + " " + anticipo.getString("Moneda"),
                                    "",
                                    anticipo.getString("Fecha"),
                                    anticipo.getString("Hora"),
                                    anticipo.getString("DNI"),
                                    anticipo.getInt("Color"),
                                    "");
                        d.setP(anticipo.getBoolean("IsProyecto"));
                        d.setV(anticipo.getBoolean("IsViaje"));
                        dataList.add(d);
                    }
                }
                break;
        }
        // Assigns the list and sets the adapter again so the RecyclerView rebinds all rows.
        mAdapter.assignList(dataList);
        recyclerView.setAdapter(mAdapter);
        try {
            // Scrolls back to the last tapped row, which is 0 on the first load; any exception
            // from the scroll is swallowed.
            recyclerView.scrollToPosition(posList);
        } catch (Exception ignore) {
        }
        // White background when there are rows; an empty result brings back the placeholder image
        // for the current detalle.
        if (dataList.size() > 0)
            recyclerView.setBackgroundColor(Color.WHITE);
        else
        {
            switch (detalle)
            {
                case 10: case 11: //Gastos
                    recyclerView.setBackgroundResource(R.drawable.vgastos);
                    break;
                case 12: case 13://Anticipos
                    recyclerView.setBackgroundResource(R.drawable.vanticipos);
                    break;
            }
        }
        wait.setVisibility(View.GONE);
    }

    /**
     * Hides the spinner and shows a data error when the network is available, otherwise a
     * no-connection message.
     */
    private void messageBox()
    {
        wait.setVisibility(View.GONE);
        if (rutinas.isNetworkAvailable(getApplicationContext())) {
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        }
        else
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
    }

    /**
     * Non-cancelable dialog, so it closes only through its neutral "close" button.
     */
    private void messageBox(String title,String mess)
    {
        AlertDialog alertDialog = new AlertDialog.
                Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(mess)
                .setNeutralButton(getString(R.string.close), null)
                .create();
        alertDialog.show();
    }

    /**
     * Returns the upper-cased label for an expense type: the tipoGasto name by default, replaced
     * by the SubtiposGasto description in the current language when subtipo is set. If that
     * language is not "1" and no row is found, language 1 is tried. Integer.valueOf requires tipo
     * to be numeric.
     */
    private String subTipo(String tipo,String subtipo)
    {
        String d=rutinas.tipoGasto(Integer.valueOf(tipo),this);
        Cursor c;
        String sql;
        String idioma=rutinas.idioma();

        if (!subtipo.isEmpty()) {
            sql = "SELECT Descripcion FROM SubtiposGasto WHERE Tipo=? and Subtipo=? and Idioma=?";
            c = rutinas.db.rawQuery(sql, new String[]{tipo, subtipo, idioma});
            if (c.moveToFirst())
                d = c.getString(0);
            else {
                if (!idioma.equals("1"))
                {
                    // The first cursor is closed before c is reassigned to the fallback query.
                    c.close();
                    sql = "SELECT Descripcion FROM SubtiposGasto WHERE Tipo=? and Subtipo=? and Idioma=1";
                    c = rutinas.db.rawQuery(sql, new String[]{tipo, subtipo});
                    if (c.moveToFirst())
                        d = c.getString(0);
                }
            }
            c.close();
        }
        return d.toUpperCase();
    }
}
