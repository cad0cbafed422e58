/*
 * Gives a product, its quantityMilli amount, and optional lot, expiry, serial.
 */
package ru.ixlevia.server.app.api

data class UnitContentRequest(
    val productId: String,
    val quantityMilli: Long,
    val lotCode: String? = null,
    val expiryOn: String? = null,
    val serialNumber: String? = null,
)
