package ru.ixlevia.domain.value

import ru.ixlevia.domain.DomainError
import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok

/** Количество в тысячных долях единицы. Разность может быть отрицательной (дельта сверки). */
data class Quantity(val thousandths: Long) {

    fun isZero(): Boolean = thousandths == 0L

    /**
     * addExact and subtractExact throw ArithmeticException on Long overflow instead of wrapping.
     */
    operator fun plus(other: Quantity) = Quantity(Math.addExact(thousandths, other.thousandths))

    operator fun minus(other: Quantity) = Quantity(Math.subtractExact(thousandths, other.thousandths))

    companion object {
        // The constructor accepts negatives, and plus and minus can produce them; only
        // ofThousandths refuses them.
        val ZERO = Quantity(0)

        /** Количество из тысячных; отрицательное — отказ. */
        fun ofThousandths(value: Long): DomainResult<Quantity> =
            if (value < 0) err(DomainError.NegativeQuantity(value.toString())) else ok(Quantity(value))
    }
}
