/*
 * Enumerates index key layouts as orderings of the S, P, O and C fields: context-first orders lead
 * with C, context-last orders end with it, and _NOC orders have none. Each constant keeps its
 * field array and a context flag, and its arity and kind are derived from these. A static map
 * keyed by a packed encoding of the fields serves getOrder, and the flip methods step between
 * related layouts.
 */
package com.selrobex.drasator.index;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;

import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

public enum IndexOrder {

	SPO(Field.C, Field.S, Field.P, Field.O),
	SOP(Field.C, Field.S, Field.O, Field.P),
	PSO(Field.C, Field.P, Field.S, Field.O),
	POS(Field.C, Field.P, Field.O, Field.S),
	OSP(Field.C, Field.O, Field.S, Field.P),
	OPS(Field.C, Field.O, Field.P, Field.S),

	SP(Field.C, Field.S, Field.P),
	SO(Field.C, Field.S, Field.O),
	PS(Field.C, Field.P, Field.S),
	PO(Field.C, Field.P, Field.O),
	OS(Field.C, Field.O, Field.S),
	OP(Field.C, Field.O, Field.P),

	S(Field.C, Field.S),
	P(Field.C, Field.P),
	O(Field.C, Field.O),

	SPOC(Field.S, Field.P, Field.O, Field.C),
	SOPC(Field.S, Field.O, Field.P, Field.C),
	PSOC(Field.P, Field.S, Field.O, Field.C),
	POSC(Field.P, Field.O, Field.S, Field.C),
	OSPC(Field.O, Field.S, Field.P, Field.C),
	OPSC(Field.O, Field.P, Field.S, Field.C),

	SPC(Field.S, Field.P, Field.C),
	SOC(Field.S, Field.O, Field.C),
	PSC(Field.P, Field.S, Field.C),
	POC(Field.P, Field.O, Field.C),
	OSC(Field.O, Field.S, Field.C),
	OPC(Field.O, Field.P, Field.C),

	SC(Field.S, Field.C),
	PC(Field.P, Field.C),
	OC(Field.O, Field.C),

	C(Field.C),

	SP_NOC(false, Field.S, Field.P),
	SO_NOC(false, Field.S, Field.O),
	PS_NOC(false, Field.P, Field.S),
	PO_NOC(false, Field.P, Field.O),
	OS_NOC(false, Field.O, Field.S),
	OP_NOC(false, Field.O, Field.P),

	S_NOC(false, Field.S),
	P_NOC(false, Field.P),
	O_NOC(false, Field.O);


	/**
	 * Describes a particular field in an index order.
	 *
	 */
	public enum Field {
		S,
		P,
		O,
		C
	}

	/**
	 * Filled in the static block, since an enum constructor may not read a non-constant static
	 * field.
	 */
	private static IntObjectMap<IndexOrder> ENCODED_ORDERS = new IntObjectHashMap<IndexOrder>();

	/**
	 * Encode the provided fields into an int value that is unique to the combination of uses and provide an O(1)
	 * lookup for an index order.
	 */
	private static int encodeFields(Field[] theFields) {
		// Each field ordinal (0 to 3) is shifted in two bits at a time, then the length fills the
		// low bits; SP_NOC gives 0 for S, (0<<2)|1=1 for P, then (1<<2)|2=6.
		int aCode = 0;
		for (Field aField : theFields) {
			aCode = (aCode << 2) | aField.ordinal();
		}

		aCode = (aCode << 2) | theFields.length;

		return aCode;
	}

	static {
		for (IndexOrder aOrder : IndexOrder.values()) {
			ENCODED_ORDERS.put(encodeFields(aOrder.getFields()), aOrder);
		}
	}

	/**
	 * Returns null when no constant's fields encode to this value.
	 */
	public static IndexOrder getOrder(Field[] theFields) {
		return ENCODED_ORDERS.get(encodeFields(theFields));
	}

	/**
	 * The field ordering
	 */
	private final Field[] mFields;

	/**
	 * Whether or not this order has a C component
	 */
	private final boolean mHasContext;

	IndexOrder(Field... theFields) {
		this(true, theFields);
	}

	IndexOrder(boolean theHasContext, Field... theFields) {
		mHasContext = theHasContext;
		mFields = theFields;
	}

	public Field[] getFields() {
		return mFields;
	}

	public Set<Field> getFieldSet() {
		return Sets.newHashSet(mFields);
	}

	public boolean isContextFirst() {
		return mFields[0] == Field.C;
	}

	public boolean isContextLast() {
		// Both this and isContextFirst are false for _NOC orders; the lone C constant counts as
		// context-first.
		return mHasContext && mFields[0] != Field.C;
	}

	public boolean isTernary() {
		// The kind tests count one extra field when C is present, so SPO (four fields) is ternary
		// and SP_NOC (two fields) is binary.
		return (mHasContext && mFields.length == 4) || (!mHasContext && mFields.length == 3);
	}

	public boolean isBinary() {
		return (mHasContext && mFields.length == 3) || (!mHasContext && mFields.length == 2);
	}

	public boolean isUnary() {
		return (mHasContext && mFields.length == 2) || (!mHasContext && mFields.length == 1);
	}

	public boolean isContext() { return this == C; }

	public boolean hasContext() {
		return mHasContext;
	}

	public int getArity() {
		// C itself has arity 0, SPO and SPOC have 3, and SP_NOC has 2.
		return mHasContext ? mFields.length - 1 : mFields.length;
	}

	/**
	 * Moves C between front and back and keeps the other fields in order, so SPO and SPOC map to
	 * each other; _NOC orders return unchanged and C maps to itself.
	 */
	public IndexOrder flipContext() {
		if (!mHasContext) {
			return this;
		}

		switch (this) {
			case SPO:
				return SPOC;
			case SPOC:
				return SPO;
			case SOP:
				return SOPC;
			case SOPC:
				return SOP;
			case POS:
				return POSC;
			case POSC:
				return POS;
			case PSO:
				return PSOC;
			case PSOC:
				return PSO;
			case OPS:
				return OPSC;
			case OPSC:
				return OPS;
			case OSP:
				return OSPC;
			case OSPC:
				return OSP;

			case SP:
				return SPC;
			case SPC:
				return SP;
			case PO:
				return POC;
			case POC:
				return PO;
			case OS:
				return OSC;
			case OSC:
				return OS;

			case PS:
				return PSC;
			case OP:
				return OPC;
			case SO:
				return SOC;
			case PSC:
				return PS;
			case OPC:
				return OP;
			case SOC:
				return SO;

			case S:
				return SC;
			case P:
				return PC;
			case O:
				return OC;
			case SC:
				return S;
			case PC:
				return P;
			case OC:
				return O;
			case C:
				return C;

			default:
				throw new AssertionError();
		}
	}

	/**
	 * Swaps the two data fields and keeps where C sits, e.g. SP to PS and SPC to PSC; _NOC orders
	 * return unchanged, while ternary, unary and C orders throw.
	 */
	public IndexOrder flipBinary() throws IllegalArgumentException {
		if (!mHasContext) {
			return this;
		}

		switch (this) {
			case SP:
				return PS;
			case SPC:
				return PSC;
			case PO:
				return OP;
			case POC:
				return OPC;
			case OS:
				return SO;
			case OSC:
				return SOC;

			case PS:
				return SP;
			case OP:
				return PO;
			case SO:
				return OS;
			case PSC:
				return SPC;
			case OPC:
				return POC;
			case SOC:
				return OSC;
			default:
				throw new IllegalArgumentException("Not a binary order" + this);
		}
	}
}
