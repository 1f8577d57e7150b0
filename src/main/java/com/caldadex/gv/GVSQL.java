/*
 * Creates and upgrades the app's local SQLite database through `SQLiteOpenHelper`. `onCreate`
 * builds ten reference tables on first use. An upgrade from exactly version 17 to 18 keeps those
 * tables, removes one table and resets the saved connection and login preferences. Any other
 * version change drops the ten tables and creates them again, so their rows are lost. `_IsAlter`
 * is set when the 17-to-18 path runs, and callers can read it with `getIsAlter`.
 */
package com.caldadex.gv;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class GVSQL extends SQLiteOpenHelper {

    private final Context context;
    /**
     * Starts false and is set true only inside `alter`. Because it lives on the helper instance,
     * it is visible only to users of this instance.
     */
    private boolean _IsAlter = false;

    GVSQL(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    void setIsAlter(boolean value) {
        _IsAlter = value;
    }

    boolean getIsAlter() {
        return _IsAlter;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        create(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // Only the exact pair 17 → 18 keeps the data. A 16 → 18 upgrade, for example, goes to the
        // drop-and-recreate branch.
        if (oldVersion == 17 && newVersion == 18) {
            // 1718 joins the old and new version numbers into one code that `alter` tests.
            alter(sqLiteDatabase, 1718);
        } else {
            // The tables dropped here are the same ten that `create` builds, so `CREATE TABLE`
            // will not hit an existing table.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Paises");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Monedas");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS CamposGasto");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Defectos");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS SubtiposGasto");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS SubcamposGasto");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS SubcamposGastoDescripciones");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TiposGasto");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Etiquetas");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Imagenes");

            create(sqLiteDatabase);
        }
    }

    private void create(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE Paises (Pais text, Nombre text, Moneda text, Distintivo integer, PRIMARY KEY(Pais))");
        sqLiteDatabase.execSQL("CREATE TABLE Monedas (Moneda text, Nombre text, Abreviatura text, FormatoMoneda text, PRIMARY KEY(Moneda))");
        sqLiteDatabase.execSQL("CREATE TABLE CamposGasto (Tipo integer, ID integer, Obligatorio integer, Oculto integer, PRIMARY KEY(Tipo, ID))");
        sqLiteDatabase.execSQL("CREATE TABLE Defectos (Usuario text, Empresa text, Tarjeta text, TarjetaD text, Nota1 text, Nota1D text, DNIViaje text, ContadorViaje integer, OrigenViaje text, ViajeD text, Pais text, Canarias integer, Moneda text, Origen text, TipoTransporte integer, Cambio real, ContadorAViaje integer, Subproyecto text, SubproyectoD text, PRIMARY KEY(Usuario, Empresa))");
        sqLiteDatabase.execSQL("CREATE TABLE SubtiposGasto (Tipo integer, Subtipo integer, Idioma integer, Descripcion text, Oculto integer, Defecto integer, PRIMARY KEY(Tipo, Subtipo, Idioma))");
        sqLiteDatabase.execSQL("CREATE TABLE SubcamposGasto (Tipo integer, Subtipo integer, Campo integer, Seleccion integer, Formato integer, Tamaño integer, Obligatorio integer, Orden integer, PRIMARY KEY(Tipo, Subtipo, Campo))");
        sqLiteDatabase.execSQL("CREATE TABLE SubcamposGastoDescripciones (Campo integer, Idioma integer, Descripcion text, PRIMARY KEY(Campo, Idioma))");
        sqLiteDatabase.execSQL("CREATE TABLE TiposGasto (Tipo integer, Oculto integer, PRIMARY KEY(Tipo))");
        sqLiteDatabase.execSQL("CREATE TABLE Etiquetas (Etiqueta text, Idioma1 text, Idioma2 text, Idioma3 text, Idioma4 text, Idioma5 text, Idioma6 text, Idioma7 text, Idioma8 text, Idioma9 text, PRIMARY KEY(Etiqueta))");
        sqLiteDatabase.execSQL("CREATE TABLE Imagenes (Tipo text, Imagen blob, PRIMARY KEY(Tipo))");
    }

    private void alter(SQLiteDatabase db, int oldNewVersion) {

        // Set before any change, so the flag is true even when the code is not a known step.
        _IsAlter = true;

        // 17 --> 18
        if (oldNewVersion == 1718) {
            db.execSQL("DROP TABLE IF EXISTS SubcamposGastoRespuestas");

            // The "Gestion_Viajes" preferences are reset: the server and login strings are
            // blanked, "Http" becomes false, "LoginAPP" becomes -1, and three name keys are
            // removed. `apply` writes the changes in the background.
            SharedPreferences.Editor editor = context.getSharedPreferences("Gestion_Viajes", Context.MODE_PRIVATE).edit();
            editor.putString("IP", "");
            editor.putString("Server", "");
            editor.putString("BDD", "");
            editor.putBoolean("Http", false);
            editor.putInt("LoginAPP", -1);
            editor.putString("User", "");
            editor.putString("Token", "");
            editor.putString("Empresa", "");
            editor.remove("NombreUser");
            editor.remove("NombreEmpresa");
            editor.remove("Delegado");
            editor.apply();
        }
    }

}
