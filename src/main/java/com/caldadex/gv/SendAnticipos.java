/*
 * Wraps a list of SendAnticipo records under the JSON key "Datos", together with Token, Server and
 * BDD strings, so that one Gson call produces the whole request body.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class SendAnticipos {
	@Expose
    @SerializedName("Datos")private List<SendAnticipo> _ACuentas;
	@Expose
    @SerializedName("Token")private String _Token		= null;
	@Expose
    @SerializedName("Server")private String _Server		= null;
	@Expose
    @SerializedName("BDD")private String _BDD			= null;
	
	public void setToken(String Token) {
		this._Token = Token;
	}

	public String getToken() {
		return _Token;
	}
	public void setServer(String Server) {
		this._Server = Server;
	}

	public String getServer() {
		return _Server;
	}
	public void setBDD(String BDD) {
		this._BDD = BDD;
	}

	public String getBDD() {
		return _BDD;
	}
	/**
	 * The list is stored by reference, so any change the caller makes to it before serialization
	 * shows up in the JSON.
	 */
	public void setACuentas(List<SendAnticipo> ACuentas) {
		this._ACuentas = ACuentas;
	}

	public List<SendAnticipo> getACuentas() {
		return _ACuentas;
	}
}
