/*
 * Mutable holder for an option's image, ID, title, state, IDPadre, IsOculto flag and color. The
 * four constructors differ only in which values they take and which defaults they fill in, and
 * state always starts at 0.
 */
package com.caldadex.gv;

class Opcion {

    private int _Imagen;
    int getImagen() { return _Imagen; }
    void setImagen(int imagen) { this._Imagen = imagen; }

    private String _ID;
    String getID() { return _ID; }
    void setID(String id) { this._ID = id; }

    private String _Titulo;
    String getTitulo() { return _Titulo; }
    void setTitulo(String titulo) { this._Titulo = titulo; }

    private int _Estado;
    int getEstado() { return _Estado; }
    void setEstado(int estado) { this._Estado = estado; }

    private int _IDPadre;
    int getIDPadre() { return _IDPadre; }
    void setIDPadre(int id) { this._IDPadre = id; }

    private boolean _IsOculto;
    boolean getIsOculto() { return _IsOculto; }
    void setIsOculto(boolean isoculto) { this._IsOculto = isoculto; }

    private int _Color;
    int getColor() { return _Color; }
    void setColor(int color) { this._Color = color; }

    /**
     * The only constructor that takes IDPadre. It starts with IsOculto true, image 0 and color 0.
     */
    Opcion(String ID, String Titulo, int IDPadre) {
        _Imagen = 0;
        _ID = ID;
        _Titulo = Titulo;
        _Estado = 0;
        _IDPadre = IDPadre;
        _IsOculto = true;
        _Color = 0;
    }

    /**
     * Leaves IDPadre at 0, IsOculto false and color 0.
     */
    Opcion(int Imagen, String ID, String Titulo) {
        _Imagen = Imagen;
        _ID = ID;
        _Titulo = Titulo;
        _Estado = 0;
        _IDPadre = 0;
        _IsOculto = false;
        _Color = 0;
    }

    /**
     * Leaves ID empty and takes a color; IDPadre is 0 and IsOculto false.
     */
    Opcion(int Imagen, String Titulo, int Color) {
        _Imagen = Imagen;
        _ID = "";
        _Titulo = Titulo;
        _Estado = 0;
        _IDPadre = 0;
        _IsOculto = false;
        _Color = Color;
    }

    /**
     * Leaves ID empty, IDPadre 0, IsOculto false and color 0.
     */
    Opcion(int Imagen, String Titulo) {
        _Imagen = Imagen;
        _ID = "";
        _Titulo = Titulo;
        _Estado = 0;
        _IDPadre = 0;
        _IsOculto = false;
        _Color = 0;
    }
}
