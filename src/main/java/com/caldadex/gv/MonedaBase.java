/*
 * Mutable holder for five string values, each read and written through package-private getters and
 * setters.
 */
package com.caldadex.gv;

public class MonedaBase {

    private String _ID;
    String getID() { return _ID; }
    void setID(String id) { this._ID = id; }

    private String _Nombre;
    String getNombre() { return _Nombre; }
    void setNombre(String nombre) { this._Nombre = nombre; }

    private String _Abreviatura;
    String getAbreviatura() { return _Abreviatura; }
    void setAbreviatura(String abr) { this._Abreviatura = abr; }

    private String _Pais;
    String getPais() { return _Pais; }
    void setPais(String pais) { this._Pais = pais; }

    private String _NombrePais;
    String getNombrePais() { return _NombrePais; }
    void setNombrePais(String nombrep) { this._NombrePais = nombrep; }

    /**
     * Starts every field as "", so getters return null only if a setter or the other constructor
     * is given null.
     */
    MonedaBase() {
        _ID = "";
        _Nombre = "";
        _Abreviatura = "";
        _Pais = "";
        _NombrePais = "";
    }

    MonedaBase(String id, String nombre, String abreviatura, String pais, String nombrePais) {
        _ID = id;
        _Nombre = nombre;
        _Abreviatura = abreviatura;
        _Pais = pais;
        _NombrePais = nombrePais;
    }
}
