package ru.ixlevia.server.app

/** Последняя доступная сборка: версия и её описание. */
data class LatestRelease(val version: String, val summary: String)
