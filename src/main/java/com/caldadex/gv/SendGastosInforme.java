/*
 * Holds a request body for Gson to turn into JSON: access fields (Token, Server, BDD), an Informe
 * identifier and an Estado string, and a list of SendGastoList entries under the key Datos.
 * Callers fill it through the setters in any order before serializing. Nothing is validated or
 * derived, and each field stays null until it is set.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class SendGastosInforme
{
    @Expose
    @SerializedName("Token")
    private String _Token = null;
    @Expose
    @SerializedName("Server")
    private String _Server = null;
    @Expose
    @SerializedName("Informe")
    private String _Informe = null;
    @Expose
    @SerializedName("Estado")
    private String _Estado = null;
    @Expose
    @SerializedName("BDD")
    private String _BDD = null;
    /**
     * The caller's list is stored by reference, so later changes to that list show up in the JSON.
     * It stays null until setGastos is called.
     */
    @Expose
    @SerializedName("Datos")
    private List<SendGastoList> _Gastos;

    public SendGastosInforme() {} 

    public void setToken(String value) { this._Token = value; }
    public String getToken() { return this._Token; }

    public void setServer(String value) { this._Server = value; }
    public String getServer() { return this._Server; }

    public void setInforme(String value) { this._Informe = value; }
    public String getInforme() { return this._Informe; }

    public void setEstado(String value) { this._Estado = value; }
    public String getEstado() { return this._Estado; }

    public void setBDD(String bdd) { this._BDD = bdd; }
    public String getBDD() { return this._BDD; }

    public void setGastos(List<SendGastoList> gLista) { this._Gastos = gLista; }
    public List<SendGastoList> getGastos() { return this._Gastos; }
}
