/*
 * Extends the shared SendSolicitud, nested under the key Solicitud, with DNI_Conductor,
 * LugarRecogida, FechaRecogida, HoraRecogida, LugarDevolucion, FechaDevolucion, HoraDevolucion,
 * NumeroPasajeros and Estado. Dates and times are kept as the caller's strings without parsing.
 * Only the passenger count and Estado arrive as ints and are turned into decimal text. Clone
 * copies the nested request through SendSolicitud.Clone and parses the two numeric strings back.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendSolicitud_Alquiler
{
    @Expose
    @SerializedName("Solicitud")
    private SendSolicitud _Solicitud;

    /**
     * The Java field is named _DNI but serializes as DNI_Conductor, separate from the DNI inside
     * the nested Solicitud.
     */
    @Expose
    @SerializedName("DNI_Conductor")
    private String _DNI;

    @Expose
    @SerializedName("LugarRecogida")
    private String _LugarRecogida;

    @Expose
    @SerializedName("FechaRecogida")
    private String _FechaRecogida;

    @Expose
    @SerializedName("HoraRecogida")
    private String _HoraRecogida;

    @Expose
    @SerializedName("LugarDevolucion")
    private String _LugarDevolucion;

    @Expose
    @SerializedName("FechaDevolucion")
    private String _FechaDevolucion;

    @Expose
    @SerializedName("HoraDevolucion")
    private String _HoraDevolucion;

    /**
     * The field _Pasajeros maps to the JSON key NumeroPasajeros, while its accessors keep the
     * short names getPasajeros and setPasajeros.
     */
    @Expose
    @SerializedName("NumeroPasajeros")
    private String _Pasajeros;

    @Expose
    @SerializedName("Estado")
    private String _Estado;

    public SendSolicitud getSolicitud() { return this._Solicitud; }
    public void setSolicitud(SendSolicitud value) { this._Solicitud = value; }

    public String getDNI_Conductor() { return this._DNI; }
    public void setDNI_Conductor(String value) { this._DNI = value; }

    public String getLugarRecogida() { return this._LugarRecogida; }
    public void setLugarRecogida(String value) { this._LugarRecogida = value; }

    public String getFechaRecogida() { return this._FechaRecogida; }
    public void setFechaRecogida(String value) { this._FechaRecogida = value; }

    public String getHoraRecogida() { return this._HoraRecogida; }
    public void setHoraRecogida(String value) { this._HoraRecogida = value; }

    public String getLugarDevolucion() { return this._LugarDevolucion; }
    public void setLugarDevolucion(String value) { this._LugarDevolucion = value; }

    public String getFechaDevolucion() { return this._FechaDevolucion; }
    public void setFechaDevolucion(String value) { this._FechaDevolucion = value; }

    public String getHoraDevolucion() { return this._HoraDevolucion; }
    public void setHoraDevolucion(String value) { this._HoraDevolucion = value; }

    public String getPasajeros() { return this._Pasajeros; }
    public void setPasajeros(String value) { this._Pasajeros = value; }

    public String getEstado() { return this._Estado; }
    public void setEstado(String value) { this._Estado = value; }

    public SendSolicitud_Alquiler(SendSolicitud solicitud, String dni, String lugarRecogida, String fechaRecogida,
                                  String horaRecogida, String lugarDevolucion, String fechaDevolucion,
                                  String horaDevolucion, int pasajeros, int estado) {
        // The given SendSolicitud is stored by reference, so later changes to it, such as adding
        // Viajeros, also appear in this object.
        this._Solicitud = solicitud;
        this._DNI = dni;
        this._LugarRecogida = lugarRecogida;
        this._FechaRecogida = fechaRecogida;
        this._HoraRecogida = horaRecogida;
        this._LugarDevolucion = lugarDevolucion;
        this._FechaDevolucion = fechaDevolucion;
        this._HoraDevolucion = horaDevolucion;
        // An int of 4 passengers is stored as "4". Clone later relies on it still being numeric.
        this._Pasajeros = String.valueOf(pasajeros);
        this._Estado = String.valueOf(estado);
    }

    public SendSolicitud_Alquiler Clone()
    {
        // Clone needs a non-null Solicitud and numeric Pasajeros and Estado strings. The nested
        // copy comes back with an empty Viajeros list, so a source with two travellers gives a
        // clone with none.
        return new SendSolicitud_Alquiler(this._Solicitud.Clone(), this._DNI, this._LugarRecogida,
                this._FechaRecogida, this._HoraRecogida, this._LugarDevolucion, this._FechaDevolucion,
                this._HoraDevolucion, Integer.valueOf(this._Pasajeros), Integer.valueOf(this._Estado));
    }
}
