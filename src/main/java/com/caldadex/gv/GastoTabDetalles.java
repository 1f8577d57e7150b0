/*
 * Shows one expense as a scrollable list of labelled rows, lets the user edit each row through
 * dialogs or through pickers in GastoActivity, and posts the result to a JSON web service.
 * onCreateView either seeds a new SendGasto from the per-user Defectos table in the local SQLite
 * database or calls leer(), whose getService request fills gasto through llenarList. Both paths
 * end in mostrar, which rebuilds dataList for the current expense type and appends configurable
 * subfield rows. Row edits come back through seleccionarDatoResult, which updates the row, redraws
 * and lets saveOn recompute canSave; the save button then runs saveGasto, save copies every row
 * back into gasto, and setService sends it. State is shared through the Rutinas singleton, and an
 * approval branch keeps its own dataListAprobacion and posts only the validated amount.
 */
package com.caldadex.gv;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;


/**
 * Every GastoActivity cast assumes this fragment is hosted by that activity; a different host
 * fails at the first cast in onCreateView.
 */
public class GastoTabDetalles extends Fragment {
    /**
     * Singleton shared with the rest of the app: configuration, the SQLite handle, expense type
     * and subtype are read from it, and flags such as saved, menuId, menuFoto and tokenResult, the
     * current photo bytes and the current trip are written back to it.
     */
    private final Rutinas rutinas = Rutinas.getInstance();

    /**
     * Made visible before network or image work and hidden again by the completion paths: fin,
     * messageBox, mostrar, refreshList and llenarFoto.
     */
    private ProgressBar wait;
    /**
     * Final and reused: mostrar() clears and refills this same list on every call.
     * Fixed rows first, then the subfields of the current type and subtype as the tail of the
     * list.
     */
    private final List<Data> dataList = new ArrayList<>();
    /**
     * Rows of the approval view, holding the validated amount and the limit. mostrarAprobacion
     * appends to this list without clearing it, and only in approval mode.
     */
    private final List<Data> dataListAprobacion = new ArrayList<>();
    /**
     * lst shows dataList. lstAprobacion shows dataListAprobacion and is made visible only when
     * GastoActivity.inAprobacion is true.
     */
    private ListView lst, lstAprobacion;
    /**
     * Manual-entry switch. Its checked state sets the manual field and, through the listener in
     * onCreateView, which rows are required or hidden.
     */
    private Switch swEM;
    /**
     * Expense being edited and later sent. It is built from defaults in onCreateView for a new
     * expense or from the server reply in llenarList. mostrar reads it to build the rows, save
     * writes the rows back into it, and send() puts gasto.Clone() into the request.
     */
    private SendGasto gasto;
    /**
     * fecha, hora: date and time of the expense; a new date also resets the time to the current
     * time.
     */
    private String pais, moneda, fecha, hora, subtipoCampos;
    /**
     * manual is 1 while the switch is checked and 0 otherwise; the switch listener derives field
     * visibility from it.
     * manual: compared with 1 and 0 throughout. Any other value makes the total and date rows
     * visible but not required.
     * ivaIncluido: compared against 1 and 0; ivaIncluido == 1 means an entered amount already
     * includes IVA.
     * inicioSubcampos: index in dataList of the first subfield row; 0 means none are listed, so
     * subfields can never start at index 0 and at least one fixed row must come before them.
     */
    private int manual, ivaIncluido, inicioSubcampos, estado, viajeProyecto;
    /**
     * ue and em are recomputed at the start of every mostrar() call.
     * canSave: recomputed by saveOn after each list refresh.
     * viajeClosed: set to true by the closed-state alerts in mostrar() and never cleared there.
     * inProcess: true while a SetGastos request is pending.
     */
    private boolean inFoto, em, ue, canSave, viajeClosed, inProcess, proyectoClosed, subProyectoClosed;

    /**
     * Row ids (Data.getEstado()) of the approval list. ESTADO_VALIDADO is the only editable one,
     * and seleccionarDatoAprobacion tests for it with the literal 3.
     */
    private static final int ESTADO_LIMITE = 4;
    /**
     * Value of rutinas.estado under which llenarFoto hands a downloaded photo straight to
     * GastoActivity instead of storing it on a row.
     */
    private static final int ESTADO_FOTO_VIEW = 2;
    private static final int ESTADO_VALIDADO = 3;
    /**
     * ESTADO_DATOS_GASTO and ESTADO_GASTO_NEW are screen modes held in estado, not row ids. The
     * first loads a stored expense; the second builds a new one.
     */
    private static final int ESTADO_DATOS_GASTO = 6;
    /**
     * The ids from here to ESTADO_POBLACION name the fixed rows that mostrar adds. getDato finds
     * rows by these values, so each must be unique within dataList.
     */
    private static final int ESTADO_KMS_SALIDA = 60;
    private static final int ESTADO_KMS_LLEGADA = 61;
    private static final int ESTADO_KMS_TOTAL = 62;
    private static final int ESTADO_TARJETA = 63;
    private static final int ESTADO_PAIS = 64;
    private static final int ESTADO_MONEDA = 65;
    private static final int ESTADO_TICKET_FACTURA = 66;
    private static final int ESTADO_INVITADOS = 67;
    private static final int ESTADO_EMPRESA = 68;
    private static final int ESTADO_TIPO_TRANSPORTE = 69;
    private static final int ESTADO_ORIGENG = 70;
    private static final int ESTADO_DESTINOG = 71;
    private static final int ESTADO_DESCRIPCION = 72;
    private static final int ESTADO_PROYECTO = 73;
    private static final int ESTADO_VIAJE = 74;
    private static final int ESTADO_NOTA = 75;
    private static final int ESTADO_FOTO_SALIDA = 76;
    private static final int ESTADO_FOTO_LLEGADA = 77;
    private static final int ESTADO_TOTAL = 78;
    private static final int ESTADO_FECHA = 79;
    private static final int ESTADO_FECHA_KM = 80;
    private static final int ESTADO_RUTA = 83;
    private static final int ESTADO_NOCHES = 84;
    private static final int ESTADO_CAMBIO = 85;
    private static final int ESTADO_SUBPROYECTO = 86;
    private static final int ESTADO_NIF_ESTABLECIMIENTO = 88;
    private static final int ESTADO_RAZON_SOCIAL = 89;
    private static final int ESTADO_NUMERO_FACTURA = 90;
    private static final int ESTADO_CODIGO_POSTAL = 91;
    private static final int ESTADO_POBLACION = 92;
    /**
     * A subfield row gets the id ESTADO_SUBCAMPO + campo, so campo 7 becomes row 108. save,
     * seleccionarDato and seleccionarDatoResult treat any id at or above this value as a subfield,
     * so fixed row ids must stay below it.
     */
    private static final int ESTADO_SUBCAMPO = 101;
    /**
     * Compared against both estado and rutinas.estado; onCreateView copies rutinas.estado into
     * estado only once.
     */
    private static final int ESTADO_GASTO_NEW = 600;

    /**
     * Resets every per-screen field, wires the manual switch, the list taps and the save button,
     * then loads according to estado. ESTADO_DATOS_GASTO fetches the stored expense with leer().
     * ESTADO_GASTO_NEW builds gasto from saved defaults and either shows it at once or first
     * fetches the default trip or project. Any other estado leaves gasto null and the list empty.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.gasto_tab_detalles, container, false);

        wait = rootView.findViewById(R.id.progressBar);

        estado = rutinas.estado;
        // A new expense starts dated today at the current time; llenarList overwrites both with
        // the stored values.
        fecha = rutinas.hoy();
        hora = rutinas.ahoraSeg();
        // defecto returns the user's saved default from Defectos. When configuration hides the
        // field, it returns the company currency's country and id instead.
        pais = defecto("Pais", rutinas.getConfig().getMoneda().getPais());
        moneda = defecto("Moneda", rutinas.getConfig().getMoneda().getID());
        inicioSubcampos = 0;
        manual = 0;
        // A new expense starts with IVA included, so a typed total is split into base and tax by
        // base().
        ivaIncluido = 1;
        subtipoCampos = "";
        viajeClosed = false;
        proyectoClosed = false;
        subProyectoClosed = false;
        viajeProyecto = 0;
        em = false;
        ue = false;
        inFoto = false;
        canSave = false;
        inProcess = false;
        // Cleared here and set only by fin(true), so the activity can tell whether this screen
        // saved anything.
        rutinas.saved = false;

        TextView tvEM = rootView.findViewById(R.id.textViewEM);
        // The label colour changes only when both colour settings are non-empty. The dark colour
        // is parsed as a hex colour after a '#' prefix is added.
        if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty())
            tvEM.setTextColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));

        swEM = rootView.findViewById(R.id.switchEM);
        // Enabled only when the activity allows updates; mostrar narrows this further once the
        // expense is loaded.
        swEM.setEnabled(((GastoActivity) getActivity()).canUpdate);
        // Runs on user toggles. It also runs when mostrar calls setChecked with a different state,
        // because CompoundButton notifies its listener on every state change. It relies on the
        // rows mostrar has built, since getDato returns null for a missing row.
        swEM.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                manual = 1;
                // The trip-date check runs only when switching to manual entry on an enabled
                // switch. It shows a warning and changes no value.
                if (swEM.isEnabled()) comprobarViaje();
            } else
                manual = 0;

            // The total and date rows become required in manual mode and hidden otherwise. mostrar
            // builds them with the same rule, so both places must change together.
            getDato(ESTADO_TOTAL).setIsObligatorio(manual == 1);
            getDato(ESTADO_TOTAL).setIsOculto(manual == 0);

            getDato(ESTADO_FECHA).setIsObligatorio(manual == 1);
            getDato(ESTADO_FECHA).setIsOculto(manual == 0);

            // Same guard as the invoice block in mostrar, which is the only place these five rows
            // are added. Outside this guard, getDato would return null for them.
            if (rutinas.getTipoGasto() != 1 && rutinas.getTipoGasto() != 11 && rutinas.getConfig().getControlFacturaEM() > 0) {
                // NIF is required only for an invoice (em), in manual mode, from a country that
                // uePais accepts (ue).
                getDato(ESTADO_NIF_ESTABLECIMIENTO).setIsObligatorio(em && ue && manual == 1);
                getDato(ESTADO_NIF_ESTABLECIMIENTO).setIsOculto(manual == 0);

                getDato(ESTADO_RAZON_SOCIAL).setIsObligatorio(em && manual == 1);
                getDato(ESTADO_RAZON_SOCIAL).setIsOculto(manual == 0);

                getDato(ESTADO_NUMERO_FACTURA).setIsObligatorio(em && manual == 1);
                getDato(ESTADO_NUMERO_FACTURA).setIsOculto(manual == 0);

                // The postal code is required and visible only when the expense country is "ES".
                getDato(ESTADO_CODIGO_POSTAL).setIsObligatorio(em && manual == 1 && pais.equals("ES"));
                getDato(ESTADO_CODIGO_POSTAL).setIsOculto(manual == 0 || !pais.equals("ES"));

                getDato(ESTADO_POBLACION).setIsObligatorio(em && manual == 1);
                getDato(ESTADO_POBLACION).setIsOculto(manual == 0);
            }

            // A new adapter is set so the changed required and hidden flags are redrawn. canSave
            // is not recomputed here.
            lst.setAdapter(new DataListDoubleAdapter(getContext(), dataList));
        });

        // Types 1 and 11 hide the total block in the layout; mostrar also gives them their own
        // header and row set.
        if (rutinas.getTipoGasto() == 1 || rutinas.getTipoGasto() == 11) {
            LinearLayout linearLayoutTotal = rootView.findViewById(R.id.linearLayoutTotal);
            linearLayoutTotal.setVisibility(View.GONE);
        }

        lst = rootView.findViewById(R.id.listView);
        // A tap on a row goes to seleccionarDato, except item id -1. That id flips the row's
        // switch value between 0 and 1, without redrawing the list or recomputing canSave.
        lst.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            if (id == -1) {
                if (dataList.get(position).getSwitch() == 0) dataList.get(position).setSwitch(1);
                else dataList.get(position).setSwitch(0);
            } else
                seleccionarDato(position);
        });

        lstAprobacion = rootView.findViewById(R.id.listViewAprobacion);
        // Only the validated amount row reacts to taps; see seleccionarDatoAprobacion.
        lstAprobacion.setOnItemClickListener((parent, view, position, id) -> seleccionarDatoAprobacion(position));

        int colorFab = ((GastoActivity) getActivity()).colorFab;
        ImageButton btnFab = rootView.findViewById(R.id.fab);
        btnFab.setBackgroundTintList(ColorStateList.valueOf(colorFab));
        // The save button appears only when the activity allows updates. Otherwise the screen is
        // read-only, and seleccionarDato ignores taps as well.
        if (((GastoActivity) getActivity()).canUpdate) btnFab.setVisibility(View.VISIBLE);
        else btnFab.setVisibility(View.GONE);

        btnFab.setOnClickListener(view -> saveGasto());

        // Approval rows come from rutinas.getData(), so they can be shown before the expense
        // itself is loaded.
        if (((GastoActivity) getActivity()).inAprobacion) {
            lstAprobacion.setVisibility(View.VISIBLE);
            mostrarAprobacion();
        }

        // Values of estado other than the two cases below fall through, leaving gasto null and the
        // list empty.
        switch (estado) {
            case ESTADO_DATOS_GASTO:
                leer();
                break;

            case ESTADO_GASTO_NEW:

                // The saved card default holds a code and a description separated by " · ". An
                // empty default becomes the bare separator, so both parts exist.
                String tarjeta = defecto("TarjetaD", "");
                if (tarjeta.isEmpty()) tarjeta = " · ";
                else
                if (!tarjeta.contains(" · ")) tarjeta += " · ";
                // The trailing space keeps a second element after split. String.split drops
                // trailing empty strings, so "X · " gives only ["X"], while "X ·  " gives ["X", "
                // "] and index 1 is safe.
                tarjeta += " ";

                // The positional arguments follow the SendGasto constructor. Amounts start at 0.0
                // and photo bytes at null, and the card code is the part before the separator.
                // Manual entry, country, currency and the IVA flag come from the fields set above.
                gasto = new SendGasto(rutinas.getConfig().getUser().getID(), rutinas.getTipoGasto(), defectoFecha(fecha), hora, defecto("DNIViaje", ""), defecto("ContadorViaje", 0), defecto("OrigenViaje", "-"), "", "", 0.0, null, "", 0.0, null, "", 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, tarjeta.split(" · ")[0], defecto("Tarjeta", 0), moneda, defectoCambio(), defectoInvitados(), ivaIncluido, defecto("Origen", ""), "", defecto("TipoTransporte", 1), 0, rutinas.getConfig().getEmpresa().getNIF(), 1, "", "", defecto("Nota1", ""), "", pais, defecto("Canarias", 0), manual, rutinas.getSubtipoGasto(), defectoNoches(), "0", "", "", "", "", "", defecto("Subproyecto", ""));
                // Three ways on. With no default trip and no default project, the rows are shown
                // at once. A default project without a trip fetches the subproject (viajeProyecto
                // 2). A default trip fetches the trip first (viajeProyecto 1).
                if (defecto("DNIViaje", "").isEmpty()) {
                    // Without a trip or project, "00000000" and "99999999" are passed as the trip
                    // start and end. Dates are yyyyMMdd strings compared with compareTo, so every
                    // date falls inside this range and comprobarViaje never warns.
                    if (defecto("Nota1", "").isEmpty())
                        mostrar(defecto("Nota1D", ""), tarjeta.split(" · ")[1], defecto("ViajeD", ""), "00000000", "99999999", 0, 0, "", "0", "", 0, false);
                    else {
                        viajeProyecto = 2;
                        leer();
                    }
                } else {
                    // 1 makes getService request GetViaje; that reply may chain a second request
                    // for the project.
                    viajeProyecto = 1;
                    leer();
                }
                break;
        }
        return rootView;
    }

    /**
     * Stores the server's token code in rutinas.tokenResult for the activity and reports whether
     * it is 0. Each reply handler closes the screen through fin(false) when this returns false.
     */
    private boolean comprovarToken(int token) {
        rutinas.tokenResult = token;
        if (token == 0) return true;
        return false;
    }

    /**
     * Splits a gross amount into base and IVA using only the first VAT rate. With rate 21, 121.0
     * gives base 100.0 and IVA 21.0. With rate 0 the whole amount is base and IVA is 0.0. The
     * second and third bases are left untouched.
     */
    private void base(final Double importe) {
        if (gasto.getPorcentajeIva() == 0.0) {
            gasto.setBaseImponible(importe);
            gasto.setImporteIva(0.0);
        } else {
            gasto.setBaseImponible(importe / (gasto.getPorcentajeIva() / 100.0 + 1));
            gasto.setImporteIva(importe - gasto.getBaseImponible());
        }
    }

    private void comprobarViaje() {
        // Warns only for manual entry or types 1 and 11, never in approval mode. It warns only
        // when fecha is before the trip start or after its end, compared as yyyyMMdd strings. The
        // dialog informs and changes nothing.
        if ((manual == 1 || rutinas.getTipoGasto() == 1 || rutinas.getTipoGasto() == 11) && !((GastoActivity) getActivity()).inAprobacion && (fecha.compareTo(rutinas.getViaje().getInicio())<0 || fecha.compareTo(rutinas.getViaje().getFin())>0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.app_name))
                    .setCancelable(false)
                    .setMessage(getString(R.string.alert_fecha_viaje))
                    .setNeutralButton(getString(R.string.close), null);
            builder.create().show();
        }
    }

    /**
     * Rotates and recompresses a JPEG before upload. The progress bar is shown first, and a null
     * input returns null at once.
     */
    private byte[] convertImage(byte[] imagenB) {
        wait.setVisibility(View.VISIBLE);

        if (imagenB==null) return null;

        Bitmap bitmap = BitmapFactory.decodeByteArray(imagenB, 0, imagenB.length, null);

        Matrix matrix = new Matrix();
        // Only 90 and 180 degree rotations are applied, and only when getDeviceName() passes the
        // prefix checks below; any other angle keeps the bitmap as decoded.
        if (rutinas.rotation == 90 || rutinas.rotation == 180) {
            String deviceName = getDeviceName();
            if (!deviceName.startsWith("HUAWEI") && (!deviceName.startsWith("Xiaomi Redmi") || deviceName.contains("Note"))) {
                matrix.postRotate(rutinas.rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }

        // JPEG quality is 70, or 90 when the capture size in rutinas is exactly 1024x768.
        int compresor = 70;
        if (rutinas.size.getWidth() == 1024 && rutinas.size.getHeight() == 768)
            compresor = 90;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, compresor, bos);
        return bos.toByteArray();
    }

    /**
     * Reads column tipo of the user's Defectos row for the current company. It falls back to
     * predefecto when no row exists or when configuration hides the field. tipo is concatenated
     * into the SQL, so only the fixed column names used in this class may be passed.
     */
    private String defecto(String tipo, String predefecto) {

        if (tipo.equals("TarjetaD") && ocultoDefecto(23)) return predefecto;
        if (tipo.equals("Origen") && ocultoDefecto(10)) return predefecto;
        if (tipo.equals("Pais") && ocultoDefecto(24)) return predefecto;
        if (tipo.equals("Moneda") && ocultoDefecto(25)) return predefecto;
        // Trip keys (DNIViaje, OrigenViaje) are looked up only when the user has trip access and
        // field 22 is not hidden. Every other key reaches the query unless an earlier check
        // returned.
        if ((!tipo.equals("DNIViaje") && !tipo.equals("OrigenViaje")) || (rutinas.getConfig().getUser().getAccesoViajes() && !oculto(22))) {
            // Project and subproject defaults are ignored when field 5 is hidden for this expense
            // type.
            if ((tipo.equals("Nota1") || tipo.equals("Subproyecto")) && oculto(5)) return predefecto;
            if (tipo.equals("Origen") && ocultoDefecto(10)) return predefecto;

            String qry = "SELECT " + tipo + " FROM Defectos WHERE Usuario=? and Empresa=?";
            Cursor cr = rutinas.db.rawQuery(qry, new String[]{String.valueOf(rutinas.getConfig().getUser().getID()), String.valueOf(rutinas.getConfig().getEmpresa().getNIF())});
            if (cr.moveToFirst()) predefecto = cr.getString(0);
            cr.close();
        }
        return predefecto;
    }

    /**
     * Integer version of defecto. It returns predefecto for a hidden card or transport field, for
     * the trip counter without trip access, and when no row exists. A value that getInt cannot
     * read becomes 0.
     */
    private int defecto(String tipo, int predefecto) {

        if (tipo.equals("Tarjeta") && ocultoDefecto(23)) return predefecto;
        if (tipo.equals("TipoTransporte") && ocultoDefecto(26)) return predefecto;
        if (tipo.equals("ContadorViaje") && !rutinas.getConfig().getUser().getAccesoViajes()) return predefecto;

        String qry = "SELECT " + tipo + " FROM Defectos WHERE Usuario=? and Empresa=?";
        Cursor cr = rutinas.db.rawQuery(qry, new String[]{String.valueOf(rutinas.getConfig().getUser().getID()), String.valueOf(rutinas.getConfig().getEmpresa().getNIF())});
        if (cr.moveToFirst()) try {
            predefecto = cr.getInt(0);
        } catch (Exception e) {
            predefecto = 0;
        }
        cr.close();
        return predefecto;
    }

    /**
     * A saved exchange rate is used only when the expense currency differs from the company
     * currency and the rate field is visible both per type (20) and by default (25). Otherwise it
     * returns 0.0, which the rows show with the auto label. ocultoDefecto(25) also zeroes gasto's
     * rate when that field is hidden.
     */
    private double defectoCambio() {
        if (!moneda.equals(rutinas.getConfig().getMoneda().getID()) && !oculto(20) && !ocultoDefecto(25)) {
            double predefecto = 0.0;
            String qry = "SELECT Cambio FROM Defectos WHERE Usuario=? and Empresa=?";
            Cursor cr = rutinas.db.rawQuery(qry, new String[]{String.valueOf(rutinas.getConfig().getUser().getID()), String.valueOf(rutinas.getConfig().getEmpresa().getNIF())});
            if (cr.moveToFirst()) predefecto = cr.getDouble(0);
            cr.close();

            return predefecto;
        } else {
            return 0.0;
        }
    }

    /**
     * For types 1 and 11 with a required date (field 18), the new expense starts with an empty
     * date so the user must pick one. Otherwise the given date is kept.
     */
    private String defectoFecha(String fecha) {
        if ((rutinas.getTipoGasto() == 1 || rutinas.getTipoGasto() == 11) && obligatorio(18)) return "";
        else return fecha;
    }

    /**
     * Types 5 and 13 with required guests (field 12) start with an empty value; otherwise the
     * value is "0".
     */
    private String defectoInvitados() {
        if ((rutinas.getTipoGasto() == 5 || rutinas.getTipoGasto() == 13) && obligatorio(12)) return "";
        else return "0";
    }

    /**
     * Type 7 with required nights (field 17) starts with an empty value; otherwise the value is
     * "1".
     */
    private String defectoNoches() {
        if (rutinas.getTipoGasto() == 7 && obligatorio(17)) return "";
        else return "1";
    }


    /**
     * Returns the label in the user's language. rutinas.idioma() is parsed as a column index into
     * SELECT *, so the result depends on the column order of Etiquetas. An empty result falls back
     * to resource strings, but only for Proyecto and SubProyecto.
     */
    private String etiquetaIdioma(String etiqueta) {
        String cad = "";
        String qry = "SELECT * FROM Etiquetas WHERE Etiqueta=?";

        Cursor cr = rutinas.db.rawQuery(qry, new String[]{String.valueOf(etiqueta)});
        if (cr.moveToFirst()) cad = cr.getString(Integer.valueOf(rutinas.idioma()));
        cr.close();

        if (cad.isEmpty()) {
            if (etiqueta.equals("Proyecto")) cad = getString(R.string.proyecto);
            if (etiqueta.equals("SubProyecto")) cad = getString(R.string.proyectosub);
        }

        return cad;
    }
    

    /**
     * guardado true marks the expense as saved; otherwise menuId is set to -1. The activity is
     * finished in both cases.
     */
    private void fin(boolean guardado) {
        wait.setVisibility(View.GONE);

        if (guardado)
            rutinas.saved = true;
        else
            rutinas.menuId = -1;

        getActivity().finish();
    }

    /**
     * Downloads the stored photos of an existing expense. inFoto makes getService build the
     * GetFoto request and route the reply to llenarFoto, which clears the flag. In
     * ESTADO_GASTO_NEW, getService ignores inFoto.
     */
    public void foto() {
        inFoto = true;
        wait.setVisibility(View.VISIBLE);

        getService();
    }

    /**
     * Shown when GetGasto returns no DNI. Closing it finishes the activity through fin(true),
     * which also sets rutinas.saved.
     */
    private void gastoInex() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.app_name))
                .setCancelable(false)
                .setMessage(getString(R.string.gastoinex))
                .setNeutralButton(R.string.close, (dialog, id) -> fin(true));
        builder.create().show();
    }

    /**
     * Avoids doubling the manufacturer. If MODEL already starts with MANUFACTURER, the model is
     * returned alone; otherwise both are joined with a space, so "Maker" and "X1" give "Maker X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Linear search that returns the first row with that id, or null. Callers dereference the
     * result directly, so the row must exist for the current expense type.
     */
    private Data getDato(int estado) {
        for (Data dato : dataList)
            if (dato.getEstado() == estado) return dato;
        return null;
    }

    private Data getDatoAprobacion(int estado) {
        for (Data dato : dataListAprobacion)
            if (dato.getEstado() == estado) return dato;
        return null;
    }

    /**
     * Builds one GET request whose endpoint depends on estado, inFoto and viajeProyecto, then
     * parses the reply with the same three switches. GetFoto feeds llenarFoto and GetGasto feeds
     * llenarList. GetViaje either shows the rows or chains GetSubProyecto, and GetSubProyecto
     * shows the rows.
     */
    private void getService() {

        RequestQueue queue;
        // A new Volley queue is created on every call and stopped once its request is done.
        queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(r -> queue.stop());

        // The list entry that opened this screen. Its ID and Origen are sent as the fecha and hora
        // parameters of GetGasto and GetMotivoRechazo, and its DNI as user.
        Data data = rutinas.getData();
        String url = "";

        switch (estado) {
            case ESTADO_DATOS_GASTO:
                // Photos are requested by the fecha and hora fields, which llenarList has already
                // set from the stored expense.
                if (inFoto) {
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
            case ESTADO_GASTO_NEW:
                // viajeProyecto 1 asks for the default trip; any other value asks for the default
                // project and subproject. onCreateView calls leer only after setting it to 1 or 2.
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

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    // A reply that arrives after the fragment has left its activity is dropped.
                    if (getActivity() == null) return;
                    try {

                        JSONObject jsonObject = null;
                        // The result key must match the endpoint chosen above, so both switches
                        // test the same flags in the same order.
                        switch (estado) {
                            case ESTADO_DATOS_GASTO:
                                if (inFoto) {
                                    jsonObject = new JSONObject(response).getJSONObject("GetFotoResult");
                                } else {
                                    jsonObject = new JSONObject(response).getJSONObject("GetGastoResult");
                                }
                                break;
                            case ESTADO_GASTO_NEW:
                                if (viajeProyecto == 1) {
                                    jsonObject = new JSONObject(response).getJSONObject("GetViajeResult");
                                } else {
                                    jsonObject = new JSONObject(response).getJSONObject("GetSubProyectoResult");
                                }
                                break;
                        }

                        boolean continuar = true;
                        // A reply may carry TokenResult. A non-zero code closes the screen through
                        // fin(false), and the rest of the reply is skipped.
                        if (jsonObject.has("TokenResult")) {
                            if (!comprovarToken(jsonObject.getInt("TokenResult"))) {
                                continuar = false;
                                fin(false);
                            }
                        }

                        if (!continuar) return;

                        switch (estado) {
                            case ESTADO_DATOS_GASTO:
                                if (inFoto) {
                                    llenarFoto(jsonObject);
                                } else {
                                    // A null DNI means the server found no such expense.
                                    if (jsonObject.isNull("DNI")) {
                                        gastoInex();
                                    } else {
                                        llenarList(jsonObject);
                                    }
                                }
                                break;
                            case ESTADO_GASTO_NEW:
                                if (viajeProyecto == 1) {
                                    // Trip reply without a default project. The rows are shown now
                                    // with the trip's dates, closed flag and display counter, no
                                    // project, and the default subproject description.
                                    if (defecto("Nota1", "").isEmpty()) {
                                        String tarjeta = defecto("TarjetaD", "");

                                        if (tarjeta.isEmpty()) {
                                            tarjeta = " · ";
                                        } else {
                                            if (!tarjeta.contains(" · ")) tarjeta = tarjeta + " · ";
                                        }
                                        tarjeta = tarjeta + " ";
                                        // Same card split as in onCreateView; index 1 is the card
                                        // description.
                                        String[] arrayTarjeta = tarjeta.split(" · ");
                                        mostrar(defecto("Nota1D", ""), arrayTarjeta[1], jsonObject.getString("Motivo"),
                                                jsonObject.getString("DesdeFecha"), jsonObject.getString("HastaFecha"),
                                                Integer.valueOf(jsonObject.getString("Cerrado")), 0, "",
                                                jsonObject.getString("ContadorA"), defecto("SubproyectoD", ""), 0, false);
                                    } else {
                                        // A project is set, so the trip is stored in
                                        // rutinas.getViaje(). A second request then fetches the
                                        // subproject, and its reply reads these stored values back.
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

                                        // The mode must change before the call, because getService
                                        // picks the endpoint from viajeProyecto.
                                        viajeProyecto = 2;
                                        getService();
                                    }
                                } else {
                                    // Subproject reply. The project object is nested under
                                    // "Proyecto", while the top-level Descripcion and Cerrado
                                    // describe the subproject.
                                    String tarjeta = defecto("TarjetaD", "");

                                    if (tarjeta.isEmpty()) {
                                        tarjeta = " · ";
                                    } else {
                                        if (!tarjeta.contains(" · ")) tarjeta = tarjeta + " · ";
                                    }
                                    tarjeta = tarjeta + " ";
                                    String[] arrayTarjeta = tarjeta.split(" · ");

                                    JSONObject proyecto = jsonObject.getJSONObject("Proyecto");
                                    // Without a default trip, the open date range and the ViajeD
                                    // default are used. With one, the values stored from the
                                    // GetViaje reply fill the trip arguments.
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
                        wait.setVisibility(View.GONE);
                        messageBox();
                    }
                }, error -> {
            if (getActivity() == null) return;
            wait.setVisibility(View.GONE);
            messageBox();
        });

        // 10-second timeout and no retries, as in every request of this class.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Shows the progress bar and starts getService with the current estado and flags.
     */
    void leer() {
        wait.setVisibility(View.VISIBLE);
        getService();
    }

    /**
     * Fetches the rejection reason for the expense opened from rutinas.getData() and shows it in a
     * read-only note dialog.
     */
    private void getServiceMR() {

        RequestQueue queue;
        queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(r -> queue.stop());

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

        // The progress bar shown by motivoRechazo is hidden here, before the request is queued.
        wait.setVisibility(View.GONE);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    if (getActivity() == null) return;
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

                        // Shows the reason in a disabled text box limited to 200 characters.
                        setNoteMR(getString(R.string.gastor), jsonObject.getString("Ret"), 200);
                    } catch (JSONException ex) {
                        messageBox();
                    }
                }, error -> {
                    if (getActivity() == null) return;
                    messageBox();
                });

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Turns the photo arrays of a GetFoto reply into bytes. In ESTADO_FOTO_VIEW it hands them to
     * GastoActivity. Otherwise it stores them on the photo rows and opens the viewer for the row
     * chosen by menuFoto.
     */
    private void llenarFoto(JSONObject jsonObject) throws JSONException {
        System.gc();

        byte[] fotoOut;
        if (jsonObject.isNull("FotoSalida")) {
            if (rutinas.estado == ESTADO_FOTO_VIEW) {
                rutinas.setFoto(null);
            } else {
                getDato(ESTADO_FOTO_SALIDA).setID("");
                getDato(ESTADO_FOTO_SALIDA).setDato(getString(R.string.ninguna));
                getDato(ESTADO_FOTO_SALIDA).setFoto(null);
            }
        } else {
            // Bytes arrive as a JSON array of integers. The cast to byte keeps the low eight bits,
            // so 255 and -1 give the same byte.
            JSONArray jsonArray = jsonObject.getJSONArray("FotoSalida");
            fotoOut = new byte[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++)
                fotoOut[i] = (byte) jsonArray.getInt(i);

            if (rutinas.estado == ESTADO_FOTO_VIEW) {
                rutinas.setFoto(fotoOut);
            } else {
                getDato(ESTADO_FOTO_SALIDA).setFoto(fotoOut);
            }
        }

        // Only type 1 has an arrival photo row; for other types FotoLlegada is not read.
        if (rutinas.getTipoGasto() == 1) {
            if (jsonObject.isNull("FotoLlegada")) {
                getDato(ESTADO_FOTO_LLEGADA).setID("");
                getDato(ESTADO_FOTO_LLEGADA).setDato(getString(R.string.ninguna));
                getDato(ESTADO_FOTO_LLEGADA).setFoto(null);
            } else {
                JSONArray jsonArray = jsonObject.getJSONArray("FotoLlegada");
                fotoOut = new byte[jsonArray.length()];

                for (int i = 0; i < jsonArray.length(); i++)
                    fotoOut[i] = (byte) jsonArray.getInt(i);
                getDato(ESTADO_FOTO_LLEGADA).setFoto(fotoOut);
            }
        }

        // Cleared so the next getService call fetches the expense instead of the photos.
        inFoto = false;
        wait.setVisibility(View.GONE);

        // In photo-view mode, menuFoto becomes 1, and the activity either shows the photo or
        // records that there is none.
        if (rutinas.estado == ESTADO_FOTO_VIEW) {
            rutinas.menuFoto = 1;
            if (rutinas.getFoto() == null) {
                ((GastoActivity) getActivity()).actualizarFoto(false);
            } else {
                ((GastoActivity) getActivity()).viewFoto();
            }
            return;
        }

        // menuFoto 2 was set by tapping the departure photo row; any other value shows the arrival
        // photo.
        if (rutinas.menuFoto == 2) {
            rutinas.setFoto(getDato(ESTADO_FOTO_SALIDA).getFoto());
        } else {
            rutinas.setFoto(getDato(ESTADO_FOTO_LLEGADA).getFoto());
        }
        ((GastoActivity) getActivity()).viewFoto();
    }

    /**
     * Copies a GetGasto reply into the fields and a new gasto, attaches its subfield answers, then
     * calls mostrar with the descriptions that come in the same reply.
     */
    private void llenarList(JSONObject jsonObject) throws JSONException {

        fecha = jsonObject.getString("Fecha");
        hora = jsonObject.getString("Hora");
        pais = jsonObject.getString("Pais");
        moneda = jsonObject.getString("Moneda");
        // Stored flags arrive as strings and are parsed as integers; the switch and row rules
        // compare them with 1 and 0.
        ivaIncluido = Integer.valueOf(jsonObject.getString("IvaIncluido"));
        manual = Integer.valueOf(jsonObject.getString("EntradaManual"));

        // Same constructor as in onCreateView, with every value taken from the reply. Where the
        // new-expense call passes 1, "" and "", this call passes 2, fecha and hora.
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

        // Each subfield answer keeps its value and its descriptions per language. An entry or
        // description that fails to parse is skipped without any message.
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
     * Recomputes total kilometres from the departure and arrival readings, but only when no route
     * is chosen (route id "0"). With a route, the total comes from the route pick. An empty or
     * "0.0" arrival is first set to the departure reading, which gives a total of 0.
     */
    private void kmsTotal() {

        if (getDato(ESTADO_RUTA).getID().equals("0")) {
            double salida, llegada;

            String dato = getDato(ESTADO_KMS_SALIDA).getID();
            if (!dato.isEmpty()) {
                salida = Double.valueOf(dato);
            } else salida = 0;

            dato = getDato(ESTADO_KMS_LLEGADA).getID();

            if (dato.isEmpty() || dato.equals("0.0")) {
                dato = String.valueOf(salida);
                getDato(ESTADO_KMS_LLEGADA).setID(dato);
                getDato(ESTADO_KMS_LLEGADA).setDato(dato);
            }

            // Worked example: departure 1200.0 and arrival 1349.96 give 149.96, which rounds to
            // one decimal as Math.round(1499.6)/10.0 = 150.0.
            llegada = Double.valueOf(dato);
            double kmsTotal = (llegada - salida);
            // When both readings are zero, the total row keeps its previous value.
            if (salida != 0 || llegada != 0) {
                // The ID uses rutinas.dec1C with commas turned into dots so that save and saveOn
                // can parse it with Double.valueOf; the display text uses rutinas.dec1.
                getDato(ESTADO_KMS_TOTAL).setID(rutinas.dec1C.format(Math.round(kmsTotal * 10) / 10.0).replace(",", "."));
                getDato(ESTADO_KMS_TOTAL).setDato(rutinas.dec1.format(Math.round(kmsTotal * 10) / 10.0));
            }
        }
    }

    /**
     * Generic failure message: the no-connection text when rutinas reports no network, otherwise
     * the data-error text.
     */
    private void messageBox() {
        wait.setVisibility(View.GONE);
        if (rutinas.isNetworkAvailable(getContext().getApplicationContext())) {
            messageBox(getString(R.string.app_name), getString(R.string.alert_datos));
        } else {
            messageBox(getString(R.string.app_name), getString(R.string.alert_no_connect));
        }
    }

    private void messageBox(String titulo, String mensaje) {
        new AlertDialog.Builder(getContext())
                .setTitle(titulo)
                .setCancelable(false)
                .setMessage(mensaje)
                .setNeutralButton(getString(R.string.close), null)
                .create().show();
    }

    /**
     * Rebuilds the whole row list from gasto for the current expense type. The arguments are
     * display data that gasto lacks: project, card, trip and subproject descriptions, the trip's
     * date range, the closed flags (1 means closed), the route description, and whether the
     * project allows subprojects. It also refreshes the header, the switch, the menu and canSave.
     */
    private void mostrar(final String Proyecto, String TarjetaDescripcion,
                         final String Viaje, String DesdeViaje,
                         String HastaViaje, int cerradoViaje,
                         int cerradoProyecto,
                         String descrRuta,
                         String descrViaje,
                         final String SubProyecto,
                         final int cerradoSubProyecto,
                         boolean permiteSubProyecto) {

        // Both names are looked up from the fields moneda and pais, before pais is reloaded from
        // gasto just below.
        String datMoneda = nombreMoneda();
        String datPais = nombrePais();
        pais = gasto.getPais();
        // ue and em decide which invoice rows become required in manual mode.
        ue = uePais();

        // em needs ControlFacturaEM to be exactly 1, while the invoice rows are added for any
        // value above 0. With a value of 2 the rows show, but em never makes them required.
        em = rutinas.getConfig().getControlFacturaEM() == 1 && gasto.getTicketFactura().equals("2");

        // The trip is kept in rutinas.getViaje() so that comprobarViaje and the pickers in
        // GastoActivity can read its number and date range.
        rutinas.getViaje().setDNI(gasto.getDNIViaje());
        rutinas.getViaje().setContador(Integer.valueOf(gasto.getContadorViaje()));
        rutinas.getViaje().setOrigen(gasto.getOrigenViaje());
        rutinas.getViaje().setInicio(DesdeViaje);
        rutinas.getViaje().setFin(HastaViaje);
        rutinas.getViaje().setCerrado(cerradoViaje);
        rutinas.getViaje().setContadorA(descrViaje);

        // A closed trip, project or subproject raises an alert only for new expenses. The flags
        // set here keep canSave false and choose the message saveGasto shows. The chain is
        // exclusive, so a closed subproject is reported only when the trip and project are open.
        if (estado == ESTADO_GASTO_NEW) {
            if (cerradoViaje == 1 && cerradoProyecto == 1) {
                viajeClosed = true;
                proyectoClosed = true;
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.app_name))
                        .setCancelable(false)
                        .setMessage(getString(R.string.alert_viaje_cerrado) + "\n" + getString(R.string.alert_proyecto_cerrado))
                        .setNeutralButton(getString(R.string.close), null).create()
                        .show();

            } else if (cerradoViaje == 1) {
                viajeClosed = true;
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.app_name))
                        .setCancelable(false)
                        .setMessage(getString(R.string.alert_viaje_cerrado))
                        .setNeutralButton(getString(R.string.close), null).create()
                        .show();

            } else if (cerradoProyecto == 1) {
                proyectoClosed = true;
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.app_name))
                        .setCancelable(false)
                        .setMessage(getString(R.string.alert_proyecto_cerrado))
                        .setNeutralButton(getString(R.string.close), null).create()
                        .show();

            } else if (cerradoSubProyecto == 1) {
                subProyectoClosed = true;
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.app_name))
                        .setCancelable(false)
                        .setMessage(getString(R.string.alert_subproyecto_cerrado))
                        .setNeutralButton(getString(R.string.close), null).create()
                        .show();
            }
        }

        // A new expense gets the default header. A stored one shows the visited company (type 1)
        // or the business name, plus the date and the total with its currency.
        if (estado == ESTADO_GASTO_NEW) {

            ((GastoActivity) getActivity()).cabecera();

        } else if (rutinas.getTipoGasto() == 1) {

            ((GastoActivity) getActivity()).cabecera(
                    gasto.getEmpresaVisitada(),
                    rutinas.hoy(gasto.getFecha()),
                    rutinas.dec2.format(gasto.getTotal()) + " " + gasto.getMoneda());

        } else {

            ((GastoActivity) getActivity()).cabecera(
                    gasto.getRS(),
                    rutinas.hoy(gasto.getFecha()),
                    rutinas.dec2.format(gasto.getTotal()) + " " + gasto.getMoneda());
        }

        // Rows are rebuilt from scratch, so any row edit not yet copied into gasto by save is
        // lost. In the shown code, mostrar runs only after gasto has been freshly built or loaded.
        dataList.clear();

        // TOTAL *************************************************************************************************************************
        dataList.add(new Data(ESTADO_TOTAL, getString(R.string.total), rutinas.dec2.format(gasto.getTotal()) + " " + gasto.getMoneda(), String.valueOf(gasto.getTotal()), manual == 1, manual == 0));

        // FECHA *************************************************************************************************************************
        dataList.add(new Data(ESTADO_FECHA, getString(R.string.fecha), rutinas.hoy(gasto.getFecha()), gasto.getFecha(), manual == 1, manual == 0));

        // FACTURA ***********************************************************************************************************************
        if (rutinas.getTipoGasto() != 1 && rutinas.getTipoGasto() != 11 && rutinas.getConfig().getControlFacturaEM() > 0) {
            dataList.add(new Data(ESTADO_NIF_ESTABLECIMIENTO, getString(R.string.nif), gasto.getNIF(), gasto.getNIF(), em && ue && manual == 1, manual == 0));
            dataList.add(new Data(ESTADO_RAZON_SOCIAL, getString(R.string.rs), gasto.getRS(), gasto.getRS(), em && manual == 1, manual == 0));
            dataList.add(new Data(ESTADO_NUMERO_FACTURA, getString(R.string.numfac), gasto.getNumFac(), gasto.getNumFac(), em && manual == 1, manual == 0));
            dataList.add(new Data(ESTADO_CODIGO_POSTAL, getString(R.string.cp), gasto.getCP(), gasto.getCP(), em && manual == 1 && pais.equals("ES"), manual == 0 || !pais.equals("ES")));
            dataList.add(new Data(ESTADO_POBLACION, getString(R.string.poblacion), gasto.getPoblacion(), gasto.getPoblacion(), em && manual == 1, manual == 0));
        }

        // ******************************************************************************************************************************
        switch (rutinas.getTipoGasto()) {

            // Type 1 layout: route, kilometres, date, visited company, project, subproject, trip,
            // note, and both readings with their photos. It has no card, currency or ticket row.
            case 1:

                // Route id "0" means no route and lets kmsTotal derive the total from the
                // readings.
                if (gasto.getRuta().equals("0")) {
                    dataList.add(new Data(ESTADO_RUTA, getString(R.string.ruta), getString(R.string.ninguno), gasto.getRuta(), obligatorio(19), oculto(19)));
                } else {
                    dataList.add(new Data(ESTADO_RUTA, getString(R.string.ruta), gasto.getRuta() + " · " + descrRuta, gasto.getRuta(), obligatorio(19), oculto(19)));
                }

                dataList.add(new Data(ESTADO_KMS_TOTAL, getString(R.string.kmsr), rutinas.dec1.format(gasto.getKmsTotal()), String.valueOf(gasto.getKmsTotal()),
                        obligatorio(9), oculto(9)));
                dataList.add(new Data(ESTADO_FECHA_KM, getString(R.string.fecha), rutinas.hoy(gasto.getFecha()), gasto.getFecha(), obligatorio(18), oculto(18)));
                dataList.add(new Data(ESTADO_EMPRESA, getString(R.string.empresav), gasto.getEmpresaVisitada(), gasto.getEmpresaVisitada(), obligatorio(4), oculto(4)));

                // With no project, the subproject row shows none; permiteSubProyecto false hides
                // it and keeps it optional.
                if (gasto.getProyecto().isEmpty()) {
                    dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), getString(R.string.ninguno), "", obligatorio(5), oculto(5)));
                    dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                } else {
                    if (cerradoProyecto == 1) {
                        dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto + " " + getString(R.string.closed), gasto.getProyecto(), obligatorio(5), oculto(5)));
                    } else {
                        dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto, gasto.getProyecto(), obligatorio(5), oculto(5)));
                    }

                    if (gasto.getSubproyecto().isEmpty()) {
                        dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                    } else {
                        if (cerradoSubProyecto == 1) {
                            dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto + " " + getString(R.string.closed), gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        } else {
                            dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto, gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        }
                    }
                }

                // No trip: ID "0", origin "-" and an empty DNI, which save recognises by the empty
                // DNI. The row is hidden for users without trip access.
                if (gasto.getDNIViaje().isEmpty()) {
                    dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), getString(R.string.ninguno), "0", obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), "-", ""));
                } else {
                    if (cerradoViaje == 1) {
                        // A closed trip gets the closed suffix. The label uses descrViaje when
                        // given, and origin plus counter otherwise.
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), descrViaje + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    } else {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), descrViaje + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    }
                }

                dataList.add(new Data(ESTADO_NOTA, getString(R.string.nota), gasto.getNota(), gasto.getNota(), obligatorio(6), oculto(6)));
                dataList.add(new Data(ESTADO_KMS_SALIDA, getString(R.string.kmss), rutinas.dec1.format(gasto.getKmsSalida()), String.valueOf(gasto.getKmsSalida()), obligatorio(7), oculto(7)));
                // The photo row's ID is the photo stamp. An empty stamp means no photo, and
                // seleccionarDato then starts the camera instead of downloading.
                if (gasto.getFotoSalidaStamp().isEmpty()) {
                    dataList.add(new Data(ESTADO_FOTO_SALIDA, getString(R.string.fotos), getString(R.string.ninguna), "", obligatorio(15), oculto(15)));
                } else {
                    dataList.add(new Data(ESTADO_FOTO_SALIDA, getString(R.string.fotos), getString(R.string.foto2), gasto.getFotoSalidaStamp(), obligatorio(15), oculto(15)));
                }
                dataList.add(new Data(ESTADO_KMS_LLEGADA, getString(R.string.kmsl), rutinas.dec1.format(gasto.getKmsLlegada()), String.valueOf(gasto.getKmsLlegada()), obligatorio(8), oculto(8)));
                if (gasto.getFotoLlegadaStamp().isEmpty()) {
                    dataList.add(new Data(ESTADO_FOTO_LLEGADA, getString(R.string.fotol), getString(R.string.ninguna), "", obligatorio(15), oculto(15)));
                } else {
                    dataList.add(new Data(ESTADO_FOTO_LLEGADA, getString(R.string.fotol), getString(R.string.foto2), gasto.getFotoLlegadaStamp(), obligatorio(15), oculto(15)));
                }

                break;

            // Type 11 layout: date, country, project, subproject, trip, note and one photo. It has
            // no card, currency or kilometre rows.
            case 11:

                dataList.add(new Data(ESTADO_FECHA_KM, getString(R.string.fecha), rutinas.hoy(gasto.getFecha()), gasto.getFecha(), obligatorio(18), oculto(18)));
                // Country is always required. The row carries the Canarias flag as its switch
                // value, which a tap with item id -1 toggles; save reads it back for every type
                // except 1 and 11.
                dataList.add(new Data(ESTADO_PAIS, getString(R.string.pais), gasto.getPais() + " · " + datPais, gasto.getPais(), true, ocultoDefecto(24), Integer.valueOf(gasto.getCanarias()), getString(R.string.canarias)));

                if (gasto.getProyecto().isEmpty()) {
                    dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), getString(R.string.ninguno), "", obligatorio(5), oculto(5)));
                    dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                } else {
                    if (cerradoProyecto == 1) {
                        dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto + " " + getString(R.string.closed), gasto.getProyecto(), obligatorio(5), oculto(5)));
                    } else {
                        dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto, gasto.getProyecto(), obligatorio(5), oculto(5)));
                    }

                    if (gasto.getSubproyecto().isEmpty()) {
                        dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                    } else {
                        if (cerradoSubProyecto == 1) {
                            dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto + " " + getString(R.string.closed), gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        } else {
                            dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto, gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        }
                    }
                }

                if (gasto.getDNIViaje().isEmpty()) {
                    dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), getString(R.string.ninguno), "0", obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), "-", ""));
                } else {
                    if (cerradoViaje == 1) {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), descrViaje + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    } else {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), descrViaje + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    }
                }

                dataList.add(new Data(ESTADO_NOTA, getString(R.string.nota), gasto.getNota(), gasto.getNota(), obligatorio(6), oculto(6)));
                if (gasto.getFotoSalidaStamp().isEmpty()) {
                    dataList.add(new Data(ESTADO_FOTO_SALIDA, getString(R.string.foto), getString(R.string.ninguna), "", obligatorio(15), oculto(15)));
                } else {
                    dataList.add(new Data(ESTADO_FOTO_SALIDA, getString(R.string.foto), getString(R.string.foto2), gasto.getFotoSalidaStamp(), obligatorio(15), oculto(15)));
                }

                break;

            // Shared layout of types 2, 3, 4, 8, 9 and 12: card, country, currency, exchange rate,
            // ticket or invoice, project, subproject, trip and note.
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            case 12:

                // Card id 0 is cash, shown with the cash label and stored with ID "-". The card
                // row is never required.
                if (gasto.getTarjetaID() == 0) {
                    dataList.add(new Data(ESTADO_TARJETA, getString(R.string.fp), getString(R.string.metalico), "-", false, ocultoDefecto(23)));
                } else {
                    dataList.add(new Data(ESTADO_TARJETA, getString(R.string.fp), gasto.getTarjeta() + " · " + TarjetaDescripcion, String.valueOf(gasto.getTarjetaID()), false, ocultoDefecto(23)));
                }

                dataList.add(new Data(ESTADO_PAIS, getString(R.string.pais), gasto.getPais() + " · " + datPais, gasto.getPais(), true, ocultoDefecto(24), Integer.valueOf(gasto.getCanarias()), getString(R.string.canarias)));
                dataList.add(new Data(ESTADO_MONEDA, getString(R.string.moneda), gasto.getMoneda() + " · " + datMoneda, gasto.getMoneda(), true, ocultoDefecto(25)));
                // Rate 0 shows the auto label. The rate row is hidden when field 20 is hidden,
                // when the currency is hidden by default, or, through oculto, when the currency is
                // the company's.
                if (gasto.getCambio() == 0) {
                    dataList.add(new Data(ESTADO_CAMBIO, getString(R.string.cambio), getString(R.string.auto), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                } else {
                    dataList.add(new Data(ESTADO_CAMBIO, getString(R.string.cambio), rutinas.dec8.format(gasto.getCambio()), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                }
                // TicketFactura is stored as a string: "1" for ticket and "2" for invoice, as
                // ticketFra maps them.
                dataList.add(new Data(ESTADO_TICKET_FACTURA, getString(R.string.ticketfra), ticketFra(Integer.valueOf(gasto.getTicketFactura())), gasto.getTicketFactura(), obligatorio(16), oculto(16)));

                if (gasto.getProyecto().isEmpty()) {
                    dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), getString(R.string.ninguno), "", obligatorio(5), oculto(5)));
                    dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                } else {
                    if (cerradoProyecto == 1) {
                        dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto + " " + getString(R.string.closed), gasto.getProyecto(), obligatorio(5), oculto(5)));
                    } else {
                        dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto, gasto.getProyecto(), obligatorio(5), oculto(5)));
                    }

                    if (gasto.getSubproyecto().isEmpty()) {
                        dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                    } else {
                        if (cerradoSubProyecto == 1) {
                            dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto + " " + getString(R.string.closed), gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        } else {
                            dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto, gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        }
                    }
                }

                if (gasto.getDNIViaje().isEmpty()) {
                    dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), getString(R.string.ninguno), "0", obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), "-", ""));
                } else {
                    if (cerradoViaje == 1) {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), descrViaje + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    } else {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), descrViaje + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    }
                }

                dataList.add(new Data(ESTADO_NOTA, getString(R.string.nota), gasto.getNota(), gasto.getNota(), obligatorio(6), oculto(6)));

                break;

            // Type 7 uses the shared layout plus a nights row.
            case 7:

                if (gasto.getTarjetaID() == 0) {
                    dataList.add(new Data(ESTADO_TARJETA, getString(R.string.fp), getString(R.string.metalico), "-", false, ocultoDefecto(23)));
                } else {
                    dataList.add(new Data(ESTADO_TARJETA, getString(R.string.fp), gasto.getTarjeta() + " · " + TarjetaDescripcion, String.valueOf(gasto.getTarjetaID()), false, ocultoDefecto(23)));
                }

                // Nights is required only while empty, so a filled value never blocks saving
                // through this flag.
                dataList.add(new Data(ESTADO_NOCHES, getString(R.string.noches), gasto.getNoches(), gasto.getNoches(), obligatorio(17) && gasto.getNoches().isEmpty(), oculto(17)));
                dataList.add(new Data(ESTADO_PAIS, getString(R.string.pais), gasto.getPais() + " · " + datPais, gasto.getPais(), true, ocultoDefecto(24), Integer.valueOf(gasto.getCanarias()), getString(R.string.canarias)));
                dataList.add(new Data(ESTADO_MONEDA, getString(R.string.moneda), gasto.getMoneda() + " · " + datMoneda, gasto.getMoneda(), true, ocultoDefecto(25)));
                if (gasto.getCambio() == 0) {
                    dataList.add(new Data(ESTADO_CAMBIO, getString(R.string.cambio), getString(R.string.auto), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                } else {
                    dataList.add(new Data(ESTADO_CAMBIO, getString(R.string.cambio), rutinas.dec8.format(gasto.getCambio()), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                }
                dataList.add(new Data(ESTADO_TICKET_FACTURA, getString(R.string.ticketfra), ticketFra(Integer.valueOf(gasto.getTicketFactura())), gasto.getTicketFactura(), obligatorio(16), oculto(16)));

                if (gasto.getProyecto().isEmpty()) {
                    dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), getString(R.string.ninguno), "", obligatorio(5), oculto(5)));
                    dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                } else {
                    if (cerradoProyecto == 1) {
                        dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto + " " + getString(R.string.closed), gasto.getProyecto(), obligatorio(5), oculto(5)));
                    } else {
                        dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto, gasto.getProyecto(), obligatorio(5), oculto(5)));
                    }

                    if (gasto.getSubproyecto().isEmpty()) {
                        dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                    } else {
                        if (cerradoSubProyecto == 1) {
                            dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto + " " + getString(R.string.closed), gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        } else {
                            dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto, gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        }
                    }
                }

                if (gasto.getDNIViaje().isEmpty()) {
                    dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), getString(R.string.ninguno), "0", obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), "-", ""));
                } else {
                    if (cerradoViaje == 1) {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), descrViaje + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    } else {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), descrViaje + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    }
                }

                dataList.add(new Data(ESTADO_NOTA, getString(R.string.nota), gasto.getNota(), gasto.getNota(), obligatorio(6), oculto(6)));

                break;

            // Types 5 and 13 add guests and visited company to the shared layout.
            case 5:
            case 13:

                if (gasto.getTarjetaID() == 0) {
                    dataList.add(new Data(ESTADO_TARJETA, getString(R.string.fp), getString(R.string.metalico), "-", false, ocultoDefecto(23)));
                } else {
                    dataList.add(new Data(ESTADO_TARJETA, getString(R.string.fp), gasto.getTarjeta() + " · " + TarjetaDescripcion, String.valueOf(gasto.getTarjetaID()), false, ocultoDefecto(23)));
                }

                // Guests is required only while empty; a value of "0" also passes saveOn, which
                // exempts this row from the zero check.
                dataList.add(new Data(ESTADO_INVITADOS, getString(R.string.invitados), gasto.getInvitados(), gasto.getInvitados(), obligatorio(12) && gasto.getInvitados().isEmpty(), oculto(12)));
                dataList.add(new Data(ESTADO_EMPRESA, getString(R.string.empresav), gasto.getEmpresaVisitada(), gasto.getEmpresaVisitada(), obligatorio(4), oculto(4)));
                dataList.add(new Data(ESTADO_PAIS, getString(R.string.pais), gasto.getPais() + " · " + datPais, gasto.getPais(), true, ocultoDefecto(24), Integer.valueOf(gasto.getCanarias()), getString(R.string.canarias)));
                dataList.add(new Data(ESTADO_MONEDA, getString(R.string.moneda), gasto.getMoneda() + " · " + datMoneda, gasto.getMoneda(), true, ocultoDefecto(25)));
                if (gasto.getCambio() == 0) {
                    dataList.add(new Data(ESTADO_CAMBIO, getString(R.string.cambio), getString(R.string.auto), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                } else {
                    dataList.add(new Data(ESTADO_CAMBIO, getString(R.string.cambio), rutinas.dec8.format(gasto.getCambio()), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                }
                dataList.add(new Data(ESTADO_TICKET_FACTURA, getString(R.string.ticketfra), ticketFra(Integer.valueOf(gasto.getTicketFactura())), gasto.getTicketFactura(), obligatorio(16), oculto(16)));

                if (gasto.getProyecto().isEmpty()) {
                    dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), getString(R.string.ninguno), "", obligatorio(5), oculto(5)));
                    dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                } else {
                    if (cerradoProyecto == 1) {
                        dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto + " " + getString(R.string.closed), gasto.getProyecto(), obligatorio(5), oculto(5)));
                    } else {
                        dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto, gasto.getProyecto(), obligatorio(5), oculto(5)));
                    }

                    if (gasto.getSubproyecto().isEmpty()) {
                        dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                    } else {
                        if (cerradoSubProyecto == 1) {
                            dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto + " " + getString(R.string.closed), gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        } else {
                            dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto, gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        }
                    }
                }

                if (gasto.getDNIViaje().isEmpty()) {
                    dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), getString(R.string.ninguno), "0", obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), "-", ""));
                } else {
                    if (cerradoViaje == 1) {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), descrViaje + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    } else {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), descrViaje + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    }
                }

                dataList.add(new Data(ESTADO_NOTA, getString(R.string.nota), gasto.getNota(), gasto.getNota(), obligatorio(6), oculto(6)));

                break;

            // Type 6 adds transport type, origin and destination to the shared layout.
            case 6:

                if (gasto.getTarjetaID() == 0) {
                    dataList.add(new Data(ESTADO_TARJETA, getString(R.string.fp), getString(R.string.metalico), "-", false, ocultoDefecto(23)));
                } else {
                    dataList.add(new Data(ESTADO_TARJETA, getString(R.string.fp), gasto.getTarjeta() + " · " + TarjetaDescripcion, String.valueOf(gasto.getTarjetaID()), false, ocultoDefecto(23)));
                }

                // Transport type is always required. It is hidden when field 26 is hidden for the
                // type or by default.
                dataList.add(new Data(ESTADO_TIPO_TRANSPORTE, getString(R.string.ttrans), tipoTransporte(Integer.valueOf(gasto.getTipoTransporte())), gasto.getTipoTransporte(), true, oculto(26) || ocultoDefecto(26)));
                // Origin is also hidden when its default field (10) is hidden.
                dataList.add(new Data(ESTADO_ORIGENG, getString(R.string.origen), gasto.getOrigen(), gasto.getOrigen(), obligatorio(10), oculto(10) || ocultoDefecto(10)));
                dataList.add(new Data(ESTADO_DESTINOG, getString(R.string.destino), gasto.getDestino(), gasto.getDestino(), obligatorio(11), oculto(11)));
                dataList.add(new Data(ESTADO_PAIS, getString(R.string.pais), gasto.getPais() + " · " + datPais, gasto.getPais(), true, ocultoDefecto(24), Integer.valueOf(gasto.getCanarias()), getString(R.string.canarias)));
                dataList.add(new Data(ESTADO_MONEDA, getString(R.string.moneda), gasto.getMoneda() + " · " + datMoneda, gasto.getMoneda(), true, ocultoDefecto(25)));
                if (gasto.getCambio() == 0) {
                    dataList.add(new Data(ESTADO_CAMBIO, getString(R.string.cambio), getString(R.string.auto), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                } else {
                    dataList.add(new Data(ESTADO_CAMBIO, getString(R.string.cambio), rutinas.dec8.format(gasto.getCambio()), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                }
                dataList.add(new Data(ESTADO_TICKET_FACTURA, getString(R.string.ticketfra), ticketFra(Integer.valueOf(gasto.getTicketFactura())), gasto.getTicketFactura(), obligatorio(16), oculto(16)));

                if (gasto.getProyecto().isEmpty()) {
                    dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), getString(R.string.ninguno), "", obligatorio(5), oculto(5)));
                    dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                } else {
                    if (cerradoProyecto == 1) {
                        dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto + " " + getString(R.string.closed), gasto.getProyecto(), obligatorio(5), oculto(5)));
                    } else {
                        dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto, gasto.getProyecto(), obligatorio(5), oculto(5)));
                    }

                    if (gasto.getSubproyecto().isEmpty()) {
                        dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                    } else {
                        if (cerradoSubProyecto == 1) {
                            dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto + " " + getString(R.string.closed), gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        } else {
                            dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto, gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        }
                    }
                }

                if (gasto.getDNIViaje().isEmpty()) {
                    dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), getString(R.string.ninguno), "0", obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), "-", ""));
                } else {
                    if (cerradoViaje == 1) {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), descrViaje + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    } else {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), descrViaje + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    }
                }

                dataList.add(new Data(ESTADO_NOTA, getString(R.string.nota), gasto.getNota(), gasto.getNota(), obligatorio(6), oculto(6)));

                break;

            // Type 10 adds a free-text description to the shared layout.
            case 10:

                if (gasto.getTarjetaID() == 0) {
                    dataList.add(new Data(ESTADO_TARJETA, getString(R.string.fp), getString(R.string.metalico), "-", false, ocultoDefecto(23)));
                } else {
                    dataList.add(new Data(ESTADO_TARJETA, getString(R.string.fp), gasto.getTarjeta() + " · " + TarjetaDescripcion, String.valueOf(gasto.getTarjetaID()), false, ocultoDefecto(23)));
                }

                // Description is edited as single-line text of at most 35 characters.
                dataList.add(new Data(ESTADO_DESCRIPCION, getString(R.string.descripcion), gasto.getDescripcion(), gasto.getDescripcion(), obligatorio(13), oculto(13)));
                dataList.add(new Data(ESTADO_PAIS, getString(R.string.pais), gasto.getPais() + " · " + datPais, gasto.getPais(), true, ocultoDefecto(24), Integer.valueOf(gasto.getCanarias()), getString(R.string.canarias)));
                dataList.add(new Data(ESTADO_MONEDA, getString(R.string.moneda), gasto.getMoneda() + " · " + datMoneda, gasto.getMoneda(), true, ocultoDefecto(25)));
                if (gasto.getCambio() == 0) {
                    dataList.add(new Data(ESTADO_CAMBIO, getString(R.string.cambio), getString(R.string.auto), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                } else {
                    dataList.add(new Data(ESTADO_CAMBIO, getString(R.string.cambio), rutinas.dec8.format(gasto.getCambio()), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                }
                dataList.add(new Data(ESTADO_TICKET_FACTURA, getString(R.string.ticketfra), ticketFra(Integer.valueOf(gasto.getTicketFactura())), gasto.getTicketFactura(), obligatorio(16), oculto(16)));

                if (gasto.getProyecto().isEmpty()) {
                    dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), getString(R.string.ninguno), "", obligatorio(5), oculto(5)));
                    dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                } else {
                    if (cerradoProyecto == 1) {
                        dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto + " " + getString(R.string.closed), gasto.getProyecto(), obligatorio(5), oculto(5)));
                    } else {
                        dataList.add(new Data(ESTADO_PROYECTO, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto, gasto.getProyecto(), obligatorio(5), oculto(5)));
                    }

                    if (gasto.getSubproyecto().isEmpty()) {
                        dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                    } else {
                        if (cerradoSubProyecto == 1) {
                            dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto + " " + getString(R.string.closed), gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        } else {
                            dataList.add(new Data(ESTADO_SUBPROYECTO, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto, gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        }
                    }
                }

                if (gasto.getDNIViaje().isEmpty()) {
                    dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), getString(R.string.ninguno), "0", obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), "-", ""));
                } else {
                    if (cerradoViaje == 1) {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), descrViaje + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    } else {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(ESTADO_VIAJE, getString(R.string.viaje), descrViaje + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    }
                }

                dataList.add(new Data(ESTADO_NOTA, getString(R.string.nota), gasto.getNota(), gasto.getNota(), obligatorio(6), oculto(6)));

                break;
        }

        // Subfield rows are appended last, so inicioSubcampos can mark where they start.
        subCampos();

        lst.setAdapter(new DataListDoubleAdapter(getContext(), dataList));
        // Once the expense is loaded, the switch stays enabled only if it already was and either
        // manual entry is off or the expense is new. A stored manual expense therefore cannot be
        // switched back.
        swEM.setEnabled(swEM.isEnabled() && (manual == 0 || rutinas.estado == ESTADO_GASTO_NEW));
        // Changing the checked state here runs the listener from onCreateView, which reapplies the
        // same flags and resets the adapter.
        swEM.setChecked(manual == 1);

        ((GastoActivity) getActivity()).actualizarMenu(rutinas.getTipoGasto() != 1 && rutinas.getTipoGasto() != 11 && estado != ESTADO_GASTO_NEW, false);

        // canSave must be computed after the rows exist, because the save button depends on it.
        saveOn();
        getActivity().invalidateOptionsMenu();
        wait.setVisibility(View.GONE);
    }

    /**
     * Approval rows: the validated amount (editable) and the limit, both in the company currency.
     * When getSL() is true, the limit shows the importesl text with ID "0".
     */
    private void mostrarAprobacion() {
        dataListAprobacion.add(new Data(ESTADO_VALIDADO, getString(R.string.importev), rutinas.dec2.format(rutinas.getData().getIV()) + " " + rutinas.getConfig().getMoneda().getID(), String.valueOf(rutinas.getData().getIV()), false, false));
        if (rutinas.getData().getSL()) {
            dataListAprobacion.add(new Data(ESTADO_LIMITE, getString(R.string.importel), getString(R.string.importesl), "0", false, false));
        } else {
            dataListAprobacion.add(new Data(ESTADO_LIMITE, getString(R.string.importel), rutinas.dec2.format(rutinas.getData().getIL()) + " " + rutinas.getConfig().getMoneda().getID(), String.valueOf(rutinas.getData().getIL()), false, false));
        }
        lstAprobacion.setAdapter(new DataListDoubleAdapter(getContext(), dataListAprobacion));
    }

    //region Motivo de rechazo
    void motivoRechazo() {
        wait.setVisibility(View.VISIBLE);
        getServiceMR();
    }
    //endregion

    //region Moneda y País
    private String nombreMoneda() {
        // Returns "(na)" when the currency is missing from Monedas or has no name.
        String nombreMoneda = "(na)";
        String SQL = "SELECT ifNull(Nombre,'(na)') FROM Monedas " +
                "WHERE Moneda=?";
        Cursor c = rutinas.db.rawQuery(SQL, new String[]{String.valueOf(moneda)});
        if (c.moveToFirst())
            nombreMoneda = c.getString(0);
        c.close();
        return nombreMoneda;
    }

    /**
     * Same lookup for the country name in Paises, with the same "(na)" fallback.
     */
    private String nombrePais() {
        String nombrePais = "(na)";
        String SQL = "SELECT ifNull(Nombre,'(na)') FROM Paises " +
                "WHERE Pais=?";
        Cursor c = rutinas.db.rawQuery(SQL, new String[]{String.valueOf(pais)});
        if (c.moveToFirst())
            nombrePais = c.getString(0);
        c.close();
        return nombrePais;
    }
    //endregion

    //region Funciones
    private Boolean obligatorio(int campo) {
        // Reads the required flag for field campo of the current expense type from CamposGasto.
        // Field 20 (exchange rate) is never required while the expense currency equals the company
        // currency. campo and the type are ints concatenated into the SQL.
        Boolean obligatorio = false;
        String SQL = "SELECT obligatorio FROM CamposGasto WHERE ID=" + campo + " and Tipo=" + rutinas.getTipoGasto();
        Cursor c = rutinas.db.rawQuery(SQL, null);
        if ((c.moveToFirst()) && ((campo != 20) || !moneda.equals(rutinas.getConfig().getMoneda().getID())))
            obligatorio = c.getInt(0) == 1;
        c.close();
        return obligatorio;
    }

    /**
     * Field 20 is hidden without a query while the currency equals the company's. For any other
     * field, a missing CamposGasto row means visible, unlike the true default used for field 20.
     */
    private Boolean oculto(int campo) {
        Boolean oculto = true;
        if ((campo != 20) || !moneda.equals(rutinas.getConfig().getMoneda().getID())) {
            String SQL = "SELECT oculto FROM CamposGasto WHERE ID=" + campo + " and Tipo=" + rutinas.getTipoGasto();
            Cursor c = rutinas.db.rawQuery(SQL, null);
            oculto = c.moveToFirst() && c.getInt(0) == 1;
            c.close();
        }
        return oculto;
    }

    /**
     * Reads the hidden flag from the CamposGasto rows of Tipo 98, which the code uses for
     * defaults. Hiding field 25 has a side effect: once gasto exists, each call for it resets
     * gasto's exchange rate to 0.0.
     */
    private Boolean ocultoDefecto(int campo) {
        Boolean oculto = false;
        String SQL = "SELECT oculto FROM CamposGasto WHERE ID=" + campo + " and Tipo=98";
        Cursor c = rutinas.db.rawQuery(SQL, null);
        if (c.moveToFirst())
            oculto = c.getInt(0) == 1;
        c.close();
        if (oculto)
            if (campo == 25)
                if (gasto != null)
                    gasto.setCambio(0.0);
        return oculto;
    }

    /**
     * Recreates the adapter to redraw changed rows while keeping the first visible position, then
     * hides the progress bar and recomputes canSave.
     */
    private void refreshList() {
        int index = lst.getFirstVisiblePosition();
        lst.setAdapter(null);
        lst.setAdapter(new DataListDoubleAdapter(getContext(), dataList));
        lst.setSelection(index);
        wait.setVisibility(View.GONE);
        saveOn();
    }

    /**
     * Same redraw for the approval list. It also calls saveOn, which only looks at dataList.
     */
    private void refreshListAprobacion() {
        int index = lstAprobacion.getFirstVisiblePosition();
        lstAprobacion.setAdapter(null);
        lstAprobacion.setAdapter(new DataListDoubleAdapter(getContext(), dataListAprobacion));
        lstAprobacion.setSelection(index);
        saveOn();
    }

    /**
     * Copies the fields and every row back into gasto, then sends it. Each getDato here must find
     * its row, so the rows read for a type must match the rows mostrar adds for it. Numeric IDs
     * are parsed with Double.valueOf and so must use a dot decimal.
     */
    public void save() {
        wait.setVisibility(View.VISIBLE);
        gasto.setFecha(fecha);
        gasto.setHora(hora);
        gasto.setPais(pais);
        gasto.setMoneda(moneda);
        gasto.setIvaIncluido(String.valueOf(ivaIncluido));
        gasto.setEntradaManual(String.valueOf(manual));
        switch (rutinas.getTipoGasto()) {
            case 1:     //Quilometrico
                // Type 1 has no rows for Canarias or TicketFactura, so it stores "0" and "1" for
                // them.
                gasto.setRuta(getDato(ESTADO_RUTA).getID());
                gasto.setCanarias("0");
                gasto.setTicketFactura("1");
                gasto.setKmsSalida(Double.valueOf((getDato(ESTADO_KMS_SALIDA).getID())));
                gasto.setFotoSalida(getDato(ESTADO_FOTO_SALIDA).getFoto());
                gasto.setFotoSalidaStamp(getDato(ESTADO_FOTO_SALIDA).getID());
                gasto.setKmsLlegada(Double.valueOf((getDato(ESTADO_KMS_LLEGADA).getID())));
                gasto.setFotoLlegada(getDato(ESTADO_FOTO_LLEGADA).getFoto());
                gasto.setFotoLlegadaStamp(getDato(ESTADO_FOTO_LLEGADA).getID());
                gasto.setKmsTotal(Double.valueOf((getDato(ESTADO_KMS_TOTAL).getID())));
                gasto.setEmpresaVisitada(getDato(ESTADO_EMPRESA).getID());
                gasto.setProyecto(getDato(ESTADO_PROYECTO).getID());
                gasto.setSubproyecto(getDato(ESTADO_SUBPROYECTO).getID());
                // An empty DNI on the trip row means no trip; counter "0" and an empty origin are
                // then stored.
                if (getDato(ESTADO_VIAJE).getDNI().isEmpty()) {
                    gasto.setDNIViaje("");
                    gasto.setContadorViaje("0");
                    gasto.setOrigenViaje("");
                } else {
                    gasto.setDNIViaje(getDato(ESTADO_VIAJE).getDNI());
                    gasto.setContadorViaje(getDato(ESTADO_VIAJE).getID());
                    gasto.setOrigenViaje(getDato(ESTADO_VIAJE).getOrigen());
                }
                gasto.setNota(getDato(ESTADO_NOTA).getID());
                break;
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            case 12:
                gasto.setCambio(Double.valueOf(getDato(ESTADO_CAMBIO).getID()));
                // The card code is the display text before " · ". For the cash row, whose text has
                // no separator, the whole label is stored.
                gasto.setTarjeta(getDato(ESTADO_TARJETA).getDato().split(" · ")[0]);
                gasto.setTarjetaID(getDato(ESTADO_TARJETA).getID());
                // The country row's switch value becomes the Canarias flag.
                gasto.setCanarias(String.valueOf(getDato(ESTADO_PAIS).getSwitch()));
                gasto.setTicketFactura(getDato(ESTADO_TICKET_FACTURA).getID());
                gasto.setProyecto(getDato(ESTADO_PROYECTO).getID());
                gasto.setSubproyecto(getDato(ESTADO_SUBPROYECTO).getID());
                if (getDato(ESTADO_VIAJE).getDNI().isEmpty()) {
                    gasto.setDNIViaje("");
                    gasto.setContadorViaje("0");
                    gasto.setOrigenViaje("");
                } else {
                    gasto.setDNIViaje(getDato(ESTADO_VIAJE).getDNI());
                    gasto.setContadorViaje(getDato(ESTADO_VIAJE).getID());
                    gasto.setOrigenViaje(getDato(ESTADO_VIAJE).getOrigen());
                }
                gasto.setNota(getDato(ESTADO_NOTA).getID());
                break;
            case 5:
            case 13:
                gasto.setCambio(Double.valueOf(getDato(ESTADO_CAMBIO).getID()));
                gasto.setTarjeta(getDato(ESTADO_TARJETA).getDato().split(" · ")[0]);
                gasto.setTarjetaID(getDato(ESTADO_TARJETA).getID());
                gasto.setInvitados(getDato(ESTADO_INVITADOS).getID());
                gasto.setEmpresaVisitada(getDato(ESTADO_EMPRESA).getID());
                gasto.setCanarias(String.valueOf(getDato(ESTADO_PAIS).getSwitch()));
                gasto.setTicketFactura(getDato(ESTADO_TICKET_FACTURA).getID());
                gasto.setProyecto(getDato(ESTADO_PROYECTO).getID());
                gasto.setSubproyecto(getDato(ESTADO_SUBPROYECTO).getID());
                if (getDato(ESTADO_VIAJE).getDNI().isEmpty()) {
                    gasto.setDNIViaje("");
                    gasto.setContadorViaje("0");
                    gasto.setOrigenViaje("");
                } else {
                    gasto.setDNIViaje(getDato(ESTADO_VIAJE).getDNI());
                    gasto.setContadorViaje(getDato(ESTADO_VIAJE).getID());
                    gasto.setOrigenViaje(getDato(ESTADO_VIAJE).getOrigen());
                }
                gasto.setNota(getDato(ESTADO_NOTA).getID());
                break;
            case 6:     //Transporte
                gasto.setCambio(Double.valueOf(getDato(ESTADO_CAMBIO).getID()));
                gasto.setTarjeta(getDato(ESTADO_TARJETA).getDato().split(" · ")[0]);
                gasto.setTarjetaID(getDato(ESTADO_TARJETA).getID());
                gasto.setTipoTransporte(getDato(ESTADO_TIPO_TRANSPORTE).getID());
                gasto.setOrigen(getDato(ESTADO_ORIGENG).getID());
                gasto.setDestino(getDato(ESTADO_DESTINOG).getID());
                gasto.setCanarias(String.valueOf(getDato(ESTADO_PAIS).getSwitch()));
                gasto.setTicketFactura(getDato(ESTADO_TICKET_FACTURA).getID());
                gasto.setProyecto(getDato(ESTADO_PROYECTO).getID());
                gasto.setSubproyecto(getDato(ESTADO_SUBPROYECTO).getID());
                if (getDato(ESTADO_VIAJE).getDNI().isEmpty()) {
                    gasto.setDNIViaje("");
                    gasto.setContadorViaje("0");
                    gasto.setOrigenViaje("");
                } else {
                    gasto.setDNIViaje(getDato(ESTADO_VIAJE).getDNI());
                    gasto.setContadorViaje(getDato(ESTADO_VIAJE).getID());
                    gasto.setOrigenViaje(getDato(ESTADO_VIAJE).getOrigen());
                }
                gasto.setNota(getDato(ESTADO_NOTA).getID());
                break;
            case 7:     //Hotel
                gasto.setCambio(Double.valueOf(getDato(ESTADO_CAMBIO).getID()));
                gasto.setTarjeta(getDato(ESTADO_TARJETA).getDato().split(" · ")[0]);
                gasto.setTarjetaID(getDato(ESTADO_TARJETA).getID());
                gasto.setNoches(getDato(ESTADO_NOCHES).getID());
                gasto.setCanarias(String.valueOf(getDato(ESTADO_PAIS).getSwitch()));
                gasto.setTicketFactura(getDato(ESTADO_TICKET_FACTURA).getID());
                gasto.setProyecto(getDato(ESTADO_PROYECTO).getID());
                gasto.setSubproyecto(getDato(ESTADO_SUBPROYECTO).getID());
                if (getDato(ESTADO_VIAJE).getDNI().isEmpty()) {
                    gasto.setDNIViaje("");
                    gasto.setContadorViaje("0");
                    gasto.setOrigenViaje("");
                } else {
                    gasto.setDNIViaje(getDato(ESTADO_VIAJE).getDNI());
                    gasto.setContadorViaje(getDato(ESTADO_VIAJE).getID());
                    gasto.setOrigenViaje(getDato(ESTADO_VIAJE).getOrigen());
                }
                gasto.setNota(getDato(ESTADO_NOTA).getID());
                break;
            case 10:
                gasto.setCambio(Double.valueOf(getDato(ESTADO_CAMBIO).getID()));
                gasto.setTarjeta(getDato(ESTADO_TARJETA).getDato().split(" · ")[0]);
                gasto.setTarjetaID(getDato(ESTADO_TARJETA).getID());
                gasto.setDescripcion(getDato(ESTADO_DESCRIPCION).getID());
                gasto.setCanarias(String.valueOf(getDato(ESTADO_PAIS).getSwitch()));
                gasto.setTicketFactura(getDato(ESTADO_TICKET_FACTURA).getID());
                gasto.setProyecto(getDato(ESTADO_PROYECTO).getID());
                gasto.setSubproyecto(getDato(ESTADO_SUBPROYECTO).getID());
                if (getDato(ESTADO_VIAJE).getDNI().isEmpty()) {
                    gasto.setDNIViaje("");
                    gasto.setContadorViaje("0");
                    gasto.setOrigenViaje("");
                } else {
                    gasto.setDNIViaje(getDato(ESTADO_VIAJE).getDNI());
                    gasto.setContadorViaje(getDato(ESTADO_VIAJE).getID());
                    gasto.setOrigenViaje(getDato(ESTADO_VIAJE).getOrigen());
                }
                gasto.setNota(getDato(ESTADO_NOTA).getID());
                break;
            case 11:
                gasto.setCanarias("0");
                gasto.setTicketFactura("1");
                gasto.setFotoSalida(getDato(ESTADO_FOTO_SALIDA).getFoto());
                gasto.setFotoSalidaStamp(getDato(ESTADO_FOTO_SALIDA).getID());
                gasto.setProyecto(getDato(ESTADO_PROYECTO).getID());
                gasto.setSubproyecto(getDato(ESTADO_SUBPROYECTO).getID());
                if (getDato(ESTADO_VIAJE).getDNI().isEmpty()) {
                    gasto.setDNIViaje("");
                    gasto.setContadorViaje("0");
                    gasto.setOrigenViaje("");
                } else {
                    gasto.setDNIViaje(getDato(ESTADO_VIAJE).getDNI());
                    gasto.setContadorViaje(getDato(ESTADO_VIAJE).getID());
                    gasto.setOrigenViaje(getDato(ESTADO_VIAJE).getOrigen());
                }
                gasto.setNota(getDato(ESTADO_NOTA).getID());
                break;
        }
        // The total row's ID holds the amount with a dot decimal, written by mostrar or
        // seleccionarDatoResult.
        gasto.setTotal(Double.valueOf(getDato(ESTADO_TOTAL).getID()));
        // Invoice fields are copied under the same guard that added their rows. The postal code is
        // kept only for "ES" and cleared otherwise.
        if ((rutinas.getTipoGasto() != 1) && (rutinas.getTipoGasto() != 11) && (rutinas.getConfig().getControlFacturaEM() > 0)) {
            gasto.setNIF(getDato(ESTADO_NIF_ESTABLECIMIENTO).getID());
            gasto.setRS(getDato(ESTADO_RAZON_SOCIAL).getID());
            gasto.setNumFac(getDato(ESTADO_NUMERO_FACTURA).getID());
            if (gasto.getPais().equals("ES"))
                gasto.setCP(getDato(ESTADO_CODIGO_POSTAL).getID());
            else
                gasto.setCP("");
            gasto.setPoblacion(getDato(ESTADO_POBLACION).getID());
        }
        // Each subfield row updates the SendSubgasto with the same campo or adds a new one; row
        // 108 maps to campo 7. Answers whose rows are absent stay in the list unchanged.
        for (Data dato : dataList) {
            if (dato.getEstado() >= ESTADO_SUBCAMPO) {
                Boolean modificado = false;
                for (SendSubgasto subgasto : gasto.getSubgastos())
                    if (Integer.valueOf(subgasto.getCampo()) == (dato.getEstado() - ESTADO_SUBCAMPO)) {
                        subgasto.setValor(dato.getID());
                        modificado = true;
                        break;
                    }
                if (!modificado)
                    gasto.getSubgastos().add(new SendSubgasto((dato.getEstado() - ESTADO_SUBCAMPO), dato.getID()));
            }
        }
        // A new expense of any type except 1 and 11 attaches the photo left in rutinas,
        // recompressed by convertImage, and stamps it with the current date and time.
        if ((estado == ESTADO_GASTO_NEW) && ((rutinas.getTipoGasto() != 1) && (rutinas.getTipoGasto() != 11))) {
            rutinas.setFoto(convertImage(rutinas.getFoto()));
            gasto.setFotoSalida(rutinas.getFoto());
            gasto.setFotoSalidaStamp(rutinas.hoy() + " " + rutinas.ahora(rutinas.ahoraSeg()));
        }
        // setService ignores this call while an earlier send is still pending.
        setService();
    }

    /**
     * Handler of the save button, which does nothing but show a message unless canSave holds. A
     * new expense of a type other than 1 and 11 goes to GastoActivity.makeFoto() with menuFoto 0
     * instead of saving here. When saving is blocked, the message names the first closed item in
     * the order trip, project, subproject, or falls back to the alert_save_not text.
     */
    private void saveGasto() {
        if (canSave) {
            if (rutinas.estado == ESTADO_GASTO_NEW) {
                if ((rutinas.getTipoGasto() != 1) && (rutinas.getTipoGasto() != 11)) {
                    rutinas.menuFoto = 0;
                    ((GastoActivity) getActivity()).makeFoto();
                } else
                    save();
            } else
                save();
        } else {
            if (viajeClosed)
                messageBox(getString(R.string.save), getString(R.string.alert_viaje_cerrado));
            else {
                if (proyectoClosed)
                    messageBox(getString(R.string.save), getString(R.string.alert_proyecto_cerrado));
                else {
                    if (subProyectoClosed)
                        messageBox(getString(R.string.save), getString(R.string.alert_subproyecto_cerrado));
                    else
                        messageBox(getString(R.string.save), getString(R.string.alert_save_not));
                }
            }
        }
    }

    /**
     * Sets canSave. Every required row must hold a value, type 1 adds kilometre checks, and no
     * trip, project or subproject may be closed.
     */
    private void saveOn() {
        boolean enabled = true;
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getIsObligatorio()) {
                // A subfield row passes when its ID is not empty.
                if (dataList.get(i).getEstado() > ESTADO_SUBCAMPO)
                    enabled = !dataList.get(i).getID().isEmpty();
                else {
                    // For other rows: when rutinas.isNumber accepts the ID and rutinas.isZeros
                    // does not, the row fails only if the number equals zero and the row is
                    // neither guests nor nights. Otherwise the row fails only when empty.
                    if (rutinas.isNumber(dataList.get(i).getID()) && !rutinas.isZeros(dataList.get(i).getID()))
                        enabled = !((Double.valueOf(dataList.get(i).getID()) == 0) && ((Double.valueOf(dataList.get(i).getID()) != 0) || (dataList.get(i).getEstado() != ESTADO_INVITADOS)) && (dataList.get(i).getEstado() != ESTADO_NOCHES));
                    else
                        enabled = !dataList.get(i).getID().isEmpty();
                }
                // The first failing required row stops the loop with enabled false.
                if (!enabled)
                    break;
            }
        }
        // Type 1 extra checks: each required reading and the required total must be above zero. A
        // negative total blocks saving in any case and shows the kilometre alert each time canSave
        // is recomputed.
        if (enabled && (rutinas.getTipoGasto() == 1)) {
            if (getDato(ESTADO_KMS_SALIDA).getIsObligatorio())
                enabled = enabled && (Double.valueOf(getDato(ESTADO_KMS_SALIDA).getID().replace(",", ".")) > 0);
            if (getDato(ESTADO_KMS_LLEGADA).getIsObligatorio())
                enabled = enabled && (Double.valueOf(getDato(ESTADO_KMS_LLEGADA).getID().replace(",", ".")) > 0);
            if (getDato(ESTADO_KMS_TOTAL).getIsObligatorio())
                enabled = enabled && (Double.valueOf(getDato(ESTADO_KMS_TOTAL).getID().replace(",", ".")) > 0);
            if (Double.valueOf(getDato(ESTADO_KMS_TOTAL).getID().replace(",", ".")) < 0) {
                enabled = false;
                messageBox(getString(R.string.kmsr), getString(R.string.alert_kms));
            }
        }
        canSave = enabled && !viajeClosed && !proyectoClosed && !subProyectoClosed;
    }
    //endregion

    private void seleccionarDato(int position) {
        // Opens the editor that fits the tapped row. Results come back through
        // seleccionarDatoResult, which redraws the list. Nothing happens when the activity does
        // not allow updates.
        Data d = dataList.get(position);
        if (((GastoActivity) getActivity()).canUpdate) {
            boolean refresh = false;
            switch (d.getEstado()) {
                // Readings and the exchange rate take unsigned decimals.
                case ESTADO_KMS_SALIDA:
                case ESTADO_KMS_LLEGADA:
                case ESTADO_CAMBIO:
                    setNumber(d, true, false);
                    break;
                case ESTADO_KMS_TOTAL:
                    // Total kilometres can be typed only when no route is chosen.
                    if (getDato(ESTADO_RUTA).getID().equals("0"))
                        setNumber(d, true, false);
                    break;
                // These rows are picked from lists in GastoActivity, which answers through
                // seleccionarDatoResult.
                case ESTADO_TARJETA:
                case ESTADO_VIAJE:
                case ESTADO_PAIS:
                case ESTADO_MONEDA:
                case ESTADO_TIPO_TRANSPORTE:
                case ESTADO_RUTA:
                    ((GastoActivity) getActivity()).seleccionarDato(d.getEstado(), d.getID());
                    break;
                case ESTADO_PROYECTO:
                    // Inside a report, the project can be changed only when getInformeXProyecto()
                    // is false.
                    if (((GastoActivity) getActivity()).inInforme) {
                        if (!rutinas.getConfig().getInformeXProyecto())
                            ((GastoActivity) getActivity()).seleccionarDato(d.getEstado(), d.getID());
                    } else
                        ((GastoActivity) getActivity()).seleccionarDato(d.getEstado(), d.getID());
                    break;
                case ESTADO_FECHA:
                case ESTADO_FECHA_KM:
                    setDate(d);
                    break;
                // Guests and nights take unsigned whole numbers.
                case ESTADO_INVITADOS:
                case ESTADO_NOCHES:
                    setNumber(d, false, false);
                    break;
                // Each text row has its own length limit: 35, 50, 20, 40 or 5 characters.
                case ESTADO_EMPRESA:
                case ESTADO_DESCRIPCION:
                    setText(d, 35);
                    break;
                case ESTADO_ORIGENG:
                case ESTADO_DESTINOG:
                    setText(d, 50);
                    break;
                // The note uses the multi-line note dialog, limited to 100 characters.
                case ESTADO_NOTA:
                    setNote(d, 100);
                    break;
                // Departure photo: menuFoto 2 tells the later callbacks which row is meant. With
                // no bytes and no stamp the camera starts; a stamp without bytes downloads the
                // stored photo; loaded bytes are shown.
                case ESTADO_FOTO_SALIDA:
                    rutinas.menuFoto = 2;
                    if (d.getFoto() == null) {
                        if (d.getID().isEmpty())
                            ((GastoActivity) getActivity()).makeFoto();
                        else
                            foto();
                    } else {
                        rutinas.setFoto(d.getFoto());
                        ((GastoActivity) getActivity()).viewFoto();
                    }
                    break;
                // The arrival photo follows the same three cases with menuFoto 3.
                case ESTADO_FOTO_LLEGADA:
                    rutinas.menuFoto = 3;
                    if (d.getFoto() == null) {
                        if (d.getID().isEmpty())
                            ((GastoActivity) getActivity()).makeFoto();
                        else
                            foto();
                    } else {
                        rutinas.setFoto(d.getFoto());
                        ((GastoActivity) getActivity()).viewFoto();
                    }
                    break;
                // With IVA included, the total is typed as one signed decimal. Otherwise the bases
                // dialog collects up to three bases and rates and sums them.
                case ESTADO_TOTAL:
                    if (ivaIncluido == 1)
                        setNumber(d, true, true);
                    else
                        setBases(d, gasto);
                    break;
                case ESTADO_SUBPROYECTO:
                    // The chosen project is passed to rutinas so the subproject picker can use it.
                    rutinas.setProyecto(getDato(ESTADO_PROYECTO).getID());
                    ((GastoActivity) getActivity()).seleccionarDato(d.getEstado(), d.getID());
                    break;
                case ESTADO_NIF_ESTABLECIMIENTO:
                    setText(d, 20);
                    break;
                case ESTADO_RAZON_SOCIAL:
                case ESTADO_NUMERO_FACTURA:
                    setText(d, 40);
                    break;
                case ESTADO_CODIGO_POSTAL:
                    setText(d, 5);
                    break;
                case ESTADO_POBLACION:
                    setText(d, 50);
                    break;
                // Toggles between ticket (1) and invoice (2). Ticket to invoice sets ivaIncluido
                // to 0, so the total is then entered by bases. Invoice to ticket collapses all
                // bases and IVA into one base at rate 0: bases 100 and 50 with IVA 21 and 5 give a
                // total of 176, which becomes base 176 with no IVA.
                case ESTADO_TICKET_FACTURA:
                    {
                        int tFactura;
                        if (Integer.valueOf(d.getID()) == 1) {
                            ivaIncluido = 0;
                            tFactura = 2;
                        } else {
                            double total = total();
                            gasto.setPorcentajeIva(0.0);
                            gasto.setPorcentajeIva2(0.0);
                            gasto.setPorcentajeIva3(0.0);
                            gasto.setImporteIva(0.0);
                            gasto.setImporteIva2(0.0);
                            gasto.setImporteIva3(0.0);
                            gasto.setBaseImponible2(0.0);
                            gasto.setBaseImponible3(0.0);
                            base(total);
                            ivaIncluido = 1;
                            tFactura = 1;
                        }
                        d.setID(String.valueOf(tFactura));
                        d.setDato(ticketFra(tFactura));
                        // em is recomputed as in mostrar, and the invoice rows' required flags
                        // follow it under the same guard.
                        em = (rutinas.getConfig().getControlFacturaEM() == 1) && (tFactura == 2);
                        if ((rutinas.getTipoGasto() != 1) && (rutinas.getTipoGasto() != 11) && (rutinas.getConfig().getControlFacturaEM() > 0)) {
                            getDato(ESTADO_NIF_ESTABLECIMIENTO).setIsObligatorio(em && (manual == 1) && ue);
                            getDato(ESTADO_RAZON_SOCIAL).setIsObligatorio(em && (manual == 1));
                            getDato(ESTADO_NUMERO_FACTURA).setIsObligatorio(em && (manual == 1));
                            getDato(ESTADO_CODIGO_POSTAL).setIsObligatorio(em && (manual == 1) && pais.equals("ES"));
                            getDato(ESTADO_POBLACION).setIsObligatorio(em && (manual == 1));
                        }
                        // Switching to invoice in manual mode opens the total editor at once.
                        // Because ivaIncluido is now 0, that editor is the bases dialog.
                        if ((manual == 1) && (tFactura == 2))
                            seleccionarDato(dataList.indexOf(getDato(ESTADO_TOTAL)));
                        // Only this case redraws here; the other editors redraw through
                        // seleccionarDatoResult.
                        refresh = true;
                    }
                    break;
                default:
                    // rutinas.setSubCampo keeps the subfield's settings for seleccionarDatoResult.
                    // Seleccion 1 uses a picker in GastoActivity; otherwise the Formato code
                    // chooses the editor, and an unknown code opens nothing.
                    if (d.getEstado() >= ESTADO_SUBCAMPO) {
                        rutinas.setSubCampo(subCampo((d.getEstado() - ESTADO_SUBCAMPO), d.getTitulo()));
                        if (rutinas.getSubCampo().getSeleccion() == 1)
                            ((GastoActivity) getActivity()).seleccionarDato(d.getEstado(), d.getID());
                        else
                            switch (rutinas.getSubCampo().getFormato()) {
                                case 5:    //Horas
                                    setHour(d);
                                    break;
                                case 4:   //Número 2
                                    setNumber(d, true, true);
                                    break;
                                case 3:  //Número
                                    setNumber(d, false, true);
                                    break;
                                case 2:  //Fecha
                                    setDate(d);
                                    break;
                                case 1: //Texto
                                    setText(d, rutinas.getSubCampo().getTamanyo());
                                    break;
                            }
                    }
            }
            // Marks the screen as modified and redraws, which also recomputes canSave.
            if (refresh) {
                ((GastoActivity) getActivity()).actualizarMod(true);
                refreshList();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Eventos en Aprobacion
    //----------------------------------------------------------------------------------------------
    private void seleccionarDatoAprobacion(int idx) {

        // Only the validated amount row is editable, only in approval mode, and only when
        // GastoActivity.canEditarImporteValidado is set. It takes a signed decimal.
        Data dato = dataListAprobacion.get(idx);

        // Aqui se puede editar el importe si es aprobador
        if (((GastoActivity) getActivity()).inAprobacion && dato.getEstado() == 3) {
            if (!((GastoActivity) getActivity()).canEditarImporteValidado) return;
            setNumberAprobacion(dato, true, true);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Eventos en datos
    //----------------------------------------------------------------------------------------------
    // Pick datos
    void seleccionarDatoResult(int estado, String title, String texto, String id, String origin) {

        // Common sink for every editor and picker. It stores id as the row's value and texto
        // (sometimes with title or id) as its display text, adjusts dependent rows, then marks the
        // screen as modified and redraws. origin carries extra data: "S" for a project that allows
        // subprojects, or a route's kilometres. A cancelled picker arrives with empty id and
        // texto.
        Data dato = getDato(estado);
        double total;
        Cursor cursor;
        String sql;

        switch (estado) {

            case ESTADO_TARJETA:
                // An empty id stores "-" as the ID and shows only texto.
                if (id.isEmpty()) {
                    dato.setID("-");
                    dato.setDato(texto);
                } else {
                    dato.setID(id);
                    dato.setDato(texto + " · " + title);
                }
                break;

            // Plain text rows keep the same string as both value and display.
            case ESTADO_EMPRESA:
            case ESTADO_DESCRIPCION:
            case ESTADO_NOTA:
            case ESTADO_NIF_ESTABLECIMIENTO:
            case ESTADO_RAZON_SOCIAL:
            case ESTADO_NUMERO_FACTURA:
            case ESTADO_CODIGO_POSTAL:
            case ESTADO_POBLACION:
                dato.setID(id);
                dato.setDato(texto);
                break;

            case ESTADO_TIPO_TRANSPORTE:
            case ESTADO_ORIGENG:
            case ESTADO_DESTINOG:
                dato.setID(id);
                dato.setDato(texto);
                break;

            case ESTADO_PROYECTO:
                // origin "S" marks a project that allows subprojects; proyectoClosed is cleared on
                // any new choice.
                boolean proyect = origin.equals("S");
                proyectoClosed = false;
                if (id.isEmpty()) {
                    dato.setID("");
                    dato.setDato(texto);
                } else {
                    dato.setID(id);
                    dato.setDato(id + " · " + texto);
                }

                // Changing the project always clears the subproject and reapplies its hidden and
                // required flags for the new project.
                getDato(ESTADO_SUBPROYECTO).setID("");
                getDato(ESTADO_SUBPROYECTO).setDato(getString(R.string.ninguno));
                getDato(ESTADO_SUBPROYECTO).setIsOculto(!proyect || oculto(21));
                getDato(ESTADO_SUBPROYECTO).setIsObligatorio(proyect && obligatorio(21));
                subProyectoClosed = false;
                break;

            case ESTADO_SUBPROYECTO:
                if (id.isEmpty()) {
                    dato.setID("");
                    dato.setDato(texto);
                } else {
                    dato.setID(id);
                    dato.setDato(id + " · " + texto);
                }
                subProyectoClosed = false;
                break;

            // A route carries its kilometres in origin, which replaces the total row; kmsTotal
            // leaves the total alone while a route is set.
            case ESTADO_RUTA:
                dato.setID(id);
                dato.setDato(texto);

                getDato(ESTADO_KMS_TOTAL).setID(origin);
                getDato(ESTADO_KMS_TOTAL).setDato(rutinas.dec1.format(Double.valueOf(origin)));
                break;

            case ESTADO_VIAJE:
                viajeClosed = false;
                // The trip chosen in GastoActivity is read from rutinas.getViaje(). An empty DNI
                // means no trip and stores ID "0", origin "-" and an empty DNI.
                if (rutinas.getViaje().getDNI().isEmpty()) {
                    dato.setID("0");
                    dato.setOrigen("-");
                    dato.setDNI("");
                    dato.setDato(texto);
                } else {
                    dato.setID(String.valueOf(rutinas.getViaje().getContador()));
                    dato.setOrigen(rutinas.getViaje().getOrigen());
                    dato.setDNI(rutinas.getViaje().getDNI());
                    dato.setDato(rutinas.getViaje().getContadorA() + " · " + texto);

                }
                // The date check runs again because the trip's range may have changed.
                comprobarViaje();
                break;

            case ESTADO_KMS_SALIDA:
            case ESTADO_KMS_LLEGADA:
                // Readings are stored through dec1C with dots and displayed through dec1, then
                // kmsTotal recalculates the total.
                total = Double.valueOf(id);
                dato.setID(rutinas.dec1C.format(total).replace(",", "."));
                dato.setDato(rutinas.dec1.format(total));
                kmsTotal();
                break;

            case ESTADO_KMS_TOTAL:
                total = Double.valueOf(id);
                dato.setID(rutinas.dec1C.format(total).replace(",", "."));
                dato.setDato(rutinas.dec1.format(total));
                break;

            // With IVA included, the typed total is split by base(). Otherwise the bases dialog
            // has already filled gasto, and this case only stores the sum. The ID keeps two
            // decimals with a dot.
            case ESTADO_TOTAL:
                total = Double.valueOf(id);
                if (ivaIncluido == 1) base(total);
                dato.setID(rutinas.dec2C.format(total).replace(",", "."));
                dato.setDato(rutinas.dec2.format(total) + " " + moneda);
                break;

            // Values above 255 are stored as "0", so 300 nights become 0.
            case ESTADO_NOCHES:
                if (Double.valueOf(id) > 255) {
                    dato.setID("0");
                } else {
                    dato.setID(id);
                }

                dato.setDato(dato.getID());
                break;

            case ESTADO_FECHA:
            case ESTADO_FECHA_KM:
                // IDs are yyyyMMdd strings, so string order is date order. A date after today is
                // dropped and, like a cancelled picker, leaves the row unchanged.
                if (id.compareTo(rutinas.hoy()) > 0) {  // Fecha no superior a hoy
                    id = "";
                }
                if (id.isEmpty()) break;

                fecha = id;
                hora = rutinas.ahoraSeg();
                dato.setID(id);
                dato.setDato(texto);
                comprobarViaje();
                break;

            // Stored with eight decimals and a dot; 0 displays with the auto label.
            case ESTADO_CAMBIO:
                total = Double.valueOf(id);
                dato.setID(rutinas.dec8C.format(total).replace(",", "."));
                if (total == 0) {
                    dato.setDato(getString(R.string.auto));
                } else {
                    dato.setDato(rutinas.dec8.format(total));
                }
                break;

            // Guests follow the same 255 cap as nights.
            case ESTADO_INVITADOS:
                if (Double.valueOf(id) > 255) {
                    dato.setID("0");
                } else {
                    dato.setID(id);
                }
                dato.setDato(dato.getID());
                break;

            // moneda must change before oculto(20) and obligatorio(20) run, because both test it
            // against the company currency. A new currency resets the exchange rate to 0 and
            // relabels the total.
            case ESTADO_MONEDA:
                moneda = id;                            // Moneda gasto
                dato.setID(id);
                dato.setDato(id + " · " + texto);
                total = Double.valueOf(getDato(ESTADO_TOTAL).getID());
                getDato(ESTADO_TOTAL).setDato(rutinas.dec2.format(total) + " " + moneda);
                getDato(ESTADO_CAMBIO).setIsOculto(oculto(20));            // Tipo Cambio
                getDato(ESTADO_CAMBIO).setIsObligatorio(obligatorio(20));  // Tipo Cambio
                getDato(ESTADO_CAMBIO).setID("0");
                getDato(ESTADO_CAMBIO).setDato(getString(R.string.auto));
                break;

            case ESTADO_PAIS:
                // ue is recomputed for the new country before the invoice flags below use it.
                pais = id;                              // Pais gasto
                ue = uePais();

                dato.setID(id);
                dato.setDato(id + " · " + texto);

                // For every type except 11, a country change also switches the currency to the
                // country's own from Paises, resets the exchange rate, and relabels the total with
                // the currency's abbreviation.
                if (rutinas.getTipoGasto() != 11) {
                    sql = "SELECT Paises.Moneda, ifNull(Monedas.Nombre,'(na)'), ifnull(Monedas.Abreviatura,'') " +
                            "FROM Paises " +
                            "     LEFT JOIN Monedas ON Paises.Moneda=Monedas.Moneda " +
                            "WHERE Paises.Pais=?";
                    cursor = rutinas.db.rawQuery(sql, new String[]{pais});
                    if (cursor.moveToFirst()) {
                        moneda = cursor.getString(0);

                        getDato(ESTADO_MONEDA).setID(moneda);
                        getDato(ESTADO_MONEDA).setDato(moneda + " · " + cursor.getString(1));
                        if (moneda.equals(rutinas.getConfig().getMoneda().getID())) {
                            getDato(ESTADO_CAMBIO).setIsOculto(true);  // Tipo Cambio
                        } else {
                            getDato(ESTADO_CAMBIO).setIsOculto(oculto(20));  // Tipo Cambio
                        }
                        getDato(ESTADO_CAMBIO).setIsObligatorio(obligatorio(20));  // Tipo Cambio
                        getDato(ESTADO_CAMBIO).setID("0");
                        getDato(ESTADO_CAMBIO).setDato(getString(R.string.auto));

                        total = Double.valueOf(getDato(ESTADO_TOTAL).getID());
                        // The total is shown here with the Abreviatura column, where other paths
                        // append the currency code.
                        getDato(ESTADO_TOTAL).setDato(rutinas.dec2.format(total) + " " + cursor.getString(2));
                    }
                    cursor.close();

                    // Desglose Base/IVA
                    total = total();
                    // After a country change the VAT split is reset: the current total becomes a
                    // single base at rate 0 with no IVA.
                    gasto.setPorcentajeIva(0.0);
                    gasto.setPorcentajeIva2(0.0);
                    gasto.setPorcentajeIva3(0.0);
                    gasto.setImporteIva(0.0);
                    gasto.setImporteIva2(0.0);
                    gasto.setImporteIva3(0.0);
                    gasto.setBaseImponible2(0.0);
                    gasto.setBaseImponible3(0.0);
                    base(total);

                    // Factura EM segun ControlFacturaEM
                    if ((rutinas.getTipoGasto() != 1) &&
                            (rutinas.getConfig().getControlFacturaEM() > 0)) {
                        // Type 11 never reaches this point, so this guard matches the one that
                        // created the invoice rows.
                        getDato(ESTADO_NIF_ESTABLECIMIENTO).setIsObligatorio(em && (manual == 1) && ue);
                        getDato(ESTADO_CODIGO_POSTAL).setIsObligatorio(em && (manual == 1) && pais.equals("ES"));

                        getDato(ESTADO_CODIGO_POSTAL).setIsOculto((manual == 0) || !pais.equals("ES"));
                    }
                }
                break;

            default:
                // An empty answer shows N/A and is required if the subfield's settings say so,
                // using the Subcampo that seleccionarDato stored in rutinas. Any answer makes the
                // row optional.
                if (estado >= ESTADO_SUBCAMPO) {    // Personalizados
                    if (id.isEmpty()) {
                        dato.setID("");
                        dato.setDato(getString(R.string.na));
                        dato.setIsObligatorio(rutinas.getSubCampo().getObligatorio() == 1);
                    } else {
                        dato.setID(id);
                        dato.setDato(texto);
                        dato.setIsObligatorio(false);
                    }
                }
                break;
        }

        // actualizo datos
        ((GastoActivity) getActivity()).actualizarMod(true);
        // refreshList also recomputes canSave.
        refreshList();
    }

    // Pick datos Aprobacion
    private void seleccionarDatoResultAprobacion(int estado, String title, String texto, String id, String origin) {

        // Only ESTADO_VALIDADO is handled. The new amount is stored with two decimals and posted
        // at once by setServiceAprobacion.
        Data dato = getDatoAprobacion(estado);
        double total;

        switch (estado) {

            case ESTADO_VALIDADO:
                total = Double.valueOf(id);
                dato.setID(rutinas.dec2C.format(total).replace(",", "."));
                dato.setDato(rutinas.dec2.format(total) + " " + rutinas.getConfig().getMoneda().getID());
                break;
        }

        // actualizo datos
        refreshListAprobacion();
        wait.setVisibility(View.VISIBLE);
        setServiceAprobacion();
    }

    //----------------------------------------------------------------------------------------------
    // Envio
    //----------------------------------------------------------------------------------------------
    // Enviar Gasto
    private SendGastos send() {

        // Cargo datos generales
        SendGastos out = new SendGastos();
        // Request envelope: token, server and database from configuration, plus a list holding
        // gasto.Clone().
        out.setToken(rutinas.getConfig().getUser().getToken());
        out.setServer(rutinas.getConfig().getServer());
        out.setBDD(rutinas.getConfig().getBDD());

        // Cargo la informacion de gastos a enviar
        out.setGastos(new ArrayList<SendGasto>());
        out.getGastos().add(gasto.Clone());
        return out;
    }

    // Enviar Gasto de Aprobacion
    private SendGastoIV sendAprobacion() {

        // Cargo datos generales
        SendGastoIV out = new SendGastoIV();
        // Approval request: it identifies the expense by employee DNI, date, time and type, and
        // carries the validated amount parsed from the row's ID.
        out.setToken(rutinas.getConfig().getUser().getToken());
        out.setServer(rutinas.getConfig().getServer());
        out.setBDD(rutinas.getConfig().getBDD());

        // DNI del empleado al que pertenece el gasto
        out.setDNI(gasto.getDNI());

        // Fecha del gasto
        out.setFecha(gasto.getFecha());

        // Hora del gasto
        out.setHora(gasto.getHora());

        // Nuevo importe validado
        out.setImporteValidado(Double.valueOf(getDatoAprobacion(ESTADO_VALIDADO).getID()));

        // Tipo del gasto
        out.setTipo(gasto.getTipo());

        return out;
    }


    //----------------------------------------------------------------------------------------------
    // Calculo Bases
    //----------------------------------------------------------------------------------------------
    private void setBases(final Data data, SendGasto gasto) {

        // Dialog with three triples of base, rate and IVA, prefilled from gasto with zeros shown
        // blank. Editing a base or a rate recomputes that triple's IVA. OK writes all nine values
        // to gasto and passes their sum as the new total.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_bases, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(view);

        TextView txtTitulo = view.findViewById(R.id.textView);
        final EditText edtBI1 = view.findViewById(R.id.editTextBI1);
        final EditText edtBI2 = view.findViewById(R.id.editTextBI2);
        final EditText edtBI3 = view.findViewById(R.id.editTextBI3);
        final EditText edtPI1 = view.findViewById(R.id.editTextPIVA1);
        final EditText edtPI2 = view.findViewById(R.id.editTextPIVA2);
        final EditText edtPI3 = view.findViewById(R.id.editTextPIVA3);
        final EditText edtI1 = view.findViewById(R.id.editTextIVA1);
        final EditText edtI2 = view.findViewById(R.id.editTextIVA2);
        final EditText edtI3 = view.findViewById(R.id.editTextIVA3);

        txtTitulo.setText(data.getTitulo());
        edtBI1.setText(rutinas.zeroToBlank(gasto.getBaseImponible()));
        edtBI1.selectAll();
        edtBI2.setText(rutinas.zeroToBlank(gasto.getBaseImponible2()));
        edtBI2.selectAll();
        edtBI3.setText(rutinas.zeroToBlank(gasto.getBaseImponible3()));
        edtBI3.selectAll();
        edtPI1.setText(rutinas.zeroToBlank(gasto.getPorcentajeIva()));
        edtPI1.selectAll();
        edtPI2.setText(rutinas.zeroToBlank(gasto.getPorcentajeIva2()));
        edtPI2.selectAll();
        edtPI3.setText(rutinas.zeroToBlank(gasto.getPorcentajeIva3()));
        edtPI3.selectAll();
        edtI1.setText(rutinas.zeroToBlank(gasto.getImporteIva()));
        edtI1.selectAll();
        edtI2.setText(rutinas.zeroToBlank(gasto.getImporteIva2()));
        edtI2.selectAll();
        edtI3.setText(rutinas.zeroToBlank(gasto.getImporteIva3()));
        edtI3.selectAll();

        edtBI1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double bi = rutinas.blankToZero(edtBI1.getText().toString());
                double pi = rutinas.blankToZero(edtPI1.getText().toString());
                // A rate outside 0 to 100 is reset to "0". Setting edtPI1's text runs its own
                // watcher again, which then computes with 0.
                if (pi > 100 || pi < 0) {
                    edtPI1.setText("0");
                    pi = 0;
                }
                // IVA = base × rate / 100, formatted with two decimals, with any locale comma
                // replaced by a dot: base 100 and rate 21 give "21.00".
                double iva = bi * pi / 100;
                edtI1.setText(String.format(Locale.getDefault(), "%.2f", iva).replace(",", "."));
            }
        });

        edtPI1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double bi = rutinas.blankToZero(edtBI1.getText().toString());
                double pi = rutinas.blankToZero(edtPI1.getText().toString());
                if (pi > 100 || pi < 0) {
                    edtPI1.setText("0");
                    pi = 0;
                }
                double iva = bi * pi / 100;
                edtI1.setText(String.format(Locale.getDefault(), "%.2f", iva).replace(",", "."));
            }
        });

        edtBI2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double bi = rutinas.blankToZero(edtBI2.getText().toString());
                double pi = rutinas.blankToZero(edtPI2.getText().toString());
                if (pi > 100 || pi < 0) {
                    edtPI2.setText("0");
                    pi = 0;
                }
                double iva = bi * pi / 100;
                edtI2.setText(String.format(Locale.getDefault(), "%.2f", iva).replace(",", "."));
            }
        });

        edtPI2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double bi = rutinas.blankToZero(edtBI2.getText().toString());
                double pi = rutinas.blankToZero(edtPI2.getText().toString());
                if (pi > 100 || pi < 0) {
                    edtPI2.setText("0");
                    pi = 0;
                }
                double iva = bi * pi / 100;
                edtI2.setText(String.format(Locale.getDefault(), "%.2f", iva).replace(",", "."));
            }
        });

        edtBI3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double bi = rutinas.blankToZero(edtBI3.getText().toString());
                double pi = rutinas.blankToZero(edtPI3.getText().toString());
                if (pi > 100 || pi < 0) {
                    edtPI3.setText("0");
                    pi = 0;
                }
                double iva = bi * pi / 100;
                edtI3.setText(String.format(Locale.getDefault(), "%.2f", iva).replace(",", "."));
            }
        });

        edtPI3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double bi = rutinas.blankToZero(edtBI3.getText().toString());
                double pi = rutinas.blankToZero(edtPI3.getText().toString());
                if (pi > 100 || pi < 0) {
                    edtPI3.setText("0");
                    pi = 0;
                }
                double iva = bi * pi / 100;
                edtI3.setText(String.format(Locale.getDefault(), "%.2f", iva).replace(",", "."));
            }
        });


        // OK reads blanks as zero and sums all six values, so 100 + 21 + 50 + 5 gives a total of
        // 176. Cancel leaves gasto as it was.
        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), (dialog, id) -> {
                    gasto.setBaseImponible(rutinas.blankToZero(edtBI1.getText().toString()));
                    gasto.setBaseImponible2(rutinas.blankToZero(edtBI2.getText().toString()));
                    gasto.setBaseImponible3(rutinas.blankToZero(edtBI3.getText().toString()));

                    gasto.setPorcentajeIva(rutinas.blankToZero(edtPI1.getText().toString()));
                    gasto.setPorcentajeIva2(rutinas.blankToZero(edtPI2.getText().toString()));
                    gasto.setPorcentajeIva3(rutinas.blankToZero(edtPI3.getText().toString()));

                    gasto.setImporteIva(rutinas.blankToZero(edtI1.getText().toString()));
                    gasto.setImporteIva2(rutinas.blankToZero(edtI2.getText().toString()));
                    gasto.setImporteIva3(rutinas.blankToZero(edtI3.getText().toString()));

                    // The total goes through seleccionarDatoResult as the id; texto is empty
                    // because the ESTADO_TOTAL case builds its own display text.
                    double total = total();
                    seleccionarDatoResult(data.getEstado(), data.getTitulo(), "", String.valueOf(total), "");
                })
                .setNegativeButton(getString(R.string.cancel), (dialog, id) -> dialog.cancel());

        AlertDialog alertDialog = alertDialogBuilder.create();
        // The keyboard opens together with the dialog.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    //----------------------------------------------------------------------------------------------
    // Lista seleccion
    //----------------------------------------------------------------------------------------------
    // Calendario fecha
    private void setDate(final Data data) {

        // Opens a date picker at the row's yyyyMMdd value, or at today when the value is empty.
        // The picker's months are zero-based, hence the -1 here and the +1 in the callback.
        int myear;
        int mmonth;
        int mday;

        if (data.getID().isEmpty()) {
            Calendar calendar = Calendar.getInstance();
            myear = calendar.get(Calendar.YEAR);
            mmonth = calendar.get(Calendar.MONTH);
            mday = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            myear = Integer.valueOf(data.getID().substring(0, 4));
            mmonth = Integer.valueOf(data.getID().substring(4, 6)) - 1;
            mday = Integer.valueOf(data.getID().substring(6, 8));
        }

        DatePickerDialog datePickerDialog;
        datePickerDialog = new DatePickerDialog(getContext(), (view, year, month, day) -> {
            String fecha = rutinas.dataToString(year, month + 1, day);
            String camp = rutinas.hoy(fecha);
            seleccionarDatoResult(data.getEstado(), data.getTitulo(), camp, fecha, "");
        }, myear, mmonth, mday);
        // Cancelling reports an empty id and text, which date rows ignore and subfield rows store
        // as N/A.
        datePickerDialog.setOnCancelListener(dialog ->
                seleccionarDatoResult(data.getEstado(), data.getTitulo(), "", "", ""));
        datePickerDialog.show();
    }

    // Calendario hora
    private void setHour(final Data data) {
        // Same pattern for times stored as HHmm. The result is two zero-padded 24-hour fields, so
        // 9:05 becomes "0905".
        int mhour;
        int mminute;
        if (data.getID().isEmpty()) {
            Calendar calendar = Calendar.getInstance();
            mhour = calendar.get(Calendar.HOUR_OF_DAY);
            mminute = calendar.get(Calendar.MINUTE);
        } else {
            mhour = Integer.valueOf(data.getID().substring(0, 2));
            mminute = Integer.valueOf(data.getID().substring(2, 4));
        }
        TimePickerDialog timePickerDialog;
        timePickerDialog = new TimePickerDialog(getContext(), (view, hour, minute) -> {
            String hora = String.format(Locale.getDefault(), "%02d", hour) + String.format(Locale.getDefault(), "%02d", minute);
            seleccionarDatoResult(data.getEstado(), data.getTitulo(), hora, hora, "");
        }, mhour, mminute, true);
        timePickerDialog.setOnCancelListener(dialog ->
                seleccionarDatoResult(data.getEstado(), data.getTitulo(), "", "", ""));
        timePickerDialog.show();
    }

    // Texto notas
    private void setNote(Data data, int length) {

        // Multi-line text limited to length characters; the typed text becomes both value and
        // display.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_note, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(view);

        TextView txtTitulo = view.findViewById(R.id.textView);
        final EditText edtText = view.findViewById(R.id.editText);

        txtTitulo.setText(data.getTitulo());
        edtText.setText(data.getID());
        edtText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        edtText.selectAll();

        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok),
                        (dialog, id) -> seleccionarDatoResult(data.getEstado(), data.getTitulo(),
                                edtText.getText().toString(), edtText.getText().toString(), ""))
                .setNegativeButton(getString(R.string.cancel), (dialog, id) -> dialog.cancel());
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * Read-only note dialog: the text box is disabled and the keyboard stays hidden.
     */
    private void setNoteMR(String titulo, final String nota, int caracteres) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_note, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(dialogView);

        final TextView textView = dialogView.findViewById(R.id.textView);
        final EditText editText = dialogView.findViewById(R.id.editText);

        textView.setText(titulo);
        editText.setText(nota);
        editText.setFilters( new InputFilter[]{new InputFilter.LengthFilter(caracteres)});
        editText.setEnabled(false);

        alertDialogBuilder.setCancelable(true).setPositiveButton(getString(R.string.ok),
                (dialog, id) -> dialog.cancel());

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        alertDialog.show();
    }

    /**
     * Numeric editor: decimal allows a decimal point and menos allows a sign. With neither, the
     * input type is left as the layout defines it. An empty entry on OK cancels without changing
     * the row.
     */
    private void setNumber(final Data dato, boolean decimal, boolean menos) {
        String importe;
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_number, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        importe = dato.getID();
        if (importe.isEmpty()) importe = "0";
        alertDialogBuilder.setView(dialogView);

        final TextView textView = dialogView.findViewById(R.id.textView);
        final EditText editText = dialogView.findViewById(R.id.editText);

        textView.setText(dato.getTitulo());
        // Zero shows an empty field; otherwise trailing decimal zeros are trimmed
        if (Double.valueOf(importe) == 0) {
            importe = "";
        } else {
            // Example: "12.500" shows as "12.5" and "12.0" as "12"; a string without a point is
            // left as it is.
            while (importe.contains(".") && importe.endsWith("0")) {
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

    /**
     * Same editor as setNumber, but OK goes to seleccionarDatoResultAprobacion and so posts the
     * validated amount immediately.
     */
    private void setNumberAprobacion(final Data dato, boolean decimal, boolean menos) {
        String importe;
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_number, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        importe = dato.getID();
        if (importe.isEmpty()) importe = "0";
        alertDialogBuilder.setView(dialogView);

        final TextView textView = dialogView.findViewById(R.id.textView);
        final EditText editText = dialogView.findViewById(R.id.editText);

        textView.setText(dato.getTitulo());
        // Zero shows an empty field; otherwise trailing decimal zeros are trimmed
        if (Double.valueOf(importe) == 0) {
            importe = "";
        } else {
            while (importe.contains(".") && importe.endsWith("0")) {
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

    /**
     * Posts gasto to SetGastos. inProcess blocks a second send until the reply or the error
     * arrives.
     */
    private void setService() {
        if (!inProcess) {
            inProcess = true;
            RequestQueue queue = Volley.newRequestQueue(getContext());
            queue.addRequestFinishedListener(r -> queue.stop());
            String url = rutinas.getHttps() + rutinas.getConfig().getIP() +
                    rutinas.URI + "SetGastos";
            // Gson writes only @Expose fields and includes nulls, so the JSON carries every
            // exposed field, even when empty.
            Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
            SendGastos sendGastos = send();
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(gson.toJson(sendGastos));
                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                        response -> {
                            if (getActivity() == null) return;
                            inProcess = false;
                            try {
                                boolean tokenOk = true;
                                if (response.has("TokenResult")) tokenOk = comprovarToken(response.getInt("TokenResult"));
                                if (tokenOk) {
                                    if (response.getBoolean("Ret")) {
                                        // On success, a stored expense and a new one of type 1 or
                                        // 11 finish the screen. Other new expenses stay open: they
                                        // get estado "2" and the current date and time as the
                                        // previous values, and GastoActivity shows the photo with
                                        // menuFoto 0.
                                        switch (estado) {
                                            case ESTADO_DATOS_GASTO:
                                                fin(true);
                                                break;
                                            case ESTADO_GASTO_NEW:
                                                if (rutinas.getTipoGasto() == 1 || rutinas.getTipoGasto() == 11) {
                                                    fin(true);
                                                } else {
                                                    wait.setVisibility(View.GONE);
                                                    gasto.setEstado("2");
                                                    gasto.setFechaAnterior(fecha);
                                                    gasto.setHoraAnterior(hora);
                                                    rutinas.menuFoto = 0;
                                                    ((GastoActivity) getContext()).viewFoto();
                                                }
                                                break;
                                        }
                                    } else {
                                        // Ret false keeps the screen open with the not-saved
                                        // alert.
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
                            if (getActivity() == null) return;
                            inProcess = false;
                            wait.setVisibility(View.GONE);
                            messageBox();
                        });
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                        10000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                queue.add(jsonObjReq);
            } catch (JSONException err) {
                // A serialisation failure releases inProcess so the user can try again.
                inProcess = false;
                wait.setVisibility(View.GONE);
                messageBox();
            }
        }
    }

    /**
     * Posts the validated amount to SetGastoIV, and success finishes the screen. No inProcess
     * guard applies to this request.
     */
    private void setServiceAprobacion() {
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(r -> queue.stop());
        String url = rutinas.getHttps() + rutinas.getConfig().getIP() + rutinas.URI + "SetGastoIV";
        Gson gson = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
        SendGastoIV sendGastoIV = sendAprobacion();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(gson.toJson(sendGastoIV));
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                    response -> {
                        if (getActivity() == null) return;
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
                        if (getActivity() == null) return;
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

    /**
     * Single-line text editor limited to campos characters.
     */
    private void setText(final Data dato, int campos) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_text, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(dialogView);

        final TextView textView = dialogView.findViewById(R.id.textView);
        final EditText editText = dialogView.findViewById(R.id.editText);

        textView.setText(dato.getTitulo());
        editText.setText(dato.getID());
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

    /**
     * Reads the settings of one subfield for the current type and for the subtype in subtipoCampos
     * or subtype 0; returns null when nothing matches. subtipoCampos is concatenated unquoted, so
     * it must hold a number; subCampos sets it whenever it adds subfield rows.
     */
    private Subcampo subCampo(int campo, String subCampo) {
        Subcampo subcampo = null;
        String sql = "SELECT Seleccion, Formato, Tamaño, Obligatorio FROM SubcamposGasto WHERE Tipo=" +
                rutinas.getTipoGasto() + " AND (Subtipo=" + subtipoCampos + " or Subtipo=0) AND Campo=" +
                campo;
        Cursor c = rutinas.db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            subcampo = new Subcampo(campo, subCampo, c.getInt(0), c.getInt(1),
                    c.getInt(2), c.getInt(3));
        }
        c.close();
        return subcampo;
    }

    /**
     * Appends one row per configured subfield of the current type, for the current subtype or
     * subtype 0, ordered by Subtipo then Orden, filling value and text from gasto's answers.
     * inicioSubcampos records where these rows start, so that a later call can drop them before
     * adding new ones.
     */
    private void subCampos() {
        String descripcion;
        String dato;
        String texto;
        Data data;
        // sino starts true only when an earlier call settled on subtype 0; the second query below
        // runs only when sino is still false after the first.
        boolean sino = subtipoCampos.equals("0");
        boolean inicio = true;
        SendSubgasto subgasto = null;
        String sql = "SELECT Campo, Seleccion, Obligatorio, Formato FROM SubcamposGasto WHERE Tipo=" +
                rutinas.getTipoGasto() + " and (Subtipo=" + rutinas.getSubtipoGasto() + " or Subtipo=0) " +
                "ORDER BY Subtipo, Orden";
        Cursor cursor = rutinas.db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            // Any match sets subtipoCampos to the current subtype, which subCampo later uses.
            subtipoCampos = String.valueOf(rutinas.getSubtipoGasto());
            do {
                String campo = String.valueOf(cursor.getInt(0));
                // The description comes in the user's language, then in language 1, then empty.
                String sqlDescripcion = "SELECT Descripcion FROM SubcamposGastoDescripciones " +
                        "WHERE Campo=" + campo + " " +
                        "AND Idioma=" + rutinas.idioma();
                Cursor cursorDescripcion = rutinas.db.rawQuery(sqlDescripcion, null);
                if (cursorDescripcion.moveToFirst()) {
                    descripcion = cursorDescripcion.getString(0);
                } else {
                    sqlDescripcion = "SELECT Descripcion FROM SubcamposGastoDescripciones " +
                            "WHERE Campo=" + campo + " " +
                            "AND Idioma=1";
                    cursorDescripcion = rutinas.db.rawQuery(sqlDescripcion, null);
                    if (cursorDescripcion.moveToFirst()) {
                        descripcion = cursorDescripcion.getString(0);
                    } else {
                        descripcion = "";
                    }
                }

                dato = "";
                // The answer is matched by campo as a string. subgasto is read only when dato is
                // non-empty, which happens only after a match in this pass.
                for (SendSubgasto resultadoSubgasto : gasto.getSubgastos()) {
                    if (resultadoSubgasto.getCampo().equals(campo)) {
                        dato = resultadoSubgasto.getValor();
                        subgasto = resultadoSubgasto;
                        break;
                    }
                }

                boolean obligatorio;
                // Seleccion 1 shows the chosen answer's description in the user's language, else
                // the language 1 one, else N/A.
                if (cursor.getInt(1) == 1) {
                    String descripcionRespuesta = getString(R.string.na);
                    obligatorio = cursor.getInt(2) == 1;
                    if (!dato.isEmpty()) {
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
                // The row id is ESTADO_SUBCAMPO plus campo, and subfield rows are never hidden.
                data = new Data(cursor.getInt(0) + ESTADO_SUBCAMPO, descripcion, texto, dato,
                        obligatorio, false);
                dataList.add(data);
                // The index of the first added row becomes inicioSubcampos.
                if (inicio && inicioSubcampos == 0) {
                    inicioSubcampos = dataList.size() - 1;
                    inicio = false;
                    sino = true;
                }
                cursorDescripcion.close();
            } while (cursor.moveToNext());

        }
        cursor.close();
        // Second pass over subtype 0 only, run when the first pass added nothing.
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
                    Cursor cursorDescripcion = rutinas.db.rawQuery(sqlDescripcion, null);
                    if (cursorDescripcion.moveToFirst()) {
                        descripcion = cursorDescripcion.getString(0);
                    } else {
                        sqlDescripcion = "SELECT Descripcion FROM SubcamposGastoDescripciones " +
                                "WHERE Campo=" + campo + " " +
                                "AND Idioma=1";
                        cursorDescripcion = rutinas.db.rawQuery(sqlDescripcion, null);
                        if (cursorDescripcion.moveToFirst()) {
                            descripcion = cursorDescripcion.getString(0);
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
                    // In this pass, a selection subfield that has an answer is not required,
                    // unlike in the first pass.
                    obligatorio = cursor.getInt(2) == 1;
                    if (cursor.getInt(1) == 1) {
                        String descripcionRespuesta = getString(R.string.na);
                        if (!dato.isEmpty()) {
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
                    data = new Data(cursor.getInt(0) + ESTADO_SUBCAMPO, descripcion, texto, dato,
                            obligatorio, false);
                    dataList.add(data);
                    if (inicio && inicioSubcampos == 0) {
                        inicioSubcampos = dataList.size() - 1;
                        inicio = false;
                    }
                    cursorDescripcion.close();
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

    /**
     * 1 gives the ticket label, 2 the invoice label, and anything else an empty label.
     */
    private String ticketFra(int ticketFactura) {
        switch (ticketFactura) {
            case 1:
                return getString(R.string.ticket);
            case 2:
                return getString(R.string.factura);
            default:
                return "";
        }
    }

    /**
     * Labels for transport types 1 to 3; any other value gives an empty label.
     */
    private String tipoTransporte(int tipoTransporte) {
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
     * Gross total: the three bases plus their three IVA amounts.
     */
    private double total() {
        return gasto.getBaseImponible() + gasto.getImporteIva() + gasto.getBaseImponible2() +
                gasto.getImporteIva2() + gasto.getBaseImponible3() + gasto.getImporteIva3();
    }

    /**
     * True when the country has a Paises row whose Distintivo is not 3; an unknown country gives
     * false.
     */
    private boolean uePais() {
        boolean ue = false;
        String sql = "SELECT Distintivo FROM Paises WHERE Pais=?";
        Cursor cursor = rutinas.db.rawQuery(sql, new String[]{String.valueOf(pais)});
        if (cursor.moveToFirst()) {
            if (cursor.getInt(0) != 3) ue = true;
        }
        cursor.close();
        return ue;
    }

    /**
     * Called after a new photo. The photo in rutinas is recompressed and stored on the row chosen
     * by menuFoto (2 for departure, anything else for arrival), stamped with the current date and
     * time. The compressed bytes then go back to rutinas for GastoActivity to show.
     */
    public void viewFoto () {
        Data data;
        if (rutinas.menuFoto == 2) {
            data = getDato(ESTADO_FOTO_SALIDA);
        } else {
            data = getDato(ESTADO_FOTO_LLEGADA);
        }
        data.setFoto(convertImage(rutinas.getFoto()));
        data.setID(rutinas.hoy() + " " + rutinas.ahora(rutinas.ahoraSeg()));
        data.setDato(getString(R.string.foto2));
        refreshList();
        rutinas.setFoto(data.getFoto());
        ((GastoActivity) getActivity()).viewFoto();
    }

    /**
     * Positive button of the setBases dialog, as a method: stores the three bases, the three VAT
     * rates and the three VAT amounts on gasto (blanks read as zero), then passes the new total
     * through seleccionarDatoResult. dialog and which are not used.
     */
    void guardarBases(SendGasto gasto, EditText edtBI1, EditText edtBI2, EditText edtBI3,
                      EditText edtPI1, EditText edtPI2, EditText edtPI3,
                      EditText edtI1, EditText edtI2, EditText edtI3,
                      Data data, DialogInterface dialog, int which) {
        gasto.setBaseImponible(rutinas.blankToZero(edtBI1.getText().toString()));
        gasto.setBaseImponible2(rutinas.blankToZero(edtBI2.getText().toString()));
        gasto.setBaseImponible3(rutinas.blankToZero(edtBI3.getText().toString()));

        gasto.setPorcentajeIva(rutinas.blankToZero(edtPI1.getText().toString()));
        gasto.setPorcentajeIva2(rutinas.blankToZero(edtPI2.getText().toString()));
        gasto.setPorcentajeIva3(rutinas.blankToZero(edtPI3.getText().toString()));

        gasto.setImporteIva(rutinas.blankToZero(edtI1.getText().toString()));
        gasto.setImporteIva2(rutinas.blankToZero(edtI2.getText().toString()));
        gasto.setImporteIva3(rutinas.blankToZero(edtI3.getText().toString()));

        double total = total();
        seleccionarDatoResult(data.getEstado(), data.getTitulo(), "", String.valueOf(total), "");
    }

}
