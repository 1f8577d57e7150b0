/*
 * Gson request body holding Token, Server and BDD plus a list of SendSolicitud_Alquiler items. The
 * setters only store values, so they can be called in any order as long as all are done before
 * serializing.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class SendSolicitudes_Alquiler {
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
    @SerializedName("Datos")
    private List<SendSolicitud_Alquiler> _Solicitudes;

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

    public void setSolicitudes(List<SendSolicitud_Alquiler> value){ this._Solicitudes=value;}

    public List<SendSolicitud_Alquiler> getSolicitudes() { return this._Solicitudes; }
}
