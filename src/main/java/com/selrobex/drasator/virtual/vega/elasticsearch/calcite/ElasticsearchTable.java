/*
 * Models one Elasticsearch index as a Calcite table whose columns come from the index mapping.
 * Construction fetches the mapping over REST and flattens it into ordered (name, type) pairs, with
 * _id first and multi-field sub-fields as dotted names, then freezes a row-type prototype from
 * those pairs. sourceFieldsBySearch records which source property feeds each column. Types are
 * looked up in a static table keyed by Elasticsearch type or, for dates, by format, with VARCHAR
 * as the fallback. Statistics are built lazily from a second REST call for document counts, with
 * _id as column 0 plus any configured key sets resolved to column positions.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch.calcite;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.calcite.VegaStatistic;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.logical.LogicalTableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeImpl;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rel.type.RelProtoDataType;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.schema.TranslatableTable;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Represents an Elasticsearch index.
 */
public class ElasticsearchTable extends AbstractTable implements TranslatableTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchTable.class);

    public final ElasticsearchTransport transport;
    final String indexName;
    public final ObjectMapper mapper;

    private static final String DEFAULT_DATE_FORMAT = "strict_date_optional_time||epoch_millis";

    /**
     * Mapping from ES mapping to SQL data types.
     */
    private static final Map<String, SqlTypeName> ELASTIC_TYPE_TO_SQL = ImmutableMap
            .<String, SqlTypeName>builder()
            .put("text", SqlTypeName.VARCHAR)
            .put("keyword", SqlTypeName.VARCHAR)
            .put("long", SqlTypeName.BIGINT)
            .put("integer", SqlTypeName.INTEGER)
            .put("short", SqlTypeName.SMALLINT)
            .put("byte", SqlTypeName.TINYINT)
            .put("scaled_float", SqlTypeName.DECIMAL)
            .put("double", SqlTypeName.DECIMAL)
            .put("float", SqlTypeName.DOUBLE)
            .put("half_float", SqlTypeName.DOUBLE)
            .put("date_nanos", SqlTypeName.VARCHAR)

            .put("strict_date_optional_time||epoch_millis", SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)
            .put("epoch_millis", SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)
            .put("date_optional_time", SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)
            .put("strict_date_optional_time", SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)
            .put("date", SqlTypeName.DATE)
            .put("strict_date", SqlTypeName.DATE)
            .put("date_hour_minute", SqlTypeName.TIMESTAMP)
            .put("strict_date_hour_minute", SqlTypeName.TIMESTAMP)
            .put("date_hour_minute_second", SqlTypeName.TIMESTAMP)
            .put("strict_date_hour_minute_second", SqlTypeName.TIMESTAMP)
            .put("date_hour_minute_second_fraction", SqlTypeName.TIMESTAMP)
            .put("strict_date_hour_minute_second_fraction", SqlTypeName.TIMESTAMP)
            .put("date_hour_minute_second_millis", SqlTypeName.TIMESTAMP)
            .put("strict_date_hour_minute_second_millis", SqlTypeName.TIMESTAMP)
            .put("date_time", SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)
            .put("strict_date_time", SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)
            .put("date_time_no_millis", SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)
            .put("strict_date_time_no_millis", SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)
            .put("hour_minute", SqlTypeName.TIME)
            .put("strict_hour_minute", SqlTypeName.TIME)
            .put("hour_minute_second", SqlTypeName.TIME)
            .put("strict_hour_minute_second", SqlTypeName.TIME)
            .put("hour_minute_second_fraction", SqlTypeName.TIME)
            .put("strict_hour_minute_second_fraction", SqlTypeName.TIME)
            .put("hour_minute_second_millis", SqlTypeName.TIME)
            .put("strict_hour_minute_second_millis", SqlTypeName.TIME)
            .put("time", SqlTypeName.TIME_WITH_LOCAL_TIME_ZONE)
            .put("strict_time", SqlTypeName.TIME_WITH_LOCAL_TIME_ZONE)
            .put("time_no_millis", SqlTypeName.TIME_WITH_LOCAL_TIME_ZONE)
            .put("strict_time_no_millis", SqlTypeName.TIME_WITH_LOCAL_TIME_ZONE)
            .put("year_month_day", SqlTypeName.DATE)
            .put("strict_year_month_day", SqlTypeName.DATE)
            .build();

    /**
     * Maps each column name to the _source property that holds its value. Top-level properties map
     * to themselves and sub-fields to their parent, so title.raw maps to title.
     */
    final Map<String, String> sourceFieldsBySearch = Maps.newLinkedHashMap();
    private final ElasticsearchVersion version;
    private final Set<Set<String>> uniqueKeySetAdditions;
    private final RelProtoDataType relDataType;
    /**
     * Built on the first getStatistic call and reused afterwards.
     */
    private Statistic statistic;
    /**
     * Ordered column list of (name, Elasticsearch type or date format) pairs. Its order fixes the
     * column positions used by the row type and by the unique key bit sets.
     */
    public Set<Pair<String, String>> fields;
    /**
     * Column 0 is _id because getMappingsFromElastic adds it before any mapped property.
     */
    private static final ImmutableBitSet PRIMARY_KEY = ImmutableBitSet.of(0);

    /**
     * Constructing a table sends a mapping request. A bad response throws IllegalStateException
     * and an I/O failure throws UncheckedIOException, so no table is created in either case.
     */
    ElasticsearchTable(final ElasticsearchTransport transport, final Set<Set<String>> theUniqueKeySetAdditions) {
        this.transport = Objects.requireNonNull(transport, "transport");
        indexName = transport.indexName;
        mapper = transport.mapper();
        version = transport.version;
        uniqueKeySetAdditions = theUniqueKeySetAdditions;
        // Must run before getRelDataType, which iterates fields. The mapping request relies on
        // indexName, mapper and version, which are assigned above.
        fields = getMappingsFromElastic();
        relDataType = getRelDataType();
    }

    String scriptedFieldPrefix() {
        // For ES2 the prefix is _source; for every other version it is params._source.
        return version == ElasticsearchVersion.ES2 ? "_source" : "params._source";
    }

    @Override
    public RelDataType getRowType(final RelDataTypeFactory relDataTypeFactory) {
        // Applies the prototype to the caller's factory, so the returned type belongs to that
        // factory.
        return relDataType.apply(relDataTypeFactory);
    }

    private RelProtoDataType getRelDataType() {
        // Temporary type factory, just for the duration of this method. Allowable because we're creating
        // a proto-type, not a type; before being used, the proto-type will be copied into a real type factory.
        final RelDataTypeFactory typeFactory = new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT);
        final RelDataTypeFactory.Builder fieldInfo = typeFactory.builder();

        for (final Pair<String, String> field : fields) {
            final String fieldName = field.first();
            // Only _id is declared NOT NULL; every other column is nullable.
            final boolean isKey = fieldName.equals("_id");
            // Unknown types and formats fall back to VARCHAR. For example, boolean is not in the
            // table and becomes VARCHAR, while the format epoch_millis becomes
            // TIMESTAMP_WITH_LOCAL_TIME_ZONE.
            final SqlTypeName typeName = ELASTIC_TYPE_TO_SQL.getOrDefault(field.second(), SqlTypeName.VARCHAR);
            final RelDataType sqlType = typeFactory.createSqlType(typeName);
            fieldInfo.add(fieldName, sqlType).nullable(!isKey);
        }

        return RelDataTypeImpl.proto(fieldInfo.build());
    }

    private Set<Pair<String, String>> getMappingsFromElastic() {
        // When the version supports type names, include_type_name=false is added, giving for
        // example /orders/_mapping?include_type_name=false. The code below then reads properties
        // directly under mappings.
        final String endpoint = "/" + indexName + "/_mapping" + (version.supportsTypeName() ? "?include_type_name=false" : "");
        final RestClient client = transport.restClient();

        try {
            final Response response = client.performRequest(new Request("GET", endpoint));

            try (final InputStream is = response.getEntity().getContent()) {
                final JsonNode root = mapper.readTree(is);

                // The body must be an object with exactly one key, and that key is then looked up
                // as the index name.
                if (!root.isObject() || root.size() != 1) {
                    // TODO: show body of response?
                    final String message = String.format("Invalid response for %s/%s. Expected object of size 1 got %s (of size %d).", response.getHost(), response.getRequestLine(), root.getNodeType(), root.size());
                    throw new IllegalStateException(message);
                }

                final JsonNode index = root.get(indexName);
                if (index == null || index.size() == 0) {
                    throw new IllegalStateException(String.format("Index %s not found", indexName));
                }
                final JsonNode mappings = index.get("mappings");
                if (mappings == null || mappings.size() == 0) {
                    throw new IllegalStateException(String.format("Index %s does not have any types", indexName));
                }
                final JsonNode properties = mappings.get("properties");
                if (properties == null) {
                    throw new IllegalStateException(String.format("No properties JSON node returned from %s", endpoint));
                }

                final Set<Pair<String, String>> fieldTypes = Sets.newLinkedHashSet();

                // _id is added first so it always gets column 0, matching PRIMARY_KEY. It is
                // created here as a keyword column rather than read from properties.
                fieldTypes.add(Pair.create("_id", "keyword"));
                sourceFieldsBySearch.put("_id", "_id");

                properties.fieldNames().forEachRemaining(property -> {
                    final JsonNode propertyNode = properties.get(property);
                    final String propertyType = getFieldType(property, propertyNode);

                    // Properties whose type is unknown (null) or that hold nested properties
                    // (object) are dropped, and so are their sub-fields.
                    if (propertyType != null && !"object".equals(propertyType)) {
                        fieldTypes.add(Pair.create(property, propertyType));
                        sourceFieldsBySearch.put(property, property);

                        final JsonNode fieldsNode = propertyNode.get("fields");

                        if (fieldsNode != null) {
                            // Each multi-field entry becomes a dotted column: property title with
                            // sub-field raw gives title.raw, whose value comes from title in
                            // _source.
                            fieldsNode.fieldNames().forEachRemaining(fieldName -> {
                                final JsonNode fieldNode = fieldsNode.get(fieldName);
                                final String searchField = property + "." + fieldName;
                                final String fieldType = getFieldType(searchField, fieldNode);

                                // Sub-field types are added as returned, without the null or
                                // object filter applied to top-level properties.
                                fieldTypes.add(Pair.create(searchField, fieldType));
                                sourceFieldsBySearch.put(searchField, property);
                            });
                        }
                    }
                });

                // LinkedHashSet keeps insertion order, which becomes the column order; an
                // identical (name, type) pair is stored only once.
                return fieldTypes;
            }
        }
        catch (IOException e) {
            // I/O failures surface from the constructor as UncheckedIOException, with the index
            // name in the message.
            throw new UncheckedIOException("Couldn't get mappings for " + indexName, e);
        }
    }

    private String getFieldType(final String theFieldName, final JsonNode theFieldNode) {
        final JsonNode typeNode = theFieldNode.get("type");
        if (typeNode != null) {
            final String type = typeNode.asText();
            // For dates the format is returned instead of the type, because ELASTIC_TYPE_TO_SQL is
            // keyed by format for date fields. A multi-format string matches only when it equals a
            // key exactly, as the default does.
            if ("date".equals(type)) {
                final JsonNode formatNode = theFieldNode.get("format");
                if (formatNode != null) {
                    return formatNode.asText();
                }
                return DEFAULT_DATE_FORMAT;
            }
            return type;
        }
        final JsonNode propertiesNode = theFieldNode.get("properties");
        if (propertiesNode != null) {
            LOGGER.warn("Object type not supported for field " + indexName + "." + theFieldName);
            // Marker value that the mapping loop uses to skip the field.
            return "object";
        }
        LOGGER.warn("Unable to determine field type for field " + indexName + "." + theFieldName);
        return null;
    }

    @Override
    public RelNode toRel(final RelOptTable.ToRelContext context, final RelOptTable relOptTable) {
        final RelOptCluster cluster = context.getCluster();

        // Produces a plain logical scan over this table, with no hints.
        return LogicalTableScan.create(cluster, relOptTable, Collections.emptyList());
    }

    @Override
    public String toString() {
        return "ElasticsearchTable{" + getQualifiedTableName() + "}";
    }

    public String getQualifiedTableName() {

        return this.indexName;
    }

    @Override
    public Statistic getStatistic() {
        if (statistic == null) {
            // The first call fetches the row estimate over REST; later calls return the cached
            // object without contacting the cluster.
            statistic = new VegaStatistic(estimateRowCount(), uniqueFields(), PRIMARY_KEY, Collections.emptySet());
        }
        return statistic;
    }

    private List<ImmutableBitSet> uniqueFields() {
        final List<ImmutableBitSet> uniqueKeyBitSets = new ArrayList<>();

        // _id is always the first unique key, even when no additions are configured.
        uniqueKeyBitSets.add(PRIMARY_KEY);

        if (uniqueKeySetAdditions != null) {
            final List<String> fields = this.fields.stream().map(Pair::first).collect(Collectors.toList());
            // Gives each column's position by name. For example, [_id, title, title.raw, year]
            // gives title→1 and year→3; Collectors.toMap throws if two columns share a name.
            final Map<String, Integer> indexesByField = IntStream.range(0, fields.size())
                    .boxed()
                    .map(i -> Pair.create(i, fields.get(i)))
                    .collect(Collectors.toMap(Pair::second, Pair::first));

            // Each configured key set becomes one bit set, so {title, year} gives bits {1, 3}.
            for (final Collection<String> key : uniqueKeySetAdditions) {
                final ImmutableBitSet.Builder builder = ImmutableBitSet.builder();

                for (final String field : key) {
                    final Integer fieldIndex = indexesByField.get(field);

                    if (fieldIndex == null) {
                        // An unknown column name makes the whole statistic fail, and the message
                        // lists the valid names.
                        throw new IllegalArgumentException("Invalid unique.key.sets field for Elasticsearch index '" + getQualifiedTableName() + "': '" + field + "'. Valid values: " + indexesByField.keySet());
                    }

                    builder.set(fieldIndex);
                }

                uniqueKeyBitSets.add(builder.build());
            }
        }

        return uniqueKeyBitSets;
    }

    /**
     * Returns the estimated row count for this index.
     */
    private Double estimateRowCount() {
        // For example /orders/_stats/docs; the counts are read from _all.total.docs.
        final String endpoint = "/" + indexName + "/_stats/docs";
        final RestClient client = transport.restClient();

        try {
            final Response response = client.performRequest(new Request("GET", endpoint));

            try (final InputStream is = response.getEntity().getContent()) {
                final JsonNode root = mapper.readTree(is);

                // Every level of _all/total/docs must exist and be non-empty, and both count and
                // deleted must be numbers; otherwise an IllegalStateException names the missing
                // path.
                if (!root.isObject() || root.size() == 0) {
                    // TODO: show body of response?
                    final String message = String.format("Invalid response for %s/%s. Expected object, found %s.", response.getHost(), response.getRequestLine(), root.getNodeType());
                    throw new IllegalStateException(message);
                }
                final JsonNode all = root.get("_all");
                if (all == null || all.size() == 0) {
                    throw new IllegalStateException(String.format("_all not found in _stats for %s", indexName));
                }
                final JsonNode total = all.get("total");
                if (total == null || total.size() == 0) {
                    throw new IllegalStateException(String.format("_all/total not found in _stats for %s", indexName));
                }
                final JsonNode docs = total.get("docs");
                if (docs == null || docs.size() == 0) {
                    throw new IllegalStateException(String.format("_all/total/docs not found in _stats for %s", indexName));
                }
                final JsonNode countNode = docs.get("count");
                if (countNode == null || !countNode.isNumber()) {
                    throw new IllegalStateException(String.format("_all/total/docs/count not found in _stats for %s", indexName));
                }
                final JsonNode deletedNode = docs.get("deleted");
                if (deletedNode == null || !deletedNode.isNumber()) {
                    throw new IllegalStateException(String.format("_all/total/docs/deleted not found in _stats for %s", indexName));
                }

                // count is widened to double before the subtraction, so count 1000 and deleted 40
                // give 960.0.
                return (double) countNode.asLong() - deletedNode.asLong();
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException("Couldn't get statistics for " + indexName, e);
        }
    }
}
