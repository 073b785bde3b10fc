package com.selrobex.drasator.reasoning.stride;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.drasator.stark.IRI;
import com.drasator.stark.OWL;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * Performs basic reasoning scan rewrites over certain schema-related properties.
 *
 */
public class StrideSchemaRewriter {
    private static final Logger LOGGER = LoggerFactory.getLogger(StrideSchemaRewriter.class);

    /**
     * Handles owl:equivalentClass scans
     */
    private static final BiFunction<ScanNode, OptimizationContext, PlanNode> EQ_CLASS = (scan, cxt) -> {
        QueryTerm s = scan.getSubject();
        QueryTerm o = scan.getObject();
        QueryTerm g = scan.getContext();

        // scan for declared classes
        PlanNode declaredClasses = queryClasses(cxt, s, o, g);

        // optimization is if the node is a reflexive equivalentClass
        if (s.isConstant() && o.isConstant() && s.equals(o)) {
            // X owl:equivalentClass X is only asserted if X is declared a class
            // thus just scan for declared classes and return
            return declaredClasses;
        }

        // Reuses the scan's own predicate term, so its dictionary ID is kept and not looked up
        // again.
        QueryTerm eqClass = scan.getPredicate();

        // Declared classes give the reflexive pairs; the path of length one or more follows
        // equivalentClass edges in either direction, which gives symmetry and transitivity.
        return PlanNodes.union(declaredClasses,
                PlanNodes.propertyPath()
                        .pathStart(s).pathEnd(o)
                        .context(g)
                        .minLength(1)
                        .path(PlanNodes.union(
                                PlanNodes.scan(s, eqClass, o),
                                PlanNodes.scan(o, eqClass, s)
                        ))
                        .build());
    };

    /**
     * Handles rdfs:subClassOf scans
     */
    private static final BiFunction<ScanNode, OptimizationContext, PlanNode> SUB_CLASS = (scan, cxt) -> {
        QueryTerm s = scan.getSubject();
        QueryTerm o = scan.getObject();
        QueryTerm g = scan.getContext();

        // scan for declared classes
        PlanNode declaredClasses = queryClasses(cxt, s, o, g);

        // optimization is if the node is a reflexive subClassOf
        if (s.isConstant() && o.isConstant() && s.equals(o)) {
            // X rdfs:subClassOf X is only asserted if X is declared a class
            // thus just scan for declared classes and return
            return declaredClasses;
        }

        QueryTerm subClassOf = scan.getPredicate();
        // Built from the dictionary ID so the constant matches the stored equivalentClass triples.
        QueryTerm eqClass = term(cxt, OWL.EQUIVALENTCLASS);

        // Each equivalentClass edge counts as a subClassOf edge in both directions, so all three
        // scans take part in the path.
        return PlanNodes.union(declaredClasses,
            PlanNodes.propertyPath()
                .pathStart(s).pathEnd(o)
                .context(g)
                .minLength(1)
                .path(PlanNodes.union(
                    PlanNodes.scan(s, subClassOf, o),
                    PlanNodes.scan(s, eqClass, o),
                    PlanNodes.scan(o, eqClass, s)
                ))
                .build());
    };

    /**
     * Handles owl:equivalentProperty scans
     */
    private static final BiFunction<ScanNode, OptimizationContext, PlanNode> EQ_PROPERTY = (scan, cxt) -> {
        QueryTerm s = scan.getSubject();
        QueryTerm o = scan.getObject();
        QueryTerm g = scan.getContext();

        // scan for declared properties
        PlanNode declaredProperties = queryProperties(cxt, s, o, g);

        // optimization is if the node is a reflexive equivalentProperty
        if (s.isConstant() && o.isConstant() && s.equals(o)) {
            // X owl:equivalentProperty X is only asserted if X is declared a property
            // thus just scan for declared properties and return
            return declaredProperties;
        }

        // Same shape as EQ_CLASS, with declared object and datatype properties as the reflexive
        // base.
        QueryTerm eqProperty = scan.getPredicate();

        return PlanNodes.union(declaredProperties,
                PlanNodes.propertyPath()
                        .pathStart(s).pathEnd(o)
                        .context(g)
                        .minLength(1)
                        .path(PlanNodes.union(
                                PlanNodes.scan(s, eqProperty, o),
                                PlanNodes.scan(o, eqProperty, s)
                        ))
                        .build());
    };

    /**
     * Handles rdfs:subPropertyOf scans
     */
    private static final BiFunction<ScanNode, OptimizationContext, PlanNode> SUB_PROPERTY = (scan, cxt) -> {
        QueryTerm s = scan.getSubject();
        QueryTerm o = scan.getObject();
        QueryTerm g = scan.getContext();

        // scan for declared properties
        PlanNode declaredProperties = queryProperties(cxt, s, o, g);

        // optimization is if the node is a reflexive subPropertyOf
        if (s.isConstant() && o.isConstant() && s.equals(o)) {
            // X rdfs:subPropertyOf X is only asserted if X is declared a property
            // thus just scan for declared properties and return
            return declaredProperties;
        }

        QueryTerm subPropertyOf = scan.getPredicate();
        QueryTerm eqProperty = term(cxt, OWL.EQUIVALENTPROPERTY);

        // Each equivalentProperty edge counts as a subPropertyOf edge in both directions, as in
        // SUB_CLASS.
        return PlanNodes.union(declaredProperties,
                PlanNodes.propertyPath()
                        .pathStart(s).pathEnd(o)
                        .context(g)
                        .minLength(1)
                        .path(PlanNodes.union(
                                PlanNodes.scan(s, subPropertyOf, o),
                                PlanNodes.scan(s, eqProperty, o),
                                PlanNodes.scan(o, eqProperty, s)
                        ))
                        .build());
    };

    /**
     * Handles owl:inverseOf.
     *
     */
    private static final BiFunction<ScanNode, OptimizationContext, PlanNode> INV_PROPERTY = (scan, cxt) -> {
        QueryTerm s = scan.getSubject();
        QueryTerm o = scan.getObject();
        QueryTerm g = scan.getContext();
        QueryTerm inverseOf = scan.getPredicate();

        // s [ ^ o | o ^ s | s a SymmetricProperty o]
        return PlanNodes.scopeOf(PlanNodes.union(
            PlanNodes.scan(s, inverseOf, o, g),
            PlanNodes.scan(o, inverseOf, s, g),
            querySymmetricProperties(cxt, s, o, g)));
    };

    private static PlanNode querySymmetricProperties(OptimizationContext cxt, QueryTerm s, QueryTerm o, QueryTerm g) {
        return queryType(cxt, term(cxt, OWL.SYMMETRICPROPERTY), s, o, g);
    }

    /**
     * Return a plan which computes all data which looks like {@code s rdf:a owl:Class}
     */
    private static PlanNode queryClasses(OptimizationContext cxt, QueryTerm s, QueryTerm o, QueryTerm g) {
        return queryType(cxt, term(cxt, OWL.CLASS), s, o, g);
    }

    /**
     * Return a plan which computes all data which looks like {@code s rdf:a owl:XProperty}
     */
    private static PlanNode queryProperties(OptimizationContext cxt, QueryTerm s, QueryTerm o, QueryTerm g) {
        // A property counts as declared if it is typed as either an object or a datatype property.
        return PlanNodes.union(queryType(cxt, term(cxt, OWL.OBJECTPROPERTY), s, o, g),
                               queryType(cxt, term(cxt, OWL.DATATYPEPROPERTY), s, o, g));
    }

    /**
     * Return a plan which computes all data which looks like {@code x rdf:type type}
     */
    private static PlanNode queryType(OptimizationContext cxt, QueryTerm type, QueryTerm s, QueryTerm o, QueryTerm g) {
        // set x to the subject if it is a constant, otherwise to the object
        // and set y to be the other thing
        QueryTerm x = s.isConstant() ? s : o;
        // With ?a and :C, x is :C and y is ?a. With two variables, x is s, so the scan runs on s
        // and o is bound to it.
        QueryTerm y = s.isConstant() ? o : s;

        QueryTerm rdfType = term(cxt, RDF.TYPE);

        ScanNode scan = PlanNodes.scan(x, rdfType, type, g);

        if (y.isConstant()) {
            // Both sides are constants, so this only matches when they are equal; distinct
            // constants give no rows.
            return PlanNodes.filter(Expressions.eq(x, y), scan);
        }
        else {
            // y is a variable here, so it gets the same value as x, which yields only reflexive
            // pairs.
            return PlanNodes.bind().bindTo(y.getName(), x).arg(scan).build();
        }
    }

    /**
     * Only these five predicates are rewritten; rewrite returns empty for any other.
     */
    private static final Map<IRI, BiFunction<ScanNode, OptimizationContext, PlanNode>> PROPERTY_REWRITERS = ImmutableMap.<IRI, BiFunction<ScanNode, OptimizationContext, PlanNode>>builder()
            .put(OWL.EQUIVALENTCLASS, EQ_CLASS)
            .put(RDFS.SUBCLASSOF, SUB_CLASS)
            .put(OWL.EQUIVALENTPROPERTY, EQ_PROPERTY)
            .put(RDFS.SUBPROPERTYOF, SUB_PROPERTY)
            .put(OWL.INVERSEOF, INV_PROPERTY)
            .build();


    private static QueryTerm term(OptimizationContext cxt, IRI iri) {
        // The constant carries the dictionary ID so scans can match encoded data without another
        // lookup.
        return Expressions.constant(iri, cxt.getReader().getMappings().getID(iri));
    }

    public static Optional<PlanNode> rewrite(ScanNode scan, OptimizationContext cxt) {
        final Value pred = scan.getPredicate().getValue().value();
        // The lookup uses the predicate's value, so an IRI equal to a key finds its rewriter.
        final BiFunction<ScanNode, OptimizationContext, PlanNode> rewriter = PROPERTY_REWRITERS.get(pred);

        if (rewriter == null) {
            return Optional.empty();
        }

        return Optional.of(rewriter.apply(scan, cxt));
    }
}
