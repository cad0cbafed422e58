/*
 * Checks start-up, sign-in and account management over HTTP, plus onboarding through service
 * classes called directly. Sign-in tests get user, device and integration tokens from the ApiTest
 * helpers and check which endpoints each token reaches. Other tests drive failed logins into
 * throttling, revoke tokens by logout or deactivation, and manage users. Onboarding is tested
 * through the ops endpoint guarded by the X-Ops-Secret header, and through an OpsController and
 * OnpremBootstrap built by hand. The bootstrap test starts and migrates its own embedded
 * PostgreSQL, so it never touches the shared test database.
 */
package ru.ixlevia.server.app

import io.zonky.test.db.postgres.embedded.EmbeddedPostgres
import java.util.UUID
import javax.sql.DataSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.security.crypto.password.PasswordEncoder
import ru.ixlevia.server.app.api.OpsController
import ru.ixlevia.server.app.onboarding.OnboardingService
import ru.ixlevia.server.app.onboarding.OnpremBootstrap
import ru.ixlevia.server.app.onboarding.TenantOnboardRequest
import ru.ixlevia.server.identity.TenantProvisioning
import ru.ixlevia.server.integration.IntegrationService
import ru.ixlevia.server.platform.Database
import ru.ixlevia.server.platform.TenantContext
import ru.ixlevia.server.warehouse.WarehouseProvisioning

/** Запуск, вход, выход, учётные записи, организация и онбординг. */
class StartAndAccountsTest : ApiTest() {

    /**
     * The provisioning, integration and password beans are handed to a hand-built
     * OnboardingService in the bootstrap test.
     */
    @Autowired lateinit var tenants: TenantProvisioning
    @Autowired lateinit var warehouses: WarehouseProvisioning
    @Autowired lateinit var integrations: IntegrationService
    @Autowired lateinit var passwords: PasswordEncoder
    @Autowired lateinit var onboarding: OnboardingService
    /**
     * Connection without tenant context, used to register an integration system for a given tenant
     * id.
     */
    @Autowired lateinit var admin: AdminDataSource
    /**
     * Passed to TenantContext.withTenant so the lookup runs inside one tenant.
     */
    @Autowired lateinit var dataSource: DataSource

    @Test
    fun `dev start serves the panel and signs the demo manager in`() {
        val root = call("GET", "/")
        // The root redirects with 302 to the admin panel page, which must contain the user sign-in
        // path.
        assertEquals(302, root.status)
        assertTrue(root.headers.firstValue("Location").get().endsWith("/admin/index.html"))
        assertTrue(call("GET", "/admin/index.html").text.contains("/v1/auth/user"))
        assertEquals("onprem", call("GET", "/v1/meta").body["mode"].asText())

        val org = call("GET", "/v1/org", token = userToken()).body
        assertEquals("demo", org["code"].asText())
        assertEquals("Демо-организация", org["name"].asText())
        // The reported version must be something other than the 'неизвестна' text.
        assertNotEquals("неизвестна", org["version"].asText())
    }

    @Test
    fun `organization reports a newer release from the update address`() {
        val token = userToken()
        // newerVersion may be null at first, so /v1/org is polled up to 50 times, 100 ms apart
        // (about 5 seconds). first() throws NoSuchElementException if it is never filled.
        val org = (1..50).asSequence()
            .map { call("GET", "/v1/org", token = token).body.also { Thread.sleep(100) } }
            .first { !it["newerVersion"].isNull }
        assertEquals("99.1.0", org["newerVersion"].asText())
        assertEquals("Новая сборка", org["newerSummary"].asText())
        assertTrue(org["updateHint"].asText().isNotBlank())
    }

    @Test
    fun `each sign-in gives a token of its role, the organization given by code or by id`() {
        // A device token reaches sync (200) but not user management (403).
        val device = deviceToken()
        assertEquals(200, call("GET", "/v1/sync/changes", token = device).status)
        assertEquals(403, call("GET", "/v1/users", token = device).status)
        // Giving the organization by its UUID instead of its code also signs in.
        assertEquals(200, call("GET", "/v1/users", token = userToken(org = DevDataSeeder.TENANT.toString())).status)
        val connector = integrationToken()
        assertEquals(200, call("GET", "/v1/integrations/documents", token = connector).status)
        assertEquals(403, call("GET", "/v1/users", token = connector).status)
        // With no token at all the answer is 401, not 403.
        assertEquals(401, call("GET", "/v1/users").status)
    }

    @Test
    fun `wrong secret, unknown login and unknown organization answer the same 401`() {
        val answers = listOf(
            call("POST", "/v1/auth/device", mapOf("tenantId" to "demo", "hardwareId" to "DEMO-TSD-2", "secret" to "wrong")),
            call("POST", "/v1/auth/user", mapOf("tenantId" to "demo", "login" to "nobody", "password" to "demo")),
            call("POST", "/v1/auth/integration", mapOf("tenantId" to "no-such-org", "systemCode" to "ONE_C", "secret" to "demo")),
        )
        // All three failures look the same, 401 with an empty body, so the answer does not reveal
        // whether the organization, the login or the secret was wrong.
        answers.forEach { assertEquals(401, it.status); assertEquals("", it.text) }
    }

    @Test
    fun `logout revokes the token`() {
        val token = userToken()
        assertEquals(204, call("POST", "/v1/auth/logout", token = token).status)
        // After logout the same token is refused with 401.
        assertEquals(401, call("GET", "/v1/org", token = token).status)
    }

    @Test
    fun `repeated failures answer 429 with Retry-After and a success clears the count`() {
        call("POST", "/v1/users", mapOf("login" to "throttled", "password" to "right"), manager)
        fun attempt(password: String, login: String = "throttled", org: String = "demo") =
            call("POST", "/v1/auth/user", mapOf("tenantId" to org, "login" to login, "password" to password))

        // Four failures and then a success: the success clears the count, so the next five
        // failures still get 401.
        repeat(4) { assertEquals(401, attempt("bad").status) }
        assertEquals(200, attempt("right").status)
        repeat(5) { assertEquals(401, attempt("bad").status) }
        // The sixth failure in a row is blocked with 429 and a positive Retry-After, which HTTP
        // gives in seconds.
        val blocked = attempt("bad")
        assertEquals(429, blocked.status)
        assertTrue(blocked.headers.firstValue("Retry-After").get().toLong() > 0)
        // Once blocked, even the right password gets 429.
        assertEquals(429, attempt("right").status)

        call("POST", "/v1/users", mapOf("login" to "spaced", "password" to "right"), manager)
        // Five spellings of the organization with spaces, a tab or other case all fail with 401.
        // They count toward the same limit as 'demo', because the right password with 'demo' is
        // blocked on the sixth attempt.
        listOf("demo ", " demo", "\tdemo", "DEMO", " Demo ").forEach { assertEquals(401, attempt("bad", "spaced", it).status) }
        assertEquals(429, attempt("right", "spaced").status)
    }

    @Test
    fun `a deactivated user or device is refused with a token issued before`() {
        val user = call("POST", "/v1/users", mapOf("login" to "leaving", "password" to "pw"), manager).body
        val device = call("POST", "/v1/devices", mapOf("hardwareId" to "TSD-LEAVING", "secret" to "s"), manager).body
        val userToken = userToken("leaving", "pw")
        val deviceToken = deviceToken("TSD-LEAVING", "s")

        // Both accounts are switched off after their tokens were issued.
        call("POST", "/v1/users/${user["id"].asText()}/active", mapOf("active" to false), manager)
        call("POST", "/v1/devices/${device["id"].asText()}/active", mapOf("active" to false), manager)

        // Tokens issued before deactivation stop working with 401.
        assertEquals(401, call("GET", "/v1/org", token = userToken).status)
        assertEquals(401, call("GET", "/v1/sync/changes", token = deviceToken).status)
    }

    @Test
    fun `users are listed, created, switched off and get a new password`() {
        // With no password given, the server generates one and returns it once in the answer.
        val created = call("POST", "/v1/users", mapOf("login" to "ivanov"), manager)
        assertEquals(201, created.status)
        val id = created.body["id"].asText()
        val generated = created.body["password"].asText()
        // A second user with the same login is refused with 409.
        assertEquals(409, call("POST", "/v1/users", mapOf("login" to "ivanov"), manager).status)
        assertTrue(call("GET", "/v1/users", token = manager).body.any { it["login"].asText() == "ivanov" })
        // Deactivating DevDataSeeder.USER is refused with 400.
        assertEquals(400, call("POST", "/v1/users/${DevDataSeeder.USER}/active", mapOf("active" to false), manager).status)

        userToken("ivanov", generated)
        val reset = call("POST", "/v1/users/$id/password", mapOf("password" to "fresh"), manager).body
        assertEquals("fresh", reset["password"].asText())
        userToken("ivanov", "fresh")
        // After the reset, the generated password no longer signs in.
        assertEquals(401, call("POST", "/v1/auth/user", mapOf("tenantId" to "demo", "login" to "ivanov", "password" to generated)).status)
    }

    @Test
    fun `ops onboarding needs the secret and creates an organization that signs in`() {
        val request = mapOf("name" to "ООО Ромашка", "code" to "romashka", "userLogin" to "boss", "userPassword" to "pw", "deviceHardwareId" to "R-1")
        // No header and a wrong header value both get 403.
        assertEquals(403, call("POST", "/v1/ops/tenants", request).status)
        assertEquals(403, call("POST", "/v1/ops/tenants", request, null, "X-Ops-Secret" to "wrong").status)
        // Called directly with default settings and an empty header value, the controller still
        // refuses with 403.
        val closed = OpsController(DeploymentProperties(), onboarding).createTenant("", TenantOnboardRequest("x", null, "a", "b"))
        assertEquals(403, closed.statusCode.value())
        // With the right header, a code starting with a dash is rejected as a bad request (400).
        assertEquals(400, call("POST", "/v1/ops/tenants", request + ("code" to "-плохой"), null, "X-Ops-Secret" to "test-ops-secret").status)

        val created = call("POST", "/v1/ops/tenants", request, null, "X-Ops-Secret" to "test-ops-secret")
        assertEquals(201, created.status)
        val answer = created.body
        assertEquals("romashka", answer["tenantCode"].asText())
        // Each credential in the answer (user, device secret, integration code and secret) signs
        // in to the new organization.
        userToken("boss", "pw", "romashka")
        deviceToken("R-1", answer["deviceSecret"].asText(), "romashka")
        integrationToken(answer["integrationCode"].asText(), answer["integrationSecret"].asText(), answer["tenantId"].asText())

        val tenant = UUID.fromString(answer["tenantId"].asText())
        // Registering ONE_C again for the new tenant returns the id of the system onboarding
        // already created. This is checked against a lookup run inside TenantContext.withTenant.
        val again = admin.delegate.connection.use { integrations.registerSystem(it, tenant, "ONE_C", "ONE_C", "1С", "-") }
        assertEquals(TenantContext.withTenant(dataSource, tenant) { integrations.findSystem(it, "ONE_C") }?.id, again)
    }

    @Test
    fun `on-prem bootstrap creates the first organization only on an empty database`() {
        // A separate database that starts empty, unlike the shared one.
        EmbeddedPostgres.start().use { postgres ->
            val admin = AdminDataSource(postgres.postgresDatabase)
            Database.migrate(admin.delegate)
            val settings = DeploymentProperties().apply { bootstrapPassword = "first"; bootstrapCode = "first-org" }
            val bootstrap = OnpremBootstrap(
                settings, admin, tenants, OnboardingService(admin, tenants, warehouses, integrations, passwords),
            )
            // The first run creates the organization; the second finds a tenant row and creates
            // nothing more.
            bootstrap.run()
            bootstrap.run()
            // count(*) and max(code) in one query: exactly one tenant, carrying the configured
            // bootstrap code.
            val (count, code) = admin.delegate.connection.use { c ->
                c.createStatement().executeQuery("SELECT count(*), max(code) FROM tenant").use { it.next(); it.getInt(1) to it.getString(2) }
            }
            assertEquals(1, count)
            assertEquals("first-org", code)
        }
    }
}
