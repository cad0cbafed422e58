/*
 * REST endpoints for one package, addressed by its code in the path: record a product unit's
 * content, seal the packing list, read the current list, and check scanned codes against it. Each
 * handler runs inside scope.inTenant, which supplies a Connection and a principal, and hands the
 * work to PackingListService. Any DomainResult.Err from parsing or from the service becomes a 400
 * through badRequest. A sealed or current list is mapped to its response by the private toResponse
 * extension.
 */
package ru.ixlevia.server.app.api

import java.sql.Connection
import java.util.UUID

import org.springframework.http.HttpStatus
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ResponseStatusException

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.packaging.PackedUnit
import ru.ixlevia.domain.packaging.PackingList
import ru.ixlevia.domain.value.ExpiryDate
import ru.ixlevia.server.app.security.TenantScope
import ru.ixlevia.server.warehouse.PackingListService

/**
 * Every route sits under /v1/packages/{code}, and the roles are checked per method by
 * PreAuthorize.
 */
@RestController
@RequestMapping("/v1/packages")
class PackingListController(
    private val scope: TenantScope,
    private val lists: PackingListService,
) {
    /** Record a product in the package, with its lot/expiry/serial. */
    @PutMapping("/{code}/content")
    @PreAuthorize("hasRole('USER')")
    fun setContent(@PathVariable code: String, @RequestBody request: UnitContentRequest): Map<String, String> =
        scope.inTenant { c: Connection, p ->
            val expiry = request.expiryOn?.takeIf { it.isNotBlank() }?.let {
                // A blank or missing expiry becomes null before parsing, so only non-blank text
                // reaches ExpiryDate.parse, and a parse error is returned as a 400 carrying the
                // error's text.
                when (val parsed = ExpiryDate.parse(it)) { is DomainResult.Err -> throw badRequest(parsed.error); is DomainResult.Ok -> parsed.value }
            }
            // Blank lot and serial values become null, and the code is trimmed and uppercased, so
            // " ab1 " becomes "AB1".
            val unit = try {
                PackedUnit(
                    code.trim().uppercase(),
                    request.productId,
                    request.quantityMilli,
                    request.lotCode?.takeIf { it.isNotBlank() },
                    expiry,
                    request.serialNumber?.takeIf { it.isNotBlank() },
                )
            } catch (e: IllegalArgumentException) {
                // The PackedUnit constructor signals invalid input with IllegalArgumentException,
                // and its message is passed on as the 400 reason.
                throw ResponseStatusException(HttpStatus.BAD_REQUEST, e.message)
            }
            // The Ok value is discarded, and the reply holds only the normalized package code.
            when (val r = lists.recordUnitContent(c, p.tenantId, code, unit)) {
                is DomainResult.Err -> throw badRequest(r.error)
                is DomainResult.Ok -> mapOf("code" to code.trim().uppercase())
            }
        }

    /** Seal the package's packing list, optionally tied to a document. */
    @PostMapping("/{code}/packing-list")
    @PreAuthorize("hasRole('USER')")
    fun seal(@PathVariable code: String, @RequestBody(required = false) body: Map<String, String>?): PackingListResponse =
        scope.inTenant { c: Connection, p ->
            val documentId = body?.get("documentId")?.takeIf { it.isNotBlank() }
                ?.let { UUID.fromString(it) }
            // documentId comes from the optional body; a missing body, missing key or blank value
            // gives null. A malformed value makes UUID.fromString throw IllegalArgumentException,
            // which this method does not catch. The principal's subjectId is passed to seal as
            // well.
            when (val r = lists.seal(c, p.tenantId, code, documentId, p.subjectId)) {
                is DomainResult.Err -> throw badRequest(r.error)
                is DomainResult.Ok -> r.value.toResponse()
            }
        }

    /** The package's current packing list; 404 if there is none. */
    @GetMapping("/{code}/packing-list")
    @PreAuthorize("hasAnyRole('USER', 'DEVICE')")
    fun current(@PathVariable code: String): PackingListResponse =
        scope.inTenant { c: Connection, _ ->
            lists.current(c, code)?.toResponse()
                ?: throw ResponseStatusException(HttpStatus.NOT_FOUND, "лист не найден")
        }

    /** Verify scanned codes: missing / unexpected against the packing list. */
    @PostMapping("/{code}/packing-list/verify")
    @PreAuthorize("hasRole('USER')")
    fun verify(@PathVariable code: String, @RequestBody request: VerifyRequest): DiscrepancyResponse =
        scope.inTenant { c: Connection, _ ->
            when (val r = lists.verify(c, code, request.scannedCodes.toSet())) {
                is DomainResult.Err -> throw badRequest(r.error)
                is DomainResult.Ok -> DiscrepancyResponse(r.value.missing.sorted(), r.value.unexpected.sorted(), r.value.isClean)
            }
        }

    /**
     * error is typed Any, so the 400 reason is whatever its toString produces.
     */
    private fun badRequest(error: Any) = ResponseStatusException(HttpStatus.BAD_REQUEST, error.toString())

    /**
     * level is sent as the enum constant's name, and containedCodes are sorted so the order is
     * stable between calls.
     */
    private fun PackingList.toResponse() = PackingListResponse(
        packageCode = packageCode,
        level = level.name,
        totalMilli = totalQuantityMilli,
        lines = lines.map {
            // The arguments are positional and must follow PackingListLineResponse's constructor
            // order; a null expiry stays null instead of becoming an ISO string.
            PackingListLineResponse(it.productId, it.lot, it.expiry?.iso, it.quantityMilli, it.serials)
        },
        containedCodes = containedCodes.sorted(),
    )
}
