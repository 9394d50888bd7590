// Stand-in for the app's backend (not part of the app): used by the tests and the start command.
// Pesticide catalog search/scan/match/detail over the entries this server holds, and the AI/OCR
// recognition calls (/api/ocr/..., and /api/paas/v4/... which the app sends to open.bigmodel.cn),
// which answer in the shape the app parses with nothing recognised.
package com.caldaria.merchant.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CatalogApi implements StubServer.Handler {
    private static final Pattern REGISTRATION = Pattern.compile("(?i)(PD|WP|LS|EX)[0-9][0-9A-Z-]{3,23}");
    private static final String VERSION = "stub-1";
    private final Store s;

    CatalogApi(Store s) {
        this.s = s;
        add(Json.obj("id", "stub-pd-0001", "registrationNumber", "PD20990001", "productName", "示例杀虫剂", "brand", "示例",
            "brandAliases", List.of(), "registrant", "示例农化有限公司", "pesticideCategory", "杀虫剂", "formulation", "乳油",
            "totalContent", "10%", "activeIngredients", List.of("示例杀虫成分"), "toxicity", "低毒", "validUntil", "2099-12-31",
            "crops", List.of("水稻"), "controlTargets", List.of("稻飞虱"), "applicationMethods", List.of("喷雾"), "sourceName", "示例目录"));
        add(Json.obj("id", "stub-pd-0002", "registrationNumber", "PD20990002", "productName", "示例杀菌剂", "brand", "示例",
            "brandAliases", List.of(), "registrant", "示例农化有限公司", "pesticideCategory", "杀菌剂", "formulation", "可湿性粉剂",
            "totalContent", "50%", "activeIngredients", List.of("示例杀菌成分"), "toxicity", "低毒", "validUntil", "2099-12-31",
            "crops", List.of("小麦"), "controlTargets", List.of("白粉病"), "applicationMethods", List.of("喷雾"), "sourceName", "示例目录"));
    }

    /** Adds or replaces a catalog entry (PesticideCatalogItem fields; id and registrationNumber required). */
    void add(JsonObject item) {
        if (Json.str(item, "id") == null || Json.str(item, "registrationNumber") == null) {
            throw new IllegalArgumentException("catalog item needs id and registrationNumber");
        }
        s.t("pesticides").put(Json.str(item, "id"), item);
    }

    @Override
    public Object handle(Req r) {
        if (r.under("/api/paas/v4")) return bigModel(r);
        if (r.is("POST", "/api/ocr/product") || r.is("POST", "/api/ocr/receipt") || r.is("POST", "/api/ocr/customers")) {
            s.user(r);
            if (Json.str(r.obj(), "imageUrl", "").isBlank()) throw Req.fail(400, "缺少图片地址");
            return Json.obj("success", true, "rawText", "", "modelResponse", "", "provider", "stub");
        }
        if (!r.under("/api/catalog/pesticides")) return null;
        s.user(r);
        List<JsonObject> all = new ArrayList<>(s.t("pesticides").values());
        if (r.is("GET", "/api/catalog/pesticides/search")) {
            String q = Store.firstNonBlank(r.q("q"), "").toLowerCase(Locale.ROOT);
            String limit = r.q("limit");
            int max = limit != null && limit.matches("\\d+") ? Integer.parseInt(limit) : 50;
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject item : all) {
                if (items.size() < max && searchable(item).contains(q)) items.add(item);
            }
            return Json.obj("items", items, "catalogTotal", all.size(), "version", VERSION, "updatedAt", null,
                "detailEnriched", all.size(), "detailCoveragePercent", 100.0);
        }
        if (r.is("POST", "/api/catalog/pesticides/scan")) {
            String content = Json.str(r.obj(), "content", "").trim();
            if (content.isEmpty()) throw Req.fail(400, "扫描内容为空");
            Set<String> numbers = new LinkedHashSet<>();
            Matcher m = REGISTRATION.matcher(content.replaceAll("\\s", ""));
            while (m.find()) numbers.add(m.group().toUpperCase(Locale.ROOT));
            JsonArray candidates = new JsonArray();
            for (JsonObject item : all) {
                if (numbers.contains(Json.str(item, "registrationNumber"))) {
                    candidates.add(Json.obj("item", item, "score", 100, "reasons", List.of("登记证号一致")));
                }
            }
            String codeType = !numbers.isEmpty() ? "REGISTRATION_NUMBER" : content.matches("(?i)^https?://.*") ? "TRACE_URL" : "TEXT";
            return Json.obj("candidates", candidates, "registrationNumbers", numbers, "inferredRegistrationNumbers", List.of(),
                "traceUnitCodes", List.of(), "resolvedUrl", null, "tracePageFetched", false, "codeType", codeType,
                "officialLookupPerformed", false, "detailsEnriched", false, "catalogTotal", all.size(), "catalogVersion", VERSION,
                "message", candidates.size() == 0 ? "未在登记目录中找到匹配项" : "已匹配登记目录", "traceItem", null,
                "traceFields", new JsonObject());
        }
        if (r.is("POST", "/api/catalog/pesticides/match")) {
            JsonObject b = r.obj();
            List<JsonObject> scored = new ArrayList<>();
            for (JsonObject item : all) {
                int score = 0;
                List<String> reasons = new ArrayList<>();
                if (same(b, "registrationNumber", Json.str(item, "registrationNumber"))) {
                    score += 60;
                    reasons.add("登记证号一致");
                }
                if (same(b, "productName", Json.str(item, "productName"))) {
                    score += 20;
                    reasons.add("产品名称一致");
                }
                if (same(b, "brand", Json.str(item, "brand"))) {
                    score += 10;
                    reasons.add("品牌一致");
                }
                String ingredient = Json.str(b, "activeIngredient");
                if (ingredient != null && !ingredient.isBlank() && Json.array(item, "activeIngredients").toString().contains(ingredient.trim())) {
                    score += 5;
                    reasons.add("有效成分一致");
                }
                if (same(b, "formulation", Json.str(item, "formulation"))) {
                    score += 5;
                    reasons.add("剂型一致");
                }
                if (score >= 20) scored.add(Json.obj("item", item, "score", score, "reasons", reasons));
            }
            scored.sort((a, c) -> Long.compare(Json.lng(c, "score", 0), Json.lng(a, "score", 0)));
            return Json.obj("candidates", scored.subList(0, Math.min(10, scored.size())));
        }
        if (r.is("GET", "/api/catalog/pesticides/*")) {
            JsonObject item = s.t("pesticides").get(r.seg(3));
            if (item == null) throw Req.fail(404, "登记信息不存在");
            return item;
        }
        return null;
    }

    /** The AI model calls, served here instead of open.bigmodel.cn: well-formed answers that recognise nothing. */
    private Object bigModel(Req r) {
        // None of these model calls reads the request or checks the caller, so any body and any
        // key get the same answer, unlike the model service, which requires an API key and answers
        // from the messages, audio or document sent; image generation here also returns an empty
        // data list, where the service returns the images it made.
        if (r.is("POST", "/api/paas/v4/chat/completions")) {
            return Json.obj("id", Store.id(), "created", Store.now() / 1000, "model", "stub",
                "choices", List.of(Json.obj("index", 0, "finish_reason", "stop", "message", Json.obj("role", "assistant", "content", ""))));
        }
        if (r.is("POST", "/api/paas/v4/audio/transcriptions")) return Json.obj("id", Store.id(), "text", "");
        if (r.is("POST", "/api/paas/v4/layout_parsing")) return Json.obj("id", Store.id(), "layout_details", new JsonArray(), "md_results", "");
        if (r.is("POST", "/api/paas/v4/images/generations")) return Json.obj("created", Store.now() / 1000, "data", new JsonArray());
        return null;
    }

    private static String searchable(JsonObject item) {
        StringBuilder b = new StringBuilder();
        for (String key : new String[] {"registrationNumber", "productName", "brand", "brandAliases", "registrant", "manufacturer", "activeIngredients"}) {
            b.append(' ').append(Json.str(item, key));
        }
        return b.toString().toLowerCase(Locale.ROOT);
    }

    private static boolean same(JsonObject b, String key, String value) {
        String v = Json.str(b, key);
        return v != null && value != null && !v.isBlank() && v.trim().equalsIgnoreCase(value.trim());
    }
}
