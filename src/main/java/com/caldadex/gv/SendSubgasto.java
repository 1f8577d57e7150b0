/*
 * Holds one Campo/Valor pair sent as JSON. It also keeps a Descripciones list that has no @Expose,
 * so that list stays out of the JSON when Gson serializes only exposed fields.
 */
package com.caldadex.gv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class SendSubgasto {
    @Expose
    @SerializedName("Campo")
    private final String _Campo;

    String getCampo() { return this._Campo; }

    @Expose
    @SerializedName("Valor")
    private String _Valor;

    String getValor() { return this._Valor; }
    void setValor(String value) { this._Valor=value; }

    private List<SubcampoGastoRespuestaIdioma> _Descripciones;

    List<SubcampoGastoRespuestaIdioma> getDescripciones() {
        return _Descripciones;
    }
    void setDescripciones(List<SubcampoGastoRespuestaIdioma> value) { _Descripciones=value; }

    SendSubgasto(int Campo, String Valor) {
        // The int is stored as decimal text, so 12 becomes "12"; Clone parses this back with
        // Integer.valueOf.
        this._Campo=String.valueOf(Campo);
        this._Valor=Valor;
        _Descripciones =new ArrayList<>();
    }

    /**
     * The copy gets the same Campo and Valor but a new, empty Descripciones list, so entries on
     * this object are not carried over.
     */
    SendSubgasto Clone() {
        return new SendSubgasto(Integer.valueOf(_Campo), _Valor);
    }
}
