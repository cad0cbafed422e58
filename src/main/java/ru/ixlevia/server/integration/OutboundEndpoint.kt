package ru.ixlevia.server.integration

import java.util.UUID

/**
 * Адрес внешней системы на исходящем канале. Секретная часть наружу
 * не уходит — только признак наличия.
 */
data class OutboundEndpoint(
    val id: UUID,
    val code: String,
    val kind: String,
    val name: String,
    val baseUrl: String,
    val hasSecret: Boolean,
    val active: Boolean,
)
