package ru.ixlevia.server.warehouse

/**
 * Подсказка «откуда брать» при отгрузке/расходе: ячейка, партия, срок годности и количество.
 */
data class PickHint(
    val cellCode: String?,
    val lotCode: String? = null,
    val expiryOn: String? = null,
    val quantityMilli: Long = 0L,
)
