/*
 * Posts EGAIS XML documents to UTM over HTTP, one request per send call, and returns the UTM reply
 * text to the caller.
 */
package ru.ixlevia.server.egais

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** Клиент УТМ по HTTP: отправляет документы ЕГАИС в УТМ. */
class HttpUtmClient(
    private val baseUrl: String,                // базовый адрес УТМ
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build(),
) : UtmClient {

    /**
     * Trailing slashes are trimmed from baseUrl and kind is lowercased, so kind WAYBILL_IN posts
     * to base + /opt/in/waybill_in.
     */
    override fun send(kind: String, payload: String): String {
        val request = HttpRequest.newBuilder()
            .uri(URI.create(baseUrl.trimEnd('/') + "/opt/in/" + kind.lowercase()))
            .timeout(Duration.ofSeconds(15))
            .header("Content-Type", "application/xml")
            .POST(HttpRequest.BodyPublishers.ofString(payload))
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        // Any status outside 2xx throws IllegalStateException carrying the code.
        check(response.statusCode() in 200..299) { "УТМ ${response.statusCode()}" }
        // A blank reply becomes utm-accepted.
        return response.body().ifBlank { "utm-accepted" }
    }
}
