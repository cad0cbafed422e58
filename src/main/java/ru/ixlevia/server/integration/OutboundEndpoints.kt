package ru.ixlevia.server.integration

import java.sql.Connection
import java.util.UUID

/** Хранилище адресов внешних систем: таблица `external_endpoint`. */
interface OutboundEndpoints {

    /** Адрес по коду; `null`, если такого нет. */
    fun find(c: Connection, code: String): OutboundEndpoint?

    /** Весь реестр, упорядоченный по коду. */
    fun list(c: Connection): List<OutboundEndpoint>

    /**
     * Создаёт адрес или правит уже заведённый по паре (тенант, код).
     *
     * @param secretSealed секрет уже в запечатанном виде; `null` значит
     * «секретом не трогаем» — правка адреса не должна затирать рабочий секрет.
     * @return id строки.
     */
    fun save(
        c: Connection,
        tenantId: UUID,
        code: String,
        kind: String,
        name: String,
        baseUrl: String,
        secretSealed: ByteArray?,
    ): UUID

    /** Запечатанный секрет адреса по коду; `null`, если адреса нет или секрет не задан. */
    fun sealedSecret(c: Connection, code: String): ByteArray?

    /** Перенос адресов уже отмечен хотя бы для одного тенанта. */
    fun migrationDone(c: Connection): Boolean

    /** Отметить перенос адресов для тенанта; повторная отметка ничего не меняет. */
    fun markMigrationDone(c: Connection, tenantId: UUID)
}
