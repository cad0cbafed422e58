/*
 * Exercises the regulatory endpoints over HTTP through the shared call helper: marking codes,
 * excise marks and waybills, VSD records, grain lots, fiscal receipts, EDO documents and
 * marketplace orders. Most tests post with the manager token and then read back through list or
 * lookup endpoints to check what was stored. Idempotence is checked by repeating the same request
 * and comparing the answers. The retry and send tests take their token from organization(), so
 * their sent counts cover only the events they create. The receipt test also reads the
 * fiscal_receipt table directly and inspects the sandbox driver's receipts.
 */
package ru.ixlevia.server.app

import java.net.URLEncoder
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import ru.ixlevia.server.fiscal.KktDriver
import ru.ixlevia.server.fiscal.SandboxKktDriver

/** Маркировка, ЕГАИС, Меркурий, зерно, чеки, ЭДО и заказы маркетплейсов — на песочницах. */
class RegulatoryTest : ApiTest() {

    /**
     * Its delegate connection reads the stored receipt payload with plain JDBC, outside the API.
     */
    @Autowired lateinit var admin: AdminDataSource
    /**
     * The receipt test casts this to SandboxKktDriver, so the test context must supply that
     * implementation or the cast throws ClassCastException.
     */
    @Autowired lateinit var kkt: KktDriver

    /**
     * A UUID without dashes, cut to 16 hex characters, so each call gives a serial that
     * practically never repeats across tests.
     */
    private fun serial() = UUID.randomUUID().toString().replace("-", "").take(16)
    private fun scanned(serial: String) = "0104600000000015" + "21" + serial + "\u001D" + "93abcd"
    /**
     * Two dashless UUIDs give 64 hex characters; after uppercasing and appending four 'A's the
     * mark is 68 characters long.
     */
    private fun mark() = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "").uppercase() + "AAAA"

    /**
     * kind defaults to RECEIVE. documentId is sent as null when no document is given, and passing
     * one binds the code to that document, which the listing and receipt tests rely on.
     */
    private fun code(token: String, raw: String, kind: String = "RECEIVE", document: UUID? = null) =
        call("POST", "/v1/marking/codes", mapOf("raw" to raw, "kind" to kind, "documentId" to document?.toString()), token)


    @Test
    fun `a marking code is applied, found by its scanned text, listed and shipped`() {
        val serial = serial()
        val document = UUID.randomUUID()
        // Receiving with a document binds the code to it; the listing further down checks that
        // binding.
        val applied = code(manager, scanned(serial), document = document).body
        // The expected identification is the raw text without the separator and the '93abcd' tail,
        // i.e. '01' + GTIN + '21' + serial.
        val id = "010460000000001521$serial"
        assertEquals(id, applied["identification"].asText())
        assertEquals("04600000000015", applied["gtin"].asText())
        assertEquals("IN_STOCK", applied["status"].asText())

        // The raw scan with its tail and the bracketed human-readable form must both resolve to
        // the same stored code. URL encoding is needed because the raw text contains a control
        // character.
        for (text in listOf(scanned(serial), "(01)04600000000015(21)$serial")) {
            val found = call("GET", "/v1/marking/codes/${URLEncoder.encode(text, Charsets.UTF_8)}", token = manager)
            assertEquals(id, found.body["identification"].asText())
        }
        // A well-formed identification with a fresh serial was never received, so the lookup
        // answers 404 rather than a 409 refusal.
        assertEquals(404, call("GET", "/v1/marking/codes/010460000000001521${serial()}", token = manager).status)
        // single() fails if the identification is listed twice, so this also checks that receiving
        // stored only one row.
        val listed = call("GET", "/v1/marking/codes", token = manager).body.single { it["identification"].asText() == id }
        assertEquals("$document", listed["documentId"].asText())

        // SHIP without a document moves the same code from IN_STOCK to SHIPPED; the lookup by bare
        // identification then confirms the state was stored.
        assertEquals("SHIPPED", code(manager, scanned(serial), "SHIP").body["status"].asText())
        assertEquals("SHIPPED", call("GET", "/v1/marking/codes/$id", token = manager).body["status"].asText())
    }

    @Test
    fun `a code received twice, a garbled code, a wrong move and an unknown operation are refused`() {
        val raw = scanned(serial())
        assertEquals(200, code(manager, raw).status)
        // Receiving the same raw text a second time is a conflict (409), not a request error.
        assertEquals(409, code(manager, raw).status)
        // This differs from the valid prefix only in the last GTIN digit and has no tail; it is
        // refused as garbled with 409.
        assertEquals(409, code(manager, "0104600000000016" + "21" + serial()).status)
        assertEquals(409, code(manager, "not a code").status)
        // Shipping a code that was never received is a wrong move and also gets 409.
        assertEquals(409, code(manager, scanned(serial()), "SHIP").status)
        // An unknown kind is a request error (400), unlike the 409 business refusals above.
        assertEquals(400, code(manager, scanned(serial()), "TELEPORT").status)
    }

    @Test
    fun `retry sends each pending marking event once`() {
        // The token comes from organization() instead of the shared manager, so the count of 3
        // below covers only the three events made here.
        val manager = organization().second
        val raw = scanned(serial())
        code(manager, raw)
        code(manager, raw, "SHIP")
        code(manager, scanned(serial()))
        // Receive, ship and a second receive leave three pending events. The first retry sends all
        // three and the second finds none, which shows that each event is sent once.
        assertEquals("3", call("POST", "/v1/marking/retry", token = manager).body["sent"].asText())
        assertEquals("0", call("POST", "/v1/marking/retry", token = manager).body["sent"].asText())
    }

    @Test
    fun `an EGAIS waybill waits for its marks and closes only as the reconciliation allows`() {
        val document = UUID.randomUUID().toString()
        // a, b and extra are registered under the document; c never is and is only expected by the
        // waybill.
        val (a, b, c, extra) = List(4) { mark() }
        for (m in listOf(a, b, extra)) {
            assertEquals("REGISTERED", call("POST", "/v1/egais/marks", mapOf("mark" to m, "documentId" to document), manager).body["status"].asText())
        }
        // A lower-cased copy of a is refused with 409.
        assertEquals(409, call("POST", "/v1/egais/marks", mapOf("mark" to a.lowercase()), manager).status)
        val wb = "WB-" + UUID.randomUUID()
        val plain = "WB-" + UUID.randomUUID()
        // A waybill with expected marks starts PENDING. The one without expected marks is ACCEPTED
        // at once, as the two status checks show.
        call("POST", "/v1/egais/waybills", mapOf("wbRegId" to wb, "documentId" to document, "expectedMarks" to listOf(a, b, c)), manager)
        call("POST", "/v1/egais/waybills", mapOf("wbRegId" to plain), manager)
        fun status(id: String) =
            call("GET", "/v1/egais/waybills", token = manager).body.single { it["wbRegId"].asText() == id }["status"].asText()
        assertEquals("PENDING", status(wb))
        assertEquals("ACCEPTED", status(plain))

        // Reconciliation compares the expected marks with the marks registered under the same
        // document. a and b are in both (matched, sorted), c is expected but absent (missing), and
        // extra is present but not expected (unexpected). Because something is missing it is not
        // complete and suggests PARTIALLY_ACCEPTED.
        val r = call("GET", "/v1/egais/waybills/$wb/reconciliation", token = manager).body
        assertEquals(listOf(a, b).sorted(), r["matched"].map { it.asText() })
        assertEquals(listOf(c), r["missing"].map { it.asText() })
        assertEquals(listOf(extra), r["unexpected"].map { it.asText() })
        assertFalse(r["complete"].asBoolean())
        assertEquals("PARTIALLY_ACCEPTED", r["suggested"].asText())

        // Closing with an outcome the reconciliation does not allow is refused and leaves the
        // waybill PENDING.
        assertEquals(409, call("POST", "/v1/egais/waybills/$wb/close", mapOf("outcome" to "ACCEPTED"), manager).status)
        assertEquals("PENDING", status(wb))
        // The outcome is accepted in lower case and returned upper-cased.
        val closed = call("POST", "/v1/egais/waybills/$wb/close", mapOf("outcome" to "partially_accepted"), manager)
        assertEquals("PARTIALLY_ACCEPTED", closed.body["outcome"].asText())
        assertEquals("PARTIALLY_ACCEPTED", status(wb))

        val (loose, unbound) = "WB-" + UUID.randomUUID() to mark()
        call("POST", "/v1/egais/marks", mapOf("mark" to unbound), manager)
        call("POST", "/v1/egais/waybills", mapOf("wbRegId" to loose, "expectedMarks" to listOf(unbound)), manager)
        val none = call("GET", "/v1/egais/waybills/$loose/reconciliation", token = manager).body
        // Neither the mark nor the waybill has a document, so nothing counts as matched or
        // unexpected. The expected mark stays missing even though it was registered, so matching
        // goes through the document, not through the mark text alone.
        assertEquals(listOf(unbound) to 0, none["missing"].map { it.asText() } to none["matched"].size() + none["unexpected"].size())
    }

    @Test
    fun `pending marks and waybills go to UTM once`() {
        val manager = organization().second
        call("POST", "/v1/egais/marks", mapOf("mark" to mark()), manager)
        call("POST", "/v1/egais/waybills", mapOf("wbRegId" to "WB-1"), manager)
        // One mark and one waybill are pending, so the first send reports 2 and the repeat reports
        // 0.
        assertEquals("2", call("POST", "/v1/egais/send", token = manager).body["sent"].asText())
        assertEquals("0", call("POST", "/v1/egais/send", token = manager).body["sent"].asText())
    }

    @Test
    fun `a VSD is registered once and leaves the outstanding list when utilized`() {
        val vsd = UUID.randomUUID().toString()
        fun outstanding() = call("GET", "/v1/mercury/vsd/outstanding", token = manager).body.map { it["vsdUuid"].asText() }
        // Registering gives FORMED; registering the same vsdUuid again is refused with 409.
        assertEquals("FORMED", call("POST", "/v1/mercury/vsd", mapOf("vsdUuid" to vsd), manager).body["status"].asText())
        assertEquals(409, call("POST", "/v1/mercury/vsd", mapOf("vsdUuid" to vsd), manager).status)
        assertTrue(vsd in outstanding())
        // Utilizing twice answers UTILIZED both times, so repeating the call does not fail.
        repeat(2) {
            assertEquals("UTILIZED", call("POST", "/v1/mercury/vsd/utilize", mapOf("vsdUuid" to vsd), manager).body["status"].asText())
        }
        assertFalse(vsd in outstanding())
        // A VSD that was never registered cannot be utilized: 409.
        assertEquals(409, call("POST", "/v1/mercury/vsd/utilize", mapOf("vsdUuid" to UUID.randomUUID().toString()), manager).status)
    }

    @Test
    fun `a grain lot is updated by its number and refused without crop or mass`() {
        val lot = "LOT-" + UUID.randomUUID()
        // Every call uses the same lotNumber, so a second valid call updates the existing lot
        // instead of adding one.
        fun register(crop: String, mass: Long) =
            call("POST", "/v1/grain/lots", mapOf("lotNumber" to lot, "crop" to crop, "massMilli" to mass, "sdiz" to "SDIZ-1"), manager)
        assertEquals(200, register("Пшеница", 1_000_000).status)
        assertEquals("Ячмень", register("Ячмень", 2_500_000).body["crop"].asText())
        // A blank crop, zero mass and negative mass are each refused with 409. The stored lot
        // keeps the last valid values, as the listing below shows.
        assertEquals(409, register(" ", 1000).status)
        assertEquals(409, register("Овёс", 0).status)
        assertEquals(409, register("Овёс", -1).status)
        val lots = call("GET", "/v1/grain/lots", token = manager).body.filter { it["lotNumber"].asText() == lot }
        assertEquals(1, lots.size)
        assertEquals("Ячмень", lots[0]["crop"].asText())
        assertEquals("2500000", lots[0]["massMilli"].asText())
    }

    @Test
    fun `a receipt is issued once per document with the document's marking codes`() {
        val document = UUID.randomUUID()
        // The second serial is 14 characters plus a double quote and 'q', so the stored payload
        // must escape the quote to stay valid JSON. codes holds the identifications the server
        // returned.
        val codes = listOf(serial(), serial().take(14) + "\"q").map { code(manager, scanned(it), document = document).body["identification"].asText() }
        val first = call("POST", "/v1/fiscal/receipts", mapOf("documentId" to "$document"), manager).body
        assertEquals("FISCALIZED", first["status"].asText())
        // A second request for the same document, this time with an explicit payload, returns the
        // same fiscal sign, so the first receipt is returned rather than a new one.
        val again = call("POST", "/v1/fiscal/receipts", mapOf("documentId" to "$document", "payload" to """{"x":1}"""), manager).body
        assertEquals(first["fiscalSign"].asText(), again["fiscalSign"].asText())
        val listed = call("GET", "/v1/fiscal/receipts", token = manager).body.filter { it["documentId"].asText() == "$document" }
        assertEquals(1, listed.size)

        // Reads payload::text straight from fiscal_receipt by document_id and parses it, so the
        // codes the receipt stored can be compared with the document's codes.
        val payload = admin.delegate.connection.use { c ->
            c.prepareStatement("SELECT payload::text FROM fiscal_receipt WHERE document_id = ?").use { ps ->
                ps.setObject(1, document)
                ps.executeQuery().use { it.next(); JSON.readTree(it.getString(1)) }
            }
        }
        assertEquals(codes.sorted(), payload["codes"].map { it.asText() }.sorted())

        val unwritable = UUID.randomUUID()
        // The answer is not checked here; the assertion below only requires that a payload that is
        // not JSON never reaches the driver.
        call("POST", "/v1/fiscal/receipts", mapOf("documentId" to "$unwritable", "payload" to "not json"), manager)
        assertFalse(unwritable in (kkt as SandboxKktDriver).receipts)
    }

    @Test
    fun `an EDO document is prepared once and signed`() {
        val document = UUID.randomUUID().toString()
        // Preparing the same document twice answers READY_TO_SIGN both times, and the listing then
        // holds a single entry.
        repeat(2) {
            assertEquals("READY_TO_SIGN", call("POST", "/v1/edo/documents", mapOf("documentId" to document), manager).body["status"].asText())
        }
        fun listed() = call("GET", "/v1/edo/documents", token = manager).body.filter { it["documentId"].asText() == document }
        assertEquals(1, listed().size)
        assertEquals("SIGNED", call("POST", "/v1/edo/documents/sign", mapOf("documentId" to document), manager).body["status"].asText())
        assertEquals("SIGNED", listed().single()["status"].asText())
        // With no kind given, the document is prepared as UPD.
        assertEquals("UPD", listed().single()["kind"].asText())

        // Signing a document that was never prepared is refused with 409.
        assertEquals(409, call("POST", "/v1/edo/documents/sign", mapOf("documentId" to UUID.randomUUID().toString()), manager).status)
        val invoice = UUID.randomUUID().toString()
        call("POST", "/v1/edo/documents", mapOf("documentId" to invoice, "kind" to "INVOICE", "title" to "Счёт"), manager)
        // An explicit INVOICE kind is kept through signing.
        assertEquals("INVOICE", call("POST", "/v1/edo/documents/sign", mapOf("documentId" to invoice), manager).body["kind"].asText())
    }

    @Test
    fun `a marketplace order becomes one picking task on the terminal`() {
        val hardwareId = "MP-" + UUID.randomUUID()
        // A new device, so the sync feed below holds only tasks created for it.
        val device = call("POST", "/v1/devices", mapOf("hardwareId" to hardwareId, "secret" to "s"), manager).body["id"].asText()
        val external = "ORD-" + UUID.randomUUID()
        val order = mapOf("marketplace" to "ozon", "externalId" to external, "warehouseId" to "$WAREHOUSE", "deviceId" to device, "planned" to mapOf("$GAIKA" to 2000))
        val connector = integrationToken()
        val created = call("POST", "/v1/marketplace/orders", order, connector).body
        assertEquals("NEW", created["status"].asText())
        // Posting the identical order again returns the same documentId instead of creating a
        // second task.
        assertEquals(created["documentId"].asText(), call("POST", "/v1/marketplace/orders", order, connector).body["documentId"].asText())
        // A new externalId whose planned product is a random id is refused with 409.
        assertEquals(409, call("POST", "/v1/marketplace/orders", order + ("externalId" to "X-$external") + ("planned" to mapOf("${UUID.randomUUID()}" to 1000)), connector).status)

        // The device is new, so single() proves there is exactly one task: neither the repeated
        // nor the refused order added one.
        val task = call("GET", "/v1/sync/changes", token = deviceToken(hardwareId, "s")).body["documents"].single()
        assertEquals(created["documentId"].asText(), task["id"].asText())
        assertEquals("PICKING", task["type"].asText())
        assertEquals(2000, task["lines"].single()["plannedMilli"].asLong())
        val listed = call("GET", "/v1/marketplace/orders", token = manager).body.single { it["externalId"].asText() == external }
        // The marketplace name sent in lower case is listed upper-cased.
        assertEquals("OZON", listed["marketplace"].asText())
        assertEquals(created["documentId"].asText(), listed["documentId"].asText())
    }
}
