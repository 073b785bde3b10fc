/*
 * Rewrites a Project whose single input is another Project into one Project over the lower
 * project's input, or into that input alone when the merged expressions select its fields
 * unchanged. Cases where the top project, or both projects, only reorder fields are handled first
 * with permutations, and all other cases substitute the lower expressions into the upper ones. The
 * force flag is kept in both the rule and its Config. It decides whether a top identity projection
 * is merged and whether field names must match before both projects are dropped. Config instances
 * build the rule through toRule, and VegaProjectMergeRuleConfig carries the flag through every
 * copy made by with.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.virtual.vega.AbstractRuleConfig;

import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Permutation;

/**
 * Merges a project that sits directly on top of another project into a single project.
 */
public class VegaProjectMergeRule extends RelRule<VegaProjectMergeRule.Config> {

    /** Default instance of the rule, running in force mode. */
    public static final VegaProjectMergeRule INSTANCE = new VegaProjectMergeRule(true);

    /** Controls whether to merge two projects if they are not merely
     * projections. */
    private final boolean force;

    /**
     * The operand tree matches a Project with exactly one input that is itself a Project with any
     * inputs, so onMatch can read call.rel(0) as the top and call.rel(1) as the bottom. The cast
     * holds only while the config returned by withOperandSupplier still implements Config.
     */
    public VegaProjectMergeRule(boolean force) {
        super((Config) new VegaProjectMergeRuleConfig(force)
                .withOperandSupplier(b ->
                        b.operand(Project.class).oneInput(b2 ->
                                b2.operand(Project.class).anyInputs())));
        this.force = force;
    }

    /** Creates a VegaProjectMergeRule from a config. */
    public VegaProjectMergeRule(Config config) {
        super(config);
        // Reading force from the config keeps the field and the config in agreement, whichever
        // constructor is used.
        this.force = config.isForce();
    }

    @Override public void onMatch(RelOptRuleCall call) {
        final Project topProject = call.rel(0);
        final Project bottomProject = call.rel(1);
        final RelBuilder relBuilder = call.builder();
        // If one or both projects are permutations, short-circuit the complex logic
        // of building a RelNode tree.
        final Permutation topPermutation = topProject.getPermutation();
        // A non-null permutation means the top project only references input fields, so the
        // general expression rewriting can be skipped.
        if (topPermutation != null) {
            // An identity top keeps every bottom field in order, so the bottom expressions are
            // reused under the top's field names. Passing true makes RelBuilder create the project
            // even when it is an identity.
            if (topPermutation.isIdentity()) {
                final RelNode newProject =
                        relBuilder.push(bottomProject.getInput())
                                .project(bottomProject.getProjects(),
                                        Pair.right(topProject.getNamedProjects()), true)
                                .build();
                call.transformTo(newProject);
                return;
            }
            final Permutation bottomPermutation =
                    bottomProject.getPermutation();
            if (bottomPermutation != null) {
                // When the bottom is an identity but the top is not, the rule returns without
                // offering any replacement.
                if (bottomPermutation.isIdentity()) {
                    return;
                }
                // Composing the two permutations maps each output field straight to a field of the
                // bottom's input, so one input-reference project replaces both.
                final Permutation product = topPermutation.product(bottomPermutation);
                relBuilder.push(bottomProject.getInput());
                relBuilder.project(relBuilder.fields(product), topProject.getRowType().getFieldNames(), true);
                call.transformTo(relBuilder.build());
                return;
            }
        }
        // If we're not in force mode and the top project is an identity projection,
        // leave the projects unchanged.
        if (!force) {
            // Without force, a top project that returns its input fields unchanged is left alone
            // and no merge is attempted.
            if (RexUtil.isIdentity(topProject.getProjects(), topProject.getInput().getRowType())) {
                return;
            }
        }
        // Each reference to a bottom field is replaced by the bottom expression for that field.
        // For example, bottom [$0+1, $2] with top [$1, $0*2] gives [$2, ($0+1)*2] over the
        // bottom's input.
        final List<RexNode> newProjects =
                RelOptUtil.pushPastProject(topProject.getProjects(), bottomProject);
        final RelNode input = bottomProject.getInput();
        // The projects are removed entirely only when the merged list is an identity over the
        // input. Outside force mode the input's field names must also equal the top's, so renames
        // are not lost.
        if (RexUtil.isIdentity(newProjects, input.getRowType())
                && (force || input.getRowType().getFieldNames().equals(topProject.getRowType().getFieldNames()))) {
            call.transformTo(input);
            return;
        }
        // replace the two projects with a combined projection
        relBuilder.push(bottomProject.getInput());
        // Passing true keeps the project even if it is trivial, so the top's field names survive.
        relBuilder.project(newProjects, topProject.getRowType().getFieldNames(), true);
        call.transformTo(relBuilder.build());
    }

    /**
     * Rule configuration that adds the force flag to Calcite's rule config.
     */
    public interface Config extends RelRule.Config {
        @Override default VegaProjectMergeRule toRule() {
            return new VegaProjectMergeRule(this);
        }

        boolean isForce();
    }

    /**
     * Config implementation holding the force flag. Its copies keep the flag.
     */
    private static class VegaProjectMergeRuleConfig extends AbstractRuleConfig implements VegaProjectMergeRule.Config {

        private final boolean mForce;

        public VegaProjectMergeRuleConfig(boolean force) {
            mForce = force;
        }

        public VegaProjectMergeRuleConfig(RelBuilderFactory relBuilderFactory, String description, OperandTransform operandTransform, boolean force) {
            super(relBuilderFactory, description, operandTransform);
            mForce = force;
        }

        public boolean isForce() {
            return mForce;
        }

        @Override
        public Config with(RelBuilderFactory relBuilderFactory, String description, OperandTransform operandTransform) {
            // Copies keep mForce, so changing the operands or description never resets the force
            // setting.
            return new VegaProjectMergeRuleConfig(relBuilderFactory, description, operandTransform, mForce);
        }

        @Override
        public VegaProjectMergeRule toRule() {
            return new VegaProjectMergeRule(this);
        }
    }

}
