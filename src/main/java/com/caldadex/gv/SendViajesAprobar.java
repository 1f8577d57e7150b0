/*
 * Request body with Token, Server, BDD, a Usuario string and a list of Viaje objects. Gson writes
 * each field under its @SerializedName key.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class SendViajesAprobar {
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
    @SerializedName("Usuario")
    private String _Usuario;
    /**
     * Unlike the other bodies, this list goes out under "Viajes" rather than "Datos". How each
     * Viaje is written depends on that class's own annotations.
     */
    @Expose
    @SerializedName("Viajes")
    private List<Viaje> _Viajes;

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

    public String getUsuario() { return this._Usuario; }

    public void setUsuario(String value) {this._Usuario=value;}

    public void setViajes(List<Viaje> value) { this._Viajes=value; }

    public List<Viaje> getViajes() { return this._Viajes; }
}
