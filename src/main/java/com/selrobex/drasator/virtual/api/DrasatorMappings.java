/*
 * Converts in both directions between SMS1 text and R2RML statements. read swaps every braced
 * column name for a unique alphanumeric token so the text parses as plain RDF. Reading then turns
 * each subject that has an sms:map into a triples map, putting the names back in braces. Writing
 * collects triples maps and prints each one's subject, classes, predicate-object pairs and source
 * as one SMS1 block. Both nested classes hold per-call state and are made fresh for each call.
 */
package com.selrobex.drasator.virtual.api;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils.RR;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFHandlers;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFParser;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.Datatype;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import eu.optique.api.mapping.impl.InvalidR2RMLMappingException;
import org.apache.commons.io.IOUtils;

/**
 * Reads and writes the SMS1 mapping syntax: RDF (Turtle) whose IRIs, literals and blank node
 * labels hold column names in braces, each mapped subject naming its source with
 * {@code sms:map [ sms:table "name" ]} (or {@code sms:query "SQL"}). For example
 * <pre>
 * &lt;http://example.com/emp/{id}&gt; a ex:Employee ;
 *     ex:name "{name}" ;
 *     ex:dept &lt;http://example.com/dept/{dept}&gt; ;
 *     sms:map [ sms:table "EMP" ] .
 * </pre>
 * Reading gives the equivalent R2RML statements; writing turns R2RML statements back into SMS1.
 */
public final class DrasatorMappings {

    /**
     * The match is reluctant, so "{a}/{b}" yields "a" and then "b", not "a}/{b". A name therefore
     * ends at its first closing brace.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(.*?)}");

    private DrasatorMappings() {
        throw new AssertionError();
    }

    /**
     * Reads SMS1 mappings.
     *
     * @return the namespaces of the text and the R2RML statements of its mappings
     */
    public static Pair<Namespaces, Set<Statement>> read(final Reader theReader, final RDFFormat theFormat) throws IOException {
        // Maps each token to the name it replaced, in text order. A name used twice gets two
        // tokens that decode to the same name.
        final Map<String, String> aColumns = new LinkedHashMap<>();
        // The random hex nonce makes it unlikely that the text already holds something shaped like
        // a token.
        final String aNonce = UUID.randomUUID().toString().replace("-", "");
        // the column names in braces are not valid RDF: they stand aside while the text is parsed
        final Matcher aMatcher = PLACEHOLDER.matcher(IOUtils.toString(theReader));
        final StringBuffer aEncoded = new StringBuffer();
        while (aMatcher.find()) {
            // A token holds only letters and digits, so it fits in IRIs and labels and needs no
            // quoting as a replacement. The closing "x" keeps token 1 from being a prefix of token
            // 10: "smscol…1x" is not inside "smscol…10x".
            final String aToken = "smscol" + aNonce + aColumns.size() + "x";
            aColumns.put(aToken, aMatcher.group(1));
            aMatcher.appendReplacement(aEncoded, aToken);
        }
        aMatcher.appendTail(aEncoded);

        final RDFParser aParser = RDFParsers.forFormat(theFormat)
                                            .orElseThrow(() -> new IllegalArgumentException("No parser for " + theFormat));
        final RDFHandlers.GraphBuilder aGraph = RDFHandlers.toGraph();
        // the stand-ins are not values of the datatypes or language tags they are typed with, and
        // blank node labels keep theirs, as they may hold columns
        aParser.parse(new ByteArrayInputStream(aEncoded.toString().getBytes(StandardCharsets.UTF_8)), aGraph,
                      Options.of(ParserOptions.VERIFY_DATATYPES, false, ParserOptions.VERIFY_LANG, false,
                                 ParserOptions.PRESERVE_BNODE_IDS, true));

        // Tokens turn back into braces only inside toR2rml, so the statements carry the original
        // names.
        return Pair.create(aGraph.namespaces(), new Reading(aGraph.graph(), aColumns).toR2rml());
    }

    /**
     * Writes R2RML mappings as SMS1.
     *
     * @throws InvalidR2RMLMappingException if a triples map has no logical table or subject map
     */
    public static String write(final Collection<Statement> theMappings, final Namespaces theNamespaces) throws InvalidR2RMLMappingException {
        return new Writing(theMappings, theNamespaces).write();
    }

    /**
     * One SMS1 text turned into R2RML.
     */
    private static final class Reading {

        private final Set<Statement> mStatements;

        private final Map<String, String> mColumns;

        /**
         * A linked set keeps the output in the order it was added and drops exact duplicates.
         */
        private final Set<Statement> mR2rml = new LinkedHashSet<>();

        Reading(final Set<Statement> theStatements, final Map<String, String> theColumns) {
            mStatements = theStatements;
            mColumns = theColumns;
        }

        /**
         * The text with the column names put back in braces.
         */
        private String decode(final String theText) {
            String aText = theText;
            for (Map.Entry<String, String> aColumn : mColumns.entrySet()) {
                aText = aText.replace(aColumn.getKey(), "{" + aColumn.getValue() + "}");
            }
            return aText;
        }

        private boolean hasColumns(final String theText) {
            // A plain substring test that decides between a constant and a template or column.
            return mColumns.keySet().stream().anyMatch(theText::contains);
        }

        private void add(final Resource theSubject, final IRI thePredicate, final Value theObject) {
            mR2rml.add(Values.statement(theSubject, thePredicate, theObject));
        }

        /**
         * Builds one triples map per sms:map statement. The source node gives the logical table,
         * the subject gives the subject map, and the subject's other statements give classes and
         * predicate-object maps, all under fresh blank nodes.
         */
        Set<Statement> toR2rml() {
            for (Statement aMap : mStatements) {
                // A literal object is ignored, so sms:map "EMP" produces no triples map.
                if (!aMap.predicate().equals(DrasatorMappingVocabulary.MAP) || !(aMap.object() instanceof Resource)) {
                    continue;
                }
                final Resource aSubject = aMap.subject();
                final Resource aSource = (Resource) aMap.object();

                final BNode aTriplesMap = Values.bnode();
                add(aTriplesMap, RDF.TYPE, RR.TriplesMap);
                final BNode aTable = Values.bnode();
                add(aTriplesMap, RR.logicalTable, aTable);
                // Takes the first matching statement found. If a source has both a table and a
                // query, the table wins.
                final Optional<Value> aTableName = object(aSource, DrasatorMappingVocabulary.TABLE);
                final Optional<Value> aQuery = object(aSource, DrasatorMappingVocabulary.QUERY);
                if (aTableName.isPresent()) {
                    add(aTable, RR.tableName, Values.literal(Value.lex(aTableName.get())));
                }
                else if (aQuery.isPresent()) {
                    add(aTable, RR.sqlQuery, Values.literal(Value.lex(aQuery.get())));
                }
                else {
                    throw new IllegalArgumentException("The source of " + decode(aSubject.toString()) + " names no table or query");
                }

                final BNode aSubjectMap = Values.bnode();
                add(aTriplesMap, RR.subjectMap, aSubjectMap);
                termMap(aSubjectMap, aSubject);

                // A full scan for every sms:map statement. A subject with two sms:map statements
                // gets two triples maps that repeat the same predicate-object maps.
                for (Statement aStatement : mStatements) {
                    // Statements about the source node are not reached here, because their subject
                    // is the source, not the mapped subject.
                    if (!aStatement.subject().equals(aSubject) || aStatement.predicate().equals(DrasatorMappingVocabulary.MAP)) {
                        continue;
                    }
                    if (aStatement.predicate().equals(RDF.TYPE) && aStatement.object() instanceof IRI
                        && !hasColumns(aStatement.object().toString())) {
                        add(aSubjectMap, RR.class_, aStatement.object());
                        continue;
                    }
                    // Each remaining statement gets its own predicate-object map, so three
                    // properties yield three maps.
                    final BNode aPom = Values.bnode();
                    add(aTriplesMap, RR.predicateObjectMap, aPom);
                    final BNode aPredicateMap = Values.bnode();
                    add(aPom, RR.predicateMap, aPredicateMap);
                    termMap(aPredicateMap, aStatement.predicate());
                    final BNode aObjectMap = Values.bnode();
                    add(aPom, RR.objectMap, aObjectMap);
                    termMap(aObjectMap, aStatement.object());
                }
            }
            return mR2rml;
        }

        private Optional<Value> object(final Resource theSubject, final IRI thePredicate) {
            return mStatements.stream()
                              .filter(s -> s.subject().equals(theSubject) && s.predicate().equals(thePredicate))
                              .map(Statement::object)
                              .findFirst();
        }

        /**
         * The term map of one SMS1 term: a constant, a column or a template.
         */
        private void termMap(final Resource theTermMap, final Value theTerm) {
            if (theTerm instanceof IRI) {
                final String aText = theTerm.toString();
                if (hasColumns(aText)) {
                    add(theTermMap, RR.template, Values.literal(decode(aText)));
                }
                else {
                    add(theTermMap, RR.constant, theTerm);
                }
            }
            else if (theTerm instanceof BNode) {
                // The column tokens live in id(), which is why the parser must keep labels.
                // _:{dept} gives a BlankNode term map with template "{dept}".
                final String aId = ((BNode) theTerm).id();
                add(theTermMap, RR.termType, RR.BlankNode);
                add(theTermMap, RR.template, Values.literal(decode(aId)));
                if (!hasColumns(aId)) {
                    // no column tells the nodes apart: one node for each row
                    add(theTermMap, DrasatorMappingVocabulary.UNIQUE_BNODE, Values.literal(true));
                }
            }
            else {
                final Literal aLiteral = (Literal) theTerm;
                final String aLabel = aLiteral.label();
                // A literal without columns stays the same constant, datatype or language
                // included.
                if (!hasColumns(aLabel)) {
                    add(theTermMap, RR.constant, theTerm);
                    return;
                }
                final String aDecoded = decode(aLabel);
                final Matcher aWhole = PLACEHOLDER.matcher(aDecoded);
                // matches() needs the whole label. "{name}" becomes rr:column "name". In "{first}
                // {last}", group 1 is "first} {last", which holds '}', and "Mr {name}" doesn't
                // match, so both become rr:template.
                if (aWhole.matches() && aWhole.group(1).indexOf('}') < 0) {
                    add(theTermMap, RR.column, Values.literal(aWhole.group(1)));
                }
                else {
                    add(theTermMap, RR.template, Values.literal(aDecoded));
                }
                // Stated explicitly so that templates, which would otherwise default to IRI, also
                // give literals.
                add(theTermMap, RR.termType, RR.Literal);
                // A language tag wins over a datatype, and the tag goes through decode too, in
                // case it held a token.
                if (aLiteral.lang().isPresent()) {
                    add(theTermMap, RR.language, Values.literal(decode(aLiteral.lang().get())));
                }
                else if (aLiteral.datatype() != Datatype.STRING) {
                    // "{age}"^^xsd:int records rr:datatype xsd:int, while a plain "{name}" records
                    // none.
                    add(theTermMap, RR.datatype, aLiteral.datatypeIRI());
                }
            }
        }
    }

    /**
     * R2RML statements turned into one SMS1 text.
     */
    private static final class Writing {

        /**
         * Each lookup below is a linear scan of these statements.
         */
        private final Collection<Statement> mStatements;

        private final Namespaces mNamespaces;

        private final TurtleValueWriter mValueWriter;

        Writing(final Collection<Statement> theStatements, final Namespaces theNamespaces) {
            mStatements = theStatements;
            mNamespaces = theNamespaces;
            mValueWriter = new TurtleValueWriter(theNamespaces);
        }

        private List<Value> objects(final Value theSubject, final IRI thePredicate) {
            return mStatements.stream()
                              .filter(s -> s.subject().equals(theSubject) && s.predicate().equals(thePredicate))
                              .map(Statement::object)
                              .collect(Collectors.toList());
        }

        private Optional<Value> object(final Value theSubject, final IRI thePredicate) {
            return objects(theSubject, thePredicate).stream().findFirst();
        }

        String write() throws InvalidR2RMLMappingException {
            final StringBuilder aText = new StringBuilder();
            mNamespaces.stream()
                       .map(n -> String.format("@prefix %s: <%s> .%n", n.prefix(), n.iri()))
                       .sorted()
                       .forEach(aText::append);
            aText.append(System.lineSeparator());

            // A triples map is recognised by rr:logicalTable or by rdf:type rr:TriplesMap. The set
            // lists each map once, in first-seen order.
            final Set<Value> aTriplesMaps = new LinkedHashSet<>();
            for (Statement aStatement : mStatements) {
                if (aStatement.predicate().equals(RR.logicalTable)
                    || (aStatement.predicate().equals(RDF.TYPE) && aStatement.object().equals(RR.TriplesMap))) {
                    aTriplesMaps.add(aStatement.subject());
                }
            }
            for (Value aTriplesMap : aTriplesMaps) {
                writeTriplesMap(aText, aTriplesMap);
            }
            return aText.toString();
        }

        /**
         * Prints one block: the subject, then its classes, every predicate-object pair and finally
         * the sms:map source. A missing table, source or subject map throws.
         */
        private void writeTriplesMap(final StringBuilder theText, final Value theTriplesMap) throws InvalidR2RMLMappingException {
            final Value aTable = object(theTriplesMap, RR.logicalTable)
                    .orElseThrow(() -> new InvalidR2RMLMappingException("Triples map without a logical table: " + theTriplesMap));
            final String aSource;
            // A table name takes precedence over a query, as in the reader.
            if (object(aTable, RR.tableName).isPresent()) {
                aSource = qname(DrasatorMappingVocabulary.TABLE) + " " + literal(Value.lex(object(aTable, RR.tableName).get()));
            }
            else if (object(aTable, RR.sqlQuery).isPresent()) {
                aSource = qname(DrasatorMappingVocabulary.QUERY) + " " + literal(Value.lex(object(aTable, RR.sqlQuery).get()));
            }
            else {
                throw new InvalidR2RMLMappingException("Logical table without a table name or query: " + theTriplesMap);
            }

            final String aSubject;
            final List<Value> aClasses = new ArrayList<>();
            // The rr:subject shortcut has no subject map, so such a block gets no class pairs.
            final Optional<Value> aConstantSubject = object(theTriplesMap, RR.subject);
            if (aConstantSubject.isPresent()) {
                aSubject = mValueWriter.write(aConstantSubject.get());
            }
            else {
                final Value aSubjectMap = object(theTriplesMap, RR.subjectMap)
                        .orElseThrow(() -> new InvalidR2RMLMappingException("Triples map without a subject map: " + theTriplesMap));
                aSubject = term(aSubjectMap, RR.IRI, null);
                aClasses.addAll(objects(aSubjectMap, RR.class_));
            }

            final List<String> aPairs = new ArrayList<>();
            for (Value aClass : aClasses) {
                aPairs.add("a " + mValueWriter.write(aClass));
            }
            // Predicates and objects come both from shortcut constants and from term maps. Every
            // predicate is paired with every object, so 2 predicates and 3 objects give 6 pairs.
            for (Value aPom : objects(theTriplesMap, RR.predicateObjectMap)) {
                final List<String> aPredicates = new ArrayList<>();
                objects(aPom, RR.predicate).forEach(p -> aPredicates.add(mValueWriter.write(p)));
                for (Value aPredicateMap : objects(aPom, RR.predicateMap)) {
                    aPredicates.add(term(aPredicateMap, RR.IRI, null));
                }
                final List<String> aObjects = new ArrayList<>();
                objects(aPom, RR.object).forEach(o -> aObjects.add(mValueWriter.write(o)));
                for (Value aObjectMap : objects(aPom, RR.objectMap)) {
                    // A referencing object map prints the parent's subject, with join columns
                    // renamed, in place of a term of its own.
                    final Optional<Value> aParent = object(aObjectMap, RR.parentTriplesMap);
                    if (aParent.isPresent()) {
                        aObjects.add(parentSubject(aParent.get(), aObjectMap));
                    }
                    else {
                        aObjects.add(term(aObjectMap, null, null));
                    }
                }
                for (String aPredicate : aPredicates) {
                    for (String aObject : aObjects) {
                        aPairs.add(aPredicate + " " + aObject);
                    }
                }
            }
            aPairs.add(qname(DrasatorMappingVocabulary.MAP) + " [ " + aSource + " ]");

            // Pairs are joined by " ;" and a new line indented four spaces. A blank line follows
            // each block.
            theText.append(aSubject).append(' ').append(String.join(" ;" + System.lineSeparator() + "    ", aPairs))
                   .append(" .").append(System.lineSeparator()).append(System.lineSeparator());
        }

        /**
         * The subject of the parent triples map of a referencing object map, its columns renamed
         * to the child columns of the join conditions.
         */
        private String parentSubject(final Value theParent, final Value theObjectMap) throws InvalidR2RMLMappingException {
            final Value aParentSubjectMap = object(theParent, RR.subjectMap)
                    .orElseThrow(() -> new InvalidR2RMLMappingException("Parent triples map without a subject map: " + theParent));
            final Map<String, String> aRenames = new LinkedHashMap<>();
            for (Value aJoin : objects(theObjectMap, RR.joinCondition)) {
                final Optional<Value> aChild = object(aJoin, RR.child);
                final Optional<Value> aParentColumn = object(aJoin, RR.parent);
                if (aChild.isPresent() && aParentColumn.isPresent()) {
                    aRenames.put(Value.lex(aParentColumn.get()), Value.lex(aChild.get()));
                }
            }
            return term(aParentSubjectMap, RR.IRI, aRenames);
        }

        /**
         * The SMS1 text of a term map.
         *
         * @param theDefaultTermType the term type when the map states none (null: R2RML's default
         *                           for an object map)
         */
        private String term(final Value theTermMap, final IRI theDefaultTermType, final Map<String, String> theRenames)
                throws InvalidR2RMLMappingException {
            // A constant wins over column and template and skips renames and term type.
            final Optional<Value> aConstant = object(theTermMap, RR.constant);
            if (aConstant.isPresent()) {
                return mValueWriter.write(aConstant.get());
            }
            final Optional<Value> aColumn = object(theTermMap, RR.column);
            final Optional<Value> aTemplate = object(theTermMap, RR.template);
            final String aText;
            if (aColumn.isPresent()) {
                // A column prints as a one-name template. When printed as a literal, the reader
                // turns it back into rr:column.
                aText = "{" + Value.lex(aColumn.get()) + "}";
            }
            else if (aTemplate.isPresent()) {
                aText = rename(Value.lex(aTemplate.get()), theRenames);
            }
            else {
                throw new InvalidR2RMLMappingException("Term map without a constant, column or template: " + theTermMap);
            }
            // Uses the stated term type if there is one, else the caller's default, else the
            // object-map rule. An object map with rr:column and no term type prints as a quoted
            // literal.
            final Value aTermType = object(theTermMap, RR.termType)
                    .orElse(theDefaultTermType != null ? theDefaultTermType : aColumn.isPresent() ? RR.Literal : RR.IRI);
            if (aTermType.equals(RR.BlankNode)) {
                return "_:" + aText;
            }
            if (aTermType.equals(RR.Literal)) {
                final StringBuilder aLiteral = new StringBuilder(literal(aText));
                final Optional<Value> aLanguage = object(theTermMap, RR.language);
                final Optional<Value> aDatatype = object(theTermMap, RR.datatype);
                // The language is printed first; a datatype appears only when there is no
                // language.
                if (aLanguage.isPresent()) {
                    aLiteral.append('@').append(Value.lex(aLanguage.get()));
                }
                else if (aDatatype.isPresent()) {
                    aLiteral.append("^^").append(mValueWriter.write(aDatatype.get()));
                }
                return aLiteral.toString();
            }
            return "<" + aText + ">";
        }

        private static String rename(final String theTemplate, final Map<String, String> theRenames) {
            // Term maps other than a parent's subject pass null, so they are returned unchanged.
            if (theRenames == null || theRenames.isEmpty()) {
                return theTemplate;
            }
            final Matcher aMatcher = PLACEHOLDER.matcher(theTemplate);
            final StringBuffer aRenamed = new StringBuffer();
            while (aMatcher.find()) {
                final String aColumn = theRenames.getOrDefault(aMatcher.group(1), aMatcher.group(1));
                // quoteReplacement stops '$' or '\' in a column name from being read as a group
                // reference or an escape.
                aMatcher.appendReplacement(aRenamed, Matcher.quoteReplacement("{" + aColumn + "}"));
            }
            aMatcher.appendTail(aRenamed);
            return aRenamed.toString();
        }

        private static String literal(final String theText) {
            // Backslashes are escaped first; escaping them after the quotes would double the
            // backslash just added. With this order, a"b becomes "a\"b".
            return "\"" + theText.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
        }

        private String qname(final IRI theIRI) {
            // Prints sms:table when the namespaces give a prefix for the vocabulary, else the full
            // IRI in angle brackets.
            return mNamespaces.prefix(DrasatorMappingVocabulary.NS)
                              .map(p -> p + ":" + theIRI.toString().substring(DrasatorMappingVocabulary.NS.length()))
                              .orElse("<" + theIRI + ">");
        }
    }
}
