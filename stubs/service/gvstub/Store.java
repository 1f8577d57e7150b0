// Part of the stand-in for the app's web service (for tests and local runs).
package gvstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The service's state: the tables of the seed file, read fresh at each start and changed in
 * memory, and the sign-in tokens. Rows are JsonObjects; a row's "BDD" is the company code and
 * its "Empresa" the company NIF. Keys and values are compared without regard to case.
 */
public class Store {
    private final JsonObject data;
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private Store(JsonObject data) {
        this.data = data;
    }

    static Store load() {
        String path = System.getProperty("gvstub.seed", "stubs/service/seed.json");
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            return new Store(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed " + path + ": " + e.getMessage(), e);
        }
    }

    /** The named table; an absent one is created empty. */
    public JsonArray table(String name) {
        if (!data.has(name) || !data.get(name).isJsonArray()) data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    /** The rows of a table whose keys hold the given values (key, value, key, value...). */
    public List<JsonObject> select(String table, String... keyValues) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : table(table)) {
            JsonObject row = e.getAsJsonObject();
            boolean ok = true;
            for (int i = 0; i < keyValues.length; i += 2) {
                ok &= str(row, keyValues[i]).equalsIgnoreCase(keyValues[i + 1]);
            }
            if (ok) rows.add(row);
        }
        return rows;
    }

    /** The first row that select finds, or null. */
    public JsonObject find(String table, String... keyValues) {
        List<JsonObject> rows = select(table, keyValues);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The rows for one company: those whose BDD and Empresa, where present, match. */
    public List<JsonObject> forCompany(String table, String bdd, String nif) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : table(table)) {
            JsonObject row = e.getAsJsonObject();
            if ((!row.has("BDD") || str(row, "BDD").equalsIgnoreCase(bdd))
                    && (!row.has("Empresa") || str(row, "Empresa").equalsIgnoreCase(nif))) {
                rows.add(row);
            }
        }
        return rows;
    }

    public JsonObject company(String bdd) {
        return find("Bdds", "BDD", bdd);
    }

    public JsonObject user(String bdd, String dni) {
        return find("Usuarios", "BDD", bdd, "DNI", dni);
    }

    // ---- tokens

    /** Issues a new token bound to the user row; the sign-in asked for by ForzarLogin is done. */
    public String signIn(JsonObject user) {
        user.addProperty("ForzarLogin", false);
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.put(token.toString(), user);
        return token.toString();
    }

    public void signOut(String token) {
        tokens.remove(token);
    }

    /** The user row the token was issued to, or null. */
    public JsonObject owner(String token) {
        return token == null ? null : tokens.get(token);
    }

    /**
     * The TokenResult of a call: 0 valid; 11 unknown token (or one of another company code);
     * 12 the token's user may not act for the given user DNI ("" = no user to check).
     */
    public int tokenResult(String token, String bdd, String dni) {
        JsonObject owner = owner(token);
        if (owner == null || !str(owner, "BDD").equalsIgnoreCase(bdd)) return 11;
        return mayActFor(owner, dni) ? 0 : 12;
    }

    /** True for the user itself and for the DNIs in its "ActuaPor" list. */
    public boolean mayActFor(JsonObject owner, String dni) {
        if (dni == null || dni.isEmpty() || str(owner, "DNI").equalsIgnoreCase(dni)) return true;
        for (String other : list(owner, "ActuaPor")) {
            if (other.equalsIgnoreCase(dni)) return true;
        }
        return false;
    }

    // ---- row helpers

    /** The value as text; "" when absent or null. */
    public static String str(JsonObject row, String key) {
        JsonElement e = row.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** True for true, a non-zero number, or "1"/"true"/"S". */
    public static boolean flag(JsonObject row, String key) {
        String s = str(row, key);
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("S")
                || (!s.isEmpty() && s.matches("-?[0-9]+(\\.[0-9]+)?") && Double.parseDouble(s) != 0);
    }

    public static double num(JsonObject row, String key) {
        String s = str(row, key);
        return s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    /** A string array member as a list; empty when absent. */
    public static List<String> list(JsonObject row, String key) {
        List<String> values = new ArrayList<>();
        if (row.has(key) && row.get(key).isJsonArray()) {
            for (JsonElement e : row.getAsJsonArray(key)) values.add(e.getAsString());
        }
        return values;
    }

    /** A copy of the row without the given keys. */
    public static JsonObject without(JsonObject row, String... keys) {
        JsonObject copy = row.deepCopy();
        for (String key : keys) copy.remove(key);
        return copy;
    }
}
