/*
 * Three shared evaluators whose tests read arguments with getBoolean; bad arguments become false
 * through BooleanFunction.
 */
package com.clarkparsia.pellet.function;

import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.function.Function;

/**
 * Conjunction, disjunction and negation of boolean arguments.
 */
public final class BooleanFunctions {

	private BooleanFunctions() {
	}

	public static final BooleanFunction AND = new BooleanFunction() {
		@Override
		public Function getFunction() {
			return Functions.AND;
		}

		@Override
		protected boolean internalEval(final FunctionArgs theArgs) {
			// With no arguments the result is true. A non-boolean argument throws out of the loop,
			// and BooleanFunction then makes the result false.
			for (int i = 0; i < theArgs.size(); i++) {
				if (!theArgs.getBoolean(i)) {
					return false;
				}
			}
			return true;
		}
	};

	public static final BooleanFunction OR = new BooleanFunction() {
		@Override
		public Function getFunction() {
			return Functions.OR;
		}

		@Override
		protected boolean internalEval(final FunctionArgs theArgs) {
			// Each argument is caught on its own, so a bad one is skipped and a later true one
			// still counts; no arguments give false.
			for (int i = 0; i < theArgs.size(); i++) {
				try {
					if (theArgs.getBoolean(i)) {
						return true;
					}
				}
				catch (ClassCastException | NullPointerException e) {
					// an argument without a boolean value does not make the disjunction true
				}
			}
			return false;
		}
	};

	public static final BooleanFunction NOT = new BooleanFunction() {
		@Override
		public Function getFunction() {
			return Functions.NOT;
		}

		@Override
		protected boolean internalEval(final FunctionArgs theArgs) {
			// A missing or non-boolean first argument gives false, not true.
			return !theArgs.getBoolean(0);
		}
	};
}
