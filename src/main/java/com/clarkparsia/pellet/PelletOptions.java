/*
 * Global reasoner settings held in static fields that are not final, so any assignment changes the
 * setting for all code that reads this class.
 */
package com.clarkparsia.pellet;

/**
 * Global switches of the reasoner.
 */
public final class PelletOptions {

	/**
	 * Private, because the class only holds static fields.
	 */
	private PelletOptions() {
	}

	/**
	 * Cache satisfiability results of class expressions.
	 */
	public static boolean USE_CACHING = true;

	/**
	 * The most anonymous class expressions kept in the cache.
	 */
	public static int MAX_ANONYMOUS_CACHE = 20000;

	/**
	 * Classify completely defined classes from their told subsumers, without searches.
	 */
	public static boolean USE_CD_CLASSIFICATION = true;

	/**
	 * Treat nominals as fresh atomic classes where that is enough, so class hierarchies stay reusable.
	 */
	public static boolean USE_PSEUDO_NOMINALS = false;

	/**
	 * Check consistency again only on the part of the ABox an update touched.
	 */
	public static boolean USE_INCREMENTAL_CONSISTENCY = false;

	/**
	 * Allow incremental consistency after removals too.
	 */
	public static boolean USE_INCREMENTAL_DELETION = false;

	/**
	 * Keep annotations in the knowledge base.
	 */
	public static boolean USE_ANNOTATION_SUPPORT = true;

	/**
	 * Do not report entities used without a declaration.
	 */
	public static boolean SILENT_UNDEFINED_ENTITY_HANDLING = true;

	/**
	 * Leave out the values of the top properties from answers.
	 */
	public static boolean HIDE_TOP_PROPERTY_VALUES = true;
}
