package ru.ixlevia.server.app

import java.nio.file.Path
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration
import org.springframework.boot.runApplication
import ru.ixlevia.server.app.setup.ConfigInitializer

/**
 * Точка входа серверного приложения WMS. Автоконфигурация источника данных исключена.
 */
@SpringBootApplication(exclude = [DataSourceAutoConfiguration::class])
class WmsApplication

/** Точка входа исполняемого файла сервера WMS. */
fun main(args: Array<String>) {
    // С ключом --init (или init) приложение не поднимается: вместо этого готовится каталог config.
    if (args.any { it == "--init" || it == "init" }) {
        // The path is relative to the working directory. The process exits here without starting
        // Spring.
        ConfigInitializer.run(Path.of("config"))
        return
    }
    runApplication<WmsApplication>(*args)
}
