package com.selrobex.drasator.virtual.vega.calcite;

import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.Litmus;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Permutation;

/**
 * Removes {@link Project} operators that merely return their input, or used to swap names 
 * CALCITE's ProjectRemoveRule won't remove project which use to swap names. 
 *
 */
public class NameSensitiveProjectRemoveRule extends RelOptRule {
	
	public static final NameSensitiveProjectRemoveRule INSTANCE = new NameSensitiveProjectRemoveRule();
	
	//~ Constructors -----------------------------------------------------------

	private NameSensitiveProjectRemoveRule() {
		// Matches a Project sitting directly on any node.
		super(operand(Project.class,
		              operand(RelNode.class, any())));
	}
	
	//~ Methods ----------------------------------------------------------------
	
	@Override
	public boolean matches(RelOptRuleCall call) {
		Project p = call.rel(0);
		RelNode child = call.rel(1);
		// A trivial project passes through every input field in order, with the same names.
		if (isTrivial(p)) {
			return true;
		}
		else if (p.getProjects()
		          .size() == child.getRowType()
		                          .getFieldCount()) {
			// A project of the same width that is a pure permutation matches only when every
			// output name equals the name of the child field it reads. A renaming project is
			// therefore kept.
			Permutation aPermutation = p.getPermutation();
			
			if (aPermutation != null) {
				for (Pair<RexNode, String> aProj: p.getNamedProjects()) {
					// A non-null permutation means every projection is a plain input reference, so
					// this cast holds.
					RexInputRef input = (RexInputRef) aProj.left;
					if (!(child.getRowType()
					           .getFieldList()
					           .get(input.getIndex())
					           .getName()
					           .equals(aProj.right))) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	// implement RelOptRule
	@Override
	public void onMatch(RelOptRuleCall call) {
		Project project = call.rel(0);
		final RelNode child = call.rel(1);
		// A trivial project is replaced by its child.
		if (isTrivial(project)) {
			call.transformTo(child);
		}
		else if (child instanceof Project) {
			// Collapse Project-on-Project into single Project
			Permutation aChildPerm = ((Project) child).getPermutation();
			// A permuting project over a permuting child becomes one project over the grandchild
			// that keeps this project's names. When the child is not a permuting Project, nothing
			// is transformed even though matches returned true.
			if (aChildPerm != null) {
				project.getPermutation()
				       .product(aChildPerm);
				RelBuilder relBuilder =  call.builder();
				relBuilder.push(((Project) child).getInput())
				          .project(relBuilder.fields(project.getPermutation()
				                                           .product(aChildPerm)),
				                   project.getRowType().getFieldNames());
				call.transformTo(relBuilder.build());
			}
		}
	}

	/**
	 * Return whether a list of expressions projects the input fields.
	 * 
	 * <p>Note: This is a modified version of the version in {@link Project}.
	 * If the names between exprs and rowType don't match, they would be considered
	 * NOT to match.
	 *
	 * @param exprs Expressions
	 * @param rowType Output row type
	 * @return Whether expressions are identity
	 */
	public static boolean containIdentity(List<Pair<RexNode, String>> exprs, RelDataType rowType, Litmus litmus) {
		// Unlike the check in Project, a name mismatch also fails here.
		final List<RelDataTypeField> fields = rowType.getFieldList();
		// Only the first fields.size() expressions are checked, so extra trailing expressions do
		// not fail.
		if (exprs.size() < fields.size()) {
			return litmus.fail("exprs/rowType length mismatch");
		}
		for (int i = 0; i < fields.size(); i++) {
			if (!(exprs.get(i).left instanceof RexInputRef)) {
				return litmus.fail("expr[{}] is not a RexInputRef", i);
			}
			RexInputRef inputRef = (RexInputRef) exprs.get(i).left;
			if (inputRef.getIndex() != i) {
				return litmus.fail("expr[{}] has ordinal {}", i, inputRef.getIndex());
			}
			if (!RelOptUtil.eq("type1", exprs.get(i).left.getType(), "type2", fields.get(i).getType(), litmus)) {
				return litmus.fail(null);
			}
			if (!exprs.get(i).right.equals(fields.get(i).getName())) {
				return litmus.fail(null);
			}
		}
		return litmus.succeed();
	}

	/**
	 * Also requires the expression count to equal the input width, which rules out extra trailing
	 * expressions.
	 */
	public static boolean isTrivial(Project project) {
		return (project.getProjects()
		               .size() == project.getInput()
		                                 .getRowType()
		                                 .getFieldCount())
		       && containIdentity(project.getNamedProjects(), project.getInput()
		                                                             .getRowType(),
		                          Litmus.IGNORE);
	}
}
