/*
 * Exercises the server's HTTP API for warehouses, cells, stock, devices with their pairing strings
 * and QR codes, transfers between warehouses and the product catalog, acting as the manager token
 * through thin GET, POST and PUT helpers. Stock is never written directly: each test creates a
 * document for the terminal DEVICE and then sends that terminal's SCAN and COMPLETE_DOCUMENT
 * messages through the outbox, so quantities arrive by the same path a device uses. Tests make
 * their own warehouses, products and devices with codes built from tag(), which lets them assert
 * on single rows.
 */
package ru.ixlevia.server.app

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.net.URLEncoder
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.ixlevia.protocol.DevicePairing

/** Склады, ячейки, остатки, устройства и сопряжение, перемещения, каталог. */
class WarehouseAndCatalogTest : ApiTest() {

    /**
     * get returns only the response body, while post and put return the whole response so callers
     * can check status as well as body.
     */
    private fun get(path: String) = call("GET", path, token = manager).body
    private fun post(path: String, body: Any?) = call("POST", path, body, manager)
    private fun put(path: String, body: Any?) = call("PUT", path, body, manager)
    /**
     * Thirteen random decimal digits, used as a fresh barcode for each test.
     */
    private fun ean() = (1..13).joinToString("") { "${(0..9).random()}" }

    /** Задание терминалу DEMO-TSD-1; терминал сканирует [qty] и завершает. */
    private fun doneOnTerminal(type: String, warehouse: String, product: String, qty: Long, cell: String? = null, vararg extra: Pair<String, Any?>) =
        doneOnTerminal(type, warehouse, listOf(mapOf("productId" to product, "plannedMilli" to qty, "cellCode" to cell)), *extra)

    /** Задание терминалу DEMO-TSD-1 со строками [lines]; терминал сканирует каждую по плану и завершает. */
    private fun doneOnTerminal(type: String, warehouse: String, lines: List<Map<String, Any?>>, vararg extra: Pair<String, Any?>): String {
        // The extra pairs are merged last into the request map, and Map + Map lets a later key
        // replace an earlier one, so extra can add destWarehouseId or override any field.
        val id = post("/v1/documents", mapOf("warehouseId" to warehouse, "deviceId" to "$DEVICE", "type" to type, "lines" to lines) + extra).body["id"].asText()
        // Each line becomes a SCAN by dropping plannedMilli and copying its value into
        // quantityMilli while keeping productId, cellCode and lotCode, so the terminal scans
        // exactly the plan; e.g. {productId=p, plannedMilli=3000, cellCode=C-01} becomes
        // {productId=p, cellCode=C-01, type=SCAN, documentId=id, quantityMilli=3000}.
        val scans = lines.map { it - "plannedMilli" + mapOf("type" to "SCAN", "documentId" to id, "quantityMilli" to it["plannedMilli"]) }
        // The scans are sent before COMPLETE_DOCUMENT in one batch, and every reply must be
        // ACCEPTED; the reply itself is printed on failure.
        outbox(deviceToken(), *scans.toTypedArray(), mapOf("type" to "COMPLETE_DOCUMENT", "documentId" to id))
            .forEach { assertEquals("ACCEPTED", it["type"].asText(), "$it") }
        // The document id is returned so transfer tests can accept it later.
        return id
    }

    @Test
    fun `warehouses are listed, created and renamed`() {
        val code = "WT-${tag()}"
        // The code is sent with surrounding spaces and an empty name; the response must hold the
        // trimmed code, with the name falling back to that code.
        val created = post("/v1/warehouses", mapOf("code" to " $code ", "name" to ""))
        assertEquals(listOf("201", code, code), listOf("${created.status}", created.body["code"].asText(), created.body["name"].asText()))
        val id = created.body["id"].asText()
        // Posting an existing code again returns the same id rather than creating a second
        // warehouse, even with another name.
        assertEquals(id, post("/v1/warehouses", mapOf("code" to code, "name" to "Другой")).body["id"].asText())
        assertEquals(400, post("/v1/warehouses", mapOf("code" to " ", "name" to "Без кода")).status)

        assertEquals("Холодный склад", put("/v1/warehouses/$id", mapOf("name" to "Холодный склад")).body["name"].asText())
        val listed = get("/v1/warehouses")
        assertEquals("Холодный склад", listed.single { it["id"].asText() == id }["name"].asText())
        // The list also has to contain the shared WAREHOUSE with code W1.
        assertTrue(listed.any { it["id"].asText() == "$WAREHOUSE" && it["code"].asText() == "W1" })
        // A blank name on rename gives 400, and an unknown id gives 404.
        assertEquals(400, put("/v1/warehouses/$id", mapOf("name" to "  ")).status)
        assertEquals(404, put("/v1/warehouses/${UUID.randomUUID()}", mapOf("name" to "Нет")).status)
    }

    @Test
    fun `cells are listed in walk order with neighbours and a repeated code returns the existing cell`() {
        val wh = warehouse()
        // Cells are created out of walk order (20, 30, then 10), so the listing order has to come
        // from walkOrder and not from insertion.
        val second = post("/v1/warehouses/$wh/cells", mapOf("code" to "B-02", "walkOrder" to 20))
        assertEquals(201, second.status)
        // The lower-case code b-03 is expected back as B-03 in the listing.
        post("/v1/warehouses/$wh/cells", mapOf("code" to "b-03", "walkOrder" to 30))
        val first = post("/v1/warehouses/$wh/cells", mapOf("code" to "B-01", "walkOrder" to 10)).body
        val again = post("/v1/warehouses/$wh/cells", mapOf("code" to "B-01", "walkOrder" to 99)).body
        // The repeated B-01 sent with walkOrder 99 returns the first cell, whose walkOrder stays
        // 10.
        assertEquals(first["id"].asText() to 10, again["id"].asText() to again["walkOrder"].asInt())
        assertEquals(400, post("/v1/warehouses/$wh/cells", mapOf("code" to "Б 1")).status)

        val cells = get("/v1/warehouses/$wh/cells")
        assertEquals(listOf("B-01", "B-02", "B-03"), cells.map { it["code"].asText() })
        // textValue() gives null for a JSON null, so the end cells must carry neighborPrev and
        // neighborNext as null; a missing field would make it[...] null and throw.
        assertEquals(listOf(null, "B-01", "B-02"), cells.map { it["neighborPrev"].textValue() })
        assertEquals(listOf("B-02", "B-03", null), cells.map { it["neighborNext"].textValue() })
        // B-02, created first, keeps its id in the second position.
        assertEquals(second.body["id"].asText(), cells[1]["id"].asText())
    }

    @Test
    fun `stock of a warehouse names the cell of each row`() {
        val wh = warehouse()
        val product = product()
        val cell = post("/v1/warehouses/$wh/cells", mapOf("code" to "C-01", "walkOrder" to 1)).body["id"].asText()
        // One receipt goes into cell C-01 and the next has no cell, so the product should end up
        // with two stock rows.
        doneOnTerminal("RECEIPT", wh, product, 3000, "C-01")
        doneOnTerminal("RECEIPT", wh, product, 2000)

        val rows = get("/v1/warehouses/$wh/stock").filter { it["productId"].asText() == product }
        // Rows are compared as a set because their order is not asserted; the cell-less row has
        // null cellId and cell.
        assertEquals(setOf(listOf(cell, "C-01", "3000"), listOf(null, null, "2000")),
            rows.map { listOf(it["cellId"].textValue(), it["cell"].textValue(), it["quantityMilli"].asText()) }.toSet())
    }

    @Test
    fun `a device is registered once with a pairing string that reads back`() {
        val hw = "TSD-${tag()}"
        val created = post("/v1/devices", mapOf("hardwareId" to hw, "name" to "Склад 3"))
        assertEquals(201, created.status)
        // parse returns a nullable value, and !! fails the test if the string cannot be read.
        val pairing = DevicePairing.parse(created.body["pairing"].asText())!!
        assertEquals(DevicePairing(created.body["serverUrl"].asText(), "demo", hw, created.body["secret"].asText()), pairing)
        // The parsed hardware id, secret and tenant alone are enough to get a device token that
        // reads sync changes.
        assertEquals(200, call("GET", "/v1/sync/changes", token = deviceToken(pairing.hardwareId, pairing.secret, pairing.tenantCode)).status)
        // Registering the same hardwareId a second time gives 409.
        assertEquals(409, post("/v1/devices", mapOf("hardwareId" to hw)).status)

        // A secret supplied by the client is kept as given and embedded in the pairing string.
        val given = post("/v1/devices", mapOf("hardwareId" to "$hw-2", "secret" to "my-secret")).body
        assertEquals("my-secret", given["secret"].asText())
        assertEquals("my-secret", DevicePairing.parse(given["pairing"].asText())!!.secret)
        deviceToken("$hw-2", "my-secret")
        val listed = get("/v1/devices").single { it["hardwareId"].asText() == hw }
        // listed["secret"] must be Kotlin null, which means the field is absent from the listing;
        // a JSON null would be a node and not equal null.
        assertEquals(listOf("Склад 3", "true", null), listOf(listed["name"].asText(), listed["active"].asText(), listed["secret"]))
    }

    @Test
    fun `a device is switched off and on, and re-pairing retires its old secret`() {
        val hw = "TSD-${tag()}"
        val id = post("/v1/devices", mapOf("hardwareId" to hw, "secret" to "old")).body["id"].asText()
        // Signs in directly as the device with tenant demo and returns only the status code.
        fun signIn(secret: String) = call("POST", "/v1/auth/device", mapOf("tenantId" to "demo", "hardwareId" to hw, "secret" to secret)).status

        assertEquals(false, post("/v1/devices/$id/active", mapOf("active" to false)).body["active"].asBoolean())
        assertEquals(false, get("/v1/devices").single { it["id"].asText() == id }["active"].asBoolean())
        // While the device is switched off, even its correct secret gets 401; switching it back on
        // restores sign-in.
        assertEquals(401, signIn("old"))
        assertEquals(true, post("/v1/devices/$id/active", mapOf("active" to true)).body["active"].asBoolean())
        assertEquals(200, signIn("old"))
        assertEquals(404, post("/v1/devices/${UUID.randomUUID()}/active", mapOf("active" to true)).status)

        // Re-pairing takes no body and issues a new secret, after which the old one gets 401.
        val repaired = post("/v1/devices/$id/pairing", null).body
        val secret = repaired["secret"].asText()
        assertNotEquals("old", secret)
        assertEquals(secret, DevicePairing.parse(repaired["pairing"].asText())!!.secret)
        assertEquals(401, signIn("old"))
        assertEquals(200, signIn(secret))
    }

    @Test
    fun `pairing QR encodes the pairing string as SVG and a garbled string is refused`() {
        val pairing = DevicePairing("http://wms.local:8099", "demo", "TSD-QR", "s3cret").encode()
        val svg = post("/v1/devices/pairing.svg", mapOf("pairing" to pairing))
        assertEquals(200, svg.status)
        assertTrue(svg.headers.firstValue("Content-Type").get().startsWith("image/svg+xml"))

        // The viewBox width is the number of QR modules per side.
        val side = Regex("viewBox=\"0 0 (\\d+) \\d+\"").find(svg.text)!!.groupValues[1].toInt()
        // Each module becomes 4×4 pixels, so the image is side*4 square and starts all white,
        // since -1 is opaque white in ARGB.
        val pixels = IntArray(side * side * 16) { -1 } // модуль — 4×4 точки
        // Each rect yields x, y and width in modules and is painted as a run one module high; e.g.
        // x=2, y=3, width=5 blackens px 8..27 on rows py 12..15, stored row-major as py * side * 4
        // + px.
        Regex("<rect x=\"(\\d+)\" y=\"(\\d+)\" width=\"(\\d+)\"").findAll(svg.text).map { m -> m.destructured.toList().map { it.toInt() } }
            .forEach { (x, y, w) -> for (px in 4 * x until 4 * (x + w)) for (py in 4 * y until 4 * y + 4) pixels[py * side * 4 + px] = 0xFF000000.toInt() }
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(side * 4, side * 4, pixels)))
        // PURE_BARCODE tells ZXing the image holds only the code, unskewed, and the decoded text
        // must equal the encoded pairing string.
        assertEquals(pairing, QRCodeReader().decode(bitmap, mapOf(DecodeHintType.PURE_BARCODE to true)).text)

        // A string with only server and tenant is refused with 400, as is text that is not a
        // pairing string at all.
        assertEquals(400, post("/v1/devices/pairing.svg", mapOf("pairing" to "wms://pair?server=x&tenant=demo")).status)
        assertEquals(400, post("/v1/devices/pairing.svg", mapOf("pairing" to "не строка")).status)
    }

    @Test
    fun `a completed transfer waits in transit and acceptance books what arrived and the shortage`() {
        val (from, to) = warehouse() to warehouse()
        val product = product()
        doneOnTerminal("RECEIPT", from, product, 5000)
        // The cell has to be passed as null explicitly so that destWarehouseId reaches the vararg.
        val transfer = doneOnTerminal("TRANSFER", from, product, 5000, null, "destWarehouseId" to to)

        val transit = get("/v1/warehouses/$to/in-transit").single()
        assertEquals(listOf(transfer, product, 5000L), listOf(transit["documentId"].asText(), transit["productId"].asText(), transit["quantityMilli"].asLong()))
        // After completion the source keeps a single stock row at 0, and the goods appear in
        // transit at the destination.
        assertEquals(0, get("/v1/warehouses/$from/stock").single()["quantityMilli"].asLong())

        // The body maps a productId to the quantity received: 3000 of 5000 is accepted, and 5000 -
        // 3000 = 2000 is reported as shortage.
        val accepted = post("/v1/transfers/$transfer/accept", mapOf(product to 3000)).body
        fun lines(kind: String) = accepted[kind].map { it["productId"].asText() to it["quantityMilli"].asLong() }
        assertEquals(listOf(product to 3000L), lines("accepted"))
        assertEquals(listOf(product to 2000L), lines("shortage"))
        assertEquals(3000, get("/v1/warehouses/$to/stock").single()["quantityMilli"].asLong())
        assertEquals(0, get("/v1/warehouses/$to/in-transit").size())
        // Once accepted, the transit row is gone, and a second acceptance gives 409.
        assertEquals(409, post("/v1/transfers/$transfer/accept", mapOf(product to 2000)).status)
    }

    @Test
    fun `acceptance shares a product's accepted quantity over its lots in order`() {
        val (from, to) = warehouse("A-1" to 1) to warehouse()
        val paint = product()
        // Two lots of the same product, 6000 and 5000, both in cell A-1.
        val lots = listOf("L-2401" to 6000L, "L-2403" to 5000L).map { (lot, qty) -> mapOf("productId" to paint, "plannedMilli" to qty, "cellCode" to "A-1", "lotCode" to lot) }
        doneOnTerminal("RECEIPT", from, lots)
        val transfer = doneOnTerminal("TRANSFER", from, lots, "destWarehouseId" to to)
        // In transit there is one row per lot.
        assertEquals(2, get("/v1/warehouses/$to/in-transit").size())

        val accepted = post("/v1/transfers/$transfer/accept", mapOf(paint to 7000)).body
        // The 7000 received are shared in lot order: L-2401 takes all its 6000 and L-2403 the
        // remaining 1000, so the shortage is 11000 - 7000 = 4000.
        assertEquals(listOf(6000L, 1000L), accepted["accepted"].map { it["quantityMilli"].asLong() })
        assertEquals(listOf(4000L), accepted["shortage"].map { it["quantityMilli"].asLong() })
        assertEquals(listOf("L-2401 6000", "L-2403 1000"), get("/v1/warehouses/$to/stock").map { "${it["lotCode"].asText()} ${it["quantityMilli"].asLong()}" })
    }

    @Test
    fun `products are created and updated by SKU with barcodes and packs`() {
        val sku = "WT-${tag()}"
        val (first, second) = ean() to ean()
        // The blank barcode " " is dropped, leaving only the generated one.
        val created = post("/v1/catalog/products", mapOf("sku" to sku, "name" to "Винт", "barcodes" to listOf(first, " ")))
        assertEquals(201, created.status)
        assertEquals(listOf(first), created.body["barcodes"].map { it.asText() })
        val updated = post("/v1/catalog/products", mapOf("sku" to sku, "name" to "Винт М6", "barcodes" to listOf(second), "tracksBatch" to true)).body
        assertEquals(listOf(created.body["id"].asText(), "Винт М6", "true"), listOf("id", "name", "tracksBatch").map { updated[it].asText() })
        // Posting the same SKU updates the product and adds the new barcode to the old one rather
        // than replacing it.
        assertEquals(setOf(first, second), updated["barcodes"].map { it.asText() }.toSet())
        assertEquals(400, post("/v1/catalog/products", mapOf("sku" to " ", "name" to "Без артикула")).status)
        // Unlike a warehouse, a product with an empty name is refused rather than given a fallback
        // name.
        assertEquals(400, post("/v1/catalog/products", mapOf("sku" to "WT-${tag()}", "name" to "")).status)

        val listed = get("/v1/catalog/products")
        // The upsert must never create a second product with the same SKU.
        assertEquals(1, listed.count { it["sku"].asText() == sku })
        // Packs of the preloaded GAIKA product are read as code mapped to packQtyMilli.
        val gaika = listed.single { it["id"].asText() == "$GAIKA" }["packs"].associate { it["code"].asText() to it["packQtyMilli"].asLong() }
        assertEquals(mapOf("4600000000015" to 1000L, "4600000000114" to 10_000L), gaika)
    }

    @Test
    fun `a barcode added to a product reaches the terminal after its cursor`() {
        val device = deviceToken()
        val sku = "WT-${tag()}"
        val barcode = ean()
        val id = post("/v1/catalog/products", mapOf("sku" to sku, "name" to "Шплинт")).body["id"].asText()
        // The cursor is taken after the product exists and is URL-encoded because it is passed
        // back as a query parameter.
        val cursor = URLEncoder.encode(call("GET", "/v1/sync/changes", token = device).body["cursor"].asText(), Charsets.UTF_8)
        // Nothing has changed since the cursor, so the product must not appear yet.
        assertTrue(call("GET", "/v1/sync/changes?since=$cursor", token = device).body["products"].none { it["id"].asText() == id })

        // Re-posting the same SKU with a barcode counts as a change, so the product appears after
        // the cursor with its new barcode.
        post("/v1/catalog/products", mapOf("sku" to sku, "name" to "Шплинт", "barcodes" to listOf(barcode)))
        val changed = call("GET", "/v1/sync/changes?since=$cursor", token = device).body["products"].single { it["id"].asText() == id }
        assertEquals(listOf(barcode), changed["barcodes"].map { it.asText() })
    }
}
