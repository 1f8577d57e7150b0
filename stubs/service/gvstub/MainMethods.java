// Part of the stand-in for the app's web service (for tests and local runs).
package gvstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import static gvstub.Store.flag;
import static gvstub.Store.list;
import static gvstub.Store.num;
import static gvstub.Store.str;

/**
 * Main area: company setup, sign-in (password and ADFS), master data, users, companies, IsAll,
 * home counters and sign-out. Tables used: Bdds, Usuarios, Empresas, Paises, Monedas,
 * CamposGasto, SubtiposGasto, SubcamposGasto, TiposGasto, Etiquetas, Versiones, Correos (mails
 * sent by ResetLoginMensaje), and Tarjetas/Proyectos/Gastos/Anticipos/Informes/Viajes if present.
 */
public class MainMethods {
    /** IsAll flags copied from the company's "Opciones". */
    private static final String[] OPCIONES = {"IsAccesoCierres", "IsInformeXProyecto", "LiquidacionExterna",
        "OcultarLiquidaciones", "Solicitudes", "Viajeros", "AgenciaViajes", "GestionIncidencias", "SubTiposViaje"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private final StubServer server;
    private final Store st;

    private MainMethods(StubServer server) {
        this.server = server;
        this.st = server.store();
    }

    public static void register(StubServer server) {
        MainMethods m = new MainMethods(server);
        server.get("GetLoginAPP", m::getLoginAPP);
        server.get("GetLogin", m::getLogin);
        server.get("CrearPassword", m::crearPassword);
        server.get("ResetLoginMensaje", m::resetLoginMensaje);
        server.get("ADFSServer", m::adfsServer);
        server.page("/adfs/login", m::adfsPage);
        server.get("GetColorFondo", m::getColorFondo);
        server.get("GetImagen", m::getImagen);
        server.get("GetPaises", q -> datos(m.st.select("Paises")));
        server.get("GetMonedas", q -> datos(m.st.select("Monedas")));
        server.get("GetUsuarios", m::getUsuarios);
        server.get("GetEmpresas", m::getEmpresas);
        server.get("IsAll", m::isAll);
        server.get("GetMainPendientes", m::getMainPendientes);
        server.get("Logout", m::logout);
        m.defaultCounters();
    }

    // ---- company setup and sign-in

    /** The company's LoginAPP: 2..4 password with reset, 5/6 password only, 7 ADFS; -1 unknown. */
    private JsonElement getLoginAPP(Map<String, String> q) {
        JsonObject company = st.company(q.get("bdd"));
        return new JsonPrimitive(company == null ? -1 : (int) num(company, "LoginAPP"));
    }

    /** Login 0 (with DNI and Token), 1 new password needed, 2 wrong password, 23 unknown user. */
    private JsonElement getLogin(Map<String, String> q) {
        JsonObject reply = new JsonObject();
        JsonObject user = st.find("Usuarios", "BDD", q.get("bdd"), "Login", q.get("login"));
        String password = q.get("password");
        int code;
        if (user == null) {
            code = 23;
        } else if (str(user, "Password").isEmpty() || !str(user, "Password").equals(password)) {
            code = 2;
        } else if (flag(user, "NuevaPassword")) {
            code = 1;
        } else {
            code = 0;
            reply.addProperty("DNI", str(user, "DNI"));
            reply.addProperty("Token", st.signIn(user));
        }
        reply.addProperty("Login", code);
        return reply;
    }

    /**
     * Sets the password of a user who must choose one: 0 done; -1 no such user or no change due;
     * 5 shorter than 6 characters; 6 not both letters and digits; 7 same as the current one.
     */
    private JsonElement crearPassword(Map<String, String> q) {
        JsonObject user = st.find("Usuarios", "BDD", q.get("bdd"), "Login", q.getOrDefault("user", "").trim());
        String password = q.getOrDefault("password", "");
        int code;
        if (user == null || !flag(user, "NuevaPassword")) {
            code = -1;
        } else if (password.length() < 6) {
            code = 5;
        } else if (!password.matches(".*[A-Za-z].*") || !password.matches(".*[0-9].*")) {
            code = 6;
        } else if (password.equals(str(user, "Password"))) {
            code = 7;
        } else {
            code = 0;
            user.addProperty("Password", password);
            user.addProperty("NuevaPassword", 0);
        }
        return new JsonPrimitive(code);
    }

    /**
     * Mails a temporary password (a row in Correos) that must be changed at the next sign-in:
     * 0 sent; 1 the company does not reset passwords (LoginAPP 5 and up); 2 unknown user;
     * 3 the mail address is shared with another user; 4 the user has no valid mail address.
     */
    private JsonElement resetLoginMensaje(Map<String, String> q) {
        String bdd = q.get("bdd");
        JsonObject company = st.company(bdd);
        JsonObject user = st.find("Usuarios", "BDD", bdd, "Login", q.get("user"));
        String mail = user == null ? "" : str(user, "Email");
        int code;
        if (company == null || num(company, "LoginAPP") >= 5) {
            code = 1;
        } else if (user == null) {
            code = 2;
        } else if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            code = 4;
        } else if (st.select("Usuarios", "BDD", bdd, "Email", mail).size() > 1) {
            code = 3;
        } else {
            code = 0;
            String temporal = String.format("Tmp%06d", RANDOM.nextInt(1000000));
            user.addProperty("Password", temporal);
            user.addProperty("NuevaPassword", 1);
            JsonObject correo = new JsonObject();
            correo.addProperty("BDD", str(user, "BDD"));
            correo.addProperty("Para", mail);
            correo.addProperty("Login", str(user, "Login"));
            correo.addProperty("Password", temporal);
            st.table("Correos").add(correo);
        }
        return new JsonPrimitive(code);
    }

    /** The stand-in ADFS sign-in page on this server for an ADFS company (LoginAPP 7), else "". */
    private JsonElement adfsServer(Map<String, String> q) {
        JsonObject company = st.company(q.get("bdd"));
        if (company == null || num(company, "LoginAPP") != 7) return new JsonPrimitive("");
        return new JsonPrimitive(server.baseUrl() + "/adfs/login?bdd=" + encode(str(company, "BDD")));
    }

    /** Signs in the company's ADFS user ("UsuarioADFS") and shows {"Token":…,"DNI":…}. */
    private String adfsPage(Map<String, String> q) {
        JsonObject company = st.company(q.getOrDefault("bdd", ""));
        if (company == null || num(company, "LoginAPP") != 7) return null;
        JsonObject user = st.user(str(company, "BDD"), str(company, "UsuarioADFS"));
        if (user == null) return null;
        JsonObject body = new JsonObject();
        body.addProperty("Token", st.signIn(user));
        body.addProperty("DNI", str(user, "DNI"));
        return "<html><body>" + body + "</body></html>";
    }

    // ---- master data

    private JsonElement getColorFondo(Map<String, String> q) {
        JsonObject company = st.company(q.get("bdd"));
        JsonObject colors = new JsonObject();
        colors.addProperty("Color", company == null ? "" : str(company, "Color"));
        colors.addProperty("ColorDark", company == null ? "" : str(company, "ColorDark"));
        return colors;
    }

    /** tipo=L: the company logo as an array of byte values, or null. */
    private JsonElement getImagen(Map<String, String> q) {
        JsonObject company = st.company(q.get("bdd"));
        if (company == null || !"L".equals(q.get("tipo")) || !company.has("Logo")) return JsonNull.INSTANCE;
        return company.get("Logo");
    }

    // ---- users, companies, IsAll, home, sign-out

    /** The token's user and the users it may act for. */
    private JsonElement getUsuarios(Map<String, String> q) {
        int tokenResult = st.tokenResult(q.get("token"), q.get("bdd"), "");
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonObject owner = st.owner(q.get("token"));
        JsonArray datos = new JsonArray();
        datos.add(usuario(owner));
        for (String dni : list(owner, "ActuaPor")) {
            JsonObject other = st.user(q.get("bdd"), dni);
            if (other != null) datos.add(usuario(other));
        }
        return datos(datos);
    }

    private static JsonObject usuario(JsonObject user) {
        JsonObject u = new JsonObject();
        u.addProperty("DNI", str(user, "DNI"));
        u.addProperty("Nombre", str(user, "Nombre"));
        u.addProperty("TransporteDefecto", (int) num(user, "TransporteDefecto"));
        u.addProperty("OrigenDefecto", str(user, "OrigenDefecto"));
        u.addProperty("HoraMinimaSalidaDefecto", str(user, "HoraMinimaSalidaDefecto"));
        for (String key : new String[]{"ValidadorInformes", "ValidadorViajes", "ValidadorAnticipos", "ForzarLogin"}) {
            u.addProperty(key, flag(user, key));
        }
        return u;
    }

    /** The companies (NIFs in the user's "Empresas") of the user the token may act for. */
    private JsonElement getEmpresas(Map<String, String> q) {
        String bdd = q.get("bdd");
        int tokenResult = st.tokenResult(q.get("token"), bdd, q.get("user"));
        JsonObject user = st.user(bdd, q.get("user"));
        if (tokenResult == 0 && user == null) tokenResult = 12;
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonArray datos = new JsonArray();
        for (String nif : list(user, "Empresas")) {
            JsonObject e = st.find("Empresas", "BDD", bdd, "NIF", nif);
            if (e == null) continue;
            JsonObject empresa = new JsonObject();
            for (String key : new String[]{"NIF", "Nombre", "Pais", "Moneda"}) empresa.addProperty(key, str(e, key));
            datos.add(empresa);
        }
        return datos(datos);
    }

    /** The acting user's company setup; TokenResult 12 when the company is not one of its own. */
    private JsonElement isAll(Map<String, String> q) {
        String bdd = q.get("bdd");
        String nif = q.getOrDefault("empresa", "");
        int tokenResult = st.tokenResult(q.get("token"), bdd, q.get("user"));
        JsonObject user = st.user(bdd, q.get("user"));
        JsonObject e = st.find("Empresas", "BDD", bdd, "NIF", nif);
        if (tokenResult == 0 && (user == null || e == null || !list(user, "Empresas").contains(str(e, "NIF")))) {
            tokenResult = 12;
        }
        if (tokenResult != 0) return tokenReply(tokenResult);

        JsonObject opciones = e.has("Opciones") ? e.getAsJsonObject("Opciones") : new JsonObject();
        JsonObject all = tokenReply(0);
        all.addProperty("Moneda", str(e, "Moneda"));
        all.addProperty("Pais", str(e, "Pais"));
        all.addProperty("IsAccesoAnticipos", flag(opciones, "IsAccesoAnticipos") && flag(user, "AccesoAnticipos"));
        all.addProperty("IsAccesoViajes", flag(opciones, "IsAccesoViajes") && flag(user, "AccesoViajes"));
        for (String key : OPCIONES) all.addProperty(key, flag(opciones, key));
        all.addProperty("ControlFacturaEM", (int) num(opciones, "ControlFacturaEM"));
        all.addProperty("IsTarjetaOK", tarjetaOK(bdd, nif, str(user, "DNI"), q.getOrDefault("tarjeta", "")));
        all.addProperty("IsProyectoOK", proyectoOK(bdd, nif, q.getOrDefault("proyecto", "")));
        all.addProperty("IsVersionActiva", versionActiva(q.getOrDefault("version", ""), q.getOrDefault("so", "")));
        for (String table : new String[]{"CamposGasto", "SubtiposGasto", "SubcamposGasto", "TiposGasto", "Etiquetas"}) {
            all.add(table, datos(st.forCompany(table, bdd, nif)));
        }
        return all;
    }

    /** A default card is valid when it is blank, cash ("-"), or a card (ID) of this user here. */
    private boolean tarjetaOK(String bdd, String nif, String dni, String tarjeta) {
        if (tarjeta.isEmpty() || tarjeta.equals("-")) return true;
        for (JsonObject card : st.forCompany("Tarjetas", bdd, nif)) {
            if (str(card, "ID").equals(tarjeta) && (!card.has("DNI") || str(card, "DNI").equalsIgnoreCase(dni))) return true;
        }
        return false;
    }

    /** A default project is valid when it is blank or an open project of this company. */
    private boolean proyectoOK(String bdd, String nif, String proyecto) {
        if (proyecto.isEmpty()) return true;
        for (JsonObject p : st.forCompany("Proyectos", bdd, nif)) {
            if (str(p, "Proyecto").equalsIgnoreCase(proyecto) && !flag(p, "Cerrado")) return true;
        }
        return false;
    }

    /**
     * From the Versiones row of the system (SO): 0 current; 1 a newer one ("Ultima") exists;
     * 2 older than the oldest still allowed ("Minima"); 3 a version not recognised (blank or
     * without digits). 2 and 3 make the app close.
     */
    private int versionActiva(String version, String so) {
        JsonObject v = st.find("Versiones", "SO", so);
        if (v == null) v = new JsonObject();
        if (!version.matches(".*[0-9].*")) return 3;
        if (compare(version, str(v, "Minima")) < 0) return 2;
        if (compare(version, str(v, "Ultima")) < 0) return 1;
        return 0;
    }

    /** Compares dotted version numbers part by part ("1.10" > "1.9"); missing parts count as 0. */
    static int compare(String a, String b) {
        String[] pa = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] pb = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    /** The home counters of the acting user in the company, from the registered counters. */
    private JsonElement getMainPendientes(Map<String, String> q) {
        String bdd = q.get("bdd");
        int tokenResult = st.tokenResult(q.get("token"), bdd, q.get("user"));
        JsonObject user = st.user(bdd, q.get("user"));
        if (tokenResult == 0 && user == null) tokenResult = 12;
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonObject reply = tokenReply(0);
        String nif = q.getOrDefault("empresa", "");
        for (Map.Entry<String, StubServer.Counter> c : server.counters().entrySet()) {
            double value = c.getValue().count(user, nif);
            if (c.getKey().equals("TotalGastos")) reply.addProperty(c.getKey(), value);
            else reply.addProperty(c.getKey(), (int) value);
        }
        return reply;
    }

    /**
     * Default counters, read from tables an area may add, each row with "DNI" (owner),
     * "Empresa" (NIF) and "Color" (1 approved, 2 pending approval, 3 denied, 4 pending close).
     * Gastos also has "Importe" and "Ilegible"; a row to approve may name its "Validador".
     * An area whose tables differ registers its own counter under the same key.
     */
    private void defaultCounters() {
        server.counter("TotalGastos", (u, nif) -> {
            double total = 0;
            for (JsonObject row : own("Gastos", u, nif, 4)) total += num(row, "Importe");
            return total;
        });
        server.counter("GastosIlegibles", (u, nif) -> {
            int n = 0;
            for (JsonObject row : st.forCompany("Gastos", str(u, "BDD"), nif)) {
                if (str(row, "DNI").equalsIgnoreCase(str(u, "DNI")) && flag(row, "Ilegible")) n++;
            }
            return n;
        });
        server.counter("AnticiposPendientesAprobar", (u, nif) -> toApprove("Anticipos", u, nif, "ValidadorAnticipos"));
        server.counter("InformesPendientesAprobar", (u, nif) -> toApprove("Informes", u, nif, "ValidadorInformes"));
        server.counter("ViajesPendientesAprobar", (u, nif) -> toApprove("Viajes", u, nif, "ValidadorViajes"));
        server.counter("AnticiposDenegados", (u, nif) -> own("Anticipos", u, nif, 3).size());
        server.counter("InformesPendientesCerrar", (u, nif) -> own("Informes", u, nif, 4).size());
        server.counter("InformesDenegados", (u, nif) -> own("Informes", u, nif, 3).size());
        server.counter("ViajesPendientesCerrar", (u, nif) -> own("Viajes", u, nif, 4).size());
        server.counter("ViajesDenegados", (u, nif) -> own("Viajes", u, nif, 3).size());
    }

    private List<JsonObject> own(String table, JsonObject user, String nif, int color) {
        List<JsonObject> rows = st.forCompany(table, str(user, "BDD"), nif);
        rows.removeIf(row -> !str(row, "DNI").equalsIgnoreCase(str(user, "DNI")) || num(row, "Color") != color);
        return rows;
    }

    /** Other users' rows pending approval, for a user with the validator flag. */
    private int toApprove(String table, JsonObject user, String nif, String validador) {
        if (!flag(user, validador)) return 0;
        String dni = str(user, "DNI");
        int n = 0;
        for (JsonObject row : st.forCompany(table, str(user, "BDD"), nif)) {
            if (num(row, "Color") == 2 && !str(row, "DNI").equalsIgnoreCase(dni)
                    && (!row.has("Validador") || str(row, "Validador").equalsIgnoreCase(dni))) n++;
        }
        return n;
    }

    /** Ends the session of the token. */
    private JsonElement logout(Map<String, String> q) {
        boolean known = st.owner(q.get("token")) != null;
        st.signOut(q.get("token"));
        return tokenReply(known ? 0 : 11);
    }

    // ---- helpers

    /** {"TokenResult": code}; with 0 it is the start of a valid reply. */
    static JsonObject tokenReply(int code) {
        JsonObject reply = new JsonObject();
        reply.addProperty("TokenResult", code);
        return reply;
    }

    /** {"Datos": rows}, each row without its BDD and Empresa keys. */
    static JsonObject datos(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        for (JsonObject row : rows) array.add(Store.without(row, "BDD", "Empresa"));
        JsonObject reply = new JsonObject();
        reply.add("Datos", array);
        return reply;
    }

    /** {"TokenResult": 0, "Datos": datos}: a valid list reply. */
    static JsonObject datos(JsonArray datos) {
        JsonObject reply = tokenReply(0);
        reply.add("Datos", datos);
        return reply;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
