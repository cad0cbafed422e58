package ru.ixlevia.server.app.api

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * configured defaults to zero; host is the only nullable field.
 */
data class IntegrationStateResponse(
    val id: String,
    val title: String,
    val mode: String,
    /** При host=null поле не попадает в JSON. */
    @JsonInclude(JsonInclude.Include.NON_NULL) val host: String? = null,
    val configured: Int = 0,
)
