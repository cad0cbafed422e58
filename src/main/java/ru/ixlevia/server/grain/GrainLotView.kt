/*
 * Holds one grain lot as shown to callers, with mass as a whole-number Long.
 */
package ru.ixlevia.server.grain

data class GrainLotView(
    val lotNumber: String,
    val crop: String,
    val massMilli: Long,
    val sdiz: String?,
)
