package ru.ixlevia.domain.packaging

import ru.ixlevia.domain.DomainError
import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok
import ru.ixlevia.domain.value.ExpiryDate

/** Товар, записанный в упаковку [packageCode]. */
data class PackedUnit(
    val packageCode: String,
    val productId: String,
    val quantityMilli: Long,
    val lot: String?,
    val expiry: ExpiryDate?,
    val serial: String?,
) {
    /**
     * A blank product or a non-positive quantity throws IllegalArgumentException here instead of
     * returning a DomainError.
     */
    init {
        require(productId.isNotBlank()) { "не указан товар" }
        require(quantityMilli > 0) { "количество должно быть больше нуля: $quantityMilli" }
    }
}

/** Строка упаковочного листа: товар, партия, срок, сумма и серийные номера. */
data class PackingListLine(
    val productId: String,
    val lot: String?,
    val expiry: ExpiryDate?,
    val quantityMilli: Long,
    val serials: List<String> = emptyList(),
)

/** Упаковочный лист: строки по содержимому упаковки и коды вложенных упаковок. */
data class PackingList(
    val packageCode: String,
    val level: PackageLevel,
    val lines: List<PackingListLine>,
    val containedCodes: Set<String>,
) {
    val totalQuantityMilli: Long get() = lines.sumOf { it.quantityMilli }
}

/** Расхождение скана с листом: чего нет и что лишнее. */
data class PackingDiscrepancy(val missing: Set<String>, val unexpected: Set<String>) {
    val isClean: Boolean get() = missing.isEmpty() && unexpected.isEmpty()
}

/** Отказы упаковочного листа. */
sealed interface PackingListError : DomainError {
    data class UnknownPackage(val code: String) : PackingListError
}

/** Сборка и сверка упаковочных листов. */
object PackingLists {

    /** Лист упаковки [code]: товар её самой и всех вложенных, сгруппированный по товару, партии и сроку. */
    fun build(tree: Map<String, PackageNode>, units: Map<String, PackedUnit>, code: String): DomainResult<PackingList> {
        val node = tree[code] ?: return err(PackingListError.UnknownPackage(code))
        val contained = Aggregation.contentsDeep(tree, code)
        // Codes without a unit record add nothing. Units with the same product, lot and expiry
        // merge into one line: quantities are summed and serials are sorted.
        val lines = (contained + code).mapNotNull { units[it] }
            .groupBy { Triple(it.productId, it.lot, it.expiry) }
            .map { (key, group) ->
                PackingListLine(
                    key.first, key.second, key.third,
                    group.sumOf { it.quantityMilli },
                    group.mapNotNull { it.serial }.sorted(),
                )
            }
            .sortedWith(compareBy({ it.productId }, { it.lot }, { it.expiry }))
        // containedCodes excludes code itself, so verify expects only the nested codes and not the
        // package being listed.
        return ok(PackingList(code, node.level, lines, contained))
    }

    /** Отсканированные коды против вложенных по листу. */
    fun verify(list: PackingList, scanned: Set<String>): PackingDiscrepancy =
        PackingDiscrepancy(list.containedCodes - scanned, scanned - list.containedCodes)
}
