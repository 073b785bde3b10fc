/*
 * Moves a Sort from under a Project to above it. The rewrite happens only when every sort key is
 * an input column that the Project passes through as a plain reference; those keys are renumbered
 * to the Project's output positions, and offset and fetch carry over unchanged.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptRuleOperand;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;

import shadow.com.google.common.google.common.collect.ImmutableList;

public class ProjectSortTransposeRule extends RelOptRule {

    public static final ProjectSortTransposeRule INSTANCE = new ProjectSortTransposeRule();

    private ProjectSortTransposeRule() {
        super(operand(Project.class, operand(Sort.class, any())));
    }

    protected ProjectSortTransposeRule(RelOptRuleOperand operand) {
        super(operand);
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final Project project = call.rel(0);
        final Sort sort = call.rel(1);

        // Maps an input column index to the Project output position that emits it unchanged; a
        // column projected twice keeps its later position, and computed expressions get no entry.
        final Map<Integer, Integer> projectFieldRefToPosition = new HashMap<>();
        for (int i = 0; i < project.getProjects().size(); i++) {
            RexNode r = project.getProjects().get(i);
            if (r.getKind() == SqlKind.INPUT_REF) {
                projectFieldRefToPosition.put(((RexInputRef) r).getIndex(), i);
            }
        }

        // Example: projects [$2, $0] give {2→0, 0→1}, so a sort on input field 0 becomes a sort on
        // output field 1.
        final List<RelFieldCollation> newCollations = sort.getCollation()
                .getFieldCollations()
                .stream()
                .filter(f -> projectFieldRefToPosition.containsKey(f.getFieldIndex()))
                .map(f -> f.copy(projectFieldRefToPosition.get(f.getFieldIndex())))
                .collect(Collectors.toList());

        // Fewer keys than before means some sort key is dropped or computed by the Project, so the
        // rule leaves the plan unchanged.
        if (newCollations.size() != sort.getCollation().getFieldCollations().size()) {
            return;
        }

        // The Project now reads directly from the Sort's input.
        final RelNode newProject = project.copy(project.getTraitSet(), ImmutableList.of(sort.getInput()));

        final RelCollation newCollation = RelCollations.of(newCollations);
        final Sort newSort = sort.copy(
                sort.getTraitSet().replace(newCollation),
                newProject,
                sort.getTraitSet().canonize(newCollation),
                sort.offset,
                sort.fetch
        );

        call.transformTo(newSort);
    }
}
