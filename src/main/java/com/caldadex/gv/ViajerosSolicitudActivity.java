/*
 * Lets the user choose which of the trip's travellers go on the trip request, the list returned by
 * getViajerosSolicitud on the shared Rutinas trip. mostrar lists the trip's travellers other than
 * its owner and preselects those whose DNI is already in the request list. Taps pass a permission
 * rule before reaching the adapter. Back and the home arrow call save, which rebuilds the request
 * list from the selection and returns the chosen names. With no search here, only people already
 * on the trip can be chosen.
 */
package com.caldadex.gv;

import android.app.Activity;
import android.content.Intent;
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

public class ViajerosSolicitudActivity extends AppCompatActivity {

    private final List<Data> dataList = new ArrayList<>();
    private final Rutinas rutinas = Rutinas.getInstance();
    private DataListAdapter mAdapter;
    private RecyclerView recyclerView;
    private String id;
    private int posList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viajeros_solicitud);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0f);
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.side_nav_bar));


        // A row changes only when its fecha is empty and dato1 is "0", so drivers stay fixed; the
        // trip owner may change any such row, other users only the row with their own ID.
        RecyclerItemLongClickListener longListener = (view, position) -> {
            Data data = dataList.get(position);
            if(data.getFecha().isEmpty() && data.getDato1().equals("0")) {
                if(rutinas.getViaje().getDNI().equals(rutinas.getConfig().getUser().getID())) {
                    mAdapter.seleccionarItem(position);
                    invalidateOptionsMenu();
                }else{
                    if(data.getID().equals(rutinas.getConfig().getUser().getID())) {
                        mAdapter.seleccionarItem(position);
                        invalidateOptionsMenu();
                    }
                }
            }
        };

        // Same rule as the long-press listener, so a tap and a long press behave alike.
        RecyclerItemClickListener listener = (view, position) -> {
            Data data = dataList.get(position);
            if(data.getFecha().isEmpty() && data.getDato1().equals("0")) {
                if(rutinas.getViaje().getDNI().equals(rutinas.getConfig().getUser().getID())) {
                    mAdapter.seleccionarItem(position);
                    invalidateOptionsMenu();
                }else{
                    if(data.getID().equals(rutinas.getConfig().getUser().getID())) {
                        mAdapter.seleccionarItem(position);
                        invalidateOptionsMenu();
                    }
                }
            }
        };

        mAdapter = new DataListAdapter(dataList, longListener, listener, 1);
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        posList = 0;
        rutinas.saved = false;

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // The id is only echoed back by save so the caller can match the result to its field.
        id = b.getString("id");

        mostrar();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // When menuId is -1 the screen closes on resume instead of showing.
        if(rutinas.menuId == -1) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back skips super; save sets the result and finishes, so the selection is always
        // returned.
        save();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.viajeros_solicitud, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                save();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Compares by DNI against the request list, not against the rows on screen.
     */
    private boolean contains(SendViajero d) {
        for (SendViajero data : rutinas.getViaje().getViajerosSolicitud()) {
            if (data.getDNI().equals(d.getDNI())) {
                return true;
            }
        }
        return false;
    }

    private void mostrar() {

        for (SendViajero sendViajero : rutinas.getViaje().getViajeros()) {
            if (!sendViajero.getDNI().equals(rutinas.getViaje().getDNI())) {
                Data data = new Data(sendViajero.getNombre(), "", sendViajero.getDNI());
                if (sendViajero.getEsConductor().equals("1")) {
                    data.setSubdato(getString(R.string.conductor));
                }
                data.setDato1(sendViajero.getEsConductor());
                data.setImagen(4);
                data.setColor(10);
                // A traveller starts selected only if already on the request: with Ana and Luis on
                // the trip and only Ana on the request, Ana is checked and Luis is not.
                data.setIsSeleccionado(contains(sendViajero));
                dataList.add(data);
            }
        }
        mAdapter.assignList(dataList);
        recyclerView.setAdapter(mAdapter);

        try {
            recyclerView.scrollToPosition(posList);
        } catch (Exception ignored) {
        }
    }

    private void save() {
        Intent intent = new Intent();
        SendViajero persona = null;
        StringBuilder titulo = new StringBuilder(getString(R.string.ninguno));
        // The owner's entry is taken from the request list before the clear below removes it.
        for (SendViajero sendViajero : rutinas.getViaje().getViajerosSolicitud()) {
            if (sendViajero.getDNI().equals(rutinas.getViaje().getDNI())) {
                persona = sendViajero;
                break;
            }
        }
        // Rebuilt with the owner first, then one SendViajero per selected row in list order.
        rutinas.getViaje().getViajerosSolicitud().clear();
        rutinas.getViaje().getViajerosSolicitud().add(persona);
        for (Data data : dataList) {
            if (data.getIsSeleccionado()) {
                rutinas.getViaje().getViajerosSolicitud().add(new SendViajero(data.getID(), data.getTitulo(), data.getDato1()));
                // With no selection the text stays the ninguno string; otherwise the names are
                // joined with newlines.
                if (titulo.toString().equals(getString(R.string.ninguno))) {
                    titulo = new StringBuilder(data.getTitulo());
                } else {
                    titulo.append("\n").append(data.getTitulo());
                }
            }
        }
        intent.putExtra("id", id);
        intent.putExtra("titulo", "");
        intent.putExtra("dato", titulo.toString());
        intent.putExtra("dato1", "");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }



}
