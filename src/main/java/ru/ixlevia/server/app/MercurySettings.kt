package ru.ixlevia.server.app

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Подключение к Меркурию. [baseUrl] пуст — [ru.ixlevia.server.mercury.SandboxMercuryGateway];
 * иначе [ru.ixlevia.server.mercury.HttpMercuryGateway] с токеном [token].
 */
@ConfigurationProperties("wms.mercury")
class MercurySettings {
    /**
     * Bound from wms.mercury.base-url; when unset it stays empty, which selects the sandbox
     * gateway.
     */
    var baseUrl: String = ""
    var token: String = ""
}
