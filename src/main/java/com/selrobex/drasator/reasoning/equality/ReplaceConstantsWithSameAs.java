/*
 * Rewrites query plans so that constants in scans and property paths stand for all their
 * owl:sameAs equivalents, read from an equality index. optimize opens an index connection from the
 * supplier for one pass and closes it afterwards, and the inner Visitor uses it while walking the
 * plan. In the default UNION mode, a constant with several equivalents causes the pattern to be
 * copied once per equivalent and the copies to be unioned. Inside property paths the visitor
 * switches to JOIN mode, where the constant becomes a fresh variable linked to it by a
 * SameAsPlanNode. The flag bits chosen by the factory methods decide whether scans, property paths
 * or both are rewritten.
 */
package com.selrobex.drasator.reasoning.equality;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.reasoning.blackout.BaseReasoningOptimizingVisitor;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;

public class ReplaceConstantsWithSameAs extends VisitingPlanNodeOptimizer {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReplaceConstantsWithSameAs.class);

	/**
	 * Bit flags stored in mFlags; the factory methods combine them.
	 */
	protected static final int PROCESS_SCANS = 1;
	protected static final int PROCESS_PROPERTY_PATHS = 2;

	private static final List<QueryTerm> NO_REPLACEMENTS = ImmutableList.of();
	private final Supplier<EqualityIndexConnection> mEqIdxConnSupplier;
	private EqualityIndexConnection mEqualityIndexConnection;
	private final MappingDictionary mDictionary;
	/**
	 * Dictionary ids that are never replaced by equivalents.
	 */
	private final LongSet mNonIndividuals;
	private final int mFlags;

	public enum SameAsType {
		JOIN,
		UNION
	}

	private ReplaceConstantsWithSameAs(Supplier<EqualityIndexConnection> theEqIdxConnSupplier,
	                                   MappingDictionary theDictionary,
	                                   LongSet theNonIndividuals,
	                                   int theFlags) {
		mEqIdxConnSupplier = theEqIdxConnSupplier;
		mDictionary = theDictionary;
		mNonIndividuals = theNonIndividuals;
		mFlags = theFlags;
	}

	@Override
	public String name() {
		// For example, with both flags set (3) the name is sameas.constants.scans.pp.
		String scans = (mFlags & PROCESS_SCANS) > 0? ".scans" : "";
		String pp = (mFlags & PROCESS_PROPERTY_PATHS) > 0? ".pp" : "";
		return "sameas.constants" + scans + pp;
	}

	@Override
	public OptimizationResult optimize(PlanNode theNode, OptimizationContext theContext) {
		try {
			// The connection lives only for this call. The visitor reads it through
			// mEqualityIndexConnection, so it is not usable outside optimize.
			mEqualityIndexConnection = mEqIdxConnSupplier.get();
			return super.optimize(theNode, theContext);
		} finally {
			mEqualityIndexConnection.close();
		}
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
		// Fresh variable ids start just above the plan's largest id, so they cannot collide with
		// existing variables.
		return new Visitor(theContext.getPlanVarInfo().getMaxVarId());
	}

	protected class Visitor extends BaseReasoningOptimizingVisitor {

		/**
		 * UNION copies a pattern per equivalent; JOIN replaces the constant with a fresh variable.
		 * pathVisit switches to JOIN while inside a property path.
		 */
		private SameAsType mType = SameAsType.UNION;
		private int mMaxVar;
		/**
		 * True while walking inside a property path, so scans there are rewritten even when the
		 * scan flag is off.
		 */
		private boolean mTransformingPropertyPath = false;

		private Visitor(int theVarCount) {
			super(OptimizingVisitor.Flag.OPTIMIZE_SERVICE_BODY);
			mMaxVar = theVarCount + 1;
		}

		private QueryTerm nextVar() {
			// Each call hands out a new id. For example, with a largest plan id of 4, successive
			// calls give ids 5, 6 and so on.
			return Expressions.variable(mMaxVar++);
		}

		@Override
		protected PlanNode transform(ScopeNode theNode) {
			ScopeNode.ScopeNodeBuilder aScopeNodeBuilder = PlanNodes.scope();

			// After currentParent is set to this scope, its scans and other joined nodes are each
			// rewritten and joined into a new scope.
			currentParent(theNode);

			for (ScanNode aNode : theNode.getScans()) {
				aScopeNodeBuilder.join(transform(aNode, this));
			}

			for (PlanNode aNode : theNode.getJoined()) {
				aScopeNodeBuilder.join(transform(aNode, this));
			}

			return aScopeNodeBuilder.build();
		}

		@Override
		protected PlanNode transform(PropertyPathPlanNode theNode) {
			// Property paths are left untouched unless the property-path flag is set and reasoning
			// is on.
			if ((mFlags & PROCESS_PROPERTY_PATHS) == 0 || isReasoningOff()) {
				return theNode;
			}

			// A non-constant start keeps the node's shape; only its inner path is rewritten, in
			// JOIN mode through pathVisit.
			if (!theNode.getPathStart().isConstant()) {
				PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder();
				pathVisit(theNode, aBuilder);
				return aBuilder.build();
			}

			// In UNION mode this is every equivalent of the start, including the original term, or
			// an empty list when there is only one.
			List<QueryTerm> aStarts = getReplacements(theNode.getPathStart());

			boolean aEndConstant = theNode.getPathEnd().isConstant();
			Variable aEndVar = null;

			PlanNode aNewPath = TransformingPlanNodeVisitor.transform(theNode.getPath(), this);

			PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder().path(aNewPath);

			PropertyPathPlanNode aInitial = theNode;

			/**
			 * We need to replace the path's end constant as we're
			 * resetting the start, so let's do this now, before we add the union back
			 * in
			 */
			if (aEndConstant) {
				// The fresh variable takes the end constant's place both as the path end and
				// inside the path, so the end is left open and checked after the union.
				aEndVar = PlanUtil.generateFreshVariable(theNode, null);

				aInitial = aBuilder.pathEnd(aEndVar)
				                   .path(new PlanNodeVarReplacer()
						                         .insertBind(false)
						                         .constant(theNode.getPathEnd().getValue().value(), aEndVar)
						                         .replace(aNewPath))
				                   .build();

			}

			PlanNode aRoot = aInitial;

			// The path is copied only when there are two or more starts. The first copy replaces
			// aInitial and later ones are unioned on, so starts a, b, c give union(union(a, b),
			// c).
			if (aStarts.size() > 1) {
				for (QueryTerm aStart : aStarts) {
					PropertyPathPlanNode aNext = replacePathStart(aInitial, aStart.getIndex());
					aRoot = aRoot == aInitial ? aNext : PlanNodes.union(aRoot, aNext);
				}
			}

			if (aEndVar != null) {
				// The open end is matched against the canonical form of the end constant. The
				// original variables are then projected back, and slicing to one row keeps at most
				// one solution.
				Constant aCanonicalEnd = getCanonical(theNode.getPathEnd().getIndex());
				aRoot = PlanNodes.filter(Expressions.eq(aEndVar, aCanonicalEnd), aRoot);
				aRoot = PlanNodes.projection(Projection.project(theNode.getAllVars()), aRoot);
				return PlanNodes.slice(aRoot, 0, 1);
			} else {

				return aRoot;
			}
		}

		private PropertyPathPlanNode replacePathStart(PropertyPathPlanNode theNode, long theStart) {
			// Every use of the old start constant inside the path is replaced too, so the path and
			// its start stay consistent.
			Constant aPathStart = Expressions.constant(theStart, mDictionary);
			final PlanNodeVarReplacer aReplacer = new PlanNodeVarReplacer()
					.insertBind(false)
						.constant(theNode.getPathStart().getValue().value(), aPathStart);

			PlanNode aNewPath = aReplacer.replace(theNode.getPath());
			return theNode.toBuilder().pathStart(aPathStart).path(aNewPath).build();
		}

		@Override
		protected void pathVisit(final PropertyPathPlanNode theOldNode, final PropertyPathPlanNode.PropertyPathPlanNodeBuilder theBuilder) {
			// The previous mode and flag are saved and restored, so an inner property path hands
			// the outer state back when it finishes.
			boolean aUnionType = mType == SameAsType.UNION;
			if (aUnionType) {
				//use joins while transforming property paths
				mType = SameAsType.JOIN;
			}

			boolean aWasTransforming = mTransformingPropertyPath;
			mTransformingPropertyPath = true;

			super.pathVisit(theOldNode, theBuilder);

			mTransformingPropertyPath = aWasTransforming;

			if (aUnionType) {
				mType = SameAsType.UNION;
			}
		}

		@Override
		protected PlanNode transform(PathPlanNode theNode) {
			// Runs only when property-path processing is off and reasoning is on. The start
			// becomes its canonical constant, while the end is expanded into a VALUES pattern over
			// its equivalents.
			if ((PROCESS_PROPERTY_PATHS & mFlags) == 0 && !isReasoningOff()) {
				PathPlanNode.PathPlanNodeBuilder aBuilder = theNode.toBuilder();
				aBuilder = aBuilder
						.pathStart(expandOrCanonicalize(theNode.getPathStart(), false))
						.pathEnd(expandOrCanonicalize(theNode.getPathEnd(), true));

				return aBuilder.build();
			}

			return theNode;
		}

		private ValuesPlanNode replaceConstantByValues(Constant theConstant, int theVar) {
			List<QueryTerm> aEqs = getReplacements(theConstant);

			// Returns null rather than an empty node when the constant has no replacements, so
			// callers keep the original terminal.
			if (aEqs.size() > 0) {
				Iterable<ValuesPlanNode.Bindings> aBindings = Lists.transform(aEqs,
				                                                              t -> PlanNodes.bindings(PlanNodes.binding(theVar, t.getValue().value())));
				return PlanNodes.values().setBindings(Collections.singleton(theVar), aBindings).build();
			}

			return null;
		}

		private PathTerminal expandOrCanonicalize(PathTerminal theTerminal, final boolean theExpand) {
			return theTerminal.accept(new PathTerminalVisitor<PathTerminal>() {
				@Override
				public PathTerminal visit(VariablePathTerminal theTerminal) {
					return theTerminal;
				}

				@Override
				public PathTerminal visit(ConstantPathTerminal theTerminal) {
					// Expanding wraps the equivalents as a pattern bound to the terminal's
					// variable. Canonicalizing swaps the constant for the id the index returns as
					// canonical.
					if (theExpand) {
						ValuesPlanNode aValues = replaceConstantByValues(theTerminal.getConstant(), theTerminal.getVariable());
						if (aValues != null) {
							return new PatternPathTerminal(theTerminal.getVariable(), aValues);
						} else {
							return theTerminal;
						}
					} else {
						return new ConstantPathTerminal(theTerminal.getVariable(), getCanonical(theTerminal.getConstant().getIndex()));
					}

				}

				@Override
				public PathTerminal visit(PatternPathTerminal theTerminal) {
					// Patterns are rewritten recursively by this same visitor, so they see its
					// current mode.
					PlanNode aPattern = TransformingPlanNodeVisitor.transform(theTerminal.getPattern(), Visitor.this);
					return new PatternPathTerminal(theTerminal.getVariable(), aPattern);
				}
			});
		}

		@Override
		protected PlanNode transform(final ScanNode theNode) {
			// Scans are rewritten when the scan flag is set or when inside a property path, and
			// never when reasoning is off.
			if ((PROCESS_SCANS & mFlags) == 0 && !mTransformingPropertyPath) {
				return theNode;
			} else if (isReasoningOff()) {
				return theNode;
			}

			QueryTerm aSubj = theNode.getSubject();
			final List<QueryTerm> aSubjReplacements = getReplacements(aSubj);

			QueryTerm aObj = theNode.getObject();
			final List<QueryTerm> aObjReplacements = getReplacements(aObj);

			LOGGER.debug("Replacements:\n\t{}\n\t{}", aSubjReplacements, aObjReplacements);

			// Neither position is a replaceable constant, or neither has more than one equivalent.
			if (aSubjReplacements.isEmpty() && aObjReplacements.isEmpty()) {
				return theNode;
			}

			// UNION mode yields lists of size 0 or at least 2, and size 1 comes only from JOIN
			// mode's fresh variable. This branch therefore substitutes fresh variables and joins a
			// SameAsPlanNode for each substituted position.
			if (aSubjReplacements.size() <= 1 && aObjReplacements.size() <= 1) {
				ScanNode aScan = theNode;

				if (!aSubjReplacements.isEmpty()) {
					aScan = aScan.toBuilder().subject(aSubjReplacements.get(0)).build();
				}

				if (!aObjReplacements.isEmpty()) {
					aScan = aScan.toBuilder().object(aObjReplacements.get(0)).build();
				}

				PlanNode aResult = aScan;

				if (!aSubjReplacements.isEmpty()) {
					aResult = sameAsNode(aResult, aSubj, aScan.getSubject());
				}

				if (!aObjReplacements.isEmpty()) {
					aResult = sameAsNode(aResult, aObj, aScan.getObject());
				}

				return aResult;
			} else {
				ScanNode aScan;
				List<ScanNode> aScans = Lists.newArrayList();

				if (aSubjReplacements.isEmpty()) {
					aScans.add(theNode);
				} else {
					for (QueryTerm aSubjReplacement : aSubjReplacements) {
						aScan = theNode.toBuilder().subject(aSubjReplacement).build();
						aScans.add(aScan);
					}
				}

				if (!aObjReplacements.isEmpty()) {
					// Each of the n scans is taken from the front and its object copies are
					// appended at the back, so after n passes only full combinations remain. For
					// example, subjects {a, b} and objects {c, d, e} give six scans.
					for (int i = 0, n = aScans.size(); i < n; i++) {
						aScan = aScans.remove(0);

						for (QueryTerm aObjReplacement : aObjReplacements) {
							ScanNode aNewScan = aScan.toBuilder().object(aObjReplacement).build();

							aScans.add(aNewScan);
						}
					}
				}

				PlanNode aResult = aScans.get(0);

				// Each scan is wrapped in its own scope and unioned onto the result built so far.
				for (int i = 1, n = aScans.size(); i < n; i++) {
					aScan = aScans.get(i);
					aResult = PlanNodes.union(PlanNodes.scopeOf(aScan), PlanNodes.scopeOf(aResult));
				}

				return aResult;
			}
		}

		private Constant getCanonical(long theNode) {
			try {
				// Index failures are rethrown unchecked as DrasatorException, so visitor methods
				// need not declare IndexException.
				return Expressions.constant(mEqualityIndexConnection.getCanonical(theNode), mDictionary);
			} catch (IndexException theE) {
				throw new DrasatorException("Error accessing the owl:sameAs index", theE);
			}
		}

		private List<QueryTerm> getReplacements(QueryTerm theVar) {
			// Variables and non-individual ids are never expanded.
			if (!theVar.isConstant() || mNonIndividuals.contains(theVar.getIndex())) {
				return NO_REPLACEMENTS;
			}

			if (mType == SameAsType.UNION) {
				try {
					long aID = theVar.getIndex();

					try (CloseableLongIterator aEqs = mEqualityIndexConnection.getEquivalents(aID)) {

						List<QueryTerm> aReplacements = Lists.newArrayList();

						while (aEqs.hasNext()) {
							long aEq = aEqs.next();

							// The original term is kept for the constant's own id, so one copy
							// made from this list matches the query as written.
							aReplacements.add(aEq == aID ? theVar : Expressions.constant(aEq, mDictionary));
						}

						LOGGER.debug("Replace: {} {} {} ", theVar, aID, aReplacements);

						// A single equivalent yields no replacements, leaving the pattern as it
						// is.
						return aReplacements.size() == 1 ? NO_REPLACEMENTS : aReplacements;
					}
				} catch (IndexException e) {
					throw new DrasatorException("Error accessing the owl:sameAs index", e);
				}
			} else {
				// JOIN mode does not query the index here; the constant becomes a fresh variable
				// that sameAsNode later links to it.
				return ImmutableList.of(nextVar());
			}
		}

		private PlanNode sameAsNode(PlanNode theArg, QueryTerm theVar, QueryTerm theValue) {
			// Identity comparison: when the term was not replaced, no link is needed.
			if (theVar == theValue) {
				return theArg;
			}

			switch (mType) {
				case JOIN:
					return PlanNodes.join(theArg, SameAsPlanNode.create(theVar, theValue, -1));
				default:
					// Only JOIN reaches this switch, since UNION lists never have exactly one
					// entry.
					throw new AssertionError();
			}
		}

		@Override
		protected ReuseDecisionFunction getReuseDecisionFunction() {
			// Plan reuse is turned off for nodes visited here.
			return ReuseDecisionFunctions.NEVER_REUSE;
		}

		@Override
		protected boolean updatedVars() {
			// Always reports updated variables; the rewrites can add fresh variables through
			// nextVar and generateFreshVariable.
			return true;
		}
	}

	public static ReplaceConstantsWithSameAs beforeReasoning(Supplier<EqualityIndexConnection> theEqIdxConnSupplier,
	                                                         MappingDictionary theDictionary,
	                                                         LongSet theNonIndividuals) {
		// Scans only.
		return new ReplaceConstantsWithSameAs(theEqIdxConnSupplier, theDictionary, theNonIndividuals, PROCESS_SCANS);
	}

	public static ReplaceConstantsWithSameAs afterReasoning(Supplier<EqualityIndexConnection> theEqIdxConnSupplier,
	                                                        MappingDictionary theDictionary,
	                                                        LongSet theNonIndividuals) {
		// Property paths only.
		return new ReplaceConstantsWithSameAs(theEqIdxConnSupplier, theDictionary, theNonIndividuals,
		                                      PROCESS_PROPERTY_PATHS);
	}

	public static ReplaceConstantsWithSameAs withoutReasoning(Supplier<EqualityIndexConnection> theEqIdxConnSupplier,
	                                                          MappingDictionary theDictionary,
	                                                          LongSet theNonIndividuals) {
		// Both scans and property paths.
		return new ReplaceConstantsWithSameAs(theEqIdxConnSupplier, theDictionary, theNonIndividuals,
		                                      PROCESS_SCANS | PROCESS_PROPERTY_PATHS);
	}
}
