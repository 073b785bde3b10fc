/*
 * Solution that keeps, next to each long register, an optional Value slot, so a variable can be
 * bound by a dictionary ID, by a Value, or by both. IDs are turned into Values only when getValue
 * asks for them, and Values into IDs only when get, compatibleWith or lookupAll need them. Writers
 * keep the pair consistent by clearing the other side, so a slot never holds an ID and a Value
 * that disagree. Before hashing, comparing or serializing, lookupAll gives every bound slot an ID,
 * so the register-based superclass logic sees the full binding.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;

/**
 * Solution that only computes RDF term IDs to Values when needed.
 */
@VisibleForTesting
public class LazySolution extends LeanSolutionImpl {

	/**
	 * Parallel to mRegisters, index for index; a slot counts as bound when its register is
	 * non-zero or its Value is non-null.
	 */
	private final Value[] mValues;

	LazySolution(LazySolutionFactory theLazySolutionFactory, long[] theRegisters) {
		super(theLazySolutionFactory, theRegisters);
		mValues = new Value[theRegisters.length];
	}

	private LazySolution(LazySolution theSolution) {
		super(theSolution);
		// The Value array is duplicated, so later caching in the copy or the original leaves the
		// other untouched.
		mValues = Arrays.copyOf(theSolution.mValues, theSolution.mValues.length);
	}

	MappingDictionary dictionary() {
		return ((LazySolutionFactory) mFactory).dictionary();
	}

	@Override
	public ValueOrError getValue(final int theVar, final MappingDictionary theDictionary) {
		// A negative local index means the variable has no slot in this solution, which is
		// reported as Error.
		int valIndex = localVar(theVar);
		if (valIndex >= 0) {
			Value value = mValues[valIndex];
			if (value != null) {
				return ValueOrError.General.of(value);
			}
			// super.get reads only the register, so it never adds anything to the dictionary; an
			// ID of 0 means the slot is unbound.
			long valueID = super.get(theVar);
			if (valueID == 0) {
				return ValueOrError.Error;
			}
			else {
				// The resolved Value is cached, so later calls on this slot skip the dictionary.
				value = theDictionary.getValue(valueID);
				mValues[valIndex] = value;
				return ValueOrError.General.of(value);
			}
		}
		else {
			return ValueOrError.Error;
		}
	}

	@Override
	public void setValue(final int theVar, Value theValue, final MappingDictionary theDictionary) {
		int local = localVar(theVar);
		if (local < 0)
			return;

		assert theVar > 0 || !storesMultiplicity() || theValue == null : "Invalid attempt to store a value in the multiplicity slot";

		// The register is zeroed so that get() derives the ID from the new Value instead of
		// returning a stale one.
		mRegisters[local] = 0;
		mValues[local] = theValue;
	}

	@Override
	public void set(int theVar, long theValue) {
		int local = mConversionTable[theVar];
		mRegisters[local] = theValue;
		// Clearing the cached Value keeps getValue from returning a Value for the previous ID.
		mValues[local] = null;
	}

	@Override
	public void clear() {
		super.clear();
		Arrays.fill(mValues, null);
	}

	@Override
	public long get(int var) {
		int local = localVar(var);
		if (local < 0)
			return 0;

		long valueID = mRegisters[local];
		if (valueID != 0)
			return valueID;

		// Register is 0, so the ID is taken from the cached Value if there is one; when both are
		// empty the result stays 0.
		return lookupAndSet(local);
	}

	/**
	 * Gives every slot that holds only a Value its dictionary ID. hashCode, equals and the
	 * serializer's getReader call this first.
	 */
	void lookupAll() {
		MappingDictionary mappings = dictionary();
		for (int i = startIndex(); i < mValues.length; i++) {
			if (mValues[i] != null && mRegisters[i] == 0) {
				mRegisters[i] = mappings.add(mValues[i]);
			}
		}
	}

	private long lookupAndSet(int localVar) {
		Value value = mValues[localVar];
		if (value == null)
			return 0;

		// The ID is written back, so the next get on this slot returns it directly.
		long valueID = dictionary().add(value);
		mRegisters[localVar] = valueID;
		return valueID;
	}

	@Override
	public LazySolution copy() {
		return new LazySolution(this);
	}

	@Override
	public boolean compatibleWith(Solution theSolution) {
		// does any variable bound in both solutions have a different value?
		VariableCursor cursor = new VariableCursor();
		// For each variable bound here, the other solution is read; the pair conflicts only if
		// both sides are bound and their IDs differ.
		for (int i = startIndex(); i < mConversionTable.length; i++) {
			int local = mConversionTable[i];
			if (local >= 0) {
				long valueID = mRegisters[local];
				if (valueID != 0 || mValues[local] != null) {
					cursor.name = i;
					cursor.valueID = 0;
					cursor.value = null;
					theSolution.readVariable(cursor);
					if (cursor.valueID != 0 || cursor.value != null) {
						// Example: this slot holds Value V with register 0 and the other holds ID
						// 7; V is added to the dictionary and its ID is compared with 7.
						if (valueID == 0) {
							valueID = lookupAndSet(local);
						}
						// The other side held only a Value; its get(i) supplies the ID.
						if (cursor.valueID == 0) {
							cursor.valueID = theSolution.get(i);
						}
						if (cursor.valueID != valueID) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	@Override
	public void forEach(Consumer<VariableCursor> theConsumer) {
		VariableCursor cursor = new VariableCursor();
		for (int i = startIndex(); i < mConversionTable.length; i++) {
			if (mConversionTable[i] >= 0) {
				cursor.name = i;
				cursor.valueID = mRegisters[mConversionTable[i]];
				cursor.value = mValues[mConversionTable[i]];
				if (cursor.valueID != 0 || cursor.value != null) {
					theConsumer.accept(cursor);
				}
			}
		}
	}

	@Override
	public boolean all(Predicate<VariableCursor> thePredicate) {
		VariableCursor cursor = new VariableCursor();
		for (int i = startIndex(); i < mConversionTable.length; i++) {
			if (mConversionTable[i] >= 0) {
				cursor.name = i;
				cursor.valueID = mRegisters[mConversionTable[i]];
				cursor.value = mValues[mConversionTable[i]];
				if (!thePredicate.test(cursor)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void readVariable(VariableCursor cursor) {
		int local = localVar(cursor.name);
		if (local < 0)
			return;

		cursor.valueID = mRegisters[local];
		cursor.value = mValues[local];
	}

	@Override
	public void writeVariable(VariableCursor cursor) {
		int local = localVar(cursor.name);
		mRegisters[local] = cursor.valueID;
		mValues[local] = cursor.value;
	}

	@Override
	public LazySolutionFactory getSolutionFactory() {
		return (LazySolutionFactory) mFactory;
	}

	@Override
	public int hashCode() {
		// Every Value must have its ID before the register-based hash is computed, or equal
		// solutions could hash differently.
		lookupAll();
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		else if (obj == this)
			return true;
		else if (obj instanceof LazySolution) {
			// Both sides need their IDs filled in, because super.equals compares registers.
			lookupAll();
			((LazySolution) obj).lookupAll();
			return super.equals(obj);
		}
		else {
			if (obj instanceof Solution) {
				// Only this side can be completed here; the other Solution is compared as it
				// stands.
				lookupAll();
				return super.equals(obj);
			}
			return false;
		}
	}
}
