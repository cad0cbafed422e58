/*
 * Pairs a product ID with one serial string, both required.
 */
package ru.ixlevia.server.app.api

data class DocumentSerialItem(
    val productId: String,
    val serial: String,
)
