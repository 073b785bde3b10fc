/*
 * Holds the IRIs of the string extension functions as constants, each made once at class load by
 * appending its local name to NS. Field names equal the local names exactly, case included, so a
 * constant's name is the spelling that follows NS in its IRI. The fields are kept in
 * character-code order of the name, uppercase before lowercase, which is why isAlphaSpace comes
 * before isAlphanumeric.
 */
package com.selrobex.drasator.plan.filter.functions.extensions.string;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The string extension functions.
 */
public final class StringVocabulary {

	/**
	 * NS ends in a colon, so contains gives NS followed directly by contains. A name added here
	 * needs no separator of its own and must not start with a colon.
	 */
	public static final String NS = "tag:drasator:api:string:";

	/**
	 * contains, replace and substring have the same local names as XPathFunctions constants but
	 * sit in another namespace, so they are different IRIs and must not be swapped when a call is
	 * matched.
	 */
	public static final IRI contains = Values.iri(NS + "contains");
	public static final IRI containsIgnoreCase = Values.iri(NS + "containsIgnoreCase");
	public static final IRI containsNone = Values.iri(NS + "containsNone");
	public static final IRI containsOnly = Values.iri(NS + "containsOnly");
	public static final IRI containsWhitespace = Values.iri(NS + "containsWhitespace");
	public static final IRI countMatches = Values.iri(NS + "countMatches");
	public static final IRI defaultIfBlank = Values.iri(NS + "defaultIfBlank");
	public static final IRI defaultIfEmpty = Values.iri(NS + "defaultIfEmpty");
	public static final IRI deleteWhitespace = Values.iri(NS + "deleteWhitespace");
	public static final IRI difference = Values.iri(NS + "difference");
	public static final IRI digits = Values.iri(NS + "digits");
	public static final IRI endsWith = Values.iri(NS + "endsWith");
	public static final IRI endsWithIgnoreCase = Values.iri(NS + "endsWithIgnoreCase");
	/**
	 * A static field named equals is legal and leaves Object.equals untouched, since Java keeps
	 * fields and methods apart; StringVocabulary.equals is this IRI, not a method.
	 */
	public static final IRI equals = Values.iri(NS + "equals");
	/**
	 * Each IgnoreCase name is an IRI of its own, not a flag on the base name, so equals and
	 * equalsIgnoreCase are two separate constants.
	 */
	public static final IRI equalsIgnoreCase = Values.iri(NS + "equalsIgnoreCase");
	public static final IRI indexOf = Values.iri(NS + "indexOf");
	public static final IRI indexOfAny = Values.iri(NS + "indexOfAny");
	public static final IRI indexOfAnyBut = Values.iri(NS + "indexOfAnyBut");
	public static final IRI indexOfDifference = Values.iri(NS + "indexOfDifference");
	public static final IRI indexOfIgnoreCase = Values.iri(NS + "indexOfIgnoreCase");
	public static final IRI isAllLowerCase = Values.iri(NS + "isAllLowerCase");
	public static final IRI isAllUpperCase = Values.iri(NS + "isAllUpperCase");
	public static final IRI isAlpha = Values.iri(NS + "isAlpha");
	public static final IRI isAlphaSpace = Values.iri(NS + "isAlphaSpace");
	public static final IRI isAlphanumeric = Values.iri(NS + "isAlphanumeric");
	public static final IRI isAlphanumericSpace = Values.iri(NS + "isAlphanumericSpace");
	public static final IRI isAsciiPrintable = Values.iri(NS + "isAsciiPrintable");
	public static final IRI isBlank = Values.iri(NS + "isBlank");
	public static final IRI isEmpty = Values.iri(NS + "isEmpty");
	public static final IRI isMixedCase = Values.iri(NS + "isMixedCase");
	/**
	 * Sorting is by character code: isNoneBlank precedes isNotBlank since e sorts before t, and a
	 * name that is a prefix of another comes first, as indexOf does before indexOfAny.
	 */
	public static final IRI isNoneBlank = Values.iri(NS + "isNoneBlank");
	public static final IRI isNotBlank = Values.iri(NS + "isNotBlank");
	public static final IRI isNotEmpty = Values.iri(NS + "isNotEmpty");
	public static final IRI isNumericSpace = Values.iri(NS + "isNumericSpace");
	public static final IRI isWhitespace = Values.iri(NS + "isWhitespace");
	public static final IRI joinWith = Values.iri(NS + "joinWith");
	public static final IRI lastIndexOf = Values.iri(NS + "lastIndexOf");
	public static final IRI lastIndexOfIgnoreCase = Values.iri(NS + "lastIndexOfIgnoreCase");
	public static final IRI lastOrdinalIndexOf = Values.iri(NS + "lastOrdinalIndexOf");
	public static final IRI left = Values.iri(NS + "left");
	public static final IRI leftPad = Values.iri(NS + "leftPad");
	public static final IRI length = Values.iri(NS + "length");
	public static final IRI lowerCase = Values.iri(NS + "lowerCase");
	public static final IRI mid = Values.iri(NS + "mid");
	public static final IRI ngram = Values.iri(NS + "ngram");
	public static final IRI normalizeSpace = Values.iri(NS + "normalizeSpace");
	public static final IRI ordinalIndexOf = Values.iri(NS + "ordinalIndexOf");
	public static final IRI overlay = Values.iri(NS + "overlay");
	/**
	 * padEnd and padStart are IRIs separate from leftPad and rightPad; no two names here share a
	 * constant.
	 */
	public static final IRI padEnd = Values.iri(NS + "padEnd");
	public static final IRI padStart = Values.iri(NS + "padStart");
	public static final IRI prependIfMissingIgnoreCase = Values.iri(NS + "prependIfMissingIgnoreCase");
	public static final IRI remove = Values.iri(NS + "remove");
	public static final IRI removeAll = Values.iri(NS + "removeAll");
	public static final IRI removeEnd = Values.iri(NS + "removeEnd");
	public static final IRI removeEndIgnoreCase = Values.iri(NS + "removeEndIgnoreCase");
	public static final IRI removeFirst = Values.iri(NS + "removeFirst");
	public static final IRI removeIgnoreCase = Values.iri(NS + "removeIgnoreCase");
	public static final IRI removePattern = Values.iri(NS + "removePattern");
	public static final IRI removeStart = Values.iri(NS + "removeStart");
	public static final IRI removeStartIgnoreCase = Values.iri(NS + "removeStartIgnoreCase");
	public static final IRI repeat = Values.iri(NS + "repeat");
	/**
	 * replace, replaceAll, replaceFirst, replaceOnce and the rest are all separate IRIs, so
	 * looking a function up by a prefix of its name would match several of them.
	 */
	public static final IRI replace = Values.iri(NS + "replace");
	public static final IRI replaceAll = Values.iri(NS + "replaceAll");
	public static final IRI replaceChars = Values.iri(NS + "replaceChars");
	public static final IRI replaceFirst = Values.iri(NS + "replaceFirst");
	public static final IRI replaceIgnoreCase = Values.iri(NS + "replaceIgnoreCase");
	public static final IRI replaceOnce = Values.iri(NS + "replaceOnce");
	public static final IRI replaceOnceIgnoreCase = Values.iri(NS + "replaceOnceIgnoreCase");
	public static final IRI replacePattern = Values.iri(NS + "replacePattern");
	public static final IRI reverse = Values.iri(NS + "reverse");
	public static final IRI right = Values.iri(NS + "right");
	public static final IRI rightPad = Values.iri(NS + "rightPad");
	public static final IRI rotate = Values.iri(NS + "rotate");
	/**
	 * split, splitPreserveAllTokens and the two ByWholeSeparator names are four separate IRIs.
	 */
	public static final IRI split = Values.iri(NS + "split");
	public static final IRI splitByWholeSeparator = Values.iri(NS + "splitByWholeSeparator");
	/**
	 * The longest local name is kept in full, because field name and local name stay identical
	 * throughout the class.
	 */
	public static final IRI splitByWholeSeparatorPreserveAllTokens = Values.iri(NS + "splitByWholeSeparatorPreserveAllTokens");
	public static final IRI splitPreserveAllTokens = Values.iri(NS + "splitPreserveAllTokens");
	public static final IRI startsWith = Values.iri(NS + "startsWith");
	public static final IRI startsWithIgnoreCase = Values.iri(NS + "startsWithIgnoreCase");
	public static final IRI substring = Values.iri(NS + "substring");
	public static final IRI substringAfter = Values.iri(NS + "substringAfter");
	public static final IRI substringBefore = Values.iri(NS + "substringBefore");
	public static final IRI substringBetween = Values.iri(NS + "substringBetween");
	public static final IRI swapCase = Values.iri(NS + "swapCase");
	public static final IRI trim = Values.iri(NS + "trim");
	public static final IRI truncate = Values.iri(NS + "truncate");
	public static final IRI uncapitalize = Values.iri(NS + "uncapitalize");
	public static final IRI unwrap = Values.iri(NS + "unwrap");
	public static final IRI upperCase = Values.iri(NS + "upperCase");

	/**
	 * Throws even when reached by reflection, so the class only holds constants and is never
	 * instantiated.
	 */
	private StringVocabulary() {
		throw new AssertionError();
	}
}
