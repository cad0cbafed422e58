/*
 * Links one sku to a productSku, with an optional systemCode defaulting to null.
 */
package ru.ixlevia.server.app.api

data class CatalogMapRequest(
    val sku: String,
    val productSku: String,
    val systemCode: String? = null,
)
