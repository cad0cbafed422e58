package ru.ixlevia.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Содержимое операции терминала; вид передаётся полем `type`. */
@Serializable
sealed class OperationPayload {

    /** Скан товара в строку документа; с [packCode] единица ложится в этот короб. */
    @Serializable
    @SerialName("SCAN")
    data class Scan(
        val documentId: String,
        val productId: String,
        val quantityMilli: Long,
        val cellCode: String? = null,
        val lotCode: String? = null,
        val expiryOn: String? = null,
        val serialCode: String? = null,
        val packCode: String? = null,
        val packLevel: String? = null,
    ) : OperationPayload()

    /** Завершение документа, с причиной расхождения при необходимости. */
    @Serializable
    @SerialName("COMPLETE_DOCUMENT")
    data class CompleteDocument(
        val documentId: String,
        val discrepancyReason: String? = null,
    ) : OperationPayload()

    /** Скан кода маркировки; [parentRaw] — код родительской упаковки. */
    @Serializable
    @SerialName("SCAN_CIS")
    data class ScanCis(
        val documentId: String,
        val raw: String,
        val kind: String = "RECEIVE",
        val parentRaw: String? = null,
    ) : OperationPayload()

    /** Скан акцизной марки ЕГАИС. */
    @Serializable
    @SerialName("SCAN_ALCOHOL_MARK")
    data class ScanAlcoholMark(
        val documentId: String,
        val mark: String,
    ) : OperationPayload()

    /** Закрытие короба с упаковочным листом. */
    @Serializable
    @SerialName("SEAL_PACKING_LIST")
    data class SealPackingList(
        val documentId: String,
        val packageCode: String,
    ) : OperationPayload()

    /** Причина расхождения по строке. */
    @Serializable
    @SerialName("LINE_NOTE")
    data class LineNote(
        val documentId: String,
        val productId: String,
        val reason: String,
    ) : OperationPayload()

    /** Вложение упаковки в упаковку. */
    @Serializable
    @SerialName("AGGREGATE_PACK")
    data class AggregatePack(
        val documentId: String,
        val parentCode: String,
        val childCode: String,
        val parentLevel: String,
        val childLevel: String,
    ) : OperationPayload()

    /** Изъятие упаковки из родительской. */
    @Serializable
    @SerialName("DISAGGREGATE_PACK")
    data class DisaggregatePack(
        val childCode: String,
    ) : OperationPayload()

    /** Фото к строке; пустой [productId] — ко всему документу. */
    @Serializable
    @SerialName("LINE_PHOTO")
    data class LinePhoto(
        val documentId: String,
        val productId: String = "",
        val sha256: String,
        val contentType: String = "image/jpeg",
        val payloadBase64: String? = null,
    ) : OperationPayload()
}
