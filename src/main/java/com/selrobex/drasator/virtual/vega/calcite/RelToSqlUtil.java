/*
 * Helps unparse a postfix operator whose single operand is a string concatenation by wrapping that
 * operand in parentheses, so the operator applies to the whole concatenation, e.g. (a || b) IS
 * NULL. The test method decides whether this special unparse applies, and the unparse method
 * requires it to be true.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlPostfixOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

import shadow.com.google.common.google.common.base.Preconditions;

public class RelToSqlUtil {
	public static boolean addParenthesisToConcatOperandOfPostfixOperatorTest(SqlCall call) {		
		return call.getOperator() instanceof SqlPostfixOperator
					&&
				   call.getOperandList().size() == 1
					&&
				   call.getOperandList().get(0) instanceof SqlCall
					&&
				   ((SqlCall)(call.getOperandList().get(0))).getOperator() == SqlStdOperatorTable.CONCAT;
	}
	
	public static void addParenthesisToConcatOperandOfPostfixOperatorUnparse(SqlWriter writer, SqlCall call) {
		Preconditions.checkArgument(addParenthesisToConcatOperandOfPostfixOperatorTest(call));
		writer.print(" ");
		final SqlOperator operator = call.getOperator();
		
		// the postfix operator should have 1 argument
		Preconditions.checkArgument(call.operandCount() == 1,
				 "Expected %s to have 1 argument, found %s.", operator.getName(), call.operandCount());
		
		// An unnamed function-call frame supplies the surrounding parentheses.
		final SqlWriter.Frame frame = writer.startFunCall("");
		call.operand(0).unparse(writer, operator.getLeftPrec(), operator.getRightPrec());
		writer.endFunCall(frame);
		// The operator name is written after the closing parenthesis.
		writer.keyword(operator.getName());
	}
}
