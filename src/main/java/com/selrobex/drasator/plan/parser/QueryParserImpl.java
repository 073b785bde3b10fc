package com.selrobex.drasator.plan.parser;
import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.query.parser.sparql.BaseDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.BlankNodeVarProcessor;
import com.selrobex.common.rdf.query.parser.sparql.DatasetDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.PrefixDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.StringEscapesProcessor;
import com.selrobex.common.rdf.query.parser.sparql.WildcardProjectionProcessor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphPatternGroup;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHint;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMapping;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMappings;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPrefixDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTScope;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.selrobex.common.rdf.query.parser.sparql.ast.TokenMgrError;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.functions.StoredFunctionDefinition;
import com.selrobex.drasator.plan.optimizer.VirtualGraphProcessor;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNodes;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.RegisteredHint;
import com.selrobex.drasator.query.hints.UnsupportedHint;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.impl.NamespaceImpl;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.MalformedQuery;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

public final class QueryParserImpl implements QueryParser {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryParserImpl.class);

	private static final boolean LEGACY_CONSTRUCT_REDUCED = true;

	private static final Set<PlanNodes.Traverse> NO_SUBQUERY_TRAVERSAL = ImmutableSet.of();

	private final Map<String, String> mPrefixMap;

	private final PlanContext mPlanContext;

	public QueryParserImpl() {
		this(PlanContext.create(), Namespaces.DEFAULT);
	}

	public QueryParserImpl(final PlanContext theContext) {
		this(theContext, theContext.namespaces());
	}

	public QueryParserImpl(final Iterable<Namespace> theNamespaces) {
		this(PlanContext.create(), theNamespaces);
	}

	/**
	 * If two namespaces share a prefix, the later one in iteration order is kept.
	 */
	public QueryParserImpl(final PlanContext theContext, final Iterable<Namespace> theNamespaces) {
		mPlanContext = theContext;
		mPrefixMap = Maps.newHashMap();

		for (Namespace ns : theNamespaces) {
			mPrefixMap.put(ns.prefix(), ns.iri());
		}

	}

	@Override
	public Plan parseUpdate(final String theQuery, final String theBase) throws QueryParseException, PlanException {
		final ASTUpdateSequence updateSequence;
		try {
			updateSequence = SyntaxTreeBuilder.parseUpdateSequence(theQuery);
		}
		catch (ParseException | TokenMgrError e) {
			throw new QueryParseException(e.getMessage(), e);
		}

		final List<ASTUpdateContainer> updateOperations = updateSequence.getUpdateContainers();
		List<ASTPrefixDecl> sharedPrefixDeclarations = null;
		Set<String> globalUsedBNodeIds = Sets.newHashSet();

		// This is a per-call copy of the parser's prefixes. It is passed to every update in the
		// sequence and then becomes the namespaces of the sequence node.
		Map<String, String> aNamespaces = Maps.newHashMap(mPrefixMap);
		UpdateBuilder aBuilder = new UpdateBuilder(new GeneratePlan(mPlanContext));
		List<UpdatePlanNode> aUpdates = Lists.newArrayListWithExpectedSize(updateOperations.size());
		// This stays null when the first update has no hints, and then the root is not wrapped in
		// a hint node.
		Map<String, Hint<?>> aPreambleHints = null;

		for (int i = 0; i < updateOperations.size(); i++) {
			ASTUpdateContainer uc = updateOperations.get(i);

			if (i == 0) {
				// the hints of the first update apply to the whole sequence
				aPreambleHints = collectHints(uc.jjtGetChildren());
			}

			// A sequence of one empty update passes this check, because an empty container is
			// rejected only when it is neither first nor last. For three updates, only index 1 may
			// not be empty.
			if (uc.jjtGetNumChildren() == 0 && i > 0 && i < updateOperations.size()-1) {
				// empty updates are only allowed at the start or the end of a sequence
				throw new QueryParseException("empty update in sequence not allowed");
			}

			StringEscapesProcessor.process(uc);

			BaseDeclProcessor.process(uc, theBase);

			final List<ASTPrefixDecl> prefixDeclList = uc.getPrefixDeclList();

			// The most recent non-empty prefix list wins. A later update that declares its own
			// prefixes replaces the shared list rather than adding to it, and updates after it
			// inherit the new list.
			if (prefixDeclList != null && prefixDeclList.size() != 0) {
				sharedPrefixDeclarations = prefixDeclList;
			}
			else if (sharedPrefixDeclarations != null) {
				// Re-insert the prefix declarations into this update operation
				for (final ASTPrefixDecl prefixDecl : sharedPrefixDeclarations) {
					uc.jjtAppendChild(prefixDecl);
				}
			}

			PrefixDeclProcessor.process(uc, aNamespaces);
			final Set<String> usedBNodeIds = BlankNodeVarProcessor.process(uc);

			final ASTUpdate aUpdateNode = uc.getUpdate();
			if (aUpdateNode instanceof ASTInsertData || aUpdateNode instanceof ASTDeleteData) {
				// Only INSERT DATA and DELETE DATA operations are checked and recorded. Blank node
				// ids used by other update forms never count as shared.
				if (!Collections.disjoint(usedBNodeIds, globalUsedBNodeIds)) {
					throw new QueryParseException("blank node identifier may not be shared across INSERT/DELETE DATA operations");
				}

				globalUsedBNodeIds.addAll(usedBNodeIds);
			}

			// Function definitions of this container are visited before its update body. The same
			// builder is used for every update in the sequence.
			for (ASTFunctionDefinition aDefn : uc.jjtGetChildren(ASTFunctionDefinition.class)) {
				aBuilder.visit(aDefn, NO_DATA);
			}

			// if there's no actual update, then we're done
			if (aUpdateNode != null) {
				try {
					aUpdates.add((UpdatePlanNode) aUpdateNode.jjtAccept(aBuilder, NO_DATA));
				}
				catch (VisitorException e) {
					// The visitor wraps planning failures as the cause of a VisitorException. A
					// PlanException cause is rethrown as is; any other cause becomes a
					// QueryParseException.
					Throwables.propagateIfInstanceOf(e.getCause(), PlanException.class);
					throw new QueryParseException("There was an error while generating the plan", e);
				}
				catch (Exception e) {
					// Security, parse and plan exceptions pass through unchanged. Anything else is
					// wrapped in a PlanException.
					Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
					Throwables.propagateIfInstanceOf(e, QueryParseException.class);
					Throwables.propagateIfInstanceOf(e, PlanException.class);
					throw new PlanException("There was an error while creating a new query plan", e);
				}
			}
		}

		// The list is empty when every container held no update.
		PlanNode aRoot = UpdatePlanNodes.updateSequence(ImmutableNamespaces.of(aNamespaces), aUpdates);

		// we use the preamble hints from the first update in the sequence.
		return postProcess(aPreambleHints == null ? aRoot : PlanNodes.hint(aRoot, aPreambleHints), QueryDataset.ALL_LOCAL, aBuilder.getVarInfo());
	}

	public Pair<Namespaces, List<Sms2Mapping>> parseSms2Mappings(final String theMappingsString, final String theBase) {

		final PlanVarInfo.Builder theVarInfoBuilder = PlanVarInfo.builder();

		try {
			final SyntaxTreeBuilder stb = new SyntaxTreeBuilder(new StringReader(theMappingsString));
			final ASTMappings container = stb.Mappings();

			StringEscapesProcessor.process(container);

			BaseDeclProcessor.process(container, theBase);
			// The namespaces returned are built from the map the prefix processor returns for this
			// mapping string.
			final Map<String, String> prefixMap = PrefixDeclProcessor.process(container, mPrefixMap);
			final Namespaces namespaces = new NamespacesImpl(prefixMap.entrySet().stream()
					.map(e -> new NamespaceImpl(e.getKey(), e.getValue()))
					.collect(Collectors.toList()));

			BlankNodeVarProcessor.process(container);
			final Sms2MappingParser parser = new Sms2MappingParser(new GeneratePlan(mPlanContext, theVarInfoBuilder));

			// One mapping is produced per ASTMapping child, in document order. All of them share
			// the var info builder above.
			return Pair.create(namespaces, container.jjtGetChildren(ASTMapping.class)
					.stream()
					.map(parser::parse)
					.collect(Collectors.toList()));
		}
		catch (ParseException e) {
			throw new QueryParseException(e.getMessage(), e);
		}
		catch (VisitorException e) {
			Throwable t = e.getCause();
			Throwables.propagateIfInstanceOf(t, PlanException.class);
			throw new QueryParseException("There was an error while parsing the mapping", e);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
			Throwables.propagateIfInstanceOf(e, QueryParseException.class);
			Throwables.propagateIfInstanceOf(e, PlanException.class);
			throw new PlanException(e.getMessage(), e);
		}
	}

	@Override
	public Plan parseQuery(final String theQuery, final String theBase) throws QueryParseException, PlanException {
		return parseQuery(theQuery, theBase, PlanVarInfo.builder());
	}

	public Plan parseQuery(final String theQuery, final String theBase, final PlanVarInfo.Builder theVarInfoBuilder) throws QueryParseException, PlanException {
		try {
			final ASTQueryContainer qc = SyntaxTreeBuilder.parseQuery(theQuery);

			StringEscapesProcessor.process(qc);

			BaseDeclProcessor.process(qc, theBase);

			PrefixDeclProcessor.process(qc, mPrefixMap);

			WildcardProjectionProcessor.process(qc);

			BlankNodeVarProcessor.process(qc);

			// The processors run before this check, so a string holding only an update still fails
			// here with this message.
			if (!qc.containsQuery()) {
				throw new QueryParseException("Supplied string is not a query operation: " + theQuery);
			}

			Dataset dataset = DatasetDeclProcessor.process(qc);
			// The graph mapper is restricted by the context filter for READ access before it maps
			// the dataset.
			GraphMapper mapper = GraphMapper.filterAware(mPlanContext.graphMapper(), mPlanContext.filter(), ActionType.READ);
			// map the dataset using the GraphMapper from the plan context
			QueryDataset aQueryDataset = initializeQueryDataset(mPlanContext, dataset).map(mapper);

			// Hints on the top-level children of the query container become the preamble hints of
			// the plan.
			GeneratePlan aGenerator = new GeneratePlan(mPlanContext, aQueryDataset, theVarInfoBuilder, collectHints(qc.jjtGetChildren()));

			for (ASTFunctionDefinition aDefn : qc.jjtGetChildren(ASTFunctionDefinition.class)) {
				aGenerator.visit(aDefn, NO_DATA);
			}

			PlanNode aNode = (PlanNode) qc.getQuery().jjtAccept(aGenerator, NO_DATA);

			// The constructor never leaves mPreambleHints null, so isEmpty() is always safe here.
			return postProcess(aGenerator.mPreambleHints.isEmpty() ? aNode : PlanNodes.hint(aNode, aGenerator.mPreambleHints),
			                   aQueryDataset,
			                   aGenerator.getVarInfo());
		}
		catch (ParseException | VisitorException | MalformedQuery | TokenMgrError e) {
			// Syntax and visitor failures are reported as QueryParseException, unless they already
			// are a plan or parse exception.
			Throwables.throwIfInstanceOf(e, PlanException.class);
			Throwables.throwIfInstanceOf(e, QueryParseException.class);
			throw new QueryParseException("Invalid SPARQL query: " + e.getMessage(), e);
		}
		catch (Exception e) {
			Throwables.throwIfInstanceOf(e, DrasatorSecurityException.class);
			Throwables.throwIfInstanceOf(e, QueryParseException.class);
			Throwables.throwIfInstanceOf(e, PlanException.class);
			throw new PlanException(e.getMessage(), e);
		}
	}

	private static Map<String, Hint<?>> collectHints(final List<? extends Node> theNodes) {
		return collectHints(theNodes, null);
	}

	private static Map<String, Hint<?>> collectHints(final List<? extends Node> theNodes, final Map<String, Hint<?>> hints) {
		Map<String, Hint<?>> hintMap = hints;
		for (Node node : theNodes) {
			if (node instanceof ASTHint) {
				String name = ((ASTHint) node).getKey();
				String value = ((ASTHint) node).getValue();
				// The map is created only when a hint is present, so a node list without hints
				// yields null, or the map passed in. A repeated hint name keeps its last value.
				hintMap = hintMap == null ? Maps.newHashMapWithExpectedSize(2) : hintMap;
				hintMap.put(name, createHint(name, value));
			}
		}
		return hintMap;
	}

	private static Hint<?> createHint(final String name, final String value) {
		RegisteredHint<?> regHint = Hints.get(name);

		// An unknown hint name fails the whole parse instead of being ignored.
		if (regHint == null) {
			throw new UnsupportedHint(name);
		}

		return regHint.create(value);
	}

	private Plan postProcess(PlanNode theNode, QueryDataset theQueryDataset, PlanVarInfo theVarInfo) {
		PlanVarInfo aVarInfo = theVarInfo;
		// Parameters are turned into constants before the rewriters run, so the rewriters see the
		// substituted values.
		PlanNode aNode = injectParameters(theNode, mPlanContext, theVarInfo);

		// The rewriters may return a different dataset, var info and node. All later steps use the
		// rewritten ones.
		Plan rewritten = PrePlanningQueryRewriters.applyRewriters(Plan.create(aNode, theQueryDataset, aVarInfo), mPlanContext.getConnectionOptions());
		QueryDataset rewrittenQueryDataset = rewritten.getQueryDataset();
		aVarInfo = rewritten.getVarInfo();
		aNode = rewritten.getNode();

		// rewrite any references to virtual graphs
		if (aNode instanceof UpdateSequencePlanNode) {
			VirtualGraphProcessor.validateUpdate((UpdateSequencePlanNode)aNode, rewrittenQueryDataset, aVarInfo);
		}
		else {
			aNode = VirtualGraphProcessor.process(aNode, rewrittenQueryDataset, mPlanContext, isGraphInDataset(rewrittenQueryDataset));
		}

		// the unplanned root gets the highest possible cost
		aNode.setCost(Double.MAX_VALUE);

		return Plan.create(aNode, rewrittenQueryDataset, aVarInfo);
	}

	private static Predicate<IRI> isGraphInDataset(QueryDataset queryDataset) {
		return i -> {
			return queryDataset.contains(i, QueryDataset.Scope.All);
		};
	}

	private static PlanNode injectParameters(final PlanNode theNode, final PlanContext theContext, final PlanVarInfo theVarInfo) {

		final Map<String, Value> aParameters = theContext.get(Plans.PARAMETERS);

		// With no parameters, the node is returned untouched and no replacer is built.
		if (aParameters.isEmpty()) {
			return theNode;
		}

		final Map<Integer, Constant> aMapping = Maps.newHashMap();

		for(Map.Entry<String, Value> aEntry : aParameters.entrySet()) {
			// parameters that are not variables of the query are skipped
			int varId = theVarInfo.getVarId(aEntry.getKey());
			if (varId >= 0) {
				aMapping.put(varId, Expressions.constant(aEntry.getValue()));
			}
		}

		PlanNodeVarReplacer aReplacer = PlanNodeVarReplacer.create()
		                                                   .vars(aMapping)
		                                                   .allScopes(true);

		return aReplacer.replace(theNode);
	}

	/**
	 * QUERY_ALL_GRAPHS picks ALL or ALL_LOCAL, otherwise DEFAULT_VIRTUAL or DEFAULT, with
	 * VIRTUAL_TRANSPARENCY choosing the virtual variant in each case. The excluded graphs are
	 * applied in all four cases.
	 */
	private static QueryDataset vendorDataset(PlanContext thePlanContext, Set<Resource> theExcluded) {
		if (thePlanContext.is(Plans.QUERY_ALL_GRAPHS)) {
			if (thePlanContext.is(Plans.VIRTUAL_TRANSPARENCY)) {
				return QueryDataset.implicitDataset(QueryDataset.ALL, theExcluded);
			}
			else {
				return QueryDataset.implicitDataset(QueryDataset.ALL_LOCAL, theExcluded);
			}
		}
		else {
			if (thePlanContext.is(Plans.VIRTUAL_TRANSPARENCY)) {
				return QueryDataset.implicitDataset(QueryDataset.DEFAULT_VIRTUAL, theExcluded);
			}
			else {
				return QueryDataset.implicitDataset(QueryDataset.DEFAULT, theExcluded);
			}
		}
	}

	/**
	 * A dataset from the plan context overrides the query's FROM clauses only when it is
	 * non-empty. Its excluded graphs apply even when it is empty. When neither dataset exists, the
	 * implicit dataset chosen by the context flags is used.
	 */
	private static QueryDataset initializeQueryDataset(PlanContext thePlanContext, Dataset theDataset) {
		Dataset aDataset = theDataset;
		Dataset aPlanDataset = thePlanContext.get(Plans.DATASET);
		Set<Resource> aExcluded = Collections.emptySet();

		if (aPlanDataset != null) {
			aExcluded = aPlanDataset.excludedGraphs();

			if (!aPlanDataset.isEmpty()) {
				aDataset = aPlanDataset;
			}
		}

		if (aDataset != null) {
			return QueryDataset.builder()
			                   .defaultGraphs(aDataset.defaultGraphs())
			                   .namedGraphs(aDataset.namedGraphs())
			                   .exclude(aExcluded)
			                   .build();
		}
		else {
			return vendorDataset(thePlanContext, aExcluded);
		}
	}

	/**
	 * The visitors receive null as data. In visit(ASTScope) a null child means there is no
	 * incoming plan to join.
	 */
	private static final Object NO_DATA = null;

	private static final boolean BNODES_LEGAL = true;

	private static final boolean BNODES_NOT_LEGAL = false;

	public static final class GeneratePlan extends VariableBuilder {

		private final PlanContext mPlanContext;
		private final QueryDataset mQueryDataset;
		private final ExpressionBuilder mExprBuilder;

		private Map<String, Hint<?>> mPreambleHints;

		private boolean mTopLevel = true;
		private boolean mInServiceBlock = false;

		/**
		 * Create a new plan generator independent of any particular query dataset.
		 */
		GeneratePlan(final PlanContext thePlanContext) {
			this(thePlanContext, PlanVarInfo.builder());
		}

		public GeneratePlan(final PlanContext thePlanContext, final PlanVarInfo.Builder theBuilder) {
			this(thePlanContext, QueryDataset.EMPTY, theBuilder, Collections.emptyMap());
		}

		/**
		 * Create a new plan generator for a specific query dataset.
		 */
		GeneratePlan(final PlanContext thePlanContext,
		             final QueryDataset theQueryDataset,
		             final PlanVarInfo.Builder theBuilder,
		             Map<String, Hint<?>> theHints) {

			super(theBuilder);
			mPlanContext = thePlanContext;
			mQueryDataset = theQueryDataset;

			mExprBuilder = new ExpressionBuilder(this, mPlanContext.get(Plans.FUNCTION_REGISTRY));
			// A null hint map is replaced by an empty immutable map, so callers can test isEmpty()
			// without a null check.
			mPreambleHints = theHints == null ? ImmutableMap.of() : theHints;
		}

		void setHints(Map<String, Hint<?>> theHints) {
			mPreambleHints = theHints == null ? ImmutableMap.of() : theHints;
		}

		public List<StoredFunctionDefinition> getLocalFunctions() {
			return mExprBuilder.mFunctionRegistry.getLocalFunctions();
		}

		/**
		 * The previous builder is returned so that the caller can hand it back to closeScope.
		 * Nesting is kept on the caller's stack, and every open must be paired with a close.
		 */
		public ScopeNode.ScopeNodeBuilder openScope() {
			ScopeNode.ScopeNodeBuilder oldScope = mScope;
			mScope = PlanNodes.scope();
			return oldScope;
		}

		public PlanNode closeScope(ScopeNode.ScopeNodeBuilder oldScope) {
			// An empty scope gets a singleton so that build() always has a node to wrap.
			if (Iterables.isEmpty(mScope.getAllNodes())) {
				mScope.join(PlanNodes.singleton());
			}

			ScopeNode scope = mScope.build();
			mScope = oldScope;
			return PlanNodes.nodeOrScopeUnwrapped(scope);
		}

		/**
		 * With an incoming plan, the child is joined before the new node in a fresh scope.
		 */
		private PlanNode joinIfNecessary(Object child, PlanNode node) {
			if (child == null) {
				return node;
			} else {
				return PlanNodes.scope()
							.join((PlanNode)child)
							.join(node)
							.build();
			}
		}
		
		@Override
		public PlanNode visit(final ASTScope node, final Object child) throws VisitorException {

			ScopeNode.ScopeNodeBuilder oldScope = openScope();
			// An incoming plan is joined first, so the patterns of this scope are joined after it.
			if (child != null) {
				mScope.join((PlanNode)child);
			}
			int numChildren = node.jjtGetNumChildren();
			// The terminator is the last child. It is left out of the loop and is then applied
			// with the finished scope as its input.
			if (node.terminator != null) {
				numChildren--;
			}
			for (int i = 0; i < numChildren; ++i) {
				node.jjtGetChild(i).jjtAccept(this, NO_DATA);
			}
			PlanNode childPlan = closeScope(oldScope);
			if (node.terminator != null) {
				return (PlanNode)node.terminator.jjtAccept(this, childPlan);	
			} else {
				return childPlan;
			}
		}

		@Override
		public PlanNode visit(final ASTGraphPatternGroup node, final Object child) throws VisitorException {
			// An empty group contributes nothing: it yields the incoming plan, or a singleton when
			// there is none.
			if (node.jjtGetNumChildren() == 0) {
				return child == null ? PlanNodes.singleton() : (PlanNode) child;	
			} else {
				// Filters and scope hints are saved and restored around the children so that a
				// nested group neither sees nor leaks the outer group's state.
				final Map<String, Hint<?>> oldScopeHints = mScopeHints;
				final List<Expression> oldFilters = mFilters;
				mFilters = new ArrayList<>();
				// This is null when the group has no hint nodes, which is why the check below
				// tests for null.
				mScopeHints = collectHints(node.jjtGetChildren(), null);

				markVarsWithEqualityAsIdentity(mScopeHints, getVarInfoBuilder());

				PlanNode currentNode = PlanNodes.nodeOrScopeUnwrapped((PlanNode)node.childrenAccept(this, null));
				
				// Filters gathered while visiting the children wrap the joined result. Scope hints
				// are then applied outside all of those filters.
				for (final Expression expr : mFilters) {
					currentNode = PlanNodes.filter(expr, currentNode);
				}
	
				if (mScopeHints != null && !mScopeHints.isEmpty()) {
					currentNode = PlanNodes.hint(currentNode, mScopeHints);
				}
	
				mFilters = oldFilters;
				mScopeHints = oldScopeHints;
				return joinIfNecessary(child, currentNode);
			}
		}

	}

}
