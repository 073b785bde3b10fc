/*
 * Serves one database's view of the virtual graphs during query planning, export and data-model
 * generation. optimize adds virtual-graph rewriters to the pre-optimization stage and gives the
 * reasoner a checker that judges types and properties from the mapped terms. The two export
 * methods turn virtual named graphs into statement sources or sink executors. Reads of graphs,
 * statement sources and data sources go through the secured registry, while canExport and the
 * transparency rewriter use the unsecured registry. Most public methods first check that the
 * connection has not been closed.
 */
package com.selrobex.drasator.virtual;

import com.clarkparsia.blackout.EmptyTermChecker;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.util.Sink;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.selrobex.drasator.virtual.externalcompute.VirtualGraphExternalComputeOptimizer;
import com.selrobex.drasator.virtual.externalcompute.VirtualGraphExternalComputeSinkExecutor;
import com.selrobex.drasator.virtual.opt.CoalesceVirtualServiceQueries;
import com.selrobex.drasator.virtual.opt.DistributeServiceJoins;
import com.selrobex.drasator.virtual.opt.PruneVirtualGraphJoins;
import com.selrobex.drasator.virtual.opt.PushProjectionsToVirtualServices;
import com.selrobex.drasator.virtual.opt.VirtualTransparencyRewriter;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.PrimitiveTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.model.VirtualGraphDataModelGenerator;
import com.selrobex.tx.api.Transaction;
import com.drasator.model.DataModelBuilder;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelGeneratorOptions;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.mutable.MutableBoolean;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

final class VirtualGraphConnectableConnection implements ConnectableConnection {

	/**
	 * Set once by close and never reset; as, optimize, getConnectionProperties and join reject
	 * calls after that through checkState.
	 */
	private boolean mClosed = false;

	private final Kernel mKernel;
	/**
	 * The secured registry serves graph, statement-source and data-source lookups; the unsecured
	 * one below is used for existence and accessibility checks and by the transparency rewriter.
	 */
	private final VirtualGraphRegistry mSecuredRegistry;
	private final VirtualGraphRegistry mUnsecuredRegistry;
	private final VirtualGraphService mService;
	private final ConnectableIndexConnection mIdxConn;
	@Nullable private final ReasonerConnection mReasonerConnection;
	private final String mDatabaseName;

	VirtualGraphConnectableConnection(Kernel theKernel,
	                                  VirtualGraphRegistry theSecuredRegistry,
	                                  VirtualGraphRegistry theUnSecuredRegistry,
	                                  VirtualGraphService theService,
	                                  ConnectableIndexConnection idxConn,
	                                  @Nullable ReasonerConnection reasonerConnection,
	                                  String theDatabaseName) {
		mKernel = theKernel;
		mSecuredRegistry = theSecuredRegistry;
		mUnsecuredRegistry = theUnSecuredRegistry;
		mService = theService;
		mIdxConn = idxConn;
		mReasonerConnection = reasonerConnection;
		mDatabaseName = theDatabaseName;
	}

	/**
	 * Returns this connection only when it already implements the requested type, so no adapter is
	 * ever built; theOptions is not consulted.
	 */
	@Override
	public <T> Optional<T> as(Class<T> theType, Options theOptions) {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		return theType.isInstance(this)
			   ? Optional.of((T) this)
			   : Optional.empty();
	}

	@Override
	public boolean isOpen() {
		return ! mClosed;
	}

	/**
	 * Repeated calls leave the state unchanged, and no resources are released here.
	 */
	@Override
	public void close() {
		if (! mClosed) {
			mClosed = true;
		}
	}

	/**
	 * Reports the single rewriting name "virtual.transparency", the same name addOptimizers uses
	 * as the anchor for the external compute optimizer.
	 */
	@Override
	public Set<QueryRewriting> getQueryRewritings() {
		return ImmutableSet.of(QueryRewriting.of("virtual.transparency"));
	}
	
	@Override
	public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		Preconditions.checkNotNull(theOptimizationPipeline, "Cannot provide a null pipeline");
		// A new checker is built on every optimize call, so it reflects the registry's mapped
		// terms at that moment; without a reasoner connection this step is skipped.
		if (mReasonerConnection != null) {
			mReasonerConnection.setExternalEmptyTermChecker(new VirtualGraphMappingEmptyTermChecker(mSecuredRegistry));
		}

		// The setting defaults to "true", and Boolean.parseBoolean accepts only "true" in any
		// letter case, so a value such as "yes" or "1" turns external compute off.
		boolean isExternalCompute = Boolean.parseBoolean(mKernel.getConfiguration().get(Option.create("external.compute", "true")));

		// Note: the virtual graph optimizers modify the input pipeline builder
		addOptimizers(theOptimizationPipeline.builderForStage(OptimizationPipeline.Stage.PreOptimization), new VirtualTransparencyRewriter(mUnsecuredRegistry, mService), isExternalCompute);
	}

	/**
	 * Places each virtual-graph optimizer relative to named stages that are already in the stage
	 * builder, and mutates that builder rather than returning a new one.
	 */
	@VisibleForTesting
	static void addOptimizers(OptimizationPipeline.PipelineStageBuilder thePipelineStageBuilder, VirtualTransparencyRewriter vtRewriter, boolean isExternalCompute) {
		thePipelineStageBuilder
		.addBefore("sort.type.init", vtRewriter)
		.addAfter("empty.propagate", new CoalesceVirtualServiceQueries())
		.addBefore("virtual.coalesce", new PruneVirtualGraphJoins())
		.addBefore("virtual.coalesce", new PushProjectionsToVirtualServices())
		.addAfter("services.prefetch", new DistributeServiceJoins());
		// The external compute optimizer is anchored after "virtual.transparency", the stage this
		// connection reports as its query rewriting.
		if (isExternalCompute) {
			thePipelineStageBuilder.addAfter("virtual.transparency", new VirtualGraphExternalComputeOptimizer());
		}
	}

	@Override
	public Options getConnectionProperties() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		return Options.empty();
	}

	@Override
	public void join(Transaction theTransaction) {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");

		//no need to do anything here; this connection has no internal state or resources that need to be "joined"
	}

	/**
	 * Keeps only contexts that are virtual and pass canExport, then sizes the result: zero matches
	 * gives an empty Optional, one gives that source directly, and more are concatenated, so three
	 * named graphs with two exportable virtual ones yield a concatenation of two sources.
	 */
	@Override
	public Optional<StatementSource> export(final Collection<Resource> theNamedGraphs, final CancelCheck theCheck) throws DrasatorException {
		final List<StatementSource> aSources = Lists.newArrayList();
		for(final Resource aContext : theNamedGraphs) {
			if(Values.isVirtual(aContext)) {
				if(canExport(aContext, theCheck)) {
					aSources.add(mSecuredRegistry.getStatementSource((IRI) aContext, mIdxConn, mKernel, theCheck));
				}
			}
		}
		if(aSources.size() == 1) {
			return Optional.of(aSources.get(0));
		}
		else if(aSources.isEmpty()) {
			return Optional.empty();
		}
		else {
			return Optional.of(StatementSources.concat(aSources));
		}
	}

	/**
	 * Unlike the other export method, this one hands the sink one executor supplier per exportable
	 * virtual graph and returns nothing.
	 */
	@Override
	public void export(final Collection<Resource> theNamedGraphs, final CancelCheck theCheck, final Sink theSink)
			throws DrasatorException {
		for(final Resource aContext : theNamedGraphs) {
			if(Values.isVirtual(aContext)) {
				if(canExport(aContext, theCheck)) {
					final ExtendedVirtualGraph aExtendedVirtualGraph = mSecuredRegistry.getGraph((IRI) aContext);
					// The service registry is asked for a service able to evaluate the graph's IRI
					// with a predicate that accepts anything, and the result is then cast to
					// VirtualGraphService.
					final Service vgService = mKernel.getServiceRegistry()
													 .canEvaluate(aExtendedVirtualGraph.getMetadata().iri(), iri -> true)
													 .get();

					// The executor combines the graph, its service, the sink's own options and the
					// data source found through the graph's data source IRI.
					final VirtualGraphExternalComputeSinkExecutor aVirtualGraphExternalComputeSinkExecutor = new VirtualGraphExternalComputeSinkExecutor(mKernel, aExtendedVirtualGraph, (VirtualGraphService) vgService, theSink.options(), mSecuredRegistry.getDataSource(aExtendedVirtualGraph.getDataSourceIri()), theCheck);
					theSink.accept(() -> aVirtualGraphExternalComputeSinkExecutor);
				}
			}
		}
	}

	/**
	 * True only when the resource is an IRI, the unsecured registry has a graph under it, and that
	 * graph is accessible from this connection's database.
	 */
	@Override
	public boolean canExport(final Resource theNamedGraph, final CancelCheck theCheck) throws DrasatorException {
		return (theNamedGraph instanceof IRI && mUnsecuredRegistry.contains((IRI) theNamedGraph) &&
			mUnsecuredRegistry.getGraph((IRI) theNamedGraph).isAccessibleFrom(mDatabaseName));
	}

	/**
	 * Answers emptiness questions from the constant terms across all mappings; classes and
	 * predicates share one set, so a term mapped only as a class also counts as non-empty when
	 * asked about as a property.
	 */
	private static class VirtualGraphMappingEmptyTermChecker implements EmptyTermChecker {
		private final Set<String> mMappedPredicates;
		private final boolean mContainsVariable;

		VirtualGraphMappingEmptyTermChecker(VirtualGraphRegistry registry) {
			MutableBoolean mutableContainsVariable = new MutableBoolean(false);
			// Both calls share one flag, so a non-constant term map in either the predicate or the
			// class mappings marks the whole checker as variable; Sets.union gives a view over the
			// two constant sets.
			mMappedPredicates = Sets.union(extractConstants(registry.getAllMappedPredicates(), mutableContainsVariable), extractConstants(registry.getAllMappedClasses(), mutableContainsVariable));
			mContainsVariable = mutableContainsVariable.booleanValue();
		}

		/**
		 * The filter records each non-constant map as a side effect and drops it, so only
		 * constants reach the cast to ConstantTermMap; the collect call forces the stream to run,
		 * which sets the flag.
		 */
		private static Set<String> extractConstants(Set<PrimitiveTermMap> termMaps, MutableBoolean containsVariable) {
			return termMaps.stream()
					.filter(
							tm -> {
								if (tm.getType() == TermMap.TermMapType.CONSTANT)
									return true;
								containsVariable.setTrue();
								return false;
							}
					).map(tm -> Value.lex(((ConstantTermMap)tm).getConstant()))
					.collect(Collectors.toSet());
		}

		/**
		 * A term is empty only when every mapping is constant and none produces it: with constants
		 * ex:name and ex:Person, "ex:age" is empty, but a single template mapping makes every term
		 * non-empty.
		 */
		private boolean isEmpty(String term) {
			if (mContainsVariable)
				return false;
			return !mMappedPredicates.contains(term);
		}

		@Override
		public boolean isEmptyType(String type) {
			return isEmpty(type);
		}

		@Override
		public boolean isEmptyProperty(String property) {
			return isEmpty(property);
		}

		@Override
		public void close() {}
	}

	@Override
	public Optional<DataModelBuilder> generateDataModel(DataModelBuilder model, Options options) {
		// Runs only when the input format is VIRTUAL or virtual provenance is requested; otherwise
		// an empty Optional lets other connectables handle the request.
		if (options.get(DataModelGeneratorOptions.INPUT_FORMAT).equals(DataModelFormat.VIRTUAL) || options.get(DataModelGeneratorOptions.INCLUDE_PROVENANCE_VIRTUAL)) {
			// Picks graphs registered for every database ("*") or for this one, drops unavailable
			// graphs, then resolves each name to its graph through the secured registry.
			List<ExtendedVirtualGraph> vgs = mSecuredRegistry.getVirtualGraphInfos().stream()
					.filter(info -> info.getDatabase().equals("*") || info.getDatabase().equals(mDatabaseName))
					.filter(VirtualGraphInfo::isAvailable)
					.map(VirtualGraphInfo::getName)
					.map(VirtualGraph::term)
					.map(mSecuredRegistry::getGraph)
					.collect(Collectors.toList());
			VirtualGraphDataModelGenerator generator = new VirtualGraphDataModelGenerator(vgs);
			return Optional.of(generator.generate(model, options));
		}
		return Optional.empty();
	}
}
