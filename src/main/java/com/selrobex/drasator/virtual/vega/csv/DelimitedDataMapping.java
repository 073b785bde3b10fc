/*
 * Derives the variables, dependency-ordered binds and scans needed to read a delimited file from
 * an SMS2 mapping and the file's header. from registers a row-number variable and one variable per
 * header name, and records which variable each column feeds. It adds alias binds for header names
 * that are not valid variable names, rewrites template and source-field functions into plain
 * expressions, and orders the binds through VarDepGraph.
 */
package com.selrobex.drasator.virtual.vega.csv;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.functions.string.SourceFieldFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.selrobex.drasator.plan.parser.Sms2Mapping;
import com.selrobex.drasator.virtual.vega.TemplateToConcatExpr;
import com.selrobex.drasator.virtual.vega.json.VarDepGraph;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.ToIntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Results of mapping a Delimited file to a Drasator SMS2 mapping.
 */
public class DelimitedDataMapping {

    private static final Logger LOGGER = LoggerFactory.getLogger(DelimitedDataMapping.class);

    /**
     * The variable name for the special var for the row number in a CSV.
     */
    public static final String ROW_NUMBER_VARIABLE_NAME = "_ROW_NUMBER_";

    /**
     * Binds in the order VarDepGraph returns from getSortedBinds.
     */
    private final List<Pair<Integer, Expression>> binds;
    private final List<ScanNode> scans;
    private final Set<Integer> vars;
    /**
     * Id of the variable registered under ROW_NUMBER_VARIABLE_NAME.
     */
    public final int rowNumVar;
    /**
     * Indexed by column position; a column whose name matches no variable keeps the default id 0.
     */
    private final int[] columnToVarMapping;

    private DelimitedDataMapping(List<Pair<Integer, Expression>> binds,
                                 List<ScanNode> scans,
                                 Collection<Integer> vars,
                                 int theRowNumVar,
                                 int[] columnToVarMapping) {
        this.binds = binds;
        this.scans = scans;
        // An immutable copy, so variables added to the builder later do not appear here.
        this.vars = ImmutableSet.copyOf(vars);
        this.rowNumVar = theRowNumVar;
        this.columnToVarMapping = columnToVarMapping;
    }

    public List<Pair<Integer, Expression>> getBinds() {
        return binds;
    }

    public List<ScanNode> getScans() {
        return scans;
    }

    public Set<Integer> getVars() {
        return vars;
    }

    public int[] getColumnToVarMapping() {
        return columnToVarMapping;
    }

    static DelimitedDataMapping from(Sms2Mapping m, Map<String, Integer> headerMap) {
        final PlanVarInfo.Builder varInfoBuilder = m.getVarInfo();

        // Sized by the header count, so header indexes must lie in 0 to size minus 1.
        final int[] columnToVarMapping = new int[headerMap.size()];

        // Registered before the header names; an existing variable of that name is reused.
        final int rowNumVar = varInfoBuilder.getOrAddIfMissing(ROW_NUMBER_VARIABLE_NAME);

        // Every header name gets a variable, and names the mapping already declares keep their
        // ids.
        headerMap.keySet().forEach(varInfoBuilder::getOrAddIfMissing);

        // Map each header column to the variable of the same name
        for (Integer varId : varInfoBuilder.getAllVars()) {
            final String name = varInfoBuilder.getName(varId);
            columnIndex(headerMap, name).ifPresent(index -> columnToVarMapping[index] = varId);
        }

        // A working copy of the mapping's binds, which receives the alias binds added below.
        Map<Integer, Expression> binds = new HashMap<>(m.getBinds());

        headerMap.keySet().forEach(varName -> {
            final String validName = PlanVarInfo.Builder.toValidVarName(varName);
            // When a header name is not a valid variable name and its sanitized form is not itself
            // a header, the sanitized variable is bound to the header's variable, unless it is
            // already bound, in which case only a warning is logged.
            if (!validName.equals(varName) && !headerMap.containsKey(validName)) {
                int sanitizedVar = varInfoBuilder.getOrAddIfMissing(validName);
                if (binds.containsKey(sanitizedVar)) {
                    LOGGER.warn("Unable to generate a legal variable name for field '{}' because '{}' is already bound",
                            varName, validName);
                } else {
                    binds.put(sanitizedVar, Expressions.variable(varInfoBuilder.getVarId(varName)));
                }
            }
        });

        // Template functions are rewritten first, then source-field references become variables;
        // both resolve names through the mapping's null-safe lookup.
        Map<Integer, Expression> exprs = TemplateToConcatExpr.rewriteTemplateFunction(binds, m.getNullSafeVarLookup());
        exprs = rewriteSourceFieldFunction(exprs, m.getNullSafeVarLookup());

        // Dependencies span the projection scans and the rewritten expressions; names come from
        // the mapping's variable info.
        final VarDepGraph varDepGraph = VarDepGraph.create(m.getProjScans(), exprs,
                                                           m.getVarInfo()::getName);
        final List<Pair<Integer, Expression>> sortedBinds = varDepGraph.getSortedBinds();

        return new DelimitedDataMapping(sortedBinds,
                ImmutableList.copyOf(m.getProjScans()),
                varInfoBuilder.getAllVars(),
                rowNumVar, columnToVarMapping);
    }

    // Replaces source field functions with the variable for that field
    private static Map<Integer, Expression> rewriteSourceFieldFunction(
            Map<Integer, Expression> exprs,
            ToIntFunction<String> theNullSafeVarLookup) {
        // Each expression is wrapped in a Root, so even a top-level SourceFieldFunction has a
        // parent whose argument can be replaced; root.getArg returns the rewritten expression.
        return Pair.streamMap(exprs)
                   .map(Pair.liftOverSecond(expr -> {
                       final Root root = new Root(expr);
                       root.accept(new ParentAwareExpressionVisitor() {
                           @Override
                           public void visit(StringFunction theExpr) {
                               // A source field function is replaced whole and not descended into;
                               // other string functions are visited as usual.
                               if (theExpr instanceof SourceFieldFunction) {
                                   final int var = theNullSafeVarLookup.applyAsInt(
                                           ((SourceFieldFunction) theExpr).getSourceFieldName());
                                   getParent().replaceArg(theExpr, Expressions.variable(var));
                               } else {
                                   super.visit(theExpr);
                               }
                           }
                       });
                       return root.getArg();
                   }))
                   .collect(Pair.toMap());
    }

    /**
     * With a header map, the name is looked up directly. Without one, a single non-digit character
     * maps to a zero-based letter column (A or a to 0), other names are parsed as numbers ("3" to
     * 3), and unparseable names give empty.
     */
    private static Optional<Integer> columnIndex(Map<String, Integer> headerMap, String columnName) {
        if (headerMap == null) {
            final char ch = columnName.charAt(0);
            try {
                return Optional.of(columnName.length() == 1 && !Character.isDigit(ch)
                                   ? Character.toUpperCase(ch) - 'A' : Integer.parseInt(columnName)
                );
            } catch (NumberFormatException e) {
                return Optional.empty();
            }
        } else {
            return Optional.ofNullable(headerMap.get(columnName));
        }
    }
}
