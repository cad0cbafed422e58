package ru.ixlevia.server.catalog

/** Штрихкод товара и количество в нём в тысячных долях: код штуки — 1000 (1 шт),
 *  код упаковки — больше (ящик ×60 шт → 60000). */
data class PackBarcode(val code: String, val packQtyMilli: Long = 1000L)
