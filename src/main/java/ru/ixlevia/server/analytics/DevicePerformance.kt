package ru.ixlevia.server.analytics

/** KPI производительности одного устройства. */
data class DevicePerformance(
    val deviceId: String,
    val hardwareId: String,
    val completedDocuments: Long,
    val lines: Long,
    /** Медиана длительности, сек. */
    val medianSeconds: Long,
)
