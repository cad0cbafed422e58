/*
 * Describes an external system by id, code, kind and name; active defaults to true.
 */
package ru.ixlevia.server.integration

import java.util.UUID

data class ExternalSystemCard(val id: UUID, val code: String, val kind: String, val name: String, val active: Boolean = true)
