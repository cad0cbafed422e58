/*
 * Describes a packing list for one package code: its level, total quantity, lines and contained
 * codes.
 */
package ru.ixlevia.server.app.api

data class PackingListResponse(
    val packageCode: String,
    val level: String,
    val totalMilli: Long,              // суммарное количество агрегата
    val lines: List<PackingListLineResponse>,
    val containedCodes: List<String>
)
