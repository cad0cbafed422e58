package ru.ixlevia.protocol

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8

/** Строка сопряжения терминала: адрес сервера, код организации, устройство и его секрет. */
data class DevicePairing(
    val serverUrl: String,
    val tenantCode: String,
    val hardwareId: String,
    val secret: String,
) {
    /**
     * Keys are written in a fixed order, and the parser accepts them in any order.
     */
    fun encode(): String =
        pairingString("pair", "server" to serverUrl, "tenant" to tenantCode, "device" to hardwareId, "secret" to secret)

    companion object {
        /** Разбор строки [encode]; испорченная или неполная строка даёт null. */
        fun parse(raw: String): DevicePairing? {
            val fields = pairingFields(raw, "pair") ?: return null
            // Each missing field returns null from parse. pairingFields drops blank values, so an
            // empty secret also gives null.
            return DevicePairing(
                fields["server"] ?: return null,
                fields["tenant"] ?: return null,
                fields["device"] ?: return null,
                fields["secret"] ?: return null,
            )
        }
    }
}

/** Пакет подключения коннектора 1С: адрес сервера, код организации, код подключения и секрет. */
data class ConnectorPairing(
    val serverUrl: String,
    val orgCode: String,
    val code: String,
    val secret: String,
) {
    /**
     * This uses the same format as DevicePairing, but the kind is "connect" and the keys are org
     * and code.
     */
    fun encode(): String =
        pairingString("connect", "server" to serverUrl, "org" to orgCode, "code" to code, "secret" to secret)
}

private fun pairingString(kind: String, vararg fields: Pair<String, String>): String =
    "wms://$kind?" + fields.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, UTF_8) }

private fun pairingFields(raw: String, kind: String): Map<String, String>? {
    // A string that java.net.URI cannot parse yields null instead of an exception.
    val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: return null
    // The host part of the URI carries the kind.
    if (uri.scheme != "wms" || uri.host != kind) return null
    // A missing query becomes "", which yields no fields. A part without '=' is dropped.
    return uri.rawQuery.orEmpty().split("&").mapNotNull { part ->
        val (k, v) = part.split("=", limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
        // A bad percent escape makes the decode fail, and that field is dropped. For duplicate
        // keys, toMap keeps the last value.
        runCatching { k to URLDecoder.decode(v, UTF_8) }.getOrNull()?.takeIf { it.second.isNotBlank() }
    }.toMap()
}
