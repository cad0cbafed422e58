/*
 * Request body pairing a document id with a payload string that defaults to "{}".
 */
package ru.ixlevia.server.app.api

data class FiscalBody(val documentId: String, val payload: String = "{}")
