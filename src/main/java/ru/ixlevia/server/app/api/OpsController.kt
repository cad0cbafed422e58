/*
 * Provisions a new tenant through one POST endpoint that is guarded by a shared header secret
 * instead of normal authentication. The handler first checks the header against
 * deployment.opsSecret through secretAccepted. It then calls onboarding.provision and copies the
 * result, with the deployment mode and public URL, into a 201 response. An OnboardingException
 * becomes a 400 carrying its message.
 */
package ru.ixlevia.server.app.api

import java.security.MessageDigest
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestHeader
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import ru.ixlevia.server.app.DeploymentProperties
import ru.ixlevia.server.app.onboarding.OnboardingException
import ru.ixlevia.server.app.onboarding.OnboardingService
import ru.ixlevia.server.app.onboarding.TenantOnboardRequest

/**
 * Онбординг клиентов.
 *
 * Закрыт **общим секретом** (`X-Ops-Secret`), а не обычной авторизацией. Пустой секрет в настройках — значит
 * эндпоинт вовсе не отвечает (403).
 */
@RestController
@RequestMapping("/v1/ops")
class OpsController(
    private val deployment: DeploymentProperties,
    private val onboarding: OnboardingService,
) {
    @PostMapping("/tenants")
    fun createTenant(
        @RequestHeader(value = "X-Ops-Secret", required = false) secret: String?,
        @RequestBody body: TenantOnboardRequest,
    ): ResponseEntity<Any> {
        // Spring binds the request body before this method runs, so the secret is checked only
        // after the body has been parsed.
        if (!secretAccepted(secret, deployment.opsSecret)) {
            // A missing, blank or wrong header, or a blank configured secret, ends here with an
            // empty 403.
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build()
        }
        return try {
            // Only OnboardingException is turned into a 400; any other exception leaves the
            // handler uncaught.
            val created = onboarding.provision(body)
            // The device and integration secrets generated by provision are copied into this body
            // as they are.
            ResponseEntity.status(HttpStatus.CREATED).body<Any>(
                TenantOnboardResponse(
                    tenantId = created.tenantId.toString(),
                    tenantCode = created.tenantCode,
                    mode = deployment.parsedMode().name.lowercase(),
                    publicUrl = deployment.publicBaseUrl,
                    userLogin = created.userLogin,
                    deviceHardwareId = created.deviceHardwareId,
                    deviceSecret = created.deviceSecret,
                    integrationCode = created.integrationCode,
                    integrationSecret = created.integrationSecret,
                    warehouseCode = created.warehouseCode,
                ),
            )
        } catch (error: OnboardingException) {
            // The body is a single-entry map under "error"; a null exception message gives a null
            // value.
            ResponseEntity.badRequest().body<Any>(mapOf("error" to error.message))
        }
    }

    /** Сравнение в постоянное время — секрет сравнивается побайтно, а не до первого расхождения. */
    private fun secretAccepted(given: String?, expected: String): Boolean {
        // If either side is blank, the request is rejected before any bytes are compared.
        if (expected.isBlank() || given.isNullOrBlank()) return false
        // Kotlin's toByteArray encodes as UTF-8, so a non-ASCII character counts as several bytes.
        val left = given.toByteArray()
        val right = expected.toByteArray()
        // Different lengths return false at once, so "abc" against "abcd" fails here and isEqual
        // only sees arrays of equal length.
        if (left.size != right.size) return false
        return MessageDigest.isEqual(left, right)
    }
}
