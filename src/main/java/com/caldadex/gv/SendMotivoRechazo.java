/*
 * Groups access fields (Token, Server, BDD), the Usuario, Informe, Empresa and Idioma strings, a
 * nested SendGastoRechazar under Gasto, and a free-text Motivo into one JSON object. The getters
 * and setters only store and return values, so nothing ties the fields to each other. Each field
 * stays null until it is set.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class SendMotivoRechazo
{
    @Expose
    @SerializedName("Token")
    private String _Token = null;
    @Expose
    @SerializedName("Server")
    private String _Server = null;
    @Expose
    @SerializedName("BDD")
    private String _BDD = null;
    @Expose
    @SerializedName("Usuario")
    private String _Usuario;
    @Expose
    @SerializedName("Informe")
    private String _Informe;
    @Expose
    @SerializedName("Empresa")
    private String _Empresa;
    @Expose
    @SerializedName("Idioma")
    private String _Idioma;
    /**
     * Gson serializes this as a nested JSON object built from SendGastoRechazar's own annotated
     * fields. Under Gson's default settings, a null value leaves the Gasto key out.
     */
    @Expose
    @SerializedName("Gasto")
    private SendGastoRechazar _Gasto;
    /**
     * Motivo is sent as given, with no trimming or length check.
     */
    @Expose
    @SerializedName("Motivo")
    private String _Motivo;

    public SendMotivoRechazo() {} 

    public void setToken(String value) { this._Token = value; }
    public String getToken() { return this._Token; }

    public void setServer(String value) { this._Server = value; }
    public String getServer() { return this._Server; }

    public void setBDD(String bdd) { this._BDD = bdd; }
    public String getBDD() { return this._BDD; }

    public void setUsuario(String value) { this._Usuario = value; }
    public String getUsuario() { return this._Usuario; }

    public void setInforme(String value) { this._Informe = value; }
    public String getInforme() { return this._Informe; }

    public void setEmpresa(String value) { this._Empresa = value; }
    public String getEmpresa() { return this._Empresa; }

    public void setIdioma(String value) { this._Idioma = value; }
    public String getIdioma() { return this._Idioma; }

    public void setGasto(SendGastoRechazar gasto) { this._Gasto = gasto; }
    public SendGastoRechazar getGasto() { return this._Gasto; }

    public void setMotivo(String value) { this._Motivo = value; }
    public String getMotivo() { return this._Motivo; }
}
