package ru.ixlevia.server.app

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Настройки подключения к УТМ. Пустой адрес — УТМ не используется.
 */
@ConfigurationProperties(prefix = "wms.utm")
class UtmSettings {
    /** Адрес UTM, например http://127.0.0.1:8082; пусто — УТМ не настроен. */
    var baseUrl: String = ""
}
