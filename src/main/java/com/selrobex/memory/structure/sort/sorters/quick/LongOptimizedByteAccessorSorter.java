/*
 * Supplies a long-optimized sorter whose slots are read through a byte reader/writer over a memory
 * block chain. All other setup comes from the conventional base class; only the accessor differs.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.ByteAccessorSourceAccessor;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.SourceAccessor;

import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.Preconditions;

public final class LongOptimizedByteAccessorSorter extends ConventionalLongOptimizedBaseSorter<MemoryBlockChainByteReaderWriter> {
	public LongOptimizedByteAccessorSorter(final MemoryContext theMemoryContext,
	                                       final Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier,
	                                       final MemoryBlockChainFactory theMemoryBlockChainFactory,
	                                       final SortOrder theOrder,
	                                       final LongComparator theComparator) {
		super(theMemoryContext, theDataMemoryBlockChainSupplier, theMemoryBlockChainFactory, theOrder, theComparator);
		// A comparator that is not inlined is rejected with IllegalStateException, raised after
		// the base constructor has already run.
		Preconditions.checkState(theComparator.isInlined(), "should be only used for order by and spilling");
	}

	@Override
	protected SourceAccessor<MemoryBlockChainByteReaderWriter> createAccessor() {
		// The accessor is sized by the base class's slot size, so reads stay within one slot.
		return new ByteAccessorSourceAccessor(slotSize());
	}
}
