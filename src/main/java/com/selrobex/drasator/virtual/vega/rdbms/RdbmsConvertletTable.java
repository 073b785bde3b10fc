package com.selrobex.drasator.virtual.vega.rdbms;

import org.apache.calcite.sql.SqlBinaryStringLiteral;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql2rel.SqlRexConvertlet;
import org.apache.calcite.sql2rel.SqlRexConvertletTable;
import org.apache.calcite.sql2rel.StandardConvertletTable;
import org.apache.calcite.util.NlsString;

/**
 * Generates an adapted {@link SqlRexConvertletTable} for generating Rex from SQL for RDBMS sources.
 */
public class RdbmsConvertletTable {

    /**
     * Modifies the given conversion when a CAST is used to interpret an SQL literal
     * @return a convertlet that turns a cast of a SqlCharStringLiteral to VARBINARY into a cast of a binary string
     * literal, with dashes removed, before delegating to the given convertlet.
     */
    static SqlRexConvertlet castConvertlet(final SqlRexConvertlet convertlet) {
        return (cx, call) -> {
            SqlOperator op = call.getOperator();
            // Only installed for CAST calls by convertletTable, so exactly two operands (value and
            // target type) are expected.
            assert (op.getKind() == SqlKind.CAST);
            assert (call.operandCount() == 2);
            SqlNode left = call.getOperandList().get(0);
            SqlNode right = call.getOperandList().get(1);

            // Handle casts to VARBINARY
            if (left instanceof SqlCharStringLiteral && right instanceof SqlDataTypeSpec) {
                SqlCharStringLiteral literal = (SqlCharStringLiteral) left;
                SqlDataTypeSpec sqlDataTypeSpec = (SqlDataTypeSpec) right;
                SqlIdentifier typeName = sqlDataTypeSpec.getTypeName();
                if (SqlTypeName.VARBINARY.getName().equals(typeName.getSimple())) {
                    String value = literal.getValueAs(NlsString.class).getValue();
                    // Dashes are stripped and the rest is read as hex digits, e.g. CAST('0a-1b' AS
                    // VARBINARY) becomes CAST(X'0a1b' AS VARBINARY).
                    SqlBinaryStringLiteral binaryString = SqlLiteral.createBinaryString(value.replaceAll("-", ""),
                            SqlParserPos.ZERO);
                    call = op.createCall(SqlParserPos.ZERO, binaryString, sqlDataTypeSpec);
                }
            }

            // The standard convertlet still performs the conversion, now on the rewritten call
            // when it applies.
            return convertlet.convertCall(cx, call);
        };
    }

    /**
     * @return Calcite's StandardConvertletTable with the CAST conversion adapted by {@link #castConvertlet}.
     */
    static SqlRexConvertletTable convertletTable() {
        StandardConvertletTable convertletTable = StandardConvertletTable.INSTANCE;
        return (SqlRexConvertletTable) call -> {
            SqlRexConvertlet convertlet = convertletTable.get(call);
            // Only CAST lookups are wrapped; all other operators use the standard convertlet
            // directly.
            if (call.getOperator().getKind() == SqlKind.CAST) {
                return castConvertlet(convertlet);
            }
            return convertlet;
        };
    }
}
