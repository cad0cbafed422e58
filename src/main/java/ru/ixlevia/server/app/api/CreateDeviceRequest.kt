package ru.ixlevia.server.app.api

/**
 * Зарегистрировать ТСД. secret опционален (null — не задан).
 */
data class CreateDeviceRequest(
    val hardwareId: String,
    val name: String = "",
    val secret: String? = null,
)
