-- Чек один на документ: одновременный второй выпуск ждёт первый и получает его чек.
ALTER TABLE fiscal_receipt ADD UNIQUE (tenant_id, document_id);
