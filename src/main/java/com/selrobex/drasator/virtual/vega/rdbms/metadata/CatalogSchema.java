package com.selrobex.drasator.virtual.vega.rdbms.metadata;

import com.selrobex.drasator.PercentEncoding;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A schema or catalog pair where at least one is non-null. Schemas may be given with a "CATALOG.SCHEMA"
 * qualifier, which {@link #parse} splits into its catalog and schema parts.
 */
public class CatalogSchema {
    private final @Nullable String catalog;
    private final @Nullable String schema;

    public CatalogSchema(@Nullable String catalog, @Nullable String schema) {
        this.catalog = catalog;
        this.schema = schema;
        // The check runs after the fields are set. Passing two nulls throws
        // IllegalArgumentException, and so does parse when both the schema and defaultCatalog are
        // null.
        Preconditions.checkArgument(catalog != null || schema != null, "Both catalog and schema cannot be null");
    }

    /**
     * Parses catalog and schema associated with the VCD.
     * Input {@code schema} may be in form "catalog.schema". Otherwise defaultCatalog is used.
     * @param dialect vega sql dialect
     * @param defaultCatalog default catalog
     * @param schema schema value for specified virtual catalog
     * @return parsed schema
     */
    public static CatalogSchema parse(VegaSqlDialect dialect, String defaultCatalog, String schema) {
        if (schema == null) {
            return new CatalogSchema(defaultCatalog, null);
        } else if (schema.contains(".")) {
            // The regex is escaped so that the dot is literal. "a.b" gives catalog "a" and schema
            // "b". "a.b.c" has three parts and throws. "a." splits to one part and throws too.
            String[] names = schema.split("\\.");
            if (names.length != 2)
                throw new IllegalArgumentException("Schema name contains too many elements: "+schema);
            return new CatalogSchema(names[0], names[1]);
        } else {
            // When the dialect has no schemas, a bare name is taken as the catalog and
            // defaultCatalog is ignored.
            if (!dialect.supportsSchema()) {
                // No "schema"
                return new CatalogSchema(schema, null);
            } else {
                return new CatalogSchema(defaultCatalog, schema);
            }
        }
    }

    /**
     * The catalog, which may be null if schema is non-null
     */
    public @Nullable String getCatalog() {
        return catalog;
    }

    /** The schema, which may be null if {@link #getCatalog()} is non-null */
    public @Nullable String getSchema() {
        return schema;
    }

    public List<String> names() {
        // The list has one or two names, with the catalog first.
        if (catalog == null) return Collections.singletonList(schema);
        if (schema == null) return Collections.singletonList(catalog);
        return Arrays.asList(catalog, schema);
    }

    public IRI iri(String dataSourceName) {
        return Vocab.iriForCatalogSchema(dataSourceName, this);
    }

    public Set<Statement> toRdf(IRI catalogSchemaIri) {
        Set<Statement> statements = Sets.newHashSet();
        // Either value may be null. fromRdf reads back the same two predicates.
        ToRdf.addNullableObject(statements, catalogSchemaIri, Vocab.CATALOG_NAME, catalog);
        ToRdf.addNullableObject(statements, catalogSchemaIri, Vocab.SCHEMA_NAME, schema);
        return statements;
    }

    public static CatalogSchema fromRdf(IRI subject, StatementsIndex statements) {
        return new CatalogSchema(
                statements.lookupNullableString(subject, Vocab.CATALOG_NAME),
                statements.lookupNullableString(subject, Vocab.SCHEMA_NAME)
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CatalogSchema that = (CatalogSchema) o;
        return Objects.equals(catalog, that.catalog) && Objects.equals(schema, that.schema);
    }

    @Override
    public int hashCode() {
        return Objects.hash(catalog, schema);
    }

    @Override
    public String toString() {
        // This gives "catalog.schema", or the single non-null name. If a name contains a dot,
        // parse cannot split the result back.
        return Joiner.on('.').skipNulls().join(catalog, schema);
    }

    public static class Vocab {
        public static final String NS = "http://system.vendor.example/registry/catalogSchema/";

        public static final IRI CATALOG_NAME = Values.iri(NS, "catalogName");
        public static final IRI SCHEMA_NAME = Values.iri(NS, "schemaName");

        public static IRI iriForCatalogSchema(String dataSourceName, CatalogSchema catalogSchema) {
            // The data source, catalog and schema are joined with "%5C", the percent-encoded
            // backslash. A catalog-only and a schema-only pair with the same name therefore get
            // different IRIs.
            return Values.iri(NS, dataSourceName + "%5C" + PercentEncoding.encodeNullableIri(catalogSchema.getCatalog()) + "%5C" + PercentEncoding.encodeNullableIri(catalogSchema.getSchema()));
        }

    }
}
