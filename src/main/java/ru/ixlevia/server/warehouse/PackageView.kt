package ru.ixlevia.server.warehouse

/** Упаковка глазами оператора: её уровень, родитель и состав. */
data class PackageView(
    val code: String,
    val level: String,
    val parentCode: String?,
    val children: Set<String>,
)
