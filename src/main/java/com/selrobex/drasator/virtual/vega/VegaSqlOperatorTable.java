/*
 * Extends Calcite's standard operator table with a few fixed string functions, a cast factory, and
 * user-defined functions registered from text signatures. Each signature becomes a variadic
 * function that takes its return type from its first argument or from an explicit type name. These
 * functions are written back to SQL by name without quoting.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.DrasatorException;

import java.util.Arrays;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOperandCountRange;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.fun.SqlLibraryOperators;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.InferTypes;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlOperandCountRanges;
import org.apache.calcite.sql.type.SqlOperandTypeChecker;
import org.apache.calcite.sql.type.SqlOperandTypeInference;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeTransform;
import org.apache.calcite.sql.type.SqlTypeTransforms;
import org.apache.calcite.util.Util;

/**
 * Vega's SQL operator table, with support for registering custom functions.
 */
public class VegaSqlOperatorTable extends SqlStdOperatorTable {
    public static final SqlFunction CONCAT = SqlLibraryOperators.CONCAT_FUNCTION;
    /**
     * Returns a nullable integer from one character-typed operand.
     */
    public static final SqlFunction LENGTH = new SqlFunction("LENGTH", SqlKind.OTHER_FUNCTION, ReturnTypes.INTEGER_NULLABLE, null, OperandTypes.CHARACTER, SqlFunctionCategory.STRING);
    public static final SqlFunction LEFT = SqlLibraryOperators.LEFT;
    public static final SqlFunction RIGHT = SqlLibraryOperators.RIGHT;
    /**
     * Creates a CAST whose result type is fixed to the given type, written as CAST(operand AS
     * type) using only the first operand.
     */
    public static final Function<RelDataType, SqlFunction> NULL_CAST = ret -> new SqlFunction("CAST",
                                                                                      SqlKind.OTHER,
                                                                                      ReturnTypes.explicit(ret),
                                                                                      null,
                                                                                      OperandTypes.STRING_STRING,
                                                                                      SqlFunctionCategory.STRING) {
        @Override
        public void unparse(
                SqlWriter writer,
                SqlCall call,
                int leftPrec,
                int rightPrec) {
            final SqlWriter.Frame frame =
                    writer.startFunCall(getName());
            call.operand(0).unparse(writer, 0, 0);
            writer.sep("AS");
            String type = ret.toString();
            // A type string such as TIMESTAMP(3) becomes TIMESTAMP, since everything from the
            // first parenthesis is removed.
            switch (ret.getSqlTypeName()) {
                case TIMESTAMP:
                    type = type.replaceAll("\\(.*", "");
                    break;
            }
            writer.print(type);
            writer.endFunCall(frame);
        }
    };

    /**
     * Built during class initialization, before TO_VARYING_IF_POSSIBLE below is assigned, so this
     * default-constructed instance must not register custom functions.
     */
    public static VegaSqlOperatorTable INSTANCE = new VegaSqlOperatorTable();

    /**
     * Matches a type name optionally followed by a parenthesized digit string, such as VARCHAR or
     * VARCHAR(20); group 1 is the name, and group 2, the length, is not used.
     */
    private static final Pattern SQL_FUNCTION_SIGNATURE_PATTERN = Pattern.compile("([^()]*)(\\([0-9]*\\))?");

    public VegaSqlOperatorTable() {
        init();
    }

    /**
     * Takes comma-separated signatures, each trimmed of outer spaces, e.g. "MYFN,
     * OTHERFN:INTEGER".
     */
    public VegaSqlOperatorTable(String customFunctions) {
        init();
        Arrays.stream(customFunctions.split(","))
              .map(String::trim)
              .forEach(this::registerFunction);
    }

    /**
     * A signature is NAME or NAME:TYPE. With no type, the result takes the first argument's type,
     * made nullable and then varying where possible, so a CHAR argument gives a nullable VARCHAR.
     * A given type is upper-cased and any length is discarded, so myfn:varchar(20) returns plain
     * VARCHAR. More than one colon is rejected, and spaces around the colon are kept, so "f :
     * INTEGER" fails the type lookup.
     */
    public void registerFunction(String functionSignature) {
        String[] terms = functionSignature.split(":");
        String functionName = terms[0];
        SqlReturnTypeInference returnTypeInference;
        if (terms.length == 1) {
            returnTypeInference = ReturnTypes.ARG0.andThen(SqlTypeTransforms.TO_NULLABLE).andThen(TO_VARYING_IF_POSSIBLE);
        } else if (terms.length == 2) {
            Matcher matcher = SQL_FUNCTION_SIGNATURE_PATTERN.matcher(terms[1].toUpperCase());
            if (!matcher.matches() || matcher.groupCount() != 2) {
                throw new DrasatorException("Invalid sql function return type: " + functionSignature);
            }
            returnTypeInference = ReturnTypes.explicit(toSqlTypeName(matcher.group(1)));
        } else {
            throw new DrasatorException("Invalid sql function signature: " + functionSignature);
        }
        SqlOperator f = new CustomFunction(functionName,
                SqlKind.OTHER_FUNCTION,
                returnTypeInference,
                InferTypes.FIRST_KNOWN,
                OperandTypes.VARIADIC);
        register(f);
    }

    /**
     * Unknown names become an error listing every supported type name.
     */
    private SqlTypeName toSqlTypeName(String type) {
        try {
            return SqlTypeName.valueOf(type);
        } catch (IllegalArgumentException e) {
            throw new DrasatorException("Invalid function return type: '" + type + "'. Supported types: " + Arrays.toString(SqlTypeName.values()));
        }
    }

    /**
     * Prints only the last part of its name, verbatim, so the dialect adds no quotes.
     */
    private static class UnquotedIdentifier extends SqlIdentifier {
        public UnquotedIdentifier(String name) {
            super(name, SqlParserPos.ZERO);
        }
        @Override
        public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
            writer.print(Util.last(names));
        }
    }

    /**
     * Accepts any number of operands, infers unknown operand types from the first known one, and
     * is written as name(arg1, arg2, ...).
     */
    private static class CustomFunction extends SqlFunction {
        CustomFunction(
                String name,
                SqlKind kind,
                SqlReturnTypeInference returnTypeInference,
                SqlOperandTypeInference operandTypeInference,
                SqlOperandTypeChecker operandTypeChecker) {
            super(name,
                    new UnquotedIdentifier(name),
                    kind,
                    returnTypeInference,
                    operandTypeInference,
                    operandTypeChecker,
                    null,
                    SqlFunctionCategory.USER_DEFINED_FUNCTION);
        }

        @Override
        public void unparse(
                SqlWriter writer,
                SqlCall call,
                int leftPrec,
                int rightPrec) {
            writer.print(getName());
            final SqlWriter.Frame frame =
                    writer.startList("(", ")");
            for (SqlNode operand : call.getOperandList()) {
                writer.sep(",");
                operand.unparse(writer, 0, 0);
            }
            writer.endList(frame);
        }

        @Override
        public SqlOperandCountRange getOperandCountRange() {
            return SqlOperandCountRanges.any();
        }
    }

    /**
     * Character, binary, ANY and NULL types go through Calcite's TO_VARYING transform; other
     * types, such as INTEGER, come back unchanged.
     */
    public static final SqlTypeTransform TO_VARYING_IF_POSSIBLE = (opBinding, typeToTransform) -> {
        switch (typeToTransform.getSqlTypeName()) {
            case VARCHAR:
            case VARBINARY:
            case CHAR:
            case BINARY:
            case ANY:
            case NULL:
                return SqlTypeTransforms.TO_VARYING.transformType(opBinding, typeToTransform);
        }
        return typeToTransform;
    };
}
