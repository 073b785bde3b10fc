package com.selrobex.drasator.plan.parser;
import com.selrobex.common.rdf.query.parser.sparql.ASTSPARQLRenderer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAskQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBind;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstraint;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstructQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMinusGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOrderClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOrderCondition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathAlternative;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathElt;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathNegatedPropertySet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathOneInPropertySet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTServiceGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnionGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnnest;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnprefixedFunctionName;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.SimpleNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.Services;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.FindResult;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.StoredFunctionDefinition;
import com.selrobex.drasator.plan.util.ReplacePlanNode;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.server.FunctionExistsException;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * SPARQL Query parser
 */
public final class QueryParserImpl implements QueryParser {

	private final PlanContext                     mPlanContext;

	/**
	 * Object used to signal that a visitor has no data or return value.
	 */
	private static final Object       NO_DATA             = null;


	/**
	 * Turns the SPARQL AST into a PlanNode tree. Visitors that build on a preceding pattern
	 * receive it as data.
	 */
	public static final class GeneratePlan extends VariableBuilder {

		private final PlanContext mPlanContext;

		private final ExpressionBuilder mExprBuilder;

		private boolean mInServiceBlock = false;

		@Override
		public PlanNode visit(ASTUnionGraphPattern node, Object aData) throws VisitorException {

			// UNION is binary
			PlanNode left = (PlanNode) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
			PlanNode right = (PlanNode) node.jjtGetChild(1).jjtAccept(this, NO_DATA);

			final PlanNode node1;
			// Flatten only when at least one side is already a union: (A UNION B) UNION C becomes
			// union(A, B, C).
			if (! ((left instanceof UnionPlanNode) || (right instanceof UnionPlanNode) )) {
				node1 = PlanNodes.union(left, right);
			}
			else {
				// flatten nested UNIONs into a single n-ary union
				final List<PlanNode> u = new ArrayList<>(4);

				collectUnionArguments(left, u);
				collectUnionArguments(right, u);

				node1 =  PlanNodes.union(u);
			}
			return joinIfNecessary(aData, node1);
		}

		/**
		 * Splices one level only; a union's children are added as they are.
		 */
		private void collectUnionArguments(PlanNode node, List<PlanNode> u) {
			if(node instanceof UnionPlanNode) {
				u.addAll(((UnionPlanNode) node).getChildNodes());
			}
			else {
				u.add(node);
			}
		}

		@Override
		public MinusPlanNode visit(ASTMinusGraphPattern node, Object data) throws VisitorException {

			// MINUS needs the preceding pattern in data as its left side.
			Preconditions.checkNotNull(data);

			PlanNode minusSide = (PlanNode) node.jjtGetChild(0).jjtAccept(this, NO_DATA);

			return PlanNodes.minus().left((PlanNode)data).right(minusSide).build();
		}

		@Override
		public StoredFunctionDefinition visit(ASTFunctionDefinition node, Object nothing) throws VisitorException {
			Node aFunctionCall = node.jjtGetChild(0);
			Node aFunctionName = aFunctionCall.jjtGetChild(0);
			// Unprefixed function names are placed under a fixed namespace so they can be
			// registered by IRI.
			String aIRI = aFunctionName instanceof ASTUnprefixedFunctionName
			              ? "http://api.drasator.com/" + ((ASTUnprefixedFunctionName) aFunctionName).getFunctionName()
			              : ((ASTIRI)aFunctionName).getValue();

			// Redefining an existing IRI is rejected before any parameters are processed.
			if (this.mExprBuilder.mFunctionRegistry.get(aIRI) != null) {
				throw new FunctionExistsException("A function with this name already exists: " + aIRI);
			}

			List<Variable> aParameters = Lists.newArrayList();
			List<String> aParameterNames = Lists.newArrayList();
			// Child 0 of the call is the function name; parameters start at index 1.
			for(int i = 1; i < aFunctionCall.jjtGetNumChildren(); ++i) {
				Variable aVar = (Variable) this.mExprBuilder.toExpression(aFunctionCall.jjtGetChild(i));
				aParameters.add(aVar);
				aParameterNames.add(this.getVarInfoBuilder().getName(aVar.getName()));
			}


			Expression aExpr = (Expression) node.jjtGetChild(1).jjtAccept(this.mExprBuilder, NO_DATA);

			// Stored text has the form "FUNCTION <call> {\n   <expr>\n}\n".
			final String aExprString = String.format("FUNCTION %s {\n   %s\n}\n", new ASTSPARQLRenderer().render(node.jjtGetChild(0)),
			                                       SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(this.getVarInfo(),
			                                                                                              aExpr,
			                                                                                              this.mExprBuilder.mFunctionRegistry));
			List<String> aNames = Lists.newArrayList();
			final String aLocalName = Values.iri(aIRI).localName();
			if (aLocalName.length() > 0 && this.mExprBuilder.mFunctionRegistry.get(aLocalName) == null) {
				aNames.add(aLocalName);
			}
			aNames.add(aIRI);

			StoredFunctionDefinition aDefn = new StoredFunctionDefinition(aNames, aParameters, aParameterNames, aExpr, aExprString);
			this.mExprBuilder.mFunctionRegistry.add(aDefn);

			return aDefn;
		}

		@Override
		public Void visit(ASTConstraint node, Object nothing) throws VisitorException {

			Expression aExpr = null;
			// Several constraint children are combined with AND. With no children aExpr stays null
			// and is still added to mFilters.
			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				Expression aChildExpr = (Expression) node.jjtGetChild(i).jjtAccept(this.mExprBuilder, NO_DATA);

				if (aExpr == null) {
					aExpr = aChildExpr;
				} else {
					aExpr = Expressions.and(aExpr, aChildExpr);
				}
			}

			if (aExpr != null) {
				aExpr.accept(new MarkExpressionVariableUsages(this.getVarInfoBuilder()));
			}

			this.mFilters.add(aExpr);

			return null;
		}

		/**
		 * Marks every variable an expression mentions as used in the variable info.
		 */
		private static final class MarkExpressionVariableUsages extends BaseExpressionVisitor {
			private final PlanVarInfo.Builder mVarInfoBuilder;

			MarkExpressionVariableUsages(final PlanVarInfo.Builder theVarInfoBuilder) {
				this.mVarInfoBuilder = theVarInfoBuilder;
			}

			@Override
			public void visit(final Variable theProvider) {
				this.mVarInfoBuilder.markAsUsed(theProvider.getName());
			}
		}


		/**
		 * Aggregates inside ORDER BY conditions are moved into a group node, and ordering uses
		 * fresh variables. The group is either the first existing one in child or a new one over
		 * child.
		 */
		OrderPlanNode applyOrder(ASTOrderClause node, PlanNode child) throws VisitorException {
			List<OrderBy> aConditions = Lists.newArrayListWithExpectedSize(node.jjtGetNumChildren());

			GroupPlanNode.GroupPlanNodeBuilder aGroupBuilder = null;
			GroupPlanNode aGroupNode = null;

			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				OrderBy aClause = (OrderBy) node.jjtGetChild(i).jjtAccept(this, NO_DATA);

				FindResult<Expression> aResult = Expressions.find(aClause.getExpression(), Aggregate.class::isInstance);

				if (aResult.isFound()) {
					Aggregate aAgg = (Aggregate) aResult.get();

					Variable aAuxVar = getNewVariable();

					final Expression aExpr;

					// we got an unbound aggregate and need to make sure that the return value of the aggregate is bound
					// and properly set for the order condition
					if (aResult.getParent() == null) {
						aExpr = aAuxVar;
					}
					else {
						// Aggregate nested in a larger expression: swap it in place for the fresh
						// variable, so ORDER BY (COUNT(?x) + 1) becomes ?aux + 1 with COUNT(?x)
						// bound to ?aux in the group.
						aResult.getParent().replaceArg(aResult.get(), aAuxVar);
						aExpr = aClause.getExpression();
					}

					// Only the first aggregate looks for a group; later aggregates in this clause
					// go into the same builder.
					if (aGroupBuilder == null) {
						// first try to find an existing group
						Optional<PlanNode> aGroupNodeOptional = PlanNodes.find(child, (n) -> n instanceof GroupPlanNode);

						if (aGroupNodeOptional.isPresent()) {
							// we found a group, get a builder to add to it
							aGroupNode = (GroupPlanNode) aGroupNodeOptional.get();
							aGroupBuilder = ((GroupPlanNode) aGroupNodeOptional.get()).toBuilder();
						}
						else {
							// no group, make a new one
							aGroupBuilder = PlanNodes.group().arg(child);
						}
					}

					aGroupBuilder.withAggregate(aAuxVar.getName(), aAgg);

					aConditions.add(aClause.isAscending()
									? OrderBy.asc(aExpr)
									: OrderBy.desc(aExpr));
				}
				else {
					aConditions.add(aClause);
				}
			}

			// An existing group is rebuilt and swapped into the tree; otherwise the new group
			// wraps the child. The order node always sits on top.
			if (aGroupNode != null) {
				// need to replace the group we added to with our new improved group
				child = ReplacePlanNode.replace(child, aGroupNode, aGroupBuilder.build());
			}
			else if (aGroupBuilder != null) {
				// add the group as a child
				child = aGroupBuilder.build();
			}

			return PlanNodes.order()
							.orderBy(aConditions)
							.arg(child)
							.build();
		}

		@Override
		public OrderBy visit(ASTOrderCondition node, Object nothing) throws VisitorException {
			Expression aExpression = this.mExprBuilder.toExpression(node.jjtGetChild(0));

			return node.isAscending()
				   ? OrderBy.asc(aExpression)
				   : OrderBy.desc(aExpression);
		}

		@Override
		public PlanNode visit(ASTBind node, Object data) throws VisitorException {
			return buildForBinder(node, data, (var, expr) -> PlanNodes.bind().bindTo(var, expr));
		}

		@Override
		public UnnestPlanNode visit(ASTUnnest node, Object data) throws VisitorException {
			Preconditions.checkNotNull(data);

			// Binders attach to the preceding pattern with any scope wrapper removed.
			PlanNode childScope = PlanNodes.nodeOrScopeUnwrapped((PlanNode) data);

			UnnestPlanNode.UnnestPlanNodeBuilder builder = (UnnestPlanNode.UnnestPlanNodeBuilder) builderForBinder(node, childScope, (var, expr) -> PlanNodes.unnest().unnest(var, expr));

			// Index var is optional
			if (node.jjtGetChildren().size() > 2) {
				QueryTerm aIndexVar = getVarAt(node, 2, childScope, () -> "INDEX");
				builder.index(aIndexVar.getName());
			}

			return builder.build();
		}

		private QueryTerm getVarAt(SimpleNode node, int i, PlanNode childScope, Supplier<String> showExpr) {
			QueryTerm aVar = (QueryTerm) node.jjtGetChild(i).jjtAccept(this, NO_DATA);

			// A binder may not target a variable the child already produces; this raises
			// QueryParseException and names the expression.
			if (childScope.getAllVars().contains(aVar.getName())) {
				throw new QueryParseException("Variable cannot be bound when already in-scope: " + this.getVarInfoBuilder().getName(aVar.getName()) + " in expression " + showExpr.get());
			}
			else {
				this.getVarInfoBuilder().markAsUsed(aVar.getName());
			}
			return aVar;
		}

		/**
		 * The expression's variables are marked used before the target is checked, so the error
		 * message can render the expression.
		 */
		private <T extends UnaryPlanNode> UnaryPlanNodeBuilder<T> builderForBinder(SimpleNode node, PlanNode childScope, BiFunction<Integer, Expression, UnaryPlanNodeBuilder<T>> toBuilder) {
			Expression aExpr = this.mExprBuilder.toExpression(node.jjtGetChild(0));
			aExpr.accept(new MarkExpressionVariableUsages(this.getVarInfoBuilder()));

			QueryTerm aVar = getVarAt(node, 1, childScope, () -> SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(this.getVarInfo(), aExpr));

			this.getVarInfoBuilder().markAsUsed(aVar.getName());

			return toBuilder.apply(aVar.getName(), aExpr)
					.arg(childScope);
		}

		private <T extends UnaryPlanNode> T buildForBinder(SimpleNode node, Object data, BiFunction<Integer, Expression, UnaryPlanNodeBuilder<T>> toBuilder) {
			Preconditions.checkNotNull(data);

			PlanNode childScope = PlanNodes.nodeOrScopeUnwrapped((PlanNode) data);
			return builderForBinder(node, childScope, toBuilder).build();
		}

		@Override
		public Object visit(ASTServiceGraphPattern node, Object data) throws VisitorException {

			final boolean remainInServiceBlock = mInServiceBlock;

			final PlanNode aBody;

			// Save the flag and restore it in finally, so a nested SERVICE hands the outer block's
			// state back and an exception in the body never leaves the flag set.
			try {
				mInServiceBlock = true;

				aBody = (PlanNode) node.jjtGetChild(1).jjtAccept(this, NO_DATA);
			}
			finally {
				mInServiceBlock = remainInServiceBlock;
			}

			final QueryTerm aServiceTerm = (QueryTerm) this.mExprBuilder.toExpression(node.jjtGetChild(0));

			PlanNode planNode;

			// can we statically resolve the service's IRI
			final Predicate<IRI> canReadSvc = (i) -> this.mPlanContext.filter().canAccess(ActionType.READ, i);

			// A constant IRI is resolved now and needs a service that can evaluate it under READ
			// access, or IllegalArgumentException is thrown. A variable IRI defers the same check
			// to execution time.
			if (aServiceTerm.isConstant()) {
				final IRI aServiceIri = (IRI) aServiceTerm.getValue().value();
				final Service svc = this.mPlanContext.services().canEvaluate(aServiceIri, canReadSvc)
									.orElseThrow(() -> new IllegalArgumentException("Invalid service IRI"));

				planNode = PlanNodes.service().silent(node.isSilent())
									.context(this.mCurrentContext)
									.query(new LogicalServiceQuery(svc, aServiceIri, aBody))
									.build();
			}
			else {
				// a variable context, make a service with a variable query, we'll resolve the query at execution time
				planNode = PlanNodes.service().silent(node.isSilent())
									.context(this.mCurrentContext)
									.query(Services.varServiceQuery( (iri) -> this.mPlanContext.services().canEvaluate(iri, canReadSvc), aBody, aServiceTerm.getName()))
									.build();
			}

			// data must be the enclosing plan node that the service result is joined into.
			Preconditions.checkNotNull(data);

			return joinIfNecessary(data, planNode);

		}

		@Override
		public PropertyPath visit(ASTPathAlternative node, Object nothing) throws VisitorException {

			final int aNumAlts = node.jjtGetNumChildren();

			// A single alternative is returned unwrapped.
			if (aNumAlts == 1) {
				return (PropertyPath) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
			}

			final List<PropertyPath> aPaths = Lists.newArrayListWithCapacity(node.jjtGetNumChildren());
			for(int i = 0; i < node.jjtGetNumChildren(); i++) {
				aPaths.add((PropertyPath) node.jjtGetChild(i).jjtAccept(this, NO_DATA));
			}

			return new PropertyPath.Alt(aPaths, this.mCurrentContext, this.getVarInfoBuilder());
		}

		@Override
		public PropertyPath visit(ASTPathElt node, Object nothing) throws VisitorException {
			PropertyPath.PathMod aMod = null;
			// Visiting a nested path may change mCurrentContext, so the context is restored
			// afterwards.
			final QueryTerm aContext = this.mCurrentContext;
			if (node.getPathMod() != null) {
				// Lower bound 0 with upper bound 1 maps to '?', any other lower-0 range to '*',
				// and a non-zero lower bound to '+'.
				aMod = node.getPathMod().getLowerBound() == 0
					   ? node.getPathMod().getUpperBound() == 1
						 ? PropertyPath.PathMod.ZeroOrOne
						 : PropertyPath.PathMod.ZeroOrMore
					   : PropertyPath.PathMod.OneOrMore;
			}

			final PropertyPath aPath;
			if (node.jjtGetChild(0) instanceof ASTIRI) {
				aPath = new PropertyPath.LinkPath((QueryTerm) this.mExprBuilder.toExpression(node.jjtGetChild(0)),
												  this.mCurrentContext,
												  this.getVarInfoBuilder());
			}
			else {
				aPath = (PropertyPath) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
			}

			aPath.mod(aMod).inverse(node.isInverse());
			this.mCurrentContext = aContext;

			return aPath;
		}

		@Override
		public PropertyPath.NegatedPropertySet visit(ASTPathNegatedPropertySet node, Object nothing) throws VisitorException {
			List<PropertyPath.LinkPath> aProps = Lists.newArrayListWithExpectedSize(node.jjtGetNumChildren());
			for(int i = 0; i < node.jjtGetNumChildren(); i++) {
				ASTPathOneInPropertySet aPropSet = (ASTPathOneInPropertySet) node.jjtGetChild(i);

				// Each negated-set member must evaluate to a Constant.
				aProps.add(new PropertyPath.LinkPath((Constant)aPropSet.jjtGetChild(0).jjtAccept(this, NO_DATA),
													 aPropSet.isInverse(),
													 this.mCurrentContext,
													 this.getVarInfoBuilder()));
			}

			return new PropertyPath.NegatedPropertySet(aProps,
													   this.mCurrentContext,
													   this.getVarInfoBuilder());
		}

		@Override
		public Object visit(ASTPathOneInPropertySet node, Object nothing) throws VisitorException {
			final List<PropertyPath.LinkPath> aProps = Lists.newArrayListWithExpectedSize(node.jjtGetNumChildren());
			for(int i = 0; i < node.jjtGetNumChildren(); i++) {
				aProps.add(new PropertyPath.LinkPath((Constant) node.jjtGetChild(i).jjtAccept(this, NO_DATA),
													 node.isInverse(),
													 this.mCurrentContext,
													 this.getVarInfoBuilder()));
			}

			// The inverse flag is applied both to every link and to the resulting set.
			return new PropertyPath.NegatedPropertySet(aProps,
													   this.mCurrentContext,
													   this.getVarInfoBuilder()).inverse(node.isInverse());
		}

		@Override
		public PropertyPath visit(ASTPathSequence node, Object nothing) throws VisitorException {
			int aLen = node.jjtGetNumChildren();
			if (aLen > 1) {
				final List<PropertyPath> aPaths = Lists.newArrayListWithCapacity(aLen);
				for(int i = 0; i < aLen; i++) {
					aPaths.add((PropertyPath) node.jjtGetChild(i).jjtAccept(this, NO_DATA));
				}

				return new PropertyPath.Seq(aPaths, this.mCurrentContext, this.getVarInfoBuilder());
			}
			PropertyPath aFirst = (PropertyPath) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
			// A one-element sequence is unwrapped only if it carries no inverse and no modifier.
			// Otherwise it stays a Seq of one, so those flags live on the inner path.
			if (!aFirst.isInverse() && !aFirst.hasMod()) {
				return aFirst;
			}

			return new PropertyPath.Seq(Collections.singletonList(aFirst), this.mCurrentContext, this.getVarInfoBuilder());
		}


		@Override
		public PlanNode visit(ASTQueryContainer node, Object aData) throws VisitorException {
			return (PlanNode)node.getQuery().jjtAccept(this, NO_DATA);
		}

		@Override
		public PlanNode visit(ASTAskQuery node, Object aData) throws VisitorException {

			// ASK has no projection, so a null supplier is passed.
			return query(node, null, NO_DATA);
		}

		@Override
		public PlanNode visit(ASTConstructQuery node, Object aData) throws VisitorException {

			// Variable names for the construct template are added before the query body is built.
			addVariableNamesForGraphQuery();

			return query(node, node::getConstruct, NO_DATA);

		}

		/**
		 * Only direct IRI children are collected; a repeated IRI appears once.
		 */
		private Set<IRI> getIRIs(final SimpleNode node) {
			final Set<IRI> iris = Sets.newHashSet();

			for (ASTIRI ref : node.jjtGetChildren(ASTIRI.class)) {

				final IRI iri = (IRI) ((Constant) this.mExprBuilder.toExpression(ref)).getValue().value();

				iris.add(iri);
			}

			return iris;
		}

	}
}
