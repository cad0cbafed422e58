package ru.ixlevia.protocol

import kotlinx.serialization.Serializable

/** Операция из очереди терминала: ключ идемпотентности и содержимое. */
@Serializable
data class SyncOperation(
    val clientOperationId: String,
    val payload: OperationPayload,
)
