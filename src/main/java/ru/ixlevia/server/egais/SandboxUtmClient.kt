package ru.ixlevia.server.egais

/**
 * Песочница УТМ: ничего никуда не отправляет, а запоминает пары
 * (вид, содержимое) и возвращает условный номер сообщения.
 */
class SandboxUtmClient : UtmClient {
    private val sentPairs = mutableListOf<Pair<String, String>>()

    val sent: List<Pair<String, String>> get() = sentPairs

    override fun send(kind: String, payload: String): String {
        sentPairs += kind to payload
        // The number is the list size after adding, so the first send returns utm-sandbox-1 and
        // each instance counts on its own.
        return "utm-sandbox-${sentPairs.size}"
    }
}
