/*
 * Seeds a fixed demo dataset at startup when the dev profile is active, using one admin connection
 * and one manual transaction. run first checks whether the demo tenant exists and stops if it
 * does. Otherwise it creates, in order, the tenant, its devices and user, warehouses and cells,
 * products with barcodes and stock, an inventory task, an integration system with SKU mappings,
 * and operation templates, then commits. Fixed UUIDs in the companion make every seeded identifier
 * the same on each fresh database.
 */
package ru.ixlevia.server.app

import java.util.UUID
import org.slf4j.LoggerFactory
import org.springframework.boot.CommandLineRunner
import org.springframework.context.annotation.Profile
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.stereotype.Component
import ru.ixlevia.domain.document.DocumentType
import ru.ixlevia.server.catalog.CatalogProvisioning
import ru.ixlevia.server.constructor.ConstructorService
import ru.ixlevia.server.documents.DocumentService
import ru.ixlevia.server.identity.TenantProvisioning
import ru.ixlevia.server.integration.IntegrationService
import ru.ixlevia.server.platform.TenantContext
import ru.ixlevia.server.warehouse.WarehouseProvisioning

/**
 * Демо-данные для локальной разработки.
 *
 * Создаёт воспроизводимый набор: тенант `demo`, устройства `DEMO-TSD-1` и `DEMO-TSD-2`
 * с секретом `demo`, товароведа `kladovshik`/`demo`, два склада, ячейки `A-01` и `A-02`,
 * три товара со штрихкодами и остатками, задание на инвентаризацию, учётную систему
 * `ONE_C` и шаблоны операций.
 *
 * Выполняется только под профилем `dev` и идемпотентно: если тенант `demo` уже
 * существует, транзакция откатывается и создание пропускается.
 */
@Component
@Profile("dev")
class DevDataSeeder(
    private val admin: AdminDataSource,
    private val tenants: TenantProvisioning,
    private val catalog: CatalogProvisioning,
    private val warehouses: WarehouseProvisioning,
    private val documents: DocumentService,
    private val integrations: IntegrationService,
    private val constructor: ConstructorService,
    private val passwords: PasswordEncoder,
) : CommandLineRunner {

    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Called by Spring Boot once the context is up; the args are ignored.
     */
    override fun run(vararg args: String?) {
        // use closes the connection even when a step throws. With autocommit off, nothing is
        // committed until the final commit, so a failure midway issues no commit for the partial
        // rows.
        admin.delegate.connection.use { c ->
            c.autoCommit = false
            // Idempotence rests only on the tenant id. If the tenant is present, the other records
            // are assumed to be present too and none are checked.
            if (tenants.tenantExists(c, TENANT)) {
                c.rollback()
                log.info("Демо-данные уже созданы")
                // This return leaves the use block, so the closing log below is skipped on repeat
                // starts.
                return
            }

            tenants.createTenant(c, TENANT, "Демо-организация", TENANT_CODE)
            // Placed after the tenant row exists and before any tenant-owned insert, so every
            // later call on c runs with this tenant applied to the connection.
            TenantContext.applyTenant(c, TENANT)

            // Both devices share one secret, but encode is called separately for each, and only
            // the hash is passed to storage.
            tenants.createDevice(c, TENANT, DEVICE, HARDWARE_ID, "Демо-ТСД", passwords.encode(SECRET))
            tenants.createDevice(c, TENANT, DEVICE_TWO, HARDWARE_ID_TWO, "Демо-ТСД-2", passwords.encode(SECRET))
            tenants.createUser(c, TENANT, USER, LOGIN, passwords.encode(PASSWORD), "MANAGER")

            warehouses.createWarehouse(c, TENANT, WAREHOUSE, "W1", "Основной склад")
            warehouses.createWarehouse(c, TENANT, DEST_WAREHOUSE, "W2", "Склад-приёмник")
            // Both cells belong to WAREHOUSE. The destination warehouse gets no cells.
            warehouses.createCell(c, TENANT, CELL_A, WAREHOUSE, "A-01", 10)
            warehouses.createCell(c, TENANT, CELL_B, WAREHOUSE, "A-02", 20)

            for (product in PRODUCTS) {
                catalog.createProduct(c, TENANT, product.id, product.sku, product.name, product.tracksBatch, product.tracksSerial)
                catalog.createBarcode(c, TENANT, product.id, product.ean13, "EAN13")
                // Only products with a pack barcode get a second barcode. In PRODUCTS that is the
                // first item only, and one scan of it counts as packQtyMilli, which is 10_000, or
                // ten units.
                if (product.packEan13 != null) catalog.createBarcode(c, TENANT, product.id, product.packEan13, "EAN13", product.packQtyMilli)
                // Stock goes only to WAREHOUSE, so DEST_WAREHOUSE starts empty. For example, the
                // bolt starts with 5000 milli-units, which is five pieces.
                warehouses.seedStock(c, TENANT, WAREHOUSE, product.id, product.stockMilli)
            }

            // Готовое задание на инвентаризацию по первым двум товарам.
            documents.createInventoryTask(c, TENANT, WAREHOUSE, DEVICE, mapOf(PRODUCTS[0].id to 10_000L, PRODUCTS[1].id to 5_000L))

            // The returned id links each product's SKU to its UUID in the loop below.
            val systemId = integrations.registerSystem(c, TENANT, SYSTEM_CODE, "ONE_C", "1С:УТ", passwords.encode(SECRET))
            for (product in PRODUCTS) integrations.mapSku(c, TENANT, systemId, product.sku, product.id)

            // Шаблоны сценариев операций.
            constructor.save(c, TENANT, "receipt-std", "Приёмка", DocumentType.RECEIPT, spec = """{"requireCell":true}""")
            constructor.save(c, TENANT, "ship-std", "Отгрузка", DocumentType.SHIPMENT, spec = """{}""")
            constructor.save(c, TENANT, "inv-blind", "Слепая инвентаризация", DocumentType.INVENTORY, spec = """{"blind":true}""")

            // Commit is the last step, so the whole dataset appears at once or not at all.
            c.commit()
        }
        // Reached only after a fresh seed. It prints the demo credentials in plain text, together
        // with each product's name and EAN-13.
        log.warn(
            """

            ── Демо-данные режима разработки ──────────────────────────────
              Панель      : http://127.0.0.1:8099/admin
              Организация : $TENANT_CODE  ($TENANT)
              Устройство  : $HARDWARE_ID / $HARDWARE_ID_TWO  секрет: $SECRET
              Товаровед   : $LOGIN        пароль: $PASSWORD
              1С          : $SYSTEM_CODE              секрет: $SECRET
              Штрихкоды   : ${PRODUCTS.joinToString { "${it.name}=${it.ean13}" }}
            ───────────────────────────────────────────────────────────────
            """.trimIndent()
        )
    }

    /**
     * @param tracksBatch,tracksSerial — партионный и серийный учёт товара.
     * @param packEan13 — необязательный штрихкод упаковки; при его сканировании
     * подставляется количество [packQtyMilli].
     */
    data class DemoProduct(
        val id: UUID,
        val sku: String,
        val name: String,
        val ean13: String,
        val stockMilli: Long,
        val tracksBatch: Boolean = false,
        val tracksSerial: Boolean = false,
        val packEan13: String? = null,
        val packQtyMilli: Long = 10_000,
    )

    /**
     * The string constants are used both for seeding and in the startup log, so the logged values
     * always match what was stored.
     */
    companion object {
        const val TENANT_CODE = "demo"
        const val SYSTEM_CODE = "ONE_C"
        const val HARDWARE_ID = "DEMO-TSD-1"
        const val HARDWARE_ID_TWO = "DEMO-TSD-2"
        const val SECRET = "demo"
        const val LOGIN = "kladovshik"
        const val PASSWORD = "demo"

        /**
         * Hard-coded UUIDs let the task, the mappings and the cells reference each other without
         * looking anything up.
         */
        val TENANT: UUID = UUID.fromString("11111111-1111-1111-1111-111111111111")
        val WAREHOUSE: UUID = UUID.fromString("22222222-2222-2222-2222-222222222222")
        val DEST_WAREHOUSE: UUID = UUID.fromString("22222222-2222-2222-2222-222222222223")
        val CELL_A: UUID = UUID.fromString("55555555-0000-0000-0000-000000000001")
        val CELL_B: UUID = UUID.fromString("55555555-0000-0000-0000-000000000002")
        val DEVICE: UUID = UUID.fromString("33333333-3333-3333-3333-333333333333")
        val DEVICE_TWO: UUID = UUID.fromString("33333333-3333-3333-3333-333333333334")
        val USER: UUID = UUID.fromString("44444444-4444-4444-4444-444444444444")

        /**
         * Order matters. Items 0 and 1 feed the inventory task, whose expected 10_000 and 5_000
         * equal their seeded stock, and item 0 is the only one with a pack barcode.
         */
        val PRODUCTS: List<DemoProduct> = listOf(
            // Упаковка: коробка Гайки = 10 единиц.
            DemoProduct(UUID.fromString("aaaaaaaa-0000-0000-0000-000000000001"), "GAIKA", "Гайка М8", "4600000000015", 10_000,
                packEan13 = "4600000000114", packQtyMilli = 10_000),
            // Серийный учёт.
            DemoProduct(UUID.fromString("aaaaaaaa-0000-0000-0000-000000000002"), "BOLT", "Болт М8", "4600000000022", 5000, tracksSerial = true),
            // Партионный учёт.
            DemoProduct(UUID.fromString("aaaaaaaa-0000-0000-0000-000000000003"), "SHAIBA", "Шайба", "4600000000039", 20000, tracksBatch = true),
        )
    }
}
