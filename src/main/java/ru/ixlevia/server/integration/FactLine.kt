/*
 * Describes one sku line of a fact, with its quantities held as Long milli values.
 */
package ru.ixlevia.server.integration

/**
 * plannedMilli may be null but actualMilli is required; discrepancyReason, cell, lot and expiryOn
 * default to null.
 */
data class FactLine(val sku: String, val name: String, val plannedMilli: Long?, val actualMilli: Long,
                    val discrepancyReason: String? = null,
                    val cell: String? = null, val lot: String? = null, val expiryOn: String? = null)
