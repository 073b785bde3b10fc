/*
 * Wraps a sorted long array as a value, with equality, hashing and ordering all taken from the
 * array contents. Lookups rely on the sorted order: contains uses binary search, and
 * getMissingKeys walks both arrays in step.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.primitives.ArrayUtil;

import java.util.Arrays;
import java.util.List;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.primitives.Longs;

/**
 * A signature is used to group the properties for records and resources.  Internally, it's represented using a sorted array of longs.
 *
 * In order for two signatures to be equal, they must have the same values in the same order.
 */
public class Signature implements Comparable<Signature> {

	final long[] keys;

	public Signature(long[] theKeys, boolean theSorted) {
		keys = theKeys;
		if (!theSorted) {
			// Sorts the caller's array in place and keeps that same array, so later changes to it
			// change this signature.
			Arrays.sort(keys);
		}
		else {
			assert ArrayUtil.isSorted(keys);
		}
	}

	public Signature(long... theKeys) {
		this(theKeys, false);
	}

	public int length() {
		return keys.length;
	}

	public long[] getKeys() {
		return keys;
	}

	public int size() {
		return keys.length;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Signature that = (Signature) o;

		return Arrays.equals(keys, that.keys);
	}

	@Override
	public String toString() {
		return Arrays.toString(keys);
	}

	@Override
	public int hashCode() {
		return keys != null ? Arrays.hashCode(keys) : 0;
	}

	@Override
	public int compareTo(Signature theSignature) {
		long[] keys = this.keys;
		long[] otherKeys = theSignature.keys;
		int len = Math.min(keys.length, otherKeys.length);
		for (int i = 0; i < len; i++) {
			int result = Long.compare(keys[i], otherKeys[i]);
			if (result != 0) {
				return result;
			}
		}
		// Equal prefixes fall back to length, so [1,2] orders before [1,2,3].
		return Long.compare(keys.length, otherKeys.length);
	}

	public boolean contains(long[] theLongs) {
		for (long aKey : theLongs) {
			if (!Longs.contains(keys, aKey)) {
				return false;
			}
		}
		return true;
	}

	public boolean contains(long theProp) {
		return Arrays.binarySearch(keys, theProp) >= 0;
	}

	public List<Long> getMissingKeys(Signature theSig) {
		// aCurr moves through keys until it reaches aProp. With keys [2,5] and theSig [2,3,5], the
		// value 3 meets aCurr 5, so the result is [3].
		long aCurr = -1;
		int aPos = 0;
		List<Long> aMissing = Lists.newArrayList();
		for(long aProp : theSig.keys) {
			while(aCurr < aProp && aPos < keys.length) {
				aCurr = keys[aPos++];
			}

			if (aCurr != aProp) {
				aMissing.add(aProp);
			}
		}
		return aMissing;
	}
}
