/*
 * Turns IF/THEN rule text into Rule objects. parseRuleUnchecked first parses the text into a
 * syntax tree and runs the escape, base, prefix and blank-node processors over it. It then walks
 * the tree with a fresh RuleVisitor. The visitor turns the IF clause into a plan through
 * QueryParserImpl.GeneratePlan, optionally wraps that plan in a group with aggregates and a HAVING
 * filter, validates it, and builds head scans from the THEN clause. Finally it rejects any rule
 * whose head has unbound variables. The visitor's variable builder is shared with its plan
 * generator, so a name used in both body and head gets one id.
 */
package com.selrobex.drasator.reasoning.stride;

import com.selrobex.common.rdf.query.parser.sparql.AbstractASTVisitor;
import com.selrobex.common.rdf.query.parser.sparql.BaseDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.BlankNodeVarProcessor;
import com.selrobex.common.rdf.query.parser.sparql.PrefixDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.StringEscapesProcessor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBind;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHavingClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfThenQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfThenQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRuleAggregation;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTThenClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.selrobex.common.rdf.query.parser.sparql.ast.TokenMgrError;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

public final class RuleParser {

	private static final Set<PlanNodes.Traverse> TRAVERSE_ALL = EnumSet.allOf(PlanNodes.Traverse.class);
    private final Iterable<Namespace> mNamespaces;

    /**
	 * The user defined namespaces from mNamespaces mapped from prefix to namespace.
     */
	private final Map<String, String> mPrefixMap;

	public RuleParser() {
		// Uses the default namespace set for prefix resolution.
		this(Namespaces.DEFAULT);
	}

	/**
	 * @param theNamespaces
	 */
	public RuleParser(final Iterable<Namespace> theNamespaces) {
		// A later namespace with the same prefix overwrites an earlier one, because the map keeps
		// one entry per prefix.
		mNamespaces = theNamespaces;
		mPrefixMap = Maps.newHashMap();

		for (Namespace ns : mNamespaces) {
			mPrefixMap.put(ns.prefix(), ns.iri());
		}
	}
	
	public List<Rule> parseRule(final String theRule) {
		try {
			return parseRuleUnchecked(theRule);
		}
		catch (Exception e) {
			// Any exception, including InvalidRule thrown during validation, is rethrown as
			// InvalidRule whose message has the rule text appended.
			throw new InvalidRule(e.getMessage()+"\nRule:\n"+theRule);
		}
	}
	
	/**
	 * Parses the rule into the list of rules it expresses.
	 * @param theRule
	 * @return
	 * @throws ParseException
	 * @throws TokenMgrError
	 * @throws VisitorException
	 */
	public List<Rule> parseRuleUnchecked(final String theRule) throws ParseException, TokenMgrError, VisitorException {
		final ASTIfThenQueryContainer qc = SyntaxTreeBuilder.parseIfThenQuery(theRule);

		// The processors rewrite the tree in place, so they must all run before the visitor walks
		// it.
		StringEscapesProcessor.process(qc);
		// Relative IRIs in the rule resolve against tag:drasator:api:.
		BaseDeclProcessor.process(qc, "tag:drasator:api:");
		// Prefixes come only from the namespaces given to the constructor.
		PrefixDeclProcessor.process(qc, mPrefixMap);
		BlankNodeVarProcessor.process(qc);

		// The raw cast relies on the container visit below returning the List<Rule> built for the
		// single IF/THEN query.
		final List<Rule> rules = (List) qc.jjtAccept(new RuleVisitor(), null);

		return rules;
	}

	public static final class RuleVisitor extends AbstractASTVisitor {
        @Override
        public PlanNode visit(final ASTIfClause node, final Object data) throws VisitorException {
            // Generating the IF clause's first child builds the body plan and also records each
            // body variable's name and id in mVarInfoBuilder.
            return (PlanNode) node.jjtGetChild(0).jjtAccept(mPlanGen, null);
        }

        /**
         * Used later to resolve group-by names to ids and to turn unsafe variable ids back into
         * names for error messages.
         */
        private final PlanVarInfo.Builder mVarInfoBuilder;

		private final QueryParserImpl.GeneratePlan mPlanGen;

		public RuleVisitor() {
            mVarInfoBuilder = PlanVarInfo.builder();

			mPlanGen = new QueryParserImpl.GeneratePlan(PlanContext.create(), mVarInfoBuilder);
        }

		/**
		 * Walks the body plan and throws InvalidRule for a variable predicate, for any property
		 * path, or for a non-deterministic function in a filter, bind or aggregate. The filter,
		 * bind and group visits call super to keep descending into children.
		 */
		private void validateRuleBody(final PlanNode body) {
			final BasePlanNodeVisitor validator = new BasePlanNodeVisitor() {
				@Override
				public void visit(final ScanNode scan) {
					if (scan.getPredicate().isVariable()) {
						throw new InvalidRule("Variables are not allowed in the predicate position");
					}
				}

				@Override
				public void visit(final PropertyPathPlanNode path) {
					// The operator text only labels the error, since every path is rejected. A
					// maximum length of 1 reads as "?", a minimum of 0 as "*" and a minimum of 1
					// as "+"; any other combination leaves the text empty.
					String op = "";
					if (path.getMaxLength() == 1) {
						op = "?";
					}
					else if (path.getMinLength() == 0) {
						op = "*";
					}
					else if (path.getMinLength() == 1) {
						op = "+";
					}

					throw new InvalidRule("Property path operator " + op + " is not allowed in rules");
				}

				@Override
				public void visit(final FilterPlanNode filter) {
					assertDeterministic(filter.getConstraint());
					super.visit(filter);
				}

				@Override
				public void visit(final BindPlanNode bind) {
					bind.getBindings().values().stream().forEach(this::assertDeterministic);
					super.visit(bind);
				}

				@Override
				public void visit(final GroupPlanNode bind) {
					bind.getAggregates().values().stream().forEach(this::assertDeterministic);
					super.visit(bind);
				}

				private void assertDeterministic(final Expression expr) {
					if (PlanUtil.containsNonDeterministicFunction(expr)) {
						throw new InvalidRule("Non-deterministic functions are not allowed in rules: " + expr);
					}
				}
			};

			body.accept(validator);
		}

		@Override
        public List<Rule> visit(final ASTIfThenQuery node, final Object data) throws VisitorException {
			PlanNode body = visit(node.getIfClause(), null);

			final ASTRuleAggregation aggregation = node.jjtGetChild(ASTRuleAggregation.class);

			if (aggregation != null) {
				final GroupPlanNode.GroupPlanNodeBuilder builder = PlanNodes.group();

				for (ASTVar groupVar : aggregation.jjtGetChildren(ASTVar.class)) {
					// The builder only knows names seen while generating the body, so -1 means the
					// group-by variable never occurs there.
					int varId = mVarInfoBuilder.getVarId(groupVar.getName());
					if (varId == -1) {
						throw new InvalidRule("Group by variable " + groupVar.getName() + " does not appear in the rule body");
					}
					else {
						builder.addGroupBy(varId);
					}
				}

				final List<ASTBind> bindClauses = aggregation.jjtGetChildren(ASTBind.class);
				for (ASTBind bindClause : bindClauses) {
					// Each aggregation BIND is generated over an empty plan, and each bound
					// expression is cast to Aggregate; a non-aggregate expression raises
					// ClassCastException, which parseRule rethrows as InvalidRule.
					BindPlanNode bindPlanNode = (BindPlanNode) bindClause.jjtAccept(mPlanGen, PlanNodes.empty());
					bindPlanNode.getBindings().forEach((var, expression) -> builder.withAggregate(var, (Aggregate) expression));
				}

				// The group wraps the original body, and HAVING is then applied on top of the
				// group, so it filters rows that are already aggregated.
				body = builder.arg(body).build();

				final ASTHavingClause havingClause = aggregation.jjtGetChild(ASTHavingClause.class);
				if (havingClause != null) {
					body = (PlanNode) havingClause.jjtAccept(mPlanGen, body);
				}
			}

			// Validation runs after grouping, so aggregate expressions are checked for determinism
			// as well.
			validateRuleBody(body);

			// The head is generated after the body, so its variable names resolve to the ids the
			// body already assigned.
			final List<ScanNode> head = visit(node.getThenClause(), null);

			final List<Rule> rules = Rule.create(head, body);
			for (Rule rule : rules) {
				if (!rule.isSafe()) {
					// The names of the unsafe head variables are joined with no separator.
					throw new InvalidRule("Rule contains unsafe variables in the THEN clause: " + rule.getUnsafeVars().stream().map(mVarInfoBuilder::getName).collect(Collectors.joining()));
				}
			}

			return rules;
		}

		@Override
        public List<Rule> visit(final ASTIfThenQueryContainer node, final Object data) throws VisitorException {
			return (List<Rule>) node.jjtGetChild(ASTIfThenQuery.class).jjtAccept(this, data);
        }

		@Override
		public List<ScanNode> visit(final ASTThenClause node, final Object data) throws VisitorException {
			final List<ScanNode> scans = Lists.newArrayList();

			// Each THEN child is generated in its own scope. The result is either a single
			// ScanNode or a ScopeNode holding several scans, and no joins are allowed.
			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				mPlanGen.openScope();
				node.jjtGetChild(i).jjtAccept(mPlanGen, null);

				final PlanNode result = mPlanGen.closeScope(null);

				if (result instanceof ScanNode) {
					final ScanNode scan = (ScanNode) result;
					if (scan.getPredicate().isVariable()) {
						throw new InvalidRule("Variables are not allowed in the predicate position:"+scan);
					}
					scans.add(scan);
				}

				else {
					final ScopeNode scope = (ScopeNode) result;
					// A scope containing joins fails with IllegalArgumentException, which
					// parseRule rethrows as InvalidRule.
					Preconditions.checkArgument(Iterables.isEmpty(scope.getJoined()), "THEN clause can only triple patterns");
					for (ScanNode scan : scope.getScans()) {
						// A literal cannot be the subject of a head triple, so such a pattern is
						// rejected before it becomes a rule head.
						if (scan.getSubject().getValue() instanceof Literal) {
							throw new InvalidRule(String.format("A literal value (%s) is used in the subject position of a BGP.", scan.getSubject().getValue()));
						}
						if (scan.getPredicate().isVariable()) {
							throw new InvalidRule("Variables are not allowed in the predicate position:"+scan);
						}
						scans.add(scan);
					}
				}
			}

			return scans;
		}
	}
}
