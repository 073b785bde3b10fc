/*
 * Orders laziness levels No, Yes, Always by declaration, so max returns the lazier of two by
 * ordinal.
 */
package com.selrobex.drasator.plan.eval;

/**
 * Desired laziness of value
 */
public enum LazyValues {

	No,

	Yes,

	Always
	;

	public static LazyValues of(boolean values) {
		return values ? Yes : No;
	}

	public static LazyValues max(LazyValues first, LazyValues second) {
		return values()[Math.max(first.ordinal(), second.ordinal())];
	}
}
