package ru.ixlevia.server.app

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Подключение к ККТ. [baseUrl] пуст — [ru.ixlevia.server.fiscal.SandboxKktDriver];
 * иначе [ru.ixlevia.server.fiscal.HttpKktDriver] с токеном [token].
 */
@ConfigurationProperties("wms.kkt")
class KktSettings {
    /**
     * Bound from wms.kkt.base-url; when the property is unset it stays empty.
     */
    var baseUrl: String = ""
    var token: String = ""
}
