package ru.ixlevia.server.identity

import java.time.Instant
import java.util.UUID

/**
 * Запись каталога устройств: имя, статус активности, последний вход.
 *
 * @param hardwareId машинный идентификатор устройства.
 * @param lastSeenAt время последнего входа устройства; `null` — вход ещё не отмечался.
 */
data class DeviceRef(
    val id: UUID,
    val hardwareId: String,
    val name: String,
    val active: Boolean,
    val lastSeenAt: Instant? = null,
)
