/*
 * Holds one user's identity, session token, default travel settings, validator flags and access
 * flags. Two constructors fill it, and package-private accessors read and change it.
 */
package com.caldadex.gv;

public class User {
    private String _ID;
    private String _Nombre;
    private int _TransporteDef;
    private String _OrigenDef;
    private String _HoraMinimaSalidaDef;
    private boolean _ValidadorInformes;
    private boolean _ValidadorViajes;
    private boolean _ValidadorAnticipos;
    private boolean _ForzarLogin;
    private String _Token;
    private boolean _AccesoAnticipos;
    private boolean _AccesoViajes;

    String getID() {
        return _ID;
    }

    void setID(String value) {
        _ID = value;
    }

    String getNombre() {
        return _Nombre;
    }

    void setNombre(String value) {
        _Nombre= value;
    }

    int getTransporteDef() {
        return _TransporteDef;
    }

    void setTransporteDef(int value) {
        _TransporteDef = value;
    }

    String getOrigenDef() {
        return _OrigenDef;
    }

    void setOrigenDef(String value) {
        _OrigenDef = value;
    }

    String getHoraMinimaSalidaDef() {
        return _HoraMinimaSalidaDef;
    }

    void setHoraMinimaSalidaDef(String value) {
        _HoraMinimaSalidaDef = value;
    }

    boolean getValidadorInformes() {
        return _ValidadorInformes;
    }

    void setValidadorInformes(boolean value) {
        _ValidadorInformes = value;
    }

    boolean getValidadorViajes() {
        return _ValidadorViajes;
    }

    void setValidadorViajes(boolean value) {
        _ValidadorViajes = value;
    }

    boolean getValidadorAnticipos() {
        return _ValidadorAnticipos;
    }

    void setValidadorAnticipos(boolean value) {
        _ValidadorAnticipos = value;
    }

    String getToken() {
        return _Token;
    }

    void setToken(String value) {
        _Token = value;
    }

    boolean getAccesoViajes() {
        return _AccesoViajes;
    }

    void setAccesoViajes(boolean value) {
        _AccesoViajes = value;
    }

    boolean getAccesoAnticipos() {
        return _AccesoAnticipos;
    }

    void setAccesoAnticipos(boolean value) {
        _AccesoAnticipos = value;
    }

    boolean getForzarLogin() {
        return _ForzarLogin;
    }

    void setForzarLogin(boolean value) {
        _ForzarLogin = value;
    }

    /**
     * Minimal user from an ID and token: name, origin and minimum departure time become empty
     * strings, transport defaults to 1, and every validator flag and ForzarLogin become false. The
     * two access flags are not assigned and keep Java's default false.
     */
    User(String ID, String Token) {
        _ID = ID;
        _Nombre = "";
        _TransporteDef = 1;
        _OrigenDef = "";
        _HoraMinimaSalidaDef = "";
        _ValidadorInformes = false;
        _ValidadorViajes = false;
        _ValidadorAnticipos = false;
        _ForzarLogin = false;
        _Token=Token;
    }

    /**
     * Full user. transporteDef arrives as text and is parsed with Integer.valueOf, which throws
     * NumberFormatException for null or non-numeric text. As with the short constructor, the
     * access flags stay false until their setters are called.
     */
    User(String id, String nombre, String transporteDef, String origenDef, String horaMinimaSalidaDef, boolean validadorInformes, boolean validadorViajes, boolean validadorAnticipos, boolean forzarLogin, String token) {
        _ID = id;
        _Nombre = nombre;
        _TransporteDef = Integer.valueOf(transporteDef);
        _OrigenDef = origenDef;
        _HoraMinimaSalidaDef = horaMinimaSalidaDef;
        _ValidadorInformes=validadorInformes;
        _ValidadorViajes=validadorViajes;
        _ValidadorAnticipos=validadorAnticipos;
        _ForzarLogin = forzarLogin;
        _Token=token;
    }

    /**
     * Returns the name, so the string form of a User made by the short constructor is empty until
     * setNombre is called.
     */
    @Override
    public String toString()  {
        return _Nombre;
    }
}
