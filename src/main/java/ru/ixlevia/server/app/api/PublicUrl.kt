package ru.ixlevia.server.app.api

import jakarta.servlet.http.HttpServletRequest

/**
 * Возвращает внешний базовый URL (схема + хост): настроенный, если он задан,
 * иначе собранный из входящего запроса с учётом заголовков `X-Forwarded-*`
 * от обратного прокси.
 */
object PublicUrl {

    fun of(configured: String, request: HttpServletRequest): String =
        if (configured.isNotBlank()) configured else fromRequest(request)

    private fun fromRequest(request: HttpServletRequest): String {
        // Chained proxies send comma-separated lists; only the first entry is kept, e.g. "https,
        // http" gives https.
        val proto = request.getHeader("X-Forwarded-Proto")?.substringBefore(',')?.trim()
            ?: request.scheme
        val host = request.getHeader("X-Forwarded-Host")?.substringBefore(',')?.trim()
            ?: request.getHeader("Host")
            ?: "${request.serverName}:${request.serverPort}"
        // A trailing slash is stripped so callers can append paths.
        return "$proto://$host".trimEnd('/')
    }
}
