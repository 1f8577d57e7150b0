/*
 * Holds one traveller for JSON. DNI, Nombre and EsConductor are final and set only by the
 * constructor, so an instance cannot change after creation. SendViaje.Clone copies travellers by
 * passing these getters into a new instance.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class SendViajero {
    @Expose
    @SerializedName("DNI")
    private final String _DNI;
    public String getDNI() { return this._DNI; }

    @Expose
    @SerializedName("Nombre")
    private final String _Nombre;
    public String getNombre() { return this._Nombre; }

    @Expose
    @SerializedName("EsConductor")
    private final String _EsConductor;
    public String getEsConductor() { return this._EsConductor; }

    public SendViajero(String DNI, String Nombre, String Conductor) {
        this._DNI=DNI;
        this._Nombre=Nombre;
        this._EsConductor=Conductor;
    }
}
