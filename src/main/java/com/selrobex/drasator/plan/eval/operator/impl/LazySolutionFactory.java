/*
 * Factory for LazySolution that carries the MappingDictionary each solution uses to turn Values
 * into IDs, and passes it on to every factory derived through variables(). Extenders it builds
 * copy bindings into a wider lazy solution without resolving them. Its SolutionIO forwards every
 * call to the inherited IO, except that getReader first makes a lazy solution fill in all its IDs.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;
import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;

import java.io.IOException;
import java.util.Set;
import java.util.function.IntUnaryOperator;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * Solution factory that creates lazy solutions.
 */
public class LazySolutionFactory extends LeanSolutionFactory {

	/**
	 * Shared by this factory, the solutions it creates, and every factory derived from it.
	 */
	private final MappingDictionary mDictionary;

	public LazySolutionFactory(MappingDictionary theDictionary, Set<Integer> theVariables) {
		this(theDictionary, theVariables, false);
	}

	public LazySolutionFactory(MappingDictionary theDictionary, Set<Integer> theVars, boolean theMult) {
		super(theVars, theMult);
		assert theDictionary != null;
		mDictionary = theDictionary;
	}

	MappingDictionary dictionary() {
		return mDictionary;
	}

	@Override
	public LazySolutionFactory variables(Set<Integer> theVarIndexes) {
		// This overload always creates a factory without a multiplicity slot.
		return new LazySolutionFactory(mDictionary, theVarIndexes);
	}

	@Override
	public LazySolutionFactory variables(Set<Integer> theVarIndexes, boolean theStoreMult) {
		return new LazySolutionFactory(mDictionary, theVarIndexes, theStoreMult);
	}

	@Override
	public LazySolution newSolution() {
		return new LazySolution(this, allocateRegisters());
	}

	@Override
	public SolutionJoiner createSolutionJoiner(Set<Integer> theLeftVars, Set<Integer> theRightVars) {
		// Joined solutions get a factory over the union of both sides' variables, with the same
		// dictionary.
		return new GenericSolutionJoiner(variables(Sets.union(theLeftVars, theRightVars)),
		                                 theLeftVars,
		                                 theRightVars);
	}

	@Override
	public SolutionExtender createSolutionExtender(Set<Integer> theVars) {
		// No new variables: the extender returns its input unchanged.
		if (theVars.isEmpty())
			return base -> base;

		int[] conversion = getConversionTable();
		// A slot mapped for variable 0 is taken to mean that multiplicity is stored, and the wider
		// factory keeps it.
		boolean mult = conversion.length > 0 && conversion[0] >= 0;
		LazySolutionFactory factory = variables(Sets.union(ImmutableSet.copyOf(Ints.asList(getVariables())), theVars), mult);

		// Each call creates a new solution. writeVariable copies IDs and Values as they are, so no
		// dictionary lookup happens while extending.
		return base -> {
			Solution extended = factory.newSolution();
			base.forEach(extended::writeVariable);
			if (mult) {
				extended.setMultiplicity(base.getMultiplicity());
			}
			return extended;
		};
	}

	@Override
	public SolutionIO<Solution> getSolutionIO() {
		// Every method below forwards to fullIO; only getReader adds a step.
		final SolutionIO<Solution> fullIO = super.getSolutionIO();
		return new SolutionIO<Solution>() {
			@Override
			public SolutionByteAccessor getSolutionLongAndByteAccessor() {
				return fullIO.getSolutionLongAndByteAccessor();
			}

			@Override
			public int getLongIndex(int theAttributeIndex) {
				return fullIO.getLongIndex(theAttributeIndex);
			}

			@Override
			public void readFrom(ByteWriter theTargetWriter, Solution theSource) throws IOException {
				fullIO.readFrom(theTargetWriter, theSource);
			}

			@Override
			public void writeTo(ByteReader theBinaryData, Solution theTarget) throws IOException {
				fullIO.writeTo(theBinaryData, theTarget);
			}

			@Override
			public void writeTo(ByteReader theBinaryData, Solution theTarget, int[] theVars) throws IOException {
				fullIO.writeTo(theBinaryData, theTarget, theVars);
			}

			@Override
			public long getVariableValue(int theVarName, ByteReader theSolutionReader) throws IOException {
				return fullIO.getVariableValue(theVarName, theSolutionReader);
			}

			@Override
			public int byteSize() {
				return fullIO.byteSize();
			}

			@Override
			public int compare(ByteReader theLeftReader, ByteReader theRightReader) throws IOException {
				return fullIO.compare(theLeftReader, theRightReader);
			}

			@Override
			public int hashCode(ByteReader theReader, int theBase, HashCombinator theCombinator, IntUnaryOperator theFinalizer) throws IOException {
				return fullIO.hashCode(theReader, theBase, theCombinator, theFinalizer);
			}

			@Override
			public ByteReader getReader(Solution theSolution) {
				// The binary form holds register IDs, so slots that have only a Value must get
				// their IDs before reading.
				if (theSolution instanceof LazySolution) {
					((LazySolution) theSolution).lookupAll();
				}
				return fullIO.getReader(theSolution);
			}

			@Override
			public Solution getElement(ByteReader theBinaryData) {
				return fullIO.getElement(theBinaryData);
			}
		};
	}
}
