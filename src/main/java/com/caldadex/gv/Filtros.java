/*
 * Holds a set of filter criteria as strings, each with a "D" counterpart, plus two flags. clear
 * blanks the main criteria but keeps Estado while InInforme is true and Proyecto while IsProyecto
 * is true. isEmpty reports whether all nine main criteria are empty strings, and the D fields are
 * ignored by both.
 */
package com.caldadex.gv;

class Filtros {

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

    private String _Proyecto;
    public String getProyecto() {
        return _Proyecto;
    }
    public void setProyecto(String proyecto) {
        _Proyecto = proyecto;
    }

    private String _Viaje;
    public String getViaje() {
        return _Viaje;
    }
    public void setViaje(String viaje) {
        _Viaje = viaje;
    }

    private String _Tarjeta;
    public String getTarjeta() {
        return _Tarjeta;
    }
    public void setTarjeta(String tarjeta) {
        _Tarjeta = tarjeta;
    }

    private String _Desde;
    public String getDesde() {
        return _Desde;
    }
    public void setDesde(String desde) {
        _Desde = desde;
    }

    private String _Hasta;
    public String getHasta() {
        return _Hasta;
    }
    public void setHasta(String hasta) {
        _Hasta = hasta;
    }

    private String _Estado;
    public String getEstado() {
        return _Estado;
    }
    public void setEstado(String estado) {
        _Estado = estado;
    }

    private String _TipoGasto;
    public String getTipoGasto() {
        return _TipoGasto;
    }
    public void setTipoGasto(String tipoGasto) {
        _TipoGasto = tipoGasto;
    }

    /**
     * The D counterparts are set only by the constructor and their setters; clear and isEmpty
     * never touch them.
     */
    private String _PaisD;
    public String getPaisD() {
        return _PaisD;
    }
    public void setPaisD(String paisD) {
        _PaisD = paisD;
    }

    private String _MonedaD;
    public String getMonedaD() {
        return _MonedaD;
    }
    public void setMonedaD(String monedaD) {
        _MonedaD = monedaD;
    }

    private String _ProyectoD;
    public String getProyectoD() {
        return _ProyectoD;
    }
    public void setProyectoD(String proyectoD) {
        _ProyectoD = proyectoD;
    }

    private String _ViajeD;
    public String getViajeD() {
        return _ViajeD;
    }
    public void setViajeD(String viajeD) {
        _ViajeD = viajeD;
    }

    private String _TarjetaD;
    public String getTarjetaD() {
        return _TarjetaD;
    }
    public void setTarjetaD(String tarjetaD) {
        _TarjetaD = tarjetaD;
    }

    private String _DesdeD;
    public String getDesdeD() {
        return _DesdeD;
    }
    public void setDesdeD(String desdeD) {
        _DesdeD = desdeD;
    }

    private String _HastaD;
    public String getHastaD() {
        return _HastaD;
    }
    public void setHastaD(String hastaD) {
        _HastaD = hastaD;
    }

    private String _EstadoD;
    public String getEstadoD() {
        return _EstadoD;
    }
    public void setEstadoD(String estadoD) {
        _EstadoD = estadoD;
    }

    private String _TipoGastoD;
    public String getTipoGastoD() {
        return _TipoGastoD;
    }
    public void setTipoGastoD(String tipoGastoD) {
        _TipoGastoD = tipoGastoD;
    }

    /**
     * While true, clear leaves Proyecto unchanged.
     */
    private boolean _IsProyecto;
    public boolean getIsProyecto() {
        return _IsProyecto;
    }
    public void setIsProyecto(boolean proyecto) {
        _IsProyecto = proyecto;
    }

    /**
     * While true, clear leaves Estado unchanged.
     */
    private boolean _InInforme;
    public boolean getInInforme() {
        return _InInforme;
    }
    public void setInInforme(boolean informe) {
        this._InInforme = informe;
    }

    /**
     * clear runs while both flags still hold their default false, so it blanks all nine main
     * criteria, including Estado and Proyecto, before the D fields and flags are set.
     */
    Filtros() {
        clear();
        this._PaisD="";
        this._MonedaD="";
        this._ProyectoD="";
        this._ViajeD="";
        this._TarjetaD="";
        this._DesdeD="";
        this._HastaD="";
        this._EstadoD="";
        this._TipoGastoD="";
        this._IsProyecto=false;
        this._InInforme=false;
    }

    /**
     * Resets seven criteria unconditionally; Estado and Proyecto survive when their flags are set,
     * so with InInforme true a nonblank Estado keeps isEmpty false.
     */
    public void clear() {
        this._Pais="";
        this._Moneda="";
        this._Viaje="";
        this._Tarjeta="";
        this._Desde="";
        this._Hasta="";
        this._TipoGasto="";
        if (!_InInforme)
            this._Estado="";
        if (!_IsProyecto)
            this._Proyecto="";
    }
    /**
     * True only when every main criterion equals ""; for example, a lone Desde value makes it
     * false, while D fields and flags have no effect.
     */
    public boolean isEmpty() {
        return _Pais.isEmpty() &&
        _Moneda.isEmpty() &&
        _Proyecto.isEmpty() &&
        _Viaje.isEmpty() &&
        _Tarjeta.isEmpty() &&
        _Desde.isEmpty() &&
        _Hasta.isEmpty() &&
        _Estado.isEmpty() &&
        _TipoGasto.isEmpty();
    }
}
