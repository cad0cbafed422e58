/*
 * Marks a VSD as utilized in the external system by sending an authenticated POST with no body to
 * baseUrl/vsd/{uuid}/utilize, and returns the response text as confirmation. Connecting may take
 * up to 10 seconds and each request up to 20.
 */
package ru.ixlevia.server.mercury

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Интеграция с МЕРКУРИЙ по HTTP, скрытая за MercuryGateway.
 */
class HttpMercuryGateway(
    private val baseUrl: String,
    private val token: String,
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10)).build()
) : MercuryGateway {

    override fun utilize(vsdUuid: String): String {
        val request = HttpRequest.newBuilder()
            .uri(URI.create("${baseUrl.trimEnd('/')}/vsd/$vsdUuid/utilize"))
            .timeout(Duration.ofSeconds(20))
            .header("Authorization", "Bearer $token")
            .POST(HttpRequest.BodyPublishers.noBody())
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        // Any status outside 2xx throws IllegalStateException with the code in its message, so a
        // 404 fails the call.
        check(response.statusCode() in 200..299) { "Меркурий ${response.statusCode()}" }
        // A blank body, as an empty 204 reply has, yields the fixed confirmation "utilized".
        return response.body().ifBlank { "utilized" }
    }
}
