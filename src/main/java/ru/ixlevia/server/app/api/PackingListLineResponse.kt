/*
 * Holds one packing-list line: the product, an optional lot and expiry, a quantity and serial
 * codes.
 */
package ru.ixlevia.server.app.api

data class PackingListLineResponse(
    val productId: String,
    val lotCode: String?,
    val expiryOn: String?,
    val quantityMilli: Long,
    val serials: List<String>
)
