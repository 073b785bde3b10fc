/*
 * Models a path search in a query plan: a subplan (mPath), a path variable, start and end
 * terminals, and settings for shortest-only, cyclic, reversed, a maximum length and a result
 * limit. Nodes are made through the nested builder. Its createNode derives the assured variables
 * from the path variable and both terminal variables, while the subject, predicate, object and
 * context variable sets come from the subplan. toBuilder feeds every setting back into a fresh
 * builder so a changed node can be rebuilt, while copy shares the same subplan and terminals.
 * getSortType and toString branch on the kind of terminal through PathTerminalVisitor.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.Set;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

final class PathPlanNodeImpl extends AbstractPlanNode implements PathPlanNode {

    private final Variable mPathVar;
    private final PathTerminal mPathStart;
    private final PathTerminal mPathEnd;
    private final boolean mShortest;
    private final PlanNode mPath;
    private final int mLengthLimit;
    private final long mLimit;
    private final boolean mReversed;
    private final boolean mCyclic;
    private final Evaluation mEval;

    private PathPlanNodeImpl(final PlanNode thePath, final Variable thePathVar, final PathTerminal thePathStart, final PathTerminal thePathEnd, final boolean theShortest, final boolean theCyclic, final int theLengthLimit, final long theLimit, final boolean theReversed, final Evaluation theEval, double theCost, final Cardinality theCardinality, final ImmutableSet<Integer> theAssuredVars) {
        // The subplan's four position variable sets become this node's own, and theAssuredVars
        // fills both of the last two base constructor slots.
        super(theCost,
              theCardinality,
              thePath.getSubjectVars(),
              thePath.getPredicateVars(),
              thePath.getObjectVars(),
              thePath.getContextVars(),
              theAssuredVars,
              theAssuredVars);
        mPath = thePath;
        mPathVar = thePathVar;
        mPathStart = thePathStart;
        mPathEnd = thePathEnd;
        mShortest = theShortest;
        mCyclic = theCyclic;
        mLengthLimit = theLengthLimit;
        mLimit = theLimit;
        mReversed = theReversed;
        mEval = theEval;
    }

    /**
     * Shallow copy: the subplan, terminals and path variable are the same objects as in the
     * source, and only the base class part goes through its own copy constructor.
     */
    private PathPlanNodeImpl(PathPlanNodeImpl thePathPlanNode) {
        super(thePathPlanNode);
        mPath = thePathPlanNode.mPath;
        mPathVar = thePathPlanNode.mPathVar;
        mPathStart = thePathPlanNode.mPathStart;
        mPathEnd = thePathPlanNode.mPathEnd;
        mShortest = thePathPlanNode.mShortest;
        mCyclic = thePathPlanNode.mCyclic;
        mLengthLimit = thePathPlanNode.mLengthLimit;
        mLimit = thePathPlanNode.mLimit;
        mReversed = thePathPlanNode.mReversed;
        mEval = thePathPlanNode.mEval;
    }

    @Override
    public boolean isReversed() {
        return mReversed;
    }

    public Evaluation getEvaluation() {
        return mEval;
    }

    @Override
    public boolean isCyclic() {
        return mCyclic;
    }

    @Override
    public boolean isShortest() {
        return mShortest;
    }

    @Override
    public Set<Integer> getBoundVars() {
        // Bound variables are exactly the assured ones; for a builder-made node these are the path
        // variable plus the start and end terminal variables.
        return getAssuredVars();
    }

    @Override
    public int getMaxLength() {
        return mLengthLimit;
    }

    @Override
    public long getLimit() {
        return mLimit;
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Path;
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof PathPlanNodeImpl;
    }

    /**
     * Accepts any PathPlanNode, not only this class, and compares path variable, terminals,
     * subplan, shortest, length limit, reversed and cyclic before deferring to the base class.
     * mLimit and mEval take no part, so nodes differing only in those count as equal when the base
     * check agrees.
     */
    @Override
    public boolean equals(final Object theObj) {
        if (theObj == null) {
            return false;
        }
        else if (theObj == this) {
            return true;
        }
        else if (theObj instanceof PathPlanNode) {
            PathPlanNode aNode = (PathPlanNode) theObj;
            return mPathVar.equals(aNode.getPathVariable())
                && mPathStart.equals(aNode.getPathStart())
                && mPathEnd.equals(aNode.getPathEnd())
                && mPath.equals(aNode.getPath())
                && mShortest == aNode.isShortest()
                && mLengthLimit == aNode.getMaxLength()
                && mReversed == aNode.isReversed()
                && mCyclic == aNode.isCyclic()
                && super.equals(theObj);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so two equal instances of this class hash
        // alike.
        return Objects.hashCode(mPath, mPathVar, mPathStart, mPathEnd, mShortest, mLengthLimit, mReversed, mCyclic);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        SortType aSortType = getSortType();

        // Produces, for example, ShortestCyclicPaths[card](pathVar, start -> end, sort=keys,
        // length limit=n, cost=c). The sort part appears only when the start terminal yields a
        // sorted type.
        sb.append(mShortest ? "Shortest" : "All");
        sb.append(isCyclic() ? "Cyclic" : "");
        sb.append("Paths");
        sb.append('[')
                .append(getCardinality()).append(']');
        sb.append('(');
        sb.append(getPathVariable()).append(", ");
        renderTerminal(getPathStart(), sb);
        sb.append(" -> ");
        renderTerminal(getPathEnd(), sb);

        if (aSortType != null && aSortType.isSorted()) {
            sb.append(", sort=").append(aSortType.getSortKeys());
        }

        // The builder's default maximum length is Integer.MAX_VALUE, which passes this test, so
        // only a negative length omits the clause.
        if (mLengthLimit >= 0) {
            sb.append(", length limit=").append(mLengthLimit);
        }

        sb.append(", cost=").append(getCost());

        sb.append(')');

        return sb.toString();
    }

    private void renderTerminal(final PathTerminal theTerminal, final StringBuilder theBuilder) {
        // Every terminal kind prints its variable through Expressions.variable; only a constant
        // terminal also prints " = " and its constant.
        theTerminal.accept(new PathTerminalVisitor<Void>() {
            @Override
            public Void visit(final VariablePathTerminal theTerminal) {
                theBuilder.append(Expressions.variable(theTerminal.getVariable()));
                return null;
            }

            @Override
            public Void visit(final ConstantPathTerminal theTerminal) {
                theBuilder.append(Expressions.variable(theTerminal.getVariable()));
                theBuilder.append(" = ");
                theBuilder.append(theTerminal.getConstant());
                return null;
            }

            @Override
            public Void visit(final PatternPathTerminal theTerminal) {
                theBuilder.append(Expressions.variable(theTerminal.getVariable()));
                return null;
            }
        });
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Variable getPathVariable() {
        return mPathVar;
    }

    @Override
    public PathTerminal getPathStart() {
        return mPathStart;
    }

    @Override
    public PathTerminal getPathEnd() {
        return mPathEnd;
    }

    @Override
    public PlanNode getPath() {
        return mPath;
    }

    public SortType getSortType() {
        // The result depends only on the start terminal, and whenever it is sorted, the sort key
        // is the start terminal's variable.
        return mPathStart.accept(new PathTerminalVisitor<SortType>() {
            @Override
            public SortType visit(final VariablePathTerminal theTerminal) {
                // Sorted by the start variable only when the subplan's sort type is compatible
                // with it; otherwise the node is unsorted.
                int aStartVar = theTerminal.getVariable();
                return mPath.getSortType().isCompatible(aStartVar)
                       ? SortType.by(aStartVar)
                       : SortType.UNSORTED;
            }

            @Override
            public SortType visit(final ConstantPathTerminal theTerminal) {
                // A constant start is reported as sorted by its variable without consulting the
                // subplan.
                return SortType.by(theTerminal.getVariable());
            }

            @Override
            public SortType visit(final PatternPathTerminal theTerminal) {
                // Same test as for a variable start, but made against the terminal's own pattern
                // instead of the subplan.
                int aStartVar = theTerminal.getVariable();
                return theTerminal.getPattern().getSortType().isCompatible(aStartVar)
                       ? SortType.by(aStartVar)
                       : SortType.UNSORTED;
            }
        });
    }

    @Override
    public PathPlanNodeBuilder toBuilder() {
        // Passes every setting, plus cardinality and cost, to a fresh builder. The assured and
        // position variable sets are not passed; createNode derives them again from these values.
        return new PathPlanNodeBuilderImpl()
                .path(mPath)
                .pathVariable(mPathVar)
                .pathStart(mPathStart)
                .pathEnd(mPathEnd)
                .shortest(mShortest)
                .cyclic(mCyclic)
                .maxLength(mLengthLimit)
                .limit(mLimit)
                .reversed(mReversed)
                .evaluation(mEval)
                .cardinality(getCardinality())
                .cost(getCost());
    }

    public PathPlanNode copy() {
        return new PathPlanNodeImpl(this);
    }

    /**
     * Collects a path node's settings; each setter stores its value and returns this builder so
     * calls can be chained.
     */
    static final class PathPlanNodeBuilderImpl extends AbstractPlanNodeBuilder<PathPlanNode> implements PathPlanNodeBuilder {
        private Variable mPathVar;
        private PathTerminal mPathStart;
        private PathTerminal mPathEnd;
        private boolean mShortest;
        private PlanNode mPath;
        private Evaluation mEval;
        /**
         * Defaults: maximum length and limit start at their type's maximum, and shortest, cyclic
         * and reversed start false.
         */
        private int mLengthLimit = Integer.MAX_VALUE;
        private long mLimit = Long.MAX_VALUE;
        private boolean mCyclic = false;
        private boolean mReversed = false;

        @Override
        public PathPlanNodeBuilder reversed(final boolean theReversed) {
            mReversed = theReversed;

            return this;
        }

        @Override
        public PathPlanNodeBuilder path(final PlanNode theNode) {
            mPath = theNode;
            return this;
        }

        @Override
        public PathPlanNodeBuilder shortest(final boolean theShortest) {
            mShortest = theShortest;
            return this;
        }

        @Override
        public PathPlanNodeBuilder cyclic(final boolean theCyclic) {
            mCyclic = theCyclic;
            return this;
        }

        @Override
        public PathPlanNodeBuilder pathVariable(final Variable theVariable) {
            mPathVar = theVariable;
            return this;
        }

        @Override
        public PathPlanNodeBuilder pathStart(final PathTerminal theTerminal) {
            mPathStart = theTerminal;
            return this;
        }

        @Override
        public PathPlanNodeBuilder pathEnd(final PathTerminal theTerminal) {
            mPathEnd = theTerminal;
            return this;
        }

        @Override
        public PathPlanNodeBuilder maxLength(final int theLimit) {
            mLengthLimit = theLimit;
            return this;
        }

        @Override
        public PathPlanNodeBuilder limit(final long theLimit) {
            mLimit = theLimit;
            return this;
        }

        @Override
        public PathPlanNodeBuilder evaluation(final Evaluation theEval) {
            mEval = theEval;
            return this;
        }

        @Override
        public PathPlanNodeBuilder cost(final double theCost) {
            // Narrows the inherited setter's return type so a chain can continue with
            // path-specific setters; cardinality below does the same.
            return (PathPlanNodeBuilder) super.cost(theCost);
        }

        @Override
        public PathPlanNodeBuilder cardinality(final Cardinality theCardinality) {
            return (PathPlanNodeBuilder) super.cardinality(theCardinality);
        }

        protected PathPlanNode createNode() {
            // The assured set is the path variable's name parsed as an int plus both terminal
            // variables. ImmutableSet.of drops duplicates, so a name "3" with start 5 and end 5
            // gives {3, 5}. A non-numeric name makes Integer.valueOf throw NumberFormatException.
            return new PathPlanNodeImpl(mPath, mPathVar, mPathStart, mPathEnd, mShortest, mCyclic, mLengthLimit, mLimit, mReversed, mEval, mCost, mCardinality, ImmutableSet.of(Integer.valueOf(mPathVar.getName()), mPathStart.getVariable(), mPathEnd.getVariable()));
        }

        @Override
        protected void validate() {
            super.validate();

            // The subplan, start and end must be set before a node is built, otherwise checkState
            // throws IllegalStateException with the given message.
            Preconditions.checkState(mPath != null, "You must specify a path expression for this path");
            Preconditions.checkState(mPathStart != null, "You must specify the start expression for this path");
            Preconditions.checkState(mPathEnd != null, "You must specify the end expression for this path");
        }
    }
}
