package ru.ixlevia.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Квитанция сервера на одну операцию терминала. */
@Serializable
sealed class SyncResult {
    abstract val clientOperationId: String

    /** Применена; [quantityMilli] — итоговое количество строки, если операция его меняет. */
    @Serializable
    @SerialName("ACCEPTED")
    data class Accepted(override val clientOperationId: String, val quantityMilli: Long? = null) : SyncResult()

    /** Уже принималась раньше и повторно не применялась. */
    @Serializable
    @SerialName("DUPLICATE")
    data class Duplicate(override val clientOperationId: String) : SyncResult()

    /** Отклонена; [reason] — текст для оператора. */
    @Serializable
    @SerialName("REJECTED")
    data class Rejected(override val clientOperationId: String, val reason: String) : SyncResult()
}
