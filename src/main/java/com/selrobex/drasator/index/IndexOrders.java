/*
 * Picks which of a reader's available index orders serves a requested layout, builds iterators
 * over it, and maps an order to the compressor, Rocks I/O, encoder and comparator for its arity.
 * The selectOrder overloads all end in the set-based one, which tries the exact order, then its
 * context flip, then optionally a reordered match. The selectIterator overloads pass that choice
 * to IteratorBuilder.create, and the remaining helpers convert between context-first, context-last
 * and no-context forms and derive prefix orders.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.disk.compression.BinaryCompressors;
import com.selrobex.drasator.index.disk.compression.ContextCompressors;
import com.selrobex.drasator.index.disk.compression.QuadCompressors;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.index.disk.compression.UnaryCompressors;
import com.selrobex.drasator.index.disk.rocks.Encoder;
import com.selrobex.drasator.index.disk.rocks.RocksIO;

import java.util.Comparator;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.primitives.Ints;

public final class IndexOrders {
	private IndexOrders() {
		throw new AssertionError();
	}

	public static <T extends SupportsContext> IteratorBuilder selectIterator(IndexReader theReader, IndexOrder theOrder, CancelCheck theCancelCheck) {
		return selectIterator(theReader, theOrder, NaryIndex.DEFAULT_READ_OPTS, theCancelCheck);
	}

	public static <T extends SupportsContext> IteratorBuilder selectIterator(IndexReader theReader, IndexOrder theOrder, ReadOptions theOpts, CancelCheck theCancelCheck) {
		IndexOrder aOrder = selectOrder(theReader, theOrder);
		// selectOrder yields null when the reader has neither the order nor its context flip; this
		// assert reports it only when assertions are enabled.
		assert aOrder != null : "Index order not found for " + theOrder + " in " + theReader.getOrders();

		return IteratorBuilder.create(theReader, aOrder, IteratorBuilder.CountsRequired.Yes, theOpts, theCancelCheck);
	}

	public static <T extends SupportsContext> IteratorBuilder selectIterator(
	  IndexReader theReader, IndexOrder theOrder, QuadContexts theNamedGraphs,
	  BackendCache theCache, CancelCheck check
	) {
		// Specific named graphs favour a context-first order and a wildcard favours a context-last
		// one: SPO with a wildcard becomes SPOC, and SPOC with named graphs becomes SPO. A _NOC
		// order stays as it is, and selectOrder may still settle on the other flip.
		boolean aPreferContextFirst = !theNamedGraphs.isWildcard();
		boolean aFlipContext = aPreferContextFirst != theOrder.isContextFirst();

		return selectIterator(theReader, aFlipContext ? theOrder.flipContext() : theOrder, new ReadOptions(theCache, false), check)
		  .contexts(theNamedGraphs);
	}

	public static <T extends SupportsContext> IteratorBuilder selectIterator(IndexReader theReader, IndexOrder theOrder, QuadContexts theNamedGraphs, CancelCheck theCancellationPoint) {
		return selectIterator(theReader, theOrder, theNamedGraphs, NaryIndex.DEFAULT_READ_OPTS.cache, theCancellationPoint);
	}

	public static <T extends SupportsContext> IteratorBuilder selectIterator(IndexReader theReader, IndexOrder theOrder, boolean theFlipOrdering, BackendCache theCache, CancelCheck theCancellationPoint) {
		// Unlike the overloads above, this passes theFlipOrdering through, so a ternary or binary
		// order with other field positions may be chosen.
		IndexOrder aOrder = selectOrder(theReader, theOrder, theFlipOrdering);
		assert aOrder != null : "Index order not found for " + theOrder + " in " + theReader.getOrders();

		return IteratorBuilder.create(theReader, aOrder, IteratorBuilder.CountsRequired.Yes, theCache, theCancellationPoint);
	}

	public static IndexOrder selectOrder(IndexReader theReader, IndexOrder theSeedOrder) {
		return selectOrder(theReader.getOrders(), theSeedOrder, false);
	}

	public static IndexOrder selectOrder(IndexReader theReader, IndexOrder theSeedOrder, boolean theFlipOrdering) {
		return selectOrder(theReader.getOrders(), theSeedOrder, theFlipOrdering);
	}

	public static IndexOrder selectOrder(Set<IndexOrder> theOrders, IndexOrder theSeedOrder, boolean theFlipOrdering) {
		// The seed wins if present, then its context flip. Only with theFlipOrdering are reordered
		// layouts tried, and null comes back when nothing matches, e.g. a unary or C seed missing
		// both first checks.
		if (theOrders.contains(theSeedOrder)) {
			return theSeedOrder;
		}

		IndexOrder aFlippedContext = theSeedOrder.flipContext();
		if (theOrders.contains(aFlippedContext)) {
			return aFlippedContext;
		}

		if (theFlipOrdering) {
			if (theSeedOrder.isTernary()) {
				// Takes the first ternary order met in the set's iteration order, which depends on
				// the set implementation.
				for (IndexOrder aOrder : theOrders) {
					if (aOrder.isTernary()) {
						//get the first ternary index
						if (theOrders.contains(aOrder)) {
							return aOrder;
						}
					}
				}
			}
			if (theSeedOrder.isBinary()) {
				// E.g. seed SP with only PSC available: SP and SPC miss, PS misses, then PS
				// flipped to PSC matches.
				if (theOrders.contains(theSeedOrder.flipBinary())) {
					return theSeedOrder.flipBinary();
				}
				else if (theOrders.contains(theSeedOrder.flipBinary().flipContext())) {
					return theSeedOrder.flipBinary().flipContext();
				}
			}
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> SortedDataCompressor<T> getCompression(IndexOrder theOrder) {
		// Arity 0 occurs only for C and no constant exceeds arity 3; the unchecked cast leaves the
		// caller's T unchecked.
		switch (theOrder.getArity()) {
			case 0: return (SortedDataCompressor<T>) ContextCompressors.sorted();
			case 1: return (SortedDataCompressor<T>) UnaryCompressors.sorted();
			case 2: return (SortedDataCompressor<T>) BinaryCompressors.sorted(theOrder);
			case 3: return (SortedDataCompressor<T>) QuadCompressors.sorted(theOrder);
			default: throw new AssertionError("Invalid order: " + theOrder);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> RocksIO<T> getRocksIO(IndexOrder theOrder) {
		switch (theOrder.getArity()) {
			case 0: return (RocksIO<T>) ContextCompressors.io();
			case 1: return (RocksIO<T>) UnaryCompressors.io(theOrder);
			case 2: return (RocksIO<T>) BinaryCompressors.io(theOrder);
			case 3: return (RocksIO<T>) QuadCompressors.io(theOrder);
			default: throw new AssertionError("Invalid order: " + theOrder);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> Encoder<T> getEncoder(IndexOrder theOrder) {
		switch (theOrder.getArity()) {
			case 0: return (Encoder<T>) ContextCompressors.encoder();
			case 1: return (Encoder<T>) UnaryCompressors.encoder(theOrder);
			case 2: return (Encoder<T>) BinaryCompressors.encoder(theOrder);
			case 3: return (Encoder<T>) QuadCompressors.encoder(theOrder);
			default: throw new AssertionError("Invalid order: " + theOrder);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> Comparator<T> getComparator(IndexOrder theOrder) {
		switch (theOrder.getArity()) {
			case 0: return (Comparator<T>) IndexComparators.Contexts.get();
			case 1: return (Comparator<T>) IndexComparators.Unary.get(theOrder);
			case 2: return (Comparator<T>) IndexComparators.Binary.get(theOrder);
			case 3: return (Comparator<T>) IndexComparators.Quads.get(theOrder);
			default: throw new AssertionError("Invalid order: " + theOrder);
		}
	}

	@SuppressWarnings("unchecked")
	static <T> Comparator<T> getPartialComparator(IndexOrder theInputOrder, IndexOrder theOutputOrder) {
		// For differing orders the input arity picks the family and the output order picks the
		// comparator within it; a unary input always gets FIRST_NOC.
		if (theInputOrder.equals(theOutputOrder)) {
			return getComparator(theInputOrder);
		}

		assert theInputOrder.getArity() >= theOutputOrder.getArity();

		switch (theInputOrder.getArity()) {
			case 1: return (Comparator<T>) IndexComparators.Unary.FIRST_NOC;
			case 2: return (Comparator<T>) IndexComparators.BinaryPartial.get(theOutputOrder);
			case 3: return (Comparator<T>) IndexComparators.QuadsPartial.get(theOutputOrder);
			default: throw new IllegalArgumentException("Streaming grouping is not supported based on " + theInputOrder);
		}
	}

	/**
	 * Null-safe, so it can test collections holding null entries.
	 */
	private static final Predicate<IndexOrder> IS_TERNARY = theIndexOrder -> theIndexOrder != null && theIndexOrder.isTernary();

	public static Predicate<IndexOrder> isTernary() {
		return IS_TERNARY;
	}

	/**
	 * Orders by ascending arity, C first and ternary orders last; orders of equal arity compare as
	 * equal.
	 */
	private static final Comparator<IndexOrder> ARITY_COMPARATOR = (theFirst, theSecond) -> Ints.compare(theFirst.getArity(), theSecond.getArity());

	public static Comparator<IndexOrder> getArityBasedComparator() {
		return ARITY_COMPARATOR;
	}

	// If the first iterator is not null, it is returned
	// Otherwise the result of evaluating the supplier
	// is returned
	public static <T extends SupportsContext> SkippingIterator<T> selectIterator(SkippingIterator<T> theIterator,
		Supplier<SkippingIterator<T>> theIfNotAvailable) {
		return theIterator != null ? theIterator : theIfNotAvailable.get();
	}

	public static IndexOrder makeContextFirstIf(IndexOrder theOrder, Predicate<IndexOrder> theCheck) {
		return theCheck.test(theOrder) ? makeContextFirst(theOrder) : theOrder;
	}

	public static IndexOrder makeContextFirst(IndexOrder theOrder) {
		// Context-last orders flip to their context-first twin and each _NOC order maps to the
		// context-first order with the same data fields, e.g. SP_NOC to SP (C, S, P);
		// context-first orders, C included, come back unchanged.
		if (theOrder.isContextFirst()) {
			return theOrder;
		}
		else if (theOrder.hasContext()) {
			return theOrder.flipContext();
		}
		else {
			switch (theOrder) {
				case SP_NOC: return IndexOrder.SP;
				case SO_NOC: return IndexOrder.SO;
				case PS_NOC: return IndexOrder.PS;
				case PO_NOC: return IndexOrder.PO;
				case OS_NOC: return IndexOrder.OS;
				case OP_NOC: return IndexOrder.OP;
				case S_NOC: return IndexOrder.S;
				case P_NOC: return IndexOrder.P;
				case O_NOC: return IndexOrder.O;
				default: throw new IllegalArgumentException("Unexpected no-context index order: " + theOrder);
			}
		}
	}

	static IndexOrder selectWithContext(IndexReader theReader, IndexOrder theOrder) {
		// Each _NOC order is looked up through its context-last counterpart, e.g. SP_NOC through
		// SPC, and selectOrder may also accept SP. Orders that already have a context are looked
		// up unchanged, and null comes back if the reader holds neither form.
		switch (theOrder) {
			case SP_NOC: return selectOrder(theReader, IndexOrder.SPC);
			case SO_NOC: return selectOrder(theReader, IndexOrder.SOC);
			case PS_NOC: return selectOrder(theReader, IndexOrder.PSC);
			case PO_NOC: return selectOrder(theReader, IndexOrder.POC);
			case OS_NOC: return selectOrder(theReader, IndexOrder.OSC);
			case OP_NOC: return selectOrder(theReader, IndexOrder.OPC);
			case S_NOC: return selectOrder(theReader, IndexOrder.SC);
			case P_NOC: return selectOrder(theReader, IndexOrder.PC);
			case O_NOC: return selectOrder(theReader, IndexOrder.OC);
			default:
				if (theOrder.hasContext()) {
					return selectOrder(theReader, theOrder);
				}
				else {
					throw new IllegalArgumentException("Unexpected no-context index order: " + theOrder);
				}
		}
	}

	public static IndexOrder getBinaryPrefix(IndexOrder theOrder) {
		// A context-first ternary keeps C in front, so its first two data fields give a
		// context-first binary (SPO to SP). In a context-last ternary or binary, the first two
		// fields carry no C, so the prefix is a _NOC order (SPOC and SPC to SP_NOC); every other
		// order gives null.
		switch (theOrder) {
			case SPO: return IndexOrder.SP;
			case SOP: return IndexOrder.SO;
			case PSO: return IndexOrder.PS;
			case POS: return IndexOrder.PO;
			case OSP: return IndexOrder.OS;
			case OPS: return IndexOrder.OP;

			case SPOC:
			case SPC: return IndexOrder.SP_NOC;
			case SOPC:
			case SOC: return IndexOrder.SO_NOC;
			case PSOC:
			case PSC: return IndexOrder.PS_NOC;
			case POSC:
			case POC: return IndexOrder.PO_NOC;
			case OSPC:
			case OSC: return IndexOrder.OS_NOC;
			case OPSC:
			case OPC: return IndexOrder.OP_NOC;

			default: return null;
		}
	}

	public static IndexOrder getUnaryPrefix(IndexOrder theOrder) {
		// The same rule one field shorter: context-first orders with two or three data fields give
		// the context-first unary of their lead field (POS to P), and context-last orders give the
		// _NOC unary (PC to P_NOC). Context-first unaries, C and _NOC orders give null.
		switch (theOrder) {
			case SPO:
			case SOP:
			case SP:
			case SO:
				return IndexOrder.S;

			case PSO:
			case POS:
			case PS:
			case PO:
				return IndexOrder.P;

			case OSP:
			case OPS:
			case OS:
			case OP:
				return IndexOrder.O;

			case SPOC:
			case SPC:
			case SOPC:
			case SOC:
			case SC:
				return IndexOrder.S_NOC;

			case PSOC:
			case PSC:
			case POSC:
			case POC:
			case PC:
			    return IndexOrder.P_NOC;

			case OSPC:
			case OSC:
			case OPSC:
			case OPC:
			case OC:
				return IndexOrder.O_NOC;

			default: return null;
		}
	}

}
