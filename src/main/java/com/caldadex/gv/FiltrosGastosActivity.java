/*
 * Shows the expense-list filters as a list of rows and lets the user change each one. The filter
 * values live in the shared `Rutinas` singleton's `Filtros` object, so other screens see the
 * changes. Tapping a row runs `seleccionarDato`, which puts that row's code into `rutinas.estado`
 * and then either opens a date dialog or starts `BuscaActivity` for a result. `onActivityResult`
 * and the date callbacks use that code to know which filter to write. They then put back the
 * `estado` value saved in `onCreate` and call `mostrar` to rebuild the rows.
 */
package com.caldadex.gv;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FiltrosGastosActivity extends AppCompatActivity {

    private final Rutinas rutinas = Rutinas.getInstance();
    /**
     * Rebuilt from scratch by each `mostrar` call, so a list position always matches the ListView
     * position that `seleccionarDato` receives.
     */
    private final List<Data> dataList = new ArrayList<>();

    private ListView lst;
    private ConstraintLayout coordinatorLayout;
    private static final int REQUEST_CODE = 10;
    /**
     * The value `rutinas.estado` had when this screen opened. Every picker path writes it back, so
     * the caller finds the shared field unchanged.
     */
    private int estado;

    /**
     * Each row's code is stored in its `Data` item and in `rutinas.estado` while that row's picker
     * is open. Code paths that switch on these values must be kept in step with the rows added in
     * `mostrar`.
     */
    private static final int ESTADO_TARJETA = 63;
    private static final int ESTADO_PAIS = 64;
    private static final int ESTADO_MONEDA = 65;
    private static final int ESTADO_PROYECTO = 73;
    private static final int ESTADO_VIAJE = 74;
    private static final int ESTADO_DESDE = 97;
    private static final int ESTADO_HASTA = 98;
    private static final int ESTADO_ESTADO = 99;
    private static final int ESTADO_TIPOGASTO = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filtros_gastos);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.side_nav_bar));

        estado = rutinas.estado;
        lst = findViewById(R.id.listView);
        lst.setOnItemClickListener((adapterView, view, i, l) -> seleccionarDato(i));
        coordinatorLayout = findViewById(R.id.coordinator_layout);

        // Starts false. The clear action and any row tap set it true, which records that the
        // filters were touched during this visit.
        rutinas.saved = false;

        mostrar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every return to this screen, including after `BuscaActivity` closes. A shared
        // `menuId` of -1 ends this screen as well.
        if (rutinas.menuId == -1) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filtros_gastos, menu);
        leerColores();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_clear:
                // Clearing the codes is enough. `mostrar` then resets every description to its
                // "all" or "enter date" text because the codes are empty.
                rutinas.saved = true;
                rutinas.getFiltros().clear();
                mostrar();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // `rutinas.estado` still holds the tapped row's code here, because
                // `seleccionarDato` set it before the launch. The result's extras carry the code
                // as "id" and the display text as "dato". Project, trip, currency and country
                // codes are upper-cased before they are stored.
                switch (rutinas.estado) {
                    case ESTADO_PROYECTO:
                        rutinas.getFiltros().setProyecto(data.getExtras().getString("id").toUpperCase());
                        rutinas.getFiltros().setProyectoD(data.getExtras().getString("dato"));
                        break;
                    case ESTADO_VIAJE:
                        rutinas.getFiltros().setViaje(data.getExtras().getString("id").toUpperCase());
                        rutinas.getFiltros().setViajeD(data.getExtras().getString("dato"));
                        break;
                    case ESTADO_ESTADO:
                        rutinas.getFiltros().setEstado(data.getExtras().getString("id"));
                        rutinas.getFiltros().setEstadoD(data.getExtras().getString("dato"));
                        break;
                    case ESTADO_TIPOGASTO:
                        rutinas.getFiltros().setTipoGasto(data.getExtras().getString("id"));
                        rutinas.getFiltros().setTipoGastoD(data.getExtras().getString("dato"));
                        break;
                    case ESTADO_MONEDA:
                        rutinas.getFiltros().setMoneda(data.getExtras().getString("id").toUpperCase());
                        rutinas.getFiltros().setMonedaD(data.getExtras().getString("dato"));
                        break;
                    case ESTADO_PAIS:
                        rutinas.getFiltros().setPais(data.getExtras().getString("id").toUpperCase());
                        rutinas.getFiltros().setPaisD(data.getExtras().getString("dato"));
                        break;
                    case ESTADO_TARJETA:
                        // A card id of "-" or an empty id keeps only "dato" as the description. A
                        // real card id gets "dato · titulo" as its display text.
                        if (data.getExtras().getString("id").equals("-")) {
                            rutinas.getFiltros().setTarjeta("-");
                            rutinas.getFiltros().setTarjetaD(data.getExtras().getString("dato"));
                        } else if (data.getExtras().getString("id").isEmpty()) {
                            rutinas.getFiltros().setTarjeta("");
                            rutinas.getFiltros().setTarjetaD(data.getExtras().getString("dato"));
                        } else {
                            rutinas.getFiltros().setTarjeta(data.getExtras().getString("id"));
                            rutinas.getFiltros().setTarjetaD(data.getExtras().getString("dato") + " · " + data.getExtras().getString("titulo"));
                        }
                        break;
                }
            } else {
                // Any non-OK result clears only the code. The description is left stale here, but
                // `mostrar` overwrites it with the default text right after.
                switch (rutinas.estado) {
                    case ESTADO_PROYECTO:
                        rutinas.getFiltros().setProyecto("");
                        break;
                    case ESTADO_VIAJE:
                        rutinas.getFiltros().setViaje("");
                        break;
                    case ESTADO_DESDE:
                        rutinas.getFiltros().setDesde("");
                        break;
                    case ESTADO_HASTA:
                        rutinas.getFiltros().setHasta("");
                        break;
                    case ESTADO_ESTADO:
                        rutinas.getFiltros().setEstado("");
                        break;
                    case ESTADO_TIPOGASTO:
                        rutinas.getFiltros().setTipoGasto("");
                        break;
                    case ESTADO_MONEDA:
                        rutinas.getFiltros().setMoneda("");
                        break;
                    case ESTADO_PAIS:
                        rutinas.getFiltros().setPais("");
                        break;
                    case ESTADO_TARJETA:
                        rutinas.getFiltros().setTarjeta("");
                        break;
                }
            }
            // Restored before `mostrar` so the shared field holds the caller's value again,
            // whatever the outcome.
            rutinas.estado = estado;
            mostrar();
        }
    }

    private void leerColores() {
        int[] colors;

        // Runs only when both configured colours are non-empty. They are stored as hex without
        // '#'. A string `Color.parseColor` cannot read throws `IllegalArgumentException`.
        if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
            colors = new int[]{
                    Color.parseColor("#" + rutinas.getConfig().getColorDark()),
                    Color.parseColor("#" + rutinas.getConfig().getColor())
            };
            // The gradient goes from the dark colour on the left to the normal colour on the
            // right, replacing the default background set in `onCreate`.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            getWindow().setStatusBarColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));
            getSupportActionBar().setBackgroundDrawable(gradientDrawable);
        }
    }

    private void mostrar() {
        Filtros filtros;

        filtros = rutinas.getFiltros();

        // Any filter whose code is empty gets a placeholder description, so the list never shows a
        // blank second line.
        if (filtros.getDesde().isEmpty()) filtros.setDesdeD("(" + getString(R.string.inputfecha) + ")");
        if (filtros.getHasta().isEmpty()) filtros.setHastaD("(" + getString(R.string.inputfecha) + ")");
        if (filtros.getPais().isEmpty()) filtros.setPaisD(getString(R.string.todos));
        if (filtros.getMoneda().isEmpty()) filtros.setMonedaD(getString(R.string.todas));
        if (filtros.getTarjeta().isEmpty()) filtros.setTarjetaD(getString(R.string.todas));
        if (filtros.getProyecto().isEmpty()) filtros.setProyectoD(getString(R.string.todos));
        if (filtros.getViaje().isEmpty()) filtros.setViajeD(getString(R.string.todos));
        if (filtros.getEstado().isEmpty()) filtros.setEstadoD(getString(R.string.todos));
        if (filtros.getTipoGasto().isEmpty()) filtros.setTipoGastoD(getString(R.string.todos));

        dataList.clear();
        // Rows are added in a fixed order: dates, country, currency, project, trip, payment card,
        // status, expense type. That order sets the tap index for each row.
        dataList.add(new Data(ESTADO_DESDE, getString(R.string.desde), filtros.getDesdeD(), filtros.getDesde()));
        dataList.add(new Data(ESTADO_HASTA, getString(R.string.hasta), filtros.getHastaD(), filtros.getHasta()));

        dataList.add(new Data(ESTADO_PAIS, getString(R.string.pais), filtros.getPaisD(), filtros.getPais()));
        dataList.add(new Data(ESTADO_MONEDA, getString(R.string.moneda), filtros.getMonedaD(), filtros.getMoneda()));

        dataList.add(new Data(ESTADO_PROYECTO, rutinas.etiquetaIdioma("Proyecto", this), filtros.getProyectoD(), filtros.getProyecto()));
        // Only the trip row gets the extra flag, which is true when the configured user lacks trip
        // access.
        dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), filtros.getViajeD(), filtros.getViaje(), !rutinas.getConfig().getUser().getAccesoViajes()));

        dataList.add(new Data(ESTADO_TARJETA, getString(R.string.fp), filtros.getTarjetaD(), filtros.getTarjeta()));
        dataList.add(new Data(ESTADO_ESTADO, getString(R.string.estado), filtros.getEstadoD(), filtros.getEstado()));
        dataList.add(new Data(ESTADO_TIPOGASTO, getString(R.string.tgasto), filtros.getTipoGastoD(), filtros.getTipoGasto()));

        lst.setAdapter(new DataListDoubleAdapter(this, dataList));
    }

    private void seleccionarDato(int index) {
        Intent intent = null;

        Data item = dataList.get(index);
        // Set first so the picker callbacks can see which row started them. The blocked branches
        // below put it back straight away.
        rutinas.estado = item.getEstado();

        switch (rutinas.estado) {
            case ESTADO_PROYECTO:
                // When `getIsProjecto` is true, project cannot be changed. A snackbar is shown
                // instead and no activity starts.
                if (!rutinas.getFiltros().getIsProyecto()) {
                    intent = new Intent(this, BuscaActivity.class);
                    // The row's current code is passed as "id" to `BuscaActivity`.
                    intent.putExtra("id", item.getID());
                } else {
                    Snackbar.make(coordinatorLayout, getString(R.string.proyectoinforme), Snackbar.LENGTH_LONG).setActionTextColor(ContextCompat.getColor(this, R.color.colorAccent)).show();
                    rutinas.estado = estado;
                }
                break;
            case ESTADO_VIAJE:
            case ESTADO_PAIS:
            case ESTADO_MONEDA:
            case ESTADO_TIPOGASTO:
            case ESTADO_TARJETA:
                intent = new Intent(this, BuscaActivity.class);
                intent.putExtra("id", item.getID());
                break;
            case ESTADO_DESDE:
            case ESTADO_HASTA:
                setDate();
                break;
            case ESTADO_ESTADO:
                // Status can be picked only when `getInInforme` is false.
                if (rutinas.getFiltros().getInInforme()) {
                    Snackbar.make(coordinatorLayout, getString(R.string.estadoi), Snackbar.LENGTH_LONG).setActionTextColor(ContextCompat.getColor(this, R.color.colorAccent)).show();
                    rutinas.estado = estado;
                } else {
                    intent = new Intent(this, BuscaActivity.class);
                    intent.putExtra("id", item.getID());
                }
                break;
        }
        // Set even when a snackbar blocks the change.
        rutinas.saved = true;

        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    private void setDate() {
        Filtros filtros = rutinas.getFiltros();

        String toDate = "";
        int year = 0, month = 0, day = 0;

        switch (rutinas.estado) {
            case ESTADO_DESDE:
                toDate = filtros.getDesde();
                break;
            case ESTADO_HASTA:
                toDate = filtros.getHasta();
                break;
        }

        // With no stored date, the dialog opens on today's date.
        if (toDate.isEmpty()) {
            final Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            // The stored date holds year, month and day in fixed positions 0–4, 4–6 and 6–8. The
            // month is reduced by one because `DatePickerDialog` counts months from zero, so a
            // stored "03" opens as index 2.
            year = Integer.valueOf(toDate.substring(0, 4));
            month = Integer.valueOf(toDate.substring(4, 6)) - 1;
            day = Integer.valueOf(toDate.substring(6, 8));
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, obtainYear, obtainMonth, obtainDay) -> {
            switch (rutinas.estado) {
                case ESTADO_DESDE:
                    // One is added back to the picked zero-based month before formatting.
                    // `rutinas.hoy` then builds the display text from the stored string.
                    filtros.setDesde(rutinas.dataToString(obtainYear, obtainMonth + 1, obtainDay));
                    filtros.setDesdeD(rutinas.hoy(filtros.getDesde()));
                    break;
                case ESTADO_HASTA:
                    filtros.setHasta(rutinas.dataToString(obtainYear, obtainMonth + 1, obtainDay));
                    filtros.setHastaD(rutinas.hoy(filtros.getHasta()));
                    break;
            }
            rutinas.estado = estado;
            mostrar();
        }, year, month, day);
        // Cancelling the dialog clears the chosen date, rather than keeping the previous value.
        datePickerDialog.setOnCancelListener(dialog -> {
            switch (rutinas.estado) {
                case ESTADO_DESDE:
                    filtros.setDesde("");
                    break;
                case ESTADO_HASTA:
                    filtros.setHasta("");
                    break;
            }
            rutinas.estado = estado;
            mostrar();
        });
        datePickerDialog.show();
    }

}
