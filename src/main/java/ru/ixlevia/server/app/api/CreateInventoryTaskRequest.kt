package ru.ixlevia.server.app.api

/**
 * Only warehouseId and deviceId are required. A bare request yields a non-blind INVENTORY task
 * with no plan or lines. A priceMilli of 12500 means 12.5.
 */
data class CreateInventoryTaskRequest(
    val warehouseId: String,
    val deviceId: String,
    val type: String = "INVENTORY",
    val destWarehouseId: String? = null,
    val blind: Boolean = false,
    val extraDeviceIds: List<String> = emptyList(),
    val requireCell: Boolean = false,
    /**
     * Плановые количества задания: ключ позиции → количество.
     */
    val planned: Map<String, Long> = emptyMap(),
    /**
     * Предзаполненные строки задания.
     */
    val lines: List<PlannedLineRequest> = emptyList(),
    val sourceRef: String? = null,
    /**
     * Причина списания; [reasonComment] — пояснение к ней.
     */
    val reason: String? = null,
    val reasonComment: String? = null,
    /**
     * Опциональная цена задания в тысячных долях (milli).
     */
    val priceMilli: Long? = null
)
