/*
 * Carries a Token, Server and BDD together with the DNI, Tipo, Fecha and Hora keys also used by
 * SendGasto, plus an ImporteValidado amount, as one Gson-mapped object. It has only the default
 * constructor, so each value starts at its field initializer and changes only through its setter.
 * Unlike SendGasto, Tipo here is any String and is never parsed.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class SendGastoIV {
    @Expose
    @SerializedName("Token")
    private String _Token = null;
    public void setToken(String value){_Token = value;}
    public String getToken(){return _Token;}

    @Expose
    @SerializedName("Server")
    private String _Server = "";
    public void setServer(String value){_Server = value;}
    public String getServer(){return _Server;}

    @Expose
    @SerializedName("BDD")
    private String _BDD = "";
    public void setBDD(String value){_BDD = value;}
    public String getBDD(){return _BDD;}

    @Expose
    @SerializedName("DNI")
    private String _DNI = "";
    public String getDNI(){return _DNI;}
    public void setDNI(String value){_DNI = value;}

    /**
     * Defaults to "0" rather than an empty string, matching the numeric-text form of Tipo
     * elsewhere.
     */
    @Expose
    @SerializedName("Tipo")
    private String _Tipo = "0";
    public String getTipo(){return _Tipo;}
    public void setTipo(String value){_Tipo = value;}

    @Expose
    @SerializedName("Fecha")
    private String _Fecha = "";
    public String getFecha(){return _Fecha;}
    public void setFecha(String value){_Fecha = value;}

    @Expose
    @SerializedName("Hora")
    private String _Hora = "";
    public String getHora(){return _Hora;}
    public void setHora(String value){_Hora = value;}

    @Expose
    @SerializedName("ImporteValidado")
    private double _ImporteValidado = 0.0;
    public double getImporteValidado(){return _ImporteValidado;}
    public void setImporteValidado(double value){_ImporteValidado = value;}
}
