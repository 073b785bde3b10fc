/*
 * Merges two serialized records that end in a block of fixed-size aggregate slots, and writes a
 * record whose slots hold the combined values. The constructor lays out that block: one 8-byte
 * value per aggregate, then one int type code per aggregate, then an 8-byte multiplicity. Both
 * accept paths end in calculateValues. acceptStreamed first copies the current record's leading
 * bytes to the target so that later writes follow in order, while accept seeks to each slot and
 * rewrites it in place. Calls on one instance overwrite the shared mBuffer and mTargetTypes
 * scratch arrays.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.structure.impl.aggregator.functor.Functor;
import com.selrobex.drasator.plan.aggregates.FixedSizeValueAggregate;
import com.selrobex.drasator.plan.aggregates.MathUtils;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.io.IOException;

public final class CombinedFunctor implements Functor {
	private final byte[] mBuffer;
	private final int[] mPositions;
	private final int[] mTargetTypes;
	/**
	 * Size of the type codes plus the trailing multiplicity long; for example, 2 aggregates give
	 * 2*4+8 = 16 bytes.
	 */
	private final int mTypesBufferSize;
	/**
	 * True only if every aggregate is associative, which includes the case of no aggregates.
	 */
	private final boolean mAssociative;
	/**
	 * True if any aggregate needs the multiplicities summed.
	 */
	private final boolean mRequireCount;
	private final int[] mTypesPositions;
	private final int mSpillingBufferSize;
	/**
	 * Absolute offset of the multiplicity long from a record's start: the solution bytes plus the
	 * block, minus the block's last 8 bytes.
	 */
	private final int mMultiplicityPosition;
	/**
	 * Size of the whole trailing block; with 2 aggregates it is 16 data bytes + 16 = 32, so slot
	 * 0's type code sits 32-16 = 16 bytes before the end.
	 */
	private final int mAggregationBufferSize;
	private final FixedSizeValueAggregate[] mAggregates;

	CombinedFunctor(FixedSizeValueAggregate[] theFixedSizeAggregates, SolutionIO<Solution> theSolutionIO, int theSpillingBufferSize) {
		int aPosition = 0;
		boolean aAssociative = true;
		mAggregates = new FixedSizeValueAggregate[theFixedSizeAggregates.length];
		mPositions = new int[mAggregates.length];
		mTypesPositions = new int[mAggregates.length];
		int aDataBufferSize = mAggregates.length * 8;
		mTypesBufferSize = mAggregates.length * Integer.BYTES + Long.BYTES;
		mAggregationBufferSize = aDataBufferSize + mTypesBufferSize;
		boolean aRequireCount = false;
		for (FixedSizeValueAggregate aAggregate : theFixedSizeAggregates) {
			aRequireCount = aRequireCount || aAggregate.requireCount();
			mAggregates[aPosition] = aAggregate;
			aAssociative = aAssociative && aAggregate.isAssociative();
			mPositions[aPosition] = aPosition * 8;
			mTypesPositions[aPosition] = aDataBufferSize + aPosition * Integer.BYTES;
			aPosition++;
		}

		mAssociative = aAssociative;
		mRequireCount = aRequireCount;
		mSpillingBufferSize = theSpillingBufferSize;
		// Scratch buffer that bounds each chunk acceptStreamed copies.
		mBuffer = new byte[mSpillingBufferSize];
		mTargetTypes = new int[theFixedSizeAggregates.length];
		mMultiplicityPosition = theSolutionIO.byteSize() + mAggregationBufferSize - Long.BYTES;
	}

	@Override
	public boolean isAssociative() {
		return mAssociative;
	}

	@Override
	public void acceptStreamed(ByteReader theCurrentSourceByteReader,
								ByteReader theNextSourceByteReader,
								ByteWriter theTargetByteWriter) throws IOException {
		long aCurrentPosition = theCurrentSourceByteReader.getPosition();
		long aNextPosition = theNextSourceByteReader.getPosition();
		// Everything before the aggregate block is copied unchanged; a record no longer than the
		// block copies nothing.
		long aBytesToWrite = theCurrentSourceByteReader.length() - mAggregationBufferSize;
		int aBytesToRead;
		for (long aActualData = aBytesToWrite;
				 aActualData > 0;
				 aActualData -= aBytesToRead) {
			aBytesToRead = (int) Math.min(aActualData, mSpillingBufferSize);
			theCurrentSourceByteReader.read(mBuffer, 0, aBytesToRead);
			theTargetByteWriter.write(mBuffer, 0, aBytesToRead);
		}
		// The target position is moved back by the copied bytes so that it points at the record
		// start, which the multiplicity seek relies on.
		calculateValues(theCurrentSourceByteReader,
										aCurrentPosition,
										theNextSourceByteReader,
										aNextPosition,
										theTargetByteWriter,
										theTargetByteWriter.getPosition() - aBytesToWrite,
										true);
	}

	@Override
	public void accept(ByteReader theCurrentSourceByteReader,
										long theCurrentSourcePosition,
										ByteReader theNextSourceByteReader,
										long theNextSourcePosition,
										ByteWriter theTargetByteWriter,
										long theTargetPosition) throws IOException {
		calculateValues(theCurrentSourceByteReader,
										theCurrentSourcePosition,
										theNextSourceByteReader,
										theNextSourcePosition,
										theTargetByteWriter,
										theTargetPosition,
										false);
	}

	private void calculateValues(ByteReader theCurrentSourceByteReader,
														long theCurrentSourcePosition,
														ByteReader theNextSourceByteReader,
														long theNextSourcePosition,
														ByteWriter theTargetByteWriter,
														long theTargetPosition,
														boolean theIsStreamer) throws IOException {
		for (int aIndex = 0; aIndex < mAggregates.length; aIndex++) {
			try {
				// Offsets are negative and measured back from length(), so the block is found at
				// the end of records of any size.
				long aRelativeTypePosition = mTypesPositions[aIndex] - mAggregationBufferSize;
				long aCurrentTypePosition = theCurrentSourceByteReader.length() + aRelativeTypePosition;
				theCurrentSourceByteReader.setPosition(theCurrentSourcePosition + aCurrentTypePosition);
				int aCurrentType = theCurrentSourceByteReader.readInt();
				long aNextTypePosition = theNextSourceByteReader.length() + aRelativeTypePosition;
				theNextSourceByteReader.setPosition(theNextSourcePosition + aNextTypePosition);
				int aNextType = theNextSourceByteReader.readInt();
				long aRelativeDataPosition = mPositions[aIndex] - mAggregationBufferSize;
				long aCurrentDataPosition = theCurrentSourceByteReader.length() + aRelativeDataPosition;
				long aNextDataPosition = theNextSourceByteReader.length() + aRelativeDataPosition;
				// A negative type code marks a failed input, and that slot is not aggregated; in
				// streaming mode the current value is still copied so that later slots stay
				// aligned.
				if ((aCurrentType < 0) || (aNextType < 0)) {
					if (theIsStreamer) {
						theCurrentSourceByteReader.setPosition(theCurrentSourcePosition + aCurrentDataPosition);
						long aCurrentValue = theCurrentSourceByteReader.readLong();
						theTargetByteWriter.writeLong(aCurrentValue);
					}
					// With ignoreOnInputError the current type is kept; otherwise the slot is
					// marked failed with -1.
					mTargetTypes[aIndex] = mAggregates[aIndex].ignoreOnInputError() ? aCurrentType : -1;
				} else {
					theCurrentSourceByteReader.setPosition(theCurrentSourcePosition + aCurrentDataPosition);
					long aCurrentValue = theCurrentSourceByteReader.readLong();
					theNextSourceByteReader.setPosition(theNextSourcePosition + aNextDataPosition);
					long aNextValue = theNextSourceByteReader.readLong();
					// In place, the writer seeks to this slot; in streaming mode it is already
					// there, because slots are handled in order.
					if (!theIsStreamer) {
						long aTargetDataPosition = theTargetByteWriter.length() + aRelativeDataPosition;
						theTargetByteWriter.setPosition(theTargetPosition + aTargetDataPosition);
					}
					FixedSizeValueAggregate.PartialResult aAggregationResult =
							mAggregates[aIndex].aggregateInlined(aCurrentValue, aCurrentType, aNextValue, aNextType);
					
					// On an aggregation error the slot keeps the current value and is marked -1.
					if (aAggregationResult.isError()) {
						theTargetByteWriter.writeLong(aCurrentValue);
						mTargetTypes[aIndex] = -1;
					} else {
						theTargetByteWriter.writeLong(aAggregationResult.mValue);
						mTargetTypes[aIndex] = aAggregationResult.mDatatype;
					}
				}
			} catch (java.lang.ArithmeticException theE) {
				// An ArithmeticException marks the slot -1; streaming mode still copies the
				// current value to keep later slots aligned.
				if (theIsStreamer) {
					theCurrentSourceByteReader.setPosition(theCurrentSourcePosition + theCurrentSourceByteReader.length() + mPositions[aIndex] - mAggregationBufferSize);
					theTargetByteWriter.writeLong(theCurrentSourceByteReader.readLong());
				}
				mTargetTypes[aIndex] = -1;
			}
		}
		if (!theIsStreamer) {
			// In place, the writer seeks to the type codes, which start mTypesBufferSize bytes
			// before the end.
			theTargetByteWriter.setPosition(theTargetPosition + theTargetByteWriter.length() - mTypesBufferSize);
		}
		// All type codes follow the values, in aggregate order.
		for (int theType : mTargetTypes) {
			theTargetByteWriter.writeInt(theType);
		}
		// The two multiplicities are added with MathUtils.safeAdd and written at the absolute
		// multiplicity offset.
		if (mRequireCount) {
			theCurrentSourceByteReader.setPosition(theCurrentSourcePosition + mMultiplicityPosition);
			long currMult = theCurrentSourceByteReader.readLong();
			theNextSourceByteReader.setPosition(theNextSourcePosition + mMultiplicityPosition);
			long nextMult = theNextSourceByteReader.readLong();
			theTargetByteWriter.setPosition(theTargetPosition + mMultiplicityPosition);
			theTargetByteWriter.writeLong(MathUtils.safeAdd(currMult, nextMult));
		} else {
			// Without counts, the writer skips the multiplicity long and leaves its target bytes
			// unwritten.
			theTargetByteWriter.setPosition(theTargetByteWriter.getPosition() + Long.BYTES);
		}
		if (theIsStreamer) {
			// Moves the current reader to position length(), past the block it read.
			theCurrentSourceByteReader.setPosition(theCurrentSourceByteReader.length());
		}
	}
}
