/*
 * Holds one identification code and its status; gtin defaults to an empty string.
 */
package ru.ixlevia.server.integration

data class FactCode(val identification: String, val status: String, val gtin: String = "")
