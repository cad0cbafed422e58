package ru.ixlevia.domain

/** Итог бизнес-операции: значение или доменный отказ. */
sealed class DomainResult<out T> {
    data class Ok<out T>(val value: T) : DomainResult<T>()
    /**
     * Err is typed Nothing, so through covariance it fits any DomainResult<T>.
     */
    data class Err(val error: DomainError) : DomainResult<Nothing>()
}

fun <T> ok(value: T): DomainResult<T> = DomainResult.Ok(value)

// Имя для JVM — иначе совпадёт с ok(value).
@JvmName("okThis")
fun <T> T.ok(): DomainResult<T> = DomainResult.Ok(this)

fun err(error: DomainError): DomainResult<Nothing> = DomainResult.Err(error)

@JvmName("errThis")
fun DomainError.err(): DomainResult<Nothing> = DomainResult.Err(this)
