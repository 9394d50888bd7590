// Stand-in for the app's backend (not part of the app): used by the tests and the start command.
// /api/app/latest-version: the newest release published for a platform (StubServer.publishAppRelease).
package com.caldaria.merchant.stubserver;

import com.google.gson.JsonObject;

final class AppApi implements StubServer.Handler {
    private final Store s;

    AppApi(Store s) {
        this.s = s;
    }

    @Override
    public Object handle(Req r) {
        if (!r.is("GET", "/api/app/latest-version")) return null;
        JsonObject release = s.t("appReleases").get(Store.firstNonBlank(r.q("platform"), "android"));
        if (release == null) throw Req.fail(404, "暂无可用版本");
        return release;
    }
}
