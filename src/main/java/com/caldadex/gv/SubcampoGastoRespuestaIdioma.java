/*
 * Holds an Idioma and a Descripcion string, both set by the constructor and changeable later
 * through setters. SendSubgasto keeps a list of these, and its Clone does not copy them.
 */
package com.caldadex.gv;

class SubcampoGastoRespuestaIdioma {
    private String _Idioma;

    public String getIdioma() {
        return _Idioma;
    }

    public void setIdioma(String value) {
        this._Idioma =value;
    }

    private String _Descripcion;

    public String getDescripcion() {
        return _Descripcion;
    }

    public void setDescripcion(String value) {
        this._Descripcion =value;
    }

    SubcampoGastoRespuestaIdioma(String Idioma, String Descripcion) {
        this._Idioma =Idioma;
        this._Descripcion =Descripcion;
    }
}
