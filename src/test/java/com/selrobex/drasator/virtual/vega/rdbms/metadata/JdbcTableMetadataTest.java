/*
 * Checks that table metadata written to RDF and read back with a default catalog gives that
 * catalog to a foreign key whose parent table was named without one, so the read key has a
 * three-part name.
 */
package com.selrobex.drasator.virtual.vega.rdbms.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.vega.ForeignKey;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;

import org.apache.calcite.schema.Schema;
import org.apache.calcite.util.ImmutableBitSet;
import org.junit.jupiter.api.Test;

class JdbcTableMetadataTest {

	@Test
	void foreignKeyWithoutCatalogGetsTheDefaultCatalogWhenRead() {
		// The catalog is null, so the table is named only by schema "s" and table "child".
		final QualifiedTableName aTable = new QualifiedTableName(Schema.TableType.TABLE, null, "s", "child");
		final JdbcTableMetadata aMetadata = new JdbcTableMetadata("ds", aTable, JdbcTableIndexInfo.EMPTY, new LinkedHashMap<>(),
		                                                          Collections.emptyList(), ImmutableBitSet.of(),
		                                                          List.of(new ForeignKey(List.of("s", "parent"))));
		final IRI aName = Values.iri("urn:t");
		// The round trip runs through toRdf and fromRdf with "cat" as the default catalog, and the
		// index built from the written statements is the loader's only input.
		final JdbcTableMetadata aRead = JdbcTableMetadata.JdbcTableMetadataLoader.fromRdf(
				aName, VegaSqlDialect.getDefault(), "cat", StatementsIndex.of(aMetadata.toRdf(aName)));
		// The two-part parent ["s", "parent"] comes back with "cat" in front; the other
		// constructor arguments are empty, so this one key is the first and only key read.
		assertEquals(List.of("cat", "s", "parent"), aRead.getForeignKeys().iterator().next().parentTable);
	}
}
