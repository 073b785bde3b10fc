/*
 * Static helpers that prepare Calcite for query planning. `buildCluster` makes a cluster around a
 * HEP planner and chains custom row-count, selectivity and uniqueness metadata handlers ahead of
 * the default ones. The config-builder and parser helpers fix the executor, decorrelation and
 * MySQL 5 conformance. `initializeCharset` seeds the UTF-16 charset system properties. The schema
 * helpers walk a `SchemaPlus` tree up to its root, down to a path or to its leaves, and name
 * tables by their full path. `newCatalogReader` then resolves names against that tree.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.mongodb.MongoDbRelMdColumnUniqueness;
import com.selrobex.drasator.virtual.vega.mongodb.MongoDbRelMdRowCount;
import com.selrobex.drasator.virtual.vega.mongodb.MongoDbUniqueKeySelectivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.config.CalciteConnectionConfig;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.rel.metadata.ChainedRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.validate.SqlConformanceEnum;
import org.apache.calcite.sql.validate.SqlNameMatchers;
import org.apache.calcite.sql2rel.SqlToRelConverter;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.util.ConversionUtil;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;

public class Calcite {

	public static RelOptCluster buildCluster(FrameworkConfig frameworkConfig) {
		// The HEP program has no instructions, so this planner only anchors the cluster and
		// applies no rules by itself.
		final HepPlanner planner = new HepPlanner(new HepProgramBuilder().build());

		// Literal and expression types built through this `RexBuilder` follow the type system of
		// the given framework config.
		RelOptCluster cluster = RelOptCluster.create(planner,
		                                             new RexBuilder(new SqlTypeFactoryImpl(frameworkConfig.getTypeSystem())));

		// The chained provider asks its providers in list order. The cluster's existing provider
		// is last, so the MongoDB and Drasator handlers take precedence and the default one answers
		// only what they leave.
		cluster.setMetadataProvider(
			ChainedRelMetadataProvider.of(
				Lists.newArrayList(new RelMetadataProvider[] {
				                   MongoDbRelMdColumnUniqueness.SOURCE,
				                   MongoDbRelMdRowCount.SOURCE,
				                   MongoDbUniqueKeySelectivity.SOURCE,
				                   DrasatorRelMdRowCount.SOURCE,
				                   DrasatorRelMdSelectivity.SOURCE,
				                   DrasatorRelMdDistinctRowCount.SOURCE,
				                   cluster.getMetadataProvider() })));

		return cluster;
	}

	public static Frameworks.ConfigBuilder getConfigBuilderWithDefaults() {
		// Returns a builder, not a finished config, so callers can still override these defaults.
		// The same executor class is registered both as the executor and inside the context.
		return Frameworks.newConfigBuilder()
		                 .traitDefs(ConventionTraitDef.INSTANCE)
		                 .executor(new FastCastExecutor())
		                 .context(Contexts.of(new FastCastExecutor()))
		                 .typeSystem(RelDataTypeSystem.DEFAULT)
		                 .sqlToRelConverterConfig(SqlToRelConverter.config()
		                                                           .withDecorrelationEnabled(true)
		                                                           .withExpand(true));
	}

	public static SqlParser.Config buildParserConfig(SqlParser.ConfigBuilder config,
	                                                 Properties options) {
		// Double-quote quoting is set only when the option asks for it. Otherwise the quoting
		// already on the passed builder stays.
		if (VirtualGraphOptions.isParserQuotingAnsi(options)) {
			config.setQuoting(Quoting.DOUBLE_QUOTE);
		}

		// Conformance is always set to `MYSQL_5`, replacing any conformance the caller put on the
		// builder.
		return config.setConformance(SqlConformanceEnum.MYSQL_5)
		             .build();
	}

	/**
	 * Sets the default character set and collation to UTF-16 unless they are already configured
	 */
	public static void initializeCharset() {
		String aCharsetName = ConversionUtil.NATIVE_UTF16_CHARSET_NAME;
		setSystemDefault("saffron.default.charset", aCharsetName);
		setSystemDefault("saffron.default.nationalcharset", aCharsetName);
		// The collation name is the charset name followed by `$en_US`.
		setSystemDefault("saffron.default.collation.name", aCharsetName + "$en_US");
		setSystemDefault("saffron.default.collation.strength", "");
	}

	private static void setSystemDefault(String theKey,
	                                     String theValue) {
		// Writes a property only if the key is absent, so values given on the command line or set
		// earlier always win.
		if (!System.getProperties()
		           .containsKey(theKey)) {
			System.setProperty(theKey, theValue);
		}
	}

	/**
	 * Descends one sub-schema per path element. An empty path returns the root itself. For the
	 * path ["a","b"], the result is `root.getSubSchema("a").getSubSchema("b")`. If "a" is missing,
	 * the next iteration sees null and returns null. A missing last element also ends as null.
	 */
	public static SchemaPlus getSchema(SchemaPlus theRoot,
	                                   Iterable<String> theSchemaPath) {
		SchemaPlus schema = theRoot;
		for (String schemaName : theSchemaPath) {
			if (schema == null) {
				return null;
			}
			schema = schema.getSubSchema(schemaName);
		}
		return schema;
	}

	/**
	 * Starts from the config's default schema, which must not be null, and climbs parents until
	 * one has no parent.
	 */
	public static SchemaPlus getRootSchema(FrameworkConfig frameworkConfig) {
		SchemaPlus rootSchema = frameworkConfig.getDefaultSchema();
		while (rootSchema.getParentSchema() != null) {
			rootSchema = rootSchema.getParentSchema();
		}
		return rootSchema;
	}

	/**
	 * A leaf is a schema with no sub-schemas. A root without sub-schemas is returned as its own
	 * single leaf.
	 */
	public static Iterable<SchemaPlus> getLeafSchemas(SchemaPlus root) {
		Set<SchemaPlus> schemas = new HashSet<>();
		addLeafSchemas(schemas, root);
		return schemas;
	}

	private static void addLeafSchemas(Set<SchemaPlus> theSet, SchemaPlus theRoot) {
		Set<String> names = theRoot.getSubSchemaNames();
		if (names.isEmpty()) {
			theSet.add(theRoot);
		}
		else {
			for (String name : names) {
				addLeafSchemas(theSet, theRoot.getSubSchema(name));
			}
		}
	}

	/**
	 * Names are collected walking upward, skipping null or empty ones such as a nameless root,
	 * then reversed so the outermost comes first. For example, root "" → "db" → "public" gives
	 * ["db","public"].
	 */
	public static List<String> path(SchemaPlus schema) {
		List<String> list = Lists.newArrayList();

		while (schema != null) {
			String name = schema.getName();
			if (name != null && !name.isEmpty()) {
				list.add(name);
			}
			schema = schema.getParentSchema();
		}

		return Lists.reverse(list);
	}

	public static Set<List<String>> getQualifiedTableNames(SchemaPlus schema) {
		List<String> path = path(schema);
		// Each table gets its own copy of the schema path with the table name appended. For
		// example, table "t" under ["db","public"] gives ["db","public","t"].
		return schema.getTableNames()
		             .stream()
		             .map(t -> {
			             ArrayList<String> list = new ArrayList<>(path);
			             list.add(t);
			             return list;
		             })
		             .collect(Collectors.toSet());
	}

	public static CalciteCatalogReader newCatalogReader(SchemaPlus theRoot,
	                                                    List<String> theDefault,
	                                                    RelDataTypeFactory theTypeFactory,
	                                                    CalciteConnectionConfig theConfig) {
		// A one-element default path uses the plain constructor with that path as the default
		// schema.
		if (theDefault.size() == 1) {
			return new CalciteCatalogReader(CalciteSchema.from(theRoot),
			                                theDefault,
			                                theTypeFactory,
			                                theConfig);
		}
		else {
			// For longer paths, names are searched in three schema paths, in order: the full
			// default, its first element, then the root. For example, ["db","public"] searches
			// ["db","public"], then ["db"], then []. `subList(0, 1)` requires a non-empty default,
			// or it throws `IndexOutOfBoundsException`.
			return new CalciteCatalogReader(CalciteSchema.from(theRoot),
			                                SqlNameMatchers.withCaseSensitive(theConfig.caseSensitive()),
			                                ImmutableList.of(theDefault,
			                                                 theDefault.subList(0, 1),
			                                                 ImmutableList.of()),
			                                theTypeFactory,
			                                theConfig) {
			};
		}
	}
}
