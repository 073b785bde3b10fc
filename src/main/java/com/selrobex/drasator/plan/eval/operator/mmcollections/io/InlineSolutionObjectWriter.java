package com.selrobex.drasator.plan.eval.operator.mmcollections.io;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.memory.BytewiseValueSerializer;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;
import com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline.BigEndianLongInliner;
import com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline.LittleEndianLongInliner;
import com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline.LongInliner;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.drasator.stark.Value;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Writes each solution, then an eight-byte sort prefix of the first ordered field, then one record
 * per ordered field (solution id long, size int, optional value bytes). The value solution, byte
 * writer and the inliner's namespace table are reused across calls, so one instance serves one
 * writer at a time.
 */
public class InlineSolutionObjectWriter implements ObjectWriter<Solution>{

	/**
	 * The max serialized size of a variable's value that is written next to the solution; larger values are
	 * only referenced by their solution id.
	 */
	private static final int INLINING_THRESHOLD = SystemUtil.getPropertyAsInt("com.drasator.mm.comparator.inline_limit", 1024);
	
	/**
	 * Long inliner writing the inlined prefix of the first ordered field.
	 */
	private final LongInliner mLongInliner;
	
	/**
	 * Fields defining the order on the solutions.
	 */
	private final List<OrderBy> mOrderedFields;
	
	/**
	 * Value serializer being used to write extra values to the store.
	 */
	private final BytewiseValueSerializer mValueSerializer;
	
	/**
	 * Solution IO used to write individual solutions.
	 */
	private final SolutionIO<Solution> mSolutionIO;
	
	/**
	 * Mapping dictionary.
	 */
	private final MappingDictionary mMappingDictionary;
	
	/**
	 * Byte writer wrapping the current target writer.
	 */
	private final InlinedSolutionByteWriter mByteWriter;
	
	/**
	 * ValueSolution used for the evaluation of value expressions on solutions.
	 */
	private final ValueSolution mValueSolution;
	
	InlineSolutionObjectWriter(final MappingDictionary theMappings, final List<OrderBy> theOrderedFields, final SolutionIO<Solution> theSolutionIO) {
		mSolutionIO = theSolutionIO;
		mMappingDictionary = theMappings;
		mOrderedFields = theOrderedFields;
		mValueSolution = new ValueSolution();
		mValueSerializer = new BytewiseValueSerializer();
		mByteWriter = new InlinedSolutionByteWriter();
		// The prefix byte layout follows the platform byte order; the inliner's read methods
		// decode it from one long in the same order.
		mLongInliner = (ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN) ? new BigEndianLongInliner() : new LittleEndianLongInliner();
	}
	
	/**
	 * Only a plain variable has a solution id to look up later; computed expressions get
	 * DUMMY_INDEX.
	 */
	private long getSolutionValue(final Solution theSolution, final OrderBy theOrderBy) {
		if (theOrderBy.getExpression() instanceof Variable) {
			// the solution value of simple lookups is helpful in the comparator
			final int aVar = ((Variable) theOrderBy.getExpression()).getName();
			return theSolution.get(aVar);
		}
		return Utilities.DUMMY_INDEX;  
	}
	
	private void serializeOrderedValues(final Solution theSolution) throws IOException{
		final int aSize = mOrderedFields.size();
		
		// With no ordered fields only the eight-byte NO_VALUE long follows the solution, and no
		// field records are written.
		if (aSize == 0) {
			mLongInliner.inlineNoValue(mByteWriter);
			return;
		}
		
		// set the value solution
		mValueSolution.set(theSolution, mMappingDictionary);
			
		// write first value
		mLongInliner.inlineArgumentLong(mOrderedFields.get(0), mValueSolution, mByteWriter);
		
		// The first field was inlined above but still gets a full record here, so there are always
		// as many records as ordered fields.
		for (int aIndex = 0; aIndex < aSize; aIndex++) {
			final OrderBy aOrderBy = mOrderedFields.get(aIndex);
			
			// evaluate the expression. 
			final ValueOrError aValueOrError = aOrderBy.getExpression().evaluate(mValueSolution);
			
			// write the solution id
			mByteWriter.writeLong(getSolutionValue(theSolution, aOrderBy));
			
			if(aValueOrError.isError()) {
				// errors have no value, so we just write a zero size
				mByteWriter.writeInt(0);
			}
			else {
				final Value aValue = aValueOrError.value();
				final int aSerializedSize = mValueSerializer.sizeOf(aValue);
				
				// Only variables may omit the value, because only they wrote a real id above. With
				// the default limit of 1024, a 2000-byte value bound to a variable writes the id
				// plus DUMMY_INDEX, while the same value from an expression is written in full.
				if (aSerializedSize > INLINING_THRESHOLD && aOrderBy.getExpression() instanceof Variable) {
					// the value was too large to be inlined and we already wrote the solution id so we can retrieve it.
					mByteWriter.writeInt(Utilities.DUMMY_INDEX);
				}
				else {
					// an additional value needs to be written because the value may not be retrievable anymore.
					mByteWriter.writeInt(aSerializedSize);
					
					// The size int written just before is the record's length, so it must equal
					// the bytes the serializer actually emits; the assert checks this when
					// assertions are on.
					final long pos = mByteWriter.getPosition();
					
					// write value normally
					mValueSerializer.write(aValue, mByteWriter);
					
					assert aSerializedSize == mByteWriter.getPosition() - pos : "Serialization size mismatch";
				}
			}
		}
	}
	
	/**
	 * The solution always comes before its ordered values; swapping the two calls changes the
	 * record layout.
	 */
	private void serializeValues(final Solution theSolution) {
		try {
			// write the solution
			mSolutionIO.readFrom(mByteWriter, theSolution);
	   		serializeOrderedValues(theSolution);
		}
		catch (final IOException e) {
			throw Utilities.rethrow(e);
		}
	}
	
	/**
	 * Must be called before any write; each call redirects all following output of this instance.
	 */
	void setByteWriter(final ByteWriter theByteWriter) {
		mByteWriter.setSourceWriter(theByteWriter);
	}

	@Override
	public void write(final Solution theElement) throws IOException 	{
		serializeValues(theElement);
	}

	@Override
	public void write(final Iterable<Solution> theElements) throws IOException {
		write(theElements.iterator());
	}

	@Override
	public void write(final Iterator<Solution> theElements) throws IOException {
		while (theElements.hasNext()) {
			write(theElements.next());
		}
	}

	/**
	 * Does nothing; the target writer is not flushed here.
	 */
	@Override
	public void flush() {}
}
