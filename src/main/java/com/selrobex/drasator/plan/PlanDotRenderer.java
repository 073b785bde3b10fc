/*
 * Renders a plan tree as GraphViz dot text. The static render method makes a fresh renderer, lets
 * the root node accept it, then closes the graph that the builder field opened. Each visit
 * override writes a declaration for its node, labelled from the explain output, then an edge from
 * the parent when there is one, and then passes the node on to the base visitor.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.util.ExplainRenderer;

/**
 * Visitor mechanism to render a QueryPlan to a String representation. Invoke the render method to generate the GraphViz dot representation.
 */
public class PlanDotRenderer extends BaseParentAwarePlanNodeVisitor {

	/**
	 * Handed to the explain renderer so each label shows the node as explain output would for this
	 * plan.
	 */
	private final PlanVarInfo varInfo;

	/**
	 * Holds the whole dot document; it starts with the graph header and render appends the closing
	 * brace, so one renderer serves a single render call.
	 */
	private final StringBuilder sb = new StringBuilder("digraph G {\n");

	public PlanDotRenderer(PlanVarInfo varInfo) {
		this.varInfo = varInfo;
	}

	/**
	 * Produce a name for this node safe for Graphviz rendering.
	 */
	private static final String nn(final PlanNode node) {
		// Hash codes can be negative and a minus sign is not valid in an unquoted dot identifier,
		// so a hash of -42 gives node__42 rather than node_-42.
		return ("node_" + node.hashCode()).replaceAll("-", "_");
	}

	// uses the line following the first empty line of the explain output as the label
	private final String str(final PlanNode node) {
		String s = new ExplainRenderer().render(node, varInfo);
		String[] split = s.split("\n");
		// For output "a\n\nb" the split is [a, "", b]; the loop stops at index 1 and index 2, "b",
		// becomes the label, so the output must hold an empty line followed by another line.
		int i = 0;
		while (i < split.length && !split[i].equals("")) {
			i++;
		}
		return split[i + 1];
	}

	private void addEdge(final PlanNode node) {
		if (getParent() != null) sb.append(nn(getParent())).append(" -> ").append(nn(node)).append(";\n");
	}

	private void handleNode(PlanNode node) {
		// The label is placed inside double quotes, with backslashes and double quotes escaped.
		sb.append(nn(node)).append(" [label=\"").append(str(node).replace("\\", "\\\\").replace("\"", "\\\"")).append("\"];\n");
		// The root has no parent, so it gets a declaration but no incoming edge.
		addEdge(node);
	}

	/**
	 * Nodes reaching the protected join hook get the same declaration and edge as the public visit
	 * overloads below.
	 */
	@Override
	protected void visitJoin(final JoinPlanNode theNode) {
		handleNode(theNode);
		super.visitJoin(theNode);
	}

	@Override
	public void visit(final OrderPlanNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

	@Override
	public void visit(final NaryJoinPlanNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

	@Override
	public void visit(final ScanNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

	@Override
	public void visit(final MergeJoinPlanNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

	@Override
	public void visit(final FilterPlanNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

	@Override
	public void visit(final SortPlanNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

	@Override
	public void visit(final ProjectionPlanNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

	@Override
	public void visit(final PropertyPathPlanNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

	@Override
	public void visit(final UnionPlanNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

	@Override
	public void visit(final MinusPlanNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

	@Override
	public void visit(final SingletonNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

	@Override
	public void visit(final EmptyNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

	@Override
	public void visit(final ReasoningPlanNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

	@Override
	public void visit(final ScopeNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

	@Override
	public void visit(final DistinctPlanNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

	@Override
	public void visit(final ReducedPlanNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

	@Override
	public void visit(final SlicePlanNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

	@Override
	public void visit(final BindPlanNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

	@Override
	public void visit(final GroupPlanNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

	@Override
	public void visit(final ValuesPlanNode theNode) {
		handleNode(theNode);
		super.visit(theNode);
	}

    @Override
    public void visit(HintNode theNode) {
        handleNode(theNode);
        super.visit(theNode);
    }

	/**
	 * Generate the GraphViz dot based rendering of the PlanNode
	 */
	public static String render(final PlanNode theNode, final PlanVarInfo theVarInfo) {
		PlanDotRenderer renderer = new PlanDotRenderer(theVarInfo);
		theNode.accept(renderer);
		return renderer.sb.append("}\n").toString();
	}

}
