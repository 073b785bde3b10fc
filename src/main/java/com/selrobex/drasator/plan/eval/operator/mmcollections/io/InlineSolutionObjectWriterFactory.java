/*
 * Hands out one shared InlineSolutionObjectWriter and rebinds it to whatever byte writer is passed
 * to writer.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections.io;

import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;

import java.util.List;

/**
 * Creates the writers of solutions followed by the inlined prefixes and serialized values of their
 * ORDER BY expressions, see {@link InlineSolutionObjectWriter}. All the writers returned are one
 * and the same instance redirected to the given byte writer: the namespace ids its inliner assigns
 * to IRIs must be the same for all the solutions of a sequence for their prefixes to compare, so
 * the writers must not be used concurrently.
 */
public final class InlineSolutionObjectWriterFactory implements ObjectWriterFactory<Solution> {

	/**
	 * Built once from the mappings, the ORDER BY list and the solution IO, so its state carries
	 * over from one returned writer to the next.
	 */
	private final InlineSolutionObjectWriter mWriter;

	public InlineSolutionObjectWriterFactory(final MappingDictionary theMappings,
	                                         final List<OrderBy> theOrderedFields,
	                                         final SolutionIO<Solution> theSolutionIO) {
		mWriter = new InlineSolutionObjectWriter(theMappings, theOrderedFields, theSolutionIO);
	}

	@Override
	public ObjectWriter<Solution> writer(final ByteWriter theWriter) {
		// Rebinding also redirects every writer returned before, since they are all this same
		// object, so a caller must finish with one byte writer before asking for the next.
		mWriter.setByteWriter(theWriter);
		return mWriter;
	}
}
