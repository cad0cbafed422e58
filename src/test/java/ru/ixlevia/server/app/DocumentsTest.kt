/*
 * Drives the document endpoints end to end as the demo manager, with terminals sending scans
 * through the sync outbox. Each test creates its own products and documents. The shelf-life test
 * puts back the policy it changes. Answers are compared as lists of texts, where a JSON null reads
 * as null.
 */
package ru.ixlevia.server.app

import com.fasterxml.jackson.databind.JsonNode
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Документы: создание, список, сверка, назначение, сроки годности, фото, кросс-док, шаблоны, аналитика. */
class DocumentsTest : ApiTest() {

    /**
     * The seeded demo terminal, logged in on first use.
     */
    private val demoTerminal by lazy { deviceToken() }
    private fun get(path: String) = call("GET", path, token = manager).body
    private fun post(path: String, body: Any?) = call("POST", path, body, manager)
    private fun put(path: String, body: Any?) = call("PUT", path, body, manager)
    /**
     * A document defaults to a RECEIPT on the demo warehouse and device. Passed fields replace
     * these keys because the right-hand map wins in +.
     */
    private fun create(vararg fields: Pair<String, Any?>) =
        post("/v1/documents", mapOf("warehouseId" to "$WAREHOUSE", "deviceId" to "$DEVICE", "type" to "RECEIPT") + fields)
    private fun document(vararg fields: Pair<String, Any?>) = create(*fields).body["id"].asText()
    /**
     * Absent cell, lot or expiry are sent as explicit JSON nulls.
     */
    private fun line(product: String, planned: Long, cell: String? = null, lot: String? = null, expiry: String? = null) =
        mapOf("productId" to product, "plannedMilli" to planned, "cellCode" to cell, "lotCode" to lot, "expiryOn" to expiry)
    private fun scan(document: String, product: String, qty: Long, vararg extra: Pair<String, Any?>) =
        mapOf("type" to "SCAN", "documentId" to document, "productId" to product, "quantityMilli" to qty) + extra
    /**
     * Fails unless every receipt is ACCEPTED, printing the first one that is not.
     */
    private fun accepted(token: String, vararg payloads: Map<String, Any?>) =
        outbox(token, *payloads).forEach { assertEquals("ACCEPTED", it["type"].asText(), "$it") }
    /**
     * single fails if the list holds the document zero times or more than once.
     */
    private fun listed(id: String) = get("/v1/documents").single { it["id"].asText() == id }
    private fun JsonNode.texts(vararg names: String) = names.map { this[it].asText() }

    @Test
    fun `documents of every type are created from a plan or from lines with cell, lot and expiry`() {
        val product = product()
        val warehouse = warehouse()
        for (type in listOf("RECEIPT", "SHIPMENT", "PICKING", "INVENTORY", "TRANSFER")) {
            // destWarehouseId is sent for every type, so TRANSFER gets one and the other types
            // must accept it.
            val view = get("/v1/documents/" + document("type" to type, "warehouseId" to warehouse, "planned" to mapOf(product to 2000), "destWarehouseId" to "$DEST_WAREHOUSE"))
            // The planned map becomes one line with its quantity, and every type starts as NEW.
            assertEquals(listOf(type, "NEW", "2000"), view.texts("type", "status") + view["lines"].single()["plannedMilli"].asText())
        }
        // extraDeviceIds adds a second terminal beside deviceId.
        val id = document("lines" to listOf(line(product, 3000, "a-01", "L-7", "2031-05-31")), "extraDeviceIds" to listOf("${DevDataSeeder.DEVICE_TWO}"))
        val line = get("/v1/documents/$id")["lines"].single()
        // The cell comes back uppercased, a-01 as A-01.
        assertEquals(listOf("A-01", "L-7", "2031-05-31"), line.texts("cell", "lotCode", "expiryOn"))
        // The main device is listed first, then the extra one.
        assertEquals(listOf("$DEVICE", "${DevDataSeeder.DEVICE_TWO}"), get("/v1/documents/$id/devices").map { it.asText() })
    }

    @Test
    fun `a document is refused for an unknown type or cell and for a plan the task cannot take`() {
        val product = product()
        assertEquals(400, create("type" to "RETURN").status)
        // Z-99 is refused as a cell of the demo warehouse, and the next value is not a cell code
        // at all.
        assertEquals(400, create("lines" to listOf(line(product, 1000, "Z-99"))).status)
        assertEquals(400, create("lines" to listOf(line(product, 1000, "не ячейка"))).status)
        // A zero plan and an unknown product id are both refused.
        assertEquals(400, create("planned" to mapOf(product to 0)).status)
        assertEquals(400, create("planned" to mapOf("${UUID.randomUUID()}" to 1000)).status)
        // A SHIPMENT with neither plan nor lines is refused, while an INVENTORY without them is
        // created with 201.
        assertEquals(400, create("type" to "SHIPMENT").status)
        assertEquals(201, create("type" to "INVENTORY").status)
    }

    @Test
    fun `the list counts scanned lines and discrepancies, unscanned ones only once finished, and shows the 1C number`() {
        val (a, b, c) = List(3) { product() }
        val id = document("planned" to mapOf(a to 2000, b to 1000, c to 1000))
        // a is scanned in full, b in part and c not at all.
        accepted(demoTerminal, scan(id, a, 2000), scan(id, b, 500))

        fun triage(id: String) = listed(id).texts("status", "lines", "scanned", "discrepancies", "hasDiscrepancies", "number")
        // Before completion the unscanned c is neither scanned nor a discrepancy. Only b, with 500
        // of 1000, counts.
        assertEquals(listOf("IN_PROGRESS", "3", "2", "1", "true", "null"), triage(id))
        accepted(demoTerminal, mapOf("type" to "COMPLETE_DOCUMENT", "documentId" to id))
        // After completion the unscanned c joins b, so discrepancies become 2 while scanned stays
        // 2.
        assertEquals(listOf("COMPLETED", "3", "2", "2", "true", "null"), triage(id))

        val external = "ЗК-${tag()}"
        val inbound = mapOf("externalId" to external, "type" to "RECEIPT", "warehouseCode" to "W1", "deviceHardwareId" to "DEMO-TSD-1",
            "lines" to listOf(mapOf("sku" to "GAIKA", "plannedMilli" to 1000)))
        // The integration document refers to things by sku, warehouse code and hardware id, and
        // its externalId shows as the number. With nothing scanned, its count is 0 but
        // hasDiscrepancies is already true.
        val fromOneC = call("POST", "/v1/integrations/documents", inbound, integrationToken()).body["id"].asText()
        assertEquals(listOf("NEW", "1", "0", "0", "true", external), triage(fromOneC))
    }

    @Test
    fun `the view reconciles each line with its lot, expiry, cell, reason and serials`() {
        val (a, b, c) = List(3) { product() }
        val id = document("lines" to listOf(line(a, 2000, "A-01", "L-1", "2030-12-31"), line(b, 1000)))
        // The LINE_NOTE sets the reason on a's line. c was never planned, and b carries a serial.
        accepted(demoTerminal, scan(id, a, 3000, "cellCode" to "A-01", "lotCode" to "L-1", "expiryOn" to "2030-12-31"),
            scan(id, c, 500), mapOf("type" to "LINE_NOTE", "documentId" to id, "productId" to a, "reason" to "пересорт"),
            scan(id, b, 1000, "serialCode" to "SN-1"))

        val view = get("/v1/documents/$id")
        assertTrue(view["hasDiscrepancies"].asBoolean())
        val keys = arrayOf("productId", "plannedMilli", "actualMilli", "deltaMilli", "status", "lotCode", "expiryOn", "discrepancyReason", "cell")
        // a has 3000 against 2000, so it is SURPLUS with delta 1000 and keeps its lot, expiry,
        // reason and cell. b matches exactly. c has no plan, so its delta equals its 500.
        assertEquals(listOf(listOf(a, "2000", "3000", "1000", "SURPLUS", "L-1", "2030-12-31", "пересорт", "A-01"),
            listOf(b, "1000", "1000", "0", "MATCHED", "null", "null", "null", "null"), listOf(c, "null", "500", "500", "UNPLANNED", "null", "null", "null", "null")),
            view["lines"].map { it.texts(*keys) })
        // Only the scan with serialCode yields a serial entry.
        assertEquals(listOf(b to "SN-1"), view["serials"].map { it["productId"].asText() to it["serial"].asText() })
        assertEquals(404, call("GET", "/v1/documents/${UUID.randomUUID()}", token = manager).status)
    }

    @Test
    fun `another device is assigned and then sees the document in its changes`() {
        val second = deviceToken("DEMO-TSD-2")
        val id = document("planned" to mapOf(product() to 1000))
        // seen() looks for this document in the second terminal's change feed.
        fun seen() = call("GET", "/v1/sync/changes", token = second).body["documents"].any { it["id"].asText() == id }
        assertFalse(seen())

        // Assigning the second device makes the document appear in that device's feed.
        assertEquals(200, post("/v1/documents/$id/assign", mapOf("deviceId" to "${DevDataSeeder.DEVICE_TWO}")).status)
        assertTrue(seen())
        assertEquals(listOf("$DEVICE", "${DevDataSeeder.DEVICE_TWO}"), get("/v1/documents/$id/devices").map { it.asText() })
        // An unknown device and an unknown document both answer 404.
        assertEquals(404, post("/v1/documents/$id/assign", mapOf("deviceId" to "${UUID.randomUUID()}")).status)
        assertEquals(404, post("/v1/documents/${UUID.randomUUID()}/assign", mapOf("deviceId" to "$DEVICE")).status)
    }

    @Test
    fun `the shelf-life policy is kept and an invalid one is refused`() {
        // The current policy is saved and put back in finally, so other tests find it unchanged.
        val before = get("/v1/documents/shelf-life-policy")
        try {
            assertEquals(200, put("/v1/documents/shelf-life-policy", mapOf("minRemainingDays" to 30, "minRemainingPercent" to 50)).status)
            // Invalid values answer 400 and leave the saved 30 and 50 in place.
            assertEquals(400, put("/v1/documents/shelf-life-policy", mapOf("minRemainingPercent" to 150)).status)
            assertEquals(400, put("/v1/documents/shelf-life-policy", mapOf("minRemainingDays" to -1)).status)
            assertEquals(listOf("30", "50"), get("/v1/documents/shelf-life-policy").texts("minRemainingDays", "minRemainingPercent"))
        } finally {
            put("/v1/documents/shelf-life-policy", before)
        }
    }

    @Test
    fun `photos are attached with their bytes, listed and downloaded as sent`() {
        val product = product()
        val id = document("planned" to mapOf(product to 1000))
        val bytes = "PNG снимок ${tag()}".toByteArray()
        // Lowercase hex of the SHA-256 of the bytes. It is sent uppercased, and the answer must
        // carry it in lowercase.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val photo = mapOf("sha256" to sha.uppercase(), "productId" to product, "contentType" to "image/png", "payloadBase64" to Base64.getEncoder().encodeToString(bytes))

        val attached = post("/v1/documents/$id/attachments", photo)
        assertEquals(200 to sha, attached.status to attached.body["sha256"].asText())
        // A hash that does not match the bytes is refused, and so is application/pdf.
        assertEquals(400, post("/v1/documents/$id/attachments", photo + ("sha256" to "0".repeat(64))).status)
        assertEquals(400, post("/v1/documents/$id/attachments", photo + ("contentType" to "application/pdf")).status)

        val stored = get("/v1/documents/$id/attachments").single()
        assertEquals(listOf(attached.body["id"].asText(), product, "PHOTO", "image/png"), stored.texts("id", "productId", "kind", "contentType"))
        val download = call("GET", "/v1/documents/$id/attachments/${stored["id"].asText()}", token = manager)
        // The download returns the stored bytes with the stored content type.
        assertEquals("image/png", download.headers.firstValue("Content-Type").get())
        assertEquals(String(bytes), download.text)
        assertEquals(sha, get("/v1/documents/$id")["photos"].single()["sha256"].asText())
    }

    @Test
    fun `the cross-dock plan sends a receipt to open demand first and the rest to storage`() {
        val warehouse = warehouse()
        val (p, q) = List(2) { product() }
        // All three documents use the fresh warehouse created above.
        fun doc(type: String, planned: Map<String, Long>) = document("warehouseId" to warehouse, "type" to type, "planned" to planned)
        val picking = doc("PICKING", mapOf(p to 3000))
        val shipment = doc("SHIPMENT", mapOf(p to 4000))
        val receipt = doc("RECEIPT", mapOf(p to 5000, q to 1000))
        // Picking already has 1000 of its 3000 p, so 2000 stays open. q is scanned as 1500 against
        // a plan of 1000.
        accepted(demoTerminal, scan(picking, p, 1000), scan(receipt, q, 1500))

        val plan = get("/v1/documents/$receipt/cross-dock")
        // Before completion p counts at its planned 5000. Picking's open 2000 is served first,
        // then 3000 of shipment's 4000, leaving 1000 of the shipment unmet.
        assertEquals(listOf(Triple(picking, p, 2000L), Triple(shipment, p, 3000L)),
            plan["moves"].map { Triple(it["orderId"].asText(), it["productId"].asText(), it["quantityMilli"].asLong()) })
        // q has no demand, so the scanned 1500 rather than the planned 1000 goes to storage.
        assertEquals(listOf(q to 1500L), plan["toStorage"].map { it["productId"].asText() to it["quantityMilli"].asLong() })
        assertEquals(listOf(Triple(shipment, p, 1000L)),
            plan["unmetDemand"].map { Triple(it["orderId"].asText(), it["productId"].asText(), it["requiredMilli"].asLong()) })
        // A shipment has no cross-dock plan and answers 400.
        assertEquals(400, call("GET", "/v1/documents/$shipment/cross-dock", token = manager).status)

        accepted(demoTerminal, mapOf("type" to "COMPLETE_DOCUMENT", "documentId" to receipt))
        // After completion only scanned quantities count. p had none, so there are no moves, and
        // q's 1500 still goes to storage.
        val finished = get("/v1/documents/$receipt/cross-dock")
        assertEquals(0, finished["moves"].size())
        assertEquals(listOf(q to 1500L), finished["toStorage"].map { it["productId"].asText() to it["quantityMilli"].asLong() })
    }

    @Test
    fun `an operation template is saved, listed and instantiated with its flags`() {
        val code = "tpl-${tag()}"
        val product = product()
        assertEquals(200, post("/v1/constructor/templates", mapOf("code" to code, "name" to "Приёмка в ячейку", "type" to "SHIPMENT")).status)
        // Saving under the same code replaces the SHIPMENT template, and the list then shows
        // RECEIPT. spec is a JSON string of flags.
        post("/v1/constructor/templates", mapOf("code" to code, "name" to "Приёмка в ячейку", "type" to "RECEIPT", "spec" to """{"requireCell":true}"""))
        assertEquals("RECEIPT", get("/v1/constructor/templates").single { it["code"].asText() == code }["type"].asText())

        fun instantiate(template: String) =
            post("/v1/constructor/instantiate", mapOf("code" to template, "warehouseId" to "$WAREHOUSE", "deviceId" to "$DEVICE", "planned" to mapOf(product to 1000)))
        val cellTask = instantiate(code).body["id"].asText()
        // inv-blind is a template already present, and it yields a blind INVENTORY.
        val blindTask = instantiate("inv-blind").body["id"].asText()
        val feed = call("GET", "/v1/sync/changes", token = demoTerminal).body["documents"]
        // Flags are read from the terminal's change feed, as the terminal receives them.
        fun flags(id: String) = feed.single { it["id"].asText() == id }.texts("type", "blind", "requireCell")
        assertEquals(listOf("RECEIPT", "false", "true"), flags(cellTask))
        assertEquals(listOf("INVENTORY", "true", "false"), flags(blindTask))
        // An unknown template code answers 404.
        assertEquals(404, instantiate("no-such-template").status)
    }

    @Test
    fun `the dashboard counts a completed document and the lines of its device`() {
        // A terminal of its own, so its performance row covers only this test's work.
        val (device, token, hw) = terminal()
        val (a, b) = List(2) { product() }
        val id = document("deviceId" to device, "planned" to mapOf(a to 1000, b to 1000))
        // A missing event counter reads as 0.
        fun completed() = get("/v1/analytics/dashboard")["events"]["document_completed"]?.asLong() ?: 0
        val before = completed()

        accepted(token, scan(id, a, 1000), mapOf("type" to "COMPLETE_DOCUMENT", "documentId" to id))
        assertEquals(before + 1, completed())
        val mine = get("/v1/analytics/dashboard")["performance"].single { it["deviceId"].asText() == device }
        // One completed document and lines equal to 2, although only a was scanned.
        assertEquals(listOf(hw, "1", "2"), mine.texts("hardwareId", "completedDocuments", "lines"))
    }
}
