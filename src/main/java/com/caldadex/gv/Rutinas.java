/*
 * Keeps one lazily created instance that every caller of getInstance shares. It holds the Config,
 * Filtros and Viaje objects, the current project, expense type and subtype, a photo buffer and a
 * SQLite handle. Around that state it offers helpers that convert between yyyyMMdd strings and
 * locale date text, normalize time strings, format and test numbers, URL-encode text and map codes
 * to string resources. etiquetaIdioma and tipoGastoOculto query db, so db must be assigned before
 * either is called.
 */
package com.caldadex.gv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.util.Size;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class Rutinas {
    final String URI = "/Tickelia18/Gestion_Viajes_WCF/wcfJsonGV.svc/";

    /**
     * These package-visible fields carry values between callers through the single instance, and
     * no method here reads them.
     */
    Size size;
    int rotation;

    GVSQL sql;
    SQLiteDatabase db;

    int estado = 0;
    int menuId = 0;
    int menuFoto = 0;
    int tokenResult = 0;

    boolean repetirFoto = false;
    boolean saved = false;

    /**
     * Formats ending in C omit thousands grouping, e.g. 1234.5 gives 1,234.50 with dec2 and
     * 1234.50 with dec2C. The actual separator characters follow the default locale.
     */
    final DecimalFormat dec0 = new DecimalFormat("#,##0");
    final DecimalFormat dec1 = new DecimalFormat("#,##0.0");
    final DecimalFormat dec1C = new DecimalFormat("###0.0");
    final DecimalFormat dec2 = new DecimalFormat("#,##0.00");
    final DecimalFormat dec2C = new DecimalFormat("###0.00");
    final DecimalFormat dec8 = new DecimalFormat("#,##0.00000000");
    final DecimalFormat dec8C = new DecimalFormat("###0.00000000");
    private final DecimalFormat dec0000 = new DecimalFormat("0000");
    private final DecimalFormat dec00 = new DecimalFormat("00");

    private final Config _Config;
    private final Filtros _Filtros;
    private final Viaje _Viaje;

    /**
     * Unlike the other objects, this is not created in the constructor, so getData returns null
     * until setData is called.
     */
    private Data _Data;

    private String _Proyecto;
    private int _TipoGasto;
    private int _SubtipoGasto;
    private byte[] _Foto;

    private Subcampo _SubCampo;

    private static Rutinas instance = null;

    private Rutinas() {
        _Config = new Config();
        _Filtros = new Filtros();
        _Viaje = new Viaje();
        _Proyecto = "";
        _TipoGasto = 0;
        _SubtipoGasto = 0;
        _Foto = null;
        _SubCampo = new Subcampo();
    }

    Config getConfig() { return _Config; }

    Filtros getFiltros() { return _Filtros; }

    Viaje getViaje() { return _Viaje; }

    Data getData() { return _Data; }

    void setData(Data data) { _Data = data; }

    String getProyecto() { return _Proyecto; }

    void setProyecto(String proyecto) { _Proyecto = proyecto; }

    int getTipoGasto() { return _TipoGasto; }

    void setTipoGasto(int tipoGasto) { _TipoGasto = tipoGasto; }

    int getSubtipoGasto() { return _SubtipoGasto; }

    void setSubtipoGasto(int subtipoGasto) { _SubtipoGasto = subtipoGasto; }

    byte[] getFoto() { return _Foto; }

    void setFoto(byte[] foto) { _Foto = foto; }

    Subcampo getSubCampo() { return _SubCampo; }

    void setSubCampo(Subcampo subCampo) { _SubCampo = subCampo; }

    /**
     * synchronized so that two threads calling it first at the same time cannot create two
     * instances.
     */
    static synchronized Rutinas getInstance() {
        if (instance == null) { instance = new Rutinas(); }
        return instance;
    }

    /**
     * Pads a time string or inserts colons: "9:30" becomes "09:30", "9:30:15" becomes "09:30:15",
     * "0930" becomes "09:30" and "093015" becomes "09:30:15". Any other length returns an empty
     * string.
     */
    String ahora(String s) {
        if (s.contains(":")) {
            switch (s.length()) {
                case 4:
                case 7:
                    return "0".concat(s);
                case 5:
                case 8:
                    return s;
            }
        } else {
            switch (s.length()) {
                case 4:
                    return s.substring(0,2) + ":" + s.substring(2,4);
                case 6:
                    return s.substring(0,2) + ":" + s.substring(2,4) + ":" + s.substring(4,6);
            }
        }
        return "";
    }

    String ahoraSeg() { return DateFormat.format("kkmmss", new Date()).toString(); }

    double blankToZero(String dstr) { return (dstr.trim().isEmpty() ? 0 : Double.valueOf(dstr)); }

    /**
     * Zero-pads the year to four digits and the month and day to two, e.g. (123, 4, 9) gives
     * "01230409", the yyyyMMdd layout that hoy(String) reads.
     */
    String dataToString(int anyo, int mes, int dia) { return dec0000.format(anyo) + dec00.format(mes) + dec00.format(dia); }

    String encode(String dstr) {
        try {
            // Java always supports UTF-8, so the catch never changes the result. Spaces become +
            // as in form encoding.
            dstr = URLEncoder.encode(dstr, "utf-8");
        } catch (UnsupportedEncodingException ignored) {}
        return dstr;
    }

    String etiquetaIdioma(String dstr, Context context) {
        final String idioma = idioma();
        String cit = "";
        Cursor c = db.rawQuery("SELECT * FROM Etiquetas WHERE Etiqueta=?", new String[]{dstr});
        // idioma() supplies the column index, 1 to 6, to read the label text from. A missing row
        // leaves cit empty.
        if (c.moveToFirst()) cit = c.getString(Integer.valueOf(idioma));
        c.close();
        // Only the labels Proyecto and SubProyecto have a string-resource fallback; any other
        // missing label returns an empty string.
        if (cit.isEmpty()){
            if (dstr.equals("Proyecto")) cit = context.getString(R.string.proyecto);
            if (dstr.equals("SubProyecto")) cit = context.getString(R.string.proyectosub);
        }
        return cit;
    }

    /**
     * Reverse of hoy(String): parses a date written in the locale's SHORT style and returns it as
     * yyyyMMdd, or an empty string if it does not parse.
     */
    String fechaAndroid(String dstr) {
        java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
        try {
            Date date = df.parse(dstr);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            return sdf.format(date);
        } catch (ParseException e) {
            return "";
        }
    }

    String getHttps() {
        return (_Config.getHttp() ? "http://" : "https://");
    }

    String hoy() {
        return DateFormat.format("yyyyMMdd", new Date()).toString();
    }

    /**
     * Accepts only 8-character yyyyMMdd input and renders it in the locale's SHORT date style.
     * hoyDOW does the same with the FULL style, which includes the weekday name.
     */
    String hoy(String dstr) {
        if (dstr.length() == 8) {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            try {
                Date d = f.parse(dstr);
                java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
                return df.format(d);
            } catch (ParseException e) {
                return "";
            }
        } else {
            return "";
        }
    }

    String hoyDOW(String dstr) {
        if (dstr.length() == 8) {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            try {
                Date d = f.parse(dstr);
                java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL);
                return df.format(d);
            } catch (ParseException e) {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Maps the default locale to the Etiquetas column index used by etiquetaIdioma. The language
     * checks come first, so only the exact locale ca_ES gives "2". Any other language, including
     * Catalan under another country, gives "1".
     */
    String idioma() {
        final String idioma;
        final Locale defaultLocale = Locale.getDefault();
        final String language = defaultLocale.getLanguage();

        if (language.equals("en")) {
            idioma = "3";
        } else if (language.equals("it")) {
            idioma = "4";
        } else if (language.equals("fr")) {
            idioma = "5";
        } else if (language.equals("pt")) {
            idioma = "6";
        } else if (Locale.getDefault().toString().equals("ca_ES")) {
            idioma = "2";
        } else {
            idioma = "1";
        }

        return idioma;
    }

    boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null){
            try{
                // getActiveNetworkInfo returns null when there is no active network, and the
                // resulting NullPointerException is caught and reported as false.
                NetworkInfo info = cm.getActiveNetworkInfo();
                return info.isConnected();
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    boolean isNumber(String dstr){
        if (dstr.trim().isEmpty()) {
            return false;
        } else {
            // Whole-string match of an optional sign, optional digits, an optional point and at
            // least one digit. "-.5" and "3.14" pass, while "5." and "1e3" fail. " 5" also fails,
            // because only the blank check trims.
            return dstr.matches("[-+]?\\d*\\.?\\d+");
        }
    }

    /**
     * True only for strings of two or more '0' characters, such as "00". A single "0" and an
     * empty string return false.
     */
    boolean isZeros(String dstr) {
        boolean zeros = true;
        if (dstr.equals("0") || dstr.isEmpty()) {
            zeros = false;
        } else {
            for (char ch : dstr.toCharArray()) {
                if (ch != '0') {
                    return false;
                }
            }
        }
        return zeros;
    }

    String siNo(int valor, Context context){
        switch (valor) {
            case 1:
                return context.getString(R.string.si);
            case 0:
                return context.getString(R.string.no);
            default:
                return "";
        }
    }

    /**
     * Codes 1 to 13 map to resources g1 to g13; anything else, including 0, maps to the buit
     * resource.
     */
    String tipoGasto(int Tipo, Context context) {
        switch (Tipo) {
            case 1: return context.getString(R.string.g1);
            case 2: return context.getString(R.string.g2);
            case 3: return context.getString(R.string.g3);
            case 4: return context.getString(R.string.g4);
            case 5: return context.getString(R.string.g5);
            case 6: return context.getString(R.string.g6);
            case 7: return context.getString(R.string.g7);
            case 8: return context.getString(R.string.g8);
            case 9: return context.getString(R.string.g9);
            case 10: return context.getString(R.string.g10);
            case 11: return context.getString(R.string.g11);
            case 12: return context.getString(R.string.g12);
            case 13: return context.getString(R.string.g13);
            default: return context.getString(R.string.buit);
        }
    }

    Boolean tipoGastoOculto(int Tipo) {
        final Cursor c = db.rawQuery("SELECT oculto FROM TiposGasto WHERE Tipo=" + Tipo, null);
        boolean iO = false;
        // True only when the row exists and oculto is 1; a missing Tipo gives false.
        if (c.moveToFirst()) iO = (c.getInt(0) == 1);
        c.close();
        return iO;
    }

    String zeroToBlank(double dbl) {
        if (dbl == 0) {
            return "";
        } else {
            // Formats with two decimals and turns any comma into a point, so 3.5 under a
            // comma-decimal locale gives "3.50". Zero gives an empty string instead.
            return String.format(Locale.getDefault(), "%.2f", dbl).replace(",", ".");
        }
    }
}
