/*
 * Loads the history of the current record from a web service with Volley and lists it grouped by
 * day. onCreateView builds the list and calls leer, which shows the progress bar and sends a GET
 * built from the shared configuration and the record's fields. A good reply passes the token check
 * and goes to llenarList, a rejected token closes the screen, and network or parse errors show a
 * dialog. llenarList adds a day header whenever the date part of Fecha changes, then one row per
 * entry with time, user, action text and any observations.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class AnticipoTabHistorico extends Fragment {
	
	//Interfaz
	private final Rutinas rutinas = Rutinas.getInstance();
	
	//Historico
	private ProgressBar wait;

	//Lista
	private RecyclerView recyclerView;
	/**
	 * Rows for the adapter, rebuilt in place on each load; day headers and entries are both Data
	 * objects.
	 */
	private final List<Data> dataList = new ArrayList<>();
	private DataListTextAdapter mAdapter;
	/**
	 * Position the list scrolls back to after each reload; it starts at 0.
	 */
	private int posList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.anticipo_tab_historico, container, false);

		//Controles
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(container.getContext());
		mAdapter = new DataListTextAdapter(dataList);
		wait = root.findViewById(R.id.progressBar);
		
		//Lista
		recyclerView = root.findViewById(R.id.list);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(mAdapter);
		
		posList = 0;

		// Clears the shared saved flag each time this tab's view is built.
		rutinas.saved = false;
		
		//Recoger los datos
		leer();

		return root;
	}

	/**
	 * Maps action codes 0 to 4 to the ha0 to ha4 strings; any other code gives an empty string.
	 */
	private String accion(int accion) {
		String sAccion;
		switch (accion) {
			case 0:
				sAccion = getString(R.string.ha0);
				break;
			case 1:
				sAccion = getString(R.string.ha1);
				break;
			case 2:
				sAccion = getString(R.string.ha2);
				break;
			case 3:
				sAccion = getString(R.string.ha3);
				break;
			case 4:
				sAccion = getString(R.string.ha4);
				break;
			default:
				sAccion = "";
				break;
		}
		return sAccion;
	}

	/**
	 * Stores the token code in rutinas.tokenResult and reports whether it is 0, the only accepted
	 * value.
	 */
	private boolean comprovarToken(int tok){
		rutinas.tokenResult = tok;

		return tok == 0;
	}
	
	/**
	 * Without refrescar, menuId becomes -1, which also makes AnticipoActivity.onResume finish; the
	 * host activity is finished either way.
	 */
	private void fin(boolean refrescar){
		wait.setVisibility(View.GONE);
		if (!refrescar) rutinas.menuId = -1;
		getActivity().finish();
	}
	
	private void getService() {
		Data data =  rutinas.getData();
		RequestQueue requestQueue = Volley.newRequestQueue(getContext());
		// Each fetch makes its own queue and stops it once the request finishes.
		requestQueue.addRequestFinishedListener(r -> requestQueue.stop());

		// fecha and hora come from the record's ID and Origen; token and DNI go through
		// rutinas.encode, while server and bdd are appended as they are.
		String uri = rutinas.getHttps() + rutinas.getConfig().getIP() + rutinas.URI + "GetHistoricoAcuenta" +
				"?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken()) +
				"&server=" + rutinas.getConfig().getServer() + "&bdd=" + rutinas.getConfig().getBDD() +
				"&user=" + rutinas.encode(data.getDNI()) + "&fecha=" + data.getID() + "&hora=" + data.getOrigen();
		StringRequest request = new StringRequest(Request.Method.GET, uri, response -> {
			// The fragment may be detached by the time the reply arrives, and then there is
			// nothing to update.
			if (getActivity() == null) return;
			try {
				JSONObject jsonObject = (new JSONObject(response)).getJSONObject("GetHistoricoAcuentaResult");
				
				// A reply without TokenResult is accepted; one with a non-zero TokenResult closes
				// the screen.
				if (jsonObject.has("TokenResult")? comprovarToken(jsonObject.getInt("TokenResult")) : true)
					llenarList(jsonObject);
				else fin(false);
			} catch (JSONException ignore) {
				wait.setVisibility(View.GONE);
				messageBox();
			}
		}, error -> {
			if (getActivity() == null) return;
			wait.setVisibility(View.GONE);
			messageBox();
		});
		// Timeout of 10 s and no retries, so a failing call reaches the error handler once.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(request);
	}

	private void leer() {
		wait.setVisibility(View.VISIBLE);
		getService();
	}

	private void llenarList(JSONObject jsonResult) throws JSONException {
		Data data;

		dataList.clear();

		// A null or missing Datos leaves the list empty, but the adapter is still refreshed and
		// the progress bar hidden.
		if (!jsonResult.isNull("Datos")) {
			JSONArray jsonArray = jsonResult.getJSONArray("Datos");

			String fecha = "";
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				// Cabecera de día cuando cambia la fecha
				if (!fecha.equals(jsonObject.getString("Fecha").substring(0, 10).replace("-", ""))){
					// The day key is the first ten characters of Fecha with dashes removed. A
					// header is added each time the key differs from the previous row's, so
					// entries of one day share a header only when they arrive next to each other.
					fecha = jsonObject.getString("Fecha").substring(0, 10).replace("-", "");
					data = new Data(rutinas.hoyDOW(fecha));
					dataList.add(data);
				}

				if (jsonObject.getString("Observaciones").isEmpty())
					data = new Data(jsonObject.getString("Fecha").substring(11) + " " + jsonObject.getString("Usuario"), accion(Integer.valueOf(jsonObject.getString("Accion"))), "");
				else
					data = new Data(jsonObject.getString("Fecha").substring(11) + " " + jsonObject.getString("Usuario"), accion(Integer.valueOf(jsonObject.getString("Accion"))) + '\n' + jsonObject.getString("Observaciones"), "");
				// An entry's first line is Fecha from index 11 onward plus the user; a non-empty
				// Observaciones goes on a new line after the action text.
				dataList.add(data);
			}
		}
		mAdapter.assignList(dataList);
		recyclerView.setAdapter(mAdapter);
		try {
			// A failed scroll is ignored so the list is still shown.
			recyclerView.scrollToPosition(posList);
		} catch (Exception ignore) {
		}
		
		// Rebuilds the host's menu now that the data is loaded.
		getActivity().invalidateOptionsMenu();
		wait.setVisibility(View.GONE);
	}
	
	private void messageBox() {
		wait.setVisibility(View.GONE);
		// The message says whether the network is down or the data could not be read.
		if (rutinas.isNetworkAvailable(getContext().getApplicationContext())) messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
		else messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
	}
	
	private void messageBox(String sTitle, String sMensaje) {
		// The close button has no listener, so it only dismisses the dialog.
		new AlertDialog.Builder(getContext())
			.setTitle(sTitle)
			.setCancelable(false)
			.setMessage(sMensaje)
			.setNeutralButton(getString(R.string.close), null)
			.create().show();
	}
	
}
