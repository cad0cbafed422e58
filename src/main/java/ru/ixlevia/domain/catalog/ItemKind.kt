package ru.ixlevia.domain.catalog

/** Вид позиции каталога. */
enum class ItemKind {
    /**
     * Only one kind exists, so parse returns null for every other name.
     */
    GOODS;

    companion object {
        /** Вид по имени без учёта регистра; null — неизвестный. */
        fun parse(raw: String?): ItemKind? = raw?.trim()?.uppercase()?.let { name -> entries.find { it.name == name } }
    }
}
