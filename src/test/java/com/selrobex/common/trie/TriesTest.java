/*
 * Runs the same put, get, size, prefix-match, maximal-subset and clear checks against both Trie
 * and RadixTree, so the two PrefixTree implementations must answer alike. Keys are long arrays;
 * check uses short keys, and checkLongKeys adds keys up to five elements long, where long runs of
 * single-child nodes appear. visitMaxSubsets hands each matching node to a callback, and getValue
 * turns that node back into its stored value.
 */
package com.selrobex.common.trie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class TriesTest {

	private static void check(final PrefixTree<String> theTree) {
		// put returns true when a key is new, so each of these three distinct keys must be
		// accepted.
		assertTrue(theTree.put(new long[] { 1, 2, 3 }, "123"));
		assertTrue(theTree.put(new long[] { 1, 2 }, "12"));
		assertTrue(theTree.put(new long[] { 1, 4 }, "14"));
		// Putting an existing key again with the same value returns false and adds no entry, which
		// is why size stays at 3 below.
		assertFalse(theTree.put(new long[] { 1, 2 }, "12"));

		assertEquals("123", theTree.get(new long[] { 1, 2, 3 }));
		assertEquals("12", theTree.get(new long[] { 1, 2 }));
		// {1} is a prefix of stored keys but was never put itself, so get must give null rather
		// than a value found further down.
		assertNull(theTree.get(new long[] { 1 }));
		assertNull(theTree.get(new long[] { 2, 3 }));
		assertEquals(3, theTree.size());

		// Matching values for {1,2} are those whose key starts with {1,2}, including the key
		// itself: "12" and "123", but not "14".
		assertEquals(Set.of("12", "123"), new HashSet<>(theTree.getAllMatchingValues(new long[] { 1, 2 })));

		final List<String> aSubsets = new ArrayList<>();
		// For {1,2,4}, "123" is left out because its key holds 3, which the query key lacks; "12"
		// and "14" both answer.
		theTree.visitMaxSubsets(new long[] { 1, 2, 4 }, theNode -> aSubsets.add(theTree.getValue(theNode)));
		assertEquals(Set.of("12", "14"), new HashSet<>(aSubsets));

		// After clear, both lookups and size must behave as on a new tree.
		theTree.clear();
		assertNull(theTree.get(new long[] { 1, 2 }));
		assertEquals(0, theTree.size());
	}

	private static Set<String> maxSubsets(final PrefixTree<String> theTree, final long[] theKey) {
		final Set<String> aSubsets = new HashSet<>();
		theTree.visitMaxSubsets(theKey, theNode -> aSubsets.add(theTree.getValue(theNode)));
		return aSubsets;
	}

	private static void checkLongKeys(final PrefixTree<String> theTree) {
		theTree.put(new long[] { 6, 7, 8, 9, 10 }, "678910");
		theTree.put(new long[] { 1, 2, 3, 4 }, "1234");
		theTree.put(new long[] { 1, 2, 3, 5 }, "1235");
		theTree.put(new long[] { 1, 4 }, "14");

		// {6,7} ends part-way along the single five-element key, so get must still give null,
		// whichever way the tree stores that stretch.
		assertNull(theTree.get(new long[] { 6, 7 }));
		assertEquals(Set.of("14"), maxSubsets(theTree, new long[] { 1, 2, 4, 5 }));
		assertEquals(Set.of("678910"), maxSubsets(theTree, new long[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }));
	}

	@Test
	public void trieAndRadixTreeFindValuesByKeyAndPrefix() {
		check(new Trie<>());
		check(new RadixTree<>());
	}

	@Test
	public void radixTreeAnswersLikeTrieOnCompressedPaths() {
		checkLongKeys(new Trie<>());
		checkLongKeys(new RadixTree<>());
	}
}
