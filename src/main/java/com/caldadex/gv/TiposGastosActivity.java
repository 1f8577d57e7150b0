/*
 * Lists expense types 1 to 13 from the local database, each visible type as a header row followed
 * by its visible subtypes for the current language, and reacts to taps on those rows. mostrar
 * builds the list once in onCreate and checks each type's hidden flag through oculto before
 * querying its subtypes. A tap goes to seleccionarDato, which either opens GastoActivity for a new
 * expense or lets the adapter select the row. Before opening GastoActivity it writes the state,
 * empty data, type and subtype into the shared Rutinas singleton. onResume closes the screen when
 * another screen has set the shared menuId to -1.
 */
package com.caldadex.gv;

import android.annotation.SuppressLint;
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

import java.util.ArrayList;
import java.util.List;

public class TiposGastosActivity extends AppCompatActivity {

    /**
     * Written to the shared estado just before GastoActivity is opened for a new expense.
     */
    private static final int ESTADO_GASTO_NEW = 600;

    private final Rutinas rutinas = Rutinas.getInstance();

    /**
     * Backing list for the adapter; seleccionarDato indexes it by the tapped adapter position, so
     * it must keep the order mostrar gave it.
     */
    private final List<Opcion> opcionList = new ArrayList<>();
    private RecyclerView recyclerView;
    private DataListAdapterOpcion mAdapter;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_tipos_gastos);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.side_nav_bar));

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        RecyclerItemClickListener recyclerItemClickListener = (view, position) -> {
            seleccionarDato(position);
        };
        mAdapter = new DataListAdapterOpcion(opcionList, null, recyclerItemClickListener, 1);

        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // Clears the flag onResume checks, so a -1 left by an earlier screen does not close this
        // one as soon as it resumes.
        rutinas.menuId = 0;
        mostrar();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // TotalesGastosActivity sets menuId to -1 before finishing when the server reports a
        // non-zero TokenResult, so this screen closes too when it returns to the front.
        if (rutinas.menuId == -1) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tipos_gastos, menu);
        // Replaces the side_nav_bar background set in onCreate, but only when both configured
        // colours are present.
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
            case R.id.action_defaults:
                startActivity(new Intent(this, DefaultsActivity.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void leerColores() {
        // Both colours are hex strings stored without the leading '#'. The gradient runs from the
        // dark colour on the left to the normal one on the right, and the status bar takes the
        // dark colour.
        if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
            int[] colors = {Color.parseColor("#" + rutinas.getConfig().getColorDark()), Color.parseColor("#" + rutinas.getConfig().getColor())};
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);

            getWindow().setStatusBarColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));
            getSupportActionBar().setBackgroundDrawable(gradient);
        }
    }

    private void mostrar() {
        opcionList.clear();

        // Types are fixed at 1 to 13; a type hidden in TiposGasto gets neither a header nor
        // subtype rows.
        for (int i = 1; i <= 13; i++) {
            if (!oculto(i)) {
                @SuppressLint("Recycle")
                Cursor cursor = rutinas.db.rawQuery("SELECT Subtipo, Descripcion FROM SubtiposGasto WHERE Tipo=" + i + " AND Idioma=" + rutinas.idioma() + " AND Oculto=0 ORDER BY Descripcion", null);
                Opcion opcion = new Opcion(i + 4, String.valueOf(i), rutinas.tipoGasto(i, this));
                opcion.setColor(10);
                opcionList.add(opcion);
                // The header is marked estado 1 only when at least one subtype comes back;
                // otherwise it keeps the estado it was built with. For example, a type with two
                // visible subtypes adds three rows: its header, then both subtypes in description
                // order.
                if (cursor.moveToFirst()) {
                    do {
                        opcion.setEstado(1);
                        opcionList.add(new Opcion(String.valueOf(cursor.getInt(0)), cursor.getString(1), i));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        // The adapter is set on the RecyclerView again so it redraws from the refilled list.
        mAdapter.assignList(opcionList);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Returns true only when a TiposGasto row exists for the type and its oculto column is 1; a
     * missing row counts as visible.
     */
    private Boolean oculto(int tipo) {
        @SuppressLint("Recycle")
        Cursor cursor = rutinas.db.rawQuery("SELECT oculto FROM TiposGasto WHERE Tipo=" + tipo, null);
        boolean oculto = false;

        if (cursor.moveToFirst()) {
            if (cursor.getInt(0) == 1) {
                oculto = true;
            }
        }

        cursor.close();

        return oculto;
    }

    private void seleccionarDato(int position) {
        Opcion opcion = opcionList.get(position);

        // Estado 0 starts a new expense; 1 and 2 only select the row in the adapter; any other
        // value is ignored.
        switch (opcion.getEstado()) {
            case 0:
                // Opcion de agregar
                Intent intent = new Intent(this, GastoActivity.class);
                intent.putExtra("inInforme", false);
                intent.putExtra("canUpdate", true);
                intent.putExtra("inAprobacion", false);
                // The state, empty Data, type and subtype travel through the shared Rutinas
                // singleton rather than the intent, so they are set before startActivity.
                rutinas.estado = ESTADO_GASTO_NEW;
                rutinas.setData(new Data(4));
                // A parent ID of 0 marks a type header, whose subtype is set to 0; otherwise the
                // row is a subtype and its parent supplies the type.
                if (opcion.getIDPadre() == 0) {
                    // Tipo
                    rutinas.setTipoGasto(Integer.valueOf(opcion.getID()));
                    rutinas.setSubtipoGasto(0);
                } else {
                    // Subtipo
                    rutinas.setTipoGasto(opcion.getIDPadre());
                    rutinas.setSubtipoGasto(Integer.valueOf(opcion.getID()));
                }
                startActivity(intent);
                break;
            case 1:
            case 2:
                mAdapter.seleccionarItem(position);
                break;
        }
    }
}
