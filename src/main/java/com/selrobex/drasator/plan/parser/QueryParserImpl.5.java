package com.selrobex.drasator.plan.parser;
import com.selrobex.common.base.Strings2;
import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.query.parser.sparql.AbstractASTVisitor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingsClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstruct;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDatasetClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDescribe;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEmbeddedTriplePattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHavingClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLimit;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMaxLength;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOffset;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOrderClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathSpec;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathTerminal;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSelect;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSelectQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVarOrBlankNodeOrIriOrLit;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTWhereClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.describe.DefaultDescribeStrategy;
import com.selrobex.drasator.plan.describe.DescribeRegistry;
import com.selrobex.drasator.plan.describe.DescribeStrategy;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.ScanCollector;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.Hints;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

public final class QueryParserImpl implements QueryParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryParserImpl.class);

    private final PlanContext mPlanContext;

    /**
     * The visitor's data argument is unused in these calls. This constant marks that null is
     * passed on purpose.
     */
    private static final Object NO_DATA = null;

    public static final class GeneratePlan extends VariableBuilder {

        /** The plan context */
        private final PlanContext mPlanContext;

        private final ExpressionBuilder mExprBuilder;

        /**
         * Hints found in the query preamble, if any.
         */
        private Map<String, Hint<?>> mPreambleHints;

        private boolean mTopLevel = true;

        /**
         * Replaces the first occurrence of a given argument node in a plan tree with a new node.
         */
        private static final class ReplaceArg extends TransformingPlanNodeVisitor {
            private final PlanNode mArgToReplace;

            private final PlanNode mNewArg;

            private boolean mReplaced = false;

            ReplaceArg(PlanNode theArgToReplace, PlanNode theNewArg) {
                mArgToReplace = theArgToReplace;
                mNewArg = theNewArg;
            }

            @Override
            protected PlanNode naryTransform(NaryPlanNode theNode) {
                currentParent(theNode);

                int i = 0;
                PlanNode[] aMutatedChildren = new PlanNode[theNode.getChildNodes().size()];

                for (PlanNode aChild : theNode.getChildNodes()) {
                    // Matching is by identity, so an equal but distinct node is not replaced.
                    if (aChild == mArgToReplace) {
                        mReplaced = true;
                        aMutatedChildren[i++] = mNewArg;
                        continue;
                    }

                    // Once a replacement has happened, later siblings are copied unchanged and not
                    // visited, so at most one occurrence is replaced.
                    if (!mReplaced) {
                        aChild.accept(this);
                        // After accept, mNode holds the transformed child.
                        aMutatedChildren[i++] = mNode;
                        continue;
                    }

                    aMutatedChildren[i++] = aChild;
                }

                resetParent();

                return theNode.toBuilder().children(new ArrayIterable(aMutatedChildren)).build();
            }

            @Override
            protected PlanNode unaryTransform(UnaryPlanNode theNode) {
                if (theNode.getArg() == mArgToReplace) {
                    mReplaced = true;
                    return theNode.toBuilder().arg(mNewArg).build();
                }

                return super.unaryTransform(theNode);
            }

            @Override
            protected PlanNode binaryTransform(BinaryPlanNode theNode) {
                if (theNode.getLeft() == mArgToReplace) {
                    mReplaced = true;
                    return theNode.toBuilder().left(mNewArg).build();
                }

                if (theNode.getRight() == mArgToReplace) {
                    mReplaced = true;
                    return theNode.toBuilder().right(mNewArg).build();
                }

                BinaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();

                currentParent(theNode);

                aBuilder.getLeft().accept(this);
                PlanNode aNode = mNode;

                // only descend into the right side if the left side did not contain the node to replace
                if (!mReplaced) {
                    aBuilder.getRight().accept(this);
                }
                else {
                    // mNode is set to the untouched right side so the builder call below works for
                    // both branches.
                    mNode = aBuilder.getRight();
                }

                aBuilder.left(aNode).right(mNode);

                resetParent();

                return aBuilder.build();
            }
        }

        @Override
        public Object visit(ASTEmbeddedTriplePattern node, Object data) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("ASTEmbeddedTriplePattern node:\n{}", node.dump(""));
            }

            // Children 0, 1 and 2 are the subject, predicate and object of the embedded triple.
            QueryTerm subject = (QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
            QueryTerm predicate = (QueryTerm) node.jjtGetChild(1).jjtAccept(this, NO_DATA);
            QueryTerm object = (QueryTerm) node.jjtGetChild(2).jjtAccept(this, NO_DATA);

            return createEmbeddedTriplePattern(subject, predicate, object);
        }

        @Override
        public QueryTerm visit(ASTVarOrBlankNodeOrIriOrLit node, Object data) {
            return (QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
        }

        @Override
        public PlanNode visit(final ASTConstruct node, Object where) throws VisitorException {
            PlanNode aArg = (PlanNode) where;
            final Iterable<ScanNode> aBGP;

            if (node.jjtGetNumChildren() > 0) {
                ScopeNode aProjectionScope = gatherChildren(node, 0);

                aBGP = aProjectionScope.getScans();
            }
            else {
                // shorthand CONSTRUCT WHERE: the template is the basic graph pattern of the WHERE clause
                final ScanCollector scanCollector = new ScanCollector() {
                    @Override
                    public void visit(SingletonNode theNode) {
                        // no-op
                    }

                    @Override
                    public void visit(ScopeNode theNode) {
                        if (theNode.getContext() != null) {
                            defaultVisit(theNode);
                        }
                        for (PlanNode aNode : theNode.getAllNodes()) {
                            aNode.accept(this);
                        }
                    }

                    @Override
                    public void visitJoin(JoinPlanNode theNode) {
                        if (theNode.getOuterType() != OuterType.None) {
                            defaultVisit(theNode);
                        }

                        theNode.getLeft().accept(this);
                        theNode.getRight().accept(this);
                    }

                    @Override
                    public void visit(ScanNode theNode) {
                        if (theNode.getContext() != null) {
                            defaultVisit(theNode);
                        }
                        super.visit(theNode);
                    }

                    @Override
                    protected void defaultVisit(PlanNode theNode) {
                        throw new QueryParseException("can not use shorthand CONSTRUCT: graph pattern in WHERE clause is not a basic pattern.");
                    }
                };

                aArg.accept(scanCollector);

                aBGP = scanCollector.getScans();
            }

            Map<Integer, Expression> aBindings = Maps.newHashMapWithExpectedSize(3);
            Projection aProjection = triplePatternsToProjection(aBGP, aBindings, UpdateBuilder.GraphTemplate.CONSTRUCT);

            // With no template triples and no bindings there is nothing to construct, so the whole
            // query becomes an empty plan.
            if (aBindings.isEmpty() && aProjection.size() == 0) {
                return PlanNodes.empty();
            }
            else {

                if (!aBindings.isEmpty()) {
                    // The bind is placed below the projection, because the projection refers to
                    // the variable ids created for non-variable template terms.
                    aArg = PlanNodes.bind().bindAll(aBindings).arg(aArg).build();
                }

                aArg = PlanNodes.projection(aProjection).arg(aArg).build();

                if (!node.isWildcard()) {
                    aArg = PlanNodes.reduced(aArg);
                }

                return aArg;
            }
        }

        @Override
        public DescribePlanNode visit(final ASTDescribe node, Object where) throws VisitorException {
            PlanNode aArg = (PlanNode) where;

            Map<Integer, Expression> aBindings = Maps.newHashMapWithExpectedSize(node.jjtGetNumChildren());

            ProjectionExpression.Builder aProjExprBuilder = ProjectionExpression.builder();

            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                Expression aExpr = mExprBuilder.toExpression(node.jjtGetChild(i));

                if (aExpr instanceof Variable) {
                    aProjExprBuilder.add(((Variable) aExpr).getName());
                }
                else {
                    // Describe targets that are not variables, such as IRIs, are bound to a fresh
                    // variable so they can be projected. The random suffix keeps the generated
                    // name apart from user variable names.
                    int aName = getVarInfoBuilder().addVar("_describe_" + Strings2.getRandomString(8));

                    aBindings.put(aName, aExpr);

                    aProjExprBuilder.add(aName);
                }
            }

            if (!aBindings.isEmpty()) {
                aArg = PlanNodes.bind().bindAll(aBindings).arg(aArg).build();
            }

            // A wildcard DESCRIBE also projects the subject, predicate, object and context
            // variables.
            if (node.isWildcard()) {
                aProjExprBuilder.add(getVarInfoBuilder().getVarId("subject"),
                                     getVarInfoBuilder().getVarId("predicate"),
                                     getVarInfoBuilder().getVarId("object"),
                                     getVarInfoBuilder().getVarId("context"));
            }

            // The strategy comes from the preamble hint first. If that is missing, it comes from
            // the plan context, and otherwise the default strategy is used. The supplier is only
            // evaluated when the hint is absent.
            return PlanNodes.describe(PlanNodes.projection(Projection.project(aProjExprBuilder.build()), aArg))
                            .strategy(getDescribeStrategy(Hints.getHintValue(mPreambleHints, CoreHints.DESCRIBE_STRATEGY),
                                                          () -> getDescribeStrategy(mPlanContext.get(Plans.DESCRIBE), DefaultDescribeStrategy::new)))
                            .vars(getVarInfoBuilder().getVarId("subject"),
                                  getVarInfoBuilder().getVarId("predicate"),
                                  getVarInfoBuilder().getVarId("object"),
                                  getVarInfoBuilder().getVarId("context")).build();
        }

        private DescribeStrategy getDescribeStrategy(String theStrategyName, Supplier<DescribeStrategy> theDefault) {

            // A null or empty name falls back to the default instead of a registry lookup.
            if (Strings.isNullOrEmpty(theStrategyName)) {
                return theDefault.get();
            }

            return DescribeRegistry.get(theStrategyName);
        }

        @Override
        public PlanNode visit(final ASTSelectQuery node, final Object nothing) throws VisitorException {
            return query(node, node::getSelect, NO_DATA);
        }

        @Override
        public PlanNode visit(ASTPathQuery theQuery, Object theData) throws VisitorException {

            PathPlanNode aPathNode = parsePathQuery(theQuery);

            // The path plan is built up front and passed in as the query body. The query node
            // itself serves as its projection node, so getQueryType reports PATH.
            return query(theQuery, () -> theQuery, PlanNodes.projection(createPathProjection(aPathNode), aPathNode));
        }

        private PathPlanNode parsePathQuery(ASTPathQuery theQuery) {

            Node aViaClause = theQuery.getViaClause();

            PlanNode aVia = aViaClause == null ? null : (PlanNode) aViaClause.jjtAccept(this, NO_DATA);

            ASTPathSpec aPathSpec = (ASTPathSpec) theQuery.jjtGetChild(0);

            // Child 0 is the path spec. Any dataset clauses follow it, then the start terminal,
            // the end terminal and, at i + 2, the shortcut predicate or path used when there is no
            // via pattern.
            int i = 1;

            // skip any dataset clauses before the path terminals
            while (theQuery.jjtGetChild(i) instanceof ASTDatasetClause) {
                i++;
            }

            PathTerminal aPathStart = parsePathTerminal((ASTPathTerminal) theQuery.jjtGetChild(i), aVia, "Invalid path start: ");

            PathTerminal aPathEnd = parsePathTerminal((ASTPathTerminal) theQuery.jjtGetChild(i + 1), aVia, "Invalid path end: ");

            if (aPathStart.getVariable() == aPathEnd.getVariable()) {
                throw new QueryParseException("Start and end variables in a path query must be different");
            }

            Set<Integer> aViaVars = getDistinguishedVariables(theQuery.jjtGetChild(ASTWhereClause.class));

            // Variables that are not named, such as anonymous variables or blank nodes, would add
            // duplicate edges. The pattern is therefore projected onto its named variables and
            // made distinct.
            if (aVia != null && aVia.getAllVars().stream().anyMatch(v -> !aViaVars.contains(v))) {
                // There are some anonymous variables or blank nodes in the via pattern, so alter the pattern to remove these
                aVia = PlanNodes.distinct(PlanNodes.projection(Projection.project(ProjectionExpression.of(aViaVars)), aVia));
            }

            // A cyclic path between two constants must start and end at the same node.
            if (aPathSpec.isCyclic() && aPathStart instanceof ConstantPathTerminal && aPathEnd instanceof ConstantPathTerminal) {

                ConstantPathTerminal aStartConst = (ConstantPathTerminal) aPathStart;
                ConstantPathTerminal aEndConst = (ConstantPathTerminal) aPathEnd;

                if (!aStartConst.getConstant().equals(aEndConst.getConstant())) {
                    throw new QueryParseException("Start and end constants must be the same in a cyclic path query");
                }
            }

            if (aVia == null) {

                Object aShortcut = theQuery.jjtGetChild(i + 2).jjtAccept(this, NO_DATA);

                Variable aStart = Expressions.variable(aPathStart.getVariable());
                Variable aEnd = Expressions.variable(aPathEnd.getVariable());

                // A single predicate becomes the edge scan start -> predicate -> end.
                if (aShortcut instanceof QueryTerm) {
                    aVia = PlanNodes.scan(aStart, (QueryTerm) aShortcut, aEnd);
                }
                else if (aShortcut instanceof PropertyPath) {
                    aVia = ((PropertyPath) aShortcut).toNode(aStart, aEnd, null);
                    // More than two variables means the property path introduced intermediate
                    // variables. Only start and end are kept as edge endpoints.
                    if (aVia.getAllVars().size() > 2) {
                        // There are some anonymous variables or blank nodes in the via pattern, so alter the pattern to remove these
                        aVia = PlanNodes.distinct(PlanNodes.projection(Projection.project(aStart.getName(), aEnd.getName()), aVia));
                    }
                }
            }

            PathPlanNode.PathPlanNodeBuilder aPathBuilder = PlanNodes.path()
                                                        .path(aVia)
                                                        .pathVariable(createVariable("path"))
                                                        .pathStart(aPathStart)
                                                        .pathEnd(aPathEnd)
                                                        .shortest(aPathSpec.isShortest())
                                                        .cyclic(aPathSpec.isCyclic());

            ASTMaxLength aMaxLength = theQuery.jjtGetChild(ASTMaxLength.class);

            if (aMaxLength != null) {
                // Without a MAX LENGTH clause the builder's default length is left unchanged.
                aPathBuilder = aPathBuilder.maxLength(aMaxLength.getValue());
            }

            return aPathBuilder.evaluation(Hints.getHintValue(mPreambleHints, CoreHints.PATHS_EVALUATION)).build();
        }

        private Projection createPathProjection(PathPlanNode thePathNode) {

            // Projection order is the path variable first, then the start terminal's variables,
            // then the end terminal's variables.
            ProjectionExpression.Builder aBuilder = ProjectionExpression.builder()
                                                                        .add(thePathNode.getPathVariable().getName());

            collectVariables(thePathNode.getPathStart(), aBuilder::add);
            collectVariables(thePathNode.getPathEnd(), aBuilder::add);

            return Projection.project(aBuilder.build());
        }

        private void collectVariables(PathTerminal theTerminal, Consumer<Integer> theConsumer) {

            // The terminal variable is always emitted first. It is filtered out of the pattern
            // variables so it is not added twice.
            theConsumer.accept(theTerminal.getVariable());

            if (theTerminal instanceof PatternPathTerminal) {

                ((PatternPathTerminal) theTerminal).getPattern()
                                                   .getAllVars()
                                                   .stream()
                                                   .filter(v -> v != theTerminal.getVariable())
                                                   .forEach(theConsumer);
            }
        }

        /**
         * This collects ids of the named variables that occur anywhere under the node. Anonymous
         * variables are skipped.
         */
        private Set<Integer> getDistinguishedVariables(Node theNode) {

            Set<Integer> aVars = Sets.newHashSet();

            theNode.jjtAccept(new AbstractASTVisitor() {

                @Override
                public Object visit(ASTVar node, Object data) throws VisitorException {

                    if (!node.isAnonymous()) {
                        aVars.add(getVarInfoBuilder().getVarId(node.getName()));
                    }

                    return null;
                }
            }, null);

            return aVars;
        }

        private PathTerminal parsePathTerminal(ASTPathTerminal theTerminal, PlanNode theVia, String theMsg) {
            Variable aVar = visit((ASTVar) theTerminal.jjtGetChild(0), NO_DATA);
            // The terminal variable is always added to the projection, whether the terminal is a
            // variable, a pattern or a constant.
            getVarInfoBuilder().addToProjection(aVar.getName());
            // A terminal with only a variable is unconstrained.
            if (theTerminal.jjtGetNumChildren() == 1) {
                return new VariablePathTerminal(aVar.getName());
            }

            Object aSecondArg = theTerminal.jjtGetChild(1).jjtAccept(this, NO_DATA);

            PathTerminal aPathTerminal;

            if (aSecondArg instanceof PlanNode) {
                PlanNode aPattern = (PlanNode) aSecondArg;

                Set<Integer> aVars = getDistinguishedVariables(theTerminal.jjtGetChild(1));

                // This applies the same trimming of unnamed variables as the via pattern, so a
                // terminal pattern only yields bindings of its named variables.
                if (aPattern.getAllVars().stream().anyMatch(v -> !aVars.contains(v))) {
                    // There are some anonymous variables or blank nodes in the pattern, so alter the pattern to remove these
                    aPattern = PlanNodes.distinct(PlanNodes.projection(Projection.project(ProjectionExpression.of(aVars)), aPattern));
                }

                aPathTerminal = new PatternPathTerminal(aVar.getName(), aPattern);
            }
            else if (aSecondArg instanceof Constant) {
                aPathTerminal = new ConstantPathTerminal(aVar.getName(), (Constant) aSecondArg);
            }
            else {
                // Only a graph pattern or a constant may constrain a terminal. Anything else is
                // rejected, and the message prefix names which end failed.
                throw new QueryParseException(theMsg + " unexpected expression");
            }

            return aPathTerminal;
        }

        private SPARQLUtil.QueryType getQueryType(final Node theProjection) {
            // Only ASK queries have no projection node. Any projection that is not SELECT or a
            // path query is treated as a graph query (CONSTRUCT or DESCRIBE).
            if (theProjection == null) {
                return SPARQLUtil.QueryType.ASK;
            }
            else if (theProjection instanceof ASTSelect) {
                return SPARQLUtil.QueryType.SELECT;
            }
            else if (theProjection instanceof ASTPathQuery) {
                return SPARQLUtil.QueryType.PATH;
            }

            return SPARQLUtil.QueryType.GRAPH;
        }

        private PlanNode query(ASTQuery theQuery, Supplier<Node> theProjectionSupplier, Object theNode) throws VisitorException {

            Node aProjectionNode = theProjectionSupplier != null ? theProjectionSupplier.get() : null;

            SPARQLUtil.QueryType aQueryType = getQueryType(aProjectionNode);

            ASTWhereClause aWhereClause = theQuery.getWhereClause();

            // Subqueries reached through the WHERE clause see mTopLevel as false, so only the
            // outermost query takes LIMIT and OFFSET from the plan context. The saved value is
            // restored at the end, because this visitor is reused for nested queries.
            boolean aTopLevel = mTopLevel;

            mTopLevel = false;

            PlanNode aNode;

            // A prebuilt node, such as the path plan, takes the place of the WHERE clause, so the
            // clause is not visited again here.
            if (theNode != null) {
                aNode = (PlanNode) theNode;
            }
            else {
                aNode = aWhereClause == null ? PlanNodes.singleton() : (PlanNode) aWhereClause.jjtAccept(this, NO_DATA);
            }

            // ASK only needs to know whether one solution exists, so the WHERE plan is cut to
            // offset 0, limit 1 before grouping and the rest of the steps.
            if (aQueryType == SPARQLUtil.QueryType.ASK) {
                aNode = PlanNodes.slice(aNode, 0L, 1L);
            }

            ASTGroupClause aGroup = theQuery.getGroupClause();

            if (aGroup != null) {
                aNode = visit(aGroup, aNode);
            }

            if (aQueryType == SPARQLUtil.QueryType.SELECT) {
                // This runs after the explicit GROUP BY and before HAVING, so aggregates in the
                // select list without a GROUP BY still get a grouping node for HAVING to filter.
                aNode = insertImplicitGroups((ASTSelect) aProjectionNode, aNode);
            }

            ASTHavingClause aHaving = theQuery.getHavingClause();

            if (aHaving != null) {
                aNode = visit(aHaving, aNode);
            }

            ASTBindingsClause aValues = theQuery.getBindingsClause();

            if (aValues != null) {
                aNode = joinIfNecessary(aNode, visit(aValues, NO_DATA));
            }

            ASTOrderClause aOrder = theQuery.getOrderClause();

            if (aOrder != null) {
                aNode = applyOrder(aOrder, aNode);
            }

            if (aQueryType == SPARQLUtil.QueryType.SELECT) {
                aNode = (PlanNode) aProjectionNode.jjtAccept(this, aNode);
            }

            ASTLimit aLimitNode = theQuery.getLimit();
            // -1 means no limit. A slice is only added when there is a real limit or a positive
            // offset.
            long aLimit = -1;

            if (aLimitNode != null) {
                aLimit = aLimitNode.getValue();
            }

            // A limit in the plan context replaces the query's own LIMIT at top level. For
            // example, LIMIT 10 with a context limit of 100 gives a slice of 100.
            if (aTopLevel && mPlanContext.has(Plans.LIMIT)) {
                aLimit = mPlanContext.get(Plans.LIMIT);
            }

            ASTOffset aOffsetNode = theQuery.getOffset();
            long aOffset = 0;

            if (aOffsetNode != null) {
                aOffset = aOffsetNode.getValue();
            }

            if (aTopLevel && mPlanContext.has(Plans.OFFSET)) {
                aOffset = mPlanContext.get(Plans.OFFSET);
            }

            if (aOffset > 0 || aLimit != -1) {
                aNode = PlanNodes.slice().limit(aLimit).offset(aOffset).arg(aNode).build();
            }

            // CONSTRUCT and DESCRIBE templates are applied after the slice, so LIMIT and OFFSET
            // count WHERE solutions rather than generated triples. SELECT projection is applied
            // before the slice, so the limit counts projected rows.
            if (aQueryType == SPARQLUtil.QueryType.GRAPH) {
                aNode = (PlanNode) aProjectionNode.jjtAccept(this, aNode);
            }

            mTopLevel = aTopLevel;

            return aNode;
        }
    }
}
