package com.caldadex.gv;

import android.app.AlertDialog;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail tab of an expense: shows its fields as Data rows, edits them through dialogs and posts
 * the result to the server.
 */
public class GastoTabDetalles extends Fragment {
    private final Rutinas rutinas = Rutinas.getInstance();
    private String fecha;
    private String hora;
    private String subtipoCampos;
    /**
     * Index in dataList of the first subfield row; 0 means none are listed, so subfields can never
     * start at index 0 and at least one fixed row must come before them.
     */
    private int inicioSubcampos;
    private SendGasto gasto;
    private int estado;
    private ProgressBar wait;
    /**
     * Fixed rows first, then the subfields of the current type and subtype as the tail of the
     * list.
     */
    private final List<Data> dataList = new ArrayList<>();
    private String pais;
    /**
     * True while a SetGastos request is pending.
     */
    private boolean inProcess;

    private void setNoteMR(String titulo, final String nota, int caracteres) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_note, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(dialogView);

        final TextView textView = dialogView.findViewById(R.id.textView);
        final EditText editText = dialogView.findViewById(R.id.editText);

        textView.setText(titulo);
        editText.setText(nota);
        // The filter is set after the text, so it only limits edits and does not shorten the note
        // shown.
        editText.setFilters( new InputFilter[]{new InputFilter.LengthFilter(caracteres)});
        // Read only: the note is shown but cannot be changed, so the keyboard is kept hidden.
        editText.setEnabled(false);

        alertDialogBuilder.setCancelable(true).setPositiveButton(getString(R.string.ok),
                (dialog, id) -> dialog.cancel());

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        alertDialog.show();
    }

    private void setNumber(final Data dato, boolean decimal, boolean menos) {
        String importe;
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_number, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        importe = dato.getID();
        // An empty id becomes "0" so Double.valueOf below gets a number, not an empty string.
        if (importe.isEmpty()) importe = "0";
        alertDialogBuilder.setView(dialogView);

        final TextView textView = dialogView.findViewById(R.id.textView);
        final EditText editText = dialogView.findViewById(R.id.editText);

        textView.setText(dato.getTitulo());
        // Zero shows an empty field; otherwise trailing decimal zeros are trimmed
        if (Double.valueOf(importe) == 0) {
            importe = "";
        } else {
            while (importe.endsWith("0")) {
                importe = importe.substring(0, importe.length() - 1);
            }
            if (importe.endsWith(".")) {
                importe = importe.substring(0, importe.length() - 1);
            }
        }
        editText.setText(importe);
        editText.selectAll();
        // With neither flag set, the input type stays as the layout defines it.
        if (menos && decimal)
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
        if (menos && !decimal)
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        if (!menos && decimal)
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        alertDialogBuilder.setCancelable(true).setPositiveButton(getString(R.string.ok),
                (dialog, id) -> {
                    // An empty field closes the dialog without changing the value. A non-empty one
                    // is passed as both the shown text and the stored id.
                    if (editText.getText().toString().isEmpty()) {
                        dialog.cancel();
                    } else {
                        seleccionarDatoResult(dato.getEstado(), dato.getTitulo(), editText.getText().toString(),
                                editText.getText().toString(), "");
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                (dialog, id) -> dialog.cancel());
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        alertDialog.show();
    }

    private void setNumberAprobacion(final Data dato, boolean decimal, boolean menos) {
        String importe;
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_number, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        importe = dato.getID();
        // An empty id becomes "0" so Double.valueOf below gets a number.
        if (importe.isEmpty()) importe = "0";
        alertDialogBuilder.setView(dialogView);

        final TextView textView = dialogView.findViewById(R.id.textView);
        final EditText editText = dialogView.findViewById(R.id.editText);

        textView.setText(dato.getTitulo());
        // Zero shows an empty field; otherwise trailing decimal zeros are trimmed
        if (Double.valueOf(importe) == 0) {
            importe = "";
        } else {
            while (importe.endsWith("0")) {
                importe = importe.substring(0, importe.length() - 1);
            }
            if (importe.endsWith(".")) {
                importe = importe.substring(0, importe.length() - 1);
            }
        }
        editText.setText(importe);
        editText.selectAll();
        if (menos && decimal)
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
        if (menos && !decimal)
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        if (!menos && decimal)
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        alertDialogBuilder.setCancelable(true).setPositiveButton(getString(R.string.ok),
                (dialog, id) -> {
                    // Same rule as setNumber, but the result goes to the approval path.
                    if (editText.getText().toString().isEmpty()) {
                        dialog.cancel();
                    } else {
                        seleccionarDatoResultAprobacion(dato.getEstado(), dato.getTitulo(), editText.getText().toString(),
                                editText.getText().toString(), "");
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                (dialog, id) -> dialog.cancel());
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        alertDialog.show();
    }

    private void setService() {
        // Guards against a second save while one is in flight. Every exit path (response, error,
        // JSON failure) clears it again.
        if (!inProcess) {
            inProcess = true;
            RequestQueue queue = Volley.newRequestQueue(getContext());
            String url = rutinas.getHttps() + rutinas.getConfig().getIP() +
                    "/ExpenseServer18/Gestion_Viajes_WCF/wcfJsonGV.svc/SetGastos";
            // Only @Expose fields are sent, and null fields go out as JSON null instead of being
            // left out.
            Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
            SendGastos sendGastos = send();
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(gson.toJson(sendGastos));
                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                        response -> {
                            inProcess = false;
                            try {
                                boolean tokenOk = true;
                                // A response without TokenResult counts as a valid token.
                                if (response.has("TokenResult")) tokenOk = comprovarToken(response.getInt("TokenResult"));
                                if (tokenOk) {
                                    if (response.getBoolean("Ret")) {
                                        switch (estado) {
                                            case 6:
                                                fin(true);
                                                break;
                                            // For tipo 1 and 11 a 600 save ends the screen.
                                            // Otherwise the expense moves to estado "2", keeps the
                                            // old date and time, and goes on to the photo step.
                                            case 600:
                                                if (rutinas.getTipoGasto() == 1 || rutinas.getTipoGasto() == 11) {
                                                    fin(true);
                                                } else {
                                                    wait.setVisibility(View.GONE);
                                                    gasto.setEstado("2");
                                                    gasto.setFechaAnterior(fecha);
                                                    gasto.setHoraAnterior(hora);
                                                    // viewFoto in this fragment treats any menuFoto but
                                                    // 2 as row 77.
                                                    rutinas.menuFoto = 0;
                                                    ((GastoActivity) getContext()).viewFoto();
                                                }
                                                break;
                                        }
                                    } else {
                                        wait.setVisibility(View.GONE);
                                        messageBox(getString(R.string.save), getString(R.string.alert_no_save));
                                    }
                                } else {
                                    fin(false);
                                }
                            } catch (JSONException err) {
                                wait.setVisibility(View.GONE);
                                messageBox();
                            }
                        },
                        error -> {
                            inProcess = false;
                            wait.setVisibility(View.GONE);
                            messageBox();
                        });
                // 10 second timeout and 0 retries, so Volley never resends the same POST on its
                // own.
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                        10000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                queue.add(jsonObjReq);
            } catch (JSONException err) {
                inProcess = false;
                wait.setVisibility(View.GONE);
                messageBox();
            }
        }
    }

    private void setServiceAprobacion() {
        RequestQueue queue = Volley.newRequestQueue(getContext());
        String url = rutinas.getHttps() + rutinas.getConfig().getIP() + "/ExpenseServer18/Gestion_Viajes_WCF/wcfJsonGV.svc/SetGastoIV";
        Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
        SendGastoIV sendGastoIV = sendAprobacion();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(gson.toJson(sendGastoIV));
            // Unlike setService, there is no in-flight guard here; any success ends the screen
            // with fin(true).
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                    response -> {
                        try {
                            boolean tokenOk = true;
                            if (response.has("TokenResult")) tokenOk = comprovarToken(response.getInt("TokenResult"));
                            if (tokenOk) {
                                if (response.getBoolean("Ret")) {
                                    fin(true);
                                } else {
                                    wait.setVisibility(View.GONE);
                                    messageBox(getString(R.string.save), getString(R.string.alert_no_save));
                                }
                            } else {
                                fin(false);
                            }
                        } catch (JSONException err) {
                            wait.setVisibility(View.GONE);
                            messageBox();
                        }
                    },
                    error -> {
                        wait.setVisibility(View.GONE);
                        messageBox();
                    });
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(jsonObjReq);
        } catch (JSONException err) {
            wait.setVisibility(View.GONE);
            messageBox();
        }
    }

    private void setText(final Data dato, int campos) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_text, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(dialogView);

        final TextView textView = dialogView.findViewById(R.id.textView);
        final EditText editText = dialogView.findViewById(R.id.editText);

        textView.setText(dato.getTitulo());
        editText.setText(dato.getID());
        // Input is capped at campos characters. OK passes the text on even when empty, unlike the
        // number dialogs.
        editText.setFilters( new InputFilter[]{new InputFilter.LengthFilter(campos)});
        editText.selectAll();

        alertDialogBuilder.setCancelable(true).setPositiveButton(getString(R.string.ok),
                (dialog, id) -> seleccionarDatoResult(dato.getEstado(), dato.getTitulo(), editText.getText().toString(),
                        editText.getText().toString(), ""));
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                (dialog, id) -> dialog.cancel());
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    private Subcampo subCampo(int campo, String subCampo) {
        Subcampo subcampo = null;
        // Matches either the current subtype or subtype 0, and with no ORDER BY, which row is read
        // first when both exist is not fixed. subtipoCampos is pasted into the SQL, so it must
        // hold a number.
        String sql = "SELECT Seleccion, Formato, Tamaño, Obligatorio FROM SubcamposGasto WHERE Tipo=" +
                rutinas.getTipoGasto() + " AND (Subtipo=" + subtipoCampos + " or Subtipo=0) AND Campo=" +
                campo;
        Cursor c = rutinas.db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            subcampo = new Subcampo(campo, subCampo, c.getInt(0), c.getInt(1),
                    c.getInt(2), c.getInt(3));
        }
        c.close();
        // Null when no row matches.
        return subcampo;
    }

    private void subCampos() {
        String descripcion;
        String dato;
        String texto;
        Data data;
        // When subtipoCampos is already "0", sino starts true and the Subtipo=0 query below is
        // skipped.
        boolean sino = subtipoCampos.equals("0");
        boolean inicio = true;
        SendSubgasto subgasto = null;
        // Subtipo 0 rows come before the current subtype's rows because of ORDER BY Subtipo, so
        // shared fields are listed first.
        String sql = "SELECT Campo, Seleccion, Obligatorio, Formato FROM SubcamposGasto WHERE Tipo=" +
                rutinas.getTipoGasto() + " and (Subtipo=" + rutinas.getSubtipoGasto() + " or Subtipo=0) " +
                "ORDER BY Subtipo, Orden";
        Cursor cursor = rutinas.db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            // Only set once a row exists, so subtipoCampos keeps naming the subtype whose fields
            // are on screen.
            subtipoCampos = String.valueOf(rutinas.getSubtipoGasto());
            do {
                String campo = String.valueOf(cursor.getInt(0));
                String sqlDescripcion = "SELECT Descripcion FROM SubcamposGastoDescripciones " +
                        "WHERE Campo=" + campo + " " +
                        "AND Idioma=" + rutinas.idioma();
                Cursor cursor2 = rutinas.db.rawQuery(sqlDescripcion, null);
                // If there is no description in the current language, language 1 is tried, then an
                // empty title.
                if (cursor2.moveToFirst()) {
                    descripcion = cursor2.getString(0);
                } else {
                    sqlDescripcion = "SELECT Descripcion FROM SubcamposGastoDescripciones " +
                            "WHERE Campo=" + campo + " " +
                            "AND Idioma=1";
                    cursor2 = rutinas.db.rawQuery(sqlDescripcion, null);
                    if (cursor2.moveToFirst()) {
                        descripcion = cursor2.getString(0);
                    } else {
                        descripcion = "";
                    }
                }

                dato = "";
                for (SendSubgasto resultadoSubgasto : gasto.getSubgastos()) {
                    if (resultadoSubgasto.getCampo().equals(campo)) {
                        dato = resultadoSubgasto.getValor();
                        subgasto = resultadoSubgasto;
                        break;
                    }
                }

                boolean obligatorio;
                if (cursor.getInt(1) == 1) {
                    String descripcionRespuesta = getString(R.string.na);
                    obligatorio = cursor.getInt(2) == 1;
                    // subgasto is only read when dato is non-empty, and dato is only filled in
                    // when a matching subgasto was found in this same pass, so it is never a
                    // leftover from an earlier field.
                    if (!dato.isEmpty()) {
                        for (SubcampoGastoRespuestaIdioma descripcionRespuestaSubgasto : subgasto.getDescripciones()) {
                            // The current language wins at once; language 1 is kept as a fallback
                            // but the loop goes on looking for the current one. With no match, the
                            // N/A text stays.
                            if (descripcionRespuestaSubgasto.getIdioma().equals(rutinas.idioma())) {
                                descripcionRespuesta = descripcionRespuestaSubgasto.getDescripcion();
                                break;
                            } else if (descripcionRespuestaSubgasto.getIdioma().equals("1")) {
                                descripcionRespuesta = descripcionRespuestaSubgasto.getDescripcion();
                            }
                        }
                    }
                    texto = descripcionRespuesta;
                } else {
                    obligatorio = cursor.getInt(2) == 1;
                    // Formato 2: fecha, 5: hora
                    if (cursor.getInt(3) == 2) texto = rutinas.hoy(dato);
                    else if (cursor.getInt(3) == 5) texto = rutinas.ahora(dato);
                    else texto = dato;
                }
                // Drop the subfields added previously before the first new one is added
                if (inicio && inicioSubcampos != 0) {
                    do {
                        dataList.remove(inicioSubcampos);
                    } while (dataList.size() > inicioSubcampos);
                    inicioSubcampos = 0;
                }
                // Row ids for subfields are Campo plus 101, so campo 3 becomes row 104.
                data = new Data(cursor.getInt(0) + 101, descripcion, texto, dato,
                        obligatorio, false);
                dataList.add(data);
                if (inicio && inicioSubcampos == 0) {
                    inicioSubcampos = dataList.size() - 1;
                    inicio = false;
                    sino = true;
                }
                cursor2.close();
            } while (cursor.moveToNext());

        }
        cursor.close();
        // Reached only when the query above returned no rows and subtipoCampos was not "0".
        if (!sino) {
            subtipoCampos = "0";
            sql = "SELECT Campo, Seleccion, Obligatorio, Formato FROM SubcamposGasto WHERE Tipo=" +
                    rutinas.getTipoGasto() + " and Subtipo=0 " +
                    "ORDER BY Orden";
            cursor = rutinas.db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    String campo = String.valueOf(cursor.getInt(0));
                    String sqlDescripcion = "SELECT Descripcion FROM SubcamposGastoDescripciones " +
                            "WHERE Campo=" + campo + " " +
                            "AND Idioma=" + rutinas.idioma();
                    Cursor cursor2 = rutinas.db.rawQuery(sqlDescripcion, null);
                    if (cursor2.moveToFirst()) {
                        descripcion = cursor2.getString(0);
                    } else {
                        sqlDescripcion = "SELECT Descripcion FROM SubcamposGastoDescripciones " +
                                "WHERE Campo=" + campo + " " +
                                "AND Idioma=1";
                        cursor2 = rutinas.db.rawQuery(sqlDescripcion, null);
                        if (cursor2.moveToFirst()) {
                            descripcion = cursor2.getString(0);
                        } else {
                            descripcion = "";
                        }
                    }

                    dato = "";
                    for (SendSubgasto resultadoSubgasto : gasto.getSubgastos()) {
                        if (resultadoSubgasto.getCampo().equals(campo)) {
                            dato = resultadoSubgasto.getValor();
                            subgasto = resultadoSubgasto;
                            break;
                        }
                    }

                    boolean obligatorio;
                    obligatorio = cursor.getInt(2) == 1;
                    if (cursor.getInt(1) == 1) {
                        String descripcionRespuesta = getString(R.string.na);
                        if (!dato.isEmpty()) {
                            // In this pass, an answered selection field is no longer marked
                            // obligatory.
                            obligatorio = false;
                            for (SubcampoGastoRespuestaIdioma descripcionRespuestaSubgasto : subgasto.getDescripciones()) {
                                if (descripcionRespuestaSubgasto.getIdioma().equals(rutinas.idioma())) {
                                    descripcionRespuesta = descripcionRespuestaSubgasto.getDescripcion();
                                    break;
                                } else if (descripcionRespuestaSubgasto.getIdioma().equals("1")) {
                                    descripcionRespuesta = descripcionRespuestaSubgasto.getDescripcion();
                                }
                            }
                        }
                        texto = descripcionRespuesta;
                    } else if (cursor.getInt(3) == 2) {
                        texto = rutinas.hoy(dato);
                    } else if (cursor.getInt(3) == 5) {
                        texto = rutinas.ahora(dato);
                    } else {
                        texto = dato;
                    }
                    if (inicio && inicioSubcampos != 0) {
                        do {
                            dataList.remove(inicioSubcampos);
                        } while (dataList.size() > inicioSubcampos);
                        inicioSubcampos = 0;
                    }
                    data = new Data(cursor.getInt(0) + 101, descripcion, texto, dato,
                            obligatorio, false);
                    dataList.add(data);
                    if (inicio && inicioSubcampos == 0) {
                        inicioSubcampos = dataList.size() - 1;
                        inicio = false;
                    }
                    cursor2.close();
                } while (cursor.moveToNext());
            }
            cursor.close();
            // No subfields at all: remove the ones still listed
            if (inicio && inicioSubcampos != 0) {
                do {
                    dataList.remove(inicioSubcampos);
                } while (dataList.size() > inicioSubcampos);
                inicioSubcampos = 0;
            }
        }
    }

    private String ticketFra(int ticketFactura) {
        // Codes other than 1 and 2 give an empty label.
        switch (ticketFactura) {
            case 1:
                return getString(R.string.ticket);
            case 2:
                return getString(R.string.factura);
            default:
                return "";
        }
    }

    private String tipoTransporte(int tipoTransporte) {
        // Codes other than 1 to 3 give an empty label.
        switch (tipoTransporte) {
            case 1:
                return getString(R.string.t1);
            case 2:
                return getString(R.string.t2);
            case 3:
                return getString(R.string.t3);
            default:
                return "";
        }
    }

    /**
     * Sum of the three bases and their VAT amounts. Example: 100 + 21 + 50 + 5 + 0 + 0 = 176.
     */
    private double total() {
        return gasto.getBaseImponible() + gasto.getImporteIva() + gasto.getBaseImponible2() +
                gasto.getImporteIva2() + gasto.getBaseImponible3() + gasto.getImporteIva3();
    }

    private boolean uePais() {
        boolean ue = false;
        String sql = "SELECT Distintivo FROM Paises WHERE Pais=?";
        Cursor cursor = rutinas.db.rawQuery(sql, new String[]{String.valueOf(pais)});
        if (cursor.moveToFirst()) {
            // Any Distintivo other than 3 returns true. An unknown country has no row and returns
            // false.
            if (cursor.getInt(0) != 3) ue = true;
        }
        cursor.close();
        return ue;
    }

    public void viewFoto () {
        Data data;
        // menuFoto 2 fills row 76; any other value fills row 77.
        if (rutinas.menuFoto == 2) {
            data = getDato(76);
        } else {
            data = getDato(77);
        }
        data.setFoto(convertImage(rutinas.getFoto()));
        // The row id is stamped with the current date and time to the second.
        data.setID(rutinas.hoy() + " " + rutinas.ahora(rutinas.ahoraSeg()));
        data.setDato(getString(R.string.foto2));
        refreshList();
        // The converted image is stored back after the list is refreshed, before the activity is
        // told.
        rutinas.setFoto(data.getFoto());
        ((GastoActivity) getActivity()).viewFoto();
    }
}
