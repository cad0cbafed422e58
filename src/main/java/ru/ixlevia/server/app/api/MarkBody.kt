/*
 * Request body pairing a mark string with an optional document id.
 */
package ru.ixlevia.server.app.api

data class MarkBody(val mark: String, val documentId: String? = null)
