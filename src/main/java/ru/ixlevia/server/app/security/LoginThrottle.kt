package ru.ixlevia.server.app.security

import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/**
 * Счётчик неудачных входов по ключу (учётная запись или адрес): [maxFailures] неудач
 * за [window] дают перерыв на [cooldown]; успешный вход счётчик сбрасывает.
 */
class LoginThrottle(
    private val maxFailures: Int = 5,
    private val window: Duration = Duration.ofMinutes(15),
    private val cooldown: Duration = Duration.ofMinutes(5),
) {
    /**
     * Failure times are kept oldest first, with the end of the current cooldown; both are read and
     * changed only while synchronized on the instance.
     */
    private class Попытки(val неудачи: ArrayDeque<Instant> = ArrayDeque(), var перерывДо: Instant? = null)

    private val поКлючу = ConcurrentHashMap<String, Попытки>()

    /** Сколько ещё ждать по ключу [key]; null — вход разрешён. */
    fun retryAfter(key: String): Duration? {
        val до = поКлючу[key]?.let { synchronized(it) { it.перерывДо } } ?: return null
        return Duration.between(Instant.now(), до).takeIf { !it.isNegative && !it.isZero }
    }

    /** Учесть неудачу; набралось [maxFailures] за окно — начинается перерыв. */
    fun failed(key: String) {
        val now = Instant.now()
        val попытки = поКлючу.computeIfAbsent(key) { Попытки() }
        synchronized(попытки) {
            попытки.неудачи.addLast(now)
            // Drops failures older than [window]; the deque cannot be empty here because [now] was
            // just added.
            while (попытки.неудачи.first().isBefore(now.minus(window))) попытки.неудачи.removeFirst()
            // Each further failure at the limit pushes the cooldown end forward again.
            if (попытки.неудачи.size >= maxFailures) попытки.перерывДо = now.plus(cooldown)
        }
    }

    /** Успешный вход: забыть неудачи по ключу. */
    fun succeeded(key: String) {
        поКлючу.remove(key)
    }
}
