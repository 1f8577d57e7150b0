/*
 * Holds the shared request data that SendSolicitud_Alquiler, _Hotel, _Parking and _Transporte
 * embed under the JSON key Solicitud. The numeric inputs (ContadorViaje, ContadorSolicitud, Tipo,
 * Estado) are stored as decimal strings. The constructor creates the Viajeros list empty, and
 * callers fill it through getViajeros. Clone parses the numeric strings back and builds a new
 * object whose Viajeros list is again empty.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SendSolicitud {
    @Expose
    @SerializedName("DNI")
    private String _DNI;

    @Expose
    @SerializedName("ContadorViaje")
    private String _ContadorViaje;

    @Expose
    @SerializedName("OrigenViaje")
    private String _OrigenViaje;

    @Expose
    @SerializedName("ContadorSolicitud")
    private String _ContadorSolicitud;

    @Expose
    @SerializedName("OrigenSolicitud")
    private String _OrigenSolicitud;

    @Expose
    @SerializedName("Tipo")
    private String _Tipo;

    @Expose
    @SerializedName("Notas")
    private String _Notas;

    @Expose
    @SerializedName("Estado")
    private String _Estado;

    /**
     * This field is final and has no setter, so the only way to change its entries is to mutate
     * the list returned by getViajeros.
     */
    @Expose
    @SerializedName("Viajeros")
    private final List<SendViajero> _Viajeros;

    public String getDNI() { return this._DNI; }
    public void setDNI(String value) { this._DNI = value; }

    public String getContadorViaje() { return this._ContadorViaje; }
    public void setContadorViaje(String value) { this._ContadorViaje = value; }

    public String getOrigenViaje() { return this._OrigenViaje; }
    public void setOrigenViaje(String value) { this._OrigenViaje = value; }

    public String getContadorSolicitud() { return this._ContadorSolicitud; }
    public void setContadorSolicitud(String value) { this._ContadorSolicitud = value; }

    public String getOrigenSolicitud() { return this._OrigenSolicitud; }
    public void setOrigenSolicitud(String value) { this._OrigenSolicitud = value; }

    public String getTipo() { return this._Tipo; }
    public void setTipo(String value) { this._Tipo = value; }

    public String getNotas() { return this._Notas; }
    public void setNotas(String value) { this._Notas = value; }

    public String getEstado() { return this._Estado; }
    public void setEstado(String value) { this._Estado = value; }

    public List<SendViajero> getViajeros(){ return this._Viajeros; }

    /**
     * Each int becomes its decimal text, so a contadorSolicitud of 15 is stored as "15". The
     * String arguments, including null, are stored unchanged.
     */
    public SendSolicitud(String dni, int contadorViaje, String origenViaje, int contadorSolicitud, String origenSolicitud,
                         int tipo, String notas, int estado) {
        this._DNI = dni;
        this._ContadorViaje = String.valueOf(contadorViaje);
        this._OrigenViaje = origenViaje;
        this._ContadorSolicitud = String.valueOf(contadorSolicitud);
        this._OrigenSolicitud = origenSolicitud;
        this._Tipo = String.valueOf(tipo);
        this._Notas = notas;
        this._Estado = String.valueOf(estado);
        this._Viajeros = new ArrayList<>();
    }

    public SendSolicitud Clone()
    {
        // ContadorViaje, ContadorSolicitud, Tipo and Estado must still hold decimal integers, or
        // NumberFormatException is thrown. The copy does not carry over the Viajeros entries;
        // SendSolicitud_Transporte.Clone adds them separately.
        return new SendSolicitud(this._DNI, Integer.valueOf(this._ContadorViaje), this._OrigenViaje,
                Integer.valueOf(this._ContadorSolicitud), this._OrigenSolicitud, Integer.valueOf(this._Tipo),
                this._Notas, Integer.valueOf(this._Estado));
    }
}
