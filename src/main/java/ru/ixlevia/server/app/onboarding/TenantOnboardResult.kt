package ru.ixlevia.server.app.onboarding

import java.util.UUID

/**
 * Итог онбординга: выданные коды и открытые секреты.
 */
data class TenantOnboardResult(
    val tenantId: UUID,
    val tenantCode: String,
    val userLogin: String,
    val deviceHardwareId: String?,
    val deviceSecret: String?,
    val integrationCode: String,
    val integrationSecret: String,
    val warehouseCode: String,
)
