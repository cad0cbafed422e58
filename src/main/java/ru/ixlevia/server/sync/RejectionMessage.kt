/*
 * Turns a domain refusal into one Russian phrase for the terminal operator by matching on the
 * concrete error type. Errors from documents, warehouse, marking, EGAIS, aggregation and packing
 * lists share one table. Any type not listed falls back to GENERIC.
 */
package ru.ixlevia.server.sync

import ru.ixlevia.domain.DomainError
import ru.ixlevia.domain.marking.MarkingError
import ru.ixlevia.domain.packaging.AggregationError
import ru.ixlevia.domain.packaging.PackingListError
import ru.ixlevia.server.documents.DocumentError
import ru.ixlevia.server.egais.EgaisError
import ru.ixlevia.server.warehouse.WarehouseError

/** Отказ операции терминала одной понятной оператору фразой. */
object RejectionMessage {

    /** Общая фраза — для отказов, у которых нет своего текста. */
    const val GENERIC = "Операция отклонена сервером. Покажите её товароведу."

    /**
     * Branches are tried top to bottom, so a new DomainError subtype shows GENERIC until it gets a
     * branch here. Only UnknownCell puts a value from the error, its cell code, into the text.
     * Both UnknownPackage types share one phrase.
     */
    fun forOperator(error: DomainError): String = when (error) {
        is DocumentError.DocumentNotFound -> "Документ не найден на сервере."
        is DocumentError.DocumentNotEditable -> "Документ уже завершён, изменения не принимаются."
        is DocumentError.ProductNotFound -> "Товара нет в справочнике или в этом документе."
        is WarehouseError.UnknownCell -> "Ячейка ${error.code} не найдена на складе."
        is WarehouseError.InsufficientStock -> "На остатке не хватает товара, документ не проведён."
        is WarehouseError.DestWarehouseRequired -> "У перемещения не указан склад назначения."
        is DomainError.NegativeQuantity -> "Количество не может быть отрицательным."
        is DomainError.EmptyValue -> "Не заполнено обязательное поле, повторите скан."
        is DomainError.IllegalCharacters -> "Код не распознан, отсканируйте его ещё раз."
        is DomainError.ValueTooLong -> "Слишком длинное значение, операция не принята."
        is MarkingError.DuplicateCis -> "Этот код маркировки уже принят."
        is MarkingError.IllegalTransition -> "С этим кодом маркировки такая операция сейчас невозможна."
        is EgaisError.DuplicateMark -> "Эта акцизная марка уже отсканирована."
        is AggregationError.UnknownPackage, is PackingListError.UnknownPackage -> "Упаковка не найдена."
        is AggregationError.Cycle -> "Нельзя вложить упаковку в саму себя или в её содержимое."
        is AggregationError.LevelMismatch -> "Упаковку этого уровня нельзя вложить в выбранную."
        else -> GENERIC
    }
}
