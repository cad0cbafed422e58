/*
 * Response holding a code, with packQtyMilli defaulting to 1000.
 */
package ru.ixlevia.server.app.api

data class PackBarcodeResponse(
    val code: String,
    val packQtyMilli: Long = 1000,
)
