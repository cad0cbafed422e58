/*
 * Holds a read view of one alcohol mark: text, status, optional document.
 */
package ru.ixlevia.server.egais

import java.util.UUID

data class AlcoholMarkView(val mark: String, val status: String, val documentId: UUID?)
