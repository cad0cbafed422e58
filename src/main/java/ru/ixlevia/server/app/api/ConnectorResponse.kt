package ru.ixlevia.server.app.api

/** Коннектор. Секрет в ответ не входит. */
data class ConnectorResponse(
    val code: String,
    val kind: String,
    val name: String,
)
