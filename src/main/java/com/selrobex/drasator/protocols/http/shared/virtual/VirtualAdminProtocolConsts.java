/*
 * Names the string keys and path segments of the HTTP admin protocol for virtual graphs, data
 * sources, table and column metadata, and imports. It extends HTTPAdminProtocolConsts, so any type
 * that implements or references it also sees the inherited constants. As interface fields, the
 * constants are implicitly public static final, and changing a value changes the text that every
 * user of that constant sends or expects.
 */
package com.selrobex.drasator.protocols.http.shared.virtual;

import com.selrobex.drasator.protocols.http.HTTPAdminProtocolConsts;

public interface VirtualAdminProtocolConsts extends HTTPAdminProtocolConsts {
    String VIRTUAL = "virtual_graphs";
    String DATA_SOURCES = "data_sources";
    String DATA_SOURCE = "data_source";
    String LIST = "list";
    String INFO = "info";
    String MAPPINGS = "mappings";
    /**
     * Separate key from MAPPINGS; this value and entityName use camelCase while most other values
     * use snake_case.
     */
    String MAPPINGS_STRING = "mappingsString";
    String ENTITY_NAME = "entityName";
    String SHARABLE = "sharable";
    String AVAILABLE = "available";
    String TYPE = "type";
    String IMPORT_DB = "import_db";
    String IMPORT = "import";
    String SHARE = "share";
    String ONLINE = "online";
    String TEST_DATA_SOURCE = "test_data_source";
    String TEST_NEW_CONNECTION = "test_new_connection";
    String METADATA = "metadata";
    String DATA_SOURCE_TYPE_DESCRIPTION = "data_source_type_description";
    /**
     * Each REFRESH_METADATA_ key's value begins with this constant's value followed by an
     * underscore and a suffix.
     */
    String REFRESH_METADATA = "refresh_metadata";
    String REFRESH_METADATA_CLUSTER = "refresh_metadata_cluster";
    String REFRESH_METADATA_ADDED = "refresh_metadata_added";
    String REFRESH_METADATA_REMOVED = "refresh_metadata_removed";
    String REFRESH_METADATA_CRC = "refresh_metadata_crc";
    String REFRESH_METADATA_VG_AVAILABILITY = "refresh_metadata_vg_availability";
    String TABLES = "tables";
    String TABLE_METADATA = "table_metadata";
    /**
     * The TABLE_ prefix is only on the names; the values catalog and schema carry no prefix.
     */
    String TABLE_CATALOG = "catalog";
    String TABLE_SCHEMA = "schema";
    String TABLE_NAME = "table_name";
    String TABLE_TYPE = "table_type";
    String COLUMNS = "columns";
    String COLUMN_NAME = "column_name";
    String COLUMN_ORDINAL = "column_ordinal";
    String COLUMN_TYPE_STRING = "column_type_string";
    String COLUMN_SIZE = "column_size";
    String COLUMN_NULLABILITY = "column_nullability";
    String PRIMARY_KEY = "primary_key";
    String UNIQUE_KEY_SETS = "unique_key_sets";
    String REFRESH_COUNTS = "refresh_counts";
    String NAMED_GRAPH = "named_graph";
    String REMOVE_ALL = "remove_all";
    String QUERY = "query";
    /**
     * DATABASE and DB hold different strings, so one cannot stand in for the other.
     */
    String DATABASE = "database";
    String DB = "db";
    String OPTIONS = "options";
    String NAME = "name";
    String FORCE = "force";
    String DELTA_OPTIONS = "delta_options";
    String INPUT_FILE_TYPE = "input_file_type";
    String INPUT_FILE = "input_file";
    String INPUT_FILE_NAME = "input_file_name";
    String INPUT_FILE_IRI = "input_file_iri";
    String COMPUTE_SOURCE = "compute_source";
    /**
     * The value is VIRTUAL's value with _compute appended.
     */
    String VIRTUAL_COMPUTE = "virtual_graphs_compute";
    String PARTITION_COLUMN = "partition_column";
}
