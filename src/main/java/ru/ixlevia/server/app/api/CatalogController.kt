/*
 * Serves the tenant's product catalog under /v1/catalog: listing products and creating one by
 * hand. Both handlers run inside scope.inTenant, which supplies the context c and the principal.
 * Reads go through ProductCatalog and writes through CatalogProvisioning. After writing, the new
 * product is read back from the catalog so the response shows what was stored.
 */
package ru.ixlevia.server.app.api

import org.springframework.http.HttpStatus
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ResponseStatusException
import ru.ixlevia.domain.catalog.ItemKind
import ru.ixlevia.server.app.security.TenantScope
import ru.ixlevia.server.catalog.CatalogProvisioning
import ru.ixlevia.server.catalog.ProductCatalog

@RestController
@RequestMapping("/v1/catalog")
class CatalogController(
    private val scope: TenantScope,
    private val catalog: ProductCatalog,
    private val catalogWrite: CatalogProvisioning,
) {
    @GetMapping("/products")
    @PreAuthorize("hasAnyRole('USER', 'DEVICE')")
    fun products(): List<ProductResponse> = scope.inTenant { c, _ ->
        catalog.list(c).map {
            ProductResponse(
                it.id.toString(), it.sku, it.name, it.barcodes, it.tracksBatch, it.tracksSerial,
                it.packs.map { p -> PackBarcodeResponse(p.code, p.packQtyMilli) }, it.kind.name,
            )
        }
    }

    /** Ручное создание артикула оператором. */
    @PostMapping("/products")
    @PreAuthorize("hasRole('USER')")
    @ResponseStatus(HttpStatus.CREATED)
    fun upsert(@RequestBody body: UpsertProductRequest): ProductResponse = scope.inTenant { c, principal ->
        val sku = body.sku.trim()
        val name = body.name.trim()
        // The check runs after trimming, so a whitespace-only sku or name returns 400 before
        // anything is written.
        if (sku.isBlank() || name.isBlank()) {
            throw ResponseStatusException(HttpStatus.BAD_REQUEST, "Артикул и название обязательны")
        }
        // When parse yields null, the item is stored as GOODS.
        val kind = ItemKind.parse(body.kind) ?: ItemKind.GOODS
        val id = catalogWrite.upsertProduct(
            c, principal.tenantId, sku, name, body.tracksBatch, body.tracksSerial, kind,
        )
        // Привязка введённых штрихкодов; пустые коды пропускаются.
        body.barcodes.map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            // Every code is registered with the fixed type "EAN13", without any length or format
            // check here.
            catalogWrite.createBarcode(c, principal.tenantId, id, it, "EAN13")
        }
        // Re-reads the whole tenant list to find the new card; first throws NoSuchElementException
        // if the id is absent.
        val card = catalog.list(c).first { it.id == id }
        ProductResponse(
            card.id.toString(), card.sku, card.name, card.barcodes, card.tracksBatch, card.tracksSerial,
            card.packs.map { p -> PackBarcodeResponse(p.code, p.packQtyMilli) }, card.kind.name,
        )
    }
}
