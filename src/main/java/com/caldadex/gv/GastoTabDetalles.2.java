package com.caldadex.gv;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail tab that loads one of four records from the JSON web service with Volley: an expense, its
 * photos, a trip or a subproject. The choice depends on estado, inFoto and viajeProyecto. Only
 * estado 6 and 600 are handled, and the URL switch and the result-key switch below must stay in
 * step.
 */
public class GastoTabDetalles extends Fragment {

    private final Rutinas rutinas = Rutinas.getInstance();
    private ProgressBar wait;

    private String fecha, hora;
    private int estado, viajeProyecto, ivaIncluido, manual;
    private boolean inFoto;
    private String pais, moneda;
    private SendGasto gasto;

    private void getService() {

        RequestQueue queue;
        // A new Volley queue is created and started on every call.
        queue = Volley.newRequestQueue(getContext());

        Data data = rutinas.getData();
        String url = "";

        switch (estado) {
            case 6:
                if (inFoto) {
                    // GetFoto sends the fecha and hora fields, which only llenarList fills. The
                    // expense must therefore have been loaded before inFoto is set. GetGasto, by
                    // contrast, keys on data.getID() and data.getOrigen().
                    url = rutinas.getHttps()
                            + rutinas.getConfig().getIP()
                            + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/"
                            + "GetFoto?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken())
                            + "&server=" + rutinas.getConfig().getServer()
                            + "&bdd=" + rutinas.getConfig().getBDD()
                            + "&user=" + rutinas.encode(data.getDNI())
                            + "&tipo=" + rutinas.getTipoGasto()
                            + "&fecha=" + fecha
                            + "&hora=" + hora;
                } else {
                    url = rutinas.getHttps()
                            + rutinas.getConfig().getIP()
                            + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/"
                            + "GetGasto?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken())
                            + "&server=" + rutinas.getConfig().getServer()
                            + "&bdd=" + rutinas.getConfig().getBDD()
                            + "&user=" + rutinas.encode(data.getDNI())
                            + "&tipo=" + rutinas.getTipoGasto()
                            + "&fecha=" + data.getID()
                            + "&hora=" + data.getOrigen();
                }
                break;
            case 600:
                if (viajeProyecto == 1) {
                    url = rutinas.getHttps()
                            + rutinas.getConfig().getIP()
                            + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/"
                            + "GetViaje?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken())
                            + "&server=" + rutinas.getConfig().getServer()
                            + "&bdd=" + rutinas.getConfig().getBDD()
                            + "&dni=" + rutinas.encode(defecto("DNIViaje", ""))
                            + "&contador=" + defecto("ContadorViaje", 0)
                            + "&origen=" + defecto("OrigenViaje", "-")
                            + "&idioma=" + rutinas.idioma();

                } else {
                    url = rutinas.getHttps()
                            + rutinas.getConfig().getIP()
                            + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/"
                            + "GetSubProyecto?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken())
                            + "&server=" + rutinas.getConfig().getServer()
                            + "&bdd=" + rutinas.getConfig().getBDD()
                            + "&proyecto=" + rutinas.encode(defecto("Nota1", ""))
                            + "&subproyecto=" + rutinas.encode(defecto("Subproyecto",""));
                }
                break;
        }

        StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {

                        JSONObject jsonObject = null;
                        switch (estado) {
                            case 6:
                                if (inFoto) {
                                    jsonObject = new JSONObject(response).getJSONObject("GetFotoResult");
                                } else {
                                    jsonObject = new JSONObject(response).getJSONObject("GetGastoResult");
                                }
                                break;
                            case 600:
                                if (viajeProyecto == 1) {
                                    jsonObject = new JSONObject(response).getJSONObject("GetViajeResult");
                                } else {
                                    jsonObject = new JSONObject(response).getJSONObject("GetSubProyectoResult");
                                }
                                break;
                        }

                        boolean continuar = true;
                        // A TokenResult that comprovarToken rejects ends the screen through
                        // fin(false), and nothing else from this response is used.
                        if (jsonObject.has("TokenResult")) {
                            if (!comprovarToken(jsonObject.getInt("TokenResult"))) {
                                continuar = false;
                                fin(false);
                            }
                        }

                        if (!continuar) return;

                        switch (estado) {
                            case 6:
                                if (inFoto) {
                                    llenarFoto(jsonObject);
                                } else {
                                    // A null DNI means the server found no expense for these keys.
                                    if (jsonObject.isNull("DNI")) {
                                        gastoInex();
                                    } else {
                                        llenarList(jsonObject);
                                    }
                                }
                                break;
                            case 600:
                                if (viajeProyecto == 1) {
                                    // Without a project (empty Nota1), only the trip is shown.
                                    // Project and subproject closed flags are 0 and subproject
                                    // support is false.
                                    if (defecto("Nota1", "").isEmpty()) {
                                        String tarjeta = defecto("TarjetaD", "");

                                        // The separator is added when it is missing, then a
                                        // trailing space, so split always yields at least two
                                        // elements and arrayTarjeta[1] exists. String.split drops
                                        // trailing empty strings, so without the space "ABC · "
                                        // would split to ["ABC"] alone. With it: "" gives ["", "
                                        // "], "ABC" gives ["ABC", " "], and "ABC · Visa" gives
                                        // ["ABC", "Visa "].
                                        if (tarjeta.isEmpty()) {
                                            tarjeta = " · ";
                                        } else {
                                            if (!tarjeta.contains(" · ")) tarjeta = tarjeta + " · ";
                                        }
                                        tarjeta = tarjeta + " ";
                                        String[] arrayTarjeta = tarjeta.split(" · ");
                                        mostrar(defecto("Nota1D", ""), arrayTarjeta[1], jsonObject.getString("Motivo"),
                                                jsonObject.getString("DesdeFecha"), jsonObject.getString("HastaFecha"),
                                                Integer.valueOf(jsonObject.getString("Cerrado")), 0, "",
                                                jsonObject.getString("ContadorA"), defecto("SubproyectoD", ""), 0, false);
                                    } else {
                                        // A project is set, so the trip is stored in
                                        // rutinas.getViaje(). A second request then fetches the
                                        // subproject, and line 184 reads these stored values back.
                                        rutinas.getViaje().setDNI(jsonObject.getString("DNI"));
                                        rutinas.getViaje().setContador(Integer.valueOf(jsonObject.getString("Contador")));
                                        rutinas.getViaje().setOrigen(jsonObject.getString("Origen"));
                                        rutinas.getViaje().setNombre(jsonObject.getString("Motivo"));
                                        rutinas.getViaje().setInicio(jsonObject.getString("DesdeFecha"));
                                        rutinas.getViaje().setFin(jsonObject.getString("HastaFecha"));
                                        rutinas.getViaje().setCerrado(Integer.valueOf(jsonObject.getString("Cerrado")));
                                        rutinas.getViaje().setPais(jsonObject.getString("Pais"));
                                        rutinas.getViaje().setCanarias(Integer.valueOf(jsonObject.getString("Canarias")));
                                        rutinas.getViaje().setMoneda(jsonObject.getString("Moneda"));
                                        rutinas.getViaje().setContadorA(Integer.valueOf(jsonObject.getString("ContadorA")));

                                        // The flag has to change before the call. With
                                        // viajeProyecto still 1, getService would request the trip
                                        // again instead of the subproject. The spinner stays
                                        // visible until that second response arrives.
                                        viajeProyecto = 2;
                                        getService();
                                    }
                                } else {
                                    // Same separator normalisation as the trip branch, so
                                    // arrayTarjeta[1] always exists.
                                    String tarjeta = defecto("TarjetaD", "");

                                    if (tarjeta.isEmpty()) {
                                        tarjeta = " · ";
                                    } else {
                                        if (!tarjeta.contains(" · ")) tarjeta = tarjeta + " · ";
                                    }
                                    tarjeta = tarjeta + " ";
                                    String[] arrayTarjeta = tarjeta.split(" · ");

                                    JSONObject proyecto = jsonObject.getJSONObject("Proyecto");
                                    // With no linked trip, the dates 00000000 and 99999999 are
                                    // passed as trip bounds and the trip is shown as not closed.
                                    if (defecto("DNIViaje", "").isEmpty()) {
                                        mostrar(proyecto.getString("Descripcion"), arrayTarjeta[1], defecto("ViajeD", ""), "00000000",
                                                "99999999", 0,
                                                Integer.valueOf(proyecto.getString("Cerrado")), "", defecto("ContadorAViaje", ""), jsonObject.getString("Descripcion"),
                                                Integer.valueOf(jsonObject.getString("Cerrado")), proyecto.getBoolean("Subproyectos"));
                                    } else {
                                        mostrar(proyecto.getString("Descripcion"), arrayTarjeta[1], rutinas.getViaje().getNombre(),
                                                rutinas.getViaje().getInicio(), rutinas.getViaje().getFin(), rutinas.getViaje().getCerrado(),
                                                Integer.valueOf(proyecto.getString("Cerrado")), "", String.valueOf(rutinas.getViaje().getContadorA()),
                                                jsonObject.getString("Descripcion"),
                                                Integer.valueOf(jsonObject.getString("Cerrado")), proyecto.getBoolean("Subproyectos"));
                                    }
                                }
                                break;
                        }
                    } catch (JSONException ex) {
                        // The spinner is hidden here because a parse failure never reaches the
                        // code that would otherwise hide it.
                        wait.setVisibility(View.GONE);
                        messageBox();
                    }
                }, error -> {
            wait.setVisibility(View.GONE);
            messageBox();
        });

        // 10 s timeout with 0 retries, so a failure is reported once, after at most about 10
        // seconds.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjectRequest);
    }

    /**
     * Every path that ends a request must hide this spinner: the photo path, the error handlers or
     * messageBox.
     */
    void leer() {
        wait.setVisibility(View.VISIBLE);
        getService();
    }

    /**
     * Fetches the rejection reason for the current expense, using the same keys as GetGasto.
     */
    private void getServiceMR() {

        RequestQueue queue;
        queue = Volley.newRequestQueue(getContext());

        Data data = rutinas.getData();

        String url = rutinas.getHttps()
                + rutinas.getConfig().getIP()
                + "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/"
                + "GetMotivoRechazo?token=" + rutinas.encode(rutinas.getConfig().getUser().getToken())
                + "&server=" + rutinas.getConfig().getServer()
                + "&bdd=" + rutinas.getConfig().getBDD()
                + "&user=" + rutinas.encode(data.getDNI())
                + "&tipo=" + rutinas.getTipoGasto()
                + "&fecha=" + data.getID()
                + "&hora=" + data.getOrigen();

        // The spinner is hidden before sending, so this request runs with no progress indicator.
        wait.setVisibility(View.GONE);

        StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response).getJSONObject("GetMotivoRechazoResult");

                        boolean continuar = true;
                        if (jsonObject.has("TokenResult")) {
                            if (!comprovarToken(jsonObject.getInt("TokenResult"))) {
                                continuar = false;
                                fin(false);
                            }
                        }

                        if (!continuar) return;

                        setNoteMR(getString(R.string.gastor), jsonObject.getString("Ret"), 200);
                    } catch (JSONException ex) {
                        messageBox();
                    }
                }, error -> messageBox());

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjectRequest);
    }

    /**
     * Photos arrive as JSON arrays of integers. The (byte) cast keeps the low 8 bits, so 255 and
     * -1 both become byte -1.
     */
    private void llenarFoto(JSONObject jsonObject) throws JSONException {
        System.gc();

        // 76: departure photo, 77: arrival photo
        byte[] fotoOut;
        if (jsonObject.isNull("FotoSalida")) {
            // In estado 2 the departure photo goes only to rutinas and field 76 is left untouched.
            if (rutinas.estado == 2) {
                rutinas.setFoto(null);
            } else {
                getDato(76).setID("");
                getDato(76).setDato(getString(R.string.ninguna));
                getDato(76).setFoto(null);
            }
        } else {
            JSONArray jsonArray = jsonObject.getJSONArray("FotoSalida");
            fotoOut = new byte[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++)
                fotoOut[i] = (byte) jsonArray.getInt(i);

            if (rutinas.estado == 2) {
                rutinas.setFoto(fotoOut);
            } else {
                getDato(76).setFoto(fotoOut);
            }
        }

        // Only expense type 1 has an arrival photo.
        if (rutinas.getTipoGasto() == 1) {
            if (jsonObject.isNull("FotoLlegada")) {
                getDato(77).setID("");
                getDato(77).setDato(getString(R.string.ninguna));
                getDato(77).setFoto(null);
            } else {
                JSONArray jsonArray = jsonObject.getJSONArray("FotoLlegada");
                fotoOut = new byte[jsonArray.length()];

                for (int i = 0; i < jsonArray.length(); i++)
                    fotoOut[i] = (byte) jsonArray.getInt(i);
                getDato(77).setFoto(fotoOut);
            }
        }

        // Cleared so the next getService call fetches the expense rather than the photos again.
        inFoto = false;
        wait.setVisibility(View.GONE);

        // In estado 2 the photo menu is forced to 1. The activity then shows the photo, or offers
        // to add one when none came back.
        if (rutinas.estado == 2) {
            rutinas.menuFoto = 1;
            if (rutinas.getFoto() == null) {
                ((GastoActivity) getActivity()).actualizarFoto(false);
            } else {
                ((GastoActivity) getActivity()).viewFoto();
            }
            return;
        }

        // menuFoto 2 selects the departure photo. Any other value selects the arrival photo.
        if (rutinas.menuFoto == 2) {
            rutinas.setFoto(getDato(76).getFoto());
        } else {
            rutinas.setFoto(getDato(77).getFoto());
        }
        ((GastoActivity) getActivity()).viewFoto();
    }

    /**
     * Copies the expense into gasto. Fecha, hora, pais, moneda, ivaIncluido and manual are also
     * kept in fields, and fecha and hora later key the GetFoto request. The photo bytes are passed
     * as null and only their stamps are kept, because the photos come through GetFoto.
     */
    private void llenarList(JSONObject jsonObject) throws JSONException {

        fecha = jsonObject.getString("Fecha");
        hora = jsonObject.getString("Hora");
        pais = jsonObject.getString("Pais");
        moneda = jsonObject.getString("Moneda");
        ivaIncluido = Integer.valueOf(jsonObject.getString("IvaIncluido"));
        manual = Integer.valueOf(jsonObject.getString("EntradaManual"));

        gasto = new SendGasto(jsonObject.getString("DNI"), Integer.valueOf(jsonObject.getString("Tipo")), fecha, hora,
                jsonObject.getString("DNI_Viaje"), Integer.valueOf(jsonObject.getString("ContadorViaje")),
                jsonObject.getString("OrigenViaje"), jsonObject.getString("Descripcion"), jsonObject.getString("EmpresaVisitada"),
                jsonObject.getDouble("KmsSalida"), null, jsonObject.getString("FotoSalida_Stamp"),
                jsonObject.getDouble("KmsLlegada"), null, jsonObject.getString("FotoLlegada_Stamp"),
                jsonObject.getDouble("KmsTotal"), jsonObject.getDouble("BaseImponible"), jsonObject.getDouble("PorcentajeIva"),
                jsonObject.getDouble("ImporteIva"), jsonObject.getDouble("BaseImponible2"), jsonObject.getDouble("PorcentajeIva2"),
                jsonObject.getDouble("ImporteIva2"), jsonObject.getDouble("BaseImponible3"), jsonObject.getDouble("PorcentajeIva3"),
                jsonObject.getDouble("ImporteIva3"), jsonObject.getDouble("Total"), jsonObject.getString("Tarjeta"),
                jsonObject.getInt("TarjetaID"), moneda, jsonObject.getDouble("CambioManual"),
                String.valueOf(jsonObject.getInt("Invitados")), ivaIncluido, jsonObject.getString("Origen"),
                jsonObject.getString("Destino"), Integer.valueOf(jsonObject.getString("TipoTransporte")), 2,
                jsonObject.getString("Empresa"), Integer.valueOf(jsonObject.getString("TicketFactura")), fecha, hora, jsonObject.getString("Nota1"),
                jsonObject.getString("Nota2"), pais, Integer.valueOf(jsonObject.getString("Canarias")), manual,
                Integer.valueOf(jsonObject.getString("Subtipo")), jsonObject.getString("Noches"), jsonObject.getString("Ruta"),
                jsonObject.getString("NIFEstablecimiento"), jsonObject.getString("NombreComercial"),
                jsonObject.getString("NumeroFactura"), jsonObject.getString("CodigoPostal"), jsonObject.getString("Poblacion"), jsonObject.getString("Subproyecto"));

        // A malformed subexpense is skipped silently. A malformed description is also skipped, but
        // its subexpense is kept.
        JSONArray jsonArray = jsonObject.getJSONArray("Subgastos");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonSubgasto = jsonArray.getJSONObject(i);
                JSONArray jsonArrayDescripciones = jsonSubgasto.getJSONArray("Descripciones");
                SendSubgasto send = new SendSubgasto(Integer.valueOf(jsonSubgasto.getString("Campo")), jsonSubgasto.getString("Valor"));
                for (int idesc = 0; idesc < jsonArrayDescripciones.length(); idesc++) {
                    try {
                        JSONObject jsonDescripciones = jsonArrayDescripciones.getJSONObject(idesc);
                        send.getDescripciones().add(new SubcampoGastoRespuestaIdioma(jsonDescripciones.getString("Idioma"), jsonDescripciones.getString("Descripcion")));
                    } catch (Exception ignore) {
                    }
                }
                gasto.getSubgastos().add(send);
            } catch (Exception ignore) {
            }
        }

        mostrar(jsonObject.getString("Proyecto"), jsonObject.getString("Banco"), jsonObject.getString("MotivoViaje"),
                jsonObject.getString("InicioViaje"), jsonObject.getString("FinViaje"), Integer.valueOf(jsonObject.getString("CerradoViaje")),
                Integer.valueOf(jsonObject.getString("CerradoProyecto")), jsonObject.getString("NombreRuta"), jsonObject.getString("ContadorViajeA"),
                jsonObject.getString("SubproyectoD"), Integer.valueOf(jsonObject.getString("CerradoSubproyecto")),
                jsonObject.getBoolean("Subproyectos"));
    }

    /**
     * Recomputes total km only when field 83 has ID "0".
     */
    private void kmsTotal() {

        // 83: expense type, 60: departure km, 61: arrival km, 62: total km
        if (getDato(83).getID().equals("0")) {
            double salida, llegada;

            String dato = getDato(60).getID();
            if (!dato.isEmpty()) {
                salida = Double.valueOf(dato);
            } else salida = 0;

            dato = getDato(61).getID();

            // An empty or "0.0" arrival reading is replaced by the departure reading, giving a
            // total of 0 rather than a negative value.
            if (dato.isEmpty() || dato.equals("0.0")) {
                dato = String.valueOf(salida);
                getDato(61).setID(dato);
                getDato(61).setDato(dato);
            }

            llegada = Double.valueOf(dato);
            double kmsTotal = (llegada - salida);
            // When both readings are 0, field 62 is left as it was. Otherwise the value is rounded
            // to one decimal, e.g. 135.46 - 120.0 gives 155 / 10.0 = 15.5. The ID uses dec1C with
            // commas turned into dots, and the display text uses dec1.
            if (salida != 0 || llegada != 0) {
                getDato(62).setID(rutinas.dec1C.format(Math.round(kmsTotal * 10) / 10.0).replace(",", "."));
                getDato(62).setDato(rutinas.dec1.format(Math.round(kmsTotal * 10) / 10.0));
            }
        }
    }

    private void messageBox() {
        wait.setVisibility(View.GONE);
        // A network check picks between the no-connection message and the data-error message.
        if (rutinas.isNetworkAvailable(getContext().getApplicationContext())) {
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        } else {
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
        }
    }

    /**
     * The dialog is not cancelable, so only the Close button dismisses it.
     */
    private void messageBox(String titulo, String mensaje) {
        new AlertDialog.Builder(getContext())
                .setTitle(titulo)
                .setCancelable(false)
                .setMessage(mensaje)
                .setNeutralButton(getString(R.string.close), null)
                .create().show();
    }

}
