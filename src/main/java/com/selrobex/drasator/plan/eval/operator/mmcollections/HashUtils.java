/*
 * Integer mixing steps for Jenkins one-at-a-time and Murmur-style hashing; all arithmetic wraps on
 * int overflow.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

public final class HashUtils {

	public static int jenkinsFinal(int theHash) {
		theHash += (theHash << 3);
		theHash ^= (theHash >> 11);
		theHash += (theHash << 15);
		return theHash;
	}

	public static int jenkinsRound(int theHash, int theVar) {
		theHash += theVar;
		theHash += (theHash << 10);
		theHash ^= (theHash >> 6);
		return theHash;
	}
	
	/**
	 * Scrambles theK with multiplier theM and shift theR, then folds it into the multiplied theH.
	 */
	public static int murmurRound(int theM, int theR, int theH, int theK) {
		theK *= theM;
		theK ^= theK >>> theR;
		theK *= theM;
		theH *= theM;
		theH ^= theK;
		return theH;
	}

}
