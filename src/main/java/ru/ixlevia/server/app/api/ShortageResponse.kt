/*
 * Reports one document's shortage for one product as a Long milli count.
 */
package ru.ixlevia.server.app.api

data class ShortageResponse(val documentId: String, val productId: String, val shortMilli: Long)
