/*
 * Shows a legend screen, a ListView of Opcion entries picked by the integer extra "leyenda" from
 * the launching intent, with some entries depending on configuration flags. onCreate reads the
 * extra and calls mostrar to fill the list. onCreateOptionsMenu inflates the menu and applies the
 * configured colours to the action bar and status bar. onResume closes the screen when
 * rutinas.menuId is -1, the value fin in InformesTabMisInformes sets.
 */
package com.caldadex.gv;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class LeyendaActivity extends AppCompatActivity{
    private final Rutinas rutinas = Rutinas.getInstance();

    private final List<Opcion> opcionList = new ArrayList<Opcion>();
    private ListView lst;
    private int leyenda;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leyenda);

        // Set up the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.side_nav_bar));

        lst = findViewById(R.id.listView);
        Bundle bundle = getIntent().getExtras();
        // If the key is missing, getInt returns 0, which matches no case in mostrar, so the list
        // stays empty.
        leyenda = bundle.getInt("leyenda");
        mostrar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen may have set rutinas.menuId to -1 while this one was hidden (fin in
        // InformesTabMisInformes does), so this screen closes as soon as it comes back.
        if (rutinas.menuId == -1) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.leyenda, menu);
        // The colours are applied here, so they take effect each time the menu is created, after
        // onCreate has set the default side_nav_bar background.
        leerColores();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void leerColores() {
        // Runs only when both colours are set. They are read as hex digits without "#". The dark
        // colour goes on the left of the gradient and also colours the status bar; the normal
        // colour goes on the right.
        if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
            int colors[] = {Color.parseColor("#" + rutinas.getConfig().getColorDark()), Color.parseColor("#" + rutinas.getConfig().getColor())};
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            getWindow().setStatusBarColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));
            getSupportActionBar().setBackgroundDrawable(gradientDrawable);
        }
    }

    private void mostrar() {
        // Clearing first lets mostrar rebuild from scratch. The list is built in display order,
        // and an Opcion(0, buit) entry sits between groups.
        opcionList.clear();
        switch (leyenda) {
            case 10:
                opcionList.add(new Opcion(2, getString(R.string.legend_misinformes_4), 4));
                opcionList.add(new Opcion(2, getString(R.string.legend_misinformes_2), 2));
                opcionList.add(new Opcion(2, getString(R.string.legend_misinformes_1), 1));
                opcionList.add(new Opcion(2, getString(R.string.legend_misinformes_3), 3));
                opcionList.add(new Opcion(0, getString(R.string.buit)));
                opcionList.add(new Opcion(20, getString(R.string.proyectoa)));
                break;
            case 11:
                opcionList.add(new Opcion(2, getString(R.string.legend_aprobar_informes_1), 1));
                opcionList.add(new Opcion(2, getString(R.string.legend_aprobar_informes_3), 3));
                opcionList.add(new Opcion(0, getString(R.string.buit)));
                opcionList.add(new Opcion(30, getString(R.string.legend_alerta_dup)));
                opcionList.add(new Opcion(31, getString(R.string.legend_alerta_imp)));
                opcionList.add(new Opcion(32, getString(R.string.legend_alerta_fes)));
                opcionList.add(new Opcion(33, getString(R.string.legend_alerta_dis)));
                opcionList.add(new Opcion(0, getString(R.string.buit)));
                opcionList.add(new Opcion(20, getString(R.string.proyectoa)));
                break;
            case 13:
                // The external-liquidation flag picks one of two label sets for the same three
                // codes, 1 to 3. The entries after it are the same in both cases.
                if (rutinas.getConfig().getLiquidacionExterna()) {
                    opcionList.add(new Opcion(3, getString(R.string.gastoeasignado), 1));
                    opcionList.add(new Opcion(3, getString(R.string.gastoepdte), 2));
                    opcionList.add(new Opcion(3, getString(R.string.gastoedenegado), 3));
                } else {
                    opcionList.add(new Opcion(3, getString(R.string.igiv), 1));
                    opcionList.add(new Opcion(3, getString(R.string.igmiv), 2));
                    opcionList.add(new Opcion(3, getString(R.string.igivcero), 3));
                }
                opcionList.add(new Opcion(0, getString(R.string.buit)));
                opcionList.add(new Opcion(30, getString(R.string.legend_alerta_dup)));
                opcionList.add(new Opcion(31, getString(R.string.legend_alerta_imp)));
                opcionList.add(new Opcion(32, getString(R.string.legend_alerta_fes)));
                opcionList.add(new Opcion(33, getString(R.string.legend_alerta_dis)));
                opcionList.add(new Opcion(0, getString(R.string.buit)));
                opcionList.add(new Opcion(20, getString(R.string.proyectoa)));
                opcionList.add(new Opcion(21, getString(R.string.viajea)));
                opcionList.add(new Opcion(22, getString(R.string.gastor)));
                opcionList.add(new Opcion(23, getString(R.string.factura)));
                opcionList.add(new Opcion(24, getString(R.string.gastoi)));
                opcionList.add(new Opcion(25, getString(R.string.legend_pt)));
                opcionList.add(new Opcion(26, getString(R.string.legend_em)));
                break;
            case 12:
            case 20:
                opcionList.add(new Opcion(3, getString(R.string.legend_ok), 1));
                opcionList.add(new Opcion(3, getString(R.string.fotoi), 3));
                opcionList.add(new Opcion(3, getString(R.string.legend_ocr), 4));
                opcionList.add(new Opcion(0, getString(R.string.buit)));
                opcionList.add(new Opcion(20, getString(R.string.proyectoa)));
                opcionList.add(new Opcion(21, getString(R.string.viajea)));
                opcionList.add(new Opcion(22, getString(R.string.gastor)));
                opcionList.add(new Opcion(23, getString(R.string.factura)));
                opcionList.add(new Opcion(24, getString(R.string.gastoi)));
                opcionList.add(new Opcion(25, getString(R.string.legend_pt)));
                opcionList.add(new Opcion(26, getString(R.string.legend_em)));
                break;
            // Case 30 has no break. After its three entries and the separator, it also adds the
            // two entries of case 31.
            case 30:
                opcionList.add(new Opcion(1, getString(R.string.gests), 1));
                opcionList.add(new Opcion(1, getString(R.string.gestn), 2));
                opcionList.add(new Opcion(1, getString(R.string.gestd), 3));
                opcionList.add(new Opcion(0, getString(R.string.buit)));
            case 31:
                opcionList.add(new Opcion(20, getString(R.string.proyectoa)));
                opcionList.add(new Opcion(21, getString(R.string.viajea)));
                break;

            case 40:
            // Cases 40 and 41 share this block, but the status group is added only for 40 with
            // request access. With a travel agency, the i2 label replaces the first status and
            // entries 5 and 6 are left out. Entry 6 also needs incident management. For example,
            // 40 with access, no agency and incident management gives 6 statuses, separator, 44,
            // 45, 46, separator, then 40 to 43: 15 entries. 41 without access gives only 45 and
            // 46.
            case 41:
                // the travel status legend is only shown for 40
                if (leyenda == 40 && rutinas.getConfig().getAccesoSolicitudes()) {
                    if (rutinas.getConfig().getAgenciaViajes()) {
                        opcionList.add(new Opcion(4, getString(R.string.i2), 1));
                    } else {
                        opcionList.add(new Opcion(4, getString(R.string.legend_misviajes_1), 1));
                    }
                    opcionList.add(new Opcion(4, getString(R.string.legend_misviajes_2), 2));
                    opcionList.add(new Opcion(4, getString(R.string.legend_misviajes_3), 3));
                    opcionList.add(new Opcion(4, getString(R.string.legend_misviajes_4), 4));
                    if (!rutinas.getConfig().getAgenciaViajes()) {
                        opcionList.add(new Opcion(4, getString(R.string.legend_misviajes_5), 5));
                    }

                    if (!rutinas.getConfig().getAgenciaViajes() && rutinas.getConfig().getGestionIncidencias()) {
                        opcionList.add(new Opcion(4, getString(R.string.legend_misviajes_6), 6));
                    }
                    opcionList.add(new Opcion(0, getString(R.string.buit)));
                }
                if (rutinas.getConfig().getAccesoSolicitudes()) {
                    opcionList.add(new Opcion(44, getString(R.string.incidenciasc)));
                }
                opcionList.add(new Opcion(45, getString(R.string.viajerosm)));
                opcionList.add(new Opcion(46, getString(R.string.viajero)));
                if (rutinas.getConfig().getAccesoSolicitudes()) {
                    opcionList.add(new Opcion(0, getString(R.string.buit)));
                    opcionList.add(new Opcion(40, getString(R.string.soltrans)));
                    opcionList.add(new Opcion(41, getString(R.string.solalo)));
                    opcionList.add(new Opcion(42, getString(R.string.solal)));
                    opcionList.add(new Opcion(43, getString(R.string.solpark)));
                }
                break;
            case 50:
                opcionList.add(new Opcion(50, getString(R.string.antdev)));
                opcionList.add(new Opcion(51, getString(R.string.pagada)));
                break;
        }
        // A leyenda value that matches no case sets an adapter over an empty list.
        lst.setAdapter(new OpcionListAdapter(this, opcionList));
    }
}
