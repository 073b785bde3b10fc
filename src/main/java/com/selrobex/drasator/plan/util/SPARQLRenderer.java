/*
 * Turns query plan trees back into SPARQL text. Each static entry point picks a query form from
 * the QueryType, builds a Renderer visitor over a StringBuilder, and lets the plan root accept it.
 * The Renderer writes the PREFIX lines first, then walks the node tree, appending keywords, triple
 * patterns and nested blocks while it tracks indentation. Expressions in FILTER, BIND, ORDER BY
 * and projections go to SPARQLExpressionRenderer, a second visitor that can put known bindings in
 * place of variables. Canonical mode sorts commutative parts by their own rendered text, so plans
 * that differ only in operand order give the same string.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.query.SPARQLUtil.QueryType;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ValidationOptions;
import com.selrobex.drasator.icv.shacl.validator.ShaclUtils;
import com.selrobex.drasator.plan.AllNodesPlanNode;
import com.selrobex.drasator.plan.BGPIndexPlanNode;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindJoinPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.BlockBindJoinPlanNode;
import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DirectHashJoinPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GraceHashJoinPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HasContext;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MaterializedHashJoinPlanNode;
import com.selrobex.drasator.plan.MaterializedSolutionsPlanNode;
import com.selrobex.drasator.plan.MergeJoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NestedLoopJoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.ServiceTranslationResultPlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SolutionModifierPlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.ValidatePlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ErrorExpression;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.filter.functions.UserDefinedFunction;
import com.selrobex.drasator.plan.filter.functions.cast.CastFunction;
import com.selrobex.drasator.plan.filter.functions.datetime.DateTimeFunction;
import com.selrobex.drasator.plan.filter.functions.hash.HashFunction;
import com.selrobex.drasator.plan.filter.functions.internal.Id;
import com.selrobex.drasator.plan.filter.functions.numeric.MathFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement;
import com.selrobex.drasator.plan.filter.functions.rdfterm.IRIFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Utility class for rendering SPARQL strings directly from plans.
 */
public final class SPARQLRenderer {

	/**
	 * Writes one PREFIX line for each namespace in the default set. This is the same header a
	 * main-query Renderer writes unless it is given other namespaces.
	 */
	public static void renderBuiltinNamespaces(StringBuilder theBuilder) {
		renderNamespaces(theBuilder, Namespaces.DEFAULT);
	}

	/**
	 * Each namespace becomes one line of the form PREFIX ex: <iri>, ended by the platform line
	 * separator. An empty iterable writes nothing.
	 */
	public static void renderNamespaces(StringBuilder theBuilder, Iterable<Namespace> namespaces) {
		namespaces.forEach(ns -> theBuilder.append("PREFIX ")
		                             .append(ns.prefix())
		                             .append(": <")
		                             .append(ns.iri())
		                             .append('>')
		                             .append(System.lineSeparator()));
	}

	/**
	 * Returns a function that renders a node as the body of a SELECT subquery and trims the
	 * whitespace around it. forSubquery passes no namespaces, so the text has no PREFIX lines.
	 * SPARQLExpressionRenderer uses this function to write the group inside EXISTS.
	 */
	public static Function<PlanNode, String> defaultBodyRenderer(PlanVarInfo theInfo) {
		return body -> {
			StringBuilder builder = new StringBuilder();
			body.accept(Renderer.forSubquery(builder, theInfo, QueryType.SELECT));
			return builder.toString().trim();
		};
	}

	/**
	 * A GRAPH plan that contains a DescribePlanNode anywhere in its tree is rendered as DESCRIBE
	 * instead of CONSTRUCT. PATH expects a PathPlanNode somewhere in the tree, and the Optional
	 * get fails when there is none. Any other type reaches the RuntimeException, which has no
	 * message.
	 */
	public static String render(Plan thePlan, QueryType theType) {
		switch (theType) {
			case SELECT:
				return renderSelect(thePlan);
			case ASK:
				return renderAsk(thePlan);
			case GRAPH:
				if (PlanNodes.any(thePlan.getNode(), PlanNodes.is(DescribePlanNode.class))) {
					return renderDescribe(thePlan);
				}
				else {
					return renderGraph(thePlan);
				}
			case DESCRIBE:
				return renderDescribe(thePlan);
			case VALIDATE:
				return renderValidate(thePlan);
			case UPDATE:
				return renderUpdate(thePlan.getNode(), thePlan.getVarInfo());
			case PATH:
				return renderPaths((PathPlanNode)PlanNodes.find(thePlan.getNode(), n -> n instanceof PathPlanNode).get(), thePlan.getVarInfo(), thePlan.getQueryDataset());
		}
		throw new RuntimeException();
	}

	/**
	 * Builds the Renderer directly, with the default namespaces and canonical mode off.
	 * visit(PathPlanNode) writes the dataset clause itself by calling equals on it, so theDataset
	 * must not be null.
	 */
	public static String renderPaths(PathPlanNode thePathNode, PlanVarInfo theVarInfo, QueryDataset theDataset) {
		StringBuilder aBuilder = new StringBuilder();
		thePathNode.accept(new Renderer(aBuilder, theDataset, theVarInfo, QueryType.PATH, Namespaces.DEFAULT, false));
		return aBuilder.toString();
	}

	private static String renderValidate(Plan thePlan) {
		StringBuilder aBuilder = new StringBuilder();
		thePlan.getNode().accept(Renderer.forMainQuery(aBuilder, thePlan.getQueryDataset(), thePlan.getVarInfo(), QueryType.VALIDATE));
		return aBuilder.toString();
	}

	/**
	 * Only solution modifier nodes write a query form keyword. A root such as a ScanNode would
	 * therefore be written as a bare pattern with no SELECT. Wrapping it in a projection of all
	 * its variables makes the output start with SELECT and an explicit variable list. The plan is
	 * then rendered against the default dataset.
	 */
	public static String renderSelect(PlanNode theNode, PlanVarInfo theVarInfo, boolean addProjectionIfNecessary) {
		if (addProjectionIfNecessary) {
			theNode = theNode instanceof ProjectionPlanNode ? theNode : PlanNodes.projection(Projection.project(theNode.getAllVars()), theNode);
		}
		return renderSelect(Plan.create(theNode, QueryDataset.DEFAULT, theVarInfo));
	}

	public static String renderSelect(Plan thePlan) {
		return renderSelect(thePlan, Namespaces.DEFAULT);
	}

	/**
	 * An EmptyNode root returns a fixed empty query. Any other root gets the PREFIX lines for
	 * theNamespaces, followed by the query.
	 */
	public static String renderSelect(Plan thePlan, Iterable<Namespace> theNamespaces) {
		if (thePlan.getNode() instanceof EmptyNode) {
			return "SELECT * WHERE {}";
		}
		StringBuilder aBuilder = new StringBuilder();
		Renderer aRenderer = Renderer.forMainQuery(aBuilder, thePlan.getQueryDataset(), thePlan.getVarInfo(), QueryType.SELECT, theNamespaces, false);
		thePlan.getNode().accept(aRenderer);
		return aBuilder.toString();
	}

	/**
	 * A renderer of type ASK also lets renderSlice drop a LIMIT 1 that has no offset.
	 */
	private static String renderAsk(Plan thePlan) {
		if (thePlan.getNode() instanceof EmptyNode) {
			return "ASK WHERE {}";
		}
		StringBuilder aBuilder = new StringBuilder();
		thePlan.getNode().accept(Renderer.forMainQuery(aBuilder, thePlan.getQueryDataset(), thePlan.getVarInfo(), QueryType.ASK));
		return aBuilder.toString();
	}

	private static String renderGraph(final Plan thePlan) {
		if (thePlan.getNode() instanceof EmptyNode) {
			return "CONSTRUCT {} WHERE {}";
		}
		StringBuilder aBuilder = new StringBuilder();
		thePlan.getNode().accept(Renderer.forMainQuery(aBuilder, thePlan.getQueryDataset(), thePlan.getVarInfo(), QueryType.GRAPH));
		return aBuilder.toString();
	}

	/**
	 * There is no EmptyNode shortcut here, so an empty root renders through visit(EmptyNode) as
	 * FILTER(false) after the PREFIX lines.
	 */
	private static String renderDescribe(final Plan thePlan) {
		StringBuilder aBuilder = new StringBuilder();
		thePlan.getNode().accept(Renderer.forMainQuery(aBuilder, thePlan.getQueryDataset(), thePlan.getVarInfo(), QueryType.DESCRIBE));
		return aBuilder.toString();
	}

	/**
	 * The null dataset means no FROM clauses are written. The constructor marks an UPDATE renderer
	 * as having already written its query form, so every solution modifier inside the update
	 * becomes a subquery.
	 */
	private static String renderUpdate(PlanNode theNode, PlanVarInfo theVarInfo) {
		StringBuilder aBuilder = new StringBuilder();
		theNode.accept(Renderer.forMainQuery(aBuilder, null, theVarInfo, QueryType.UPDATE));
		return aBuilder.toString();
	}

	/**
	 * Renders one operation of an update sequence with no PREFIX lines, because the enclosing
	 * renderer has already written them once for the whole request.
	 */
	private static String renderSeqUpdate(PlanNode theNode, PlanVarInfo theVarInfo) {
		StringBuilder aBuilder = new StringBuilder();
		theNode.accept(Renderer.forSubquery(aBuilder, theVarInfo, QueryType.UPDATE));
		return aBuilder.toString();
	}

	/**
	 * Canonical mode orders union branches, inner join operands, stacked filters, scope contents,
	 * VALUES columns and plain projected variables by their names or rendered text. As a result,
	 * two plans that differ only in those orders render to the same string. The default namespaces
	 * are used.
	 */
	public static String renderSelectCanonically(PlanNode theNode, QueryDataset theDataset, PlanVarInfo theVarInfo, boolean addProjectionIfNecessary) {
		StringBuilder aBuilder = new StringBuilder();
		if (addProjectionIfNecessary) {
			theNode = theNode instanceof ProjectionPlanNode ? theNode : PlanNodes.projection(Projection.project(theNode.getAllVars()), theNode);
		}
		theNode.accept(Renderer.forMainQuery(aBuilder, theDataset, theVarInfo, QueryType.SELECT, Namespaces.DEFAULT, true));
		return aBuilder.toString();
	}

	/**
	 * Visitor class responsible for rendering the SPARQL string.
	 */
	private static final class Renderer implements PlanNodeVisitor {
		/**
		 * The number of spaces each nested block adds. openBlock adds it and closeBlock removes
		 * it, so the contents of a block opened at indent 4 are written at 6.
		 */
		private static final int INDENT_STEP = 2;
		private static final String MINUS = "MINUS";
		private static final String GRAPH = "GRAPH";
		private static final String OPTIONAL = "OPTIONAL";
		private static final String UNION = "UNION";
		private static final String WHERE = "WHERE";
		private static final String DISTINCT = "DISTINCT";
		private static final String REDUCED = "REDUCED";
		private static final String ORDER_BY = "ORDER BY";
		private static final String LIMIT = "LIMIT";
		private static final String OFFSET = "OFFSET";
		private static final String DESC = "DESC";
		private static final String FILTER = "FILTER";
		private static final String BIND = "BIND";
		private static final String GROUP_BY = "GROUP BY";
		private static final String VALUES = "VALUES";
		private static final String SERVICE = "SERVICE";
		private static final String HAVING = "HAVING";
		private static final String PATH = "PATHS";
		private static final String PATH_START = "START";
		private static final String PATH_END = "END";
		private static final String UNNEST = "UNNEST";
		private static final String UNNEST_INDEX = "ARRAY_INDEX";

		private static final String DELETE_DATA = "DELETE DATA";
		private static final String INSERT_DATA = "INSERT DATA";
		private static final String INSERT = "INSERT";
		private static final String DELETE = "DELETE";

		private static final String SELECT = "SELECT";
		private static final String DESCRIBE = "DESCRIBE";
		private static final String ASK = "ASK";
		private static final String CONSTRUCT = "CONSTRUCT";
		private static final String VALIDATE = "VALIDATE";

		private static final String USING_SHAPES = "USING SHAPES";
		private static final String LIMIT_PER_SHAPE = "LIMIT PER SHAPE";

		/**
		 * Repetition suffixes for property paths: zero or more, one or more, and zero or one.
		 * renderPropertyPath chooses one from the node's minimum and maximum length.
		 */
		private static final String ZLP = "*";
		private static final String OLP = "+";
		private static final String ZOLP = "?";

		private static final String PATH_ALT = "|";
		private static final String PATH_SEQ = "/";

		private static final boolean RENDER_ERROR = false;

		/**
		 * The output buffer shared by all visit methods. Text is appended in call order, so the
		 * order of the accept calls on child nodes is the order of the SPARQL text.
		 */
		private final StringBuilder mBuilder;
		private final PlanVarInfo mPlanVarInfo;
		/**
		 * The current indentation in spaces. Every openBlock needs a matching closeBlock, or later
		 * lines are indented wrongly. renderSubquery starts a child renderer at this value plus
		 * one step.
		 */
		private int mIndent = 0;
		private final QueryTermRenderer mTermRenderer;
		private final QueryType mQueryType;
		/**
		 * Flags for renderVariableBind. They say whether a constant bound to a variable named with
		 * a _describe or const prefix may be written as the bare constant.
		 */
		private static final boolean INLINE_OK = true;
		private static final boolean NO_INLINE = false;
		private final boolean mCanonical;
		/**
		 * Holds expressions for variables that renderSolutionModifiers folded out of BIND and
		 * GROUP nodes. Projection, ORDER BY and HAVING write these expressions in place of the
		 * variable. The field starts as an empty immutable map and is later replaced by a mutable
		 * one, because renderProjectionVariable removes each entry once it has written it.
		 */
		private Map<Integer, Expression> mBindings = ImmutableMap.of();
		/**
		 * The grouping variables of the folded GROUP node. A projected variable in this set is
		 * written by name even when it also has a binding.
		 */
		private Collection<Integer> mGroupVars = ImmutableSet.of();

		/**
		 * Set once the top-level query form keyword has been written. Every later solution
		 * modifier is then rendered as a nested subquery, and visit(GroupPlanNode) rejects a GROUP
		 * met after this point.
		 */
		private boolean mRenderedQuery = false;
		/**
		 * True while renderJoin is running, so that a BIND operand gets its own braces and only
		 * sees that operand's variables. renderJoin saves the previous value and restores it, so
		 * nested joins keep the right state.
		 */
		private boolean mRenderingJoin = false;

		/**
		 * Null for subqueries and updates; in that case no FROM clauses are written.
		 */
		private final QueryDataset mQueryDataset;

		/**
		 * The namespaces go both to this renderer's own QueryTermRenderer, which shortens IRIs
		 * with them, and to the PREFIX lines. The PREFIX lines are written at construction time,
		 * so they come before anything a visit appends.
		 */
		private Renderer(StringBuilder theBuilder, QueryDataset theGraph, PlanVarInfo thePlanVarInfo, QueryType theType, Iterable<Namespace> namespaces, boolean theCanonical) {
			mBuilder = theBuilder;
			mQueryDataset = theGraph;
			mPlanVarInfo = thePlanVarInfo;
			mTermRenderer = new QueryTermRenderer(mPlanVarInfo, false);
			mTermRenderer.setNamespaces(namespaces);
			mQueryType = theType;
			mCanonical = theCanonical;

			// an update has no top-level query form, so any solution modifiers in it are rendered as subqueries
			if (mQueryType == QueryType.UPDATE) {
				mRenderedQuery = true;
			}

			renderNamespaces(mBuilder, namespaces);
		}

		/**
		 * Lets SPARQLExpressionRenderer reuse this renderer's term renderer, and with it the same
		 * prefixes, instead of building a new one from the var info.
		 */
		private Function<PlanVarInfo, QueryTermRenderer> sameRendererFactory() {
			return varInfo -> mTermRenderer;
		}

		private static Renderer forMainQuery(StringBuilder theBuilder, QueryDataset theGraph, PlanVarInfo thePlanVarInfo, QueryType theType) {
			return forMainQuery(theBuilder, theGraph, thePlanVarInfo, theType, Namespaces.DEFAULT, false);
		}

		private static Renderer forMainQuery(StringBuilder theBuilder, QueryDataset theGraph, PlanVarInfo thePlanVarInfo, QueryType theType, Iterable<Namespace> namespaces, boolean theCanonical) {
			return new Renderer(theBuilder, theGraph, thePlanVarInfo, theType, namespaces, theCanonical);
		}

		/**
		 * A subquery renderer has no dataset and no namespaces, so it writes no PREFIX lines and
		 * no FROM clauses. renderSubquery copies the parent's prefixes onto its term renderer
		 * afterwards, so terms are still shortened.
		 */
		private static Renderer forSubquery(StringBuilder theBuilder, PlanVarInfo thePlanVarInfo, QueryType theType) {
			return new Renderer(theBuilder, null, thePlanVarInfo, theType, Collections.emptyList(), false);
		}

		private String indent() {
			StringBuilder aBuilder = new StringBuilder(mIndent);
			IntStream.range(0, mIndent).forEach(theIndex -> aBuilder.append(" "));
			return aBuilder.toString();
		}

		private void setIndent(int theIndent) {
			mIndent = theIndent;
		}

		/**
		 * Starts on a new line at the current indent, writes the keyword and an opening brace,
		 * then deepens the indent so the block's contents nest one step further.
		 */
		private void openBlock(String theBlockName) {
			mBuilder.append("\n");
			mBuilder.append(indent())
			        .append(theBlockName)
			        .append(" {\n");

			mIndent += INDENT_STEP;
		}

		private void openBlock() {
			mBuilder.append("\n");
			mBuilder.append(indent())
			        .append("{\n");

			mIndent += INDENT_STEP;
		}

		/**
		 * Reduces the indent before writing, so the closing brace lines up with its opening
		 * keyword.
		 */
		private void closeBlock() {
			mIndent -= INDENT_STEP;

			mBuilder.append("\n");
			mBuilder.append(indent())
			        .append("}");
		}

		/**
		 * Writes clauses only for a dataset other than the default or the empty one. For default
		 * graphs g1 and g2 and named graph g3 it writes FROM <g1>, a newline, FROM <g2>, then FROM
		 * NAMED <g3>, with no newline between the two groups.
		 */
		private void render(QueryDataset theGraph) {
			if (!theGraph.equals(QueryDataset.DEFAULT) && !theGraph.equals(QueryDataset.EMPTY)) {
				if (!theGraph.getDefaultGraphs().isEmpty()) {
					mBuilder.append(theGraph.getDefaultGraphs().stream().map(theGraphURI -> String.format(" FROM %s", mTermRenderer.render(theGraphURI))).collect(Collectors.joining("\n")));
				}

				if (!theGraph.getNamedGraphs().isEmpty()) {
					mBuilder.append(theGraph.getNamedGraphs().stream().map(theGraphURI -> String.format(" FROM NAMED %s", mTermRenderer.render(theGraphURI))).collect(Collectors.joining("\n")));
				}
			}
		}

		@Override
		public void visit(MinusPlanNode theNode) {
			theNode.getLeft().accept(this);
			openBlock(MINUS);
			theNode.getRight().accept(this);
			closeBlock();
		}

		@Override
		public void visit(ScanNode theNode) {
			String aIndent = indent();

			boolean aGraphClause = theNode.getContext() != null && theNode.getScope() != QueryDataset.Scope.Default;

			if (aGraphClause) {
				mBuilder.append(aIndent).append(GRAPH).append(" ")
						  .append(mTermRenderer.render(theNode.getContext())).append(" {\n");
				aIndent = aIndent + "  ";
			}

			// A constant rdf:type predicate is written as the keyword a, and every other predicate
			// goes through the term renderer. Each triple ends with a dot and a space, so a
			// following pattern can continue on the next line.
			mBuilder.append(aIndent)
					  .append(mTermRenderer.render(theNode.getSubject()))
			        .append(" ")
					  // improve readability by rendering rdf:type as "a"
					  .append(
							  theNode.getPredicate().isConstant() &&
							  theNode.getPredicate().getValue().value().equals(RDF.TYPE)
									  ? "a"
									  : mTermRenderer.render(theNode.getPredicate())
					  )
			        .append(" ")
			        .append(mTermRenderer.render(theNode.getObject()))
			        .append(" . ");

			if (aGraphClause) {
				mBuilder.append("\n");
				mBuilder.append(indent()).append("}");
			}
		}

		@Override
		public void visit(NestedLoopJoinPlanNode theNode) {
			renderJoin(theNode);
		}

		@Override
		public void visit(BindJoinPlanNode theNode) {
			renderJoin(theNode);
		}

		@Override
		public void visit(BlockBindJoinPlanNode theNode) {
			renderJoin(theNode);
		}

		@Override
		public void visit(MergeJoinPlanNode theNode) {
			renderJoin(theNode);
		}

		@Override
		public void visit(MaterializedHashJoinPlanNode theNode) {
			renderJoin(theNode);
		}

		@Override
		public void visit(GraceHashJoinPlanNode theNode) {
			renderJoin(theNode);
		}

		@Override
		public void visit(DirectHashJoinPlanNode theNode) {
			renderJoin(theNode);
		}

		@Override
		public void visit(UnionPlanNode theNode) {
			openBlock();

			List<PlanNode> children = theNode.getChildNodes();

			if (mCanonical) {
				children = sortPlanNodes(children).collect(Collectors.toList());
			}

			Iterator<PlanNode> child = children.iterator();
			while (child.hasNext()) {
				child.next().accept(this);

				closeBlock();

				if (child.hasNext()) {
					openBlock(UNION);
				}
			}
		}

		@Override
		public void visit(SingletonNode theNode) {
			mBuilder.append(indent()).append("{}");
		}

		@Override
		public void visit(EmptyNode theNode) {
			mBuilder.append(indent()).append("FILTER(false)");
		}

		@Override
		public void visit(DistinctPlanNode theNode) {
			renderSolutionModifiers(theNode);
		}

		@Override
		public void visit(ReducedPlanNode theNode) {
			if (mQueryType == QueryType.SELECT) {
				renderSolutionModifiers(theNode);
			}
			else {
				theNode.getArg().accept(this);
			}
		}

		@Override
		public void visit(SortPlanNode theNode) {
			theNode.getArg().accept(this);
		}

		@Override
		public void visit(NaryJoinPlanNode theNode) {
			renderJoin(theNode);
		}

		@Override
		public void visit(SlicePlanNode theNode) {
			renderSolutionModifiers(theNode);
		}

		/**
		 * A limit of 5 with an offset of 10 gives LIMIT 5 OFFSET 10 on a new line. No limit with
		 * an offset of 10 gives just OFFSET 10. A slice with neither writes only a newline and the
		 * indent.
		 */
		private void renderSlice(SlicePlanNode theNode) {
			// if we're only generating an ASK query and we have no offset and LIMIT is only one, then
			// the LIMIT is redundant so we might as well not generate it
			if (theNode.hasLimit() && theNode.getLimit() == 1 && theNode.getOffset() == 0 && mQueryType == QueryType.ASK) {
				return;
			}

			mBuilder.append("\n");
			mBuilder.append(indent());

			if (theNode.hasLimit()) {
				mBuilder.append(LIMIT)
						  .append(" ")
						  .append(theNode.getLimit());
			}

			if (theNode.getOffset() != 0) {
				mBuilder.append(theNode.hasLimit() ? " " : "")
						  .append(OFFSET)
						  .append(" ")
						  .append(theNode.getOffset());
			}
		}

		/**
		 * Each order key becomes (expr), or DESC(expr) when descending, joined by spaces. For
		 * example, ascending ?a then descending ?b gives (?a) DESC(?b). An order node that is also
		 * a slice writes its LIMIT and OFFSET straight after.
		 */
		private void renderOrderBy(OrderPlanNode theNode) {
			String aIndent = indent();
			mBuilder.append("\n");
			mBuilder.append(aIndent)
					  .append(ORDER_BY)
					  .append(" ");

			mBuilder.append(aIndent)
			        .append(theNode.getOrder().stream().map(theOrder -> (theOrder.isAscending() ? "" : DESC) + "(" + renderOrderExpression(theOrder.getExpression()) + ")").collect(Collectors.joining(" ")));

			if (theNode instanceof SlicePlanNode) {
				renderSlice((SlicePlanNode)theNode);
			}
		}

		/**
		 * A variable folded into the projection as (expr AS ?v) is not bound in the WHERE group,
		 * so sorting on its name alone would compare unbound values. This is why the expression is
		 * written instead.
		 */
		private String renderOrderExpression(Expression expr) {
			// if the order key is a variable with a known binding, render the bound expression instead
			if (expr instanceof Variable) {
				int var = ((Variable) expr).getName();
				if (mBindings.containsKey(var)) {
					expr = mBindings.get(var);
				}
			}
			return SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, expr);
		}

		/**
		 * Writes one triple per projection expression, for CONSTRUCT, DELETE and INSERT templates.
		 * Elements 0 to 2 are the subject, predicate and object, and an optional fourth element is
		 * the graph. A constant default-graph context is wrapped in theGraph when one is given and
		 * left unwrapped when it is not. Any other context gets its own GRAPH block. Without a
		 * fourth element, a non-null theGraph wraps the triple.
		 */
		private void renderQuadPattern(ProjectionPlanNode theProjection, Resource theGraph) {
			theProjection.getProjection().forEach(expr -> {
				boolean brace = false;

				mBuilder.append(indent())
						  .append(" ");

				if (expr.size() > 3) {
					ProjectionElement aCxt = expr.elementAt(3);

					if (aCxt.getProjectionSource() instanceof Constant) {
						if (((Constant) aCxt.getProjectionSource()).getValue().value().equals(Contexts.DEFAULT) && theGraph != null) {
							mBuilder.append(GRAPH)
									  .append(" ")
									  .append(mTermRenderer.render(theGraph))
									  .append(" {\n");

							brace = true;
						}
						else if (!((Constant) aCxt.getProjectionSource()).getValue().value().equals(Contexts.DEFAULT)) {
							mBuilder.append(GRAPH)
									  .append(" ")
									  .append(renderProjectionExpression(aCxt.getProjectionSource()))
									  .append(" { ");

							brace = true;
						}
					}
					else {
						mBuilder.append(GRAPH)
								  .append(" ")
								  .append(renderProjectionExpression(aCxt.getProjectionSource()))
								  .append(" { ");

						brace = true;
					}
				}
				else if (theGraph != null) {
					mBuilder.append(GRAPH)
							  .append(" ")
							  .append(mTermRenderer.render(theGraph))
							  .append(" {\n");

					brace = true;
				}

				// A closing brace is added on the same line only when a GRAPH block was opened for
				// this triple.
				mBuilder.append(renderProjectionExpression(expr.elementAt(0).getProjectionSource()))
						  .append(" ")
						  .append(renderProjectionExpression(expr.elementAt(1).getProjectionSource()))
						  .append(" ")
						  .append(renderProjectionExpression(expr.elementAt(2).getProjectionSource()))
						  .append(" . ")
						  .append(brace ? "}\n" : "\n");
			});
		}

		/**
		 * Finds the element whose target variable is named context, or returns null. GRAPH
		 * projections are recognised through their quad variable names.
		 */
		private ProjectionElement getContextElement(ProjectionExpression theExpr) {
			return Iterables.tryFind(theExpr, theElement -> "context".equals(mPlanVarInfo.getName(theElement.getProjectionTarget()))).orNull();
		}

		/**
		 * A multiplexed projection holds several triple templates and is written as a braced quad
		 * pattern. Otherwise the single expression becomes the SELECT list or, for GRAPH queries,
		 * a one-triple template in braces. That template gets an extra graph block when its
		 * context element is not a constant, or is a constant other than the default graph.
		 */
		private void renderProjection(ProjectionPlanNode theProjection) {
			// quad pattern
			if (theProjection.getProjection().isMultiplexed()) {
				openBlock();
				renderQuadPattern(theProjection, null);
				closeBlock();
			}
			else {
				ProjectionExpression aSingleExpr = theProjection.getProjection().iterator().next();

				boolean aGraph = false;
				if (mQueryType == QueryType.GRAPH) {
					openBlock();

					ProjectionElement aCxtElement = getContextElement(aSingleExpr);

					if (aCxtElement != null) {
						if (!Expressions.isConstant(aCxtElement.getProjectionSource()) ||
						     !(Contexts.DEFAULT.equals(((Constant) aCxtElement.getProjectionSource()).getValue().value()))) {
							if (!Expressions.isConstant(aCxtElement.getProjectionSource()) ||
							    !(Contexts.DEFAULT.equals(((Constant) aCxtElement.getProjectionSource()).getValue().value()))) {
								aGraph = true;
								mBuilder.append(" graph ")
								        .append(renderProjectionExpression(aCxtElement.getProjectionSource()));
								openBlock();
							}
						}
					}
				}

				if (theProjection.getProjection().getProjectedVariables().isEmpty()) {
					// nothing projected
					mBuilder.append(" * ");
				}
				else {
					Iterable<ProjectionElement> projElements = aSingleExpr;
					if (mCanonical) {
						// only sort if the expression is just a variable. If it's a binding/expression, then we don't
						// sort
						List<ProjectionElement> sortableElements = Lists.newArrayList();
						List<ProjectionElement> nonSortableElements = Lists.newArrayList();
						aSingleExpr.iterator().forEachRemaining(n -> {
							QueryTerm sourceTerm = n.getProjectionSource();
							if (sourceTerm instanceof Variable && sourceTerm.getName() == n.getProjectionTarget() && mBindings.get(sourceTerm.getName()) == null) {
								sortableElements.add(n);
							}
							else {
								nonSortableElements.add(n);
							}
						});
						// Plain variables are sorted by name, and computed elements keep their
						// order after all plain ones. For example, ?z ?a (expr AS ?b) becomes ?a
						// ?z (expr AS ?b).
						sortableElements.sort(Comparator.comparing(n -> mPlanVarInfo.getName(n.getProjectionTarget())));
						sortableElements.addAll(nonSortableElements);

						projElements = sortableElements;
					}
					for (ProjectionElement theProjElem : projElements) {
						int aVar = theProjElem.getProjectionTarget();

						// In CONSTRUCT and DESCRIBE the context element is not written. A subject,
						// predicate or object target fed by a variable is written as that source
						// variable, so the template names variables that the WHERE group binds.
						if (mQueryType == QueryType.GRAPH || mQueryType == QueryType.DESCRIBE) {
							String aName = mPlanVarInfo.getName(aVar);
							if ("context".equals(aName)) {
								continue;
							}
							
							if (("subject".equals(aName) || "predicate".equals(aName) || "object".equals(aName)) && theProjElem.getProjectionSource() instanceof Variable) {
								aVar = ((Variable)theProjElem.getProjectionSource()).getName();
							}
						}

						String aStr;
						// A bound grouping variable is written by name. Any other bound variable
						// is written through renderProjectionVariable as (expr AS ?v). An element
						// whose source is its own target is written by name. Anything else becomes
						// a bind in SELECT, or the bare expression in a template.
						if (mBindings.containsKey(aVar)) {
							if (mGroupVars.contains(aVar)) {
								aStr = mTermRenderer.render(aVar);
							}
							else {
								aStr = renderProjectionVariable(aVar);
							}
						}
						else {
							if (theProjElem.getProjectionSource() instanceof Variable && ((Variable) theProjElem.getProjectionSource()).getName() == aVar) {
								aStr = mTermRenderer.render(aVar);
							}
							else {
								if (mQueryType != QueryType.GRAPH && mQueryType != QueryType.DESCRIBE) {
									aStr = renderVariableBind(aVar, theProjElem.getProjectionSource(), INLINE_OK);
								}
								else {
									aStr = renderProjectionExpression(theProjElem.getProjectionSource());
								}
							}
						}

						mBuilder.append(aStr).append(" ");
					}

					// Closes the optional graph block and then the template braces opened at the
					// start of the GRAPH branch.
					if (mQueryType == QueryType.GRAPH) {
						if (aGraph) {
							closeBlock();
						}

						closeBlock();
					}
				}
			}
		}

		/**
		 * Removing the binding after writing it means a variable used twice gets the (expr AS ?v)
		 * form only the first time and its plain name after that. A grouping variable is written
		 * by name in the projection, so GROUP BY can still write its binding as (expr AS ?v).
		 */
		private String renderProjectionVariable(int theVar) {
			if (mBindings.containsKey(theVar)) {
				return renderVariableBind(theVar, mBindings.remove(theVar), INLINE_OK);
			}
			else {
				return mTermRenderer.render(theVar);
			}
		}

		/**
		 * Puts the current mBindings in place of variables and shortens IRIs with this renderer's
		 * prefixes.
		 */
		private String renderProjectionExpression(Expression theExpression) {
			return SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, theExpression, mBindings, mTermRenderer.getPrefixes());
		}

		/**
		 * When inlining is allowed, a constant bound to a variable whose name starts with
		 * _describe or const is written as the bare constant, giving DESCRIBE <iri> rather than a
		 * bind. Everything else, including a variable that has no name, becomes (expr AS ?v).
		 */
		private String renderVariableBind(int theVar, Expression theExpr, boolean theInlineOk) {
			if (theInlineOk && theExpr instanceof Constant && mPlanVarInfo.getName(theVar) != null && (mPlanVarInfo.getName(theVar).startsWith("_describe") || mPlanVarInfo.getName(theVar).startsWith("const"))) {
				return mTermRenderer.render(((Constant) theExpr).getValue().value());
			}
			else {
				return "(" + renderVariableBindInner(theVar, theExpr) + ")";
			}
		}

		/**
		 * Aggregates are rendered by Aggregates.toSPARQLString. Other expressions are rendered
		 * with the current bindings inlined, errors written as 1/0, and this renderer's term
		 * renderer. The text comes back without parentheses so UNNEST can embed it.
		 */
		private String renderVariableBindInner(int theVar, Expression theExpr) {
			String aKey = theExpr instanceof Aggregate ? Aggregates.toSPARQLString(mPlanVarInfo, (Aggregate) theExpr) :
				SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, theExpr, mBindings, FunctionRegistry.Instance, defaultBodyRenderer(mPlanVarInfo), sameRendererFactory(), NO_INLINE);
			return aKey + " AS " + mTermRenderer.render(theVar);
		}

		/**
		 * Renders the node with a new renderer into a separate buffer, one step deeper and with
		 * the same prefixes, then wraps the result in braces. The new renderer starts with
		 * mRenderedQuery unset, so the node's own modifiers write a new SELECT. It is always
		 * SELECT, whatever this renderer's query type is.
		 */
		private void renderSubquery(PlanNode theNode) {
			StringBuilder aBuilder = new StringBuilder();
			Renderer aRenderer = Renderer.forSubquery(aBuilder, mPlanVarInfo, QueryType.SELECT);

			aRenderer.setIndent(mIndent + INDENT_STEP);
			aRenderer.mTermRenderer.setNamespaces(mTermRenderer.getPrefixes());
			theNode.accept(aRenderer);
			openBlock();
			mBuilder.append(aBuilder.toString());
			closeBlock();
		}

		/**
		 * Writes one query level. The first call writes the query form keyword, and any later call
		 * becomes a nested subquery. It takes at most one each of projection, order, distinct,
		 * reduced and slice from the chain of modifiers. It then folds binds, a HAVING filter and
		 * a group into the projection and writes the WHERE group. GROUP BY, HAVING, ORDER BY and
		 * LIMIT/OFFSET follow, in SPARQL clause order.
		 */
		private void renderSolutionModifiers(SolutionModifierPlanNode theNode) {
			if (mRenderedQuery) {
				renderSubquery(theNode);
				return;
			}

			mRenderedQuery = true;
			
			// UPDATE never reaches this switch because its constructor set mRenderedQuery.
			// VALIDATE writes its own keyword in visit(ValidatePlanNode).
			switch (mQueryType) {
				case SELECT:
					mBuilder.append(indent()).append(SELECT);
					break;
				case ASK:
					mBuilder.append(indent()).append(ASK);
					break;
				case GRAPH:
					mBuilder.append(indent()).append(CONSTRUCT);
					break;
				case DESCRIBE:
					mBuilder.append(indent()).append(DESCRIBE);
			}


			ProjectionPlanNode aProjection = null;
			SlicePlanNode aSlice = null;
			OrderPlanNode aOrder = null;
			boolean isDistinct = false;
			boolean isReduced = false;

			PlanNode aNextToRender = theNode;
			// A second node of a kind that was already taken stops the walk. That node and
			// everything below it become the WHERE body, where the node renders as a subquery. For
			// example, with Slice over Projection over Slice, the outer slice is written here and
			// the inner one is nested.
			while (aNextToRender instanceof SolutionModifierPlanNode) {
				if (aNextToRender instanceof ProjectionPlanNode) {
					if (aProjection != null) {
						break;
					}
					aProjection = (ProjectionPlanNode) aNextToRender;
				}
				else if (aNextToRender instanceof OrderPlanNode) {
					if (aOrder != null) {
						break;
					}
					aOrder = (OrderPlanNode) aNextToRender;
				}
				else if (aNextToRender instanceof DistinctPlanNode) {
					if (isDistinct) {
						break;
					}
					isDistinct = true;
				}
				else if (aNextToRender instanceof ReducedPlanNode) {
					if (isReduced) {
						break;
					}
					isReduced = true;
				}
				else if (aNextToRender instanceof SlicePlanNode) {
					if (aSlice != null) {
						break;
					}
					aSlice = (SlicePlanNode) aNextToRender;
				}

				SolutionModifierPlanNode aPrev = (SolutionModifierPlanNode) aNextToRender;
				aNextToRender = aPrev.getArg();

				// A modifier of the same type directly under another, such as Distinct over
				// Distinct, throws. Two projections in a row are allowed, and the second one ends
				// the walk.
				if (!aNextToRender.getType().equals(PlanNodeType.Projection) && aPrev.getType().equals(aNextToRender.getType())) {
					throw new IllegalArgumentException("malformed query plan: solution modifiers of type " + aNextToRender.getType() + " are nested within each other");
				}
			}

			// DISTINCT takes precedence over REDUCED when both are present.
			if (isDistinct) {
				mBuilder.append(" ").append(DISTINCT);
			}
			else if (isReduced) {
				mBuilder.append(" ").append(REDUCED);
			}

			mBuilder.append(" ");

			FilterPlanNode aHaving = null;
			GroupPlanNode aGroupNode = null;

			Map<Integer, Expression> aBindings = Maps.newHashMap();
			// fold binds whose variables are all projected into the projection
			BindPlanNode aBind;
			// A BIND is folded only when every variable it binds is projected. The first bind that
			// fails this test, and everything under it, stays in the WHERE body.
			while (aNextToRender instanceof BindPlanNode) {
				aBind = (BindPlanNode) aNextToRender;
				if (aProjection != null && aProjection.getProjection().getProjectedVariables().containsAll(aBind.getBindings().keySet())) {
					aBindings.putAll(aBind.getBindings());
					aNextToRender = aBind.getArg();
				} else {
					break;
				}
			}

			// A filter directly above a group is a HAVING condition, not a WHERE filter. It is
			// taken out here and written after GROUP BY.
			if (aNextToRender instanceof FilterPlanNode && ((FilterPlanNode) aNextToRender).getArg() instanceof GroupPlanNode) {
				aHaving = (FilterPlanNode) aNextToRender;
				aNextToRender = aHaving.getArg();
			}

			// The group's aggregates join the folded bindings, so a projected ?count is written as
			// (COUNT(...) AS ?count). The group's own argument becomes the WHERE body.
			if (aNextToRender instanceof GroupPlanNode) {
				aGroupNode = (GroupPlanNode) aNextToRender;
				mGroupVars = aGroupNode.getGroupVars();
				aBindings.putAll(aGroupNode.getAggregates());
				aNextToRender = aGroupNode.getArg();
			}

			// Replaces the bindings for the rest of this level with a mutable map, which
			// renderProjectionVariable removes entries from.
			mBindings = aBindings;

			if (aProjection != null) {
				renderProjection(aProjection);
			}
			else {
				if (mQueryType == QueryType.SELECT) {
					mBuilder.append(" *");
				}
			}

			// FROM clauses go between the projection and WHERE. Subquery and update renderers have
			// no dataset and skip this.
			if (mQueryDataset != null) {
				render(mQueryDataset);
			}

			if (mQueryType != QueryType.VALIDATE) {
				openBlock(WHERE);
			}

			aNextToRender.accept(this);
			closeBlock();

			// Only a non-empty list of grouping variables writes GROUP BY. Aggregates with no
			// grouping variables group the whole result implicitly.
			if (aGroupNode != null) {
				if (!aGroupNode.getGroupVars().isEmpty()) {
					mBuilder.append("\n").append(indent()).append(aGroupNode.getGroupVars().stream()
					                                                                .map(this::renderProjectionVariable)
					                                                                                .collect(Collectors.joining(" ", GROUP_BY + " ", "")));

				}
			}

			// The condition is rendered with the bindings still left in mBindings. A bound
			// variable not yet written as (expr AS ?v) is therefore replaced by its expression.
			if (aHaving != null) {
				mBuilder.append("\n");
				mBuilder.append(HAVING)
				        .append("(")
				        .append(renderProjectionExpression(aHaving.getConstraint()))
				        .append(")");
			}

			if (aOrder != null) {
				renderOrderBy(aOrder);
			}

			if (aSlice != null) {
				renderSlice(aSlice);
			}
		}

		@Override
		public void visit(ProjectionPlanNode theNode) {
			renderSolutionModifiers(theNode);
		}

		@Override
		public void visit(FilterPlanNode theNode) {
      FilterPlanNode filterNode = theNode;
			if (mCanonical) {
				filterNode = sortFilters(theNode);
			}

			filterNode.getArg().accept(this);

			mBuilder.append("\n");

			Expression expr = filterNode.getConstraint();

			renderFilter(expr);
		}

		/**
		 * EXISTS and NOT EXISTS patterns are rendered by this same renderer, so indentation and
		 * prefixes carry over. Any other condition goes through SPARQLExpressionRenderer with no
		 * inlined bindings and with errors written as 1/0.
		 */
		private void renderFilter(Expression expr) {
			mBuilder.append(indent()).append(FILTER);

			boolean isNegated = expr instanceof Not;
			Expression exprToCheck = expr;
			if (isNegated) {
				exprToCheck = ((Not) expr).getArg();
			}
			if (exprToCheck instanceof Exists) {
				mBuilder.append(isNegated ? " NOT " : " ").append("EXISTS");
				// a scope node renders its own braces, so they are only added for other nodes
				PlanNode exprNode = ((Exists) exprToCheck).getNode();
				boolean isScoped = exprNode instanceof ScopeNode;
				if (!isScoped) {
					mBuilder.append(" { ");
				}
				exprNode.accept(this);
				if (!isScoped) {
					mBuilder.append(" }");
				}
			}
			else {
				mBuilder.append(" (")
				        .append(SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, expr, ImmutableMap.of(), FunctionRegistry.Instance, defaultBodyRenderer(mPlanVarInfo), sameRendererFactory(), NO_INLINE))
				        .append(")");
			}
		}

		@Override
		public void visit(OrderPlanNode theNode) {
			renderSolutionModifiers(theNode);
		}

		@Override
		public void visit(ScopeNode theNode) {
			openBlock();
			// group the child nodes by their graph context so each context is rendered as one GRAPH block
			QueryTerm noCxt = Expressions.constant(Contexts.DEFAULT);
			// In canonical mode a TreeMap ordered by termComparator gives a fixed order of GRAPH
			// blocks. A HashMap gives no fixed order. A nested scope is filed under the default
			// key, so it is written inside the current group.
			Map<QueryTerm, List<PlanNode>> cxtMap = mCanonical ? new TreeMap<>(termComparator()) : new HashMap<>();
			theNode.getAllNodes().forEach(n -> {
				QueryTerm cxt = noCxt;
				PlanNode node = n;

				// A null context counts as the default. A node with a context is rebuilt without
				// it, so it does not write its own GRAPH wrapper inside the shared block.
				if (n instanceof HasContext && n.getType() != PlanNodeType.Scope) {
					cxt = MoreObjects.firstNonNull(((HasContext) n).getContext(), noCxt);

					// create copy for node w/o graph
					node = ((HasContext) n).toBuilder().context(null).build();
				}

				cxtMap.computeIfAbsent(cxt, key -> new ArrayList<>()).add(node);
			});

			cxtMap.forEach((cxt, nodes) -> {
				if (cxt != noCxt) {
					// this context is not the default
					openBlock("GRAPH " + mTermRenderer.render(cxt));
				}

				(mCanonical ? sortPlanNodes(nodes) : nodes.stream()).forEach(n -> {
					n.accept(this);
					mBuilder.append("\n");
				});

				if (cxt != noCxt) {
					closeBlock();
				}
			});
			closeBlock();
		}
		
		/**
		 * Variables sort before constants. Constants compare by their value text, and variables by
		 * their names in the var info. For ?g and <urn:a>, the variable comes first.
		 */
		private Comparator<? super QueryTerm> termComparator() {
			return (t1, t2) -> {
				if (t1.equals(t2)) {
					return 0;
				}
				if (t1.isConstant()) {
					if (t2.isVariable()) {
						return 1;
					}
					return t1.getValue().toString().compareTo(t2.getValue().toString());
				}
				else {
					if (t2.isConstant()) {
						return -1;
					}
					return mPlanVarInfo.getName(t1.getName()).compareTo(mPlanVarInfo.getName(t2.getName()));
				}
			};
		}

		@Override
		public void visit(ReasoningPlanNode theNode) {
			throw new RuntimeException("Cannot render re-written plans");
		}

		@Override
		public void visit(BindPlanNode theNode) {
			String aIndent = indent();

			boolean isChildSingleton = theNode.getArg().getType() == PlanNodeType.Singleton;
			boolean needsBlock = mRenderingJoin && !isChildSingleton;

			if (needsBlock) {
				openBlock();
			}

			if (!isChildSingleton) {
				theNode.getArg().accept(this);

				mBuilder.append("\n");
			}

			mBuilder.append(aIndent)
			        .append(
						  theNode.getBindings().entrySet().stream()
			                    .map(theEntry -> BIND + renderVariableBind(theEntry.getKey(), theEntry.getValue(), NO_INLINE))
			                    .collect(Collectors.joining("\n" + aIndent))
			        );

			if (needsBlock) {
				closeBlock();
			}
		}

		@Override
		public void visit(GroupPlanNode theNode) {
			if (mRenderedQuery) {
				throw new IllegalArgumentException("malformed query plan");
			}

			theNode.getArg().accept(this);
			Stream<Integer> vars = mCanonical ? theNode.getGroupVars().stream().sorted(Comparator.comparing(i -> mPlanVarInfo.getName(i))) : theNode.getGroupVars().stream();

			mBuilder.append(indent())
					  .append(GROUP_BY)
					  .append(" ")
			        .append(vars.map(mTermRenderer::render).collect(Collectors.joining(" ")));

			if (!theNode.getAggregates().isEmpty()) {
				mBuilder.append(" ");
				Stream<Map.Entry<Integer, Aggregate>> aggregates = mCanonical ? theNode.getAggregates().entrySet().stream().sorted(Comparator.comparing(entry -> mPlanVarInfo.getName(entry.getKey()))) : theNode.getAggregates().entrySet().stream();
				mBuilder.append(aggregates.map(
						theEntry -> {
					String aKey = Aggregates.toSPARQLString(mPlanVarInfo, theEntry.getValue());
					return "(" + aKey + " AS " + mTermRenderer.render(theEntry.getKey().intValue()) + ")";
				}).collect(Collectors.joining(" ")));
			}
		}

		@Override
		public void visit(ValuesPlanNode theNode) {
			String aIndent = indent();

			ImmutableList<Integer> aVars = ImmutableList.copyOf(mCanonical ? theNode.getVars().stream().sorted(Comparator.comparing(n -> mPlanVarInfo.getName(n))).iterator() : theNode.getVars().iterator());
			mBuilder.append(aIndent)
			        .append(VALUES)
			        .append(" (");

			mBuilder.append(aVars.stream().map(mTermRenderer::render).collect(Collectors.joining(" ")));

			mBuilder.append(") {\n");

			for (ValuesPlanNode.Bindings aBinding : theNode.getBindings()) {
				mBuilder.append(aIndent)
				          .append("  (");
				int i = 0;
				for (int aVar : aVars) {
					Value aValue = aBinding.get(aVar);
					if (aValue == null) {
						mBuilder.append("UNDEF");
					}
					else {
						if (aValue instanceof BNode) {
							mBuilder.append(mTermRenderer.render(Values.iri("_:", Value.lex(aValue))));
						}
						else {
							mBuilder.append(mTermRenderer.render(aValue));
						}
					}
					// A space separates the values, with none after the last one; for example (1
					// UNDEF 3).
					if (i != aVars.size() - 1) {
						mBuilder.append(" ");
					}
					i++;
				}
				mBuilder.append(")\n");
			}

			mBuilder.append(aIndent)
			        .append("}\n");
		}

		@Override
		public void visit(PathPlanNode theNode) {
			mBuilder.append(PATH)
			        .append(" ");
			
			if (!theNode.isShortest()) {
				mBuilder.append("ALL ");
			}
			
			if (theNode.isCyclic()) {
				mBuilder.append("CYCLIC ");
			}

			render(mQueryDataset);
			mBuilder.append(" ");

			mBuilder.append(PATH_START).append(" ");
			renderPathTerminal(theNode.getPathStart());

			mBuilder.append(" ").append(PATH_END).append(" ");
			renderPathTerminal(theNode.getPathEnd());

			mBuilder.append(" ").append("VIA").append(" ");

			openBlock();
			theNode.getPath().accept(this);
			closeBlock();

			if (theNode.getMaxLength() != Integer.MAX_VALUE) {
				mBuilder.append(" ").append("MAX LENGTH ").append(theNode.getMaxLength());
			}

			if (theNode.getLimit() != Long.MAX_VALUE) {
				mBuilder.append(" ").append(LIMIT).append(" ").append(theNode.getLimit());
			}
		}

		/**
		 * A terminal is written as its variable. A constant terminal adds = constant, and a
		 * pattern terminal adds a braced pattern. Both of these handle themselves as variable
		 * terminals first, which the casts rely on.
		 */
		private void renderPathTerminal(PathTerminal theTerminal) {
			theTerminal.accept(new PathTerminalVisitor<Void>() {

				@Override
				public Void visit(VariablePathTerminal theTerminal) {
					mBuilder.append(mTermRenderer.render(theTerminal.getVariable()));
					return null;
				}

				@Override
				public Void visit(ConstantPathTerminal theTerminal) {
					visit((VariablePathTerminal)theTerminal);
					mBuilder.append(" = ");
					mBuilder.append(mTermRenderer.render(theTerminal.getConstant()));
					return null;
				}

				@Override
				public Void visit(PatternPathTerminal theTerminal) {
					visit((VariablePathTerminal)theTerminal);
					mBuilder.append(" ");
					openBlock();
					theTerminal.getPattern().accept(Renderer.this);
					closeBlock();
					return null;
				}
			});
		}

		@Override
		public void visit(PropertyPathPlanNode theNode) {
			renderPropertyPath(theNode, theNode.getPath(), false);
		}

		/**
		 * A top-level call writes the start term, the path in parentheses, the repetition suffix,
		 * the end term and a dot. It does this inside a GRAPH block when the node has a context
		 * outside the Default scope. A nested call writes only the parenthesized path and its
		 * suffix. Scans become predicates, unions become alternatives with |, and inner joins and
		 * scopes become sequences with /. For example, a union of :p and :q with minimum length 1
		 * gives ?s (:p|:q)+ ?o .
		 */
		private void renderPropertyPath(PropertyPathPlanNode theNode, PlanNode thePath, boolean theNested) {
			boolean aGraphClause = !theNested && theNode.getContext() != null && theNode.getScope() != QueryDataset.Scope.Default;

			if (!theNested) {
				if (aGraphClause) {
					openBlock("GRAPH " + mTermRenderer.render(theNode.getContext()));
				}
				mBuilder.append(indent());

				mBuilder.append(mTermRenderer.render(theNode.getPathStart()))
				        .append(" ");
			}

			mBuilder.append("(");
			thePath.accept(new BasePlanNodeVisitor() {

				@Override
				protected void defaultVisit(PlanNode theNode) {
					throw new IllegalArgumentException("Unexpected path expression in a property path: " + theNode);
				}

				@Override
				public void visit(ScanNode theNode) {
					mBuilder.append(mTermRenderer.render(theNode.getPredicate()));
				}

				@Override
				public void visit(UnionPlanNode theNode) {
					Iterator<PlanNode> children = theNode.getChildNodes().iterator();
					while (children.hasNext()) {
						children.next().accept(this);

						if (children.hasNext()) {
							mBuilder.append(PATH_ALT);
						}
					}
				}

				@Override
				public void visit(PropertyPathPlanNode theNode) {
					renderPropertyPath(theNode, theNode.getPath(), true);
				}

				@Override
				public void visitJoin(JoinPlanNode theNode) {
					if (theNode.isOuter()) {
						throw new IllegalArgumentException("OPTIONAL joins in path expression cannot be represented in SPARQL");
					}

					theNode.getLeft().accept(this);
					mBuilder.append(PATH_SEQ);
					theNode.getRight().accept(this);
				}

				@Override
				public void visit(ScopeNode theNode) {
					boolean seenFirst = false;
					for (PlanNode node : theNode.getAllNodes()) {
						if (seenFirst) {
							mBuilder.append(PATH_SEQ);
						}
						node.accept(this);
						seenFirst = true;
					}
				}

			});
			
			mBuilder.append(")");
			
			// A minimum length of 0 is written as * and a minimum of 1 as +. A minimum of 0 with a
			// maximum of 1 is written as ?. Any other minimum adds no modifier.
			if (theNode.getMinLength() == 0) {
				if (theNode.getMaxLength() == 1) {
					mBuilder.append(ZOLP);
				}
				else {
					mBuilder.append(ZLP);
				}
			}
			else if (theNode.getMinLength() == 1) {
				mBuilder.append(OLP);
			}

			if (!theNested) {
				mBuilder.append(" ").append(mTermRenderer.render(theNode.getPathEnd()));
				mBuilder.append(" . ");

				if (aGraphClause) {
					closeBlock();
				}
			}
		}

		@Override
		public void visit(DescribePlanNode theNode) {
			theNode.getArg().accept(this);
		}

		@Override
		public void visit(ServicePlanNode theNode) {
			QueryTerm context = theNode.getContext();
			if (context != null) {
				String indent = indent();

				mBuilder.append(indent)
						  .append(GRAPH)
						  .append(" ")
						  .append(mTermRenderer.render(theNode.getContext()))
						  .append(" {\n");
			}

			openBlock(SERVICE + " " + (theNode.isSilent() ? "SILENT " : " ") + mTermRenderer.render(theNode.getQuery().serviceTerm()));
			mBuilder.append(indent());

			if (theNode.getQuery() instanceof PlanNodeBodyServiceQuery) {
				((PlanNodeBodyServiceQuery) theNode.getQuery()).body().accept(this);
			}
			else {
				throw new IllegalArgumentException("Service query cannot be represented as SPARQL: "
				                             + theNode.getQuery().getClass().getCanonicalName());
			}
			closeBlock();

			if (context != null) {
				mBuilder.append("\n")
						  .append(indent())
				        .append("}");
			}
		}

		@Override
		public void visit(DeleteDataPlanNode theNode) {
			openBlock(DELETE_DATA);
			render(theNode.getGraph());
			closeBlock();
		}

		@Override
		public void visit(InsertDataPlanNode theNode) {
			openBlock(INSERT_DATA);
			render(theNode.getGraph());
			closeBlock();
		}

		@Override
		public void visit(ModifyPlanNode theNode) {
			if (theNode.getDelete() != null) {
				openBlock(DELETE);
				mBuilder.append(indent());
				renderQuadPattern(theNode.getDelete(), Iterables.getLast(theNode.getDataset().getDefaultRemoveGraphs()));
				closeBlock();
			}

			if (theNode.getInsert() != null) {
				openBlock(INSERT);
				mBuilder.append(indent());
				renderQuadPattern(theNode.getInsert(), theNode.getDataset().getDefaultInsertGraph());
				closeBlock();
			}

			openBlock(WHERE);
			theNode.getWhere().accept(this);
			closeBlock();
		}

		@Override
		public void visit(MovePlanNode theNode) {
			mBuilder.append("MOVE").append(theNode.isSilent() ? " SILENT " : " ");

			if ((theNode.getSourceGraph() == null) || (Values.isDefaultGraph(theNode.getSourceGraph()))) {
				mBuilder.append("DEFAULT");
			}
			else {
				mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getSourceGraph()));
			}

			mBuilder.append(" TO ");
			if ((theNode.getDestinationGraph() == null) || (Values.isDefaultGraph(theNode.getDestinationGraph()))) {
				mBuilder.append("DEFAULT");
			}
			else {
				mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getDestinationGraph()));
			}

			mBuilder.append("\n");
		}

		@Override
		public void visit(AddPlanNode theNode) {
			mBuilder.append("ADD").append(theNode.isSilent() ? " SILENT " : " ");

			if ((theNode.getSourceGraph() == null) || (Values.isDefaultGraph(theNode.getSourceGraph()))) {
				mBuilder.append("DEFAULT");
			}
			else {
				mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getSourceGraph()));
			}

			mBuilder.append(" TO ");
			if ((theNode.getDestinationGraph() == null) || (Values.isDefaultGraph(theNode.getDestinationGraph()))) {
				mBuilder.append("DEFAULT");
			}
			else {
				mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getDestinationGraph()));
			}

			mBuilder.append("\n");
		}

		@Override
		public void visit(ClearPlanNode theNode) {
			mBuilder.append("CLEAR ").append(theNode.isSilent() ? "SILENT " : "");

			if (Values.isDefaultGraph(theNode.getSourceGraph())) {
				mBuilder.append("DEFAULT");
			}
			else if (Contexts.isAllOrLocal(theNode.getSourceGraph())) {
				mBuilder.append("ALL");
			}
			else if (Contexts.isNamed(theNode.getSourceGraph())) {
				mBuilder.append("NAMED");
			}
			else {
				mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getSourceGraph()));
			}
		}

		@Override
		public void visit(CopyPlanNode theNode) {
			mBuilder.append("COPY").append(theNode.isSilent() ? " SILENT " : " ");

			if ((theNode.getSourceGraph() == null) || (Values.isDefaultGraph(theNode.getSourceGraph()))) {
				mBuilder.append("DEFAULT");
			}
			else {
				mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getSourceGraph()));
			}

			mBuilder.append(" TO ");
			if ((theNode.getDestinationGraph() == null) || (Values.isDefaultGraph(theNode.getDestinationGraph()))) {
				mBuilder.append("DEFAULT");
			}
			else {
				mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getDestinationGraph()));
			}

			mBuilder.append("\n");
		}

		@Override
		public void visit(CreatePlanNode theNode) {
			mBuilder.append("CREATE").append(theNode.isSilent() ? " SILENT " : " ");

			if ((theNode.getSourceGraph() == null) || (Values.isDefaultGraph(theNode.getSourceGraph()))) {
				mBuilder.append("DEFAULT");
			}
			else {
				mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getSourceGraph()));
			}

			if ((theNode.getDestinationGraph() != null) && (!Values.isDefaultGraph(theNode.getDestinationGraph())))  {
				mBuilder.append("GRAPH ").append(mTermRenderer.render(theNode.getDestinationGraph()));
			}

			mBuilder.append("\n");
		}

		@Override
		public void visit(LoadPlanNode theNode) {
			mBuilder.append("LOAD").append(theNode.isSilent() ? " SILENT " : " ")
			        .append(mTermRenderer.render(theNode.getSourceGraph()));

			if ((theNode.getDestinationGraph() != null) && (!Values.isDefaultGraph(theNode.getDestinationGraph()))) {
				mBuilder.append("INTO GRAPH ").append(mTermRenderer.render(theNode.getDestinationGraph()));
			}

			mBuilder.append("\n");
		}

		@Override
		public void visit(UpdateSequencePlanNode theNode) {
			mBuilder.append(
				Streams.stream(theNode.getUpdates())
				       .map(aNode -> SPARQLRenderer.renderSeqUpdate(aNode, mPlanVarInfo))
				       .collect(Collectors.joining(";\n")));
			mBuilder.append("\n");
		}

		@Override
		public void visit(HintNode theNode) {
			boolean preamble = indent().isEmpty();

			if (!preamble) {
				openBlock();
			}

			theNode.hints()
			       .forEach((k, v) ->
			                  mBuilder.append("#pragma ")
			                          .append(k)
			                          .append(" ")
			                          .append(v.value())
			                          .append("\n")
			       );
			theNode.getArg().accept(this);

			if (!preamble) {
				closeBlock();
			}
		}

		@Override
		public void visit(ServiceTranslationResultPlanNode theNode) {
			theNode.getArg().accept(this);
		}
		
		@Override
		public void visit(MaterializedSolutionsPlanNode theNode) {
			if (theNode.getId() != null) {
				throw new RuntimeException("Not a SPARQL Construct");
			}

			theNode.getSource().accept(this);
		}

		@Override
		public void visit(BGPIndexPlanNode theNode) {
			throw new RuntimeException("Not a SPARQL Construct");
		}

		@Override
		public void visit(ServiceJoinPlanNode theNode) {
			theNode.getServiceNodes().forEach(sn -> sn.accept(this));
			theNode.getArg().accept(this);
		}

		@Override
		public void visit(ValidatePlanNode theNode) {
			mBuilder.append(VALIDATE);

			Options options = theNode.getOptions();

			Collection<Value> targetNodes = options.get(ValidationOptions.NODES);
			for (Value targetNode : targetNodes) {
				mBuilder.append(" ").append(mTermRenderer.render(targetNode));
			}

			boolean containsTargetGraphs = options.contains(ValidationOptions.GRAPHS);
			if (containsTargetGraphs) {
				mBuilder.append(" ").append("GRAPH");

				Collection<IRI> targetGraphs = options.get(ValidationOptions.GRAPHS);
				for (IRI targetGraph : targetGraphs) {
					mBuilder.append(" ").append(mTermRenderer.render(targetGraph));
				}
			}

			if (targetNodes.isEmpty() && !containsTargetGraphs) {
				mBuilder.append(" ALL");
			}

			Collection<Constraint> constraints = options.get(ValidationOptions.CONSTRAINTS);
			Collection<IRI> shapes = options.get(ValidationOptions.SHAPES);
			if (!constraints.isEmpty()) {
				openBlock(USING_SHAPES);
				render(ShaclUtils.toStatements(constraints, shapes));
				closeBlock();
			}
			else if (!shapes.isEmpty()) {
				mBuilder.append("\n").append(USING_SHAPES);

				for (IRI shape : shapes) {
					mBuilder.append(" ").append(mTermRenderer.render(shape));
				}
			}
			else if (options.contains(ValidationOptions.SHAPE_GRAPHS)) {
				mBuilder.append("\n").append(USING_SHAPES).append(" ").append("GRAPH");

				Collection<IRI> shapeGraphs = options.get(ValidationOptions.SHAPE_GRAPHS);
				for (IRI shapeGraph : shapeGraphs) {
					mBuilder.append(" ").append(mTermRenderer.render(shapeGraph));
				}
			}

			if (options.contains(ValidationOptions.COUNT_LIMIT)) {
				int limit = options.get(ValidationOptions.COUNT_LIMIT);
				if (limit != -1) {
					mBuilder.append("\n");
					mBuilder.append(LIMIT)
							  .append(" ").append(limit);
				}
			}

			if (options.contains(ValidationOptions.COUNT_LIMIT_PER_SHAPE)) {
				int limit = options.get(ValidationOptions.COUNT_LIMIT_PER_SHAPE);
				if (limit != -1) {
					mBuilder.append("\n");
					mBuilder.append(LIMIT_PER_SHAPE)
					        .append(" ")
							  .append(limit);
				}
			}
		}

		@Override
		public void visit(UnnestPlanNode theNode) {
			String aIndent = indent();

			openBlock();

			if (!(theNode.getArg() instanceof SingletonNode)) {
				theNode.getArg().accept(this);
				mBuilder.append("\n");
			}
			mBuilder.append(aIndent)
					  .append(UNNEST)
					  .append('(')
					  .append(renderVariableBindInner(theNode.getTargetVar(), theNode.getSource()));

			if (theNode.getIndexVar() >= 0) {
				mBuilder.append(", ")
						  .append(UNNEST_INDEX)
						  .append(" AS ")
						  .append(mTermRenderer.render(theNode.getIndexVar()));
			}

			mBuilder.append(')');

			closeBlock();
		}

		/**
		 * Writes one statement per line, each ending with a dot. A statement outside the default
		 * graph is wrapped as GRAPH <g> { s p o } on that same line.
		 */
		private void render(Set<Statement> theGraph) {
			int i = 0;
			for (Statement aStmt : theGraph) {
				if (i++ > 0) {
					mBuilder.append("\n");
				}

				mBuilder.append(indent());

				boolean aWriteGraph = !Values.isDefaultGraph(aStmt.context());
				if (aWriteGraph) {
					mBuilder.append("GRAPH ").append(mTermRenderer.render(aStmt.context())).append(" { ");
				}

				mBuilder.append(mTermRenderer.render(aStmt.subject())).append(" ")
				          .append(mTermRenderer.render(aStmt.predicate())).append(" ")
				          .append(mTermRenderer.render(aStmt.object()));

				if (aWriteGraph) {
					mBuilder.append(" } ");
				}

				mBuilder.append(" .");
			}
		}

		/**
		 * A binary join writes the left operand, then the right one, inside OPTIONAL for an outer
		 * join. The join's own filter comes after the right operand, inside the OPTIONAL block
		 * when there is one. Canonical mode sorts inner join operands by text, but outer joins
		 * keep their order. An n-ary join writes its children separated by a dot and a newline,
		 * with none after a singleton or empty child.
		 */
		private void renderJoin(PlanNode theNode) {
			boolean isRenderingJoin = mRenderingJoin;
			mRenderingJoin = true;
			if (theNode instanceof JoinPlanNode) {
				JoinPlanNode aNode = (JoinPlanNode) theNode;

				List<PlanNode> operands = Lists.newArrayList(aNode.getLeft(), aNode.getRight());
				if (mCanonical && !aNode.isOuter()) {
					// can't sort OPTIONAL as they aren't commutative
					operands = sortPlanNodes(operands).collect(Collectors.toList());
				}

				// render the "least" element
				operands.get(0).accept(this);
				mBuilder.append("\n");

				indent();
				if (aNode.isOuter()) {
					openBlock(OPTIONAL);
				}

				// render the "most" element
				operands.get(1).accept(this);
				if (aNode.getConstraint() != null) {
					mBuilder.append("\n");
					renderFilter(aNode.getConstraint());
				}

				if (aNode.isOuter()) {
					closeBlock();
				}
			}
			else {
				if (!(theNode instanceof NaryJoinPlanNode)) {
					throw new IllegalArgumentException(theNode.getClass() + " is not a join node type");
				}

				NaryJoinPlanNode aNaryNode = (NaryJoinPlanNode) theNode;

				List<PlanNode> aChildNodes = aNaryNode.getChildNodes();
				if (mCanonical) {
					aChildNodes = sortPlanNodes(aChildNodes).collect(Collectors.toList());
				}
				Iterator<? extends PlanNode> aIter = aChildNodes.iterator();

				int i = 0;
				while (aIter.hasNext()) {
					PlanNode aNode = aIter.next();

					aNode.accept(this);

					if (i != aChildNodes.size() - 1
							// they don't need "."
						 && !(aNode instanceof SingletonNode) && !(aNode instanceof EmptyNode)) {
						mBuilder.append(".\n");
					}
  				i++;
				}
			}
			mRenderingJoin = isRenderingJoin;
		}

		@Override
		public void visit(AllNodesPlanNode theNode) {
		}

		/**
		 * Renders each node with a new canonical renderer that writes no prefixes, then sorts the
		 * nodes by that text, so the order depends only on content. The IdentityHashMap keeps
		 * equal but distinct nodes apart. Each node is rendered once for its sort key and again
		 * for the output.
		 */
		private Stream<PlanNode> sortPlanNodes(Iterable<PlanNode> thePlanNodes) {
			IdentityHashMap<PlanNode, String> planNode2Str = new IdentityHashMap<>();

			for (PlanNode aPlanNode : thePlanNodes) {
				StringBuilder aBuilder = new StringBuilder();
				aPlanNode.accept(new Renderer(aBuilder, mQueryDataset, mPlanVarInfo, mQueryType, Collections.emptyList(), true));
				planNode2Str.put(aPlanNode, aBuilder.toString());
			}

			return planNode2Str.entrySet().stream().sorted(Map.Entry.comparingByValue()).map(Map.Entry::getKey);
		}

		/**
		 * Collects the conditions of directly nested filters, sorts them by text and rebuilds the
		 * chain over the innermost argument. The last sorted condition wraps outermost. For
		 * example, conditions b and a over P come back as filter(b, filter(a, P)), which renders
		 * FILTER a before FILTER b. The result is always a FilterPlanNode, since the chain has at
		 * least one condition.
		 */
		private FilterPlanNode sortFilters(FilterPlanNode node) {
			IdentityHashMap<Expression, String> filter2String = new IdentityHashMap<>();

			FilterPlanNode next = node;

			for (;;) {
				filter2String.put(next.getConstraint(), SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, next.getConstraint()));
				if (next.getArg() instanceof FilterPlanNode) {
					next = (FilterPlanNode) next.getArg();
				}
				else {
					break;
				}
			}

			PlanNode arg = next.getArg();

			Collection<Expression> sortedExpressions = filter2String.entrySet().stream().sorted(Map.Entry.comparingByValue()).map(Map.Entry::getKey).collect(Collectors.toList());

			for (Expression expr : sortedExpressions) {
				arg = PlanNodes.filter(expr, arg);
			}

			return (FilterPlanNode) arg;
		}
	}

	/**
	 * Converts an expression into a SPARQL expression string.  In most cases the static methods of this
	 * class should be used rather than direct instantiation.
	 */
	public static final class SPARQLExpressionRenderer implements ExpressionVisitor {

		private static final String IF = "IF";
		private static final String IN = "IN";
		private static final String EXISTS = "EXISTS";
		private static final String COALESCE = "COALESCE";

		private final StringBuilder mBuilder;
		private final PlanVarInfo mPlanVarInfo;
		private final QueryTermRenderer mTermRenderer;
		/**
		 * A variable in this map is written as its bound expression instead of its name. The
		 * expression is visited in turn, so a binding that refers to another bound variable is
		 * expanded as well.
		 */
		private final Map<Integer, Expression> mInlineBindings;
		private final FunctionRegistry mRegistry;
		private final Function<PlanNode, String> mBodyRenderer;
		/**
		 * Chooses how an ErrorExpression is written: as the word Error, or as 1/0, which raises an
		 * error when it is evaluated.
		 */
		private final boolean mRenderError;

		/**
		 * The term renderer comes from the factory, so a caller can share an existing one, with
		 * its prefixes, or have a new one built for each expression.
		 */
		SPARQLExpressionRenderer(StringBuilder theBuilder,
		                         PlanVarInfo thePlanVarInfo,
		                         Map<Integer, Expression> theBindings,
		                         FunctionRegistry theRegistry,
		                         Function<PlanNode, String> theBodyRenderer,
		                         Function<PlanVarInfo, QueryTermRenderer> theTermRendererFactory,
		                         boolean theRenderError) {
			mBuilder = theBuilder;
			mPlanVarInfo = thePlanVarInfo;
			mTermRenderer = theTermRendererFactory.apply(mPlanVarInfo);
			mInlineBindings = theBindings;
			mRegistry = theRegistry;
			mBodyRenderer = theBodyRenderer;
			mRenderError = theRenderError;
		}

		/**
		 * The shortest overload uses no bindings, no prefixes, the default registry and the
		 * default EXISTS body renderer, and writes errors as Error.
		 */
		public static String toSPARQLString(PlanVarInfo theInfo, final Expression theExpression) {
			return toSPARQLString(theInfo, theExpression, ImmutableMap.of(), Map.of());
		}

		public static String toSPARQLString(PlanVarInfo theInfo, final Expression theExpression, Function<PlanNode, String> theNodeRenderer) {
			return toSPARQLString(theInfo, theExpression, ImmutableMap.of(), theNodeRenderer, Map.of());
		}

		/**
		 * Uses the caller's term renderer factory and writes errors as Error.
		 */
		public static String toSPARQLString(PlanVarInfo theInfo, final Expression theExpression, Function<PlanNode, String> theNodeRenderer, Function<PlanVarInfo, QueryTermRenderer> theTermRendererFactory) {
			return toSPARQLString(theInfo, theExpression, ImmutableMap.of(), FunctionRegistry.Instance, theNodeRenderer, theTermRendererFactory, true);
		}

		public static String toSPARQLString(PlanVarInfo theInfo, final Expression theExpression, FunctionRegistry theRegistry) {
			return toSPARQLString(theInfo, theExpression, ImmutableMap.of(), theRegistry, Map.of());
		}

		private static String toSPARQLString(PlanVarInfo theInfo, final Expression theExpression, Map<Integer, Expression> theBindings, Map<String, String> thePrefixes) {
			return toSPARQLString(theInfo, theExpression, theBindings, FunctionRegistry.Instance, thePrefixes);
		}

		private static String toSPARQLString(PlanVarInfo theInfo, final Expression theExpression, Map<Integer, Expression> theBindings, Function<PlanNode, String> theNodeRenderer, Map<String, String> thePrefixes) {
			return toSPARQLString(theInfo, theExpression, theBindings, FunctionRegistry.Instance, theNodeRenderer, thePrefixes);
		}

		private static String toSPARQLString(PlanVarInfo theInfo, final Expression theExpression, Map<Integer, Expression> theBindings, FunctionRegistry theRegistry, Map<String, String> thePrefixes) {
			return toSPARQLString(theInfo, theExpression, theBindings, theRegistry, defaultBodyRenderer(theInfo), thePrefixes);
		}

		private static String toSPARQLString(PlanVarInfo theInfo,
		                                             final Expression theExpression,
		                                             Map<Integer, Expression> theBindings,
		                                             FunctionRegistry theRegistry,
		                                             Function<PlanNode, String> theNodeRenderer,
		                                             Function<PlanVarInfo, QueryTermRenderer> theTermRendererFactory,
		                                             boolean theRenderError) {
			// A wildcard is written with its own toString, without going through the visitor.
			if (Expressions.isWildcard(theExpression)) {
				return theExpression.toString();
			}

			StringBuilder aBuilder = new StringBuilder();
			theExpression.accept(new SPARQLExpressionRenderer(aBuilder, theInfo, theBindings, theRegistry, theNodeRenderer, theTermRendererFactory, theRenderError));
			return aBuilder.toString();
		}

		/**
		 * Builds a new QueryTermRenderer for each expression from the var info, and it shortens
		 * IRIs with thePrefixes.
		 */
		private static String toSPARQLString(PlanVarInfo theInfo, final Expression theExpression, Map<Integer, Expression> theBindings, FunctionRegistry theRegistry, Function<PlanNode, String> theNodeRenderer, Map<String, String> thePrefixes) {
			return toSPARQLString(theInfo,
			                      theExpression,
			                      theBindings,
			                      theRegistry,
			                      theNodeRenderer,
			                      varInfo -> {
													QueryTermRenderer renderer = new QueryTermRenderer(varInfo);
				                        renderer.setNamespaces(thePrefixes);
				                        return renderer;
			                      },
			                      true);
		}

		public static Function<Expression, String> render(PlanVarInfo theInfo) {
			return theExpression -> SPARQLExpressionRenderer.toSPARQLString(theInfo, theExpression);
		}

		@Override
		public void visit(Aggregate theAggregate) {
			mBuilder.append(Aggregates.toSPARQLString(mPlanVarInfo, theAggregate));
		}

		@Override
		public void visit(Variable theExpr) {
			int aVar = theExpr.getName();
			if (mInlineBindings.containsKey(aVar)) {
				Expression aExpr = mInlineBindings.get(aVar);
				aExpr.accept(this);
			}
			else {
				mBuilder.append(mTermRenderer.render(aVar));
			}
		}

		@Override
		public void visit(ErrorExpression theExpr) {
			mBuilder.append(mRenderError ? "Error" : "1/0");
		}

		@Override
		public void visit(Constant theExpr) {
			mBuilder.append(mTermRenderer.render(theExpr));
		}

		@Override
		public void visit(Not theExpr) {
			mBuilder.append("!(");
			theExpr.getArg().accept(this);
			mBuilder.append(")");
		}

		@Override
		public void visit(SameTerm theExpr) {
			mBuilder.append("SameTerm(");
			theExpr.getArgs().get(0).accept(this);
			mBuilder.append(", ");
			theExpr.getArgs().get(1).accept(this);
			mBuilder.append(")");
		}

		@Override
		public void visit(Bound theExpr) {
			mBuilder.append("Bound(");
			theExpr.getArg().accept(this);
			mBuilder.append(")");
		}

		/**
		 * Always parenthesized, so nested conditions keep their grouping without relying on
		 * precedence, as in (a && (b || c)). Or works the same way.
		 */
		@Override
		public void visit(And theExpr) {
			mBuilder.append("(");

			theExpr.getFirstArg().accept(this);

			mBuilder.append(" && ");

			theExpr.getSecondArg().accept(this);

			mBuilder.append(")");
		}

		@Override
		public void visit(Or theExpr) {
			mBuilder.append("(");

			theExpr.getFirstArg().accept(this);

			mBuilder.append(" || ");

			theExpr.getSecondArg().accept(this);

			mBuilder.append(")");
		}

		/**
		 * Not parenthesized. Parentheses come from an enclosing And, Or, Not or infix math
		 * operator.
		 */
		@Override
		public void visit(Compare theExpr) {
			theExpr.getFirstArg().accept(this);

			mBuilder.append(" ").append(Compare.toOpString(theExpr.getOp())).append(" ");

			theExpr.getSecondArg().accept(this);
		}

		/**
		 * The arguments go through the plain static overload, which uses no inline bindings and a
		 * new term renderer with no prefixes. COALESCE and IN lists are rendered the same way.
		 */
		@Override
		public void visit(If theExpr) {
			mBuilder.append(Stream.of(theExpr.getFirstArg(), theExpr.getSecondArg(), theExpr.getThirdArg())
			                          .map(theArg -> SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, theArg))
			                          .collect(Collectors.joining(", ", "IF(", ")")));
		}

		@Override
		public void visit(Coalesce theExpr) {
			mBuilder.append(theExpr.getArgs().stream().map(theArg -> SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, theArg)).collect(Collectors.joining(", ", "COALESCE(", ")")));
		}

		/**
		 * The body comes from mBodyRenderer. A body that spans several lines starts on its own
		 * line after the opening brace.
		 */
		@Override
		public void visit(Exists theExists) {
			String aNode = mBodyRenderer.apply(theExists.getNode());
			boolean isMultiLine = aNode.contains("\n");
			mBuilder.append(EXISTS)
			        .append(" { ").append(isMultiLine ? "\n" : "");
			mBuilder.append(aNode)
			        .append(" }");
		}

		@Override
		public void visit(In theExpr) {
			theExpr.getExpr().accept(this);

			mBuilder.append(" ")
			        .append(theExpr.getExprList().stream().map(theArg -> SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, theArg)).collect(Collectors.joining(", ", "IN(", ")")));
		}

		@Override
		public void visit(Root theExpr) {
			theExpr.getArg().accept(this);
		}

		@Override
		public void visit(CastFunction theExpr) {
			render(theExpr);
		}

		@Override
		public void visit(DateTimeFunction theExpr) {
			render(theExpr);
		}

		@Override
		public void visit(HashFunction theExpr) {
			render(theExpr);
		}

		@Override
		public void visit(MathFunction theExpr) {
			render(theExpr);
		}

		@Override
		public void visit(RDFTermFunction theExpr) {
			render(theExpr);
		}

		@Override
		public void visit(StringFunction theExpr) {
			render(theExpr);
		}

		@Override
		public void visit(GetStatement expr) {
			render(expr);
		}

		/**
		 * Written as a quoted triple: << s p o >>.
		 */
		@Override
		public void visit(EmbeddedTriplePattern theExpr) {
			mBuilder.append("<< ");

			theExpr.getSubject().accept(this);

			mBuilder.append(" ");

			theExpr.getPredicate().accept(this);

			mBuilder.append(" ");

			theExpr.getObject().accept(this);

			mBuilder.append(" >>");
		}

		@Override
		public void visit(UserDefinedFunction theExpr) {
			render(theExpr);
		}

		@Override
		public void visit(Id theExpr) {
			mBuilder.append("id(");
			theExpr.getArg().accept(this);
			mBuilder.append(")");
		}

		/**
		 * The MathFunction operators +, -, * and / are written infix in parentheses, for example
		 * (?a * 2). Any other operator falls through to the call form. IRIFunction writes only its
		 * second argument inside IRI(...). Every other function is written as name(arg1, arg2),
		 * with the name from the term renderer and the registry. Its arguments keep this
		 * renderer's bindings, registry, body renderer, term renderer and error mode.
		 */
		private void render(com.selrobex.drasator.plan.filter.functions.Function theExpr) {
			boolean aIsInfixOp = false;

			if (theExpr instanceof MathFunction) {
				switch (((MathFunction) theExpr).getOpString()) {
					case "+":
						aIsInfixOp = true;
						break;
				case "*":
						aIsInfixOp = true;
						break;
				case "/":
						aIsInfixOp = true;
						break;
				case "-":
						aIsInfixOp = true;
					}
			}

			if (aIsInfixOp) {
				mBuilder.append("(")
						  .append(theExpr.getArgs().stream().map(theArg -> SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, theArg, mInlineBindings, mRegistry, mBodyRenderer, varInfo -> mTermRenderer, mRenderError)).collect(Collectors.joining(" " + ((MathFunction) theExpr).getOpString() + " ")))
						  .append(")");
			}
			else if (theExpr instanceof IRIFunction) {
				mBuilder.append("IRI(");
				theExpr.getArgs().get(1).accept(this);
				mBuilder.append(")");
			}
			else {
				String aName = mTermRenderer.renderFunctionName(theExpr, mRegistry);

				mBuilder.append(aName)
						  .append(theExpr.getArgs().stream().map(theArg -> SPARQLExpressionRenderer.toSPARQLString(mPlanVarInfo, theArg, mInlineBindings, mRegistry, mBodyRenderer, varInfo -> mTermRenderer, mRenderError)).collect(Collectors.joining(", ", "(", ")")));
			}
		}
	}
}
