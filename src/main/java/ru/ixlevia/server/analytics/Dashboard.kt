package ru.ixlevia.server.analytics

/** Агрегаты дашборда отчётности: число событий каждого вида + KPI производительности устройств. */
data class Dashboard(
    val events: Map<String, Long>,
    /** KPI по устройствам: выполнено документов/строк и медиана длительности (сек). */
    val performance: List<DevicePerformance> = emptyList(),
)
