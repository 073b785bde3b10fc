package com.clarkparsia.pellet.api.kb;

/**
 * The reasoning a knowledge base can perform ahead of queries, each one requiring the ones before it.
 */
public enum ReasoningTask {
	/**
	 * Checking that the axioms have a model.
	 */
	CONSISTENCY,

	/**
	 * Computing the class, object property and data property hierarchies.
	 */
	CLASSIFICATION,

	/**
	 * Computing the most specific types of every individual.
	 */
	REALIZATION
}
