package com.caldadex.gv;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import java.util.ArrayList;
import java.util.List;

// Expense detail tab. mostrar() fills the detail list: it reads the expense and trip state, shows
// closed-state alerts, updates the header and builds the set of fields for each expense type.
public class GastoTabDetalles extends Fragment {

    /**
     * Shared Rutinas instance. mostrar() writes the trip into it and reads the expense type,
     * configuration and formatters from it.
     */
    private final Rutinas rutinas = Rutinas.getInstance();
    private SendGasto gasto;
    private ListView lst;
    /**
     * Final and reused: mostrar() clears and refills this same list on every call.
     */
    private final List<Data> dataList = new ArrayList<Data>();
    private ProgressBar wait;
    private Switch swEM;

    private String pais;
    /**
     * ue and em are recomputed at the start of every mostrar() call.
     */
    private boolean ue;
    private boolean em;

    private int estado;
    /**
     * Compared with 1 and 0 throughout. Any other value makes the total and date rows visible but
     * not required.
     */
    private int manual;

    /**
     * Set to true by the closed-state alerts in mostrar() and never cleared there.
     */
    private boolean viajeClosed;
    private boolean proyectoClosed;
    private boolean subProyectoClosed;

    /**
     * Rebuilds the detail rows for the current expense. A cerrado parameter counts as closed only
     * when it equals 1. Proyecto, SubProyecto and Viaje are names appended after the codes in the
     * row labels. Must run while the fragment is attached to a GastoActivity, since it calls
     * getString() and casts getActivity().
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

        String datMoneda = nombreMoneda();
        String datPais = nombrePais();
        // Assigned before the rows are built because the postal code row compares it with "ES". A
        // null country makes that comparison throw.
        pais = gasto.getPais();
        ue = uePais();

        // em needs getControlFacturaEM() to be exactly 1, while the invoice block below is shown
        // for any value above 0. With a value of 2 the invoice rows still appear, but none of them
        // can become required. getTicketFactura() must not be null here.
        em = rutinas.getConfig().getControlFacturaEM() == 1 && gasto.getTicketFactura().equals("2");

        rutinas.getViaje().setDNI(gasto.getDNIViaje());
        // Integer.valueOf throws NumberFormatException on an empty or non-numeric counter. That
        // aborts mostrar() before any row is built and before the progress bar is hidden. The trip
        // values are written into the shared Rutinas viaje object on every call, even when the
        // expense has no trip.
        rutinas.getViaje().setContador(Integer.valueOf(gasto.getContadorViaje()));
        rutinas.getViaje().setOrigen(gasto.getOrigenViaje());
        rutinas.getViaje().setInicio(DesdeViaje);
        rutinas.getViaje().setFin(HastaViaje);
        rutinas.getViaje().setCerrado(cerradoViaje);
        rutinas.getViaje().setContadorA(descrViaje);

        // Only one alert is shown, in this priority: trip and project, then trip, then project,
        // then subproject. The subproject flag is therefore set only when neither the trip nor the
        // project is closed. The flags are only ever set to true here, so a later call with open
        // values does not clear them.
        if (estado == 600) {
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

        // In state 600 the header is set without arguments. Otherwise type 1 shows the visited
        // company and other types show the RS name. Each shows the date and the total formatted
        // through dec2, followed by the currency code.
        if (estado == 600) {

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

        // Cleared first so a repeated call rebuilds the rows instead of appending a second copy.
        // The total and date rows that follow are hidden unless manual is 1 and are required only
        // when it is 1.
        dataList.clear();

        // TOTAL *************************************************************************************************************************
        dataList.add(new Data(78, getString(R.string.total), rutinas.dec2.format(gasto.getTotal()) + " " + gasto.getMoneda(), String.valueOf(gasto.getTotal()), manual == 1, manual == 0));

        // FECHA *************************************************************************************************************************
        dataList.add(new Data(79, getString(R.string.fecha), rutinas.hoy(gasto.getFecha()), gasto.getFecha(), manual == 1, manual == 0));

        // FACTURA ***********************************************************************************************************************
        if (rutinas.getTipoGasto() != 1 && rutinas.getTipoGasto() != 11 && rutinas.getConfig().getControlFacturaEM() > 0) {
            // In these invoice rows the fifth argument is the required flag and the sixth the
            // hidden flag, as in the rows that pass obligatorio() and oculto(). All five rows are
            // hidden unless manual is 1 and can be required only when em is true. The NIF row also
            // needs ue.
            dataList.add(new Data(88, getString(R.string.nif), gasto.getNIF(), gasto.getNIF(), em && ue && manual == 1, manual == 0));
            dataList.add(new Data(89, getString(R.string.rs), gasto.getRS(), gasto.getRS(), em && manual == 1, manual == 0));
            dataList.add(new Data(90, getString(R.string.numfac), gasto.getNumFac(), gasto.getNumFac(), em && manual == 1, manual == 0));
            // The postal code row can be required only for country "ES", and it is hidden for
            // every other country whatever manual is.
            dataList.add(new Data(91, getString(R.string.cp), gasto.getCP(), gasto.getCP(), em && manual == 1 && pais.equals("ES"), manual == 0 || !pais.equals("ES")));
            dataList.add(new Data(92, getString(R.string.poblacion), gasto.getPoblacion(), gasto.getPoblacion(), em && manual == 1, manual == 0));
        }

        // ******************************************************************************************************************************
        switch (rutinas.getTipoGasto()) {

            // Type 1 has no payment method, country or currency rows and skips the invoice block.
            // It lists route, kilometres, date, visited company, project, trip, note, and the
            // departure and arrival readings with their photos.
            case 1:

                // A route of "0" means no route and is shown with the none label.
                if (gasto.getRuta().equals("0")) {
                    dataList.add(new Data(83, getString(R.string.ruta), getString(R.string.ninguno), gasto.getRuta(), obligatorio(19), oculto(19)));
                } else {
                    dataList.add(new Data(83, getString(R.string.ruta), gasto.getRuta() + " · " + descrRuta, gasto.getRuta(), obligatorio(19), oculto(19)));
                }

                // Kilometre rows display the value through rutinas.dec1, but the stored value is
                // the unformatted number from String.valueOf.
                dataList.add(new Data(62, getString(R.string.kmsr), rutinas.dec1.format(gasto.getKmsTotal()), String.valueOf(gasto.getKmsTotal()),
                        obligatorio(9), oculto(9)));
                // This date row uses ID 80 and setting 18. It is separate from the manual-mode
                // date row with ID 79 added above.
                dataList.add(new Data(80, getString(R.string.fecha), rutinas.hoy(gasto.getFecha()), gasto.getFecha(), obligatorio(18), oculto(18)));
                dataList.add(new Data(68, getString(R.string.empresav), gasto.getEmpresaVisitada(), gasto.getEmpresaVisitada(), obligatorio(4), oculto(4)));

                if (gasto.getProyecto().isEmpty()) {
                    dataList.add(new Data(73, etiquetaIdioma("Proyecto"), getString(R.string.ninguno), "", obligatorio(5), oculto(5)));
                    // With no project, the subproject row is shown as none too. The subproject row
                    // is hidden whenever permiteSubProyecto is false and can be required only when
                    // it is true.
                    dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                } else {
                    if (cerradoProyecto == 1) {
                        dataList.add(new Data(73, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto + " " + getString(R.string.closed), gasto.getProyecto(), obligatorio(5), oculto(5)));
                    } else {
                        dataList.add(new Data(73, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto, gasto.getProyecto(), obligatorio(5), oculto(5)));
                    }

                    if (gasto.getSubproyecto().isEmpty()) {
                        dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                    } else {
                        if (cerradoSubProyecto == 1) {
                            dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto + " " + getString(R.string.closed), gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        } else {
                            dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto, gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        }
                    }
                }

                // Without a trip the row keeps "0" as its value, "-" as origin and an empty DNI.
                // The trip row is hidden when the user has no trip access. With a trip, the label
                // uses descrViaje when it is not empty. Otherwise origin and counter are joined
                // with no separator, so origin "A" and counter "12" read as "A12 · " followed by
                // the trip name.
                if (gasto.getDNIViaje().isEmpty()) {
                    dataList.add(new Data(74, getString(R.string.viaje), getString(R.string.ninguno), "0", obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), "-", ""));
                } else {
                    if (cerradoViaje == 1) {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(74, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(74, getString(R.string.viaje), descrViaje + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    } else {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(74, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(74, getString(R.string.viaje), descrViaje + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    }
                }

                dataList.add(new Data(75, getString(R.string.nota), gasto.getNota(), gasto.getNota(), obligatorio(6), oculto(6)));
                dataList.add(new Data(60, getString(R.string.kmss), rutinas.dec1.format(gasto.getKmsSalida()), String.valueOf(gasto.getKmsSalida()), obligatorio(7), oculto(7)));
                // An empty photo stamp shows the none label with an empty value. The departure and
                // arrival photos share setting 15, so they are required or hidden together.
                if (gasto.getFotoSalidaStamp().isEmpty()) {
                    dataList.add(new Data(76, getString(R.string.fotos), getString(R.string.ninguna), "", obligatorio(15), oculto(15)));
                } else {
                    dataList.add(new Data(76, getString(R.string.fotos), getString(R.string.foto2), gasto.getFotoSalidaStamp(), obligatorio(15), oculto(15)));
                }
                dataList.add(new Data(61, getString(R.string.kmsl), rutinas.dec1.format(gasto.getKmsLlegada()), String.valueOf(gasto.getKmsLlegada()), obligatorio(8), oculto(8)));
                if (gasto.getFotoLlegadaStamp().isEmpty()) {
                    dataList.add(new Data(77, getString(R.string.fotol), getString(R.string.ninguna), "", obligatorio(15), oculto(15)));
                } else {
                    dataList.add(new Data(77, getString(R.string.fotol), getString(R.string.foto2), gasto.getFotoLlegadaStamp(), obligatorio(15), oculto(15)));
                }

                break;

            // Type 11 has no payment method, currency or exchange rate rows. Like type 1, it skips
            // the invoice block.
            case 11:

                dataList.add(new Data(80, getString(R.string.fecha), rutinas.hoy(gasto.getFecha()), gasto.getFecha(), obligatorio(18), oculto(18)));
                // The country row is always required and carries the Canarias flag as an extra
                // value. Integer.valueOf throws if getCanarias() is empty or not numeric.
                dataList.add(new Data(64, getString(R.string.pais), gasto.getPais() + " · " + datPais, gasto.getPais(), true, ocultoDefecto(24), Integer.valueOf(gasto.getCanarias()), getString(R.string.canarias)));

                if (gasto.getProyecto().isEmpty()) {
                    dataList.add(new Data(73, etiquetaIdioma("Proyecto"), getString(R.string.ninguno), "", obligatorio(5), oculto(5)));
                    dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                } else {
                    if (cerradoProyecto == 1) {
                        dataList.add(new Data(73, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto + " " + getString(R.string.closed), gasto.getProyecto(), obligatorio(5), oculto(5)));
                    } else {
                        dataList.add(new Data(73, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto, gasto.getProyecto(), obligatorio(5), oculto(5)));
                    }

                    if (gasto.getSubproyecto().isEmpty()) {
                        dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                    } else {
                        if (cerradoSubProyecto == 1) {
                            dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto + " " + getString(R.string.closed), gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        } else {
                            dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto, gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        }
                    }
                }

                if (gasto.getDNIViaje().isEmpty()) {
                    dataList.add(new Data(74, getString(R.string.viaje), getString(R.string.ninguno), "0", obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), "-", ""));
                } else {
                    if (cerradoViaje == 1) {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(74, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(74, getString(R.string.viaje), descrViaje + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    } else {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(74, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(74, getString(R.string.viaje), descrViaje + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    }
                }

                dataList.add(new Data(75, getString(R.string.nota), gasto.getNota(), gasto.getNota(), obligatorio(6), oculto(6)));
                if (gasto.getFotoSalidaStamp().isEmpty()) {
                    dataList.add(new Data(76, getString(R.string.foto), getString(R.string.ninguna), "", obligatorio(15), oculto(15)));
                } else {
                    dataList.add(new Data(76, getString(R.string.foto), getString(R.string.foto2), gasto.getFotoSalidaStamp(), obligatorio(15), oculto(15)));
                }

                break;

            // These six types share one layout: payment method, country, currency, rate, ticket or
            // invoice, project, subproject, trip and note.
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            case 12:

                // A card ID of 0 is shown as cash, with "-" as the value. The payment row is never
                // required.
                if (gasto.getTarjetaID() == 0) {
                    dataList.add(new Data(63, getString(R.string.fp), getString(R.string.metalico), "-", false, ocultoDefecto(23)));
                } else {
                    dataList.add(new Data(63, getString(R.string.fp), gasto.getTarjeta() + " · " + TarjetaDescripcion, String.valueOf(gasto.getTarjetaID()), false, ocultoDefecto(23)));
                }

                dataList.add(new Data(64, getString(R.string.pais), gasto.getPais() + " · " + datPais, gasto.getPais(), true, ocultoDefecto(24), Integer.valueOf(gasto.getCanarias()), getString(R.string.canarias)));
                dataList.add(new Data(65, getString(R.string.moneda), gasto.getMoneda() + " · " + datMoneda, gasto.getMoneda(), true, ocultoDefecto(25)));
                if (gasto.getCambio() == 0) {
                    // An exchange rate of 0 is shown with the automatic label, and "0" is kept as
                    // the value. The rate row is hidden either by its own setting or when
                    // ocultoDefecto(25) hides the currency row, so hiding the currency also hides
                    // the rate.
                    dataList.add(new Data(85, getString(R.string.cambio), getString(R.string.auto), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                } else {
                    dataList.add(new Data(85, getString(R.string.cambio), rutinas.dec8.format(gasto.getCambio()), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                }
                // Integer.valueOf throws if the ticket or invoice code is empty or not numeric,
                // which stops the rest of the list from being built.
                dataList.add(new Data(66, getString(R.string.ticketfra), ticketFra(Integer.valueOf(gasto.getTicketFactura())), gasto.getTicketFactura(), obligatorio(16), oculto(16)));

                // The project, subproject, trip and note rows repeat in every case with the same
                // IDs and settings. A change to one copy has to be made in the others to keep the
                // types consistent.
                if (gasto.getProyecto().isEmpty()) {
                    dataList.add(new Data(73, etiquetaIdioma("Proyecto"), getString(R.string.ninguno), "", obligatorio(5), oculto(5)));
                    dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                } else {
                    if (cerradoProyecto == 1) {
                        dataList.add(new Data(73, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto + " " + getString(R.string.closed), gasto.getProyecto(), obligatorio(5), oculto(5)));
                    } else {
                        dataList.add(new Data(73, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto, gasto.getProyecto(), obligatorio(5), oculto(5)));
                    }

                    if (gasto.getSubproyecto().isEmpty()) {
                        dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                    } else {
                        if (cerradoSubProyecto == 1) {
                            dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto + " " + getString(R.string.closed), gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        } else {
                            dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto, gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        }
                    }
                }

                if (gasto.getDNIViaje().isEmpty()) {
                    dataList.add(new Data(74, getString(R.string.viaje), getString(R.string.ninguno), "0", obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), "-", ""));
                } else {
                    if (cerradoViaje == 1) {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(74, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(74, getString(R.string.viaje), descrViaje + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    } else {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(74, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(74, getString(R.string.viaje), descrViaje + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    }
                }

                dataList.add(new Data(75, getString(R.string.nota), gasto.getNota(), gasto.getNota(), obligatorio(6), oculto(6)));

                break;

            // Type 7 adds nights after the payment method and otherwise follows the shared layout.
            case 7:

                if (gasto.getTarjetaID() == 0) {
                    dataList.add(new Data(63, getString(R.string.fp), getString(R.string.metalico), "-", false, ocultoDefecto(23)));
                } else {
                    dataList.add(new Data(63, getString(R.string.fp), gasto.getTarjeta() + " · " + TarjetaDescripcion, String.valueOf(gasto.getTarjetaID()), false, ocultoDefecto(23)));
                }

                // Nights is required only while it is still empty. Once a value is present the row
                // stops being required, even if obligatorio(17) is true.
                dataList.add(new Data(84, getString(R.string.noches), gasto.getNoches(), gasto.getNoches(), obligatorio(17) && gasto.getNoches().isEmpty(), oculto(17)));
                dataList.add(new Data(64, getString(R.string.pais), gasto.getPais() + " · " + datPais, gasto.getPais(), true, ocultoDefecto(24), Integer.valueOf(gasto.getCanarias()), getString(R.string.canarias)));
                dataList.add(new Data(65, getString(R.string.moneda), gasto.getMoneda() + " · " + datMoneda, gasto.getMoneda(), true, ocultoDefecto(25)));
                if (gasto.getCambio() == 0) {
                    dataList.add(new Data(85, getString(R.string.cambio), getString(R.string.auto), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                } else {
                    dataList.add(new Data(85, getString(R.string.cambio), rutinas.dec8.format(gasto.getCambio()), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                }
                dataList.add(new Data(66, getString(R.string.ticketfra), ticketFra(Integer.valueOf(gasto.getTicketFactura())), gasto.getTicketFactura(), obligatorio(16), oculto(16)));

                if (gasto.getProyecto().isEmpty()) {
                    dataList.add(new Data(73, etiquetaIdioma("Proyecto"), getString(R.string.ninguno), "", obligatorio(5), oculto(5)));
                    dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                } else {
                    if (cerradoProyecto == 1) {
                        dataList.add(new Data(73, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto + " " + getString(R.string.closed), gasto.getProyecto(), obligatorio(5), oculto(5)));
                    } else {
                        dataList.add(new Data(73, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto, gasto.getProyecto(), obligatorio(5), oculto(5)));
                    }

                    if (gasto.getSubproyecto().isEmpty()) {
                        dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                    } else {
                        if (cerradoSubProyecto == 1) {
                            dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto + " " + getString(R.string.closed), gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        } else {
                            dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto, gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        }
                    }
                }

                if (gasto.getDNIViaje().isEmpty()) {
                    dataList.add(new Data(74, getString(R.string.viaje), getString(R.string.ninguno), "0", obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), "-", ""));
                } else {
                    if (cerradoViaje == 1) {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(74, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(74, getString(R.string.viaje), descrViaje + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    } else {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(74, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(74, getString(R.string.viaje), descrViaje + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    }
                }

                dataList.add(new Data(75, getString(R.string.nota), gasto.getNota(), gasto.getNota(), obligatorio(6), oculto(6)));

                break;

            // Types 5 and 13 add guests and visited company after the payment method.
            case 5:
            case 13:

                if (gasto.getTarjetaID() == 0) {
                    dataList.add(new Data(63, getString(R.string.fp), getString(R.string.metalico), "-", false, ocultoDefecto(23)));
                } else {
                    dataList.add(new Data(63, getString(R.string.fp), gasto.getTarjeta() + " · " + TarjetaDescripcion, String.valueOf(gasto.getTarjetaID()), false, ocultoDefecto(23)));
                }

                // Guests are required only while the field is still empty, the same rule as nights
                // in type 7.
                dataList.add(new Data(67, getString(R.string.invitados), gasto.getInvitados(), gasto.getInvitados(), obligatorio(12) && gasto.getInvitados().isEmpty(), oculto(12)));
                dataList.add(new Data(68, getString(R.string.empresav), gasto.getEmpresaVisitada(), gasto.getEmpresaVisitada(), obligatorio(4), oculto(4)));
                dataList.add(new Data(64, getString(R.string.pais), gasto.getPais() + " · " + datPais, gasto.getPais(), true, ocultoDefecto(24), Integer.valueOf(gasto.getCanarias()), getString(R.string.canarias)));
                dataList.add(new Data(65, getString(R.string.moneda), gasto.getMoneda() + " · " + datMoneda, gasto.getMoneda(), true, ocultoDefecto(25)));
                if (gasto.getCambio() == 0) {
                    dataList.add(new Data(85, getString(R.string.cambio), getString(R.string.auto), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                } else {
                    dataList.add(new Data(85, getString(R.string.cambio), rutinas.dec8.format(gasto.getCambio()), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                }
                dataList.add(new Data(66, getString(R.string.ticketfra), ticketFra(Integer.valueOf(gasto.getTicketFactura())), gasto.getTicketFactura(), obligatorio(16), oculto(16)));

                if (gasto.getProyecto().isEmpty()) {
                    dataList.add(new Data(73, etiquetaIdioma("Proyecto"), getString(R.string.ninguno), "", obligatorio(5), oculto(5)));
                    dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                } else {
                    if (cerradoProyecto == 1) {
                        dataList.add(new Data(73, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto + " " + getString(R.string.closed), gasto.getProyecto(), obligatorio(5), oculto(5)));
                    } else {
                        dataList.add(new Data(73, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto, gasto.getProyecto(), obligatorio(5), oculto(5)));
                    }

                    if (gasto.getSubproyecto().isEmpty()) {
                        dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                    } else {
                        if (cerradoSubProyecto == 1) {
                            dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto + " " + getString(R.string.closed), gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        } else {
                            dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto, gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        }
                    }
                }

                if (gasto.getDNIViaje().isEmpty()) {
                    dataList.add(new Data(74, getString(R.string.viaje), getString(R.string.ninguno), "0", obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), "-", ""));
                } else {
                    if (cerradoViaje == 1) {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(74, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(74, getString(R.string.viaje), descrViaje + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    } else {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(74, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(74, getString(R.string.viaje), descrViaje + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    }
                }

                dataList.add(new Data(75, getString(R.string.nota), gasto.getNota(), gasto.getNota(), obligatorio(6), oculto(6)));

                break;

            // Type 6 adds transport type, origin and destination after the payment method.
            case 6:

                if (gasto.getTarjetaID() == 0) {
                    dataList.add(new Data(63, getString(R.string.fp), getString(R.string.metalico), "-", false, ocultoDefecto(23)));
                } else {
                    dataList.add(new Data(63, getString(R.string.fp), gasto.getTarjeta() + " · " + TarjetaDescripcion, String.valueOf(gasto.getTarjetaID()), false, ocultoDefecto(23)));
                }

                // The transport type row is always required. Either its own setting or its default
                // can hide it. Integer.valueOf throws on a non-numeric transport code.
                dataList.add(new Data(69, getString(R.string.ttrans), tipoTransporte(Integer.valueOf(gasto.getTipoTransporte())), gasto.getTipoTransporte(), true, oculto(26) || ocultoDefecto(26)));
                // The origin row is hidden by either oculto(10) or ocultoDefecto(10). The
                // destination row below has only its own setting.
                dataList.add(new Data(70, getString(R.string.origen), gasto.getOrigen(), gasto.getOrigen(), obligatorio(10), oculto(10) || ocultoDefecto(10)));
                dataList.add(new Data(71, getString(R.string.destino), gasto.getDestino(), gasto.getDestino(), obligatorio(11), oculto(11)));
                dataList.add(new Data(64, getString(R.string.pais), gasto.getPais() + " · " + datPais, gasto.getPais(), true, ocultoDefecto(24), Integer.valueOf(gasto.getCanarias()), getString(R.string.canarias)));
                dataList.add(new Data(65, getString(R.string.moneda), gasto.getMoneda() + " · " + datMoneda, gasto.getMoneda(), true, ocultoDefecto(25)));
                if (gasto.getCambio() == 0) {
                    dataList.add(new Data(85, getString(R.string.cambio), getString(R.string.auto), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                } else {
                    dataList.add(new Data(85, getString(R.string.cambio), rutinas.dec8.format(gasto.getCambio()), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                }
                dataList.add(new Data(66, getString(R.string.ticketfra), ticketFra(Integer.valueOf(gasto.getTicketFactura())), gasto.getTicketFactura(), obligatorio(16), oculto(16)));

                if (gasto.getProyecto().isEmpty()) {
                    dataList.add(new Data(73, etiquetaIdioma("Proyecto"), getString(R.string.ninguno), "", obligatorio(5), oculto(5)));
                    dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                } else {
                    if (cerradoProyecto == 1) {
                        dataList.add(new Data(73, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto + " " + getString(R.string.closed), gasto.getProyecto(), obligatorio(5), oculto(5)));
                    } else {
                        dataList.add(new Data(73, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto, gasto.getProyecto(), obligatorio(5), oculto(5)));
                    }

                    if (gasto.getSubproyecto().isEmpty()) {
                        dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                    } else {
                        if (cerradoSubProyecto == 1) {
                            dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto + " " + getString(R.string.closed), gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        } else {
                            dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto, gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        }
                    }
                }

                if (gasto.getDNIViaje().isEmpty()) {
                    dataList.add(new Data(74, getString(R.string.viaje), getString(R.string.ninguno), "0", obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), "-", ""));
                } else {
                    if (cerradoViaje == 1) {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(74, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(74, getString(R.string.viaje), descrViaje + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    } else {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(74, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(74, getString(R.string.viaje), descrViaje + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    }
                }

                dataList.add(new Data(75, getString(R.string.nota), gasto.getNota(), gasto.getNota(), obligatorio(6), oculto(6)));

                break;

            // Type 10 adds a free description after the payment method.
            case 10:

                if (gasto.getTarjetaID() == 0) {
                    dataList.add(new Data(63, getString(R.string.fp), getString(R.string.metalico), "-", false, ocultoDefecto(23)));
                } else {
                    dataList.add(new Data(63, getString(R.string.fp), gasto.getTarjeta() + " · " + TarjetaDescripcion, String.valueOf(gasto.getTarjetaID()), false, ocultoDefecto(23)));
                }

                dataList.add(new Data(72, getString(R.string.descripcion), gasto.getDescripcion(), gasto.getDescripcion(), obligatorio(13), oculto(13)));
                dataList.add(new Data(64, getString(R.string.pais), gasto.getPais() + " · " + datPais, gasto.getPais(), true, ocultoDefecto(24), Integer.valueOf(gasto.getCanarias()), getString(R.string.canarias)));
                dataList.add(new Data(65, getString(R.string.moneda), gasto.getMoneda() + " · " + datMoneda, gasto.getMoneda(), true, ocultoDefecto(25)));
                if (gasto.getCambio() == 0) {
                    dataList.add(new Data(85, getString(R.string.cambio), getString(R.string.auto), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                } else {
                    dataList.add(new Data(85, getString(R.string.cambio), rutinas.dec8.format(gasto.getCambio()), String.valueOf(gasto.getCambio()), obligatorio(20), oculto(20) || ocultoDefecto(25)));
                }
                dataList.add(new Data(66, getString(R.string.ticketfra), ticketFra(Integer.valueOf(gasto.getTicketFactura())), gasto.getTicketFactura(), obligatorio(16), oculto(16)));

                if (gasto.getProyecto().isEmpty()) {
                    dataList.add(new Data(73, etiquetaIdioma("Proyecto"), getString(R.string.ninguno), "", obligatorio(5), oculto(5)));
                    dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                } else {
                    if (cerradoProyecto == 1) {
                        dataList.add(new Data(73, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto + " " + getString(R.string.closed), gasto.getProyecto(), obligatorio(5), oculto(5)));
                    } else {
                        dataList.add(new Data(73, etiquetaIdioma("Proyecto"), gasto.getProyecto() + " · " + Proyecto, gasto.getProyecto(), obligatorio(5), oculto(5)));
                    }

                    if (gasto.getSubproyecto().isEmpty()) {
                        dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), getString(R.string.ninguno), "", permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));

                    } else {
                        if (cerradoSubProyecto == 1) {
                            dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto + " " + getString(R.string.closed), gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        } else {
                            dataList.add(new Data(86, etiquetaIdioma("SubProyecto"), gasto.getSubproyecto() + " · " + SubProyecto, gasto.getSubproyecto(), permiteSubProyecto && obligatorio(21), !permiteSubProyecto || oculto(21)));
                        }
                    }
                }

                if (gasto.getDNIViaje().isEmpty()) {
                    dataList.add(new Data(74, getString(R.string.viaje), getString(R.string.ninguno), "0", obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), "-", ""));
                } else {
                    if (cerradoViaje == 1) {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(74, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(74, getString(R.string.viaje), descrViaje + " · " + Viaje + " " + getString(R.string.closed), gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    } else {
                        if (descrViaje.isEmpty()) {
                            dataList.add(new Data(74, getString(R.string.viaje), gasto.getOrigenViaje() + gasto.getContadorViaje() + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        } else {
                            dataList.add(new Data(74, getString(R.string.viaje), descrViaje + " · " + Viaje, gasto.getContadorViaje(), obligatorio(22), !rutinas.getConfig().getUser().getAccesoViajes(), gasto.getOrigenViaje(), gasto.getDNIViaje()));
                        }
                    }
                }

                dataList.add(new Data(75, getString(R.string.nota), gasto.getNota(), gasto.getNota(), obligatorio(6), oculto(6)));

                break;
        }

        // Runs after every row is in dataList and before the adapter is created, so the adapter
        // gets the list as it stands after this call. A type missing from the switch reaches this
        // point with only the total, date and invoice rows.
        subCampos();

        // A new adapter is built on every call, over the same list instance.
        lst.setAdapter(new DataListDoubleAdapter(getContext(), dataList));
        // The switch can only keep its state or become disabled here, never be re-enabled, because
        // its current state is ANDed in. It stays usable only while manual is 0 or rutinas.estado
        // is 600. That is the shared Rutinas value, not this fragment's estado field, so the two
        // can disagree.
        swEM.setEnabled(swEM.isEnabled() && (manual == 0 || rutinas.estado == 600));
        // Checked mirrors manual: on only when manual is 1.
        swEM.setChecked(manual == 1);

        ((GastoActivity) getActivity()).actualizarMenu(rutinas.getTipoGasto() != 1 && rutinas.getTipoGasto() != 11 && estado != 600, false);

        saveOn();
        // Asks the activity to rebuild its options menu so the menu reflects the state set above.
        getActivity().invalidateOptionsMenu();
        // Hidden last, so an exception earlier in the method leaves the progress bar visible.
        wait.setVisibility(View.GONE);
    }

}
