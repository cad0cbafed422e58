package ru.ixlevia.domain

/**
 * Доменный отказ. Не sealed: серверные пакеты заводят свои иерархии
 * (`sealed interface AssetError : DomainError`); здесь — общие отказы значений.
 */
interface DomainError {
    /** Пустое значение поля [field]. */
    data class EmptyValue(val field: String) : DomainError

    /** Значение [value] поля [field] не по формату. */
    data class IllegalCharacters(val field: String, val value: String) : DomainError

    /** Значение поля [field] длиннее [max]. */
    data class ValueTooLong(val field: String, val max: Int, val actual: Int) : DomainError

    /** Отрицательное (или недопустимое нулевое) количество. */
    data class NegativeQuantity(val value: String) : DomainError
}
