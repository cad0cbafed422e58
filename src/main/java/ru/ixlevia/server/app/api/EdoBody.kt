/*
 * Request body naming a document, with kind defaulting to "UPD" and title to "УПД".
 */
package ru.ixlevia.server.app.api

data class EdoBody(val documentId: String, val kind: String = "UPD", val title: String = "УПД")
