/*
 * Produces the set of TriplesMap objects and the namespaces that describe how an RDBMS is exposed
 * as a graph, either by parsing mapping text or, when the text is empty, by generating mappings
 * from the database schema. The static entry points build a TriplesMapsParser supplier and an
 * SQL-to-RelNode function from the options, then create a short-lived instance that holds them and
 * dispatches on the "mappings.syntax" option. SMS1 and R2RML text is first read into RDF
 * statements and then handed to a TriplesMapsParser. SMS2 text is turned into term maps directly
 * from each mapping's SQL source. Generated mappings are written out as RDF and reparsed through
 * the same TriplesMapsParser.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.plan.parser.Sms2Mapping;
import com.selrobex.drasator.virtual.api.DrasatorMappings;
import com.selrobex.drasator.virtual.api.VirtualGraphMappingSyntax;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.ConjunctiveQuery;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelNodeToRelQuery;
import com.selrobex.drasator.virtual.vega.Uniquifier;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.calcite.RelSqlParser;
import com.selrobex.drasator.virtual.vega.mapping.MappingGenerator;
import com.selrobex.drasator.virtual.vega.mapping.MappingTermMapBuilder;
import com.selrobex.drasator.virtual.vega.mapping.PrimitiveTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMapsParser;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandlers;
import com.drasator.stark.io.RDFParser;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.query.MalformedQuery;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.commons.io.IOUtils;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.SetMultimap;

public class RdbmsMappings {

	private final RelBuilderContext mRelBldCtx;
	/**
	 * A supplier rather than a parser instance, so that each parse gets a new TriplesMapsParser
	 * built with the same settings.
	 */
	private final Supplier<TriplesMapsParser> mTriplesMapsParserFactory;
	/**
	 * Turns the SQL source text of an SMS2 mapping into a Calcite RelNode.
	 */
	private final Function<String, RelNode> mSqlParser;
    /**
     * Used only when generating mappings from the schema; parsed mapping text takes its
     * percent-encoding setting through the TriplesMapsParser supplier instead.
     */
    private final boolean mPercentEncode;

    /**
     * Every static entry point creates a new instance, so this Uniquifier is shared by all
     * TriplesMap ids built during one parse or generate call.
     */
    private Uniquifier mUniquifier = new Uniquifier(); 
	
	private RdbmsMappings(
	        RelBuilderContext theRelBldCtx,
            Supplier<TriplesMapsParser> theTriplesMapsParserFactory,
            Function<String, RelNode> theSqlParser,
            boolean thePercentEncode) {
		mRelBldCtx = theRelBldCtx;
		mTriplesMapsParserFactory = theTriplesMapsParserFactory;
		mSqlParser = theSqlParser;
		mPercentEncode = thePercentEncode;
	}
				
	/**
	 * Gets the root schema from the Calcite framework config and delegates to the SchemaPlus
	 * overload.
	 */
	public static Pair<Namespaces, Set<TriplesMap>> parseOrGenerateMappings(
			RelBuilderContext relBldCtx,
			FrameworkConfig config,
			Properties options,
			String mappings) {
		return parseOrGenerateMappings(relBldCtx, Calcite.getRootSchema(config), options, mappings);
	}
	
	public static Pair<Namespaces, Set<TriplesMap>> parseOrGenerateMappings(
			RelBuilderContext relBldCtx,
			SchemaPlus rootSchema,
			Properties options, 
			String mappings) {
	    // Only the value "true", in any letter case, enables left joins for referencing object
	    // maps; a missing or different value leaves them disabled.
	    boolean allowLeftJoin = options.getProperty("allow.ref.object.map.left.join", "false").equalsIgnoreCase("true");
        Supplier<TriplesMapsParser> triplesMapsParserFactory = () -> new TriplesMapsParser(
                relBldCtx,
                VirtualGraphOptions.isPercentEncode(options),
                allowLeftJoin);
        // A new RelSqlParser is created for each query string, with the shared builder context.
        Function<String, RelNode> sqlParser = query -> new RelSqlParser(relBldCtx).parseToRelNode(query);
        return parseOrGenerateMappings(relBldCtx, rootSchema, options, mappings, triplesMapsParserFactory, sqlParser);
	}
	
	/**
	 * Overload that lets the caller supply the parser factory and the SQL parser. It reads percent
	 * encoding from the options and then runs the instance method.
	 */
	public static Pair<Namespaces, Set<TriplesMap>> parseOrGenerateMappings(
			RelBuilderContext relBldCtx,
			SchemaPlus rootSchema,
			Properties options, 
			String mappings,
			Supplier<TriplesMapsParser> triplesMapsParserFactory,
			Function<String, RelNode> sqlParser) {
		RdbmsMappings rdbmsMappings = new RdbmsMappings(relBldCtx,
				triplesMapsParserFactory,
				sqlParser,
				VirtualGraphOptions.isPercentEncode(options));

		return rdbmsMappings.parseOrGenerateMappings(rootSchema, options, mappings);
	}
	
	/**
	 * Only the empty string selects schema generation, which comes with the default namespaces. A
	 * null mappings value fails at isEmpty.
	 */
	private Pair<Namespaces, Set<TriplesMap>> parseOrGenerateMappings(SchemaPlus rootSchema, Properties options, String mappings) {
        if (mappings.isEmpty()) {
            return Pair.create(Namespaces.DEFAULT, generateMappings(rootSchema, options));
        }

        // When the option is absent, SMS2 is used.
        VirtualGraphMappingSyntax mappingSyntax = VirtualGraphMappingSyntax.get(
                    options.getProperty(
                            "mappings.syntax",
                                VirtualGraphMappingSyntax.SMS2.toString()));
        try {
            Pair<Namespaces, Set<Statement>> parseResult;
            switch (mappingSyntax) {
                case SMS2:
                    // SMS2 returns here, so the namespaces option below is not written for SMS2
                    // text.
                    return parseSms2Mappings(mappings);
                case SMS1:
                    // SMS1 mappings are always read as Turtle.
                    parseResult = DrasatorMappings.read(new StringReader(mappings), RDFFormats.TURTLE);
                    break;
                case R2RML:
                    // The RDF format for R2RML comes from the "mappings.format" option and
                    // defaults to Turtle.
                    parseResult = readR2rmlMappings(
                            mappings,
                                options.getProperty(
                                    "mappings.format",
                                        RDFFormats.TURTLE.name()));
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported mapping syntax: " + mappingSyntax);
            }
            
            Namespaces namespaces = parseResult.first();
            Set<Statement> statements = parseResult.second();
            // Writes the parsed namespaces into the caller's Properties object, which changes the
            // options the caller passed in.
            VirtualGraphOptions.setNamespacesOption(options, namespaces);
            return Pair.create(namespaces, mTriplesMapsParserFactory.get().parse(statements));
            
        } catch (IOException e) {
            // The exception is rethrown unchanged only if it already is a DrasatorException.
            // Otherwise it is wrapped below.
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }
	
	/**
	 * Reads the whole mapping string into an in-memory graph and keeps its prefixes. An unknown
	 * format name gives an IllegalArgumentException that names the format. A known format without
	 * a parser gives one with no message. The string is encoded with the format's own charset
	 * before parsing.
	 */
	private static Pair<Namespaces, Set<Statement>> readR2rmlMappings(String mappings, String formatName) throws IOException {
	    RDFFormat format = RDFFormats.forName(formatName)
                .orElseThrow(() -> new IllegalArgumentException("Unrecognized mapping format: " + formatName));
	    RDFParser rdfParser = RDFParsers.forFormat(format).orElseThrow(() -> new IllegalArgumentException());
	    RDFHandlers.GraphBuilder graphBuilder = RDFHandlers.toGraph();
	    InputStream stream = IOUtils.toInputStream(mappings, format.charset());
	    rdfParser.parse(stream, graphBuilder);
	    return Pair.create(graphBuilder.namespaces(), graphBuilder.graph());
	}
	
	private Pair<Namespaces, Set<TriplesMap>> parseSms2Mappings(String mappings) {
        Pair<Namespaces, List<Sms2Mapping>> parseResult
                = new QueryParserImpl().parseSms2Mappings(mappings, "tag:drasator:api:");
        Namespaces namespaces = parseResult.first();
        List<Sms2Mapping> rawMappings = parseResult.second();
        // Rejects the whole mapping text if any mapping's source model is not SQL. This check runs
        // before any triples map is built.
        rawMappings
                .stream()
                .map(Sms2Mapping::getSourceModel)
                .filter(Functional.negate(Sms2Mapping.Model.SQL::equals))
                .findFirst()
                .ifPresent(x -> {
                    throw new MalformedQuery("SMS mappings for relational databases must use SQL sources");
                });
        // Each SMS2 mapping can produce several triples maps, one per subject. These are flattened
        // into a single set.
        Set<TriplesMap> triplesMaps = rawMappings.stream()
                .map(this::buildTriplesMapsFromSms2Mapping)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        return Pair.create(namespaces, triplesMaps);
    }
	
	/**
	 * Parses the mapping's SQL into a RelNode, converts it to a ConjunctiveQuery, and maps each
	 * output column name to its resolved FieldRef. It then builds one TriplesMap per subject of
	 * the mapping, with that subject's predicate-object term maps. Any RuntimeException raised
	 * while handling the SQL is rethrown as an IllegalArgumentException.
	 */
	private Set<TriplesMap> buildTriplesMapsFromSms2Mapping(Sms2Mapping mapping) {
        RelNode parsedRelNode;
	    List<RelDataTypeField> fields;
        Map<String, FieldRef> projectedFields;
        ConjunctiveQuery relQuery;
        
        try {
            String sourceQuery = mapping.getSourceQuery();
            parsedRelNode = mSqlParser.apply(sourceQuery);
            fields = parsedRelNode.getRowType().getFieldList();
            RelNodeToRelQuery relNodeToRelQuery = new RelNodeToRelQuery(mRelBldCtx);
            parsedRelNode.accept(relNodeToRelQuery);
            relQuery = relNodeToRelQuery.buildQuery();
            projectedFields = fields.stream()
                    .map(RelDataTypeField::getName)
                    .map(field -> Pair.create(field, relNodeToRelQuery.resolveField(field)))
                    .collect(Pair.toMap());
        }
        catch (RuntimeException e) {
            throw new IllegalArgumentException(e);
        }
                
        PlanVarInfo.Builder varInfo = mapping.getVarInfo();
        // register projected fields that are not yet known as variables
        projectedFields.keySet().stream()
                .filter(varName -> varInfo.getVarId(varName) == -1)
                .forEach(varInfo::addVar);
        
        // Name lookups go through compareAsValidSms2Names rather than an exact key match. If
        // several columns normalize to the same name, the first one the stream returns wins.
        Function<String, String> getVarNameByName = fieldName -> projectedFields.keySet()
                .stream()
                .filter(f -> compareAsValidSms2Names(f, fieldName))
                .findFirst()
                .orElse(null);

        Function<String, FieldRef> getFieldByName = fieldName -> projectedFields.entrySet()
                .stream()
                .filter(e1 -> compareAsValidSms2Names(e1.getKey(), fieldName))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
        
        // If a variable name matches no projected column, checkNotNull throws a
        // NullPointerException whose message lists the available column names. An unmatched field
        // raises an "Unknown field" NullPointerException in the same way.
        MappingTermMapBuilder<String> tmBuilder = new MappingTermMapBuilder<>(
                mRelBldCtx,
                relQuery,
                varInfo::getName,
                varInfo::getName,
                varName -> varInfo.getVarId(Preconditions.checkNotNull(
                        getVarNameByName.apply(varName),
                        "Unknown variable %s. Available variables: %s",
                        varName,
                        projectedFields.keySet())),
                mapping.getBinds()::get,
                (varName, fieldName) -> Preconditions.checkNotNull(getFieldByName.apply(fieldName), "Unknown field: %s", fieldName));

                
        // The mapping id is made unique once per SMS2 mapping. Below, each subject group derives
        // its own id from that result.
        IRI mappingId = mUniquifier.uniquify(mapping.getMappingId());
        return mapping.getProjScansBySubj()
                .entrySet()
                .stream()
                .map(Functional.mapEntryBiFunction((subj, scans) -> {
                    try {
                        IRI id = mUniquifier.uniquify(mappingId);
                        PrimitiveTermMap subjTm = tmBuilder.buildTermMap(subj, MappingTermMapBuilder.TermPosition.SUBJECT);
                        // HashMultimap keeps a set of values per key, so a repeated
                        // predicate-object pair for the same subject is stored only once.
                        SetMultimap<PrimitiveTermMap, PrimitiveTermMap> poms = HashMultimap.create();
                        scans.stream()
                                .map(sc -> Pair.create(sc.getPredicate(), sc.getObject()))
                                .map(p -> Pair.create(
                                        tmBuilder.buildTermMap(p.first(), MappingTermMapBuilder.TermPosition.PREDICATE),
                                        tmBuilder.buildTermMap(p.second(), MappingTermMapBuilder.TermPosition.OBJECT)))
                                .forEach(Pair.pairBiConsumer(poms::put));
                        return new TriplesMap(
                                mappingId,
                                id,
                                tmBuilder.getRelQuery(),
                                subjTm,
                                poms);
                    }
                    catch (Exception e) {
                        // Any failure while building one subject's term maps becomes a
                        // DrasatorException and stops the whole stream.
                        throw new DrasatorException(e);
                    }
                }))
                .collect(Collectors.toSet());
	}
	
	/**
	 * Two names match when their toValidVarName forms are equal ignoring letter case. For example,
	 * if the forms come out as ID and id, the names match.
	 */
	private boolean compareAsValidSms2Names(String fieldName1, String fieldName2) {
	    boolean result = false;
        if (PlanVarInfo.Builder.toValidVarName(fieldName1).equalsIgnoreCase(PlanVarInfo.Builder.toValidVarName(fieldName2))) {
            result = true;
        }
	    return result;
	}
	
	/**
	 * Generates triples maps from every leaf schema, with a fixed default base IRI when the "base"
	 * option is absent. Schema names are left out of IRIs unless the option enables them. The
	 * generated maps are rendered to RDF statements with the dialect and charset setting and
	 * merged into one set. That set is then parsed again, so generated and hand-written mappings
	 * both come out of TriplesMapsParser.
	 */
	private Set<TriplesMap> generateMappings(SchemaPlus rootSchema, Properties options) {
        boolean schemaInIris = VirtualGraphOptions.isSchemaInIris(options, false);
        MappingGenerator mg = new MappingGenerator(
                mRelBldCtx,
                options.getProperty("base", "http://api.drasator.com/"),
                mPercentEncode,
                schemaInIris,
                options);
		Set<TriplesMap> triplesMaps = mg.generateTriplesMaps(Calcite.getLeafSchemas(rootSchema));
		boolean charsetHandling = VirtualGraphOptions.isCharsetHandling(options);
		TriplesMapsParser triplesMapsParser = mTriplesMapsParserFactory.get();
		Set<Statement> allTriplesMapsGraph = new HashSet<>();
 
		triplesMaps.stream()
				.map(triplesMap -> triplesMap.toRdf(mRelBldCtx.getDialect(), charsetHandling))
				.forEach(allTriplesMapsGraph::addAll);
		return triplesMapsParser.parse(allTriplesMapsGraph);
	}
}
