/*
 * Barcode request body; type defaults to EAN13, pack quantity to 1000.
 */
package ru.ixlevia.server.app.api

data class CatalogBarcodeRequest(val code: String, val type: String = "EAN13", val packQtyMilli: Long = 1000)
