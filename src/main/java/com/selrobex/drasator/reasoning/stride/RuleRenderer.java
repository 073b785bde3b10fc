/*
 * Renders rules and plan nodes as text for logging and error messages. render(Rule) walks the head
 * and then the body with one visitor that appends into a single StringBuilder, giving a compact
 * one-line "head :- body" form. renderPlan prints the head and the body separately through a
 * shared ExplainRenderer. renderSRS puts the body under IF and the head under THEN using
 * SPARQLRenderer's default body renderer.
 */
package com.selrobex.drasator.reasoning.stride;

import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.drasator.stark.Value;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;

public class RuleRenderer {

	/**
	 * One static instance serves every render(PlanNode) call, and through it renderPlan.
	 */
	private static final ExplainRenderer EXPLAIN_RENDERER = new ExplainRenderer();

	public static String render(Rule rule) {
		StringBuilder sb = new StringBuilder();
		QueryTermRenderer renderer = new QueryTermRenderer(PlanVarInfo.EMPTY);

		// The overrides write straight into sb, so the order of the visits decides the order of
		// the text; the head and the body share this one visitor.
		PlanNodeVisitor visitor = new BasePlanNodeVisitor() {

			private String format(QueryTerm term) {
				return renderer.render(term);
			}

			private String format(Value value) {
				// A null value is a cell with no binding in a VALUES row and is written as UNDEF.
				return value == null ? "UNDEF" : renderer.render(value);
			}

			@Override
			public void visit(ScanNode theNode) {
				// A scan prints as its three formatted terms in parentheses, e.g. (s p o).
				sb.append('(').append(format(theNode.getSubject()))
				  .append(' ').append(format(theNode.getPredicate()))
				  .append(' ').append(format(theNode.getObject())).append(')');
			}

			@Override
			public void visit(ScopeNode theNode) {
				// Each scope gets its own Separator, so commas fall only between its children and
				// a nested scope starts fresh.
				Separator sep = new Separator(", ");
				for (PlanNode aChild : theNode.getChildNodes()) {
					sep.append();
					aChild.accept(this);
				}
			}

			@Override
			public void visit(FilterPlanNode theNode) {
				theNode.getArg().accept(this);
				sb.append(", ");
				// Newlines in the rendered constraint become spaces so the rule stays on one line.
				sb.append(SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(PlanVarInfo.EMPTY,
				                                                                 theNode.getConstraint()).replaceAll("\n", " "));
			}

			@Override
			public void visit(BindPlanNode theNode) {
				theNode.getArg().accept(this);
				sb.append(", ");
				appendBindings(theNode.getBindings());
			}

			private void appendBindings(Map<Integer, ? extends Expression> theMap) {
				// Each entry becomes "expr AS ?key" and all of them are wrapped in one pair of
				// parentheses, e.g. {3 -> e} gives (e AS ?3); an empty map gives ().
				String str = theMap.entrySet()
				                   .stream()
				                   .map(e -> SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(PlanVarInfo.EMPTY,
				                                                                                    e.getValue()) + " AS ?" + e.getKey())
				                   .collect(Collectors.joining(", ", "(", ")"));
				sb.append(str);
			}

			@Override
			public void visit(GroupPlanNode theNode) {
				sb.append("GroupBy{");
				appendVars(theNode.getGroupVars());
				sb.append(", ");
				unaryVisit(theNode);
				sb.append("}");
				// The comma is added only when aggregates exist, but appendBindings still runs and
				// appends () for an empty map.
				if (!theNode.getAggregates().isEmpty()) {
					sb.append(", ");
				}
				appendBindings(theNode.getAggregates());
			}

			@Override
			public void visit(ValuesPlanNode theNode) {
				// Copied once so the header and every row read the variables in the same order.
				ImmutableList<Integer> vars = ImmutableList.copyOf(theNode.getVars());
				appendVars(vars);
				sb.append(" = {");
				Separator sep = new Separator(", ");
				for (ValuesPlanNode.Bindings bindings : theNode.getBindings()) {
					sep.append();
					appendBindings(bindings, vars);
				}
				sb.append("}");
			}

			private void appendBindings(ValuesPlanNode.Bindings bindings, List<Integer> vars) {
				String str = vars.stream()
				                 .map(bindings::get)
				                 .map(this::format)
				                 .collect(Collectors.joining(", "));
				// A single-variable row is written bare and a wider row in parentheses: vars [1,
				// 2] with rows (a, b) and (c, d) render as ?1, ?2 = {(a, b), (c, d)}.
				if (vars.size() > 1) sb.append("(");
				sb.append(str);
				if (vars.size() > 1) sb.append(")");
			}

			private void appendVars(Iterable<Integer> vars) {
				Joiner.on(", ").appendTo(sb, Iterables.transform(vars, var -> "?" + var));
			}

			// Appends nothing on the first append() call and the separator on each later call, so
			// the separator only falls between items.
			class Separator {

				private final String sep;

				private boolean first = true;

				Separator(String theSep) {
					sep = theSep;
				}

				void append() {
					if (first) {
						first = false;
					}
					else {
						sb.append(sep);
					}
				}
			}
		};

		rule.getHead().accept(visitor);
		sb.append(" :- ");
		rule.getBody().accept(visitor);

		return sb.toString();
	}

	public static String renderPlan(Rule rule) {
		StringBuilder sb = new StringBuilder();
		// The leading newline puts the head on its own line when the result follows other text in
		// a log message.
		sb.append("\n");
		sb.append(render(rule.getHead()));
		sb.append(" :-\n");
		sb.append(render(rule.getBody()));
		return sb.toString();
	}


	public static String renderSRS(Rule rule) {
		Function<PlanNode, String> renderer = SPARQLRenderer.defaultBodyRenderer(PlanVarInfo.EMPTY);
		StringBuilder sb = new StringBuilder();
		// The body comes first, under IF, and the head under THEN, which is the reverse of
		// render(Rule).
		sb.append("IF {\n");
		sb.append(renderer.apply(rule.getBody()));
		sb.append("}\nTHEN {\n");
		sb.append(renderer.apply(rule.getHead()));
		sb.append("}\n");
		return sb.toString();
	}

	public static String render(PlanNode node) {
		String str = EXPLAIN_RENDERER.render(node, PlanVarInfo.EMPTY);
		return SPARQLUtil.removeSPARQLQueryProlog(str);
	}
}
