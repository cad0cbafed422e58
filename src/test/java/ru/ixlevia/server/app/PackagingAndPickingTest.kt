/*
 * Exercises packages, packing lists, terminal aggregation and cart-based batch picking through the
 * HTTP API. A terminal's events go through outbox, where each one is answered ACCEPTED or
 * REJECTED, while the manager sets package content, seals packing lists and opens pick batches.
 * Packages are nested by AGGREGATE_PACK events from child to parent, and sealing a parent's
 * packing list sums the content of everything it holds into lines grouped by product, lot and
 * expiry. Pick batches bind several documents to cart slots, spread each pick over their open
 * lines, and report progress, route and shortages.
 */
package ru.ixlevia.server.app

import com.fasterxml.jackson.databind.JsonNode
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Упаковки и упаковочные листы, агрегация с терминала, корзинный отбор. */
class PackagingAndPickingTest : ApiTest() {

    /**
     * Creates a manager document with planned quantities per product id and returns its id; the
     * warehouse defaults to the shared WAREHOUSE.
     */
    private fun document(device: String, type: String, planned: Map<String, Long>, warehouse: String = "$WAREHOUSE") =
        call("POST", "/v1/documents", mapOf("warehouseId" to warehouse, "deviceId" to device, "type" to type, "planned" to planned), manager).body["id"].asText()

    /**
     * Builds one terminal event that puts child into parent with their levels, for example a UNIT
     * into a BOX.
     */
    private fun aggregate(doc: String, parent: String, child: String, parentLevel: String, childLevel: String) = mapOf(
        "type" to "AGGREGATE_PACK", "documentId" to doc, "parentCode" to parent, "childCode" to child, "parentLevel" to parentLevel, "childLevel" to childLevel,
    )

    private fun scan(doc: String, product: String, qty: Long, vararg extra: Pair<String, String>) =
        mapOf("type" to "SCAN", "documentId" to doc, "productId" to product, "quantityMilli" to qty) + extra

    private fun list(code: String) = call("GET", "/v1/packages/$code/packing-list", token = manager)

    private fun texts(node: JsonNode) = node.map { it.asText() }

    /** SSCC из 18 цифр с контрольной цифрой GS1. */
    private fun sscc(): String {
        val body = "0460" + (1..13).joinToString("") { Random.nextInt(10).toString() }
        val sum = body.reversed().withIndex().sumOf { (i, c) -> (c - '0') * if (i % 2 == 0) 3 else 1 }
        return body + (10 - sum % 10) % 10
    }

    @Test
    fun `package content is sealed into revisioned packing lists that verify scanned codes`() {
        val (device, token) = terminal()
        val p = product()
        val doc = document(device, "RECEIPT", mapOf(p to 5000L))
        val (box, u1, u2) = listOf("BX-", "U1-", "U2-").map { it + tag() }
        outbox(token, aggregate(doc, box, u1, "BOX", "UNIT"), aggregate(doc, box, u2, "BOX", "UNIT"))
        // Aggregation alone produces no packing list; it exists only once sealed, so the lookup is
        // 404.
        assertEquals(404, list(box).status)

        fun content(code: String, qty: Long, serial: String, expiry: String = "2030-01-31") = call("PUT", "/v1/packages/$code/content",
            mapOf("productId" to p, "quantityMilli" to qty, "lotCode" to "L1", "expiryOn" to expiry, "serialNumber" to serial), manager).status
        // Package codes are matched without regard to case, so the lowercase u1 still finds the
        // package.
        assertEquals(200, content(u1.lowercase(), 2000, "SN1"))
        assertEquals(200, content(u2, 3000, "SN2"))
        // February 30 is not a valid date, so the content is refused with 400; an unknown package
        // code is refused the same way.
        assertEquals(400, content(u2, 3000, "SN2", "2030-02-30"))
        assertEquals(400, content("NONE-${tag()}", 1000, "SN3"))

        val first = call("POST", "/v1/packages/$box/packing-list", mapOf("documentId" to doc), manager).body
        assertEquals(listOf("BOX", "5000"), listOf(first["level"].asText(), first["totalMilli"].asText()))
        assertEquals(listOf(u1, u2), texts(first["containedCodes"]))
        // Both units share product, lot and expiry, so they merge into one line of 2000 + 3000 =
        // 5000 carrying both serials.
        val line = first["lines"].single()
        assertEquals(listOf(p, "L1", "2030-01-31", "5000"), listOf("productId", "lotCode", "expiryOn", "quantityMilli").map { line[it].asText() })
        assertEquals(listOf("SN1", "SN2"), texts(line["serials"]))

        // Shrinking u2 to 1000 and sealing again with an empty body yields 2000 + 1000 = 3000, and
        // the GET returns that latest list.
        content(u2, 1000, "SN2")
        assertEquals(3000, call("POST", "/v1/packages/$box/packing-list", null, manager).body["totalMilli"].asLong())
        assertEquals(3000, list(box).body["lines"][0]["quantityMilli"].asLong())

        val stranger = "X-${tag()}"
        // Verification compares the scanned codes with the list's contained codes without regard
        // to case: u2 is missing and the stranger is unexpected.
        val partial = call("POST", "/v1/packages/$box/packing-list/verify", mapOf("scannedCodes" to listOf(u1.lowercase(), stranger)), manager).body
        assertEquals(listOf(listOf(u2), listOf(stranger)), listOf(texts(partial["missing"]), texts(partial["unexpected"])))
        assertFalse(partial["clean"].asBoolean())
        assertTrue(call("POST", "/v1/packages/$box/packing-list/verify", mapOf("scannedCodes" to listOf(u1, u2)), manager).body["clean"].asBoolean())
    }

    @Test
    fun `terminal scans into boxes that go onto an SSCC pallet whose packing list covers them`() {
        val (device, token) = terminal()
        val (p, q) = product() to product()
        val doc = document(device, "RECEIPT", mapOf(p to 3000L, q to 4000L))
        val (box1, box2) = "B1-${tag()}" to "B2-${tag()}"
        val pallet = sscc()
        // Six events in one batch; the first two fill box1, entered once in lowercase and once as
        // written.
        val results = outbox(
            token,
            scan(doc, p, 2000, "packCode" to box1.lowercase(), "packLevel" to "BOX"),
            scan(doc, p, 1000, "packCode" to box1, "packLevel" to "BOX"),
            scan(doc, q, 4000, "packCode" to box2, "packLevel" to "BOX"),
            aggregate(doc, "(00)$pallet", box1, "PALLET", "BOX"),
            aggregate(doc, "(00)$pallet", box2, "PALLET", "BOX"),
            mapOf("type" to "SEAL_PACKING_LIST", "documentId" to doc, "packageCode" to pallet),
        )
        assertEquals(List(6) { "ACCEPTED" }, results.map { it["type"].asText() })
        // Each scan reports the running actual of its line: 2000, then 2000 + 1000 = 3000 for p,
        // then 4000 for q.
        assertEquals(listOf(2000L, 3000L, 4000L), (0..2).map { results[it]["quantityMilli"].asLong() })

        // The pallet was aggregated as "(00)" plus the SSCC, yet sealing and reading by the bare
        // SSCC reach the same package.
        val sealed = call("GET", "/v1/packages/$pallet/packing-list", token = token).body
        // The pallet list totals both boxes, 3000 + 4000 = 7000, and the device token is enough to
        // read it.
        assertEquals(listOf("PALLET", "7000"), listOf(sealed["level"].asText(), sealed["totalMilli"].asText()))
        assertEquals(listOf(box1, box2), texts(sealed["containedCodes"]))
        assertEquals(mapOf(p to 3000L, q to 4000L), sealed["lines"].associate { it["productId"].asText() to it["quantityMilli"].asLong() })
    }

    @Test
    fun `aggregation refuses cycles and level inversions, disaggregation takes a box out, a scan into an unknown package is undone`() {
        val (device, token) = terminal()
        val p = product()
        val doc = document(device, "RECEIPT", mapOf(p to 1000L))
        val (box1, box2) = "B1-${tag()}" to "B2-${tag()}"
        val pallet = sscc()
        outbox(token, aggregate(doc, pallet, box1, "PALLET", "BOX"), aggregate(doc, pallet, box2, "PALLET", "BOX"))

        // Putting the pallet into box1 would make a cycle, and putting a box into a box mixes
        // equal levels; both are refused, as is a scan into an unknown package.
        val refused = outbox(
            token,
            aggregate(doc, box1, "(00)$pallet", "BOX", "PALLET"),
            aggregate(doc, box1, box2, "BOX", "BOX"),
            scan(doc, p, 1000, "packCode" to "NONE-${tag()}"),
            mapOf("type" to "DISAGGREGATE_PACK", "childCode" to box2),
        )
        assertEquals(listOf("REJECTED", "REJECTED", "REJECTED", "ACCEPTED"), refused.map { it["type"].asText() })
        assertEquals(
            listOf("Нельзя вложить упаковку в саму себя или в её содержимое.", "Упаковку этого уровня нельзя вложить в выбранную.", "Упаковка не найдена."),
            (0..2).map { refused[it]["reason"].asText() },
        )
        // The rejected scan leaves no quantity on the document line.
        assertEquals(0, call("GET", "/v1/documents/$doc", token = manager).body["lines"].single()["actualMilli"].asLong())
        // After box2 is disaggregated, resealing the pallet lists only box1.
        val sealed = call("POST", "/v1/packages/$pallet/packing-list", null, manager).body
        assertEquals(listOf(box1), texts(sealed["containedCodes"]))
    }

    @Test
    fun `pick batch spreads picks over its slots and reports progress, route in walk order and shortages`() {
        val (device, token) = terminal()
        val wh = warehouse("K-1" to 30, "K-2" to 10, "K-3" to 20)
        val (p, q, r) = listOf(product(), product(), product())
        val receipt = document(device, "RECEIPT", mapOf(p to 5000L), wh)
        // Stock for q comes only from scans; it was never planned in the receipt. r is never
        // received.
        outbox(token, scan(receipt, p, 5000, "cellCode" to "K-3"), scan(receipt, q, 1000, "cellCode" to "K-1"),
            scan(receipt, q, 1000, "cellCode" to "K-2"), mapOf("type" to "COMPLETE_DOCUMENT", "documentId" to receipt))
        val d1 = document(device, "SHIPMENT", mapOf(p to 2000L, q to 1000L), wh)
        val d2 = document(device, "PICKING", mapOf(p to 3000L, r to 1000L), wh)
        val code = "CART-${tag()}"
        fun open(code: String, vararg docs: String) = call("POST", "/v1/pick-batches", mapOf("code" to code, "warehouseId" to wh, "documentIds" to docs.toList()), manager)

        val opened = open(code, d1, d2).body
        // Slots are numbered in the order the document ids were given.
        assertEquals(listOf("С-1" to d1, "С-2" to d2), opened["slots"].map { it["slotCode"].asText() to it["documentId"].asText() })
        // At open nothing has been picked, and each of the four planned lines counts as a
        // shortage.
        assertEquals(listOf(0, 4), listOf(opened["progressPercent"].asInt(), opened["shortages"].size()))
        assertEquals(listOf(q, p, r), texts(opened["route"]))
        // A batch needs at least two documents, and d1 is already held by the open batch; both
        // cases are 400.
        assertEquals(listOf(400, 400), listOf(open("X-${tag()}", d1).status, open("Y-${tag()}").status))

        val placed = call("POST", "/v1/pick-batches/$code/picks", mapOf("productId" to p, "quantityMilli" to 4000), manager).body
        val placements = placed.map { listOf("slotCode", "documentId", "quantityMilli", "remainingMilli").joinToString(" ") { f -> it[f].asText() } }
        // 4000 of p fills slot 1's 2000 first, and the remaining 2000 goes to slot 2, leaving 3000
        // - 2000 = 1000 open there.
        assertEquals(listOf("С-1 $d1 2000 0", "С-2 $d2 2000 1000"), placements)
        // After that, a further 2000 of p is refused with 400.
        assertEquals(400, call("POST", "/v1/pick-batches/$code/picks", mapOf("productId" to p, "quantityMilli" to 2000), manager).status)

        val loaded = call("GET", "/v1/pick-batches/$code", token = manager).body
        // 4000 picked out of 2000 + 1000 + 3000 + 1000 = 7000 planned gives 57 percent, rounded
        // down.
        assertEquals(57, loaded["progressPercent"].asInt())
        assertEquals(listOf(q, p, r), texts(loaded["route"]))
        assertEquals(setOf("$d1 $q 1000", "$d2 $p 1000", "$d2 $r 1000"), loaded["shortages"].map { "${it["documentId"].asText()} ${it["productId"].asText()} ${it["shortMilli"].asText()}" }.toSet())
        for (doc in listOf(d1, d2)) {
            val line = call("GET", "/v1/documents/$doc", token = manager).body["lines"].first { it["productId"].asText() == p }
            assertEquals(2000, line["actualMilli"].asLong())
        }
        // The terminal's sync feed shows each document with its batch code and cart slot.
        val inFeed = call("GET", "/v1/sync/changes", token = token).body["documents"].single { it["id"].asText() == d1 }
        assertEquals(code to "С-1", inFeed["pickBatchCode"].asText() to inFeed["cartSlot"].asText())
    }

    @Test
    fun `a pick fills the document's lines of the product in order, each up to its open quantity`() {
        val wh = warehouse("R-07" to 1, "R-12" to 2)
        val kran = product()
        val lines = listOf("R-07", "R-12").map { mapOf("productId" to kran, "plannedMilli" to 1000, "cellCode" to it) }
        val doc = call("POST", "/v1/documents", mapOf("warehouseId" to wh, "deviceId" to "$DEVICE", "type" to "PICKING", "lines" to lines), manager).body["id"].asText()
        val code = "CART-${tag()}"
        call("POST", "/v1/pick-batches", mapOf("code" to code, "warehouseId" to wh, "documentIds" to listOf(doc)), manager)

        // 1500 goes to the lines in order: the first line gets its full 1000 and the second gets
        // the remaining 500.
        assertEquals(200, call("POST", "/v1/pick-batches/$code/picks", mapOf("productId" to kran, "quantityMilli" to 1500), manager).status)
        assertEquals(listOf(1000L, 500L), call("GET", "/v1/documents/$doc", token = manager).body["lines"].map { it["actualMilli"].asLong() })
        // The second line is still 500 short of its planned 1000, so the batch reports one
        // shortage of 500.
        assertEquals(listOf(500L), call("GET", "/v1/pick-batches/$code", token = manager).body["shortages"].map { it["shortMilli"].asLong() })
    }
}
