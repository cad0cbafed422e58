/*
 * Converts an OutboundFact to and from a compact JSON string without a serializer class. toJson
 * writes the text by hand in a fixed key order, and parseOutboundFact reads it back: it finds each
 * top-level array by bracket counting, then pulls fields out of each object with a regex.
 * kotlinx.serialization is used only to escape and unescape single string values. The parser
 * relies on the shape toJson produces: strings quoted, integers bare, missing optionals written as
 * the literal null.
 */
package ru.ixlevia.server.integration

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Исходящий факт: строки, коды и серийные номера.
 */
data class OutboundFact(
    val lines: List<FactLine> = emptyList(),
    val codes: List<FactCode> = emptyList(),
    val serials: List<FactSerial> = emptyList(),
)

/**
 * Сериализация факта отгрузки в короткий JSON: строки, коды маркировки и серийные номера.
 */
fun OutboundFact.toJson(): String = buildString {
    /**
     * Optional strings are written as the bare literal null rather than being left out, so every
     * object always carries the same keys.
     */
    append("{\"lines\":[")
    /**
     * plannedMilli and actualMilli are emitted unquoted, which is the form the -?\d+ branch of
     * jsonField reads back.
     */
    append(lines.joinToString(",") { line ->
        "{\"sku\":\"${escapeJson(line.sku)}\",\"name\":\"${escapeJson(line.name)}\"," +
            "\"plannedMilli\":${line.plannedMilli ?: "null"},\"actualMilli\":${line.actualMilli}," +
            "\"discrepancyReason\":${line.discrepancyReason?.let { "\"${escapeJson(it)}\"" } ?: "null"}," +
            "\"cell\":${line.cell?.let { "\"${escapeJson(it)}\"" } ?: "null"}," +
            "\"lot\":${line.lot?.let { "\"${escapeJson(it)}\"" } ?: "null"}," +
            "\"expiryOn\":${line.expiryOn?.let { "\"${escapeJson(it)}\"" } ?: "null"}}"
    })
    append("],\"codes\":[")
    append(codes.joinToString(",") { code ->
        "{\"identification\":\"${escapeJson(code.identification)}\",\"status\":\"${escapeJson(code.status)}\"," +
            "\"gtin\":\"${escapeJson(code.gtin)}\"}"
    })
    append("],\"serials\":[")
    append(serials.joinToString(",") { row ->
        "{\"sku\":\"${escapeJson(row.sku)}\",\"serial\":\"${escapeJson(row.serial)}\"}"
    })
    append("]}")
}

/**
 * Разбор факта отгрузки из JSON, записанного [toJson]. Пустая строка, `{}` и `null`
 * дают пустой факт.
 */
fun parseOutboundFact(raw: String?): OutboundFact {
    // Other input without these keys also ends up empty, because extractObjects returns an empty
    // list for a missing key.
    if (raw.isNullOrBlank() || raw == "{}" || raw == "null") return OutboundFact()
    // A missing or null field falls back to an empty string, actualMilli to 0, and the optional
    // fields stay null.
    val lines = extractObjects(raw, "lines").map { obj ->
        FactLine(
            jsonField(obj, "sku") ?: "",
            jsonField(obj, "name") ?: "",
            jsonField(obj, "plannedMilli")?.toLongOrNull(),
            jsonField(obj, "actualMilli")?.toLongOrNull() ?: 0L,
            jsonField(obj, "discrepancyReason"),
            jsonField(obj, "cell"),
            jsonField(obj, "lot"),
            jsonField(obj, "expiryOn")
        )
    }
    val codes = extractObjects(raw, "codes").map { obj ->
        FactCode(
            jsonField(obj, "identification") ?: "",
            jsonField(obj, "status") ?: "",
            jsonField(obj, "gtin") ?: ""
        )
    }
    val serials = extractObjects(raw, "serials").map { obj ->
        FactSerial(
            jsonField(obj, "sku") ?: "",
            jsonField(obj, "serial") ?: ""
        )
    }
    return OutboundFact(lines, codes, serials)
}

/**
 * JsonPrimitive renders a quoted, escaped literal, and the outer quotes are stripped. For example,
 * a"b becomes "a\"b" and then a\"b, ready to sit between quotes written by toJson.
 */
private fun escapeJson(value: String): String =
    JsonPrimitive(value).toString().removeSurrounding("\"")

/** Объекты верхнего уровня из массива под ключом [key]; скобки внутри строк не учитываются. */
private fun extractObjects(json: String, key: String): List<String> {
    val keyAt = json.indexOf("\"$key\"")
    if (keyAt < 0) return emptyList()
    // Takes the first [ after the key, which in toJson output is the key's own array.
    val open = json.indexOf('[', keyAt)
    if (open < 0) return emptyList()
    var depth = 0
    var close = -1
    var inString = false
    var escaped = false
    // depth counts only square brackets. A ] inside a quoted value is skipped, so in
    // [{"sku":"x]"}] the close is found at the last character.
    for (i in open until json.length) {
        when {
            escaped -> escaped = false
            inString -> if (json[i] == '\\') escaped = true else if (json[i] == '"') inString = false
            json[i] == '"' -> inString = true
            json[i] == '[' -> depth++
            json[i] == ']' -> if (--depth == 0) {
                close = i
                break
            }
        }
    }
    // An unterminated array yields nothing rather than a partial list.
    if (close < 0) return emptyList()
    val inner = json.substring(open + 1, close)
    val objects = mutableListOf<String>()
    var nested = 0
    var start = -1
    // Splits the array body at top-level braces. For [{"a":{"b":1}},{"c":2}] the result is the two
    // strings {"a":{"b":1}} and {"c":2}.
    for (i in inner.indices) {
        when {
            escaped -> escaped = false
            inString -> if (inner[i] == '\\') escaped = true else if (inner[i] == '"') inString = false
            inner[i] == '"' -> inString = true
            inner[i] == '{' -> {
                if (nested == 0) start = i
                nested++
            }
            inner[i] == '}' -> if (--nested == 0 && start >= 0) objects.add(inner.substring(start, i + 1))
        }
    }
    return objects
}

/** Значение поля [name]: строка без кавычек, число как текст или null. */
private fun jsonField(obj: String, name: String): String? {
    // The value is a quoted string that may contain escapes, null, or an optional minus sign
    // followed by digits. For "actualMilli":1500 the result is "1500", and for "lot":null it is
    // null.
    val match = Regex("\"$name\"\\s*:\\s*(\"(?:\\\\.|[^\"])*\"|null|-?\\d+)").find(obj) ?: return null
    val raw = match.groupValues[1]
    if (raw == "null") return null
    if (raw.startsWith("\"")) {
        // Unescapes through the JSON parser, so "a\"b" gives a"b. This is the inverse of
        // escapeJson.
        return Json.parseToJsonElement(raw).jsonPrimitive.content
    }
    return raw
}
