// Stand-in for the app's backend (not part of the app): used by the tests and the start command.
// JSON helpers shared by the endpoint handlers.
package com.caldaria.merchant.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.Collection;
import java.util.Map;

final class Json {
    // Null values are left out of answers: the app reads an absent field as blank, a JSON null as the text "null".
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Json() {}

    static JsonElement parse(String text) {
        if (text == null || text.isBlank()) return JsonNull.INSTANCE;
        return JsonParser.parseString(text);
    }

    /** Value as text; null when absent or JSON null. Objects and arrays come back as JSON text. */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String str(JsonObject o, String key, String fallback) {
        String v = str(o, key);
        return v == null || v.isBlank() ? fallback : v;
    }

    static boolean bool(JsonObject o, String key, boolean fallback) {
        String v = str(o, key);
        return v == null ? fallback : Boolean.parseBoolean(v.trim());
    }

    static double num(JsonObject o, String key, double fallback) {
        String v = str(o, key);
        if (v == null) return fallback;
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static long lng(JsonObject o, String key, long fallback) {
        return (long) num(o, key, fallback);
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) return arr((Collection<?>) v);
        if (v instanceof Map) return GSON.toJsonTree(v);
        return new JsonPrimitive(String.valueOf(v));
    }

    /** obj("a", 1, "b", "x") */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static JsonArray arr(Collection<?> items) {
        JsonArray a = new JsonArray();
        for (Object item : items) a.add(el(item));
        return a;
    }

    /** An array given as a JSON array or as text holding one; empty when neither. */
    static JsonArray array(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e != null && e.isJsonArray()) return e.getAsJsonArray();
        if (e != null && e.isJsonPrimitive()) {
            try {
                JsonElement p = parse(e.getAsString());
                if (p.isJsonArray()) return p.getAsJsonArray();
            } catch (RuntimeException ignored) {
                // not an array text
            }
        }
        return new JsonArray();
    }

    /** An object given as a JSON object or as text holding one; null when neither. */
    static JsonObject object(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        if (e != null && e.isJsonPrimitive()) {
            try {
                JsonElement p = parse(e.getAsString());
                if (p.isJsonObject()) return p.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // not an object text
            }
        }
        return null;
    }

    /** The other spelling of a key: orderNumber <-> order_number. */
    static String alt(String key) {
        if (key.indexOf('_') > 0) {
            StringBuilder b = new StringBuilder();
            boolean up = false;
            for (char c : key.toCharArray()) {
                if (c == '_') {
                    up = true;
                } else {
                    b.append(up ? Character.toUpperCase(c) : c);
                    up = false;
                }
            }
            return b.toString();
        }
        StringBuilder b = new StringBuilder();
        for (char c : key.toCharArray()) {
            if (Character.isUpperCase(c)) b.append('_').append(Character.toLowerCase(c));
            else b.append(c);
        }
        return b.toString();
    }

    /** Field by its key or its other spelling. */
    static JsonElement field(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) e = o.get(alt(key));
        if ((e == null || e.isJsonNull()) && key.equals("_id")) e = o.get("id");
        return e;
    }

    /** A copy carrying every top-level key in both spellings, for callers that read either. */
    static JsonObject aliased(JsonObject o) {
        JsonObject copy = o.deepCopy();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            String other = alt(e.getKey());
            if (!copy.has(other)) copy.add(other, e.getValue());
        }
        return copy;
    }

    static JsonArray aliased(Collection<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject row : rows) a.add(aliased(row));
        return a;
    }
}
