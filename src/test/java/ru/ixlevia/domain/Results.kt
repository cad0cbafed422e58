package ru.ixlevia.domain

/** Значение успешного итога (иначе ClassCastException валит тест). */
val <T> DomainResult<T>.got: T get() = (this as DomainResult.Ok).value

/** Отказ итога. */
val DomainResult<*>.refusal: DomainError get() = (this as DomainResult.Err).error
