/*
 * Realizes all individuals or only one, leaving the results in the data of hierarchy nodes under
 * INSTANCES.
 */
package com.clarkparsia.pellet.classifier;

import com.clarkparsia.pellet.api.term.entity.Individual;
import com.selrobex.common.base.DataKey;

import java.util.Set;

/**
 * Finds the most specific named types of individuals, storing each individual in the data of the class hierarchy
 * nodes of those types under {@link #INSTANCES}.
 */
public interface Realizer {

	/**
	 * The direct instances of the classes of a hierarchy node.
	 */
	DataKey<Set<Individual>> INSTANCES = DataKey.create("INSTANCES");

	/**
	 * Results go into node data rather than being returned; read them back through INSTANCES, for
	 * example with RealizerUtils.
	 */
	void realize();

	void realize(Individual theIndividual);
}
