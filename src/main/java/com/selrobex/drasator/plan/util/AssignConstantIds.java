/*
 * Walks a query plan tree and rebuilds each node so that its constants carry dictionary IDs,
 * adding values the dictionary does not yet hold. Node terms go through assignID. Filter, bind,
 * order, projection, group and join expressions are wrapped in a Root and walked by the nested
 * AssignConstant visitor, which swaps constants in place and sends EXISTS subplans back through
 * this same transformer. Scan cardinalities are reset to UNKNOWN unless the transformer was built
 * to preserve them. Materialized solution sources are always handled with a preserving
 * transformer.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.Mappings;
import com.selrobex.drasator.index.dictionary.ValueInliner;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MaterializedSolutionsPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Replaces the constants in the tree with their IDs; adds the terms to the dictionary if they
 * are unknown.
 */
public class AssignConstantIds extends TransformingPlanNodeVisitor {

    private final MappingDictionary mDictionary;

    /**
     * One expression visitor is kept per transformer and holds a back reference to it, so nested
     * EXISTS plans use the same dictionary and cardinality setting.
     */
    private final AssignConstant mExprVisitor;

    /**
     * Set only through assignAndPreserveCardinality; the plain assign entry points leave it false.
     */
    private final boolean mPreserveCardinality;

    protected AssignConstantIds(MappingDictionary theDictionary) {
        this(theDictionary, false);
    }

    private AssignConstantIds(MappingDictionary theDictionary, boolean thePreserveCardinality) {
        mDictionary = theDictionary;
        mExprVisitor = new AssignConstant(mDictionary, this);
        mPreserveCardinality = thePreserveCardinality;
    }

    /**
     * Only the node tree is rewritten; the dataset and variable info are carried over unchanged
     * into the new Plan.
     */
    public static Plan assign(Plan thePlan, MappingDictionary theDict) {
        return Plan.create(assign(thePlan.getNode(), theDict), thePlan.getQueryDataset(), thePlan.getVarInfo());
    }

    public static Plan assignAndPreserveCardinality(Plan thePlan, MappingDictionary theDict) {
        return Plan.create(assignAndPreserveCardinality(thePlan.getNode(), theDict), thePlan.getQueryDataset(), thePlan.getVarInfo());
    }

    public static PlanNode assign(PlanNode theNode, MappingDictionary theDict) {
        return transform(theNode, new AssignConstantIds(theDict));
    }

    public static PlanNode assignAndPreserveCardinality(PlanNode theNode, MappingDictionary theDict) {
       return transform(theNode, new AssignConstantIds(theDict, true));
    }

    /**
     * IRIs are tried first through Mappings.toID, which needs no dictionary call. Any result other
     * than -3L is used as the ID, and nothing is added to the dictionary. Non-IRIs, and IRIs for
     * which toID returns -3L, are added to the dictionary, which returns their ID.
     */
    private static Constant getOrAddID(Constant theConstant, MappingDictionary theDictionary) {
        Value aVal = theConstant.getValue().value();
        long aID;

        // Save a dictionary lookup by reversing the ID
        aID = aVal instanceof IRI ? Mappings.toID((IRI) aVal) : -3L;

        if (aID != -3L) {
            return Expressions.constant(aVal, aID);
        }

        aID = theDictionary.add(aVal);

        // Inlined IDs carry their own value; read it back from the dictionary
        if (ValueInliner.isInlined(aID)) {
            // Replacing aVal here means the returned constant holds the value the dictionary keeps
            // for that ID, not necessarily the one it was given.
            aVal = theDictionary.getValue(aID);
        }

        return Expressions.constant(aVal, aID);
    }

    /**
     * Constants are the only terms that receive IDs. Embedded triple patterns are rebuilt,
     * recursing into subject, predicate, object and context, so nested patterns get IDs at every
     * depth. All other terms, such as variables, come back as the same object.
     */
    protected QueryTerm assignID(QueryTerm theQueryTerm) {
        if (theQueryTerm instanceof Constant) {
            Constant aConstant = (Constant) theQueryTerm;

            // Constants with an index of -3 or lower have no ID yet
            if(aConstant.getIndex() <= -3L){
                return getOrAddID(aConstant, mDictionary);
            }

            return aConstant;
        }

        if (theQueryTerm instanceof EmbeddedTriplePattern) {
            EmbeddedTriplePattern embTp = (EmbeddedTriplePattern) theQueryTerm;

            // A new pattern is built even when none of its four terms changed.
            return new EmbeddedTriplePattern(assignID(embTp.getSubject()),
                            assignID(embTp.getPredicate()),
                            assignID(embTp.getObject()),
                            assignID(embTp.getContext()));
        }
        else {
            return theQueryTerm;
        }
    }

    /**
     * Wrapping in a Root gives even the top expression a parent, so a bare constant such as
     * FILTER(true) can be replaced through getParent().replaceArg. The cast returns whatever now
     * sits under the root, which keeps type T when a Constant is swapped for another Constant.
     */
    private <T extends Expression> T setIDs(T theExpression) {
        Root aRoot = new Root(theExpression);
        aRoot.accept(mExprVisitor);
        return (T) aRoot.getArg();
    }

    public MappingDictionary getDictionary() {
        return mDictionary;
    }


    @Override
    public ScanNode transform(ScanNode theNode) {
        return theNode.toBuilder()
                      .subject(assignID(theNode.getSubject()))
                      .predicate(assignID(theNode.getPredicate()))
                      .object(assignID(theNode.getObject()))
                      .context(assignID(theNode.getContext()))
                      .order(theNode.getOrder())
                      .sortType(theNode.getSortType())
                      .cardinality(mPreserveCardinality ? theNode.getCardinality() : Cardinality.UNKNOWN)
                      .build();
    }

    @Override
    public ReasoningPlanNode transform(ReasoningPlanNode theNode) {
        return theNode.toBuilder()
                      .terms(Lists.transform(theNode.getTerms(), this::assignID))
                      .arg(transform(theNode.getArg(), this))
                      .build();
    }

    @Override
    public PathPlanNode transform(PathPlanNode theNode) {
        // Constant terminals get an ID. Pattern terminals have their whole pattern subplan run
        // through this transformer. Variable terminals are returned unchanged.
        PathTerminalVisitor<PathTerminal> aAssigner = new PathTerminalVisitor<PathTerminal>() {
            @Override
            public PathTerminal visit(ConstantPathTerminal theTerminal) {
                return new ConstantPathTerminal(theTerminal.getVariable(), (Constant) assignID(theTerminal.getConstant()));
            }

            @Override
            public PathTerminal visit(PatternPathTerminal theTerminal) {
                return new PatternPathTerminal(theTerminal.getVariable(),
                                               TransformingPlanNodeVisitor.transform(theTerminal.getPattern(), AssignConstantIds.this));
            }

            @Override
            public PathTerminal visit(VariablePathTerminal theTerminal) {
                return theTerminal;
            }
        };

        return theNode.toBuilder()
                      .pathStart(theNode.getPathStart().accept(aAssigner))
                      .pathEnd(theNode.getPathEnd().accept(aAssigner))
                      .path(transform(theNode.getPath(), this))
                      .build();
    }

    @Override
    public PropertyPathPlanNode transform(PropertyPathPlanNode theNode) {
        // Start nodes are optional in the evaluation info; a null stays null and is passed back
        // into the rebuilt info as it is.
        PlanNode startPattern = theNode.getEvaluationInfo().getPathStartNodes();
        if (startPattern != null) {
            startPattern = transform(startPattern, this);
        }

        return theNode.toBuilder()
                      .pathStart(assignID(theNode.getPathStart()))
                      .pathEnd(assignID(theNode.getPathEnd()))
                      .context(assignID(theNode.getContext()))
                      .path(transform(theNode.getPath(), this))
                      .evaluationInfo(theNode.getEvaluationInfo()
                                             .toBuilder()
                                             .startPattern(startPattern)
                                             .build())
                      .build();
    }

    /**
     * Convert {@code theSource} for the specific implementation.  This implementation will assign the constant IDs.
     *
     * @param theSource the source element to transform
     * @param <T>       the type of internal source
     * @return the transformed source
     */
    protected <T extends Expression> T transformProjectionElement(T theSource) {
        return setIDs(theSource);
    }

    /**
     * Each element keeps its target and only has its source expression rewritten, through the
     * overridable transformProjectionElement hook.
     */
    protected Projection transformProjection(Projection theProjection) {
        return theProjection.transform(pe -> new ProjectionElement(transformProjectionElement(pe.getProjectionSource()), pe.getProjectionTarget()));
    }

    @Override
    public ProjectionPlanNode transform(ProjectionPlanNode theNode) {
        return theNode.toBuilder()
                      .projection(transformProjection(theNode.getProjection()))
                      .arg(transform(theNode.getArg(), this))
                      .build();
    }

    @Override
    public OrderPlanNode transform(OrderPlanNode theNode) {
        return theNode.toBuilder()
                      .arg(transform(theNode.getArg(), this))
                      .orderBy(Lists.transform(theNode.getOrder(),
                                               o -> o.isAscending() ? OrderBy.asc(setIDs(o.getExpression()))
                                                                    : OrderBy.desc(setIDs(o.getExpression())))).build();
    }

    @Override
    public ModifyPlanNode transform(ModifyPlanNode theNode) {
        // Insert and delete templates are optional and are transformed only when present. The cast
        // holds because a projection node is transformed by the ProjectionPlanNode overload. The
        // where clause is always transformed.
        ModifyPlanNode.ModifyPlanNodeBuilder aBuilder = theNode.toBuilder();

        if (theNode.getInsert() != null) {
            aBuilder = aBuilder.insert((ProjectionPlanNode) transform(theNode.getInsert(), this));
        }

        if (theNode.getDelete() != null) {
            aBuilder = aBuilder.delete((ProjectionPlanNode) transform(theNode.getDelete(), this));
        }
        return aBuilder.where(transform(theNode.getWhere(), this))
                       .build();
    }

    @Override
    public JoinPlanNode transform(JoinPlanNode theNode) {
        JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
        binaryVisit(theNode, aBuilder);

        // A join may have no constraint; a null one is left out of the builder.
        if (theNode.getConstraint() != null) {
            aBuilder = aBuilder.constraint(setIDs(theNode.getConstraint()));
        }

        return aBuilder.build();
    }

    @Override
    public GroupPlanNode transform(GroupPlanNode theNode) {
        return theNode.toBuilder()
                      .arg(transform(theNode.getArg(), this))
                      .withAggregates(Maps.transformValues(theNode.getAggregates(), this::setIDs))
                      .build();
    }

    @Override
    public FilterPlanNode transform(FilterPlanNode theNode) {
        return theNode.toBuilder()
                      .arg(transform(theNode.getArg(), this))
                      .constraint(setIDs(theNode.getConstraint()))
                      .build();
    }

    @Override
    public BindPlanNode transform(BindPlanNode theNode) {
        return theNode.toBuilder()
                      .arg(transform(theNode.getArg(), this))
                      .bindAll(Maps.transformValues(theNode.getBindings(), this::setIDs))
                      .build();
    }

    @Override
    public ServicePlanNode transform(ServicePlanNode theNode) {
        // The service term always goes through assignID. A query with a plan-node body then
        // assigns IDs inside that body itself, using this transformer's dictionary.
        ServiceQuery.ServiceQueryBuilder aQueryBuilder = theNode.getQuery()
                                                   .toBuilder()
                                                   .serviceTerm(assignID(theNode.getQuery().serviceTerm()));
        if (theNode.getQuery() instanceof PlanNodeBodyServiceQuery) {
            aQueryBuilder = ((PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder) aQueryBuilder).assignIDs(mDictionary);
        }
        return theNode.toBuilder()
                      .query(aQueryBuilder.build())
                      .context(assignID(theNode.getContext()))
                      .build();
    }

    @Override
    protected PlanNode transform(MaterializedSolutionsPlanNode theNode) {
        // The source is always rewritten with cardinality kept, whatever this instance's flag,
        // using a new transformer over the same dictionary.
        return theNode.toBuilder()
                      .source(assignAndPreserveCardinality(theNode.getSource(), mDictionary))
                      .build();
    }

    /**
     * Expression visitor that replaces constants and EXISTS nodes through their parent, so it must
     * be run from the Root built in setIDs.
     */
    private static final class AssignConstant extends ParentAwareExpressionVisitor {

        private final MappingDictionary mDictionary;

        private final AssignConstantIds mPlanNodeTransformer;

        AssignConstant(MappingDictionary theDictionary, AssignConstantIds thePlanNodeTransformer) {
            mDictionary = theDictionary;
            mPlanNodeTransformer = thePlanNodeTransformer;
        }

        @Override
        public void visit(Constant theConstant) {
            // Constants that already carry an ID are left in place, so running the pass twice does
            // not add values again.
            if(theConstant.getIndex() <= -3L){
                getParent().replaceArg(theConstant, getOrAddID(theConstant, mDictionary));
            }
        }

        @Override
        public void visit(Exists theExpr) {
            // The subplan inside EXISTS goes through the outer transformer, so it gets the same
            // dictionary and the same cardinality handling as the enclosing plan.
            getParent().replaceArg(theExpr, Expressions.exists(TransformingPlanNodeVisitor.transform(theExpr.getNode(), mPlanNodeTransformer)));
        }
    }
}
