/*
 * Rebuilds an expression tree, replacing each FieldRef input reference with a plain RexInputRef of
 * the same index and type; RexShuttle rebuilds the enclosing calls and leaves other references as
 * they are.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.virtual.vega.FieldRef;

import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;

public class RexReplaceFieldsRefs extends RexShuttle {
	public static RexNode transform(RexNode rexNode) {
		return rexNode.accept(new RexReplaceFieldsRefs());
	}
	
	@Override
	public RexNode visitInputRef(RexInputRef inputRef) {
		if (inputRef instanceof FieldRef) {
			return new RexInputRef(inputRef.getIndex(), inputRef.getType());
		} else {
			return inputRef;
		}
		
	}
}
