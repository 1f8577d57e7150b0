/*
 * Describes one trip for JSON. Fields go out under their @SerializedName keys, such as DesdeFecha
 * and HastaFecha for _Desde and _Hasta, and the SendViajero list goes out under "Viajeros".
 * Integer inputs to the constructors are stored as decimal text. The exception is SubtipoViaje,
 * which stays an int and is written as a JSON number. The three-argument constructor fills every
 * other field with fixed defaults, and Clone rebuilds a trip from the fields, parsing the numeric
 * text back to int.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SendViaje {
    @Expose
    @SerializedName("DNI")
    private String _DNI;
    public String getDNI() { return _DNI; }
    public void setDNI(String value) { this._DNI=value; }

    @Expose
    @SerializedName("Contador")
    private String _Contador;
    public String getContador() { return _Contador; }
    public void setContador(String value) { this._Contador=value; }

    @Expose
    @SerializedName("Origen")
    private String _Origen;
    public String getOrigen() { return _Origen; }
    public void setOrigen(String value) { this._Origen=value; }

    @Expose
    @SerializedName("Pais")
    private String _Pais;
    public String getPais() { return _Pais; }
    public void setPais(String value) { this._Pais=value; }

    @Expose
    @SerializedName("Canarias")
    private String _Canarias;
    public String getCanarias() { return _Canarias; }
    public void setCanarias(String value) { this._Canarias=value; }

    @Expose
    @SerializedName("Motivo")
    private String _Motivo;
    public String getMotivo() { return _Motivo; }
    public void setMotivo(String value) { this._Motivo=value; }

    @Expose
    @SerializedName("Moneda")
    private String _Moneda;
    public String getMoneda() { return _Moneda; }
    public void setMoneda(String value) { this._Moneda=value; }

    @Expose
    @SerializedName("DesdeFecha")
    private String _Desde;
    public String getDesde() { return _Desde; }
    public void setDesde(String value) { this._Desde=value; }

    @Expose
    @SerializedName("HastaFecha")
    private String _Hasta;
    public String getHasta() { return _Hasta; }
    public void setHasta(String value) { this._Hasta=value; }

    @Expose
    @SerializedName("Estado")
    private String _Estado;
    public String getEstado() { return _Estado; }
    public void setEstado(String value) { this._Estado=value; }

    @Expose
    @SerializedName("Empresa")
    private String _Empresa;
    public String getEmpresa() { return _Empresa; }
    public void setEmpresa(String value) { this._Empresa=value; }

    @Expose
    @SerializedName("Cerrado")
    private String _Cerrado;
    public String getCerrado() { return _Cerrado; }
    public void setCerrado(String value) { this._Cerrado=value; }

    @Expose
    @SerializedName("SubtipoViaje")
    private int _Subtipo;
    public int getSubtipo() { return _Subtipo; }
    public void setSubtipo(int value) { this._Subtipo=value; }

    @Expose
    @SerializedName("Descripcion")
    private String _Descripcion;
    public String getDescripcion() { return _Descripcion; }
    public void setDescripcion(String value) { this._Descripcion=value; }

    /**
     * Both constructors start this as an empty list. setViajeros replaces the list object itself
     * rather than adding to it.
     */
    @Expose
    @SerializedName("Viajeros")
    private List<SendViajero> _Viajeros;
    public List<SendViajero> getViajeros() { return _Viajeros; }
    public void setViajeros(List<SendViajero> value) { this._Viajeros=value; }

    /**
     * Takes Contador, Canarias, Estado and Cerrado as int and stores String.valueOf of each, so
     * Estado -1 becomes "-1". String arguments are stored as given, including null.
     */
    public SendViaje(String DNI, int Contador, String Origen, String Pais, int Canarias,
                     String Motivo, String Moneda, String Desde, String Hasta, int Estado,
                     String Empresa, int Cerrado, int Subtipo, String Descripcion) {
        this._DNI=DNI;
        this._Contador=String.valueOf(Contador);
        this._Origen=Origen;
        this._Pais=Pais;
        this._Canarias=String.valueOf(Canarias);
        this._Motivo=Motivo;
        this._Moneda=Moneda;
        this._Desde=Desde;
        this._Hasta=Hasta;
        this._Estado=String.valueOf(Estado);
        this._Empresa=Empresa;
        this._Cerrado=String.valueOf(Cerrado);
        this._Subtipo=Subtipo;
        this._Descripcion=Descripcion;
        this._Viajeros =new ArrayList<>();
    }

    /**
     * Only DNI, Contador and Origen come from the caller. Estado starts at "-1", Canarias and
     * Cerrado at "0", Subtipo at 0, and Pais, Motivo, Moneda, Desde, Hasta, Empresa and
     * Descripcion as empty strings rather than null.
     */
    public SendViaje(String DNI, int Contador, String Origen) {
        this._DNI=DNI;
        this._Contador=String.valueOf(Contador);
        this._Origen=Origen;
        this._Pais="";
        this._Canarias="0";
        this._Motivo="";
        this._Moneda="";
        this._Desde="";
        this._Hasta="";
        this._Estado="-1";
        this._Empresa="";
        this._Cerrado="0";
        this._Subtipo=0;
        this._Descripcion="";
        this._Viajeros =new ArrayList<>();
    }

    /**
     * Contador, Canarias, Estado and Cerrado must still hold integer text, because Integer.valueOf
     * throws NumberFormatException otherwise. For example, a value set with setEstado("x") makes
     * this call throw.
     */
    public SendViaje Clone(List<SendViajero> viajeros) {
        SendViaje viaje=new SendViaje(_DNI, Integer.valueOf(_Contador), _Origen, _Pais, Integer.valueOf(_Canarias),
                _Motivo, _Moneda, _Desde, _Hasta, Integer.valueOf(_Estado), _Empresa, Integer.valueOf(_Cerrado), _Subtipo, _Descripcion);
        // The copy's travellers come from the viajeros argument, not from this trip's own list.
        // Each one is rebuilt as a new SendViajero, and a null argument throws
        // NullPointerException.
        for (SendViajero viajero : viajeros) {
            viaje.getViajeros().add(new SendViajero(viajero.getDNI(), viajero.getNombre(), viajero.getEsConductor()));
        }
        return viaje;
    }
}
