package ru.ixlevia.server.app.api

/** Корзинный пакет: слоты, прогресс, маршрут, расхождения. */
data class PickBatchResponse(
    val code: String,
    val slots: List<CartSlotResponse>,
    val progressPercent: Int,
    /** Подсказанный порядок обхода на складе. */
    val route: List<String>,
    val shortages: List<ShortageResponse>,
)
