/*
 * Names the way data set on a hierarchy node may spread: towards supers, towards subs, or not at
 * all.
 */
package com.clarkparsia.pellet.hierarchy;

/**
 * A direction in a hierarchy: towards the top, towards the bottom, or neither.
 */
public enum Direction {
	UP,
	DOWN,
	NONE
}
