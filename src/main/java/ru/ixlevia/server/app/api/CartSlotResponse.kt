package ru.ixlevia.server.app.api

/** Ячейка тележки: её код и документ в ней. */
data class CartSlotResponse(val slotCode: String, val documentId: String)
