package ru.ixlevia.domain.shelflife

/** Политика сроков годности: минимальный остаток срока в днях и/или в процентах. */
data class ShelfLifePolicy(val minRemainingDays: Int? = null, val minRemainingPercent: Int? = null) {
    /**
     * Both limits are optional: null turns a limit off, and 0 is allowed.
     */
    init {
        require(minRemainingDays == null || minRemainingDays >= 0) {
            "остаток срока в днях не может быть отрицательным: $minRemainingDays"
        }
        require(minRemainingPercent == null || minRemainingPercent in 0..100) {
            "остаток срока в процентах — от 0 до 100: $minRemainingPercent"
        }
    }
}
