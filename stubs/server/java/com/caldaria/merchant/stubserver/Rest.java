// Stand-in for the app's backend (not part of the app): used by the tests and the start command.
// Row filters for the table-style calls the app makes (?col=eq.x, in.(a,b), gte./lt., order=col.desc).
package com.caldaria.merchant.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Rest {
    /**
     * offset is skipped as a filter and never applied here, unlike PostgREST, which skips that
     * many rows before returning the rest.
     */
    private static final Set<String> NOT_FILTERS = Set.of("order", "select", "fields", "limit", "offset");

    private Rest() {}

    /** Rows matching every filter in the query, except the keys named in skip; sorted by order=. */
    static List<JsonObject> select(Collection<JsonObject> rows, Req r, String... skip) {
        List<String> skipped = Arrays.asList(skip);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : rows) {
            boolean keep = true;
            for (Map.Entry<String, List<String>> f : r.query.entrySet()) {
                if (NOT_FILTERS.contains(f.getKey()) || skipped.contains(f.getKey())) continue;
                for (String v : f.getValue()) keep &= matches(row, f.getKey(), v);
            }
            if (keep) out.add(row);
        }
        String order = r.q("order");
        if (order != null) {
            String[] parts = order.split("\\.");
            // Rows are ordered by the text of the first named column only, so "10" sorts before
            // "9", and ascending order puts missing values first; PostgREST orders by the column's
            // own type and, ascending, puts nulls last.
            Comparator<JsonObject> c = Comparator.comparing(row -> text(Json.field(row, parts[0])), Comparator.nullsFirst(Comparator.naturalOrder()));
            out.sort(parts.length > 1 && parts[1].equals("desc") ? c.reversed() : c);
        }
        String limit = r.q("limit");
        if (limit != null && limit.matches("\\d+") && out.size() > Integer.parseInt(limit)) {
            return new ArrayList<>(out.subList(0, Integer.parseInt(limit)));
        }
        return out;
    }

    static boolean matches(JsonObject row, String key, String condition) {
        if (key.equals("merchant_id")) key = "shop_id";
        JsonElement field = Json.field(row, key);
        String op = "eq";
        String value = condition;
        int dot = condition.indexOf('.');
        if (dot > 0 && Set.of("eq", "neq", "gt", "gte", "lt", "lte", "in").contains(condition.substring(0, dot))) {
            op = condition.substring(0, dot);
            value = condition.substring(dot + 1);
        }
        if (op.equals("in")) {
            for (String v : value.replaceAll("^\\(|\\)$", "").split(",")) {
                if (equal(field, v.trim())) return true;
            }
            return false;
        }
        if (op.equals("eq")) return equal(field, value);
        if (op.equals("neq")) return !equal(field, value);
        String have = text(field);
        if (have == null) return false;
        int cmp = compare(have, value);
        switch (op) {
            case "gt": return cmp > 0;
            case "gte": return cmp >= 0;
            case "lt": return cmp < 0;
            default: return cmp <= 0;
        }
    }

    /** Equal as text; a list field (array or array text) matches when it holds the value. */
    private static boolean equal(JsonElement field, String value) {
        if (field == null || field.isJsonNull()) return false;
        JsonArray list = field.isJsonArray() ? field.getAsJsonArray() : null;
        if (list == null && field.isJsonPrimitive() && field.getAsString().startsWith("[")) {
            JsonObject holder = new JsonObject();
            holder.add("v", field);
            list = Json.array(holder, "v");
        }
        if (list != null) {
            for (JsonElement e : list) {
                if (e.isJsonPrimitive() && e.getAsString().equals(value)) return true;
            }
            return false;
        }
        return value.equals(text(field));
    }

    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
