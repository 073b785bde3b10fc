/*
 * Generic no-argument factory: each create call yields a T.
 */
package com.clarkparsia.pellet.api.factory;

/**
 * Creates new objects of one kind.
 */
public interface Factory<T> {

	T create();
}
