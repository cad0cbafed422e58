package ru.ixlevia.server.app.api

/** Принять код маркировки. */
data class MarkingRequest(
    val raw: String,
    val kind: String = "RECEIVE",
    val documentId: String? = null,
    val clientOperationId: String? = null,
)
