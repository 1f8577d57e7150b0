/*
 * Describes one report as JSON-ready strings keyed by the @SerializedName names. The int
 * constructor turns Cerrado and Estado into decimal text. The one-argument constructor builds an
 * object with only an ID and fixed defaults. Clone builds a copy by parsing those two strings back
 * to ints.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendInforme
{
    @Expose
    @SerializedName("ID")
    private String _ID;

    @Expose
    @SerializedName("Fecha")
    private String _Fecha;

    @Expose
    @SerializedName("Descripcion")
    private String _Descripcion;

    @Expose
    @SerializedName("Proyecto")
    private String _Proyecto;

    @Expose
    @SerializedName("Cerrado")
    private String _Cerrado;

    @Expose
    @SerializedName("Estado")
    private String _Estado;

    public String getID() { return this._ID; }
    public void setID(String value) { this._ID = value; }

    public String getFecha() { return this._Fecha; }
    public void setFecha(String value) { this._Fecha = value; }

    public String getDescripcion() { return this._Descripcion; }
    public void setDescripcion(String value) { this._Descripcion = value; }

    public String getProyecto() { return this._Proyecto; }
    public void setProyecto(String value) { this._Proyecto = value; }

    public String getCerrado() { return this._Cerrado; }
    /**
     * Setting Cerrado also forces Estado to "2", so call setEstado afterwards if a different
     * Estado is wanted.
     */
    public void setCerrado(String value) { this._Cerrado = value; this._Estado = "2"; }

    public String getEstado() { return this._Estado; }
    public void setEstado(String value) { this._Estado = value; }

    public SendInforme(String id, String fecha, String descripcion, String proyecto, int cerrado, int estado) {
        this._ID = id;
        this._Fecha = fecha;
        this._Descripcion = descripcion;
        // A null proyecto becomes the empty string, so objects built by either constructor always
        // have a non-null Proyecto.
        if(proyecto == null) this._Proyecto = "";
        else this._Proyecto = proyecto;
        this._Cerrado = String.valueOf(cerrado);
        this._Estado = String.valueOf(estado);
    } 

    public SendInforme(String id)
    {
        this._ID = id;
        this._Fecha = "";
        this._Descripcion = "";
        this._Proyecto = "";
        this._Cerrado = "0";
        this._Estado = "-1";
    }

    public SendInforme Clone()
    {
        // Cerrado and Estado must hold decimal integers, or Integer.valueOf throws
        // NumberFormatException. Parsing also normalizes them: "007" becomes 7 and comes back as
        // "7".
        return new SendInforme(this._ID, this._Fecha, this._Descripcion, this._Proyecto, Integer.valueOf(this._Cerrado), Integer.valueOf(this._Estado));
    }
}
