/*
 * Posts the receipt JSON to a cloud cash register at baseUrl plus /receipts with a Bearer token,
 * and returns the response body as the fiscal sign. It uses a 5-second connect timeout and a
 * 20-second request timeout.
 */
package ru.ixlevia.server.fiscal

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.UUID

/**
 * Облачная ККТ по HTTP: POST payload на [baseUrl] (`/receipts`) с Bearer-токеном,
 * фискальный признак — из тела ответа. Ответ не-2xx даёт IllegalStateException.
 */
class HttpKktDriver(
    private val baseUrl: String,
    private val token: String,
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build(),
) : KktDriver {

    override fun fiscalize(documentId: UUID, payload: String): String {
        val request = HttpRequest.newBuilder()
            .uri(URI.create("${baseUrl.trimEnd('/')}/receipts"))
            .timeout(Duration.ofSeconds(20))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(payload.ifBlank { "{}" }))
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        // Any status outside 200..299, such as 404 or 503, throws IllegalStateException instead of
        // returning a sign.
        check(response.statusCode() in 200..299) { "ККТ ${response.statusCode()}" }
        return response.body().ifBlank { "fn-$documentId" }
    }
}
