/*
 * Shows a trip's history as a day-grouped list loaded from a JSON web service. leer shows a
 * progress bar and sends one GET built from the shared Rutinas configuration and current trip. The
 * reply fills dataList with a header row each time the day changes, followed by one row per entry.
 * A non-zero TokenResult sets rutinas.menuId to -1 and finishes the host activity; parse or
 * network errors show a dialog whose text depends on connectivity.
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViajeTabHistorico extends Fragment {

	/**
	 * Day headers and entry rows interleaved in display order; rebuilt from scratch on each load.
	 */
	private final List<Data> dataList = new ArrayList<>();
	private final Rutinas rutinas = Rutinas.getInstance();
	/**
	 * Position scrolled to after each load; set to 0 when the view is created, so the list opens
	 * at the top.
	 */
	private int posList;
	private DataListTextAdapter mAdapter;
	private RecyclerView recyclerView;

	private ProgressBar wait;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.viaje_tab_historico, container, false);

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(container.getContext());

		mAdapter = new DataListTextAdapter(dataList);
		wait = view.findViewById(R.id.progressBar);
		recyclerView = view.findViewById(R.id.list);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(mAdapter);

		posList = 0;

        // Clearing the shared flag means ViajeActivity.onResume does not call leer again right
        // after this initial load.
        rutinas.saved = false;
        
        // With an empty trip id nothing is fetched and the list stays empty.
        if (!((ViajeActivity) getActivity()).viaje.isEmpty())
        	leer();

		return view;
	}

	/**
	 * Codes 0 to 7 map to string resources; any other code is shown as its number, so 9 becomes
	 * "9".
	 */
	private String accion(int a) {
		String mensaje;

		switch (a) {
			default:
				mensaje = String.valueOf(a);
				break;
			case 0:
				mensaje = getString(R.string.hv0);
				break;
			case 1:
				mensaje = getString(R.string.hv1);
				break;
			case 2:
				mensaje = getString(R.string.hv2);
				break;
			case 3:
				mensaje = getString(R.string.hv3);
				break;
			case 4:
				mensaje = getString(R.string.hv4);
				break;
			case 5:
				mensaje = getString(R.string.hv5);
				break;
			case 6:
				mensaje = getString(R.string.hv6);
				break;
			case 7:
				mensaje = getString(R.string.hv7);
				break;
		}

		return mensaje;
	}

	/**
	 * Stores the code in rutinas.tokenResult and accepts only 0.
	 */
	private boolean comprovarToken(int tokenResult) {
		boolean comprovar = true;

		rutinas.tokenResult = tokenResult;
		if (comprovar && tokenResult != 0)
			comprovar = false;

		return comprovar;
	}

	/**
	 * Closes the host activity in every case; only a rejected token also sets menuId to -1, which
	 * ViajeActivity checks on resume.
	 */
	private void fin(boolean tokenOk) {
		wait.setVisibility(View.GONE);

		if (!tokenOk)
			rutinas.menuId = -1;

		getActivity().finish();
	}

	/**
	 * A new queue is created per call and stopped once its single request finishes.
	 */
	private void getService() {
		RequestQueue queue = Volley.newRequestQueue(getContext());
		queue.addRequestFinishedListener(r -> queue.stop());
		// Token and DNI go through rutinas.encode; server, database, counter and origin are
		// appended unchanged.
		String url = rutinas.getHttps() + rutinas.getConfig().getIP() + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/GetHistoricoViaje"
				+ "?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken())
				+ "&server=" + rutinas.getConfig().getServer()
				+ "&bdd=" + rutinas.getConfig().getBDD()
				+ "&dni=" + rutinas.encode(rutinas.getViaje().getDNI())
				+ "&contador=" + rutinas.getViaje().getContador()
				+ "&origen=" + rutinas.getViaje().getOrigen();

		StringRequest peticion = new StringRequest(Request.Method.GET, url,
			(String response) -> {
				// If the fragment was detached before the reply arrived, it is dropped, since
				// getString and dialogs need an activity.
				if (getActivity() == null) return;
				try {
					JSONObject obj = new JSONObject(response);
					JSONObject wsResult = obj.getJSONObject("GetHistoricoViajeResult");

					boolean comprovar = true;
					// A reply without TokenResult counts as accepted.
					if (wsResult.has("TokenResult"))
						comprovar = comprovarToken(wsResult.getInt("TokenResult"));

					if (comprovar)
						llenarList(wsResult);
					else
						fin(false);

				} catch (JSONException e) {
					wait.setVisibility(View.GONE);
					messageBox();
				}
			},
			(VolleyError error) -> {
				if (getActivity() == null) return;
				wait.setVisibility(View.GONE);
				messageBox();
			});

		// timeout de 10 segundos sin reintentos
		peticion.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(peticion);
	}

	void leer(){
		wait.setVisibility(View.VISIBLE);

		getService();
	}

	/**
	 * The first ten characters of "Fecha" without dashes form the day key, and the text from index
	 * 11 on is the time shown. Rows must arrive grouped by day, since a header is added whenever
	 * the key differs from the previous row's.
	 */
	private void llenarList(JSONObject wsResult) throws JSONException {
		dataList.clear();

		if (!wsResult.isNull("Datos")) {
			JSONArray Datos = wsResult.getJSONArray("Datos");

			String fecha = "";
			for (int i = 0; i < Datos.length(); i++) {
				JSONObject itemViaje = Datos.getJSONObject(i);

				if (!fecha.equals(itemViaje.getString("Fecha").substring(0, 10).replace("-", ""))) {
					fecha = itemViaje.getString("Fecha").substring(0, 10).replace("-", "");

					Data item = new Data(rutinas.hoyDOW(fecha));
					dataList.add(item);
				}

				Data item;
				// Observations, when present, go on a second line under the action text; "Accion"
				// is read as text and converted to an int.
				if (itemViaje.getString("Observaciones").isEmpty())
					item = new Data(itemViaje.getString("Fecha").substring(11) + " " + nombre(itemViaje.getString("Usuario")),
						accion(Integer.valueOf(itemViaje.getString("Accion"))), "");
				else
					item = new Data(itemViaje.getString("Fecha").substring(11) + " " + nombre(itemViaje.getString("Usuario")),
						accion(Integer.valueOf(itemViaje.getString("Accion"))) + "\n" + itemViaje.getString("Observaciones"), "");

				dataList.add(item);
			}
		}

		// Reassigning the adapter redraws the whole list before the saved position is restored.
		mAdapter.assignList(dataList);
		recyclerView.setAdapter(mAdapter);
		try {
			recyclerView.scrollToPosition(posList);
		} catch (Exception e) {
		}

		wait.setVisibility(View.GONE);
	}

	/**
	 * Online means the data could not be read; offline shows the no-connection message instead.
	 */
	private void messageBox() {
		wait.setVisibility(View.GONE);
		if (rutinas.isNetworkAvailable(getContext().getApplicationContext()))
			messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
		else
			messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
	}

	private void messageBox(String titulo, String mensaje) {
		new AlertDialog.Builder(getContext())
			.setTitle(titulo)
			.setCancelable(false)
			.setMessage(mensaje)
			.setNeutralButton((getString(R.string.close)), null)
			.create().show();
	}

	/**
	 * User ids "0" and "1" map to fixed labels, and both map to i2 in travel-agency mode; any
	 * other id is shown unchanged.
	 */
	private String nombre(String id) {
		String usuario = id;

		switch (id) {
			case "0":
				if (rutinas.getConfig().getAgenciaViajes())
					usuario = getString(R.string.i2);
				else
					usuario = getString(R.string.i0);
				break;
			case "1":
				if (rutinas.getConfig().getAgenciaViajes())
					usuario = getString(R.string.i2);
				else
					usuario = getString(R.string.i1);
				break;
		}

		return usuario;
	}
}
