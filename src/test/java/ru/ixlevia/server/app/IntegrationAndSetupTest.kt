package ru.ixlevia.server.app

import com.fasterxml.jackson.databind.JsonNode
import java.net.URLEncoder
import java.util.UUID
import javax.sql.DataSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import ru.ixlevia.server.integration.OutboundEndpoints
import ru.ixlevia.server.integration.SecretBox
import ru.ixlevia.server.platform.TenantContext

/** Интеграция 1С, подключения, оборудование и мастер первого запуска. */
class IntegrationAndSetupTest : ApiTest() {

    /**
     * These three beans are used only by the outgoing-connection test, to read the stored sealed
     * secret straight from the database and open it.
     */
    @Autowired lateinit var endpoints: OutboundEndpoints
    @Autowired lateinit var box: SecretBox
    @Autowired lateinit var dataSource: DataSource

    /**
     * Pushes a single serial-tracked item and returns the first productId from the response, so a
     * repeated push of the same sku can be compared by id.
     */
    private fun push(connector: String, sku: String, vararg barcodes: Map<String, Any>): String {
        val item = mapOf("sku" to sku, "name" to "Кабель", "tracksSerial" to true, "barcodes" to barcodes.toList())
        return call("POST", "/v1/integrations/catalog/items", mapOf("items" to listOf(item)), connector).body["productIds"][0].asText()
    }

    /**
     * Map plus the vararg pairs replaces keys of the default GAIKA line, so document(x, d,
     * "plannedMilli" to 2000) yields one line with plannedMilli 2000 and sku GAIKA.
     */
    private fun document(externalId: String, device: String, vararg line: Pair<String, Any?>) = mapOf(
        "externalId" to externalId, "type" to "RECEIPT", "warehouseCode" to "W1", "deviceHardwareId" to device,
        "lines" to listOf(mapOf("sku" to "GAIKA", "plannedMilli" to 1000) + line),
    )

    /**
     * Returns only the HTTP status, so the tests can tell an accepted secret (200) from a refused
     * one (401).
     */
    private fun signIn(code: String, secret: String) =
        call("POST", "/v1/auth/integration", mapOf("tenantId" to "demo", "systemCode" to code, "secret" to secret)).status

    /**
     * Flattens the wizard's steps array into id to state, for example warehouse to open.
     */
    private fun steps(view: JsonNode) = view["steps"].associate { it["id"].asText() to it["state"].asText() }

    @Test
    fun `1C pushes its catalog, sends a document done on the terminal and acknowledges the fact`() {
        val connector = integrationToken()
        val sku = "SKU-" + tag()
        // Two random 13-digit codes that both start with "2", used as the unit barcode and the
        // pack barcode.
        val (unit, pack) = List(2) { "2" + (100_000_000_000L..999_999_999_999L).random() }
        val product = push(connector, sku, mapOf("code" to unit), mapOf("code" to pack, "packQtyMilli" to 6000))
        // The second push carries no barcodes, yet the card checked below still lists both packs,
        // so a re-push with no barcodes keeps the existing ones.
        assertEquals(product, push(connector, sku))
        val card = call("GET", "/v1/catalog/products", token = manager).body.single { it["sku"].asText() == sku }
        assertEquals(product to true, card["id"].asText() to card["tracksSerial"].asBoolean())
        // The unit barcode was sent without packQtyMilli and reads back as 1000, while the pack
        // keeps its 6000.
        assertEquals(mapOf(unit to 1000L, pack to 6000L), card["packs"].associate { it["code"].asText() to it["packQtyMilli"].asLong() })
        val systems = call("GET", "/v1/integrations/systems", token = manager).body
        assertEquals("ONE_C", systems.single { it["code"].asText() == "ONE_C" }["kind"].asText())
        // Maps the 1C-side sku to the product's own sku, so that documents from ONE_C can name
        // "1C-$sku".
        val map = mapOf("sku" to "1C-$sku", "productSku" to sku, "systemCode" to "ONE_C")
        assertEquals(product, call("POST", "/v1/integrations/catalog", map, manager).body["productId"].asText())
        val device = "1C-" + tag()
        call("POST", "/v1/devices", mapOf("hardwareId" to device, "secret" to "s"), manager)
        val external = "IN-" + tag()
        val request = document(external, device, "sku" to "1C-$sku", "plannedMilli" to 2000, "cell" to "A-01")
        // Sending the same request again returns the same id, so a repeated externalId does not
        // create a second document.
        val id = call("POST", "/v1/integrations/documents", request, connector).also { assertEquals(201, it.status) }.body["id"].asText()
        assertEquals(id, call("POST", "/v1/integrations/documents", request, connector).body["id"].asText())

        val scan = mapOf("type" to "SCAN", "documentId" to id, "productId" to product, "quantityMilli" to 1000, "cellCode" to "A-01")
        val code = "0104600000000015" + "21" + tag()
        // The two serial scans of 1000 each are what make actualMilli 2000 in the fact checked
        // below.
        val receipts = outbox(
            deviceToken(device, "s"), scan + ("serialCode" to "S1"), scan + ("serialCode" to "S2"),
            mapOf("type" to "SCAN_CIS", "documentId" to id, "raw" to code), mapOf("type" to "COMPLETE_DOCUMENT", "documentId" to id),
        )
        assertEquals(List(4) { "ACCEPTED" }, receipts.map { it["type"].asText() })

        val fact = call("GET", "/v1/integrations/documents/$external?systemCode=ONE_C", token = manager).body
        assertEquals("OUT" to "READY", fact["direction"].asText() to fact["status"].asText())
        // The line comes back under the product's own sku rather than "1C-$sku", with planned and
        // actual both 2000.
        assertEquals(listOf(sku, "2000", "2000", "A-01"), listOf("sku", "plannedMilli", "actualMilli", "cell").map { fact["lines"].single()[it].asText() })
        assertEquals(listOf(code), fact["codes"].map { it["identification"].asText() })
        assertEquals(listOf("S1", "S2"), fact["serials"].map { it["serial"].asText() }.sorted())

        // With a manager token, the document list needs systemCode and answers 400 without it.
        assertEquals(400, call("GET", "/v1/integrations/documents", token = manager).status)
        assertTrue(call("GET", "/v1/integrations/documents?systemCode=ONE_C", token = manager).body.any { it["externalId"].asText() == external })
        // The connector token reaches the same document without systemCode, and after the ack its
        // status reads ACKNOWLEDGED.
        call("POST", "/v1/integrations/documents/$external/ack", token = connector)
        assertEquals("ACKNOWLEDGED", call("GET", "/v1/integrations/documents/$external", token = connector).body["status"].asText())
    }

    @Test
    fun `1C requests that cannot be carried out are refused and create nothing`() {
        val connector = integrationToken()
        // With the connector token an unknown product sku is 404; with a user token and no
        // systemCode the same mapping call is 400.
        assertEquals(404, call("POST", "/v1/integrations/catalog", mapOf("sku" to "X", "productSku" to "NO-SKU"), connector).status)
        assertEquals(400, call("POST", "/v1/integrations/catalog", mapOf("sku" to "X", "productSku" to "GAIKA"), userToken()).status)
        // The empty externalId in base is replaced for each request inside the loop.
        val base = document("", "DEMO-TSD-1")
        // Eight requests in all: four with a bad header field and four with one bad line field,
        // including a non-ISO expiry date.
        val refused = listOf(
            base + ("warehouseCode" to "W-NONE"), base + ("deviceHardwareId" to "NO-TSD"),
            base + ("lines" to emptyList<Any>()), base + ("type" to "TRANSFER"),
        ) + listOf("sku" to "NO-SKU", "cell" to "Z-99", "lot" to "L#1", "expiryOn" to "31.01.2027")
            .map { document("", "DEMO-TSD-1", it) }
        for (request in refused) {
            val external = "BAD-" + tag()
            assertEquals(409, call("POST", "/v1/integrations/documents", request + ("externalId" to external), connector).status)
            // A refused document must leave nothing behind, so looking it up by its externalId is
            // 404.
            assertEquals(404, call("GET", "/v1/integrations/documents/$external", token = connector).status)
        }
        assertEquals(400, call("POST", "/v1/integrations/documents", base + ("externalId" to "M-" + tag()), userToken()).status)
    }

    @Test
    fun `an incoming connection is added once, turned off and on, and its secret rotated`() {
        val code = "EDI-" + tag()
        val created = call("POST", "/v1/connections/incoming", mapOf("code" to code, "name" to "Склад-2"), manager)
        assertEquals(201, created.status)
        val secret = created.body["secret"].asText()
        // The pairing link must start with the wms scheme and carry the connection code.
        assertTrue(created.body["pairing"].asText().let { it.startsWith("wms://connect?") && "code=$code" in it })
        // A second create with the same code is 409, even with a different name.
        assertEquals(409, call("POST", "/v1/connections/incoming", mapOf("code" to code, "name" to "x"), manager).status)
        fun active() = call("GET", "/v1/connections", token = manager).body
            .single { it["code"].asText() == code && it["direction"].asText() == "incoming" }["active"].asBoolean()

        assertEquals(200, signIn(code, secret))
        call("POST", "/v1/connections/incoming/$code/off", token = manager)
        assertFalse(active())
        // Turning the connection off makes the same secret fail with 401 until it is turned on
        // again.
        assertEquals(401, signIn(code, secret))
        call("POST", "/v1/connections/incoming/$code/on", token = manager)
        assertTrue(active())
        assertEquals(200, signIn(code, secret))

        val rotated = call("POST", "/v1/integrations/systems/$code/secret", token = manager).body
        val fresh = rotated["secret"].asText()
        // The new secret appears URL-encoded in the pairing link.
        assertTrue("secret=" + URLEncoder.encode(fresh, Charsets.UTF_8) in rotated["pairing"].asText())
        // After rotation the old secret is refused and only the fresh one signs in.
        assertEquals(401, signIn(code, secret))
        assertEquals(200, signIn(code, fresh))
        assertEquals(404, call("POST", "/v1/integrations/systems/NO-$code/secret", token = manager).status)
    }

    @Test
    fun `an outgoing connection keeps its secret sealed and names the gateway host`() {
        // A fresh organization, so the connection list below holds just its own incoming and
        // outgoing entries.
        val (org, manager) = organization()
        val code = "cz-" + tag()
        fun save(vararg fields: Pair<String, String>) =
            call("PUT", "/v1/connections/outgoing/$code", mapOf("kind" to "TRUE_API", "name" to "ЧЗ") + fields, manager)
        // A blank kind, a URL with user credentials and text that is not a URL are each refused
        // with 400.
        for (bad in listOf("kind" to " ", "baseUrl" to "https://u:p@cz.example/api", "baseUrl" to "not an address")) {
            assertEquals(400, save(bad).status)
        }
        val saved = save("baseUrl" to "https://cz.example:8443/api", "secret" to "s3cr3t")
        assertEquals("cz.example:8443", saved.body["host"].asText())
        assertTrue(saved.body["hasSecret"].asBoolean())
        // The response reports hasSecret but never echoes the secret text itself.
        assertFalse("s3cr3t" in saved.text)
        // Reads the stored bytes under the organization's tenant; ISO-8859-1 maps every byte to
        // one character, so the substring check works on any byte content.
        fun sealed() = TenantContext.withTenant(dataSource, UUID.fromString(org["tenantId"].asText())) { endpoints.sealedSecret(it, code)!! }
        assertFalse("s3cr3t" in String(sealed(), Charsets.ISO_8859_1))
        assertEquals("s3cr3t", box.open(sealed()))

        // Saving again without a secret keeps the stored one, which still opens to the same text.
        assertTrue(save("baseUrl" to "https://api.cz.example").body["hasSecret"].asBoolean())
        assertEquals("s3cr3t", box.open(sealed()))
        val listed = call("GET", "/v1/connections", token = manager).body
        assertEquals(listOf("incoming", "outgoing"), listed.map { it["direction"].asText() })
        assertEquals("api.cz.example", listed[1]["host"].asText())
        val marking = call("GET", "/v1/meta/integrations", token = manager).body.single { it["id"].asText() == "marking" }
        // The marking integration reports the saved host, with the mode and configured values read
        // back as "sandbox" and "1".
        assertEquals(listOf("sandbox", "api.cz.example", "1"), listOf("mode", "host", "configured").map { marking[it].asText() })
    }

    @Test
    fun `assets are registered once, transferred to another keeper and audited`() {
        val (keeper, other) = List(2) { UUID.randomUUID().toString() }
        val (a, b) = List(2) { "INV-" + tag() }
        fun register(number: String) = call("POST", "/v1/assets", mapOf("inventoryNumber" to number, "name" to "Сканер", "custodianId" to keeper), manager)
        fun transfer() = call("POST", "/v1/assets/$b/transfer", mapOf("toCustodianId" to other), manager)
        fun audit(custodian: String, vararg scanned: String) =
            call("POST", "/v1/assets/audit", mapOf("custodianId" to custodian, "scanned" to scanned.toList()), manager).body
        assertEquals(200, register(a).status)
        register(b)
        // A lowercase copy of an existing inventory number is a duplicate, so numbers are compared
        // without regard to case.
        assertEquals(409, register(a.lowercase()).status)
        assertEquals(keeper, call("GET", "/v1/assets", token = manager).body.single { it["inventoryNumber"].asText() == a }["custodianId"].asText())
        assertEquals(other, transfer().body["custodianId"].asText())
        // A second transfer of b to the custodian who already holds it is refused with 409.
        assertEquals(409, transfer().status)

        // b is scanned in lowercase and still matched; since it now belongs to other, it is
        // reported as foreign rather than missing.
        val found = audit(keeper, a, b.lowercase(), "INV-NOBODY")
        assertEquals(listOf(a), found["present"].map { it.asText() })
        assertTrue(found["missing"].isEmpty)
        assertEquals(b to other, found["foreign"].single().let { it["inventoryNumber"].asText() to it["custodianId"].asText() })
        assertEquals(listOf("INV-NOBODY"), found["unknown"].map { it.asText() })
        assertFalse(found["clean"].asBoolean())
        // For its new keeper, b is the only asset, so scanning it alone gives a clean audit.
        assertTrue(audit(other, b)["clean"].asBoolean())
    }

    @Test
    fun `the setup wizard follows the answers, skips only optional steps and closes`() {
        val (_, manager) = organization()
        val start = call("GET", "/v1/setup", token = manager).body
        // A new organization starts with only the warehouse and device steps open, and the wizard
        // not closed.
        assertEquals(mapOf("warehouse" to "open", "device" to "open") to false, steps(start) to start["closed"].asBoolean())
        fun answer(vararg body: Pair<String, Any>) = call("PUT", "/v1/setup/answers", mapOf(*body), manager).body["steps"].map { it["id"].asText() }
        assertEquals(listOf("warehouse", "device", "true_api", "mercury", "cashbox", "one_c"),
            answer("goods" to listOf("DAIRY"), "hasCashbox" to true, "hasOneC" to true))
        // Each PUT replaces the earlier answers, so the cashbox and one_c steps drop out when they
        // are not asked for again.
        assertEquals(listOf("warehouse", "device", "utm"), answer("goods" to listOf("SPIRITS"), "hasCashbox" to false))

        fun skip(step: String) = call("POST", "/v1/setup/steps/$step/skip", token = manager)
        // Required steps cannot be skipped (400); a step not in the current list, or an unknown
        // one, is 404.
        assertEquals(listOf(400, 400, 404, 404), listOf("warehouse", "device", "cashbox", "nope").map { skip(it).status })
        assertEquals("skipped", steps(skip("utm").body)["utm"])
        assertEquals("done", steps(call("POST", "/v1/setup/warehouse-named", mapOf("named" to true), manager).body)["warehouse"])
        call("POST", "/v1/setup/close", token = manager)
        val closed = call("GET", "/v1/setup", token = manager).body
        assertTrue(closed["closed"].asBoolean())
        // Closing the wizard keeps each step's state as it was, including the device step still
        // open.
        assertEquals(mapOf("warehouse" to "done", "device" to "open", "utm" to "skipped"), steps(closed))
    }

    @Test
    fun `setup steps turn done as the organization signs a device in, saves addresses and hears from 1C`() {
        val (org, manager) = organization()
        val answers = mapOf("goods" to listOf("MEAT", "SPIRITS"), "hasCashbox" to true, "hasOneC" to true)
        // With these answers every step starts open, including mercury, utm, cashbox and one_c.
        assertTrue(steps(call("PUT", "/v1/setup/answers", answers, manager).body).values.all { it == "open" })
        fun state(step: String) = steps(call("GET", "/v1/setup", token = manager).body)[step]
        val tenant = org["tenantCode"].asText()

        deviceToken("T-1", org["deviceSecret"].asText(), tenant)
        assertEquals("done", state("device"))
        // Without a baseUrl the utm connection is saved but its step stays open; the loop below
        // adds addresses and closes mercury, utm and cashbox.
        call("PUT", "/v1/connections/outgoing/utm", mapOf("kind" to "UTM", "name" to "УТМ"), manager)
        assertEquals("open", state("utm"))
        for (kind in listOf("MERCURY", "UTM", "KKT")) {
            call("PUT", "/v1/connections/outgoing/${kind.lowercase()}", mapOf("kind" to kind, "name" to kind, "baseUrl" to "http://host.local:8080"), manager)
        }
        assertEquals(listOf("done", "done", "done"), listOf("mercury", "utm", "cashbox").map { state(it) })

        assertEquals("open", state("one_c"))
        val connector = integrationToken(org["integrationCode"].asText(), org["integrationSecret"].asText(), tenant)
        // Pushes GAIKA into the new tenant's catalog so that the document's default line names a
        // known product.
        push(connector, "GAIKA")
        assertEquals(201, call("POST", "/v1/integrations/documents", document("IN-1", "T-1"), connector).status)
        // The first document accepted from the organization's own 1C connector turns one_c done.
        assertEquals("done", state("one_c"))
    }
}
