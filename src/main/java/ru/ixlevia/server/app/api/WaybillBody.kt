/*
 * Request body for a waybill: registration id, optional document id, kind and expected marks.
 */
package ru.ixlevia.server.app.api

data class WaybillBody(
    val wbRegId: String,
    val documentId: String? = null,
    val kind: String = "WAYBILL_IN",
    val expectedMarks: List<String> = emptyList(),
)
