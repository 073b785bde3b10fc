/*
 * Validates and derives the key by which an index scan's output can be skipped through.
 * determineSkipBy maps a sort-key variable to the SkipBy position where it occurs.
 * checkSkippingWrtIndexOrder walks the index order's fields and uses isSortField and getQueryTerm
 * to confirm that the chosen position really is the leading varying field. invalidScan reports any
 * mismatch as an IllegalStateException. vars collects the variable names of a set of terms.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.ScanOperator;
import com.selrobex.drasator.plan.filter.Expressions;

import java.util.stream.Collectors;
import java.util.stream.LongStream;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

public class IndexScanUtils
{
    /**
     * checks if skipping by the given key is consistent with the order of the index being scanned
     * @throws IllegalStateException if it is not
     */
    public static void checkSkippingWrtIndexOrder(ScanOperator.SkipBy theSkipBy,
                                                  IndexOrder theOrder, QueryTerm theFirstVar,
                                                  QueryTerm theSecondVar, QueryTerm theThirdVar,
                                                  QueryTerm theContextVar, long[] theActiveGraph,
                                                  ExecutionContext theExecutionContext) {
        // Nothing to validate when the scan is not skipped by any key.
        if (theSkipBy == ScanOperator.SkipBy.NONE) {
            return;
        }
        // Fields are visited in index order: a non-variable S, P or O term fixes that prefix and
        // the walk moves on, while the first variable met must be the skip key. For example, with
        // order S,P,O, a constant first term, ?x second and skip by Y, S is passed over and P
        // returns as valid; skipping by Z with a different ?y third fails at P.
        for (IndexOrder.Field aField : theOrder.getFields()) {
            QueryTerm aTerm = getQueryTerm(aField, theFirstVar, theSecondVar, theThirdVar, theContextVar);

            // The context field passes only when it is the skip-key variable itself; otherwise it
            // must be pinned to a single graph before the walk may continue to later fields.
            if (aField == IndexOrder.Field.C) {
                if (Expressions.isVariable(aTerm) && isSortField(aField, theSkipBy, theFirstVar, theSecondVar, theThirdVar, theContextVar)) {
                    return; // OK
                }
                if (aTerm == null && theSkipBy == ScanOperator.SkipBy.C) {
                    invalidScan("Invalid sort key: " + theSkipBy, theOrder, theFirstVar, theSecondVar, theThirdVar, theContextVar);
                }
                // Yields -2 unless exactly one non-wildcard graph is active.
                long singleQueryGraph = getSingleContext(theActiveGraph);
                if (Expressions.isConstant(theContextVar) && theContextVar.getIndex() != singleQueryGraph) {
                    invalidScan("Graph constant not in the active graph: " + LongStream.of(theActiveGraph).mapToObj(id -> theExecutionContext.getMappings().getValue(id)).collect(Collectors.toList()), theOrder, theFirstVar, theSecondVar, theThirdVar, theContextVar);
                }
                if (singleQueryGraph == -2L && !theExecutionContext.getReader().hasSingleContext()) {
                    // no restriction by the active graph and the reader does not have a single context
                    invalidScan("Invalid sort key: " + theSkipBy, theOrder, theFirstVar, theSecondVar, theThirdVar, theContextVar);
                }
            }
            else {
                // A non-variable S, P or O term falls through, so the loop goes on to the next
                // field.
                if (Expressions.isVariable(aTerm)) {
                    if (isSortField(aField, theSkipBy, theFirstVar, theSecondVar, theThirdVar, theContextVar)) {
                        return; // OK
                    }
                    else {
                        invalidScan("Invalid sort key: " + theSkipBy, theOrder, theFirstVar, theSecondVar, theThirdVar, theContextVar);
                    }
                }
            }
        }
    }

    /**
     * Always throws; the message lists the order and all cursor terms, and the context is included
     * only when it is not null.
     */
    public static void invalidScan(String prefix, IndexOrder theOrder, QueryTerm theFirstVar,
                                   QueryTerm theSecondVar, QueryTerm theThirdVar, QueryTerm theContextVar) {

        String scan = "IndexScan(" + "order=" + theOrder + ", first=" + theFirstVar + ", second=" + theSecondVar + ", third=" + theThirdVar
                      + (theContextVar != null? ", context=" + theContextVar : "") + ")";
        throw new IllegalStateException(prefix + ": " + scan + ", please report to support");
    }

    /**
     * Checks whether the passed in field is the sort key for the result of the operator
     *
     * @param theField      current field
     * @param theSkipBy     SkipBy
     * @param theFirstVar    first cursor variable
     * @param theSecondVar   second cursor variable
     * @param theThirdVar    third cursor variable
     * @param theContextVar context cursor variable
     * @return true if the passed in field is the single sort key
     */
    public static boolean isSortField(IndexOrder.Field theField,
                               ScanOperator.SkipBy theSkipBy, QueryTerm theFirstVar, QueryTerm theSecondVar,
                               QueryTerm theThirdVar, QueryTerm theContextVar) {
        // A field is the sort key when the skip position is the field's own (S with X, P with Y, O
        // with Z, C with C), or when the term at the skip position is a variable with the same
        // name as the field's term. For example, a scan whose first and third terms are both ?a,
        // skipped by Z, has S as its sort field.
        switch (theField) {
            case S:
                switch (theSkipBy) {
                    case X:
                        return true;
                    case Y:
                        return theSecondVar.isVariable() && theSecondVar.getName() == theFirstVar.getName();
                    case Z:
                        return theThirdVar.isVariable() && theThirdVar.getName() == theFirstVar.getName();
                    case C:
                        return Expressions.isVariable(theContextVar) && theContextVar.getName() == theFirstVar.getName();
                    default:
                        return false;
                }
            case P:
                switch (theSkipBy) {
                    case X:
                        return theFirstVar.isVariable() && theFirstVar.getName() == theSecondVar.getName();
                    case Y:
                        return true;
                    case Z:
                        return theThirdVar.isVariable() && theThirdVar.getName() == theSecondVar.getName();
                    case C:
                        return Expressions.isVariable(theContextVar) && theContextVar.getName() == theSecondVar.getName();
                    default:
                        return false;
                }
            case O:
                switch (theSkipBy) {
                    case X:
                        return theFirstVar.isVariable() && theFirstVar.getName() == theThirdVar.getName();
                    case Y:
                        return theSecondVar.isVariable() && theSecondVar.getName() == theThirdVar.getName();
                    case Z:
                        return true;
                    case C:
                        return Expressions.isVariable(theContextVar) && theContextVar.getName() == theThirdVar.getName();
                    default:
                        return false;
                }
            case C:
                switch (theSkipBy) {
                    case X:
                        return theFirstVar.isVariable() && theFirstVar.getName() == theContextVar.getName();
                    case Y:
                        return theSecondVar.isVariable() && theSecondVar.getName() == theContextVar.getName();
                    case Z:
                        return theThirdVar.isVariable() && theThirdVar.getName() == theContextVar.getName();
                    case C:
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    private static QueryTerm getQueryTerm(IndexOrder.Field theField, QueryTerm theFirstVar, QueryTerm theSecondVar, QueryTerm theThirdVar, QueryTerm theContextVar) {
        // Maps index fields to cursor positions: S to first, P to second, O to third, C to
        // context.
        switch (theField) {
            case S:
                return theFirstVar;
            case P:
                return theSecondVar;
            case O:
                return theThirdVar;
            case C:
                return theContextVar;
            default:
                throw new IllegalArgumentException("Wrong index order field: " + theField);
        }
    }

    private static long getSingleContext(long[] theActiveGraph) {
        // -2 stands for no single graph, whether the array is null, holds zero or several ids, or
        // is a wildcard.
        return theActiveGraph != null && theActiveGraph.length == 1 && !ID.isWildcard(theActiveGraph) ? theActiveGraph[0] : -2L;
    }

    /**
     * Null and non-variable terms are skipped, and repeated names collapse into one entry.
     */
    public static ImmutableSet<Integer> vars(QueryTerm... theVars) {
        ImmutableSet.Builder<Integer> builder = ImmutableSet.builderWithExpectedSize(theVars.length);
        for (QueryTerm var : theVars) {
            if (var != null && var.isVariable()) {
                builder.add(var.getName());
            }
        }
        return builder.build();
    }


    public static ScanOperator.SkipBy determineSkipBy(int theSortKey, QueryTerm... theTerms) {
        ScanOperator.SkipBy skipBy = ScanOperator.SkipBy.NONE;

        final ScanOperator.SkipBy[] skipByValues = ScanOperator.SkipBy.values();
        // Term i maps to SkipBy.values()[i], so the terms must come in the enum's declaration
        // order and exclude NONE; this arity check runs even for unsorted calls.
        Preconditions.checkState(theTerms.length == skipByValues.length - 1); // no skipBy.none pattern

        // An unsorted key can never match a position, so NONE is returned without searching.
        if (theSortKey == SortType.UNSORTED.getSingleSortKey()) {
            return ScanOperator.SkipBy.NONE;
        }
        // The first term whose name equals the sort key wins. For example, for terms (?a, ?b, ?b,
        // null) and sort key b, the constant at index 1 is chosen; with no match, NONE remains.
        for (int i = 0; i < theTerms.length; i++) {
            QueryTerm term = theTerms[i];
            if (term != null && theSortKey == term.getName()) {
                skipBy = skipByValues[i];
                break;
            }
        }

        return skipBy;
    }

}
