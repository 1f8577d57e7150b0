/*
 * Fetches expense totals from a remote service, filtered by the shared Filtros, and shows them as
 * one of three lists: by expense type, by payment method or by currency. onResume rebuilds the
 * menu so the filter icon matches the current filters and calls leer, which shows the progress bar
 * and sends one GET through getService. A good response is parsed by llenarList into the three
 * lists, then lista shows the one tb picks. A rejected token goes to fin, and any network error or
 * bad JSON shows a dialog. Three toggle buttons act as a single choice that sets tb.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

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

public class TotalesGastosActivity extends AppCompatActivity {

    /**
     * Values written to the shared estado: ESTADO_PRAL on create, ESTADO_OTHER just before the
     * filter screen opens.
     */
    private static final int ESTADO_PRAL = 0;
    private static final int ESTADO_OTHER = -1;

    private final Rutinas rutinas = Rutinas.getInstance();
    private LinearLayout ll;
    private ProgressBar wait;
    private ListView lst;
    /**
     * Which list lista shows: 0 types, 1 payment methods, 2 currencies. It starts at 0, so the
     * first response shows totals by type until a toggle changes it.
     */
    private int tb;

    /**
     * Filled only by llenarList, each list cleared first so a refresh never keeps rows from the
     * previous response.
     */
    final private List<Data> dataListT = new ArrayList<>();
    final private List<Data> dataListP = new ArrayList<>();
    final private List<Data> dataListM = new ArrayList<>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_totales_gastos);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.side_nav_bar));

        rutinas.estado = ESTADO_PRAL;

        ll = findViewById(R.id.ll);
        wait = findViewById(R.id.progressBar);
        lst = findViewById(R.id.listView);

        ToggleButton tbT = findViewById(R.id.toggleButtonT);
        ToggleButton tbP = findViewById(R.id.toggleButtonP);
        ToggleButton tbM = findViewById(R.id.toggleButtonM);

        // Only checking acts: it sets tb, unchecks the other two buttons and redraws. Those
        // setChecked(false) calls fire the other listeners with isChecked false, which do nothing,
        // so there is no loop; unchecking the active button also does nothing and leaves its list
        // shown.
        CompoundButton.OnCheckedChangeListener listenerTBT = (compoundButton, isChecked) -> {
            if (isChecked) {
                tb = 0;
                tbP.setChecked(false);
                tbM.setChecked(false);
                lista();
            }
        };

        CompoundButton.OnCheckedChangeListener listenerTBP = (compoundButton, isChecked) -> {
            if (isChecked) {
                tb = 1;
                tbT.setChecked(false);
                tbM.setChecked(false);
                lista();
            }
        };

        CompoundButton.OnCheckedChangeListener listenerTBM = (compoundButton, isChecked) -> {
            if (isChecked) {
                tb = 2;
                tbP.setChecked(false);
                tbT.setChecked(false);
                lista();
            }
        };

        tbT.setOnCheckedChangeListener(listenerTBT);
        tbP.setOnCheckedChangeListener(listenerTBP);
        tbM.setOnCheckedChangeListener(listenerTBM);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the options menu so the filter icon reflects changes made in
        // FiltrosGastosActivity, then reloads; the totals are fetched on every resume, the first
        // included.
        invalidateOptionsMenu();
        leer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.total_gastos, menu);
        // Besides the action bar and status bar, this paints ll, which onCreate has already looked
        // up.
        leerColores();

        // Item 0 is the filter action; its icon shows whether any filter is set.
        if (rutinas.getFiltros().isEmpty()) {
            menu.getItem(0).setIcon(R.drawable.ic_action_filter);
        } else {
            menu.getItem(0).setIcon(R.drawable.ic_action_filter_on);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_filter:
                rutinas.estado = ESTADO_OTHER;
                startActivity(new Intent(this, FiltrosGastosActivity.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the server's token result in shared state and treats only 0 as valid.
     */
    private boolean comprovarToken(int TokenResult) {
        rutinas.tokenResult = TokenResult;

        return TokenResult == 0;
    }

    private void fin() {
        wait.setVisibility(View.GONE);
        // TiposGastosActivity checks menuId in onResume and closes itself on -1, so this rejection
        // also closes that screen.
        rutinas.menuId = -1;
        finish();
    }

    private void getService() {
        // A new queue per request; the finished listener stops it once its single request
        // completes, whether it succeeded or failed.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(r -> queue.stop());

        // The filter parameters start as #NAME# placeholders, each replaced below by the matching
        // filter value run through rutinas.encode.
        String url = rutinas.getHttps() + rutinas.getConfig().getIP() + rutinas.URI + "GetGastosFiltroTotales?token=" +
                rutinas.encode(rutinas.getConfig().getUser().getToken()) +
                "&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() +
                "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID()) +
                "&empresa=" + rutinas.encode(rutinas.getConfig().getEmpresa().getNIF()) +
                "&pais=#PAIS#&moneda=#MONEDA#&proyecto=#PROYECTO#&viaje=#VIAJE#&tarjeta=#TARJETA#&desde=#DESDE#&hasta=#HASTA#&estado=#ESTADO#&tipogasto=#TIPOGASTO#";
        Filtros filtros = rutinas.getFiltros();

        url = url.replace("#PAIS#", rutinas.encode(filtros.getPais()));
        url = url.replace("#MONEDA#", rutinas.encode(filtros.getMoneda()));
        url = url.replace("#PROYECTO#", rutinas.encode(filtros.getProyecto()));
        url = url.replace("#VIAJE#", rutinas.encode(filtros.getViaje()));
        url = url.replace("#TARJETA#", rutinas.encode(filtros.getTarjeta()));
        url = url.replace("#DESDE#", rutinas.encode(filtros.getDesde()));
        url = url.replace("#HASTA#", rutinas.encode(filtros.getHasta()));
        url = url.replace("#ESTADO#", rutinas.encode(filtros.getEstado()));
        url = url.replace("#TIPOGASTO#", rutinas.encode(filtros.getTipoGasto()));

        final StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        // The totals arrive wrapped in a GetGastosFiltroTotalesResult object.
                        JSONObject datos = new JSONObject(response).getJSONObject("GetGastosFiltroTotalesResult");

                        // A missing TokenResult counts as valid; a present one is recorded and
                        // must be 0, otherwise the screen closes through fin.
                        if (datos.has("TokenResult") ? comprovarToken(datos.getInt("TokenResult")) : true) {
                            llenarList(datos);
                        } else {
                            fin();
                        }
                    } catch (JSONException e) {
                        // Malformed JSON, including a key missing inside llenarList, ends the same
                        // way as a network error.
                        wait.setVisibility(View.GONE);
                        messageBox();
                    }
                },
                error -> {
                    wait.setVisibility(View.GONE);
                    messageBox();
                });

        // Ten-second timeout and no retries, so a failed request reaches the error handler after a
        // single attempt.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }

    private void leer() {
        wait.setVisibility(View.VISIBLE);

        getService();
    }

    private void leerColores() {
        if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
            int[] colors = {Color.parseColor("#" + rutinas.getConfig().getColorDark()), Color.parseColor("#" + rutinas.getConfig().getColor())};
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);

            getWindow().setStatusBarColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));
            getSupportActionBar().setBackgroundDrawable(gradient);
            ll.setBackground(gradient);
        }
    }

    private void lista() {
        // A tb outside 0 to 2 keeps the current adapter, yet still hides the spinner and shows ll.
        switch (tb) {
            case 0:
                lst.setAdapter(new DataListImportAdapter(this, dataListT));
                break;
            case 1:
                lst.setAdapter(new DataListImportAdapter(this, dataListP));
                break;
            case 2:
                lst.setAdapter(new DataListImportAdapter(this, dataListM));
                break;
        }

        wait.setVisibility(View.GONE);
        ll.setVisibility(View.VISIBLE);
    }

    private void llenarList(JSONObject datos) throws JSONException {
        dataListT.clear();
        // isNull is true for a missing key or a JSON null, so either case leaves that list empty.
        if (!datos.isNull("DatosT")) {
            JSONArray jsonArray = datos.getJSONArray("DatosT");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);

                // Each row gets the type name as label and the amount formatted by rutinas.dec2
                // plus the configured currency ID. The type number is its ID string, and type
                // number plus 4 is the last argument, the same offset TiposGastosActivity uses for
                // its type headers.
                dataListT.add(new Data(rutinas.tipoGasto(object.getInt("TipoGasto"), this), rutinas.dec2.format(object.getDouble("Importe")) + " " + rutinas.getConfig().getMoneda().getID(), String.valueOf(object.getInt("TipoGasto")), (object.getInt("TipoGasto") + 4)));
            }
        }

        dataListP.clear();
        if (!datos.isNull("DatosP")) {
            JSONArray jsonArray = datos.getJSONArray("DatosP");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);

                // Tipo 0 is labelled with the metalico string; any other Tipo shows card and bank
                // on two lines. The last argument is Tipo plus 100.
                if (object.getInt("Tipo") == 0) {
                    dataListP.add(new Data(getString(R.string.metalico), rutinas.dec2.format(object.getDouble("Importe")) + " " + rutinas.getConfig().getMoneda().getID(), String.valueOf(object.getInt("Tipo")), (object.getInt("Tipo") + 100)));
                } else {
                    dataListP.add(new Data(object.getString("Tarjeta") + "\n" + object.getString("Banco"), rutinas.dec2.format(object.getDouble("Importe")) + " " + rutinas.getConfig().getMoneda().getID(), String.valueOf(object.getInt("Tipo")), (object.getInt("Tipo") + 100)));
                }
            }
        }

        dataListM.clear();
        if (!datos.isNull("DatosM")) {
            JSONArray jsonArray = datos.getJSONArray("DatosM");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);

                String moneda = object.getString("Moneda");

                // Picks 1 for EUR, 2 for USD, 3 for GBP and 4 otherwise; for example "USD" gets 4
                // from the first line, then 2, which the GBP test leaves unchanged.
                int foto = moneda.equals("EUR") ? 1 : 4;
                foto = moneda.equals("USD") ? 2 : foto;
                foto = moneda.equals("GBP") ? 3 : foto;

                // The amount carries the configured currency's ID, while the label and ID are the
                // row's own currency code.
                dataListM.add(new Data(moneda, rutinas.dec2.format(object.getDouble("Importe")) + " " + rutinas.getConfig().getMoneda().getID(), moneda, foto));
            }
        }

        lista();
    }

    private void messageBox() {
        wait.setVisibility(View.GONE);
        // With a connection the failure is blamed on the data, otherwise on the missing network,
        // and each case gets its own message.
        if (rutinas.isNetworkAvailable(getApplicationContext())) {
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        } else {
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
        }
    }

    private void messageBox(String title, String message) {
        // The dialog ignores back presses and outside taps; its single neutral button has no
        // listener and only closes it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setNeutralButton(getString(R.string.close), null)
                .create();

        dialog.show();
    }
}
