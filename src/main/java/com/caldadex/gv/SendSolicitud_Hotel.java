/*
 * Extends the shared SendSolicitud, nested under the key Solicitud, with Poblacion, a room count,
 * an entry date, a night count, a DesayunoIncluido value, Estado and Notas. The constructor turns
 * the int arguments into decimal strings and keeps the date as the caller's string. Notas stays
 * null until setNotas is called.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

// Esta clase almacena las propiedades en relación con una solicitud de hotel.
public class SendSolicitud_Hotel
{
    @Expose
    @SerializedName("Solicitud")
    private SendSolicitud _Solicitud;

    @Expose
    @SerializedName("Poblacion")
    private String _Poblacion;

    @Expose
    @SerializedName("Habitaciones")
    private String _Habitaciones;

    @Expose
    @SerializedName("FechaEntrada")
    private String _FechaEntrada;

    @Expose
    @SerializedName("Noches")
    private String _Noches;

    /**
     * This value is built from an int, so a 1 is stored as "1". Clone parses it back and fails on
     * any non-numeric text.
     */
    @Expose
    @SerializedName("DesayunoIncluido")
    private String _DesayunoIncluido;

    @Expose
    @SerializedName("Estado")
    private String _Estado;

    @Expose
    @SerializedName("Notas")
    private String _Notas;

    public SendSolicitud getSolicitud() { return this._Solicitud; }
    public void setSolicitud(SendSolicitud value) { this._Solicitud = value; }

    public String getPoblacion() { return this._Poblacion; }
    public void setPoblacion(String value) { this._Poblacion = value; }

    public String getHabitaciones() { return this._Habitaciones; }
    public void setHabitaciones(String value) { this._Habitaciones = value; }

    /**
     * These accessors are named getFecha and setFecha but read and write _FechaEntrada, which is
     * sent as FechaEntrada.
     */
    public String getFecha() { return this._FechaEntrada; }
    public void setFecha(String value) { this._FechaEntrada = value; }

    public String getNoches() { return this._Noches; }
    public void setNoches(String value) { this._Noches = value; }

    public String getDesayunoIncluido() { return this._DesayunoIncluido; }
    public void setDesayunoIncluido(String value) { this._DesayunoIncluido = value; }

    public String getNotas() { return this._Notas; }
    public void setNotas(String value) { this._Notas = value; }

    public String getEstado() { return this._Estado; }
    public void setEstado(String value) { this._Estado = value; }

    /**
     * Habitaciones and Noches arrive as ints, so 2 rooms and 3 nights are stored as "2" and "3".
     */
    public SendSolicitud_Hotel(SendSolicitud solicitud, String poblacion, int habitaciones, String fechaEntrada,
                               int noches, int desayunoIncluido, int estado) {
        this._Solicitud = solicitud;
        this._Poblacion = poblacion;
        this._Habitaciones = String.valueOf(habitaciones);
        this._FechaEntrada = fechaEntrada;
        this._Noches = String.valueOf(noches);
        this._DesayunoIncluido = String.valueOf(desayunoIncluido);
        this._Estado = String.valueOf(estado);
    }

    public SendSolicitud_Hotel Clone()
    {
        // Notas is not a constructor argument, so the clone always has Notas null. Habitaciones,
        // Noches, DesayunoIncluido and Estado must parse as ints, Solicitud must be non-null, and
        // the nested request is copied without its Viajeros.
        return new SendSolicitud_Hotel(this._Solicitud.Clone(), this._Poblacion, Integer.valueOf(this._Habitaciones),
                this._FechaEntrada, Integer.valueOf(this._Noches), Integer.valueOf(this._DesayunoIncluido),
                Integer.valueOf(this._Estado));
    }
}
