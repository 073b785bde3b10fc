/*
 * Runs a Blackout query clause against the index and turns Blackout terms into RDF values.
 * executeQueryClause first rebuilds the clause so its head lists every variable. It then bundles
 * that clause with any extra clauses, converts them to a plan node with QueryToPlanNode, and
 * projects onto the head variables. Each plan variable gets a name, and the plan is handed to an
 * ExecutionContext to optimize and run. createValue and createLiteral are standalone converters
 * that share no state with the query path.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.InferredClause;
import com.clarkparsia.blackout.Literal;
import com.clarkparsia.blackout.ObjectClause;
import com.clarkparsia.blackout.QueryBuilder;
import com.clarkparsia.blackout.RewritingResult;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.blackout.Variable;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.Expressions;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.net.URI;
import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.collect.BiMap;
import shadow.com.google.common.google.common.collect.HashBiMap;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;

public final class BlackoutEvalUtils {

    /**
     * Throws even when called through reflection, so the class only ever serves its static
     * methods.
     */
    private BlackoutEvalUtils() {
        throw new AssertionError();
    }

    /**
     * The rebuilt clause keeps the original body but makes every variable from getVariables() a
     * head argument, in that order. This ensures the evaluated plan has a binding for each of
     * them.
     */
    private static Clause selectAll(Clause theQueryClause) throws DrasatorException {
        // Generate the SELECT * version of the query clause
        List<Term> aClauseVars = Lists.newArrayList(theQueryClause.getVariables());

        Clause aSelectAllQueryClause;
        // An inferred clause keeps its main and side premises, so the rebuilt query still carries
        // them.
        if (theQueryClause instanceof InferredClause) {
            aSelectAllQueryClause = QueryBuilder.newQuery()
                    .headArgs(aClauseVars)
                    .body(theQueryClause.getBody())
                    .mainPremise(((InferredClause) theQueryClause).mainPremise())
                    .sidePremise(((InferredClause) theQueryClause).sidePremise())
                    .build();
        } else if (theQueryClause instanceof ObjectClause) {
            // Work-around to get Blackout to recognize the query variables and properly evaluate a query.
            // The query plan will additionally apply a projection to unwanted bindings.
            // An ObjectClause is an entailment query meaning the clause will have no variables.
            // However, the query still expects there to be bindings in the response.
            aSelectAllQueryClause = QueryBuilder.newQuery(((ObjectClause) theQueryClause).original())
                    .headArgs(aClauseVars)
                    .body(theQueryClause.getBody())
                    .build();
        } else {
            // Any other clause type keeps only its variables and body.
            aSelectAllQueryClause = QueryBuilder.newQuery()
                    .headArgs(aClauseVars)
                    .body(theQueryClause.getBody())
                    .build();
        }
        return aSelectAllQueryClause;
    }

    /**
     * The query clause is always first in the result, with any additional clauses after it.
     */
    private static RewritingResult rewritingResult(Clause theQueryClause, Set<Clause> theAdditionalClauses) {
        // Generate a rewriting result for use in the query conversion
        Iterable<Clause> aClauses = ImmutableList.of(theQueryClause);
        // An empty set adds nothing, so the result then holds just the query clause.
        if (!theAdditionalClauses.isEmpty()) {
            aClauses = Iterables.concat(aClauses, theAdditionalClauses);
        }
        return new RewritingResult(aClauses);
    }

    public static SolutionIterator<?> executeQueryClause(Clause theQueryClause,
                                                            Set<IRI> theContexts,
                                                            ConnectableConnection theConn, Set<Clause> theAdditionalClauses) throws IndexException {

        // Generate the SELECT * version of the query clause
        Clause aSelectAllQueryClause = selectAll(theQueryClause);

        // Collect and create a variable mapping for the converted QueryPlanNode
        List<QueryTerm> aDistinguishedVariables = Lists.newArrayList();
        // Each head variable with index i becomes projected query term i and plan variable "x"+i.
        // For example, index 3 gives the plan variable "x3". The index order matches the head
        // order.
        PlanVarInfo.Builder aPlanVarInfoBuilder = PlanVarInfo.builder();
        for (Term aTerm : aSelectAllQueryClause.getHead().getVariables()) {
            Variable aVariable = (Variable) aTerm;
            aDistinguishedVariables.add(Expressions.variable(aVariable.getIndex()));
            aPlanVarInfoBuilder.addToProjection(aPlanVarInfoBuilder.addVar("x"+aVariable.getIndex()));
        }

        // Generate the dataset for use in the query conversion
        QueryDataset aQueryDataset = QueryDataset.builder().defaultGraphs(theContexts).build();

        // Generate the QueryToPlanNode for the table
        QueryToPlanNode aQueryToPlanNode = new QueryToPlanNode(new RewritingToPlanNodeContext(aPlanVarInfoBuilder,
                        theConn.as(IndexConnection.class).get().getReader(),
                        CarrotUtil.EMPTY_LONG_SET),
                        aDistinguishedVariables, new ScopedDataset(aQueryDataset, QueryDataset.Scope.Default), null,
                        rewritingResult(aSelectAllQueryClause, theAdditionalClauses),
                        null);

        // Converts the select-all clause, not the caller's clause, so the plan sees every
        // variable.
        PlanNode aNode = aQueryToPlanNode.transform(aSelectAllQueryClause);

        // The projection keeps only the head variables' ids, passed as an int array in head order.
        // It is applied to the unwrapped node from nodeOrScopeUnwrapped.
        PlanNode aCollapsedNode = PlanNodes.projection(
                        Projection.project(aDistinguishedVariables.stream().mapToInt(QueryTerm::getName).toArray()),
                        PlanNodes.nodeOrScopeUnwrapped(aNode));

        // Name every variable of the projected node and execute the resulting plan
        BiMap<Integer, String> aVarNames = HashBiMap.create();
        // Each variable of the projected node is named by its decimal id, so variable 5 is named
        // "5". The ids are distinct ints, so the names are distinct and the BiMap accepts them.
        for (int v : aCollapsedNode.getAllVars()) {
            aVarNames.put(v, String.valueOf(v));
        }

        PlanVarInfo aPlanVarInfo = PlanVarInfo.create(aVarNames, aCollapsedNode);

        // The plan uses the same dataset as the conversion, whose default graphs are the caller's
        // contexts.
        Plan aPlan = Plan.create(aCollapsedNode, aQueryDataset, aPlanVarInfo);

        // Returns the iterator from optimizeAndExecuteChild without consuming it.
        return ExecutionContext.create(theConn, aPlan).optimizeAndExecuteChild(aPlan);


    }

    public static Value createValue(Term theTerm) {
        // Only LITERAL terms go through createLiteral. Every other term type becomes an IRI built
        // from the term's name.
        return theTerm.getType() == TermType.LITERAL ? createLiteral((Literal) theTerm) : Values.iri(theTerm.getName());
    }

    public static com.drasator.stark.Literal createLiteral(Literal theLiteral) {
        String aLexicalValue = theLiteral.getLexicalValue();
        String aLang = theLiteral.getLanguage();
        URI aDatatype = theLiteral.getDatatype();

        // A datatype takes precedence. A literal with both a datatype and a language becomes a
        // typed literal, and the language is dropped.
        if (aDatatype != null)
            return Values.literal(aLexicalValue, Values.iri(aDatatype.toString()));
        if (aLang != null) {
            return Values.literal(aLexicalValue, aLang);
        }

        // With neither a datatype nor a language, the result is a plain literal of the lexical
        // value.
        return Values.literal(aLexicalValue);
    }
}
