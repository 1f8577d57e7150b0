/*
 * Holds one advance record that Gson turns into a JSON object, using the quoted names in
 * @SerializedName as the keys. Callers fill it through the sixteen-argument constructor, the
 * three-argument constructor or the setters. Gson reads and writes the private fields directly, so
 * the getters and setters are only for Java callers. The counter and the status are stored as
 * text, while the amount stays a double.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendAnticipo {
	@Expose
	@SerializedName("DNI") private String _DNI;
	@Expose
	@SerializedName("Fecha") private String _Fecha;
	@Expose
	@SerializedName("Hora") private String _Hora;
	@Expose
	@SerializedName("DNI_Viaje") private String _DNIViaje;
    /**
     * This is kept as a String even though both constructors that set it from a number take an
     * int, so the JSON holds text such as "3" and not the number 3.
     */
    @Expose
    @SerializedName("ContadorViaje") private String _ContadorViaje;
	@Expose
	@SerializedName("OrigenViaje") private String _OrigenViaje;
	/**
	 * This is the only numeric field, so the JSON holds a bare number here, for example 150.0.
	 */
	@Expose
	@SerializedName("Importe") private double _Importe;
	/**
	 * The status is stored as text for the same reason as the counter.
	 */
	@Expose
	@SerializedName("Estado") private String _Estado;
	@Expose
	@SerializedName("Empresa") private String _Empresa;
	@Expose
	@SerializedName("FechaAnterior") private String _FechaAnterior;
	@Expose
	@SerializedName("HoraAnterior") private String _HoraAnterior;
	@Expose
	@SerializedName("Moneda") private String _Moneda;
	@Expose
	@SerializedName("Motivo") private String _Motivo;
	@Expose
	@SerializedName("Proyecto") private String _Proyecto;
	@Expose
	@SerializedName("FechaMaximaEntrega") private String _FechaMaximaEntrega;
	@Expose
	@SerializedName("Subproyecto") private String _Subproyecto;
	public String getDNI() {
		return _DNI;
	}

	public void setDNI(String _DNI) {
		this._DNI = _DNI;
	}
	
	public String getDNIViaje() {
		return _DNIViaje;
	}

	public void setDNIViaje(String _DNIViaje) {
		this._DNIViaje = _DNIViaje;
	}


	public String getContadorViaje() {
		return _ContadorViaje;
	}

	public void setContadorViaje(String _ContadorViaje) {
		this._ContadorViaje = _ContadorViaje;
	}
	
	public String getOrigenViaje() {
		return _OrigenViaje;
	}

	public void setOrigenViaje(String _OrigenViaje) {
		this._OrigenViaje = _OrigenViaje;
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

	public String getEstado() {
		return _Estado;
	}

	public void setEstado(String _Estado) {
		this._Estado = _Estado;
	}

	public String getEmpresa() {
		return _Empresa;
	}

	public void setEmpresa(String _Empresa) {
		this._Empresa = _Empresa;
	}

	public String getFechaAnterior() {
		return _FechaAnterior;
	}

	public void setFechaAnterior(String _FechaAnterior) {
		this._FechaAnterior = _FechaAnterior;
	}

	public String getHoraAnterior() {
		return _HoraAnterior;
	}

	public void setHoraAnterior(String _HoraAnterior) {
		this._HoraAnterior = _HoraAnterior;
	}

	public String getMoneda() {
		return _Moneda;
	}

	public void setMoneda(String _Moneda) {
		this._Moneda = _Moneda;
	}

	public String getMotivo() {
		return _Motivo;
	}

	public void setMotivo(String _Motivo) {
		this._Motivo = _Motivo;
	}

	public String getProyecto() {
		return _Proyecto;
	}

	public void setProyecto(String _Proyecto) {
		this._Proyecto = _Proyecto;
	}

	public String getFechaMaximaEntrega() {
		return _FechaMaximaEntrega;
	}

	public void setFechaMaximaEntrega(String _FechaMaximaEntrega) {
		this._FechaMaximaEntrega = _FechaMaximaEntrega;
	}

	public String getSubproyecto() {
		return _Subproyecto;
	}

	public void setSubproyecto(String _Subproyecto) {
		this._Subproyecto = _Subproyecto;
	}

	/**
	 * The int counter and int status are turned into decimal text here, and every other argument
	 * is stored as given. No argument is checked, so null strings stay null, and by default Gson
	 * leaves null fields out of the output.
	 */
	public SendAnticipo(String DNI, String fecha, String hora, String DNIViaje, int ContadorViaje, String OrigenViaje, double importe, int estado, String empresa, String fechaAnterior, String horaAnterior, String moneda, String motivo, String proyecto, String fechaMaximaEntrega, String subproyecto) {
		this._DNI = DNI;
		this._Fecha = fecha;
		this._Hora = hora;
		this._DNIViaje = DNIViaje;
		// For example, a counter of 7 becomes "7".
		this._ContadorViaje = String.valueOf(ContadorViaje);
		this._OrigenViaje = OrigenViaje;
		this._Importe = importe;
		this._Estado = String.valueOf(estado);
		this._Empresa = empresa;
		this._FechaAnterior = fechaAnterior;
		this._HoraAnterior = horaAnterior;
		this._Moneda = moneda;
		this._Motivo = motivo;
		this._Proyecto = proyecto;
		this._FechaMaximaEntrega = fechaMaximaEntrega;
		this._Subproyecto = subproyecto;
	}
	/**
	 * Only the key fields are set from arguments. Every other text field is set to the empty
	 * string and the amount to 0, so Gson writes each key with an empty value and does not omit it
	 * as it would a null field.
	 */
	public SendAnticipo(String DNI, String fecha, String hora) {
		this._DNI = DNI;
		this._Fecha = fecha;
		this._Hora = hora;
		this._DNIViaje = "";
		this._ContadorViaje = "";
		this._OrigenViaje = "";
		this._Importe = 0;
		// A status of -1 is the only non-empty default text set here.
		this._Estado = "-1";
		this._Empresa = "";
		this._FechaAnterior = "";
		this._HoraAnterior = "";
		this._Moneda = "";
		this._Motivo = "";
		this._Proyecto = "";
		this._FechaMaximaEntrega = "";
		this._Subproyecto = "";
	}
	/**
	 * Clone builds a new instance by passing the counter and status through Integer.valueOf, so
	 * both must hold integer text. An instance from the three-argument constructor has an empty
	 * counter, and Integer.valueOf throws NumberFormatException on an empty string.
	 */
	public SendAnticipo Clone() {
		// The other fields are passed as they are, so the clone refers to the same String objects
		// as the original.
		return new SendAnticipo( _DNI,	 _Fecha, _Hora, _DNIViaje, Integer.valueOf(_ContadorViaje), _OrigenViaje, _Importe,	Integer.valueOf(_Estado), _Empresa, _FechaAnterior, _HoraAnterior, _Moneda, _Motivo, _Proyecto, _FechaMaximaEntrega, _Subproyecto);
	}
}
