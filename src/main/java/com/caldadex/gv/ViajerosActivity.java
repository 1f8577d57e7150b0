/*
 * Lets the user choose who travels on the current trip held in the object from
 * Rutinas.getInstance(). onCreate fills the list through mostrar with the trip's travellers other
 * than its owner, all preselected. The search menu item opens setText, whose OK button runs leer;
 * getService then queries GetUsuariosViaje, and llenarList appends matches not already shown. Taps
 * pass one permission rule before reaching the adapter's selection. Back and the home arrow both
 * call save, which rewrites the trip's traveller list from the selected rows and returns their
 * names. A rejected token goes to fin instead, which sets rutinas.menuId to -1 and closes.
 */
package com.caldadex.gv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class ViajerosActivity extends AppCompatActivity {

    /**
     * Backs the adapter: rows from mostrar and from every search pile up here, and save reads the
     * selection flags from it.
     */
    private final List<Data> dataList = new ArrayList<>();
    private final Rutinas rutinas = Rutinas.getInstance();
    private DataListAdapter mAdapter;
    private RecyclerView recyclerView;
    private String id;
    private int posList;
    private ProgressBar wait;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viajeros);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0f);
        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.side_nav_bar));


        // A row can change only when its fecha is empty and dato1 is "0", so drivers, whose dato1
        // is "1", stay fixed. The trip owner (trip DNI equals the logged user's ID) may change any
        // such row; anyone else may change only the row carrying their own ID.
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

        wait = findViewById(R.id.progressBar);
        posList = 0;
        // rutinas.saved is reset each time this screen opens.
        rutinas.saved = false;

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // The id is not used for any lookup; save echoes it back under the same key so the caller
        // can tell which field the result belongs to.
        id = b.getString("id");

        mostrar();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // menuId is -1 after fin, so coming back to this screen after a token failure closes it
        // instead of showing it again.
        if(rutinas.menuId == -1) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not call super; save sets the result and finishes, so leaving by back always
        // returns the current selection.
        save();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.viajeros, menu);
        // The first item, the search action, is shown only to the trip owner, so only the owner
        // can look up and add other users.
        menu.getItem(0).setVisible(rutinas.getViaje().getDNI().equals(rutinas.getConfig().getUser().getID()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_search:
                // Opens the input dialog with the search prompt as its title, empty starting text
                // and a 20-character cap.
                setText(new Data(getString(R.string.viajerosearch), "", ""), 20);
                return true;
            case android.R.id.home:
                save();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean comprovarToken(int TokenResult) {
        // The raw code is kept in rutinas.tokenResult; only 0 counts as a valid token.
        rutinas.tokenResult = TokenResult;
        return TokenResult == 0;
    }

    /**
     * Matches on ID, the DNI of each row, so a person already listed or found by an earlier search
     * is not added twice.
     */
    private boolean contains(Data d) {
        for (Data data : dataList) {
            if (data.getID().equals(d.getID())) {
                return true;
            }
        }
        return false;
    }

    private void fin() {
        wait.setVisibility(View.GONE);
        // Sets the same flag that onResume checks.
        rutinas.menuId = -1;
        finish();
    }

    private void getService(final String nombre) {

        // A fresh queue is built for each search and stopped once its request finishes, so no
        // queue outlives its request.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(r -> queue.stop());
        // The token, trip DNI, counter, origin and search text are URL-encoded; server and
        // database name go in as stored.
        String url = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetUsuariosViaje?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) +
                "&server=" + rutinas.getConfig().getServer() +
                "&bdd=" + rutinas.getConfig().getBDD() +
                "&dni=" + rutinas.encode(rutinas.getViaje().getDNI()) +
                "&contador=" + rutinas.encode(String.valueOf(rutinas.getViaje().getContador())) +
                "&origen=" + rutinas.encode(rutinas.getViaje().getOrigen()) +
                "&like=" + rutinas.encode(nombre);

        // Request a string response from the provided URL.
        StringRequest sr = new StringRequest(Request.Method.GET, url,
                response -> {
                    // A response without TokenResult counts as valid and fills the list; only a
                    // non-zero code leads to fin.
                    boolean seguro = true;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        jsonObject = jsonObject.getJSONObject("GetUsuariosViajeResult");
                        if (jsonObject.has("TokenResult")) {
                            seguro = comprovarToken(jsonObject.getInt("TokenResult"));
                        }
                        if (seguro) {
                            llenarList(jsonObject);
                        }else{
                            fin();
                        }
                    } catch (JSONException e) {
                        // Malformed JSON or a missing GetUsuariosViajeResult object hides the
                        // spinner and shows the data alert.
                        wait.setVisibility(View.GONE);
                        messageBox();
                    }
                },
                error -> {
                    // No alert is built when the activity is already closing.
                    if (isFinishing()) return;
                    wait.setVisibility(View.GONE);
                    messageBox();
                });
        // 10-second timeout and zero retries, so a failed search reports after a single attempt.
        sr.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(sr);
    }

    private void leer(String nombre) {
        // Only four or more characters start a search: for "Ana" the dialog reopens with "Ana"
        // prefilled, while "Anna" shows the spinner and calls getService.
        if(nombre.length() >= 4) {
            wait.setVisibility(View.VISIBLE);
            getService(nombre);
        }else{
            setText(new Data(getString(R.string.viajerosearch), "", nombre), 20);
        }
    }

    private void llenarList(JSONObject jsonObject) throws JSONException {
        JSONArray data;
        // When Datos is null the list stays as it is, but the adapter is still refreshed and the
        // spinner hidden.
        if (!jsonObject.isNull("Datos")) {
            data = jsonObject.getJSONArray("Datos");
            for (int n = 0; n < data.length(); n++) {
                JSONObject object = data.getJSONObject(n);
                Data dato = new Data(object.getString("Nombre"), "", object.getString("DNI"));
                // Search results get dato1 "0", so they pass the tap rule and are saved as
                // non-drivers.
                dato.setDato1("0");
                dato.setImagen(4);
                dato.setColor(10);
                if (!contains(dato)) {
                    dataList.add(dato);
                }
            }
        }


        mAdapter.assignList(dataList);
        recyclerView.setAdapter(mAdapter);
        try {
            // posList is 0 here, so this returns to the top; any exception from scrolling is
            // ignored.
            recyclerView.scrollToPosition(posList);
        } catch (Exception ignored) {
        }
        wait.setVisibility(View.GONE);
    }

    private void messageBox() {
        wait.setVisibility(View.GONE);
        // Picks the message by connectivity: a data error when the network is up, a no-connection
        // notice otherwise.
        if (rutinas.isNetworkAvailable(getApplicationContext())) {
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        } else {
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
        }
    }

    private void messageBox(String cabecera, String pregunta) {
        new AlertDialog.Builder(this)
                .setTitle(cabecera)
                .setCancelable(false)
                .setMessage(pregunta).setNeutralButton(getString(R.string.close), null).create().show();
    }

    private void mostrar() {

        for (SendViajero sendViajero : rutinas.getViaje().getViajeros()) {
            // The trip owner is left out of the rows because save adds the owner's own entry back
            // first.
            if (!sendViajero.getDNI().equals(rutinas.getViaje().getDNI())) {
                Data data = new Data(sendViajero.getNombre(), "", sendViajero.getDNI());
                if (sendViajero.getEsConductor().equals("1")) {
                    data.setSubdato(getString(R.string.conductor));
                }
                // dato1 carries EsConductor; "1" marks a driver, adds the driver label and,
                // through the tap rule, locks the row.
                data.setDato1(sendViajero.getEsConductor());
                data.setImagen(4);
                data.setColor(10);
                // Everyone already on the trip starts selected, so saving without changes keeps
                // the same travellers.
                data.setIsSeleccionado(true);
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
        // The owner's entry must be found before the clear below, since it is added back first.
        for (SendViajero sendViajero : rutinas.getViaje().getViajeros()) {
            if (sendViajero.getDNI().equals(rutinas.getViaje().getDNI())) {
                persona = sendViajero;
                break;
            }
        }
        // The shared list is rebuilt: owner first, then one SendViajero per selected row, in list
        // order.
        rutinas.getViaje().getViajeros().clear();
        rutinas.getViaje().getViajeros().add(persona);
        for (Data data : dataList) {
            if (data.getIsSeleccionado()) {
                rutinas.getViaje().getViajeros().add(new SendViajero(data.getID(), data.getTitulo(), data.getDato1()));
                // With no selection the text stays the ninguno string; selecting Ana then Luis
                // gives "Ana\nLuis".
                if (titulo.toString().equals(getString(R.string.ninguno))) {
                    titulo = new StringBuilder(data.getTitulo());
                } else {
                    titulo.append("\n").append(data.getTitulo());
                }
            }
        }
        intent.putExtra("id", id);
        // Only id and dato carry data; titulo and dato1 are sent empty.
        intent.putExtra("titulo", "");
        intent.putExtra("dato", titulo.toString());
        intent.putExtra("dato1", "");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void setText(Data data, int limite) {
        LayoutInflater li = LayoutInflater.from(this);
        View view = li.inflate(R.layout.dialog_input_text, null);

        AlertDialog.Builder altDialog = new AlertDialog.Builder(this);
        altDialog.setView(view);

        final TextView textView = view.findViewById(R.id.textView);
        final EditText editText = view.findViewById(R.id.editText);

        textView.setText(data.getTitulo());
        // The prefill comes from the Data's ID field, which holds the earlier search text when
        // leer reopens the dialog.
        editText.setText(data.getID());
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limite)});
        // Selecting the prefilled text lets the first keystroke replace it.
        editText.selectAll();

        // OK passes the typed text to leer; cancel only closes the dialog.
        altDialog.setCancelable(true)
                .setPositiveButton(getString(R.string.ok), (dialog, id) -> leer(editText.getText().toString()))
                .setNegativeButton(getString(R.string.cancel),
                        (dialog, id) -> dialog.cancel());

        AlertDialog alert = altDialog.create();
        // Asks for the soft keyboard to open together with the dialog.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }


}
