package ru.ixlevia.server.app

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component

/**
 * Не чаще раза в сутки опрашивает файл с последней версией программы по адресу из настроек.
 * Без адреса проверка отключается вовсе и ничего никуда не уходит.
 */
@Component
class UpdateCheck(private val settings: UpdateSettings) {

    /**
     * The explicit class keeps the logger name independent of any subclass.
     */
    private val log = LoggerFactory.getLogger(UpdateCheck::class.java)

    /**
     * Holds the last release that parsed. A failed or rejected poll leaves the previous value.
     */
    private val известное = AtomicReference<LatestRelease?>(null)
    /**
     * Epoch millis of the last poll start. Starting at 0 makes the first call due at once.
     */
    private val проверено = AtomicLong(0)
    private val идёт = AtomicBoolean(false)

    /**
     * A daemon thread, so a pending poll does not keep the JVM alive at shutdown.
     */
    private val исполнитель = Executors.newSingleThreadExecutor { r ->
        Thread(r, "update-check").apply { isDaemon = true }
    }

    private val клиент: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /**
     * Последнее найденное обновление (или `null`). Если пора — запускает опрос в фоне,
     * не дожидаясь его.
     */
    fun latest(): LatestRelease? {
        запуститьЕслиПора()
        return известное.get()
    }

    private fun запуститьЕслиПора() {
        if (settings.url.isBlank()) return                              // проверка отключена целиком
        val теперь = System.currentTimeMillis()
        val прошлое = проверено.get()
        // СУТКИ is 86_400_000 ms, so after a poll starts, further calls return here for a full
        // day.
        if (теперь - прошлое < СУТКИ) return                            // ещё не успел состариться
        // The time is stamped before the request. A failed poll therefore also waits a day, and
        // concurrent callers that lose the race simply return.
        if (!проверено.compareAndSet(прошлое, теперь)) return
        if (!идёт.compareAndSet(false, true)) return                    // опрос уже в пути
        исполнитель.submit {
            try { прочитать() } finally { идёт.set(false) }
        }
    }

    /** Читает файл и извлекает номер (и кратко — что изменилось). */
    private fun прочитать() {
        val запрос = HttpRequest.newBuilder(URI.create(settings.url))
            .timeout(Duration.ofSeconds(10)).GET().build()
        // Exceptions from send end up in the unread Future of submit. идёт is still reset in
        // finally.
        val ответ = клиент.send(запрос, HttpResponse.BodyHandlers.ofString())
        if (ответ.statusCode() != 200) {
            log.debug("проверка версии: ответ {}", ответ.statusCode())
            return
        }
        разобрать(ответ.body())?.let { известное.set(it) }
    }

    /** Достаёт версию — только если она читается как номер релиза; иначе null. */
    internal fun разобрать(тело: String): LatestRelease? {
        val версия = поле(тело, "version") ?: return null
        // The version must start with a digit and have at most 32 characters. So 2.0.10-rc passes,
        // while v2.0 and the empty string do not.
        if (!ДОПУСТИМАЯ_ВЕРСИЯ.matches(версия)) {
            log.debug("проверка версии: непохожий номер «{}», пропускаем", версия.take(40))
            return null
        }
        val кратко = (поле(тело, "summary") ?: "").take(300)
        return LatestRelease(version = версия, summary = кратко)
    }

    /** Тянет из документа строковое поле `"имя": "значение"` (значение не длиннее 400 знаков). */
    private fun поле(тело: String, имя: String): String? =
        Regex("\"$имя\"\\s*:\\s*\"([^\"]{0,400})\"").find(тело)?.groupValues?.get(1)

    private companion object {
        const val СУТКИ = 24L * 60 * 60 * 1000
        val ДОПУСТИМАЯ_ВЕРСИЯ = Regex("^[0-9][0-9A-Za-z.\\-]{0,31}$")
    }
}

/**
 * Новее ли [кандидат], чем [установленная], — по числам версии через точку. Так релиз вроде 2.0.10
 * старше 2.0.9, а не младше, как это вышло бы при обычном сравнении строк. Приписок вроде «-rc»
 * сравнение не касается.
 */
fun новееЧем(кандидат: String, установленная: String): Boolean {
    // Each segment keeps only its leading digits, so '10-rc' gives 10 and 'rc' gives 0. Missing
    // segments count as 0, so 2.0 equals 2.0.0 and neither is newer.
    fun части(v: String) = v.split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val а = части(кандидат)
    val б = части(установленная)
    for (i in 0 until maxOf(а.size, б.size)) {
        val x = а.getOrElse(i) { 0 }
        val y = б.getOrElse(i) { 0 }
        if (x != y) return x > y
    }
    return false
}
