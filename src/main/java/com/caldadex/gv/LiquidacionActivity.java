/*
 * Shows the cost summary of one settlement that the list screen placed in the shared Rutinas
 * instance before starting this screen. onCreate fills the header from that shared Data and builds
 * the rows with mostrar. Tapping a row with an ID opens DetalleLiquidacionActivity for that
 * category. leerColores repaints the header and action bar with the company colours once the
 * options menu has been inflated.
 */
package com.caldadex.gv;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LiquidacionActivity extends AppCompatActivity {
    /**
     * Written into the shared rutinas.estado when this screen is created;
     * LiquidacionesActivity.onResume compares estado with its own copy of this value.
     */
    private static final int ESTADO_PRAL = 0;

    private final Rutinas rutinas = Rutinas.getInstance();

    private ProgressBar wait;
    private LinearLayout ll;
    private ListView lst;

    /**
     * Rows in adapter order: the click listener reads dataList.get(i) by position, so mostrar
     * refills it and sets the adapter together to keep both in step.
     */
    private final List<Data> dataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liquidacion);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setElevation(0);

        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.side_nav_bar));

        //Actualiza el valor de estado
        rutinas.estado = ESTADO_PRAL;

        TextView txtNombre = findViewById(R.id.textViewNombre);
        TextView txtFecha = findViewById(R.id.textViewFecha);
        TextView txtTotal = findViewById(R.id.textViewTotal);
        wait = findViewById(R.id.progressBar);
        lst = findViewById(R.id.listView);
        ll = findViewById(R.id.llCabecera);

        //Asignacion de valores al formulario
        txtNombre.setText(rutinas.getData().getTitulo());
        txtFecha.setText(rutinas.hoy(rutinas.getData().getDato1()));
        txtTotal.setText(rutinas.getData().getDato());

        //Al clicar sobre una línea con ID conduce a la actividad del detalle de la liquidación.
        lst.setOnItemClickListener((adapterView, view, i, l) -> {
            // Only rows built with a non-empty ID open the detail screen: in mostrar these are the
            // four rows with IDs "10" to "13". Integer.valueOf needs the ID to be numeric.
            Data data = dataList.get(i);
            if (!data.getID().isEmpty()) {
                Intent intent = new Intent(this, DetalleLiquidacionActivity.class);
                intent.putExtra("detalle", Integer.valueOf(data.getID()));
                intent.putExtra("titulo", data.getTitulo());
                startActivity(intent);
            }
        });

        // Reads the LiquidacionResumen that llenarList in LiquidacionesActivity attached to the
        // Data passed through rutinas.setData.
        mostrar(rutinas.getData().getResumen());
    }

    /**
     * Inflates the menu, and adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar.
        getMenuInflater().inflate(R.menu.liquidacion, menu);
        // Runs after onCreate has bound ll, so the company gradient replaces the side_nav_bar
        // background only when both colours are configured.
        leerColores();

        return(true);
    }

    /**
     * Executes the options item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Needs both colour strings to be non-empty. They are stored without the leading '#'. The
     * gradient runs from the dark colour on the left to the normal colour on the right, and the
     * status bar takes the dark colour.
     */
    private void leerColores() {
        //Leemos los colores de la empresa
        if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
            int[] gradientColors = { Color.parseColor("#" + rutinas.getConfig().getColorDark()), Color.parseColor("#" + rutinas.getConfig().getColor()) };
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);

            ll.setBackground(gradientDrawable);
            getWindow().setStatusBarColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));
            getSupportActionBar().setBackgroundDrawable(gradientDrawable);
        }
    }

    /**
     * Builds five fixed rows, then a negative-settlements row when that amount is above 0, then
     * exactly one of compensation or settlement. For example, with negatives 0 and compensation
     * 12.5, the list has six rows, and the last row shows 12.5 formatted by dec2 and followed by
     * the currency ID.
     */
    private void mostrar(LiquidacionResumen liq) {
        dataList.clear();
        dataList.add(new Data(getString(R.string.liq0), rutinas.dec2.format(liq.getReembolsable()) + " " + rutinas.getConfig().getMoneda().getID(), "10", true));
        dataList.add(new Data(getString(R.string.liq1), rutinas.dec2.format(liq.getNoReembolsable()) + " " + rutinas.getConfig().getMoneda().getID(), "11", true));
        dataList.add(new Data(getString(R.string.liq2), rutinas.dec2.format(liq.getDenegadosNoReembolsables()) + " " + rutinas.getConfig().getMoneda().getID(), "", false));
        dataList.add(new Data(getString(R.string.liq3), rutinas.dec2.format(liq.getAnticipos()) + " " + rutinas.getConfig().getMoneda().getID(), "12", true));
        dataList.add(new Data(getString(R.string.liq4), rutinas.dec2.format(liq.getAnticiposDevoluciones()) + " " + rutinas.getConfig().getMoneda().getID(), "13", true));
        // The test is strictly greater than zero, so a zero or negative amount hides this row.
        if (liq.getLiquidacionesNegativas() > 0) {
            dataList.add(new Data(getString(R.string.liq5), rutinas.dec2.format(liq.getLiquidacionesNegativas()) + " " + rutinas.getConfig().getMoneda().getID(), "", false));
        }
        // A positive compensation amount takes the place of the final settlement row. Otherwise
        // the settlement amount is shown, even when it is zero.
        if (liq.getCompensarLiquidacion() > 0) {
            dataList.add(new Data(getString(R.string.liq6), rutinas.dec2.format(liq.getCompensarLiquidacion()) + " " + rutinas.getConfig().getMoneda().getID(), "", false));
        } else {
            dataList.add(new Data(getString(R.string.liq7), rutinas.dec2.format(liq.getLiquidacion()) + " " + rutinas.getConfig().getMoneda().getID(), "", false));
        }

        lst.setAdapter(new DataListDoubleAdapter(this, dataList));

        // The spinner is hidden only after the adapter holds the rows.
        wait.setVisibility(View.GONE);
    }
}
