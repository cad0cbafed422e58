/*
 * Describes one device, where active defaults to true and lastSeenAt to null.
 */
package ru.ixlevia.server.app.api

data class DeviceResponse(
    val id: String,
    val hardwareId: String,
    val name: String,
    val active: Boolean = true,
    val lastSeenAt: String? = null,
)
