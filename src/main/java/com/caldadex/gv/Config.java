/*
 * Holds settings as private fields, each paired with package-private getters and setters that
 * neither check, copy nor synchronise what they are given. Every field starts from an empty
 * string, false, zero, -1 or an empty object, so reads made before the setters run get those
 * values. The logo is the one field that starts as null.
 */
package com.caldadex.gv;

class Config {

    private String _IP = "";
    String getIP() { return _IP; }
    void setIP(String ip) { _IP = ip; }

    private String _Server = "";
    String getServer() { return _Server; }
    void setServer(String server) { _Server = server; }

    private String _BDD = "";
    String getBDD() { return _BDD; }
    void setBDD(String bdd) { _BDD = bdd; }

    /**
     * Off until setHttp(true) is called.
     */
    private boolean _Http = false;
    boolean getHttp() { return _Http; }
    void setHttp(boolean http) { _Http = http; }

    /**
     * Starts at -1, not 0, so a read made before setLoginAPP gives -1.
     */
    private int _LoginAPP = -1;
    int getLoginAPP() { return _LoginAPP; }
    void setLoginAPP(int loginAPP) { _LoginAPP = loginAPP; }

    /**
     * Starts as a User built from two empty strings, so getUser returns null only if setUser was
     * given null.
     */
    private User _User = new User("", "");
    User getUser() { return _User; }
    void setUser(User user) { _User = user; }

    /**
     * Starts as an Empresa built from an empty string rather than null.
     */
    private Empresa _Empresa = new Empresa("");
    Empresa getEmpresa() { return _Empresa; }
    void setEmpresa(Empresa empresa) { _Empresa = empresa; }

    private MonedaBase _Moneda = new MonedaBase();
    MonedaBase getMoneda() { return _Moneda; }
    void setMoneda(MonedaBase moneda) { _Moneda = moneda; }

    private String _Color = "";
    String getColor() { return _Color; }
    void setColor(String color) { _Color = color; }

    private String _ColorDark = "";
    String getColorDark() { return _ColorDark; }
    void setColorDark(String colorDark) { _ColorDark = colorDark; }

    /**
     * The only field that defaults to null. setLogo keeps the caller's array and getLogo hands
     * that same array out, so a change made through either one is seen by both.
     */
    private byte[] _Logo = null;
    byte[] getLogo() { return _Logo; }
    void setLogo(byte[] logo) { _Logo = logo; }

    private String _Version = "";
    String getVersion() { return _Version; }
    void setVersion(String version) { _Version = version; }

    private boolean _VersionActiva = false;
    void setVersionActiva(boolean versionActiva) { _VersionActiva = versionActiva; }

    private boolean _AccesoCierres = false;
    boolean getAccesoCierres() { return _AccesoCierres; }
    void setAccesoCierres(boolean accesoCierres) { _AccesoCierres = accesoCierres; }

    private boolean _InformeXProyecto = false;
    boolean getInformeXProyecto() { return _InformeXProyecto; }
    void setInformeXProyecto(boolean informeXProyecto) { _InformeXProyecto = informeXProyecto; }

    private boolean _LiquidacionExterna = false;
    boolean getLiquidacionExterna() { return _LiquidacionExterna; }
    void setLiquidacionExterna(boolean liquidacionExterna) { _LiquidacionExterna = liquidacionExterna; }

    private boolean _OcultarLiquidaciones = false;
    boolean getOcultarLiquidaciones() { return _OcultarLiquidaciones; }
    void setOcultarLiquidaciones(boolean ocultarLiquidaciones) { _OcultarLiquidaciones = ocultarLiquidaciones; }

    private boolean _AccesoSolicitudes = false;
    boolean getAccesoSolicitudes() { return _AccesoSolicitudes; }
    void setAccesoSolicitudes(boolean accesoSolicitudes) { _AccesoSolicitudes = accesoSolicitudes; }

    private boolean _AccesoViajeros = false;
    boolean getAccesoViajeros() { return _AccesoViajeros; }
    void setAccesoViajeros(boolean accesoViajeros) { _AccesoViajeros = accesoViajeros; }

    private boolean _AgenciaViajes = false;
    boolean getAgenciaViajes() { return _AgenciaViajes; }
    void setAgenciaViajes(boolean agenciaViajes) { _AgenciaViajes = agenciaViajes; }

    private boolean _GestionIncidencias = false;
    boolean getGestionIncidencias() { return _GestionIncidencias; }
    void setGestionIncidencias(boolean gestionIncidencias) { _GestionIncidencias = gestionIncidencias; }

    private boolean _SubtiposViajes = false;
    boolean getSubtiposViajes() { return _SubtiposViajes; }
    void setSubtiposViajes(boolean subtiposViajes) { _SubtiposViajes = subtiposViajes; }

    /**
     * An int, unlike the boolean flags around it, starting at 0.
     */
    private int _ControlFacturaEM = 0;
    int getControlFacturaEM() { return _ControlFacturaEM; }
    void setControlFacturaEM(int controlFacturaEM) { _ControlFacturaEM = controlFacturaEM; }
}
