package ru.ixlevia.server.app.api

/** Секрет коннектора. */
data class ConnectorSecretResponse(
    val code: String,
    val secret: String,
    /** Строка сопряжения (может отсутствовать). */
    val pairing: String? = null,
)
