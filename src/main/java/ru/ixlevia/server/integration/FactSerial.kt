/*
 * Links one serial string to the sku it belongs to.
 */
package ru.ixlevia.server.integration

data class FactSerial(val sku: String, val serial: String)
