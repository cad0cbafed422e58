package ru.ixlevia.server.app

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Адрес файла с последней версией программы. Пустой адрес — проверка не выполняется вовсе,
 * сервер никуда не обращается.
 */
@ConfigurationProperties(prefix = "wms.update")
class UpdateSettings {
    /** Полный адрес файла с последней версией; пусто — проверка выключена. */
    var url: String = ""
}
