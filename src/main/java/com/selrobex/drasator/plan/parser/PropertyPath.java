/*
 * Turns parsed property path expressions into plan nodes, with toString printing them in
 * property-path notation such as "^!(a|b)" or "(a / b)+". Each path holds an optional repetition
 * modifier, an inversion flag, a fallback context and a variable-info builder that every toNode
 * call writes to. The mod and inverse setters change the path in place. toNode(subject, object,
 * context) builds the node recursively. A link becomes a scan, a negated set becomes filtered
 * scans over a fresh predicate variable, an alternative becomes a union, and a sequence joins its
 * hops through fresh anonymous variables. Every result except the delegated and empty shortcuts
 * passes through applyMod, which wraps it in a repeating path node when a modifier is set.
 */
package com.selrobex.drasator.plan.parser;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.List;
import java.util.stream.Collectors;

interface PropertyPath {
    PropertyPath mod(PathMod theMod);

    PropertyPath inverse(boolean theInverse);

    boolean hasMod();

    boolean isInverse();

    PlanNode toNode(QueryTerm theSubject, QueryTerm theObject, QueryTerm theContext);

    /**
     * Repetition modifiers: getMinLength becomes the path node's minimum length, and toString is
     * the suffix printed after a path, so a link :p with OneOrMore prints ":p+".
     */
    enum PathMod {
        ZeroOrMore {
            @Override
            public int getMinLength() {
                return 0;
            }

            public String toString() {
                return "*";
            }
        },
        OneOrMore {
            @Override
            public int getMinLength() {
                return 1;
            }

            public String toString() {
                return "+";
            }
        },
        /**
         * ZeroOrOne is the only modifier that also gets a maximum length, of 1, in applyMod; the
         * other two set no maximum.
         */
        ZeroOrOne {
            @Override
            public int getMinLength() {
                return 0;
            }

            public String toString() {
                return "?";
            }
        },
        ;

        public abstract int getMinLength();
    }

    abstract class AbstractPropertyPath implements PropertyPath {
        /**
         * A null modifier means applyMod returns its input node unchanged.
         */
        PathMod mMod;
        boolean mIsInverse;
        /**
         * Fresh variables for endpoints, predicates and sequence hops are drawn from this builder,
         * and variable roles are recorded in it during toNode.
         */
        final PlanVarInfo.Builder mVarInfoBuilder;
        /**
         * This context is used when toNode receives a null context; in that case the built nodes
         * also get the Default dataset scope, otherwise their scope is null.
         */
        final QueryTerm mPathContext;

        AbstractPropertyPath(QueryTerm theContext, PlanVarInfo.Builder theVarInfoBuilder) {
            mVarInfoBuilder = theVarInfoBuilder;
            mPathContext = theContext;
        }

        /**
         * Mutates and returns this same instance, so a second call replaces the earlier modifier
         * rather than stacking it.
         */
        @Override
        public PropertyPath mod(PathMod theMod) {
            mMod = theMod;
            return this;
        }

        @Override
        public PropertyPath inverse(boolean theInverse) {
            mIsInverse = theInverse;
            return this;
        }

        public boolean isInverse() {
            return mIsInverse;
        }

        public boolean hasMod() {
            return mMod != null;
        }

        /**
         * Wraps the node in a property-path node from theStart to theEnd with the modifier's
         * length bounds, using the same context and scope fallback as the scans.
         */
        PlanNode applyMod(PlanNode thePlanNode, QueryTerm theStart, QueryTerm theEnd, QueryTerm theContext) {
            PlanNode aResult = thePlanNode;
            if (mMod != null) {
                QueryTerm aEnd = theEnd;
                // When both ends are the same term, the path node is given a fresh, used-marked
                // variable as its end so its endpoints differ. For example, ?x :p+ ?x becomes a
                // path from ?x to ?v1 followed by a sameTerm(?v1, ?x) filter.
                if (theStart.equals(theEnd)) {
                    aEnd = mVarInfoBuilder.getNewVariable();
                    mVarInfoBuilder.markAsUsed(aEnd.getName());
                }

                if (mMod == PathMod.ZeroOrOne) {
                    aResult = PlanNodes.propertyPath().pathStart(theStart).pathEnd(aEnd).path(aResult).minLength(0).maxLength(1).context(theContext == null
                            ? mPathContext
                            : theContext).scope(theContext == null
                            ? QueryDataset.Scope.Default
                            : null).build();
                }
                else {
                    aResult = PlanNodes.propertyPath().pathStart(theStart).pathEnd(aEnd).path(aResult).minLength(mMod.getMinLength()).context(theContext == null
                            ? mPathContext
                            : theContext).scope(theContext == null
                            ? QueryDataset.Scope.Default
                            : null).build();
                }

                if (aEnd != theEnd) {
                    final QueryTerm aFinalEnd = aEnd;
                    // Inside the wrapped node, a scan still pointing at the original end is moved
                    // to the fresh end; object is checked before subject, so at most one position
                    // per scan is replaced.
                    aResult = TransformingPlanNodeVisitor.transform(aResult, new TransformingPlanNodeVisitor() {
                        @Override
                        protected PlanNode transform(ScanNode theNode) {
                            // Terms are compared by reference here, so only scans holding the very
                            // QueryTerm instance passed as theEnd are changed.
                            if (theNode.getObject() == theEnd) {
                                return theNode.toBuilder().object(aFinalEnd).build();
                            }
                            else if (theNode.getSubject() == theEnd) {
                                return theNode.toBuilder().subject(aFinalEnd).build();
                            }

                            return theNode;
                        }
                    });

                    // The filter restores the equality between the fresh end and the original term
                    // that the substitution removed.
                    aResult = PlanNodes.filter(Expressions.sameTerm(aEnd, theEnd), aResult);
                }
            }

            return aResult;
        }
    }

    /**
     * A negated set of links such as !(a|^b), matching any predicate other than the listed ones,
     * in either direction.
     */
    final class NegatedPropertySet extends AbstractPropertyPath {
        private final List<LinkPath> mPredicates;

        NegatedPropertySet(List<LinkPath> thePredicates, QueryTerm theContext, PlanVarInfo.Builder theVarInfoBuilder) {
            super(theContext, theVarInfoBuilder);
            mPredicates = thePredicates;
        }

        public PlanNode toNode(final QueryTerm theSubject, QueryTerm theObj, final QueryTerm theContext) {

            // One shared predicate variable is used by both the forward and the inverse scan; each
            // listed link adds a "not equal" test against it.
            Variable aPred = mVarInfoBuilder.getNewVariable();

            Expression aExpr = null, aInv = null;

            for (LinkPath aEntry : mPredicates) {
                Expression aPredIRI = aEntry.getPredicate();
                
                Expression aEx = Expressions.ne(aPred, aPredIRI, (theVar) -> true);

                // A link goes to the inverse group when its own inversion differs from the set's.
                // For example, in !(a|^b) a is forward and b is inverse, while in ^!(a) a is
                // inverse.
                if (aEntry.mIsInverse ^ mIsInverse) {
                    aInv = aInv == null? aEx : Expressions.and(aEx, aInv);
                }
                else {
                    aExpr = aExpr == null? aEx : Expressions.and(aEx, aExpr);
                }
            }

            // The forward scan runs subject to object and the inverse scan object to subject, each
            // built only if its group has at least one test.
            ScanNode aScan = aExpr != null
                    ? PlanNodes.scan()
                               .bgp(theSubject, aPred, theObj, theContext == null ? mPathContext : theContext)
                               .scope(theContext == null ? QueryDataset.Scope.Default : null)
                               .build()
                    : null;

            ScanNode aInvScan = aInv != null
                    ? PlanNodes.scan()
                               .bgp(theObj, aPred, theSubject, theContext == null ? mPathContext : theContext)
                               .scope(theContext == null ? QueryDataset.Scope.Default : null)
                               .build()
                    : null;

            PlanNode aNode;

            // With both groups present the result is a union of two filtered scans; with one group
            // it is that group's filtered scan alone.
            if (aScan != null && aInvScan != null) {
               aNode = PlanNodes.union(PlanNodes.filter(aExpr, aScan), PlanNodes.filter(aInv, aInvScan));
            }
            else if (aScan != null){
                aNode = PlanNodes.filter(aExpr, aScan);
            }
            else {
                aNode = PlanNodes.filter(aInv, aInvScan);
            }

            // The endpoints are passed unswapped because direction was already handled per group
            // above.
            return applyMod(aNode, theSubject, theObj, theContext);
        }

        public String toString() {
            return mPredicates.stream()
                              .map(Object::toString)
                              .collect(Collectors.joining("|", (mIsInverse ? "^" : "") + "!(", ")")) + (mMod == null ? "" : mMod);
        }
    }

    /**
     * A single predicate link, optionally inverted as ^p.
     */
    final class LinkPath extends AbstractPropertyPath {
        private final QueryTerm mPredicate;

        LinkPath(QueryTerm thePredicate, QueryTerm theContext, PlanVarInfo.Builder theBuilder) {
            super(theContext, theBuilder);
            mPredicate = thePredicate;
        }

        LinkPath(QueryTerm thePredicate, boolean theInverse, QueryTerm theContext, PlanVarInfo.Builder theBuilder) {
            super(theContext, theBuilder);
            mPredicate = thePredicate;
            mIsInverse = theInverse;
        }

        public QueryTerm getPredicate() {
            return mPredicate;
        }

        public PlanNode toNode(final QueryTerm theSubject, QueryTerm theObj, final QueryTerm theContext) {

            // Inversion swaps the endpoints, so ^p from ?s to ?o scans ?o p ?s, and the modifier
            // is applied between the swapped ends.
            QueryTerm aSubj = mIsInverse ? theObj : theSubject;
            QueryTerm aObj = mIsInverse ? theSubject : theObj;

            ScanNode aScan = PlanNodes.scan().bgp(aSubj, mPredicate, aObj)
                                             .context(theContext == null ? mPathContext : theContext)
                                             .scope(theContext == null ? QueryDataset.Scope.Default : null)
                                      .build();

            updateVarInfo(mVarInfoBuilder, aScan);

            return applyMod(aScan, aSubj, aObj, theContext);
        }

        /**
         * Records each variable of the scan under its role (subject, predicate, object, context);
         * a null context is skipped before its variable check.
         */
        private static void updateVarInfo(PlanVarInfo.Builder theBuilder, ScanNode theScan) {

            if (theScan.getSubject().isVariable()) {
                theBuilder.addSubject(theScan.getSubject().getName());
            }

            if (theScan.getPredicate().isVariable()) {
                theBuilder.addPredicate(theScan.getPredicate().getName());
            }

            if (theScan.getObject().isVariable()) {
                theBuilder.addObject(theScan.getObject().getName());
            }

            if (theScan.getContext() != null) {
                if (theScan.getContext().isVariable()) {
                    theBuilder.addContext(theScan.getContext().getName());
                }
            }
        }

        public String toString() {
            return String.format("%s%s%s", mIsInverse ? "^" : "", mPredicate, mMod == null ? "" : mMod);
        }
    }

    /**
     * An alternative a | b | ..., built as a union of its members.
     */
    final class Alt extends AbstractPropertyPath {
        private final List<PropertyPath> mPaths;

        Alt(List<PropertyPath> thePaths, QueryTerm theContext, PlanVarInfo.Builder theBuilder) {
            super(theContext, theBuilder);
            mPaths = thePaths;
        }

        public PlanNode toNode(QueryTerm theSubject, QueryTerm theObj, QueryTerm theContext) {
            // An empty alternative produces an empty node. A single alternative with no modifier or
            // inversion is delegated to directly.
            if (mPaths.isEmpty()) {
                return PlanNodes.empty();
            }

            // Neither empty nor single-member lists create a union: empty gives an empty node and
            // a lone unmodified, uninverted member is built directly.
            if (mPaths.size() == 1 && !hasMod() && !mIsInverse) {
                return mPaths.get(0).toNode(theSubject, theObj, theContext);
            }

            QueryTerm aSubj = mIsInverse ? theObj : theSubject;
            QueryTerm aObj = mIsInverse ? theSubject : theObj;

            // Every member is built between the same, possibly swapped, endpoints and receives the
            // caller's context unchanged, so each member falls back to its own context when it is
            // null.
            List<PlanNode> aArguments = mPaths.stream()
                                              .map((path) -> path.toNode(aSubj, aObj, theContext))
                                              .collect(Collectors.toList());

            UnionPlanNode aNode = PlanNodes.union(aArguments);

            return applyMod(aNode, aSubj, aObj, theContext);
        }

        public String toString() {
            return mPaths.stream()
                         .map(Object::toString)
                         .collect(Collectors.joining(" | ", (mIsInverse ? "^" : "") + "(", ")")) + (mMod == null ? "" : mMod);
        }
    }

    /**
     * A sequence a / b / ..., built as a scope that joins one node per step.
     */
    final class Seq extends AbstractPropertyPath {
        private final List<PropertyPath> mPaths;

        Seq(List<PropertyPath> thePaths, QueryTerm theContext, PlanVarInfo.Builder theVarInfoBuilder) {
            super(theContext, theVarInfoBuilder);
            mPaths = thePaths;
        }

        public PlanNode toNode(final QueryTerm theSubject, QueryTerm theObj, QueryTerm theContext) {
            if (mPaths.isEmpty()) {
                return PlanNodes.empty();
            }

            if (mPaths.size() == 1 && !hasMod() && !mIsInverse) {
                return mPaths.get(0).toNode(theSubject, theObj, theContext);
            }

            QueryTerm aSubj = mIsInverse ? theObj : theSubject;
            QueryTerm aObj = mIsInverse ? theSubject : theObj;

            ScopeNode.ScopeNodeBuilder aNode = PlanNodes.scope();

            // Each step except the last ends at a fresh anonymous variable, which becomes the next
            // step's start. For example, a/b/c from ?s to ?o gives a: ?s->?v1, b: ?v1->?v2 and c:
            // ?v2->?o.
            for (int i = 0; i < mPaths.size(); i++) {
                PlanNode aCurr;
                if (i == mPaths.size() - 1) {
                    aCurr = mPaths.get(i).toNode(aSubj, aObj, theContext);
                }
                else {
                    QueryTerm aCurrObj = mVarInfoBuilder.getNewVariable();
                    mVarInfoBuilder.markAsAnonymous(aCurrObj.getName());
                    mVarInfoBuilder.addObject(aCurrObj.getName());
                    
                    aCurr = mPaths.get(i).toNode(aSubj, aCurrObj, theContext);
                    aSubj = aCurrObj;
                }

                aNode.join(aCurr);
            }

            // The start is recomputed because the loop advanced aSubj to the last hop variable,
            // while the modifier must span the whole sequence from its first start to its end.
            return applyMod(aNode.build(), mIsInverse ? theObj : theSubject, aObj, theContext);
        }

        public String toString() {
            return mPaths.stream()
                         .map(Object::toString)
                         .collect(Collectors.joining(" / ", (mIsInverse ? "^" : "") + "(", ")")) + (mMod == null ? "" : mMod);
        }
    }
}
