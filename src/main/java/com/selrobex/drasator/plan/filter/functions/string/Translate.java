/*
 * Evaluates XPath-style translate on three string literals. Each input character found in the
 * second string is replaced by the character at the same position in the third, or dropped when
 * the third string is too short. Characters not in the second string are copied unchanged. The
 * result keeps the input's language tag or datatype, and a non-string argument gives an error
 * value.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.ReturnsString;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;
import java.util.Map;

import shadow.com.google.common.google.common.collect.Maps;

/**
 * <p>Function for translating one string to another</p>
 */

public final class Translate extends AbstractFunction implements StringFunction, ReturnsString {

	public Translate() {
		// Takes exactly three arguments and answers to an XPath name and a SWRL name.
		super(3,
		      XPathFunctions.translate.toString(),
		      "http://www.w3.org/2003/11/swrlb#translate");
	}

	public Translate(final List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

	private Translate(final Translate theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Replaces characters in a string based on a provided translation map.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		if (!assertStringLiteral(theArgs[0]) || !assertStringLiteral(theArgs[1]) || !assertStringLiteral(theArgs[2])) {
			return ValueOrError.Error;
		}

		Literal aFirstLiteral = (Literal) theArgs[0];
		String aFirstArg = aFirstLiteral.label();
		String aSecondArg = ((Literal) theArgs[1]).label();
		String aThirdArg = ((Literal) theArgs[2]).label();

		StringBuilder aResult = new StringBuilder();

		// An empty input or an empty search string leaves the input unchanged.
		if (aFirstArg.equals("") || aSecondArg.equals("")) {
			aResult.append(aFirstArg);
		}
		else {
			// NOTE: if a character is defined more than once in aSecondArg, the first instance is used.
			Map<Character, Character> map = Maps.newHashMap();

			for (int i = 0; i < aSecondArg.length(); i++) {
				if (!map.containsKey(aSecondArg.charAt(i))) {
					if (i < aThirdArg.length()) {
						map.put(aSecondArg.charAt(i), aThirdArg.charAt(i));
					}
					else {
						// If a character in aSecondArg has no mapping in aThirdArg, it maps to null and is removed on append.
						map.put(aSecondArg.charAt(i), null);
					}
				}
			}

			// Works per UTF-16 char: translate("cab", "abc", "AB") maps a to A and b to B, drops
			// c, and gives "AB".
			for (int i = 0; i < aFirstArg.length(); i++) {
				Character keychar = aFirstArg.charAt(i);
				// containsKey tells a deleted character (mapped to null) apart from an unmapped
				// one; get alone would return null for both.
				if (map.containsKey(keychar)) {
					if (map.get(keychar) != null) {
						aResult.append(map.get(keychar));
					}
				}
				else {
					aResult.append(keychar);
				}
			}
		}

		// The output literal reuses the first argument's language tag if it has one, and otherwise
		// its datatype.
		if (Literal.isLanguageLiteral(aFirstLiteral)) {
			return ValueOrError.General.of(Values.literal(aResult.toString(), aFirstLiteral.lang().get()));
		}
		return ValueOrError.General.of(Values.literal(aResult.toString(), aFirstLiteral.datatype()));
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Translate copy() {
		return new Translate(this);
	}
}
