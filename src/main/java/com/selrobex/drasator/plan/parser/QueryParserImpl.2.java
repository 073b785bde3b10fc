package com.selrobex.drasator.plan.parser;
import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingSet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingValue;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingsClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNodePropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphPatternGroup;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInlineData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTObjectList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOptionalGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPropertyListPath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQuadsNotTriples;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTriplesSameSubject;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTriplesSameSubjectPath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.SimpleNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.RegisteredHint;
import com.selrobex.drasator.security.ActionType;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

public final class QueryParserImpl implements QueryParser {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(QueryParserImpl.class);
    private final PlanContext mPlanContext;

    /**
     * Passed as the data argument to children that ignore it.
     */
    private static final Object NO_DATA = null;

    public static final class GeneratePlan extends VariableBuilder {
        private final PlanContext mPlanContext;
        private final QueryDataset mQueryDataset;
        private final ExpressionBuilder mExprBuilder;
        /**
         * While true, GRAPH patterns are never turned into internal service calls.
         */
        private boolean mInServiceBlock = false;
        
        /**
         * Builds the plan for a GRAPH pattern, evaluating it as an internal service where the graph
         * names one that can be evaluated, and scoping it to the graph otherwise.
         */
        @Override
        public PlanNode visit(ASTGraphGraphPattern node, Object child)
                throws VisitorException {
            QueryTerm parentContext = mCurrentContext;
            // The graph term is installed before the group is visited, so every pattern built
            // inside picks it up as its context. The parent context is restored once the node is
            // built.
            mCurrentContext = (QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
            PlanNode planNode = (PlanNode) node.jjtGetChild(1).jjtAccept(this, NO_DATA);

            // A bound graph term would already be a Constant here, so context joins are only
            // needed for a variable.
            if (mCurrentContext.isVariable()) {
                // inject additional join exprs to join values in the graph with the fixed named graph pattern.
                // only do this if the context was a variable, if it was bound, 'mCurrentContext' would have been
                // converted to a Constant
                planNode = injectContextJoins(planNode, (Variable) mCurrentContext);
            }

            final PlanNode planNodeFinal = planNode;

            // A variable graph has an error value, so graphId is null and the plan always falls
            // back to a scoped node.
            final Resource graphId = mCurrentContext.getValue().isError() ? null : (Resource) mCurrentContext.getValue().value();

            final Predicate<IRI> canReadSvc = isGraphInDataset(mQueryDataset).or((i) -> mPlanContext.filter().canAccess(ActionType.READ, i));

            // The group becomes a service call only for an IRI graph outside a SERVICE block that
            // the registry marks as internal and can evaluate. Visibility is checked against the
            // query dataset or READ access. Every other case yields a scope with the graph as
            // context. The orElse argument is built on every call, even when unused.
            planNode =
                    Optional.ofNullable(graphId).filter((g) -> g instanceof IRI)
                            .map((g) -> ((IRI) g))
                            .filter((g) -> !mInServiceBlock)
                            .filter(ServiceRegistry::isInternalService)
                            .flatMap((s) -> mPlanContext.services().canEvaluate(s, canReadSvc))
                            .map(svc -> PlanNodes.serviceOf(new LogicalServiceQuery(svc, (IRI) graphId, unsetGraph(planNodeFinal, graphId))))
                            .orElse(PlanNodes.scope().context(mCurrentContext).join(planNode).build());

            mCurrentContext = parentContext;

            // The caller must pass the plan built so far. A null child throws a
            // NullPointerException here, after the context has been restored.
            Preconditions.checkNotNull(child);
            
            return joinIfNecessary(child, planNode);
        }

        /**
         * Only service nodes whose context is the constant equal to theGraph lose their context.
         * Service nodes in other graphs or with variable contexts are transformed normally.
         */
        private PlanNode unsetGraph(final PlanNode thePlanNode, final Resource theGraph) {
            return TransformingPlanNodeVisitor.transform(thePlanNode,
                new TransformingPlanNodeVisitor() {
                    @Override
                    protected PlanNode transform(final ServicePlanNode theNode) {
                        QueryTerm context = theNode.getContext();

                        if (Expressions.isConstant(context) &&
                            context.getValue().value().equals(theGraph)) {
                            return transformServiceBody(theNode.toBuilder().context(null),
                                                        (LogicalServiceQuery) theNode.getQuery());
                        }
                        else {
                            return super.transform(theNode);
                        }
                    }
                });
        }

        /**
         * Makes every subtree of a GRAPH ?g pattern bind ?g. Any subtree that does not both expose
         * ?g as a context variable and assure it gets joined with a scan of all contexts, so ?g
         * cannot end up unbound or bound only on some rows.
         */
        private PlanNode injectContextJoins(PlanNode thePlanNode, final Variable theCurrentContext) {
            return TransformingPlanNodeVisitor.transform(thePlanNode, new TransformingPlanNodeVisitor() {
                @Override
                protected PlanNode defaultTransform(PlanNode theNode) {
                    return joinContextIfNecessary(theNode, theCurrentContext);
                }

                @Override
                protected PlanNode transform(EmptyNode theNode) {
                    return theNode;
                }

                @Override
                protected PlanNode transform(FilterPlanNode theNode) {
                    // filters must pick up the contexts from their children
                    return unaryTransform(theNode);
                }

                @Override
                protected PlanNode transform(JoinPlanNode theNode) {
                    // Only the left side is rewritten. A binding of ?g from the left side flows
                    // through the join, so rewriting the right side too would add a second,
                    // redundant context scan.
                    PlanNode aLeft = TransformingPlanNodeVisitor.transform(theNode.getLeft(), this);

                    return aLeft != theNode.getLeft()
                           ? theNode.toBuilder().left(aLeft).build()
                           : theNode;
                }

                @Override
                protected PlanNode transform(MinusPlanNode theNode) { // minus is an anti-join
                    // The right side of a minus never contributes bindings to the result, so only
                    // the left side can supply ?g.
                    PlanNode aLeft = TransformingPlanNodeVisitor.transform(theNode.getLeft(), this);

                    return aLeft != theNode.getLeft()
                           ? theNode.toBuilder().left(aLeft).build()
                           : theNode;
                }
                @Override
                protected PlanNode transform(ScopeNode theScope) {
                    // A scope with a different graph context is treated as a leaf. Its inner
                    // patterns belong to that other graph, so the context scan is joined around
                    // the whole scope instead of descending into it.
                    if (theScope.getContext() != null && !theCurrentContext.equals(theScope.getContext())) {
                        // stop going down the tree, we've hit a new context, different from the current one
                        return defaultTransform(theScope);
                    }

                    // If any child already binds ?g, the join inside the scope propagates it and
                    // the scope is left untouched.
                    if (Streams.stream(theScope.getAllNodes()).anyMatch(n -> bindsContextVar(n, theCurrentContext))) {
                        return theScope;
                    }

                    Iterable<PlanNode> aChildren = theScope.toBuilder().getAllNodes();
                    ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder().clearNodes();

                    boolean aFirst = true;
                    for (PlanNode aChild : aChildren) {
                        // Only the first child is rewritten, for the same reason as the left side
                        // of a join: one binding of ?g inside the scope is enough.
                        aBuilder = aBuilder.join(aFirst ? transform(aChild, this) : aChild);
                        aFirst = false;
                    }

                    return aBuilder.build();
                }
        });
        }


        /**
         * Lists every distinct context once. The scan has three fresh variables plus the context
         * variable and uses context order. For example, three triples in g1 and two in g2 give the
         * two rows g1 and g2, not five.
         */
        private PlanNode contextScan(Variable theContextVar){
            return PlanNodes.distinct(
                    PlanNodes.projection(
                            Projection.project(theContextVar.getName()),
                            PlanNodes.scan().bgp(getNewVariable(), getNewVariable(), getNewVariable(), theContextVar).order(IndexOrder.C).build()));
        }

        private PlanNode joinContextIfNecessary(PlanNode theNode, Variable theContext) {
            if (bindsContextVar(theNode, theContext)){
                return theNode;
            }
            return PlanNodes.scopeOf(theNode, contextScan(theContext));
        }

        /**
         * Both conditions are required. A variable that appears as a context but is only
         * optionally bound would still leave rows without ?g.
         */
        private boolean bindsContextVar(PlanNode theNode, Variable theContextVar){
            return theNode.getContextVars().contains(theContextVar.getName()) &&
                   theNode.getAssuredVars().contains(theContextVar.getName());
        }

        /**
         * <pre>
         * {@code
         * [62]  	TriplesSameSubjectPath 	::=  	VarOrTerm PropertyListPathNotEmpty | TriplesNodePath PropertyListPath
         * }
         * </pre>
         */
        @Override
        public Void visit(ASTTriplesSameSubjectPath node, Object nothing)
                throws VisitorException {
            handleTriplesBlock(node);
            return null;
        }

        /**
         * <pre>
         * {@code
         * [55]  	TriplesSameSubject 	::=  	VarOrTerm PropertyListNotEmpty | TriplesNode PropertyList
         * }
         * </pre>
         */
        @Override
        public PlanNode visit(ASTTriplesSameSubject node, Object nothing)
                throws VisitorException {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("ASTTriplesSameSubject node:\n{}", node.dump(""));
            }

            // Triples are collected into their own scope, which closeScope turns into this node's
            // plan.
            openScope();

            handleTriplesBlock(node);

            return closeScope(null);
        }

        /**
         * <pre>
         * {@code
         * [51] QuadsNotTriples ::='GRAPH' VarOrIri  '{'  TriplesTemplate? '}'
         * }
         * </pre>
         */
        @Override
        public PlanNode visit(ASTQuadsNotTriples node, Object nothing)
                throws VisitorException {
            // The outer context is restored in finally, so a parse error inside the block cannot
            // leak the GRAPH term into later patterns.
            QueryTerm oldContext = mCurrentContext;

            // The context may be a variable or an IRI
            mCurrentContext = (QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA);

            try {
                return gatherChildren(node, 1);
            } finally {
                mCurrentContext = oldContext;
            }
        }

        private Void handleTriplesBlock(SimpleNode node) throws VisitorException {
            // Child 0 is the subject. Every later child receives it as its data argument.
            Object childResult = node.jjtGetChild(0).jjtAccept(this, NO_DATA);

            QueryTerm aSubj = (QueryTerm) childResult;

            for (int i = 1; i < node.jjtGetNumChildren(); i++) {
                node.jjtGetChild(i).jjtAccept(this, aSubj);
            }

            return null;
        }

        /**
         * <pre>
         * {@code
         * [82]  	PropertyListNotEmpty 	::=  	Verb ObjectList ( ';' ( Verb ObjectList )? )*
         * }
         * </pre>
         */
        @Override
        public Void visit(ASTPropertyListPath node, Object subject) throws VisitorException {
            // Chained property lists after ';' are walked in a loop, and every link uses the same
            // subject. Each link needs at least a verb and an object list.
            while (node != null) {
                if (node.jjtGetNumChildren() < 2) {
                    throw new VisitorException();
                }

                QueryTerm subj = (QueryTerm) subject;
                PropertyPath predicatePath;

                // A variable verb becomes a single-link path in the current graph.
                if (node.getVerb() instanceof ASTVar) {
                    QueryTerm aPred = visit((ASTVar) node.getVerb(), NO_DATA);
                    predicatePath = new PropertyPath.LinkPath(aPred, mCurrentContext, getVarInfoBuilder());
                }
                else {
                    predicatePath = (PropertyPath) node.getVerb().jjtAccept(this, null);
                }

                List<QueryTerm> objects = visit(node.getObjectList(), NO_DATA);
                ASTPropertyListPath edgeProperties = node.getEdgePropertyList();
                // With edge properties, the base triple becomes the subject of the edge list, and
                // no separate scan is joined for it. That is why a single predicate and a single
                // object are required.
                if (edgeProperties != null) {
                    // edge properties must be done specially since joins are avoided
                    // 1. must not be an embedded triple pattern already
                    if (subj.isConstant() && subj.getValue().value() instanceof Statement) {
                        throw new QueryParseException("Nested edge properties are not allowed");
                    }

                    // 2. must be single predicate
                    if (!(predicatePath instanceof PropertyPath.LinkPath)) {
                        throw new QueryParseException("Edge properties are not allowed with property paths");
                    }

                    // 3. must not have multiple objects
                    if (objects.size() > 1) {
                        throw new QueryParseException("Edge properties are not allowed with multiple objects");
                    }

                    QueryTerm pred = ((PropertyPath.LinkPath) predicatePath).getPredicate();

                    // now we can handle them as expected; make the embedded triples pattern for later use
                    QueryTerm obj = objects.get(0);
                    QueryTerm triplePattern = createEmbeddedTriplePattern(subj, pred, obj);
                    edgeProperties.jjtAccept(this, triplePattern);
                }
                else {
                    Hint<?> hint = null;

                    // A constant predicate under the hint namespace becomes a scope hint rather
                    // than a pattern. Only the first object's lexical form is used as the hint
                    // value. A later hint with the same name replaces an earlier one in the map.
                    if (predicatePath instanceof PropertyPath.LinkPath) {
                        QueryTerm predicate = ((PropertyPath.LinkPath) predicatePath).getPredicate();
                        RegisteredHint<?> regHint = getHint(predicate);
                        if (regHint != null) {
                            QueryTerm object = objects.get(0);
                            hint =
                                    regHint.create(Value.lex(object.getValue().value()));
                        }
                    }

                    if (hint != null) {
                        // The hint map is created lazily, so it stays null for scopes without
                        // hints.
                        mScopeHints = (mScopeHints == null) ? Maps.newHashMapWithExpectedSize(2) : mScopeHints;
                        mScopeHints.put(hint.name(), hint);
                    }
                    else {
                        objects.stream()
                                .map((o) -> predicatePath.toNode(subj, o, mCurrentContext))
                                .forEach(mScope::join);
                    }
                }

                node = node.getNextPropertyList();
            }

            return null;
        }

        private RegisteredHint<?> getHint(QueryTerm predicate) {
            if (!predicate.isVariable() && predicate.getValue().value() instanceof IRI) {
                String iri = predicate.getValue().stringValue();
                // Variable predicates are never hints. For a predicate of
                // tag:drasator:api:hint:foo, the registry is asked for "foo".
                if (iri.startsWith("tag:drasator:api:hint:")) {
                    return Hints.get(iri.substring("tag:drasator:api:hint:".length()));
                }
            }

            return null;
        }

        private QueryTerm createEmbeddedTriplePattern(QueryTerm subject, QueryTerm predicate, QueryTerm object) {
            return new EmbeddedTriplePattern(subject, predicate, object, mCurrentContext);
        }

        /**
         * <pre>
         * {@code
         * [82]  	PropertyListNotEmpty 	::=  	Verb ObjectList ( ';' ( Verb ObjectList )? )*
         * }
         * </pre>
         */
        @Override
        public Void visit(ASTPropertyList node, Object subject) throws VisitorException {

            QueryTerm aPred = (QueryTerm) node.getVerb().jjtAccept(this, NO_DATA);
            List<QueryTerm> aList = visit(node.getObjectList(), NO_DATA);

            QueryTerm subj = (QueryTerm) subject;
            ASTPropertyList edgeProperties = node.getEdgeProperties();

            // With edge properties, only the scans over the embedded triple are added, not the
            // base triple. Each object yields one scan per edge predicate and edge object. For
            // example, two objects and one edge predicate with three objects give six scans.
            aList.stream()
                    .flatMap((o) -> {
                        List<ScanNode> edgePropertyScans = new LinkedList<>();

                        for (ASTPropertyList localEdgeProperties = edgeProperties;
                             localEdgeProperties != null;
                             localEdgeProperties = localEdgeProperties.getNextPropertyList()) {
                            QueryTerm edgePred = (QueryTerm) localEdgeProperties.getVerb().jjtAccept(this, NO_DATA);
                            List<QueryTerm> edgeObjects = (List) localEdgeProperties.getObjectList().jjtAccept(this, NO_DATA);
                            edgeObjects.forEach((edgeObject) -> {
                                ScanNode n = PlanNodes.scan(new EmbeddedTriplePattern(subj, aPred, o, mCurrentContext),
                                                            edgePred,
                                                            edgeObject,
                                                            mCurrentContext);
                                edgePropertyScans.add(n);
                            });
                        }
                        return edgeProperties == null
                               ? Stream.of(PlanNodes.scan(subj, aPred, o, mCurrentContext))
                               : edgePropertyScans.stream();
                    })
                    .forEach(mScope::addScan);

            // The next property list after ';' is handled recursively with the same subject.
            ASTPropertyList aPropList = node.getNextPropertyList();
            if (aPropList != null) {
                visit(aPropList, subject);
            }

            return null;
        }

        /**
         * <pre>
         * {@code
         * [101] 	BlankNodePropertyList ::= '[' PropertyListNotEmpty ']'
         * }
         * </pre>
         */
        @Override
        public QueryTerm visit(ASTBlankNodePropertyList node, Object nothing)
                throws VisitorException {
            // A blank node name seen for the first time becomes a named variable marked anonymous.
            // If the name already has an id, a fresh variable is used instead, so the two
            // occurrences are not joined.
            int varId = getVarInfoBuilder().getVarId(node.getVarName());
            final Variable aSubj;
            if (varId == -1) {
                aSubj = createVariable(node.getVarName());
                getVarInfoBuilder().markAsAnonymous(aSubj.getName());
            } else {
                aSubj = getNewVariable();
            }
            node.jjtGetChild(0).jjtAccept(this, aSubj);
            return aSubj;
        }


        /**
         * <pre>
         * {@code
         * [83] 	ObjectList ::= Object ( ',' Object)*
         * }
         * </pre>
         */
        @Override
        public List<QueryTerm> visit(ASTObjectList node, Object nothing)
                throws VisitorException {
            return node
                    .jjtGetChildren()
                    .stream()
                    .map((c) -> (QueryTerm) c.jjtAccept(this, NO_DATA))
                    .collect(Collectors.toList());
        }

        /**
         * <pre>
         * {@code
         * [61] 	InlineData ::= 	'VALUES' DataBlock
         * [63]  	DataBlock 	::=  	InlineDataOneVar | InlineDataFull
         * }
         * </pre>
         */
        @Override
        public PlanNode visit(ASTInlineData node, Object data) throws VisitorException {
            return values(node, data);
        }

        @Override
        public PlanNode visit(ASTBindingsClause node, Object data) throws VisitorException {
            return values(node, data);
        }

        private PlanNode values(SimpleNode node, Object child) throws VisitorException {
            // VALUES with no variables and no rows yields the empty node and is not joined with
            // the incoming plan.
            if (node.jjtGetNumChildren() == 0) {
                // if there are no children, this is the special case of VALUES with no
                // variables and no bindings set, so just return the empty results node
                return PlanNodes.empty();
            }

            List<ASTVar> aVarNodes = node.jjtGetChildren(ASTVar.class);
            List<ASTBindingSet> aBindingNodes = node.jjtGetChildren(ASTBindingSet.class);

            List<Integer> aVars = Lists.newArrayListWithExpectedSize(aVarNodes.size());
            List<ValuesPlanNode.Bindings> aBindings = Lists.newArrayListWithExpectedSize(aBindingNodes.size());

            for (ASTVar aVar : aVarNodes) {
                aVars.add(visit(aVar, NO_DATA).getName());
            }

            for (ASTBindingSet aBindingSet : aBindingNodes) {
                aBindings.add(visit(aBindingSet, aVars));
            }

            ValuesPlanNode values = PlanNodes.values().setBindings(aVars, aBindings).build();
            return joinIfNecessary(child, values);
        }

        /**
         * <pre>
         * {@code
         * [64]  	InlineDataOneVar 	::=  	Var '{' DataBlockValue* '}'
         * [65]  	InlineDataFull 	::=  	('(' Var* ')'
         *               |
         *                NIL )
         *               '{'
         *               ( '(' DataBlockValue* ')' | NIL )
         *               '}'
         * }
         * </pre>
         */
        @Override
        public ValuesPlanNode.Bindings visit(ASTBindingSet node, Object data) throws VisitorException {
            List<Integer> aVars = (List<Integer>) data;

            int aSize = node.jjtGetNumChildren();
            // Every row must supply exactly one entry per declared variable, UNDEF included.
            if (aSize != aVars.size()) {
                throw new QueryParseException("size of ASTBindingSet does not match size of VALUES");
            }
            
            PlanNodes.BindingsBuilder aBuilder = PlanNodes.bindingsBuilder();
            
            for(int i=0; i < aSize; i++){
                Expression aExpr = (Expression) node.jjtGetChild(i).jjtAccept(this, NO_DATA);
                // A null value, from UNDEF or an unsupported child count, leaves that variable
                // unbound in this row.
                if (aExpr != null) {
                    if (aExpr instanceof Constant){
                        aBuilder.add(aVars.get(i), ((Constant)aExpr).getValue().value());
                    } else {
                        throw new QueryParseException("Only constants can be in the VALUES clause");
                    }               
                }
            }
            
            return aBuilder.build();
        }

        /**
         * <pre>
         * {@code
         * [66]  	DataBlockValue ::= iri | RDFLiteral | NumericLiteral | BooleanLiteral | 'UNDEF'
         * [8]  	iri 	::=  	iriRef | prefixedName
         * }
         * </pre>
         */
        @Override
        public Expression visit(ASTBindingValue node, Object data) throws VisitorException {
            // One child is a plain value. Three children form an embedded statement, which needs a
            // constant resource subject, a constant IRI predicate and a constant object. Any other
            // count yields null, which means unbound.
            if (node.jjtGetNumChildren() == 1) {
                return mExprBuilder.toExpression(node.jjtGetChild(0));
            }
            else if (node.jjtGetNumChildren() == 3) {
                Expression s = mExprBuilder.toExpression(node.jjtGetChild(0));
                Expression p = mExprBuilder.toExpression(node.jjtGetChild(1));
                Expression o = mExprBuilder.toExpression(node.jjtGetChild(2));
                
                if (s instanceof Constant && ((Constant)s).getValue().value() instanceof Resource) {
                    if (p instanceof Constant && ((Constant)p).getValue().value() instanceof IRI) {
                        if (o instanceof Constant){
                            Statement statement = Values.statement(
                                    (Resource)(((Constant)s).getValue().value()), 
                                    (IRI)(((Constant)p).getValue().value()), 
                                    ((Constant)o).getValue().value());
                            return Expressions.constant(statement);
                        } else {
                            throw new IllegalArgumentException("Invalid value in object of statement: "+o);
                        }       
                    } else {
                        throw new IllegalArgumentException("Invalid value in predicate of statement: "+p);
                    }
                } else {
                    throw new IllegalArgumentException("Invalid value in subject of statement: "+s);
                }
            }
            
            return null;
        }

        @Override
        public PlanNode visit(ASTOptionalGraphPattern node, Object child)
                throws VisitorException {
            Preconditions.checkNotNull(child);
            PlanNode childPlan = child == null ? PlanNodes.singleton() : (PlanNode) child;

            final JoinPlanNode.JoinNodeBuilder outerJoinBuilder = PlanNodes.join()
                    .leftOuter()
                    .left(childPlan);

            ASTGraphPatternGroup ggp = node.jjtGetChild(ASTGraphPatternGroup.class);

            // Filters and hints are saved and replaced, so those inside the OPTIONAL group apply
            // only to its right side. The saved ones are restored after the join is built.
            List<Expression> oldFilters = mFilters;
            Map<String, Hint<?>> oldHints = mScopeHints;
            mFilters = new ArrayList<Expression>();
            mScopeHints = collectHints(ggp.jjtGetChildren(), null);
            markVarsWithEqualityAsIdentity(mScopeHints, getVarInfoBuilder());

            PlanNode aRight = (PlanNode) ggp.childrenAccept(this, null);
            
            // An empty group is treated as a singleton, so the left join keeps every left row.
            aRight = (aRight == null) ? PlanNodes.singleton() : aRight;

            // attach the hints of the optional group to its right side
            if (mScopeHints != null && !mScopeHints.isEmpty()) {
                aRight = PlanNodes.hint(aRight, mScopeHints);
            }

            // Filters inside the group become the left join's condition rather than a filter on
            // the right side. For example, f1, f2 and f3 become and(and(f1, f2), f3). With no
            // filters, no constraint is set.
            mFilters.stream()
                    .reduce(Expressions::and)
                    .ifPresent(outerJoinBuilder::constraint);

            PlanNode outerJoin = outerJoinBuilder.right(aRight).build();

            mFilters = oldFilters;
            mScopeHints = oldHints;

            return outerJoin;
        }
        
        private void markVarsWithEqualityAsIdentity(Map<String, Hint<?>> theHints, PlanVarInfo.Builder theVarInfoBuilder) {
            if (theHints != null) {
                // The hint values are variable names. A missing hint yields an empty array, so
                // nothing is marked.
                for (String aEqIdVar : Hints.getHintValue(theHints, CoreHints.EQUALITY_IDENTITY, new String[0])) {
                    theVarInfoBuilder.addToEqualityAsIdentityVars(getVariableId(aEqIdVar));
                }
            }
        }            
    }
}
