/*
 * Extends the shared SendSolicitud, nested under the key Solicitud, with a TipoTransporte code,
 * Origen, Destino, Fecha, HoraMinimaSalida, HoraMaximaLlegada and Estado. Unlike the other request
 * types, its Clone takes a SendViajero list and rebuilds the cloned Solicitud's Viajeros from it.
 * This is needed because SendSolicitud.Clone returns an empty one.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SendSolicitud_Transporte {
    @Expose
    @SerializedName("Solicitud")
    private SendSolicitud _Solicitud;

    @Expose
    @SerializedName("TipoTransporte")
    private String _TipoTransporte;

    @Expose
    @SerializedName("Origen")
    private String _Origen;

    @Expose
    @SerializedName("Destino")
    private String _Destino;

    @Expose
    @SerializedName("Fecha")
    private String _Fecha;

    @Expose
    @SerializedName("HoraMinimaSalida")
    private String _HoraMinimaSalida;

    @Expose
    @SerializedName("HoraMaximaLlegada")
    private String _HoraMaximaLlegada;

    @Expose
    @SerializedName("Estado")
    private String _Estado;

    public SendSolicitud getSolicitud() { return this._Solicitud; }
    public void setSolicitud(SendSolicitud value) { this._Solicitud = value; }

    /**
     * getTipo and setTipo access _TipoTransporte, which is sent as TipoTransporte. The nested
     * Solicitud has its own separate Tipo.
     */
    public String getTipo() { return this._TipoTransporte; }
    public void setTipo(String value) { this._TipoTransporte = value; }

    public String getOrigen() { return this._Origen; }
    public void setOrigen(String value) { this._Origen = value; }

    public String getDestino() { return this._Destino; }
    public void setDestino(String value) { this._Destino = value; }

    public String getFecha() { return this._Fecha; }
    public void setFecha(String value) { this._Fecha = value; }

    public String getHoraMinimaSalida() { return this._HoraMinimaSalida; }
    public void setHoraMinimaSalida(String value) { this._HoraMinimaSalida = value; }

    public String getHoraMaximaLlegada() { return this._HoraMaximaLlegada; }
    public void setHoraMaximaLlegada(String value) { this._HoraMaximaLlegada = value; }

    public String getEstado() { return this._Estado; }
    public void setEstado(String value) { this._Estado = value; }

    public SendSolicitud_Transporte(SendSolicitud solicitud, int tipoTransporte, String origen, String destino,
                                    String fecha, String horaMinimaSalida, String horaMaximaLlegada, int estado)
    {
        this._Solicitud = solicitud;
        // An int code of 2 is stored as "2", which Clone parses back.
        this._TipoTransporte = String.valueOf(tipoTransporte);
        this._Origen = origen;
        this._Destino = destino;
        this._Fecha = fecha;
        this._HoraMinimaSalida = horaMinimaSalida;
        this._HoraMaximaLlegada = horaMaximaLlegada;
        this._Estado = String.valueOf(estado);
    }

    /**
     * The viajeros argument, not this object's own list, decides who ends up in the clone. Passing
     * getSolicitud().getViajeros() copies the current entries, an empty list gives none, and null
     * throws NullPointerException in the loop.
     */
    public SendSolicitud_Transporte Clone(List<SendViajero> viajeros)
    {
        // TipoTransporte and Estado must parse as ints, and Solicitud must be non-null.
        SendSolicitud_Transporte transporte = new SendSolicitud_Transporte(this._Solicitud.Clone(), 
                Integer.valueOf(this._TipoTransporte), this._Origen, this._Destino, this._Fecha, this._HoraMinimaSalida,
                this._HoraMaximaLlegada, Integer.valueOf(this._Estado));

        // Each entry is rebuilt as a new SendViajero from its DNI, Nombre and EsConductor values,
        // so the clone shares no SendViajero objects with the source list. Two entries in viajeros
        // give two new entries.
        for(SendViajero viajero : viajeros)
            transporte.getSolicitud().getViajeros().add(new SendViajero(viajero.getDNI(), viajero.getNombre(), viajero.getEsConductor()));

        return transporte;
    }
}
