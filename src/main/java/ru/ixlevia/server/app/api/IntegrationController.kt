/*
 * REST endpoints for an external-system connector: they list systems, rotate a connector secret,
 * push and map catalog items, and take in external documents that callers then poll and
 * acknowledge. Every handler runs inside scope.inTenant, which supplies a JDBC Connection and the
 * caller's principal, and all service calls in a handler share that connection. The private
 * systemId helper decides which external system a request acts on. Document views are flattened
 * into plain maps by toResponse. Failures are raised as ResponseStatusException with 400, 404 or
 * 409.
 */
package ru.ixlevia.server.app.api

import jakarta.servlet.http.HttpServletRequest

import java.sql.Connection
import java.util.UUID

import org.springframework.http.HttpStatus
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ResponseStatusException

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.catalog.ItemKind
import ru.ixlevia.domain.document.DocumentType
import ru.ixlevia.protocol.ConnectorPairing
import ru.ixlevia.server.app.DeploymentProperties
import ru.ixlevia.server.app.onboarding.OnboardingService
import ru.ixlevia.server.app.security.PrincipalType
import ru.ixlevia.server.app.security.TenantScope
import ru.ixlevia.server.app.security.WmsPrincipal
import ru.ixlevia.server.catalog.CatalogProvisioning
import ru.ixlevia.server.catalog.ProductCatalog
import ru.ixlevia.server.identity.TenantProvisioning
import ru.ixlevia.server.integration.ExternalDocumentView
import ru.ixlevia.server.integration.InboundDocument
import ru.ixlevia.server.integration.InboundLine
import ru.ixlevia.server.integration.IntegrationService

/**
 * Контур ERP-коннектора: внешние системы, справочник, приём и опрос внешних документов.
 *
 * Коннектор работает под ролью `INTEGRATION` и всегда обращается к своей системе; ERP-пользователь
 * указывает систему явно через `systemCode`.
 */
@RestController
@RequestMapping("/v1/integrations")
class IntegrationController(
    private val scope: TenantScope,
    private val integrations: IntegrationService,
    private val catalog: ProductCatalog,
    private val catalogWrite: CatalogProvisioning,
    private val passwords: PasswordEncoder,
    private val tenants: TenantProvisioning,
    private val deployment: DeploymentProperties,
) {

    // --- Системы -----------------------------------------------------------

    /** Список внешних систем тенанта. */
    @GetMapping("/systems")
    @PreAuthorize("hasRole('USER')")
    fun systems(): List<ConnectorResponse> = scope.inTenant { c, _ ->
        integrations.listSystems(c).map { ConnectorResponse(it.code, it.kind, it.name) }
    }

    /**
     * Перевыпуск секрета коннектора: старый перестаёт действовать. В базе остаётся только хэш, поэтому
     * новый секрет возвращается лишь в этом ответе вместе с кодом сопряжения.
     */
    @PostMapping("/systems/{code}/secret")
    @PreAuthorize("hasRole('USER')")
    fun rotateSecret(
        @PathVariable code: String,
        request: HttpServletRequest,
    ): ConnectorSecretResponse = scope.inTenant { c, principal ->
        val secret = OnboardingService.randomSecret()
        // Only the encoded hash goes to the service. The plain secret stays in this local value
        // and is used once more, to build the response. A false return means no system has this
        // code, so the handler answers 404 before any tenant lookup.
        if (!integrations.rotateSecret(c, code, passwords.encode(secret))) {
            throw ResponseStatusException(HttpStatus.NOT_FOUND, "система не найдена")
        }
        val org = tenants.currentTenant(c)
        // The base URL placed in the pairing is built from the configured public base URL and the
        // incoming request.
        val base = PublicUrl.of(deployment.publicBaseUrl, request)
        // If the tenant has no record or code, the tenant's UUID string is used as the tenant code
        // instead.
        val tenantCode = org?.code ?: principal.tenantId.toString()
        // The pairing packs the base URL, tenant code, system code and plain secret into one
        // encoded string, so the connector can be set up from this single response.
        ConnectorSecretResponse(
            code = code,
            secret = secret,
            pairing = ConnectorPairing(base, tenantCode, code, secret).encode(),
        )
    }

    // --- Каталог: push из ERP ----------------------------------------------

    /**
     * Загрузка справочника из ERP: создаёт или обновляет товары с их штрихкодами и сразу сопоставляет
     * их с артикулами системы.
     */
    @PostMapping("/catalog/items")
    @PreAuthorize("hasAnyRole('USER', 'INTEGRATION')")
    fun pushItems(@RequestBody request: CatalogItemsRequest): Map<String, Any?> = scope.inTenant { c, principal ->
        val systemId = systemId(c, principal, request.systemCode)
        // Items are handled in request order, so productIds[i] belongs to items[i]. The first
        // invalid item throws and the remaining items are not processed.
        val productIds = request.items.map { item ->
            if (item.sku.isBlank() || item.name.isBlank()) {
                // isBlank also rejects values that are only whitespace. This guarantees that the
                // trimmed sku and name passed below are never empty.
                throw ResponseStatusException(HttpStatus.BAD_REQUEST, "артикул и название обязательны")
            }
            // Values are trimmed before storage, so an sku sent as " A1 " is stored and mapped as
            // "A1".
            val productId = catalogWrite.upsertProduct(
                c = c,
                tenantId = principal.tenantId,
                sku = item.sku.trim(),
                name = item.name.trim(),
                tracksBatch = item.tracksBatch,
                tracksSerial = item.tracksSerial,
                // Вид не пришёл или не распознан — считаем обычным товаром.
                kind = ItemKind.parse(item.kind) ?: ItemKind.GOODS,
            )
            // A barcode whose trimmed code is empty is skipped without error. The other barcodes
            // of the same item are still created.
            item.barcodes.forEach { barcode ->
                val code = barcode.code.trim()
                if (code.isNotEmpty()) {
                    // A blank or whitespace-only barcode type becomes "EAN13". For example, type "
                    // " is stored as "EAN13".
                    catalogWrite.createBarcode(
                        c = c,
                        tenantId = principal.tenantId,
                        productId = productId,
                        code = code,
                        type = barcode.type.trim().ifBlank { "EAN13" },
                        packQtyMilli = barcode.packQtyMilli,
                    )
                }
            }
            // The mapping uses the same trimmed sku as the upsert, so the ERP code and the WMS sku
            // of pushed items are identical.
            integrations.mapSku(c, principal.tenantId, systemId, item.sku.trim(), productId)
            // The lambda's last expression gives the product id collected into productIds.
            productId
        }
        // count always equals items.size, because every item adds one entry, including items that
        // repeat an sku.
        mapOf("count" to productIds.size, "productIds" to productIds.map { it.toString() })
    }

    // --- Сопоставление -----------------------------------------------------

    /** Привязать WMS-товар к коду ERP вручную. Push справочника сопоставляет по `sku` сам. */
    @PostMapping("/catalog")
    @PreAuthorize("hasAnyRole('USER', 'INTEGRATION')")
    fun mapCatalog(@RequestBody request: CatalogMapRequest): Map<String, String> = scope.inTenant { c, principal ->
        val systemId = systemId(c, principal, request.systemCode)
        // productSku is the WMS-side article and is looked up in the tenant catalog. request.sku
        // is the ERP code and is passed on as given, without trimming.
        val product = catalog.findBySku(c, request.productSku)
            ?: throw ResponseStatusException(HttpStatus.NOT_FOUND, "товар не найден")
        // This attaches the ERP code to the found product within the resolved system.
        integrations.mapSku(c, principal.tenantId, systemId, request.sku, product.id)
        // The response echoes the ERP code and the WMS product id it now points to.
        mapOf("sku" to request.sku, "productId" to product.id.toString())
    }

    // --- Приём документа ----------------------------------------------------

    @PostMapping("/documents")
    @PreAuthorize("hasAnyRole('USER', 'INTEGRATION')")
    @ResponseStatus(HttpStatus.CREATED)
    fun ingest(@RequestBody request: InboundDocumentRequest): Map<String, String> = scope.inTenant { c, principal ->
        val type = DocumentType.parse(request.type)
            ?: throw ResponseStatusException(HttpStatus.BAD_REQUEST, "неизвестный тип")
        // The document type is parsed before this, so an unknown type yields 400 before the system
        // is even resolved.
        val inbound = InboundDocument(
            externalId = request.externalId,
            type = type,
            warehouseCode = request.warehouseCode,
            deviceHardwareId = request.deviceHardwareId,
            destWarehouseCode = request.destWarehouseCode,
            lines = request.lines.map {
                // Line fields are copied by position: sku, planned quantity in milli units, cell,
                // lot and expiry date.
                InboundLine(it.sku, it.plannedMilli, it.cell, it.lot, it.expiryOn)
            },
            sourceRef = request.sourceRef,
            reason = request.reason,
        )
        // The system is resolved after the request has been converted, so a missing or unknown
        // systemCode is reported only for a request whose type parsed.
        val systemId = systemId(c, principal, request.systemCode)
        // A domain error becomes 409, with the error's toString as the message. Success returns
        // the created id as a string.
        when (val outcome = integrations.ingest(c, principal.tenantId, systemId, inbound)) {
            // Конфликт приёма — 409.
            is DomainResult.Err ->
                throw ResponseStatusException(HttpStatus.CONFLICT, outcome.error.toString())
            is DomainResult.Ok -> mapOf("id" to outcome.value.toString())
        }
    }

    // --- Опрос: список и результат -------------------------------------------

    @GetMapping("/documents")
    @PreAuthorize("hasAnyRole('USER', 'INTEGRATION')")
    fun list(@RequestParam(required = false) systemCode: String?): List<Map<String, Any?>> =
        scope.inTenant { c, principal ->
            integrations.list(c, systemId(c, principal, systemCode)).map { it.toResponse() }
        }

    /**
     * The lookup takes both the resolved system and the externalId, so the same externalId is read
     * only within the caller's system. If there is no match, the answer is 404 with no message.
     */
    @GetMapping("/documents/{externalId}")
    @PreAuthorize("hasAnyRole('USER', 'INTEGRATION')")
    fun result(
        @PathVariable externalId: String,
        @RequestParam(required = false) systemCode: String?,
    ): Map<String, Any?> = scope.inTenant { c, principal ->
        val doc = integrations.result(c, systemId(c, principal, systemCode), externalId)
            ?: throw ResponseStatusException(HttpStatus.NOT_FOUND)
        // This returns the same map shape that list and ack produce.
        doc.toResponse()
    }

    /**
     * acknowledge returns the document view, or null when the system has no such externalId. Null
     * is turned into 404.
     */
    @PostMapping("/documents/{externalId}/ack")
    @PreAuthorize("hasAnyRole('USER', 'INTEGRATION')")
    fun ack(
        @PathVariable externalId: String,
        @RequestParam(required = false) systemCode: String?,
    ): Map<String, Any?> = scope.inTenant { c, principal ->
        val doc = integrations.acknowledge(c, systemId(c, principal, systemCode), externalId)
            ?: throw ResponseStatusException(HttpStatus.NOT_FOUND)
        // The response is the acknowledged document's view, in the same shape as result.
        doc.toResponse()
    }

    // --- Общее --------------------------------------------------------------

    /** Система запроса: у коннектора — его собственная, у ERP-пользователя — по `systemCode`. */
    private fun systemId(c: Connection, principal: WmsPrincipal, systemCode: String?): UUID =
        if (principal.type == PrincipalType.INTEGRATION) principal.subjectId
        else {
            // For non-connector principals, a missing systemCode is a 400 and an unknown one is a
            // 404. A connector's systemCode parameter is ignored and its own subjectId is used.
            if (systemCode == null) throw ResponseStatusException(HttpStatus.BAD_REQUEST, "укажите systemCode")
            // findSystem looks the code up through the tenant connection.
            integrations.findSystem(c, systemCode)?.id
                ?: throw ResponseStatusException(HttpStatus.NOT_FOUND, "система не найдена")
        }

    /**
     * documentId stays null in the map when the view has none, and is otherwise its string form.
     * Enum-like fields such as status and direction are placed as they are.
     */
    private fun ExternalDocumentView.toResponse(): Map<String, Any?> = mapOf(
        "externalId" to externalId,
        "documentId" to documentId?.toString(),
        "status" to status,
        "direction" to direction,
        "lines" to fact.lines.map {
            // Quantities keep their milli units unchanged, so actualMilli can be compared directly
            // with plannedMilli.
            mapOf(
                "sku" to it.sku,
                "name" to it.name,
                "plannedMilli" to it.plannedMilli,
                "actualMilli" to it.actualMilli,
                "discrepancyReason" to it.discrepancyReason,
                "cell" to it.cell,
                "lot" to it.lot,
                "expiryOn" to it.expiryOn,
            )
        },
        "codes" to fact.codes.map {
            // Each code is reduced to its identification, status and GTIN.
            mapOf("identification" to it.identification, "status" to it.status, "gtin" to it.gtin)
        },
        "serials" to fact.serials.map { mapOf("sku" to it.sku, "serial" to it.serial) },
    )
}
