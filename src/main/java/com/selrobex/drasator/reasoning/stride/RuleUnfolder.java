/*
 * Rewrites a query plan so that each scan over a derived predicate becomes a union of the bodies
 * of the rules deriving it, each unfolded in turn, plus a scan of the stored predicate unless the
 * EmptyTermChecker reports it empty. Symmetric predicates also unfold with subject and object
 * swapped. Transitive ones are wrapped in a path of length one or more. Unguarded recursive rules
 * become prefix and suffix paths joined to that union. nextVar, unfoldingPath, the emptyRules
 * cache and patternCount are shared across the walk, and unfold(PlanNode) creates the path stack
 * and cache that scan unfolding needs.
 */
package com.selrobex.drasator.reasoning.stride;

import com.clarkparsia.blackout.EmptyTermChecker;
import com.selrobex.common.base.Pair;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Predicates;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Ordering;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>Given a StratifiedRulebase and a query unfolds read query atoms into a more specific queries using rules, as well as unfolding and eliminating property paths
 * where necessary
 */
public class RuleUnfolder extends TransformingPlanNodeVisitor {

	private static final Logger LOGGER = LoggerFactory.getLogger(RuleUnfolder.class);

	private final StratifiedRulebase rules;

	/**
	 * Raised in unfold to cover the highest variable the query already uses.
	 */
	private int maxDistinguishedVar;
	/**
	 * Next fresh variable number, handed out by newVar and raised by updateNextVar.
	 */
	private int nextVar;

	private EmptyTermChecker emptyTermChecker = EmptyTermChecker.dummy();
	/**
	 * Keyed by object identity, so the empty check is cached per Rule instance rather than per
	 * equal rule; a new map is made on each unfold call.
	 */
	private IdentityHashMap<Rule, Boolean> emptyRules;

	private int unfoldingLimit = 10000;
	/**
	 * Triple patterns this unfolder has put into the rewritten query so far; going over
	 * unfoldingLimit cancels the unfolding.
	 */
	private int patternCount;
	private final CancelCheck cancelCheck;
	/**
	 * Stack of predicate indexes whose rules are being expanded, pushed and popped by unfoldScan.
	 */
	private Deque<Long> unfoldingPath;

	/**
	 * A single replacer is reset and reused by every substitution, so a caller must read its
	 * results before the next reset.
	 */
	private final PlanNodeVarReplacer varReplacer = PlanNodeVarReplacer.create().insertBind(false);

	public RuleUnfolder(StratifiedRulebase rules, int maxVar, CancelCheck cancelCheck) {
		this.rules = rules;
		this.maxDistinguishedVar = maxVar;
		// max(1, maxVar + 1) keeps numbering at 1 or above: maxVar 0 gives 1, and maxVar 5 gives
		// 6.
		this.nextVar = Math.max(1, maxVar + 1);

		this.cancelCheck = cancelCheck;
	}

	public void setEmptyTermChecker(EmptyTermChecker emptyTermChecker) {
		this.emptyTermChecker = Objects.requireNonNull(emptyTermChecker);
	}

	/**
	 * Set the unfolding threshold parameter.
	 *
	 * @param limit the unfolding threshold
	 */
	public void setUnfoldingLimit(int limit) {
		unfoldingLimit = limit;
	}

	/**
	 * Returns the biggest variable produced by this unfolder.
	 */
	public int maxVar() {
		// nextVar is always one past the last number handed out.
		return nextVar - 1;
	}

	public Rule unfold(Rule rule) {
		ScanNode head = rule.getHead();
		// Only the body is unfolded; the head scan is kept as it is.
		PlanNode body = unfold(rule.getBody());
		return Rule.create(head, body);
	}

	public PlanNode unfold(PlanNode query) {
		query = PlanNodes.scopeOrNodeWrapped(rules.assignIds(query));

		if (LOGGER.isDebugEnabled()) LOGGER.debug("Unfold:\n{}", RuleRenderer.render(query));

		// Fresh variables must start above every variable of the query so that renaming never
		// collides: a query using ?1 to ?4 makes nextVar at least 5.
		updateNextVar(query);
		maxDistinguishedVar = Math.max(maxDistinguishedVar, nextVar - 1);
		// The path stack and the empty-rule cache are per call and must exist before transform
		// runs.
		unfoldingPath = new ArrayDeque<>();
		emptyRules = new IdentityHashMap<>();

		PlanNode result = transform(query, this);

		if (LOGGER.isDebugEnabled()) LOGGER.debug("Unfolding result:\n{}", RuleRenderer.render(result));
		return result;
	}

	@Override
	protected PlanNode transform(ScanNode scan) {
		List<PlanNode> nodes = new ArrayList<>();

		QueryTerm predTerm = Rules.predicateOf(scan);

		// Stored predicates need no unfolding and only count against the pattern limit.
		if (rules.isEDB(predTerm)) {
			return countPattern(scan);
		}

		unfoldScan(predTerm, scan, nodes);

		StratifiedRulebase.RecursionInfo recursionInfo = rules.getRecursionInfo(predTerm.getIndex());

		// Symmetric predicates also unfold the swapped scan (o p s) into the same list, so the
		// union covers both directions.
		if (recursionInfo.isSymmetric()) {
			ScanNode inverseScan = scan.toBuilder()
			                           .subject(scan.getObject())
			                           .object(scan.getSubject())
			                           .build();

			unfoldScan(predTerm, inverseScan, nodes);
		}

		PlanNode result = createUnion(nodes);

		// For transitive predicates the union becomes one step of a path from subject to object of
		// length one or more.
		if (recursionInfo.isTransitive()) {
			result = propertyPath(scan.getSubject(), scan.getObject(), scan.getContext(), scan.getScope(), 1, result);
		}

		Iterator<Rule> recursiveRules = recursionInfo.getRecursiveRules(StratifiedRulebase.RecursionType.UNGUARDED).iterator();

		if (recursiveRules.hasNext()) {
			result = applyRecursiveRules(predTerm, scan, result, recursiveRules);
		}

		return result;
	}

	protected PlanNode applyRecursiveRules(QueryTerm pred,
	                                       ScanNode scan,
	                                       PlanNode result,
	                                       Iterator<Rule> recursiveRules) {

		QueryTerm scanSubj = scan.getSubject();
		QueryTerm scanObj = scan.getObject();

		List<PlanNode> prefixes = new ArrayList<>();
		List<PlanNode> suffixes = new ArrayList<>();

		QueryTerm prefixVar = newVar();
		QueryTerm suffixVar = newVar();

		while (recursiveRules.hasNext()) {
			Rule recursiveRule = recursiveRules.next();

			QueryTerm recursiveRulePred = Rules.predicateOf(recursiveRule.getHead());
			if (recursiveRulePred.getIndex() != pred.getIndex()) {
				throw new DrasatorException(String.format("Recursive term %s is not in the THEN clause %s",
				                                         recursiveRulePred, RuleRenderer.render(recursiveRule)));
			}

			PlanNode recursiveRuleBody = substituteBodyVars(recursiveRule, scan);

			Pair<ScanNode, PlanNode> pair = removeRecursiveScan(pred, recursiveRuleBody);
			ScanNode recursiveScan = pair.first;
			PlanNode node = pair.second;

			// Rule p(x, z) :- p(y, z), q(x, y) unfolded for p(S, O) has the recursive scan p(y,
			// O), which shares the object, so q(S, y) becomes the prefix step q(S, prefixVar). A
			// recursive scan sharing the subject gives a suffix step, and one matching both is
			// taken as a prefix.
			boolean isPrefix = scanObj.equals(recursiveScan.getObject());
			boolean isSuffix = scanSubj.equals(recursiveScan.getSubject());

			if (isPrefix) {
				prefixes.add(replaceVar(node, recursiveScan.getSubject(), prefixVar));
			}
			else if (isSuffix) {
				suffixes.add(replaceVar(node, recursiveScan.getObject(), suffixVar));
			}
			else {
				throw new DrasatorException(String.format("Recursive term %s is not in expected position in rule %s",
				                                         pred,
				                                         RuleRenderer.render(recursiveRule)));
			}
		}

		ScopeNode.ScopeNodeBuilder scope = PlanNodes.scope();

		if (!prefixes.isEmpty()) {
			// The steps may mention derived predicates themselves, so their union is unfolded
			// before it becomes a path body.
			PlanNode prefix = transform(createUnion(prefixes), this);
			// The prefix path runs from the query subject to prefixVar with zero or more steps,
			// and the base result then starts at prefixVar instead. S therefore reaches O by any
			// number of prefix steps followed by one base edge.
			PlanNode prefixPath = propertyPath(scanSubj, prefixVar, scan.getContext(), scan.getScope(), 0, prefix);
			scope.join(prefixPath);
			result = replaceVar(result, scanSubj, prefixVar);
		}

		if (!suffixes.isEmpty()) {
			PlanNode suffix = transform(createUnion(suffixes), this);
			// Likewise, the suffix path runs from suffixVar to the object, and the base result
			// ends at suffixVar.
			PlanNode suffixPath = propertyPath(suffixVar, scanObj, scan.getContext(), scan.getScope(), 0, suffix);
			scope.join(suffixPath);
			result = replaceVar(result, scanObj, suffixVar);
		}

		// The base result is joined into the same scope as the paths, after them.
		result = scope.join(result).build();

		return result;
	}

	private Pair<ScanNode, PlanNode> removeRecursiveScan(QueryTerm pred, PlanNode recursiveRuleBody) {

		MutableObject<ScanNode> recursiveScan = new MutableObject<>();
		// Within a scope holding a scan of pred, the first such scan is removed and that scope is
		// not searched further. If several scopes match, the scan returned is the last one
		// visited; none at all throws below.
		PlanNode output = transform(recursiveRuleBody, new TransformingPlanNodeVisitor() {
			@Override
			public PlanNode transform(ScopeNode scope) {
				for (ScanNode bodyNode : scope.getScans()) {
					if (Rules.predicateOf(bodyNode).getIndex() == pred.getIndex()) {
						recursiveScan.setValue(bodyNode);
						return scope.toBuilder()
						            .removeScan(bodyNode)
						            .build();
					}
				}
				return super.transform(scope);
			}
		});

		if (recursiveScan.getValue() == null) {
			throw new DrasatorException(String.format("Expected term %s is not found in rule body %s",
			                                         pred,
			                                         RuleRenderer.render(recursiveRuleBody)));
		}

		return Pair.create(recursiveScan.getValue(), output);
	}


	protected void unfoldScan(QueryTerm pred, ScanNode scan, List<PlanNode> nodes) {
		// Checked once per scan expansion, so a long unfolding can be cancelled between scans.
		cancelCheck.check();

		// Pushed before the rules are filtered, so isMutuallyRecursiveRule also sees the predicate
		// being unfolded.
		unfoldingPath.push(pred.getIndex());
		Collection<Rule> matchingRules = rules.getRules(pred);

		QueryTerm context = scan.getContext();
		// When the query scan has a context, each substituted body is passed through
		// MapScanContext with a function that always returns that context.
		PlanUtil.MapScanContext contextMapper = context == null ? null : new PlanUtil.MapScanContext(qt -> context);

		// A rule is skipped when its body holds an empty stored scan or when it is recursive for a
		// predicate on the path. substituteBodyVars gives null when head and scan constants clash,
		// and each remaining body is then unfolded itself.
		matchingRules
			.stream()
			.filter(rule -> !isEmptyRule(rule))
			.filter(rule -> !isMutuallyRecursiveRule(rule))
			.map(rule -> substituteBodyVars(rule, scan))
			.filter(Predicates.notNull())
			.map(node -> context == null ? node : transform(node, contextMapper))
			.map(node -> transform(node, this))
			.forEach(nodes::add);

		boolean isTypeScan = Rules.isTypeScan(scan);

		if (!isEmptyEDB(pred, isTypeScan)) {
			// The stored scan unwraps the IDBConstant: for a type scan the object holds it,
			// otherwise the predicate does.
			ScanNode edb = scan.toBuilder()
			                   .predicate(isTypeScan ? scan.getPredicate() : ((IDBConstant) scan.getPredicate()).getDelegate())
			                   .object(!isTypeScan ? scan.getObject() : ((IDBConstant) scan.getObject()).getDelegate())
			                   .build();

			nodes.add(countPattern(edb));
		}

		unfoldingPath.pop();
	}

	private ScanNode countPattern(ScanNode scan) {
		// The pre-increment lets exactly unfoldingLimit patterns through: with the default 10000,
		// the 10001st throws.
		if (++patternCount > unfoldingLimit) {
			throw new DrasatorException(String.format("The rewritten query has more than %d triple patterns", unfoldingLimit));
		}
		return scan;
	}

	private boolean isMutuallyRecursiveRule(Rule rule) {
		// A rule is left out if it is among the recursive rules of any predicate on the path, the
		// current one included, so recursion is not expanded again here.
		return unfoldingPath.stream()
		                    .map(rules::getRecursionInfo)
		                    .anyMatch(info -> info.getRecursiveRules().contains(rule));
	}

	private boolean isEmptyEDB(QueryTerm pred, boolean isTypeScan) {
		String term = pred.getValue().stringValue();
		return isTypeScan ? emptyTermChecker.isEmptyType(term) : emptyTermChecker.isEmptyProperty(term);
	}

	private boolean isEmptyScan(ScanNode scan) {
		QueryTerm pred = Rules.predicateOf(scan);
		// A scan counts as empty only when its predicate is stored and the checker reports the
		// term empty.
		return rules.isEDB(pred) && isEmptyEDB(pred, Rules.isTypeScan(scan));
	}

	private boolean isEmptyRule(Rule rule) {
		return emptyRules.computeIfAbsent(rule, this::computeEmptyRule);
	}

	private boolean computeEmptyRule(Rule rule) {
		// One empty stored scan anywhere in the body marks the whole rule empty.
		return PlanNodes.find(rule.getBody(), node -> node instanceof ScanNode && isEmptyScan((ScanNode) node)).isPresent();
	}

	@Override
	protected PlanNode transform(UnionPlanNode unionNode) {
		currentParent(unionNode);
		List<PlanNode> transformedChildren = Lists.newArrayListWithCapacity(unionNode.getChildNodes().size());
		for (PlanNode aChild : unionNode.getChildNodes()) {
			cleanup();
			// Flattening merges unions produced by unfolding a child into this union's children
			// instead of nesting them.
			PlanNodes.flattenUnion(transformChild(aChild), transformedChildren);
		}
		resetParent();
		return unionNode.toBuilder()
		                .children(transformedChildren)
		                .build();

	}

	private PlanNode createUnion(Collection<PlanNode> nodes) {
		return PlanNodes.unionReduced(nodes);
	}

	private PlanNode substituteBodyVars(Rule rule, ScanNode pattern) {

		ScanNode ruleHead = rule.getHead();
		PlanNode ruleBody = rule.getBody();

		assert ruleHead.getPredicate().equals(pattern.getPredicate());

		PlanNodeVarReplacer replacer = newVarReplacer();

		// Every body variable is first renamed to a fresh one, so bodies from different rules, or
		// from repeated uses of one rule, never share variables.
		for (Integer varName : varsOf(ruleBody)) {
			replacer.var(varName, newVar());
		}

		PlanNode body = replacer.replace(ruleBody);

		Map<QueryTerm, QueryTerm> replacementMap = replacer.getReplacementMap();

		// aggregation rules get a projection inserted under each of their group nodes
		if (rule.isAggregation()) {
			body = insertProjectionIntoGroupNodes(body);
		}

		BindPlanNode.BindPlanNodeBuilder binder = null;
		// Head terms are looked up through the renaming; a constant, or a head variable absent
		// from the body, keeps its own term. Both are read here because the replacer is reset just
		// below.
		QueryTerm ruleSubj = replacementMap.getOrDefault(ruleHead.getSubject(), ruleHead.getSubject());
		QueryTerm ruleObj = replacementMap.getOrDefault(ruleHead.getObject(), ruleHead.getObject());

		replacer.reset();

		QueryTerm patternSubj = pattern.getSubject();
		QueryTerm patternObj = pattern.getObject();

		// For rule p(?1, c) :- q(?1, ?2) and scan p(?a, ?b), with ?1 and ?2 renamed to ?10 and
		// ?11, the subject ?10 is replaced by ?a and the constant object binds ?b, giving c AS ?b
		// over q(?a, ?11).
		if (ruleSubj.isConstant()) {
			if (patternSubj.isConstant()) {
				if (!ruleSubj.equals(patternSubj)) {
					// subject in rule and query are different constants,
					// so this rule will not be applicable for this query
					return null;
				}
			}
			else {
				// binding
				binder = PlanNodes.bind();
				binder.bindTo(patternSubj.getName(), ruleSubj);
			}
		}
		else {
			replacer.var(ruleSubj.getName(), patternSubj);
		}

		if (ruleObj.isConstant()) {
			if (patternObj.isConstant()) {
				if (!ruleObj.equals(patternObj)) {
					// object in rule and query are different constants,
					// so this rule will not be applicable for this query
					return null;
				}
			}
			else {
				// binding
				if (binder == null) {
					binder = PlanNodes.bind();
				}
				binder.bindTo(patternObj.getName(), ruleObj);
			}
		}
		else {
			replacer.var(ruleObj.getName(), patternObj);
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Apply:{}\n{}", replacer.getTerms(), RuleRenderer.render(body));
		}

		// This second pass puts the query's terms in place of the head's renamed variables.
		body = replacer.replace(body);

		if (binder != null) {
			body = binder.arg(body).build();
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Final:\n{}\n", RuleRenderer.render(body));
		}

		return body;
	}

	private PlanNode replaceVar(PlanNode node, QueryTerm from, QueryTerm to) {
		return newVarReplacer().term(from, to).replace(node);
	}

	private PlanNodeVarReplacer newVarReplacer() {
		return varReplacer.reset();
	}

	private Variable newVar() {
		// Returns the current number and then advances it, so consecutive calls give ?n and then
		// ?n+1.
		return Expressions.variable(nextVar++);
	}

	private void updateNextVar(PlanNode node) {
		Set<Integer> vars = varsOf(node);
		// A node with no variables counts as max 0, which leaves nextVar as it is since it is
		// never below 1.
		int maxVar = vars.isEmpty() ? 0 : Ordering.from(Comparator.<Integer> naturalOrder()).max(vars);
		nextVar = Math.max(nextVar, maxVar + 1);
	}

	/**
	 * Adds to getAllVars the variables seen in group arguments, filter constraints, bind
	 * expressions and, recursively, the plans inside EXISTS expressions.
	 */
	private Set<Integer> varsOf(PlanNode node) {
		Set<Integer> vars = Sets.newHashSet();
		node.accept(new BasePlanNodeVisitor() {
			@Override
			public void visit(GroupPlanNode node) {
				vars.addAll(node.getArg().getAllVars());
				super.visit(node);
			}

			@Override
			public void visit(FilterPlanNode node) {
				collectVars(node.getConstraint());
				super.visit(node);
			}

			@Override
			public void visit(BindPlanNode node) {
				node.getBindings()
				    .values()
				    .forEach(this::collectVars);
				super.visit(node);
			}

			public void collectVars(Expression expr) {
				expr.accept(new BaseExpressionVisitor() {
					@Override public void visit(Variable var) {
						vars.add(var.getName());
					}

					@Override public void visit(Exists exists) {
						vars.addAll(RuleUnfolder.this.varsOf(exists.getNode()));
					}
				});
			}
		});
		// When nothing extra was found, the set from getAllVars is returned as it is.
		if (vars.isEmpty()) {
			return node.getAllVars();
		}
		else {
			vars.addAll(node.getAllVars());
			return vars;
		}
	}

	/**
	 * minLength 1 gives the one-or-more path used for transitive predicates; 0 lets the recursive
	 * prefix and suffix paths take zero steps, so the base result alone also matches.
	 */
	private PropertyPathPlanNode propertyPath(QueryTerm start, QueryTerm end, QueryTerm cxt, QueryDataset.Scope scope, int minLength, PlanNode body) {
		return PlanNodes.propertyPath()
		                .pathStart(start)
		                .pathEnd(end)
		                .context(cxt)
		                .scope(scope)
		                .minLength(minLength)
		                .path(body)
		                .build();
	}

	private PlanNode insertProjectionIntoGroupNodes(PlanNode node) {
		return TransformingPlanNodeVisitor.transform(node, new TransformingPlanNodeVisitor() {
			@Override
			public PlanNode transform(GroupPlanNode node) {
				// Each group's argument is wrapped in a projection of exactly its own variables.
				Set<Integer> vars = node.getArg().getAllVars();
				return node.toBuilder()
				           .arg(PlanNodes.projection(Projection.project(vars), node.getArg()))
				           .build();
			}
		});
	}

}
