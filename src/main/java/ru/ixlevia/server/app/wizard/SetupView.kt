package ru.ixlevia.server.app.wizard

import ru.ixlevia.server.identity.SetupAnswers

/**
 * Факты о системе, по которым шаги мастера считаются выполненными.
 *
 * @param устройствоВходило хотя бы одно активное устройство уже входило.
 * @param естьДокументы в организации есть хоть один документ.
 * @param исходящие виды исходящих подключений с заданным адресом (`TRUE_API`, `UTM`, `MERCURY`, `KKT`).
 * @param входящие1С коды подключений 1С, от которых уже приходили документы.
 */
data class СостояниеСистемы(
    val устройствоВходило: Boolean,
    val естьДокументы: Boolean,
    val исходящие: Set<String>,
    val входящие1С: Set<String>,
)

/** Шаг мастера: [state] — `done`, `open` или `skipped`. */
data class SetupStep(val id: String, val title: String, val state: String)

/** Вид мастера: шаги по порядку и признак, что мастер закрыт. */
data class SetupView(val steps: List<SetupStep>, val closed: Boolean)

/**
 * Собрать мастер из [ответы] и [состояние]: склад и устройство — всегда; по шагу на каждую
 * внешнюю систему выбранных товаров; касса и 1С — если на вопрос ответили «да».
 * Выполненный шаг — `done`, отложенный — `skipped`, прочие — `open`.
 */
fun собратьВид(ответы: SetupAnswers, состояние: СостояниеСистемы): SetupView {
    /**
     * Steps are shown in this order: warehouse, device, external systems, cashbox, 1С.
     */
    val шаги = buildList {
        // Any existing document also counts the warehouse as set up.
        add(Triple("warehouse", "Склад", ответы.warehouseNamed || состояние.естьДокументы))
        add(Triple("device", "Терминал", состояние.устройствоВходило))
        for (система in системыДля(ответы.goods)) {
            // The step id is the lower-cased system code, e.g. `TRUE_API` becomes `true_api`; the
            // skipped set is matched against these ids.
            add(Triple(система.код.lowercase(), система.название, система.код in состояние.исходящие))
        }
        // Only an explicit "yes" adds the step; an unanswered null adds nothing.
        if (ответы.hasCashbox == true) add(Triple("cashbox", "Касса", "KKT" in состояние.исходящие))
        if (ответы.hasOneC == true) add(Triple("one_c", "1С", состояние.входящие1С.isNotEmpty()))
    }
    /**
     * A done step stays `done` even when its id is also in the skipped set.
     */
    return SetupView(
        steps = шаги.map { (id, название, выполнен) ->
            SetupStep(id, название, if (выполнен) "done" else if (id in ответы.skipped) "skipped" else "open")
        },
        closed = ответы.wizardClosed,
    )
}
