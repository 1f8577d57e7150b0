/*
 * Wraps a list of SendInforme objects under the JSON key Datos, together with access fields
 * (Token, Server, BDD) and the DNI and Empresa strings. Every member is a plain setter or getter,
 * so callers must set all needed fields before handing the object to Gson.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class SendInformes
{
    @Expose
    @SerializedName("Token")
    private String _Token = null;
    @Expose
    @SerializedName("Server")
    private String _Server = null;
    @Expose
    @SerializedName("DNI")
    private String _DNI;
    @Expose
    @SerializedName("Empresa")
    private String _Empresa;
    @Expose
    @SerializedName("BDD")
    private String _BDD = null;
    /**
     * The caller's list is kept as is, not copied, and stays null until setInformes is called.
     */
    @Expose
    @SerializedName("Datos")
    private List<SendInforme> _Informes;

    public SendInformes() {} 

    public void setToken(String value) { this._Token = value; }
    public String getToken() { return this._Token; }

    public void setServer(String value) { this._Server = value; }
    public String getServer() { return this._Server; }

    public void setBDD(String bdd) { this._BDD = bdd; }
    public String getBDD() { return this._BDD; }
    
    public String getDNI() { return this._DNI; }
    public void setDNI(String value) { this._DNI = value; }

    public String getEmpresa() { return this._Empresa; }
    public void setEmpresa(String value) { this._Empresa = value; }

    public void setInformes(List<SendInforme> iLista) { this._Informes = iLista; }
    public List<SendInforme> getInformes() { return this._Informes; }
}
