package com.selrobex.drasator.plan.parser;

import com.selrobex.common.rdf.query.parser.sparql.AbstractASTVisitor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBaseDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCollection;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDatasetClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFalse;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphOrDefault;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphRefAll;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupCondition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHavingClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLimit;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNumericLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOffset;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathMod;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPrefixDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTProjectionElem;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRDFLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTrue;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnprefixedFunctionName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTWhereClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.SimpleNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.FindResult;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.rdfterm.BNodeFunction;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.security.ActionType;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.vocabs.RDF;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

public final class QueryParserImpl implements QueryParser {

    private final PlanContext mPlanContext;

    /**
     * Passed as visitor data wherever the child's visit does not need any input.
     */
    private static final Object NO_DATA = null;

    /**
     * Transforms a query AST into a plan
     *
     */
    public static final class GeneratePlan extends VariableBuilder {

        private final ExpressionBuilder mExprBuilder;

        @Override
        public GroupPlanNode visit(final ASTGroupClause node, final Object data) throws VisitorException {
            GroupPlanNode.GroupPlanNodeBuilder aGroup = PlanNodes.group();

            // The caller passes the plan for the pattern being grouped as data.
            final PlanNode aArg = (PlanNode)data;

            // group-by can take expressions.  For these, we'll create an EXPR variable and do a BIND(expr as ?var) first

            Map<Integer, Expression> aBindings = null;
            // The keys keep the order of the conditions, whether they are variables or aliases.
            List<Integer> aNames = Lists.newArrayListWithExpectedSize(node.jjtGetNumChildren());

            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                Node aGroupCondition = node.jjtGetChild(i);

                Expression aGroupByExpr = (Expression) aGroupCondition.jjtGetChild(0).jjtAccept(mExprBuilder, NO_DATA);

                if (aGroupByExpr instanceof Variable) {
                    aNames.add(((Variable) aGroupByExpr).getName());
                }
                else {
                    // an expression, start tracking

                    final Variable aAlias;

                    if (aGroupCondition.jjtGetNumChildren() > 1) {
                        aAlias = (Variable) aGroupCondition.jjtGetChild(1).jjtAccept(mExprBuilder, NO_DATA);
                    }
                    else {
                        aAlias = getNewVariable();
                    }

                    if (aBindings == null) {
                        aBindings = Maps.newHashMapWithExpectedSize(node.jjtGetNumChildren());
                    }

                    // The bindings are keyed by variable name. If two conditions use the same
                    // alias, the later expression replaces the earlier one, but both names stay in
                    // aNames.
                    aBindings.put(aAlias.getName(), aGroupByExpr);

                    aNames.add(aAlias.getName());
                }
            }

            // The BIND is only placed under the group when at least one condition was an
            // expression. Otherwise the group reads its input directly.
            if (aBindings != null) {

                // create a BIND node to do the expression projections

                PlanNode aProjected = PlanNodes.bind()
                                               .bindAll(aBindings)
                                               .arg(aArg)
                                               .build();

                aGroup.arg(aProjected)
                      .by(aNames);
            }
            else {
                aGroup.arg(aArg)
                      .by(aNames);
            }

            return aGroup.build();
        }

        @Override
        public PlanNode visit(final ASTHavingClause node, final Object data) throws VisitorException {

            PlanNode aArg = (PlanNode)data;

            GroupPlanNode.GroupPlanNodeBuilder aGroupBuilder = null;

            Expression aExpr = null;

            // All HAVING conditions are joined with AND and nest to the left. Conditions c1, c2
            // and c3 become and(and(c1, c2), c3).
            for (int i = 0; i < node.jjtGetChild(0).jjtGetNumChildren(); i++) {
                Expression aChildExpr = (Expression)node.jjtGetChild(0).jjtGetChild(i).jjtAccept(mExprBuilder, NO_DATA);

                aExpr = aExpr == null ? aChildExpr : Expressions.and(aExpr, aChildExpr);
            }

            // Each pass replaces one aggregate with a fresh anonymous variable and registers that
            // aggregate on the group under the variable's name. The search is repeated on the
            // rewritten expression until no aggregate is left, so the filter only sees plain
            // variables. For example, HAVING(SUM(?x) > 10) becomes a group aggregate ?v = SUM(?x)
            // and a filter ?v > 10.
            FindResult<Expression> aResult = Expressions.find(aExpr, expr -> expr instanceof Aggregate);
            while (aResult.isFound()) {
                final Variable aVar = getNewVariable();
                // aExpr is read back through the Root after the replacement, so the next search
                // and the final filter use the rewritten tree rather than the old reference.
                final Root aRoot = new Root(aExpr);
                aResult.getParent().replaceArg(aResult.get(), aVar);

                aExpr = aRoot.getArg();

                // The group node is only created or reopened once an aggregate is found. An
                // existing GroupPlanNode is extended, so its grouping keys are kept. Any other
                // input is wrapped in a new group with no keys.
                if (aGroupBuilder == null) {
                    if (aArg instanceof GroupPlanNode) {
                        aGroupBuilder = ((GroupPlanNode) aArg).toBuilder();
                    }
                    else {
                        aGroupBuilder = PlanNodes.group().arg(aArg);
                    }
                }

                aGroupBuilder.withAggregate(aVar.getName(), (Aggregate) aResult.get());

                aResult = Expressions.find(aExpr, expr -> expr instanceof Aggregate);
            }

            if (aGroupBuilder != null) {
                aArg = aGroupBuilder.build();
            }

            return PlanNodes.filter(aExpr, aArg);
        }

        @Override
        public PlanNode visit(final ASTWhereClause node, final Object data) throws VisitorException {
            // The incoming data is ignored, and the group pattern is visited with no data.
            return ((PlanNode)node.getGraphPatternGroup().jjtAccept(this, NO_DATA));
        }

        @Override
        public Object visit(final ASTPathMod node, final Object data) throws VisitorException {
            // Property path modifiers are rejected by this visitor.
            throw new UnsupportedOperationException();
        }

        @Override
        public Object visit(final ASTGroupCondition node, final Object data) throws VisitorException {
            // Reaching this visitor with this node kind is treated as a programming error rather
            // than a parse error.
            throw new AssertionError();
        }

        @Override
        public Object visit(final ASTProjectionElem node, final Object data) throws VisitorException {
            throw new AssertionError();
        }

        @Override
        public Object visit(final ASTLimit node, final Object data) throws VisitorException {
            throw new AssertionError();
        }

        @Override
        public Object visit(final ASTOffset node, final Object data) throws VisitorException {
            throw new AssertionError();
        }

        @Override
        public Object visit(final ASTPrefixDecl node, final Object data) throws VisitorException {
            throw new AssertionError();
        }

        @Override
        public Object visit(final ASTQName node, final Object data) throws VisitorException {
            throw new AssertionError();
        }

        @Override
        public Object visit(final ASTDatasetClause node, final Object data) throws VisitorException {
            throw new AssertionError();
        }

        @Override
        public Object visit(final ASTBaseDecl node, final Object data) throws VisitorException {
            throw new AssertionError();
        }


    }

    /**
     * Base class for generating plans that track query variables
     */
    private static class VariableBuilder extends AbstractASTVisitor {

        /** Track variable names -> ids and vice-versa */
        private final PlanVarInfo.Builder mVarInfoBuilder;

        /** The current scope */
        protected ScopeNode.ScopeNodeBuilder mScope;

        /** The current context scope */
        protected QueryTerm mCurrentContext;

        /** Filters of the current scope */
        protected List<Expression> mFilters;

        /** Scope hints collected */
        protected Map<String, Hint<?>> mScopeHints;

        private boolean mAdded = false;

        private VariableBuilder(final PlanVarInfo.Builder theVarInfoBuilder) {
            mVarInfoBuilder = theVarInfoBuilder;
        }

        /**
         * Returns the builder which tracks the variable information
         */
        PlanVarInfo.Builder getVarInfoBuilder() {
            return mVarInfoBuilder;
        }

        /**
         * Returns the parser's variable information
         */
        public PlanVarInfo getVarInfo() {
            return mVarInfoBuilder.build();
        }

        /**
         * Get the id associated with the variable name, creating it if it does not
         * exist yet.
         *
         * @param theVarName
         *            the variable name.
         * @return the associated id.
         */
        int getVariableId(final String theVarName) {
            // -1 means the name is not registered yet. In that case it is added and the new id is
            // returned.
            int aId = mVarInfoBuilder.getVarId(theVarName);
            if (aId == -1) {
                return mVarInfoBuilder.addVar(theVarName);
            }
            return aId;
        }

        /**
         * Get a new anonymous variable.
         */
        final Variable getNewVariable() {
            // Generated variables are always marked anonymous, which is what later separates them
            // from user variables.
            final Variable var = mVarInfoBuilder.getNewVariable();
            mVarInfoBuilder.markAsAnonymous(var.getName());
            return var;
        }

        /**
         * mAdded makes repeated calls harmless, so the four names are registered and projected
         * only once. Their order here fixes the projection order: subject, predicate, object,
         * context.
         */
        final void addVariableNamesForGraphQuery() {
            if (mAdded) {
                return;
            }

            mAdded = true;

            mVarInfoBuilder.addToProjection(getVarInfoBuilder().addVar("subject"));
            mVarInfoBuilder.addToProjection(getVarInfoBuilder().addVar("predicate"));
            mVarInfoBuilder.addToProjection(getVarInfoBuilder().addVar("object"));
            mVarInfoBuilder.addToProjection(getVarInfoBuilder().addVar("context"));
        }

        /**
         * Accepts the specified visitor on each of the node's children starting at the specified offset.
         */
        protected ScopeNode gatherChildren(final SimpleNode node, final int offset) {
            final ScopeNode.ScopeNodeBuilder scope = PlanNodes.scope();
            // Children before offset are skipped. Each later child must produce a PlanNode, which
            // is joined into one scope.
            for (int i = offset; i < node.jjtGetNumChildren(); i++) {
                scope.join((PlanNode)node.jjtGetChild(i).jjtAccept(this, NO_DATA));
            }
            return scope.build();
        }

        /**
         * Convert the specified Triple Patterns BGP into projection expressions.
         *
         * @param theBGP the triple patterns BGP to be converted into a {@link Projection}
         * @param theBindings any bindings that may be necessary as a result of the graph template (e.g. bnodes)
         */
        Projection triplePatternsToProjection(final Iterable<ScanNode> theBGP, Map<Integer, Expression> theBindings, final UpdateBuilder.GraphTemplate theTemplate) {
            final ImmutableList.Builder<ProjectionExpression> aBuilder = ImmutableList.builder();

            for (final ScanNode aScan : theBGP) {
                ProjectionExpression.Builder aProjExprBuilder = ProjectionExpression.builder();

                if (aScan.getSubject() instanceof Constant) {
                    aProjExprBuilder.add(aScan.getSubject(), getVariableId("subject"));
                }
                else {
                    // blank nodes are parsed is variables (ASTVar)
                    if (getVarInfoBuilder().isAnonymous(aScan.getSubject().getName())) {
                        // Only subjects are checked against DELETE here. Anonymous objects in a
                        // DELETE template still get a bnode() binding.
                        if (theTemplate == UpdateBuilder.GraphTemplate.DELETE) {
                            throw new QueryParseException("Blank nodes not allowed in DELETE templates");
                        }

                        aProjExprBuilder.add(aScan.getSubject().getName(), getVariableId("subject"));

                        // we need to generate a bnode() before projecting
                        theBindings.put(aScan.getSubject().getName(), new BNodeFunction());
                    }
                    else {
                        aProjExprBuilder.add(aScan.getSubject(), getVariableId("subject"));
                        // mark as used
                        getVarInfoBuilder().markAsUsed(aScan.getSubject().getName());
                    }
                }

                if (aScan.getPredicate() instanceof Constant) {
                    aProjExprBuilder.add(aScan.getPredicate(), getVariableId("predicate"));
                }
                else {
                    aProjExprBuilder.add(aScan.getPredicate(), getVariableId("predicate"));
                    // mark as used
                    getVarInfoBuilder().markAsUsed(aScan.getPredicate().getName());
                }

                if (aScan.getObject() instanceof Constant) {
                    aProjExprBuilder.add(aScan.getObject(), getVariableId("object"));
                }
                else {
                    // blank nodes are parsed is variables (ASTVar)
                    if (getVarInfoBuilder().isAnonymous(aScan.getObject().getName())) {
                        aProjExprBuilder.add(aScan.getObject().getName(), getVariableId("object"));

                        // we need to generate a bnode() before projecting
                        theBindings.put(aScan.getObject().getName(), new BNodeFunction());
                    }
                    else {
                        aProjExprBuilder.add(aScan.getObject(), getVariableId("object"));
                        // mark as used
                        getVarInfoBuilder().markAsUsed(aScan.getObject().getName());
                    }
                }

                if (aScan.getContext() != null) {
                    if (aScan.getContext() instanceof Constant) {
                        aProjExprBuilder.add(aScan.getContext(), getVariableId("context"));
                    }
                    else {
                        aProjExprBuilder.add(aScan.getContext(), getVariableId("context"));
                        // mark as used
                        getVarInfoBuilder().markAsUsed(aScan.getContext().getName());
                    }
                }
                else {
                    // A triple without a graph is written to the default context. The constant is
                    // built with id -1.
                    aProjExprBuilder.add(Expressions.constant(Contexts.DEFAULT, -1L), getVariableId("context"));
                }

                aBuilder.add(aProjExprBuilder.build());
            }

            return Projection.project(aBuilder.build());
        }

        @Override
        public final QueryTerm visit(final ASTCollection node, final Object data) throws VisitorException {
            final int aSize = node.jjtGetNumChildren();

            final QueryTerm aTheInitialHead = createVariable(generateVariableName("_list"));
            getVarInfoBuilder().markAsAnonymous(aTheInitialHead.getName());

            QueryTerm aListVar = aTheInitialHead;

            // With an empty collection no scans are added, and the head variable is returned with
            // nothing linking it to rdf:nil.
            for (int i = 0; i < aSize; i++) {
                final QueryTerm aChild = (QueryTerm) node.jjtGetChild(i).jjtAccept(this, data);

                final QueryTerm aNext;
                if (i == aSize - 1) {
                    aNext = Expressions.constant(RDF.NIL);
                }
                else {
                    aNext = createVariable(generateVariableName("_listNode"));
                    getVarInfoBuilder().markAsAnonymous(aNext.getName());
                }

                mScope.addScan(PlanNodes.scan(aListVar, Expressions.constant(RDF.FIRST), aChild, mCurrentContext))
                      .addScan(PlanNodes.scan(aListVar, Expressions.constant(RDF.REST), aNext, mCurrentContext));

                aListVar = aNext;
            }

            return aTheInitialHead;
        }

        @Override
        public final Variable visit(final ASTVar theNode, final Object data) throws VisitorException {
            return createVariable(theNode);
        }

        @Override
        public final Constant visit(final ASTRDFLiteral theNode, final Object data) throws VisitorException {
            final Literal aLiteral;
            // A language tag takes precedence over a datatype when both are present.
            if (theNode.getLang() != null) {
                aLiteral = Values.literal(theNode.getLabel().getValue(), theNode.getLang());
            }
            else if (theNode.getDatatype() != null) {
                aLiteral = Values.literal(theNode.getLabel().getValue(), Values.iri(theNode.getDatatype().getValue()));
            }
            else {
                aLiteral = Values.literal(theNode.getLabel().getValue());
            }
            return Expressions.constant(aLiteral);
        }

        @Override
        public final Constant visit(final ASTBlankNode theNode, final Object data) throws VisitorException {
            return Expressions.constant(Values.bnode(theNode.getID()));
        }

        @Override
        public final Constant visit(final ASTNumericLiteral theNode, final Object data) throws VisitorException {
            return Expressions.constant(Values.literal(theNode.getValue(), theNode.getDatatype()));
        }

        @Override
        public final Constant visit(final ASTIRI theNode, final Object data) throws VisitorException {
            return Expressions.constant(Values.resource(theNode.getValue()));
        }

        @Override
        public Object visit(final ASTUnprefixedFunctionName node, final Object nothing) throws VisitorException {
            return Expressions.constant(node.getFunctionName());
        }

        @Override
        public Constant visit(ASTTrue node, Object data) throws VisitorException {
            return Expressions.True();
        }

        @Override
        public Constant visit(ASTFalse node, Object data) throws VisitorException {
            return Expressions.False();
        }

        /**
         * Creates a variable based on the given abstract node. Anonymous nodes are marked as anonymous variables.
         *
         * @param theVar the source variable node.
         *
         * @return a variable model object.
         */
        private Variable createVariable(ASTVar theVar) {
            final Variable aVar = createVariable(theVar.getName());
            if (theVar.isAnonymous()) {
                mVarInfoBuilder.markAsAnonymous(aVar.getName());
            }
            return aVar;
        }

        /**
         * Generates a new variable based on the provided base name.
         */
        final String generateVariableName(final String theBaseName) {
            // Hyphens in the UUID are replaced so the name is a single word of letters, digits and
            // underscores. For example "_list" gives "_list_" followed by 32 hex digits and four
            // underscores.
            return theBaseName + "_" + UUID.randomUUID().toString().replaceAll("-", "_");
        }

        /**
         * Creates a variable for the given name, registering the name if it is not known yet.
         *
         * @param theVarName the source variable name.
         *
         * @return a variable abstract syntax object
         */
        final Variable createVariable(final String theVarName) {
            final int aId = mVarInfoBuilder.getVarId(theVarName);
            if (aId == -1) {
                return Expressions.variable(mVarInfoBuilder.addVar(theVarName));
            }
            else {
                mVarInfoBuilder.addVar(aId);

                return Expressions.variable(aId);
            }
        }
    }

    /**
     * Handles transforming a SPARQL Update AST into an execution plan.
     *
     */
    private static final class UpdateBuilder extends VariableBuilder {
        private final GeneratePlan mPlanBuilder;

        private UpdateQueryDataset mDataset;

        UpdateBuilder(final GeneratePlan thePlanBuilder) {
            // The update builder shares its variable registry with the plan builder, so template
            // and WHERE variables with the same name resolve to the same id.
            super(thePlanBuilder.getVarInfoBuilder());
            mPlanBuilder = thePlanBuilder;
        }

        /**
         * Returns empty for GRAPH/DEFAULT without an explicit graph, and for any node kind not
         * handled below.
         */
        private Optional<Resource> getGraph(final Node theNode) throws VisitorException {
            if (theNode instanceof ASTGraphOrDefault) {
                // graph or default

                ASTGraphOrDefault aSourceGraph = ((ASTGraphOrDefault) theNode);
                if (aSourceGraph.jjtGetNumChildren() > 0) {
                    return Optional.of((Resource)((QueryTerm)aSourceGraph.jjtGetChild(0).jjtAccept(this, NO_DATA)).getValue().value());
                }
            }
            else if (theNode instanceof ASTGraphRefAll) {
                ASTGraphRefAll aGraph = (ASTGraphRefAll) theNode;
                // An explicit graph wins over the keyword flags. The flags are then checked in the
                // order DEFAULT, NAMED, LOCAL, VIRTUAL, and anything else means ALL.
                if (aGraph.jjtGetNumChildren() > 0) {
                    return Optional.of((Resource)((QueryTerm)aGraph.jjtGetChild(0).jjtAccept(this, NO_DATA)).getValue().value());
                }
                else if (aGraph.isDefault()) {
                    return Optional.of(Contexts.DEFAULT);
                }
                else if (aGraph.isNamed()) {
                    return Optional.of(Contexts.NAMED);
                }
                else if (aGraph.isLocal()) {
                    return Optional.of(Contexts.LOCAL);
                }
                else if (aGraph.isVirtual()) {
                    return Optional.of(Contexts.VIRTUAL);
                }
                else {
                    return Optional.of(Contexts.ALL);
                }
            }
            else if (theNode instanceof ASTIRI || theNode instanceof ASTBlankNode) {
                return Optional.of((Resource)((QueryTerm)theNode.jjtAccept(this, NO_DATA)).getValue().value());
            }

            return Optional.empty();
        }

        /**
         * Constructs a new {@link UpdateQueryDataset} from the {@link PlanContext} and the provided list of {@link
         * ASTDatasetClause}s
         *
         * See: http://www.w3.org/TR/sparql11-update/#removesDef
         */
        private UpdateQueryDataset createDataset(final List<ASTDatasetClause> theDatasets, final IRI theWith) {
            ImmutableSet<Resource> aRemoveGraphs = ImmutableSet.<Resource>of(Contexts.DEFAULT);
            IRI aInsertGraph = Contexts.DEFAULT;

            final Dataset aDataset = mPlanBuilder.mPlanContext.get(Plans.DATASET);
            GraphMapper aWhereGraphMapper = GraphMapper.filterAware(mPlanBuilder.mPlanContext.graphMapper(),
                                                                    mPlanBuilder.mPlanContext.filter(),
                                                                    ActionType.READ);
            QueryDataset aWhereDataset;

            boolean aDefaultDataset = false;
            if (aDataset != Datasets.NO_DATASET) {
                // Dataset specified on the PlanContext
                aWhereDataset = initializeQueryDataset(mPlanBuilder.mPlanContext, aDataset);
            }
            else if (theDatasets != null && !theDatasets.isEmpty()) {
                // Build a dataset based on the dataset clauses
                final QueryDataset.QueryDatasetBuilder aDatasetBuilder = QueryDataset.builder();
                for (final ASTDatasetClause aDatasetClause : theDatasets) {
                    // A clause's child is taken as an IRI when it is one and otherwise cast to a
                    // blank node.
                    final Resource aGraph = (aDatasetClause.jjtGetChild(0) instanceof ASTIRI
                                                 ? Values.iri(((ASTIRI) aDatasetClause.jjtGetChild(0)).getValue())
                                                 : Values.bnode(((ASTBlankNode) aDatasetClause.jjtGetChild(0)).getID()));

                    if (aDatasetClause.isNamed()) {
                        aDatasetBuilder.namedGraphs(aGraph);
                    }
                    else {
                        aDatasetBuilder.defaultGraphs(aGraph);
                    }
                }

                aWhereDataset = aDatasetBuilder.build();
            }
            else {
                // No dataset given, use the default one
                aDefaultDataset = true;
                aWhereDataset = initializeQueryDataset(mPlanBuilder.mPlanContext, null);
            }

            // See: http://www.w3.org/TR/sparql11-update/#removesDef for removals
            if (!aDataset.defaultRemoveGraphs().isEmpty()) {
                aRemoveGraphs = aDataset.defaultRemoveGraphs();
            }
            else if (theWith != null) {
                aRemoveGraphs = ImmutableSet.of(theWith);
            }

            // The insert graph follows the same precedence. The context's default insert graph
            // must be an IRI, or the cast fails.
            if (aDataset.defaultInsertGraph().isPresent()) {
                aInsertGraph = (IRI) aDataset.defaultInsertGraph().get();
            }
            else if (theWith != null) {
                aInsertGraph = theWith;
            }

            // WHERE graphs are passed through the context's graph mapper, combined with the
            // context filter for READ, whichever way the dataset was built.
            aWhereDataset = aWhereDataset.map(aWhereGraphMapper);

            return aDefaultDataset
                       ? UpdateQueryDataset.createDefault(aWhereDataset, aRemoveGraphs, aInsertGraph)
                       : UpdateQueryDataset.create(aWhereDataset, aRemoveGraphs, aInsertGraph);
        }

        /**
         * Constructs a new {@link UpdateQueryDataset} from the provided list of {@link ASTDatasetClause}s
         *
         * See: http://www.w3.org/TR/sparql11-update/#removesDef
         */
        private UpdateQueryDataset createDataset(final List<ASTDatasetClause> theDatasets) {
            return createDataset(theDatasets, null);
        }
    }
}
