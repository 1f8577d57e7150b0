/*
 * Carries just the ContadorSolicitud and OrigenSolicitud keys of SendSolicitud, fixed at
 * construction with no setters. The counter is turned into decimal text, so 8 is sent as "8".
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

// Copia de SendSolicitud con los campos mínimos
class SendSolicitudL {
    @Expose
    @SerializedName("ContadorSolicitud")
    private final String _ContadorSolicitud;

    @Expose
    @SerializedName("OrigenSolicitud")
    private final String _OrigenSolicitud;

    public String getContadorSolicitud() { return this._ContadorSolicitud; }
    public String getOrigenSolicitud() { return this._OrigenSolicitud; }

    public SendSolicitudL(int contadorSolicitud, String origenSolicitud) {
        this._ContadorSolicitud = String.valueOf(contadorSolicitud);
        this._OrigenSolicitud = origenSolicitud;
    }
}
