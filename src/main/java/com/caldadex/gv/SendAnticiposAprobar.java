/*
 * Wraps a list of SendAnticipoAprobar entries under "Datos" with the Token, Server, BDD and
 * Usuario strings. It matches SendAnticipos except for the extra Usuario key and the element type.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class SendAnticiposAprobar {
	@Expose
    @SerializedName("Datos")private List<SendAnticipoAprobar> _ACuentas;
	@Expose
    @SerializedName("Token")private String _Token		= null;
	@Expose
    @SerializedName("Server")private String _Server		= null;
	@Expose
    @SerializedName("BDD")private String _BDD			= null;
	/**
	 * Usuario also starts as null, so the key is left out of Gson's default output unless
	 * setUsuario is called.
	 */
	@Expose
    @SerializedName("Usuario")private String _Usuario			= null;
	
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
	public void setUsuario(String Usuario) {
		this._Usuario = Usuario;
	}
	public String getUsuario() {
		return _Usuario;
	}
	/**
	 * The caller's list is kept, not copied, so later additions to it are included when the object
	 * is serialized.
	 */
	public void setACuentas(List<SendAnticipoAprobar> ACuentas) {
		this._ACuentas = ACuentas;
	}

	public List<SendAnticipoAprobar> getACuentas() {
		return _ACuentas;
	}
}
