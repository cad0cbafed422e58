/*
 * Carries an external document's id, status and direction, with an optional documentId and a fact
 * that defaults to an empty OutboundFact.
 */
package ru.ixlevia.server.integration

import java.util.UUID

data class ExternalDocumentView(val externalId: String, val documentId: UUID?, val status: String, val direction: String, val fact: OutboundFact = OutboundFact())
