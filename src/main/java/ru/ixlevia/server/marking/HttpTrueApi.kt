/*
 * Sends one document to «Честный знак» as a JSON POST and maps the outcome to one of three
 * results. A 2xx answer is Accepted and its body is the number, 5xx is Pending, and any other
 * status is Rejected. A failed connection (IOException) is also Pending.
 */
package ru.ixlevia.server.marking

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * «Честный знак» по HTTP: POST документа на [baseUrl] (`/documents`) с Bearer-токеном.
 * Ответ 2xx — принято (номер из тела), отказ 4xx — отклонено, 5xx или нет связи — отложено.
 */
class HttpTrueApi(
    private val baseUrl: String,
    private val token: String,
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build(),
) : TrueApi {

    override fun submit(document: TrueApiDocument): TrueApiResult {
        val body = buildJsonObject {
            put("kind", JsonPrimitive(document.kind.name))
            put("identification", JsonPrimitive(document.identification))
            // A missing documentId is written as JSON null, because JsonPrimitive of a null String
            // yields JsonNull.
            put("documentId", JsonPrimitive(document.documentId?.toString()))
        }
        // trimEnd makes a base URL with or without a trailing '/' produce the same single-slash
        // /documents path. The request has its own 20-second limit on top of the 5-second connect
        // limit.
        val request = HttpRequest.newBuilder()
            .uri(URI.create("${baseUrl.trimEnd('/')}/documents"))
            .timeout(Duration.ofSeconds(20))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build()
        // Only IOException becomes Pending; any other exception from send propagates to the
        // caller.
        val response = try {
            http.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            return TrueApiResult.Pending("Честный знак недоступен: ${e.message ?: e::class.simpleName}")
        }
        val status = response.statusCode()
        return when {
            // A blank 2xx body still gives a non-blank number, e.g. 204 with no body yields
            // true-api-204.
            status in 200..299 -> TrueApiResult.Accepted(response.body().ifBlank { "true-api-$status" })
            // Every status outside 2xx that is below 500, 3xx included, falls to Rejected with at
            // most 300 characters of the body.
            status >= 500 -> TrueApiResult.Pending("Честный знак $status")
            else -> TrueApiResult.Rejected("Честный знак $status: ${response.body().take(300)}")
        }
    }
}
