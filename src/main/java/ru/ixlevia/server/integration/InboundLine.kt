/*
 * One inbound line: SKU, planned quantity, optional cell, lot and expiry.
 */
package ru.ixlevia.server.integration

data class InboundLine(
    val sku: String,
    val plannedMilli: Long,
    val cellCode: String? = null,
    val lotCode: String? = null,
    val expiryOn: String? = null,
)
