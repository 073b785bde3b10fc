/*
 * Indexes the predicate-object maps of a set of triples maps by predicate, so a query triple
 * pattern can look up the mappings that may produce it. Constant predicates are keyed by their
 * lexical form in an immutable multimap. Every other predicate map is grouped into a sorted set
 * keyed by the term map itself. All indexing happens in the constructor; findCandidates only reads
 * the indexes and builds a new list on each call.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.plan.QueryTerm;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.ImmutableSetMultimap;
import shadow.com.google.common.google.common.collect.Lists;

public class MappedPredicateIndex {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MappedPredicateIndex.class);
	
	/**
	 * Lexical form of a constant predicate mapped to its candidates; a bound query predicate is
	 * looked up here directly.
	 */
	private final ImmutableSetMultimap<String, MappingCandidate> mConstPredsToObjectMaps;
	/**
	 * Non-constant predicate maps cannot be matched by key, so their candidates are appended to
	 * every lookup.
	 */
	private final Map<PrimitiveTermMap, SortedSet<MappingCandidate>> mTemplatePredsToObjectMaps = new HashMap<>();
	private final ImmutableSet<TriplesMap> mTriplesMaps;
	/**
	 * When set, a variable predicate yields one candidate per triples map instead of one per
	 * predicate-object map.
	 */
	private final boolean mAllowMultiplexedProjection;
	
	public MappedPredicateIndex(final Iterable<TriplesMap> theTriplesMaps, final boolean allowMultiplexedProjection) {
		mAllowMultiplexedProjection = allowMultiplexedProjection;
		ImmutableSetMultimap.Builder<String, MappingCandidate> aConstIndexBuilder = new ImmutableSetMultimap.Builder<>();
		for (TriplesMap aTriplesMap : theTriplesMaps) {
			aTriplesMap.getPredicateObjectMaps().forEach((pm, om) -> {
				// Each pair becomes a ConstantPredicateCandidate whatever the kind of its
				// predicate map.
				MappingCandidate matched = new ConstantPredicateCandidate(aTriplesMap, pm, om);
				if (pm.getType() == TermMap.TermMapType.CONSTANT) {
					aConstIndexBuilder.put(Value.lex(((ConstantTermMap) pm).getConstant()),
					                       matched);
				}
				else {
					// The first candidate for a predicate map creates its TreeSet. Candidates that
					// compare as equal under their natural order collapse into one entry.
					if (!mTemplatePredsToObjectMaps.containsKey(pm)) {
						mTemplatePredsToObjectMaps.put(pm, new TreeSet<>(Comparator.naturalOrder()));
					}
					mTemplatePredsToObjectMaps.get(pm).add(matched);
				}
			});
		}
		mConstPredsToObjectMaps = aConstIndexBuilder.build();
		mTriplesMaps = ImmutableSet.copyOf(theTriplesMaps);
	}
	
	public Collection<MappingCandidate> findCandidates(final QueryTerm thePredicate) {
		
		List<MappingCandidate> aMappingCandidates;
		// For a variable predicate the result is either one multiplexed candidate per triples map,
		// sorted with TriplesMap.COMPARATOR, or every indexed candidate with the constant ones
		// first.
		if (thePredicate.isVariable()) {
			if (mAllowMultiplexedProjection) {
				aMappingCandidates = mTriplesMaps.stream()
				                                 .sorted(TriplesMap.COMPARATOR)
				                                 .map(VariablePredicateCandidate::new)
				                                 .collect(Collectors.toList());
			}
			else {
				aMappingCandidates = Lists.newArrayList(mConstPredsToObjectMaps.values());
				mTemplatePredsToObjectMaps.values()
				                          .stream()
				                          .flatMap(Collection::stream)
				                          .forEach(aMappingCandidates::add);
			}
		} else {
			
			// For a bound predicate the key is the value's string form, which has to match the
			// Value.lex key used when indexing. The hits are sorted, then all
			// non-constant-predicate candidates are appended after them, since those are not
			// filtered by key.
			aMappingCandidates = Lists.newArrayList(mConstPredsToObjectMaps.get(thePredicate.getValue().value().toString()));
			Collections.sort(aMappingCandidates);
			mTemplatePredsToObjectMaps.values()
			                          .stream()
			                          .flatMap(SortedSet::stream)
			                          .forEach(aMappingCandidates::add);
		}
		
		LOGGER.trace("Predicate {} matched {} mappings", thePredicate, aMappingCandidates.size());
		return aMappingCandidates;
	}
}
