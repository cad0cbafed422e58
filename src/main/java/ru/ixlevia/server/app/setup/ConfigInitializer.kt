/*
 * Writes a settings template into a directory only when neither the legacy properties file nor the
 * YAML file exists, then tries to limit it to its owner. Checks run in a fixed order: legacy file
 * first, then the target, and each match ends the run without touching the disk. Every outcome is
 * reported as text through the caller's output function, which defaults to println.
 */
package ru.ixlevia.server.app.setup

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission

/**
 * Создаёт файл настроек в каталоге, когда его ещё нет.
 */
object ConfigInitializer {

    const val FILE_NAME = "application.yaml"
    /**
     * If this file exists, run stops before it even checks for FILE_NAME.
     */
    private const val LEGACY_FILE_NAME = "application.properties"

    /**
     * Создаёт шаблон в [directory] и сообщает о результате через [output].
     */
    fun run(directory: Path, output: (String) -> Unit = ::println) {
        val legacy = directory.resolve(LEGACY_FILE_NAME)
        if (Files.exists(legacy)) {
            output(
                """
                Файл настроек от прежней установки: ${legacy.toAbsolutePath()}
                Он не изменён и продолжает действовать.
                Учтите: кириллица в нём читается неверно — если пароль базы
                набран русскими буквами, замените его латинскими.
                """.trimIndent()
            )
            return
        }

        val target = directory.resolve(FILE_NAME)
        // An existing file is never overwritten, because it holds the signing secret.
        if (Files.exists(target)) {
            output(
                """
                Файл настроек уже есть: ${target.toAbsolutePath()}
                Он не изменён — в нём хранится секрет подписи, и его замена
                отключила бы все подключённые ТСД.
                """.trimIndent()
            )
            return
        }

        // Creates any missing parent directories first, since writeString would fail without them.
        Files.createDirectories(directory)
        Files.writeString(target, ConfigTemplate.render())
        // Runs only after the write, because setting permissions needs an existing file.
        restrictAccess(target, output)

        output(
            """
            Файл настроек создан: ${target.toAbsolutePath()}

            Что сделать дальше:
              1. Откройте файл и впишите пароль пользователя базы данных.
              2. Укажите адрес, по которому ТСД видит этот сервер.
              3. Запустите программу.

            Файл содержит секрет подписи. Он должен попадать в резервные
            копии вместе с базой: без него ни одно устройство не войдёт.
            """.trimIndent()
        )
    }

    /**
     * Оставляет права на чтение и запись файла только владельцу.
     */
    private fun restrictAccess(target: Path, output: (String) -> Unit) {
        // Filesystems without POSIX attributes throw here. runCatching turns this into a warning,
        // so the written file stays in place.
        runCatching {
            Files.setPosixFilePermissions(
                target,
                setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)
            )
        }.onFailure {
            output("Права на файл не ограничены — ограничьте доступ к нему средствами системы.")
        }
    }
}
