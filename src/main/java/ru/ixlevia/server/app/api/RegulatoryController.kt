/*
 * Exposes `/v1` HTTP endpoints for the EGAIS, Mercury, grain, fiscal, EDO and marketplace
 * registries, for operation templates and for the analytics dashboard. Spring's `@PreAuthorize`
 * limits each endpoint to certain roles. Each handler runs inside `scope.inTenant`, which passes a
 * context `c` and a principal `p`. Write calls also pass `p.tenantId` on to the service. A handler
 * parses request strings into UUIDs, calls one service, and turns the service's `DomainResult`
 * into a string-keyed map through `value` or `unwrap`. A failed result becomes 409 CONFLICT,
 * except in `instantiate`, which answers 404.
 */
package ru.ixlevia.server.app.api

import java.util.UUID

import kotlinx.serialization.json.JsonPrimitive
import org.springframework.http.HttpStatus
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ResponseStatusException

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.document.DocumentType
import ru.ixlevia.domain.egais.EgaisRules
import ru.ixlevia.domain.egais.WaybillOutcome
import ru.ixlevia.server.analytics.AnalyticsService
import ru.ixlevia.server.app.security.TenantScope
import ru.ixlevia.server.constructor.ConstructorService
import ru.ixlevia.server.documents.DocumentService
import ru.ixlevia.server.edo.EdoService
import ru.ixlevia.server.egais.EgaisService
import ru.ixlevia.server.fiscal.FiscalService
import ru.ixlevia.server.grain.GrainService
import ru.ixlevia.server.identity.TenantProvisioning
import ru.ixlevia.server.marketplace.MarketplaceService
import ru.ixlevia.server.marking.MarkingService
import ru.ixlevia.server.mercury.MercuryService

/** EGAIS, «Меркурий», зерно, ОФД, ЭДО, маркетплейсы, конструктор операций, аналитика. */
@RestController
@RequestMapping("/v1")
class RegulatoryController(
    private val scope: TenantScope,
    private val egais: EgaisService,
    private val mercury: MercuryService,
    private val grain: GrainService,
    private val fiscal: FiscalService,
    private val edo: EdoService,
    private val marketplace: MarketplaceService,
    private val constructor: ConstructorService,
    private val analytics: AnalyticsService,
    private val marking: MarkingService,
    private val documents: DocumentService,
    private val devices: TenantProvisioning,
) {

    // --- EGAIS ---

    @PostMapping("/egais/marks")
    @PreAuthorize("hasAnyRole('USER', 'DEVICE')")
    fun egaisMark(@RequestBody b: MarkBody) = scope.inTenant { c, p ->
        unwrap(egais.registerMark(c, p.tenantId, b.documentId?.let(UUID::fromString), b.mark))
    }

    /**
     * `expectedMarks` is turned into a set, so duplicate marks in the request collapse into one.
     * `documentId` is optional, and a malformed UUID string makes `UUID.fromString` throw before
     * the service is called.
     */
    @PostMapping("/egais/waybills")
    @PreAuthorize("hasRole('USER')")
    fun waybill(@RequestBody b: WaybillBody) = scope.inTenant { c, p ->
        val id = egais.acceptWaybill(
            c, p.tenantId, b.wbRegId, b.documentId?.let(UUID::fromString), b.kind, b.expectedMarks.toSet())
        // `acceptWaybill` returns the id directly rather than a `DomainResult`, so there is no
        // conflict mapping here. The id is only turned into a string.
        mapOf("id" to id.toString())
    }

    @GetMapping("/egais/waybills")
    @PreAuthorize("hasRole('USER')")
    fun egaisWaybills() = scope.inTenant { c, _ ->
        egais.listWaybills(c).map {
            // Each waybill becomes a flat map. `documentId` is null when the waybill is not linked
            // to a document.
            mapOf("wbRegId" to it.wbRegId, "kind" to it.kind, "status" to it.status,
                "documentId" to it.documentId?.toString())
        }
    }

    @GetMapping("/egais/waybills/{wbRegId}/reconciliation")
    @PreAuthorize("hasAnyRole('USER', 'DEVICE')")
    fun reconciliation(@PathVariable wbRegId: String) = scope.inTenant { c, _ ->
        val r = value(egais.reconcileWaybill(c, wbRegId))
        // `value` has already turned an error into a 409. The three mark sets are sorted so the
        // response order is stable. `suggested` is the name of the outcome that
        // `EgaisRules.suggestOutcome` picks for this same reconciliation.
        mapOf(
            "matched" to r.matched.sorted(),
            "missing" to r.missing.sorted(),
            "unexpected" to r.unexpected.sorted(),
            "complete" to r.isComplete,
            "suggested" to EgaisRules.suggestOutcome(r).name,
        )
    }

    /**
     * The `outcome` key is upper-cased and then compared with the enum entry names. For example,
     * "partial" matches an entry named PARTIAL. A missing or unknown value gives 400 before the
     * service is called.
     */
    @PostMapping("/egais/waybills/{wbRegId}/close")
    @PreAuthorize("hasRole('USER')")
    fun closeWaybill(@PathVariable wbRegId: String, @RequestBody body: Map<String, String>) =
        scope.inTenant { c, _ ->
            val outcome = WaybillOutcome.entries.firstOrNull { it.name == body["outcome"]?.uppercase() }
                ?: throw ResponseStatusException(HttpStatus.BAD_REQUEST, "неизвестный итог приёмки")
            // The response echoes the name of the outcome that `closeWaybill` returns, which may
            // differ from the requested one.
            mapOf("outcome" to value(egais.closeWaybill(c, wbRegId, outcome)).name)
        }

    /**
     * Whatever `sendPending` returns is sent back as its string form under `sent`.
     */
    @PostMapping("/egais/send")
    @PreAuthorize("hasRole('USER')")
    fun sendEgais() = scope.inTenant { c, _ -> mapOf("sent" to egais.sendPending(c).toString()) }

    // --- Меркурий ---

    @PostMapping("/mercury/vsd")
    @PreAuthorize("hasRole('USER')")
    fun vsd(@RequestBody b: VsdBody) = scope.inTenant { c, p ->
        unwrap(mercury.register(c, p.tenantId, b.vsdUuid, b.documentId?.let(UUID::fromString)))
    }

    /**
     * Outstanding VSD records are listed with their status and, when linked, their document id as
     * a string.
     */
    @GetMapping("/mercury/vsd/outstanding")
    @PreAuthorize("hasRole('USER')")
    fun outstandingVsd() = scope.inTenant { c, _ ->
        mercury.listOutstanding(c).map { mapOf("vsdUuid" to it.vsdUuid,
            "status" to it.status, "documentId" to it.documentId?.toString()) }
    }

    /**
     * Only `vsdUuid` is read from the body here. `documentId` is ignored, and no tenant id is
     * passed.
     */
    @PostMapping("/mercury/vsd/utilize")
    @PreAuthorize("hasRole('USER')")
    fun utilize(@RequestBody b: VsdBody) = scope.inTenant { c, _ ->
        unwrap(mercury.utilize(c, b.vsdUuid))
    }

    // --- Зерно ---

    @PostMapping("/grain/lots")
    @PreAuthorize("hasRole('USER')")
    fun grain(@RequestBody b: GrainBody) = scope.inTenant { c, p ->
        unwrap(grain.register(c, p.tenantId, b.lotNumber, b.crop, b.massMilli, b.sdiz,
            b.documentId?.let(UUID::fromString)))
    }

    // --- ОФД ---

    @PostMapping("/fiscal/receipts")
    @PreAuthorize("hasRole('USER')")
    fun fiscal(@RequestBody b: FiscalBody) = scope.inTenant { c, p ->
        val docId = UUID.fromString(b.documentId)
        // A blank payload is treated as "{}". Only the exact text "{}" triggers generation, so "{
        // }" or any other payload passes through unchanged. For example, a document with marks A
        // and B gets `{"codes":["A","B"]}`.
        val payload = b.payload.ifBlank { "{}" }.let { given ->
            if (given != "{}") given
            else {
                // `JsonPrimitive(...).toString()` writes each identification as a quoted and
                // escaped JSON string, so quotes inside a code cannot break the payload. A
                // document with no marks yields `{"codes":[]}`.
                val items = marking.listByDocument(c, docId)
                    .joinToString(",") { JsonPrimitive(it.identification).toString() }
                """{"codes":[$items]}"""
            }
        }
        // The receipt is issued with either the caller's payload or the generated one. Any service
        // error becomes 409.
        unwrap(fiscal.issue(c, p.tenantId, docId, payload))
    }

    // --- ЭДО ---

    @PostMapping("/edo/documents")
    @PreAuthorize("hasRole('USER')")
    fun edo(@RequestBody b: EdoBody) = scope.inTenant { c, p ->
        unwrap(edo.prepare(c, p.tenantId, UUID.fromString(b.documentId), b.kind, b.title))
    }

    // --- маркетплейсы ---

    @PostMapping("/marketplace/orders")
    @PreAuthorize("hasAnyRole('USER', 'INTEGRATION')")
    fun order(@RequestBody b: MarketplaceBody) = scope.inTenant { c, p ->
        unwrap(marketplace.ingest(
            c, p.tenantId, b.marketplace, b.externalId, UUID.fromString(b.warehouseId),
            UUID.fromString(b.deviceId), b.planned.mapKeys { UUID.fromString(it.key) }))
    }

    /**
     * Orders are listed per marketplace and external id. `documentId` is null until a document is
     * attached.
     */
    @GetMapping("/marketplace/orders")
    @PreAuthorize("hasAnyRole('USER', 'INTEGRATION')")
    fun orders() = scope.inTenant { c, _ ->
        marketplace.list(c).map { mapOf("marketplace" to it.marketplace,
            "externalId" to it.externalId, "documentId" to it.documentId?.toString(),
            "status" to it.status) }
    }

    // --- просмотр реестров ---

    @GetMapping("/grain/lots")
    @PreAuthorize("hasRole('USER')")
    fun grainLots() = scope.inTenant { c, _ ->
        grain.list(c).map { mapOf("lotNumber" to it.lotNumber, "crop" to it.crop,
            "massMilli" to it.massMilli.toString(), "sdiz" to it.sdiz) }
    }

    /**
     * Receipts are projected with the document id as a string. `fiscalSign` is passed through as
     * stored.
     */
    @GetMapping("/fiscal/receipts")
    @PreAuthorize("hasRole('USER')")
    fun fiscalReceipts() = scope.inTenant { c, _ ->
        fiscal.list(c).map { mapOf("documentId" to it.documentId.toString(), "status" to it.status,
            "fiscalSign" to it.fiscalSign) }
    }

    /**
     * EDO documents are listed by document id, kind and status.
     */
    @GetMapping("/edo/documents")
    @PreAuthorize("hasRole('USER')")
    fun edoDocuments() = scope.inTenant { c, _ ->
        edo.list(c).map { mapOf("documentId" to it.documentId.toString(), "kind" to it.kind,
            "status" to it.status) }
    }

    /**
     * This reuses `EdoBody`, but only `documentId` is read. `kind` and `title` are ignored when
     * marking a document signed.
     */
    @PostMapping("/edo/documents/sign")
    @PreAuthorize("hasRole('USER')")
    fun edoSign(@RequestBody b: EdoBody) = scope.inTenant { c, _ ->
        unwrap(edo.markSigned(c, UUID.fromString(b.documentId)))
    }

    // --- конструктор операций ---

    @PostMapping("/constructor/templates")
    @PreAuthorize("hasRole('USER')")
    fun template(@RequestBody b: TemplateBody) = scope.inTenant { c, p ->
        val type = DocumentType.parse(b.type) ?: throw ResponseStatusException(HttpStatus.BAD_REQUEST)
        // If `DocumentType.parse` returned null, the request has already failed with a bare 400.
        // Any result of `save` is ignored.
        constructor.save(c, p.tenantId, b.code, b.name, type, b.spec)
        // The response only echoes the requested code. It does not confirm what was stored.
        mapOf("code" to b.code)
    }

    @PostMapping("/constructor/instantiate")
    @PreAuthorize("hasRole('USER')")
    fun instantiate(@RequestBody b: InstantiateBody) = scope.inTenant { c, p ->
        val r = constructor.instantiate(
            c, p.tenantId, b.code, UUID.fromString(b.warehouseId), UUID.fromString(b.deviceId),
            b.planned.mapKeys { UUID.fromString(it.key) })
        // Unlike the other writes, an error here becomes 404 NOT_FOUND. On success the new id is
        // returned as a string.
        when (r) {
            is DomainResult.Ok -> mapOf("id" to r.value.toString())
            is DomainResult.Err -> throw ResponseStatusException(HttpStatus.NOT_FOUND, r.error.toString())
        }
    }

    /**
     * Each template is returned with its document type name and its raw `spec`.
     */
    @GetMapping("/constructor/templates")
    @PreAuthorize("hasRole('USER')")
    fun templates() = scope.inTenant { c, _ ->
        constructor.list(c).map { mapOf("code" to it.code, "name" to it.name,
            "type" to it.documentType.name, "spec" to it.spec) }
    }

    // --- аналитика ---

    /** Дашборд: события и производительность ТСД по устройствам. */
    @GetMapping("/analytics/dashboard")
    @PreAuthorize("hasRole('USER')")
    fun dashboard() = scope.inTenant { c, _ ->
        val hardwareIds = devices.listDevices(c).associate { it.id to it.hardwareId }
        // `hardwareIds` is built once from the device list. A device that appears in the
        // completion stats but not in that list is shown with "—" as its hardware id.
        mapOf(
            "events" to analytics.dashboard(c).events,
            "performance" to documents.completionStats(c).map { s ->
                mapOf(
                    "deviceId" to s.deviceId.toString(),
                    "hardwareId" to (hardwareIds[s.deviceId] ?: "—"),
                    "completedDocuments" to s.completedDocuments,
                    "lines" to s.lines,
                    "medianSeconds" to s.medianSeconds,
                )
            },
        )
    }

    /**
     * This is for callers that need the typed success value itself. It throws 409 CONFLICT with
     * the error's string form on failure.
     */
    private fun <T : Any> value(result: DomainResult<T>): T = when (result) {
        is DomainResult.Ok -> result.value
        is DomainResult.Err -> throw ResponseStatusException(HttpStatus.CONFLICT, result.error.toString())
    }

    /** Ответ интеграций неоднороден (data-class / id): поля отдаём как есть, id или строку — под ключом id. */
    private fun unwrap(result: DomainResult<*>): Map<String, String?> = when (result) {
        is DomainResult.Err -> throw ResponseStatusException(HttpStatus.CONFLICT, result.error.toString())
        is DomainResult.Ok -> when (val value = result.value) {
            // A null success value becomes `{"ok":"true"}`. A UUID or String becomes `{"id":...}`.
            // Any other object is flattened field by field.
            null -> mapOf("ok" to "true")
            is UUID, is String -> mapOf("id" to value.toString())
            else -> value.toFieldMap()
        }
    }

    /**
     * Reflection reads only the fields declared on the runtime class, not inherited ones. It skips
     * a field named `Companion` and forces access to private fields. Each value is its
     * `toString()`, and nulls are kept as null.
     */
    private fun Any.toFieldMap(): Map<String, String?> =
        javaClass.declaredFields
            .filter { it.name != "Companion" }
            .associate { it.isAccessible = true; it.name to it.get(this)?.toString() }
}
