/*
 * Keeps each utilized uuid in memory, in call order, and returns a fixed confirmation.
 */
package ru.ixlevia.server.mercury

class SandboxMercuryGateway : MercuryGateway {
    val utilized = mutableListOf<String>()
    override fun utilize(vsdUuid: String): String {
        utilized += vsdUuid
        return "mercury-sandbox"
    }
}
