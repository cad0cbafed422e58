package ru.ixlevia.server.app.api

import java.sql.Connection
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
import ru.ixlevia.server.app.security.TenantScope
import ru.ixlevia.server.app.wizard.SetupView
import ru.ixlevia.server.app.wizard.СостояниеСистемы
import ru.ixlevia.server.app.wizard.собратьВид
import ru.ixlevia.server.documents.DocumentService
import ru.ixlevia.server.identity.SetupProfiles
import ru.ixlevia.server.identity.TenantProvisioning
import ru.ixlevia.server.integration.IntegrationService
import ru.ixlevia.server.integration.OutboundEndpoints

/** Шаги мастера, которые нельзя отложить: склад и устройство. */
internal val НЕОТКЛАДЫВАЕМЫЕ = setOf("warehouse", "device")

/**
 * Мастер первого запуска: ответы на вопросы, отложенные шаги и состояние систем.
 */
@RestController
@RequestMapping("/v1/setup")
class SetupController(
    private val scope: TenantScope,
    private val profiles: SetupProfiles,
    private val tenants: TenantProvisioning,
    private val endpoints: OutboundEndpoints,
    private val integrations: IntegrationService,
    private val documents: DocumentService,
) {
    /** Текущий вид мастера. */
    @GetMapping
    @PreAuthorize("hasRole('USER')")
    fun view(): SetupView = scope.inTenant { c, _ -> собратьВид(profiles.load(c), состояние(c)) }

    /** Ответы первых вопросов; мастер пересчитывается сразу. */
    @PutMapping("/answers")
    @PreAuthorize("hasRole('USER')")
    fun answers(@RequestBody body: SetupAnswersRequest): SetupView = scope.inTenant { c, p ->
        val было = profiles.load(c)
        // Goods are trimmed, empty entries dropped, and repeats collapse into a set. Every other
        // profile field keeps its stored value through copy.
        profiles.save(c, p.tenantId, было.copy(
            goods = body.goods.map { it.trim() }.filter { it.isNotEmpty() }.toSet(),
            hasCashbox = body.hasCashbox, hasOneC = body.hasOneC,
        ))
        // The profile is read back after saving, so the returned view shows what was actually
        // stored.
        собратьВид(profiles.load(c), состояние(c))
    }

    /** Отметка, назван ли склад. */
    @PostMapping("/warehouse-named")
    @PreAuthorize("hasRole('USER')")
    fun warehouseNamed(@RequestBody body: WarehouseNamedRequest): SetupView = scope.inTenant { c, p ->
        profiles.save(c, p.tenantId, profiles.load(c).copy(warehouseNamed = body.named))
        собратьВид(profiles.load(c), состояние(c))
    }

    /** Отложить дополнительный шаг; обязательные шаги отложить нельзя. */
    @PostMapping("/steps/{id}/skip")
    @PreAuthorize("hasRole('USER')")
    fun skip(@PathVariable id: String): SetupView = scope.inTenant { c, p ->
        if (id in НЕОТКЛАДЫВАЕМЫЕ)
            // Required steps are refused before the profile is even loaded, so they can never
            // enter the skipped list.
            throw ResponseStatusException(HttpStatus.BAD_REQUEST, "этот шаг отложить нельзя")
        val было = profiles.load(c)
        val вид = собратьВид(было, состояние(c))
        // Only a step present in the current view can be skipped. An unknown id gives 404 and
        // nothing is saved.
        if (вид.steps.none { it.id == id })
            throw ResponseStatusException(HttpStatus.NOT_FOUND, "такого шага нет")
        // Only the skipped field changes; the rest of the profile is carried over from the load
        // above.
        profiles.save(c, p.tenantId, было.copy(skipped = было.skipped + id))
        собратьВид(profiles.load(c), состояние(c))
    }

    /** Закрыть мастер. */
    @PostMapping("/close")
    @PreAuthorize("hasRole('USER')")
    fun close(): SetupView = scope.inTenant { c, p ->
        profiles.save(c, p.tenantId, profiles.load(c).copy(wizardClosed = true))
        // Closing only sets the flag; the view is still rebuilt and returned like the other
        // endpoints.
        собратьВид(profiles.load(c), состояние(c))
    }

    /** Состояние систем: активные устройства, наличие документов, исходящие и входящие интеграции. */
    private fun состояние(c: Connection) = СостояниеСистемы(
        tenants.listDevices(c).any { it.active && it.lastSeenAt != null },
        documents.latestChange(c) != null,
        endpoints.list(c).filter { it.baseUrl.isNotBlank() }.map { it.kind }.toSet(),
        integrations.listAllSystems(c).filter { it.active && it.kind == "ONE_C" && integrations.hasInbound(c, it.id) }
            .map { it.code }.toSet(),
    )
}
