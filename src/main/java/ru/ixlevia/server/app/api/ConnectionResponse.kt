package ru.ixlevia.server.app.api

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Строка раздела «Подключения» — и исходящее, и входящее в одном списке.
 * `hasSecret` — только факт наличия секрета, сам секрет сюда не входит.
 * `active` — включено ли подключение.
 */
data class ConnectionResponse(
    val direction: String, // "outgoing" | "incoming"
    val code: String,
    val kind: String,
    val name: String,
    @JsonInclude(JsonInclude.Include.NON_NULL) val host: String? = null,
    val hasSecret: Boolean,
    val active: Boolean = true,
)
