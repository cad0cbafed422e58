package ru.ixlevia.server.analytics

import java.sql.Connection
import java.util.UUID

/**
 * Сервисный уровень "Аналитики".
 *
 *  - [record] — записывает событие аналитики; пустой payload сохраняется как `{}`.
 *  - [dashboard] — агрегаты для дашборда отчётности: число событий каждого вида.
 */
interface AnalyticsService {
    /**
     * Blank payloads, whitespace included, are stored as {}, the same as the default.
     */
    fun record(c: Connection, tenantId: UUID, kind: String, payload: String = "{}")
    fun dashboard(c: Connection): Dashboard
}
