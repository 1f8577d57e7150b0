/*
 * Holds one Subcampo definition: an int Campo, a Titulo string and four int settings. It has no
 * Gson annotations and no checks on the values.
 */
package com.caldadex.gv;

class Subcampo {
    private int _Campo;

    public int getCampo() {
        return _Campo;
    }

    public void setCampo(int value) {
        this._Campo=value;
    }

    private int _Seleccion;

    public int getSeleccion() {
        return _Seleccion;
    }

    public void setSeleccion(int value) {
        this._Seleccion=value;
    }

    private int _Obligatorio;

    public int getObligatorio() {
        return _Obligatorio;
    }

    public void setObligatorio(int value) {
        this._Obligatorio=value;
    }

    private int _Formato;

    public int getFormato() {
        return _Formato;
    }

    public void setFormato(int value) {
        this._Formato=value;
    }

    private int _Tamanyo;

    public int getTamanyo() {
        return _Tamanyo;
    }

    public void setTamanyo(int value) {
        this._Tamanyo=value;
    }

    private String _Titulo;

    public String getTitulo() {
        return _Titulo;
    }

    public void setTitulo(String value) {
        this._Titulo=value;
    }

    /**
     * Every number starts at 0 and Titulo at an empty string, so getTitulo returns null only after
     * setTitulo(null).
     */
    public Subcampo() {
        this._Campo=0;
        this._Titulo="";
        this._Seleccion=0;
        this._Formato=0;
        this._Tamanyo=0;
        this._Obligatorio=0;
    }

    /**
     * The argument order differs from the field order, with Titulo second and Obligatorio last.
     * Calls must pass Campo, Titulo, Seleccion, Formato, Tamanyo, Obligatorio in that order.
     */
    public Subcampo(int Campo, String Titulo, int Seleccion, int Formato, int Tamanyo, int Obligatorio) {
        this._Campo=Campo;
        this._Titulo=Titulo;
        this._Seleccion=Seleccion;
        this._Formato=Formato;
        this._Tamanyo=Tamanyo;
        this._Obligatorio=Obligatorio;
    }
}
