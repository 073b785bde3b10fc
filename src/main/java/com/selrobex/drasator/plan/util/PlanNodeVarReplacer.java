/*
 * Rewrites a query plan tree by substituting query terms, both variables and constants, from a
 * term-to-term map that is filled through the fluent setters var, constant, term, vars and terms.
 * replace walks the tree with the TransformingPlanNodeVisitor machinery, and each transform
 * override rebuilds one node kind. Where a replacement would lose a binding or an equality, the
 * overrides wrap the node in bind or filter nodes. The chosen ReplacementSemantics changes how
 * bindings, projections and zero-length paths are rebuilt. Several overrides swap mTermMapping,
 * mInsertBind or the parent tracking for the span of a subtree and then restore them, so one
 * instance carries mutable state through a whole traversal.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphFilters;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.Services;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.DefaultCompare;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Replaces variables in different positions of the tree according to the supplied variable replacement map
 * 
 */
public class PlanNodeVarReplacer extends TransformingPlanNodeVisitor {

	/**
	 * Both predicates are used only by term() to spot a constant-to-variable or
	 * variable-to-constant replacement.
	 */
	private static final Predicate<QueryTerm> CONST_EXPR = e -> e instanceof Constant;
	private static final Predicate<QueryTerm> VAR_EXPR = even -> even instanceof Variable;
	/**
	 * A projection whose ancestors are all of these kinds counts as top-level in
	 * transform(ProjectionPlanNode), which then also keeps the old output names.
	 */
	private static final EnumSet<PlanNodeType> TOP_PLAN_NODES = EnumSet.of(PlanNodeType.Slice, PlanNodeType.Distinct, PlanNodeType.Reduced, PlanNodeType.Order);
	/**
	 * The active replacement map. Overrides reassign it to filtered views or copies while they
	 * visit a subtree and then put the previous map back, so code reading it mid-traversal sees
	 * the narrowed map.
	 */
	private Map<QueryTerm, QueryTerm> mTermMapping;
	/**
	 * Reads mTermMapping at call time, so it follows every temporary swap of the map.
	 */
	private final VariableReplacer mVarReplacer;
	
	/**
	 * Set once any constant maps to a variable or any variable maps to a constant, and cleared
	 * only by reset(). While set, join keys, sort types and property path evaluation info are
	 * discarded, because the planned order may no longer hold.
	 */
	private boolean mResetPlanning;

	
	public PlanNodeVarReplacer() {
        super();
        mTermMapping = Maps.newHashMap();
        mVarReplacer = new VariableReplacer();

    }
	
	/**
	 * The given map is used as is, not copied, so later term() calls on the copy write into the
	 * caller's map. The handler and mRoot are not carried over, so the copy starts with the no-op
	 * handler and an empty root.
	 */
	private PlanNodeVarReplacer(PlanNodeVarReplacer thePlanNodeVarReplacer, Map<QueryTerm, QueryTerm> theMap) {
        mTermMapping = theMap;
        mVarReplacer = new VariableReplacer();
        mResetPlanning = thePlanNodeVarReplacer.mResetPlanning;
        mAllScopes = thePlanNodeVarReplacer.mAllScopes;
        mInsertBind = thePlanNodeVarReplacer.mInsertBind;
        mTopProjection = thePlanNodeVarReplacer.mTopProjection;
        mFilterConstants = thePlanNodeVarReplacer.mFilterConstants;
        mReplacement = thePlanNodeVarReplacer.mReplacement;
    }
	
	public static PlanNodeVarReplacer create() {
		return new PlanNodeVarReplacer();
	}
	
	/**
	 * When false, each projection narrows the mapping to its projected variables plus all
	 * constants, so inner scopes with their own names are left alone.
	 */
	private boolean mAllScopes = false;

	/**
	 * If {@code true}, a top {@link BindPlanNode} will be added for variables that
	 * are replaced. 
	 */
	private boolean mInsertBind = true;

	/**
	 * Set when a top-level projection was met; no top {@link BindPlanNode} is added then.
	 */
	private boolean mTopProjection = false;

    /** If {@code true}, unsatisfiable constant bindings are dropped instead of being filtered */
    private boolean mFilterConstants = true;

    /**
     * Chooses how bindings, projections and zero-length paths are rebuilt; the default rewrites
     * terms in place.
     */
    private ReplacementSemantics mReplacement = ReplacementSemantics.Substitution;
	
	/**
	 * Called when a service cannot be used after replacement, or when a logical service rejects
	 * constant replacement; it does nothing by default.
	 */
	private Runnable mHandleNonReusableServiceReplaced = () -> {};

	/**
	 * Resolves no IRI, so a constant service term handled by this instance ends in an
	 * unrecognized-service error, or in an empty result when the service node is silent.
	 */
	private final Function<IRI, Optional<Service>> mServiceResolver = iri -> Optional.empty();

	private final GraphFilter mGraphFilter = GraphFilters.allowAll();

	/**
	 * The tree passed to the latest replace() call; property path rewriting takes the largest
	 * variable in it to mint a fresh variable.
	 */
	private PlanNode mRoot = PlanNodes.empty();
	
	/**
	 * Setup the replacer to perform substitution.
	 */
	public PlanNodeVarReplacer substitute() {
		  mReplacement = ReplacementSemantics.Substitution;

		return this;
	}

	/**
	 * Setup the replacer to perform a join with replacements.
	 */
	public PlanNodeVarReplacer join() {
		mReplacement = ReplacementSemantics.Join;
		
		return this;
	}

	/**
	 * Setup the replacer to perform a filter with replacements.
	 */
	public PlanNodeVarReplacer filter() {
		mReplacement = ReplacementSemantics.Filter;
		
		return this;
	}

    /**
     * Define a handler to be called when a service subquery in the tree is replaced into a node that
     * does not support being reused in another join.
     */
    public PlanNodeVarReplacer nonReusableServiceReplacedHandler(Runnable theHandler) {
        // The handler is only run, never stored elsewhere, and replaces any earlier one.
        mHandleNonReusableServiceReplaced = theHandler;

        return this;
    }

	/**
	 * Returns the replacement for the given term, or {@code null} if it is unmapped.
	 */
    public QueryTerm getReplacement(QueryTerm theFrom) {
		return mTermMapping.get(theFrom);
	}
	
    /**
     * Flags are copied but the map is shared by reference; see the private constructor.
     */
    public PlanNodeVarReplacer copy(Map<QueryTerm, QueryTerm> replacements) {
        return new PlanNodeVarReplacer(this, replacements);
    }

    /**
     * Returns the live map, so changes made through it affect later replacements directly and
     * bypass the mResetPlanning check in term().
     */
    public Map<QueryTerm, QueryTerm> getReplacementMap() {
        return mTermMapping;
    }

    public ReplacementSemantics getReplacementSemantics() {
        return mReplacement;
    }

    /**
     * Preserve constants in the replacement map and when transforming a plan.
     */
    public PlanNodeVarReplacer preserveConstants() {
        // Values nodes then keep mismatching rows under an equality filter instead of dropping
        // them, and an unusable service keeps its original node instead of becoming empty.
        mFilterConstants = false;
        return this;
    }

    /**
     * Clears the map, planning flags and root, but keeps the semantics, mAllScopes, mInsertBind
     * and the service handler as they were.
     */
    public PlanNodeVarReplacer reset() {
		mTermMapping.clear();
		mResetPlanning = false;
		mTopProjection = false;
		mFilterConstants = true;
		mRoot = PlanNodes.empty();
		return this;
	}
	
	/**
	 * Returns the variables that are in the replacer map.
	 */
    public Map<QueryTerm, QueryTerm> getTerms() {
		return mTermMapping;
	}
	
	/**
	 * Add a replacement for the given variable
	 * 
	 * @param theFrom variable to be replaced
	 * @param theTo replacement expression
	 */
    public PlanNodeVarReplacer var(int theFrom, QueryTerm theTo) {
        // Non-positive variable ids are ignored: var(0, x) returns this replacer without adding
        // any mapping.
        if (theFrom <= 0) {
            return this;
        }
        return term(Expressions.variable(theFrom), theTo);
    }

    /**
     * Add a replacement for the given constant
     *
     * @param theFrom constant to be replaced
     * @param theTo   replacement expression
     */
    public PlanNodeVarReplacer constant(Value theFrom, QueryTerm theTo) {
        return term(Expressions.constant(theFrom), theTo);
    }

    /**
     * Replace query terms.
     *
     * @param theFrom term to replace
     * @param theTo replacement term
     */
    public PlanNodeVarReplacer term(QueryTerm theFrom, QueryTerm theTo) {
        // A second mapping for the same key overwrites the first.
        mTermMapping.put(theFrom, theTo);
        // The flag is or-ed in, so it stays set once any mapping swaps a variable and a constant.
        // For example term(?1, c) sets it, while term(?1, ?2) alone does not.
        mResetPlanning |=
                (CONST_EXPR.test(theFrom) && VAR_EXPR.test(theTo)) ||
                        (VAR_EXPR.test(theFrom) && CONST_EXPR.test(theTo));
        return this;
    }

	/**
	 * Add a set of variable -> replacement expressions
	 */
    public PlanNodeVarReplacer vars(Map<Integer, ? extends QueryTerm> theVarMapping) {
        // Each integer key becomes a variable term and goes through term(), so the planning-reset
        // check runs for each entry.
        theVarMapping.forEach((k, v) -> term(Expressions.variable(k), v));
		return this;
	}
	
	/**
	 * Add a set of variable -> replacement expressions
	 */
    public PlanNodeVarReplacer terms(Map<QueryTerm, ? extends QueryTerm> theVarMapping) {
        theVarMapping.forEach(this::term);
		return this;
	}
	
	/**
	 * If {@code true}, apply variable replacement everywhere, including sub-queries that may alias
	 * variable names.
	 */
	public PlanNodeVarReplacer allScopes(boolean theAllScopes) {
		mAllScopes = theAllScopes;
		
		return this;
	}
	
	/**
	 * If {@code true}, add a binding when the original variable was not routed
	 */
	public PlanNodeVarReplacer insertBind(boolean theInsertBind) {
		mInsertBind = theInsertBind;
		
		return this;
	}

	public boolean isInsertBind() {
		return mInsertBind;
	}

	/**
	 * Replace all variables according to the configuration of this replacer
	 */
    public PlanNode replace(PlanNode theNode) throws InvalidTermReplacement {
		
		// With no mappings the input node is returned as is, and mRoot is not updated.
		if (mTermMapping.isEmpty()) {
			return theNode;
		}
		
		// Nested calls from the bind and unnest transforms also pass through here, so they
		// reassign mRoot and mTopProjection for their own subtree.
		mRoot = theNode;
		mTopProjection = false;
		PlanNode aNode = TransformingPlanNodeVisitor.transform(theNode,this);
		// A variable used by the input tree but absent from the rewritten tree gets a top bind.
		// For example, with ?1 mapped to constant c, a scan over ?1 becomes a scan over c, and
		// Bind(?1 := c) keeps ?1 in the output.
		return !mTopProjection && mInsertBind ? bindVars(aNode, theNode.getAllVars()) : aNode;
	}

    /**
     * Binds each mapped variable that was in theAllVars but no longer appears in the rewritten
     * node.
     */
    private PlanNode bindVars(PlanNode theNode, Set<Integer> theAllVars) {
        return bindReplacedVars(theNode, v -> theAllVars.contains(v) && !theNode.getAllVars().contains(v));
	}

    /**
     * Guava's filterKeys gives live views, so these follow both later additions and any swap of
     * mTermMapping made before the call.
     */
    private Map<QueryTerm, QueryTerm> varMapping() {
        return Maps.filterKeys(mTermMapping, QueryTerm::isVariable);
    }

    private Map<QueryTerm, QueryTerm> constantMapping() {
        return Maps.filterKeys(mTermMapping, QueryTerm::isConstant);
    }

	public PlanNode bindReplacedVars(PlanNode theNode, Predicate<Integer> theVarFilter) {
        // Only variable mappings whose variable id passes the filter are bound; an empty selection
        // returns the node unchanged.
        var aAssuredBindings = Maps.filterKeys(varMapping(), from -> theVarFilter.test(from.getName()));

		if (aAssuredBindings.isEmpty()) {
			return theNode;
		}
		else {
            return bindVariables(theNode, aAssuredBindings);
		}
	}

    /**
     * Each entry binds the source variable's id to its replacement term, on top of theArg.
     */
    private BindPlanNode bindVariables(PlanNode theArg, Map<QueryTerm, QueryTerm> theBindings) {
        BindPlanNode.BindPlanNodeBuilder aBuilder = PlanNodes.bind()
                .arg(theArg);

		theBindings.forEach((from, to) -> {
            aBuilder.bindTo(from.getName(), to);
		});
		return aBuilder.build();
	}
	
	/**
	 * Passes an empty set of argument variables, so under Join semantics no variable in the
	 * expression is replaced; only constants are.
	 */
	public Expression transformExpression(Expression theExpr) {
        return transformExpression(theExpr, Collections.emptySet(), mTermMapping);
	}

    public Expression transformExpression(Expression theExpr, Set<Integer> theArgsVars) {
        return transformExpression(theExpr, theArgsVars, mTermMapping);
    }

	@Override
	protected PlanNode transform(BindPlanNode theNode) {
		FilterBuilder aFilterBuilder = new FilterBuilder();
		BindPlanNode.BindPlanNodeBuilder aBuilder = PlanNodes.bind();
		ImmutableMap.Builder<Integer, Expression> aBindBuilder = ImmutableMap.builder();
		ImmutableMap.Builder<Integer, Expression> aPostBindings = ImmutableMap.builder();
        // Created lazily as a full copy of the mapping, only when a constant has to be pushed down
        // into the argument.
        Map<QueryTerm, QueryTerm> aExtendedReplacement = null;
		
		for (Map.Entry<Integer, Expression> aEntry : theNode.getBindings().entrySet()) {
			int aVar = aEntry.getKey();
			Expression aSource = aEntry.getValue();
			
			QueryTerm aInlinedInTarget = getReplacement(Expressions.variable(aVar), aExtendedReplacement, mTermMapping);
			if (aInlinedInTarget != null) {
				// The target already maps to exactly its source, as in BIND(c AS ?3) with ?3
				// mapped to c, so the binding is kept unchanged and its source is not rewritten.
				if (aSource.equals(aInlinedInTarget)) {
					aBindBuilder.put(aVar, aSource);
					continue;
				}
				// Case BIND(?2 AS ?3) with ?3 mapped to constant c, where ?2 comes from the
				// argument, ?3 does not, and ?2 is unmapped. ?2 is then mapped to c for the
				// argument. Without a top bind, ?2 is also bound to c here so it stays visible.
				if (!theNode.getArg().getAllVars().contains(aVar) &&
					Expressions.isVariable(aSource) &&
					Expressions.isConstant(aInlinedInTarget) &&
					getReplacement(aSource, aExtendedReplacement, mTermMapping) == null &&
					theNode.getArg().getAllVars().contains(((Variable) aSource).getName())) {
					if (aExtendedReplacement == null) {
						aExtendedReplacement = Maps.newHashMap(mTermMapping);
					}
					aExtendedReplacement.put((Variable) aSource, aInlinedInTarget);
					if (!mInsertBind) {
                        aBindBuilder.put(((Variable)aSource).getName(), aInlinedInTarget);
					}
				}
				else {
					// A variable target not bound elsewhere in this node simply renames the
					// binding, for example ?3 mapped to ?5 makes it bind ?5. If ?5 is also a key
					// of this bind, both are kept and an equality filter ties them.
					if (Expressions.isVariable(aInlinedInTarget)) {
						Variable aTargetVar = (Variable) aInlinedInTarget;
						if (!theNode.getBindings().containsKey(aTargetVar.getName())) {
							aVar = aTargetVar.getName();
						}
						else {
							aFilterBuilder.add(Expressions.eq(aTargetVar, Expressions.variable(aVar)));
						}
					}
					else if (Expressions.isConstant(aSource)) {
						aFilterBuilder.add(Expressions.eq(aInlinedInTarget, aSource));
					}
					else {
						// the variable target is set outside of the bind or sub-tree
						aFilterBuilder.add(Expressions.eq(aInlinedInTarget, Expressions.variable(aVar)));
					}
				}
			}
			
			
			// The source is rewritten with the extended map when one exists. Only variables
			// assured by the argument count under Join semantics.
			Expression aReplacedSource = aExtendedReplacement != null ? transformExpression(aSource, theNode.getArg().getAssuredVars(), aExtendedReplacement) : transformExpression(aSource, theNode.getArg().getAssuredVars());
			switch (mReplacement) {
				case Substitution:
				case Filter:
					aBindBuilder.put(aVar, aReplacedSource);
					break;
				case Join:
					// Under Join, mapped source variables that the argument does not assure are
					// bound after the node's own bindings, since the rewritten expression will not
					// replace them.
					for (int aSourceVar : CollectVariables.vars(aSource)) {
						Variable aSourceVariable = Expressions.variable(aSourceVar);
						Expression aInlined = mTermMapping.get(aSourceVariable);
						if (aInlined != null && !theNode.getArg().getAssuredVars().contains(aSourceVar)) {
							aPostBindings.put(aSourceVar, aInlined);
						}
					}
					aBindBuilder.put(aVar, transformExpression(aSource, theNode.getArg().getAssuredVars(), mTermMapping));
					break;
			}

		}
		
		// Adds bindings for mapped variables that the node exposes but neither its argument
		// produces nor its own bindings define.
		if (mInsertBind) {
			varMapping().forEach((aMappedVar, aTarget) -> {
				if (!theNode.getArg().getAllVars().contains(aMappedVar.getName())) {
                    if (!theNode.getBindings().containsKey(aMappedVar.getName()) && theNode.getAllVars().contains(aMappedVar.getName())) {
                        aBindBuilder.put(aMappedVar.getName(), aTarget);
					}
				}
			});
		}
		aBuilder.bindAll(aBindBuilder.build())
				.bindAll(aPostBindings.build())
				.arg(transformArgWithMapping(aExtendedReplacement, theNode.getArg()));
		
		// The sort type is kept only when no sort key is renamed and planning was not reset.
		if (!shouldResetSortType(theNode)) {
			aBuilder.sortType(theNode.getSortType());
		}
		return aFilterBuilder.build(aBuilder.build());
	}

    /**
     * When the extended map exists it is a full copy of the base map, so no fallback lookup is
     * needed.
     */
    private QueryTerm getReplacement(Expression theSource, Map<?, QueryTerm> theExtendedReplacement, Map<?, QueryTerm> theReplacement) {
        return theExtendedReplacement != null ? theExtendedReplacement.get(theSource) : theReplacement.get(theSource);
    }

	/**
	 * A null map means the current mapping is used; otherwise the swap is undone in finally, even
	 * when replace throws.
	 */
	protected PlanNode transformArgWithMapping(Map<QueryTerm, QueryTerm> theMapping, PlanNode theNode) {
		if (theMapping == null) {
			return replace(theNode);
		}
		else {
			Map<QueryTerm, QueryTerm> aPreviousMap = mTermMapping;
			mTermMapping = theMapping;
			try {
				return replace(theNode);
			}
			finally {
				mTermMapping = aPreviousMap;
			}
		}
	}

	/**
	 * Works on a copy of the expression, so the input is left untouched; an empty map returns the
	 * original instance.
	 */
	private Expression transformExpression(Expression theExpression, Set<Integer> theArgsVars, Map<QueryTerm, QueryTerm> theReplacement) {
		if (theReplacement.isEmpty()) {
			return theExpression;
		}
		ParentAwareExpressionVisitor aVisitor = new ParentAwareExpressionVisitor() {
			
			@Override
			public void visit(Exists theExpr) {
				// The EXISTS pattern is transformed with this replacer's current mTermMapping, not
				// with theReplacement passed to this method.
				getParent().replaceArg(theExpr, theExpr.copyForPattern(TransformingPlanNodeVisitor.transform(theExpr.getNode(), PlanNodeVarReplacer.this)));
			}
			
			@Override
			public void visit(Variable theVar) {
				QueryTerm aExpr = theReplacement.get(theVar);
				// Under Join semantics a variable is replaced only when the argument assures it;
				// under other semantics every mapped variable is replaced.
				if (aExpr != null && 
				    (mReplacement != ReplacementSemantics.Join || theArgsVars.contains(theVar.getName()))) {
					getParent().replaceArg(theVar, aExpr);
				}
			}
			
			@Override
			public void visit(Constant theConstant) {
				// Mapped constants are replaced whatever the semantics.
				QueryTerm aExpr = theReplacement.get(theConstant);
				if (aExpr != null) {
					getParent().replaceArg(theConstant, aExpr);
				}
			}
		};
		
		return Expressions.apply(theExpression.copy(), aVisitor);
	}

    @Override
    protected PlanNode transform(PropertyPathPlanNode theNode) {
        QueryTerm aNewStart = mVarReplacer.apply(theNode.getPathStart());
        QueryTerm aNewEnd = mVarReplacer.apply(theNode.getPathEnd());
        QueryTerm aNewContext = mVarReplacer.apply(theNode.getContext());
        // Identity comparison works because the variable replacer returns the same instance for
        // unmapped terms, and returns copies for mapped constants.
        boolean aSameTerms = aNewStart == theNode.getPathStart() && aNewEnd == theNode.getPathEnd() && aNewContext == theNode.getContext();

        var aEvalInfo = theNode.getEvaluationInfo();
        // The node is returned unchanged only when no term changed, no constant is mapped, and
        // neither the start-node pattern nor the node uses any mapped variable id.
        if (aSameTerms && constantMapping().isEmpty() &&
                (aEvalInfo.getPathStartNodes() == null || mTermMapping.keySet().stream().noneMatch(v -> theNode.getEvaluationInfo().getPathStartNodes().getAllVars().contains(v.getName()))) &&
                mTermMapping.keySet().stream().noneMatch(v -> theNode.getAllVars().contains(v.getName()))) {
            return theNode;
        }

        PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder()
                .context(aNewContext);
        PlanNode aStartPattern = null;

        // a filter is necessary if the start and end of the path became the same term
        var aFilter = new FilterBuilder();
        Variable aFresh = null;
        // If ?1 and ?2 both map to c, the start is kept as ?1 with filter sameTerm(?1, c), so the
        // path still runs between two different terms.
        if (termsEqual(aNewStart, aNewEnd)) {
            if (theNode.getPathStart().isVariable() && !theNode.getPathStart().equals(aNewStart)) {
                aFilter.add(Expressions.sameTerm(theNode.getPathStart(), aNewStart));
                aNewStart = theNode.getPathStart();
            } else if (theNode.getPathEnd().isVariable() && !theNode.getPathEnd().equals(aNewEnd)) {
                aFilter.add(Expressions.sameTerm(theNode.getPathEnd(), aNewEnd));
                aNewEnd = theNode.getPathEnd();
            } else {
                // both start and end are constants but they referred to the same identifier
                assert !theNode.getPathStart().equals(theNode.getPathEnd()) : theNode.getPathStart() + " " + theNode.getPathEnd();
                // plan and evaluate the property path with a fresh end variable and then filter
                aFresh = Expressions.variable(mRoot.getAllVars().stream().max(Comparator.naturalOrder()).orElse(0) + 1);
                aFilter.add(Expressions.sameTerm(aFresh, aNewEnd));
                aNewEnd = aFresh;
                aEvalInfo = PropertyPathEvaluationInfo.DEFAULT;
                aBuilder.evaluationInfo(aEvalInfo);
            }
        }
        // The start-node pattern is rewritten with the same replacer and the current mapping.
        if (aEvalInfo.getPathStartNodes() != null) {
            aStartPattern = transform(aEvalInfo.getPathStartNodes(), this);

        }

        // When the evaluation info is kept, the rewritten start pattern is stored in it and
        // aStartPattern is cleared so it is not also joined on top.
        if (!aSameTerms && mResetPlanning) {
            // terms replacement can affect reordering of eval info. reset back the evaluation info
            aEvalInfo = PropertyPathEvaluationInfo.DEFAULT;
            aBuilder = aBuilder.evaluationInfo(aEvalInfo);
        } else {
            aBuilder = aBuilder.evaluationInfo(aEvalInfo.toBuilder()
                    .startPattern(aStartPattern)
                    .build());
            aStartPattern = null;
        }
        // A zero-length match needs the start bound to a real node. A variable start mapped to a
        // constant therefore keeps the variable, and the constant feeds in as a one-row start
        // pattern. The second branch does the same for the end and marks the evaluation as
        // reversed.
        if (theNode.getMinLength() == 0 && mReplacement != ReplacementSemantics.Substitution) {
            if (theNode.getPathStart().isVariable() && aNewStart.isConstant() && aNewEnd.isVariable()) {
                assert aEvalInfo == PropertyPathEvaluationInfo.DEFAULT : "Evaluation info must have been reset";
                aBuilder = aBuilder.evaluationInfo(PropertyPathEvaluationInfo.DEFAULT.toBuilder()
                        .startPattern(bindTo(aNewStart, theNode.getPathStart().getName()))
                        .build());
                // restore the original start
                aNewStart = theNode.getPathStart();
            }
            if (theNode.getPathEnd().isVariable() && aNewEnd.isConstant() && aNewStart.isVariable()) {
                assert aEvalInfo == PropertyPathEvaluationInfo.DEFAULT : "Evaluation info must have been reset";
                aBuilder = aBuilder.evaluationInfo(PropertyPathEvaluationInfo.DEFAULT.toBuilder()
                        .startPattern(bindTo(aNewEnd, theNode.getPathEnd().getName()))
                        .reversed(true)
                        .build());
                // restore the original end
                aNewEnd = theNode.getPathEnd();
            }
        }
        // The path body is rewritten with the start and end forced to their final terms.
        aBuilder = aBuilder.pathStart(aNewStart)
                .pathEnd(aNewEnd)
                .path(replaceInPath(theNode, aNewStart, aNewEnd));

        return finishPropertyPathReplacement(aBuilder.build(), aFilter, aFresh, aStartPattern);
    }

    /**
     * Two constants are compared by index when neither index is -3; otherwise their underlying
     * values are compared. All other pairs use equals.
     */
    private boolean termsEqual(QueryTerm first, QueryTerm second) {
        if (first.isConstant() && second.isConstant()) {
            if (first.getIndex() != -3 && second.getIndex() != -3) {
                return first.getIndex() == second.getIndex();
            }
            return Objects.equals(first.getValue().value(), second.getValue().value());
        }
        return first.equals(second);
    }


    /**
     * Layers the result as follows: the filter over the path, then a scope joining the kept start
     * pattern, then a projection that drops the fresh variable so it never leaks to the parent.
     */
    private PlanNode finishPropertyPathReplacement(PropertyPathPlanNode pp, FilterBuilder filterBuilder, Variable auxVar, PlanNode joinedPattern) {
        PlanNode filtered = filterBuilder.isEmpty() ? pp : PlanNodes.filter(filterBuilder.mExpression, pp);
        PlanNode joined = joinedPattern == null ? filtered : PlanNodes.scopeOf(filtered, joinedPattern);
        return auxVar == null ? joined : PlanNodes.projection(Projection.project(Sets.difference(pp.getAllVars(), Collections.singleton(auxVar.getName()))), joined);
    }

    /**
     * The path body is rewritten without top binds, using a copy of the map where the original
     * start and end map to the final terms. The copy is made only if the existing entries are not
     * those exact instances.
     */
    private PlanNode replaceInPath(PropertyPathPlanNode node, QueryTerm start, QueryTerm end) {
        var old = mTermMapping;
        boolean insertBind = mInsertBind;
        mInsertBind = false;
        if (mTermMapping.get(node.getPathStart()) != start ||
                mTermMapping.get(node.getPathEnd()) != end) {
            mTermMapping = new HashMap<>(mTermMapping);
            mTermMapping.put(node.getPathStart(), start);
            mTermMapping.put(node.getPathEnd(), end);
        }
        var result = transform(node.getPath(), this);
        mInsertBind = insertBind;
        mTermMapping = old;
        return result;
    }

    /**
     * Produces a single row binding theVar to the constant, over the one-row singleton node.
     */
    private PlanNode bindTo(QueryTerm theConstant, int theVar) {
        return PlanNodes.bind()
                .bindTo(theVar, theConstant)
                .arg(PlanNodes.singleton())
                .build();
    }

    @Override
	protected PlanNode transform(PathPlanNode theNode) {
		PathTerminalVisitor<PathTerminal> aTerminalReplacer = new PathTerminalReplacer();
		
		PathPlanNode.PathPlanNodeBuilder aBuilder = theNode.toBuilder();
		this.currentParent(theNode);
		
        var aMapping = mTermMapping;
        mTermMapping = Maps.filterEntries(mTermMapping, theEntry -> {
            int aKeyName = theEntry.getKey().getName();
            if (aKeyName == theNode.getPathStart().getVariable() ||
                    aKeyName == theNode.getPathEnd().getVariable()) {
                return theEntry.getValue().isVariable();
            }
            return true;
        });
        
		PlanNode aPath = TransformingPlanNodeVisitor.transform(theNode.getPath(), this);
        mTermMapping = aMapping;
		
		// Body variables that vanished in the rewrite are rebound over the body so the terminals
		// can still join on them.
		aBuilder = aBuilder.path(bindVars(aPath, theNode.getPath().getAllVars()))
						   .pathStart(theNode.getPathStart().accept(aTerminalReplacer))
						   .pathEnd(theNode.getPathEnd().accept(aTerminalReplacer));
		this.resetParent();
		
		return aBuilder.build();
    }

	@Override
	protected PlanNode transform(ReasoningPlanNode theNode) {
		ReasoningNodeBuilder aBuilder = theNode.toBuilder();
		this.unaryVisit(theNode, aBuilder);

		// Lists.transform gives a lazy view, so each term goes through the variable replacer when
		// it is read.
		return aBuilder.terms(Lists.transform(theNode.getTerms(), mVarReplacer))
					   .build();
	}

	@Override
	protected PlanNode transform(JoinPlanNode theNode) {
		JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
		if (theNode.getConstraint() != null) {
			Expression aConstrained = transformExpression(theNode.getConstraint(), theNode.getAssuredVars());
			aBuilder.constraint(aConstrained);
		}
		this.binaryVisit(theNode, aBuilder);
		
		// A variable/constant swap invalidates the planned join key, so the join falls back to a
		// nested loop without one.
		if (mResetPlanning) {
			aBuilder.joinKey(-1)
				    .nestedLoop();
		}
		if (aBuilder.isOuter()) {
            // In an outer join, mapped variables assured only by the right side are bound on the
            // right, so they remain optional and are not forced into left rows.
            var aOptionalBindings = Maps.filterKeys(varMapping(), v -> !theNode.getLeft().getAssuredVars().contains(v.getName()) && theNode.getRight().getAssuredVars().contains(v.getName()));
			if (!aOptionalBindings.isEmpty() && mInsertBind) {
				aBuilder.right(bindVariables(aBuilder.getRight(), aOptionalBindings));
			}
			
			// if a filter references vars bound in neither side we need to insert a bind on top.
			if (theNode.getConstraint() != null) {
                // Mapped variables that appear in neither side but still in the join get bound
                // above the whole join.
                var aUnboundBindings = Maps.filterKeys(varMapping(), v -> !theNode.getLeft().getAllVars().contains(v.getName()) && !theNode.getRight().getAllVars().contains(v.getName()) && theNode.getAllVars().contains(v.getName()));
				if (!aUnboundBindings.isEmpty() && mInsertBind) {
					return bindVariables(aBuilder.build(), aUnboundBindings);
				}
			}
		}
		
		return aBuilder.build();
	}

	@Override
	protected PlanNode transform(FilterPlanNode theNode) {
		FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
		this.unaryVisit(theNode, aBuilder);
		// The constraint is rewritten after the argument. Under Join semantics only the filter's
		// assured variables are replaced.
		aBuilder.constraint(transformExpression(theNode.getConstraint(), theNode.getAssuredVars()));
		
		if (mInsertBind) {
			// Mapped variables that the filter exposes but its argument does not produce are bound
			// on top.
			Map<QueryTerm, QueryTerm> aUnboundBindings = Maps.filterKeys(varMapping(), v -> !theNode.getArg().getAllVars().contains(v.getName()) && theNode.getAllVars().contains(v.getName()));
			if (!aUnboundBindings.isEmpty()) {
				return bindVariables(aBuilder.build(), aUnboundBindings);
			}
		}
		
		return aBuilder.build();
	}
	
	@Override
	protected PlanNode transform(ModifyPlanNode theNode) {
        // Templates are rewritten first under a narrowed map; see transformDeleteAndInsert.
        ModifyPlanNode.ModifyPlanNodeBuilder aBuilder = transformDeleteAndInsert(theNode);
		PlanNode aWhere = transform(theNode.getWhere(), this);
		// WHERE variables dropped by the rewrite are rebound over the WHERE, so the templates can
		// keep their original names.
		return aBuilder.where(bindVars(aWhere, theNode.getWhere().getAllVars())).build();
	}

    @Override
    protected ModifyPlanNode.ModifyPlanNodeBuilder transformDeleteAndInsert(ModifyPlanNode node) {
        var termMap = mTermMapping;
        // Only variables absent from the WHERE clause are replaced in the delete and insert
        // templates; the swap is undone in finally.
        mTermMapping = Maps.filterKeys(mTermMapping, key -> key.isVariable() && !node.getWhere().getAllVars().contains(key.getName()));
        try {
            return super.transformDeleteAndInsert(node);
        } finally {
            mTermMapping = termMap;
        }
    }

    @Override
	protected PlanNode transform(OrderPlanNode theNode) {
		OrderPlanNode.OrderPlanNodeBuilder aBuilder = theNode.toBuilder();
		this.unaryVisit(theNode, aBuilder);
		List<OrderBy> aNewOrders = Lists.newArrayList();
		for (OrderBy aOrder : theNode.getOrder()) {
			// An order key that becomes a constant cannot affect the order and is dropped. If
			// every key is dropped, the sort node is removed and its argument returned.
			Expression aExpr = transformExpression(aOrder.getExpression(), theNode.getAssuredVars());
			if (!Expressions.isConstant(aExpr)) {
				aNewOrders.add(aOrder.isAscending() ? OrderBy.asc(aExpr) : OrderBy.desc(aExpr));
			}
		}
		return aNewOrders.isEmpty() ? aBuilder.getArg() : aBuilder.orderBy(aNewOrders).build();
	}

	
	/**
	 * For a single projection with renames or expressions, moves each non-identity element into a
	 * bind below the projection and projects just the targets. For example, (?1 AS ?5) becomes
	 * Bind(?5 := ?1) under projection ?5.
	 */
	private ProjectionPlanNode simplifyProjection(ProjectionPlanNode theNode) {
		Projection aProjection = theNode.getProjection();
		if (aProjection.isMultiplexed()) {
			return theNode;
		}
		
		ProjectionPlanNode.ProjectionPlanNodeBuilder aBuilder = theNode.toBuilder();
		
		ImmutableList.Builder<ProjectionElement> aProjBuilder = ImmutableList.builder();
		BindPlanNode.BindPlanNodeBuilder aBindBuilder = PlanNodes.bind()
													 .arg(theNode.getArg());
		for (ProjectionElement aProjElement : aProjection.iterator().next()) {
			Expression aSource = aProjElement.getProjectionSource();
			if (!(Expressions.isVariable(aSource) && ((Variable) aSource).getName() == aProjElement.getProjectionTarget())) {
				aBindBuilder.bindTo(aProjElement.getProjectionTarget(), aSource);
			}
			aProjBuilder.add(ProjectionElement.of(aProjElement.getProjectionTarget()));
		}
		
		// With only identity elements nothing changes and the node is returned as is.
		if (aBindBuilder.getBindings().isEmpty()) {
			return theNode;
		}
		// The bind keeps only those sort keys, derived from its bindings and the argument's order,
		// that the projection's sort type accepts.
		if (!shouldResetSortType(theNode)) {
			final var aBindSortType = SortTypeUtils.forBind(aBindBuilder.getBindings(), theNode.getArg().getSortType());
            aBindBuilder.sortType(SortType.by(aBindSortType.getSortKeys().stream()
                    .filter(k -> theNode.getSortType().isCompatible(k))
                    .collect(ImmutableSet.toImmutableSet())));
			aBuilder.sortType(theNode.getSortType());
		}
		
		return aBuilder.projection(Projection.project(new ProjectionExpression(aProjBuilder.build())))
				.arg(aBindBuilder.build())
				.build();
		
	}
	
	@Override
	protected PlanNode transform(ProjectionPlanNode theNode) {
        // allParents decides whether every ancestor is a slice, distinct, reduced or order node;
        // once set, mTopProjection suppresses the final top bind in replace().
        var aTopProjection = allParents(n -> TOP_PLAN_NODES.contains(n.getType()));
        mTopProjection |= aTopProjection;
		
		Map<QueryTerm, QueryTerm> aOriginalMapping = mTermMapping;
		if (!mAllScopes) {
            // Unless all scopes are enabled, only constants and projected variables are replaced
            // below this projection.
            mTermMapping = Maps.filterKeys(mTermMapping, v -> v.isConstant() || theNode.getProjection().getProjectedVariables().contains(v.getName()));
		}

		ProjectionPlanNode.ProjectionPlanNodeBuilder aBuilder =  theNode.toBuilder();
        var aProjection = theNode.getProjection();
		if (!aProjection.isMultiplexed()) {
            ImmutableList.Builder<ProjectionElement> aProjBuilder = ImmutableList.builder();
            for (ProjectionElement aProjElement : aProjection.iterator().next()) {
                QueryTerm aSource = aProjElement.getProjectionSource();
                if (Expressions.isVariable(aSource) && aSource.getName() == aProjElement.getProjectionTarget()) {
                    Variable aTarget = Expressions.variable(aProjElement.getProjectionTarget());
                    QueryTerm aToInline = mTermMapping.get(aTarget);
                    if (aToInline != null) {
                        // A variable mapped to a constant is projected as that constant when the
                        // argument assures it. Otherwise Join still projects the constant, while
                        // Filter and Substitution keep the variable.
                        if (aToInline.isConstant()) {
                            if (theNode.getArg().getAssuredVars().contains(aTarget.getName())) {
                                aProjBuilder.add(ProjectionElement.of((Constant) aToInline, aTarget.getName()));
                            } else {
                                switch (mReplacement) {
                                    case Filter:
                                    case Substitution:
                                        aProjBuilder.add(ProjectionElement.of((Variable) aSource));
                                        break;
                                    case Join:
                                        aProjBuilder.add(ProjectionElement.of((Constant) aToInline, aTarget.getName()));
                                        break;
                                }
                            }
                        } else {
                            // A variable mapped to another variable projects the new one. At top
                            // level it is also projected under the old name, so the result columns
                            // keep that name.
                            aProjBuilder.add(ProjectionElement.of((Variable) aToInline));
                            if (aTopProjection) {
                                aProjBuilder.add(new ProjectionElement(aToInline, aTarget.getName()));
                            }
                        }
                    } else {
                        aProjBuilder.add(aProjElement);
                    }
                }
                else {
                    // The first non-identity element restarts the work on the simplified node.
                    // After simplification every element is an identity, so the restart happens
                    // only once.
                    mTermMapping = aOriginalMapping;
                    return transform(simplifyProjection(theNode));
                }
            }

            aBuilder = aBuilder.projection(Projection.project(new ProjectionExpression(aProjBuilder.build())));
        }
        else {
            aBuilder = aBuilder.projection(substituteInMultiProjection(aProjection));
        }

        // Children are visited with the narrowed map, which is restored right after.
        unaryVisit(theNode, aBuilder);
        mTermMapping = aOriginalMapping;
		return aBuilder.sortType(shouldResetSortType(theNode) ? null : theNode.getSortType())
					   .build();
	}

    private Projection substituteInMultiProjection(Projection projection) {
        // Only plain substitution rewrites multiple projections, and then only their variable
        // sources; the targets are kept.
        if (mReplacement != ReplacementSemantics.Substitution) {
            return projection;
        }

        var projections = ImmutableList.<ProjectionExpression>builder();
        projection.forEach(expr -> {
            var elements = ImmutableList.<ProjectionElement>builder();
            expr.forEach(element -> {
                var s = element.getProjectionSource();
                var newS = s.isVariable() ? mTermMapping.get(s) : null;
                elements.add(newS != null ? new ProjectionElement(newS, element.getProjectionTarget()) : element);
            });
            projections.add(new ProjectionExpression(elements.build()));
        });
        return Projection.project(projections.build());
    }

    /**
	 * Replace a query term.
	 */
    protected QueryTerm replaceTerm(QueryTerm term) {
        return mVarReplacer.apply(term);
    }

	@Override
	protected PlanNode transform(ScanNode theNode) {

		SortType aSortType = theNode.getSortType();
        QueryTerm aNewSubject = mVarReplacer.apply(theNode.getSubject());
        QueryTerm aNewPredicate = mVarReplacer.apply(theNode.getPredicate());
        QueryTerm aNewObject = mVarReplacer.apply(theNode.getObject());
        QueryTerm aNewContext = mVarReplacer.apply(theNode.getContext());
        
        if (aNewSubject == theNode.getSubject() &&
                aNewPredicate == theNode.getPredicate() &&
                aNewObject == theNode.getObject() &&
                aNewContext == theNode.getContext()) {
            return theNode;
        }
        
		PlanNode aResult = theNode.toBuilder()
                      .subject(aNewSubject)
                      .predicate(aNewPredicate)
                      .object(aNewObject)
                      .context(aNewContext)
                      .sortType(shouldResetSortType(theNode) ? null : aSortType)
                      .build();

		// When an embedded triple in subject or object was rewritten, mapped variables that the
		// original triple's scan assured get bound on top. Either position only sees the result of
		// the previous step.
		if (mInsertBind && aNewSubject != theNode.getSubject() && aNewSubject instanceof EmbeddedTriplePattern) {
			EmbeddedTriplePattern aPattern = (EmbeddedTriplePattern) theNode.getSubject();
            aResult = bindReplacedVars(aResult, v -> aPattern.toScan().getAssuredVars().contains(v));
		}

		if (mInsertBind && aNewObject != theNode.getObject() && aNewObject instanceof EmbeddedTriplePattern) {
			EmbeddedTriplePattern aPattern = (EmbeddedTriplePattern) theNode.getObject();
			aResult = bindReplacedVars(aResult, v -> aPattern.toScan().getAssuredVars().contains(v));
		}
		
		return aResult;
	}

    /**
     * True when planning was reset, or when any non-negative sort key maps to a term with a
     * different name. For example, key 3 mapped to ?4 gives true, while key 3 mapped to ?3 gives
     * false.
     */
    protected boolean shouldResetSortType(PlanNode theNode) {
        SortType sortType = theNode.getSortType();
        return mResetPlanning ||
                sortType.getSortKeys()
                        .stream()
                        .filter(key -> key >= 0)
                        .anyMatch(key -> {
                            QueryTerm aTerm = mTermMapping.get(Expressions.variable(key));
                            return aTerm != null && aTerm.getName() != key;
                        });
    }

    @Override
	protected PlanNode transform(ScopeNode theNode) {
		ScopeNode.ScopeNodeBuilder aScopeNodeBuilder = PlanNodes.scope();
		
		currentParent(theNode);
		for(PlanNode aNode : theNode.getAllNodes()) {
			aScopeNodeBuilder.join(transform(aNode, this));
		}
		aScopeNodeBuilder.context(mVarReplacer.apply(theNode.getContext()));
		
		return aScopeNodeBuilder.build();
	}

	@Override
	protected PlanNode transform(SortPlanNode theNode) {
		SortPlanNode.SortNodeBuilder aBuilder = theNode.toBuilder();
		this.unaryVisit(theNode, aBuilder);
		
		int aVar = theNode.getSortType().getSingleSortKey();
		QueryTerm aInlinedExpr = mTermMapping.get(Expressions.variable(aVar));
		if (aInlinedExpr instanceof Constant) {
			return aBuilder.getArg();
		}
		else if (aInlinedExpr instanceof Variable) {
			aBuilder.sort(aInlinedExpr.getName());
		}
		
		return aBuilder.build();
	}


	@Override
	protected PlanNode transform(GroupPlanNode theNode) {

		PlanNode arg = replaceInGroupByArg(theNode);

		Set<Integer> keys = new HashSet<>();
		theNode.getGroupVars().forEach(key -> {
			QueryTerm target = mTermMapping.get(Expressions.variable(key));
			keys.add(Expressions.isVariable(target) ? target.getName() : key);
		});

		Map<QueryTerm, QueryTerm> mapping = mTermMapping;
		Map<Integer, Aggregate> aggs = Maps.newHashMap();
		FilterBuilder eqBuilder = new FilterBuilder();

		mTermMapping = Maps.filterValues(mTermMapping, v -> v instanceof Variable);

		// A result mapped to a variable moves to that variable. A result mapped to a constant
		// keeps its id and gains an equality filter, so only groups whose aggregate equals the
		// constant survive.
		theNode.getAggregates().forEach((result, agg) -> {
			Variable var = Expressions.variable(result);
			QueryTerm target = mapping.get(var);
			agg = Aggregates.copyForArguments(agg, agg.getArgs().stream()
							.map(expr -> transformExpression(expr, theNode.getArg().getAssuredVars()))
							.collect(Collectors.toList()));
			if (target == null) {
				aggs.put(var.getName(), agg);
			} else if (target instanceof Variable) {
				aggs.put(target.getName(), agg);
			} else if (target instanceof Constant) {
				aggs.put(var.getName(), agg);
				// the aggregate result must equal the constant it was replaced with
				eqBuilder.add(Expressions.eq(var, target));
			}
		});

		mTermMapping = mapping;
		return eqBuilder.build(theNode.toBuilder()
						.arg(arg)
						.by(keys)
						.withAggregates(aggs)
						.build());
	}

	/**
	 * The argument is rewritten without top binds. Then every variable mapped to a constant is
	 * bound over it, so group keys replaced by constants remain bound.
	 */
	private PlanNode replaceInGroupByArg(GroupPlanNode node) {
		boolean bind = mInsertBind;
		mInsertBind = false;
		PlanNode arg = transform(node.getArg(), this);
		mInsertBind = bind;
		return bindReplacedVars(arg, var -> Expressions.isConstant(mTermMapping.get(Expressions.variable(var))));
	}

	@Override
	protected PlanNode transform(ValuesPlanNode theNode) {
		
		if (noReplacements(theNode)) {
			return theNode;
		}

		Expression aFilter = mFilterConstants ? null : createVarToConstantFilter(theNode);

		ValuesPlanNode.ValuesPlanNodeBuilder aBuilder = theNode.toBuilder();
		
		List<ValuesPlanNode.Bindings> aNewBindings = Lists.newArrayListWithExpectedSize(theNode.getBindings().size());
		List<Integer> aNewVars = Lists.newArrayListWithExpectedSize(theNode.getVars().size());
		for (int aColumnVar : theNode.getVars()) {
			QueryTerm aColumnReplacement = mTermMapping.get(Expressions.variable(aColumnVar));
			// Column ids follow variable-to-variable mappings only; columns mapped to constants
			// keep their id.
			aNewVars.add(aColumnReplacement instanceof Variable ? aColumnReplacement.getName() : aColumnVar);
		}
		for (ValuesPlanNode.Bindings aBindings : theNode.getBindings()) {
			
			PlanNodes.BindingsBuilder aNewBindingsBuilder = PlanNodes.bindingsBuilder();
			boolean aUnsatisfiableBindings = false;
			for (ValuesPlanNode.Binding aBinding : aBindings) {
				QueryTerm aVarReplacement = mTermMapping.get(Expressions.variable(aBinding.getVariable()));
				
				int aNewVar = -1;
				if (aVarReplacement instanceof Variable) {
                    aNewVar = aVarReplacement.getName();
				}
				
				Value aNewConstant = null;
				QueryTerm aConstantReplacement = mTermMapping.get(Expressions.constant(aBinding.getValue()));
				if (aConstantReplacement instanceof Constant) {
					aNewConstant = ((Constant) aConstantReplacement).getValue().value();
				}
				
				// A variable mapped to a constant is checked against the cell. For example, cell
				// ?1 = 5 with ?1 mapped to 6 drops the row, while ?1 mapped to 5 keeps it
				// unchanged.
				if (aNewVar == -1 && aNewConstant == null) {
					// no replacement was found
					// a variable replaced by a constant makes the row unsatisfiable unless the values match
					if (mFilterConstants && aVarReplacement != null) {
						DefaultCompare aEq = new DefaultCompare(Compare.Op.EQ, Expressions.constant(aBinding.getValue()), aVarReplacement);
						var aEval = aEq.evaluate(new ValueSolution());
						if (!aEval.isTrue()) {
							// mismatch
							aUnsatisfiableBindings = true;
						}
					}
					aNewVar = aBinding.getVariable();
					aNewBindingsBuilder.add(aBinding);
				}
				else {
					// A renamed variable, a replaced value, or both are written into the new row.
					aNewVar = aNewVar != -1 ? aNewVar : aBinding.getVariable();
					aNewBindingsBuilder.add(aNewVar, aNewConstant != null ? aNewConstant : aBinding.getValue());
				}
			}
			if (!aUnsatisfiableBindings) {
				aNewBindings.add(aNewBindingsBuilder.build());
			}

		}
		
		// If every row was dropped, the table becomes the empty node.
		PlanNode aNewValues = aNewBindings.isEmpty() ? PlanNodes.empty() : aBuilder
                                        .setBindings(aNewVars, aNewBindings)
                                        .build();

		return aFilter != null ? PlanNodes.filter(aFilter, aNewValues) : aNewValues;
	}

    /**
     * Builds a conjunction of (?v = c) for each column mapped to a constant, or null when there
     * are none.
     */
    private Expression createVarToConstantFilter(ValuesPlanNode theNode) {
        Expression aFilter = null;

        for (int aName : theNode.getVars()) {
            Variable aVar = Expressions.variable(aName);
            QueryTerm aVarReplacement = mTermMapping.get(aVar);
            if (aVarReplacement != null && aVarReplacement.isConstant()) {
                final var aEq = Expressions.eq(aVar, aVarReplacement);
                aFilter = aFilter == null ? aEq : Expressions.and(aFilter, aEq);
            }
        }
        return aFilter;
    }

    /**
     * True when no cell's variable or value is a key of the mapping; a table with no rows counts
     * as having none.
     */
    private boolean noReplacements(ValuesPlanNode theNode) {
        return theNode.getBindings()
                    .stream()
                    .flatMap(Streams::stream)
                    .noneMatch(b -> mTermMapping.containsKey(Expressions.variable(b.getVariable())) ||
                                    mTermMapping.containsKey(Expressions.constant(b.getValue())));
    }

    @Override
	protected PlanNode transform(ServicePlanNode theNode) {
		if (mTermMapping.isEmpty()) {
			return theNode;
		}
		QueryTerm context = mTermMapping.get(theNode.getContext());
		theNode = context != null && !context.equals(theNode.getContext()) ? theNode.toBuilder().context(context).build() : theNode;

		if (theNode.getQuery() instanceof PlanNodeBodyServiceQuery) {
			QueryTerm serviceTerm = mTermMapping.get(theNode.getQuery().serviceTerm());
			ServicePlanNode replaced = serviceTerm != null ? replaceServiceTerm(theNode, serviceTerm, mServiceResolver, mGraphFilter) : theNode;
			// A null result means the service is unusable after replacement, for example because
			// access is denied or a silent failure occurred.
			if (replaced == null) {
				if (mFilterConstants) {
					// if we cannot use this service this join should be ignored, but inform so the generated plan can be discarded
					mHandleNonReusableServiceReplaced.run();
					return PlanNodes.empty();
				}
				else {
					// if we don't filter out constants we return the original service
					return theNode;
				}
			}
			var q = (PlanNodeBodyServiceQuery) replaced.getQuery();
			Set<Integer> bodyVars = q.getAllVars();
			PlanNode result = q.replaceBodyTerms(this, replaced);
			// A different node or query after body replacement is reported when the logical
			// service cannot take constants.
			if (!(result instanceof ServicePlanNode) || !((ServicePlanNode) result).getQuery().equals(q)) {
				// the node has been replaced, let's inform the callback about this
				if (q instanceof LogicalServiceQuery) {
					if (!((LogicalServiceQuery) q).supportsConstantReplacement()) {
						mHandleNonReusableServiceReplaced.run();
					}
				}
			}
			if (mInsertBind) {
				// The variable set taken before replacement decides which vanished variables are
				// rebound on top.
				result = bindVars(result, bodyVars);
			}
			return result;
		}

		ImmutableSet<Integer> aAllVars = theNode.getAllVars();
		// Any constant mapping counts as touching the service, even when its constants do not
		// occur in it.
		if (constantMapping().isEmpty() && varMapping().keySet().stream().map(QueryTerm::getName).noneMatch(aAllVars::contains)) {
			return theNode;
		}

		throw new InvalidTermReplacement(theNode, "Cannot transform a service node: " + PlanUtil.toString(theNode));
	}

    @Nullable
    public static ServicePlanNode replaceServiceTerm(ServicePlanNode node, QueryTerm serviceTerm, Function<IRI, Optional<Service>> serviceResolver, GraphFilter filter) {
        try {
            var builder = node.toBuilder();
            if (serviceTerm.isConstant()) {
                Preconditions.checkArgument(!serviceTerm.getValue().isError() && serviceTerm.getValue().value() instanceof IRI, "The service term is not an IRI: " + serviceTerm);
                var serviceIri = (IRI) serviceTerm.getValue().value();
                var service = serviceResolver.apply(serviceIri)
                        .orElseThrow(() -> new PlanException("Unrecognized service IRI: " + serviceIri));
                if (service.respectsNamedGraphSecurity() && !filter.canAccess(ActionType.READ, serviceIri)) {
                    return null;
                }
                return builder.query(new LogicalServiceQuery(service, serviceIri, ((PlanNodeBodyServiceQuery) node.getQuery()).body()))
                        .build();
            } else {
                return builder.query(Services.varServiceQuery(serviceResolver, ((PlanNodeBodyServiceQuery) node.getQuery()).body(), serviceTerm.getName()))
                        .build();
            }
        } catch (Exception e) {
            // Any failure, including the precondition and unknown-service errors above, yields
            // null for a silent service and is rethrown otherwise.
            if (node.isSilent()) {
                return null;
            } else {
                throw e;
            }
        }
    }

    @Override
	protected PlanNode transform(UnionPlanNode theNode) {
		PlanNode[] replaced = new PlanNode[theNode.getArity()];
		int i = 0;
		for (PlanNode child : theNode.getChildNodes()) {
			PlanNode newChild = transform(child, this);
			Map<QueryTerm, QueryTerm> replacements = Maps.filterKeys(varMapping(),
                    v -> child.getAllVars().contains(v.getName()) &&
                    !newChild.getAllVars().contains(v.getName()));
			replaced[i++] = mInsertBind && !replacements.isEmpty()
					? bindVariables(newChild, replacements)
							: newChild;
		}
		return PlanNodes.union(replaced);
	}

	@Override
    protected PlanNode transform(UnnestPlanNode theNode) {
        FilterBuilder filterBuilder = new FilterBuilder();
        UnnestPlanNode.UnnestPlanNodeBuilder unnestBuilder = PlanNodes.unnest();

        int targetVar = theNode.getTargetVar();
        QueryTerm aInlinedInTarget = getReplacement(Expressions.variable(targetVar), null, mTermMapping);
        if (aInlinedInTarget != null) {
            filterBuilder.add(Expressions.eq(aInlinedInTarget, Expressions.variable(targetVar)));
        }

        int indexVar = theNode.getIndexVar();
        if (indexVar >= 0) {
            QueryTerm aInlinedInIndex = getReplacement(Expressions.variable(indexVar), null, mTermMapping);
            if (aInlinedInIndex != null) {
                filterBuilder.add(Expressions.eq(aInlinedInIndex, Expressions.variable(indexVar)));
            }
        }

        unnestBuilder.unnest(targetVar, transformExpression(theNode.getSource(), theNode.getArg().getAssuredVars()))
                .index(theNode.getIndexVar())
                .arg(replace(theNode.getArg()));

        return filterBuilder.build(unnestBuilder.build());
    }

    /**
     * Mapped terms are returned from the map, with constants copied. Unmapped embedded triples are
     * rebuilt only if a component changed. Every other term, and null, comes back as the same
     * instance, which callers rely on for identity checks.
     */
    private final class VariableReplacer implements shadow.com.google.common.google.common.base.Function<QueryTerm, QueryTerm> {


        @Override
        public QueryTerm apply(QueryTerm theVar) {
            if (theVar == null) {
                return null;
            }
            QueryTerm aResult = mTermMapping.get(theVar);

            if (aResult != null) {
                if (aResult instanceof Constant) {
                    return ((Constant) aResult).copy();
                }
                return aResult;
            }
            if (theVar instanceof EmbeddedTriplePattern) {
                EmbeddedTriplePattern aTriple = (EmbeddedTriplePattern) theVar;
                QueryTerm aNewSubject = apply(aTriple.getSubject());
                QueryTerm aNewPredicate = apply(aTriple.getPredicate());
                QueryTerm aNewObject = apply(aTriple.getObject());
                QueryTerm aNewContext = apply(aTriple.getContext());
                if (aNewSubject == aTriple.getSubject() &&
                        aNewPredicate == aTriple.getPredicate() &&
                        aNewObject == aTriple.getObject() &&
                        aNewContext == aTriple.getContext()) {
                    return aTriple;
                }

                return new EmbeddedTriplePattern(aNewSubject, aNewPredicate, aNewObject, aNewContext);
            }
            return theVar;
        }
    }

	/**
	 * Accumulates a conjunction, newest first: add(a) then add(b) gives and(b, a). build returns
	 * the argument itself when nothing was added.
	 */
	public static final class FilterBuilder {
		private Expression mExpression = null;
		public void add(Expression theExpr) {
			mExpression = mExpression == null ? theExpr : Expressions.and(theExpr, mExpression);
		}
		public PlanNode build(PlanNode theArg) {
			return mExpression == null ? theArg : PlanNodes.filter(mExpression, theArg);
		}
		
		public boolean isEmpty() {
			return mExpression == null;
		}
	}
	
	/**
	 * Rewrites the ends of a path node under the current mapping, turning variables into constant
	 * terminals or renaming them, and throws when a replacement is neither variable nor constant.
	 */
	private final class PathTerminalReplacer implements PathTerminalVisitor<PathTerminal> {

		
		private RuntimeException invalidTerm(QueryTerm theTerm) {
			return new InvalidTermReplacement("Error replacing a term in a path query: " + theTerm + " is neither a variable nor a constant");
		}
		
		@Override
		public PathTerminal visit(VariablePathTerminal theTerminal) {
			QueryTerm aNew = mTermMapping.get(Expressions.variable(theTerminal.getVariable()));
			if (aNew == null) {
				return theTerminal;
			}
			else if (aNew.isVariable()) {
				return new VariablePathTerminal(aNew.getName());
			}
			else if (aNew.isConstant()) {
				return new ConstantPathTerminal(theTerminal.getVariable(), (Constant) aNew);
			}
			
			throw invalidTerm(aNew);
		}

		@Override
		public PathTerminal visit(ConstantPathTerminal theTerminal) {
			// A constant terminal pairs a variable id with a constant, and either one may be
			// mapped. The one left unmapped stands in as itself.
			QueryTerm aVarReplacement = mTermMapping.get(Expressions.variable(theTerminal.getVariable()));
			QueryTerm aConstantReplacement = mTermMapping.get(theTerminal.getConstant());
			
			if (aVarReplacement != null || aConstantReplacement != null) {
				aVarReplacement = MoreObjects.firstNonNull(aVarReplacement, Expressions.variable(theTerminal.getVariable()));
				aConstantReplacement = MoreObjects.firstNonNull(aConstantReplacement, theTerminal.getConstant());
				
				// Two different constants, or two different variables, cannot both hold. For
				// example, ?1 mapped to c1 while c is mapped to c2 throws.
				if (!aVarReplacement.equals(aConstantReplacement) && ((aVarReplacement.isConstant() && aConstantReplacement.isConstant()) ||
						(aVarReplacement.isVariable() && aConstantReplacement.isVariable()))) {
					throw new InvalidTermReplacement(String.format("Conflicting replacement of terms in a path query: %s -> %s, %s -> %s",
							Expressions.variable(theTerminal.getVariable()),
							aVarReplacement,
							theTerminal.getConstant(),
							aConstantReplacement));
				}
				// A variable mapped to a constant while the constant maps to a variable gives a
				// constant terminal under that new variable.
				if (aVarReplacement.isConstant()) {
					if (aConstantReplacement.isVariable()) {
						return new ConstantPathTerminal(aConstantReplacement.getName(), (Constant) aVarReplacement);
					}
					// both the replacements are the same constant
					assert aConstantReplacement.equals(aVarReplacement);
					return new ConstantPathTerminal(theTerminal.getVariable(), (Constant) aVarReplacement);
				} else {
					if (aConstantReplacement.isVariable()) {
						// both terms are variables, just return a new variable
						assert aVarReplacement.isVariable();
						assert aConstantReplacement.equals(aVarReplacement);
						return new VariablePathTerminal(aConstantReplacement.getName());
					}
					// A variable renamed while its constant is kept or replaced gives a constant
					// terminal under the new variable id.
					return new ConstantPathTerminal(aVarReplacement.getName(), (Constant) aConstantReplacement);
				}
			}

			// nothing to do: both terms are unchanged
			return theTerminal;
		}

		@Override
		public PathTerminal visit(PatternPathTerminal theTerminal) {
			QueryTerm aVarReplacement = mTermMapping.get(Expressions.variable(theTerminal.getVariable()));
			PlanNode aPattern = TransformingPlanNodeVisitor.transform(theTerminal.getPattern(), PlanNodeVarReplacer.this);
			aPattern = bindVars(aPattern, theTerminal.getPattern().getAllVars());
			
			if (aVarReplacement == null || aVarReplacement.isConstant()) {
				return new PatternPathTerminal(theTerminal.getVariable(), aPattern);
			}
			else if (aVarReplacement.isVariable()) {
				return new PatternPathTerminal(aVarReplacement.getName(), aPattern);
			}
			throw invalidTerm(aVarReplacement);
		}

	}
}
