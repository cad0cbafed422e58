/*
 * Errors of the VSD journal, each carrying the trimmed VSD uuid.
 */
package ru.ixlevia.server.mercury

import ru.ixlevia.domain.DomainError

sealed interface MercuryError : DomainError {
    data class DuplicateVsd(val vsdUuid: String) : MercuryError
    data class UnknownVsd(val vsdUuid: String) : MercuryError
}
