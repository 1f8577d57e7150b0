package com.caldadex.gv;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Expense detail tab: approval values, database lookups for fields and currency or country names,
// saving the expense, and handling a selected row.
public class GastoTabDetalles extends Fragment {

    private final Rutinas rutinas = Rutinas.getInstance();

    private ProgressBar wait;

    private final List<Data> dataList = new ArrayList<>();
    private final List<Data> dataListAprobacion = new ArrayList<>();
    private ListView lst;
    private ListView lstAprobacion;

    private SendGasto gasto;

    private String moneda;
    private String pais;
    private int ivaIncluido;
    private int manual;
    private int estado;
    /**
     * Recomputed by saveOn after each list refresh.
     */
    private boolean canSave;
    private boolean viajeClosed;
    private boolean proyectoClosed;
    private boolean subProyectoClosed;
    private boolean em;
    private boolean ue;
    private String fecha;
    private String hora;

    private void mostrarAprobacion() {
        // Appends without clearing, so a second call lists rows 3 and 4 twice.
        dataListAprobacion.add(new Data(3, getString(R.string.importev), rutinas.dec2.format(rutinas.getData().getIV()) + " " + rutinas.getConfig().getMoneda().getID(), String.valueOf(rutinas.getData().getIV()), false, false));
        // When getSL is true, row 4 shows a fixed text with value "0" instead of an amount.
        if (rutinas.getData().getSL()) {
            dataListAprobacion.add(new Data(4, getString(R.string.importel), getString(R.string.importesl), "0", false, false));
        } else {
            dataListAprobacion.add(new Data(4, getString(R.string.importel), rutinas.dec2.format(rutinas.getData().getIL()) + " " + rutinas.getConfig().getMoneda().getID(), String.valueOf(rutinas.getData().getIL()), false, false));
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
        String nombreMoneda = "(na)";
        String SQL = "SELECT ifNull(Nombre,'(na)') FROM Monedas " +
                "WHERE Moneda=?";
        // "(na)" covers both a missing row and a NULL Nombre. String.valueOf turns a null moneda
        // into the text "null", which is then looked up as is.
        Cursor c = rutinas.db.rawQuery(SQL, new String[]{String.valueOf(moneda)});
        if (c.moveToFirst())
            nombreMoneda = c.getString(0);
        c.close();
        return nombreMoneda;
    }

    private String nombrePais() {
        String nombrePais = "(na)";
        String SQL = "SELECT ifNull(Nombre,'(na)') FROM Paises " +
                "WHERE Pais=?";
        // Same fallback as nombreMoneda; a null pais is looked up as the text "null".
        Cursor c = rutinas.db.rawQuery(SQL, new String[]{String.valueOf(pais)});
        if (c.moveToFirst())
            nombrePais = c.getString(0);
        c.close();
        return nombrePais;
    }
    //endregion

    //region Funciones
    private Boolean obligatorio(int campo) {
        Boolean error = false;
        String SQL = "SELECT obligatorio FROM CamposGasto WHERE ID=" + campo + " and Tipo=" + rutinas.getTipoGasto();
        Cursor c = rutinas.db.rawQuery(SQL, null);
        // Field 20 is never mandatory when the expense currency matches the configured one, and a
        // missing row also gives false. moneda is read only for field 20, so other fields work
        // with a null moneda.
        if ((c.moveToFirst()) && ((campo != 20) || !moneda.equals(rutinas.getConfig().getMoneda().getID())))
            error = c.getInt(0) == 1;
        c.close();
        return error;
    }

    private Boolean oculto(int campo) {
        Boolean oculto = true;
        // Field 20 is hidden without a lookup when the currency matches the configured one. For
        // any other field a missing row means visible.
        if ((campo != 20) || !moneda.equals(rutinas.getConfig().getMoneda().getID())) {
            String SQL = "SELECT oculto FROM CamposGasto WHERE ID=" + campo + " and Tipo=" + rutinas.getTipoGasto();
            Cursor c = rutinas.db.rawQuery(SQL, null);
            oculto = c.moveToFirst() && c.getInt(0) == 1;
            c.close();
        }
        return oculto;
    }

    private Boolean ocultoDefecto(int campo) {
        Boolean oculto = false;
        // Reads the row for Tipo 98 instead of the current expense type; a missing row means
        // visible.
        String SQL = "SELECT oculto FROM CamposGasto WHERE ID=" + campo + " and Tipo=98";
        Cursor c = rutinas.db.rawQuery(SQL, null);
        if (c.moveToFirst())
            oculto = c.getInt(0) == 1;
        c.close();
        // Hiding field 25 by default also resets gasto's cambio to 0.0, but only once gasto is
        // set.
        if (oculto)
            if (campo == 25)
                if (gasto != null)
                    gasto.setCambio(0.0);
        return oculto;
    }

    private void refreshList() {
        // The first visible position is read before the adapter is replaced, and setSelection
        // restores it afterwards.
        int index = lst.getFirstVisiblePosition();
        lst.setAdapter(null);
        lst.setAdapter(new DataListDoubleAdapter(getContext(), dataList));
        lst.setSelection(index);
        wait.setVisibility(View.GONE);
        // Whether saving is allowed is re-evaluated after every refresh.
        saveOn();
    }

    private void refreshListAprobacion() {
        int index = lstAprobacion.getFirstVisiblePosition();
        lstAprobacion.setAdapter(null);
        lstAprobacion.setAdapter(new DataListDoubleAdapter(getContext(), dataListAprobacion));
        lstAprobacion.setSelection(index);
        saveOn();
    }

    public void save() {
        // Common fields first. The switch then fills only the rows each expense type has, and
        // types not listed keep just these common fields.
        wait.setVisibility(View.VISIBLE);
        gasto.setFecha(fecha);
        gasto.setHora(hora);
        gasto.setPais(pais);
        gasto.setMoneda(moneda);
        gasto.setIvaIncluido(String.valueOf(ivaIncluido));
        gasto.setEntradaManual(String.valueOf(manual));
        switch (rutinas.getTipoGasto()) {
            // Types 1 and 11 have no card, exchange-rate or ticket rows, so Canarias is forced to
            // "0" and TicketFactura to "1".
            case 1:     //Quilometrico
                gasto.setRuta(getDato(83).getID());
                gasto.setCanarias("0");
                gasto.setTicketFactura("1");
                gasto.setKmsSalida(Double.valueOf((getDato(60).getID())));
                gasto.setFotoSalida(getDato(76).getFoto());
                gasto.setFotoSalidaStamp(getDato(76).getID());
                gasto.setKmsLlegada(Double.valueOf((getDato(61).getID())));
                gasto.setFotoLlegada(getDato(77).getFoto());
                gasto.setFotoLlegadaStamp(getDato(77).getID());
                gasto.setKmsTotal(Double.valueOf((getDato(62).getID())));
                gasto.setEmpresaVisitada(getDato(68).getID());
                gasto.setProyecto(getDato(73).getID());
                gasto.setSubproyecto(getDato(86).getID());
                // An empty DNI on row 74 means no trip: empty DNI and origin, counter "0".
                if (getDato(74).getDNI().isEmpty()) {
                    gasto.setDNIViaje("");
                    gasto.setContadorViaje("0");
                    gasto.setOrigenViaje("");
                } else {
                    gasto.setDNIViaje(getDato(74).getDNI());
                    gasto.setContadorViaje(getDato(74).getID());
                    gasto.setOrigenViaje(getDato(74).getOrigen());
                }
                gasto.setNota(getDato(75).getID());
                break;
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            case 12:
                gasto.setCambio(Double.valueOf(getDato(85).getID()));
                // Keeps the text before the first " · ", so "A · B" gives "A". Text without the
                // separator is kept whole.
                gasto.setTarjeta(getDato(63).getDato().split(" · ")[0]);
                gasto.setTarjetaID(getDato(63).getID());
                gasto.setCanarias(String.valueOf(getDato(64).getSwitch()));
                gasto.setTicketFactura(getDato(66).getID());
                gasto.setProyecto(getDato(73).getID());
                gasto.setSubproyecto(getDato(86).getID());
                if (getDato(74).getDNI().isEmpty()) {
                    gasto.setDNIViaje("");
                    gasto.setContadorViaje("0");
                    gasto.setOrigenViaje("");
                } else {
                    gasto.setDNIViaje(getDato(74).getDNI());
                    gasto.setContadorViaje(getDato(74).getID());
                    gasto.setOrigenViaje(getDato(74).getOrigen());
                }
                gasto.setNota(getDato(75).getID());
                break;
            case 5:
            case 13:
                gasto.setCambio(Double.valueOf(getDato(85).getID()));
                gasto.setTarjeta(getDato(63).getDato().split(" · ")[0]);
                gasto.setTarjetaID(getDato(63).getID());
                gasto.setInvitados(getDato(67).getID());
                gasto.setEmpresaVisitada(getDato(68).getID());
                gasto.setCanarias(String.valueOf(getDato(64).getSwitch()));
                gasto.setTicketFactura(getDato(66).getID());
                gasto.setProyecto(getDato(73).getID());
                gasto.setSubproyecto(getDato(86).getID());
                if (getDato(74).getDNI().isEmpty()) {
                    gasto.setDNIViaje("");
                    gasto.setContadorViaje("0");
                    gasto.setOrigenViaje("");
                } else {
                    gasto.setDNIViaje(getDato(74).getDNI());
                    gasto.setContadorViaje(getDato(74).getID());
                    gasto.setOrigenViaje(getDato(74).getOrigen());
                }
                gasto.setNota(getDato(75).getID());
                break;
            case 6:     //Transporte
                gasto.setCambio(Double.valueOf(getDato(85).getID()));
                gasto.setTarjeta(getDato(63).getDato().split(" · ")[0]);
                gasto.setTarjetaID(getDato(63).getID());
                gasto.setTipoTransporte(getDato(69).getID());
                gasto.setOrigen(getDato(70).getID());
                gasto.setDestino(getDato(71).getID());
                gasto.setCanarias(String.valueOf(getDato(64).getSwitch()));
                gasto.setTicketFactura(getDato(66).getID());
                gasto.setProyecto(getDato(73).getID());
                gasto.setSubproyecto(getDato(86).getID());
                if (getDato(74).getDNI().isEmpty()) {
                    gasto.setDNIViaje("");
                    gasto.setContadorViaje("0");
                    gasto.setOrigenViaje("");
                } else {
                    gasto.setDNIViaje(getDato(74).getDNI());
                    gasto.setContadorViaje(getDato(74).getID());
                    gasto.setOrigenViaje(getDato(74).getOrigen());
                }
                gasto.setNota(getDato(75).getID());
                break;
            case 7:     //Hotel
                gasto.setCambio(Double.valueOf(getDato(85).getID()));
                gasto.setTarjeta(getDato(63).getDato().split(" · ")[0]);
                gasto.setTarjetaID(getDato(63).getID());
                gasto.setNoches(getDato(84).getID());
                gasto.setCanarias(String.valueOf(getDato(64).getSwitch()));
                gasto.setTicketFactura(getDato(66).getID());
                gasto.setProyecto(getDato(73).getID());
                gasto.setSubproyecto(getDato(86).getID());
                if (getDato(74).getDNI().isEmpty()) {
                    gasto.setDNIViaje("");
                    gasto.setContadorViaje("0");
                    gasto.setOrigenViaje("");
                } else {
                    gasto.setDNIViaje(getDato(74).getDNI());
                    gasto.setContadorViaje(getDato(74).getID());
                    gasto.setOrigenViaje(getDato(74).getOrigen());
                }
                gasto.setNota(getDato(75).getID());
                break;
            case 10:
                gasto.setCambio(Double.valueOf(getDato(85).getID()));
                gasto.setTarjeta(getDato(63).getDato().split(" · ")[0]);
                gasto.setTarjetaID(getDato(63).getID());
                gasto.setDescripcion(getDato(72).getID());
                gasto.setCanarias(String.valueOf(getDato(64).getSwitch()));
                gasto.setTicketFactura(getDato(66).getID());
                gasto.setProyecto(getDato(73).getID());
                gasto.setSubproyecto(getDato(86).getID());
                if (getDato(74).getDNI().isEmpty()) {
                    gasto.setDNIViaje("");
                    gasto.setContadorViaje("0");
                    gasto.setOrigenViaje("");
                } else {
                    gasto.setDNIViaje(getDato(74).getDNI());
                    gasto.setContadorViaje(getDato(74).getID());
                    gasto.setOrigenViaje(getDato(74).getOrigen());
                }
                gasto.setNota(getDato(75).getID());
                break;
            case 11:
                gasto.setCanarias("0");
                gasto.setTicketFactura("1");
                gasto.setFotoSalida(getDato(76).getFoto());
                gasto.setFotoSalidaStamp(getDato(76).getID());
                gasto.setProyecto(getDato(73).getID());
                gasto.setSubproyecto(getDato(86).getID());
                if (getDato(74).getDNI().isEmpty()) {
                    gasto.setDNIViaje("");
                    gasto.setContadorViaje("0");
                    gasto.setOrigenViaje("");
                } else {
                    gasto.setDNIViaje(getDato(74).getDNI());
                    gasto.setContadorViaje(getDato(74).getID());
                    gasto.setOrigenViaje(getDato(74).getOrigen());
                }
                gasto.setNota(getDato(75).getID());
                break;
        }
        // Row 78 must hold a parseable number for every expense type.
        gasto.setTotal(Double.valueOf(getDato(78).getID()));
        // Invoice details go out only for types other than 1 and 11, and only when
        // getControlFacturaEM is above zero.
        if ((rutinas.getTipoGasto() != 1) && (rutinas.getTipoGasto() != 11) && (rutinas.getConfig().getControlFacturaEM() > 0)) {
            gasto.setNIF(getDato(88).getID());
            gasto.setRS(getDato(89).getID());
            gasto.setNumFac(getDato(90).getID());
            // Postal code is sent only for "ES". It relies on the country set from pais at the
            // start of this method.
            if (gasto.getPais().equals("ES"))
                gasto.setCP(getDato(91).getID());
            else
                gasto.setCP("");
            gasto.setPoblacion(getDato(92).getID());
        }
        // Only rows at 101 or above are custom subfields; the fixed rows were copied into gasto
        // one by one above.
        for (Data dato : dataList) {
            if (dato.getEstado() >= 101) {
                Boolean modificado = false;
                for (SendSubgasto subgasto : gasto.getSubgastos())
                    if (Integer.valueOf(subgasto.getCampo()) == (dato.getEstado() - 101)) {
                        subgasto.setValor(dato.getID());
                        modificado = true;
                        break;
                    }
                if (!modificado)
                    gasto.getSubgastos().add(new SendSubgasto((dato.getEstado() - 101), dato.getID()));
            }
        }
        // For estado 600 the pending photo in rutinas is converted, stored back in rutinas and
        // sent as the start photo. Its stamp is the current date and time. Types 1 and 11 keep the
        // row 76 photo set in the switch.
        if ((estado == 600) && ((rutinas.getTipoGasto() != 1) && (rutinas.getTipoGasto() != 11))) {
            rutinas.setFoto(convertImage(rutinas.getFoto()));
            gasto.setFotoSalida(rutinas.getFoto());
            gasto.setFotoSalidaStamp(rutinas.hoy() + " " + rutinas.ahora(rutinas.ahoraSeg()));
        }
        setService();
    }

    private void saveGasto() {
        if (canSave) {
            // With estado 600, on types other than 1 and 11, a photo is taken instead of saving;
            // save is not called on this path.
            if (rutinas.estado == 600) {
                if ((rutinas.getTipoGasto() != 1) && (rutinas.getTipoGasto() != 11)) {
                    rutinas.menuFoto = 0;
                    ((GastoActivity) getActivity()).makeFoto();
                } else
                    save();
            } else
                save();
        } else {
            // Messages are checked in order: trip, then project, then subproject. The generic
            // message covers invalid fields.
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

    private void saveOn() {
        boolean enabled = true;
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getIsObligatorio()) {
                // Subfield rows above 101 only need a non-empty value. Row 101 itself and the
                // fixed rows go through the numeric check below.
                if (dataList.get(i).getEstado() > 101)
                    enabled = !dataList.get(i).getID().isEmpty();
                else {
                    if (rutinas.isNumber(dataList.get(i).getID()) && !rutinas.isZeros(dataList.get(i).getID()))
                        enabled = !((Double.valueOf(dataList.get(i).getID()) == 0) && ((Double.valueOf(dataList.get(i).getID()) != 0) || (dataList.get(i).getEstado() != 67)) && (dataList.get(i).getEstado() != 84));
                    else
                        enabled = !dataList.get(i).getID().isEmpty();
                }
                // Each mandatory row overwrites enabled, so this break keeps the first failure.
                // Without it, a later valid row would turn saving back on.
                if (!enabled)
                    break;
            }
        }
        if (enabled && (rutinas.getTipoGasto() == 1)) {
            // Comma decimals are accepted: "12,5" parses as 12.5. The value must still be numeric,
            // because Double.valueOf throws on anything else, including an empty string.
            if (getDato(60).getIsObligatorio())
                enabled = enabled && (Double.valueOf(getDato(60).getID().replace(",", ".")) > 0);
            if (getDato(61).getIsObligatorio())
                enabled = enabled && (Double.valueOf(getDato(61).getID().replace(",", ".")) > 0);
            if (getDato(62).getIsObligatorio())
                enabled = enabled && (Double.valueOf(getDato(62).getID().replace(",", ".")) > 0);
            // A negative total distance is rejected whether or not the row is mandatory. The
            // warning appears every time saveOn runs with such a value.
            if (Double.valueOf(getDato(62).getID().replace(",", ".")) < 0) {
                enabled = false;
                messageBox(getString(R.string.kmsr), getString(R.string.alert_kms));
            }
        }
        // A closed trip, project or subproject blocks saving even when every field is valid.
        canSave = enabled && !viajeClosed && !proyectoClosed && !subProyectoClosed;
    }
    //endregion

    private void seleccionarDato(int dma) {
        Data d = dataList.get(dma);
        // No row reacts to selection unless the activity's canUpdate is set.
        if (((GastoActivity) getActivity()).canUpdate) {
            boolean refresh = false;
            switch (d.getEstado()) {
                case 60: // Kms Salida
                case 61: // Kms llegada
                case 85: // Cambio
                    setNumber(d, true, false);
                    break;
                case 62: // Kms Total
                    // Total distance is typed by hand only when route row 83 is "0".
                    if (getDato(83).getID().equals("0"))
                        setNumber(d, true, false);
                    break;
                case 63: // [Tarjeta]
                case 74: // [Viaje]
                case 64: // Canarias
                case 65:
                case 69: // Tipo Transporte
                case 83: // [Ruta]
                    ((GastoActivity) getActivity()).seleccionarDato(d.getEstado(), d.getID());
                    break;
                case 73: // Proyecto
                    // Inside a report, the project picker opens only when getInformeXProyecto is
                    // false.
                    if (((GastoActivity) getActivity()).inInforme) {
                        if (!rutinas.getConfig().getInformeXProyecto())
                            ((GastoActivity) getActivity()).seleccionarDato(d.getEstado(), d.getID());
                    } else
                        ((GastoActivity) getActivity()).seleccionarDato(d.getEstado(), d.getID());
                    break;
                case 79: // Fecha
                case 80: // Fecha
                    setDate(d);
                    break;
                case 67: // Invitados
                case 84: // Noches
                    setNumber(d, false, false);
                    break;
                case 68: // Empresa visitada
                case 72: // Descripcion
                    setText(d, 35);
                    break;
                case 70: // Origen
                case 71: // Destino
                    setText(d, 50);
                    break;
                case 75: // Comentarios
                    setNote(d, 100);
                    break;
                case 76: // Foto Inicio
                    // menuFoto 2 and 3 record which photo is handled. A row with an ID but no
                    // image goes through foto(), an empty ID starts a capture, and an existing
                    // image is shown.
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
                case 77: // Foto Fin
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
                case 78: // Total
                    // With IVA included the total is one amount; otherwise it is entered as bases
                    // through setBases.
                    if (ivaIncluido == 1)
                        setNumber(d, true, true);
                    else
                        setBases(d, gasto);
                    break;
                case 86: // Subproyecto
                    // The current project from row 73 is passed through rutinas before the
                    // subproject picker opens.
                    rutinas.setProyecto(getDato(73).getID());
                    ((GastoActivity) getActivity()).seleccionarDato(d.getEstado(), d.getID());
                    break;
                case 88: // NIF
                    setText(d, 20);
                    break;
                case 89: // Razón social
                case 90: // Número de factura
                    setText(d, 40);
                    break;
                case 91: // Código postal
                    setText(d, 5);
                    break;
                case 92: // Población
                    setText(d, 50);
                    break;
                case 66: // Tipo factura
                    {
                        int tFactura;
                        // ID 1 switches to 2 and any other value back to 1. The ID must parse as
                        // an integer.
                        if (Integer.valueOf(d.getID()) == 1) {
                            ivaIncluido = 0;
                            tFactura = 2;
                        } else {
                            // Going back to 1 zeros every VAT rate and amount and bases 2 and 3.
                            // base() then receives the total that was read before this reset.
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
                        // em holds only when getControlFacturaEM is exactly 1 and the row is now
                        // 2. Rows 88-92 are adjusted whenever it is above zero, so other positive
                        // values leave them optional.
                        em = (rutinas.getConfig().getControlFacturaEM() == 1) && (tFactura == 2);
                        if ((rutinas.getTipoGasto() != 1) && (rutinas.getTipoGasto() != 11) && (rutinas.getConfig().getControlFacturaEM() > 0)) {
                            getDato(88).setIsObligatorio(em && (manual == 1) && ue);
                            getDato(89).setIsObligatorio(em && (manual == 1));
                            getDato(90).setIsObligatorio(em && (manual == 1));
                            // Postal code is mandatory only for "ES"; NIF additionally needs ue.
                            getDato(91).setIsObligatorio(em && (manual == 1) && pais.equals("ES"));
                            getDato(92).setIsObligatorio(em && (manual == 1));
                        }
                        // Manual entry switching to 2 opens the total editor at once. ivaIncluido
                        // is now 0, so this call reaches setBases. Row 78 must be in dataList, or
                        // indexOf gives -1 and get throws.
                        if ((manual == 1) && (tFactura == 2))
                            seleccionarDato(dataList.indexOf(getDato(78)));
                        // Only this toggle sets refresh. The other branches hand off to editors
                        // and leave the list alone here.
                        refresh = true;
                    }
                    break;
                default:
                    if (d.getEstado() >= 101) {
                        // Subfield rows map to campo estado minus 101. Selection 1 opens a picker;
                        // otherwise formato 1 to 5 picks the editor, and any other formato does
                        // nothing.
                        rutinas.setSubCampo(subCampo((d.getEstado() - 101), d.getTitulo()));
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
            if (refresh) {
                ((GastoActivity) getActivity()).actualizarMod(true);
                refreshList();
            }
        }
    }
}
