/*
 * Serves read-only metadata for the app shell: the deployment mode and public URL, the current
 * organization's details with the build version and any newer release, and the real state of each
 * integration. The two tenant-bound handlers run inside scope.inTenant, whose c argument goes on
 * to the tenant and endpoint lookups. The deployment mode is read here and again in шлюз, where it
 * decides whether the shared gateway host may be shown.
 */
package ru.ixlevia.server.app.api

import java.nio.file.Files
import java.nio.file.Path
import org.springframework.boot.info.BuildProperties
import org.springframework.http.HttpStatus
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ResponseStatusException
import ru.ixlevia.server.app.DeploymentMode
import ru.ixlevia.server.app.DeploymentProperties
import ru.ixlevia.server.app.KktSettings
import ru.ixlevia.server.app.MercurySettings
import ru.ixlevia.server.app.TrueApiSettings
import ru.ixlevia.server.app.UpdateCheck
import ru.ixlevia.server.app.UtmSettings
import ru.ixlevia.server.app.новееЧем
import ru.ixlevia.server.app.security.TenantScope
import ru.ixlevia.server.identity.TenantProvisioning
import ru.ixlevia.server.integration.OutboundEndpoint
import ru.ixlevia.server.integration.OutboundEndpoints

/** Режим развёртывания, версия и реквизиты текущей организации — для хрома приложения. */
@RestController
class MetaController(
    private val deployment: DeploymentProperties,
    private val scope: TenantScope,
    private val tenants: TenantProvisioning,
    private val trueApi: TrueApiSettings,
    private val utm: UtmSettings,
    private val mercury: MercurySettings,
    private val kkt: KktSettings,
    private val updates: UpdateCheck,
    private val endpoints: OutboundEndpoints,
    private val build: BuildProperties?,
) {
    /**
     * Unlike the other handlers here, this one has no PreAuthorize, and the mode enum name is
     * lowercased, so DeploymentMode.ONPREM is sent as "onprem".
     */
    @GetMapping("/v1/meta")
    fun meta(): DeploymentMetaResponse =
        DeploymentMetaResponse(
            mode = deployment.parsedMode().name.lowercase(),
            publicUrl = deployment.publicBaseUrl,
        )

    /** Реквизиты текущей организации + версия и обновление. */
    @GetMapping("/v1/org")
    @PreAuthorize("isAuthenticated()")
    fun organization(): OrganizationResponse = scope.inTenant { c, _ ->
        val info = tenants.currentTenant(c) ?: throw ResponseStatusException(HttpStatus.NOT_FOUND)
        // BuildProperties is nullable, so without build info the version becomes a fixed
        // placeholder, and that placeholder still goes into the newer-than comparison below.
        val версия = build?.version ?: "неизвестна"
        // A release is kept only when updates.latest() returns one and новееЧем finds it newer
        // than the current version; otherwise all three update fields below are null.
        val свежая = updates.latest()?.takeIf { новееЧем(it.version, версия) }
        // A blank summary is sent as null, and the hint, with its filesystem probe, is computed
        // only when a newer release was found.
        OrganizationResponse(info.id.toString(), info.name, info.code, версия,
            newerVersion = свежая?.version, newerSummary = свежая?.summary?.ifBlank { null },
            updateHint = if (свежая != null) подсказкаОбновления() else null)
    }

    /** Реальное состояние интеграций — по введённым данным подключения. «live/sandbox/none» по факту. */
    @GetMapping("/v1/meta/integrations")
    @PreAuthorize("hasRole('USER')")
    fun integrations(): List<IntegrationStateResponse> = scope.inTenant { c, _ ->
        val свои = endpoints.list(c).filter { it.baseUrl.isNotBlank() }.groupBy { it.kind }

        // The first four entries take their state from the shared base URL alone: blank gives
        // "sandbox" and anything else gives "live". Tenant endpoints only supply the host and the
        // count, and the last three entries are fixed at "none". For example, a blank shared UTM
        // URL with one tenant UTM endpoint gives "sandbox", that endpoint's host and a count of 1.
        // A kind with no endpoints, or only blank-URL ones dropped above, gets an empty list and a
        // count of 0.
        listOf(
            шлюз("marking",  "Честный знак",        trueApi.baseUrl, свои["TRUE_API"] ?: emptyList()),
            шлюз("egais",    "ЕГАИС",                utm.baseUrl,     свои["UTM"] ?: emptyList()),
            шлюз("mercury",  "Меркурий",             mercury.baseUrl, свои["MERCURY"] ?: emptyList()),
            шлюз("fiscal",   "Касса",                kkt.baseUrl,     свои["KKT"] ?: emptyList()),
            IntegrationStateResponse("edo",         "ЭДО",         "none"),
            IntegrationStateResponse("marketplace", "Маркетплейсы", "none"),
            IntegrationStateResponse("grain",       "ФГИС «Зерно»", "none"),
        )
    }

    /** Хост — из своего подключения организации, иначе из общего адреса (только on-prem). */
    private fun шлюз(id: String, title: String, baseUrl: String, свои: List<OutboundEndpoint>): IntegrationStateResponse =
        IntegrationStateResponse(
            id, title, if (baseUrl.isBlank()) "sandbox" else "live",
            свои.firstOrNull()?.let { хост(it.baseUrl) }
                ?: baseUrl.takeIf { it.isNotBlank() && deployment.parsedMode() == DeploymentMode.ONPREM }
                    ?.let { хост(it) },
            свои.size,
        )

    /** Как обновиться — зависит от того, где развёрнуто. deb-пакет кладёт бинарь в `/opt/wms/runtime`. */
    private fun подсказкаОбновления(): String {
        // runCatching turns any error from the existence check into false, so only a present
        // packaged java binary selects the apt hint.
        val изПакета = runCatching { Files.exists(Path.of("/opt/wms/runtime/bin/java")) }.getOrDefault(false)
        return if (изПакета)
            "Обновить пакетом: sudo apt install ./wms_<версия>_amd64.deb"
        else "Остановить службу, заменить wms.jar, запустить службу"
    }
}
