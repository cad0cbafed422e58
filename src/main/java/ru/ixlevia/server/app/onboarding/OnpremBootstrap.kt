package ru.ixlevia.server.app.onboarding

import org.springframework.boot.CommandLineRunner
import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component
import org.slf4j.LoggerFactory
import ru.ixlevia.server.app.AdminDataSource
import ru.ixlevia.server.app.DeploymentMode
import ru.ixlevia.server.app.DeploymentProperties
import ru.ixlevia.server.identity.TenantProvisioning

/**
 * Bootstrap первой организации в коробке (только onprem).
 *
 * Создаёт организацию ТОЛЬКО если коробка ещё пуста ([TenantProvisioning.hasAnyTenant]).
 * На уже установленной коробке ничего не трогает, в том числе не применяет пароль из
 * настроек к существующей организации.
 */
@Component
@Order(1)
class OnpremBootstrap(
    private val deployment: DeploymentProperties,
    private val admin: AdminDataSource,
    private val tenants: TenantProvisioning,
    private val onboarding: OnboardingService,
) : CommandLineRunner {

    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Runs once at startup with order 1 among ordered runners. Every early return leaves the box
     * untouched and logs nothing.
     */
    override fun run(vararg args: String?) {
        // Только onprem.
        if (deployment.parsedMode() != DeploymentMode.ONPREM) return
        // Пароль не задан — bootstrap отключён.
        if (deployment.bootstrapPassword.isBlank()) return

        // Уже есть tenant — коробка установлена, bootstrap не нужен.
        val installed = admin.delegate.connection.use { tenants.hasAnyTenant(it) }
        // The check's connection is closed by use before provisioning starts, including when
        // hasAnyTenant throws.
        if (installed) return

        // Blank settings fall back to "Организация", "admin" and "TSD-1", but a blank code becomes
        // null rather than an empty string. The password is passed untrimmed, so surrounding
        // spaces remain part of it.
        val result = onboarding.provision(
            TenantOnboardRequest(
                name = deployment.bootstrapName.trim().ifBlank { "Организация" },
                code = deployment.bootstrapCode.trim().takeIf { it.isNotBlank() },
                userLogin = deployment.bootstrapUser.trim().ifBlank { "admin" },
                userPassword = deployment.bootstrapPassword,
                deviceHardwareId = deployment.bootstrapDeviceId.trim().ifBlank { "TSD-1" },
            )
        )

        // Открытые секреты выводятся один раз — это единственная их выдача установщику.
        log.warn(
            """

            ── Первая организация коробки ─────────────────────────────────
              Код           : ${result.tenantCode}
              Товаровед     : ${result.userLogin}  (пароль из настроек установки)
              ТСД           : ${result.deviceHardwareId}  секрет: ${result.deviceSecret}
              1С            : ${result.integrationCode}  секрет: ${result.integrationSecret}
              Склад         : ${result.warehouseCode}
            Секреты больше не повторяются. Смените пароль товароведа после входа.
            ───────────────────────────────────────────────────────────────
            """.trimIndent()
        )
    }
}
