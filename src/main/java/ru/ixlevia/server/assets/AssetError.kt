/*
 * Asset service failures: unknown or duplicate inventory number, or transfer to the current
 * custodian.
 */
package ru.ixlevia.server.assets

import ru.ixlevia.domain.DomainError

sealed interface AssetError : DomainError {
    data class UnknownAsset(val inventoryNumber: String) : AssetError
    data class DuplicateNumber(val inventoryNumber: String) : AssetError
    data object TransferToSelf : AssetError
}
