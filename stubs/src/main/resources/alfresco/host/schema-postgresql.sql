-- Stand-in of the host (Alfresco) schema, PostgreSQL: only the tables and columns that the project's SQL and the host stand-ins use.
CREATE TABLE IF NOT EXISTS alf_namespace (id BIGSERIAL PRIMARY KEY, uri VARCHAR(100) NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS alf_qname (id BIGSERIAL PRIMARY KEY, ns_id BIGINT NOT NULL REFERENCES alf_namespace (id), local_name VARCHAR(200) NOT NULL, UNIQUE (ns_id, local_name));
CREATE TABLE IF NOT EXISTS alf_locale (id BIGSERIAL PRIMARY KEY, locale_str VARCHAR(20) NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS alf_store (id BIGSERIAL PRIMARY KEY, protocol VARCHAR(50) NOT NULL, identifier VARCHAR(100) NOT NULL, UNIQUE (protocol, identifier));
CREATE TABLE IF NOT EXISTS alf_node (id BIGSERIAL PRIMARY KEY, store_id BIGINT NOT NULL REFERENCES alf_store (id), uuid VARCHAR(36) NOT NULL, type_qname_id BIGINT NOT NULL REFERENCES alf_qname (id), locale_id BIGINT NOT NULL REFERENCES alf_locale (id), UNIQUE (store_id, uuid));
CREATE TABLE IF NOT EXISTS alf_child_assoc (id BIGSERIAL PRIMARY KEY, parent_node_id BIGINT NOT NULL REFERENCES alf_node (id), child_node_id BIGINT NOT NULL REFERENCES alf_node (id), type_qname_id BIGINT NOT NULL REFERENCES alf_qname (id), child_node_name VARCHAR(255) NOT NULL);
CREATE TABLE IF NOT EXISTS alf_node_aspects (node_id BIGINT NOT NULL REFERENCES alf_node (id), qname_id BIGINT NOT NULL REFERENCES alf_qname (id), PRIMARY KEY (node_id, qname_id));
CREATE TABLE IF NOT EXISTS alf_node_properties (node_id BIGINT NOT NULL REFERENCES alf_node (id), actual_type_n INTEGER NOT NULL, persisted_type_n INTEGER NOT NULL, boolean_value BOOLEAN, long_value BIGINT, float_value REAL, double_value DOUBLE PRECISION, string_value VARCHAR(1024), serializable_value BYTEA, qname_id BIGINT NOT NULL REFERENCES alf_qname (id), list_index INTEGER NOT NULL, locale_id BIGINT NOT NULL REFERENCES alf_locale (id), PRIMARY KEY (node_id, qname_id, list_index, locale_id));
CREATE TABLE IF NOT EXISTS alf_authority (id BIGSERIAL PRIMARY KEY, authority VARCHAR(100) NOT NULL UNIQUE);
CREATE TABLE IF NOT EXISTS alf_applied_patch (id VARCHAR(64) PRIMARY KEY, applied_on_date TIMESTAMP);
CREATE TABLE IF NOT EXISTS alf_attribute (id BIGSERIAL PRIMARY KEY, key_path VARCHAR(1024) NOT NULL UNIQUE, key_data BYTEA NOT NULL, value_data BYTEA);
