/*
 * Holds the IRIs of eight phonetic functions as constants, each made once at class load by
 * appending a local name to NS, whose trailing colon separates it.
 */
package com.selrobex.drasator.plan.filter.functions.extensions.string.phonetic;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The phonetic string functions.
 */
public final class PhoneticVocabulary {

	public static final String NS = "tag:drasator:api:string:phonetic:";

	public static final IRI carverphone2 = Values.iri(NS + "caverphone2");
	public static final IRI colognePhonetic = Values.iri(NS + "colognePhonetic");
	public static final IRI daitchMokotoffSoundex = Values.iri(NS + "daitchMokotoffSoundex");
	public static final IRI doubleMetaphone = Values.iri(NS + "doubleMetaphone");
	public static final IRI metaphone = Values.iri(NS + "metaphone");
	public static final IRI nysiis = Values.iri(NS + "nysiis");
	public static final IRI refinedSoundex = Values.iri(NS + "refinedSoundex");
	public static final IRI soundex = Values.iri(NS + "soundex");

	/**
	 * Throws even through reflection, so the class is never instantiated.
	 */
	private PhoneticVocabulary() {
		throw new AssertionError();
	}
}
