/*
 * Carries the DNI, Tipo, Fecha and Hora keys as a Gson-mapped object. Unlike SendGastoList, it
 * takes tipo as a String as given and lets each field be replaced through setters.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendGastoRechazar {

    @Expose
    @SerializedName("DNI")
    private String _DNI;
    public String getDNI(){return _DNI;}
    public void setDNI(String value){_DNI = value;}

    @Expose
    @SerializedName("Tipo")
    private String _Tipo;
    public String getTipo(){return _Tipo;}
    public void setTipo(String value){_Tipo = value;}

    @Expose
    @SerializedName("Fecha")
    private String _Fecha;
    public String getFecha(){return _Fecha;}
    public void setFecha(String value){_Fecha = value;}

    @Expose
    @SerializedName("Hora")
    private String _Hora;
    public String getHora(){return _Hora;}
    public void setHora(String value){_Hora = value;}


    public SendGastoRechazar(String dni, String tipo, String fecha, String hora) {
        _DNI = dni;
        _Tipo = tipo;
        _Fecha = fecha;
        _Hora = hora;
    }

    /**
     * Returns a new object that holds the same four String references. Strings are immutable, so a
     * later setter call on either object leaves the other unchanged.
     */
    public SendGastoRechazar Clone() {
        return new SendGastoRechazar(_DNI, _Tipo, _Fecha, _Hora);
    }



}
