/*
 * Two optional integer thresholds, remaining days and remaining percent, both null unless set.
 */
package ru.ixlevia.server.app.api

data class ShelfLifePolicyResponse(
    val minRemainingDays: Int? = null,
    val minRemainingPercent: Int? = null
)
