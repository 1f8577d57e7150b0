/*
 * Holds the approval payload for a single advance, which Gson writes with the keys DNI, Fecha,
 * Hora and Validado. Callers build it with the constructor and can copy it with Clone.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendAnticipoAprobar {
	@Expose
	@SerializedName("DNI") private String _DNI;
	@Expose
	@SerializedName("Fecha") private String _Fecha;
	@Expose
	@SerializedName("Hora") private String _Hora;
	/**
	 * The field named _Importe is read and written in JSON under the key "Validado", so getImporte
	 * and setImporte work on that value.
	 */
	@Expose
	@SerializedName("Validado") private double _Importe;
	public String getDNI() {
		return _DNI;
	}

	public void setDNI(String _DNI) {
		this._DNI = _DNI;
	}

	public String getFecha() {
		return _Fecha;
	}

	public void setFecha(String _Fecha) {
		this._Fecha = _Fecha;
	}

	public String getHora() {
		return _Hora;
	}

	public void setHora(String _Hora) {
		this._Hora = _Hora;
	}
	
	public double getImporte() {
		return _Importe;
	}

	public void setImporte(double _Importe) {
		this._Importe = _Importe;
	}

	public SendAnticipoAprobar(String DNI, String fecha, String hora, double importe) {
		this._DNI = DNI;
		this._Fecha = fecha;
		this._Hora = hora;
		this._Importe = importe;
	}
	/**
	 * The copy goes through the constructor, so it shares the same String objects and the same
	 * double value.
	 */
	public SendAnticipoAprobar Clone() {
		return new SendAnticipoAprobar( _DNI,	 _Fecha, _Hora, _Importe);
	}
}
