/*
 * Gson request body pairing Token, Server and BDD with a list of SendViaje trips. The setters
 * store values as given.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class SendViajes {
    @Expose
    @SerializedName("Token")
    private String _Token=null;
    @Expose
    @SerializedName("Server")
    private String _Server=null;
    @Expose
    @SerializedName("BDD")
    private String _BDD=null;
    /**
     * The trips go out under "Datos", the same key the solicitud bodies use for their lists. The
     * field is null until setViajes is called.
     */
    @Expose
    @SerializedName("Datos")
    private List<SendViaje> _Viajes;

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

    public void setViajes(List<SendViaje> value){
        this._Viajes=value;
    }

    public List<SendViaje> getViajes() { return this._Viajes; }
}
