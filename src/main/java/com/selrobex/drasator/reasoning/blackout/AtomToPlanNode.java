/*
 * Translates rewritten query body atoms into plan node trees on behalf of a QueryToPlanNode, which
 * supplies variable mapping, fresh variables, the context variable, the active graph and the
 * rewriting result. transform dispatches on the atom's term type. Class and property assertions
 * become scans, and hybrid type, fact and TBox atoms become HybridReasoningPlanNode nodes.
 * Built-ins become filter or bind nodes. View atoms are either rewritten into property paths or
 * unfolded into a union of their defining clauses. Unfolding calls back into
 * QueryToPlanNode.transform with a growing set of view names that must not be unfolded again,
 * which stops recursion through cyclic views; unfolded results are cached per view atom.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.ClauseUtilities;
import com.clarkparsia.blackout.QueryBuilder;
import com.clarkparsia.blackout.SWRLBuiltIn;
import com.clarkparsia.blackout.Substitution;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.blackout.ViewAtom;
import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.function.Function;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.drasator.stark.Values;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Class that encapsulates the translation of ViewAtoms, SWRLBuiltIns and builtin atoms to PlanNodes.
 */
final class AtomToPlanNode {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AtomToPlanNode.class);

    final QueryToPlanNode mQueryToPlanNode;

    private final PropertyPathRewriter mPropertyPathRewriter;

    /**
     * Holds only unfolded view unions, keyed by the view atom, for the lifetime of this
     * translator; property-path results and original-atom fallbacks are not stored.
     */
    private Map<ViewAtom, PlanNode> mViewsCache = Maps.newHashMap();


    AtomToPlanNode(final QueryToPlanNode theQueryToPlanNode) {
        mQueryToPlanNode = theQueryToPlanNode;
        // The rewriter is built once from the rewriting result's additional clauses and decides
        // which view names transformView turns into property paths.
        mPropertyPathRewriter = RecursiveReasoningUtils.createRewriter(theQueryToPlanNode.mRewritingResult.getAdditionalClauses());
    }


    /**
     * Transforms a body atom to a plan node tree.
     * The transformation of simple atoms is trivial.
     * ViewAtoms and SWRLBuiltins are more complex since they may
     * involve auxiliary clauses.
     *
     * @param theBodyAtom
     * @param theQuery
     * @param theNotToUnfold names of views that must not be unfolded again
     * @return
     */
    PlanNode transform(final Term theBodyAtom,
                       final Clause theQuery, Set<String> theNotToUnfold) throws DrasatorException {
        PlanNode result;

        switch (theBodyAtom.getType()) {

            case CLASS_ASSERTION:
                // When QueryToPlanNode reports the atom as empty, no scan is built and an empty
                // node is used directly; the same check guards property assertions.
                result = mQueryToPlanNode.isEmpty(theBodyAtom) ? PlanNodes.empty() : transformClassAssertion(theBodyAtom);
                break;

            case PROPERTY_ASSERTION:
                result = mQueryToPlanNode.isEmpty(theBodyAtom) ? PlanNodes.empty() : transformPropertyAssertion(theBodyAtom);
                break;

            case CLASS_TYPE_ASSERTION:
            case PROPERTY_TYPE_ASSERTION:
            case TYPE_ASSERTION:
                result = transformTypeAssertion(theBodyAtom);
                break;

            case DIRECT_TYPE_ASSERTION:
                result = transformDirectTypeAssertion(theBodyAtom);
                break;

            case FACT_PROPERTY_ASSERTION:
                result = transformFactAssertion(theBodyAtom);
                break;

            case CLASS_TO_CLASS_ASSERTION:
            case PROPERTY_TO_PROPERTY_ASSERTION:
            case PROPERTY_TO_CLASS_OR_DATATYPE_ASSERTION:
            case PROPERTY_CHARACTERISTIC_ASSERTION:
                result = transformTBoxAssertion(theBodyAtom);
                break;

            case INEQUALITY_LITERALS_PROPERTY_ASSERTION:
                result = transformInequalityAtom(theBodyAtom);
                break;

            case MAX_CARDINALITY_ASSERTION:
                // Max cardinality atoms get no translation here and always become an empty node.
                result = PlanNodes.empty();
                break;

            case SWRL_BUILTIN:
                result = transformSWRLBuiltInAtom((SWRLBuiltIn) theBodyAtom);
                break;

            case VIEW:
                result = transformView((ViewAtom) theBodyAtom, theQuery, theNotToUnfold);
                break;

            default:
                throw new DrasatorException("Unknown body atom type: " + theBodyAtom.getType());
        }

        // Helpers may return null, for example getUnionFromViews when every disjunct is empty, so
        // null is normalised to an empty node.
        return result == null ? PlanNodes.empty() : result;
    }

    /**
     * Transforms a ClassAssertion to a scan PlanNode.
     * Note that the IRI that represents the class
     * is always a constant.
     *
     * @param theBodyAtom
     * @return
     * @throws DrasatorException
     */
    private PlanNode transformClassAssertion(final Term theBodyAtom) throws DrasatorException {
        final QueryTerm aSubj = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
        final QueryTerm aPred = mQueryToPlanNode.type();
        // The scan uses the subject argument, the type predicate term from QueryToPlanNode, and
        // the term mapped from the atom itself as the object.
        final QueryTerm aObj = mQueryToPlanNode.variable(theBodyAtom);

        return RewritingToPlanNodeUtils.createScan(aSubj, aPred, aObj, mQueryToPlanNode.mContextVar, mQueryToPlanNode.mActiveGraph.getScope());
    }

    /**
     * Transforms a PropertyAssertion of Blackout into a scan PlanNode.
     *
     * @param theBodyAtom
     * @return
     */
    private PlanNode transformPropertyAssertion(final Term theBodyAtom) throws DrasatorException {
        final QueryTerm aSubj = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
        // Here the atom itself supplies the predicate term, while its two arguments become subject
        // and object.
        final QueryTerm aPred = mQueryToPlanNode.variable(theBodyAtom);
        final QueryTerm aObj = mQueryToPlanNode.variable(theBodyAtom.getArgument(1));

        return RewritingToPlanNodeUtils.createScan(aSubj, aPred, aObj, mQueryToPlanNode.mContextVar, mQueryToPlanNode.mActiveGraph.getScope());
    }

    private PlanNode transformTypeAssertion(final Term theBodyAtom) throws DrasatorException {
        final QueryTerm aSubj = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
        final QueryTerm aObj = mQueryToPlanNode.variable(theBodyAtom.getArgument(1));

        // All three type-assertion kinds share this path, and the atom's own type is passed on so
        // the hybrid node can tell them apart.
        return HybridReasoningPlanNode.type(aSubj, aObj, mQueryToPlanNode.mContextVar, mQueryToPlanNode.getScopedActiveGraph(), theBodyAtom.getType());
    }

    private PlanNode transformDirectTypeAssertion(final Term theBodyAtom) throws DrasatorException {
        final QueryTerm aSubj = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
        final QueryTerm aObj = mQueryToPlanNode.variable(theBodyAtom.getArgument(1));

        return HybridReasoningPlanNode.directType(aSubj, aObj, mQueryToPlanNode.mContextVar, mQueryToPlanNode.getScopedActiveGraph(), theBodyAtom.getType());
    }

    private PlanNode transformFactAssertion(final Term theBodyAtom) throws DrasatorException {
        final QueryTerm aSubj = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
        final QueryTerm aPred = mQueryToPlanNode.variable(theBodyAtom.getArgument(1));
        final QueryTerm aObj = mQueryToPlanNode.variable(theBodyAtom.getArgument(2));

        return HybridReasoningPlanNode.property(aSubj, aPred, aObj, mQueryToPlanNode.mContextVar, mQueryToPlanNode.getScopedActiveGraph(), theBodyAtom.getType());
    }

    private PlanNode transformTBoxAssertion(final Term theBodyAtom) throws DrasatorException {
        final QueryTerm aSubj = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
        final QueryTerm aPred = mQueryToPlanNode.variable(theBodyAtom.getArgument(1));
        final QueryTerm aObj = mQueryToPlanNode.variable(theBodyAtom.getArgument(2));

        // Unlike the other hybrid nodes, TBox nodes are built without the context variable.
        return HybridReasoningPlanNode.tbox(aSubj, aPred, aObj, mQueryToPlanNode.getScopedActiveGraph(), theBodyAtom.getType());
    }

    /**
     * Construct a filter node, or a bind node for binding built-ins, for the built-in. The value provided may be another built-in.
     *
     * @param theBodyAtom
     * @return
     * @throws DrasatorException
     */
    private PlanNode transformSWRLBuiltInAtom(final SWRLBuiltIn theBodyAtom) throws DrasatorException {
        final List<Term> terms = theBodyAtom.getArguments();

        if (!theBodyAtom.isBind()) {
            // A built-in that binds nothing becomes a filter over a single empty row, so it only
            // tests values bound elsewhere in the plan.
            return ScopeCollapse.collapse(PlanNodes.filter(getSWRLBuiltInValueProvider(terms, theBodyAtom.getFunction()), PlanNodes.singleton()));
        }

        QueryTerm output = mQueryToPlanNode.variable(terms.get(0));
        final List<Term> rest = terms.subList(1, terms.size());

        QueryTerm aResultVar = null;
        boolean needsEqualityFilter = false;
        // A bind needs a variable target, so a constant first argument is replaced by a fresh
        // variable, and a filter then checks it equal to the constant; for a built-in whose first
        // argument is the constant 5, the computed value goes into the new variable and rows where
        // it differs from 5 are dropped.
        if (output.isConstant()) {
            needsEqualityFilter = true;
            aResultVar = output;
            output = mQueryToPlanNode.newVariable();
        }

        final Expression aExpr = getSWRLBuiltInValueProvider(rest, theBodyAtom.getFunction());

        PlanNode aResult = PlanNodes.bind()
                .arg(PlanNodes.singleton())
                .bindTo(output.getName(), aExpr)
                .build();

        // The equality filter is added only when the first argument was a constant.
        if (needsEqualityFilter && output.isVariable()) {
            aResult = ScopeCollapse.collapse(PlanNodes.filter(Expressions.eq(aResultVar, output), aResult));
        }

        return aResult;
    }


    private Expression getSWRLBuiltInValueProvider(final List<Term> args, final Function theFunction)
            throws DrasatorException {

        final List<Expression> vps = Lists.newArrayList();

        for (Term arg : args) {
            // Nested built-ins are translated recursively into nested expressions; every other
            // argument is mapped to a query term.
            if (arg.getType() == TermType.SWRL_BUILTIN) {
                vps.add(getSWRLBuiltInValueProvider(arg.getArguments(), ((SWRLBuiltIn) arg).getFunction()));
            }
            else {
                final QueryTerm var = mQueryToPlanNode.variable(arg);
                vps.add(var);
            }
        }

        Expression aResult = null;

        // look up the pellet built-in to get a built-in value provider
        if (theFunction instanceof com.clarkparsia.pellet.api.term.builtins.Functions) {
            aResult = RewritingToPlanNodeUtils.getSWRLBuiltin((Functions) theFunction, vps);
        }

        // can't find one, look up a general function in the function registry
        if (aResult == null) {
            String aFunctionName = theFunction.getName();

            // functions in the SPARQL namespace are looked up by their local name
            if (aFunctionName.startsWith(Functions.NS.SPARQL.toString())) {
                // A function named with the SPARQL namespace followed by a local name is looked up
                // in the registry by that local name alone.
                aFunctionName = Values.iri(aFunctionName).localName();
            }

            // newVariable is passed as a supplier so registry functions can allocate fresh
            // variables of their own.
            aResult = FunctionRegistry.Instance.get(aFunctionName,
                                                    vps,
                                                    mQueryToPlanNode::newVariable);

            // ok, we don't know the function
            if (aResult == null) {
                throw new DrasatorException("Unsupported SWRL built-in: " + theFunction.getName());
            }
        }

        return aResult;
    }

    private PlanNode transformInequalityAtom(final Term theBodyAtom) throws DrasatorException {
        final List<Term> terms = theBodyAtom.getArguments();

        // Both arguments are mapped to query terms and wrapped as filter variables by their
        // numeric names.
        final Variable v1 = Expressions.variable(mQueryToPlanNode.variable(terms.get(0)).getName());
        final Variable v2 = Expressions.variable(mQueryToPlanNode.variable(terms.get(1)).getName());

        // The inequality atom becomes a not-equal filter over a single row, just as non-binding
        // built-ins do.
        return ScopeCollapse.collapse(PlanNodes.filter(Expressions.ne(v1, v2), PlanNodes.singleton()));
    }

    /**
     * Transforms a ViewAtom to a PlanNode.
     * Treats the case that we have a cycle by
     * unfolding the view.
     * If the view can be transformed to a property path, this is done.
     *
     * @param theBodyAtom
     * @param theQuery
     * @param theNotToUnfold names of views that must not be unfolded again
     * @return
     * @throws DrasatorException
     */
    PlanNode transformView(final ViewAtom theBodyAtom, final Clause theQuery, Set<String> theNotToUnfold) throws DrasatorException {
        PlanNode result;

        // Views that the rewriter cannot express as a path are unfolded or reused from the cache;
        // the others go through the property-path branch.
        if (!mPropertyPathRewriter.canRewrite(theBodyAtom.getName())) {
            result = mViewsCache.get(theBodyAtom);
            if (result == null) {
                // A name already in theNotToUnfold means this view is being unfolded further up
                // the recursion, so its original atom is translated instead, which breaks cycles;
                // only fresh unfoldings are cached.
                if (!theNotToUnfold.contains(theBodyAtom.getName())) {
                    result = getUnionFromViews(theBodyAtom, theQuery, theNotToUnfold);
                    mViewsCache.put(theBodyAtom, result);
                }
                else {
                    result = transform(theBodyAtom.getOriginalAtom(), theQuery, theNotToUnfold);
                }
            }
        }
        else {
            final QueryTerm aSubj = mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
            final QueryTerm aPred = mQueryToPlanNode.variable(theBodyAtom);
            final QueryTerm aObj = mQueryToPlanNode.variable(theBodyAtom.getArgument(1));

            try {
                // The predicate term's value is handed to the rewriter, and a null path is treated
                // as a view with no answers.
                final PropertyPathRewriter.PropertyPath aPath = mPropertyPathRewriter.rewrite(aPred.getValue().value());

                if (aPath == null) {
                    result = PlanNodes.empty();
                }
                else {
                    final RewritingToPlanNodeContext aState = mQueryToPlanNode.mState;

                    result = RecursiveReasoningUtils.convertPropertyPath(aPath,
                                                                         aSubj,
                                                                         aObj,
                                                                         mQueryToPlanNode.mContextVar,
                                                                         mQueryToPlanNode.getScopedActiveGraph().getScope(),
                                                                         aState.getPlanVarInfoBuilder(),
                                                                         aState.getDictionary(),
                                                                         aState.getFilteredValues());
                }
            }
            catch (IllegalArgumentException e) {
                // When path rewriting or conversion rejects the view with
                // IllegalArgumentException, the failure and the full set of additional clauses are
                // logged, and the original atom is translated instead.
                LOGGER.warn("Unsupported cycle or rule for property {} ", theBodyAtom.getOriginalAtom().getName());
                LOGGER.warn("Rewriting:\n{} ", Joiner.on("\n").join(mQueryToPlanNode.mRewritingResult.getAdditionalClauses()));
                LOGGER.debug("Property path translation failed: {} ", e.getMessage());
                result = transform(theBodyAtom.getOriginalAtom(), theQuery, theNotToUnfold);
            }
        }
        return result;
    }

    /**
     * Finds <code>ViewAtom</code>'s definition in the rewriting results' additional clauses, records all terms being
     * unified, and generates a union plan node tree corresponding to all unifications.
     *
     * @param theBodyAtom
     * @param theQueryClause
     * @param theNotToUnfold names of views that must not be unfolded again
     * @return
     */
    private PlanNode getUnionFromViews(final ViewAtom theBodyAtom, final Clause theQueryClause, Set<String> theNotToUnfold) throws DrasatorException {

        PlanNode result = null;

        Set<PlanNode> disjuncts = Sets.newHashSet();

        // for every clause that may be unfolded
        int maxIndex = theQueryClause.getVariables().stream()
                .mapToInt(com.clarkparsia.blackout.Variable::getIndex)
                .max().orElse(-1) + 1;
        for (final Clause aClauseToUnfold : mQueryToPlanNode.mRewritingResult.getAdditionalClauses()) {

            final Term clauseHead = aClauseToUnfold.getHead();
            // Only additional clauses whose head matches the view atom in name, type and arity are
            // candidate definitions.
            if (clauseHead.getName().equals(theBodyAtom.getName()) && clauseHead.getType() == theBodyAtom.getType() && clauseHead.getArity() == theBodyAtom.getArity()) {

                final PlanNode disjunct = getDisjunct(theBodyAtom, aClauseToUnfold, theQueryClause, maxIndex, theNotToUnfold);
                // Empty disjuncts are dropped; if all of them are, result stays null and transform
                // turns it into an empty node.
                if (disjunct.getType() != PlanNodeType.Empty) {
                    disjuncts.add(disjunct);
                }
            }
        }

        if (!disjuncts.isEmpty()) {
            result = PlanNodes.createNonRedundantUnion(disjuncts);

            List<Integer> varsToProject = Lists.newArrayList();
            // The union is projected onto the view atom's variable arguments that it actually
            // contains; constant arguments and variables missing from the union are skipped, and
            // with none left no projection is added.
            for (Term argToProject : theBodyAtom.getArguments()) {
                if (argToProject.getType() == TermType.VARIABLE) {
                    int varToProject = mQueryToPlanNode.variable(argToProject).getName();
                    if (result.getAllVars().contains(varToProject)) {
                        varsToProject.add(varToProject);
                    }
                }
            }

            if (!varsToProject.isEmpty()) {
                result = PlanNodes.projection(Projection.project(varsToProject), result);
            }
        }

        return result;
    }

    /**
     * Performs unification between the query atom to be unfolded (theQueryAtom) and the head of auxiliary query that
     * corresponds to the view (theView).
     *
     * @param theQueryAtom
     * @param theView
     * @param theQueryClause
     * @param theNotToUnfold names of views that must not be unfolded again
     * @return
     */
    private PlanNode getDisjunct(final Term theQueryAtom, final Clause theView, final Clause theQueryClause, int theMax, Set<String> theNotToUnfold) throws DrasatorException {
        PlanNode result = PlanNodes.empty();

        // Renaming from theMax keeps the view's variables apart from those of the query clause
        // before unification.
        Clause theViewRenamed = ClauseUtilities.renameVariables(theView, theMax);
        final Map<com.clarkparsia.blackout.Variable, Term> toBeBoundMap = Maps.newHashMap();

        // getUnifier records in toBeBoundMap the variables that must later be bound to terms; a
        // null unifier means the view head cannot match, and the disjunct stays empty.
        final Substitution unifier = RewritingToPlanNodeUtils.getUnifier(theViewRenamed.getHead(), theQueryAtom, toBeBoundMap);

        if (unifier != null) {
            // The new clause keeps the query clause's head with the unifier applied, and its body
            // is the renamed view body with the same substitution.
            final Term newHead = theQueryClause.getHead().apply(unifier);
            final List<Term> newBody = Lists.newArrayList();
            for (Term bodyAtom : theViewRenamed.getBody()) {
                newBody.add(bodyAtom.apply(unifier));
            }

            // buildNoRename keeps the variable indexes produced by the renaming and the unifier.
            final Clause newClause = QueryBuilder.newQuery().headArgs(newHead.getArguments()).body(newBody).buildNoRename();

            final Set<String> notToUnfold = Sets.newHashSet(theNotToUnfold);
            // A copy of the set is extended, so sibling disjuncts are unaffected while nested
            // occurrences of this view fall back to its original atom.
            notToUnfold.add(theQueryAtom.getName());

            result = mQueryToPlanNode.transform(newClause, false, notToUnfold);

            //there is a result and we know it's values will have to be bound at the end.
            if (result.getType() != PlanNodeType.Empty && !toBeBoundMap.isEmpty()) {
                final BindPlanNode.BindPlanNodeBuilder aBindBuilder = PlanNodes.bind();

                for (com.clarkparsia.blackout.Variable var : toBeBoundMap.keySet()) {
                    final QueryTerm theVariable = mQueryToPlanNode.variable(var);
                    final QueryTerm theConstant = mQueryToPlanNode.variable(toBeBoundMap.get(var));

                    aBindBuilder.bindTo(theVariable.getName(), theConstant);
                }

                aBindBuilder.arg(result);

                result = aBindBuilder.build();
            }
        }

        return result;

    }

}
