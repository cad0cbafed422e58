package ru.ixlevia.server.app

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Deployment wiring: the deploy mode, plus the first-tenant bootstrap settings
 * read from config.
 */
@ConfigurationProperties(prefix = "wms.deployment")
class DeploymentProperties {
    var mode: String = "onprem"
    var publicBaseUrl: String = ""

    var opsSecret: String = ""

    // --- first-tenant bootstrap ---
    var bootstrapCode: String = ""
    var bootstrapName: String = ""
    var bootstrapUser: String = "admin"
    var bootstrapPassword: String = ""
    var bootstrapDeviceId: String = "TSD-1"

    /**
     * Only "cloud", ignoring case and surrounding spaces, selects CLOUD; a blank, misspelled or
     * any other value falls back to ONPREM.
     */
    fun parsedMode(): DeploymentMode =
        if (mode.trim().equals("cloud", ignoreCase = true)) DeploymentMode.CLOUD else DeploymentMode.ONPREM
}
