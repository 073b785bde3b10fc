/*
 * Turns the SPARQL solutions of one top-level field into result objects, following the Shape the
 * translator made. objects groups the solutions by the node variable and object builds one map per
 * group. For a nested shape, object calls objects again on only that group's solutions. toJson
 * converts each value and count adds its estimated size to mSize, which every call on one builder
 * shares, so the memory limit covers everything that builder makes. Linked maps and sets keep
 * nodes and values in the order the solutions first give them.
 */
package com.selrobex.drasator.graphql;

import com.drasator.stark.BNode;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;

import graphql.schema.GraphQLType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>Makes the objects of a GraphQL result from the solutions of the SPARQL query of a top-level field, following
 * its {@link GraphQLTranslator.Shape shape}: the solutions are grouped by the node of each object, in the order they
 * come, and the values of a field are its distinct values in the solutions of the object.</p>
 *
 * <p>A field the schema makes a list is a list; a field the schema makes a single value is its first value (null for
 * none). Without schema, a field with one value is that value and a field with several is the list of them.</p>
 */
final class GraphQLResultBuilder {

	/**
	 * The size counted for each value and object of the result besides its text, to check the memory limit
	 */
	private static final long ENTRY_SIZE = 32;

	/**
	 * The bound that mSize may not exceed; count throws once the running total goes past it.
	 */
	private final long mMemoryLimit;

	/**
	 * The running size estimate. The shown code never resets it, so it adds up over all objects
	 * calls on the same builder.
	 */
	private long mSize = 0;

	/**
	 * @param theMemoryLimit	the largest size (about, in bytes) of the result
	 */
	GraphQLResultBuilder(final long theMemoryLimit) {
		mMemoryLimit = theMemoryLimit;
	}

	/**
	 * The objects of the solutions
	 *
	 * @throws IllegalStateException if the result exceeds the memory limit
	 */
	List<Map<String, Object>> objects(final GraphQLTranslator.Shape theShape, final Iterable<BindingSet> theSolutions) {
		final List<Map<String, Object>> aObjects = Lists.newArrayList();
		// group drops solutions with no value for the node variable, so those solutions make no
		// object.
		for (Map.Entry<Value, List<BindingSet>> aGroup : group(theShape.mNodeVar, theSolutions).entrySet()) {
			aObjects.add(object(theShape, aGroup.getKey(), aGroup.getValue()));
		}
		return aObjects;
	}

	private Map<String, Object> object(final GraphQLTranslator.Shape theShape, final Value theNode, final List<BindingSet> theSolutions) {
		final Map<String, Object> aObject = Maps.newLinkedHashMap();
		// Each object costs ENTRY_SIZE before its fields, so a limit of 0 fails on the first
		// object.
		count(ENTRY_SIZE);

		if (theShape.mIriKey != null) {
			// The node is converted with no schema type, so a literal node gets the plain literal
			// translation.
			aObject.put(theShape.mIriKey, toJson(theNode, null));
		}

		for (GraphQLTranslator.FieldShape aField : theShape.mFields) {
			final List<Object> aValues = Lists.newArrayList();
			if (aField.mNested != null) {
				// Nested objects are grouped only within this object's solutions, so a child
				// appears under each parent whose solutions bind it.
				aValues.addAll(objects(aField.mNested, theSolutions));
			}
			else {
				// The linked set removes repeats that come from the cross product with other
				// fields while keeping first-seen order. For example, the solutions (name=A,
				// tag=1) and (name=A, tag=2) give name only [A].
				final Set<Value> aDistinct = Sets.newLinkedHashSet();
				for (BindingSet aSolution : theSolutions) {
					aSolution.value(aField.mVar).ifPresent(aDistinct::add);
				}
				for (Value aValue : aDistinct) {
					aValues.add(toJson(aValue, aField.mType));
				}
			}

			if (Boolean.TRUE.equals(aField.mList)) {
				aObject.put(aField.mKey, aValues);
			}
			else if (Boolean.FALSE.equals(aField.mList) || aValues.size() <= 1) {
				aObject.put(aField.mKey, Iterables.getFirst(aValues, null));
			}
			else {
				aObject.put(aField.mKey, aValues);
			}
		}
		return aObject;
	}

	/**
	 * The solutions by the value of the variable, in the order of the values; solutions without a value are left out
	 */
	private static Map<Value, List<BindingSet>> group(final String theVar, final Iterable<BindingSet> theSolutions) {
		final Map<Value, List<BindingSet>> aGroups = Maps.newLinkedHashMap();
		for (BindingSet aSolution : theSolutions) {
			final Optional<Value> aValue = aSolution.value(theVar);
			// computeIfAbsent keeps each node at the position of its first solution, even when its
			// solutions are not adjacent.
			aValue.ifPresent(theValue -> aGroups.computeIfAbsent(theValue, v -> Lists.newArrayList()).add(aSolution));
		}
		return aGroups;
	}

	private Object toJson(final Value theValue, final GraphQLType theType) {
		final Object aResult;
		if (theValue instanceof Literal) {
			aResult = theType == null ? GraphQLUtil.translateLiteral((Literal) theValue) : GraphQLUtil.translateLiteral((Literal) theValue, theType);
		}
		else if (theValue instanceof BNode) {
			// A blank node is written as "_:" followed by its id.
			aResult = "_:" + ((BNode) theValue).id();
		}
		else {
			aResult = theValue.toString();
		}
		// A string costs 2 bytes per character plus ENTRY_SIZE, so "abc" counts 38; any other
		// value counts 40.
		count(ENTRY_SIZE + (aResult instanceof String ? 2L * ((String) aResult).length() : 8));
		return aResult;
	}

	private void count(final long theSize) {
		mSize += theSize;
		// The check comes after the addition, so the entry that crosses the limit is the one that
		// throws.
		if (mSize > mMemoryLimit) {
			throw new IllegalStateException("The GraphQL result exceeds its memory limit of " + mMemoryLimit + " bytes");
		}
	}
}
