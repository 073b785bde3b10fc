/*
 * Builds default R2RML-style triples maps directly from database schemas, one for each included
 * table. For every table it derives a subject template from the primary key, or a blank-node
 * template over all columns when there is none. It adds a constant predicate per column, an
 * rdf:type triple and, for foreign keys, referencing predicates whose addition is deferred.
 * Triples maps are built lazily through suppliers kept in mGeneratedMappings, so a foreign key can
 * point to a table generated later. validateFkRefs runs after all schemas are processed and adds
 * each reference whose target table was generated.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.PercentEncoding;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelNodeToRelQuery;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.RelUtil;
import com.selrobex.drasator.virtual.vega.Uniquifier;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.calcite.VegaStatistic;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.QualifiedTableName;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.vocabs.RDF;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.Table;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.SetMultimap;

public class MappingGenerator {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MappingGenerator.class);
	
	private final RelBuilderContext mRelBldCtx;
	private final String mBaseUri;
	private final boolean mPercentEncode;
	private final boolean mSchemaInIris;
	/**
	 * Schema paths processed so far; used only to decide whether the unresolved-foreign-key
	 * warning suggests adding a schema.
	 */
	private final Set<List<String>> mMappedSchemas = new HashSet<>();
	private final List<List<String>> mIncludeTables;
	private final List<List<String>> mExcludeTables;
	/**
	 * Qualified table name mapped to its lazy triples map; filled by generateTriplesMap and read
	 * by referencing term maps and by validateFkRefs.
	 */
	private final Map<List<String>, Supplier<TriplesMap>> mGeneratedMappings = new HashMap<>();
	/**
	 * Foreign keys whose target table must be checked once every table has been generated.
	 */
	private final Set<ForeignKeyReference> mFkRefsToValidate = new HashSet<>();
	/**
	 * Takes the percent-encoded schema path and table name and returns the class IRI used for the
	 * rdf:type triple.
	 */
	private final BiFunction<String, String, IRI> mSubjectClassGenerator;
	
	public MappingGenerator(final RelBuilderContext theRelBldCtx, final String theBaseUri, final boolean thePercentEncode, boolean theSchemaInIris, BiFunction<String, String, IRI> theSubjectClassGenerator, Properties theOptions) {
		mRelBldCtx = theRelBldCtx;
		mBaseUri = theBaseUri;
		mPercentEncode = thePercentEncode;
		mSchemaInIris = theSchemaInIris;
		// A missing option yields an empty list, which means no filtering on that side.
		mIncludeTables = parseDelimitedQualifiedTables(theOptions.getProperty("default.mapping.include.tables"));
		mExcludeTables = parseDelimitedQualifiedTables(theOptions.getProperty("default.mapping.exclude.tables"));
		if (!mIncludeTables.isEmpty() && !mExcludeTables.isEmpty()) {
			throw new IllegalArgumentException("Cannot set both default.mapping.include.tables and default.mapping.exclude.tables options");
		}
		mSubjectClassGenerator = theSubjectClassGenerator;
	}
	
	public MappingGenerator(final RelBuilderContext theRelBldCtx, final String theBaseUri, final boolean thePercentEncode, boolean theSchemaInIris, Properties theOptions) {
		// The default class IRI is the base URI followed by the encoded table name; the schema
		// name is ignored.
		this(theRelBldCtx, theBaseUri, thePercentEncode, theSchemaInIris, (s,t) -> Values.iri(theBaseUri, t), theOptions);
	}
	
	
	private PrimitiveTermMap getSubjectMap(final String schemaName, final String tableName, final ImmutableBitSet pk,
	                                       final Map<String, RelDataTypeField> namedFields) {
		// With schema names in IRIs, schema s and table t give the prefix s/t; otherwise the
		// prefix is just t.
		String schemaTable = mSchemaInIris ? schemaName + "/" +tableName : tableName;
		// Without a primary key the subject is a blank-node template. It is the table prefix
		// directly followed by every column in index order, joined with underscores, so columns a
		// then b of table t give t{a}_{b}. The base URI is not used here.
		if (pk.cardinality() == 0) {
			// r2rml specs allow for blank nodes as subjects
			// these blank nodes can be uniquely defined by joining all the columns
			// with an underscore
			return new TemplateTermMap(String.format("%s%s", schemaTable,
			                                         Joiner.on("_")
			                                               .join(namedFields.entrySet()
			                                                                .stream()
			                                                                .sorted(Comparator.comparingInt(e -> e.getValue().getIndex()))
			                                                                .map(Map.Entry::getKey)
			                                                                .map(TemplateTermMap::escapeTemplateFieldName)
			                                                                .map(s -> String.format("{%s}", s))
			                                                                .collect(Collectors.toList()))),
			                           Functional.compose(FieldRef::of0, namedFields::get),
			                           R2RMLUtils.RR.BlankNode, mPercentEncode, true);
		}
		// With a primary key the template is the base, the table prefix and a slash, then the key
		// columns in index order as encoded-name={name} pairs joined with semicolons. For base B,
		// table t and key columns id and k this gives Bt/id={id};k={k}.
		return new TemplateTermMap(String.format("%s%s/", mBaseUri, schemaTable) + Joiner.on(";")
		                                       .join(namedFields.entrySet().stream()
		                                                        .filter(e -> pk.get(e.getValue().getIndex()))
		                                                        .sorted(Comparator.comparingInt(e -> e.getValue().getIndex()))
		                                                        .map(Map.Entry::getKey)
		                                                        .map(TemplateTermMap::escapeTemplateFieldName)
		                                                        .map(s -> String.format("%s={%s}",
		                                                                                PercentEncoding.encodeIri(s), s))
		                                                        .collect(Collectors.toList())),
		                           Functional.compose(FieldRef::of0, namedFields::get),
		                           R2RMLUtils.RR.IRI, mPercentEncode, false);
		
	}
	
	private Set<Supplier<TriplesMap>> generateTriplesMaps(final SchemaPlus schema) {
		// Records the schema path before generating, so validateFkRefs can tell mapped schemas
		// from unmapped ones.
		mMappedSchemas.add(Calcite.path(schema));
		Set<List<String>> tables = Calcite.getQualifiedTableNames(schema);
		return tables.stream()
		             .filter(this::isTableIncluded)
		             .map(tableName -> generateTriplesMap(schema, tableName))
		             .collect(Collectors.toSet());
	}
	
	public Set<TriplesMap> generateTriplesMaps(final Iterable<SchemaPlus> schemas) {
		final Set<Supplier<TriplesMap>> generated = Streams.stream(schemas)
		                                                   .map(this::generateTriplesMaps)
		                                                   .flatMap(Collection::stream)
		                                                   .collect(Collectors.toSet());
		// Must run before Supplier::get below. Validation adds the foreign-key pairs into the
		// shared predicate-object multimaps, and the suppliers read those multimaps when called.
		// Each get builds a new TriplesMap with a fresh blank node, so the debug output and the
		// returned maps are separate objects.
		validateFkRefs();
		if (LOGGER.isDebugEnabled()) {
			generated.forEach(triplesMap -> RDFWriters.write(System.err, RDFFormats.PRETTY_TURTLE,
			                                                 triplesMap.get().toRdf(mRelBldCtx.getDialect(), true),
			                                                 ImmutableNamespaces.of(Namespaces.DEFAULT,
			                                                    Lists.newArrayList(Values.namespace("r2rml", "http://www.w3.org/ns/r2rml#")))));
		}
		return generated.stream().map(Supplier::get).collect(Collectors.toSet());
	}
	
	private void validateFkRefs() {
		mFkRefsToValidate.forEach(fkRef -> {
			// A reference to a table that was never generated is dropped with a warning. The hint
			// about sql.schemas is added only when the target's schema path was not processed.
			if (!mGeneratedMappings.containsKey(fkRef.keyReferenced)) {
				String message = "Unresolved table in foreign key reference will not be part of mappings: {}";
				if (!mMappedSchemas.contains(Util.skipLast(fkRef.keyReferenced))) {
					message += ". Consider adding the unmapped schema to `sql.schemas`.";
				}
				LOGGER.warn(message, QualifiedTableName.qualify(fkRef.keyReferenced));
			}
			else {
				// The target exists, so the referencing predicate-object pair is added to the
				// source table's multimap.
				fkRef.runAfterSuccessfulValidation.run();
			}
		});
	}
	
	
	private Supplier<TriplesMap> generateTriplesMap(final SchemaPlus schema,
	                                                final List<String> qualTableName) {
		
		final String tableName = Util.last(qualTableName);
		final Table table = schema.getTable(tableName);
		// The cast requires the table's statistic to be a VegaStatistic, which supplies the
		// primary and foreign keys.
		final VegaStatistic aStatistic = (VegaStatistic) table.getStatistic();
		final ImmutableBitSet pk = aStatistic.getPrimaryKey();
		final Map<String, RelDataTypeField> namedFields = RelUtil.namedFields(table.getRowType(mRelBldCtx.mRelBuilder.getTypeFactory()));
		// Qualifier segments before the table name are percent-encoded and joined with slashes, so
		// the name [c, s, t] gives c/s.
		final String schemaNameForIris = Util.skipLast(qualTableName).stream().map(PercentEncoding::encodeIri).collect(Collectors.joining("/"));
		final String tableNameForIris = PercentEncoding.encodeIri(tableName);
		IRI subjectClass = mSubjectClassGenerator.apply(schemaNameForIris, tableNameForIris);
		final PrimitiveTermMap subjectMap = getSubjectMap(schemaNameForIris, tableNameForIris, pk, namedFields);
		// SQL types with no XSD mapping default to xsd:string.
		Function<RelDataTypeField, IRI> getDatatype  =
				f -> Optional.ofNullable(R2RMLUtils.SQL_TO_XSD_TYPES.get(f.getType().getSqlTypeName()))
				                   .orElse(Datatype.STRING.iri());
		
		SetMultimap<PrimitiveTermMap, PrimitiveTermMap> predicateObjectMaps = HashMultimap.create();
		namedFields.values().forEach(f -> {
			String predLocalName = PercentEncoding.encodeIri(f.getName());
			// The column predicate is the base URI plus the encoded table name, # and the encoded
			// column name, so column name in table person gives Bperson#name. The schema is not
			// part of it, so same-named tables in different schemas share predicates.
			PrimitiveTermMap p = new ConstantTermMap(Values.iri(mBaseUri, tableNameForIris + "#" + predLocalName));
			PrimitiveTermMap o1 = new ColumnTermMap(FieldRef.of0(f), getDatatype.apply(f));
			predicateObjectMaps.put(p, o1);
		});
		
		aStatistic.getForeignKeys().stream()
		          .filter(fk -> isTableIncluded(fk.parentTable))
		          .forEach(fk -> {
			          // The predicate is the base, the table, #ref- and the encoded first element
			          // of each reference pair joined with semicolons, such as
			          // Border#ref-customer_id for a single pair.
			          String predName = new StringBuilder(mBaseUri)
			                                    .append(tableNameForIris)
			                                    .append("#ref-")
			                                    .append(fk.refs.stream().map(ref -> PercentEncoding.encodeIri(ref.first)).collect(Collectors.joining(";")))
			                                    .toString();
			          PrimitiveTermMap p = new ConstantTermMap(Values.iri(predName));
			          // The parent triples map is looked up lazily, so its table may be generated
			          // after this one. Each call rebuilds it from the parent's supplier.
			          PrimitiveTermMap o1 = new ReferencingTermMap(() -> mGeneratedMappings.get(fk.parentTable).get(),
			                                                   new HashSet<>(fk.refs));
			          // The pair is not added now; it is added only if validateFkRefs finds the
			          // parent table among the generated mappings.
			          mFkRefsToValidate.add(new ForeignKeyReference(fk.parentTable, () -> predicateObjectMaps.put(p, o1)));
		});
		
		predicateObjectMaps.put(new ConstantTermMap(RDF.TYPE), new ConstantTermMap(subjectClass));
		
		RelQuery relQuery = RelNodeToRelQuery.wrap(mRelBldCtx, mRelBldCtx.mRelBuilder.scan(qualTableName)
		                                                                             .build());
		// Each call creates a new Uniquifier and a fresh blank node identifier. Repeated calls
		// therefore yield distinct triples maps over the same query, subject map and shared
		// multimap.
		Supplier<TriplesMap> triplesMap = () -> {
			Uniquifier uniquifier = new Uniquifier();
			Resource id = uniquifier.uniquify(Values.bnode());
			return new TriplesMap(id,
			                      uniquifier.uniquify(id),
			                      relQuery,
			                      subjectMap,
			                      predicateObjectMaps);
		};
		mGeneratedMappings.put(qualTableName, triplesMap);
		return triplesMap;
	}
	
	private boolean isTableIncluded(List<String> qualifiedTableName) {
		// A table passes if the include list is empty or some entry matches it, and the exclude
		// list is empty or no entry matches it.
		return (mIncludeTables.isEmpty() || mIncludeTables.stream().anyMatch(t -> matchesIgnoreCase(qualifiedTableName, t)))
		       &&
		       (mExcludeTables.isEmpty() || mExcludeTables.stream().noneMatch(t -> matchesIgnoreCase(qualifiedTableName, t)));
	}
	
	private boolean matchesIgnoreCase(List<String> qualifiedTableName, List<String> other) {
		// Matches other as a case-insensitive suffix of the qualified name, so a pattern may leave
		// out leading qualifiers. [S, T] matches [cat, s, t], but [t] does not match [s, u], and a
		// longer pattern never matches.
		if (other.size() > qualifiedTableName.size()) {
			return false;
		}
		int otherSize = other.size();
		for (int i = 0; i < otherSize; i++ ) {
			if (!other.get(i).equalsIgnoreCase(qualifiedTableName.get(i + qualifiedTableName.size() - other.size()))) {
				return false;
			}
		}
		return true;
	}
	
	private static List<List<String>> parseDelimitedQualifiedTables(final String theString) {
		// Entries are split on commas with any following whitespace, then on dots, so the value
		// public.users, orders gives [public, users] and [orders].
		return theString == null ?
		       Collections.emptyList() :
		       Arrays.stream(theString.split(",\\s*"))
		             .map(s -> s.split("\\."))
		             .map(Arrays::asList)
		             .collect(Collectors.toList());
	}
	
	/**
	 * Pairs a referenced table's qualified name with the action that adds the referencing
	 * predicate-object pair once the table is known to be generated.
	 */
	private static class ForeignKeyReference {
		final List<String> keyReferenced;
		final Runnable runAfterSuccessfulValidation;
		
		private ForeignKeyReference(List<String> theKeyReferenced, Runnable theRunAfterSuccessfulValidation) {
			keyReferenced = theKeyReferenced;
			runAfterSuccessfulValidation = theRunAfterSuccessfulValidation;
		}
	}
}
