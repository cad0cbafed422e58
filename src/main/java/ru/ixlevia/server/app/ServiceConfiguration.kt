/*
 * Wires the application's service layer as Spring beans, each built by a direct constructor call
 * on a JDBC-backed implementation. Spring orders creation from method parameters, so the shared
 * DocumentService, ProductCatalog and StockLedger exist before the integration, marketplace,
 * constructor and sync beans that take them. Four external clients (marking, UTM, Mercury, KKT)
 * are chosen once at bean creation from their settings: a blank baseUrl gives a sandbox object,
 * otherwise an HTTP client. The matching JDBC service gets whichever client was chosen through its
 * interface. Enabled property classes are bound before these methods read them, and method
 * security is switched on for annotated beans.
 */
package ru.ixlevia.server.app

import javax.sql.DataSource
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity
import ru.ixlevia.server.analytics.AnalyticsService
import ru.ixlevia.server.analytics.JdbcAnalyticsService
import ru.ixlevia.server.app.security.SecurityProperties
import ru.ixlevia.server.assets.AssetService
import ru.ixlevia.server.assets.JdbcAssetService
import ru.ixlevia.server.catalog.CatalogProvisioning
import ru.ixlevia.server.catalog.JdbcCatalogProvisioning
import ru.ixlevia.server.catalog.JdbcProductCatalog
import ru.ixlevia.server.catalog.ProductCatalog
import ru.ixlevia.server.constructor.ConstructorService
import ru.ixlevia.server.constructor.JdbcConstructorService
import ru.ixlevia.server.documents.DocumentService
import ru.ixlevia.server.documents.JdbcDocumentService
import ru.ixlevia.server.documents.JdbcPickBatchService
import ru.ixlevia.server.documents.PickBatchService
import ru.ixlevia.server.edo.EdoService
import ru.ixlevia.server.edo.JdbcEdoService
import ru.ixlevia.server.egais.EgaisService
import ru.ixlevia.server.egais.HttpUtmClient
import ru.ixlevia.server.egais.JdbcEgaisService
import ru.ixlevia.server.egais.SandboxUtmClient
import ru.ixlevia.server.egais.UtmClient
import ru.ixlevia.server.fiscal.FiscalService
import ru.ixlevia.server.fiscal.HttpKktDriver
import ru.ixlevia.server.fiscal.JdbcFiscalService
import ru.ixlevia.server.fiscal.KktDriver
import ru.ixlevia.server.fiscal.SandboxKktDriver
import ru.ixlevia.server.grain.GrainService
import ru.ixlevia.server.grain.JdbcGrainService
import ru.ixlevia.server.identity.IdentityService
import ru.ixlevia.server.identity.JdbcIdentityService
import ru.ixlevia.server.identity.JdbcSetupProfiles
import ru.ixlevia.server.identity.JdbcTenantProvisioning
import ru.ixlevia.server.identity.SetupProfiles
import ru.ixlevia.server.identity.TenantProvisioning
import ru.ixlevia.server.integration.IntegrationService
import ru.ixlevia.server.integration.JdbcIntegrationService
import ru.ixlevia.server.integration.JdbcOutboundEndpoints
import ru.ixlevia.server.integration.OutboundEndpoints
import ru.ixlevia.server.integration.SecretBox
import ru.ixlevia.server.marketplace.JdbcMarketplaceService
import ru.ixlevia.server.marketplace.MarketplaceService
import ru.ixlevia.server.marking.HttpTrueApi
import ru.ixlevia.server.marking.JdbcMarkingService
import ru.ixlevia.server.marking.MarkingService
import ru.ixlevia.server.marking.SandboxTrueApi
import ru.ixlevia.server.marking.TrueApi
import ru.ixlevia.server.mercury.HttpMercuryGateway
import ru.ixlevia.server.mercury.JdbcMercuryService
import ru.ixlevia.server.mercury.MercuryGateway
import ru.ixlevia.server.mercury.MercuryService
import ru.ixlevia.server.mercury.SandboxMercuryGateway
import ru.ixlevia.server.sync.SyncService
import ru.ixlevia.server.warehouse.JdbcPackagingService
import ru.ixlevia.server.warehouse.JdbcPackingListService
import ru.ixlevia.server.warehouse.JdbcStockLedger
import ru.ixlevia.server.warehouse.JdbcWarehouseProvisioning
import ru.ixlevia.server.warehouse.PackagingService
import ru.ixlevia.server.warehouse.PackingListService
import ru.ixlevia.server.warehouse.StockLedger
import ru.ixlevia.server.warehouse.WarehouseProvisioning

/**
 * Сборка сервисов приложения на JDBC-реализациях.
 *
 * Внешние клиенты ([TrueApi], УТМ, Меркурий, ККТ) выбираются по конфигурации: пустой базовый URL —
 * песочница без сети, заданный — HTTP-клиент.
 */
@Configuration
@EnableMethodSecurity
@EnableConfigurationProperties(
    UpdateSettings::class,
    TrueApiSettings::class,
    UtmSettings::class,
    MercurySettings::class,
    KktSettings::class,
    DeploymentProperties::class,
)
class ServiceConfiguration {

    /**
     * These constructors take no arguments, so nothing from this configuration is injected into
     * them; another implementation only has to satisfy the same interface.
     */
    @Bean fun identityService(): IdentityService = JdbcIdentityService()
    @Bean fun tenantProvisioning(): TenantProvisioning = JdbcTenantProvisioning()
    @Bean fun setupProfiles(): SetupProfiles = JdbcSetupProfiles()
    @Bean fun catalogProvisioning(): CatalogProvisioning = JdbcCatalogProvisioning()

    @Bean fun warehouseProvisioning(): WarehouseProvisioning = JdbcWarehouseProvisioning()
    /**
     * StockLedger is a single shared instance: integrationService receives it as warehouses and
     * syncService as stock.
     */
    @Bean fun stockLedger(): StockLedger = JdbcStockLedger()
    /**
     * PackagingService is reused only by syncService among the beans here.
     */
    @Bean fun packagingService(): PackagingService = JdbcPackagingService()
    @Bean fun assetService(): AssetService = JdbcAssetService()
    @Bean fun packingListService(): PackingListService = JdbcPackingListService()
    @Bean fun pickBatchService(): PickBatchService = JdbcPickBatchService()

    /**
     * documentService and integrationService both get this same catalog instance through their
     * parameters.
     */
    @Bean fun productCatalog(): ProductCatalog = JdbcProductCatalog()

    /** Документы поверх справочника товаров. */
    @Bean
    fun documentService(catalog: ProductCatalog): DocumentService = JdbcDocumentService(catalog)

    /**
     * The check uses isBlank, so both "" and "   " select SandboxTrueApi and the token is ignored.
     * The singleton is built once, so changing wms.true-api.base-url takes effect only after a
     * restart.
     */
    @Bean fun trueApi(settings: TrueApiSettings): TrueApi = if (settings.baseUrl.isBlank()) {
        SandboxTrueApi()
    } else {
        // The token is passed as is; an empty token with a non-blank URL is not rejected here.
        HttpTrueApi(settings.baseUrl, settings.token)
    }

    /**
     * MarkingService sees only the TrueApi interface, so it runs unchanged on the sandbox or the
     * HTTP client.
     */
    @Bean fun markingService(trueApi: TrueApi): MarkingService = JdbcMarkingService(trueApi)

    /**
     * The parameter named warehouses receives the StockLedger bean, not WarehouseProvisioning.
     * Arguments are positional and must keep the constructor's order.
     */
    @Bean fun integrationService(
        documents: DocumentService, catalog: ProductCatalog,
        warehouses: StockLedger, identity: IdentityService,
    ): IntegrationService =
        JdbcIntegrationService(documents, catalog, warehouses, identity)

    @Bean fun outboundEndpoints(): OutboundEndpoints = JdbcOutboundEndpoints()

    /** Шифрователь секретов; ключ — dataKey, а если он пуст — jwtSecret. */
    @Bean fun secretBox(security: SecurityProperties): SecretBox =
        SecretBox(security.dataKey.ifBlank { security.jwtSecret })

    /**
     * Same blank check as trueApi, but only baseUrl is passed to HttpUtmClient; no token argument
     * is given.
     */
    @Bean fun utmClient(settings: UtmSettings): UtmClient =
        if (settings.baseUrl.isBlank()) SandboxUtmClient() else HttpUtmClient(settings.baseUrl)

    /**
     * EgaisService gets whichever UtmClient was chosen above, sandbox or HTTP.
     */
    @Bean fun egaisService(utm: UtmClient): EgaisService = JdbcEgaisService(utm)

    /** Меркурий. Пустой базовый URL — песочница; иначе HTTP-шлюз. */
    @Bean fun mercuryGateway(settings: MercurySettings): MercuryGateway =
        if (settings.baseUrl.isBlank()) SandboxMercuryGateway()
        else HttpMercuryGateway(settings.baseUrl, settings.token)

    /**
     * Receives the MercuryGateway picked from MercurySettings, so sandbox or network behaviour
     * follows that baseUrl.
     */
    @Bean fun mercuryService(gateway: MercuryGateway): MercuryService = JdbcMercuryService(gateway)

    @Bean fun grainService(): GrainService = JdbcGrainService()

    /** Касса. Пустой базовый URL — песочница; иначе ККТ через HTTP-драйвер. */
    @Bean fun kktDriver(settings: KktSettings): KktDriver =
        if (settings.baseUrl.isBlank()) SandboxKktDriver()
        else HttpKktDriver(settings.baseUrl, settings.token)

    /**
     * FiscalService works through the KktDriver interface; with a blank wms.kkt.base-url it gets
     * SandboxKktDriver.
     */
    @Bean fun fiscalService(kkt: KktDriver): FiscalService = JdbcFiscalService(kkt)

    @Bean fun edoService(): EdoService = JdbcEdoService()

    /**
     * MarketplaceService and ConstructorService share the one DocumentService instance that also
     * feeds integrationService and syncService.
     */
    @Bean fun marketplaceService(documents: DocumentService): MarketplaceService = JdbcMarketplaceService(documents)

    @Bean fun constructorService(documents: DocumentService): ConstructorService = JdbcConstructorService(documents)

    /**
     * AnalyticsService takes no dependencies here and is consumed by syncService.
     */
    @Bean fun analyticsService(): AnalyticsService = JdbcAnalyticsService()

    /** Синхронизация поверх учётных сервисов. */
    @Bean fun syncService(
        dataSource: DataSource,
        documents: DocumentService, stock: StockLedger, marking: MarkingService,
        egais: EgaisService, integration: IntegrationService,
        marketplace: MarketplaceService,
        analytics: AnalyticsService,
        packaging: PackagingService,
    ): SyncService =
        SyncService(dataSource, documents, stock, marking, egais, integration, marketplace, analytics, packaging)
}
