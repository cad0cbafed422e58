package ru.ixlevia.server.marking

/** Заглушка (sandbox): складывает документы во внутренний список, всегда Accepted. */
class SandboxTrueApi : TrueApi {
    val submitted: MutableList<TrueApiDocument> = mutableListOf()

    override fun submit(document: TrueApiDocument): TrueApiResult {
        submitted.add(document)
        // The id comes from the list size after the add: the first submit gives "sandbox-1", the
        // second "sandbox-2".
        return TrueApiResult.Accepted(remoteId = "sandbox-${submitted.size}")
    }
}
