/*
 * Carries the input for one onboarding provision call, with warehouse and integration code falling
 * back to fixed defaults.
 */
package ru.ixlevia.server.app.onboarding

/**
 * The bootstrap passes a null code when none is configured, and never sets deviceSecret.
 */
data class TenantOnboardRequest(
    val name: String,
    val code: String? = null,
    val userLogin: String,
    val userPassword: String,
    val warehouseCode: String = "W1",
    val warehouseName: String = "Основной склад",
    val deviceHardwareId: String? = null,
    val deviceSecret: String? = null,
    val integrationCode: String = "ONE_C",
)
