package com.caldadex.gv;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;


/**
 * Details tab of an expense. Depending on rutinas.estado it reads an existing expense or builds a
 * new SendGasto from the user's stored defaults.
 */
public class GastoTabDetalles extends Fragment {
    private final Rutinas rutinas = Rutinas.getInstance();

    private ProgressBar wait;
    private final List<Data> dataList = new ArrayList<>();
    private final List<Data> dataListAprobacion = new ArrayList<>();
    private ListView lst, lstAprobacion;
    private Switch swEM;
    private SendGasto gasto;
    private String pais, moneda, fecha, hora, subtipoCampos;
    /**
     * manual is 1 while the switch is checked and 0 otherwise; the switch listener derives field
     * visibility from it.
     */
    private int manual, ivaIncluido, inicioSubcampos, estado, viajeProyecto;
    private boolean inFoto, em, ue, canSave, viajeClosed, inProcess, proyectoClosed, subProyectoClosed;

    private static final int ESTADO_LIMITE = 4;
    private static final int ESTADO_FOTO_VIEW = 2;
    private static final int ESTADO_VALIDADO = 3;
    private static final int ESTADO_DATOS_GASTO = 6;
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
    private static final int ESTADO_SUBCAMPO = 101;
    private static final int ESTADO_GASTO_NEW = 600;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.gasto_tab_detalles, container, false);

        wait = rootView.findViewById(R.id.progressBar);

        // This state picks the branch at the end of onCreateView. Only ESTADO_DATOS_GASTO and
        // ESTADO_GASTO_NEW do anything there.
        estado = rutinas.estado;
        fecha = rutinas.hoy();
        hora = rutinas.ahoraSeg();
        pais = defecto("Pais", rutinas.getConfig().getMoneda().getPais());
        moneda = defecto("Moneda", rutinas.getConfig().getMoneda().getID());
        inicioSubcampos = 0;
        manual = 0;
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
        // saved is reset on every creation, so only a save made from this instance sets it to
        // true.
        rutinas.saved = false;

        TextView tvEM = rootView.findViewById(R.id.textViewEM);
        // The dark color is applied only when both colors are configured. It is stored without the
        // leading '#'.
        if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty())
            tvEM.setTextColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));

        swEM = rootView.findViewById(R.id.switchEM);
        // The host must be a GastoActivity; every cast below assumes it.
        swEM.setEnabled(((GastoActivity) getActivity()).canUpdate);
        swEM.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                manual = 1;
                if (swEM.isEnabled()) comprobarViaje();
            } else
                manual = 0;

            // getDato returns null for a missing row, so these rows must already be in dataList
            // before the switch changes.
            getDato(ESTADO_TOTAL).setIsObligatorio(manual == 1);
            getDato(ESTADO_TOTAL).setIsOculto(manual == 0);

            getDato(ESTADO_FECHA).setIsObligatorio(manual == 1);
            getDato(ESTADO_FECHA).setIsOculto(manual == 0);

            if (rutinas.getTipoGasto() != 1 && rutinas.getTipoGasto() != 11 && rutinas.getConfig().getControlFacturaEM() > 0) {
                getDato(ESTADO_NIF_ESTABLECIMIENTO).setIsObligatorio(em && ue && manual == 1);
                getDato(ESTADO_NIF_ESTABLECIMIENTO).setIsOculto(manual == 0);

                getDato(ESTADO_RAZON_SOCIAL).setIsObligatorio(em && manual == 1);
                getDato(ESTADO_RAZON_SOCIAL).setIsOculto(manual == 0);

                getDato(ESTADO_NUMERO_FACTURA).setIsObligatorio(em && manual == 1);
                getDato(ESTADO_NUMERO_FACTURA).setIsOculto(manual == 0);

                // Postal code is only shown, and only required, when the country is "ES".
                getDato(ESTADO_CODIGO_POSTAL).setIsObligatorio(em && manual == 1 && pais.equals("ES"));
                getDato(ESTADO_CODIGO_POSTAL).setIsOculto(manual == 0 || !pais.equals("ES"));

                getDato(ESTADO_POBLACION).setIsObligatorio(em && manual == 1);
                getDato(ESTADO_POBLACION).setIsOculto(manual == 0);
            }

            // Resetting the adapter redraws the list with the new obligatory and hidden flags.
            lst.setAdapter(new DataListDoubleAdapter(getContext(), dataList));
        });

        if (rutinas.getTipoGasto() == 1 || rutinas.getTipoGasto() == 11) {
            LinearLayout linearLayoutTotal = rootView.findViewById(R.id.linearLayoutTotal);
            linearLayoutTotal.setVisibility(View.GONE);
        }

        // The switch listener above uses lst. That works because the listener only runs after this
        // assignment.
        lst = rootView.findViewById(R.id.listView);
        lst.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // Rows reporting id -1 are toggles: a click flips their switch between 0 and 1 instead
            // of opening the selector.
            if (id == -1) {
                if (dataList.get(position).getSwitch() == 0) dataList.get(position).setSwitch(1);
                else dataList.get(position).setSwitch(0);
            } else
                seleccionarDato(position);
        });

        lstAprobacion = rootView.findViewById(R.id.listViewAprobacion);
        lstAprobacion.setOnItemClickListener((parent, view, position, id) -> seleccionarDatoAprobacion(position));

        int colorFab = ((GastoActivity) getActivity()).colorFab;
        ImageButton btnFab = rootView.findViewById(R.id.fab);
        btnFab.setBackgroundTintList(ColorStateList.valueOf(colorFab));
        if (((GastoActivity) getActivity()).canUpdate) btnFab.setVisibility(View.VISIBLE);
        else btnFab.setVisibility(View.GONE);

        btnFab.setOnClickListener(view -> saveGasto());

        if (((GastoActivity) getActivity()).inAprobacion) {
            lstAprobacion.setVisibility(View.VISIBLE);
            mostrarAprobacion();
        }

        switch (estado) {
            case ESTADO_DATOS_GASTO:
                leer();
                break;

            case ESTADO_GASTO_NEW:

                String tarjeta = defecto("TarjetaD", "");
                // The card default is stored as "name · number". Empty becomes " · " and a value
                // without the separator gets one. The trailing space keeps split from dropping the
                // last element, so index 1 always exists. For example, " ·  " splits into "" and "
                // ".
                if (tarjeta.isEmpty()) tarjeta = " · ";
                else
                if (!tarjeta.contains(" · ")) tarjeta += " · ";
                tarjeta += " ";

                gasto = new SendGasto(rutinas.getConfig().getUser().getID(), rutinas.getTipoGasto(), defectoFecha(fecha), hora, defecto("DNIViaje", ""), defecto("ContadorViaje", 0), defecto("OrigenViaje", "-"), "", "", 0.0, null, "", 0.0, null, "", 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, tarjeta.split(" · ")[0], defecto("Tarjeta", 0), moneda, defectoCambio(), defectoInvitados(), ivaIncluido, defecto("Origen", ""), "", defecto("TipoTransporte", 1), 0, rutinas.getConfig().getEmpresa().getNIF(), 1, "", "", defecto("Nota1", ""), "", pais, defecto("Canarias", 0), manual, rutinas.getSubtipoGasto(), defectoNoches(), "0", "", "", "", "", "", defecto("Subproyecto", ""));
                if (defecto("DNIViaje", "").isEmpty()) {
                    if (defecto("Nota1", "").isEmpty())
                        mostrar(defecto("Nota1D", ""), tarjeta.split(" · ")[1], defecto("ViajeD", ""), "00000000", "99999999", 0, 0, "", "0", "", 0, false);
                    else {
                        // viajeProyecto records which default led to reading: 1 for a default
                        // trip, 2 for a default Nota1.
                        viajeProyecto = 2;
                        leer();
                    }
                } else {
                    viajeProyecto = 1;
                    leer();
                }
                break;
        }
        return rootView;
    }

    /**
     * Token 0 means success; the token is stored in rutinas.tokenResult either way.
     */
    private boolean comprovarToken(int token) {
        rutinas.tokenResult = token;
        if (token == 0) return true;
        return false;
    }

    private void base(final Double importe) {
        // At 0% the whole amount is base and the VAT is 0.
        if (gasto.getPorcentajeIva() == 0.0) {
            gasto.setBaseImponible(importe);
            gasto.setImporteIva(0.0);
        } else {
            // Takes the base out of a VAT-inclusive amount. For example, 121 at 21% gives base 100
            // and VAT 21.
            gasto.setBaseImponible(importe / (gasto.getPorcentajeIva() / 100.0 + 1));
            gasto.setImporteIva(importe - gasto.getBaseImponible());
        }
    }

    private void comprobarViaje() {
        // Dates are compared as strings, so this relies on a format where text order equals date
        // order. It warns only when the date is outside the trip, and never in approval mode.
        if ((manual == 1 || rutinas.getTipoGasto() == 1 || rutinas.getTipoGasto() == 11) && !((GastoActivity) getActivity()).inAprobacion && (fecha.compareTo(rutinas.getViaje().getInicio())<0 || fecha.compareTo(rutinas.getViaje().getFin())>0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.app_name))
                    .setCancelable(false)
                    .setMessage(getString(R.string.alert_fecha_viaje))
                    .setNeutralButton(getString(R.string.close), null);
            builder.create().show();
        }
    }

    private byte[] convertImage(byte[] imagenB) {
        wait.setVisibility(View.VISIBLE);

        if (imagenB==null) return null;

        Bitmap filePath = BitmapFactory.decodeByteArray(imagenB, 0, imagenB.length, null);

        Matrix matrix = new Matrix();
        // Only 90 and 180 degree captures are rotated, and some device families are excluded by
        // name.
        if (rutinas.rotation == 90 || rutinas.rotation == 180) {
            String deviceName = getDeviceName();
            if (!deviceName.startsWith("HUAWEI") && (!deviceName.startsWith("Xiaomi Redmi") || deviceName.contains("Note"))) {
                matrix.postRotate(rutinas.rotation);
                filePath = Bitmap.createBitmap(filePath, 0, 0, filePath.getWidth(), filePath.getHeight(), matrix, true);
            }
        }

        // JPEG quality is 90 for a 1024x768 capture size and 70 for any other.
        int compresor = 70;
        if (rutinas.size.getWidth() == 1024 && rutinas.size.getHeight() == 768)
            compresor = 90;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        filePath.compress(Bitmap.CompressFormat.JPEG, compresor, bos);
        return bos.toByteArray();
    }

    /**
     * Returns the stored default for column tipo, or predefecto when the field is hidden or no row
     * exists. tipo is placed into the SQL text, so it must name a column of Defectos.
     */
    private String defecto(String tipo, String predefecto) {

        if (tipo.equals("TarjetaD") && ocultoDefecto(23)) return predefecto;
        if (tipo.equals("Origen") && ocultoDefecto(10)) return predefecto;
        if (tipo.equals("Pais") && ocultoDefecto(24)) return predefecto;
        if (tipo.equals("Moneda") && ocultoDefecto(25)) return predefecto;
        // Trip defaults are read only when the user has trip access and field 22 is visible.
        if ((!tipo.equals("DNIViaje") && !tipo.equals("OrigenViaje")) || (rutinas.getConfig().getUser().getAccesoViajes() && !oculto(22))) {
            if ((tipo.equals("Nota1") || tipo.equals("Subproyecto")) && oculto(5)) return predefecto;
            if (tipo.equals("Origen") && ocultoDefecto(10)) return predefecto;

            String qry = "SELECT " + tipo + " FROM Defectos WHERE Usuario=? and Empresa=?";
            Cursor cr = rutinas.db.rawQuery(qry, new String[]{String.valueOf(rutinas.getConfig().getUser().getID()), String.valueOf(rutinas.getConfig().getEmpresa().getNIF())});
            if (cr.moveToFirst()) predefecto = cr.getString(0);
            cr.close();
        }
        return predefecto;
    }

    private int defecto(String tipo, int predefecto) {

        if (tipo.equals("Tarjeta") && ocultoDefecto(23)) return predefecto;
        if (tipo.equals("TipoTransporte") && ocultoDefecto(26)) return predefecto;
        if (tipo.equals("ContadorViaje") && !rutinas.getConfig().getUser().getAccesoViajes()) return predefecto;

        String qry = "SELECT " + tipo + " FROM Defectos WHERE Usuario=? and Empresa=?";
        Cursor cr = rutinas.db.rawQuery(qry, new String[]{String.valueOf(rutinas.getConfig().getUser().getID()), String.valueOf(rutinas.getConfig().getEmpresa().getNIF())});
        // A value that cannot be read as an int gives 0, not predefecto.
        if (cr.moveToFirst()) try {
            predefecto = cr.getInt(0);
        } catch (Exception e) {
            predefecto = 0;
        }
        cr.close();
        return predefecto;
    }

    private double defectoCambio() {
        // An exchange rate default applies only when the currency differs from the company
        // currency and both rate fields are visible. Otherwise the result is 0.0.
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

    private String defectoFecha(String fecha) {
        // An empty value forces the user to fill in an obligatory field. Otherwise today, "0"
        // guests or "1" night is used.
        if ((rutinas.getTipoGasto() == 1 || rutinas.getTipoGasto() == 11) && obligatorio(18)) return "";
        else return fecha;
    }

    private String defectoInvitados() {
        if ((rutinas.getTipoGasto() == 5 || rutinas.getTipoGasto() == 13) && obligatorio(12)) return "";
        else return "0";
    }

    private String defectoNoches() {
        if (rutinas.getTipoGasto() == 7 && obligatorio(17)) return "";
        else return "1";
    }


    private String etiquetaIdioma(String etiqueta) {
        String cad = "";
        String qry = "SELECT * FROM Etiquetas WHERE Etiqueta=?";

        Cursor cr = rutinas.db.rawQuery(qry, new String[]{String.valueOf(etiqueta)});
        // The language number selects the column. Only Proyecto and SubProyecto fall back to
        // string resources; any other missing label returns "".
        if (cr.moveToFirst()) cad = cr.getString(Integer.valueOf(rutinas.idioma()));
        cr.close();

        if (cad.isEmpty()) {
            if (etiqueta.equals("Proyecto")) cad = getString(R.string.proyecto);
            if (etiqueta.equals("SubProyecto")) cad = getString(R.string.proyectosub);
        }

        return cad;
    }
    

    /**
     * click true marks the expense as saved; otherwise menuId is set to -1. The activity is
     * finished in both cases.
     */
    private void fin(boolean click) {
        wait.setVisibility(View.GONE);

        if (click)
            rutinas.saved = true;
        else
            rutinas.menuId = -1;

        getActivity().finish();
    }

    public void foto() {
        inFoto = true;
        wait.setVisibility(View.VISIBLE);

        getService();
    }

    private void gastoInex() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.app_name))
                .setCancelable(false)
                .setMessage(getString(R.string.gastoinex))
                .setNeutralButton(R.string.close, (dialog, id) -> fin(true));
        builder.create().show();
    }

    /**
     * When the model already begins with the manufacturer, the model is returned alone, so the
     * name is not repeated.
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
     * Linear search that returns the first row with this estado, or null.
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

}
