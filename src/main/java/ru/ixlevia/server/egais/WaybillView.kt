/*
 * Holds a wbRegId, kind and status, plus an optional document UUID.
 */
package ru.ixlevia.server.egais

import java.util.UUID

/**
 * As a data class, equality and hashCode compare all four fields, with a null documentId counting
 * as its own value.
 */
data class WaybillView(
    val wbRegId: String,
    val kind: String,
    val status: String,
    val documentId: UUID?
)
