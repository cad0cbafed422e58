/*
 * REST endpoints under /v1/marking that run each call inside scope.inTenant, which supplies a
 * context c and the principal, and pass the work to MarkingService. POST /codes applies a raw code
 * for an operation kind, the two GET endpoints read one code or all codes, and POST /retry resends
 * pending operations and returns the result under "sent". Responses are flat string maps of
 * identification, status name and gtin, and the list also includes documentId. Errors surface as
 * ResponseStatusException: 400 for an unknown kind, 409 for a domain error and 404 for a missing
 * code. Retry needs the USER role, while the other endpoints accept USER or DEVICE.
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
import ru.ixlevia.domain.marking.Cis
import ru.ixlevia.domain.marking.MarkingKind
import ru.ixlevia.server.app.security.TenantScope
import ru.ixlevia.server.marking.MarkingService

/**
 * Маркировка: приём, поиск и повторная отправка кодов через [MarkingService].
 */
@RestController
@RequestMapping("/v1/marking")
class MarkingController(
    private val scope: TenantScope,
    private val marking: MarkingService,
) {
    /** Принять код маркировки для операции из запроса. */
    @PostMapping("/codes")
    @PreAuthorize("hasAnyRole('USER', 'DEVICE')")
    fun apply(@RequestBody request: MarkingRequest): Map<String, String> =
        scope.inTenant { c, principal ->
            val kind = MarkingKind.entries.find { it.name == request.kind.uppercase() }
                ?: throw ResponseStatusException(HttpStatus.BAD_REQUEST, "неизвестная операция")
            // The kind was matched by uppercasing the request text against the enum names, so
            // "receive" selects RECEIVE. Ids are parsed with UUID.fromString, which throws on
            // malformed text. A missing clientOperationId gets a fresh random UUID on every call,
            // so resending the same request without one yields a new operation id each time.
            when (val outcome = marking.apply(c, principal.tenantId, request.documentId?.let { UUID.fromString(it) }, request.raw, kind, request.clientOperationId?.let { UUID.fromString(it) } ?: UUID.randomUUID())) {
                is DomainResult.Ok -> mapOf("identification" to outcome.value.identification, "status" to outcome.value.status.name, "gtin" to outcome.value.gtin)
                is DomainResult.Err -> throw ResponseStatusException(HttpStatus.CONFLICT, outcome.error.toString())
            }
        }

    /** Код по идентификации. */
    @GetMapping("/codes/{identification}")
    @PreAuthorize("hasAnyRole('USER', 'DEVICE')")
    fun get(@PathVariable identification: String): Map<String, String> =
        scope.inTenant { c, _ ->
            val parsed = Cis.parse(identification)
            // If Cis.parse fails, the lookup uses the raw path value unchanged.
            val ident = if (parsed is DomainResult.Ok) parsed.value.identification else identification
            // A null result from find becomes a 404.
            marking.find(c, ident)?.let { mapOf("identification" to it.identification, "status" to it.status.name, "gtin" to it.gtin) }
                ?: throw ResponseStatusException(HttpStatus.NOT_FOUND)
        }

    /** Коды тенанта. */
    @GetMapping("/codes")
    @PreAuthorize("hasAnyRole('USER', 'DEVICE')")
    fun list(): List<Map<String, String?>> =
        scope.inTenant { c, _ -> marking.list(c).map { mapOf("identification" to it.identification, "status" to it.status.name, "gtin" to it.gtin, "documentId" to it.documentId?.toString()) } }

    /** Дослать отложенные операции. */
    @PostMapping("/retry")
    @PreAuthorize("hasRole('USER')")
    fun retry(): Map<String, String> =
        scope.inTenant { c, _ -> mapOf("sent" to marking.retryPending(c).toString()) }
}
