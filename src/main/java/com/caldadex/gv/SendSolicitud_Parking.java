/*
 * Extends the shared SendSolicitud, nested under the key Solicitud, with FechaEntrada and
 * FechaSalida strings, a Coches count, a TipoParking code and an Estado. The constructor stores
 * the dates as given and converts the three ints to decimal text. Clone reverses that conversion
 * and copies the nested request.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendSolicitud_Parking {
    @Expose
    @SerializedName("Solicitud")
    private SendSolicitud _Solicitud;

    @Expose
    @SerializedName("FechaEntrada")
    private String _FechaEntrada;

    @Expose
    @SerializedName("FechaSalida")
    private String _FechaSalida;

    @Expose
    @SerializedName("Coches")
    private String _Coches;

    /**
     * TipoParking is kept as the decimal text of an int, so 3 becomes "3".
     */
    @Expose
    @SerializedName("TipoParking")
    private String _TipoParking;

    @Expose
    @SerializedName("Estado")
    private String _Estado;

    public SendSolicitud getSolicitud() { return this._Solicitud; }
    public void setSolicitud(SendSolicitud value) { this._Solicitud = value; }

    public String getFechaEntrada() { return this._FechaEntrada; }
    public void setFechaEntrada(String value) { this._FechaEntrada = value; }

    public String getFechaSalida() { return this._FechaSalida; }
    public void setFechaSalida(String value) { this._FechaSalida = value; }

    public String getCoches() { return this._Coches; }
    public void setCoches(String value) { this._Coches = value; }

    public String getTipoParking() { return this._TipoParking; }
    public void setTipoParking(String value) { this._TipoParking = value; }

    public String getEstado() { return this._Estado; }
    public void setEstado(String value) { this._Estado = value; }

    public SendSolicitud_Parking(SendSolicitud solicitud, String fechaEntrada, String fechaSalida, int coches,
                                 int tipoParking, int estado)
    {
        this._Solicitud = solicitud;
        this._FechaEntrada = fechaEntrada;
        this._FechaSalida = fechaSalida;
        this._Coches = String.valueOf(coches);
        this._TipoParking = String.valueOf(tipoParking);
        this._Estado = String.valueOf(estado);
    }

    public SendSolicitud_Parking Clone()
    {
        // Clone throws NumberFormatException if Coches, TipoParking or Estado was set to
        // non-numeric text, and NullPointerException if Solicitud is null. The date strings are
        // passed to the copy unchanged.
        return new SendSolicitud_Parking(this._Solicitud.Clone(), this._FechaEntrada, this._FechaSalida,
                Integer.valueOf(this._Coches), Integer.valueOf(this._TipoParking), Integer.valueOf(this._Estado));
    }
}
