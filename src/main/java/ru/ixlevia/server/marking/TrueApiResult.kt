/*
 * Outcomes of TrueApi.submit: Accepted holds a remoteId, while Rejected and Pending hold a reason.
 */
package ru.ixlevia.server.marking

sealed interface TrueApiResult {
    data class Accepted(val remoteId: String) : TrueApiResult
    data class Rejected(val reason: String) : TrueApiResult
    data class Pending(val reason: String) : TrueApiResult
}
