/*
 * Serializable holder for the eight amounts of one settlement. llenarList in LiquidacionesActivity
 * fills it from the "Resumen" JSON object, and mostrar in LiquidacionActivity turns it into rows.
 * It only stores and returns values.
 */
package com.caldadex.gv;

import java.io.Serializable;

class LiquidacionResumen implements Serializable {
    public double getReembolsable() {
        return _Reembolsable;
    }
    public void setReembolsable(double aValue) {
        _Reembolsable = aValue;
    }
    private double _Reembolsable;
    public double getNoReembolsable() {
        return _NoReembolsable;
    }
    public void setNoReembolsable(double aValue) {
        _NoReembolsable = aValue;
    }
    private double _NoReembolsable;
    public double getDenegadosNoReembolsables() {
        return _DenegadosNoReembolsables;
    }
    public void setDenegadosNoReembolsables(double aValue) {
        _DenegadosNoReembolsables = aValue;
    }
    private double _DenegadosNoReembolsables;
    public double getAnticipos() {
        return _Anticipos;
    }
    public void setAnticipos(double aValue) {
        _Anticipos = aValue;
    }
    private double _Anticipos;
    public double getAnticiposDevoluciones() {
        return _AnticiposDevoluciones;
    }
    public void setAnticiposDevoluciones(double aValue) {
        _AnticiposDevoluciones = aValue;
    }
    private double _AnticiposDevoluciones;
    public double getLiquidacionesNegativas() {
        return _LiquidacionesNegativas;
    }
    public void setLiquidacionesNegativas(double aValue) {
        _LiquidacionesNegativas = aValue;
    }
    /**
     * Only a value above zero gets its own row in LiquidacionActivity.mostrar.
     */
    private double  _LiquidacionesNegativas;
    public double getCompensarLiquidacion() {
        return _CompensarLiquidacion;
    }
    public void setCompensarLiquidacion(double aValue) {
        _CompensarLiquidacion = aValue;
    }
    /**
     * When above zero, mostrar shows this amount instead of _Liquidacion.
     */
    private double _CompensarLiquidacion;
    public double getLiquidacion() {
        return _Liquidacion;
    }
    public void setLiquidacion(double aValue) {
        _Liquidacion = aValue;
    }
    private double _Liquidacion;
}
