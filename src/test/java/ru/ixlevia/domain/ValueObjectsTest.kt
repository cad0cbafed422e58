/*
 * Checks how warehouse value objects and the document enums parse and validate input. Value
 * parsers trim and normalize their input and refuse bad values with a DomainError.
 * DocumentType.parse returns null instead.
 */
package ru.ixlevia.domain

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import ru.ixlevia.domain.document.DocumentStatus.COMPLETED
import ru.ixlevia.domain.document.DocumentStatus.IN_PROGRESS
import ru.ixlevia.domain.document.DocumentStatus.NEW
import ru.ixlevia.domain.document.DocumentStatus.SYNCED
import ru.ixlevia.domain.document.DocumentType
import ru.ixlevia.domain.value.CellCode
import ru.ixlevia.domain.value.ExpiryDate
import ru.ixlevia.domain.value.LotCode
import ru.ixlevia.domain.value.Quantity
import ru.ixlevia.domain.value.Sscc

class ValueObjectsTest {

    @Test
    fun `код ячейки в верхнем регистре, кириллица-двойник отвергнута`() {
        assertEquals("A-01", CellCode.parse(" a-01 ").got.value)
        // The first letter here is a Cyrillic А that looks like a Latin A. The refusal keeps the
        // raw value.
        assertEquals(DomainError.IllegalCharacters("cell", "А-01"), CellCode.parse("А-01").refusal)
    }

    @Test
    fun `SSCC без AI 00, контрольная цифра проверяется`() {
        assertEquals("106141411234567897", Sscc.parse("(00)106141411234567897").got.value)
        // The AI 00 prefix is dropped with or without brackets.
        assertEquals("106141411234567897", Sscc.parse("00106141411234567897").got.value)
        // Only the last digit differs from the valid code, so the check digit fails.
        assertTrue(Sscc.parse("106141411234567898").refusal is DomainError.IllegalCharacters)
    }

    @Test
    fun `срок годности — существующая дата ISO`() {
        assertEquals("2024-02-29", ExpiryDate.parse("2024-02-29").got.iso)
        // 2023 is not a leap year, so the date does not exist, and it is refused as
        // IllegalCharacters.
        assertTrue(ExpiryDate.parse("2023-02-29").refusal is DomainError.IllegalCharacters)
    }

    @Test
    fun `партия без управляющих символов и не длиннее 64`() {
        assertEquals("Серия 05/23", LotCode.parse(" Серия 05/23 ").got.value)
        // A GS character inside a lot is refused.
        assertTrue(LotCode.parse("L1\u001D91").refusal is DomainError.IllegalCharacters)
        assertEquals(DomainError.ValueTooLong("lot", 64, 65), LotCode.parse("L".repeat(65)).refusal)
    }

    @Test
    fun `отрицательное количество отвергнуто`() {
        // The refusal carries the value as text.
        assertEquals(DomainError.NegativeQuantity("-1"), Quantity.ofThousandths(-1).refusal)
    }

    @Test
    fun `перемещение уменьшает остаток склада-источника`() {
        // Parsing trims and ignores case, and an unknown type gives null.
        val transfer = DocumentType.parse(" transfer ")!!
        assertTrue(transfer.decreasesStock && !transfer.increasesStock)
        assertNull(DocumentType.parse("WRITE_OFF"))
    }

    @Test
    fun `статус документа не возвращается назад`() {
        // NEW may go straight to COMPLETED. COMPLETED cannot return to IN_PROGRESS, and SYNCED
        // cannot be reached from NEW.
        assertTrue(NEW.canMoveTo(COMPLETED))
        assertFalse(COMPLETED.canMoveTo(IN_PROGRESS))
        assertFalse(NEW.canMoveTo(SYNCED))
    }
}
