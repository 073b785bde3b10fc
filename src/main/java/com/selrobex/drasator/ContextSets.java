/*
 * Holds shared immutable single-element sets for the default and the local context.
 */
package com.selrobex.drasator;

import com.drasator.stark.IRI;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Util class for creating sets of contexts 
 */
public final class ContextSets {

	/**
	 * Throwing here also blocks instantiation through reflection.
	 */
	private ContextSets(){ throw new AssertionError(); }
	
	public static final ImmutableSet<IRI> DEFAULT_ONLY = ImmutableSet.of(Contexts.DEFAULT);
	
	public static final ImmutableSet<IRI> LOCAL = ImmutableSet.of(Contexts.LOCAL);
	
}
