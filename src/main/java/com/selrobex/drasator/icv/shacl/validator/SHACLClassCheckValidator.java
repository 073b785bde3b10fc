package com.selrobex.drasator.icv.shacl.validator;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.drasator.stark.vocabs.RDFS;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * A {@link ClassCheckValidator} which checks for a specific SHACL Class
 *
 *
 */
class SHACLClassCheckValidator implements ClassCheckValidator {

	/**
	 * Identifier for the variable containing a class node
	 */
	private static final int CLASS_VAR = 1;

	/**
	 * Identifier for the variable containing a superclass
	 */
	private static final int SUPERCLASS_VAR = 2;

	/**
	 * The internal id of the class that needs to be checked for
	 */
	private final long mExpectedClass;

	/**
	 * For getting the possible classes of the target node
	 */
	private final ReusableValueNodesIterator mClassNodes;

	/**
	 * A property path plan node corresponding to the subClass axiom
	 */
	private final PropertyPathPlanNode mSubClassPP;

	/**
	 * The context to use for evaluating the property path scan
	 */
	private final ExecutionContext mExecutionContext;

	/**
	 * The mappings dictionary for the database
	 */
	private final MappingDictionary mDictionary;

	/**
	 * temporary home for the values of the class nodes iterator
	 */
	private final LongArrayList mAssertedClasses = new LongArrayList(8);

	/**
	 * Builds the rdfs:subClassOf path once; each validate call only supplies new start bindings
	 * for CLASS_VAR. A minimum length of zero makes every asserted class also appear as its own
	 * superclass.
	 */
	SHACLClassCheckValidator(final long theExpectedClass, final ReusableValueNodesIterator theClassNodes, final ExecutionContext theExecContext) {
		mExpectedClass = theExpectedClass;
		mClassNodes = theClassNodes;

		mExecutionContext = theExecContext;
		mDictionary = mExecutionContext.getMappings();

		mSubClassPP = PlanNodes.propertyPath()
				.pathStart(Expressions.variable(CLASS_VAR))
				.pathEnd(Expressions.variable(SUPERCLASS_VAR))
				.minLength(0) // includes the class itself
				.path(PlanNodes.scan()
						.subject(Expressions.variable(CLASS_VAR))
						.object(Expressions.variable(SUPERCLASS_VAR))
						.predicate(Expressions.constant(RDFS.SUBCLASSOF, mDictionary.getID(RDFS.SUBCLASSOF)))
						.order(IndexOrders.selectOrder(mExecutionContext.getReader(), IndexOrder.PSOC))
						.build())
				.build();
	}

	@Override
	public boolean validate(final Constant theNode) {
		// The list is reused across calls, so classes gathered for a previous node must not leak
		// into this one.
		mAssertedClasses.clear();

		// The iterator is closed before the path is evaluated, including on the early return.
		try (CloseableIterator<Constant> aClasses = mClassNodes.getValueNodes(theNode)) {
			while (aClasses.hasNext()) {
				Constant aClass = aClasses.next();

				// bail as quickly as possible
				if (aClass.getIndex() == mExpectedClass) {
					return true;
				}

				// need to evaluate the class to see if it's a subclass

				mAssertedClasses.add(aClass.getIndex());
			}
		}

		// we know that there's no match here
		if (mAssertedClasses.isEmpty()) {
			// A node with no asserted class cannot be an instance of the expected class.
			return false;
		}

		// need to evaluate the class node
		try (SolutionIterator<?> aClassSolutions = evaluate(getSubClassNode(mAssertedClasses))) {
			while (aClassSolutions.hasNext()) {
				Solution aNext = (Solution) aClassSolutions.next();

				// check to see if we have a solution which contains the class we want
				if (aNext.get(SUPERCLASS_VAR) == mExpectedClass) {
					return true;
				}
			}
		}

		// needs to be explicitly false, too (we have no model for error)
		return false;
	}

	private SolutionIterator<?> evaluate(final PropertyPathPlanNode theSubClassNode) {
		return mExecutionContext.executable(Plan.create(theSubClassNode, QueryDataset.ALL_LOCAL), false).executeChild();
	}

	/**
	 * Each asserted class becomes one VALUES row binding CLASS_VAR; three asserted classes give
	 * three start rows for the same path.
	 */
	private PropertyPathPlanNode getSubClassNode(final LongArrayList theClasses) {

		List<ValuesPlanNode.Bindings> aBindings = Lists.newArrayListWithExpectedSize(theClasses.size());
		theClasses.forEach((Consumer<LongCursor>) c -> aBindings.add(PlanNodes.bindingsBuilder()
				.add(CLASS_VAR, mDictionary.getValue(c.value))
				.build()));

		return mSubClassPP.toBuilder()
				.evaluationInfo(PropertyPathEvaluationInfo.builder()
						.startPattern(PlanNodes.values()
								.setBindings(Collections.singleton(CLASS_VAR), aBindings)
								.build())
						.allGraphsForZLP(false)
						.build())
				.build();
	}

	/**
	 * The validator owns both the class nodes iterator and the execution context and closes them
	 * together.
	 */
	@Override
	public void close() {
		mClassNodes.close();
		mExecutionContext.close();
	}
}
