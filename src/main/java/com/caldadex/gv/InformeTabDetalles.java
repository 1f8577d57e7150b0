/*
 * Shows and edits a report's detail rows (company, date, description and project) and posts the
 * report to the server. onCreateView builds the SendInforme in one of two modes: from the current
 * rutinas data for an existing report, or from stored defaults for a new one. mostrar then turns
 * it into Data rows. Tapping a row opens a date picker or a text dialog, or hands the choice to
 * InformeActivity. Each result comes back through seleccionarDatoResult, which updates the row and
 * recomputes canSave. Saving copies the row IDs into the report and setService posts it with
 * Volley; success either finishes the activity or, for a new report, switches to the
 * existing-report mode and moves to tab 0.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InformeTabDetalles extends Fragment {

    /**
     * Recomputed by saveOn after every list rebuild; while false, the save button shows an alert
     * instead of posting.
     */
    private boolean canSave;
    /**
     * Row keys and modes: 150, 151, 152 and 73 tag the date, description, company and project
     * rows, matched by getDato and the switches below; 6 and 600 are the two modes read from
     * rutinas.estado.
     */
    private static final int ESTADO_FECHA = 150;
    private static final int ESTADO_EMPRESA = 152;
    private static final int ESTADO_DESCRPCION = 151;
    private static final int ESTADO_DATOS_INFORME = 6;
    private static final int ESTADO_INFORME_NEW = 600;
    private static final int ESTADO_PROYECTO = 73;
    private ProgressBar wait;
    private final Rutinas rutinas = Rutinas.getInstance();
    private int color;
    private boolean inProcess;
    private SendInforme informe;
    /**
     * Copied from rutinas.estado, and changed from the new-report mode to the existing-report mode
     * after the first successful save, so later saves post the report with its returned ID.
     */
    private int estado;
    private String fecha;
    private ListView lst;
    /**
     * The rows shown in the list, in the order company, date, description, project; list positions
     * index straight into it in seleccionarDato.
     */
    private final List<Data> dataList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.informe_tab_detalles, container, false);

        wait = view.findViewById(R.id.progressBar);
        // Any value other than the two modes skips the switch below, leaving the list without
        // rows.
        estado = rutinas.estado;
        // fecha starts as today, or as an existing report's own date. A date picked in the dialog
        // replaces it, and save() writes it into the report.
        fecha = rutinas.hoy();
        canSave = false;
        color = ((InformeActivity)getActivity()).color;
        inProcess = false;
        // Cleared here so the activity sees true only after a save made during this screen's life.
        rutinas.saved = false;

        lst = view.findViewById(R.id.listView);
        lst.setOnItemClickListener((parent, view1, position, id)
                -> seleccionarDato(position));

        ImageButton fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(v -> saveInforme());
        fab.setBackgroundTintList(ColorStateList.valueOf(((InformeActivity)getActivity()).colorFab));

        // The same access test guards seleccionarDato (color > 2 equals color >= 3 for ints), so a
        // report that cannot be saved also cannot be edited.
        if (color >= 3 && !((InformeActivity) getActivity()).inAprobacion && rutinas.getConfig().getAccesoCierres())
            fab.setVisibility(View.VISIBLE);
        else
            fab.setVisibility(View.GONE);

        switch (estado) {
            case ESTADO_DATOS_INFORME:
                // Only the fifth constructor argument differs, 1 when color is below 3 and 0
                // otherwise; all other values come from the selected rutinas data.
                if (color<3)
                    informe = new SendInforme(rutinas.getData().getID(),rutinas.getData().getOrigen(),rutinas.getData().getTitulo(),rutinas.getData().getDato1(), 1, 2);
                else
                    informe = new SendInforme(rutinas.getData().getID(),rutinas.getData().getOrigen(),rutinas.getData().getTitulo(),rutinas.getData().getDato1(), 0, 2);
                fecha = informe.getFecha();

                mostrar(rutinas.getData().getSubtitulo());
                break;

            case ESTADO_INFORME_NEW:
                // With reports tied to a project, the user's Nota1 default is preloaded as the
                // project code; otherwise the project starts as null.
                if (rutinas.getConfig().getInformeXProyecto())
                    informe = new SendInforme("0", fecha, "", defecto("Nota1", ""), 0, 0);
                else
                    informe = new SendInforme("0", fecha, "", null, 0, 0);

                mostrar(defecto("Nota1D", ""));
                break;
        }
        return view;
    }

    /**
     * Stores the server's token result in rutinas for other screens; only 0 counts as valid, and
     * any other value makes the response handler call fin(false).
     */
    private boolean comprovarToken(int token) {
        rutinas.tokenResult = token;
        return token == 0;
    }

    /**
     * The column name is concatenated into the SQL, so dato must be a column of Defectos; user and
     * company are bound as parameters. Returns the first matching row's value, or the fallback
     * when no row exists.
     */
    private String defecto(String dato, String defecto) {
        String val;
        String sql = "SELECT " + dato + " FROM Defectos WHERE Usuario=? and Empresa=?";
        Cursor c = rutinas.db.rawQuery(sql, new String[]{rutinas.getConfig().getUser().getID(), rutinas.getConfig().getEmpresa().getNIF()});
        if (c.moveToFirst()) {
            val = c.getString(0);
        } else {
            val = defecto;
        }
        c.close();

        return val;
    }

    /**
     * The column index comes from rutinas.idioma() parsed as an integer, so the Etiquetas columns
     * must follow that numbering. An empty or missing label falls back to a string resource, but
     * only for "Proyecto" and "SubProyecto"; any other label returns "".
     */
    private String etiquetaIdioma(String etiqueta) {
        String sql = "SELECT * FROM Etiquetas WHERE Etiqueta=?";

        String valor = "";
        Cursor c = rutinas.db.rawQuery(sql, new String[]{etiqueta});
        if (c.moveToFirst()){
            valor = c.getString(Integer.valueOf(rutinas.idioma()));
        }
        c.close();
        if (valor.isEmpty()) {
            if (etiqueta.equals("Proyecto")) valor = getString(R.string.proyecto);
            if (etiqueta.equals("SubProyecto")) valor = getString(R.string.proyectosub);
        }
        return valor;
    }

    /**
     * Either way the activity is finished; a failed token sets menuId to -1 instead of marking the
     * report saved.
     */
    private void fin(boolean saved) {
        wait.setVisibility(View.GONE);

        if (saved)
            rutinas.saved = true;
        else
            rutinas.menuId = -1;
        getActivity().finish();
    }

    /**
     * Used after a new report is first saved: instead of finishing, it refreshes the menu and the
     * header from the new rutinas data and moves to tab 0.
     */
    private void gastos() {
        wait.setVisibility(View.GONE);
        getActivity().invalidateOptionsMenu();
        ((InformeActivity) getActivity()).actualizarMod(false);
        ((InformeActivity) getActivity()).cabecera(rutinas.getData().getTitulo(), rutinas.hoy(rutinas.getData().getOrigen()), rutinas.getData().getDato());
        ((InformeActivity) getActivity()).selectTab(0);
    }

    /**
     * Returns the first row with that key, or null; callers dereference the result directly,
     * relying on mostrar having added all four rows.
     */
    private Data getDato(int estado) {
        for(Data data:dataList) {
            if (data.getEstado() == estado) return data;
        }
        return null;
    }

    /**
     * The message is chosen by network state at the time of the failure: no connection, or a data
     * error otherwise.
     */
    private void messageBox() {
        wait.setVisibility(View.GONE);
        if (rutinas.isNetworkAvailable(getContext().getApplicationContext()))
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        else
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
    }

    /**
     * Not cancelable, so only the Close button dismisses it.
     */
    private void messageBox(String titulo, String mensaje) {
        AlertDialog.Builder confirmar = new AlertDialog.Builder(getContext())
                .setTitle(titulo)
                .setCancelable(false)
                .setMessage(mensaje)
                .setNeutralButton(getString(R.string.close), null);
        confirmar.create().show();
    }

    private void mostrar(String subtitulo) {
        if (estado == ESTADO_INFORME_NEW)
            ((InformeActivity) getActivity()).cabecera();
        else
            ((InformeActivity) getActivity()).cabecera(informe.getDescripcion(), rutinas.hoy(informe.getFecha()), rutinas.getData().getDato());

        dataList.clear();

        // The company row's ID is the text before the first "·" of the activity's company string,
        // so "B1 · Name" gives "B1".
        dataList.add(new Data(ESTADO_EMPRESA, getString(R.string.empresa), ((InformeActivity)getActivity()).empresa, ((InformeActivity)getActivity()).empresa.split("·")[0].trim(),false, !((InformeActivity) getActivity()).inAprobacion));
        dataList.add(new Data(ESTADO_FECHA, getString(R.string.fecha), rutinas.hoy(informe.getFecha()), informe.getFecha(),true, false));
        dataList.add(new Data(ESTADO_DESCRPCION, getString(R.string.descripcion), informe.getDescripcion(), informe.getDescripcion(), true, false));
        // With a project, the row shows "code · subtitle". The new-report branch of setService
        // splits that text on " · " to recover the subtitle.
        if (informe.getProyecto().isEmpty())
            dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), getString(R.string.ninguno), "", rutinas.getConfig().getInformeXProyecto(), !rutinas.getConfig().getInformeXProyecto()));
        else
            dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), informe.getProyecto() + " · " + subtitulo, informe.getProyecto(), rutinas.getConfig().getInformeXProyecto(), !rutinas.getConfig().getInformeXProyecto()));

        lst.setAdapter(new DataListDoubleAdapter(getContext(), dataList));

        ((InformeActivity) getActivity()).actualizarMod(false);

        saveOn();

        wait.setVisibility(View.GONE);
    }

    /**
     * Replaces the adapter so edited rows redraw, then restores the first visible position so the
     * list does not jump to the top.
     */
    private void refreshList() {
        int position = lst.getFirstVisiblePosition();
        lst.setAdapter(null);
        lst.setAdapter(new DataListDoubleAdapter(getContext(), dataList));
        lst.setSelection(position);

        saveOn();
    }

    /**
     * Copies row IDs, not display text, into the report; the project row gives only its code, not
     * "code · name".
     */
    private void save() {
        wait.setVisibility(View.VISIBLE);
        informe.setFecha(fecha);
        informe.setDescripcion(getDato(ESTADO_DESCRPCION).getID());
        informe.setProyecto(getDato(ESTADO_PROYECTO).getID());
        setService();
    }

    private void saveInforme() {
        if (canSave)
            save();
        else
            messageBox(getString(R.string.save), getString(R.string.alert_save_not));
    }

    /**
     * For each obligatory row, an ID that rutinas.isNumber accepts and rutinas.isZeros rejects
     * blocks saving when it parses to 0. Any other ID blocks saving only when it is empty.
     */
    private void saveOn() {
        boolean on = true;
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getIsObligatorio()) {
                if (rutinas.isNumber(dataList.get(i).getID()) && !rutinas.isZeros(dataList.get(i).getID())) {
                    if (Double.valueOf(dataList.get(i).getID()) == 0) {
                        on = false;
                        break;
                    }
                } else {
                    if (dataList.get(i).getID().isEmpty()) {
                        on = false;
                        break;
                    }
                }
            }
        }
        canSave = on;
    }

    /**
     * The company row has no case, so it is never editable here. The project can be changed only
     * on a new report when reports are tied to projects; the activity makes the choice and returns
     * it through seleccionarDatoResult. Descriptions are capped at 40 characters.
     */
    private void seleccionarDato(int position) {
        Data item = dataList.get(position);
        if (color > 2 && !((InformeActivity) getActivity()).inAprobacion && rutinas.getConfig().getAccesoCierres()) {
            switch (item.getEstado()) {
                case ESTADO_FECHA:
                    setDate(item);
                    break;
                case ESTADO_PROYECTO:
                    if (!(rutinas.getConfig().getInformeXProyecto() && estado != ESTADO_INFORME_NEW)) {
                        ((InformeActivity) getActivity()).seleccionarDato(item.getEstado(), item.getID());
                    }
                    break;
                case ESTADO_DESCRPCION:
                    setText(item, 40);
                    break;
            }
        }
    }

    /**
     * Receives results from this fragment's dialogs and from InformeActivity. An empty idNew
     * leaves the date row unchanged, which is how a cancelled picker arrives. For the project, an
     * empty idNew clears the ID and shows dato alone; otherwise it shows "idNew · dato". Every
     * call marks the activity modified and refreshes the list, which reruns saveOn.
     */
    void seleccionarDatoResult(int estado, String titulo, String dato, String idNew, String codigo) {
        Data item = getDato(estado);
        switch (estado) {
            case ESTADO_FECHA:
                if (!idNew.isEmpty()) {
                    fecha = idNew;
                    item.setID(idNew);
                    item.setDato(dato);
                }
                break;
            case ESTADO_DESCRPCION:
                item.setID(idNew);
                item.setDato(dato);
                break;
            case ESTADO_PROYECTO:
                if (idNew.isEmpty()) {
                    item.setID("");
                    item.setDato(dato);
                }
                else {
                    item.setID(idNew);
                    item.setDato(idNew + " · " + dato);
                }
                break;
        }

        ((InformeActivity)getActivity()).actualizarMod(true);
        refreshList();
    }

    /**
     * Called from outside the fragment; sets the closed flag and posts informe as last filled,
     * without copying the rows again as save does.
     */
    void sendClose() {
        wait.setVisibility(View.VISIBLE);
        informe.setCerrado("1");
        setService();
    }

    /**
     * Wraps the report in a request carrying the user's token, server, database, user ID and
     * company, with a one-item report list.
     */
    private SendInformes send() {
        SendInformes sendInforme = new SendInformes();
        sendInforme.setToken(rutinas.getConfig().getUser().getToken());
        sendInforme.setServer(rutinas.getConfig().getServer());
        sendInforme.setBDD(rutinas.getConfig().getBDD());
        sendInforme.setDNI(rutinas.getConfig().getUser().getID());
        sendInforme.setEmpresa(rutinas.getConfig().getEmpresa().getNIF());
        sendInforme.setInformes(new ArrayList<>());
        sendInforme.getInformes().add(informe.Clone());

        return sendInforme;
    }

    //region Dialogs
    private void setDate(final Data item) {
        int anno, mes, dia;

        if (item.getID().isEmpty()) {
            Calendar calendar = Calendar.getInstance();
            anno = calendar.get(Calendar.YEAR);
            mes = calendar.get(Calendar.MONTH);
            dia = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            anno = Integer.valueOf(item.getID().substring(0,4));
            mes = Integer.valueOf(item.getID().substring(4, 6))-1;
            dia = Integer.valueOf(item.getID().substring(6,8));
        }
        // Passes the formatted date as the display text and the raw yyyyMMdd string as the new ID.
        DatePickerDialog picker = new DatePickerDialog(getContext(), (v, y, m, d) -> {
            String fecha = rutinas.dataToString(y,(m+1),d);
            seleccionarDatoResult(item.getEstado(), item.getTitulo(), rutinas.hoy(fecha), fecha, "");
        }, anno, mes, dia);
        // Cancelling sends an empty ID, which seleccionarDatoResult ignores for the date row,
        // though the list is still refreshed.
        picker.setOnCancelListener(dialog -> seleccionarDatoResult(item.getEstado(),item.getTitulo(), "", "", ""));
        picker.show();
    }

    /**
     * Prefills the current ID, selected in full so typing replaces it, and caps input at longitud
     * characters. OK sends the typed text as both display text and ID, even when empty; Cancel
     * only dismisses.
     */
    private void setText(final Data item, final int longitud) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_text, null);
        AlertDialog.Builder dialog_text = new AlertDialog.Builder(getContext());
        dialog_text.setView(view);

        TextView titulo = view.findViewById(R.id.textView);
        final EditText text = view.findViewById(R.id.editText);

        titulo.setText(item.getTitulo());
        text.setText(item.getID());
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(longitud)});
        text.selectAll();

        dialog_text.setCancelable(true)
                .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> seleccionarDatoResult(item.getEstado(), item.getTitulo(), text.getText().toString(), text.getText().toString(), ""))
                .setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.cancel());
        AlertDialog alert;
        alert = dialog_text.create();

        // Set on the created dialog's window before show so the keyboard opens with the dialog.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        alert.show();
    }
    //endregion

    //region setService
    private void setService() {
        // Blocks a second request while one is in flight. Every callback and error path clears
        // inProcess again, unless the fragment has already left its activity.
        if (!inProcess) {
            inProcess = true;
            // A new queue is made per request and stopped as soon as its one request finishes.
            RequestQueue mRequestQueue = Volley.newRequestQueue(getContext());
            mRequestQueue.addRequestFinishedListener(r -> mRequestQueue.stop());
            String url = rutinas.getHttps() + rutinas.getConfig().getIP() + rutinas.URI + "SetInformes";
            // Only @Expose fields are sent, and null fields such as a missing project go out as
            // JSON null instead of being dropped.
            Gson oGson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
            SendInformes jsonSend = send();
            try {
                JSONObject jsonSend_ = new JSONObject(oGson.toJson(jsonSend));
                JsonObjectRequest mJsonRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, jsonSend_,
                        response -> {
                            // Once the fragment has left its activity, there is no view or
                            // activity to update.
                            if (getActivity() == null) return;
                            inProcess = false;
                            try {
                                boolean tokenok = true;
                                // A response without TokenResult is treated as a valid token.
                                if (response.has("TokenResult")) tokenok = comprovarToken(response.getInt("TokenResult"));
                                if (tokenok) {
                                    // A non-negative Ret is the saved report's ID, stored on the
                                    // activity; a negative Ret shows the save-failed alert.
                                    if (response.getInt("Ret") >= 0) {
                                        ((InformeActivity) getActivity()).informe = String.valueOf(response.getInt("Ret"));
                                        switch (estado) {
                                            case ESTADO_DATOS_INFORME:
                                                fin(true);
                                                break;

                                            // The new report becomes an existing one: mode,
                                            // rutinas.estado and the report's ID are updated so
                                            // the next save sends the returned ID.
                                            case ESTADO_INFORME_NEW:
                                                rutinas.saved = true;
                                                estado = ESTADO_DATOS_INFORME;
                                                rutinas.estado = estado;
                                                informe.setID(String.valueOf(response.getInt("Ret")));
                                                informe.setEstado("2");
                                                // The subtitle is taken as the part after " · " in
                                                // the project row's text, which needs the "code ·
                                                // name" form set by mostrar or
                                                // seleccionarDatoResult.
                                                if (rutinas.getConfig().getInformeXProyecto())
                                                    rutinas.setData(new Data(2, getDato(ESTADO_DESCRPCION).getID(),getDato(ESTADO_PROYECTO).getDato().split(" · ")[1],rutinas.dec2.format(0) + " " + rutinas.getConfig().getMoneda().getID(),"", String.valueOf(response.getInt("Ret")), getDato(ESTADO_FECHA).getID(), "", color, getDato(ESTADO_PROYECTO).getID()));
                                                else
                                                    rutinas.setData(new Data(2, getDato(ESTADO_DESCRPCION).getID(),"",rutinas.dec2.format(0) + " " + rutinas.getConfig().getMoneda().getID(),"", String.valueOf(response.getInt("Ret")), getDato(ESTADO_FECHA).getID(), "", color, getDato(ESTADO_PROYECTO).getID()));
                                                ((InformeActivity) getActivity()).data = rutinas.getData();

                                                gastos();
                                                break;
                                        }
                                    } else {
                                        wait.setVisibility(View.GONE);
                                        messageBox(getString(R.string.save), getString(R.string.alert_no_save));
                                    }
                                } else
                                    fin(false);
                            } catch (JSONException e) {
                                wait.setVisibility(View.GONE);
                                messageBox();
                            }
                        },
                        error -> {
                            if (getActivity() == null) return;
                            inProcess = false;
                            wait.setVisibility(View.GONE);
                            messageBox();
                        });
                // 10 second timeout with 0 retries, so the POST is never resent automatically.
                mJsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                mRequestQueue.add(mJsonRequest);
            } catch (JSONException e) {
                inProcess = false;
                wait.setVisibility(View.GONE);
                messageBox();
            }
        }
    }
    //endregion
}
