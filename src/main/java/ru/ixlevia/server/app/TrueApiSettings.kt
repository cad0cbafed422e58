package ru.ixlevia.server.app

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Адрес «Честного знака». Пустой [baseUrl] означает «без выхода в сеть»: используется
 * [ru.ixlevia.server.marking.SandboxTrueApi]. Задав адрес, переключаем на HTTP-клиент
 * без правки кода, только изменением конфигурации.
 */
@ConfigurationProperties("wms.true-api")
class TrueApiSettings {
    /**
     * Bound from wms.true-api.base-url; an unset property leaves it empty, keeping the sandbox
     * client.
     */
    var baseUrl: String = ""
    var token: String = ""
}
