/*
 * Data holder for one trip: the identifying DNI, counter and origin, its name, date range, place,
 * transport, currency, and two lists of SendViajero. Both constructors start from net, so every
 * field has a defined value before any argument is applied, and net can reset an instance for
 * reuse. Two setters accept text and convert it to the int fields.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class Viaje {
    @Expose
    @SerializedName("DNI")
    private String _DNI;
    @Expose
    @SerializedName("Contador")
    private int _Contador;
    @Expose
    @SerializedName("Origen")
    private String _Origen;
    private String _Nombre;
    private String _Inicio;
    private String _Fin;
    private int _Cerrado;
    private String _Poblacion;
    private int _TipoTransporte;
    private String _Fecha;
    private String _Pais;
    private int _Canarias;
    private String _Moneda;
    private int _Color;
    private int _ContadorA;
    private List<SendViajero> _Viajeros;
    private List<SendViajero> _ViajerosSolicitud;

    public void setDNI(String value) {
        _DNI = value;
    }

    public String getDNI() {
        return _DNI;
    }

    public void setContador(int value) {
        _Contador = value;
    }

    public int getContador() {
        return _Contador;
    }

    public void setOrigen(String value) {
        _Origen= value;
    }

    public String getOrigen() {
        return _Origen;
    }

    public void setNombre(String value) {
        _Nombre = value;
    }

    public String getNombre() {
        return _Nombre;
    }

    public void setInicio(String value) {
        _Inicio = value;
    }

    public String getInicio() {
        return _Inicio;
    }

    public void setFin(String value) {
        _Fin = value;
    }

    public String getFin() {
        return _Fin;
    }

    public void setCerrado(int value) {
        _Cerrado = value;
    }

    public int getCerrado() {
        return _Cerrado;
    }

    public void setPoblacion(String value) {
        _Poblacion = value;
    }

    public String getPoblacion() {
        return _Poblacion;
    }

    public void setTipoTransporte(int value) {
        _TipoTransporte = value;
    }

    public int getTipoTransporte() {
        return _TipoTransporte;
    }

    public void setFecha(String value) {
        _Fecha = value;
    }

    public String getFecha() {
        return _Fecha;
    }

    public void setPais(String value) {
        _Pais = value;
    }

    public String getPais() {
        return _Pais;
    }

    /**
     * "S" gives 1 and any other string 0; null throws NullPointerException because equals is
     * called on it.
     */
    public void setCanarias(String value) {
        if (value.equals("S")) {
            _Canarias= 1;
        } else {
            _Canarias= 0;
        }
    }

    public void setCanarias(int value) {
        _Canarias = value;
    }

    public int getCanarias() {
        return _Canarias;
    }

    public void setMoneda(String value) {
        _Moneda = value;
    }

    public String getMoneda() {
        return _Moneda;
    }

    public void setColor(int value) {
        _Color = value;
    }

    public int getColor() {
        return _Color;
    }

    public void setContadorA(int value) {
        _ContadorA= value;
    }

    /**
     * An empty string gives 0; otherwise Integer.valueOf parses it and throws
     * NumberFormatException on non-numeric text. Null throws NullPointerException at isEmpty.
     */
    public void setContadorA(String value) {
        if (value.isEmpty()) {
            _ContadorA= 0;
        } else {
            _ContadorA= Integer.valueOf(value);
        }
    }

    public int getContadorA() {
        return _ContadorA;
    }

    /**
     * Returns the list held by the object, not a copy; with no setter, callers fill the lists
     * through these getters. net replaces both lists, so references taken before a reset no longer
     * reach the object's lists.
     */
    public List<SendViajero> getViajeros() {
        return _Viajeros;
    }

    public List<SendViajero> getViajerosSolicitud() {
        return _ViajerosSolicitud;
    }

    public Viaje() {
        net();
    }

    public Viaje(String DNI, int contador, String origen) {
        // net runs first so its reset does not wipe the three given values.
        net();
        _DNI=DNI;
        _Contador=contador;
        _Origen=origen;
    }

    /**
     * Resets every field, the three identifying ones included. The traveller lists are replaced with
     * new empty lists. Inicio and Fin are the lowest and highest eight-digit strings, so any
     * eight-digit value compares between them.
     */
    public void net() {
        _DNI ="";
        _Contador=0;
        _Origen="";
        _Nombre="";
        _Inicio ="00000000";
        _Fin ="99999999";
        _Cerrado=0;
        _Poblacion="";
        // Transport defaults to 1, the same default User gives TransporteDef.
        _TipoTransporte=1;
        _Fecha="";
        _Pais="";
        _Moneda = "";
        this._Color=0;
        _ContadorA=0;
        _Viajeros = new ArrayList<>();
        _ViajerosSolicitud = new ArrayList<>();
    }
}
