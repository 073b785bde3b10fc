/*
 * Turns a set of R2RML mapping statements into TriplesMap objects in three passes driven by parse.
 * First, each statement is dispatched by its predicate to a handler. The handler fills a mutable
 * record in one of five maps keyed by the statement's subject: triples maps, logical tables,
 * predicate-object maps, term maps or join conditions. Because cross-references are kept as
 * resources, statements may arrive in any order. Next, each triples map is validated, which
 * compiles its logical table and referencing object maps into one query and field resolver and
 * checks every term map against it. Finally, each map is built from that compiled state, and build
 * throws unless validate ran first on the same instance.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.virtual.api.DrasatorMappingVocabulary;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.UncheckedSqlParseException;
import com.selrobex.drasator.virtual.vega.Uniquifier;
import com.selrobex.drasator.virtual.vega.calcite.RelSqlParser;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import eu.optique.api.mapping.impl.TemplateImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.runtime.CalciteContextException;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.SetMultimap;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Convert R2RML mapping triples into VEGA TriplesMaps.
 * This compiler will resolve all references, merge predicate-object-map data,
 * and validate the model,
 * and finally produce VEGA triples map representation.
 */
public class TriplesMapsParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(TriplesMapsParser.class);

    /**
     * Supplies the parser configuration and relational builder used to parse logical tables, and
     * is handed to the source query compiler.
     */
    private final RelBuilderContext mRelBldCtx;

    /**
     * Passed unchanged to every TemplateTermMap built here.
     */
    private final boolean mTemplatePercentDecode;
    /**
     * Initial allowLeftJoin value for term maps created by statement handlers; an explicit
     * rr:allowLeftJoin statement overwrites it.
     */
    private final boolean mDefaultAllowLeftJoin;

    /**
     * Maps each mapping predicate to its handler; parse rejects any statement whose predicate has
     * no entry, so every supported or deliberately ignored predicate must be registered here.
     */
    protected Map<IRI, Consumer<Statement>> handler = new HashMap<>();

    /**
     * Triples-map records keyed by the resource that is the subject of their statements; validate
     * and build both iterate its values.
     */
    Map<Resource, ParserTriplesMap> triplesMaps = new HashMap<>();

    protected Map<Resource, LogicalTable> logicalTables = new HashMap<>();

    private final Map<Resource, ParserPredicateObjectMap> predicateObjectMaps = new HashMap<>();

    /**
     * Term-map records keyed by their resource, including blank nodes generated for constant
     * shortcuts; a reference to a resource that never appeared as a subject finds no record here.
     */
    private final Map<Resource, ParserTermMap> termMaps = new HashMap<>();

    private final Map<Resource, JoinCondition> joinConditions = new HashMap<>();

    /**
     * Only registers handlers; no statements are read until parse.
     */
    public TriplesMapsParser(RelBuilderContext theRelBldCtx,
                             boolean templatePercentDecode,
                             boolean allowLeftJoin) {

        mRelBldCtx = theRelBldCtx;
        mTemplatePercentDecode = templatePercentDecode;
        mDefaultAllowLeftJoin = allowLeftJoin;

        // set parser method to handle each relevant predicate
        handler.put(R2RMLUtils.RR.triplesMapId, withTriplesMapAndObject(ParserTriplesMap::setTriplesMapId));
        handler.put(R2RMLUtils.RR.triplesMapParentId, withTriplesMapAndObject(ParserTriplesMap::setTriplesMapParentId));
        // The rr:subject shortcut is stored as a generated constant term map, so it counts as the
        // subject map and conflicts with a separate rr:subjectMap.
        handler.put(R2RMLUtils.RR.subject, withTriplesMapAndObject(ParserTriplesMap::setConstantSubject));

        // mapping triples can come in any order, so references to other parts of the mapping
        // are stored and only resolved once all the mapping triples have been parsed.
        handler.put(R2RMLUtils.RR.subjectMap, withTriplesMapAndObject((tm, object) -> tm.setSubjectMapRef((Resource) object)));
        // A second rr:logicalTable statement replaces the stored reference, whereas a second
        // subject map is rejected.
        handler.put(R2RMLUtils.RR.logicalTable, withTriplesMapAndObject((tm, tbl) -> tm.tableRef = (Resource) tbl));
        handler.put(R2RMLUtils.RR.predicateObjectMap, withTriplesMapAndObject((tm, object) -> tm.poms.add((Resource) object)));

        // LOGICAL TABLE
        handler.put(R2RMLUtils.RR.sqlQuery, withLogicalTable((lt, q) -> lt.setSqlQuery(Value.lex(q))));
        // Both rr:sqlQuery and rr:tableName parse immediately, so a bad query fails during
        // dispatch rather than during validation, and whichever statement arrives last sets the
        // relation.
        handler.put(R2RMLUtils.RR.tableName, withLogicalTable((lt, q) -> lt.setTableName(Value.lex(q))));
        // Ignored predicates still need a handler, otherwise parse would reject them.
        handler.put(R2RMLUtils.RR.sqlVersion, (Consumer<Statement>) v -> LOGGER.info("SQL Version ignored in triples map: " + v));

        // PREDICATE-OBJECT MAP
        handler.put(R2RMLUtils.RR.predicate, withPredicateObjectMap(ParserPredicateObjectMap::setConstantPredicate));
        handler.put(R2RMLUtils.RR.object, withPredicateObjectMap(ParserPredicateObjectMap::setConstantObject));
        handler.put(R2RMLUtils.RR.predicateMap, withPredicateObjectMap((pom, pm) -> pom.predicateMaps.add((Resource) pm)));
        handler.put(R2RMLUtils.RR.objectMap, withPredicateObjectMap((pom, om) -> pom.objectMaps.add((Resource) om)));

        // Every handler from here through the language tag targets the term-map table, so a
        // resource gains a term-map record as soon as any one of these predicates names it.
        handler.put(R2RMLUtils.RR.class_, withTermMap((tm, c) -> tm.classes.add(c)));
        handler.put(R2RMLUtils.RR.template, withTermMap((tm, t) -> tm.templateString = Value.lex(t)));
        handler.put(R2RMLUtils.RR.column, withTermMap((tm, col) -> tm.column = Value.lex(col)));
        handler.put(R2RMLUtils.RR.constant, withTermMap((tm, constant) -> tm.constant = constant));
        // A parent reference marks the term map as a referencing object map, resolved later by
        // buildQuery rather than by ParserTermMap.build.
        handler.put(R2RMLUtils.RR.parentTriplesMap, withTermMap((tm, parent) -> tm.parent = (Resource) parent));
        handler.put(R2RMLUtils.RR.joinCondition, withTermMap((tm, cond) -> tm.joinConditionRefs.add((Resource) cond)));
        // The object is cast to Literal, so a non-literal value fails with ClassCastException
        // during dispatch.
        handler.put(R2RMLUtils.RR.allowLeftJoin, withTermMap((tm, val) -> tm.allowLeftJoin = Literal.booleanValue((Literal) val)));
        handler.put(R2RMLUtils.RR.termType, withTermMap((tm, termType) -> tm.termType = (IRI) termType));
        handler.put(R2RMLUtils.RR.datatype, withTermMap((tm, dataType) -> tm.dataType = (IRI) dataType));
        // setLanguage decides whether the tag is a column or a constant.
        handler.put(R2RMLUtils.RR.language, withTermMap((tm, lang) -> tm.setLanguage(Value.lex(lang))));

        // graph map not supported
        handler.put(R2RMLUtils.RR.graph, (Consumer<Statement>) gm -> LOGGER.info("R2RML graph predicate ignored"));
        handler.put(R2RMLUtils.RR.graphMap, (Consumer<Statement>) gm -> LOGGER.info("R2RML graphMap predicate ignored"));
        // inverse expression support not implemented yet
        handler.put(R2RMLUtils.RR.inverseExpression, (Consumer<Statement>) expr -> LOGGER.info("R2RML inverseExpression predicate ignored"));

        // our custom property
        handler.put(DrasatorMappingVocabulary.UNIQUE_BNODE, withTermMap((tm, val) -> tm.uniqueBnode = Boolean.parseBoolean(Value.lex(val))));

        // join conditions
        handler.put(R2RMLUtils.RR.child, withJoinCondition((jc, c) -> jc.child = Value.lex(c)));
        // Join conditions hold column names as plain strings; buildQuery fetches them through each
        // term map's joinConditionRefs.
        handler.put(R2RMLUtils.RR.parent, withJoinCondition((jc, p) -> jc.parent = Value.lex(p)));

        // ignore rdf:type triples in mapping file
        handler.put(RDF.TYPE, (Consumer<Statement>) s -> {});
    }

    /**
     * Wraps a constant in a term map stored under a fresh blank node and returns that node, so
     * shortcut predicates follow the same reference-based path as explicit maps. allowLeftJoin
     * stays false because this record bypasses withTermMap.
     */
    Resource genConstantTermMap(Value constant) {
        ParserTermMap tm = new ParserTermMap();
        tm.constant = constant;
        BNode gen = Values.bnode();
        termMaps.put(gen, tm);
        return gen;
    }

    /**
     * The record constructor receives the statement subject, so a triples map's ids start from
     * that resource.
     */
    Consumer<Statement> withTriplesMapAndObject(BiConsumer<ParserTriplesMap, Value> handler) {
        return withTable(triplesMaps, ParserTriplesMap::new, handler);
    }

    Consumer<Statement> withLogicalTable(BiConsumer<LogicalTable, Value> handler) {
        return withTable(logicalTables, ignored -> new LogicalTable(), handler);
    }

    Consumer<Statement> withPredicateObjectMap(BiConsumer<ParserPredicateObjectMap, Value> handler) {
        return withTable(predicateObjectMaps, ignored -> new ParserPredicateObjectMap(), handler);
    }

    /**
     * New term-map records take the configured left-join default only at creation; later
     * statements about the same resource reuse the record.
     */
    Consumer<Statement> withTermMap(BiConsumer<ParserTermMap, Value> handler) {
        return withTable(termMaps, ignored -> {
                ParserTermMap tm = new ParserTermMap();
                tm.allowLeftJoin = mDefaultAllowLeftJoin;
                return tm;
            }, handler);
    }

    Consumer<Statement> withJoinCondition(BiConsumer<JoinCondition, Value> handler) {
        return withTable(joinConditions, ignored -> new JoinCondition(), handler);
    }

    <T> Consumer<Statement> withTable(Map<Resource, T> table, Function<Resource, T> ctor, BiConsumer<T, Value> handler) {
        // Looks up or creates the record for the statement's subject and hands it the statement's
        // object. Example: statements _:pom1 rr:predicate ex:p and _:pom1 rr:objectMap _:om both
        // land on one ParserPredicateObjectMap. A resource used with predicates from different
        // groups gets a separate record in each map.
        return st -> {
            T instance = table.get(st.subject());
            if (instance == null) {
                instance = ctor.apply(st.subject());
                table.put(st.subject(), instance);
            }
            handler.accept(instance, st.object());
        };
    }

    /**
     * Each handler only records data, so statement order does not matter. An unknown predicate
     * aborts with IllegalArgumentException. Validation messages from all triples maps are joined
     * with newlines into one IllegalArgumentException, while exceptions thrown inside validate
     * propagate directly. Building happens only after every map has validated, because build
     * depends on each map's compiled query.
     */
    public Set<TriplesMap> parse(Set<Statement> statements) {
        // loop through all statements and dispatch to appropriate pseudo-state machines.
        statements.iterator().forEachRemaining(s -> {
            Consumer<Statement> handler = this.handler.get(s.predicate());
            if (handler == null) {
                throw new IllegalArgumentException(
                        "Unable to parse triples maps using predicate " + s.predicate());
            }
            handler.accept(s);
        });
        // validate everything we've found
        List<String> validationFailures = triplesMaps.values().stream().flatMap(ParserTriplesMap::validate)
            .collect(Collectors.toList());
        // Nothing is built if any triples map reported a problem.
        if (validationFailures.size() > 0) {
            throw new IllegalArgumentException(Joiner.on("\n").join(validationFailures));
        }
        // build the final triples maps
        return triplesMaps.values().stream().map(ParserTriplesMap::build).collect(Collectors.toSet());
    }

    /**
     * Produces a relation for parseTableOrView, so table-name and query parsing share one error
     * rewrite.
     */
    @FunctionalInterface
    interface ParserAction { RelNode get() throws UncheckedSqlParseException; }

    /**
     * Mutable record for one triples map that holds references to other records until validate
     * compiles them; buildQuery fills the three private fields below and build reads them.
     */
    class ParserTriplesMap {
        Resource id;
        Resource parentId;

        // refers to a LogicalTable
        Resource tableRef;
        // refers to a ParserTermMap instance
        Resource subjectMapRef;
        // refer to PPOMs
        Set<Resource> poms = new HashSet<>();

        /**
         * Resolves a column name to a field of the compiled query; it is null until buildQuery
         * runs.
         */
        private Function<String, FieldRef> mFieldResolver;
        /**
         * Compiled forms of referencing object maps keyed by object-map resource, which build uses
         * in place of those object maps.
         */
        private Map<Resource, PrimitiveTermMap> mCompiledRefObjectMaps = new HashMap<>();
        private RelQuery mQuery;

        /**
         * Both ids start from the statement subject passed through a new Uniquifier;
         * rr:triplesMapId and rr:triplesMapParentId statements overwrite them.
         */
        public ParserTriplesMap(Resource id) {
            Uniquifier uniquifier = new Uniquifier();
            this.id = uniquifier.uniquify(id);
            parentId = uniquifier.uniquify(id);
        }

        void setConstantSubject(Value subject) {
            setSubjectMapRef(genConstantTermMap(subject));
        }
        void setTriplesMapId(Value id) {
            Preconditions.checkArgument(id instanceof Resource, "TriplesMap id must be resource, found: " + id);
            this.id = (Resource) id;
        }
        void setTriplesMapParentId(Value parentId) {
            Preconditions.checkArgument(parentId instanceof Resource, "TriplesMap parent id must be resource, found: " + parentId);
            this.parentId = (Resource) parentId;
        }
        void setSubjectMapRef(Resource subjectMap) {
            // Rejects a second subject map with IllegalStateException, whether it comes from
            // rr:subjectMap or from the rr:subject shortcut.
            Preconditions.checkState(subjectMapRef == null, "More than one subject map for triples map " + id);
            subjectMapRef = subjectMap;
        }

        /**
         * Throws IllegalStateException if the table reference has no logical-table record, or if
         * that record never got a parsed relation, e.g. a logical table with neither rr:sqlQuery
         * nor rr:tableName.
         */
        LogicalTable getTable() {
            LogicalTable table = logicalTables.get(tableRef);
            Preconditions.checkState(table != null && table.relNode != null, "Table must be provided");
            return table;
        }

        /**
         * Collects every object map of this map's predicate-object maps that names a parent
         * triples map. Each one is paired with the parent's subject term map, logical table, join
         * conditions and left-join flag, and all are compiled with the base table into one query.
         * It stores the compiled query, field resolver and compiled referencing maps, and returns
         * the compiler's error messages, or an empty stream when it returns none.
         */
        Stream<String> buildQuery() {
            // Find all full or partial refObjectMaps and convert to InputRefObjectMap instances
            Set<SourceQueryCompiler.InputRefObjectMap> refObjectMaps =
                poms.stream().map(predicateObjectMaps::get)
                    .flatMap(ppom -> ppom.objectMaps.stream().map(omRsrc -> Pair.createFromFirst(omRsrc, termMaps::get))
                             .filter(p -> p.second.isRefObjectMap()))
                    .map(refObjectNameAndMap -> {
                        ParserTermMap tm = refObjectNameAndMap.second;
                        ParserTriplesMap parentTriplesMap = triplesMaps.get(tm.parent);
                        Set<JoinCondition> joinConditions = tm.joinConditionRefs.stream()
                            .map(TriplesMapsParser.this.joinConditions::get).collect(Collectors.toSet());
                        return new SourceQueryCompiler.InputRefObjectMap(
                            refObjectNameAndMap.first,
                            parentTriplesMap,
                            termMaps.get(parentTriplesMap.subjectMapRef),
                            logicalTables.get(parentTriplesMap.tableRef),
                            joinConditions,
                            tm.allowLeftJoin);
                    }).collect(Collectors.toSet());

            // Build query around base relation, adding table joins to resolve refObjectMaps.
            SourceQueryCompiler aSourceQueryCompiler = new SourceQueryCompiler(TriplesMapsParser.this.mRelBldCtx, getTable().relNode);
            Optional<Stream<String>> compilationResult = aSourceQueryCompiler.compile(refObjectMaps);
            // Term-map validation and build depend on these assignments; calling build before this
            // method fails its mQuery check.
            mCompiledRefObjectMaps = aSourceQueryCompiler.getCompiledRefObjectMaps();
            mQuery = aSourceQueryCompiler.getCompiledQuery();
            mFieldResolver = aSourceQueryCompiler.getFieldResolver();
            return compilationResult.orElse(Stream.empty());
        }

        /**
         * Expands each predicate-object map into every predicate/object pair; e.g. 2 predicate
         * maps and 3 object maps give 6 entries. Object maps compiled as referencing maps use
         * their compiled form, and all others are built with the field resolver. Subject classes
         * become extra rdf:type entries before the subject map itself is built.
         */
        TriplesMap build() {
            Preconditions.checkState(mQuery != null, "TriplesMap must be validated before being built");
            // build all object maps
            Function<Resource, PrimitiveTermMap> termMapRefToTermMap = ref -> termMaps.get(ref).build(mFieldResolver, false);
            SetMultimap<PrimitiveTermMap, PrimitiveTermMap> predicateToObjectMaps = HashMultimap.create();
            // for all pairs of predicate and object maps, apply function to build a predicate-object term map
                poms.stream().map(predicateObjectMaps::get)
                    .flatMap(ppom -> Sets.cartesianProduct(ppom.predicateMaps, ppom.objectMaps).stream())
                    .map(listPair -> Pair.create(listPair.get(0), listPair.get(1)))
                    .map(poRefPair -> {
                        PrimitiveTermMap predTm = termMapRefToTermMap.apply(poRefPair.first);
                        // Referencing object maps cannot go through ParserTermMap.build, which
                        // rejects a parent, so they must come from the compiled map.
                        if (mCompiledRefObjectMaps.containsKey(poRefPair.second)) {
                            return Pair.create(predTm, mCompiledRefObjectMaps.get(poRefPair.second));
                        } else {
                            return Pair.create(predTm, termMapRefToTermMap.apply(poRefPair.second));
                        }
                    }).forEach(Pair.pairBiConsumer(predicateToObjectMaps::put));

            // Handle subjectMap "class" attribute. equates to (subject, rdf:type, classURI).
            // So we add a predicate of rdf:type with the class URIs being a binary map of object terms
            ParserTermMap parserSubjectMap = termMaps.get(subjectMapRef);
            // Each class c adds the pair (constant rdf:type, constant c); a subject map with 2
            // classes adds 2 entries.
            parserSubjectMap.classes.forEach(c -> predicateToObjectMaps.put(
                new ConstantTermMap(RDF.TYPE), new ConstantTermMap(c)));

            // Built with isSubjectMap true, which permits classes and turns an untyped column into
            // an IRI.
            PrimitiveTermMap subjectMap = parserSubjectMap.build(mFieldResolver, true);

            return new TriplesMap(parentId, id, mQuery, subjectMap, predicateToObjectMaps);
        }

        /**
         * A missing table or subject-map reference throws NullPointerException at once instead of
         * becoming a message. Every returned message is wrapped with the subject map's short form,
         * this map's id and the table text.
         */
        Stream<String> validate() {
            // there is no way out of mapping without a logical table!
            Preconditions.checkNotNull(tableRef, "Logical table required for triples map " + id);
            Preconditions.checkNotNull(subjectMapRef, "Subject map missing for triples map " + id);
            Preconditions.checkNotNull(termMaps.get(subjectMapRef), "Subject map dangling reference for triples map " + id);
            // simpleString throws IllegalArgumentException if the subject map has none of column,
            // constant, template or parent.
            String smString = termMaps.get(subjectMapRef).simpleString();
            UnaryOperator<String> tmErrDecorator = tmErr -> String.format(
                "Invalid mapping for triples map with subject=%s\n\tresource=%s\n\ttable=%s\n\tError=%s",
                smString, id, getTable().tableString, tmErr);

            // Must stay before the term-map checks, because it assigns mFieldResolver, which they
            // read.
            Stream<String> romFailures = buildQuery();
            return com.selrobex.common.base.Streams.concat(
                romFailures,
                termMaps.get(subjectMapRef).validate(mFieldResolver, true),
                poms.stream()
                    .map(predicateObjectMaps::get).flatMap(ppom -> ppom.validate(mFieldResolver)))
                .map(tmErrDecorator);
        }
    }
    /**
     * Holds the parsed relation for an R2RML logical table, plus a text form used in error
     * messages.
     */
    public class LogicalTable {
        String tableString;
        public RelNode relNode;

        protected LogicalTable() {}

        /**
         * Newlines in the query become spaces in tableString, so the table fits on one line of the
         * decorated error.
         */
        void setSqlQuery(String sqlQuery) {
            relNode = parseTableOrView(() -> new RelSqlParser(mRelBldCtx).parseToRelNode(sqlQuery),
                                       () -> String.format("Unable to parse R2RML view query [[%s]]", sqlQuery));
            tableString = sqlQuery.replaceAll("\n", " ");
        }

        /**
         * Parses the name as a SQL expression, so quoting and dotted names follow the configured
         * parser. Anything other than an identifier, such as a function call, is rejected. A
         * compound identifier like a.b is scanned with both name parts.
         */
        void setTableName(String tableName) {
            relNode = parseTableOrView(() -> {
                try {
                    SqlNode n = SqlParser.create(tableName, mRelBldCtx.getConfig().getParserConfig())
                            .parseExpression();
                    if (n.getKind() != SqlKind.IDENTIFIER) {
                        throw new UncheckedSqlParseException("Identifier expected, " + n);
                    }
                    return mRelBldCtx.mRelBuilder.scan(((SqlIdentifier) n).names).build();
                } catch (SqlParseException e) {
                    // A reserved word used as a table name gets a dedicated message built with the
                    // configured quoting.
                    if (RelSqlParser.looksLikeReservedWordException(e.getMessage())) {
                        throw new UncheckedSqlParseException(
                                RelSqlParser.getReservedTableNameError(
                                        tableName, mRelBldCtx.getConfig().getParserConfig().quoting()),
                                e);
                    } else {
                        throw new UncheckedSqlParseException(e);
                    }
                }
            }, () -> String.format("Unable to parse table name [[%s]]", tableName));
            tableString = tableName;
        }

        /**
         * Rethrows a parse failure as IllegalArgumentException, prefixed with errMsg and ": ", and
         * picks the detail by case. Unknown functions keep the message without the Calcite
         * exception class prefix and add a registration hint. Messages starting with "Encountered
         * " keep only their first line. Otherwise a CalciteContextException two causes down
         * supplies the text, and failing that, the raw message is used. The original is attached
         * as suppressed only when debug logging is on.
         */
        private RelNode parseTableOrView(ParserAction action, Supplier<String> errMsg)
        {
            try {
                return action.get();
            } catch (UncheckedSqlParseException ex) {
                StringBuilder aMessage = new StringBuilder(errMsg.get()).append(": ");

                if (ex.getMessage() != null && ex.getMessage().contains("No match found for function signature")) {
                    aMessage.append(ex.getMessage().replaceAll(
                            "^org\\.apache\\.calcite\\.runtime\\.CalciteContextException: ", ""))
                            .append(". Custom functions can be registered using the sql.functions property in the virtual graph configuration.");
                }
                else if (ex.getMessage() != null && ex.getMessage().startsWith("Encountered ")) {
                    // (?s) lets .* span lines, so everything from the first newline on is dropped.
                    aMessage.append(ex.getMessage().replaceAll("(?s)\n.*",""));
                }
                else if (ex.getCause() != null && ex.getCause().getCause() instanceof CalciteContextException
                        && ex.getCause().getCause().getMessage() != null) {
                    aMessage.append(ex.getCause().getCause().getMessage());
                }
                else {
                    aMessage.append(ex.getMessage());
                }

                IllegalArgumentException newEx = new IllegalArgumentException(aMessage.toString());
                if (LOGGER.isDebugEnabled()) {
                    newEx.addSuppressed(ex);
                }
                throw newEx;
            }
        }
    }
    /**
     * Predicate and object map references of one predicate-object map; constant shortcuts are
     * stored as generated term maps, so both sets hold only resources.
     */
    class ParserPredicateObjectMap {
        Set<Resource> predicateMaps = new HashSet<>();
        Set<Resource> objectMaps = new HashSet<>();

        void setConstantPredicate(Value constant) {
            predicateMaps.add(genConstantTermMap(constant));
        }
        void setConstantObject(Value constant) {
            objectMaps.add(genConstantTermMap(constant));
        }

        /**
         * An empty predicate or object set throws IllegalStateException rather than producing a
         * message. Every referenced term map is validated as a non-subject map, so a class on any
         * of them raises IllegalStateException from build.
         */
        Stream<String> validate(Function<String, FieldRef> fieldResolver) {
            Preconditions.checkState(predicateMaps.size() > 0 && objectMaps.size() > 0,
                "Predicate and object maps are required for each predicate object map");
            Function<Set<Resource>, Stream<String>> validateTmSet = tms->
                tms.stream().map(termMaps::get).flatMap(tm -> tm.validate(fieldResolver, false));
            return Stream.concat(validateTmSet.apply(predicateMaps), validateTmSet.apply(objectMaps));
        }
    }
    /**
     * Gathers every attribute any kind of term map may carry; build chooses the kind from which of
     * template, column or constant is set, and a parent reference marks a referencing object map
     * handled by buildQuery.
     */
    class ParserTermMap {

        private static final String ERR_MSG =
            "Only one of column/constant/template/parent may be specified for a given term map";

        Set<Value> classes = new HashSet<>();
        String templateString;
        boolean uniqueBnode = false;
        String column;
        Value constant;
        IRI termType;
        IRI dataType;
        Resource parent;
        Set<Resource> joinConditionRefs = new HashSet<>();
        /**
         * Language tag held as a nested term map, either column or constant, created by
         * setLanguage.
         */
        ParserTermMap lang;
        boolean allowLeftJoin = false;

        boolean isRefObjectMap() {
            return parent != null;
        }

        /**
         * Braces around the whole value select a column: "{lang_col}" becomes column lang_col,
         * while "en" becomes a constant literal. The nested map carries no other attributes.
         */
        void setLanguage(String langStr) {
            lang = new ParserTermMap();
            if (langStr.matches("\\{.*}")) {
                lang.column = langStr.substring(1, langStr.length() - 1);
            } else {
                lang.constant = Values.literal(langStr);
            }
        }

        /**
         * Pick the appropriate datatype from the various properties.
         *
         * If unspecified, the termType is assumed to be a literal.
         *
         * If termType is unspecified, return datatype, which will be null unless
         * explicitly specified.
         *
         * @return the datatype IRI, or null if none was determined
         */
        private IRI computeDatatype() {
            // The result mixes node kinds and datatypes: rr:IRI and rr:BlankNode are returned as
            // they are, rr:Literal falls through to dataType, and any other term type throws. For
            // example, termType rr:Literal with no dataType gives null, which callers then fill
            // in.
            if (termType != null) {
                // It's an error if this is non-literal and datatype was specified.
                if (dataType != null && !termType.equals(R2RMLUtils.RR.Literal)) {
                    throw new IllegalArgumentException("Invalid termType/dataType pair: " + termType + " " + dataType);
                }
                if (termType.equals(R2RMLUtils.RR.IRI)) {
                    return R2RMLUtils.RR.IRI;
                } else if (termType.equals(R2RMLUtils.RR.BlankNode)) {
                    return R2RMLUtils.RR.BlankNode;
                } else if (!termType.equals(R2RMLUtils.RR.Literal)) {
                    throw new IllegalArgumentException("Unknown term type: " + termType);
                }
            }
            return dataType;
        }

        /**
         * Throws IllegalStateException for a referencing object map, or for classes on a
         * non-subject map. The language map is built first so the branches can inspect it.
         * Template, column and constant are tried in that order; a map with none of them throws
         * IllegalArgumentException.
         */
        PrimitiveTermMap build(Function<String, FieldRef> fieldResolver, boolean isSubjectMap) {
            Preconditions.checkState(parent == null, "Unexpected rr:RefObjectMap: " + simpleString());
            if (!isSubjectMap) {
                Preconditions.checkState(classes.isEmpty(), "Class can only be specified for subject term maps");
            }

            Optional<TermMap> langTm = Optional.empty();
            if (lang != null) {
                langTm = Optional.of(lang.build(fieldResolver, false));
            }

            if (templateString != null) {
                Preconditions.checkState(column == null, ERR_MSG);
                Preconditions.checkState(constant == null, ERR_MSG);
                Preconditions.checkState(parent == null, ERR_MSG);

                // in the R2RML spec, templates are required to be URIs,
                // however, we can use them to generate literals too.
                // Without an explicit datatype, literal templates produce strings and all others IRIs.
                TemplateImpl template = new TemplateImpl(templateString);
                // A template with no {column} placeholder is rejected, so fixed strings must use
                // rr:constant.
                Preconditions.checkArgument(template.getColumnNames().size() > 0,
                    "Template must reference one or more fields");
                IRI finalDatatype = computeDatatype();
                // Without type information a template yields IRIs, unless termType is rr:Literal,
                // in which case it yields xsd:string.
                if (finalDatatype == null) {
                    if (R2RMLUtils.RR.Literal.equals(termType)) {
                        finalDatatype = Datatype.STRING.iri();
                    } else {
                        finalDatatype = R2RMLUtils.RR.IRI;
                    }
                }
                if (lang != null) {
                    throw new UnsupportedOperationException(
                            "Language tag not supported with Template TermMap: \""
                                    + templateString + "\"@" + lang);
                }
                return new TemplateTermMap(template.toString(), fieldResolver, finalDatatype, mTemplatePercentDecode, uniqueBnode);
            } else if (column != null) {
                Preconditions.checkState(templateString == null, ERR_MSG);
                Preconditions.checkState(constant == null, ERR_MSG);
                Preconditions.checkState(parent == null, ERR_MSG);

                // The column is resolved against the compiled query, so its SQL type can drive the
                // default datatype.
                FieldRef fr = fieldResolver.apply(column);
                IRI finalDatatype = computeDatatype();
                // An untyped subject column with no term type becomes an IRI. Otherwise a language
                // map forces rdf:langString, even over an explicit datatype. Otherwise an explicit
                // or term-type result stands, and failing that the SQL type is mapped. Example: a
                // non-subject column whose SQL type has no entry in SQL_TO_XSD_TYPES ends as
                // xsd:string.
                if (finalDatatype == null && isSubjectMap && termType == null) {
                    finalDatatype = R2RMLUtils.RR.IRI;
                } else if (langTm.isPresent()) {
                    finalDatatype = RDF.LANG_STRING;
                } else if (finalDatatype == null) {
                    finalDatatype = R2RMLUtils.SQL_TO_XSD_TYPES.get(fr.getType().getSqlTypeName());
                }
                if (finalDatatype == null) {
                    finalDatatype = Datatype.STRING.iri();
                }
                return new ColumnTermMap(fr, finalDatatype, langTm);
            } else if (constant != null) {
                Preconditions.checkState(column == null, ERR_MSG);
                Preconditions.checkState(templateString == null, ERR_MSG);
                Preconditions.checkState(parent == null, ERR_MSG);

                // A language tag on a constant must itself be a constant literal, and the constant
                // must be a plain string or an already language-tagged literal.
                if (langTm.isPresent()) {
                    if (langTm.get().getType() != TermMap.TermMapType.CONSTANT) {
                        throw new UnsupportedOperationException(
                                "Only constant language tag can be used with Constant TermMap: \""
                                        + Value.lex(constant) + "\"@" + lang);
                    }

                    if (!(lang.constant instanceof Literal)) {
                        throw new IllegalArgumentException(
                                "Language tag must be literal value with Constant TermMap: \""
                                        + Value.lex(constant) + "\"@" + lang);
                    }

                    if (!(constant instanceof Literal)) {
                        throw new IllegalArgumentException(
                                "Language tag only valid with Literal constant: \""
                                        + Value.lex(constant) + "\"@" + lang);
                    }

                    if (((Literal) constant).datatype() != Datatype.STRING
                            && ((Literal) constant).datatype() != Datatype.LANG_STRING) {
                        throw new IllegalArgumentException(
                                "Language tag invalid with "+((Literal) constant).datatype().iri()+" constant: \""
                                        + Value.lex(constant) + "\"@" + lang);
                    }

                    // Overwrites the stored constant with a literal carrying the language tag's
                    // label, so any later build of this map starts from the tagged value.
                    constant = Values.literal(
                            ((Literal)constant).label(),
                            ((Literal)lang.constant).label());
                }
                return new ConstantTermMap(constant);
            } else {
                throw new IllegalArgumentException(ERR_MSG);
            }
        }

        /**
         * Short label for messages, checked in the order column, constant, template, parent; a map
         * with none of them throws IllegalArgumentException.
         */
        String simpleString() {
            if (column != null) {
                return String.format("COLUMN(%s)", column);
            } else if (constant != null) {
                return String.format("CONSTANT(%s)", Value.lex(constant));
            } else if (templateString != null) {
                return String.format("TEMPLATE(%s)", templateString);
            } else if (isRefObjectMap()) {
                return String.format("REFOBJECTMAP(%s)", triplesMaps.get(parent).id);
            }
            throw new IllegalArgumentException("Invalid term map");
        }

        /**
         * Validates by fully building the map and asking for its field references, and turns an
         * IllegalArgumentException into one message with the map's label appended. Other
         * exceptions, such as IllegalStateException from the checkState calls, propagate.
         * Referencing object maps are left to buildQuery.
         */
        Stream<String> validate(Function<String, FieldRef> fieldResolver, boolean isSubjectMap) {
            try {
                if (!isRefObjectMap()) {
                    ParserTermMap.this.build(fieldResolver, isSubjectMap).getFieldRefs();
                }
                return Stream.empty();
            } catch (IllegalArgumentException ex) {
                return Stream.of(ex.getMessage() + "\n\tterm map=" + simpleString());
            }
        }

        @Override
        public String toString() {
            return simpleString();
        }
    }
    /**
     * Per R2RML, child names a column of the referencing map's logical table and parent names a
     * column of the parent triples map's table.
     */
    static class JoinCondition {
        String parent;
        String child;
    }

}
