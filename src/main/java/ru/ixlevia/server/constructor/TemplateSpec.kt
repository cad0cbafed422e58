package ru.ixlevia.server.constructor

/**
 * Reading of the template flags from the JSON spec: blind mode and requiring a cell.
 */
data class TemplateSpec(
    val blind: Boolean = false,
    val requireCell: Boolean = false,
) {
    companion object {
        /**
         * A flag is true only when its key is followed by literal true; anything else reads false.
         */
        fun parse(raw: String): TemplateSpec = TemplateSpec(
            blind = Regex("\"blind\"\\s*:\\s*true").containsMatchIn(raw),
            requireCell = Regex("\"requireCell\"\\s*:\\s*true").containsMatchIn(raw),
        )
    }
}
