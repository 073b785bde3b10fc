/*
 * Turns mapping text into a set of triples maps paired with namespaces; when no text is given, it
 * generates them from the Calcite schema of an Elasticsearch source. The static entry point makes
 * a one-shot instance carrying the relational builder context, a parser supplier and the
 * percent-encoding option. The private method then either generates mappings, when the text is
 * empty, or chooses R2RML, SMS1 or SMS2 parsing by the mappings.syntax option. R2RML and SMS1 text
 * is read into RDF statements that the supplied TriplesMapsParser converts. SMS2 mappings instead
 * become triples maps directly, each built over a Calcite scan of the index it names. One
 * Uniquifier instance is shared by every SMS2 mapping within one call.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.plan.parser.Sms2Mapping;
import com.selrobex.drasator.virtual.api.DrasatorMappings;
import com.selrobex.drasator.virtual.api.VirtualGraphMappingSyntax;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQueryVarInfo;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.Uniquifier;
import com.selrobex.drasator.virtual.vega.json.PathElement;
import com.selrobex.drasator.virtual.vega.mapping.MappingGenerator;
import com.selrobex.drasator.virtual.vega.mapping.MappingTermMapBuilder;
import com.selrobex.drasator.virtual.vega.mapping.PrimitiveTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMapsParser;
import com.selrobex.drasator.virtual.vega.mongodb.GraphQlVgMappingParser;
import com.selrobex.drasator.virtual.vega.mongodb.JsonVgMapping;
import com.selrobex.drasator.virtual.vega.mongodb.JsonVgMappingParser;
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
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.commons.io.IOUtils;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.SetMultimap;
import shadow.com.google.common.google.common.collect.Sets;

class ElasticsearchMappings {
    private final RelBuilderContext mRelBldCtx;
    private final Supplier<TriplesMapsParser> mTriplesMapsParserFactory;
    private final boolean mPercentEncode;
    /**
     * A new instance comes with each call of the static entry point, and it is shared by all SMS2
     * mappings of that call.
     */
    private Uniquifier mUniquifier;

    private ElasticsearchMappings(RelBuilderContext relBldCtx, Supplier<TriplesMapsParser> triplesMapsParserFactory, boolean percentEncode) {
        mUniquifier = new Uniquifier();
        mRelBldCtx = relBldCtx;
        mTriplesMapsParserFactory = triplesMapsParserFactory;
        mPercentEncode = percentEncode;
    }

    static Pair<Namespaces, Set<TriplesMap>> parseOrGenerateMappings(RelBuilderContext relBldCtx, SchemaPlus rootSchema,
                                                                     Iterable<String> schemas, Properties options, String mappings,
                                                                     Supplier<TriplesMapsParser> triplesMapsParserFactory) {
        // Percent encoding is read from the options here and is used only when mappings are
        // generated.
        ElasticsearchMappings elasticsearchMappings = new ElasticsearchMappings(relBldCtx, triplesMapsParserFactory, VirtualGraphOptions.isPercentEncode(options));
        return elasticsearchMappings.parseOrGenerateMappings(rootSchema, schemas, options, mappings);
    }

    private Pair<Namespaces, Set<TriplesMap>> parseOrGenerateMappings(SchemaPlus rootSchema, Iterable<String> schemas,
                                                                      Properties options, String mappings) {
        Namespaces namespaces;
        Set<Statement> statements;

        // An empty string means no user mappings, so maps are generated from the schemas and
        // paired with the default namespaces.
        if (mappings.isEmpty()) {
            return Pair.create(Namespaces.DEFAULT, generateMappings(rootSchema, schemas, options));
        }
        else {
            // The syntax falls back to R2RML when mappings.syntax is unset.
            VirtualGraphMappingSyntax mappingSyntax = VirtualGraphMappingSyntax.get(options.getProperty("mappings.syntax", VirtualGraphMappingSyntax.R2RML.toString()));
            try {
                Pair<Namespaces, Set<Statement>> parseResult;
                switch (mappingSyntax) {
                    case R2RML:
                        parseResult = readR2rmlMappings(mappings,
                                                        options.getProperty("mappings.format", RDFFormats.TURTLE.name()));
                        break;
                    case SMS1:
                        parseResult = DrasatorMappings.read(new StringReader(mappings), RDFFormats.TURTLE);
                        break;
                    case SMS2:
                        // SMS2 returns early because it yields triples maps directly, so the
                        // namespace option is not set and the statement parser is not used.
                        return parseSms2Mappings(mappings);
                    default:
                        throw new IllegalArgumentException("Unsupported mapping syntax: " + mappingSyntax);
                }

                namespaces = parseResult.first();
                statements = parseResult.second();
                // Records the parsed namespaces in the options before the statements are
                // converted.
                VirtualGraphOptions.setNamespacesOption(options, namespaces);

                // A fresh parser is taken from the supplier for each conversion.
                return Pair.create(namespaces, mTriplesMapsParserFactory.get().parse(statements));
            }
            catch (IOException e) {
                Throwables.propagateIfPossible(e, DrasatorException.class);
                // Any IOException not rethrown above is wrapped in a DrasatorException.
                throw new DrasatorException(e);
            }
        }
    }

    private static Pair<Namespaces, Set<Statement>> readR2rmlMappings(String mappings, String formatName) throws IOException {
        RDFFormat format = RDFFormats.forName(formatName)
                .orElseThrow(() -> new IllegalArgumentException("Unrecognized mapping format: " + formatName));
        RDFParser rdfParser = RDFParsers.forFormat(format)
                .orElseThrow(IllegalArgumentException::new);
        RDFHandlers.GraphBuilder graphBuilder = RDFHandlers.toGraph();
        // The mapping text is encoded as UTF-8 for the RDF parser.
        InputStream stream = IOUtils.toInputStream(mappings, StandardCharsets.UTF_8);
        rdfParser.parse(stream, graphBuilder);
        // Returns both the prefixes declared in the text and the parsed statements.
        return Pair.create(graphBuilder.namespaces(), graphBuilder.graph());
    }

    private Pair<Namespaces, Set<TriplesMap>> parseSms2Mappings(String mappings) {
        Pair<Namespaces, List<Sms2Mapping>> parseResult = new QueryParserImpl().parseSms2Mappings(mappings, "tag:drasator:api:");

        Namespaces namespaces = parseResult.first();
        List<Sms2Mapping> rawMappings = parseResult.second();

        // Only JSON and GraphQL source models are accepted; JSON mappings treat the root as the
        // document source.
        Function<Sms2Mapping, JsonVgMapping> parseSource = mapping -> {
            JsonVgMapping result;

            switch (mapping.getSourceModel()) {
                case JSON:
                    result = JsonVgMappingParser.parseWithRootAsDocumentSource(mapping);
                    break;
                case GRAPHQL:
                    result = GraphQlVgMappingParser.parse(mapping);
                    break;
                default:
                    throw new MalformedQuery("SMS mappings for Elasticsearch must use JSON or GraphQL sources");
            }

            return result;
        };

        // Every mapping is parsed before any is built, so a bad source model fails before any
        // index scan is attempted.
        List<JsonVgMapping> jsonVgMappingList = rawMappings.stream()
                .map(parseSource)
                .collect(Collectors.toList());

        // Each mapping can yield several triples maps, and they are flattened into one set.
        Set<TriplesMap> triplesMaps = jsonVgMappingList.stream()
                .map(this::buildTriplesMapsFromSms2Mapping)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        return Pair.create(namespaces, triplesMaps);
    }

    private Set<TriplesMap> buildTriplesMapsFromSms2Mapping(JsonVgMapping jsonVgMapping) {
        RelNode relNode;
        try {
            // The collection name is split on dots into a scan path, so "logs.event" scans [logs,
            // event]; any failure here is rethrown as IllegalArgumentException.
            String[] indexAndType = jsonVgMapping.getCollectionName().split("\\.");
            relNode = mRelBldCtx.mRelBuilder.scan(indexAndType).build();
        }
        catch (RuntimeException e) {
            throw new IllegalArgumentException(e);
        }

        // Field lookup is case-sensitive and does not elide records; an unknown name gives null,
        // which the builder below turns into an error naming the field.
        final Function<String, RelDataTypeField> getFieldByName = fieldName ->
                relNode.getRowType().getField(fieldName, false, false);
        // Variable ids resolve to single top-level field names, and variable names resolve to
        // their declared variables; an unknown variable or field fails with a NullPointerException
        // that carries the name.
        final MappingTermMapBuilder<String> tmBuilder = new MappingTermMapBuilder<>(
                vid -> getSynFieldRef(jsonVgMapping, vid),
                jsonVgMapping::getVarName,
                vn -> Preconditions.checkNotNull(jsonVgMapping.getVarByName(vn), "Unknown variable: %s", vn),
                jsonVgMapping.getBinds()::get,
                (varName, fieldName) -> FieldRef.of0(Preconditions.checkNotNull(getFieldByName.apply(fieldName), "Unknown field: %s", fieldName))
        );

        // The mapping-level id is uniquified once, and each subject gets its own id derived from
        // it, while every map keeps the shared mapping id as its first argument.
        final IRI mappingId = mUniquifier.uniquify(jsonVgMapping.getMappingId());
        return jsonVgMapping.getProjScans().entrySet().stream()
                .map(Functional.mapEntryBiFunction((subjVar, scans) -> {
                    try {
                        final IRI id = mUniquifier.uniquify(mappingId);
                        final PrimitiveTermMap subjTm = tmBuilder.buildTermMap(subjVar, MappingTermMapBuilder.TermPosition.SUBJECT);
                        // HashMultimap keeps each distinct predicate-object pair once and allows
                        // several objects per predicate.
                        final SetMultimap<PrimitiveTermMap, PrimitiveTermMap> poms = HashMultimap.create();
                        scans.stream()
                                .map(sc -> Pair.create(sc.getPredicate(), sc.getObject()))
                                .map(p -> Pair.create(
                                        tmBuilder.buildTermMap(p.first(), MappingTermMapBuilder.TermPosition.PREDICATE),
                                        tmBuilder.buildTermMap(p.second(), MappingTermMapBuilder.TermPosition.OBJECT)))

                                .forEach(Pair.pairBiConsumer(poms::put));
                        // Each triples map wraps the whole scan of the index, with an empty
                        // variable info.
                        return new TriplesMap(mappingId, id, new SimpleRelQuery(mRelBldCtx, relNode, new RelQueryVarInfo()), subjTm, poms);
                    }
                    catch (Exception e) {
                        // Checked and unchecked failures alike are wrapped in DrasatorException.
                        throw new DrasatorException(e);
                    }
                }))
                .collect(Collectors.toSet());
    }

    /**
     * Only a single literal path element is allowed, so path [title] gives "title"; nested paths
     * and non-literal elements fail with IllegalArgumentException.
     */
    private String getSynFieldRef(JsonVgMapping jsonVgMapping, int vid) {
        final ImmutableList<PathElement> pathElements = jsonVgMapping.getVarToTypedPath().get(vid).getPath();
        Preconditions.checkArgument(pathElements.size() == 1, "Hierarchcal are fields not supported with Elasticsearch. Found %s", pathElements.toString());
        final PathElement pathElement = pathElements.get(0);
        Preconditions.checkArgument(pathElement.getType() == PathElement.Type.Literal, "Expected literal value for path element %s", pathElement.getName());
        return pathElement.getName();
    }

    private Set<TriplesMap> generateMappings(SchemaPlus rootSchema, Iterable<String> schemas, Properties options) {
        boolean schemaInIris = VirtualGraphOptions.isSchemaInIris(options, true);
        MappingGenerator mg = new MappingGenerator(mRelBldCtx, options.getProperty("base", "http://api.drasator.com/"), mPercentEncode, schemaInIris, options);

        // Each schema name is looked up as a sub-schema of the root schema before maps are
        // generated.
        Set<TriplesMap> triplesMaps = mg.generateTriplesMaps(StreamSupport.stream(schemas.spliterator(), false)
                .map(rootSchema::getSubSchema)
                .collect(Collectors.toList()));

        boolean charsetHandling = VirtualGraphOptions.isCharsetHandling(options);
        TriplesMapsParser triplesMapsParser = mTriplesMapsParserFactory.get();
        // Generated maps are rendered as RDF and parsed back, so they pass through the same parser
        // as R2RML text; their statement sets are unioned, starting from an empty set.
        return triplesMapsParser.parse(triplesMaps.stream()
                .map(triplesMap -> triplesMap.toRdf(mRelBldCtx.getDialect(), charsetHandling))
                .reduce(Collections.emptySet(), Sets::union));
    }
}
