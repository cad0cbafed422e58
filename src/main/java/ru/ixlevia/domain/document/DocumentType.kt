package ru.ixlevia.domain.document

/** Как проведение документа меняет остаток. */
enum class StockEffect { INCREASES, DECREASES, SETS, TRANSFERS, NONE }

/** Вид складского документа и его действие на остаток. */
enum class DocumentType(val stockEffect: StockEffect) {
    RECEIPT(StockEffect.INCREASES),
    SHIPMENT(StockEffect.DECREASES),
    PICKING(StockEffect.DECREASES),
    INVENTORY(StockEffect.SETS),
    TRANSFER(StockEffect.TRANSFERS);

    /**
     * TRANSFER is both transfersStock and decreasesStock; INVENTORY only sets and counts as
     * neither increase nor decrease.
     */
    val transfersStock: Boolean get() = stockEffect == StockEffect.TRANSFERS
    val setsStock: Boolean get() = stockEffect == StockEffect.SETS
    val increasesStock: Boolean get() = stockEffect == StockEffect.INCREASES

    /** Товар уходит со склада: расход или перемещение. */
    val decreasesStock: Boolean get() = stockEffect == StockEffect.DECREASES || transfersStock

    /**
     * parse trims and uppercases, so " receipt " resolves to RECEIPT.
     */
    companion object {
        /** Вид по имени без учёта регистра; null — неизвестный. */
        fun parse(raw: String?): DocumentType? = raw?.trim()?.uppercase()?.let { name -> entries.find { it.name == name } }
    }
}
