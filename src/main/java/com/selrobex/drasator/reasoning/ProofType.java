package com.selrobex.drasator.reasoning;

/**
 * The kind of a node of a {@link Proof}.
 */
public enum ProofType {
	/**
	 * An expression stated in the data or the schema
	 */
	ASSERTED,

	/**
	 * An expression inferred from the expressions of the children of the node
	 */
	INFERRED,

	/**
	 * A constraint violated (an inconsistency) by the expressions of the children of the node
	 */
	VIOLATED
}
