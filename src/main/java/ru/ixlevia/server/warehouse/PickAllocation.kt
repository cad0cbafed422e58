/*
 * One portion of a pick plan: the cell, lot, expiry and milli-quantity to take.
 */
package ru.ixlevia.server.warehouse

data class PickAllocation(
    val cellCode: String?,
    val lotCode: String?,
    val expiryOn: String?,
    val quantityMilli: Long,
)
