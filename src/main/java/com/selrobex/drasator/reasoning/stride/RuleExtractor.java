/*
 * Builds inference rules from data stored in the database, from three sources. SWRL rules come
 * from a graph extraction query over the SWRL types and predicates below, and the resulting
 * statements go to SwrlReader. SPARQL rules come from scanning quads whose predicate is the rule
 * content property and parsing each literal with a RuleParser. OWL rules are built directly from
 * schema axioms: subclass, equivalence, subproperty, inverse, symmetric and transitive. Every
 * method is static and keeps no state. Each index scan is closed by try-with-resources and
 * receives the caller's cancel check.
 */
package com.selrobex.drasator.reasoning.stride;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.model.RuleVocab;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.query.QueryFactory;
import com.drasator.stark.ExtractionQuery;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.OWL;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryResults;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;
import com.drasator.stark.vocabs.SWRL;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;

import static com.selrobex.drasator.index.Indexes.find;
import static com.selrobex.drasator.plan.filter.Expressions.constant;
import static com.selrobex.drasator.plan.filter.Expressions.variable;
import static com.selrobex.drasator.reasoning.stride.Rules.scan;

/**
 * <p>
 * Extracts SWRL, SPARQL and OWL rules from a Drasator database
 * </p>
 */
public class RuleExtractor {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleExtractor.class);

    /**
     * RDF first and rest are included because SWRL atom lists are RDF collections; without them
     * the reader could not walk a rule's body or head.
     */
    public static final Set<IRI> SWRL_PREDICATES = ImmutableSet.of(
            SWRL.argument1,
            SWRL.argument2,
            SWRL.arguments,
            SWRL.body,
            SWRL.builtin,
            SWRL.classPredicate,
            SWRL.dataRange,
            SWRL.head,
            SWRL.propertyPredicate,
            RDF.FIRST,
            RDF.REST
    );

    public static final Set<IRI> SWRL_TYPES = ImmutableSet.of(
            SWRL.AtomList,
            SWRL.Builtin,
            SWRL.BuiltinAtom,
            SWRL.ClassAtom,
            SWRL.DataRangeAtom,
            SWRL.DatavaluedPropertyAtom,
            SWRL.DifferentIndividualsAtom,
            SWRL.Imp,
            SWRL.IndividualPropertyAtom,
            SWRL.SameIndividualAtom,
            SWRL.Variable
    );

    /**
     * Generated once at class load from the two sets, so any change to either set changes which
     * statements SwrlReader receives.
     */
    public static final String SWRL_QUERY = ExtractionQuery.generate(SWRL_TYPES, SWRL_PREDICATES);

    /**
     * Wraps the connection as a QueryFactory so that both overloads share one query path.
     */
    static List<Rule> getSwrlRules(final IndexConnection conn, Collection<IRI> graphs) {
        return getSwrlRules(ConnectableIndex.of(conn), graphs);
    }

    static List<Rule> getSwrlRules(final QueryFactory qf, Collection<IRI> graphs) {
        // An empty graph collection is replaced by the single local context, so the dataset always
        // names at least one graph.
        try (final GraphQueryResult gqr = qf.graph(SWRL_QUERY, "http://www.w3.org/2003/11/swrl#")
                                            .dataset(Datasets.of(graphs.isEmpty() ? ImmutableSet.of(Contexts.LOCAL) : graphs))
                                            .execute()) {
            // The whole result is drained into memory inside the try block, because the result is
            // closed when the block exits and SwrlReader takes a plain collection.
            final List<Statement> stmts = QueryResults.toList(gqr);
            return getSwrlRules(stmts);
        }
    }

    static List<Rule> getSwrlRules(Collection<Statement> stmts) {
        return new SwrlReader().readRules(stmts);
    }

    /**
     * Scans every quad in the given graphs whose predicate is the rule content property, parses
     * each literal's label and merges all results into one set. Equal rules from different quads
     * therefore appear only once. A parse failure surfaces as InvalidRule from
     * RuleParser.parseRule and ends the whole extraction.
     */
    static Set<Rule> getSparqlRules(final IndexReader rdr, final RuleParser ruleParser,
                                    final CancelCheck check, final long[] graphs) {
        final MappingDictionary dict = rdr.getMappings();
        final long ruleContentProp = dict.getID(RuleVocab.content);

        final Set<Rule> rules = new HashSet<>();

        // the rule content property is not in the dictionary, so there are no rules
        if (ruleContentProp <= -3L) {
            return Collections.emptySet();
        }

        try (final CloseableIterator<Quad> ruleIter = find(check, rdr, 0L, ruleContentProp, 0L, QuadContexts.of(graphs))) {
            while (ruleIter.hasNext()) {
                final Quad rule = ruleIter.next();

                final Value ruleContent = dict.getValue(rule.getZ());

                // A non-literal content value aborts extraction for all rules, not just this one;
                // the message names the rule's subject so the bad quad can be found.
                if (!(ruleContent instanceof Literal)) {
                    throw new IllegalStateException("Content for rule not a string literal: " + dict.getValue(rule.getX()));
                }

                // parseRule returns a list, so one content literal can contribute several rules.
                final List<Rule> list = ruleParser.parseRule(((Literal) ruleContent).label());

                rules.addAll(list);
            }
        }

        return rules;
    }

    /**
     * Creates one rule per schema axiom, or two where the axiom holds in both directions. The
     * first argument to Rule.create is the head and the remaining arguments form the body. For
     * example, A subClassOf B becomes head ?X type B with body ?X type A. Results go into a
     * HashSet, so rules that are equal under Rule's equals appear once.
     */
    static Set<Rule> getOwlRules(final IndexReader reader, CancelCheck check, final long[] graphs) {
        final MappingDictionary dict = reader.getMappings();

        final Set<Rule> rules = new HashSet<>();

        // Variable ids 1 to 3 are reused in every generated rule; each rule stands alone, so the
        // sharing does not link rules to one another.
        final QueryTerm X = variable(1);
        final QueryTerm Y = variable(2);
        final QueryTerm Z = variable(3);

        try (final CloseableIterator<Quad> i = find(check, reader, null, RDFS.SUBCLASSOF, null, QuadContexts.of(graphs))) {
            while (i.hasNext()) {
                final Quad quad = i.next();
                final Constant sub = constant(quad.getX(), dict);
                final Constant sup = constant(quad.getZ(), dict);

                // Axioms with a non-IRI side, such as a blank-node class expression, are skipped,
                // and so is a class that is a subclass of itself.
                if (sub.getValue().value() instanceof IRI && sup.getValue().value() instanceof IRI && !sub.equals(sup)) {
                    rules.add(Rule.create(scan(X, RDF.TYPE, sup), scan(X, RDF.TYPE, sub)));
                }
            }
        }

        try (final CloseableIterator<Quad> i = find(check, reader, null, OWL.EQUIVALENTCLASS, null, QuadContexts.of(graphs))) {
            while (i.hasNext()) {
                final Quad quad = i.next();
                final Constant c1 = constant(quad.getX(), dict);
                final Constant c2 = constant(quad.getZ(), dict);

                // Equivalence relationship between two non-bnode classes, add rule
                // that models this relationship
                if (c1.getValue().value() instanceof IRI &&
                        c2.getValue().value() instanceof IRI &&
                        quad.getX() != quad.getZ()) {

                    // Equivalence is encoded as two subclass rules, C2 to C1 and C1 to C2.
                    // Dropping either direction would make the inference one-sided.
                    rules.add(Rule.create(scan(X, RDF.TYPE, c2), scan(X, RDF.TYPE, c1)));
                    rules.add(Rule.create(scan(X, RDF.TYPE, c1), scan(X, RDF.TYPE, c2)));
                }
            }
        }

        try (final CloseableIterator<Quad> i = find(check, reader, null, RDFS.SUBPROPERTYOF, null, QuadContexts.of(graphs))) {
            while (i.hasNext()) {
                final Quad quad = i.next();

                final long sub = quad.getX();
                final long sup = quad.getZ();

                // Unlike the class axioms, property axioms get no IRI check; only a property that
                // is a subproperty of itself is skipped. For example, p subPropertyOf q gives head
                // ?X q ?Y with body ?X p ?Y.
                if (sub != sup) {
                    rules.add(Rule.create(scan(X, constant(sup, dict), Y),
                            scan(X, constant(sub, dict), Y)));
                }
            }
        }

        try (final CloseableIterator<Quad> i = find(check, reader, null, OWL.EQUIVALENTPROPERTY, null, QuadContexts.of(graphs))) {
            while (i.hasNext()) {
                final Quad quad = i.next();

                final Constant p1 = constant(quad.getX(), dict);
                final Constant p2 = constant(quad.getZ(), dict);

                // Two rules, one per direction, so that triples using p1 imply triples using p2
                // and the reverse.
                if (quad.getX() != quad.getZ()) {
                    rules.add(Rule.create(scan(X, p1, Y), scan(X, p2, Y)));
                    rules.add(Rule.create(scan(X, p2, Y), scan(X, p1, Y)));
                }
            }
        }

        try (final CloseableIterator<Quad> i = find(check, reader, null, OWL.INVERSEOF, null, QuadContexts.of(graphs))) {
            while (i.hasNext()) {
                final Quad quad = i.next();

                final long p = quad.getX();
                final long inv = quad.getZ();
                
                // p inverseOf inv swaps subject and object in both directions. There is no self
                // check, so a property that is its own inverse gets the symmetric rule twice.
                rules.add(Rule.create(scan(X, constant(p, dict), Y), scan(Y, constant(inv, dict), X)));
                rules.add(Rule.create(scan(X, constant(inv, dict), Y), scan(Y, constant(p, dict), X)));
            }
        }

        try (final CloseableIterator<Quad> i = find(check, reader, null, RDF.TYPE, OWL.SYMMETRICPROPERTY, QuadContexts.of(graphs))) {
            while (i.hasNext()) {
                final Quad quad = i.next();
                
                final long p = quad.getX();

                // Head ?X p ?Y with body ?Y p ?X.
                rules.add(Rule.create(scan(X, constant(p, dict), Y), scan(Y, constant(p, dict), X)));
            }
        }
        
        try (final CloseableIterator<Quad> i = find(check, reader, null, RDF.TYPE, OWL.TRANSITIVEPROPERTY, QuadContexts.of(graphs))) {
            while (i.hasNext()) {
                final Quad quad = i.next();
                
                final long p = quad.getX();

                // The body joins two p scans on Z, so ?X p ?Z and ?Z p ?Y derive ?X p ?Y; repeated
                // evaluation gives chains of any length.
                rules.add(Rule.create(scan(X, constant(p, dict), Y),
                        scan(X, constant(p, dict), Z),
                        scan(Z, constant(p, dict), Y)));
            }
        }
        
        return rules;
    }
}
