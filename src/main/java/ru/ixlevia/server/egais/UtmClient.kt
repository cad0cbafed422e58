package ru.ixlevia.server.egais

/**
 * Канал до УТМ. Возвращает номер сообщения УТМ; отправитель сохраняет его
 * как причину в статусе отправки.
 */
interface UtmClient {
    fun send(kind: String, payload: String): String
}
