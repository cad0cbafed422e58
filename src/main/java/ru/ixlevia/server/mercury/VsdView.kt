/*
 * One vsd row: the external uuid, its status text and its optional document.
 */
package ru.ixlevia.server.mercury

import java.util.UUID

data class VsdView(val vsdUuid: String, val status: String, val documentId: UUID?)
