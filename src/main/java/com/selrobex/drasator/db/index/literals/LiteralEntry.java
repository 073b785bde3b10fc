/*
 * A read-only entry of the literal index: the literal and its id.
 */
package com.selrobex.drasator.db.index.literals;

import com.drasator.stark.Literal;

/**
 * A literal of the literal index with its dictionary id (-3 if it has none).
 */
public interface LiteralEntry {

	Literal getLiteral();

	long getID();
}
