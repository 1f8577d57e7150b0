package com.caldadex.gv;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Detail tab of an expense: each editable field is a Data row keyed by an integer estado, and
 * picker dialogs feed their result back through seleccionarDatoResult.
 */
public class GastoTabDetalles extends Fragment
    //----------------------------------------------------------------------------------------------
    // Variables
    //----------------------------------------------------------------------------------------------
{
    private final Rutinas rutinas = Rutinas.getInstance();
    private SendGasto gasto;
    private String pais;
    private String moneda;
    /**
     * Date and time of the expense; a new date also resets the time to the current time.
     */
    private String fecha;
    private String hora;
    private boolean viajeClosed;
    private boolean proyectoClosed;
    private boolean subProyectoClosed;
    private boolean ue;
    private boolean em;
    /**
     * Flags compared against 1 and 0 below; ivaIncluido == 1 means an entered amount already
     * includes IVA.
     */
    private int ivaIncluido;
    private int manual;
    private final List<Data> dataListAprobacion = new ArrayList<>();
    private ProgressBar wait;

    //----------------------------------------------------------------------------------------------
    // Eventos en Aprobacion
    //----------------------------------------------------------------------------------------------
    private void seleccionarDatoAprobacion(int idx) {

        // Only the validated amount (estado 3) is editable here, and only in approval mode with
        // the edit permission.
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
    void seleccionarDatoResult(int estado, String title, String type, String id, String origin) {

        // Applies a picker result to the field identified by estado. Numeric fields require id to
        // parse as a number or Double.valueOf throws NumberFormatException. The picker sends an
        // empty id when cancelled.
        Data dato = getDato(estado);
        double total;
        Cursor cursor;
        String sql;

        switch (estado) {

            case 63:
                // An empty id stores "-" as the ID and shows only the type text.
                if (id.isEmpty()) {
                    dato.setID("-");
                    dato.setDato(type);
                } else {
                    dato.setID(id);
                    dato.setDato(type + " · " + title);
                }
                break;

            case 68:    // Forma de Pago
            case 72:    // TipoIVA
            case 75:    // TipoRappel
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
                dato.setID(id);
                dato.setDato(type);
                break;

            case 69:    // Cuenta
            case 70:    // Amortizacin
            case 71:    // TipoAnulacion
                dato.setID(id);
                dato.setDato(type);
                break;

            case 73:    // Proyecto
                // Subproject applies only when the project comes from origin "S".
                boolean proyect = origin.equals("S");
                proyectoClosed = false;
                if (id.isEmpty()) {
                    dato.setID("");
                    dato.setDato(type);
                } else {
                    dato.setID(id);
                    dato.setDato(id + " · " + type);
                }

                // Choosing a project resets the subproject to none, since the old subproject no
                // longer matches.
                getDato(86).setID("");
                getDato(86).setDato(getString(R.string.ninguno));
                getDato(86).setIsOculto(!proyect || oculto(21));
                getDato(86).setIsObligatorio(proyect && obligatorio(21));
                subProyectoClosed = false;
                break;

            case 86:    // SubProyecto
                if (id.isEmpty()) {
                    dato.setID("");
                    dato.setDato(type);
                } else {
                    dato.setID(id);
                    dato.setDato(id + " · " + type);
                }
                subProyectoClosed = false;
                break;

            case 83:    // Referencia
                dato.setID(id);
                dato.setDato(type);

                // origin carries the numeric value copied into Campo1 and must parse as a number.
                getDato(62).setID(origin);
                getDato(62).setDato(rutinas.dec1.format(Double.valueOf(origin)));
                break;

            case 74:    // NViaje
                viajeClosed = false;
                // An empty DNI on the current trip means no trip: ID "0" and origin "-".
                if (rutinas.getViaje().getDNI().isEmpty()) {
                    dato.setID("0");
                    dato.setOrigen("-");
                    dato.setDNI("");
                    dato.setDato(type);
                } else {
                    dato.setID(String.valueOf(rutinas.getViaje().getContador()));
                    dato.setOrigen(rutinas.getViaje().getOrigen());
                    dato.setDNI(rutinas.getViaje().getDNI());
                    dato.setDato(rutinas.getViaje().getContadorA() + " · " + type);

                }
                comprobarViaje();
                break;

            case 60:    // Kms
            case 61:    // Arrastre
                total = Double.valueOf(id);
                // The ID keeps a dot decimal separator so it can be parsed back with
                // Double.valueOf; the display text uses the localized format.
                dato.setID(rutinas.dec1C.format(total).replace(",", "."));
                dato.setDato(rutinas.dec1.format(total));
                kmsTotal();
                break;

            case 62:    // Campo1
                total = Double.valueOf(id);
                dato.setID(rutinas.dec1C.format(total).replace(",", "."));
                dato.setDato(rutinas.dec1.format(total));
                break;

            case 78:    // Importe
                total = Double.valueOf(id);
                // With IVA included, the base breakdown is recomputed from the new total before
                // the amount is stored.
                if (ivaIncluido == 1) base(total);
                dato.setID(rutinas.dec2C.format(total).replace(",", "."));
                dato.setDato(rutinas.dec2.format(total) + " " + moneda);
                break;

            case 84:    // TipoVehiculo
                // Values above 255 fall back to 0.
                if (Double.valueOf(id) > 255) {         // Tipo Vehiculo 0/255
                    dato.setID("0");
                } else {
                    dato.setID(id);
                }

                dato.setDato(dato.getID());
                break;

            case 79:
            case 80:    // Fecha
                // This is a string comparison, so it follows date order only when both sides use
                // the same fixed-width year-month-day digits that setDate parses. A future date
                // clears id, so the field is left unchanged.
                if (id.compareTo(rutinas.hoy()) > 0) {  // Fecha no superior a hoy
                    id = "";
                }
                // Cancel and rejected dates leave the field unchanged, but the expense is still
                // marked modified below.
                if (id.isEmpty()) break;

                fecha = id;
                hora = rutinas.ahoraSeg();
                dato.setID(id);
                dato.setDato(type);
                comprobarViaje();
                break;

            case 85:    // TipoCambio
                total = Double.valueOf(id);
                dato.setID(rutinas.dec8C.format(total).replace(",", "."));
                // A rate of 0 means automatic and is shown with the "auto" label.
                if (total == 0) {
                    dato.setDato(getString(R.string.auto));
                } else {
                    dato.setDato(rutinas.dec8.format(total));
                }
                break;

            case 67:    // TipoRegistro
                if (Double.valueOf(id) > 255) {         // Tipo Registro 0/255
                    dato.setID("0");
                } else {
                    dato.setID(id);
                }
                dato.setDato(dato.getID());
                break;

            case 65:    // TipoMoneda
                moneda = id;                            // Moneda gasto
                dato.setID(id);
                dato.setDato(id + " · " + type);
                // Relabels the existing amount with the new currency. The amount ID must already
                // hold a dot-decimal number.
                total = Double.valueOf(getDato(78).getID());
                getDato(78).setDato(rutinas.dec2.format(total) + " " + moneda);
                getDato(85).setIsOculto(oculto(20));            // Tipo Cambio
                getDato(85).setIsObligatorio(obligatorio(20));  // Tipo Cambio
                // A currency change discards any manual exchange rate.
                getDato(85).setID("0");
                getDato(85).setDato(getString(R.string.auto));
                break;

            case 64:    // Pais
                pais = id;                              // Pais gasto
                ue = uePais();

                dato.setID(id);
                dato.setDato(id + " · " + type);

                // For expense type 11 only the country is stored. Currency, IVA and EM invoice
                // fields are left untouched.
                if (rutinas.getTipoGasto() != 11) {
                    sql = "SELECT Paises.Moneda, ifNull(Monedas.Nombre,'(na)'), ifnull(Monedas.Abreviatura,'') " +
                            "FROM Paises " +
                            "     LEFT JOIN Monedas ON Paises.Moneda=Monedas.Moneda " +
                            "WHERE Paises.Pais=?";
                    cursor = rutinas.db.rawQuery(sql, new String[]{pais});
                    // An unknown country keeps the previous currency, but the IVA breakdown below
                    // is still reset.
                    if (cursor.moveToFirst()) {
                        moneda = cursor.getString(0);

                        getDato(65).setID(moneda);
                        getDato(65).setDato(moneda + " · " + cursor.getString(1));
                        // The exchange rate is hidden when the country's currency matches the
                        // configured currency.
                        if (moneda.equals(rutinas.getConfig().getMoneda().getID())) {
                            getDato(85).setIsOculto(true);  // Tipo Cambio
                        } else {
                            getDato(85).setIsOculto(oculto(20));  // Tipo Cambio
                        }
                        getDato(85).setIsObligatorio(obligatorio(20));  // Tipo Cambio
                        getDato(85).setID("0");
                        getDato(85).setDato(getString(R.string.auto));

                        total = Double.valueOf(getDato(78).getID());
                        getDato(78).setDato(rutinas.dec2.format(total) + " " + cursor.getString(2));
                    }
                    cursor.close();

                    // Desglose Base/IVA
                    total = total();
                    // Rates, IVA amounts and the second and third bases are cleared, so the whole
                    // total is redistributed by base().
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
                        // Field 88 is required only for manual EM invoices in an EU country. Field
                        // 91 is required only for Spain ("ES") and is hidden otherwise or when
                        // manual is 0.
                        getDato(88).setIsObligatorio(em && (manual == 1) && ue);
                        getDato(91).setIsObligatorio(em && (manual == 1) && pais.equals("ES"));

                        getDato(91).setIsOculto((manual == 0) || !pais.equals("ES"));
                    }
                }
                break;

            default:
                // Custom fields start at 101. An empty choice shows the n/a text and is required
                // only if the subfield is configured as mandatory.
                if (estado >= 101) {    // Personalizados
                    if (id.isEmpty()) {
                        dato.setID("");
                        dato.setDato(getString(R.string.na));
                        dato.setIsObligatorio(rutinas.getSubCampo().getObligatorio() == 1);
                    } else {
                        dato.setID(id);
                        dato.setDato(type);
                        dato.setIsObligatorio(false);
                    }
                }
                break;
        }

        // actualizo datos
        ((GastoActivity) getActivity()).actualizarMod(true);
        refreshList();
    }

    // Pick datos Aprobacion
    private void seleccionarDatoResultAprobacion(int estado, String title, String type, String id, String origin) {

        // Only the validated amount (estado 3) is handled; other estados still refresh the list
        // and resend.
        Data dato = getDatoAprobacion(estado);
        double total;

        switch (estado) {

            case 3:    // Importe validado
                total = Double.valueOf(id);
                dato.setID(rutinas.dec2C.format(total).replace(",", "."));
                // The validated amount is always shown in the configured currency, not the expense
                // currency.
                dato.setDato(rutinas.dec2.format(total) + " " + rutinas.getConfig().getMoneda().getID());
                break;
        }

        // actualizo datos
        refreshListAprobacion();
        // The progress bar is shown before the approval request is sent.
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
        out.setToken(rutinas.getConfig().getUser().getToken());
        out.setServer(rutinas.getConfig().getServer());
        out.setBDD(rutinas.getConfig().getBDD());

        // Cargo la informacion de gastos a enviar
        out.setGastos(new ArrayList<SendGasto>());
        // Each request carries exactly one expense.
        out.getGastos().add(gasto.Clone());
        return out;
    }

    // Enviar Gasto de Aprobacion
    private SendGastoIV sendAprobacion() {

        // Cargo datos generales
        SendGastoIV out = new SendGastoIV();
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
        out.setImporteValidado(Double.valueOf(getDatoAprobacion(3).getID()));

        // Tipo del gasto
        out.setTipo(gasto.getTipo());

        return out;
    }


    //----------------------------------------------------------------------------------------------
    // Calculo Bases
    //----------------------------------------------------------------------------------------------
    private void setBases(final Data data, SendGasto gasto) {

        // Dialog for up to three base/rate/IVA groups. Zero values are shown as blank and blanks
        // are read back as zero.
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
                // A rate outside 0 to 100 is reset to 0. That setText triggers the rate watcher
                // once more, which then sees 0 and stops.
                if (pi > 100 || pi < 0) {
                    edtPI1.setText("0");
                    pi = 0;
                }
                // Example: base 100 and rate 21 give IVA 21, written as "21.00". The comma is
                // replaced so locales using a decimal comma still produce a dot.
                double iva = bi * pi / 100;
                edtI1.setText(String.format(Locale.getDefault(), "%.2f", iva).replace(",", "."));
            }
        });

        // The same calculation runs when either the base or the rate changes, so IVA follows
        // whichever is edited last.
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


        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), (dialog, id) -> {
                    // The typed IVA amounts are stored as shown, even if the user overrode the
                    // calculated value.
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
                    // The new total goes through the normal pick path for this field.
                    // String.valueOf always uses a dot, so it parses back.
                    seleccionarDatoResult(data.getEstado(), data.getTitulo(), "", String.valueOf(total), "");
                })
                .setNegativeButton(getString(R.string.cancel), (dialog, id) -> dialog.cancel());

        AlertDialog alertDialog = alertDialogBuilder.create();
        // Opens the keyboard together with the dialog.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    //----------------------------------------------------------------------------------------------
    // Lista seleccion
    //----------------------------------------------------------------------------------------------
    // Calendario fecha
    private void setDate(final Data data) {

        int myear;
        int mmonth;
        int mday;

        // The ID holds the date as digits: characters 0-3 are the year, 4-5 the month (1-12) and
        // 6-7 the day. An empty ID starts the picker at today.
        if (data.getID().isEmpty()) {
            Calendar calendar = Calendar.getInstance();
            myear = calendar.get(Calendar.YEAR);
            mmonth = calendar.get(Calendar.MONTH);
            mday = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            myear = Integer.valueOf(data.getID().substring(0, 4));
            // The picker months are 0-based, so 1 is subtracted here and added back in the
            // callback. For example, "03" becomes 2.
            mmonth = Integer.valueOf(data.getID().substring(4, 6)) - 1;
            mday = Integer.valueOf(data.getID().substring(6, 8));
        }

        DatePickerDialog datePickerDialog;
        datePickerDialog = new DatePickerDialog(getContext(), (view, year, month, day) -> {
            String fecha = rutinas.dataToString(year, month + 1, day);
            String camp = rutinas.hoy(fecha);
            seleccionarDatoResult(data.getEstado(), data.getTitulo(), camp, fecha, "");
        }, myear, mmonth, mday);
        // Cancelling sends an empty id, which leaves the date unchanged but still marks the
        // expense modified.
        datePickerDialog.setOnCancelListener(dialog ->
                seleccionarDatoResult(data.getEstado(), data.getTitulo(), "", "", ""));
        datePickerDialog.show();
    }

    // Calendario hora
    private void setHour(final Data data) {
        int mhour;
        int mminute;
        if (data.getID().isEmpty()) {
            Calendar calendar = Calendar.getInstance();
            mhour = calendar.get(Calendar.HOUR_OF_DAY);
            mminute = calendar.get(Calendar.MINUTE);
        } else {
            // The ID holds the time as "HHmm" digits, for example "0930" is 9 hours and 30
            // minutes.
            mhour = Integer.valueOf(data.getID().substring(0, 2));
            mminute = Integer.valueOf(data.getID().substring(2, 4));
        }
        TimePickerDialog timePickerDialog;
        timePickerDialog = new TimePickerDialog(getContext(), (view, hour, minute) -> {
            // Both hours and minutes are zero-padded to two digits, so the result is always four
            // characters.
            String hora = String.format(Locale.getDefault(), "%02d", hour) + String.format(Locale.getDefault(), "%02d", minute);
            seleccionarDatoResult(data.getEstado(), data.getTitulo(), hora, hora, "");
        }, mhour, mminute, true);
        timePickerDialog.setOnCancelListener(dialog ->
                seleccionarDatoResult(data.getEstado(), data.getTitulo(), "", "", ""));
        timePickerDialog.show();
    }

    // Texto notas
    private void setNote(Data data, int length) {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_note, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(view);

        TextView txtTitulo = view.findViewById(R.id.textView);
        final EditText edtText = view.findViewById(R.id.editText);

        txtTitulo.setText(data.getTitulo());
        edtText.setText(data.getID());
        // The length limit applies to typing. Text already in the ID is set before the filter is
        // installed.
        edtText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        edtText.selectAll();

        // Cancelling this dialog does not call seleccionarDatoResult, so the expense is not marked
        // modified. An empty text is still passed through as a result.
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

}
