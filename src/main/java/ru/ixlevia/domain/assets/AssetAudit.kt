package ru.ixlevia.domain.assets

/** Актив по книге учёта: инвентарный номер, название, ответственный. */
data class Asset(val inventoryNumber: String, val name: String, val custodianId: String)

/**
 * Итог инвентаризации у ответственного: на месте, не найдено, чужое (числится за другим),
 * неизвестное (нет в книге).
 */
data class AssetAuditResult(
    val present: List<String>,
    val missing: List<String>,
    val foreign: List<Asset>,
    val unknown: List<String>,
) {
    /**
     * False if anything is missing, foreign or unknown; present numbers never affect it.
     */
    val isClean: Boolean get() = missing.isEmpty() && foreign.isEmpty() && unknown.isEmpty()
}

/** Сверка книги активов с отсканированным у ответственного. */
object AssetAudit {

    /** Номера сравниваются обрезанными и в верхнем регистре, как их хранит книга. */
    fun reconcile(custodianId: String, book: List<Asset>, scanned: Set<String>): AssetAuditResult {
        // Blank scans are dropped, and scans that differ only in case or edge spaces merge into
        // one.
        val seen = scanned.map { it.trim().uppercase() }.filter { it.isNotEmpty() }.toSet()
        // Book numbers are used as stored, so matching relies on the book already holding them
        // trimmed and uppercase.
        val byNumber = book.associateBy { it.inventoryNumber }
        val mine = book.filter { it.custodianId == custodianId }.map { it.inventoryNumber }
        return AssetAuditResult(
            present = mine.filter { it in seen }.sorted(),
            missing = mine.filter { it !in seen }.sorted(),
            foreign = seen.mapNotNull { byNumber[it] }.filter { it.custodianId != custodianId }.sortedBy { it.inventoryNumber },
            unknown = seen.filter { it !in byNumber }.sorted(),
        )
    }
}
