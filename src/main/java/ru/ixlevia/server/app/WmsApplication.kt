package ru.ixlevia.server.app

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration

/**
 * Точка входа серверного приложения WMS. Автоконфигурация источника данных исключена.
 */
@SpringBootApplication(exclude = [DataSourceAutoConfiguration::class])
class WmsApplication
