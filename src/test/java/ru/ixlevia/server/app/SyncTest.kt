/*
 * Drives terminal synchronisation end to end. Documents are created through the manager API, a
 * terminal sends operations to /v1/sync/outbox, and the results are checked in the change feed,
 * document views, stock and the regulatory registries. Operations are maps built by op, with scan
 * and complete as shorthands. They are sent one per request by send, or in batches by the ApiTest
 * outbox helper, whose results come back in the order the operations were sent. Quantities travel
 * in the Milli integer fields throughout.
 */
package ru.ixlevia.server.app

import com.fasterxml.jackson.databind.JsonNode
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Синхронизация терминала: лента изменений и очередь операций. */
class SyncTest : ApiTest() {

    /**
     * Pairs in extra are merged after the default fields, so they can add explicit lines or flags
     * such as requireCell and destWarehouseId; the new document's id is returned.
     */
    private fun document(warehouse: String, device: String, type: String, planned: Map<String, Long>, vararg extra: Pair<String, Any?>) =
        call("POST", "/v1/documents", mapOf("warehouseId" to warehouse, "deviceId" to device, "type" to type, "planned" to planned) + extra, manager)
            .body["id"].asText()

    /**
     * The caller chooses the clientOperationId, so a rejected operation can be resent under its
     * old id. Returns the single result.
     */
    private fun send(token: String, operationId: String, payload: Map<String, Any?>): JsonNode =
        call("POST", "/v1/sync/outbox", listOf(mapOf("clientOperationId" to operationId, "payload" to payload)), token).body[0]

    /**
     * Pairs in fields are merged after type and documentId.
     */
    private fun op(type: String, doc: String, vararg fields: Pair<String, Any>) = mapOf("type" to type, "documentId" to doc) + fields

    /**
     * extra carries optional cellCode, lotCode and expiryOn for the scanned line.
     */
    private fun scan(doc: String, product: String, qty: Long, vararg extra: Pair<String, String>) =
        op("SCAN", doc, "productId" to product, "quantityMilli" to qty, *extra)

    private fun complete(doc: String) = op("COMPLETE_DOCUMENT", doc)

    /**
     * Reads with the manager token unless a terminal or connector token is given.
     */
    private fun get(path: String, token: String = manager) = call("GET", path, token = token).body

    /**
     * Result types in the order the operations were sent.
     */
    private fun types(results: JsonNode) = results.map { it["type"].asText() }

    /** Поля узла строкой через пробел. */
    private fun fields(node: JsonNode, vararg names: String) = names.joinToString(" ") { node[it].asText() }

    /** Остаток склада строками «товар ячейка количество». */
    private fun stock(warehouse: String) = get("/v1/warehouses/$warehouse/stock").map { fields(it, "productId", "cell", "quantityMilli") }

    private fun view(doc: String) = get("/v1/documents/$doc")

    @Test
    fun `changes feed gives assigned documents with pick and place hints, products with packs and cells`() {
        val t = terminal()
        val wh = warehouse("F-10" to 10, "F-20" to 20)
        val (p, q) = product() to product()
        // p is received into F-20 with lot L-7 and an expiry, so later pick and place hints can
        // point at that stock.
        val received = document(wh, t.id, "RECEIPT", mapOf(p to 5000L))
        outbox(t.token, scan(received, p, 5000, "cellCode" to "F-20", "lotCode" to "L-7", "expiryOn" to "2031-05-01"), complete(received))
        val ship = document(wh, t.id, "SHIPMENT", mapOf(p to 2000L))
        // The first receipt is completed and the shipment and second receipt stay open, so the
        // feed should list only the last two.
        val receipt = document(wh, t.id, "RECEIPT", mapOf(p to 1000L, q to 1000L))

        val feed = get("/v1/sync/changes", t.token)
        // The completed receipt has left the feed; the two open documents come in the order they
        // were created.
        assertEquals(listOf(ship, receipt), feed["documents"].map { it["id"].asText() })
        val pick = feed["documents"][0]["lines"][0]
        assertEquals("F-20 L-7 2031-05-01", fields(pick, "suggestedCell", "suggestedLot", "suggestedExpiry"))
        // p already lies in F-20, so its place hint is F-20; q has no stock and is hinted F-10.
        assertEquals(listOf("F-20", "F-10"), feed["documents"][1]["lines"].map { it["suggestedCell"].asText() })
        // Filtered to this warehouse; cells come ordered by walkOrder.
        val cells = feed["cells"].filter { it["warehouseId"].asText() == wh }
        assertEquals(listOf("F-10 10", "F-20 20"), cells.map { fields(it, "code", "walkOrder") })
        val products = feed["products"].associateBy { it["id"].asText() }
        assertTrue(p in products && q in products)
        // The shared GAIKA product has a pack whose packQtyMilli is 10 000.
        val packs = products.getValue("$GAIKA")["packs"].associate { it["code"].asText() to it["packQtyMilli"].asLong() }
        assertEquals(10_000L, packs["4600000000114"])
    }

    @Test
    fun `cursor gives back only products changed after it`() {
        val t = terminal()
        val sku = "S-${tag()}"
        val p = product(sku)
        // The cursor is taken after p was created, so p comes back later only because of the
        // rename.
        val cursor = get("/v1/sync/changes", t.token)["cursor"].asText()
        // Reusing the sku renames p instead of creating a new product.
        product(sku, "Новое имя")
        val r = product()

        val later = get("/v1/sync/changes?since=$cursor", t.token)
        assertEquals(setOf(p, r), later["products"].map { it["id"].asText() }.toSet())
        assertEquals("Новое имя", later["products"].first { it["id"].asText() == p }["name"].asText())
        val next = later["cursor"].asText()
        // The cursor returned by the second call has nothing after it.
        assertEquals(0, get("/v1/sync/changes?since=$next", t.token)["products"].size())
    }

    @Test
    fun `scans add up, a refusal does not sink the batch, passes once its cause is fixed and a repeat is a duplicate`() {
        val t = terminal()
        val wh = warehouse()
        val p = product()
        val doc = document(wh, t.id, "RECEIPT", mapOf(p to 5000L))
        // Cell N-1 does not exist yet, so this scan will be rejected.
        val intoCell = scan(doc, p, 1000, "cellCode" to "N-1")

        val results = outbox(t.token, scan(doc, p, 2000), intoCell, scan(doc, p, 1000))
        // Results carry the line's running total: 2000, then 3000 (2000 + 1000), skipping the
        // rejected 1000.
        assertEquals(listOf("ACCEPTED", "REJECTED", "ACCEPTED"), types(results))
        assertEquals(listOf("2000", "3000"), listOf(results[0], results[2]).map { it["quantityMilli"].asText() })
        assertEquals("Ячейка N-1 не найдена на складе.", results[1]["reason"].asText())

        val rejected = results[1]["clientOperationId"].asText()
        call("POST", "/v1/warehouses/$wh/cells", mapOf("code" to "N-1"), manager)
        // After N-1 is created, resending under the rejected id is accepted, so a rejection does
        // not use up the id. A second resend under that id is then a DUPLICATE.
        assertEquals("ACCEPTED 1000", fields(send(t.token, rejected, intoCell), "type", "quantityMilli"))
        assertEquals("DUPLICATE $rejected", fields(send(t.token, rejected, intoCell), "type", "clientOperationId"))
        // Scans without a cell add up on one line (3000, with cell null), while the scan into N-1
        // gets a line of its own.
        assertEquals(listOf("null 3000", "N-1 1000"), view(doc)["lines"].map { fields(it, "cell", "actualMilli") })
    }

    @Test
    fun `a scan fills the first unscanned planned line of its product, which takes the scan's cell, lot and expiry`() {
        val t = terminal()
        val wh = warehouse("K-77" to 1)
        val (p, q, r) = listOf(product(), product(), product())
        // p has a 6000 line without a cell; q has a 2500 line already set to K-77.
        val lines = listOf(mapOf("productId" to p, "plannedMilli" to 6000), mapOf("productId" to q, "plannedMilli" to 2500, "cellCode" to "K-77"))
        // requireCell is on, which is why every scan below carries cellCode.
        val doc = document(wh, t.id, "RECEIPT", emptyMap(), "lines" to lines, "requireCell" to true)
        val batch = arrayOf("cellCode" to "K-77", "lotCode" to "P-11", "expiryOn" to "2028-05-31")
        // p is scanned 4000 + 2000 and fills its 6000 line, q fills its 2500, and r has no planned
        // line.
        outbox(t.token, scan(doc, p, 4000, *batch), scan(doc, p, 2000, *batch), scan(doc, q, 2500, "cellCode" to "K-77", "lotCode" to "L-2"),
            scan(doc, r, 500, "cellCode" to "K-77"), complete(doc))

        // Each line takes its lot and expiry from its scan, so q's expiry is null. r gets an
        // UNPLANNED line with no planned quantity.
        assertEquals(listOf("$p 6000 6000 MATCHED K-77 P-11 2028-05-31", "$q 2500 2500 MATCHED K-77 L-2 null", "$r null 500 UNPLANNED K-77 null null"),
            view(doc)["lines"].map { fields(it, "productId", "plannedMilli", "actualMilli", "status", "cell", "lotCode", "expiryOn") })
        // Compared sorted because the order of stock rows is not part of the check.
        assertEquals(listOf("$p K-77 6000", "$q K-77 2500", "$r K-77 500").sorted(), stock(wh).sorted())
    }

    @Test
    fun `line notes and photos reach the document, a photo with broken base64 is kept without bytes`() {
        val t = terminal()
        val (p, q) = product() to product()
        val doc = document(warehouse(), t.id, "RECEIPT", mapOf(p to 1000L))
        val bytes = "снимок".toByteArray()
        // Lowercase hex SHA-256 of the photo bytes, sent alongside them.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        fun note(product: String, reason: String) = op("LINE_NOTE", doc, "productId" to product, "reason" to reason)
        fun photo(vararg fields: Pair<String, String>) = op("LINE_PHOTO", doc, *fields)

        val results = outbox(
            t.token, note(p, "Повреждена упаковка"), note(q, "Лишний"),
            photo("productId" to p, "sha256" to sha, "payloadBase64" to Base64.getEncoder().encodeToString(bytes)),
            photo("sha256" to "a".repeat(64), "payloadBase64" to "не base64!"),
        )
        // The note for q is rejected because q is not on the document. The photo with invalid
        // base64 is still accepted.
        assertEquals(listOf("ACCEPTED", "REJECTED", "ACCEPTED", "ACCEPTED"), types(results))
        assertEquals("Товара нет в справочнике или в этом документе.", results[1]["reason"].asText())

        val document = view(doc)
        assertEquals("Повреждена упаковка", document["lines"][0]["discrepancyReason"].asText())
        val photos = document["photos"]
        // Photos come in the order sent; the second one has no product.
        assertEquals(listOf(p, "null"), photos.map { it["productId"].asText() })
        fun download(photo: JsonNode) = call("GET", "/v1/documents/$doc/attachments/${photo["id"].asText()}", token = manager)
        assertEquals(200 to "снимок", download(photos[0]).let { it.status to it.text })
        // The photo kept without bytes has nothing to download, so the attachment answers 404.
        assertEquals(404, download(photos[1]).status)
    }

    @Test
    fun `marking codes and alcohol marks reach their registries and a repeated code is refused`() {
        val t = terminal()
        val doc = document(warehouse(), t.id, "RECEIPT", mapOf(product() to 1000L))
        val serial = tag()
        val cis = op("SCAN_CIS", doc, "raw" to "0104600000000015" + "21" + serial + "\u001D" + "93abcd")
        // Three dashless UUIDs give 96 hex characters, uppercased and cut to 68.
        val markCode = (1..3).joinToString("") { UUID.randomUUID().toString().replace("-", "") }.uppercase().take(68)
        val mark = op("SCAN_ALCOHOL_MARK", doc, "mark" to markCode)
        val waybill = "WB-${tag()}"
        // The waybill expects this mark under the same document, so the terminal's scan can be
        // matched during reconciliation.
        call("POST", "/v1/egais/waybills", mapOf("wbRegId" to waybill, "documentId" to doc, "expectedMarks" to listOf(markCode)), manager)

        // Each code is sent twice in one batch; the repeat within the batch is rejected with its
        // own reason.
        val results = outbox(t.token, cis, cis, mark, mark)
        assertEquals(listOf("ACCEPTED", "REJECTED", "ACCEPTED", "REJECTED"), types(results))
        assertEquals("Этот код маркировки уже принят.", results[1]["reason"].asText())
        assertEquals("Эта акцизная марка уже отсканирована.", results[3]["reason"].asText())

        val code = get("/v1/marking/codes").single { it["identification"].asText() == "010460000000001521$serial" }
        // The code received through sync is IN_STOCK and bound to the scanning document.
        assertEquals("IN_STOCK $doc", fields(code, "status", "documentId"))
        val reconciliation = get("/v1/egais/waybills/$waybill/reconciliation")
        assertEquals(listOf(markCode), reconciliation["matched"].map { it.asText() })
        // The single expected mark was matched, so the reconciliation is complete.
        assertTrue(reconciliation["complete"].asBoolean())
    }

    @Test
    fun `completion posts stock by document type, a shipment beyond stock is rejected and stays open`() {
        val t = terminal()
        val (wh, dest) = warehouse("P-1" to 1) to warehouse()
        val p = product()
        fun dashboard() = get("/v1/analytics/dashboard")
        // Baseline taken first because other tests also complete documents; the elvis operator
        // covers a missing key.
        val before = dashboard()["events"]["document_completed"]?.asLong() ?: 0L
        val cell = "cellCode" to "P-1"
        // Creates the document, scans the full quantity into P-1, completes it, requires both
        // results to be ACCEPTED and returns the id.
        fun done(type: String, qty: Long, vararg extra: Pair<String, Any?>) = document(wh, t.id, type, mapOf(p to qty), *extra).also {
            assertEquals(listOf("ACCEPTED", "ACCEPTED"), types(outbox(t.token, scan(it, p, qty, cell), complete(it))))
        }

        done("RECEIPT", 5000)
        assertEquals(listOf("$p P-1 5000"), stock(wh))
        val over = document(wh, t.id, "SHIPMENT", mapOf(p to 6000L))
        // Asks for 6000 against 5000 in stock; index 1 is the COMPLETE_DOCUMENT result.
        val refused = outbox(t.token, scan(over, p, 6000, cell), complete(over))[1]
        assertEquals("На остатке не хватает товара, документ не проведён.", refused["reason"].asText())
        assertEquals(listOf("$p P-1 5000"), stock(wh))
        // The refused completion leaves the stock at 5000 and the document IN_PROGRESS.
        assertEquals("IN_PROGRESS", view(over)["status"].asText())

        done("SHIPMENT", 2000)
        // The shipment takes 2000 off: 5000 - 2000 = 3000.
        assertEquals(listOf("$p P-1 3000"), stock(wh))
        val line = listOf(mapOf("productId" to p, "plannedMilli" to 1000, "cellCode" to "P-1"))
        // The count of 4000 replaces the 3000 on hand; if it were added, stock would be 7000.
        done("INVENTORY", 4000, "lines" to line)
        assertEquals(listOf("$p P-1 4000"), stock(wh))
        // The transfer takes 1000 off the source (4000 - 1000 = 3000) and shows it as in transit
        // to dest, not as dest stock.
        val transfer = done("TRANSFER", 1000, "lines" to line, "destWarehouseId" to dest)
        assertEquals(listOf("$p P-1 3000"), stock(wh))
        val transit = get("/v1/warehouses/$dest/in-transit").single()
        assertEquals("$transfer $p 1000", fields(transit, "documentId", "productId", "quantityMilli"))

        val after = dashboard()
        // Four completions here: receipt, shipment, inventory and transfer. The refused shipment
        // does not count.
        assertEquals(before + 4, after["events"]["document_completed"].asLong())
        assertEquals(4, after["performance"].single { it["hardwareId"].asText() == t.hardwareId }["completedDocuments"].asInt())
    }

    @Test
    fun `completion makes the 1C fact ready and ships the marketplace order`() {
        val t = terminal()
        val code = "WS-${tag()}"
        val wh = warehouse(code = code)
        val sku = "S-${tag()}"
        val p = product(sku)
        val connector = integrationToken()
        val external = "IN-${tag()}"
        // The inbound document names the warehouse by code, the terminal by hardware id and the
        // product by sku.
        val inbound = mapOf("externalId" to external, "type" to "RECEIPT", "warehouseCode" to code, "deviceHardwareId" to t.hardwareId,
            "lines" to listOf(mapOf("sku" to sku, "plannedMilli" to 2000)))
        val doc = call("POST", "/v1/integrations/documents", inbound, connector).body["id"].asText()
        fun fact() = get("/v1/integrations/documents/$external", connector)
        // Before completion the integration document still reads as inbound.
        assertEquals("IN", fact()["direction"].asText())

        outbox(t.token, scan(doc, p, 2000), complete(doc))
        val out = fact()
        // Completion turns it into an outbound fact in READY, linked to the warehouse document.
        assertEquals("OUT READY $doc", fields(out, "direction", "status", "documentId"))
        // Planned 2000 and actual 2000 come from the scan.
        assertEquals("$sku 2000 2000", fields(out["lines"].single(), "sku", "plannedMilli", "actualMilli"))

        val orderId = "MP-${tag()}"
        val order = mapOf("marketplace" to "ozon", "externalId" to orderId, "warehouseId" to wh, "deviceId" to t.id, "planned" to mapOf(p to 1000))
        val task = call("POST", "/v1/marketplace/orders", order, connector).body["documentId"].asText()
        // The order appears on the terminal as a PICKING task.
        val assigned = get("/v1/sync/changes", t.token)["documents"].single { it["id"].asText() == task }
        assertEquals("PICKING", assigned["type"].asText())
        fun status() = get("/v1/marketplace/orders", connector).single { it["externalId"].asText() == orderId }["status"].asText()
        assertEquals("NEW", status())

        // Completing the picking task marks the marketplace order SHIPPED.
        assertEquals(listOf("ACCEPTED", "ACCEPTED"), types(outbox(t.token, scan(task, p, 1000), complete(task))))
        assertEquals("SHIPPED", status())
        // The 2000 received without a cell minus the 1000 picked leaves 1000, with cell null.
        assertEquals(listOf("$p null 1000"), stock(wh))
    }
}
