/*
 * Holds one record as a Gson-mapped object, with trip, photo, three tax-band, card and invoice
 * fields and a list of SendSubgasto children; each @SerializedName gives the JSON key. Two
 * constructors fill every field. The full one turns int arguments into decimal strings and
 * Base64-encodes the two photos, and the four-argument one sets fixed defaults. Clone rebuilds a
 * copy through the full constructor, parsing those strings back with Integer.valueOf, then
 * restores the values the constructor would alter and clones each subitem. Setters store values
 * unchanged, except setTarjeta and the String form of setTarjetaID, which normalise their input.
 */
package com.caldadex.gv;

import android.util.Base64;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Several whole-number fields are kept as String (Tipo, ContadorViaje, IvaIncluido,
 * TipoTransporte, Estado, TicketFactura, Canarias, EntradaManual, Subtipo), so Gson writes them as
 * JSON strings such as "3" rather than numbers. Each must stay text that Integer.valueOf accepts,
 * or Clone throws NumberFormatException.
 */
public class SendGasto {

    @Expose
    @SerializedName("DNI")
    private String _DNI;
    @Expose
    @SerializedName("Tipo")
    private String _Tipo;
    @Expose
    @SerializedName("Fecha")
    private String _Fecha;
    @Expose
    @SerializedName("Hora")
    private String _Hora;
    @Expose
    @SerializedName("DNI_Viaje")
    private String _DNIViaje;
    @Expose
    @SerializedName("ContadorViaje")
    private String _ContadorViaje;
    @Expose
    @SerializedName("OrigenViaje")
    private String _OrigenViaje;
    @Expose
    @SerializedName("Descripcion")
    private String _Descripcion;
    @Expose
    @SerializedName("EmpresaVisitada")
    private String _EmpresaVisitada;
    @Expose
    @SerializedName("KmsSalida")
    private double _KmsSalida;
    /**
     * Holds the bytes of Base64 text when filled by the full constructor, but whatever array
     * setFotoSalida received when set directly; null means no photo.
     */
    @Expose
    @SerializedName("FotoSalida")
    private byte[] _FotoSalida;
    @Expose
    @SerializedName("FotoSalida_Stamp")
    private String _FotoSalidaStamp;
    @Expose
    @SerializedName("KmsLlegada")
    private double _KmsLlegada;
    /**
     * Follows the same rule as _FotoSalida: encoded by the full constructor, stored as given by
     * setFotoLlegada.
     */
    @Expose
    @SerializedName("FotoLlegada")
    private byte[] _FotoLlegada;
    @Expose
    @SerializedName("FotoLlegada_Stamp")
    private String _FotoLlegadaStamp;
    @Expose
    @SerializedName("KmsTotal")
    private double _KmsTotal;
    /**
     * Three parallel groups of BaseImponible, PorcentajeIva and ImporteIva are stored as separate
     * values; nothing in this class computes an ImporteIva or _Total from the others.
     */
    @Expose
    @SerializedName("BaseImponible")
    private double _BaseImponible;
    @Expose
    @SerializedName("PorcentajeIva")
    private double _PorcentajeIva;
    @Expose
    @SerializedName("ImporteIva")
    private double _ImporteIva;
    @Expose
    @SerializedName("BaseImponible2")
    private double _BaseImponible2;
    @Expose
    @SerializedName("PorcentajeIva2")
    private double _PorcentajeIva2;
    @Expose
    @SerializedName("ImporteIva2")
    private double _ImporteIva2;
    @Expose
    @SerializedName("BaseImponible3")
    private double _BaseImponible3;
    @Expose
    @SerializedName("PorcentajeIva3")
    private double _PorcentajeIva3;
    @Expose
    @SerializedName("ImporteIva3")
    private double _ImporteIva3;
    @Expose
    @SerializedName("Total")
    private double _Total;
    @Expose
    @SerializedName("Tarjeta")
    private String _Tarjeta;
    @Expose
    @SerializedName("TarjetaID")
    private int _TarjetaID;
    @Expose
    @SerializedName("Moneda")
    private String _Moneda;
    /**
     * Filled from the full constructor's importe argument; the four-argument constructor sets 0.0.
     */
    @Expose
    @SerializedName("CambioManual")
    private double _Cambio;
    @Expose
    @SerializedName("Invitados")
    private String _Invitados;
    @Expose
    @SerializedName("IvaIncluido")
    private String _IvaIncluido;
    @Expose
    @SerializedName("Origen")
    private String _Origen;
    @Expose
    @SerializedName("Destino")
    private String _Destino;
    @Expose
    @SerializedName("TipoTransporte")
    private String _TipoTransporte;
    @Expose
    @SerializedName("Estado")
    private String _Estado;
    @Expose
    @SerializedName("Empresa")
    private String _Empresa;
    @Expose
    @SerializedName("TicketFactura")
    private String _TicketFactura;
    @Expose
    @SerializedName("FechaAnterior")
    private String _FechaAnterior;
    @Expose
    @SerializedName("HoraAnterior")
    private String _HoraAnterior;
    @Expose
    @SerializedName("Nota1")
    private String _Proyecto;
    @Expose
    @SerializedName("Nota2")
    private String _Nota;
    @Expose
    @SerializedName("Pais")
    private String _Pais;
    @Expose
    @SerializedName("Canarias")
    private String _Canarias;
    @Expose
    @SerializedName("EntradaManual")
    private String _EntradaManual;
    @Expose
    @SerializedName("Subtipo")
    private String _Subtipo;
    @Expose
    @SerializedName("Noches")
    private String _Noches;
    @Expose
    @SerializedName("Ruta")
    private String _Ruta;
    /**
     * Starts as a new empty ArrayList in both constructors. Clone iterates it, so it has to be
     * non-null when Clone runs.
     */
    @Expose
    @SerializedName("Subgastos")
    private List<SendSubgasto> _Subgastos;
    @Expose
    @SerializedName("NIFEstablecimiento")
    private String _NIF;
    @Expose
    @SerializedName("RazonSocial")
    private String _RS;
    @Expose
    @SerializedName("NumeroFactura")
    private String _NumFac;
    @Expose
    @SerializedName("CodigoPostal")
    private String _CP;
    @Expose
    @SerializedName("Poblacion")
    private String _Poblacion;
    @Expose
    @SerializedName("Subproyecto")
    private String _Subproyecto;

    public String getDNI(){return _DNI;}
    public void setDNI(String value){_DNI = value;}
    public String getDNIViaje(){return _DNIViaje;}
    public void setDNIViaje(String value){_DNIViaje = value;}
    public String getContadorViaje(){return _ContadorViaje;}
    public void setContadorViaje(String value){_ContadorViaje = value;}
    public String getOrigenViaje(){return _OrigenViaje;}
    public void setOrigenViaje(String value){_OrigenViaje = value;}
    public String getTipo(){return _Tipo;}
    public void setTipo(String value){_Tipo = value;}
    public String getFecha(){return _Fecha;}
    public void setFecha(String value){_Fecha = value;}
    public String getHora(){return _Hora;}
    public void setHora(String value){_Hora = value;}
    public String getDescripcion(){return _Descripcion;}
    public void setDescripcion(String value){_Descripcion = value;}
    public String getEmpresaVisitada(){return _EmpresaVisitada;}
    public void setEmpresaVisitada(String value){_EmpresaVisitada = value;}
    public double getKmsSalida(){return _KmsSalida;}
    public void setKmsSalida(double value){_KmsSalida = value;}
    public byte[] getFotoSalida(){return _FotoSalida;}
    /**
     * Stores the array reference as given, with no Base64 encoding and no copy, unlike the full
     * constructor.
     */
    public void setFotoSalida(byte[] value){_FotoSalida = value;}
    public String getFotoSalidaStamp(){return _FotoSalidaStamp;}
    public void setFotoSalidaStamp(String value){_FotoSalidaStamp = value;}
    public double getKmsLlegada(){return _KmsLlegada;}
    public void setKmsLlegada(double value){_KmsLlegada = value;}
    public byte[] getFotoLlegada(){return _FotoLlegada;}
    public void setFotoLlegada(byte[] value){_FotoLlegada = value;}
    public String getFotoLlegadaStamp(){return _FotoLlegadaStamp;}
    public void setFotoLlegadaStamp(String value){_FotoLlegadaStamp = value;}
    public double getKmsTotal(){return _KmsTotal;}
    public void setKmsTotal(double value){_KmsTotal = value;}
    public double getBaseImponible(){return _BaseImponible;}
    public void setBaseImponible(double value){_BaseImponible = value;}
    public double getPorcentajeIva(){return _PorcentajeIva;}
    public void setPorcentajeIva(double value){_PorcentajeIva = value;}
    public double getImporteIva(){return _ImporteIva;}
    public void setImporteIva(double value){_ImporteIva = value;}
    public double getBaseImponible2(){return _BaseImponible2;}
    public void setBaseImponible2(double value){_BaseImponible2 = value;}
    public double getPorcentajeIva2(){return _PorcentajeIva2;}
    public void setPorcentajeIva2(double value){_PorcentajeIva2 = value;}
    public double getImporteIva2(){return _ImporteIva2;}
    public void setImporteIva2(double value){_ImporteIva2 = value;}
    public double getBaseImponible3(){return _BaseImponible3;}
    public void setBaseImponible3(double value){_BaseImponible3 = value;}
    public double getPorcentajeIva3(){return _PorcentajeIva3;}
    public void setPorcentajeIva3(double value){_PorcentajeIva3 = value;}
    public double getImporteIva3(){return _ImporteIva3;}
    public void setImporteIva3(double value){_ImporteIva3 = value;}
    public double getTotal(){return _Total;}
    public void setTotal(double value){_Total = value;}
    public String getTarjeta(){return _Tarjeta;}
    /**
     * Keeps only the text before the first " · " separator, so "ABC · 1234" becomes "ABC"; a value
     * without it is stored unchanged. A null value throws NullPointerException at contains. The
     * full constructor assigns _Tarjeta directly, so its argument skips this trimming.
     */
    public void setTarjeta(String value){
        if (value.contains(" · ")) {
            _Tarjeta =  value.split(" · ")[0];
        } else {
            _Tarjeta = value;
        }
    }
    public int getTarjetaID(){return _TarjetaID;}
    public void setTarjetaID(int value){_TarjetaID = value;}
    /**
     * Empty text or "-" maps to 0. Any other text goes through Integer.valueOf, so "42" gives 42
     * and non-numeric text throws NumberFormatException; null throws NullPointerException at
     * isEmpty.
     */
    public void setTarjetaID(String value){
        if( value.isEmpty() || value.equals("-") ) {
            _TarjetaID = 0;
        } else {
            _TarjetaID = Integer.valueOf(value);
        }
    }
    public String getMoneda(){return _Moneda;}
    public void setMoneda(String value){_Moneda = value;}
    public double getCambio(){return _Cambio;}
    public void setCambio(double value){_Cambio = value;}
    public String getInvitados(){return _Invitados;}
    public void setInvitados(String value){_Invitados = value;}
    public String getIvaIncluido(){return _IvaIncluido;}
    public void setIvaIncluido(String value){_IvaIncluido = value;}
    public String getOrigen(){return _Origen;}
    public void setOrigen(String value){_Origen = value;}
    public String getDestino(){return _Destino;}
    public void setDestino(String value){_Destino = value;}
    public String getTipoTransporte(){return _TipoTransporte;}
    public void setTipoTransporte(String value){_TipoTransporte = value;}
    public String getEstado(){return _Estado;}
    public void setEstado(String value){_Estado = value;}
    public String getEmpresa(){return _Empresa;}
    public void setEmpresa(String value){_Empresa = value;}
    public String getTicketFactura(){return _TicketFactura;}
    public void setTicketFactura(String value){_TicketFactura = value;}
    public String getFechaAnterior(){return _FechaAnterior;}
    public void setFechaAnterior(String value){_FechaAnterior = value;}
    public String getHoraAnterior(){return _HoraAnterior;}
    public void setHoraAnterior(String value){_HoraAnterior = value;}
    public String getProyecto(){return _Proyecto;}
    public void setProyecto(String value){_Proyecto = value;}
    public String getNota(){return _Nota;}
    public void setNota(String value){_Nota = value;}
    public String getPais(){return _Pais;}
    public void setPais(String value){_Pais = value;}
    public String getCanarias(){return _Canarias;}
    public void setCanarias(String value){_Canarias = value;}
    public String getEntradaManual(){return _EntradaManual;}
    public void setEntradaManual(String value){_EntradaManual = value;}

    public String getNoches(){return _Noches;}
    public void setNoches(String value){_Noches = value;}

    public String getRuta(){return _Ruta;}
    public void setRuta(String value){_Ruta = value;}

    public String getSubtipo(){return _Subtipo;}
    public void setSubtipo(String value){_Subtipo = value;}

    public List<SendSubgasto> getSubgastos(){return _Subgastos;}
    public void setSubgastos(List<SendSubgasto> value){_Subgastos = value;}
    public String getNIF(){return _NIF;}
    public void setNIF(String value){_NIF = value;}
    public String getRS(){return _RS;}
    public void setRS(String value){_RS = value;}
    public String getNumFac(){return _NumFac;}
    public void setNumFac(String value){_NumFac = value;}
    public String getCP(){return _CP;}
    public void setCP(String value){_CP = value;}
    public String getPoblacion(){return _Poblacion;}
    public void setPoblacion(String value){_Poblacion = value;}
    public String getSubproyecto(){return _Subproyecto;}
    public void setSubproyecto(String value){_Subproyecto = value;}

    /**
     * Each int argument becomes its decimal string through String.valueOf, so tipo 3 is stored as
     * "3". String arguments are stored as given, null included, except origen and destino. The
     * subitem list always starts empty here; Clone adds the source's items afterwards.
     */
    public SendGasto(String dni, int tipo, String fecha, String hora,
                     String dniviaje, int contadorviaje, String origenviaje,  String descripcion, String empresavisitada,
                     double kmssalida, byte[] fotosalida, String fotosalida_stamp, double kmsllegada, byte[] fotollegada, String fotollegada_stamp, double kmstotal,
                     double baseimponible, double porcentajeiva, double importeiva, double baseimponible2, double porcentajeiva2, double importeiva2, double baseimponible3, double porcentajeiva3, double importeiva3, double total,
                     String tarjeta, int tarjetaID, String moneda, double importe, String invitados, int ivaincluido, String origen, String destino, int tipotransporte, int estado, String empresa, int ticketfactura, String fechaanterior, String horaanterior, String proyecto, String nota, String pais, int canarias, int entradamanual, int subtipo, String noches, String ruta, String nif, String rs, String NumFac, String CP, String poblacion, String subproyecto ) {

        _DNI = dni;
        _Tipo = String.valueOf(tipo);
        _Fecha = fecha;
        _Hora = hora;
        _DNIViaje = dniviaje;
        _ContadorViaje = String.valueOf(contadorviaje);
        _OrigenViaje = origenviaje;
        _Descripcion = descripcion;
        _EmpresaVisitada = empresavisitada;
        _KmsSalida = kmssalida;

        // Encodes the raw photo bytes with Android's Base64 using the DEFAULT flags, so the field
        // holds the encoded characters as bytes rather than the image bytes; null stays null.
        if (fotosalida == null) {
            _FotoSalida = null;
        } else {
            _FotoSalida = Base64.encode(fotosalida, Base64.DEFAULT);
        }
        _FotoSalidaStamp = fotosalida_stamp;
        _KmsLlegada = kmsllegada;

        if (fotollegada == null) {
            _FotoLlegada = null;
        } else {
            _FotoLlegada = Base64.encode(fotollegada, Base64.DEFAULT);
        }
        _FotoLlegadaStamp = fotollegada_stamp;
        _KmsTotal = kmstotal;

        _BaseImponible = baseimponible;
        _PorcentajeIva = porcentajeiva;
        _ImporteIva = importeiva;
        _BaseImponible2 = baseimponible2;
        _PorcentajeIva2 = porcentajeiva2;
        _ImporteIva2 = importeiva2;
        _BaseImponible3 = baseimponible3;
        _PorcentajeIva3 = porcentajeiva3;
        _ImporteIva3 = importeiva3;
        _Total = total;
        _Tarjeta = tarjeta;
        _TarjetaID = tarjetaID;

        _Moneda = moneda;
        // The argument named importe is stored in _Cambio and sent under the CambioManual key.
        _Cambio = importe;

        _Invitados = invitados;
        _IvaIncluido = String.valueOf(ivaincluido);

        // origen and destino are the only string arguments normalised here: null becomes an empty
        // string, so this constructor never leaves those two fields null.
        if( origen == null ) {
            _Origen = "";
        } else {
            _Origen = origen;
        }
        if( destino == null ) {
            _Destino = "";
        } else {
            _Destino = destino;
        }

        // 0 is never stored here, because it becomes "1". The short constructor uses "0", which
        // Clone copies as it is.
        if( tipotransporte == 0 ) {
            _TipoTransporte = "1";
        } else {
            _TipoTransporte = String.valueOf(tipotransporte);
        }
        _Estado= String.valueOf(estado);
        _Empresa = empresa;
        _TicketFactura = String.valueOf(ticketfactura);
        _FechaAnterior= fechaanterior;
        _HoraAnterior= horaanterior;
        _Proyecto = proyecto;
        _Nota = nota;
        _Pais = pais;
        _Canarias = String.valueOf(canarias);
        _EntradaManual = String.valueOf(entradamanual);
        _Subtipo = String.valueOf(subtipo);
        _Noches = noches;
        _Ruta = ruta;

        // A fresh list on every construction; subitems are added afterwards through getSubgastos,
        // as Clone does.
        _Subgastos = new ArrayList<SendSubgasto>();

        _NIF = nif;
        _RS = rs;
        _NumFac = NumFac;
        _CP = CP;
        _Poblacion = poblacion;
        _Subproyecto = subproyecto;

    }

    /**
     * Sets every other field to a fixed default: empty strings, zero amounts, null photos, "0" for
     * the numeric-text fields and "-1" for Estado. All these defaults parse with Integer.valueOf,
     * so Clone works on an object built here.
     */
    public SendGasto(String dni, int tipo, String fecha, String hora) {

        _DNI = dni;
        _Tipo = String.valueOf(tipo);
        _Fecha = fecha;
        _Hora = hora;
        _DNIViaje = "";
        _ContadorViaje = "0";
        _OrigenViaje = "";
        _Descripcion = "";
        _EmpresaVisitada = "";
        _KmsSalida = 0.0;

        _FotoSalida = null;
        _FotoSalidaStamp = "";
        _KmsLlegada = 0.0;

        _FotoLlegada = null;
        _FotoLlegadaStamp = "";
        _KmsTotal = 0.0;

        _BaseImponible = 0.0;
        _PorcentajeIva = 0.0;
        _ImporteIva = 0.0;
        _BaseImponible2 = 0.0;
        _PorcentajeIva2 = 0.0;
        _ImporteIva2 = 0.0;
        _BaseImponible3 = 0.0;
        _PorcentajeIva3 = 0.0;
        _ImporteIva3 = 0.0;
        _Total = 0.0;
        _Tarjeta = "";
        _TarjetaID = 0;
        _Moneda = "";
        _Cambio = 0.0;

        _Invitados = "0";
        _IvaIncluido = "0";
        _Origen = "";
        _Destino = "";
        _TipoTransporte = "0";
        // Estado starts at "-1". Clone parses it to -1, and the full constructor turns it back
        // into "-1".
        _Estado = "-1";
        _Empresa = "";
        _TicketFactura = "0";
        _FechaAnterior= "";
        _HoraAnterior= "";
        _Proyecto = "";
        _Nota = "";
        _Pais = "";
        _Canarias = "0";
        _EntradaManual = "0";
        _Subtipo = "0";
        _Noches = "0";
        _Ruta = "0";

        _Subgastos = new ArrayList<SendSubgasto>();

        _NIF = "";
        _RS = "";
        _NumFac = "";
        _CP = "";
        _Poblacion = "";
        _Subproyecto = "";
    }

    /**
     * Builds the copy field by field through the full constructor, so its int parameters receive
     * Integer.valueOf of the stored strings; a non-numeric value in any of them throws
     * NumberFormatException. The String fields and photo arrays are shared with the copy, not
     * duplicated, while each SendSubgasto is cloned.
     */
    public SendGasto Clone() {
        // _Invitados, _Noches and _Ruta are passed as strings and are never parsed, so they may
        // hold any text. _Tarjeta also goes in unchanged, because the constructor does not trim
        // it.
        SendGasto o = new SendGasto(_DNI, Integer.valueOf(_Tipo), _Fecha, _Hora,
                _DNIViaje, Integer.valueOf(_ContadorViaje), _OrigenViaje, _Descripcion, _EmpresaVisitada,
                _KmsSalida, _FotoSalida, _FotoSalidaStamp, _KmsLlegada, _FotoLlegada, _FotoLlegadaStamp, _KmsTotal,
                _BaseImponible, _PorcentajeIva, _ImporteIva, _BaseImponible2, _PorcentajeIva2, _ImporteIva2, _BaseImponible3, _PorcentajeIva3, _ImporteIva3, _Total,
                _Tarjeta, _TarjetaID, _Moneda, _Cambio,
                _Invitados, Integer.valueOf(_IvaIncluido), _Origen, _Destino, Integer.valueOf(_TipoTransporte), Integer.valueOf(_Estado), _Empresa,
                Integer.valueOf(_TicketFactura), _FechaAnterior, _HoraAnterior,
                _Proyecto,_Nota, _Pais, Integer.valueOf(_Canarias), Integer.valueOf(_EntradaManual),
                Integer.valueOf(_Subtipo), _Noches, _Ruta,
                _NIF, _RS, _NumFac, _CP, _Poblacion, _Subproyecto
        );
        // The photos are already Base64-encoded; copy them as they are
        o.setFotoSalida(_FotoSalida);
        // After these calls both objects reference the same photo arrays, so changing the bytes of
        // one array changes the other.
        o.setFotoLlegada(_FotoLlegada);
        // Copied as it is, since the constructor turns a TipoTransporte of 0 into 1
        o.setTipoTransporte(_TipoTransporte);

        // Adds each subitem's own Clone to the copy's fresh list in the same order, instead of
        // sharing the original objects.
        for(SendSubgasto s : _Subgastos) {
            o.getSubgastos().add(s.Clone());
        }
        return o;
    }

}
