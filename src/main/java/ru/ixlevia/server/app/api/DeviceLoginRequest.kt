/*
 * Holds the tenant ID, hardware ID and secret that a device logs in with.
 */
package ru.ixlevia.server.app.api

data class DeviceLoginRequest(
    val tenantId: String,
    val hardwareId: String,
    val secret: String,
)
