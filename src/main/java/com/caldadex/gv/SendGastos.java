/*
 * Wraps a list of SendGasto records under the JSON key Datos, together with Token, Server and BDD
 * values and an Android_iOS marker. The list and those three strings start as null and are filled
 * through setters, while Android_iOS defaults to "Android". setGastos stores the given list
 * reference, so later changes to that list show up here.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class SendGastos {
    @Expose
    @SerializedName("Datos")
    private List<SendGasto> _Gastos;
    public void setGastos(List<SendGasto> value){_Gastos = value;}
    public List<SendGasto> getGastos(){return _Gastos;}

    @Expose
    @SerializedName("Token")
    private String _Token = null;
    public void setToken(String value){_Token = value;}
    public String getToken(){return _Token;}

    @Expose
    @SerializedName("Server")
    private String _Server = null;
    public void setServer(String value){_Server = value;}
    public String getServer(){return _Server;}

    @Expose
    @SerializedName("BDD")
    private String _BDD = null;
    public void setBDD(String value){_BDD = value;}
    public String getBDD(){return _BDD;}


    @Expose
    @SerializedName("Android_iOS")
    private String _Android_iOS = "Android";
    public void setAndroid_iOS(String value){_Android_iOS = value;}
    public String getAndroid_iOS(){return _Android_iOS;}
}
