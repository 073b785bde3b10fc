/*
 * Applies DISTINCT to a relational query through Calcite's RelBuilder after reducing it to its
 * bound columns. Bindings that coalesce columns are refused, and a projection of constants alone
 * becomes LIMIT 1 on dialects that cannot group by a constant. Otherwise
 * OrderByFieldMappingVisitor lifts an ORDER BY without limit or offset from beneath the
 * projections and maps each sort field up to the projected columns, so translate can put DISTINCT
 * on top and sort again; the visitor's map is the state they share.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;
import com.selrobex.drasator.virtual.vega.mapping.CoalescingTermMap;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;

public class DistinctTranslator {

    static RelQuery translate(RelBuilderContext relBldCtx, RelQuery theArg) {
        // Checked before any projection is built, so a refused query leaves the builder untouched.
        if (theArg.getVarBindings().values().stream().anyMatch(DistinctTranslator::hasCoalescingTermMap)) {
            throw new UnsupportedTranslation("Cannot apply DISTINCT to coalesced bindings.");
        }
        SimpleRelQuery projection = relBldCtx.addMinimalProjection(theArg);

        if (isAskQuery(projection.getRelNode()) && !relBldCtx.getDialect().supportsGroupByConstant()) {
            // DISTINCT over constant-only columns yields at most one row, so a LIMIT 1 is used instead
            if (relBldCtx.getDialect().supportsLimit()) {
                // limit(0, 1) means offset 0 and fetch 1.
                return projection.replaceRelNode(relBldCtx.mRelBuilder.push(projection.getRelNode()).limit(0, 1).build());
            }
            else {
                throw new UnsupportedTranslation(relBldCtx.getDialect().getDb().toString() + " cannot apply DISTINCT " +
                                                        "to constant-only SELECT clause.");
            }
        }


        // Remove an unbounded ORDER BY below the projection, apply DISTINCT, then re-apply the sort on the
        // projected columns.
        OrderByFieldMappingVisitor orderByVisitor = new OrderByFieldMappingVisitor();
        // The returned tree has the sort removed, and fcToProject now maps each collation to its
        // column in the top projection's output.
        RelNode relNode = projection.getRelNode().accept(orderByVisitor);
        relBldCtx.mRelBuilder.push(relNode);
        relBldCtx.mRelBuilder.distinct();

        LinkedHashMap<RelFieldCollation, Integer> fcToProject = orderByVisitor.getFcToProject();
        if (!fcToProject.isEmpty()) {
            // For a sort on input $2 under project [$0, $2], the collation is re-indexed to 1;
            // DISTINCT keeps the projected columns in place, so these indexes still hold above it.
            List<RelFieldCollation> newFieldCollations = fcToProject.entrySet()
                                                                    .stream()
                                                                    .map(fc -> fc.getKey()
                                                                                 .withFieldIndex(fc.getValue()))
                                                                    .collect(Collectors.toList());
            relBldCtx.mRelBuilder.sort(RelCollations.of(newFieldCollations));
        }
        return projection.replaceRelNode(relBldCtx.mRelBuilder.build());
    }

    /**
     * True for a row type with no fields, or a LogicalProject whose every expression is a literal.
     */
    private static boolean isAskQuery(RelNode relNode) {
        return relNode.getRowType().getFieldList().size() == 0
            || (relNode instanceof LogicalProject
            && ((LogicalProject) relNode).getProjects()
                                         .stream()
                                         .allMatch(rexNode -> rexNode.getKind() == SqlKind.LITERAL));
    }

    /**
     * Recurses through a column map's language map, so a coalescing map nested there also blocks
     * DISTINCT.
     */
    private static boolean hasCoalescingTermMap(TermMap tm) {
        if (tm instanceof CoalescingTermMap) {
            return true;
        } else if (tm instanceof ColumnTermMap) {
            return ((ColumnTermMap) tm).getLang().map(DistinctTranslator::hasCoalescingTermMap).orElse(false);
        }
        return false;
    }

    private static class OrderByFieldMappingVisitor extends RelShuttleImpl {

        /**
         * Insertion order keeps the sort keys in their original priority.
         */
        private final LinkedHashMap<RelFieldCollation, Integer> fcToProject = new LinkedHashMap<>();

        public LinkedHashMap<RelFieldCollation, Integer> getFcToProject() {
            return fcToProject;
        }

        @Override
        public RelNode visit(LogicalProject project) {
            // super.visit walks the input first, so a sort below is recorded before this project
            // remaps it; nested projects remap once per level, innermost first.
            RelNode newProject = super.visit(project);
            if (!fcToProject.isEmpty()) {
                // Remap the collected sort fields from this project's input columns to its output columns.
                List<RexNode> projects = project.getProjects();
                Map<Integer, Integer> inToOutMap = new HashMap<>();
                for (int out = 0; out < projects.size(); out++) {
                    RexNode r = projects.get(out);
                    if (r.getKind() == SqlKind.INPUT_REF) {
                        int in = ((RexInputRef) r).getIndex();
                        // If one input is projected twice the later position wins, so project [$1,
                        // $1] maps 1 to 1.
                        inToOutMap.put(in, out);
                    }
                }
                LinkedHashMap<RelFieldCollation, Integer> newMap = new LinkedHashMap<>();
                for (Map.Entry<RelFieldCollation, Integer> mapping : fcToProject.entrySet()) {
                    RelFieldCollation fieldCollation = mapping.getKey();
                    Integer oldMapping = mapping.getValue();

                    Integer newMapping = inToOutMap.get(oldMapping);
                    if (newMapping == null) {
                        // A sort field the projection drops cannot be re-applied after DISTINCT.
                        throw new UnsupportedTranslation("OrderBy field is not projected: $" + fieldCollation);
                    }
                    newMap.put(fieldCollation, newMapping);
                }
                fcToProject.clear();
                fcToProject.putAll(newMap);
            }
            return newProject;
        }

        @Override
        public RelNode visit(LogicalSort sort) {
            // Dropping a bounded sort would change which rows survive, so it stays with everything
            // beneath it.
            if (sort.fetch != null || sort.offset != null) {
                // A sort with a limit or offset is kept as it is.
                return sort;
            }
            sort.getCollation().getFieldCollations().forEach(fc -> {
                fcToProject.put(fc, fc.getFieldIndex());
            });
            // Drop the sort; it is re-applied after DISTINCT.
            return sort.getInput();
        }

        /**
         * Node types without their own visit method come back unchanged, inputs unvisited.
         */
        @Override
        public RelNode visit(RelNode other) {
            // Do not recurse
            return other;
        }

        @Override
        protected RelNode visitChild(RelNode parent, int i, RelNode child) {
            // Only descend below projections; any other parent stops the search.
            if (!(parent instanceof LogicalProject)) {
                // Returning the parent as it is ends the walk on this branch.
                return parent;
            }
            return super.visitChild(parent, i, child);
        }

    }

}
