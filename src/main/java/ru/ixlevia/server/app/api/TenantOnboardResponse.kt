/*
 * Holds the data returned after onboarding a tenant; only the device hardware id and secret are
 * nullable.
 */
package ru.ixlevia.server.app.api

data class TenantOnboardResponse(
    val tenantId: String,
    val tenantCode: String,
    val mode: String,
    val publicUrl: String,
    val userLogin: String,
    val deviceHardwareId: String?,
    val deviceSecret: String?,
    val integrationCode: String,
    val integrationSecret: String,
    val warehouseCode: String,
)
