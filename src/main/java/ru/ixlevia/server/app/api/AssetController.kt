/*
 * Serves the asset endpoints under /v1/assets, running each handler inside TenantScope.inTenant
 * and delegating to AssetService. Custodian ids arrive as strings and are parsed with
 * UUID.fromString, so a malformed id throws IllegalArgumentException, which ApiErrorHandler
 * answers with 400. DomainResult.Err from register or transfer becomes a 409 whose reason is the
 * error's text, and ApiErrorHandler copies it into the message field.
 */
package ru.ixlevia.server.app.api

import java.util.UUID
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
import ru.ixlevia.server.app.security.TenantScope
import ru.ixlevia.server.assets.AssetService

// ── Оборудование ───────────────────────────────────────────────────────────
// Регистрация, перечень, передача другому ответственному и инвентаризация.
// Доменные отказы (DomainResult.Err) отдаются клиенту как 409.
@RestController
@RequestMapping("/v1/assets")
class AssetController(
    private val scope: TenantScope,
    private val assets: AssetService,
) {
    /**
     * The custodian id is parsed while the call's arguments are built, so a bad UUID fails before
     * register runs; success returns only the new id as a string.
     */
    @PostMapping
    @PreAuthorize("hasRole('USER')")
    fun register(@RequestBody body: AssetBody): Map<String, String> = scope.inTenant { c, p ->
        when (val r = assets.register(c, p.tenantId, body.inventoryNumber, body.name, UUID.fromString(body.custodianId))) {
            is DomainResult.Err -> throw ResponseStatusException(HttpStatus.CONFLICT, r.error.toString())
            is DomainResult.Ok -> mapOf("id" to r.value.id.toString())
        }
    }

    @GetMapping
    @PreAuthorize("hasAnyRole('USER', 'DEVICE')")
    fun list(): List<Map<String, String>> = scope.inTenant { c, _ ->
        assets.list(c).map {
            // The custodian UUID is turned into a string, so every value in each map is a String.
            mapOf("inventoryNumber" to it.inventoryNumber, "name" to it.name, "custodianId" to it.custodianId.toString())
        }
    }

    /**
     * The inventory number comes from the path and the new custodian from the body; success echoes
     * the custodian id now stored on the asset.
     */
    @PostMapping("/{inventoryNumber}/transfer")
    @PreAuthorize("hasRole('USER')")
    fun transfer(
        @PathVariable inventoryNumber: String,
        @RequestBody body: TransferBody,
    ): Map<String, String> = scope.inTenant { c, p ->
        when (val r = assets.transfer(c, p.tenantId, inventoryNumber, UUID.fromString(body.toCustodianId))) {
            is DomainResult.Ok -> mapOf("custodianId" to r.value.custodianId.toString())
            is DomainResult.Err -> throw ResponseStatusException(HttpStatus.CONFLICT, r.error.toString())
        }
    }

    /**
     * Scanned numbers become a set before the audit, so repeats count once: [A1, A1, B2] is
     * audited as {A1, B2}.
     */
    @PostMapping("/audit")
    @PreAuthorize("hasAnyRole('USER', 'DEVICE')")
    fun audit(@RequestBody body: AuditBody): Map<String, Any?> = scope.inTenant { c, _ ->
        val result = assets.audit(c, UUID.fromString(body.custodianId), body.scanned.toSet())
        // Foreign entries are cut down to inventory number and custodian id, and clean carries the
        // result's isClean flag.
        mapOf(
            "present" to result.present,
            "missing" to result.missing,
            "foreign" to result.foreign.map { mapOf("inventoryNumber" to it.inventoryNumber, "custodianId" to it.custodianId) },
            "unknown" to result.unknown,
            "clean" to result.isClean,
        )
    }
}
