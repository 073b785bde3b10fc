/*
 * Gathers what an optimization strategy reads (index reader, execution context, variable info,
 * cost model, plan profile, hints, term-position predicate and optimizer options) into a holder
 * with final fields, created through the nested builder. The static create and builder methods
 * start from an execution context and guess the profile from the plan root, while toBuilder and
 * the instance builder methods copy an existing context's state so a derived context can swap the
 * reader, execution context, root or costs. Option lookups fall through local options, then the
 * execution context, then the option default. Costs left unset are computed when the builder
 * builds.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.cache.TermPositionPredicate;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.service.DefaultServiceRegistry;
import com.selrobex.drasator.plan.eval.service.SPARQLService;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.RegisteredHint;

import java.util.HashMap;
import java.util.Map;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * <p>The context information necessary to execute an optimization strategy</p>
 */
public final class OptimizationContext {

	/**
	 * Read once at class load from a system property, falling back to the Aggressive config's name
	 * when the property is absent.
	 */
	static final JoinChoiceStrategy.Config JOIN_CHOICE_STRATEGY_CONFIG =
			JoinChoiceStrategy.Config.from(SystemUtil.getProperty("com.selrobex.drasator.optimization.joins.strategy",
			                                                      JoinChoiceStrategy.Config.Aggressive.name()));

    /**
     * Defines whether existential subqueries embedded in answer forms should be correlated. By
     * default they are not.
     */
    public static final Option<Boolean> CORRELATED_SUBQUERY = Option.create("correlated_subquery", false);

	private final IndexReader mReader;
	private final PlanVarInfo mPlanVarInfo;
	private final Costs mCosts;
	private final PlanProfile mProfile;
	/**
	 * Keyed by hint name; build replaces a null map with an empty one, so a built context never
	 * holds null here.
	 */
	private final Map<String, Hint<?>> mHints;
	private final ExecutionContext mExecContext;
	private final TermPositionPredicate mTermPositionPredicate;
	private final Options mOptions;

	private OptimizationContext(IndexReader theReader,
	                            ExecutionContext theExecContext,
	                            PlanVarInfo thePlanVarInfo,
	                            Costs theCosts,
	                            PlanProfile theProfile,
	                            Map<String, Hint<?>> theHints,
	                            TermPositionPredicate theTermPositionPredicate,
	                            Options theOptions) {
		// Only the execution context is checked, because getConnection, get and the builders
		// dereference it; the other arguments may be null.
		Preconditions.checkArgument(theExecContext != null, "The execution context must be set");

		mReader = theReader;
		mPlanVarInfo = thePlanVarInfo;
		mCosts = theCosts;
		mProfile = theProfile;
		mHints = theHints;
		mExecContext = theExecContext;
		mTermPositionPredicate = theTermPositionPredicate;
		mOptions = theOptions;
	}

	/**
	 * The hints map is copied, so hints added on the returned builder do not reach this context,
	 * and the existing costs are passed on, so build does not recompute them.
	 */
	public OptimizationContextBuilder toBuilder(ExecutionContext execCxt) {
		return new OptimizationContextBuilder(mReader, execCxt, mCosts)
		       .profile(mProfile)
		       .varInfo(mPlanVarInfo)
		       .hints(new HashMap<String, Hint<?>>(mHints))
		       .termPositionPredicate(mTermPositionPredicate)
		       .setAll(mOptions);
	}

	public OptimizationContextBuilder toBuilder() {
		return toBuilder(mExecContext);
	}

    /**
     * Example: an unset option named "optimizer.joins" returns the execution context's value, but
     * an unset option named "joins" returns its default even if the execution context holds a
     * value.
     */
    public <V> V get(Option<V> option) {
        if (mOptions.contains(option)) {
            return mOptions.get(option);
        }

        if (option.getName().startsWith("optimizer.")) {
            return mExecContext.get(option);
        }

        return option.getDefaultValue();
    }

    public ExecutionContext getExecutionContext() {
        return mExecContext;
    }

	public IndexReader getReader() {
		return mReader;
	}

	/**
	 * Comes from the execution context, not from the reader held here.
	 */
	public ConnectableConnection getConnection() {
		return mExecContext.getConnection();
	}

	public PlanVarInfo getPlanVarInfo() {
		return mPlanVarInfo;
	}

	public Costs getCosts() {
		return mCosts;
	}

	public PlanProfile getPlanProfile() {
		return mProfile;
	}

	public String getDatabaseName(){
	    return mExecContext.getOptions().get(ConnectionContext.DATABASE_NAME);
	}

    /**
     * Get the IDs of all named graphs that are active in {@code theScope} with respect to {@code theContext}.
     */
	public QuadContexts getActiveGraphIDs(QueryDataset.Scope theScope, QueryTerm theContext) {
	    // The cache belongs to the execution context, so every context built from the same
	    // execution context shares its lookups.
	    return getCachedActiveGraph().lookup(theScope, theContext, mReader.getMappings());
	}

	public CachedActiveGraph getCachedActiveGraph() {
	    return mExecContext.getCachedActiveGraph();
	}

	public TermPositionPredicate getTermPositionPredicate() {
		return mTermPositionPredicate;
	}

	/**
	 * Everything except the variable info is shared with this context, including the same hints
	 * map instance.
	 */
	public OptimizationContext varInfo(PlanVarInfo theInfo) {
		return new OptimizationContext(mReader, mExecContext, theInfo, mCosts, mProfile, mHints, mTermPositionPredicate, mOptions);
	}

	public Map<String, Hint<?>> getHints() {
		return mHints;
	}

	public static OptimizationContext create(ExecutionContext theExecContext) {
		OptimizationContextBuilder builder = builder(theExecContext);

        // A plan-only query overrides the guessed profile with PLAN and also records the flag in
        // the local options, so get returns it without falling through to the execution context.
        if (theExecContext.get(Plans.PLAN_QUERY)) {
            builder.profile(PlanProfile.PLAN);
            builder.set(Plans.PLAN_QUERY, true);
        }

		return builder.build();
	}

    /**
     * Costs are left null here, so build computes them from the reader and the execution context.
     */
    public static OptimizationContextBuilder builder(ExecutionContext theExecContext) {
        // Guess the Plan type
        PlanProfile aProfile = PlanProfileChecker.getPlanProfile(theExecContext.getPlan().getNode(), theExecContext.getConnection());
        return new OptimizationContextBuilder(theExecContext.getReader(), theExecContext)
                .profile(aProfile);
    }

	@VisibleForTesting
    public static OptimizationContext create(IndexConnection theConnection, Plan thePlan) {
        return OptimizationContext.create(theConnection, thePlan, Options.empty());
    }

	@VisibleForTesting
    public static OptimizationContext create(IndexConnection theConnection, Plan thePlan, Options theOptions) {
        // The given options go into the execution context rather than the optimizer options, so
        // get sees them only for names starting with "optimizer.".
        return OptimizationContext.create(theConnection.getReader(),
                                          ExecutionContext.builder(ConnectableIndex.of(theConnection), thePlan)
                                                          .serviceRegistry(new DefaultServiceRegistry(ImmutableSet.of(new SPARQLService(null))))
                                                          .activeGraphCache(CachedActiveGraph.of(thePlan.getQueryDataset()))
                                                          .setAll(theOptions)
                                                          .build());
    }

    public static OptimizationContext create(IndexReader theReader, ExecutionContext theExecContext) {
        return new OptimizationContextBuilder(theReader, theExecContext).build();
    }

    public OptimizationContextBuilder builder() {
        return builder(mReader);
    }

    /**
     * Costs are rebuilt at once for the new reader. Unlike toBuilder, the hints map is shared
     * rather than copied, and the variable info and term-position predicate are not carried over,
     * falling back to the plan's variable info and BASE.
     */
    public OptimizationContextBuilder builder(IndexReader theReader) {
        return new OptimizationContextBuilder(theReader,
                                              mExecContext,
                                              Costs.newCosts(theReader, mExecContext).build())
                .setAll(mOptions)
                .hints(mHints)
                .profile(mProfile);
    }

	public static final class OptimizationContextBuilder {

		private final IndexReader mReader;
		private       ExecutionContext mExecContext;
		private       PlanVarInfo      mVarInfo;
		private       Costs            mCosting;
		/**
		 * Used unless profile is called.
		 */
		private       PlanProfile      mProfile                 = PlanProfile.GENERAL;
		private       Map<String, Hint<?>> mHints;
		private       TermPositionPredicate mTermPositionPredicate = TermPositionPredicate.BASE;
		/**
		 * Final and created per builder; set and setAll merge into it rather than replacing it.
		 */
		private final Options                mOptions                = Options.create();

		OptimizationContextBuilder(IndexReader theReader, ExecutionContext theExecContext, Costs theCosts) {
			mReader = theReader;
			mExecContext = theExecContext;
			mCosting = theCosts;
			// Defaults to the variable info of the execution context's plan until varInfo or root
			// replaces it.
			mVarInfo = mExecContext.getPlan().getVarInfo();
		}

		public OptimizationContextBuilder(IndexReader theReader, ExecutionContext theExecContext) {
			this(theReader, theExecContext, null);
		}

		public OptimizationContextBuilder setAll(Options options) {
			mOptions.setAll(options);
			return this;
		}

		public <T> OptimizationContextBuilder set(Option<T> option, T value) {
			mOptions.set(option, value);
			return this;
		}

		public OptimizationContextBuilder root(PlanNode root, PlanVarInfo varInfo) {
			mVarInfo = varInfo;
			// The execution context is copied for a new plan that keeps the old query dataset, so
			// later reads of the plan see the new root; costs already set are not reset.
			mExecContext = mExecContext.copyFor(Plan.create(root, mExecContext.getPlan().getQueryDataset(), varInfo));
			return this;
		}

		public OptimizationContextBuilder costs(Costs theCostingContext) {
			mCosting = theCostingContext;
			return this;
		}

		public OptimizationContextBuilder profile(PlanProfile theProfile) {
			mProfile = theProfile;
			return this;
		}

		public OptimizationContextBuilder varInfo(PlanVarInfo theVarInfo) {
			mVarInfo = theVarInfo;
			return this;
		}

		public OptimizationContextBuilder termPositionPredicate(TermPositionPredicate thePredicate) {
			mTermPositionPredicate = thePredicate;
			return this;
		}

		public <T> OptimizationContextBuilder hint(RegisteredHint<T> theHint, T theValue) {
			// Created lazily; if hints was called first, entries are added to the map passed
			// there.
			if (mHints == null) {
				mHints = Maps.newHashMap();
			}
			mHints.put(theHint.name(), theHint.create(theValue));
			return this;
		}

		public OptimizationContextBuilder hints(Map<String, Hint<?>> hints) {
			mHints = hints;
			return this;
		}

		public OptimizationContext build() {
			if (mCosting == null) {
				// Costs use the variable info of the execution context's plan, not mVarInfo, so a
				// varInfo call without root does not affect costing.
				mCosting = Costs.newCosts(mReader, mExecContext).info(mExecContext.getPlan().getVarInfo()).build();
			}
			// A fresh empty map stands in for missing hints, so callers of getHints need no null
			// check.
			return new OptimizationContext(mReader, mExecContext, mVarInfo, mCosting, mProfile, mHints == null ?
			                                                                                    Maps.<String, Hint<?>>newHashMap() : mHints,
			                               mTermPositionPredicate,
			                               mOptions);
		}
	}
}
