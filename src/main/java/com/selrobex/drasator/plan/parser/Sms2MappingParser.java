/*
 * Turns a parsed mapping AST node into an Sms2Mapping. parse reads the optional mapping IRI, runs
 * the shared plan generator over each same-subject triple group to gather scan nodes, and runs it
 * over the WHERE clause to get a plan tree. It then registers casted object literals as variables
 * on that generator and pulls BIND expressions out of the WHERE plan, rejecting any other
 * operator. The generator is state shared by every step: its AST visits, the variables it creates
 * and its variable info builder all feed the returned mapping.
 */
package com.selrobex.drasator.plan.parser;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMapping;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTriplesSameSubject;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTWhereClause;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.util.ScanCollector;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Sms2MappingParser {

    /**
     * Serves both as the AST visitor that builds plan nodes and as the registry of variables; the
     * same instance is used by every call on this parser.
     */
    private final QueryParserImpl.GeneratePlan planGenerator;

    public Sms2MappingParser(final QueryParserImpl.GeneratePlan theGenerator) {
        planGenerator = theGenerator;
    }

    /**
     * Each ASTTriplesSameSubject child becomes a plan node through the generator, ScanCollector
     * pulls its scans, and all scans are flattened into one set, so equal scans from different
     * groups collapse and their order is lost.
     */
    private Set<ScanNode> extractProjectionScans(final ASTMapping theMapping) {

        /**
         * <pre>
         *      mapping list all scans grouped by SUBJECT
         * </pre>
         */
        return theMapping
            .jjtGetChildren(ASTTriplesSameSubject.class).stream()

            .map( trplPats -> trplPats.jjtAccept(planGenerator, null) )

            .map( bgp -> (PlanNode) bgp )

            .map( ScanCollector::collect )

            .flatMap( Collection::stream )

            .collect(Collectors.toSet());
    }

    /**
     * A term counts as casted only if it is constant, is a literal, is not typed STRING and has a
     * lexical form of '?' followed by word characters. For example an integer-typed literal '?age'
     * is returned, while the same text typed STRING, or a literal 'age', gives empty; non-constant
     * terms also give empty.
     */
    public static Optional<Literal> getCastedValue(final QueryTerm qt) {
        if (qt.isConstant()) {
            Value aValue = qt.getValue().value();
            if (aValue instanceof Literal) {
                Datatype aDatatype = ((Literal) aValue).datatype();
                return aDatatype == Datatype.STRING || !Value.lex(aValue).matches("^\\?[\\w_]+$")
                    ? Optional.empty()
                    : Optional.of((Literal) aValue);
            }
        }
        return Optional.empty();
    }

    /**
     * <pre>
     *      get all the objects that have casted values and register them as
     *      variables with the builder
     *
     * </pre>
     *
     * @param theObjects                used for extracting casted nodes
     */
    private void registerCastVars(final Stream<QueryTerm> theObjects) {
        // For each casted object the leading '?' is dropped before registering, so '?age'
        // registers the variable 'age'; objects without a casted value are skipped.
        theObjects
            .forEach( qt -> getCastedValue(qt)

                .map( Value::lex )

                .map( s -> s.substring(1) )

                .ifPresent( planGenerator::createVariable )
            );
    }

    /**
     * Walks the WHERE plan: a BindPlanNode adds its bindings and then descends into its argument,
     * and every other node must be a singleton or an IllegalArgumentException is thrown, so only a
     * chain of BINDs over a singleton is accepted.
     */
    private Map<Integer, Expression> getWhereClauseBindings(final PlanNode theWhereClause) {

        final Map<Integer, Expression> binds = new HashMap<>();

        theWhereClause.accept(new BasePlanNodeVisitor() {
            @Override
            protected void defaultVisit(PlanNode theNode) {
                if(!PlanNodes.isSingleton(theNode)) {
                    throw new IllegalArgumentException("Mappings only allow BIND operators in WHERE clause");
                }
            }

            @Override
            public void visit(BindPlanNode theNode) {

                theNode.getBindings()
                    .forEach( (tgt, src) -> {
                        // A binding whose source expression uses its own target variable is
                        // rejected; the integer key is turned back into a name only for the error
                        // message.
                        if (Expressions.variables(src).contains( Expressions.variable(tgt) )) {
                            String name = planGenerator.getVarInfoBuilder().getName(tgt);
                            throw new IllegalArgumentException("BIND operator cannot reference target variable in expression: ?"+name);
                        }
                    });

                // The outer BIND is stored before its argument is visited, so when nested BINDs
                // share a target the inner expression overwrites the outer one.
                binds.putAll(theNode.getBindings());

                theNode.getArg().accept(this);
            }
        });

        return binds;
    }

    public Sms2Mapping parse(final ASTMapping theMapping) {

        // has a mapping id passed in (can be null)
        ASTIRI            astIri      = theMapping.jjtGetChild(ASTIRI.class);
        // A mapping without an IRI child gets a null id, which is passed on unchanged to the
        // Sms2Mapping.
        IRI               mappingId   = (astIri == null) ? null : Values.iri( astIri.getValue() );

        // get projection scans
        Set<ScanNode>     projScans   = extractProjectionScans(theMapping);

        // get where clause
        PlanNode whereClause = (PlanNode) theMapping
            .jjtGetChild(ASTWhereClause.class)
            .jjtAccept(this.planGenerator, null);

        // casted values in the projection are registered as variables
        registerCastVars(
            projScans.stream().map(ScanNode::getObject)
        );

        // Runs after registerCastVars, so variables registered for casts are already in the
        // builder when the BIND target names are looked up for errors.
        Map<Integer, Expression> binds = getWhereClauseBindings(whereClause);

        // The mapping's begin line is recorded with the mapping along with the source model id and
        // the source query text taken from the AST node.
        return new Sms2Mapping(
            mappingId,
            Sms2Mapping.Model.of(theMapping.getSourceModelId()),
            theMapping.getSourceQuery(),
            theMapping.getBeginLine(),
            projScans,
            binds,
            planGenerator.getVarInfoBuilder()
        );
    }
}
