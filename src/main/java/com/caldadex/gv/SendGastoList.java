/*
 * Holds only the DNI, Tipo, Fecha and Hora keys under their Gson names. All four are final, so
 * they are set once in the constructor and never change. The int tipo is stored as its decimal
 * string, so 5 is written as "5".
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class SendGastoList {

    @Expose
    @SerializedName("DNI")
    private final String _DNI;
    public String getDNI(){return _DNI;}

    @Expose
    @SerializedName("Tipo")
    private final String _Tipo;
    public String getTipo(){return _Tipo;}

    @Expose
    @SerializedName("Fecha")
    private final String _Fecha;
    public String getFecha(){return _Fecha;}

    @Expose
    @SerializedName("Hora")
    private final String _Hora;
    public String getHora(){return _Hora;}

    public SendGastoList(String dni, int tipo, String fecha, String hora) {
        _DNI = dni;
        _Tipo = String.valueOf(tipo);
        _Fecha = fecha;
        _Hora = hora;
    }
}
