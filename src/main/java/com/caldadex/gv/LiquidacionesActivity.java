/*
 * Lists the settlements of one year, fetched from a JSON web service, with a date header row
 * placed before each run of settlements that share a date. onCreate binds the views and loads the
 * logo, then leer shows the spinner and getService sends the request. The response goes to
 * llenarList, or to messageBox when the request or the JSON parsing fails. Tapping a settlement
 * stores its Data in the shared Rutinas instance and opens LiquidacionActivity. Rutinas also
 * carries menuId, estado, saved and tokenResult between screens. A drawer pick or a rejected token
 * records menuId and closes this screen.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiquidacionesActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final int ESTADO_PRAL = 0;

    /**
     * Shared singleton that carries config, the selected Data and the navigation flags between
     * activities.
     */
    private final Rutinas rutinas = Rutinas.getInstance();

    /**
     * ll is the year header. It doubles as the year picker trigger and is hidden while a request
     * is loading.
     */
    private LinearLayout ll, llNav;
    private ProgressBar wait;
    private ImageView imgLogo;
    private TextView txtAny;
    private Toolbar toolbar;

    private RecyclerView recyclerView;
    private DataListAdapterImport mAdapter;

    /**
     * Backs the adapter, and the click listener indexes it by position, so it must only be
     * replaced through llenarList.
     */
    private final List<Data> dataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liquidaciones);

        //Actualiza el valor de estado
        rutinas.estado = ESTADO_PRAL;

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        imgLogo = findViewById(R.id.imageLogo);

        //Cierre del panel lateral al pulsar en la zona externa.
        DrawerLayout drawer = findViewById(R.id.drawer_layout_liquidaciones);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);

        toggle.syncState();

        //Captura de los eventos de item en el panel lateral.
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        Button btnUser = findViewById(R.id.buttonUsers);
        btnUser.setText(rutinas.getConfig().getUser().getNombre());
        btnUser.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        Button btnEmpresas = findViewById(R.id.buttonEmpresas);
        btnEmpresas.setText(rutinas.getConfig().getEmpresa().getNombre());
        btnEmpresas.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        llNav = findViewById(R.id.linearLayoutNav);

        txtAny = findViewById(R.id.textViewT);
        // Defaults to the current year. getService reads this text as the year parameter, and
        // setYear parses it back.
        txtAny.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));

        ll = findViewById(R.id.linearLayoutTotal);

        ll.setOnClickListener(view -> setYear());

        wait = findViewById(R.id.progressBar);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        // Only rows whose getFecha() is empty start LiquidacionActivity. rutinas.setData must run
        // before startActivity, because that screen reads the Data in onCreate.
        RecyclerItemClickListener listener = (view, position) -> {
            Data data = dataList.get(position);

            if (data.getFecha().isEmpty()) {
                rutinas.setData(data);

                Intent intent = new Intent(this, LiquidacionActivity.class);
                startActivity(intent);
            }
        };

        mAdapter = new DataListAdapterImport(dataList, null, listener, 1);

        recyclerView = findViewById(R.id.list);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(mAdapter);

        // The logo comes from the local database and does not wait for the network request.
        leerLogo();

        leer();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout_liquidaciones);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();

            // After a Back exit the shared menuId holds nav_home. By contrast, drawer picks store
            // the chosen item and fin stores -1.
            rutinas.menuId = R.id.nav_home;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A menuId of -1, which fin sets after a rejected token, closes this screen as soon as it
        // resumes.
        if (rutinas.menuId == -1) {
            finish();
        } else {
            if (rutinas.estado != ESTADO_PRAL) {
                rutinas.estado = ESTADO_PRAL;

                // Rebuilding the menu reruns onCreateOptionsMenu, which applies the colours and
                // the drawer item states again.
                invalidateOptionsMenu();
            }

            if (rutinas.saved) {
                // The flag is reset before reloading so that one save triggers exactly one reload.
                rutinas.saved = false;

                //Leer datos.
                leer();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar.
        getMenuInflater().inflate(R.menu.liquidaciones, menu);

        // The colours are applied here, so they are refreshed every time the menu is rebuilt.
        leerColores();

        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menuNav = navigationView.getMenu();

        // Without a company NIF, nav_add and every submenu item except nav_exit are disabled.
        // Visibility of trips, statistics and advances still follows the user and config flags.
        boolean disponible = !rutinas.getConfig().getEmpresa().getNIF().isEmpty();

        for (int i = 0; i < menuNav.size(); i++) {
            MenuItem item = menuNav.getItem(i);

            switch (item.getItemId()) {
                case R.id.nav_add:
                    item.setEnabled(disponible);

                    break;

                default:
                    // Top-level items other than nav_add are left alone unless they have a
                    // submenu.
                    if (item.hasSubMenu()) {
                        SubMenu submenu = item.getSubMenu();

                        for (int j = 0; j < submenu.size(); j++) {
                            MenuItem subItem = submenu.getItem(j);

                            switch (subItem.getItemId()) {
                                case R.id.nav_viajes:
                                    subItem.setVisible(rutinas.getConfig().getUser().getAccesoViajes());
                                    subItem.setEnabled(disponible);

                                    break;

                                case R.id.nav_estadisticas:
                                    subItem.setVisible(!rutinas.getConfig().getOcultarLiquidaciones());
                                    subItem.setEnabled(disponible);

                                    break;

                                case R.id.nav_anticipos:
                                    subItem.setVisible(rutinas.getConfig().getUser().getAccesoAnticipos());
                                    subItem.setEnabled(disponible);

                                    break;

                                case R.id.nav_exit:
                                    break;

                                default:
                                    subItem.setEnabled(disponible);

                                    break;
                            }
                        }
                    }
                    break;
            }
        }

        return(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only action_about is handled here; it opens LeyendaActivity with the extra "leyenda" set
        // to 50.
        if (id != R.id.action_about) {
            return super.onOptionsItemSelected(item);
        }

        Intent intent = new Intent(this, LeyendaActivity.class);
        intent.putExtra("leyenda", 50);
        startActivity(intent);

        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        rutinas.menuId = item.getItemId();

        finish();

        DrawerLayout drawer = findViewById(R.id.drawer_layout_liquidaciones);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Stores the service's token code for other screens. Only 0 counts as valid.
     */
    private boolean comprovarToken(int resultado) {
        rutinas.tokenResult = resultado;

        return(resultado == 0);
    }

    /**
     * Restores the header before closing. Setting menuId to -1 makes onResume close this screen
     * again if it comes back.
     */
    private void fin() {
        wait.setVisibility(View.GONE);
        ll.setVisibility(View.VISIBLE);

        rutinas.menuId = -1;

        finish();
    }

    private void getService() {
        // A new queue is created on every call, including each year change and reload, and stopped
        // once its request is done.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(r -> queue.stop());

        // The token, user ID and company NIF are passed through rutinas.encode, while server and
        // bdd are appended as they are. The year comes from txtAny, so "2023" there gives
        // "&year=2023".
        String url = rutinas.getHttps() + rutinas.getConfig().getIP() +
                     "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/" + "GetLiquidaciones?" +
                     "token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) +
                     "&server=" + rutinas.getConfig().getServer() +
                     "&bdd=" + rutinas.getConfig().getBDD() +
                     "&user=" + rutinas.encode(rutinas.getConfig().getUser().getID()) +
                     "&empresa=" + rutinas.encode(rutinas.getConfig().getEmpresa().getNIF()) +
                     "&year=" + txtAny.getText().toString();

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        JSONObject data = obj.getJSONObject("GetLiquidacionesResult");

                        boolean correcto = true;
                        // A response without TokenResult is treated as valid. A missing
                        // GetLiquidacionesResult object throws JSONException and falls through to
                        // the error dialog.
                        if (data.has("TokenResult")) {
                            correcto = comprovarToken(data.getInt("TokenResult"));
                        }

                        if (correcto) {
                            llenarList(data);
                        } else {
                            fin();
                        }
                    } catch (JSONException e) {
                        wait.setVisibility(View.GONE);
                        ll.setVisibility(View.VISIBLE);

                        messageBox();
                    }
                },
                error -> {
                    wait.setVisibility(View.GONE);
                    ll.setVisibility(View.VISIBLE);

                    messageBox();
                });

        // Uses a 10000 ms timeout with 0 retries, so there is a single attempt before the error
        // callback runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }

    private void leer() {
        // Hiding the header while the request runs prevents a second year change from starting an
        // overlapping load.
        ll.setVisibility(View.GONE);
        wait.setVisibility(View.VISIBLE);

        getService();
    }

    private void leerColores() {
        //Leemos los colores de la empresa
        if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
            int[] gradientColors = { Color.parseColor("#" + rutinas.getConfig().getColorDark()), Color.parseColor("#" + rutinas.getConfig().getColor()) };
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);

            getWindow().setStatusBarColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));
            toolbar.setBackground(gradientDrawable);
            llNav.setBackground(gradientDrawable);

            ll.setBackground(gradientDrawable);
        }
    }

    private void leerLogo() {
        // Reads the first stored image of type 'L'. The blob is cached in config, or null when
        // there is none, and it is decoded only when it is present.
        Cursor c = rutinas.db.rawQuery("SELECT Imagen FROM Imagenes WHERE Tipo='L'", null);
        if (c.moveToFirst()) {
            rutinas.getConfig().setLogo(c.getBlob(0));
        } else {
            rutinas.getConfig().setLogo(null);
        }
        c.close();

        if (rutinas.getConfig().getLogo() != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(rutinas.getConfig().getLogo(), 0, rutinas.getConfig().getLogo().length);

            bitmap.setHasAlpha(true);
            imgLogo.setImageBitmap(bitmap);
        }
    }

    /**
     * Rebuilds the list from scratch. A header row is added whenever Fecha differs from the
     * previous row, so only consecutive rows share a header. For example, the dates A, A, B give a
     * header for A, two rows, a header for B and one row: five entries.
     */
    private void llenarList(JSONObject liquidaciones) throws JSONException {
        dataList.clear();

        // A null or absent "Datos" leaves the list empty, which shows the placeholder background
        // below.
        if (!liquidaciones.isNull("Datos")) {
            //Si hay datos, se obtiene un JSONArray para recorrerlos.
            JSONArray jsonArray = liquidaciones.getJSONArray("Datos");

            String dia = "";
            for (int i = 0; i < jsonArray.length(); i++) {
                //Obtenemos la información de la liquidación
                JSONObject row = jsonArray.getJSONObject(i);
                JSONObject rowResumen = row.getJSONObject("Resumen");

                if (!dia.equals(row.getString("Fecha"))) {
                    dia = row.getString("Fecha");

                    Data data = new Data(rutinas.hoyDOW(dia));

                    dataList.add(data);
                }

                // For example, Numero 7 with 3 tickets gives the text "N/7 · 3 " followed by the
                // tickets label. The ID is "7", and the row keeps the raw Fecha string of its
                // group.
                Data data = new Data("N/" + row.getInt("Numero") + " · " + rutinas.dec0.format(row.getInt("Tiquets")) + " " + getString(R.string.tickets), rutinas.dec2.format(row.getDouble("Total")) + " " + rutinas.getConfig().getMoneda().getID(), String.valueOf(row.getInt("Numero")), dia);

                LiquidacionResumen resumen = new LiquidacionResumen();
                resumen.setAnticipos(rowResumen.getDouble("Anticipos"));
                resumen.setAnticiposDevoluciones(rowResumen.getDouble("AnticiposDevoluciones"));
                resumen.setCompensarLiquidacion(rowResumen.getDouble("CompensarLiquidacion"));
                resumen.setDenegadosNoReembolsables(rowResumen.getDouble("DenegadosNoReembolsables"));
                resumen.setLiquidacion(rowResumen.getDouble("Liquidacion"));
                resumen.setLiquidacionesNegativas(rowResumen.getDouble("LiquidacionesNegativas"));
                resumen.setNoReembolsable(rowResumen.getDouble("NoReembolsable"));
                resumen.setReembolsable(rowResumen.getDouble("Reembolsable"));

                data.setResumen(resumen);

                // The flag is true when either advances or advance returns are non-zero.
                data.setA(rowResumen.getDouble("Anticipos") != 0 || rowResumen.getDouble("AnticiposDevoluciones") != 0);
                data.setP(row.getBoolean("Pagada"));

                dataList.add(data);
            }
        }

        // The adapter is given the refreshed list and set again so that the RecyclerView redraws
        // it.
        mAdapter.assignList(dataList);
        recyclerView.setAdapter(mAdapter);

        wait.setVisibility(View.GONE);
        ll.setVisibility(View.VISIBLE);

        // The rows get a white background, and an empty year shows the vliquidaciones drawable
        // instead.
        if (dataList.size() > 0) {
            recyclerView.setBackgroundColor(Color.WHITE);
        } else {
            recyclerView.setBackground(getResources().getDrawable(R.drawable.vliquidaciones, null));
        }
    }

    /**
     * Shows the header again so the user can retry by picking a year. When the network is
     * unavailable the message is alert_no_connect, and otherwise it is alert_datos.
     */
    private void messageBox() {
        wait.setVisibility(View.GONE);
        ll.setVisibility(View.VISIBLE);

        if (rutinas.isNetworkAvailable(getApplicationContext())) {
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        } else {
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
        }
    }

    private void messageBox(String titulo, String mensaje) {
        // The dialog cannot be dismissed by touching outside it; its single neutral button closes
        // it.
        new AlertDialog.Builder(this).setTitle(titulo).setCancelable(false).setMessage(mensaje).setNeutralButton(getString(R.string.close), null).create().show();
    }

    private void setYear() {
        // Parsing cannot fail here, because txtAny is only ever set from an int.
        int i = Integer.valueOf(txtAny.getText().toString());

        //Message box for a dialog.
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_input_year, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(dialogView);

        TextView textView = dialogView.findViewById(R.id.textView);
        final NumberPicker numberPicker = dialogView.findViewById(R.id.dialog_number_picker);

        textView.setText(getString(R.string.year));
        // The year range is 2001 to the current year, starting at the displayed year, with no
        // wrap-around between the ends.
        numberPicker.setMinValue(2001);
        numberPicker.setMaxValue(Calendar.getInstance().get(Calendar.YEAR));
        numberPicker.setValue(i);
        numberPicker.setWrapSelectorWheel(false);

        // OK writes the chosen year into txtAny and reloads. Cancel leaves both the year and the
        // list as they were.
        dialog.setCancelable(true).setPositiveButton(getString(R.string.ok), (dialog1, id) -> {
            txtAny.setText(String.valueOf(numberPicker.getValue()));
            leer();
        }).setNegativeButton(getString(R.string.cancel), (dialog1, id) -> dialog1.cancel());
        dialog.create().show();
    }
}
