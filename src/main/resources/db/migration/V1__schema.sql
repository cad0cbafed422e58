-- Схема сервера WMS. Каждая таблица арендатора несёт tenant_id и закрыта политикой
-- строк по app.tenant_id; роль приложения wms_app получает только DML.

DO $$
BEGIN
    IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'wms_app') THEN
        CREATE ROLE wms_app LOGIN;
    END IF;
END
$$;

GRANT USAGE ON SCHEMA public TO wms_app;

CREATE FUNCTION touch_updated_at() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
    NEW.updated_at := now();
    RETURN NEW;
END
$$;

CREATE TABLE tenant (
    id         uuid PRIMARY KEY,
    name       text NOT NULL,
    code       text UNIQUE,
    created_at timestamptz NOT NULL DEFAULT now()
);

-- Организации и учётные записи ----------------------------------------------

CREATE TABLE device (
    id           uuid PRIMARY KEY,
    tenant_id    uuid NOT NULL,
    hardware_id  text NOT NULL,
    name         text NOT NULL,
    secret_hash  text,
    active       boolean NOT NULL DEFAULT true,
    last_seen_at timestamptz,
    created_at   timestamptz NOT NULL DEFAULT now(),
    UNIQUE (tenant_id, hardware_id)
);

CREATE TABLE app_user (
    id            uuid PRIMARY KEY,
    tenant_id     uuid NOT NULL,
    login         text NOT NULL,
    password_hash text,
    role          text NOT NULL,
    active        boolean NOT NULL DEFAULT true,
    created_at    timestamptz NOT NULL DEFAULT now(),
    UNIQUE (tenant_id, login)
);

CREATE TABLE jwt_revocation (
    jti        uuid PRIMARY KEY,
    tenant_id  uuid NOT NULL,
    subject_id uuid NOT NULL,
    expires_at timestamptz NOT NULL
);

CREATE TABLE setup_profile (
    tenant_id       uuid PRIMARY KEY,
    goods           text[] NOT NULL DEFAULT '{}',
    has_cashbox     boolean,
    has_one_c       boolean,
    skipped         text[] NOT NULL DEFAULT '{}',
    warehouse_named boolean NOT NULL DEFAULT false,
    wizard_closed   boolean NOT NULL DEFAULT false,
    updated_at      timestamptz NOT NULL DEFAULT now()
);

-- Склад и справочник --------------------------------------------------------

CREATE TABLE warehouse (
    id         uuid PRIMARY KEY,
    tenant_id  uuid NOT NULL,
    code       text NOT NULL,
    name       text NOT NULL,
    created_at timestamptz NOT NULL DEFAULT now(),
    UNIQUE (tenant_id, code)
);

CREATE TABLE cell (
    id            uuid PRIMARY KEY,
    tenant_id     uuid NOT NULL,
    warehouse_id  uuid NOT NULL,
    code          text NOT NULL,
    walk_order    integer NOT NULL DEFAULT 0,
    neighbor_prev text,
    neighbor_next text,
    UNIQUE (tenant_id, warehouse_id, code)
);

CREATE TABLE product (
    id                   uuid PRIMARY KEY,
    tenant_id            uuid NOT NULL,
    sku                  text NOT NULL,
    name                 text NOT NULL,
    tracks_batch         boolean NOT NULL DEFAULT false,
    tracks_serial        boolean NOT NULL DEFAULT false,
    kind                 text NOT NULL DEFAULT 'GOODS',
    price_per_kg_kopecks bigint,
    created_at           timestamptz NOT NULL DEFAULT now(),
    updated_at           timestamptz NOT NULL DEFAULT now(),
    UNIQUE (tenant_id, sku)
);
CREATE TRIGGER product_touch BEFORE UPDATE ON product FOR EACH ROW EXECUTE FUNCTION touch_updated_at();

CREATE TABLE barcode (
    id             uuid PRIMARY KEY,
    tenant_id      uuid NOT NULL,
    product_id     uuid NOT NULL,
    code           text NOT NULL,
    type           text NOT NULL,
    pack_qty_milli bigint NOT NULL DEFAULT 1000,
    UNIQUE (tenant_id, code)
);

CREATE TABLE stock_balance (
    id             uuid PRIMARY KEY,
    tenant_id      uuid NOT NULL,
    warehouse_id   uuid NOT NULL,
    cell_id        uuid,
    product_id     uuid NOT NULL,
    lot_code       text,
    expiry_on      date,
    quantity_milli bigint NOT NULL,
    CONSTRAINT stock_balance_unique UNIQUE NULLS NOT DISTINCT
        (tenant_id, warehouse_id, cell_id, product_id, lot_code, expiry_on)
);

CREATE TABLE stock_in_transit (
    id             uuid PRIMARY KEY,
    tenant_id      uuid NOT NULL,
    document_id    uuid NOT NULL,
    from_warehouse uuid NOT NULL,
    to_warehouse   uuid NOT NULL,
    product_id     uuid NOT NULL,
    lot_code       text,
    expiry_on      date,
    quantity_milli bigint NOT NULL,
    sent_at        timestamptz NOT NULL DEFAULT now(),
    CONSTRAINT stock_in_transit_unique UNIQUE NULLS NOT DISTINCT
        (tenant_id, document_id, product_id, lot_code, expiry_on)
);

-- Документы -----------------------------------------------------------------

CREATE TABLE document (
    id                uuid PRIMARY KEY,
    tenant_id         uuid NOT NULL,
    type              text NOT NULL,
    status            text NOT NULL,
    warehouse_id      uuid NOT NULL,
    dest_warehouse_id uuid,
    device_id         uuid NOT NULL,
    blind             boolean NOT NULL DEFAULT false,
    require_cell      boolean NOT NULL DEFAULT false,
    source_ref        text,
    reason            text,
    reason_comment    text,
    price_milli       bigint,
    version           bigint NOT NULL DEFAULT 1,
    created_at        timestamptz NOT NULL DEFAULT now(),
    updated_at        timestamptz NOT NULL DEFAULT now(),
    started_at        timestamptz,
    completed_at      timestamptz
);
CREATE TRIGGER document_touch BEFORE UPDATE ON document FOR EACH ROW EXECUTE FUNCTION touch_updated_at();

CREATE TABLE document_line (
    id                 uuid PRIMARY KEY,
    tenant_id          uuid NOT NULL,
    document_id        uuid NOT NULL,
    line_no            integer NOT NULL,
    product_id         uuid NOT NULL,
    cell_id            uuid,
    lot_code           text,
    expiry_on          date,
    planned_milli      bigint,
    actual_milli       bigint NOT NULL DEFAULT 0,
    discrepancy_reason text
);

CREATE TABLE document_device (
    tenant_id   uuid NOT NULL,
    document_id uuid NOT NULL,
    device_id   uuid NOT NULL,
    assigned_at timestamptz NOT NULL DEFAULT now(),
    PRIMARY KEY (document_id, device_id)
);

CREATE TABLE document_serial (
    id          uuid PRIMARY KEY,
    tenant_id   uuid NOT NULL,
    document_id uuid NOT NULL,
    product_id  uuid NOT NULL,
    serial      text NOT NULL,
    created_at  timestamptz NOT NULL DEFAULT now(),
    UNIQUE (document_id, product_id, serial)
);

CREATE TABLE document_attachment (
    id           uuid PRIMARY KEY,
    tenant_id    uuid NOT NULL,
    document_id  uuid NOT NULL,
    product_id   uuid,
    kind         text NOT NULL,
    sha256       text NOT NULL,
    content_type text NOT NULL,
    bytes        bytea,
    created_at   timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE document_status_log (
    id          uuid PRIMARY KEY,
    tenant_id   uuid NOT NULL,
    document_id uuid NOT NULL,
    from_status text NOT NULL,
    to_status   text NOT NULL,
    actor_type  text NOT NULL,
    actor_id    uuid,
    changed_at  timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE shelf_life_policy (
    tenant_id             uuid PRIMARY KEY,
    min_remaining_days    integer,
    min_remaining_percent integer
);

CREATE TABLE pick_batch (
    id           uuid PRIMARY KEY,
    tenant_id    uuid NOT NULL,
    code         text NOT NULL,
    warehouse_id uuid NOT NULL,
    assigned_to  uuid,
    created_at   timestamptz NOT NULL DEFAULT now(),
    UNIQUE (tenant_id, code)
);

CREATE TABLE pick_batch_slot (
    id          uuid PRIMARY KEY,
    tenant_id   uuid NOT NULL,
    batch_id    uuid NOT NULL,
    slot_code   text NOT NULL,
    document_id uuid NOT NULL,
    slot_order  integer NOT NULL
);

CREATE TABLE operation_template (
    id            uuid PRIMARY KEY,
    tenant_id     uuid NOT NULL,
    code          text NOT NULL,
    name          text NOT NULL,
    document_type text NOT NULL,
    spec          jsonb NOT NULL DEFAULT '{}',
    UNIQUE (tenant_id, code)
);

CREATE TABLE analytics_event (
    id         uuid PRIMARY KEY,
    tenant_id  uuid NOT NULL,
    kind       text NOT NULL,
    payload    jsonb NOT NULL DEFAULT '{}',
    created_at timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE inbound_operation (
    id                  uuid PRIMARY KEY,
    tenant_id           uuid NOT NULL,
    device_id           uuid NOT NULL,
    client_operation_id uuid NOT NULL,
    kind                text NOT NULL,
    payload             jsonb NOT NULL,
    result              text NOT NULL,
    processed_at        timestamptz NOT NULL DEFAULT now(),
    UNIQUE (tenant_id, client_operation_id)
);

-- Упаковки ------------------------------------------------------------------

CREATE TABLE package_node (
    id             uuid PRIMARY KEY,
    tenant_id      uuid NOT NULL,
    code           text NOT NULL,
    level          text NOT NULL,
    document_id    uuid,
    parent_code    text,
    product_id     uuid,
    quantity_milli bigint,
    lot_code       text,
    expiry_date    date,
    serial_number  text,
    UNIQUE (tenant_id, code)
);

CREATE TABLE packing_list (
    id           uuid PRIMARY KEY,
    tenant_id    uuid NOT NULL,
    package_code text NOT NULL,
    level        text NOT NULL,
    document_id  uuid,
    revision     integer NOT NULL,
    total_milli  bigint NOT NULL,
    created_by   uuid,
    created_at   timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE packing_list_line (
    id              uuid PRIMARY KEY,
    tenant_id       uuid NOT NULL,
    packing_list_id uuid NOT NULL,
    product_id      uuid NOT NULL,
    lot_code        text,
    expiry_date     date,
    quantity_milli  bigint NOT NULL
);

CREATE TABLE packing_list_serial (
    id            uuid PRIMARY KEY,
    tenant_id     uuid NOT NULL,
    line_id       uuid NOT NULL,
    serial_number text NOT NULL
);

CREATE TABLE packing_list_code (
    id              uuid PRIMARY KEY,
    tenant_id       uuid NOT NULL,
    packing_list_id uuid NOT NULL,
    code            text NOT NULL
);

-- Оборудование --------------------------------------------------------------

CREATE TABLE asset (
    id               uuid PRIMARY KEY,
    tenant_id        uuid NOT NULL,
    inventory_number text NOT NULL,
    name             text NOT NULL,
    custodian_id     uuid NOT NULL
);

CREATE TABLE asset_transfer (
    id             uuid PRIMARY KEY,
    tenant_id      uuid NOT NULL,
    asset_id       uuid NOT NULL,
    from_custodian uuid NOT NULL,
    to_custodian   uuid NOT NULL,
    transferred_at timestamptz NOT NULL DEFAULT now()
);

-- Государственные системы ---------------------------------------------------

CREATE TABLE cis_record (
    id             uuid PRIMARY KEY,
    tenant_id      uuid NOT NULL,
    identification text NOT NULL,
    gtin           text NOT NULL,
    serial         text NOT NULL,
    status         text NOT NULL,
    document_id    uuid,
    parent_id      uuid,
    created_at     timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE cis_event (
    id                  uuid PRIMARY KEY,
    tenant_id           uuid NOT NULL,
    cis_id              uuid NOT NULL,
    kind                text NOT NULL,
    client_operation_id uuid NOT NULL,
    send_status         text NOT NULL,
    send_reason         text,
    occurred_at         timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE alcohol_mark (
    id          uuid PRIMARY KEY,
    tenant_id   uuid NOT NULL,
    mark_code   text NOT NULL,
    document_id uuid,
    status      text NOT NULL,
    send_status text NOT NULL DEFAULT 'PENDING',
    send_reason text,
    created_at  timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE egais_document (
    id          uuid PRIMARY KEY,
    tenant_id   uuid NOT NULL,
    kind        text NOT NULL,
    wb_reg_id   text NOT NULL,
    document_id uuid,
    status      text NOT NULL,
    send_status text NOT NULL DEFAULT 'PENDING',
    send_reason text,
    created_at  timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE egais_waybill_mark (
    id         uuid PRIMARY KEY,
    tenant_id  uuid NOT NULL,
    waybill_id uuid NOT NULL,
    mark_code  text NOT NULL
);

CREATE TABLE vsd (
    id          uuid PRIMARY KEY,
    tenant_id   uuid NOT NULL,
    vsd_uuid    text NOT NULL,
    status      text NOT NULL,
    document_id uuid,
    created_at  timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE grain_lot (
    id          uuid PRIMARY KEY,
    tenant_id   uuid NOT NULL,
    lot_number  text NOT NULL,
    crop        text NOT NULL,
    mass_milli  bigint NOT NULL,
    sdiz        text,
    document_id uuid,
    UNIQUE (tenant_id, lot_number)
);

CREATE TABLE fiscal_receipt (
    id          uuid PRIMARY KEY,
    tenant_id   uuid NOT NULL,
    document_id uuid NOT NULL,
    status      text NOT NULL,
    fiscal_sign text,
    payload     jsonb NOT NULL DEFAULT '{}',
    created_at  timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE edo_document (
    id          uuid PRIMARY KEY,
    tenant_id   uuid NOT NULL,
    document_id uuid NOT NULL,
    kind        text NOT NULL,
    status      text NOT NULL,
    title       text NOT NULL,
    created_at  timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE marketplace_order (
    id          uuid PRIMARY KEY,
    tenant_id   uuid NOT NULL,
    marketplace text NOT NULL,
    external_id text NOT NULL,
    document_id uuid,
    status      text NOT NULL
);

-- Интеграции ----------------------------------------------------------------

CREATE TABLE external_system (
    id          uuid PRIMARY KEY,
    tenant_id   uuid NOT NULL,
    code        text NOT NULL,
    kind        text NOT NULL,
    name        text NOT NULL,
    secret_hash text NOT NULL,
    active      boolean NOT NULL DEFAULT true,
    UNIQUE (tenant_id, code)
);

CREATE TABLE sku_map (
    id           uuid PRIMARY KEY,
    tenant_id    uuid NOT NULL,
    system_id    uuid NOT NULL,
    external_sku text NOT NULL,
    product_id   uuid NOT NULL,
    UNIQUE (tenant_id, system_id, external_sku)
);

CREATE TABLE external_document (
    id          uuid PRIMARY KEY,
    tenant_id   uuid NOT NULL,
    system_id   uuid NOT NULL,
    external_id text NOT NULL,
    document_id uuid,
    direction   text NOT NULL,
    status      text NOT NULL,
    payload     jsonb NOT NULL DEFAULT '{}',
    created_at  timestamptz NOT NULL DEFAULT now(),
    UNIQUE (tenant_id, system_id, external_id, direction)
);

CREATE TABLE external_endpoint (
    id            uuid PRIMARY KEY,
    tenant_id     uuid NOT NULL,
    code          text NOT NULL,
    kind          text NOT NULL,
    name          text NOT NULL,
    base_url      text NOT NULL DEFAULT '',
    secret_sealed bytea,
    active        boolean NOT NULL DEFAULT true,
    updated_at    timestamptz NOT NULL DEFAULT now(),
    UNIQUE (tenant_id, code)
);

CREATE TABLE endpoint_migration (
    tenant_id uuid PRIMARY KEY
);

-- Изоляция арендаторов и права роли приложения -------------------------------

DO $$
DECLARE
    t text;
BEGIN
    FOREACH t IN ARRAY ARRAY[
        'device', 'app_user', 'jwt_revocation', 'setup_profile', 'warehouse', 'cell', 'product', 'barcode',
        'stock_balance', 'stock_in_transit', 'document', 'document_line', 'document_device', 'document_serial',
        'document_attachment', 'document_status_log', 'shelf_life_policy', 'pick_batch', 'pick_batch_slot',
        'operation_template', 'analytics_event', 'inbound_operation', 'package_node', 'packing_list',
        'packing_list_line', 'packing_list_serial', 'packing_list_code', 'asset', 'asset_transfer',
        'cis_record', 'cis_event', 'alcohol_mark', 'egais_document', 'egais_waybill_mark', 'vsd', 'grain_lot',
        'fiscal_receipt', 'edo_document', 'marketplace_order', 'external_system', 'sku_map',
        'external_document', 'external_endpoint', 'endpoint_migration']
    LOOP
        EXECUTE format('ALTER TABLE %I ENABLE ROW LEVEL SECURITY', t);
        EXECUTE format(
            'CREATE POLICY tenant_isolation ON %I USING (tenant_id = current_setting(''app.tenant_id'', true)::uuid)'
            ' WITH CHECK (tenant_id = current_setting(''app.tenant_id'', true)::uuid)', t);
        EXECUTE format('GRANT SELECT, INSERT, UPDATE, DELETE ON %I TO wms_app', t);
    END LOOP;
END
$$;

-- Организация видна приложению только своя.
ALTER TABLE tenant ENABLE ROW LEVEL SECURITY;
CREATE POLICY tenant_isolation ON tenant USING (id = current_setting('app.tenant_id', true)::uuid);
GRANT SELECT ON tenant TO wms_app;

-- Функции -------------------------------------------------------------------

/* Создать организацию; вызывается административным подключением. */
CREATE FUNCTION provision_tenant(p_id uuid, p_name text) RETURNS uuid LANGUAGE sql AS $$
    INSERT INTO tenant(id, name) VALUES (p_id, p_name) ON CONFLICT (id) DO NOTHING;
    SELECT p_id;
$$;

/* Организация по коду или по id (текстом); NULL, если такой нет. Видит все организации. */
CREATE FUNCTION resolve_tenant(p_ref text) RETURNS uuid
    LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public AS $$
    SELECT id FROM tenant WHERE code = lower(p_ref) OR id::text = lower(p_ref) LIMIT 1;
$$;

/* Отозван ли токен; проверяется до того, как известна организация запроса. */
CREATE FUNCTION is_jwt_revoked(p_jti uuid) RETURNS boolean
    LANGUAGE sql STABLE SECURITY DEFINER SET search_path = public AS $$
    SELECT EXISTS (SELECT 1 FROM jwt_revocation WHERE jti = p_jti);
$$;
