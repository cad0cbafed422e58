/*
 * Starts the whole application on a random port and calls it over java.net.http with JSON bodies.
 * Helpers log in as a user, a terminal or an integration. Other helpers create products,
 * warehouses, terminals and organizations through the same API, using random codes from tag() so
 * tests sharing the context do not collide. A local HttpServer serves the release file. Its port
 * and the ops secret are handed to Spring before the context starts.
 */
package ru.ixlevia.server.app

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpHeaders
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.test.context.ActiveProfiles
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

/**
 * Приложение целиком в профиле dev (встроенный PostgreSQL, демо-данные), вызываемое по HTTP,
 * как его вызывают терминал, панель и 1С. Контекст один на все наследники.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
abstract class ApiTest {

    /**
     * Spring fills this with the random port actually taken.
     */
    @LocalServerPort
    private var port = 0

    class Reply(val status: Int, val text: String, val headers: HttpHeaders) {
        /**
         * An empty body parses as JSON null, so status-only replies can still be read.
         */
        val body: JsonNode get() = JSON.readTree(text.ifEmpty { "null" })
    }

    /**
     * Content-Type is always JSON. A null body sends no body, a null token omits Authorization,
     * and extra headers such as X-Ops-Secret are added last.
     */
    fun call(method: String, path: String, body: Any? = null, token: String? = null, vararg headers: Pair<String, String>): Reply {
        val request = HttpRequest.newBuilder(URI.create("http://localhost:$port$path"))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(it)) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
        // header() changes the builder in place, so the result of let is not used.
        token?.let { request.header("Authorization", "Bearer $it") }
        headers.forEach { (name, value) -> request.header(name, value) }
        // The status is not checked here; callers assert on it.
        val response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString())
        return Reply(response.statusCode(), response.body(), response.headers())
    }

    /**
     * Any login status other than 200 fails the test at once with the path and status. The token
     * is read from the token field.
     */
    fun token(path: String, body: Map<String, String>): String =
        call("POST", "/v1/auth/$path", body).also { check(it.status == 200) { "вход $path: ${it.status}" } }.body["token"].asText()

    /**
     * The defaults log into the demo organization.
     */
    fun userToken(login: String = "kladovshik", password: String = "demo", org: String = "demo") =
        token("user", mapOf("tenantId" to org, "login" to login, "password" to password))

    fun deviceToken(hardwareId: String = "DEMO-TSD-1", secret: String = "demo", org: String = "demo") =
        token("device", mapOf("tenantId" to org, "hardwareId" to hardwareId, "secret" to secret))

    fun integrationToken(code: String = "ONE_C", secret: String = "demo", org: String = "demo") =
        token("integration", mapOf("tenantId" to org, "systemCode" to code, "secret" to secret))

    /** Операции терминала, каждая со своим clientOperationId; ответ — квитанции. */
    fun outbox(token: String, vararg payloads: Map<String, Any?>): JsonNode =
        call("POST", "/v1/sync/outbox", payloads.map { mapOf("clientOperationId" to UUID.randomUUID().toString(), "payload" to it) }, token)
            .also { check(it.status == 200) { "outbox: ${it.status} ${it.text}" } }.body

    /** Товаровед демо-организации. */
    protected val manager by lazy { userToken() }

    /** Короткая уникальная метка для кодов, артикулов и номеров. */
    fun tag() = UUID.randomUUID().toString().take(8).uppercase()

    /** Новый товар; ответ — его id. */
    fun product(sku: String = "P-${tag()}", name: String = "Товар"): String =
        call("POST", "/v1/catalog/products", mapOf("sku" to sku, "name" to name), manager).body["id"].asText()

    /** Новый склад с ячейками (код to порядок обхода); ответ — его id. */
    fun warehouse(vararg cells: Pair<String, Int>, code: String = "W-${tag()}"): String {
        // Each cell is one more call after the warehouse exists, with walkOrder taken from the
        // pair; those replies are not checked.
        val id = call("POST", "/v1/warehouses", mapOf("code" to code, "name" to code), manager).body["id"].asText()
        cells.forEach { (cell, walk) -> call("POST", "/v1/warehouses/$id/cells", mapOf("code" to cell, "walkOrder" to walk), manager) }
        return id
    }

    data class Terminal(val id: String, val token: String, val hardwareId: String)

    /** Свой терминал демо-организации. */
    fun terminal(): Terminal {
        val hardwareId = "TSD-${tag()}"
        /**
         * The manager registers the device with secret s, and it then logs in with the same
         * hardware id and secret.
         */
        val id = call("POST", "/v1/devices", mapOf("hardwareId" to hardwareId, "secret" to "s"), manager).body["id"].asText()
        return Terminal(id, deviceToken(hardwareId, "s"), hardwareId)
    }

    /** Новая организация через онбординг (терминал T-1): ответ онбординга и токен её товароведа. */
    fun organization(): Pair<JsonNode, String> {
        // The code starts with a letter and is lowercase.
        val code = "o" + tag().lowercase()
        val request = mapOf("name" to code, "code" to code, "userLogin" to "boss", "userPassword" to "pw", "deviceHardwareId" to "T-1")
        // Onboarding uses no token, only the ops secret header matching the property set in
        // properties().
        val answer = call("POST", "/v1/ops/tenants", request, null, "X-Ops-Secret" to "test-ops-secret").body
        // The boss login only works after onboarding has created the organization, which the pair
        // evaluates first.
        return answer to userToken("boss", "pw", code)
    }

    companion object {
        /**
         * One mapper and one client serve every test.
         */
        val JSON = ObjectMapper()
        private val HTTP: HttpClient = HttpClient.newHttpClient()

        val WAREHOUSE = DevDataSeeder.WAREHOUSE
        val DEST_WAREHOUSE = DevDataSeeder.DEST_WAREHOUSE
        val DEVICE = DevDataSeeder.DEVICE
        /**
         * The first seeded product, used as a known catalog item.
         */
        val GAIKA = DevDataSeeder.PRODUCTS[0].id

        /** Файл последней версии для проверки обновлений — на этой же машине. */
        private val releases: HttpServer = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/latest.json") { exchange ->
                val answer = """{"version": "99.1.0", "summary": "Новая сборка"}""".toByteArray()
                // The length is given in bytes rather than characters, because the summary is
                // Cyrillic.
                exchange.sendResponseHeaders(200, answer.size.toLong())
                exchange.responseBody.use { it.write(answer) }
            }
            // Port 0 lets the system choose a free port, and the server starts when the companion
            // is initialized.
            start()
        }

        /**
         * Runs before the context is built, so the update URL points at the port the server
         * actually got.
         */
        @JvmStatic
        @DynamicPropertySource
        fun properties(registry: DynamicPropertyRegistry) {
            registry.add("wms.update.url") { "http://localhost:${releases.address.port}/latest.json" }
            registry.add("wms.deployment.ops-secret") { "test-ops-secret" }
        }
    }
}
