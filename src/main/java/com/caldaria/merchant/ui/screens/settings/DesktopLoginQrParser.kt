/*
 * Checks a scanned desktop-login QR string and builds a DesktopLoginQrPayload from it. parse
 * validates scheme and host, splits the query with parseQuery, matches state against statePattern,
 * then reduces server to a bare https origin via normalizeOrigin before checking allowedOrigins.
 * Any exception, including a URI syntax error, becomes a failed Result.
 */
package com.caldaria.merchant.ui.screens.settings

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

object DesktopLoginQrParser {
    private val statePattern = Regex("")
    private val allowedOrigins = setOf(
        "",
        "",
        "",
        ""
    )

    fun parse(rawValue: String): Result<DesktopLoginQrPayload> = runCatching {
        val uri = URI(rawValue.trim())
        if (
            !uri.scheme.equals("", ignoreCase = true) ||
            !uri.host.equals("wechat-qr-login", ignoreCase = true)
        ) {
            throw IllegalArgumentException("这不是云田电脑登录二维码")
        }
        // Repeated keys keep their last value, because later writes overwrite earlier ones.
        val params = parseQuery(uri.rawQuery.orEmpty())
        val state = params["state"].orEmpty()
        if (!statePattern.matches(state)) {
            throw IllegalArgumentException("")
        }
        // A missing server parameter reaches normalizeOrigin as an empty URI with no scheme, so it
        // is rejected there.
        val server = normalizeOrigin(params["server"].orEmpty())
        if (server !in allowedOrigins) {
            throw IllegalArgumentException("二维码来源不受信任")
        }
        DesktopLoginQrPayload(state.lowercase(Locale.ROOT), server)
    }

    private fun parseQuery(rawQuery: String): Map<String, String> {
        val result = LinkedHashMap<String, String>(16)
        rawQuery.split('&').forEach { part ->
            if (part.isBlank()) return@forEach
            // limit = 2 keeps any later '=' in the value: "a=b=c" yields key "a" and value "b=c".
            val pair = part.split('=', limit = 2)
            val key = decode(pair[0])
            val value = decode(pair.getOrElse(1) { "" })
            result[key] = value
        }
        return result
    }

    private fun normalizeOrigin(value: String): String {
        val uri = URI(value)
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.host.isNullOrBlank()) {
            throw IllegalArgumentException("二维码来源无效")
        }
        if (uri.userInfo != null || uri.query != null || uri.fragment != null) {
            throw IllegalArgumentException("二维码来源无效")
        }
        if ((uri.port != -1 && uri.port != 443) || !uri.path.isNullOrBlank() && uri.path != "/") {
            throw IllegalArgumentException("二维码来源无效")
        }
        return "https://${uri.host.lowercase(Locale.ROOT)}"
    }

    private fun decode(value: String): String =
        URLDecoder.decode(value, StandardCharsets.UTF_8.name())
}
