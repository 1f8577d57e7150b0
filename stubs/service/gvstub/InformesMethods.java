// Part of the stand-in for the app's web service (for tests and local runs).
package gvstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static gvstub.MainMethods.datos;
import static gvstub.MainMethods.tokenReply;
import static gvstub.Store.flag;
import static gvstub.Store.list;
import static gvstub.Store.num;
import static gvstub.Store.str;

/**
 * Reports, their approval, and settlements. Tables: Informes (ID, BDD, Empresa, DNI, Fecha,
 * Descripcion, Proyecto, Color 1 approved / 2 pending approval / 3 denied / 4 open, optional
 * Validador, PuedeQuitarGastos, PuedeEditarImporteValidado), HistoricoInformes (BDD, Informe,
 * Fecha, Usuario, Accion 0 created / 1 modified / 2 closed / 3 approved / 4 denied, Observaciones),
 * Gastos (ID, BDD, Empresa, DNI, Informe 0 = none, Fecha, Hora, Tipo, Subtipo, RazonSocial,
 * Importe, ImporteValidado, Total, Moneda, CambioManual, TarjetaID, KmsTotal, Color, Liquidacion,
 * MotivoRechazo...), Anticipos (BDD, Empresa, DNI, Fecha, Hora, Motivo, Importe, ImporteEntregado,
 * Moneda, Color, Liquidacion, Devolucion), Liquidaciones (BDD, Empresa, DNI, Numero, Fecha, Pagada,
 * Compensa: earlier settlement numbers whose negative balance this one absorbs), Proyectos.
 */
public class InformesMethods {
    private final Store st;

    private InformesMethods(StubServer server) {
        this.st = server.store();
    }

    public static void register(StubServer server) {
        InformesMethods m = new InformesMethods(server);
        server.get("GetInformes", m::getInformes);
        server.post("SetInformes", m::setInformes);
        server.get("GetGastosInforme", q -> m.gastosInforme(q, false));
        server.get("GetGastosInformeAprobacion", q -> m.gastosInforme(q, true));
        server.get("GetGastosSinInformeFiltro", m::gastosSinInforme);
        server.post("SetGastosInforme", m::setGastosInforme);
        server.get("GetHistoricoInforme", m::historico);
        server.get("GetInformesAprobacion", m::informesAprobacion);
        server.post("SetInformesAprobar", m::aprobar);
        server.get("GetDenegarValidarInforme", m::denegarValidar);
        server.post("SetMotivoRechazo", m::motivoRechazo);
        server.post("SetGastoIV", m::gastoIV);
        server.get("GetLiquidaciones", m::liquidaciones);
        server.get("GetDetalleLiquidacion", m::detalleLiquidacion);
    }

    // ---- own reports

    private JsonElement getInformes(Map<String, String> q) {
        String bdd = q.get("bdd");
        int tr = st.tokenResult(q.get("token"), bdd, q.get("user"));
        if (tr != 0) return tokenReply(tr);
        List<JsonObject> rows = st.select("Informes", "BDD", bdd, "DNI", q.get("user"), "Empresa", q.getOrDefault("empresa", ""));
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, "Fecha")).reversed());
        JsonArray datos = new JsonArray();
        for (JsonObject r : rows) datos.add(informe(r));
        return datos(datos);
    }

    private JsonObject informe(JsonObject r) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", str(r, "ID"));
        o.addProperty("Fecha", str(r, "Fecha"));
        o.addProperty("Descripcion", str(r, "Descripcion"));
        o.addProperty("Proyecto", str(r, "Proyecto"));
        o.addProperty("ProyectoDescripcion", proyectoDescripcion(r));
        o.addProperty("Color", (int) num(r, "Color"));
        double total = 0, validado = 0;
        for (JsonObject g : gastos(r)) {
            total += importe(g);
            validado += validado(g);
        }
        o.addProperty("Total", total);
        o.addProperty("Validado", num(r, "Color") == 1 || num(r, "Color") == 2 ? validado : 0);
        return o;
    }

    /** Estado "0" creates (Ret = new ID), "2" updates or, with Cerrado "1", closes; "-1" deletes. */
    private JsonElement setInformes(JsonObject body) {
        String bdd = str(body, "BDD");
        int tr = st.tokenResult(str(body, "Token"), bdd, str(body, "DNI"));
        if (tr != 0) return tokenReply(tr);
        JsonObject owner = st.owner(str(body, "Token"));
        int ret = -1;
        for (JsonElement e : body.getAsJsonArray("Datos")) {
            JsonObject d = e.getAsJsonObject();
            switch (str(d, "Estado")) {
                case "0":
                    ret = crear(bdd, str(body, "Empresa"), str(body, "DNI"), d, owner);
                    break;
                case "2":
                    ret = actualizar(bdd, str(body, "DNI"), d, owner);
                    break;
                case "-1":
                    ret = borrar(bdd, d, owner);
                    break;
            }
        }
        JsonObject reply = tokenReply(0);
        reply.addProperty("Ret", ret);
        return reply;
    }

    private int crear(String bdd, String nif, String dni, JsonObject d, JsonObject owner) {
        JsonObject empresa = st.find("Empresas", "BDD", bdd, "NIF", nif);
        if (empresa == null || !list(st.user(bdd, dni), "Empresas").contains(nif)) return -1;
        boolean xProyecto = flag(empresa.getAsJsonObject("Opciones"), "IsInformeXProyecto");
        if (!cabeceraValida(bdd, nif, d, xProyecto)) return -1;
        int id = 0;
        for (JsonElement e : st.table("Informes")) id = Math.max(id, (int) num(e.getAsJsonObject(), "ID"));
        JsonObject r = new JsonObject();
        r.addProperty("ID", id + 1);
        r.addProperty("BDD", bdd);
        r.addProperty("Empresa", nif);
        r.addProperty("DNI", dni);
        r.addProperty("Fecha", str(d, "Fecha"));
        r.addProperty("Descripcion", str(d, "Descripcion"));
        r.addProperty("Proyecto", str(d, "Proyecto"));
        r.addProperty("Color", 4);
        st.table("Informes").add(r);
        historia(r, owner, 0, "");
        return id + 1;
    }

    private int actualizar(String bdd, String dni, JsonObject d, JsonObject owner) {
        JsonObject r = st.find("Informes", "BDD", bdd, "ID", str(d, "ID"), "DNI", dni);
        if (r == null || num(r, "Color") < 3) return -1;
        JsonObject empresa = st.find("Empresas", "BDD", bdd, "NIF", str(r, "Empresa"));
        boolean xProyecto = flag(empresa.getAsJsonObject("Opciones"), "IsInformeXProyecto");
        if (!cabeceraValida(bdd, str(r, "Empresa"), d, xProyecto)) return -1;
        if (xProyecto && !str(d, "Proyecto").equalsIgnoreCase(str(r, "Proyecto"))) return -1;
        boolean cerrar = str(d, "Cerrado").equals("1");
        if (cerrar && gastos(r).isEmpty()) return -1;
        r.addProperty("Fecha", str(d, "Fecha"));
        r.addProperty("Descripcion", str(d, "Descripcion"));
        r.addProperty("Proyecto", str(d, "Proyecto"));
        if (cerrar) {
            r.addProperty("Color", 2);
            for (JsonObject g : gastos(r)) {
                g.addProperty("Color", 2);
                g.remove("MotivoRechazo");
                g.addProperty("ImporteValidado", importe(g));
            }
        }
        historia(r, owner, cerrar ? 2 : 1, "");
        return (int) num(r, "ID");
    }

    /** Date yyyyMMdd, a description, and the project where the company reports by project. */
    private boolean cabeceraValida(String bdd, String nif, JsonObject d, boolean xProyecto) {
        if (!str(d, "Fecha").matches("(19|20)[0-9]{2}(0[1-9]|1[0-2])(0[1-9]|[12][0-9]|3[01])")) return false;
        if (str(d, "Descripcion").trim().isEmpty() || str(d, "Descripcion").length() > 40) return false;
        String proyecto = str(d, "Proyecto");
        if (proyecto.isEmpty()) return !xProyecto;
        for (JsonObject p : st.forCompany("Proyectos", bdd, nif)) {
            if (str(p, "Proyecto").equalsIgnoreCase(proyecto) && !flag(p, "Cerrado")) return true;
        }
        return false;
    }

    /** Only open reports (Color 4) of users the token may act for; their expenses leave them. */
    private int borrar(String bdd, JsonObject d, JsonObject owner) {
        JsonObject r = st.find("Informes", "BDD", bdd, "ID", str(d, "ID"));
        if (r == null || num(r, "Color") != 4 || !st.mayActFor(owner, str(r, "DNI"))) return -1;
        for (JsonObject g : gastos(r)) g.addProperty("Informe", 0);
        st.table("Informes").remove(r);
        for (JsonObject h : st.select("HistoricoInformes", "BDD", bdd, "Informe", str(r, "ID"))) {
            st.table("HistoricoInformes").remove(h);
        }
        return 0;
    }

    // ---- a report's expenses

    private JsonElement gastosInforme(Map<String, String> q, boolean aprobacion) {
        String bdd = q.get("bdd");
        JsonObject r = st.find("Informes", "BDD", bdd, "ID", q.getOrDefault("informe", ""));
        JsonObject owner = st.owner(q.get("token"));
        int tr = st.tokenResult(q.get("token"), bdd, "");
        if (tr == 0 && r == null) tr = 12;
        if (tr == 0 && !(aprobacion ? validador(owner, r) : st.mayActFor(owner, str(r, "DNI")))) tr = 12;
        if (tr != 0) return tokenReply(tr);
        JsonArray datos = new JsonArray();
        for (JsonObject g : gastos(r)) datos.add(gasto(g, aprobacion, gastos(r)));
        return datos(datos);
    }

    /** An expense row as the lists read it; the approval list adds the limit and alerts. */
    private JsonObject gasto(JsonObject g, boolean aprobacion, List<JsonObject> vecinos) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"Fecha", "Hora", "DNI", "Tipo", "Moneda"}) o.addProperty(k, str(g, k));
        o.addProperty("SubTipo", num(g, "Subtipo") == 0 ? "" : str(g, "Subtipo"));
        o.addProperty("NombreComercial", str(g, "RazonSocial"));
        o.addProperty("Color", (int) num(g, "Color"));
        o.addProperty("Importe", importe(g));
        o.addProperty("ImporteValidado", validado(g));
        o.addProperty("Total", num(g, "Total"));
        o.addProperty("Cambio", cambio(g));
        o.addProperty("TotalKms", num(g, "KmsTotal"));
        o.addProperty("CosteKm", num(g, "KmsTotal") == 0 ? 0 : importe(g) / num(g, "KmsTotal"));
        o.addProperty("IsEntradaManual", flag(g, "EntradaManual"));
        o.addProperty("TarjetaID", (int) num(g, "TarjetaID"));
        o.addProperty("IsProyecto", !str(g, "Nota1").isEmpty());
        o.addProperty("IsViaje", num(g, "ContadorViaje") != 0);
        o.addProperty("IsFactura", str(g, "TicketFactura").equals("2"));
        o.addProperty("IsInvitacion", num(g, "Invitados") > 0);
        o.addProperty("IsRechazo", !str(g, "MotivoRechazo").isEmpty());
        if (aprobacion) {
            o.addProperty("ImporteLimite", num(g, "ImporteLimite"));
            o.addProperty("SinLimite", num(g, "ImporteLimite") == 0);
            o.addProperty("AlertaDuplicado", duplicado(g, vecinos));
            o.addProperty("AlertaDatos", str(g, "RazonSocial").isEmpty());
            o.addProperty("AlertaImporte", num(g, "ImporteLimite") > 0 && importe(g) > num(g, "ImporteLimite"));
            o.addProperty("AlertaFestivo", festivo(str(g, "Fecha")));
        }
        return o;
    }

    /** Expenses of the user and company in no report, by the list's filters. */
    private JsonElement gastosSinInforme(Map<String, String> q) {
        String bdd = q.get("bdd");
        int tr = st.tokenResult(q.get("token"), bdd, q.get("user"));
        if (tr != 0) return tokenReply(tr);
        String desde = q.getOrDefault("desde", ""), hasta = q.getOrDefault("hasta", "");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject g : st.select("Gastos", "DNI", q.get("user"), "Empresa", q.getOrDefault("empresa", ""))) {
            if (num(g, "Informe") != 0 || num(g, "Liquidacion") != 0) continue;
            if (!filtro(q, "pais", g, "Pais") || !filtro(q, "moneda", g, "Moneda") || !filtro(q, "proyecto", g, "Nota1")
                    || !filtro(q, "viaje", g, "ContadorViaje") || !filtro(q, "tarjeta", g, "TarjetaID")
                    || !filtro(q, "tipogasto", g, "Tipo")) continue;
            if (!desde.isEmpty() && str(g, "Fecha").compareTo(desde) < 0) continue;
            if (!hasta.isEmpty() && str(g, "Fecha").compareTo(hasta) > 0) continue;
            if (q.getOrDefault("estado", "").equals("1") && flag(g, "Ilegible")) continue;
            rows.add(g);
        }
        rows.sort(Comparator.comparing((JsonObject g) -> str(g, "Fecha") + str(g, "Hora")));
        JsonArray datos = new JsonArray();
        for (JsonObject g : rows) datos.add(gasto(g, false, rows));
        return datos(datos);
    }

    private static boolean filtro(Map<String, String> q, String key, JsonObject g, String field) {
        String v = q.getOrDefault(key, "");
        return v.isEmpty() || str(g, field).equalsIgnoreCase(v);
    }

    /** Estado "0" puts the listed expenses into an editable report, "-1" takes them out. */
    private JsonElement setGastosInforme(JsonObject body) {
        String bdd = str(body, "BDD");
        JsonObject r = st.find("Informes", "BDD", bdd, "ID", str(body, "Informe"));
        int tr = st.tokenResult(str(body, "Token"), bdd, r == null ? "" : str(r, "DNI"));
        if (tr == 0 && r == null) tr = 12;
        if (tr != 0) return tokenReply(tr);
        boolean add = str(body, "Estado").equals("0");
        if (num(r, "Color") >= 3) {
            for (JsonElement e : body.getAsJsonArray("Datos")) {
                JsonObject g = buscarGasto(bdd, e.getAsJsonObject());
                if (g == null || !str(g, "DNI").equalsIgnoreCase(str(r, "DNI"))
                        || !str(g, "Empresa").equalsIgnoreCase(str(r, "Empresa"))) continue;
                if (add && num(g, "Informe") == 0) {
                    g.addProperty("Informe", (int) num(r, "ID"));
                    g.addProperty("Color", 4);
                } else if (!add && str(g, "Informe").equals(str(r, "ID"))) {
                    g.addProperty("Informe", 0);
                    g.addProperty("Color", 4);
                }
            }
        }
        return tokenReply(0);
    }

    private JsonElement historico(Map<String, String> q) {
        String bdd = q.get("bdd");
        JsonObject r = st.find("Informes", "BDD", bdd, "ID", q.getOrDefault("informe", ""));
        JsonObject owner = st.owner(q.get("token"));
        int tr = st.tokenResult(q.get("token"), bdd, "");
        if (tr == 0 && (r == null || !(st.mayActFor(owner, str(r, "DNI")) || validador(owner, r)))) tr = 12;
        if (tr != 0) return tokenReply(tr);
        List<JsonObject> rows = st.select("HistoricoInformes", "BDD", bdd, "Informe", str(r, "ID"));
        rows.sort(Comparator.comparing((JsonObject h) -> str(h, "Fecha")));
        JsonArray datos = new JsonArray();
        for (JsonObject h : rows) {
            JsonObject o = new JsonObject();
            o.addProperty("Fecha", str(h, "Fecha"));
            JsonObject u = st.user(bdd, str(h, "Usuario"));
            o.addProperty("Usuario", u == null ? str(h, "Usuario") : str(u, "Nombre"));
            o.addProperty("Accion", (int) num(h, "Accion"));
            o.addProperty("Observaciones", str(h, "Observaciones"));
            datos.add(o);
        }
        return datos(datos);
    }

    // ---- approval

    /** Other users' reports pending approval that this validator may decide. */
    private JsonElement informesAprobacion(Map<String, String> q) {
        String bdd = q.get("bdd");
        int tr = st.tokenResult(q.get("token"), bdd, q.get("user"));
        if (tr != 0) return tokenReply(tr);
        JsonObject user = st.user(bdd, q.get("user"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject r : st.select("Informes", "BDD", bdd)) {
            if (validador(user, r)) rows.add(r);
        }
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, "Fecha")).reversed());
        JsonArray datos = new JsonArray();
        for (JsonObject r : rows) {
            JsonObject o = informe(r);
            JsonObject autor = st.user(bdd, str(r, "DNI"));
            JsonObject empresa = st.find("Empresas", "BDD", bdd, "NIF", str(r, "Empresa"));
            o.addProperty("UsuarioNombre", autor == null ? "" : str(autor, "Nombre"));
            o.addProperty("Empresa", str(r, "Empresa"));
            o.addProperty("EmpresaNombre", empresa == null ? "" : str(empresa, "Nombre"));
            o.addProperty("PuedeQuitarGastos", !r.has("PuedeQuitarGastos") || flag(r, "PuedeQuitarGastos"));
            o.addProperty("PuedeEditarImporteValidado", !r.has("PuedeEditarImporteValidado") || flag(r, "PuedeEditarImporteValidado"));
            boolean dup = false, datosA = false, importeA = false, festivoA = false;
            List<JsonObject> gastos = gastos(r);
            for (JsonObject g : gastos) {
                JsonObject a = gasto(g, true, gastos);
                dup |= a.get("AlertaDuplicado").getAsBoolean();
                datosA |= a.get("AlertaDatos").getAsBoolean();
                importeA |= a.get("AlertaImporte").getAsBoolean();
                festivoA |= a.get("AlertaFestivo").getAsBoolean();
            }
            o.addProperty("AlertaDuplicado", dup);
            o.addProperty("AlertaDatos", datosA);
            o.addProperty("AlertaImporte", importeA);
            o.addProperty("AlertaFestivo", festivoA);
            datos.add(o);
        }
        return datos(datos);
    }

    private JsonElement aprobar(JsonObject body) {
        String bdd = str(body, "BDD");
        int tr = st.tokenResult(str(body, "Token"), bdd, str(body, "Usuario"));
        if (tr != 0) return tokenReply(tr);
        JsonObject user = st.user(bdd, str(body, "Usuario"));
        for (JsonElement e : body.getAsJsonArray("Informes")) {
            decidir(st.find("Informes", "BDD", bdd, "ID", e.getAsString()), user, true, "");
        }
        return tokenReply(0);
    }

    private JsonElement denegarValidar(Map<String, String> q) {
        String bdd = q.get("bdd");
        int tr = st.tokenResult(q.get("token"), bdd, q.get("user"));
        if (tr != 0) return tokenReply(tr);
        String dv = q.getOrDefault("dv", "");
        if (dv.equals("V") || dv.equals("D")) {
            decidir(st.find("Informes", "BDD", bdd, "ID", q.getOrDefault("informe", "")),
                    st.user(bdd, q.get("user")), dv.equals("V"), q.getOrDefault("observaciones", ""));
        }
        return tokenReply(0);
    }

    /** Approves (expenses not rejected become approved) or denies a report pending approval. */
    private void decidir(JsonObject r, JsonObject user, boolean aprobar, String observaciones) {
        if (r == null || !validador(user, r)) return;
        r.addProperty("Color", aprobar ? 1 : 3);
        for (JsonObject g : gastos(r)) {
            boolean rechazado = !str(g, "MotivoRechazo").isEmpty();
            g.addProperty("Color", aprobar && !rechazado ? 1 : 3);
        }
        historia(r, user, aprobar ? 3 : 4, observaciones);
    }

    /** Rejects one expense of a report pending approval, with its reason; it counts 0 validated. */
    private JsonElement motivoRechazo(JsonObject body) {
        String bdd = str(body, "BDD");
        int tr = st.tokenResult(str(body, "Token"), bdd, str(body, "Usuario"));
        if (tr != 0) return tokenReply(tr);
        JsonObject user = st.user(bdd, str(body, "Usuario"));
        JsonObject r = st.find("Informes", "BDD", bdd, "ID", str(body, "Informe"), "Empresa", str(body, "Empresa"));
        JsonObject g = body.get("Gasto").isJsonObject() ? buscarGasto(bdd, body.getAsJsonObject("Gasto")) : null;
        if (validador(user, r) && g != null && str(g, "Informe").equals(str(r, "ID"))
                && !str(body, "Motivo").trim().isEmpty()) {
            g.addProperty("MotivoRechazo", str(body, "Motivo"));
            g.addProperty("ImporteValidado", 0);
            historia(r, user, 1, str(body, "Motivo"));
        }
        return tokenReply(0);
    }

    /** The validator's amount for one expense of a report pending approval (0..Importe). */
    private JsonElement gastoIV(JsonObject body) {
        String bdd = str(body, "BDD");
        int tr = st.tokenResult(str(body, "Token"), bdd, "");
        if (tr != 0) return tokenReply(tr);
        JsonObject user = st.owner(str(body, "Token"));
        JsonObject g = buscarGasto(bdd, body);
        JsonObject r = g == null ? null : st.find("Informes", "BDD", bdd, "ID", str(g, "Informe"));
        double iv = num(body, "ImporteValidado");
        boolean ok = validador(user, r) && iv >= 0 && iv <= importe(g);
        if (ok) g.addProperty("ImporteValidado", iv);
        JsonObject reply = tokenReply(0);
        reply.addProperty("Ret", ok);
        return reply;
    }

    // ---- settlements

    private JsonElement liquidaciones(Map<String, String> q) {
        String bdd = q.get("bdd");
        int tr = st.tokenResult(q.get("token"), bdd, q.get("user"));
        if (tr != 0) return tokenReply(tr);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject l : st.select("Liquidaciones", "BDD", bdd, "DNI", q.get("user"), "Empresa", q.getOrDefault("empresa", ""))) {
            if (str(l, "Fecha").startsWith(q.getOrDefault("year", "?"))) rows.add(l);
        }
        rows.sort(Comparator.comparing((JsonObject l) -> str(l, "Fecha")).reversed());
        JsonArray datos = new JsonArray();
        for (JsonObject l : rows) {
            List<JsonObject> gastos = liquidados(l, "Gastos");
            double total = 0;
            for (JsonObject g : gastos) total += importe(g);
            JsonObject o = new JsonObject();
            o.addProperty("Fecha", str(l, "Fecha"));
            o.addProperty("Numero", (int) num(l, "Numero"));
            o.addProperty("Tiquets", gastos.size());
            o.addProperty("Total", total);
            o.addProperty("Pagada", flag(l, "Pagada"));
            o.add("Resumen", resumen(l));
            datos.add(o);
        }
        return datos(datos);
    }

    /**
     * Reembolsable: validated cash expenses; NoReembolsable: validated card expenses;
     * DenegadosNoReembolsables: denied card expenses (owed by the user); advances delivered and
     * returned; LiquidacionesNegativas: the balance to compensate of the settlements in "Compensa".
     * A negative balance is to be compensated later, else it is the settlement.
     */
    private JsonObject resumen(JsonObject l) {
        double reemb = 0, noReemb = 0, denegados = 0, anticipos = 0, devoluciones = 0, negativas = 0;
        for (JsonObject g : liquidados(l, "Gastos")) {
            boolean tarjeta = num(g, "TarjetaID") != 0;
            if (num(g, "Color") == 3) {
                if (tarjeta) denegados += importe(g);
            } else if (tarjeta) {
                noReemb += validado(g);
            } else {
                reemb += validado(g);
            }
        }
        for (JsonObject a : liquidados(l, "Anticipos")) {
            if (flag(a, "Devolucion")) devoluciones += num(a, "Importe");
            else anticipos += num(a, "ImporteEntregado");
        }
        for (String n : list(l, "Compensa")) {
            JsonObject prev = st.find("Liquidaciones", "BDD", str(l, "BDD"), "DNI", str(l, "DNI"), "Numero", n);
            if (prev != null) negativas += num(resumen(prev), "CompensarLiquidacion");
        }
        double saldo = reemb - denegados - anticipos + devoluciones - negativas;
        JsonObject o = new JsonObject();
        o.addProperty("Reembolsable", reemb);
        o.addProperty("NoReembolsable", noReemb);
        o.addProperty("DenegadosNoReembolsables", denegados);
        o.addProperty("Anticipos", anticipos);
        o.addProperty("AnticiposDevoluciones", devoluciones);
        o.addProperty("LiquidacionesNegativas", negativas);
        o.addProperty("CompensarLiquidacion", saldo < 0 ? -saldo : 0);
        o.addProperty("Liquidacion", saldo < 0 ? 0 : saldo);
        return o;
    }

    /** 10 cash expenses, 11 card expenses, 12 advances, 13 advance returns of one settlement. */
    private JsonElement detalleLiquidacion(Map<String, String> q) {
        String bdd = q.get("bdd");
        int tr = st.tokenResult(q.get("token"), bdd, q.get("user"));
        JsonObject l = st.find("Liquidaciones", "BDD", bdd, "DNI", q.get("user"), "Numero", q.getOrDefault("numero", ""));
        if (tr == 0 && l == null) tr = 12;
        if (tr != 0) return tokenReply(tr);
        String detalle = q.getOrDefault("detalle", "");
        JsonArray datos = new JsonArray();
        if (detalle.equals("10") || detalle.equals("11")) {
            List<JsonObject> gastos = liquidados(l, "Gastos");
            gastos.sort(Comparator.comparing((JsonObject g) -> str(g, "Fecha") + str(g, "Hora")));
            for (JsonObject g : gastos) {
                if ((num(g, "TarjetaID") != 0) == detalle.equals("11")) {
                    JsonObject o = gasto(g, false, gastos);
                    o.remove("ImporteValidado");
                    datos.add(o);
                }
            }
        } else {
            List<JsonObject> anticipos = liquidados(l, "Anticipos");
            anticipos.sort(Comparator.comparing((JsonObject a) -> str(a, "Fecha") + str(a, "Hora")));
            for (JsonObject a : anticipos) {
                if (flag(a, "Devolucion") != detalle.equals("13")) continue;
                JsonObject o = new JsonObject();
                for (String k : new String[]{"Fecha", "Hora", "DNI", "Motivo", "Moneda"}) o.addProperty(k, str(a, k));
                o.addProperty("Color", (int) num(a, "Color"));
                o.addProperty("Importe", num(a, "Importe"));
                o.addProperty("ImporteEntregado", num(a, "ImporteEntregado"));
                o.addProperty("IsProyecto", !str(a, "Proyecto").isEmpty());
                o.addProperty("IsViaje", num(a, "ContadorViaje") != 0);
                datos.add(o);
            }
        }
        JsonObject reply = tokenReply(0);
        reply.add(detalle.equals("10") || detalle.equals("11") ? "DatosG" : "DatosA", datos);
        return reply;
    }

    private List<JsonObject> liquidados(JsonObject l, String table) {
        return st.select(table, "BDD", str(l, "BDD"), "DNI", str(l, "DNI"), "Liquidacion", str(l, "Numero"));
    }

    // ---- helpers

    /** The expenses put into the report, by date and time. */
    private List<JsonObject> gastos(JsonObject r) {
        List<JsonObject> rows = st.select("Gastos", "BDD", str(r, "BDD"), "Informe", str(r, "ID"));
        rows.sort(Comparator.comparing((JsonObject g) -> str(g, "Fecha") + str(g, "Hora")));
        return rows;
    }

    /** An expense by the key the app sends: DNI, Tipo, Fecha, Hora. */
    private JsonObject buscarGasto(String bdd, JsonObject key) {
        for (JsonObject g : st.select("Gastos", "DNI", str(key, "DNI"), "Fecha", str(key, "Fecha"), "Hora", str(key, "Hora"))) {
            if ((!g.has("BDD") || str(g, "BDD").equalsIgnoreCase(bdd)) && num(g, "Tipo") == num(key, "Tipo")) return g;
        }
        return null;
    }

    /** A validator of reports, not its author, named as its validator if the report names one. */
    private boolean validador(JsonObject user, JsonObject r) {
        return user != null && r != null && flag(user, "ValidadorInformes") && num(r, "Color") == 2
                && str(user, "BDD").equalsIgnoreCase(str(r, "BDD"))
                && !str(r, "DNI").equalsIgnoreCase(str(user, "DNI"))
                && (!r.has("Validador") || str(r, "Validador").equalsIgnoreCase(str(user, "DNI")));
    }

    private void historia(JsonObject r, JsonObject user, int accion, String observaciones) {
        JsonObject h = new JsonObject();
        h.addProperty("BDD", str(r, "BDD"));
        h.addProperty("Informe", (int) num(r, "ID"));
        h.addProperty("Fecha", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        h.addProperty("Usuario", str(user, "DNI"));
        h.addProperty("Accion", accion);
        h.addProperty("Observaciones", observaciones);
        st.table("HistoricoInformes").add(h);
    }

    private String proyectoDescripcion(JsonObject r) {
        JsonObject p = st.find("Proyectos", "BDD", str(r, "BDD"), "Proyecto", str(r, "Proyecto"));
        return p == null ? "" : str(p, "Descripcion");
    }

    private static double cambio(JsonObject g) {
        return num(g, "CambioManual") == 0 ? 1 : num(g, "CambioManual");
    }

    /** The amount in the company currency: "Importe" when stored, else Total times the rate. */
    static double importe(JsonObject g) {
        if (g == null) return 0;
        return g.has("Importe") ? num(g, "Importe") : Math.round(num(g, "Total") * cambio(g) * 100) / 100.0;
    }

    /** The approver's amount; before the approver sets one, the expense's own amount. */
    private static double validado(JsonObject g) {
        return g.has("ImporteValidado") ? num(g, "ImporteValidado") : importe(g);
    }

    private static boolean duplicado(JsonObject g, List<JsonObject> vecinos) {
        for (JsonObject o : vecinos) {
            if (o != g && str(o, "Fecha").equals(str(g, "Fecha")) && importe(o) == importe(g)
                    && str(o, "RazonSocial").equalsIgnoreCase(str(g, "RazonSocial"))) return true;
        }
        return false;
    }

    private static boolean festivo(String fecha) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(new SimpleDateFormat("yyyyMMdd").parse(fecha));
            int d = c.get(Calendar.DAY_OF_WEEK);
            return d == Calendar.SATURDAY || d == Calendar.SUNDAY;
        } catch (java.text.ParseException e) {
            return false;
        }
    }
}
