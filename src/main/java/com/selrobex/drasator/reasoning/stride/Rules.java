/*
 * Provides static helpers for writing rules as plan nodes and for recognising rule shapes. The
 * scan overloads wrap IRIs, resources and values as constant terms, and not builds a filter whose
 * constraint is not(exists(negation)), the shape findNegatedNode later detects. predicateOf treats
 * the object of an rdf:type scan as its predicate, and the symmetry and transitivity tests compare
 * predicates through it by index.
 */
package com.selrobex.drasator.reasoning.stride;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.RDF;

import java.util.Arrays;
import java.util.Iterator;

import shadow.com.google.common.google.common.collect.Iterables;

public class Rules {

	public static ScanNode scan(QueryTerm s, QueryTerm p, QueryTerm o) {
		return PlanNodes.scan(s, p, o);
	}

	public static ScanNode scan(QueryTerm s, IRI p, QueryTerm o) {
		return scan(s, Expressions.constant(p), o);
	}

	public static ScanNode scan(QueryTerm s, QueryTerm p, Value o) {
		return PlanNodes.scan(s, p, Expressions.constant(o));
	}

	public static ScanNode scan(QueryTerm s, IRI p, Value o) {
		return scan(s, Expressions.constant(p), Expressions.constant(o));
	}

	public static ScanNode scan(Resource s, IRI p, QueryTerm o) {
		return scan(Expressions.constant(s), Expressions.constant(p), o);
	}

	public static ScanNode scan(Resource s, IRI p, Value o) {
		return scan(Expressions.constant(s), Expressions.constant(p), Expressions.constant(o));
	}

	/**
	 * The negated plan sits inside the constraint and the positive plan is the filtered input,
	 * which is the layout findNegatedNode unwraps.
	 */
	public static PlanNode not(PlanNode negation, PlanNode positive) {
		return PlanNodes.filter(Expressions.not(Expressions.exists(negation)), positive);
	}

	public static PlanNode findNegatedNode(final PlanNode node) {
		// look for the 'FILTER NOT EXISTS' pattern indicating a negated node
		if (node.getType() == PlanNodeType.Filter) {
			Expression expr = ((FilterPlanNode) node).getConstraint();
			if (expr instanceof Not &&
					((Not) expr).getArg() instanceof Exists) {
				return ((Exists) ((Not) expr).getArg()).getNode();
			}
		}
		// Any other node, including a filter with a different constraint, yields null; a match
		// returns only the negated subplan, not the positive one.
		return null;
	}

	/**
	 * For an rdf:type scan the class stands in as predicate: ?x rdf:type :Person yields :Person,
	 * while ?x :knows ?y yields :knows.
	 */
	public static QueryTerm predicateOf(ScanNode scan) {
		QueryTerm p = scan.getPredicate();
		return isTypeTerm(p) ? scan.getObject() : p;
	}

	public static boolean isTypeScan(ScanNode scan) {
		return isTypeTerm(scan.getPredicate());
	}

	public static boolean isTypeTerm(QueryTerm term) {
		// A variable in predicate position never counts as rdf:type, since only constant terms are
		// compared.
		return term.isConstant() && term.getValue().value().equals(RDF.TYPE);
	}

	/**
	 * Recognises a rule whose head swaps subject and object of its single body scan, e.g. head ?y
	 * :p ?x with body ?x :p ?y. Heads that are rdf:type scans, and bodies that are not a ScopeNode
	 * of size one with no joined nodes, are rejected first.
	 */
	public static boolean isSymmetryRule(Rule rule) {
		if (isTypeScan(rule.getHead())) {
			return false;
		}
		if (!(rule.getBody() instanceof ScopeNode)) {
			return false;
		}
		ScopeNode scope = (ScopeNode) rule.getBody();
		if (scope.getSize() != 1 || !Iterables.isEmpty(scope.getJoined())) {
			return false;
		}
		ScanNode head = rule.getHead();
		// Predicates are compared by their getIndex value rather than by term equality.
		long pred = predicateOf(head).getIndex();
		Iterator<ScanNode> scans = scope.getScans().iterator();
		ScanNode body = scans.next();
		return predicateOf(body).getIndex() == pred &&
				head.getSubject().equals(body.getObject()) &&
				head.getObject().equals(body.getSubject());
	}

	public static boolean isTransitivityRule(Rule rule) {
		if (isTypeScan(rule.getHead())) {
			return false;
		}
		if (!(rule.getBody() instanceof ScopeNode)) {
			return false;
		}
		ScopeNode scope = (ScopeNode) rule.getBody();
		// The two next calls below rely on this size check.
		if (scope.getSize() != 2 || !Iterables.isEmpty(scope.getJoined())) {
			return false;
		}
		ScanNode head = rule.getHead();
		long pred = predicateOf(head).getIndex();
		Iterator<ScanNode> scans = scope.getScans().iterator();
		ScanNode body1 = scans.next();
		ScanNode body2 = scans.next();
		// check for pred1 = pred2 = pred
		if (predicateOf(body1).getIndex() != pred) {
			return false;
		}
		if (predicateOf(body2).getIndex() != pred) {
			return false;
		}
		// check for match of x pred y & y pred z to x pred z
		return isChain(head, body1, body2) || isChain(head, body2, body1);
	}

	/**
	 * Argument order matters: isChain(h, a, b) and isChain(h, b, a) can differ, which is why
	 * isTransitivityRule tests both.
	 */
	public static boolean isChain(ScanNode head, ScanNode body1, ScanNode body2) {
		return head.getSubject().equals(body1.getSubject()) &&
				head.getObject().equals(body2.getObject()) &&
				body1.getObject().equals(body2.getSubject());
	}

	/**
	 * Collects the given nodes into a list for PlanNodes.scopeOf, so rule bodies can be written
	 * inline.
	 */
	public static PlanNode scope(PlanNode... nodes) {
		return PlanNodes.scopeOf(Arrays.asList(nodes));
	}
}
