package ru.ixlevia.server.marking

/** Интерфейс интеграции с True API. */
interface TrueApi {
    /**
     * Refusal and delay come back as TrueApiResult variants that callers must handle.
     */
    fun submit(document: TrueApiDocument): TrueApiResult
}
