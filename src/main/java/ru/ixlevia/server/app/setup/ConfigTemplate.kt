/*
 * Produces the text of a starter YAML settings file. The only varying part is the jwt-secret
 * value, which is drawn anew on every render call. Every other value is fixed text.
 */
package ru.ixlevia.server.app.setup

import java.security.SecureRandom
import java.util.Base64

/**
 * Шаблон `config/application.yaml` для установки: свежий случайный секрет подписи,
 * подключение к базе с местами для паролей, публичный адрес и пустые адреса внешних систем.
 */
object ConfigTemplate {

    /**
     * trimMargin strips everything up to and including each '|', so the spaces after the bar
     * become the YAML indentation. The closing bare '|' line leaves a trailing newline. Port 8099
     * appears in both server.port and public-base-url, so changing it means editing both. The
     * secret is 48 bytes, which gives 64 base64url characters. These use only letters, digits, '-'
     * and '_', so they need no escaping inside the double quotes.
     */
    fun render(): String = """
        |# Настройки сервера WMS. Файл создан командой --init.
        |server:
        |  port: 8099
        |
        |wms:
        |  security:
        |    # Секрет подписи токенов. Не меняйте: иначе все ТСД и коннекторы придётся подключать заново.
        |    jwt-secret: "${secret()}"
        |  datasource:
        |    jdbc-url: "jdbc:postgresql://localhost:5432/wms"
        |    # Владелец базы: выполняет миграции и создаёт роль приложения wms_app.
        |    admin-user: "wms_owner"
        |    admin-password: "ВПИШИТЕ-ПАРОЛЬ-ВЛАДЕЛЬЦА-БАЗЫ"
        |    # Пароль роли wms_app: задаётся при каждом запуске.
        |    app-password: "ВПИШИТЕ-ПАРОЛЬ-ПРИЛОЖЕНИЯ"
        |  deployment:
        |    mode: onprem
        |    # Адрес, по которому ТСД и 1С видят этот сервер.
        |    public-base-url: "http://АДРЕС-СЕРВЕРА:8099"
        |    # Пароль товароведа первой организации; она создаётся при первом запуске на пустой базе.
        |    bootstrap-password: ""
        |  # Адреса внешних систем. Пусто — работает встроенная песочница, в сеть ничего не уходит.
        |  true-api:
        |    base-url: ""
        |    token: ""
        |  utm:
        |    base-url: ""
        |  mercury:
        |    base-url: ""
        |    token: ""
        |  kkt:
        |    base-url: ""
        |    token: ""
        |""".trimMargin()

    /** 48 случайных байт в base64url — с запасом больше 256 бит, нужных HS256. */
    private fun secret(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(48).also { SecureRandom().nextBytes(it) })
}
