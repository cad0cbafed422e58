package ru.ixlevia.server.app.api

/** Шаги мастера, которые нельзя отложить: склад и устройство. */
internal val НЕОТКЛАДЫВАЕМЫЕ = setOf("warehouse", "device")
