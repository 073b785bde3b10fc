/*
 * Turns a SQL string into a relational plan on the cluster of a RelBuilderContext, using that
 * context's framework config for parsing, validation and conversion. parseToRelNode parses with a
 * Frameworks planner, then validates and converts through a catalog reader, validator and
 * SqlToRelConverter it builds itself, flattens and decorrelates the result, and wraps validation,
 * parse and Calcite errors in UncheckedSqlParseException. The static helpers recognise parser
 * messages that point to reserved words and build matching advice text, quoting the identifier in
 * the given style.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.UncheckedSqlParseException;

import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.config.CalciteConnectionConfig;
import org.apache.calcite.config.CalciteConnectionConfigImpl;
import org.apache.calcite.config.CalciteConnectionProperty;
import org.apache.calcite.plan.Context;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelRoot;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.runtime.CalciteException;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOperatorTable;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.validate.SqlValidator;
import org.apache.calcite.sql.validate.SqlValidatorUtil;
import org.apache.calcite.sql2rel.RelDecorrelator;
import org.apache.calcite.sql2rel.SqlToRelConverter;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.ValidationException;
import org.apache.calcite.util.Util;

/**
 * A SQL parser class.
 *
 * <p>Parses SQL with the {@link FrameworkConfig} of a {@link RelBuilderContext} and converts it into a
 * {@link RelNode} on that context's cluster.
 */
public class RelSqlParser {

    private final FrameworkConfig mConfig;
    private final RelBuilderContext mRelBldCtx;

    public RelSqlParser(RelBuilderContext relBuilderContext) {
        this.mRelBldCtx = relBuilderContext;
        this.mConfig = relBuilderContext.getConfig();
    }

    public RelNode parseToRelNode(String sqlQuery) {

        try {

            final SqlParser.Config parserConfig = mConfig.getParserConfig();

            Planner aPlanner = Frameworks.getPlanner(mConfig);
            // The planner is used only for parsing; the parsed tree is validated by the validator
            // built below rather than by the planner.
            SqlNode aQuery = aPlanner.parse(sqlQuery);

            final SqlOperatorTable opTab = mConfig.getOperatorTable();
            final SqlValidator.Config sqlValidatorConfig = mConfig.getSqlValidatorConfig();

            final RelDataTypeFactory typeFactory = mRelBldCtx.getCluster().getTypeFactory();
            final SchemaPlus defaultSchema = mConfig.getDefaultSchema();
            // The catalog reader resolves names from the root of the schema tree, with the default
            // schema's path as the search path.
            final CalciteCatalogReader catalogReader = Calcite.newCatalogReader(
                    rootSchema(defaultSchema),
                    Calcite.path(defaultSchema),
                    typeFactory,
                    connConfig(mConfig.getContext(), parserConfig)
            );

            final SqlValidator validator = SqlValidatorUtil.newValidator(
                    opTab,
                    catalogReader,
                    typeFactory,
                    sqlValidatorConfig
            );

            final SqlToRelConverter sqlToRelConverter = new SqlToRelConverter(
                    mConfig.getViewExpander(),
                    validator,
                    catalogReader,
                    mRelBldCtx.getCluster(),
                    mConfig.getConvertletTable(),
                    mConfig.getSqlToRelConverterConfig()
            );

            try {
                // Runtime failures during validation are wrapped in ValidationException so the
                // outer catch turns them into UncheckedSqlParseException as well.
                aQuery = validator.validate(aQuery);
            } catch (RuntimeException e) {
                throw new ValidationException(e);
            }

            // Validation has already happened, so needsValidation is false; true marks this as the
            // top-level query.
            RelRoot root = sqlToRelConverter.convertQuery(aQuery, false, true);
            root = root.withRel(sqlToRelConverter.flattenTypes(root.rel, true));
            // Correlated subqueries are decorrelated with the context's mRelBuilder, after record
            // types have been flattened.
            root = root.withRel(RelDecorrelator.decorrelateQuery(root.rel, mRelBldCtx.mRelBuilder));
            // project() puts a Project on top when the root's field list calls for one, so the
            // result exposes the query's output columns.
            return root.project();
        } catch (ValidationException | SqlParseException | CalciteException e) {
            throw new UncheckedSqlParseException(e);
        }
    }

    private static SchemaPlus rootSchema(SchemaPlus schema) {
        // Walks up parent links until a schema has no parent; for example a default schema two
        // levels deep returns its grandparent.
        for (; ; ) {
            if (schema.getParentSchema() == null) {
                return schema;
            }
            schema = schema.getParentSchema();
        }
    }

    private CalciteConnectionConfig connConfig(Context context, SqlParser.Config parserConfig) {
        // Uses the connection config from the framework context when it offers one, otherwise
        // Calcite's default.
        CalciteConnectionConfigImpl config = Util.first(
                context.unwrap(CalciteConnectionConfigImpl.class),
                CalciteConnectionConfig.DEFAULT);
        // Values already set in the context win; case sensitivity and conformance are filled from
        // the parser config only when missing. set returns a changed copy, hence the reassignment.
        if (!config.isSet(CalciteConnectionProperty.CASE_SENSITIVE)) {
            config = config.set(CalciteConnectionProperty.CASE_SENSITIVE, String.valueOf(parserConfig.caseSensitive()));
        }
        if (!config.isSet(CalciteConnectionProperty.CONFORMANCE)) {
            config = config.set(CalciteConnectionProperty.CONFORMANCE, String.valueOf(parserConfig.conformance()));
        }
        return config;
    }

    /**
     * Most SqlExceptions thrown are the same when querying empty tables as well as reserved keywords.
     * <p>
     * Ex:<br>
     * '...Was expecting one of:\n    "ARRAY" ...\n    "CURRENT_ROW" ...\n    "DAY" ...', or<br>
     * '...Encountered ",EXISTS,,," at line #, column #.\nWas expecting one of...', or<br>
     * 'Encountered .", at line #"'<br>
     *
     * @param message The {@link Exception#getMessage()} from a {@link RuntimeException}
     * @return true if the message matches one of the patterns of a reserved word error
     */
    public static boolean looksLikeReservedWordException(String message) {
        if (message == null) {
            return false;
        }

        // Three or more lines: true only when the first line starts with "Encountered " or
        // "Incorrect syntax near the keyword " and the second with "Was expecting one of". Exactly
        // two lines gives false; a single line is checked for ".  Encountered: \"".
        final String[] lines = message.split("\n");
        // String.split drops trailing empty strings, so "Encountered x\nWas expecting one of\n"
        // counts as two lines and returns false.
        if (lines.length > 2) {
            if (lines[0].startsWith("Encountered ") || lines[0].startsWith("Incorrect syntax near the keyword ")) {
                return lines[1].startsWith("Was expecting one of");
            }
        } else if (lines.length == 1) {
            return message.contains(".  Encountered: \"");
        }

        return false;
    }

    public static String getReservedFieldNameError(String fieldName, Quoting quoting) {
        return getReservedIdentifierError("field", fieldName, quoting);
    }

    public static String getReservedTableNameError(String tableName, Quoting quoting) {
        return getReservedIdentifierError("table", tableName, quoting);
    }

    public static String getReservedIdentifierError(String identifierType, String identifierName, Quoting quoting) {
        // The closing mark repeats the opening one except for Quoting.BRACKET, whose string is
        // "["; for example field order with BRACKET ends in "([order])", with BACK_TICK in
        // "(`order`)".
        return "It looks like the " + identifierType + " \"" + identifierName + "\" includes reserved words or special " +
                "characters. Consider enclosing the " + identifierType + " name in quotes (" + quoting.string + identifierName + ((quoting == Quoting.BRACKET) ? "]" : quoting.string) + ")";
    }
}
