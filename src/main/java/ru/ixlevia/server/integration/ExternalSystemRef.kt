/*
 * Pairs an external system's id, code and kind with its stored secretHash.
 */
package ru.ixlevia.server.integration

import java.util.UUID

data class ExternalSystemRef(val id: UUID, val code: String, val kind: String, val secretHash: String)
