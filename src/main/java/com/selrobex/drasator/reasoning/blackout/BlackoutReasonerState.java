package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.ClausificationResult;
import com.clarkparsia.blackout.EmptyTermChecker;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.PelletReasoningOptions;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.drasator.stark.IRI;

import java.util.Map;
import java.util.UUID;

import shadow.com.google.common.google.common.collect.BiMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.primitives.Longs;

/**
 * Encapsulates the internal state of the Blackout Reasoner.
 *
 * <p>
 * The state consists of the schema declarations (KB), the fragmented and transformed reasoning artifacts (ClausificationResult),
 * and the individuals in the ABox.
 * </p>
 *
 */
public final class BlackoutReasonerState {

	/**
	 * An (internal) identifier for this instance of this state (so that otherwise-identical state instances can
	 * be distinguished)
	 */
	private final UUID mID = UUID.randomUUID();

	/**
	 * The TBox which defines the schema
	 */
	private final KnowledgeBase mKB;

	private final LongSet mNonIndividuals;

	private final EmptyTermChecker mEmptyPredicateChecker;

	private final ConsistencyResult mConsistencyResult;

	private final ClausificationResult mClausificationResult;

	/**
	 * The cached copies of the ABox exposure
	 */
	private final Map<ImmutableSet<Long>, KnowledgeBase> mABoxes;

	/**
	 * A mapping between the vocabulary in the reasoning context (all loaded for the context) and the integer identifiers
	 * used for reasoning.
	 */
	private final BiMap<Long, IRI> mVocabularyMappings;

	private final Blackout mBlackout;

	/**
	 * The ABox may be null. When it is, the ABox for graph 0 is built on the first request.
	 */
	BlackoutReasonerState(ConsistencyResult theConsistencyResult,
	                      KnowledgeBase theTBox,
	                      KnowledgeBase theABox,
	                      ClausificationResult theResult,
	                      EmptyTermChecker theEmptyPredicateChecker,
	                      LongSet theNonIndividuals,
	                      BiMap<Long, IRI> theVocabularyMappings) {
		mConsistencyResult = theConsistencyResult;
		mKB = theTBox;
		mClausificationResult = theResult;
		mEmptyPredicateChecker = theEmptyPredicateChecker;
		mNonIndividuals = theNonIndividuals;
		mVocabularyMappings = theVocabularyMappings;

		mABoxes = Maps.newHashMap();

		// A given ABox is cached as the ABox of graph 0
		if (theABox != null) {
			mABoxes.put(ImmutableSet.<Long>of(0L), theABox);
		}

		// Built from the same clausification result and checker that the getters expose.
		mBlackout = new Blackout(mClausificationResult, mEmptyPredicateChecker);
	}

	/**
	 * Returns the vocabulary mappings for this reasoner state
	 *
	 * @return the vocabulary mappings
	 */
	public BiMap<Long, IRI> getVocabularyMappings() {
		return mVocabularyMappings;
	}

	ClausificationResult getClausificationResult() {
		return mClausificationResult;
	}

	/**
	 * Returns the Pellet KnowledgeBase for the TBox in this reasoning context
	 *
	 * @return the TBox
	 */
	KnowledgeBase getKb() {
		return mKB;
	}

	/**
	 * Returns the Pellet KnowledgeBase for the ABox given by the graphs
	 *
	 * @param theReader the reader for the current index
	 * @param theGraphs the graphs to include in the ABox
	 * @return the ABox, cached per set of graphs
	 * @throws IndexException if the ABox cannot be read from the index
	 */
	KnowledgeBase getABox(final IndexReader theReader, final long... theGraphs) throws IndexException {
		// The key is a set, so graph order and repeats do not matter. For example, (1, 2) and (2,
		// 1, 1) share one cache entry. No graphs gives an empty-set key.
		final ImmutableSet<Long> aDataset = ImmutableSet.copyOf(Longs.asList(theGraphs));

		KnowledgeBase aABox = mABoxes.get(aDataset);

		// ABoxes are built once per distinct graph set and never evicted. Later calls with a
		// different reader still get the cached ABox.
		if (aABox == null) {
			aABox = BlackoutReasonerUtils.extractABox(theReader, mKB, theGraphs);

			// TBox options are copied first so the rule setting below always wins, whatever the
			// TBox has.
			aABox.getOptions().setAll(mKB.getOptions());

			// Rules enabled on ABox
			aABox.getOptions().set(PelletReasoningOptions.RULE_REASONING, true);

			mABoxes.put(aDataset, aABox);
		}

		return aABox;
	}

	LongSet getNonIndividuals() {
		return mNonIndividuals;
	}

	ConsistencyResult getConsistency() {
		return mConsistencyResult;
	}

	EmptyTermChecker getEmptyPredicateChecker() {
		return mEmptyPredicateChecker;
	}

	/**
	 * Random per instance, so two states with equal contents still have different IDs.
	 */
	UUID getID() {
		return mID;
	}

	Blackout getBlackout() {
		return mBlackout;
	}
}
