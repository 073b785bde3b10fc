/*
 * Runs a SPARQL-style modify update: inserting and deleting statements built from the rows of a
 * WHERE pattern. The constructor first moves computed bindings out of the insert and delete
 * templates into a bind above WHERE. On the first computeNext, WHERE is evaluated once and its
 * rows are cached, dropping any row whose projected output repeats the previous row's.
 * CachedStmtSource then replays the cached rows through each template, and the results are fed to
 * the connection's remove for delete and then to add for insert, with a graph-context fallback for
 * named graphs. Only the insert source validates subject, predicate, object and context values.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.ContextFallbackStatementSource;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.index.DelegatingQuadSource;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadSource;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.ExecutablePlan;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.QueryExecutors;
import com.selrobex.drasator.plan.eval.operator.BaseOperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.BindOperator;
import com.selrobex.drasator.plan.eval.operator.MultiIterationSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ProjectionOperator;
import com.selrobex.drasator.plan.eval.operator.SingletonOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.eval.operator.mmcollections.trackers.GlobalTracker;
import com.selrobex.drasator.plan.eval.operator.update.ModifyOperator;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedQuadIteration;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedStatementIterator;
import com.selrobex.drasator.plan.eval.operator.util.ValueValidator;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.selrobex.drasator.plan.util.PlanNodeVarAnalyzer;
import com.selrobex.drasator.plan.util.SortTypeUtils;
import com.google.errorprone.annotations.MustBeClosed;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.LanguageHandler;
import com.drasator.stark.io.ParserOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * <p>An implementation of {@link com.selrobex.drasator.plan.eval.operator.update.ModifyOperator}.</p>
 */
final class ModifyOperatorImpl extends AbstractUpdateOperator implements ModifyOperator {
	/**
	 * Registered under the ModifyOperator interface, so debug output appears under that name
	 * rather than the implementation class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ModifyOperator.class);

	/**
	 * Passed to CachedStmtSource: insert uses VALIDATION_REQUIRED and delete uses
	 * VALIDATION_NOT_REQUIRED.
	 */
	private static final boolean VALIDATION_REQUIRED = true;
	private static final boolean VALIDATION_NOT_REQUIRED = false;

	/**
	 * The root node.
	 */
	private final ModifyPlanNode mNode;

	/**
	 * Used to build the plans for WHERE and the templates, to name variables in debug output, and
	 * to resolve the ids of the "subject", "predicate", "object" and "context" variables.
	 */
	private final PlanVarInfo mVarInfo;

	/**
	 * The node is rewritten here, so every getter below returns the rewritten templates and WHERE,
	 * not the node that was passed in.
	 */
	ModifyOperatorImpl(final ExecutionContext theConn, final ModifyPlanNode theNode, final PlanVarInfo theInfo) {
		super(theConn);

		mNode = pushExpressions(theNode);
		mVarInfo = theInfo;
	}

	/**
	 * One shared builder collects the hoisted bindings from both templates, delete first and then
	 * insert. If nothing was hoisted, the original node is returned untouched. Otherwise WHERE
	 * becomes a bind over the original WHERE, so computed values are evaluated once per WHERE row
	 * and become plain variables in the templates.
	 */
	private ModifyPlanNode pushExpressions(ModifyPlanNode modifyNode) {
		final BindPlanNode.BindPlanNodeBuilder builder = PlanNodes.bind()
		                                             .arg(modifyNode.getWhere());
		ProjectionPlanNode delete = modifyNode.getDelete();
		delete = delete != null ? pushExpressions(delete, builder) : null;
		ProjectionPlanNode insert = modifyNode.getInsert();
		insert = insert != null ? pushExpressions(insert, builder) : null;
		return builder.getBindings().isEmpty() ? modifyNode : modifyNode.toBuilder()
		                                                                .delete(delete)
		                                                                .insert(insert)
		                                                                .where(builder.build())
		                                                                .build();
	}

	/**
	 * Each bind in the template has its arg transformed first, then its bindings are split.
	 * QueryTerm bindings stay in the template, and every other expression is handed to the WHERE
	 * builder. If all of a bind's bindings were hoisted, the bind disappears and its transformed
	 * arg takes its place. A rebuilt bind is marked UNSORTED.
	 */
	private ProjectionPlanNode pushExpressions(ProjectionPlanNode insertOrDelete, final BindPlanNode.BindPlanNodeBuilder builder) {
		final TransformingPlanNodeVisitor bindCollector = new TransformingPlanNodeVisitor() {
			@Override
			protected PlanNode transform(BindPlanNode bind) {
				final Map<Integer, Expression> newBind = Maps.newHashMap();
				final PlanNode result = TransformingPlanNodeVisitor.transform(bind.getArg(), this);
				bind.getBindings().forEach((var, expr) -> {
					if (!(expr instanceof QueryTerm)) {
						builder.bindTo(var, expr);
					}
					else {
						newBind.put(var, expr);
					}
				});
				return newBind.isEmpty() ? result : PlanNodes.bind()
				                                             .arg(result)
				                                             .bindAll(newBind)
				                                             .sortType(SortType.UNSORTED)
				                                             .build();
			}
		};
		// The cast relies on the transform keeping a projection node at the template's root.
		return (ProjectionPlanNode) TransformingPlanNodeVisitor.transform(insertOrDelete, bindCollector);
	}

	@Override
	public ProjectionPlanNode getDelete() {
		return mNode.getDelete();
	}

	@Override
	public ProjectionPlanNode getInsert() {
		return mNode.getInsert();
	}

	@Override
	public PlanNode getWhere() {
		return mNode.getWhere();
	}

	@Override
	public UpdateQueryDataset getDataset() {
		return mNode.getDataset();
	}

	/**
	 * The template is planned on its own with the LEGACY executor. Its singleton leaf is then
	 * swapped for whereOp, so the template projects each row of whereOp. The rebuilt tree held by
	 * the visitor is returned, not the translated root.
	 */
	private Operator translateUpdateTemplate(final ExecutionContext execCxt, final ProjectionPlanNode template, final Operator whereOp) {
		final Operator root = execCxt.toBuilder()
		                             .plan(Plan.create(template, getDataset(), mVarInfo))
		                             .set(DrasatorConfiguration.QUERY_EXECUTOR, QueryExecutors.LEGACY)
		                             .build()
		                             .translate();
		final ReplaceOperatorVisitor ov = new ReplaceOperatorVisitor(whereOp);
		root.accept(ov);
		return ov.mOp;
	}

	/**
	 * Each WHERE row is projected by every template, and the row is cached only if some template
	 * produces a solution that the immediately preceding row did not. Example: if rows r1 and r2
	 * yield the same statements, r2 is skipped; r3 with different output is kept, and a later row
	 * equal to r1 is kept again. A row whose projections are all empty is never cached, because an
	 * empty set is contained in anything. Returns the node of the executable plan, which the
	 * statement sources use for type analysis.
	 */
	private PlanNode cacheResults(MultiIterationSolutionSequence.Builder theBuilder, ExecutionContext theExecContext, PlanNode theWhere, List<ProjectionPlanNode> theUpdateNodes) {
		Plan aPlan = Plan.create(theWhere, getDataset(), mVarInfo);
		// Starts empty so the finally block can close it even if a template fails to translate.
		List<Operator> aUpdateOps = Collections.emptyList();
		ExecutablePlan execPlan = theExecContext.executable(aPlan, true);
		try (Operator whereOp = execPlan.executeChild()) {
			aUpdateOps = theUpdateNodes.stream()
			                           .map(node -> translateUpdateTemplate(theExecContext, node, whereOp))
			                           .collect(Collectors.toList());


			// Holds one set per template, in the same order as theUpdateNodes and aUpdateOps.
			List<Set<Solution>> prev = theUpdateNodes.stream().map(x -> new HashSet<Solution>()).collect(Collectors.toList());
			List<Set<Solution>> curr = theUpdateNodes.stream().map(x -> new HashSet<Solution>()).collect(Collectors.toList());

			// The cast relies on translateUpdateTemplate returning the projection operator rebuilt
			// by ReplaceOperatorVisitor.
			List<BiConsumer<Solution, Set<Solution>>> projectConsumers = aUpdateOps.stream()
			                                                                       .map((op) -> createProjectionFunc((AbstractProjectionOp)op))
			                                                                       .collect(Collectors.toList());
			while (whereOp.hasNext()) {
				Solution aArgSoln = whereOp.next();
				for (int i = 0; i < aUpdateOps.size(); i++) {
					projectConsumers.get(i).accept(aArgSoln, curr.get(i));
				}
				boolean newSolutions = false; //unless proven that there are different solutions
				for (int i = 0; i < curr.size(); i++) {
					if (!prev.get(i).containsAll(curr.get(i))) {
						newSolutions = true; //new solution found
						break;
					}
				}

				if (newSolutions) {
					theBuilder.add(aArgSoln);
				}
				//swap curr and prev
				List<Set<Solution>> tmp = prev;
				prev = curr;
				curr = tmp;
				//clear stale solutions
				curr.forEach(Set::clear);
			}
			return execPlan.getPlan().getNode();
		} finally {
			// whereOp is closed by the try-with-resources before this finally block closes the
			// template operators.
			AutoCloser.close(aUpdateOps);
		}
	}

	/**
	 * Optimize evaluation if some bindings are replaced in projection during caching WHERE solutions.
	 */
	private BiConsumer<Solution, Set<Solution>> createProjectionFunc(AbstractProjectionOp projection) {
		// When the projection sits on a BindOp, the bind is applied to the row directly and the
		// result is projected, skipping the bind operator's own iteration. Otherwise the row is
		// projected as it is.
		if (projection.getArg() instanceof BindOp) {
			BindOp bind = (BindOp) projection.getArg();
			return (argSoln, outSolns) -> projection.project(bind.bind(argSoln), outSolns);
		}
		else {
			return projection::project;
		}
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// The whole update runs in this single call, and the operator then reports end of data, so
		// it yields no solutions.
		final TransactionalConnectableRWConnection aConn = getConnectionToIndex();


		try {
			final PlanNode aWhere = mNode.getWhere();
			final ProjectionPlanNode aInsert = mNode.getInsert();
			final ProjectionPlanNode aDelete = mNode.getDelete();

			// The union of variables the templates read is handed to the sequence factory that
			// builds the cache of WHERE rows.
			final Set<Integer> aReqVars = getRequiredVars(aInsert, aDelete);
			final MultiIterationSolutionSequence.BuilderFactory<?> aSeqFactory = mExecutionContext.getSolutionSequenceProvider().getSequenceFactory(aReqVars, mExecutionContext.getSolutionFactory(), MemoryOptions.standard());

			// This copy is used both while caching WHERE and later when the statement sources
			// re-translate the templates, so both run with LAZY_SOLUTIONS off.
			ExecutionContext aCopiedContext = mExecutionContext.toBuilder().set(ExecutionContext.LAZY_SOLUTIONS, false).build();
			// Insert is added before delete, so the index of each template in the per-template
			// sets follows this order.
			List<ProjectionPlanNode> aUpdateNodes = new ArrayList<>(2);
			if (aInsert != null) {
				aUpdateNodes.add(aInsert);
			}
			if (aDelete != null) {
				aUpdateNodes.add(aDelete);
			}
			
			// Ties the cached sequence's memory use to the monitor and to a memory tracker
			// registered for this operator.
			OperationTracker tracker = new GlobalTracker(mExecutionContext.getMonitor(),
					mExecutionContext.registerMemoryTracker(this));

			final MultiIterationSolutionSequence aCachedResults;
			final PlanNode optimizedNode;
			// The builder is closed when this block ends. The built sequence outlives it and is
			// closed through CachedStmtSource.close.
			try (final MultiIterationSolutionSequence.Builder aBuilder = aSeqFactory.get(tracker)) {
				optimizedNode = cacheResults(aBuilder, aCopiedContext, aWhere, aUpdateNodes);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("UPDATE is going to process {} WHERE rows with bindings for {}",
						aBuilder.size(),
						Joiner.on(", ").join(aReqVars.stream().map(v -> "?" + mVarInfo.getName(v)).sorted().collect(Collectors.toList()))
					);
				}
				aCachedResults = aBuilder.build();
			}

			// Delete runs before insert, and both draw on the same cached rows, so a statement
			// produced by both templates ends up present.
			if (aDelete != null) {
				delete(aConn, new CachedStmtSource(aDelete, aCachedResults, aCopiedContext, aWhere.getAllVars(), optimizedNode, VALIDATION_NOT_REQUIRED));
			}

			// An insert template with no projection elements is skipped.
			if (aInsert != null && aInsert.getProjection().size() > 0) {
				insert(aConn, new CachedStmtSource(aInsert, aCachedResults, aCopiedContext, aWhere.getAllVars(), optimizedNode, VALIDATION_REQUIRED));
			}
		}
		catch (Exception e) {
			// An OperatorException is rethrown as it is, and any other exception is wrapped in
			// one.
			Throwables.throwIfInstanceOf(e, OperatorException.class);
			throw new OperatorException(e);
		}

		// will complete immediately
		return endOfData();
	}

	/**
	 * Returns the union of the variables read by both templates; a missing template contributes
	 * nothing.
	 */
	private Set<Integer> getRequiredVars(ProjectionPlanNode insert, ProjectionPlanNode delete) {
		final Set<Integer> vars = new HashSet<>();
		if (insert != null) {
			collectRequiredVars(insert, vars);
		}
		if (delete != null) {
			collectRequiredVars(delete, vars);
		}
		return vars;
	}

	/**
	 * Walks the projection-over-bind chain of a template down to its Singleton leaf. It collects
	 * every variable used as a projection source and every variable referenced by a bind
	 * expression. Any other node type trips the assertion only when assertions are enabled, and is
	 * ignored otherwise.
	 */
	private void collectRequiredVars(ProjectionPlanNode projectionNode, final Set<Integer> vars) {
		projectionNode.accept(new BasePlanNodeVisitor() {
			@Override
			protected void defaultVisit(PlanNode node) {
				assert node.getType() == PlanNodeType.Singleton : "Unexpected node type in a graph template: " + node.getType();
			}

			@Override
			public void visit(ProjectionPlanNode projection) {
				projection.getProjection()
					.forEach(expr -> expr.forEach(element -> {
						if (element.getProjectionSource().isVariable()) {
							vars.add(element.getProjectionSource().getName());
						}
					}));
				projection.getArg().accept(this);
			}

			@Override
			public void visit(BindPlanNode bind) {
				bind.getBindings()
					.values()
					.forEach(expr -> CollectVariables.vars(expr, vars::add));
				bind.getArg().accept(this);
			}
		});
	}

	/**
	 * For the default graph the source is added as it is. For a named graph, statements are
	 * wrapped so that those without a context land in that graph; this file's own sources get the
	 * quad-level wrapper.
	 */
	private void insert(TransactionalConnectableRWConnection theConn, StatementSource theSource) throws DrasatorException {
		final Resource aContext = getDataset().getDefaultInsertGraph();

		if (Values.isDefaultGraph(aContext)) {
			theConn.add(theSource);
		}
		else {
			if (theSource instanceof AbstractStmtSource) {
				theConn.add(new ContextFalbackQuadSource((AbstractStmtSource)theSource, aContext));
			}
			else {
				theConn.add(StatementSources.withFallbackContext(theSource, aContext));
			}
		}
	}

	/**
	 * Removal runs once per remove graph over the same source, which is why CachedStmtSource
	 * reports itself reusable. An empty set of graphs removes nothing.
	 */
	private void delete(final TransactionalConnectableRWConnection theConn, final StatementSource theSource) throws DrasatorException {
		final Set<Resource> aContexts = getDataset().getDefaultRemoveGraphs();

		for (final Resource aContext : aContexts) {
			if (Values.isDefaultGraph(aContext)) {
				theConn.remove(theSource);
			}
			else {
				if (theSource instanceof AbstractStmtSource) {
					theConn.remove(new ContextFalbackQuadSource((AbstractStmtSource)theSource, aContext));
				}
				else {
					theConn.remove(StatementSources.withFallbackContext(theSource, aContext));
				}
			}
		}
	}

	/**
	 * Gives a quad-level counterpart to the statement-level context fallback. The fallback graph
	 * is added to the mappings once, at construction, and its id is stamped on quads that have no
	 * context.
	 */
	private class ContextFalbackQuadSource extends ContextFallbackStatementSource implements DelegatingQuadSource<QuadSource> {
		private final long mContext;

		ContextFalbackQuadSource(AbstractStmtSource theStatementSource, Resource theContext) {
			super(theStatementSource, theContext);

			mContext = ModifyOperatorImpl.this.getMappings().add(theContext);
		}

		@Override
		@MustBeClosed
		public CloseableIterator<Quad> iterator() {
			// A context of -1 marks a quad with no graph, and only those quads get the fallback
			// context id.
			return CloseableIterator.transform(getQuadSource().iterator(), aQuad -> aQuad.getContext() != -1
			                                                                        ? aQuad
			                                                                        : Quads.create(aQuad.getX(), aQuad.getY(), aQuad.getZ(), mContext));
		}

		@Override
		public QuadSource getQuadSource() {
			return (QuadSource) getSource();
		}
	}

	/**
	 * Each iteration builds a new iterator over the cached rows and a new template operator on top
	 * of it, so the cached rows can be replayed any number of times.
	 */
	private class CachedStmtSource extends AbstractStmtSource {
		private final MultiIterationSolutionSequence mBody;
		private final Set<Integer> mBoundVars;
		private final ExecutionContext mExecContext;

		CachedStmtSource(ProjectionPlanNode theRoot, MultiIterationSolutionSequence theBody, ExecutionContext theExecCxt, Set<Integer> theBoundVars, PlanNode theOptimizedNode, boolean theRequiresValidation) {
			super(theRoot, theOptimizedNode, theRequiresValidation);

			mBody = theBody;
			mBoundVars = theBoundVars;
			mExecContext = theExecCxt;
		}

		@Override
		public boolean isReusable() {
			return true;
		}

		@Override
		@MustBeClosed
		protected Operator createOperator() throws OperatorException {
			// All variables of WHERE are passed as bound, so the template sees every cached
			// binding.
			return translateUpdateTemplate(mExecContext, mRoot, new IteratorOp(mExecContext, mBody.newIterator(), mBoundVars));
		}

		@Override
		public long estimatedCount() {
			// Rows times projection entries; e.g. 100 cached rows and a template with 3 entries
			// give 300.
			return mBody.size() * Iterables.size(mRoot.getProjection());
		}

		@Override
		public void close() {
			mBody.close();
		}
	}

	/**
	 * The validators for subject, predicate, object and context are fixed at construction and
	 * applied to every statement or quad the source yields.
	 */
	private abstract class AbstractStmtSource extends AbstractStatementSource implements QuadSource {
		final ProjectionPlanNode mRoot;
		private final PlanNodeVarAnalyzer analyzer = new PlanNodeVarAnalyzer();
		private final Predicate<Value> s,p,o,g;

		AbstractStmtSource(ProjectionPlanNode theRoot, PlanNode theOptimizedNode, boolean theRequiresValidation){
			mRoot = theRoot;
			// Validation strictness and language-tag handling come from the execution context's
			// STRICT_PARSING and LANG_HANDLER options.
			if(theRequiresValidation){
				final Options options = ModifyOperatorImpl.this.getExecutionContext().getOptions();
				final boolean strictValidation = options.get(ParserConfigs.STRICT_PARSING).booleanValue();
				final LanguageHandler langHandler = options.get(ParserOptions.LANG_HANDLER);
				final ValueValidator validators = new ValueValidator(strictValidation, langHandler);
				// analyze the modify node with its WHERE replaced by the optimized plan
				final PlanNode nodeToAnalyze = mNode.toBuilder().where(theOptimizedNode).build();
				s = createValidator(PlanNodeVarAnalyzer.VarType.RESOURCE, "subject", nodeToAnalyze, validators);
				p = createValidator(PlanNodeVarAnalyzer.VarType.IRI, "predicate", nodeToAnalyze, validators);
				o = createValidator(PlanNodeVarAnalyzer.VarType.VALUE, "object", nodeToAnalyze, validators);
				g = createValidator(PlanNodeVarAnalyzer.VarType.RESOURCE, "context", nodeToAnalyze, validators);
			}
			else{
				s = ValueValidator.NO_VALIDATOR;
				p = ValueValidator.NO_VALIDATOR;
				o = ValueValidator.NO_VALIDATOR;
				g = ValueValidator.NO_VALIDATOR;
			}
		}

		/**
		 * Looks up the id of the named template variable, lets the analyzer infer that variable's
		 * type in the given node, and asks ValueValidator for a check matching the expected and
		 * inferred types.
		 */
		private Predicate<Value> createValidator(PlanNodeVarAnalyzer.VarType expectedType, String var, PlanNode node, ValueValidator validators) {
			final int varId = mVarInfo.getVarId(var);
			final PlanNodeVarAnalyzer.VarType actualType = analyzer.typeOf(varId, node);
			LOGGER.debug("Type of var {} is {}", var, actualType);
			return validators.createValidator(expectedType, actualType);

		}

		protected abstract Operator createOperator() throws OperatorException;

		/**
		 * Every call translates a fresh operator, so repeated calls replay the cached rows from
		 * the start.
		 */
		@Override
		public StatementIterator statements() {
			Operator aOp = createOperator();
			return new OpBasedStatementIterator(aOp, ModifyOperatorImpl.this.getMappings(), mVarInfo, s, p, o, g);
		}

		@Override
		public CloseableIterator<Quad> iterator() {
			try {
				Operator aOp = createOperator();
				return new OpBasedQuadIteration(aOp, ModifyOperatorImpl.this.getMappings(), mVarInfo, s, p, o, g);
			}
			catch (Exception e) {
				// Checked failures from building the operator are rethrown unchecked, since
				// iterator() declares no exceptions.
				throw Throwables.propagate(e);
			}
		}
	}

	/**
	 * Rebuilds a translated template operator tree bottom-up. Each visit recurses into the arg
	 * first, the singleton leaf becomes mReplace, and each bind or projection is re-created on top
	 * of the rebuilt child. Any other operator type throws.
	 */
	private final class ReplaceOperatorVisitor extends BaseOperatorVisitor {
		/**
		 * The root of the tree, updated as we walk the tree.
		 */
		private Operator mOp;
		private final Operator mReplace;

		private ReplaceOperatorVisitor(final Operator theReplace){
			mReplace = theReplace;
		}

		@Override
		public void visit(final ProjectionOperator theOp) {
			theOp.getArg().accept(this);

			// The projection is copied so the rebuilt operator does not share it with the
			// translated template.
			final Projection copy = theOp.getProjection().copy();

			// A ProjectionOp stays a ProjectionOp. Any other projection becomes a
			// SingleProjectionOp whose sort type is derived from the rebuilt child's.
			mOp = theOp instanceof ProjectionOp
			      ? new ProjectionOp(mReplace.getExecutionContext(), mOp, copy)
			      : new SingleProjectionOp(mReplace.getExecutionContext(), mOp, copy, SortTypeUtils.forProjection(mOp.getSortType(), copy));
		}

		@Override
		public void visit(final BindOperator theOp) {
			theOp.getArg().accept(this);
			// Keeps a MultiplicityOp layer between the bind and its rebuilt child when the
			// original bind had one.
			if(theOp.getArg() instanceof MultiplicityOp){
				mOp = new MultiplicityOp(mExecutionContext, mOp);
			}
			mOp = new BindOp(mExecutionContext, mOp, theOp.getBindings(), theOp.getSortType());
		}

		@Override
		public void visit(final SingletonOperator theOp) {
			mOp = mReplace;
		}

		@Override
		protected void defaultVisit(Operator theOp) {
			throw new RuntimeException("Operator not expected: " + theOp.getClass());
		}
	}

	/**
	 * @see com.selrobex.drasator.plan.eval.operator.Operator#accept(com.selrobex.drasator.plan.eval.operator.OperatorVisitor)
	 */
	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return StringRenderer.toString(this);
	}
}
