/*
 * Translates index orders into the native storage's order enums and picks the matching native
 * index out of a database. Each of the three translators covers one arity and throws
 * IllegalArgumentException for an order of any other arity. getNativeIndex tests the arity before
 * calling the matching translator, so it never reaches those throws for a ternary, binary or unary
 * order, and it sends every other order to the context index.
 */
package com.selrobex.drasator.index.mvcc;

import com.drasator.starrocks.index.BinaryOrder;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativeIndex;
import com.drasator.starrocks.index.TernaryOrder;
import com.drasator.starrocks.index.UnaryOrder;
import com.selrobex.drasator.index.IndexOrder;

/**
 * Maps the {@link IndexOrder}s to the orders of the native storage. Context-first orders map to the native orders
 * starting with C, context-last orders to those ending with it; orders without context have no native index.
 */
public final class NativeOrders {

	private NativeOrders() {
	}

	/**
	 * The six context-first orders gain a leading C (SPO becomes CSPO) and the six context-last
	 * orders keep their letters (SPOC stays SPOC); any other order throws.
	 */
	public static TernaryOrder nativeTernaryOrder(final IndexOrder theOrder) {
		switch (theOrder) {
			case SPO: return TernaryOrder.CSPO;
			case SOP: return TernaryOrder.CSOP;
			case PSO: return TernaryOrder.CPSO;
			case POS: return TernaryOrder.CPOS;
			case OSP: return TernaryOrder.COSP;
			case OPS: return TernaryOrder.COPS;
			case SPOC: return TernaryOrder.SPOC;
			case SOPC: return TernaryOrder.SOPC;
			case PSOC: return TernaryOrder.PSOC;
			case POSC: return TernaryOrder.POSC;
			case OSPC: return TernaryOrder.OSPC;
			case OPSC: return TernaryOrder.OPSC;
			default: throw new IllegalArgumentException("No native ternary order for " + theOrder);
		}
	}

	public static BinaryOrder nativeBinaryOrder(final IndexOrder theOrder) {
		switch (theOrder) {
			case SP: return BinaryOrder.CSP;
			case SO: return BinaryOrder.CSO;
			case PS: return BinaryOrder.CPS;
			case PO: return BinaryOrder.CPO;
			case OS: return BinaryOrder.COS;
			case OP: return BinaryOrder.COP;
			case SPC: return BinaryOrder.SPC;
			case SOC: return BinaryOrder.SOC;
			case PSC: return BinaryOrder.PSC;
			case POC: return BinaryOrder.POC;
			case OSC: return BinaryOrder.OSC;
			case OPC: return BinaryOrder.OPC;
			default: throw new IllegalArgumentException("No native binary order for " + theOrder);
		}
	}

	/**
	 * The same scheme for one position: S becomes CS, and SC stays SC.
	 */
	public static UnaryOrder nativeUnaryOrder(final IndexOrder theOrder) {
		switch (theOrder) {
			case S: return UnaryOrder.CS;
			case P: return UnaryOrder.CP;
			case O: return UnaryOrder.CO;
			case SC: return UnaryOrder.SC;
			case PC: return UnaryOrder.PC;
			case OC: return UnaryOrder.OC;
			default: throw new IllegalArgumentException("No native unary order for " + theOrder);
		}
	}

	/**
	 * @return the native index of the database for the order, of the element type of the order (quads, binary, unary
	 *         or context counts)
	 */
	@SuppressWarnings("unchecked")
	public static <T> NativeIndex<T> getNativeIndex(final NativeDatabase theDatabase, final IndexOrder theOrder) {
		// The checks run from ternary down to unary, and an order that is none of these gets the
		// context index. The cast to NativeIndex<T> is unchecked, so T must be the element type of
		// that index, or the caller fails later at the point of use.
		if (theOrder.isTernary()) {
			return (NativeIndex<T>) theDatabase.ternaryIndex(nativeTernaryOrder(theOrder));
		}
		else if (theOrder.isBinary()) {
			return (NativeIndex<T>) theDatabase.binaryIndex(nativeBinaryOrder(theOrder));
		}
		else if (theOrder.isUnary()) {
			return (NativeIndex<T>) theDatabase.unaryIndex(nativeUnaryOrder(theOrder));
		}
		else {
			return (NativeIndex<T>) theDatabase.contextIndex();
		}
	}
}
