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
import static gvstub.Store.num;
import static gvstub.Store.str;

/**
 * Trips area: trips with their travellers, their requests (transport, hotel, rental car,
 * parking), history, incidents and approval. Tables: Viajes (BDD, Empresa, DNI owner, Contador,
 * Origen, ContadorA, Pais, Canarias, Motivo, Moneda, DesdeFecha, HastaFecha, Cerrado,
 * SubtipoViaje, Descripcion, Color, Incidencias, Viajeros [{DNI, Nombre, EsConductor}]),
 * Solicitudes (BDD, DNI, ContadorViaje, OrigenViaje, ContadorSolicitud, OrigenSolicitud, Tipo,
 * Notas, Estado, Viajeros, and the fields of its type), HistoricoViajes, IncidenciasViaje and
 * SubtiposViaje. Trip colours: 1 approved, 2 pending approval, 3 denied, 4 open (not sent),
 * 6 with an incident. A trip can be edited, and its requests changed, while open with colour 3/4.
 */
public class ViajesMethods {
    private static final String[] TIPOS = {"Transporte", "Hotel", "Alquiler", "Parking"};
    /** Fields of each request type, in the order the client sends them. */
    private static final String[][] CAMPOS = {
        {"TipoTransporte", "Origen", "Destino", "Fecha", "HoraMinimaSalida", "HoraMaximaLlegada"},
        {"Poblacion", "Habitaciones", "FechaEntrada", "Noches", "DesayunoIncluido"},
        {"DNI_Conductor", "LugarRecogida", "FechaRecogida", "HoraRecogida", "LugarDevolucion",
            "FechaDevolucion", "HoraDevolucion", "NumeroPasajeros"},
        {"FechaEntrada", "FechaSalida", "Coches", "TipoParking"}};
    /** Fields that must not be empty, per type. */
    private static final String[][] OBLIGATORIOS = {
        {"Origen", "Destino", "Fecha"}, {"Poblacion", "FechaEntrada"},
        {"DNI_Conductor", "LugarRecogida", "FechaRecogida", "LugarDevolucion"}, {"FechaEntrada"}};
    /** Whole numbers with their lowest and highest value, per type (name, min, max). */
    private static final Object[][] NUMEROS = {
        {"TipoTransporte", 1, 3}, {"Habitaciones", 1, 255, "Noches", 1, 255, "DesayunoIncluido", 0, 3},
        {"NumeroPasajeros", 1, 255}, {"Coches", 1, 255, "TipoParking", 1, 3}};
    /** Date that places a request in the trip and in the list, and an optional later date. */
    private static final String[][] FECHAS = {
        {"Fecha", ""}, {"FechaEntrada", ""}, {"FechaRecogida", "FechaDevolucion"}, {"FechaEntrada", "FechaSalida"}};
    /** Fields of the list rows of GetSolicitudes, per type. */
    private static final String[][] LISTA = {
        {"TipoTransporte", "Origen", "Destino"}, {"Noches", "Poblacion"},
        {"HoraRecogida", "LugarRecogida", "LugarDevolucion"}, {"FechaSalida", "TipoParking"}};
    private static final String[] HAS = {"HasTransporte", "HasAlojamiento", "HasAlquiler", "HasAparcamiento"};

    private final Store st;

    private ViajesMethods(StubServer server) {
        this.st = server.store();
    }

    public static void register(StubServer server) {
        ViajesMethods m = new ViajesMethods(server);
        server.get("GetViajes", m::getViajes);
        server.get("GetViaje", m::getViaje);
        server.post("SetViajes", m::setViajes);
        server.get("GetHistoricoViaje", m::getHistorico);
        server.get("GetUsuariosViaje", m::getUsuariosViaje);
        server.get("GetViajerosViaje", m::getViajerosViaje);
        server.get("GetSubTiposViaje", m::getSubTipos);
        server.get("GetSolicitudes", m::getSolicitudes);
        server.get("GetSolicitudesSend", m::getSolicitudesSend);
        server.post("SetSolicitudesDel", m::setSolicitudesDel);
        for (int i = 0; i < TIPOS.length; i++) {
            final int tipo = i + 1;
            server.get("GetSolicitud" + TIPOS[i], q -> m.getSolicitud(q, tipo));
            server.post("SetSolicitudes" + TIPOS[i], b -> m.setSolicitudes(b, tipo));
        }
        server.get("GetIncidenciaViaje", m::getIncidencia);
        server.get("GetViajesAprobacion", m::getViajesAprobacion);
        server.get("GetDenegarValidarViaje", m::getDenegarValidar);
        server.post("SetViajesAprobar", m::setViajesAprobar);
        // Open trips of the user still to close: closed ones no longer count.
        server.counter("ViajesPendientesCerrar", (u, nif) -> {
            int n = 0;
            for (JsonObject v : m.st.forCompany("Viajes", str(u, "BDD"), nif)) {
                if (str(v, "DNI").equalsIgnoreCase(str(u, "DNI")) && num(v, "Color") == 4 && !flag(v, "Cerrado")) n++;
            }
            return n;
        });
    }

    // ---- trips

    /** The user's trips in the company: those they own and those they travel on. */
    private JsonElement getViajes(Map<String, String> q) {
        String bdd = q.get("bdd");
        String user = q.getOrDefault("user", "");
        int tokenResult = st.tokenResult(q.get("token"), bdd, user);
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonArray datos = new JsonArray();
        for (JsonObject v : sorted(st.forCompany("Viajes", bdd, q.getOrDefault("empresa", "")))) {
            if (str(v, "DNI").equalsIgnoreCase(user) || traveller(v, user)) datos.add(fila(v, user));
        }
        return datos(datos);
    }

    /** One trip with its travellers (owner included); only TokenResult when there is none. */
    private JsonElement getViaje(Map<String, String> q) {
        JsonObject v = trip(q.get("bdd"), q.get("dni"), q.get("contador"), q.get("origen"));
        int tokenResult = readable(q.get("token"), q.get("bdd"), v);
        if (tokenResult != 0 || v == null) return tokenReply(tokenResult);
        JsonObject r = tokenReply(0);
        for (String key : new String[]{"DNI", "Contador", "Origen", "ContadorA", "Pais", "Canarias", "Motivo",
            "Moneda", "DesdeFecha", "HastaFecha", "Empresa", "Cerrado", "Descripcion"}) {
            r.addProperty(key, str(v, key));
        }
        r.addProperty("Borrable", borrable(v, owner(q.get("token"))));
        int subtipo = (int) num(v, "SubtipoViaje");
        r.addProperty("SubtipoViaje", subtipo);
        r.addProperty("SubtipoViajeD", subtipo(str(v, "BDD"), subtipo, q.getOrDefault("idioma", "1")));
        r.add("Viajeros", v.getAsJsonArray("Viajeros").deepCopy());
        return r;
    }

    /**
     * Estado "0" creates a trip (Ret = its new Contador), "2" changes one (Ret = its Contador),
     * "-1" deletes one; Ret -1 when a trip is refused: unknown, not editable, or with missing
     * or wrong data.
     */
    private JsonElement setViajes(JsonObject body) {
        String token = str(body, "Token");
        String bdd = str(body, "BDD");
        JsonObject user = owner(token);
        int ret = -1;
        for (JsonElement e : body.getAsJsonArray("Datos")) {
            JsonObject d = e.getAsJsonObject();
            int tokenResult = st.tokenResult(token, bdd, str(d, "DNI"));
            if (tokenResult != 0) return tokenReply(tokenResult);
            JsonObject v = trip(bdd, str(d, "DNI"), str(d, "Contador"), str(d, "Origen"));
            switch (str(d, "Estado")) {
                case "0":
                    ret = crear(bdd, d, user);
                    break;
                case "2":
                    ret = v != null && editable(v) && valido(d, v) ? modificar(v, d, user) : -1;
                    break;
                case "-1":
                    ret = v != null && borrable(v, user).equals("S") ? borrar(v) : -1;
                    break;
                default:
                    ret = -1;
            }
        }
        JsonObject reply = tokenReply(0);
        reply.addProperty("Ret", ret);
        return reply;
    }

    private int crear(String bdd, JsonObject d, JsonObject user) {
        JsonObject owner = st.user(bdd, str(d, "DNI"));
        if (owner == null || !Store.list(owner, "Empresas").contains(str(d, "Empresa"))) return -1;
        JsonObject v = new JsonObject();
        v.addProperty("BDD", bdd);
        v.addProperty("Empresa", str(d, "Empresa"));
        v.addProperty("DNI", str(owner, "DNI"));
        v.addProperty("Contador", next(st.select("Viajes", "BDD", bdd), "Contador"));
        v.addProperty("Origen", "M");
        v.addProperty("ContadorA", next(st.select("Viajes", "BDD", bdd, "Empresa", str(d, "Empresa")), "ContadorA"));
        v.addProperty("Color", 4);
        v.addProperty("Cerrado", "0");
        v.addProperty("Incidencias", false);
        v.add("Viajeros", new JsonArray());
        if (!valido(d, v)) return -1;
        st.table("Viajes").add(v);
        copiar(v, d);
        historia(v, user, 0, "");
        return (int) num(v, "Contador");
    }

    private int modificar(JsonObject v, JsonObject d, JsonObject user) {
        copiar(v, d);
        historia(v, user, 1, "");
        if (flag(d, "Cerrado")) {
            v.addProperty("Cerrado", "1");
            historia(v, user, 5, "");
        }
        return (int) num(v, "Contador");
    }

    private int borrar(JsonObject v) {
        st.table("Viajes").remove(v);
        for (JsonObject s : solicitudes(v)) st.table("Solicitudes").remove(s);
        for (JsonObject h : historico(v)) st.table("HistoricoViajes").remove(h);
        return (int) num(v, "Contador");
    }

    /** The sent trip has its reason, country, currency, dates in order and known travellers. */
    private boolean valido(JsonObject d, JsonObject v) {
        String desde = str(d, "DesdeFecha");
        String hasta = str(d, "HastaFecha");
        if (str(d, "Motivo").trim().isEmpty() || st.find("Paises", "Pais", str(d, "Pais")) == null
                || st.find("Monedas", "Moneda", str(d, "Moneda")) == null
                || !desde.matches("[0-9]{8}") || !hasta.matches("[0-9]{8}") || desde.compareTo(hasta) > 0) {
            return false;
        }
        for (JsonElement e : d.getAsJsonArray("Viajeros")) {
            if (!e.isJsonNull() && st.user(str(v, "BDD"), str(e.getAsJsonObject(), "DNI")) == null) return false;
        }
        // Requests keep inside the trip's dates.
        for (JsonObject s : solicitudes(v)) {
            String f = str(s, FECHAS[(int) num(s, "Tipo") - 1][0]);
            if (f.compareTo(desde) < 0 || f.compareTo(hasta) > 0) return false;
        }
        return true;
    }

    /** Copies the sent header and travellers; the owner stays the first traveller. */
    private void copiar(JsonObject v, JsonObject d) {
        for (String key : new String[]{"Pais", "Canarias", "Motivo", "Moneda", "DesdeFecha", "HastaFecha", "Descripcion"}) {
            v.addProperty(key, str(d, key));
        }
        v.addProperty("SubtipoViaje", (int) num(d, "SubtipoViaje"));
        JsonArray viajeros = new JsonArray();
        viajeros.add(viajero(st.user(str(v, "BDD"), str(v, "DNI")), "0"));
        for (JsonElement e : d.getAsJsonArray("Viajeros")) {
            if (e.isJsonNull() || str(e.getAsJsonObject(), "DNI").equalsIgnoreCase(str(v, "DNI"))) continue;
            JsonObject u = st.user(str(v, "BDD"), str(e.getAsJsonObject(), "DNI"));
            viajeros.add(viajero(u, flag(e.getAsJsonObject(), "EsConductor") ? "1" : "0"));
        }
        v.add("Viajeros", viajeros);
    }

    /** A trip row of the lists (GetViajes, GetViajesAprobacion). */
    private JsonObject fila(JsonObject v, String user) {
        JsonObject r = new JsonObject();
        for (String key : new String[]{"Cerrado", "DesdeFecha", "HastaFecha", "ContadorA", "Motivo", "Contador",
            "Origen", "DNI", "Empresa"}) {
            r.addProperty(key, str(v, key));
        }
        r.addProperty("Borrable", borrable(v, st.user(str(v, "BDD"), user)));
        JsonObject e = st.find("Empresas", "BDD", str(v, "BDD"), "NIF", str(v, "Empresa"));
        r.addProperty("EmpresaNombre", e == null ? "" : str(e, "Nombre"));
        r.addProperty("Color", (int) num(v, "Color"));
        List<JsonObject> solicitudes = solicitudes(v);
        for (int t = 0; t < HAS.length; t++) {
            boolean has = false;
            for (JsonObject s : solicitudes) has |= num(s, "Tipo") == t + 1;
            r.addProperty(HAS[t], has);
        }
        r.addProperty("Incidencias", flag(v, "Incidencias"));
        r.addProperty("Viajeros", v.getAsJsonArray("Viajeros").size() > 1);
        return r;
    }

    /** "S" when the user may delete the trip: their own, open and not sent (colour 3 or 4). */
    private String borrable(JsonObject v, JsonObject user) {
        return user != null && st.mayActFor(user, str(v, "DNI")) && editable(v) ? "S" : "N";
    }

    private static boolean editable(JsonObject v) {
        return !flag(v, "Cerrado") && (num(v, "Color") == 3 || num(v, "Color") == 4);
    }

    // ---- history, travellers, subtypes

    private JsonElement getHistorico(Map<String, String> q) {
        JsonObject v = trip(q.get("bdd"), q.get("dni"), q.get("contador"), q.get("origen"));
        int tokenResult = readable(q.get("token"), q.get("bdd"), v);
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonArray datos = new JsonArray();
        if (v != null) {
            for (JsonObject h : historico(v)) {
                datos.add(Store.without(h, "BDD", "DNI", "Contador", "Origen"));
            }
        }
        return datos(datos);
    }

    /** Users of the trip's company whose name or login holds the text (4 characters or more). */
    private JsonElement getUsuariosViaje(Map<String, String> q) {
        JsonObject v = trip(q.get("bdd"), q.get("dni"), q.get("contador"), q.get("origen"));
        int tokenResult = st.tokenResult(q.get("token"), q.get("bdd"), q.get("dni"));
        if (tokenResult != 0) return tokenReply(tokenResult);
        String like = q.getOrDefault("like", "").trim().toLowerCase();
        JsonArray datos = new JsonArray();
        if (v != null && like.length() >= 4) {
            for (JsonObject u : st.select("Usuarios", "BDD", str(v, "BDD"))) {
                boolean match = str(u, "Nombre").toLowerCase().contains(like) || str(u, "Login").toLowerCase().contains(like);
                if (match && !str(u, "DNI").equalsIgnoreCase(str(v, "DNI"))
                        && Store.list(u, "Empresas").contains(str(v, "Empresa"))) {
                    JsonObject r = new JsonObject();
                    r.addProperty("Nombre", str(u, "Nombre"));
                    r.addProperty("DNI", str(u, "DNI"));
                    datos.add(r);
                }
            }
        }
        return datos(datos);
    }

    /** The trip's travellers, owner first (the driver picker of a rental). */
    private JsonElement getViajerosViaje(Map<String, String> q) {
        JsonObject v = trip(q.get("bdd"), q.get("dni"), q.get("contador"), q.get("origen"));
        int tokenResult = readable(q.get("token"), q.get("bdd"), v);
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonArray datos = new JsonArray();
        if (v != null) {
            for (JsonElement e : v.getAsJsonArray("Viajeros")) {
                datos.add(Store.without(e.getAsJsonObject(), "EsConductor"));
            }
        }
        return datos(datos);
    }

    private JsonElement getSubTipos(Map<String, String> q) {
        int tokenResult = st.tokenResult(q.get("token"), q.get("bdd"), q.get("user"));
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonArray datos = new JsonArray();
        List<JsonObject> rows = st.select("SubtiposViaje", "BDD", q.get("bdd"), "Idioma", q.getOrDefault("idioma", "1"));
        if (rows.isEmpty()) rows = st.select("SubtiposViaje", "BDD", q.get("bdd"), "Idioma", "1");
        for (JsonObject s : rows) {
            JsonObject r = new JsonObject();
            r.addProperty("ID", str(s, "ID"));
            r.addProperty("Descripcion", str(s, "Descripcion"));
            datos.add(r);
        }
        return datos(datos);
    }

    private String subtipo(String bdd, int id, String idioma) {
        JsonObject s = st.find("SubtiposViaje", "BDD", bdd, "ID", String.valueOf(id), "Idioma", idioma);
        if (s == null) s = st.find("SubtiposViaje", "BDD", bdd, "ID", String.valueOf(id), "Idioma", "1");
        return s == null ? "" : str(s, "Descripcion");
    }

    // ---- requests

    /** The trip's requests: their dates in order, and the rows of each type. */
    private JsonElement getSolicitudes(Map<String, String> q) {
        JsonObject v = trip(q.get("bdd"), q.get("dni"), q.get("contador"), q.get("origen"));
        int tokenResult = readable(q.get("token"), q.get("bdd"), v);
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonObject reply = tokenReply(0);
        JsonArray fechas = new JsonArray();
        JsonArray[] tipos = {new JsonArray(), new JsonArray(), new JsonArray(), new JsonArray()};
        List<JsonObject> rows = v == null ? new ArrayList<>() : solicitudes(v);
        rows.sort(Comparator.comparing(s -> str(s, FECHAS[(int) num(s, "Tipo") - 1][0])));
        for (JsonObject s : rows) {
            int t = (int) num(s, "Tipo") - 1;
            JsonObject f = new JsonObject();
            f.addProperty("Fecha", str(s, FECHAS[t][0]));
            f.addProperty("Tipo", t + 1);
            f.addProperty("ContadorSolicitud", str(s, "ContadorSolicitud"));
            f.addProperty("OrigenSolicitud", str(s, "OrigenSolicitud"));
            fechas.add(f);
            JsonObject r = new JsonObject();
            JsonObject sol = new JsonObject();
            for (String key : new String[]{"ContadorSolicitud", "OrigenSolicitud", "DNI"}) sol.addProperty(key, str(s, key));
            sol.add("Viajeros", s.getAsJsonArray("Viajeros").deepCopy());
            r.add("Solicitud", sol);
            for (String key : LISTA[t]) r.addProperty(key, str(s, key));
            tipos[t].add(r);
        }
        reply.add("SolicitudesFecha", fechas);
        for (int t = 0; t < TIPOS.length; t++) reply.add("Solicitudes" + TIPOS[t], tipos[t]);
        return reply;
    }

    private JsonElement getSolicitud(Map<String, String> q, int tipo) {
        JsonObject v = trip(q.get("bdd"), q.get("dni"), q.get("contadorviaje"), q.get("origenviaje"));
        int tokenResult = readable(q.get("token"), q.get("bdd"), v);
        JsonObject s = v == null ? null : solicitud(v, q.get("contadorsolicitud"), q.get("origensolicitud"));
        if (tokenResult != 0 || s == null || num(s, "Tipo") != tipo) return tokenReply(tokenResult);
        JsonObject r = tokenReply(0);
        JsonObject sol = new JsonObject();
        sol.addProperty("Notas", str(s, "Notas"));
        sol.addProperty("Estado", str(s, "Estado"));
        sol.add("Viajeros", s.getAsJsonArray("Viajeros").deepCopy());
        r.add("Solicitud", sol);
        for (String key : CAMPOS[tipo - 1]) r.addProperty(key, str(s, key));
        return r;
    }

    /** Stores (outer Estado "0") or changes ("2") a request; Ret false when it is refused. */
    private JsonElement setSolicitudes(JsonObject body, int tipo) {
        String token = str(body, "Token");
        String bdd = str(body, "BDD");
        boolean ret = false;
        for (JsonElement e : body.getAsJsonArray("Datos")) {
            JsonObject d = e.getAsJsonObject();
            JsonObject sol = d.getAsJsonObject("Solicitud");
            int tokenResult = st.tokenResult(token, bdd, str(sol, "DNI"));
            if (tokenResult != 0) return tokenReply(tokenResult);
            JsonObject v = trip(bdd, str(sol, "DNI"), str(sol, "ContadorViaje"), str(sol, "OrigenViaje"));
            JsonObject s = null;
            if (v != null && str(d, "Estado").equals("2")) {
                s = solicitud(v, str(sol, "ContadorSolicitud"), str(sol, "OrigenSolicitud"));
            }
            ret = v != null && editable(v) && num(sol, "Tipo") == tipo && valida(v, d, tipo)
                    && (str(d, "Estado").equals("0") || s != null && num(s, "Tipo") == tipo);
            if (!ret) break;
            if (s == null) {
                s = new JsonObject();
                s.addProperty("BDD", bdd);
                s.addProperty("DNI", str(v, "DNI"));
                s.addProperty("ContadorViaje", str(v, "Contador"));
                s.addProperty("OrigenViaje", str(v, "Origen"));
                s.addProperty("ContadorSolicitud", next(solicitudes(v), "ContadorSolicitud"));
                s.addProperty("OrigenSolicitud", "M");
                s.addProperty("Tipo", tipo);
                s.addProperty("Estado", "0");
                st.table("Solicitudes").add(s);
            }
            s.addProperty("Notas", str(sol, "Notas"));
            for (String key : CAMPOS[tipo - 1]) s.addProperty(key, str(d, key));
            JsonArray viajeros = new JsonArray();
            viajeros.add(v.getAsJsonArray("Viajeros").get(0).deepCopy());
            for (JsonElement p : sol.getAsJsonArray("Viajeros")) {
                if (p.isJsonNull() || str(p.getAsJsonObject(), "DNI").equalsIgnoreCase(str(v, "DNI"))) continue;
                viajeros.add(viajeroDe(v, str(p.getAsJsonObject(), "DNI")).deepCopy());
            }
            s.add("Viajeros", viajeros);
        }
        JsonObject reply = tokenReply(0);
        reply.addProperty("Ret", ret);
        return reply;
    }

    /**
     * A request has its mandatory fields, whole numbers in range, hours as hhmm, dates inside
     * the trip and in order, and only travellers (and a driver) of the trip.
     */
    private boolean valida(JsonObject v, JsonObject d, int tipo) {
        for (String key : OBLIGATORIOS[tipo - 1]) {
            if (str(d, key).trim().isEmpty()) return false;
        }
        Object[] numeros = NUMEROS[tipo - 1];
        for (int i = 0; i < numeros.length; i += 3) {
            String n = str(d, (String) numeros[i]);
            if (!n.matches("[0-9]{1,3}") || Integer.parseInt(n) < (int) numeros[i + 1]
                    || Integer.parseInt(n) > (int) numeros[i + 2]) return false;
        }
        for (String key : CAMPOS[tipo - 1]) {
            if (key.startsWith("Hora") && !str(d, key).matches("([01][0-9]|2[0-3])[0-5][0-9]|")) return false;
        }
        String desde = str(d, FECHAS[tipo - 1][0]);
        String hasta = FECHAS[tipo - 1][1].isEmpty() ? "" : str(d, FECHAS[tipo - 1][1]);
        if (desde.compareTo(str(v, "DesdeFecha")) < 0 || desde.compareTo(str(v, "HastaFecha")) > 0
                || !hasta.isEmpty() && (hasta.compareTo(desde) < 0 || hasta.compareTo(str(v, "HastaFecha")) > 0)) {
            return false;
        }
        if (tipo == 3 && viajeroDe(v, str(d, "DNI_Conductor")) == null) return false;
        for (JsonElement p : d.getAsJsonObject("Solicitud").getAsJsonArray("Viajeros")) {
            if (!p.isJsonNull() && viajeroDe(v, str(p.getAsJsonObject(), "DNI")) == null) return false;
        }
        return true;
    }

    private JsonElement setSolicitudesDel(JsonObject body) {
        String bdd = str(body, "BDD");
        int tokenResult = st.tokenResult(str(body, "Token"), bdd, str(body, "DNI"));
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonObject v = trip(bdd, str(body, "DNI"), str(body, "ContadorViaje"), str(body, "OrigenViaje"));
        if (v != null && editable(v)) {
            for (JsonElement e : body.getAsJsonArray("Datos")) {
                JsonObject d = e.getAsJsonObject();
                JsonObject s = solicitud(v, str(d, "ContadorSolicitud"), str(d, "OrigenSolicitud"));
                if (s != null) st.table("Solicitudes").remove(s);
            }
        }
        return tokenReply(0);
    }

    /** Sends an open trip with requests to approval: colour 2, its requests Estado "1". */
    private JsonElement getSolicitudesSend(Map<String, String> q) {
        int tokenResult = st.tokenResult(q.get("token"), q.get("bdd"), q.get("dni"));
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonObject v = trip(q.get("bdd"), q.get("dni"), q.get("contador"), q.get("origen"));
        if (v != null && editable(v) && !solicitudes(v).isEmpty()) {
            v.addProperty("Color", 2);
            for (JsonObject s : solicitudes(v)) s.addProperty("Estado", "1");
            historia(v, owner(q.get("token")), 2, "");
        }
        return tokenReply(0);
    }

    // ---- incidents and approval

    /** An incident (tipo 1..3, with a note) on a sent trip that is not closed: colour 6. */
    private JsonElement getIncidencia(Map<String, String> q) {
        int tokenResult = st.tokenResult(q.get("token"), q.get("bdd"), q.get("dni"));
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonObject v = trip(q.get("bdd"), q.get("dni"), q.get("contador"), q.get("origen"));
        String tipo = q.getOrDefault("tipo", "");
        if (v != null && !flag(v, "Cerrado") && !editable(v) && tipo.matches("[1-3]")) {
            JsonObject i = new JsonObject();
            for (String key : new String[]{"BDD", "DNI", "Contador", "Origen"}) i.add(key, v.get(key));
            i.addProperty("Tipo", Integer.parseInt(tipo));
            i.addProperty("Nota", q.getOrDefault("nota", ""));
            i.addProperty("Usuario", str(owner(q.get("token")), "DNI"));
            st.table("IncidenciasViaje").add(i);
            v.addProperty("Incidencias", true);
            v.addProperty("Color", 6);
            historia(v, owner(q.get("token")), 6, q.getOrDefault("nota", ""));
        }
        return tokenReply(0);
    }

    /** Other users' trips awaiting approval, for a trip validator. */
    private JsonElement getViajesAprobacion(Map<String, String> q) {
        int tokenResult = st.tokenResult(q.get("token"), q.get("bdd"), q.get("user"));
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonObject user = st.user(q.get("bdd"), q.get("user"));
        JsonArray datos = new JsonArray();
        for (JsonObject v : sorted(st.select("Viajes", "BDD", q.get("bdd")))) {
            if (aprobable(v, user)) {
                JsonObject r = fila(v, q.get("user"));
                r.remove("Color");
                r.addProperty("UsuarioNombre", str(st.user(str(v, "BDD"), str(v, "DNI")), "Nombre"));
                datos.add(r);
            }
        }
        return datos(datos);
    }

    /** dv "V" approves (colour 1), "D" denies (colour 3) with the observations in the history. */
    private JsonElement getDenegarValidar(Map<String, String> q) {
        int tokenResult = st.tokenResult(q.get("token"), q.get("bdd"), q.get("user"));
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonObject user = st.user(q.get("bdd"), q.get("user"));
        JsonObject v = trip(q.get("bdd"), q.get("dni"), q.get("contador"), q.get("origen"));
        String dv = q.getOrDefault("dv", "");
        if (v != null && aprobable(v, user) && (dv.equals("V") || dv.equals("D"))) {
            v.addProperty("Color", dv.equals("V") ? 1 : 3);
            historia(v, user, dv.equals("V") ? 3 : 4, q.getOrDefault("observaciones", ""));
        }
        return tokenReply(0);
    }

    private JsonElement setViajesAprobar(JsonObject body) {
        String bdd = str(body, "BDD");
        int tokenResult = st.tokenResult(str(body, "Token"), bdd, str(body, "Usuario"));
        if (tokenResult != 0) return tokenReply(tokenResult);
        JsonObject user = st.user(bdd, str(body, "Usuario"));
        for (JsonElement e : body.getAsJsonArray("Viajes")) {
            JsonObject d = e.getAsJsonObject();
            JsonObject v = trip(bdd, str(d, "DNI"), str(d, "Contador"), str(d, "Origen"));
            if (v != null && aprobable(v, user)) {
                v.addProperty("Color", 1);
                historia(v, user, 3, "");
            }
        }
        return tokenReply(0);
    }

    /** Pending approval (colour 2), someone else's, for a trip validator (its Validador, if set). */
    private boolean aprobable(JsonObject v, JsonObject user) {
        return user != null && flag(user, "ValidadorViajes") && num(v, "Color") == 2
                && !str(v, "DNI").equalsIgnoreCase(str(user, "DNI"))
                && (!v.has("Validador") || str(v, "Validador").equalsIgnoreCase(str(user, "DNI")));
    }

    // ---- helpers

    private JsonObject trip(String bdd, String dni, String contador, String origen) {
        return st.find("Viajes", "BDD", bdd == null ? "" : bdd, "DNI", dni == null ? "" : dni,
                "Contador", contador == null ? "" : contador, "Origen", origen == null ? "" : origen);
    }

    private JsonObject owner(String token) {
        return st.owner(token);
    }

    /** 0 when the token's user may see the trip: acts for its owner, travels on it or validates it. */
    private int readable(String token, String bdd, JsonObject v) {
        int tokenResult = st.tokenResult(token, bdd, "");
        if (tokenResult != 0 || v == null) return tokenResult;
        JsonObject user = owner(token);
        boolean ok = st.mayActFor(user, str(v, "DNI")) || traveller(v, str(user, "DNI")) || aprobable(v, user);
        return ok ? 0 : 12;
    }

    private static boolean traveller(JsonObject v, String dni) {
        for (JsonElement e : v.getAsJsonArray("Viajeros")) {
            if (str(e.getAsJsonObject(), "DNI").equalsIgnoreCase(dni)) return true;
        }
        return false;
    }

    private static JsonObject viajeroDe(JsonObject v, String dni) {
        for (JsonElement e : v.getAsJsonArray("Viajeros")) {
            if (str(e.getAsJsonObject(), "DNI").equalsIgnoreCase(dni)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject viajero(JsonObject user, String conductor) {
        JsonObject p = new JsonObject();
        p.addProperty("DNI", str(user, "DNI"));
        p.addProperty("Nombre", str(user, "Nombre"));
        p.addProperty("EsConductor", conductor);
        return p;
    }

    private List<JsonObject> solicitudes(JsonObject v) {
        return st.select("Solicitudes", "BDD", str(v, "BDD"), "DNI", str(v, "DNI"),
                "ContadorViaje", str(v, "Contador"), "OrigenViaje", str(v, "Origen"));
    }

    private JsonObject solicitud(JsonObject v, String contador, String origen) {
        for (JsonObject s : solicitudes(v)) {
            if (str(s, "ContadorSolicitud").equals(contador) && str(s, "OrigenSolicitud").equalsIgnoreCase(origen)) return s;
        }
        return null;
    }

    private List<JsonObject> historico(JsonObject v) {
        List<JsonObject> rows = st.select("HistoricoViajes", "BDD", str(v, "BDD"), "DNI", str(v, "DNI"),
                "Contador", str(v, "Contador"), "Origen", str(v, "Origen"));
        rows.sort(Comparator.comparing(h -> str(h, "Fecha")));
        return rows;
    }

    /** A history line: Accion 0 created, 1 changed, 2 sent, 3 approved, 4 denied, 5 closed, 6 incident. */
    private void historia(JsonObject v, JsonObject user, int accion, String observaciones) {
        JsonObject h = new JsonObject();
        for (String key : new String[]{"BDD", "DNI", "Contador", "Origen"}) h.add(key, v.get(key));
        h.addProperty("Fecha", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        h.addProperty("Usuario", user == null ? "0" : str(user, "Nombre"));
        h.addProperty("Accion", String.valueOf(accion));
        h.addProperty("Observaciones", observaciones);
        st.table("HistoricoViajes").add(h);
    }

    /** Newest trips first. */
    private static List<JsonObject> sorted(List<JsonObject> rows) {
        rows.sort(Comparator.comparing((JsonObject v) -> str(v, "DesdeFecha")).reversed());
        return rows;
    }

    private static int next(List<JsonObject> rows, String key) {
        int max = 0;
        for (JsonObject r : rows) max = Math.max(max, (int) num(r, key));
        return max + 1;
    }
}
