/*
 * Holds per-device counts of completed documents and lines, with a median in seconds.
 */
package ru.ixlevia.server.documents

import java.util.UUID

data class DeviceCompletionStat(
    val deviceId: UUID,
    val completedDocuments: Long,
    val lines: Long,
    val medianSeconds: Long,
)
