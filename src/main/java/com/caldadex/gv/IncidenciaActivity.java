/*
 * Records an incident against the current trip. The screen shows a two-row list: the incident
 * type, picked in BuscaActivity and returned through onActivityResult, and a note typed in a
 * dialog. saveOn enables the send menu item when every row flagged as mandatory has a value.
 * Sending issues one GET to the GetIncidenciaViaje service, and the reply's TokenResult decides
 * the outcome: zero or absent marks the trip saved, any other value sets rutinas.menuId to -1.
 * Either way the screen then finishes. State is shared through the Rutinas singleton: estado is
 * swapped to the picked row's code while the picker is open and restored when it returns.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IncidenciaActivity extends AppCompatActivity {
	private static final int REQUEST_CODE = 10;

	/**
	 * Process-wide singleton shared with the other activities; it carries estado, saved, menuId,
	 * tokenResult, the config and the current trip.
	 */
	private final Rutinas rutinas = Rutinas.getInstance();
	private ListView lst;
	private ProgressBar wait;
	private final List<Data> dataList = new ArrayList<>();
	/**
	 * Caller's rutinas.estado captured in onCreate and written back after each picker result,
	 * because seleccionarDato overwrites the shared value.
	 */
	private int estado;
	/**
	 * Read by onCreateOptionsMenu to show the send item; only saveOn recomputes it.
	 */
	private boolean canSave;

	/**
	 * Row codes stored in each Data and put into rutinas.estado so a picker result can be routed
	 * back to the row it was opened for.
	 */
	private final static int ESTADO_TIPOINCIDENCIA = 87;
	private final static int ESTADO_NOTA = 88;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_incidencia);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setElevation(0);
		getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.side_nav_bar));

		estado = rutinas.estado;
		canSave = false;

		wait = findViewById(R.id.progressBar);
		lst = findViewById(R.id.listView);
		lst.setOnItemClickListener((parent, v, position, id) -> {
			seleccionarDato(position);
		});

		// Reset on entry so the caller sees saved as true only if this screen's send succeeds.
		rutinas.saved = false;
		mostrar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// fin sets menuId to -1 on a token failure; each activity that checks it on resume
		// finishes, so the back stack unwinds one screen at a time.
		if (rutinas.menuId == -1){
			this.finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.incidencia, menu);

		leerColores();

		// Item 0 is shown only when canSave is true; saveOn calls invalidateOptionsMenu after
		// every change, so this runs again each time.
		menu.getItem(0).setVisible(canSave);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.action_send:
				grabar();
				return true;
			case android.R.id.home:
				this.finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// rutinas.estado still holds the row code set by seleccionarDato, which routes the
				// reply to the right row; the id is upper-cased before it is stored.
				seleccionarDatoResult(rutinas.estado, data.getExtras().getString("titulo"), data.getExtras().getString("dato"), data.getExtras().getString("id").toUpperCase(), data.getExtras().getString("dato1"));

			}

			// Restored whatever the result code, so a cancelled picker also gives the caller its
			// estado back.
			rutinas.estado = estado;
		}

	}

	/**
	 * Stores the code in rutinas for other screens and treats only 0 as a valid token.
	 */
	private boolean comprovarToken(int TokenResult) {
		rutinas.tokenResult = TokenResult;
		return rutinas.tokenResult == 0;
	}

	/**
	 * Success sets rutinas.saved so the caller can reload. Failure sets menuId to -1, which makes
	 * the resumed activities finish as well.
	 */
	private void fin(boolean saved) {
		wait.setVisibility(View.GONE);
		if (saved) {
			rutinas.saved = true;
		} else {
			rutinas.menuId = -1;
		}
		finish();
	}

	/**
	 * Linear search by row code that returns null if no row matches; getService relies on mostrar
	 * having added both rows.
	 */
	private Data getDato(int estado) {
		for (Data dat :  dataList) {
			if (dat.getEstado() == estado) {
				return dat;
			}
		}

		return null;
	}

	private void getService() {
		RequestQueue queue = Volley.newRequestQueue(this);
		// A new queue is created for each send, so it is stopped once its single request finishes.
		queue.addRequestFinishedListener(r -> queue.stop());

		// Token, DNI and note pass through rutinas.encode; server, bdd, contador, origen and the
		// type id are appended as they are. The note's ID holds the typed text (see setNote).
		String URL = rutinas.getHttps()
				+ rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetIncidenciaViaje"
				+ "?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken())
				+ "&server=" + rutinas.getConfig().getServer()
				+ "&bdd=" + rutinas.getConfig().getBDD()
				+ "&dni=" + rutinas.encode(rutinas.getViaje().getDNI())
				+ "&contador=" + rutinas.getViaje().getContador()
				+ "&origen=" + rutinas.getViaje().getOrigen()
				+ "&nota=" + rutinas.encode(getDato(ESTADO_NOTA).getID())
				+ "&tipo=" + getDato(ESTADO_TIPOINCIDENCIA).getID()
               ;

		StringRequest stringRequest = new StringRequest(Request.Method.GET, URL, response -> {
			try {
				boolean ok = true;

				JSONObject jsonObject = new JSONObject(response);
				jsonObject = jsonObject.getJSONObject("GetIncidenciaViajeResult");

				// A reply without TokenResult counts as success.
				if (jsonObject.has("TokenResult")) {
					ok = comprovarToken(jsonObject.getInt("TokenResult"));
				}

				fin(ok);

			} catch (JSONException e) {
				wait.setVisibility(View.GONE);
				messageBox();
			}
		}, error -> {
			wait.setVisibility(View.GONE);
			messageBox();
		});

		// Ten-second timeout with zero retries, so a failed GET is not repeated automatically.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		queue.add(stringRequest);
	}

	private void grabar() {
		wait.setVisibility(View.VISIBLE);
		getService();
	}

	private void leerColores() {
		GradientDrawable gradientDrawable;
		int[] colors = new int[2];

		// The theme is applied only when both colours are configured; the stored values lack the
		// leading '#', which is prepended here.
		if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
			//Colores de fondo
			colors[0] = Color.parseColor("#" + rutinas.getConfig().getColorDark());
			colors[1] = Color.parseColor("#" + rutinas.getConfig().getColor());

			gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
			//Colores de la barra de estado
			getWindow().setStatusBarColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));
			//Colores de la barra de menú
			getSupportActionBar().setBackgroundDrawable(gradientDrawable);
		}
	}

	/**
	 * The wording depends on connectivity: a data error when the network is up, a no-connection
	 * alert otherwise.
	 */
	private void messageBox() {
		wait.setVisibility(View.GONE);
		if (rutinas.isNetworkAvailable(getApplicationContext())) {
			messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
		} else {
			messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
		}
	}

	private void messageBox(String title, String Message) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setCancelable(false)
				.setMessage(Message)
				.setNeutralButton(getString(R.string.close), null)
				.create()
				.show();
	}

	private void mostrar() {
		dataList.clear();

		dataList.add(new Data(ESTADO_TIPOINCIDENCIA, getString(R.string.incidencia), "", "", true, false));
		dataList.add(new Data(ESTADO_NOTA, getString(R.string.nota), "", "", false, false));

		lst.setAdapter(new DataListDoubleAdapter(this, dataList));

		saveOn();
	}

	/**
	 * position indexes dataList directly because the adapter is built from the same list in the
	 * same order.
	 */
	private void seleccionarDato(int position) {
		Data dato = dataList.get(position);
		Intent intent = null;

		rutinas.estado = dato.getEstado();

		switch (rutinas.estado) {
			case ESTADO_TIPOINCIDENCIA:
				intent = new Intent(this, BuscaActivity.class);
				intent.putExtra("id", dato.getID());
				break;
			case ESTADO_NOTA:
				// The note is edited in place through a dialog and never goes through
				// onActivityResult; only the type opens BuscaActivity, passing the current id.
				setNote(dato, 500);
				break;
		}

		if (intent != null)	{
			startActivityForResult(intent, REQUEST_CODE);
		}
	}

	private void seleccionarDatoResult(int estado, String titulo, String dato, String id, String dato1) {
		Data data = getDato(estado);

		switch (estado) {
			case ESTADO_TIPOINCIDENCIA:
			    // An empty id clears the selection and shows only the text. Otherwise both are
			    // shown: id "A1" with dato "Averia" displays "A1 · Averia".
			    if(id.isEmpty()) {
                    data.setID("");
                    data.setDato(dato);
                } else {
                    data.setID(id);
                    data.setDato(id + " · " + dato);
                }
				break;
			case ESTADO_NOTA:
				// setNote passes the typed text as both dato and id, so the ID carries the note
				// that getService sends.
				data.setID(id);
				data.setDato(dato);
				break;
		}

		refreshList();
	}

    private void refreshList() {
        // Keeps the scroll position across the adapter rebuild.
        int index = lst.getFirstVisiblePosition();

        lst.setAdapter(null);

        lst.setAdapter(new DataListDoubleAdapter(this, dataList));
        lst.setSelection(index);

        saveOn();
    }

	// Only enables saving when every mandatory field has a non-empty, non-zero value
	private void saveOn() {
		this.canSave = true;
		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i).getIsObligatorio()) {
				// For a mandatory row, if its ID passes isNumber and fails isZeros, the row blocks
				// saving only when the number equals 0; otherwise it blocks only when the ID is
				// empty.
				if (rutinas.isNumber(dataList.get(i).getID()) && !rutinas.isZeros(dataList.get(i).getID()) ?  Double.valueOf(dataList.get(i).getID()) == 0 : dataList.get(i).getID().isEmpty()) {
					this.canSave = false;
					break;
				}
			}
		}

		// Rebuilds the menu so the send item matches the new canSave.
		invalidateOptionsMenu();
	}

	/**
	 * Edits the note in a dialog. limit caps the typed length, which the caller sets to 500
	 * characters.
	 */
	private void setNote(Data dato, int limit) {
		LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
		View dialogLayout = layoutInflaterAndroid.inflate(R.layout.dialog_input_note, null);
		AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(this);
		alertDialogBuilderUserInput.setView(dialogLayout);

		final TextView textView = dialogLayout.findViewById(R.id.textView);
		final EditText editText  = dialogLayout.findViewById(R.id.editText);

		textView.setText(dato.getTitulo());

		// Pre-fills the current note and selects it, so typing replaces it.
		editText.setText(dato.getID());
		editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(limit)});
		editText.selectAll();

		// set dialog buttons
		alertDialogBuilderUserInput
				.setCancelable(true)
				.setPositiveButton(getString(R.string.ok), (dialog, id) -> {
                    // The same typed text becomes both the displayed value and the ID.
                    seleccionarDatoResult(dato.getEstado(), dato.getTitulo(), editText.getText().toString(), editText.getText().toString(), "");
                })
				.setNegativeButton(getString(R.string.cancel), (dialog, id) -> dialog.cancel());

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilderUserInput.create();
		// Opens the soft keyboard together with the dialog.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// show it
		alertDialog.show();
	}
}
