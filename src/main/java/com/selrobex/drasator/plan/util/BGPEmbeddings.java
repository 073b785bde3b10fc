/*
 * Finds the ways a view's scans can be embedded into a query's scans, expressed as mappings from
 * view variables to query terms. A Mapper is built on the query pattern and optionally configured
 * through varToConstants and partial. map is then called once per view; the first call indexes the
 * query scans by predicate, and later calls reuse that index. map drops views that fail precheck,
 * otherwise it runs a depth-first search that assigns each view scan, in order, to a query scan
 * whose four terms match consistently with the mapping built so far. Each complete assignment
 * becomes a Mapping, a chain of bimaps joined by Mapping.combine, and the results are returned as
 * a Mappings collection that can also render them.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.common.hppc.IntObjectBiMap;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expressions;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.ArrayListMultimap;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Multimap;
import shadow.com.google.common.google.common.collect.Queues;
import shadow.com.google.common.google.common.collect.Sets;

public class BGPEmbeddings {

	/**
	 * The flags set on the returned Mapper are read inside extend during each map call, so they
	 * can be changed between views.
	 */
	public static Mapper forQuery(Collection<? extends PlanNode> theQueryPattern) {
		return new Mapper(theQueryPattern);
	}

	/**
	 * A "mapping" from a variable in a view to a term in a query. Can also be the identity from a variable to itself
	 *
	 */
	public interface Mapping extends IntFunction<QueryTerm> {

		/**
		 * returns an inverse function
		 */
		ToIntFunction<QueryTerm> inverse();

		/**
		 * Lookups try the first mapping and fall back to the second only when the first gives null
		 * (apply) or a negative number (inverse), so the first mapping wins on any key both
		 * define. EMPTY is passed through unchanged rather than adding a layer; the search adds
		 * one layer per placed view scan.
		 */
		static Mapping combine(Mapping theFirst, Mapping theSecond) {
			if (theFirst == EMPTY) {
				return theSecond;
			} else if (theSecond == EMPTY) {
				return theFirst;
			} else {
				return new Mapping() {
					@Override
					public ToIntFunction<QueryTerm> inverse() {
						return t -> {
							int aVar = theFirst.inverse().applyAsInt(t);
							return aVar >= 0 ? aVar : theSecond.inverse().applyAsInt(t);
						};
					}

					@Override
					public QueryTerm apply(int theValue) {
						QueryTerm aThis = theFirst.apply(theValue);
						return aThis != null ? aThis : theSecond.apply(theValue);
					}
				};
			}
		}

		/**
		 * Maps nothing: apply gives null and inverse gives -1, the same absent signals that
		 * combine and extend test for.
		 */
		Mapping EMPTY = new Mapping() {
			@Override
			public ToIntFunction<QueryTerm> inverse() {
				return t->-1;
			}

			@Override
			public QueryTerm apply(int value) {
				return null;
			}
		};
	}

	/**
	 * Builds the mappings from a view to a query
	 */
	@SuppressWarnings("SameParameterValue")
	public static final class Mapper {

		/**
		 * When true, a view constant in subject, object or context may face a query non-constant;
		 * predicates never get this leeway.
		 */
		private boolean mPartial = false;
		/**
		 * When false, a view variable may not be mapped to a query constant.
		 */
		private boolean mSupportVarToConstantMapping = false;
		private final Collection<? extends PlanNode> mQueryPattern;
		/**
		 * Query scans keyed by constant predicate index, with every non-constant-predicate scan
		 * under key 0; null until the first map call builds it, which is what ready tests.
		 */
		private Multimap<Long, ScanNode> mPredicatesToNodes;

		Mapper(Collection<? extends PlanNode> theQueryPattern) {
			mQueryPattern = theQueryPattern;
		}

		public Mapper varToConstants(boolean theSupportVarToConstantMapping) {
			mSupportVarToConstantMapping = theSupportVarToConstantMapping;
			return this;
		}

		public Mapper partial() {
			mPartial = true;
			return this;
		}

		private boolean ready() {
			return mPredicatesToNodes != null;
		}

		/**
		 * A view that fails precheck gets an empty Mappings rather than null, so callers can
		 * iterate the result without a null check.
		 */
		public Mappings map(Collection<? extends PlanNode> theViewPattern) {
			if (!ready()) {
				index();
			}

			if (ready() && precheck(theViewPattern)) {
				return mappings((Collection) theViewPattern);
			} else {
				return new Mappings(theViewPattern, Collections.emptyList());
			}
		}

		private void index() {
			mPredicatesToNodes = ArrayListMultimap.create(mQueryPattern.size(), 2);

			for(PlanNode aNode: mQueryPattern) {
				if (!(aNode instanceof ScanNode)) {
					continue;
				}
				ScanNode aScan = (ScanNode) aNode;
				mPredicatesToNodes.put(aScan.getPredicate().isConstant() ? aScan.getPredicate().getIndex() : 0L, aScan);
			}
		}

		/**
		 * A cheap filter before the search: a constant view predicate absent from the index would
		 * leave matchingScans empty at that depth, so no complete mapping could exist.
		 */
		private boolean precheck(Collection<? extends PlanNode> theViewPattern) {
			if (theViewPattern.size() > mQueryPattern.size()) {
				return false; // this means there cannot be a perfect mapping
			}

			// every constant predicate of the view must occur in the query pattern
			return theViewPattern.stream()
			                     .filter(n -> n instanceof ScanNode)
			                     .map(ScanNode.class::cast)
			                     .map(ScanNode::getPredicate)
			                     .filter(QueryTerm::isConstant)
			                     .allMatch(p -> mPredicatesToNodes.containsKey(p.getIndex()));
		}

		/**
		 * A node at depth d holds a mapping covering view scans 0 to d-1. Children go in with
		 * addFirst and come out with poll from the front, so the deque acts as a stack. Extensions
		 * of the last view scan are collected as results instead of being pushed. Example: with
		 * view scans A and B and two query candidates for A, both depth-1 nodes are pushed, and
		 * the one pushed second is expanded first.
		 */
		private Mappings mappings(Collection<ScanNode> theViewPattern) {
			List<Mapping> aMappings = Lists.newArrayList();
			List<ScanNode> aScans = order(theViewPattern);
			Deque<Node> aTodo = Queues.newArrayDeque();
			aTodo.add(new Node(Mapping.EMPTY, 0, null, null));
			// depth first search to leaf/complete mappings
			for(;;) {
				Node aNext = aTodo.poll();

				if (aNext == null) {
					break;
				}

				ScanNode aNextViewScan = aScans.get(aNext.depth());

				for(ScanNode aTargetScan: matchingScans(aNextViewScan)) {
					Mapping aExtension = extend(aNext.mapping(), aNextViewScan, aTargetScan);

					if (aExtension != null) {
						if (aNext.depth() >= aScans.size() - 1) {
							aMappings.add(aExtension);
						} else {
							aTodo.addFirst(new Node(aExtension, aNext.depth() + 1, aNextViewScan, aTargetScan));
						}
					}
				}
			}

			return new Mappings(theViewPattern, aMappings);
		}

		/**
		 * The search reads view scans by depth, so a non-list collection is copied once to fix its
		 * order; a List is used as given.
		 */
		private List<ScanNode> order(Collection<ScanNode> theViewPattern) {
			if (theViewPattern instanceof List) {
				return (List<ScanNode>) theViewPattern;
			} else {
				return ImmutableList.copyOf(theViewPattern);
			}
		}

		/**
		 * A variable view predicate may match any query scan, so every scan is a candidate; a
		 * constant predicate only looks at the scans indexed under the same predicate index.
		 */
		private Collection<ScanNode> matchingScans(ScanNode theViewScan) {
			return (theViewScan.getPredicate().isVariable() ? mQueryPattern.stream().filter(n -> n instanceof ScanNode).map(ScanNode.class::cast).collect(Collectors.toList()) : mPredicatesToNodes.get(theViewScan.getPredicate().getIndex()));
		}

		/**
		 * Matches subject, predicate, object and context in that order into a fresh bimap and
		 * stops at the first term that fails. When all four succeed, the new layer is combined
		 * after the partial mapping, so earlier bindings are consulted first; otherwise the result
		 * is null.
		 */
		private Mapping extend(Mapping thePartialMapping, ScanNode theFrom, ScanNode theTo) {
			IntObjectBiMap<QueryTerm> aNext = new IntObjectBiMap<>();
			if (extend(thePartialMapping, aNext, theFrom.getSubject(), theTo.getSubject(), mPartial)
			    && extend(thePartialMapping, aNext, theFrom.getPredicate(), theTo.getPredicate(), false) //never any optimization in the predicate
			    && extend(thePartialMapping, aNext, theFrom.getObject(), theTo.getObject(), mPartial)
			    && extend(thePartialMapping, aNext, theFrom.getContext(), theTo.getContext(), mPartial)) {
				return Mapping.combine(thePartialMapping, new HPPCMapping(aNext));
			} else {
				return null;
			}
		}

		/**
		 * Returns whether theFrom can match theTo, recording a new binding in theExtension when
		 * needed. Null only matches null, and two constants must be equal. A view non-constant
		 * must agree with its existing target and may not take a target that the partial mapping
		 * already gives to another view variable. Example: with ?x already mapped to ?a, matching
		 * ?x to ?a succeeds without a new entry, while ?y to ?a fails.
		 */
		private boolean extend(Mapping thePartialMapping, IntObjectBiMap<QueryTerm> theExtension, QueryTerm theFrom, QueryTerm theTo, boolean thePartial) {
			if (theFrom == null) {
				return theTo == null;
			} else if (theTo == null) {
				return false;
			} else if (theFrom.isConstant()) {
				if (theTo.isConstant()) {
					return Objects.equal(theFrom, theTo);
				} else {
					// Here the view term is a constant and the query term is not, so the flag
					// alone decides; the caller passes false for predicates.
					return thePartial; // view variable to query constant
				}
			} else if (mSupportVarToConstantMapping || !theFrom.isVariable() || !theTo.isConstant()) { // extend
				// check existing mapping
				QueryTerm aExisting = thePartialMapping.apply(theFrom.getName());
				if (aExisting != null) {
					return aExisting.equals(theTo);
				}

				// check existing inverse mapping
				int aPrevious = thePartialMapping.inverse().applyAsInt(theTo);
				if (aPrevious >= 0 && aPrevious != theFrom.getName()) {
					return false; // different view variable has already mapped to the same query variable/constant
				} else { // safe for query variable to map to multiple view variables so long as consistent
					// put returns the value previously held for this view variable, so a variable
					// repeated within one scan pair, such as ?x as both subject and object, must
					// map to the same query term both times.
					aExisting =theExtension.put(theFrom.getName(), theTo);
					return aExisting == null || aExisting.equals(theTo);
				}
			} else {
				return false;
			}
		}

		/**
		 * One search state: the mapping so far and the depth of the next view scan; the scan pair
		 * is used only by toString.
		 */
		private static final class Node {
			private final Mapping mMapping;
			private final int mDepth;
			private final ScanNode mFrom; // bookkeeping for debugging
			private final ScanNode mTo; // bookkeeping for debugging

			Node(Mapping theMapping, int theDepth, ScanNode theFrom, ScanNode theTo) {
				mMapping = theMapping;
				mDepth = theDepth;
				mFrom = theFrom;
				mTo = theTo;
			}

			Mapping mapping() {
				return mMapping;
			}

			int depth() {
				return mDepth;
			}

			@Override
			public String toString() {
				return mFrom + " -> " + mTo;
			}
		}
	}

	/**
	 * The mappings from a view to a query
	 *
	 */
	public static final class Mappings extends AbstractCollection<Mapping> {

		/**
		 * The view pattern the mappings were found for; only render reads it.
		 */
		private final Collection<? extends PlanNode> mPattern;
		private final Collection<Mapping> mMappings;

		Mappings(Collection<? extends PlanNode> thePattern, Collection<Mapping> theMappings) {
			mPattern = thePattern;
			mMappings = theMappings;
		}

		@Override
		public int size() {
			return mMappings.size();
		}

		@Override
		public Stream<Mapping> stream() {
			return mMappings.stream();
		}


		@Override
		public Iterator<Mapping> iterator() {
			return mMappings.iterator();
		}

		/**
		 * Prints the view pattern, then each mapping, with mappings separated by lines starting
		 * with "--"; theFromInfo names view variables and theToInfo names query variables.
		 */
		public String render(PlanVarInfo theFromInfo, PlanVarInfo theToInfo) {
			return "Pattern:\n" + Joiner.on('\n').join(mPattern) + "\nMappings: [\n" + Joiner.on("\n--").join(Iterables.transform(mMappings, m -> render(m, theFromInfo, theToInfo))) + "\n]";

		}

		/**
		 * Walks every variable of every view node, and the shared set makes a variable that occurs
		 * in several nodes print once per mapping.
		 */
		private String render(IntFunction<QueryTerm> theMapping, PlanVarInfo theFromInfo, PlanVarInfo theToInfo) {
			Set<QueryTerm> aRendered = Sets.newHashSet();
			StringBuilder aBuilder = new StringBuilder();

			mPattern.forEach(s -> s.getAllVars().forEach(v -> render(Expressions.variable(v.intValue()), theMapping, theFromInfo, theToInfo, aRendered, aBuilder)));
			return aBuilder.toString();
		}

		private void render(QueryTerm theTerm, IntFunction<QueryTerm> theMapping, PlanVarInfo theFromInfo, PlanVarInfo theToInfo, Set<QueryTerm> theRendered, StringBuilder theBuilder) {
			if (theTerm != null && theTerm.isVariable() && theRendered.add(theTerm)) {
				QueryTerm aMapped = theMapping.apply(theTerm.getName());
				theBuilder.append('\n').append(render(theTerm, theFromInfo)).append(" -> ").append(render(aMapped, theToInfo));
			}
		}

		/**
		 * Constants print as themselves; variables print as "?" followed by the name the var info
		 * gives for their number.
		 */
		private String render(QueryTerm theTerm, PlanVarInfo theVarInfo) {
			if (theTerm.isConstant()) {
				return theTerm.toString();
			} else {
				return "?" + theVarInfo.getName(theTerm.getName());
			}
		}
	}

	/**
	 * Wraps the bimap from one search step as a Mapping, using -1 as the inverse's not-found value
	 * to match EMPTY and combine.
	 */
	private static final class HPPCMapping implements Mapping {
		private final IntObjectBiMap<QueryTerm> mMapping;

		HPPCMapping(IntObjectBiMap<QueryTerm> theMapping) {
			mMapping = theMapping;
		}

		@Override
		public ToIntFunction<QueryTerm> inverse() {
			return t -> mMapping.inverse().getOrDefault(t, -1);
		}

		@Override
		public QueryTerm apply(int theVar) {
			return mMapping.get(theVar);
		}
	}
}
