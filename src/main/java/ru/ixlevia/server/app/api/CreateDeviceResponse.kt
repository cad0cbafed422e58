package ru.ixlevia.server.app.api

/** Созданное устройство и его секрет. */
data class CreateDeviceResponse(
    val id: String,
    val hardwareId: String,
    val name: String,
    val active: Boolean,
    val secret: String,
    val pairing: String,
    val tenantCode: String?,
    /** Адрес сервера. */
    val serverUrl: String,
)
