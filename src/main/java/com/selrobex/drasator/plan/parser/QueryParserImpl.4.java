package com.selrobex.drasator.plan.parser;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDescribeQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphPatternGroup;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphRefs;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRIRefs;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLimit;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLimitPerShape;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTObjectList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTProjectionElem;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSelect;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTriplesSameSubject;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnparsedQuadDataBlock;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTValidateQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTValidateShapesClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTValidateTargetClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTWhereClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.SimpleNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.icv.ValidationOptions;
import com.selrobex.drasator.icv.shacl.ShaclConstraint;
import com.selrobex.drasator.icv.shacl.ShaclReader;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.ValidatePlanNode;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.ReplacePlanNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * Implements parser that translates SPARQL queries into a {@link PlanNode} for execution.
 */
public final class QueryParserImpl implements QueryParser {

    private static final Set<PlanNodes.Traverse> NO_SUBQUERY_TRAVERSAL = ImmutableSet.of();

    private final PlanContext mPlanContext;

    private static final Object NO_DATA = null;

    public static final class GeneratePlan extends VariableBuilder {
        private final PlanContext mPlanContext;

        private final ExpressionBuilder mExprBuilder;

        @Override
        public ValidatePlanNode visit(final ASTValidateQuery node, final Object nothing) throws VisitorException {
            // TODO: Initialize variables whitelist for graph queries?
            addVariableNamesForGraphQuery();
            // Only the target, shape and limit clauses present in the query set options; absent
            // clauses leave them unset.
            final Options options = Options.create();
            final ASTValidateTargetClause targetClause = node.jjtGetChild(ASTValidateTargetClause.class);
            final ASTIRIRefs iriRefs = targetClause.jjtGetChild(ASTIRIRefs.class);
            if (iriRefs != null) {
                options.set(ValidationOptions.NODES, getIRIs(iriRefs));
            }
            final ASTGraphRefs graphRefs = targetClause.jjtGetChild(ASTGraphRefs.class);
            if (graphRefs != null) {
                options.set(ValidationOptions.GRAPHS, getIRIs(graphRefs));
            }
            final ASTValidateShapesClause shapeClause = node.jjtGetChild(ASTValidateShapesClause.class);
            if (shapeClause != null) {
                final SimpleNode child = shapeClause.jjtGetChild(SimpleNode.class);
                // Inline shape data is parsed into statements and read as SHACL. Any other child
                // lists IRIs that name either shape graphs or individual shapes.
                if (child instanceof ASTUnparsedQuadDataBlock) {
                    final String dataBlock = ((ASTUnparsedQuadDataBlock) child).getDataBlock();
                    final Set<Statement> data = dataBlockToGraph(dataBlock, true, mPlanContext);
                    final Collection<Shape> shapes = new ShaclReader().readShapes(data).values();
                    // An inline shapes block that yields no shapes is rejected.
                    if (shapes.isEmpty()) {
                        throw new QueryParseException("Shapes block cannot be empty");
                    }
                    options.set(ValidationOptions.CONSTRAINTS,
                                shapes.stream()
                                      .map(ShaclConstraint::new)
                                      .collect(Collectors.toList()));
                }
                else {
                    final Set<IRI> iris = Sets.newHashSet();
                    final boolean isGraph = child instanceof ASTGraphRefs;
                    for (final ASTIRI ref : child.jjtGetChildren(ASTIRI.class)) {
                        // Each IRI goes through the expression builder, which yields a Constant
                        // whose value is cast to IRI.
                        final IRI iri = (IRI) ((Constant) mExprBuilder.toExpression(ref)).getValue().value();
                        iris.add(iri);
                    }
                    if (isGraph) {
                        options.set(ValidationOptions.SHAPE_GRAPHS, iris);
                    }
                    else {
                        options.set(ValidationOptions.SHAPES, iris);
                    }
                }
            }
            final ASTLimit limit = node.jjtGetChild(ASTLimit.class);
            if (limit != null) {
                final long countLimit = limit.getValue();
                // saturatedCast clamps instead of wrapping, so a LIMIT above Integer.MAX_VALUE
                // becomes 2147483647. For example, 3000000000 maps to 2147483647, not to a
                // negative int.
                options.set(ValidationOptions.COUNT_LIMIT, Ints.saturatedCast(countLimit));
            }
            final ASTLimitPerShape limitPerShape = node.jjtGetChild(ASTLimitPerShape.class);
            if (limitPerShape != null) {
                final long countLimitPerShape = limitPerShape.getValue();
                // The per-shape limit is clamped the same way as the overall limit, e.g.
                // 5000000000 becomes 2147483647.
                options.set(ValidationOptions.COUNT_LIMIT_PER_SHAPE, Ints.saturatedCast(countLimitPerShape));
            }
            // The validate node outputs the four variables subject, predicate, object and context,
            // the same names a wildcard DESCRIBE uses.
            return PlanNodes.validate().vars(getVarInfoBuilder().getVarId("subject"),
                                             getVarInfoBuilder().getVarId("predicate"),
                                             getVarInfoBuilder().getVarId("object"),
                                             getVarInfoBuilder().getVarId("context")).options(options).build();
        }

        @Override
        public PlanNode visit(final ASTDescribeQuery node, final Object nothing) throws VisitorException {
            // TODO: Initialize variables whitelist for graph queries?
            addVariableNamesForGraphQuery();
            // A wildcard DESCRIBE with no WHERE clause gets a synthesized pattern { ?subject
            // ?predicate ?object }, so describing * ranges over every statement. The variable
            // names match those the validate and graph-query output use.
            if (node.getWhereClause() == null && node.getDescribe().isWildcard()) {
                final ASTVar varSubject = new ASTVar(72);
                varSubject.setName("subject");

                final ASTVar varPredicate = new ASTVar(72);
                varPredicate.setName("predicate");

                final ASTVar varObject = new ASTVar(72);
                varObject.setName("object");

                final ASTVar varContext = new ASTVar(72);
                varContext.setName("context");

                // Children are appended in the order the pattern is read: the subject first, then
                // a property list holding the predicate followed by the object list.
                final ASTObjectList object = new ASTObjectList(60);
                object.jjtAppendChild(varObject);

                final ASTPropertyList predicateObject = new ASTPropertyList(59);
                predicateObject.jjtAppendChild(varPredicate);
                predicateObject.jjtAppendChild(object);

                final ASTTriplesSameSubject scan = new ASTTriplesSameSubject(57);
                scan.jjtAppendChild(varSubject);
                scan.jjtAppendChild(predicateObject);

                final SimpleNode scope;

                // With QUERY_ALL_GRAPHS the scan is wrapped as GRAPH ?context { ... }. The context
                // variable must be the first child and the pattern the second.
                if (mPlanContext.is(Plans.QUERY_ALL_GRAPHS)) {
                    final ASTGraphGraphPattern graphPattern = new ASTGraphGraphPattern(50);
                    graphPattern.jjtAppendChild(varContext);
                    graphPattern.jjtAppendChild(scan);
                    scope = graphPattern;
                }
                else {
                    scope = scan;
                }

                final ASTGraphPatternGroup group = new ASTGraphPatternGroup(47);
                group.jjtAppendChild(scope);

                final ASTWhereClause where = new ASTWhereClause(28);
                where.jjtAppendChild(group);

                // After this append, the query sees a WHERE clause even though the text had none.
                node.jjtAppendChild(where);
            }
            return query(node, node::getDescribe, NO_DATA);
        }

        /**
         * If the query includes an aggregate, a {@link GroupPlanNode} should be inserted.
         */
        PlanNode insertImplicitGroups(final ASTSelect node, final PlanNode theArg) throws VisitorException {
            // The search passes an empty traversal set, so a GROUP BY inside a nested subquery is
            // not taken as this query's group.
            GroupPlanNode group = (GroupPlanNode) PlanNodes.find(theArg, PlanNodes.is(GroupPlanNode.class), NO_SUBQUERY_TRAVERSAL).orElse(null);
            GroupPlanNode.GroupPlanNodeBuilder groupBuilder = null;
            Set<String> aliases = Sets.newHashSet();
            Set<Integer> inScopeVars = Sets.newHashSet();
            for (ASTProjectionElem projElem : node.getProjectionElemList()) {
                final Node child = projElem.jjtGetChild(0);
                if (projElem.getAlias() != null) {
                    final String alias = projElem.getAlias();
                    if (aliases.contains(alias)) {
                        throw new QueryParseException("duplicate use of alias '" + alias + "' in projection.");
                    }
                    aliases.add(alias);

                    final int targetName = getVariableId(alias);

                    getVarInfoBuilder().markAsUsed(targetName);
                    Expression expr = (Expression) child.jjtAccept(mExprBuilder, NO_DATA);
                    // The variables referenced by every aliased expression seen so far accumulate
                    // here. An alias that any of them already referenced is rejected. For example,
                    // (?x AS ?y) followed by (?a AS ?x) fails on ?x, and (?y+1 AS ?y) fails on its
                    // own.
                    inScopeVars.addAll(CollectVariables.vars(expr));
                    if (inScopeVars.contains(targetName)) {
                        throw new QueryParseException("Variable used when already in scope: " + alias);
                    }
                    if (expr instanceof Aggregate) {
                        // An aggregate the existing GROUP BY already holds under this target is
                        // skipped. The exception is when a builder exists and has not recorded the
                        // target yet; then it is added to that builder.
                        if (group != null && group.getAggregates().keySet().contains(targetName)) {
                            if (groupBuilder != null && !groupBuilder.isAggregatedVar(targetName)) {
                                // fall through for check aggregates for sane parameters
                            }
                            else 
                            continue; // already captured by group
                        }
                        // The builder is created lazily. It starts as a new group when the query
                        // has no GROUP BY, otherwise as a copy of the existing group.
                        if (group == null && groupBuilder == null) {
                            groupBuilder = PlanNodes.group();
                        } 
                        else if (groupBuilder == null) {
                            groupBuilder = group.toBuilder();
                        }
                        groupBuilder.withAggregate(targetName, (Aggregate) expr);
                    }
                    // Any expression with arguments, including an aggregate itself, is scanned for
                    // nested aggregates. The visitor may create the builder, so its builder is
                    // read back.
                    if (!expr.getArgs().isEmpty()) {
                        final ExtractAggregatesFromProjectionExpression visitor = new ExtractAggregatesFromProjectionExpression(group, groupBuilder, getVarInfoBuilder());
                        visitor.extract(expr);
                        groupBuilder = visitor.aGroupBuilder;
                    }
                }
            }
            // A builder exists only if some projection contributed an aggregate. The existing
            // group is rebuilt and swapped in place inside the tree. Otherwise a new group wraps
            // the whole argument.
            if (groupBuilder != null) {
                if (group != null) {
                    // we had a group by and we added aggregates, replace the arg
                    return ReplacePlanNode.replace(theArg, group, groupBuilder.arg(PlanNodes.empty()).build());
                }
                return groupBuilder.arg(theArg).build();
            }
            return theArg;
        }

        @Override
        public PlanNode visit(final ASTSelect node, final Object data) throws VisitorException {
            // data carries the plan already built for the WHERE clause.
            PlanNode arg = PlanNodes.nodeOrScopeUnwrapped((PlanNode) data);

            // Both searches skip subqueries, so only this query's own GROUP BY and ORDER BY are
            // seen.
            GroupPlanNode group = (GroupPlanNode) PlanNodes.find(arg, PlanNodes.is(GroupPlanNode.class), NO_SUBQUERY_TRAVERSAL).orElse(null);
            OrderPlanNode order = (OrderPlanNode) PlanNodes.find(arg, PlanNodes.is(OrderPlanNode.class), NO_SUBQUERY_TRAVERSAL).orElse(null);

            ImmutableList.Builder<ProjectionExpression> builder = ImmutableList.builder();

            BindPlanNode.BindPlanNodeBuilder bindBuilder = null;

            Set<String> aliases = Sets.newHashSet();

            if (node.isWildcard()) {
                // A wildcard projects every variable of the argument, so no aliases or bindings
                // arise.
                builder.add(ProjectionExpression.of(arg.getAllVars()));
            }
            else {
                final ProjectionExpression.Builder projExprBuilder = ProjectionExpression.builder();
                
                // This maps each alias whose expression provides a long to that expression. A
                // later projection that refers to such an alias gets a binding for it. For
                // example, in (X AS ?a) (?a+1 AS ?b), ?a is bound before ?b is computed.
                Map<Integer, ProvidesLong> providesLong = new HashMap<>();

                for (ASTProjectionElem projElem : node.getProjectionElemList()) {
                    final Node child = projElem.jjtGetChild(0);

                    if (projElem.getAlias() != null) {
                        final String alias = projElem.getAlias();

                        if (aliases.contains(alias)) {
                            throw new QueryParseException("duplicate use of alias '" + alias + "' in projection.");
                        }
                        aliases.add(alias);

                        final int targetName = getVariableId(alias);

                        getVarInfoBuilder().markAsUsed(targetName);
                        Expression expr = (Expression) child.jjtAccept(mExprBuilder, NO_DATA);

                        // Make sure all referenced vars are bound. We'll do this now instead of bindBuilder.build() in case
                        // it is a constant binding, etc.

                        for (Integer var : CollectVariables.vars(expr)) {
                            ProvidesLong element = providesLong.get(var);

                            if (element != null) {
                                if (bindBuilder == null) {
                                    bindBuilder = PlanNodes.bind();
                                }
                                bindBuilder.bindTo( var, element );
                            }
                        }

                        // An expression that provides a long is projected directly as the source
                        // of its target, not through a bind.
                        if (expr instanceof ProvidesLong) {
                            ProvidesLong longExpr = (ProvidesLong) expr;
                            providesLong.put( targetName, longExpr );
                            projExprBuilder.add((QueryTerm) expr, targetName);
                            getVarInfoBuilder().addToProjection( targetName );

                            // An alias must not name a variable the WHERE plan already produces.
                            if (arg.getAllVars().contains(targetName)) {
                                throw new QueryParseException("Variable used when already in scope: " + alias);
                            }
                        }
                        else {
                            projExprBuilder.add(targetName);
                            // It is already marked as used above
                            getVarInfoBuilder().addToProjection(targetName);
                            // Aggregate aliases get no binding here; their value comes from the
                            // group under the target id. Any other expression is bound to the
                            // target.
                            if (!(expr instanceof Aggregate)) {
                                if (bindBuilder == null) {
                                    bindBuilder = PlanNodes.bind();
                                }
                                // need to analyze any aggregates in the expression
                                // if found, replace it with a variable and add to our GroupPlanNodeBuilder
                                // then the binding for the target will use that variable. Add the target to the
                                // projection set
                                Root root = new Root(expr);
                                // A subexpression equal to one of the existing group's aggregates
                                // is replaced by that aggregate's output variable, so the bind
                                // reads the grouped value. Root wraps the expression so that even
                                // the top-level node can be replaced.
                                expr.accept(new ParentAwareExpressionVisitor() {
                                    @Override
                                    protected void defaultVisit(final Expression theExpr) {
                                        if (group != null) {
                                            group.getAggregates().entrySet().stream().filter(theEntry -> theEntry.getValue().equals(theExpr))
                                                 .forEach(theEntry -> {
                                                     getParent().replaceArg(theExpr, Expressions.variable(theEntry.getKey().intValue()));
                                                 });
                                        }
                                    }
                                });
                                // Reading back through root picks up a replacement of the whole
                                // expression.
                                expr = root.getArg();

                                bindBuilder.bindTo(targetName, expr);

                                // Usage is marked after the rewrite, so the group output variables
                                // that replaced aggregates count as used.
                                expr.accept(new MarkExpressionVariableUsages(getVarInfoBuilder()));

                                if (arg.getAllVars().contains(targetName)) {
                                    throw new QueryParseException("Variable used when already in scope: " + alias);
                                }
                            }
                        }
                    }
                    else {
                        // Without an alias, only a plain variable may be projected.
                        if (child instanceof ASTVar) {
                            final ASTVar varNode = (ASTVar) child;
                            QueryTerm varTerm  = visit(varNode, NO_DATA);
                            projExprBuilder.add(varTerm.getName());
                            getVarInfoBuilder().addToProjection(varTerm.getName());
                        }
                        else {
                            // we could accept arbitrary expressions as projections and synthesize a non-clashing variable name
                            // but for now we require an alias for them.
                            throw new QueryParseException("Required alias for non-variable project element not found");
                        }
                    }
                }
                builder.add(projExprBuilder.build());
            }

            final Projection projection = Projection.project(builder.build());

            ImmutableMap<Integer, Expression> bindings = ImmutableMap.of();

            if (bindBuilder != null) {
                bindings = bindBuilder.getBindings();
                // when there is an order, the bind is inserted below it so the ordering can use the bound values
                if (order != null) {
                    // When the order node is itself the argument, the order is rebuilt around the
                    // bind. Otherwise the order is found deeper in the tree and replaced there.
                    // Either way the bind ends up directly below the order.
                    if (arg == order) {
                        // then the arg is wrapped in that order
                        arg = order.toBuilder().arg(bindBuilder.arg(order.getArg()).build()).build();
                    }
                    else {
                        arg = ReplaceArg.replace(arg, order, bindBuilder.arg(order.getArg()).build());
                    }
                }
                else {
                    arg = bindBuilder.arg(arg).build();
                }
            }

            // If we're doing any kind of grouping, then the projection should not include any non-aggregates
            // that were not already part of GROUP BY
            // 'SELECT ?x { ?y ?p ?x } GROUP BY ?y' is not valid
            // 'SELECT (SUM(?y) as ?z) { ?y ?p ?x}' is valid because there is no group by
            if (group != null) {
                
                // Every projected element is checked against the group: it must come from an
                // aggregate, a group key, an aggregate target or an alias.
                for (ProjectionExpression projExpr : projection) {
                    for (ProjectionElement elem : projExpr) {
                        // An element whose source is an aggregate, or is bound through any chain
                        // of bindings to one, is accepted without further checks.
                        if (hasAggregateInExpression(elem.getProjectionSource(), bindings, group.getAggregates())) {
                            // this is safe. a bit of a check from above, sure
                        }
                        else if (elem.getProjectionSource() instanceof Variable) {
                            final int projectionSource = ((Variable) elem.getProjectionSource()).getName();
                            if (!group.getGroupVars().contains(elem.getProjectionTarget()) &&
                                    !group.getAggregates().keySet().contains(elem.getProjectionTarget()) &&
                                    !group.getGroupVars().contains(elem.getProjectionTarget()) &&
                                    !aliases.contains(getVarInfoBuilder().getName(elem.getProjectionTarget()))) {
                                throw new QueryParseException(String.format("Variable '%s' in projection is not present in GROUP BY", getVarInfoBuilder().getName(elem.getProjectionTarget())));
                            }
                            else if (!group.getGroupVars().contains(projectionSource) &&
                                    !group.getAggregates().keySet().contains(projectionSource) &&
                                    !group.getGroupVars().contains(projectionSource) &&
                                    !aliases.contains(getVarInfoBuilder().getName(projectionSource))) {
                                throw new QueryParseException(String.format("Variable %s in projection is not present in GROUP BY", getVarInfoBuilder().getName(projectionSource)));
                            }
                            else {
                                // if this wasn't something we've already considered above as the projection target
                                // then we have to check to see if there's some deeper mapping

                                Expression originalSource = bindings.get(projectionSource);

                                Optional<Integer> nonGroupedVar;

                                // if we didn't see it during the iteration above, then we should be able to assume
                                // that this identifies a group var as well
                                if (originalSource == null) {
                                    // With no binding, the source itself must be a group key.
                                    nonGroupedVar = !group.getGroupVars().contains(projectionSource) ?
                                                    Optional.of(projectionSource) : Optional.empty();
                                }
                                else {
                                    // we have a result of some sort bound to it
                                    nonGroupedVar = Expressions.variables(originalSource).stream().map(Variable::getName)
                                             .filter(v -> !group.getGroupVars().contains(v)).findAny();
                                }

                                if (nonGroupedVar.isPresent()) {
                                    throw new QueryParseException("Non-group key variable in SELECT expression: " + getVarInfoBuilder().getName(nonGroupedVar.get()));
                                }
                            }
                        }
                    }
                }
            }

            PlanNode result = PlanNodes.projection(projection).arg(arg).build();

            // DISTINCT takes precedence; REDUCED applies only when DISTINCT is absent.
            if (node.isDistinct()) {
                result = PlanNodes.distinct(result);
            }
            else if (node.isReduced()) {
                result = PlanNodes.reduced(result);
            }

            return result;
        }

        /**
         * Returns true if any subexpression is an aggregate, a variable holding a group aggregate,
         * or a variable whose binding satisfies the same test. The last case recurses through the
         * bindings. For example, with bindings {?t -> SUM(?x)}, the expression ?t*2 gives true.
         */
        private boolean hasAggregateInExpression(final Expression theExpression, final Map<Integer, Expression> theBindings, final Map<Integer, Aggregate> theAggs) {
            // if an expression contains a leaf that is an aggregate from the projection list of some group by
            // or if a leaf is a variable and it is bound in the bindings map and the variable used in its binding uses an aggregate
            // then this is valid - otherwise we should throw an exception
            final Predicate isInstance = Aggregate.class::isInstance;
            final Predicate isGroupAgg = (Predicate<Expression>)(theExpr) ->
                                                                         theExpr instanceof Variable
                                                                         && theAggs.containsKey(((Variable) theExpr).getName());
            final Predicate isBindAgg  = (Predicate<Expression>)(theExpr) ->
                                                                         theExpr instanceof Variable
                                                                         && theBindings != null
                                                                         && theBindings.containsKey(((Variable) theExpr).getName())
                                                                         && hasAggregateInExpression(theBindings.get(((Variable) theExpr).getName()), theBindings, theAggs);

            return Expressions.any(theExpression, isInstance.or(isGroupAgg).or(isBindAgg));
        }

        /**
         * Rewrites aggregates nested in a projection expression into new variables computed by the
         * group. For example, SUM(?x)+1 becomes ?v+1, and the group gains ?v = SUM(?x).
         */
        private static final class ExtractAggregatesFromProjectionExpression extends ParentAwareExpressionVisitor {
            private final GroupPlanNode aGroup;
            private GroupPlanNode.GroupPlanNodeBuilder aGroupBuilder;
            private final PlanVarInfo.Builder mVarInfoBuilder;

            ExtractAggregatesFromProjectionExpression(final GroupPlanNode theGroup, final GroupPlanNode.GroupPlanNodeBuilder theGroupBuilder, final PlanVarInfo.Builder theVarInfoBuilder) {
                this.aGroup = theGroup;
                this.aGroupBuilder = theGroupBuilder;
                mVarInfoBuilder = theVarInfoBuilder;
            }

            public void extract(final Expression theExpression) {
                visitWithArgs(theExpression);
            }

            @Override
            public void visit(final Aggregate theAggregate) {
                // for now no nested aggregates
                if (aGroupBuilder == null) {
                    // The builder is created on the first aggregate met. The caller reads
                    // aGroupBuilder afterwards to pick up a builder created here.
                    if (aGroup == null) {
                        aGroupBuilder = PlanNodes.group();
                    }
                    else {
                        aGroupBuilder = aGroup.toBuilder();
                    }
                }
                // Each visited aggregate gets its own new variable, which is also added to the
                // projection variables.
                Variable targetVariable = mVarInfoBuilder.getNewVariable();
                aGroupBuilder.withAggregate(targetVariable.getName(), theAggregate);
                mVarInfoBuilder.addToProjection(targetVariable.getName());
                getParent().replaceArg(theAggregate, targetVariable);
                // Don't descend into the aggregate. This prevents accidentally considering all but the outermost
                // aggregate, but also it is necessary because we already replaced the aggregate with a variable
            }
        }
        private static final class ReplaceArg extends TransformingPlanNodeVisitor {
            private final PlanNode mArgToReplace;
            private final PlanNode mNewArg;
            private boolean mReplaced = false;

            private ReplaceArg(PlanNode theNode, PlanNode theReplaceWith) {
                mArgToReplace = theNode;
                mNewArg = theReplaceWith;
            }

            /**
             * Returns the tree under theRoot with theNodeToReplace swapped for theNewArg, as
             * produced by ReplacePlanNode.
             */
            public static PlanNode replace(PlanNode theRoot, PlanNode theNodeToReplace, PlanNode theNewArg) {
                ReplacePlanNode visitor = new ReplacePlanNode(theNodeToReplace, theNewArg);
                theRoot.accept(visitor);
                return visitor.getNode();
            }
        }
    }
}
