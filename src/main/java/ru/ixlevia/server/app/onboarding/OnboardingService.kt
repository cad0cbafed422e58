/*
 * Turns an onboarding request into a committed set of tenant records and returns the credentials
 * the caller needs. provision validates and trims input, fills defaults, draws ids and random
 * secrets, then writes everything over one admin connection with autocommit off. The tenant row
 * comes first, then its code, then TenantContext binds the connection to the new tenant before the
 * user, warehouse, integration and optional device rows are written. Only encoded secrets go to
 * storage; the plain ones come back once in the result. Any exception rolls the whole set back and
 * is rethrown.
 */
package ru.ixlevia.server.app.onboarding

import java.security.SecureRandom
import java.sql.Connection
import java.util.Base64
import java.util.UUID
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.stereotype.Service
import ru.ixlevia.server.app.AdminDataSource
import ru.ixlevia.server.identity.TenantProvisioning
import ru.ixlevia.server.integration.IntegrationService
import ru.ixlevia.server.platform.TenantContext
import ru.ixlevia.server.warehouse.WarehouseProvisioning

/**
 * Мастер подключения: в одной транзакции создаёт организацию, товароведа, склад,
 * интеграцию 1С и, если указано, устройство.
 */
@Service
class OnboardingService(
    private val admin: AdminDataSource,
    private val tenants: TenantProvisioning,
    private val warehouses: WarehouseProvisioning,
    private val integrations: IntegrationService,
    private val passwords: PasswordEncoder,
) {
    /**
     * Validation failures throw OnboardingException before any connection is opened, so nothing is
     * written.
     */
    fun provision(request: TenantOnboardRequest): TenantOnboardResult {
        val name = request.name.trim()
        if (name.isBlank()) throw OnboardingException("Название организации обязательно")
        val login = request.userLogin.trim()
        if (login.isBlank()) throw OnboardingException("Логин товароведа обязателен")
        if (request.userPassword.isBlank()) throw OnboardingException("Пароль товароведа обязателен")
        // Blank or whitespace-only values fall back to defaults, e.g. "  " becomes warehouse code
        // "W1".
        val warehouseCode = request.warehouseCode.trim().ifBlank { "W1" }
        val warehouseName = request.warehouseName.trim().ifBlank { "Основной склад" }
        val integrationCode = request.integrationCode.trim().ifBlank { "ONE_C" }
        // A code that is null or blank after normalization counts as not requested, and a random
        // one is generated later.
        val requestedCode = request.code?.let(TenantCodes::normalize)?.takeIf { it.isNotBlank() }
        if (requestedCode != null && !TenantCodes.acceptable(requestedCode)) {
            throw OnboardingException(
                "Код организации: латиница, цифры и дефис, от 2 до 32 знаков",
            )
        }

        val tenantId = UUID.randomUUID()
        val userId = UUID.randomUUID()
        val warehouseId = UUID.randomUUID()
        val deviceId = UUID.randomUUID()
        // A device is created only when a non-blank hardware id is given; without one,
        // deviceSecret stays null and deviceId goes unused.
        val deviceHardwareId = request.deviceHardwareId?.trim()?.takeIf { it.isNotEmpty() }
        val deviceSecret = deviceHardwareId?.let {
            // A missing or blank supplied secret is replaced by a random one, so deviceSecret is
            // non-null whenever deviceHardwareId is.
            request.deviceSecret?.trim().takeUnless { s -> s.isNullOrBlank() } ?: randomSecret()
        }
        val integrationSecret = randomSecret()

        // Все записи подключения — в одной транзакции на административном соединении.
        admin.delegate.connection.use { c ->
            c.autoCommit = false
            try {
                tenants.createTenant(c, tenantId, name)
                // The code is assigned right after the tenant row exists, inside the same
                // transaction.
                val code = assignUniqueCode(c, tenantId, requestedCode)
                // The writes below run only after the connection has been bound to the new tenant.
                TenantContext.applyTenant(c, tenantId)
                tenants.createUser(c, tenantId, userId, login, passwords.encode(request.userPassword), "MANAGER")
                warehouses.createWarehouse(c, tenantId, warehouseId, warehouseCode, warehouseName)
                integrations.registerSystem(
                    c, tenantId, integrationCode, "ONE_C", "1С", passwords.encode(integrationSecret),
                )
                // Both values are checked so they smart-cast to non-null; per the rule above they
                // are null together.
                if (deviceHardwareId != null && deviceSecret != null) {
                    tenants.createDevice(
                        c, tenantId, deviceId, deviceHardwareId, deviceHardwareId,
                        passwords.encode(deviceSecret),
                    )
                }
                // The commit happens before the result is built; returning from inside use still
                // closes the connection.
                c.commit()
                return TenantOnboardResult(
                    tenantId = tenantId, tenantCode = code,
                    userLogin = login, deviceHardwareId = deviceHardwareId, deviceSecret = deviceSecret,
                    integrationCode = integrationCode, integrationSecret = integrationSecret,
                    warehouseCode = warehouseCode,
                )
            } catch (error: Exception) {
                // This also undoes the tenant row when code assignment throws OnboardingException;
                // the original exception is rethrown unchanged.
                c.rollback()
                throw error
            }
        }
    }

    /** Присвоение кода: явный код проверяется на коллизию, сгенерированный — с ретраем. */
    private fun assignUniqueCode(c: Connection, tenantId: UUID, requested: String?): String {
        // With an explicit code, any failure from assignCode is reported as the code being taken,
        // and there is no retry.
        if (requested != null) {
            try {
                tenants.assignCode(c, tenantId, requested)
                return requested
            } catch (e: Exception) {
                throw OnboardingException("Код организации уже занят")
            }
        }
        // Up to 8 random candidates are tried; the first that assignCode accepts is returned.
        repeat(8) {
            val candidate = TenantCodes.generate()
            try {
                tenants.assignCode(c, tenantId, candidate)
                return candidate
            } catch (e: Exception) {
                // коллизия случайного кода — пробуем следующий
            }
        }
        // Reached only after all 8 candidates failed; the caller then rolls back.
        throw OnboardingException("Не удалось подобрать свободный код организации")
    }

    companion object {
        /** Случайный секрет устройства/интеграции: 18 байт в base64url. */
        fun randomSecret(): String {
            // 18 bytes is a multiple of 3, so the URL-safe encoding is always exactly 24
            // characters with no padding to strip.
            val bytes = ByteArray(18)
            SecureRandom().nextBytes(bytes)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }
    }
}
