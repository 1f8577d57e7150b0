/*
 * Request body that Gson turns into JSON, carrying Token, Server and BDD, a DNI, ContadorViaje and
 * OrigenViaje, and a list of SendSolicitudL items under the key "Datos". Callers fill it through
 * the setters before serializing, and nothing is checked. setSolicitudes keeps the caller's list
 * itself, so later changes to that list show up in the JSON.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class SendSolicitudesL {
    /**
     * Token, Server and BDD start null. With Gson's default settings, null fields are left out of
     * the output.
     */
    @Expose
    @SerializedName("Token")
    private String _Token=null;
    @Expose
    @SerializedName("Server")
    private String _Server=null;
    @Expose
    @SerializedName("BDD")
    private String _BDD=null;
    @Expose
    @SerializedName("DNI")
    private String _DNI;
    @Expose
    @SerializedName("ContadorViaje")
    private String _ContadorViaje;
    @Expose
    @SerializedName("OrigenViaje")
    private String _OrigenViaje;
    @Expose
    @SerializedName("Datos")
    private List<SendSolicitudL> _Solicitudes;

    public void setToken(String value){
        this._Token=value;
    }

    public String getToken() { return this._Token; }

    public void setServer(String value){
        this._Server=value;
    }

    public String getServer() { return this._Server; }

    public void setBDD(String value){
        this._BDD=value;
    }

    public String getBDD() { return this._BDD; }

    public void setDNI(String value){

        this._DNI=value;

    }

    public String getDNI() { return _DNI; }

    public void setContadorViaje(String value){
        this._ContadorViaje=value;
    }

    public String getContadorViaje() { return this._ContadorViaje; }

    public void setOrigenViaje(String value){
        this._OrigenViaje=value;
    }

    public String getOrigenViaje() { return this._OrigenViaje; }

    public void setSolicitudes(List<SendSolicitudL> value){
        this._Solicitudes=value;
    }

    public List<SendSolicitudL> getSolicitudes() { return this._Solicitudes; }
}
