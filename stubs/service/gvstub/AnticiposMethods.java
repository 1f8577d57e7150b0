// Part of the stand-in for the app's web service (for tests and local runs).
package gvstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static gvstub.MainMethods.datos;
import static gvstub.MainMethods.tokenReply;
import static gvstub.Store.flag;
import static gvstub.Store.list;
import static gvstub.Store.num;
import static gvstub.Store.str;

/**
 * Advances ("ACuentas"). Tables: Anticipos (BDD, Empresa, DNI, Fecha yyyyMMdd, Hora HHmmss,
 * Motivo, Moneda, Importe, ImporteEntregado, Validado, Color 1 approved / 2 pending / 3 denied,
 * DNI_Viaje, ContadorViaje, OrigenViaje, Proyecto, Subproyecto, FechaMaximaEntrega, and
 * optionally Validador), HistoricoAnticipos (BDD, DNI, AFecha, AHora = the advance's key; Fecha
 * yyyy-MM-ddTHH:mm:ss, Usuario, Accion 0 requested / 2 approved / 3 denied, Observaciones) and
 * ValidadoresAnticipos (BDD, DNI, EditaImporte: may validate another amount than the one asked).
 * Trip and project texts are looked up in Viajes / Proyectos / Subproyectos when present.
 */
public class AnticiposMethods {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String[] SENT = {"DNI", "Fecha", "Hora", "DNI_Viaje", "ContadorViaje", "OrigenViaje",
        "Importe", "Empresa", "Moneda", "Motivo", "Proyecto", "Subproyecto", "FechaMaximaEntrega"};

    private final Store st;

    private AnticiposMethods(StubServer server) {
        this.st = server.store();
    }

    public static void register(StubServer server) {
        AnticiposMethods m = new AnticiposMethods(server);
        server.get("GetACuentasAll", m::getACuentasAll);
        server.get("GetACuenta", m::getACuenta);
        server.get("GetHistoricoAcuenta", m::getHistorico);
        server.get("GetACuentasAprobacion", m::getACuentasAprobacion);
        server.get("GetDenegarValidarACuenta", m::denegarValidar);
        server.post("SetACuentas", m::setACuentas);
        server.post("SetACuentasAprobar", m::setACuentasAprobar);
    }

    /** The user's advances in the company, newest first (so grouped by date). */
    private JsonElement getACuentasAll(Map<String, String> q) {
        String bdd = q.get("bdd");
        int tokenResult = st.tokenResult(q.get("token"), bdd, q.get("user"));
        if (tokenResult == 0 && st.user(bdd, q.get("user")) == null) tokenResult = 12;
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonArray datos = new JsonArray();
        for (JsonObject a : sorted(st.select("Anticipos", "BDD", bdd, "Empresa", q.getOrDefault("empresa", ""),
                "DNI", q.get("user")))) {
            JsonObject d = copy(a, "Fecha", "Hora", "DNI", "Motivo", "Moneda");
            d.addProperty("Importe", num(a, "Importe"));
            d.addProperty("ImporteEntregado", num(a, "ImporteEntregado"));
            d.addProperty("Color", (int) num(a, "Color"));
            flags(a, d);
            datos.add(d);
        }
        return datos(datos);
    }

    /** One advance, for its owner, someone acting for the owner or its approver. */
    private JsonElement getACuenta(Map<String, String> q) {
        String bdd = q.get("bdd");
        JsonObject a = st.find("Anticipos", "BDD", bdd, "DNI", q.get("user"), "Fecha", q.get("fecha"), "Hora", q.get("hora"));
        int tokenResult = access(q.get("token"), bdd, q.get("user"), a);
        if (tokenResult != 0 || a == null) return tokenReply(tokenResult);
        JsonObject r = tokenReply(0);
        for (String key : SENT) r.addProperty(key, str(a, key));
        r.addProperty("Importe", num(a, "Importe"));
        r.addProperty("ContadorViaje", String.valueOf((int) num(a, "ContadorViaje")));
        r.addProperty("Nota1", str(a, "Proyecto"));
        JsonObject viaje = str(a, "DNI_Viaje").isEmpty() ? new JsonObject() : orEmpty(st.find("Viajes", "BDD", bdd,
                "DNI", str(a, "DNI_Viaje"), "Contador", str(r, "ContadorViaje"), "Origen", str(a, "OrigenViaje")));
        r.addProperty("MotivoViaje", str(viaje, "Motivo"));
        r.addProperty("InicioViaje", str(viaje, "DesdeFecha"));
        r.addProperty("FinViaje", str(viaje, "HastaFecha"));
        r.addProperty("CerradoViaje", flag(viaje, "Cerrado") ? "1" : "0");
        r.addProperty("ContadorViajeA", viaje.has("ContadorA") ? String.valueOf((int) num(viaje, "ContadorA")) : "");
        JsonObject proyecto = orEmpty(st.find("Proyectos", "BDD", bdd, "Proyecto", str(a, "Proyecto")));
        JsonObject sub = orEmpty(st.find("Subproyectos", "BDD", bdd, "Proyecto", str(a, "Proyecto"),
                "Subproyecto", str(a, "Subproyecto")));
        r.addProperty("Proyecto", str(proyecto, "Descripcion"));
        r.addProperty("CerradoProyecto", flag(proyecto, "Cerrado") ? "1" : "0");
        r.addProperty("SubproyectoD", str(sub, "Descripcion"));
        r.addProperty("CerradoSubproyecto", flag(sub, "Cerrado") ? "1" : "0");
        r.addProperty("Subproyectos", !st.select("Subproyectos", "BDD", bdd, "Proyecto", str(a, "Proyecto")).isEmpty());
        return r;
    }

    /** The advance's history, oldest first; empty for an advance not stored (a new one). */
    private JsonElement getHistorico(Map<String, String> q) {
        String bdd = q.get("bdd");
        JsonObject a = st.find("Anticipos", "BDD", bdd, "DNI", q.get("user"), "Fecha", q.get("fecha"), "Hora", q.get("hora"));
        int tokenResult = access(q.get("token"), bdd, q.get("user"), a);
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonArray datos = new JsonArray();
        if (a != null) {
            for (JsonObject h : history(a)) {
                JsonObject d = copy(h, "Fecha", "Usuario", "Observaciones");
                d.addProperty("Accion", (int) num(h, "Accion"));
                datos.add(d);
            }
        }
        return datos(datos);
    }

    /** Other users' pending advances that this validator approves, newest first. */
    private JsonElement getACuentasAprobacion(Map<String, String> q) {
        String bdd = q.get("bdd");
        int tokenResult = st.tokenResult(q.get("token"), bdd, q.get("user"));
        JsonObject validator = st.user(bdd, q.get("user"));
        if (tokenResult == 0 && validator == null) tokenResult = 12;
        if (tokenResult != 0) return tokenReply(tokenResult);
        boolean edita = flag(orEmpty(st.find("ValidadoresAnticipos", "BDD", bdd, "DNI", q.get("user"))), "EditaImporte");
        JsonArray datos = new JsonArray();
        for (JsonObject a : sorted(st.select("Anticipos", "BDD", bdd))) {
            if (!approves(validator, a)) continue;
            JsonObject d = copy(a, "Fecha", "Hora", "DNI", "Motivo", "Moneda");
            d.addProperty("UsuarioNombre", str(orEmpty(st.user(bdd, str(a, "DNI"))), "Nombre"));
            d.addProperty("Total", num(a, "Importe"));
            d.addProperty("Validado", num(a, "Validado"));
            d.addProperty("PuedeEditarImporteValidado", edita);
            flags(a, d);
            datos.add(d);
        }
        return datos(datos);
    }

    /**
     * dv=D denies (a reason is required), dv=V validates with the amount given (more than 0, not
     * more than asked, and the amount asked unless the validator may edit it). A call that breaks
     * a rule, or on an advance no longer pending for this validator, changes nothing.
     */
    private JsonElement denegarValidar(Map<String, String> q) {
        String bdd = q.get("bdd");
        int tokenResult = st.tokenResult(q.get("token"), bdd, q.get("user"));
        JsonObject validator = st.user(bdd, q.get("user"));
        if (tokenResult == 0 && validator == null) tokenResult = 12;
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonObject a = st.find("Anticipos", "BDD", bdd, "DNI", q.get("dni"), "Fecha", q.get("fecha"), "Hora", q.get("hora"));
        String nota = q.getOrDefault("observaciones", "").trim();
        if (a == null || !approves(validator, a)) return tokenReply(0);
        if ("D".equals(q.get("dv")) && !nota.isEmpty()) {
            a.addProperty("Color", 3);
            log(a, validator, 3, nota);
        } else if ("V".equals(q.get("dv"))) {
            double validado = parse(q.get("validado"));
            boolean edita = flag(orEmpty(st.find("ValidadoresAnticipos", "BDD", bdd, "DNI", str(validator, "DNI"))), "EditaImporte");
            if (edita || validado == num(a, "Importe")) approve(a, validator, validado);
        }
        return tokenReply(0);
    }

    /** Approves each listed advance still pending for the validator with its "Validado". */
    private JsonElement setACuentasAprobar(JsonObject body) {
        String bdd = str(body, "BDD");
        int tokenResult = st.tokenResult(str(body, "Token"), bdd, str(body, "Usuario"));
        JsonObject validator = st.user(bdd, str(body, "Usuario"));
        if (tokenResult == 0 && validator == null) tokenResult = 12;
        if (tokenResult != 0) return tokenReply(tokenResult);
        for (JsonElement e : body.getAsJsonArray("Datos")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject a = st.find("Anticipos", "BDD", bdd, "DNI", str(item, "DNI"), "Fecha", str(item, "Fecha"), "Hora", str(item, "Hora"));
            if (a != null && approves(validator, a)) approve(a, validator, num(item, "Validado"));
        }
        return tokenReply(0);
    }

    /**
     * Estado "0" stores a new advance as sent, "-1" deletes one that is not approved. All items or
     * none: Ret false (nothing changed) for a bad item; the token must act for each item's DNI.
     */
    private JsonElement setACuentas(JsonObject body) {
        String bdd = str(body, "BDD");
        JsonObject actor = st.owner(str(body, "Token"));
        if (st.tokenResult(str(body, "Token"), bdd, "") != 0) return tokenReply(11);
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : body.getAsJsonArray("Datos")) items.add(e.getAsJsonObject());
        boolean ok = !items.isEmpty();
        for (JsonObject item : items) {
            int tokenResult = st.tokenResult(str(body, "Token"), bdd, str(item, "DNI"));
            if (tokenResult != 0) return tokenReply(tokenResult);
            JsonObject a = find(bdd, item);
            if (str(item, "Estado").equals("0")) ok &= a == null && valid(bdd, item);
            else if (str(item, "Estado").equals("-1")) ok &= a != null && num(a, "Color") != 1;
            else ok = false;
        }
        if (ok) {
            for (JsonObject item : items) {
                if (str(item, "Estado").equals("-1")) {
                    JsonObject a = find(bdd, item);
                    st.table("Anticipos").remove(a);
                    for (JsonObject h : history(a)) st.table("HistoricoAnticipos").remove(h);
                } else {
                    JsonObject a = new JsonObject();
                    a.addProperty("BDD", bdd);
                    for (String key : SENT) a.add(key, item.get(key));
                    a.addProperty("ImporteEntregado", 0);
                    a.addProperty("Validado", 0);
                    a.addProperty("Color", 2);
                    st.table("Anticipos").add(a);
                    log(a, actor, 0, "");
                }
            }
        }
        JsonObject reply = tokenReply(0);
        reply.addProperty("Ret", ok);
        return reply;
    }

    // ---- rules and helpers

    /** A new advance: dates and time well formed, an amount over 0, a known currency, one of the owner's companies. */
    private boolean valid(String bdd, JsonObject item) {
        JsonObject owner = st.user(bdd, str(item, "DNI"));
        return owner != null && list(owner, "Empresas").contains(str(item, "Empresa"))
                && str(item, "Fecha").matches("[0-9]{8}") && str(item, "Hora").matches("[0-9]{6}")
                && str(item, "FechaMaximaEntrega").matches("([0-9]{8})?")
                && num(item, "Importe") > 0 && st.find("Monedas", "Moneda", str(item, "Moneda")) != null
                && str(item, "Motivo").length() <= 150;
    }

    /** A pending advance of another user, in one of the validator's companies, naming no other validator. */
    private static boolean approves(JsonObject validator, JsonObject a) {
        String dni = str(validator, "DNI");
        return flag(validator, "ValidadorAnticipos") && num(a, "Color") == 2 && !str(a, "DNI").equalsIgnoreCase(dni)
                && list(validator, "Empresas").contains(str(a, "Empresa"))
                && (!a.has("Validador") || str(a, "Validador").equalsIgnoreCase(dni));
    }

    private void approve(JsonObject a, JsonObject validator, double validado) {
        if (validado <= 0 || validado > num(a, "Importe")) return;
        a.addProperty("Color", 1);
        a.addProperty("Validado", validado);
        a.addProperty("ImporteEntregado", validado);
        log(a, validator, 2, "");
    }

    /** 0 when the token's user may see the advance of that owner (or, with none stored, acts for the owner). */
    private int access(String token, String bdd, String dni, JsonObject a) {
        int tokenResult = st.tokenResult(token, bdd, "");
        if (tokenResult != 0) return tokenResult;
        JsonObject owner = st.owner(token);
        return st.mayActFor(owner, dni) || (a != null && approves(owner, a)) ? 0 : 12;
    }

    private void log(JsonObject a, JsonObject user, int accion, String nota) {
        JsonObject h = new JsonObject();
        h.addProperty("BDD", str(a, "BDD"));
        h.addProperty("DNI", str(a, "DNI"));
        h.addProperty("AFecha", str(a, "Fecha"));
        h.addProperty("AHora", str(a, "Hora"));
        h.addProperty("Fecha", LocalDateTime.now().format(STAMP));
        h.addProperty("Usuario", str(user, "Nombre"));
        h.addProperty("Accion", accion);
        h.addProperty("Observaciones", nota);
        st.table("HistoricoAnticipos").add(h);
    }

    private List<JsonObject> history(JsonObject a) {
        List<JsonObject> rows = st.select("HistoricoAnticipos", "BDD", str(a, "BDD"), "DNI", str(a, "DNI"),
                "AFecha", str(a, "Fecha"), "AHora", str(a, "Hora"));
        rows.sort(Comparator.comparing(h -> str(h, "Fecha")));
        return rows;
    }

    private JsonObject find(String bdd, JsonObject item) {
        return st.find("Anticipos", "BDD", bdd, "DNI", str(item, "DNI"), "Fecha", str(item, "Fecha"), "Hora", str(item, "Hora"));
    }

    private static List<JsonObject> sorted(List<JsonObject> rows) {
        rows.sort(Comparator.comparing((JsonObject a) -> str(a, "Fecha") + str(a, "Hora")).reversed());
        return rows;
    }

    private static void flags(JsonObject a, JsonObject d) {
        d.addProperty("IsProyecto", !str(a, "Proyecto").isEmpty());
        d.addProperty("IsViaje", !str(a, "DNI_Viaje").isEmpty());
    }

    private static JsonObject copy(JsonObject row, String... keys) {
        JsonObject d = new JsonObject();
        for (String key : keys) d.addProperty(key, str(row, key));
        return d;
    }

    private static JsonObject orEmpty(JsonObject row) {
        return row == null ? new JsonObject() : row;
    }

    private static double parse(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
