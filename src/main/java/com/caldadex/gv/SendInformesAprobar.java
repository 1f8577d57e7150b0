/*
 * Carries access fields (Token, Server, BDD), a Usuario string, and a list of report identifiers
 * under the JSON key Informes. Each field is set independently, nothing is derived, and unset
 * fields stay null.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class SendInformesAprobar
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
    /**
     * Holds plain strings, one per report. The list reference is stored, not copied.
     */
    @Expose
    @SerializedName("Informes")
    private List<String> _Informes;

    public SendInformesAprobar() {} 

    public void setToken(String value) { this._Token = value; }
    public String getToken() { return this._Token; }

    public void setServer(String value) { this._Server = value; }
    public String getServer() { return this._Server; }

    public void setBDD(String bdd) { this._BDD = bdd; }
    public String getBDD() { return this._BDD; }

    public String getUsuario() { return this._Usuario; }
    public void setUsuario(String value) { this._Usuario = value; }

    public void setInformes(List<String> informes) { this._Informes = informes; }
    public List<String> getInformes() { return this._Informes; }
}
