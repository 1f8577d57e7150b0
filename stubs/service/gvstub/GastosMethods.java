// Part of the stand-in for the app's web service (for tests and local runs).
package gvstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.List;
import java.util.Map;

import static gvstub.MainMethods.datos;
import static gvstub.MainMethods.tokenReply;
import static gvstub.Store.flag;
import static gvstub.Store.list;
import static gvstub.Store.num;
import static gvstub.Store.str;

/**
 * Expenses area: the expense list, totals, one expense read and saved (SetGastos),
 * its photos and rejection reason, and the choosers' lists. Tables used: Gastos (one row per
 * expense: ID, BDD, Empresa, DNI, Informe, Color, Importe, MotivoRechazo and every key of the
 * app's SendGasto), Tarjetas, Proyectos, Subproyectos, Rutas, SubcampoRespuestas, Cambios
 * (rate of each currency in EUR), CostesKm (price per km of a company) and Viajes (read only).
 * Colors: 1 approved, 2 pending approval, 3 rejected, 4 pending close.
 */
public class GastosMethods {
    /** Keys of a SendGasto stored as sent (the photos too); Estado and the previous key are not. */
    private static final String[] CAMPOS = {"Tipo", "Fecha", "Hora", "DNI_Viaje", "ContadorViaje", "OrigenViaje",
        "Descripcion", "EmpresaVisitada", "KmsSalida", "FotoSalida_Stamp", "KmsLlegada", "FotoLlegada_Stamp", "KmsTotal",
        "BaseImponible", "PorcentajeIva", "ImporteIva", "BaseImponible2", "PorcentajeIva2", "ImporteIva2",
        "BaseImponible3", "PorcentajeIva3", "ImporteIva3", "Total", "Tarjeta", "TarjetaID", "Moneda", "CambioManual",
        "Invitados", "IvaIncluido", "Origen", "Destino", "TipoTransporte", "TicketFactura", "Nota1", "Nota2", "Pais",
        "Canarias", "EntradaManual", "Subtipo", "Noches", "Ruta", "NIFEstablecimiento", "RazonSocial",
        "NumeroFactura", "CodigoPostal", "Poblacion", "Subproyecto"};

    private final Store st;

    private GastosMethods(StubServer server) {
        this.st = server.store();
    }

    public static void register(StubServer server) {
        GastosMethods m = new GastosMethods(server);
        server.get("GetGastosFiltro", m::getGastosFiltro);
        server.get("GetGastosFiltroTotales", m::getGastosFiltroTotales);
        server.get("GetGasto", m::getGasto);
        server.get("GetFoto", m::getFoto);
        server.get("GetMotivoRechazo", m::getMotivoRechazo);
        server.post("SetGastos", m::setGastos);
        server.get("GetTarjetas", m::getTarjetas);
        server.get("GetProyectos", m::getProyectos);
        server.get("GetSubProyectos", m::getSubProyectos);
        server.get("GetSubProyecto", m::getSubProyecto);
        server.get("GetRutas", m::getRutas);
        server.get("GetSubCampoGastoRespuestas", m::getSubCampoGastoRespuestas);
        server.get("GetViajesNoCerrados", m::getViajesNoCerrados);
    }

    // ---- the list and its totals

    /** The user's expenses in the company that pass the filters, newest first. */
    private List<JsonObject> filtrados(Map<String, String> q) {
        List<JsonObject> rows = st.select("Gastos", "BDD", q.get("bdd"), "Empresa", q.getOrDefault("empresa", ""),
                "DNI", q.getOrDefault("user", ""));
        String viaje = q.getOrDefault("viaje", "");
        String tarjeta = q.getOrDefault("tarjeta", "");
        rows.removeIf(g -> !matches(q, "pais", str(g, "Pais")) || !matches(q, "moneda", str(g, "Moneda"))
                || !matches(q, "proyecto", str(g, "Nota1")) || !matches(q, "tipogasto", str(g, "Tipo"))
                || !matches(q, "estado", str(g, "Color"))
                || (!viaje.isEmpty() && !viaje.equalsIgnoreCase(str(g, "DNI_Viaje") + "/" + str(g, "OrigenViaje") + str(g, "ContadorViaje")))
                || (!tarjeta.isEmpty() && !(tarjeta.equals("-") ? num(g, "TarjetaID") == 0 : tarjeta.equals(str(g, "TarjetaID"))))
                || str(g, "Fecha").compareTo(q.getOrDefault("desde", "")) < 0
                || (!q.getOrDefault("hasta", "").isEmpty() && str(g, "Fecha").compareTo(q.get("hasta")) > 0));
        rows.sort(Comparator.comparing((JsonObject g) -> str(g, "Fecha") + str(g, "Hora")).reversed());
        return rows;
    }

    private static boolean matches(Map<String, String> q, String key, String value) {
        String filter = q.getOrDefault(key, "");
        return filter.isEmpty() || filter.equalsIgnoreCase(value);
    }

    private JsonElement getGastosFiltro(Map<String, String> q) {
        int tokenResult = st.tokenResult(q.get("token"), q.get("bdd"), q.get("user"));
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonArray datos = new JsonArray();
        for (JsonObject g : filtrados(q)) {
            JsonObject row = new JsonObject();
            for (String key : new String[]{"Fecha", "Hora", "DNI", "Tipo", "Moneda"}) row.addProperty(key, str(g, key));
            row.addProperty("SubTipo", num(g, "Subtipo") == 0 ? "" : str(g, "Subtipo"));
            row.addProperty("NombreComercial", str(g, "Tipo").equals("1") ? str(g, "EmpresaVisitada") : str(g, "RazonSocial"));
            row.addProperty("Importe", num(g, "Importe"));
            row.addProperty("Total", num(g, "Total"));
            row.addProperty("Cambio", num(g, "Cambio"));
            row.addProperty("TotalKms", num(g, "KmsTotal"));
            row.addProperty("CosteKm", num(g, "CosteKm"));
            row.addProperty("Color", (int) num(g, "Color"));
            row.addProperty("TarjetaID", (int) num(g, "TarjetaID"));
            row.addProperty("IsEntradaManual", flag(g, "EntradaManual"));
            row.addProperty("IsProyecto", !str(g, "Nota1").isEmpty());
            row.addProperty("IsViaje", !str(g, "DNI_Viaje").isEmpty());
            row.addProperty("IsFactura", str(g, "TicketFactura").equals("2"));
            row.addProperty("IsInvitacion", num(g, "Invitados") > 0);
            row.addProperty("IsRechazo", num(g, "Color") == 3 && !str(g, "MotivoRechazo").isEmpty());
            datos.add(row);
        }
        return datos(datos);
    }

    /** Sums of Importe (base currency) by type, by way of payment (cash first) and by currency. */
    private JsonElement getGastosFiltroTotales(Map<String, String> q) {
        int tokenResult = st.tokenResult(q.get("token"), q.get("bdd"), q.get("user"));
        if (tokenResult != 0) return tokenReply(tokenResult);
        Map<String, JsonObject> porTipo = new TreeMap<>();
        Map<String, JsonObject> porPago = new TreeMap<>();
        Map<String, JsonObject> porMoneda = new TreeMap<>();
        for (JsonObject g : filtrados(q)) {
            double importe = num(g, "Importe");
            add(porTipo, String.format("%02d", (int) num(g, "Tipo")), importe).addProperty("TipoGasto", (int) num(g, "Tipo"));
            JsonObject pago = add(porPago, String.format("%09d", (int) num(g, "TarjetaID")), importe);
            JsonObject card = num(g, "TarjetaID") == 0 ? null
                    : st.find("Tarjetas", "BDD", q.get("bdd"), "ID", String.valueOf((int) num(g, "TarjetaID")));
            pago.addProperty("Tipo", card == null ? 0 : (int) num(card, "Tipo"));
            pago.addProperty("Tarjeta", card == null ? "" : str(card, "Tarjeta"));
            pago.addProperty("Banco", card == null ? "" : str(card, "Banco"));
            add(porMoneda, str(g, "Moneda"), importe).addProperty("Moneda", str(g, "Moneda"));
        }
        JsonObject reply = tokenReply(0);
        reply.add("DatosT", array(porTipo));
        reply.add("DatosP", array(porPago));
        reply.add("DatosM", array(porMoneda));
        return reply;
    }

    private static JsonObject add(Map<String, JsonObject> groups, String key, double importe) {
        JsonObject group = groups.computeIfAbsent(key, k -> new JsonObject());
        group.addProperty("Importe", Math.round((num(group, "Importe") + importe) * 100) / 100.0);
        return group;
    }

    private static JsonArray array(Map<String, JsonObject> groups) {
        JsonArray a = new JsonArray();
        groups.values().forEach(a::add);
        return a;
    }

    // ---- one expense

    private JsonObject gasto(String bdd, String dni, String tipo, String fecha, String hora) {
        return st.find("Gastos", "BDD", bdd, "DNI", dni, "Tipo", tipo, "Fecha", fecha, "Hora", hora);
    }

    /** The expense with its display texts; DNI null when there is none with that key. */
    private JsonElement getGasto(Map<String, String> q) {
        String bdd = q.get("bdd");
        int tokenResult = st.tokenResult(q.get("token"), bdd, q.get("user"));
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonObject g = gasto(bdd, q.get("user"), q.get("tipo"), q.get("fecha"), q.get("hora"));
        JsonObject reply = tokenReply(0);
        if (g == null) {
            reply.add("DNI", JsonNull.INSTANCE);
            return reply;
        }
        reply.addProperty("DNI", str(g, "DNI"));
        reply.addProperty("Empresa", str(g, "Empresa"));
        for (String key : CAMPOS) reply.add(key, g.get(key) == null ? JsonNull.INSTANCE : g.get(key));
        reply.addProperty("NombreComercial", str(g, "RazonSocial"));
        JsonArray subgastos = new JsonArray();
        if (g.has("Subgastos")) {
            for (JsonElement e : g.getAsJsonArray("Subgastos")) {
                JsonObject s = e.getAsJsonObject().deepCopy();
                JsonArray descripciones = new JsonArray();
                for (JsonObject r : st.select("SubcampoRespuestas", "BDD", bdd, "Campo", str(s, "Campo"), "Valor", str(s, "Valor"))) {
                    JsonObject d = new JsonObject();
                    d.addProperty("Idioma", str(r, "Idioma"));
                    d.addProperty("Descripcion", str(r, "Descripcion"));
                    descripciones.add(d);
                }
                s.add("Descripciones", descripciones);
                subgastos.add(s);
            }
        }
        reply.add("Subgastos", subgastos);

        JsonObject proyecto = proyecto(bdd, str(g, "Nota1"));
        reply.addProperty("Proyecto", proyecto == null ? "" : str(proyecto, "Descripcion"));
        reply.addProperty("CerradoProyecto", proyecto != null && flag(proyecto, "Cerrado") ? 1 : 0);
        reply.addProperty("Subproyectos", proyecto != null && tieneSubproyectos(bdd, str(proyecto, "Proyecto")));
        JsonObject sub = st.find("Subproyectos", "BDD", bdd, "Proyecto", str(g, "Nota1"), "Subproyecto", str(g, "Subproyecto"));
        reply.addProperty("SubproyectoD", sub == null ? "" : str(sub, "Descripcion"));
        reply.addProperty("CerradoSubproyecto", sub != null && flag(sub, "Cerrado") ? 1 : 0);
        JsonObject card = st.find("Tarjetas", "BDD", bdd, "ID", str(g, "TarjetaID"));
        reply.addProperty("Banco", card == null ? "" : str(card, "Banco"));
        JsonObject viaje = viaje(bdd, str(g, "DNI_Viaje"), str(g, "ContadorViaje"), str(g, "OrigenViaje"));
        reply.addProperty("MotivoViaje", viaje == null ? "" : str(viaje, "Motivo"));
        reply.addProperty("InicioViaje", viaje == null ? "00000000" : str(viaje, "DesdeFecha"));
        reply.addProperty("FinViaje", viaje == null ? "99999999" : str(viaje, "HastaFecha"));
        reply.addProperty("CerradoViaje", viaje != null && flag(viaje, "Cerrado") ? 1 : 0);
        reply.addProperty("ContadorViajeA", viaje == null ? "" : str(viaje, "ContadorA"));
        JsonObject ruta = st.find("Rutas", "BDD", bdd, "Ruta", str(g, "Ruta"));
        reply.addProperty("NombreRuta", ruta == null ? "" : str(ruta, "Descripcion"));
        return reply;
    }

    private JsonElement getFoto(Map<String, String> q) {
        int tokenResult = st.tokenResult(q.get("token"), q.get("bdd"), q.get("user"));
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonObject g = gasto(q.get("bdd"), q.get("user"), q.get("tipo"), q.get("fecha"), q.get("hora"));
        JsonObject reply = tokenReply(0);
        for (String key : new String[]{"FotoSalida", "FotoLlegada"}) {
            reply.add(key, g == null || !g.has(key) ? JsonNull.INSTANCE : g.get(key));
        }
        return reply;
    }

    private JsonElement getMotivoRechazo(Map<String, String> q) {
        int tokenResult = st.tokenResult(q.get("token"), q.get("bdd"), q.get("user"));
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonObject g = gasto(q.get("bdd"), q.get("user"), q.get("tipo"), q.get("fecha"), q.get("hora"));
        JsonObject reply = tokenReply(0);
        reply.addProperty("Ret", g == null ? "" : str(g, "MotivoRechazo"));
        return reply;
    }

    /**
     * Estado "0" adds, "2" updates the expense keyed by FechaAnterior/HoraAnterior (a null photo
     * keeps the stored one), "-1" deletes. An expense in a report, or not found, is not changed:
     * Ret false.
     */
    private JsonElement setGastos(JsonObject body) {
        String bdd = str(body, "BDD");
        JsonObject owner = st.owner(str(body, "Token"));
        if (owner == null || !str(owner, "BDD").equalsIgnoreCase(bdd)) return ret(11, false);
        boolean ok = true;
        for (JsonElement e : body.getAsJsonArray("Datos")) {
            JsonObject s = e.getAsJsonObject();
            String dni = str(s, "DNI");
            if (!st.mayActFor(owner, dni)) return ret(12, false);
            String estado = str(s, "Estado");
            if (estado.equals("0")) {
                JsonObject g = new JsonObject();
                int id = 0;
                for (JsonElement row : st.table("Gastos")) id = Math.max(id, (int) num(row.getAsJsonObject(), "ID"));
                g.addProperty("ID", id + 1);
                g.addProperty("BDD", bdd);
                g.addProperty("Empresa", str(s, "Empresa"));
                g.addProperty("DNI", dni);
                g.addProperty("Informe", 0);
                copy(s, g);
                st.table("Gastos").add(g);
            } else {
                boolean update = estado.equals("2");
                JsonObject g = gasto(bdd, dni, str(s, "Tipo"), update ? str(s, "FechaAnterior") : str(s, "Fecha"),
                        update ? str(s, "HoraAnterior") : str(s, "Hora"));
                if (g == null || num(g, "Informe") != 0 || !(update || estado.equals("-1"))) {
                    ok = false;
                } else if (update) {
                    copy(s, g);
                } else {
                    st.table("Gastos").remove(g);
                }
            }
        }
        return ret(0, ok);
    }

    /** Copies what the app sent and computes the state, the rate and the amount in base currency. */
    private void copy(JsonObject s, JsonObject g) {
        for (String key : CAMPOS) g.add(key, s.get(key) == null ? JsonNull.INSTANCE : s.get(key));
        for (String key : new String[]{"FotoSalida", "FotoLlegada"}) {
            if (s.has(key) && !s.get(key).isJsonNull()) g.add(key, s.get(key));
        }
        g.add("Subgastos", s.has("Subgastos") ? s.get("Subgastos") : new JsonArray());
        // Entered by hand it awaits closing into a report; otherwise the receipt awaits reading.
        g.addProperty("Color", flag(s, "EntradaManual") ? 4 : 2);
        JsonObject empresa = st.find("Empresas", "BDD", str(g, "BDD"), "NIF", str(g, "Empresa"));
        String base = empresa == null ? "EUR" : str(empresa, "Moneda");
        double importe;
        if (str(s, "Tipo").equals("1")) {
            JsonObject coste = st.find("CostesKm", "BDD", str(g, "BDD"), "Empresa", str(g, "Empresa"));
            double costeKm = coste == null ? 0 : num(coste, "CosteKm");
            g.addProperty("CosteKm", costeKm);
            g.addProperty("Moneda", base);
            importe = num(s, "KmsTotal") * costeKm;
        } else {
            double cambio = num(s, "CambioManual") != 0 ? num(s, "CambioManual") : cambio(str(s, "Moneda"), base);
            g.addProperty("Cambio", cambio);
            importe = num(s, "Total") * cambio;
        }
        g.addProperty("Importe", Math.round(importe * 100) / 100.0);
    }

    /** The automatic rate from one currency to another, through their EUR values in Cambios. */
    private double cambio(String from, String to) {
        if (from.equalsIgnoreCase(to)) return 1;
        return eur(from) / eur(to);
    }

    private double eur(String moneda) {
        JsonObject c = st.find("Cambios", "Moneda", moneda);
        return moneda.equalsIgnoreCase("EUR") || c == null ? 1 : num(c, "Cambio");
    }

    private static JsonObject ret(int tokenResult, boolean ok) {
        JsonObject reply = tokenReply(tokenResult);
        reply.addProperty("Ret", ok);
        return reply;
    }

    // ---- the choosers' lists

    private JsonElement getTarjetas(Map<String, String> q) {
        int tokenResult = st.tokenResult(q.get("token"), q.get("bdd"), q.get("usuario"));
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonArray datos = new JsonArray();
        for (JsonObject c : st.select("Tarjetas", "BDD", q.get("bdd"), "Empresa", q.getOrDefault("empresa", ""),
                "DNI", q.getOrDefault("usuario", ""))) {
            JsonObject card = new JsonObject();
            card.addProperty("ID", (int) num(c, "ID"));
            card.addProperty("Banco", str(c, "Banco"));
            card.addProperty("Tarjeta", str(c, "Tarjeta"));
            card.addProperty("Tipo", str(c, "Tipo"));
            card.addProperty("Amiga", flag(c, "Amiga"));
            datos.add(card);
        }
        return datos(datos);
    }

    private JsonObject proyecto(String bdd, String codigo) {
        return codigo.isEmpty() ? null : st.find("Proyectos", "BDD", bdd, "Proyecto", codigo);
    }

    private boolean tieneSubproyectos(String bdd, String proyecto) {
        return !st.select("Subproyectos", "BDD", bdd, "Proyecto", proyecto).isEmpty();
    }

    /** Open projects of the user's companies. */
    private JsonElement getProyectos(Map<String, String> q) {
        String bdd = q.get("bdd");
        int tokenResult = st.tokenResult(q.get("token"), bdd, q.get("user"));
        JsonObject user = st.user(bdd, q.get("user"));
        if (tokenResult == 0 && user == null) tokenResult = 12;
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonArray datos = new JsonArray();
        for (JsonObject p : st.select("Proyectos", "BDD", bdd)) {
            if (flag(p, "Cerrado") || (p.has("Empresa") && !list(user, "Empresas").contains(str(p, "Empresa")))) continue;
            JsonObject row = new JsonObject();
            row.addProperty("Proyecto", str(p, "Proyecto"));
            row.addProperty("Descripcion", str(p, "Descripcion"));
            row.addProperty("Subproyectos", tieneSubproyectos(bdd, str(p, "Proyecto")));
            datos.add(row);
        }
        return datos(datos);
    }

    private JsonElement getSubProyectos(Map<String, String> q) {
        int tokenResult = st.tokenResult(q.get("token"), q.get("bdd"), "");
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonArray datos = new JsonArray();
        for (JsonObject s : st.select("Subproyectos", "BDD", q.get("bdd"), "Proyecto", q.getOrDefault("proyecto", ""))) {
            if (flag(s, "Cerrado")) continue;
            JsonObject row = new JsonObject();
            row.addProperty("Subproyecto", str(s, "Subproyecto"));
            row.addProperty("Descripcion", str(s, "Descripcion"));
            datos.add(row);
        }
        return datos(datos);
    }

    /** A project and one of its subprojects, for a new expense's defaults. */
    private JsonElement getSubProyecto(Map<String, String> q) {
        String bdd = q.get("bdd");
        int tokenResult = st.tokenResult(q.get("token"), bdd, "");
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonObject p = proyecto(bdd, q.getOrDefault("proyecto", ""));
        JsonObject s = st.find("Subproyectos", "BDD", bdd, "Proyecto", q.getOrDefault("proyecto", ""),
                "Subproyecto", q.getOrDefault("subproyecto", ""));
        JsonObject proyecto = new JsonObject();
        proyecto.addProperty("Descripcion", p == null ? "" : str(p, "Descripcion"));
        proyecto.addProperty("Cerrado", p != null && flag(p, "Cerrado") ? 1 : 0);
        proyecto.addProperty("Subproyectos", p != null && tieneSubproyectos(bdd, str(p, "Proyecto")));
        JsonObject reply = tokenReply(0);
        reply.addProperty("Descripcion", s == null ? "" : str(s, "Descripcion"));
        reply.addProperty("Cerrado", s != null && flag(s, "Cerrado") ? 1 : 0);
        reply.add("Proyecto", proyecto);
        return reply;
    }

    /** The user's routes (rows without a DNI are everyone's). */
    private JsonElement getRutas(Map<String, String> q) {
        int tokenResult = st.tokenResult(q.get("token"), q.get("bdd"), q.get("user"));
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonArray datos = new JsonArray();
        for (JsonObject r : st.select("Rutas", "BDD", q.get("bdd"))) {
            if (r.has("DNI") && !str(r, "DNI").equalsIgnoreCase(q.getOrDefault("user", ""))) continue;
            JsonObject row = new JsonObject();
            row.addProperty("Ruta", str(r, "Ruta"));
            row.addProperty("Descripcion", str(r, "Descripcion"));
            row.addProperty("Kilometros", num(r, "Kilometros"));
            datos.add(row);
        }
        return datos(datos);
    }

    private JsonElement getSubCampoGastoRespuestas(Map<String, String> q) {
        int tokenResult = st.tokenResult(q.get("token"), q.get("bdd"), "");
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonArray datos = new JsonArray();
        for (JsonObject r : st.select("SubcampoRespuestas", "BDD", q.get("bdd"), "Campo", q.getOrDefault("campo", ""))) {
            JsonObject row = new JsonObject();
            for (String key : new String[]{"Valor", "Descripcion", "Idioma"}) row.addProperty(key, str(r, key));
            datos.add(row);
        }
        return datos(datos);
    }

    private JsonObject viaje(String bdd, String dni, String contador, String origen) {
        return dni.isEmpty() ? null : st.find("Viajes", "BDD", bdd, "DNI", dni, "Contador", contador, "Origen", origen);
    }

    private static JsonObject trip(JsonObject v) {
        JsonObject row = new JsonObject();
        for (String key : new String[]{"DNI", "Contador", "Origen", "ContadorA", "Motivo", "DesdeFecha", "HastaFecha",
                "Pais", "Canarias", "Moneda", "Cerrado"}) {
            row.addProperty(key, key.equals("Canarias") || key.equals("Cerrado") ? String.valueOf(flag(v, key) ? 1 : 0) : str(v, key));
        }
        return row;
    }

    /** The user's open trips in the company, from the trips' table. */
    private JsonElement getViajesNoCerrados(Map<String, String> q) {
        int tokenResult = st.tokenResult(q.get("token"), q.get("bdd"), q.get("user"));
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonArray datos = new JsonArray();
        List<JsonObject> rows = new ArrayList<>(st.select("Viajes", "BDD", q.get("bdd"), "DNI", q.getOrDefault("user", "")));
        for (JsonObject v : rows) {
            if (flag(v, "Cerrado") || (v.has("Empresa") && !str(v, "Empresa").equalsIgnoreCase(q.getOrDefault("empresa", "")))) continue;
            datos.add(trip(v));
        }
        return datos(datos);
    }

}
