// Stand-in for the app's backend (not part of the app): used by the tests and the start command.
// One HTTP request as the handlers see it, plus the error and raw-bytes answers they may give.
package com.caldaria.merchant.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Req {
    final String method;
    final String path;
    final String[] seg;
    final Map<String, List<String>> query = new LinkedHashMap<>();
    final Headers headers;
    final byte[] body;
    private JsonElement json;

    Req(String method, String path, String rawQuery, Headers headers, byte[] body) {
        this.method = method;
        this.path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        this.seg = this.path.substring(1).split("/");
        this.headers = headers;
        this.body = body;
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                query.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** True when method and path match; '*' in the pattern matches one path segment. */
    boolean is(String m, String pattern) {
        if (!method.equals(m)) return false;
        String[] p = pattern.substring(1).split("/");
        if (p.length != seg.length) return false;
        for (int i = 0; i < p.length; i++) {
            if (!p[i].equals("*") && !p[i].equals(seg[i])) return false;
        }
        return true;
    }

    boolean under(String prefix) {
        return path.equals(prefix) || path.startsWith(prefix + "/");
    }

    String seg(int i) {
        return i < seg.length ? decode(seg[i]) : null;
    }

    /** First value of a query parameter, without a PostgREST "eq." prefix; null when absent or blank. */
    String q(String key) {
        List<String> values = query.get(key);
        if (values == null || values.isEmpty() || values.get(0).isBlank()) return null;
        String v = values.get(0);
        return v.startsWith("eq.") ? v.substring(3) : v;
    }

    String header(String name) {
        return headers.getFirst(name);
    }

    JsonElement json() {
        if (json == null) {
            try {
                json = Json.parse(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw fail(400, "请求体不是有效的 JSON");
            }
        }
        return json;
    }

    JsonObject obj() {
        JsonElement e = json();
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static ApiError fail(int status, String message) {
        return new ApiError(status, Json.obj("error", message));
    }

    /** An error answer: status with a {"error": ...} body (extra fields allowed). */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject body;

        ApiError(int status, JsonObject body) {
            super(Json.str(body, "error"));
            this.status = status;
            this.body = body;
        }
    }

    /** A non-JSON answer (served files). */
    static final class Raw {
        final String type;
        final byte[] bytes;

        Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }
}
