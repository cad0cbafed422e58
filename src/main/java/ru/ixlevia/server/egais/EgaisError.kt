/*
 * Lists the EGAIS failures returned as domain errors: a repeated mark and an unknown waybill id.
 */
package ru.ixlevia.server.egais

import ru.ixlevia.domain.DomainError

sealed interface EgaisError : DomainError {
    data class DuplicateMark(val mark: String) : EgaisError
    data class WaybillNotFound(val wbRegId: String) : EgaisError
}
