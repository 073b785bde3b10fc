/*
 * Walks a query plan tree as a visitor and appends indented text lines for its nodes into one
 * shared StringBuilder, producing an explain string. render(Plan) resets the builder and builds a
 * term renderer from the plan's variable info. It then writes an optional header, a reuse-status
 * line, namespace prefixes and dataset clauses before dispatching to the root node's accept. Most
 * visit methods append the node's label, its cardinality and the post-renderer's annotation, then
 * recurse into children between incrementIndent and decrementIndent, which rewrite the shared
 * indent prefix to draw tree connectors. Expressions that embed plan nodes are rendered by fresh
 * nested renderers that start at the current indent width.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.Streams;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AllNodesPlanNode;
import com.selrobex.drasator.plan.BGPIndexPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindJoinPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.BlockBindJoinPlanNode;
import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DirectHashJoinPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GraceHashJoinPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MaterializedHashJoinPlanNode;
import com.selrobex.drasator.plan.MaterializedSolutionsPlanNode;
import com.selrobex.drasator.plan.MergeJoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.NestedLoopJoinPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.PlanRenderer;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.ServiceTranslationResultPlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.Slice;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.ValidatePlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.filter.CollectConstants;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.index.ScanComparator;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.selrobex.drasator.query.hints.Hints;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Renders query plans into a human-readable explain string.
 *
  */
public final class ExplainRenderer implements PlanNodeVisitor {
	/**
	 * Platform line separator ending most rendered lines; visit(MaterializedSolutionsPlanNode)
	 * searches for this exact sequence when it strips the last line break.
	 */
	private static final String NEWLINE = System.getProperty("line.separator");
	private static final String TRAILING_COMMENT = "#";

	/**
	 * Labels printed by visit(ReasoningPlanNode) for each reasoning operator type; the map is
	 * immutable once built.
	 */
	private static final Map<ReasoningOperatorType, String> REASONING_OPS = ImmutableMap.<ReasoningOperatorType, String>builder()
			                                                                        .put(ReasoningOperatorType.Hybrid_Type_Direct, "DirectType")
			                                                                        .put(ReasoningOperatorType.Hybrid_Type, "Type")
			                                                                        .put(ReasoningOperatorType.Hybrid_Property, "Property")
			                                                                        .put(ReasoningOperatorType.TBox, "Schema")
			                                                                        .put(ReasoningOperatorType.TOP, "Top")
			                                                                        .put(ReasoningOperatorType.Canonicalize, "Canonicalize")
			                                                                        .put(ReasoningOperatorType.SameAs, "SameAs")
			                                                                        .put(ReasoningOperatorType.Expand, "SameAsExpand")
			                                                                        .put(ReasoningOperatorType.Pellet, "DL")
			                                                                        .build();
  /**
   * Default factory: builds a plain QueryTermRenderer from the plan's variable info.
   */
  private static final Function<PlanVarInfo, QueryTermRenderer> DEFAULT_TERM_FACTORY = QueryTermRenderer::new;
	/**
	 * The current explain string
	 */
	private StringBuilder mBuilder;

	/**
	 * The varinfo for the plan we're explaining
	 */
	private PlanVarInfo mInfo;

  /**
   * Factory for building the term renderer
   */
  private Function<PlanVarInfo, QueryTermRenderer>  mTermRendererFactory = DEFAULT_TERM_FACTORY;

  /**
   * The renderer for the terms in the plan(s).
   */
	private QueryTermRenderer mTermRenderer;

	/**
	 * The namespaces we want to use for shortening names
	 */
	private Iterable<Namespace> mNamespaces = Namespaces.DEFAULT;

	/**
	 * For keeping track of the indentation of the explain plan
	 */
	private final StringBuilder mIndent = new StringBuilder();

	/**
	 * Track which child in a node is the last one
	 */
	private final LinkedList<Boolean> mIsTailStack = Lists.newLinkedList();

	/**
	 * Are we currently visiting a tail node.
	 */
	private boolean mIsTail = true;

	/**
	 * Are we rendering verbosely?
	 */
	private boolean mIsVerbose;

  /**
   * Custom node renderer for post-rendering per-node annotations.
   */
	private final Function<PlanNode, String> mPostRenderer;

  /**
   * Inverse function used to determine whether a query constant has been replaced with a stored value.
   */
  private UnaryOperator<Constant> mInverseMap;

  /**
   * Constants collected from the plan for the reuse-status line; the set removes duplicates, and
   * handleInverseConstants clears it after each use so nothing carries into a later render.
   */
  private final Set<Constant> mCurrentNodeConstants = Sets.newHashSet();

	/**
	 * Uses a post-renderer that returns the empty string, so node lines get no extra annotation.
	 */
	public ExplainRenderer(final boolean theIsVerbose) {
		this(n -> "", theIsVerbose);
	}

	public ExplainRenderer() {
		this(false);
	}

  /**
   * The post-renderer's result is appended to node lines right after the cardinality; by
   * StringBuilder rules a null result would be printed as "null".
   */
  public ExplainRenderer(Function<PlanNode,String> thePostRenderer, final boolean theIsVerbose) {

		mIsVerbose = theIsVerbose;
    mPostRenderer = thePostRenderer;
  }

  /**
   * Length of the text from the latest render or renderNode call, which are the only places
   * mBuilder is created.
   */
  public int length() {
    return mBuilder.length();
  }

  public void setNamespaces(final Iterable<Namespace> theNamespaces) {
    mNamespaces = theNamespaces;
  }

  /**
   * Appends rather than replaces, so repeated calls accumulate; the result becomes the base prefix
   * of every rendered line, and the nested renderers built by renderer() use it to align with the
   * outer text.
   */
  public void setIndent(final String indent) {
    mIndent.append(indent);
  }

	public void setVerbose(final boolean theIsVerbose) {
		mIsVerbose = theIsVerbose;
	}

	/**
	 * The order of the appends fixes the output layout: header, reuse status, prefixes, dataset,
	 * then the plan tree. The factory stays stored after return, so later renderNode calls and the
	 * nested renderers from renderer() reuse it.
	 */
	public String render(Plan thePlan, Function<PlanVarInfo, QueryTermRenderer> theTermRendererFactory) {
	  mTermRendererFactory = theTermRendererFactory;
    mInfo = thePlan.getVarInfo();
    mTermRenderer = mTermRendererFactory.apply(mInfo);
    mTermRenderer.setNamespaces(mNamespaces);
    mBuilder = new StringBuilder();
    renderHeader();
    renderReuseStatus(thePlan.getNode());
    this.renderNamespaces();
    this.renderDataset(thePlan.getQueryDataset());
    thePlan.getNode().accept(this);
    return mBuilder.toString();
  }

  /**
   * Passing the default factory also resets mTermRendererFactory to it for later renderNode calls.
   */
  public String render(Plan thePlan) {
    return render(thePlan, DEFAULT_TERM_FACTORY);
  }

  /**
   * Additionally renders the query constants that were replaced, as reported by the given inverse map.
   */
  public String render(Plan thePlan, UnaryOperator<Constant> theInverseMap) {
    // The inverse map lives only for this call; clearing it afterwards turns saveCurrentConstants
    // and renderCurrentConstants back into no-ops for renders without a map.
    mInverseMap = theInverseMap;
    String aRendered = render(thePlan);
    mInverseMap = null;
    return aRendered;
  }

  /**
   * Renders a single subtree with no header, prefixes or dataset lines, replacing any earlier
   * buffer; renderer() relies on this for plans nested inside expressions.
   */
  public String renderNode(PlanNode theNode, PlanVarInfo theInfo) {
    mInfo = theInfo;
    mTermRenderer = mTermRendererFactory.apply(mInfo);
    mBuilder = new StringBuilder();
    theNode.accept(this);
    return mBuilder.toString();
  }

  /**
   * The "QueryPlan" header is written only in verbose mode.
   */
  private void renderHeader() {
    if (mIsVerbose) {
      mBuilder.append("QueryPlan").append(NEWLINE);
    }
  }

  /**
   * Writes one "prefix p: <iri>" line per namespace, then a blank separator line only if at least
   * one prefix was written.
   */
  private void renderNamespaces() {
		boolean hasNamespaces = false;
		for (Namespace aNamespace : mNamespaces) {
			mBuilder.append("prefix ")
			        .append(aNamespace.prefix())
			        .append(": <")
			        .append(aNamespace.iri())
			        .append(">\n");
			hasNamespaces = true;
		}

		if (hasNamespaces) {
			mBuilder.append(NEWLINE);
		}
	}

	/**
	 * Nothing is written for the default dataset; otherwise each default graph gets a "From" line,
	 * followed by each named graph on a "From named" line.
	 */
	private void renderDataset(final QueryDataset theQueryDataset) {
		if (!QueryDataset.equal(QueryDataset.DEFAULT, theQueryDataset)) {
			this.renderDatasetGraphs("From", theQueryDataset.getDefaultGraphs());
			this.renderDatasetGraphs("From named", theQueryDataset.getNamedGraphs());
		}
	}

	/**
	 * The insert and remove lines are skipped only when the insert graph is the default context
	 * and the remove graphs are exactly the singleton default context. The read dataset is
	 * rendered in every case.
	 */
	private void renderDataset(final UpdateQueryDataset theQueryDataset) {
		if (!(Contexts.DEFAULT.equals(theQueryDataset.getDefaultInsertGraph()) &&
			    Collections.singleton(Contexts.DEFAULT).equals(theQueryDataset.getDefaultRemoveGraphs()))) {
			this.renderDatasetGraph("Insert into", theQueryDataset.getDefaultInsertGraph());
			this.renderDatasetGraphs("Remove from", theQueryDataset.getDefaultRemoveGraphs());
		}

		// The cast selects the QueryDataset overload instead of recursing into this one.
		this.renderDataset((QueryDataset) theQueryDataset);
	}

	private void renderDatasetGraphs(final String theKeyword, final Collection<Resource> theGraphs) {
		for (final Resource aGraph : theGraphs) {
			this.renderDatasetGraph(theKeyword, aGraph);
		}
	}

	/**
	 * A null graph, such as an absent insert graph, produces no line.
	 */
	private void renderDatasetGraph(final String theKeyword, final Resource theGraph) {
		if (theGraph != null) {
			mBuilder.append(theKeyword).append(" ").append(this.toGraphString(theGraph)).append(NEWLINE);
		}
	}

	/**
	 * Collects every constant in the whole plan and writes a "# reused" line, followed by " c <-
	 * m" for each constant the inverse map sends to a different non-null value. The "# reused"
	 * marker is written even when no constant was replaced.
	 */
	private void renderReuseStatus(PlanNode theNode) {
	  // don't render anything if no inverse map is available
    if (mInverseMap != null) {
      saveCurrentConstants(CollectConstants.collectConstants(theNode).toArray(new Constant[0]));
      mBuilder.append(NEWLINE)
              .append(TRAILING_COMMENT)
              .append(" reused");
      handleInverseConstants();
      mBuilder.append(NEWLINE);
    }
  }

  /**
   * Wraps the node in a Plan with the default dataset, so no dataset lines appear.
   */
  public String render(final PlanNode thePlan, final PlanVarInfo theInfo) {
		return this.render(Plan.create(thePlan, QueryDataset.DEFAULT, theInfo));
	}

	private String indent() {
		return mIndent.toString();
	}

	/**
	 * Fallback layout: the node's own toString, then cardinality and annotation; any children must
	 * be visited by the caller.
	 */
	private void defaultExplainRender(PlanNode theNode) {
		mBuilder.append(indent()).append(theNode.toString()).append(toCardinalityString(theNode));
    mBuilder.append(mPostRenderer.apply(theNode));
    mBuilder.append(NEWLINE);
	}

	/**
	 * Returns "" when the cardinality is missing or unknown, so node lines never show " [#?]"; the
	 * Cardinality overload prints "?" for an unknown value.
	 */
	public static String toCardinalityString(final PlanNode theNode) {
		if (theNode.getCardinality() == null || !theNode.getCardinality().isKnown()) {
			return "";
		}

		return toCardinalityString(theNode.getCardinality());
	}

  /**
   * A known value is truncated to long before Numbers.readable formats it, so 1234.7 is formatted
   * as 1234 and wrapped as " [#…]".
   */
  public static String toCardinalityString(Cardinality theCardinality) {
    final double aCard = theCardinality.value();

    final String aCardStr = !theCardinality.isKnown()
                            ? "?"
                            : Numbers.readable((long) aCard);

    return String.format(" [#%s]", aCardStr);
  }

	/**
	 * The left child is drawn first with a "+─ " connector and the right child last with "`─ ", so
	 * the vertical bar runs from the left subtree down to the right one.
	 */
	private void binaryVisit(BinaryPlanNode theNode) {
		this.incrementIndent(false);
		theNode.getLeft().accept(this);
		this.decrementIndent();

		this.incrementIndent(true);
		theNode.getRight().accept(this);
		this.decrementIndent();
	}

	/**
	 * A single child is always the tail. A null argument prints nothing, yet the indent is still
	 * pushed and popped, which keeps the stack balanced.
	 */
	private void unaryVisit(UnaryPlanNode theNode) {
		this.incrementIndent(true);
		if (theNode.getArg() != null) {
			theNode.getArg().accept(this);
		}
		this.decrementIndent();
	}

	private void naryVisit(NaryPlanNode theNode) {
		this.renderChildren(theNode.getChildNodes());
	}

	/**
	 * i is pre-incremented before the comparison, so only the last child counts as tail; with
	 * three children the flags are false, false, true. An empty collection writes nothing.
	 */
	private void renderChildren(final Collection<? extends PlanNode> theNodes) {
		final int aSize = theNodes.size();

		int i = 0;
		for(PlanNode aChild : theNodes) {
			this.incrementIndent(++i >= aSize);
			aChild.accept(this);
			this.decrementIndent();
		}
	}

	/**
	 * Writes "Group(by=[?a, ?b] aggregates=[(… AS ?c)])"; the separating space appears only when
	 * both parts are present, and with neither part the line is "Group()".
	 */
	@Override
	public void visit(GroupPlanNode theNode) {
		mBuilder.append(indent())
		        .append("Group(");
		if (!theNode.getGroupVars().isEmpty()) {
			mBuilder.append("by=[");
			appendVars(theNode.getGroupVars());
			mBuilder.append("]");
		}

		if (!theNode.getAggregates().isEmpty()) {
			if (!theNode.getGroupVars().isEmpty()) {
				mBuilder.append(" ");
			}
			mBuilder.append("aggregates=[");
			appendBindings(theNode.getAggregates());
			mBuilder.append("]");
		}
		mBuilder.append(")").append(toCardinalityString(theNode));
    mBuilder.append(mPostRenderer.apply(theNode));
		mBuilder.append(NEWLINE);
		unaryVisit(theNode);
	}

	/**
	 * Scans are leaves: one line with no recursion.
	 */
	@Override
	public void visit(ScanNode theNode) {
		mBuilder.append(indent())
            .append(toExplainString(theNode))
            .append(toCardinalityString(theNode));
    mBuilder.append(mPostRenderer.apply(theNode));
    mBuilder.append(NEWLINE);
	}

  /**
   * Shared by every join visit method: one line from toExplainString(JoinPlanNode), then left and
   * right children through binaryVisit.
   */
  public void visitJoin(JoinPlanNode theNode) {
		mBuilder.append(indent())
            .append(toExplainString(theNode))
            .append(toCardinalityString(theNode));
    mBuilder.append(mPostRenderer.apply(theNode));
		mBuilder.append(NEWLINE);
		binaryVisit(theNode);
	}

	@Override
	public void visit(UnionPlanNode theNode) {
		mBuilder.append(indent())
            .append("Union")
            .append(toCardinalityString(theNode));
    mBuilder.append(mPostRenderer.apply(theNode));
		mBuilder.append(NEWLINE);
		naryVisit(theNode);
	}

	/**
	 * The evaluation label is added in parentheses only when the node has one.
	 */
	@Override
	public void visit(MinusPlanNode theNode) {
		mBuilder.append(indent());
		mBuilder.append("Minus")
		        .append(theNode.getEvaluation() == null ? "" : "(" + theNode.getEvaluation() + ")")
            .append(toCardinalityString(theNode));
    mBuilder.append(mPostRenderer.apply(theNode));
		mBuilder.append(NEWLINE);
		binaryVisit(theNode);
	}

  /**
   * Only the single sort key of the node's sort type is shown.
   */
  @Override
	public void visit(SortPlanNode theNode) {
		mBuilder.append(indent());
	  mBuilder.append("Sort(").append(this.toVarString(theNode.getSortType().getSingleSortKey())).append(")")
            .append(toCardinalityString(theNode));
    mBuilder.append(mPostRenderer.apply(theNode));
		mBuilder.append(NEWLINE);
		unaryVisit(theNode);
	}

	/**
	 * The constraint is rendered as SPARQL text; renderer() is passed so any plan nodes inside the
	 * expression are drawn by a nested renderer aligned to this indent.
	 */
	@Override
	public void visit(FilterPlanNode theNode) {
		mBuilder.append(indent())
		        .append("Filter(")
		        .append(theNode.getConstraint() != null
		                ? SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(mInfo, theNode.getConstraint(), this.renderer(), mTermRendererFactory)
		                : "")
		        .append(")")
            .append(toCardinalityString(theNode));
    mBuilder.append(mPostRenderer.apply(theNode));
		mBuilder.append(NEWLINE);
		unaryVisit(theNode);
	}

	@Override
	public void visit(ServicePlanNode theNode) {
		// Namespaces are pushed to the service query first so its explain text uses the same
		// prefixes.
		theNode.getQuery().setNamespaces(mNamespaces);

		String aExplain = mIsVerbose
		                    ? theNode.getQuery().explainVerbose(mInfo, mTermRenderer)
		                    : theNode.getQuery().explain(mInfo, mTermRenderer);

		// String.split drops trailing empty strings, so a trailing line break in the explain text
		// does not create an empty last line.
		String[] lines = aExplain.split("\r?\n");

		// For multi-line text the first line sits at the current indent, the middle lines one
		// level deeper with a non-tail connector, and the last line back at the current indent.
		// With "A\nB\nC", A and C line up and B is drawn as "+─ B" beneath A.
		if (lines.length >= 2) {
			mBuilder.append(indent()).append(lines[0]).append(NEWLINE);
			this.incrementIndent(false);
			for (int i = 1; i < lines.length - 1; i++) {
				mBuilder.append(indent()).append(lines[i]).append(NEWLINE);
			}
			this.decrementIndent();
			// The last line gets no line break here, because the cardinality and annotation must
			// follow it on the same line.
			mBuilder.append(indent()).append(lines[lines.length - 1]);
		} else {
			mBuilder.append(indent()).append(aExplain);
		}

		mBuilder.append(toCardinalityString(theNode))
            .append(mPostRenderer.apply(theNode))
		        .append(NEWLINE);
	}

	@Override
	public void visit(SingletonNode theNode) {
		defaultExplainRender(theNode);
	}

	@Override
	public void visit(EmptyNode theNode) {
		defaultExplainRender(theNode);
	}

	/**
	 * The whole sort specification comes from toExplainString(OrderPlanNode); the child is then
	 * drawn as tail.
	 */
	@Override
	public void visit(OrderPlanNode theNode) {
		mBuilder.append(indent()).append(toExplainString(theNode))
            .append(toCardinalityString(theNode));
    mBuilder.append(mPostRenderer.apply(theNode));
    mBuilder.append(NEWLINE);

		unaryVisit(theNode);
	}

	@Override
	public void visit(ReasoningPlanNode theNode) {
		// Reasoning nodes print no cardinality, only the operator label and the rendered terms.
		mBuilder.append(indent()).append(REASONING_OPS.get(theNode.getReasoningOpType())).append("(").append(toVarString(theNode.getTerms())).append(")");
		if (theNode.getReasoningOpType() == ReasoningOperatorType.Pellet) {
			mBuilder.append(NEWLINE);

			// Each line break inside the node's text gets the current indent appended, so
			// continuation lines align with the tree.
			String aQuery = theNode.toString().replace("\n", "\n" + indent());

			// Replaces "?<id>" with "?<name>" for every id from 0 up to and including the maximum
			// id. The lookahead (?!\d) keeps "?1" from matching inside "?12", and quoteReplacement
			// makes "$" or "\" in names literal.
			for (int i = 0; i <= mInfo.getMaxVarId(); i++) {
				aQuery = aQuery.replaceAll("\\?" + i + "(?!\\d)", Matcher.quoteReplacement("?" + mInfo.getName(i)));
			}

			mBuilder.append(indent()).append(aQuery);
		}

		mBuilder.append(mPostRenderer.apply(theNode));
		mBuilder.append(NEWLINE);

		// A Singleton argument is not drawn, which hides the trivial one-row input.
		if (theNode.getArg().getType() != PlanNodeType.Singleton) {
			unaryVisit(theNode);
		}
	}

	@Override
	public void visit(BGPIndexPlanNode theNode) {
    defaultExplainRender(theNode);
	}

	@Override
	public void visit(BindPlanNode theNode) {
		// Bindings follow "Bind" directly, each as "(expr AS ?v)" separated by spaces; "sortedBy="
		// is added only for simple sort types.
		mBuilder.append(indent()).append("Bind");

		this.appendBindings(theNode.getBindings());

		if (theNode.getSortType().isSimpleSorted()) {
			mBuilder.append(" sortedBy=").append(this.toString(theNode.getSortType()));
		}

		mBuilder.append(toCardinalityString(theNode));
    mBuilder.append(mPostRenderer.apply(theNode));
    mBuilder.append(NEWLINE);
		// As with reasoning nodes, a Singleton argument is left out of the tree.
		if (!(theNode.getArg() instanceof SingletonNode)) {
			unaryVisit(theNode);
		}
	}

	@Override
	public void visit(ScopeNode theNode) {
		// Scope lines carry no cardinality.
		mBuilder.append(indent()).append("Scope");
    mBuilder.append(mPostRenderer.apply(theNode));
    mBuilder.append(NEWLINE);

		List<PlanNode> aChildren = Lists.newArrayListWithExpectedSize(theNode.getSize());

		// Sort the scans to make the order deterministic; the joined nodes follow in their own order.
		Streams.stream(theNode.getScans()).sorted(ScanComparator.instance()).forEach(aChildren::add);
		// Joined nodes follow the sorted scans, so the last joined node, or the last scan when
		// nothing is joined, is the tail child.
		Iterables.addAll(aChildren, theNode.getJoined());

		renderChildren(aChildren);
	}

	@Override
	public void visit(PathPlanNode theNode) {
		mBuilder.append(indent());

		// Render ("Shortest" | "All") "Cyclic"? "Paths(" <start> " -> " <end> ")"
		mBuilder.append(theNode.isShortest() ? "Shortest" : "All");
		mBuilder.append(theNode.isCyclic() ? "Cyclic" : "");
		mBuilder.append("Paths(");
		renderPathTerminal(theNode.getPathStart());
		mBuilder.append(" -> ");
		renderPathTerminal(theNode.getPathEnd());
		mBuilder.append(")").append(toCardinalityString(theNode));
    mBuilder.append(mPostRenderer.apply(theNode));
		mBuilder.append(NEWLINE);
		// Children are ordered start pattern, path, end pattern; pattern subplans exist only for
		// PatternPathTerminal ends, so there are one to three children.
		List<PlanNode> aChildren = Lists.newArrayListWithExpectedSize(3);
		if (theNode.getPathStart() instanceof PatternPathTerminal) {
			aChildren.add(((PatternPathTerminal) theNode.getPathStart()).getPattern());
		}
		aChildren.add(theNode.getPath());
		if (theNode.getPathEnd() instanceof PatternPathTerminal) {
			aChildren.add(((PatternPathTerminal) theNode.getPathEnd()).getPattern());
		}

		renderChildren(aChildren);
	}

	/**
	 * Variable and pattern terminals print only their variable; a constant terminal prints "(?v =
	 * c)". A pattern's subplan is drawn separately as a child by visit(PathPlanNode).
	 */
	private void renderPathTerminal(PathTerminal theTerminal) {
		theTerminal.accept(new PathTerminalVisitor<Void>() {
			@Override
			public Void visit(VariablePathTerminal theTerminal) {
				mBuilder.append(ExplainRenderer.this.toVarString(theTerminal.getVariable()));
				return null;
			}

			@Override
			public Void visit(ConstantPathTerminal theTerminal) {
				mBuilder.append("(").append(ExplainRenderer.this.toVarString(theTerminal.getVariable()))
					.append(" = ").append(ExplainRenderer.this.toVarString(theTerminal.getConstant())).append(")");
				return null;
			}

			@Override
			public Void visit(PatternPathTerminal theTerminal) {
				mBuilder.append(ExplainRenderer.this.toVarString(theTerminal.getVariable()));
				return null;
			}
		});
	}

	@Override
	public void visit(PropertyPathPlanNode theNode) {
    // Example: "BlockPropertyPath(?s -> ?o, minLength=1, reversed, id=7)". "maxLength=" appears
    // only when the maximum is zero or more, and the context appears only when it is non-null and
    // the scope is not Default.
    PropertyPathEvaluationInfo evalInfo = theNode.getEvaluationInfo();

    boolean isBlock = theNode.getEvaluationInfo().isBlockBased();
    String op = isBlock ? "BlockPropertyPath" : "PropertyPath";
    String id = isBlock ? ", id=" + evalInfo.id() : "";

    mBuilder.append(indent());
    mBuilder.append(op)
            .append('(')
            .append(this.toVarString(theNode.getPathStart()))
            .append(" -> ")
            .append(this.toVarString(theNode.getPathEnd()))
            .append(theNode.getContext() != null &&
                    theNode.getScope() != QueryDataset.Scope.Default
                    ? " in " + this.toVarString(theNode.getContext())
                    : "")
            .append(", minLength=")
            .append(theNode.getMinLength())
            .append(theNode.getMaxLength() >= 0
                    ? ", maxLength=" + theNode.getMaxLength()
                    : "")
            .append(theNode.getSortType().isSorted()
                    ? ", sortedBy=" + toString(theNode.getSortType())
                    : "")
            .append(evalInfo.isReversed()
                    ? ", reversed"
                    : "")
            .append(evalInfo.distinguishedStartNodes() == PropertyPathEvaluationInfo.PathStartNodes.NON_DISTINGUISHED
                    ? ", no start nodes"
                    : "")
            .append(id)
            .append(")")
            .append(toCardinalityString(theNode));

  mBuilder.append(mPostRenderer.apply(theNode));
    mBuilder.append(NEWLINE);

    // visit the start pattern, if any
    PlanNode startPatterns = evalInfo.getPathStartNodes();
    if (startPatterns != null) {
      incrementIndent(false);
      startPatterns.accept(this);
      decrementIndent();
    }
		incrementIndent(true);
		theNode.getPath().accept(this);
		decrementIndent();
	}

	/**
	 * Returns whichever path endpoint has the single sort key as its name, or null when neither
	 * does.
	 */
	private QueryTerm getSortVariable(PropertyPathPlanNode theNode) {
		final int aSortKey = theNode.getSortType().getSingleSortKey();

		if (aSortKey == theNode.getPathStart().getName()) {
			return theNode.getPathStart();
		} else if (aSortKey == theNode.getPathEnd().getName()) {
			return theNode.getPathEnd();
		}
		else {
			return null;
		}
	}

  /**
   * Records only non-null constants, and only while an inverse map is set.
   */
  private void saveCurrentConstants(QueryTerm ...theTerms) {
    if (mInverseMap != null) {
      for (QueryTerm aTerm : theTerms) {
        if (aTerm!= null && aTerm.isConstant()) {
          mCurrentNodeConstants.add((Constant) aTerm);
        }
      }
    }
  }

  /**
   * Lists each recorded constant whose mapped value is non-null and different, as " c <- m";
   * HashSet iteration order is unspecified, so the pairs may appear in any order.
   */
  private String renderCurrentConstants() {
    if (mInverseMap == null) {
      return "";
    }
    StringBuilder aBuilder = new StringBuilder();
    for (Constant aConstant : mCurrentNodeConstants) {
      Constant aMapped = mInverseMap.apply(aConstant);
      if (aMapped != null && !aMapped.equals(aConstant)) {
        aBuilder.append(' ').append(aConstant).append(" <- ").append(aMapped);
      }
    }
    return aBuilder.toString();
  }

  private void handleInverseConstants() {
    if (mInverseMap == null) {
      return;
    }
    String aRendered = renderCurrentConstants();
    // The set is cleared before the possible early return, so every call starts the next node
    // fresh.
    mCurrentNodeConstants.clear();

    // if there's nothing to render, bail out without rendering anything
    if (aRendered.isEmpty()) {
      return;
    }
    // if constants have been replaced, render result
    mBuilder.append(aRendered);
  }

  /**
   * Example: "Scan[order](?s, _, ?o)"; a position not covered by the index order prints "_". The
   * context part in braces appears when the context is non-null and either the mode is verbose or
   * the scope is not Default, and verbose mode also adds the scope.
   */
  private String toExplainString(ScanNode theNode) {
    StringBuilder aBuilder = new StringBuilder("Scan");

    aBuilder.append("[").append(theNode.getOrder()).append("]");
		aBuilder.append("(").append(toVarString(theNode.getSubject(), IndexOrder.Field.S, theNode.getOrder()));
		aBuilder.append(", ").append(toVarString(theNode.getPredicate(), IndexOrder.Field.P, theNode.getOrder()));
		aBuilder.append(", ").append(toVarString(theNode.getObject(), IndexOrder.Field.O, theNode.getOrder()));
		aBuilder.append(")");

		if (theNode.getContext() != null && (mIsVerbose || theNode.getScope() != QueryDataset.Scope.Default)) {
			aBuilder.append("{")
			        .append(toVarString(theNode.getContext(), IndexOrder.Field.C, theNode.getOrder()))
			        .append(mIsVerbose ? ", " + theNode.getScope() : "")
			        .append("}");
		}

		return aBuilder.toString();
	}

	private String toVarString(QueryTerm theVar, IndexOrder.Field theField, IndexOrder theOrder) {
		// A negative search result means the field is absent from this index order.
		if (ArrayUtil.sequentialSearch(theOrder.getFields(), theField) < 0) {
			return "_";
		}
		else {
			return toVarString(theVar);
		}
	}

  private String toVarString(QueryTerm theVar) {
    return mTermRenderer.render(theVar);
  }

	private String toVarString(int theVar) {
		return mTermRenderer.render(theVar);
	}

  /**
   * Keys are sorted by their rendered text, so the output does not depend on key order; sort types
   * that are not simple render as "".
   */
  private String toString(SortType sort) {
	  if (!sort.isSimpleSorted()) {
      return "";
    }
    return sort.getSortKeys()
               .stream()
               .map(this::toVarString)
               .sorted()
               .collect(Collectors.joining(", "));
  }

	private String toGraphString(final Resource theGraph) {
		return mTermRenderer.renderContext(theGraph);
	}

  /**
   * The layout is join type + "Join", "Outer" for outer joins, then the key in parentheses or
   * "(_)" when the key is -1. An optional constraint follows in a second pair of parentheses, then
   * ", adaptive", and ", id=" only for block bind joins.
   */
  private String toExplainString(JoinPlanNode theNode) {
    StringBuilder aBuilder = new StringBuilder();

	  Object aId = theNode instanceof BlockBindJoinPlanNode
                 ? ((BlockBindJoinPlanNode) theNode).getId()
                 : null;

    aBuilder.append(theNode.getJoinType())
            .append("Join");
    if (theNode.isOuter()) {
      aBuilder.append("Outer");
    }
    aBuilder.append("(").append(theNode.getJoinKey() == -1
                                ? "_"
                                : toVarString(theNode.getJoinKey()))
            .append(")");

    if (theNode.getConstraint() != null) {
      aBuilder.append("(");
      aBuilder.append(SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(mInfo, theNode.getConstraint(), this.renderer(), mTermRendererFactory));
      aBuilder.append(")");
    }

    if (theNode.isAdaptive()) {
      aBuilder.append(", adaptive");
    }

	  if (aId != null) {
		  aBuilder.append(", id=").append(aId);
	  }

    return aBuilder.toString();
  }

	/**
	 * Example: "OrderBy(ASC(?a), DESC(?b), offset=0, limit=10)". Offset and limit are added only
	 * when the node also implements Slice, and the limit only when it has one.
	 */
	private String toExplainString(OrderPlanNode theNode) {
		StringBuilder aBuilder = new StringBuilder("OrderBy(");
		aBuilder.append(theNode.getOrder().stream()
		                       .map(this::toExplainString)
		                       .collect(Collectors.joining(", ")));

		if (theNode instanceof Slice) {
			Slice aSlice = (Slice) theNode;

			aBuilder.append(", offset=").append(aSlice.getOffset())
			        .append(aSlice.hasLimit()
			                ? ", limit=" + aSlice.getLimit()
			                : "");
		}

		aBuilder.append(")");

		return aBuilder.toString();
	}

	private String toVarString(Collection<QueryTerm> theVars) {
		return mTermRenderer.render(theVars);
	}

	/**
	 * Entries are joined with single spaces in the map's iteration order.
	 */
	private void appendBindings(Map<Integer, ? extends Expression> theMap) {
		mBuilder.append(theMap.entrySet().stream()
		                      .map(Functional.mapEntryBiFunction(this::renderBinding))
		                      .collect(Collectors.joining(" ")));
	}

	/**
	 * Aggregates use their own explain form; any other expression is rendered as SPARQL. The
	 * result is "key AS ?var".
	 */
	private String renderBindingInner(int theVar, Expression theExpr) {
		String aKey = theExpr instanceof Aggregate
		              ? Aggregates.toExplainString(mInfo, (Aggregate) theExpr)
		              : SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(mInfo, theExpr, this.renderer(), mTermRendererFactory);
		String aValue = this.toVarString(theVar);

		return String.format("%s AS %s", aKey, aValue);
	}

	private String renderBinding(int theVar, Expression theExpr) {
		return String.format("(%s)", renderBindingInner(theVar, theExpr));
	}

	private void appendVars(Iterable<Integer> theVars) {
		Joiner.on(", ").appendTo(mBuilder, Iterables.transform(theVars, this::toVarString));
	}

	private String toExplainString(OrderBy theOrderBy) {
		return (theOrderBy.isAscending() ? "ASC" : "DESC") + "(" + SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(mInfo, theOrderBy.getExpression(), this.renderer(), mTermRendererFactory) + ")";
	}

	/**
	 * Each call of the returned function builds a fresh renderer that copies the post-renderer,
	 * verbosity, namespaces and term factory. Its base indent is spaces as wide as the current
	 * prefix, so nested lines align without connectors and this renderer's buffer and indent stack
	 * stay untouched.
	 */
	private Function<PlanNode, String> renderer() {
		return body -> {
      ExplainRenderer renderer = new ExplainRenderer(mPostRenderer, mIsVerbose);
			renderer.setNamespaces(mNamespaces);
			renderer.setIndent(StringUtils.leftPad("", mIndent.length()));
      renderer.mTermRendererFactory = mTermRendererFactory;
			return renderer.renderNode(body, mInfo);
		};
	}

	@Override
	public void visit(DistinctPlanNode theNode) {
		mBuilder.append(indent()).append("Distinct").append(toCardinalityString(theNode));
    mBuilder.append(mPostRenderer.apply(theNode));
		mBuilder.append(NEWLINE);

		unaryVisit(theNode);
	}

	/**
	 * Falls back to the node's toString line, then draws its child as tail.
	 */
	@Override
	public void visit(ReducedPlanNode theNode) {
		defaultExplainRender(theNode);
		unaryVisit(theNode);
	}

	@Override
	public void visit(DescribePlanNode theNode) {
		defaultExplainRender(theNode);
		unaryVisit(theNode);
	}

	@Override
	public void visit(SlicePlanNode theNode) {
		defaultExplainRender(theNode);
		unaryVisit(theNode);
	}

	@Override
	public void visit(ProjectionPlanNode theNode) {
		mBuilder.append(indent())
		        .append(theNode.getProjection().name())
		        .append('(');

		Iterator<ProjectionExpression> aIter = theNode.getProjection().iterator();

		while (aIter.hasNext()) {
			ProjectionExpression aExpr = aIter.next();

			this.incrementIndent(false);
			mBuilder.append(Joiner.on(", ").join(Iterables.transform(aExpr, this::formatProjectionElement)));
			if (aIter.hasNext()) {
				mBuilder.append(";");
				mBuilder.append(NEWLINE).append(indent()).append("        ");
			}
			this.decrementIndent();
		}

		mBuilder.append(")").append(toCardinalityString(theNode));
    mBuilder.append(mPostRenderer.apply(theNode));
		mBuilder.append(NEWLINE);

		unaryVisit(theNode);
	}

	private String formatProjectionElement(ProjectionElement theElement) {
		Expression aSource = theElement.getProjectionSource();
		int aTarget = theElement.getProjectionTarget();

		String aVar = this.toVarString(aTarget);

		// An element that projects a variable onto itself prints just "?x"; any other element
		// prints "expr AS ?x".
		if (aSource instanceof Variable && ((Variable) aSource).getName() == aTarget) {
			return aVar;
		}
		else {
			return SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(mInfo, aSource, this.renderer(), mTermRendererFactory) + " AS " + aVar;
		}
	}

	@Override
	public void visit(ValuesPlanNode theNode) {
		ImmutableList<Integer> aVars = ImmutableList.copyOf(theNode.getVars());
		Value aValue;
		int i=0;

		mBuilder.append(indent()).append("VALUES (");
		appendVars(aVars);
		mBuilder.append(") {\n");

		for (ValuesPlanNode.Bindings aBinding : theNode.getBindings()) {
			i++;

			this.incrementIndent(i >= theNode.getBindings().size());
			mBuilder.append(indent()).append("( ");
			for (int j = 0; j < aVars.size(); j++) {
				aValue = aBinding.get(aVars.get(j));
				mBuilder.append(aValue == null
				                ? "UNDEF"
				                : mTermRenderer.render(aValue));

				if (j < aVars.size() - 1) {
					mBuilder.append(", ");
				}
			}
			mBuilder.append(" )\n");

			this.decrementIndent();
		}

		mBuilder.append(indent()).append("}");
    mBuilder.append(mPostRenderer.apply(theNode));
    mBuilder.append(NEWLINE);
	}

	@Override
	public void visit(NaryJoinPlanNode theNode) {
		mBuilder.append(indent())
		        .append("NaryJoin(")
		        .append(this.toVarString(theNode.getJoinKey()))
		        .append(")")
            .append(toCardinalityString(theNode));
    mBuilder.append(mPostRenderer.apply(theNode));
		mBuilder.append(NEWLINE);
		naryVisit(theNode);
	}

	/**
	 * Update operations write no indent and no trailing line break; visit(UpdateSequencePlanNode)
	 * puts the breaks between operations.
	 */
	@Override
	public void visit(AddPlanNode theNode) {
		mBuilder.append("ADD ")
		        .append(theNode.isSilent() ? "SILENT " : "")
		        .append(PlanRenderer.renderGraph(theNode.getSourceGraph()))
		        .append(" INTO ")
		        .append(PlanRenderer.renderGraph(theNode.getDestinationGraph()));
	}

	@Override
	public void visit(MovePlanNode theNode) {
		mBuilder.append("MOVE ")
		        .append(theNode.isSilent() ? "SILENT " : "")
		        .append(PlanRenderer.renderGraph(theNode.getSourceGraph()))
		        .append(" INTO ")
		        .append(PlanRenderer.renderGraph(theNode.getDestinationGraph()));
	}

	@Override
	public void visit(CreatePlanNode theNode) {
		mBuilder.append("CREATE ")
		        .append(theNode.isSilent() ? "SILENT " : "")
		        .append(PlanRenderer.renderGraph(theNode.getSourceGraph()));
	}

	@Override
	public void visit(ClearPlanNode theNode) {
		mBuilder.append("CLEAR ")
		        .append(theNode.isSilent() ? "SILENT " : "")
		        .append(PlanRenderer.renderGraph(theNode.getSourceGraph()));
	}

	@Override
	public void visit(CopyPlanNode theNode) {
		mBuilder.append("COPY ")
		        .append(theNode.isSilent() ? "SILENT " : "")
		        .append(PlanRenderer.renderGraph(theNode.getSourceGraph()))
		        .append(" INTO ")
		        .append(PlanRenderer.renderGraph(theNode.getDestinationGraph()));
	}

	@Override
	public void visit(LoadPlanNode theNode) {
		mBuilder.append("LOAD ")
		        .append(theNode.isSilent() ? "SILENT " : "")
		        .append(PlanRenderer.renderGraph(theNode.getSourceGraph()))
		        .append(" INTO ")
		        .append(PlanRenderer.renderGraph(theNode.getDestinationGraph()));
	}

	@Override
	public void visit(DeleteDataPlanNode theNode) {
		// Each element of the graph is printed through its toString on its own indented line.
		mBuilder.append("DELETE DATA\n");

		this.visitWithIndent(theNode.getGraph());
	}

	@Override
	public void visit(InsertDataPlanNode theNode) {
		mBuilder.append("INSERT DATA\n");

		this.visitWithIndent(theNode.getGraph());
	}

	/**
	 * hasNext is checked after next(), so only the final element gets the tail connector.
	 */
	private void visitWithIndent(Iterable<?> theObjects) {
		Iterator<?> aIter = theObjects.iterator();

		while (aIter.hasNext()) {
			Object aNext = aIter.next();

			this.incrementIndent(!aIter.hasNext());

			mBuilder.append(indent()).append(aNext).append(NEWLINE);

			this.decrementIndent();
		}
	}

	@Override
	public void visit(ModifyPlanNode theNode) {
		// Dataset lines come first, then optional DELETE and INSERT templates and the WHERE
		// clause, each drawn as the tail child under its keyword.
		this.renderDataset(theNode.getDataset());

		if (theNode.getDelete() != null) {
			mBuilder.append(indent()).append("DELETE\n");

			this.incrementIndent(true);
			theNode.getDelete().accept(this);
			this.decrementIndent();
		}
		if (theNode.getInsert() != null) {
			mBuilder.append(indent()).append("INSERT\n");

			this.incrementIndent(true);
			theNode.getInsert().accept(this);
			this.decrementIndent();
		}

		mBuilder.append(indent()).append("WHERE\n");

		this.incrementIndent(true);
		theNode.getWhere().accept(this);
		this.decrementIndent();
	}

	/**
	 * Decrement the indent
	 */
	private void decrementIndent() {
		// Restores the enclosing level's tail flag and removes this level's three-character
		// connector; the arithmetic works because every connector and filler is exactly three
		// characters.
		mIsTail = mIsTailStack.pop();

		mIndent.setLength(mIndent.length()-3);
	}

	/**
	 * Increment the indent
	 *
	 * @param theIsTail
	 *            whether the node about to be rendered is the last child of its parent
	 */
	private void incrementIndent(boolean theIsTail) {
		// Set the indent based on if we are the LHS tail. If we are the tail,
		// no line to be drawn, just spacing

		// Replace the previous connector
		if (!mIsTailStack.isEmpty()) {
			// The parent's connector was already printed on its own line, so it becomes a vertical
			// bar when siblings still follow or blank space when the parent was a tail. For a root
			// with children A and B, where A has child C, the lines read "+─ A", "│  `─ C", "`─
			// B".
			mIndent.setLength(mIndent.length() - 3);
			mIndent.append(mIsTail ? "   " : "│  ");
		}

		mIndent.append(theIsTail ? "`─ " : "+─ ");

		// The previous tail flag is saved so decrementIndent can restore it for the enclosing
		// level.
		mIsTailStack.push(mIsTail);

		mIsTail = theIsTail;
	}

	@Override
	public void visit(UpdateSequencePlanNode theNode) {
		boolean first = true;

		// A line separator goes between updates, never before the first one or after the last.
		for (PlanNode aNode : theNode.getUpdates()) {
			if (first) {
        first = false;
      } else {
        mBuilder.append(NEWLINE);
      }

			aNode.accept(this);
		}
	}

	@Override
	public void visit(NestedLoopJoinPlanNode theNode) {
    visitJoin(theNode);
	}

	@Override
	public void visit(BindJoinPlanNode theNode) {
    visitJoin(theNode);
	}

	@Override
	public void visit(BlockBindJoinPlanNode theNode) {
    visitJoin(theNode);
	}

	@Override
	public void visit(MergeJoinPlanNode theNode) {
    visitJoin(theNode);
	}

	@Override
	public void visit(MaterializedHashJoinPlanNode theNode) {
    visitJoin(theNode);
	}

	@Override
	public void visit(GraceHashJoinPlanNode theNode) {
    visitJoin(theNode);
	}

	@Override
	public void visit(DirectHashJoinPlanNode theNode) {
    visitJoin(theNode);
	}

	@Override
	public void visit(HintNode theNode) {
		mBuilder.append(indent()).append(TRAILING_COMMENT).append("pragma");
		theNode.hints().forEach((s, h) -> {
			mBuilder.append(' ').append(h.name());
			if (h.value() != null) {
				mBuilder.append('=').append(Hints.valueAsString(h.value()));
			}
		});
		mBuilder.append(NEWLINE);

		this.incrementIndent(true);
		theNode.getArg().accept(this);
		this.decrementIndent();
	}

	@Override
	public void visit(ServiceTranslationResultPlanNode theNode) {
		// Transparent: only the argument is rendered, at the same indent.
		theNode.getArg().accept(this);
	}

	@Override
	public void visit(MaterializedSolutionsPlanNode theNode) {
		// With an id, a "Block(...)" line lists all variables, the single sort key and the id, and
		// the source is not drawn.
		if (theNode.getId() != null) {
			mBuilder.append(indent()).append("Block(")
		        .append(Joiner.on(", ").join(Iterables.transform(theNode.getAllVars(), this::toVarString)))
            .append(')')
            // blocks are assumed to be sorted
            .append(", sortedBy=").append(this.toVarString(theNode.getSortType().getSingleSortKey()))
            .append(", id=").append(theNode.getId())
		        .append(toCardinalityString(theNode))
            .append(mPostRenderer.apply(theNode))
            .append(NEWLINE);
		}
		else {
			theNode.getSource().accept(this);
			// remove previous newline
			int aNewline = mBuilder.lastIndexOf(NEWLINE);
			mBuilder.delete(aNewline, aNewline + NEWLINE.length());
			mBuilder.append(", materialized")
			        .append(mPostRenderer.apply(theNode))
			        .append(NEWLINE);
		}
	}

	@Override
	public void visit(ServiceJoinPlanNode theNode) {
		// More than one service node makes the join multi-way. The argument is drawn as the
		// non-tail child and the service part as the tail.
		boolean isMultiWay = theNode.getServiceNodes().size() > 1;

		mBuilder.append(indent()).append(isMultiWay ? "MultiWay" : "").append("ServiceJoin").append(theNode.isLeftOuter() ? "Outer" : "")
            .append(toCardinalityString(theNode));
    mBuilder.append(mPostRenderer.apply(theNode));
		mBuilder.append(NEWLINE);

		this.incrementIndent(false);
		theNode.getArg().accept(this);
		this.decrementIndent();

		this.incrementIndent(true);

		if (isMultiWay) {
			// The synthetic Union line shows the combined service cardinality and no post-renderer
			// annotation; the service nodes hang beneath it.
			mBuilder.append(indent()).append("Union").append(toCardinalityString(theNode.getServiceNodesCardinality()));
      mBuilder.append(NEWLINE);
			renderChildren(theNode.getServiceNodes());
		}
		else {
			theNode.getServiceNodes().stream().forEach(this::visit);
		}

		this.decrementIndent();
	}

	@Override
	public void visit(UnnestPlanNode theNode) {
		mBuilder.append(indent()).append("Unnest");
		mBuilder.append('(');
		// Example: "Unnest(expr AS ?v, array_index AS ?i)"; the index part appears only when the
		// index variable is zero or more, and a Singleton argument is not drawn.
		mBuilder.append(renderBindingInner(theNode.getTargetVar(), theNode.getSource()));
		if (theNode.getIndexVar() >= 0) {
			mBuilder.append(", array_index AS ").append(this.toVarString(theNode.getIndexVar()));
		}
		mBuilder.append(')');
		mBuilder.append(toCardinalityString(theNode));
    mBuilder.append(mPostRenderer.apply(theNode));
		mBuilder.append(NEWLINE);
		if (!(theNode.getArg() instanceof SingletonNode)) {
			unaryVisit(theNode);
		}
	}

	@Override
	public void visit(AllNodesPlanNode theNode) {
		defaultExplainRender(theNode);
	}

	@Override
	public void visit(final ValidatePlanNode theNode) {
		// Prints the options on a single line ending in a literal "\n", with no cardinality,
		// annotation or children.
		mBuilder.append(indent())
		        .append("Validate(")
		        .append(theNode.getOptions())
		        .append(")\n");
	}
}
