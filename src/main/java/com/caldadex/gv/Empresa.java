/*
 * Holds a company's NIF, name, country and currency as strings, with toString returning only the
 * name.
 */
package com.caldadex.gv;

/// <summary>
/// Empresa
/// </summary>
public class Empresa {

    private String _NIF;
    String getNIF() {
        return _NIF;
    }
    void setNIF(String empresa) {
        this._NIF = empresa;
    }

    private String _Nombre;
    public String getNombre() {
        return _Nombre;
    }
    public void setNombre(String nombre) {
        _Nombre = nombre;
    }

    private String _Pais;
    public String getPais() {
        return _Pais;
    }
    public void setPais(String pais) {
        _Pais = pais;
    }

    private String _Moneda;
    public String getMoneda() {
        return _Moneda;
    }
    public void setMoneda(String moneda) {
        _Moneda = moneda;
    }

    /**
     * Starts name, country and currency as empty strings, so those getters return "" until they
     * are set.
     */
    Empresa(String nif)
    {
        this._NIF=nif;
        this._Nombre="";
        this._Pais="";
        this._Moneda="";
    }
    Empresa(String nif,String nombre,String pais,String moneda)
    {
        this._NIF=nif;
        this._Nombre=nombre;
        this._Pais=pais;
        this._Moneda=moneda;
    }

    /**
     * Only the name is returned, so any view that shows the object as text shows just the company
     * name.
     */
    @Override
    public String toString() {
        return this._Nombre;
    }
}
