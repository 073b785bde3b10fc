/*
 * Provides a SERVICE that emits one solution per integer in an arithmetic sequence from start to
 * stop, binding each number to an output variable. GenerateServiceQuery reads the parameters of a
 * single subject from the body, checks their types with GenerateServiceValidator, then checks that
 * the increment's sign actually moves start toward stop. Evaluation streams the values through one
 * reused Solution and takes no child operator. Start and increment default to one.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * A simple SERVICE extension which generates a sequence of integers.
 */
public class SequenceService extends BoundOutputService {

	public static final String NS = "tag:drasator:api:sequence:";
	public static final IRI SERVICE_IRI = Values.iri(NS, "service");

	/** Parameter for binding the output of the sequence. */
	public static final IRI PARAM_OUTPUT = Values.iri(NS, "output");

	/** Parameter for the starting value in the sequence. Defaults to one. */
	public static final IRI PARAM_START = Values.iri(NS, "start");

	/** Parameter for the stopping value in the sequence. */
	public static final IRI PARAM_STOP = Values.iri(NS, "stop");

	/** Parameter for the value to increment (or decrement) between elements of the sequence. */
	public static final IRI PARAM_INCREMENT = Values.iri(NS, "increment");

	public static final Constant DEFAULT_START = Expressions.constant(Values.literal(1, Datatype.INTEGER));

	public static final Constant DEFAULT_INCREMENT = Expressions.constant(Values.literal(1, Datatype.INTEGER));

	@Override
	public boolean canEvaluate(IRI theServiceIRI) {
		return SERVICE_IRI.equals(theServiceIRI);
	}

	@Override
	public PlanNodeBodyServiceQuery createQuery(IRI theServiceIri, PlanNode theBody, ExecutionContext theExecCxt) {
		return createEntityQuery(theBody);
	}

	@Override
	public Set<Integer> getBoundOutputVars(PlanNode theBody) {
		ImmutableSet.Builder<Integer> builder = new ImmutableSet.Builder<>();
		// Uses the first subject's parameters, or an empty set when the body has none, so the
		// output variable is reported even before the query is built.
		ServiceParameters params = ServiceParameterUtils.build(theBody).values().stream().findFirst().orElse(new ServiceParameters());
		params.first(PARAM_OUTPUT).map(QueryTerm::getName).ifPresent(builder::add);
		return builder.build();
	}

	public static PlanNodeBodyServiceQuery createEntityQuery(final PlanNode theBody) {
		return new GenerateServiceQuery(theBody);
	}

	private static class GenerateServiceQuery extends PlanNodeBodyServiceQuery {

		private final int output;
		private final int stop;
		private final int start;
		private final int increment;

		public GenerateServiceQuery(PlanNode theBody) {
			super(SERVICE_IRI, theBody);

			Map<QueryTerm, ServiceParameters> subjToParams = ServiceParameterUtils.build(theBody);
			// More than one subject, or none, is rejected before any parameter is read.
			Preconditions.checkArgument(subjToParams.size() == 1, "Parameters must correspond to a single subject");
			ServiceParameters params = subjToParams.values().iterator().next();

			GenerateServiceValidator validator = new GenerateServiceValidator(params);
			validator.validate();

			output = params.first(PARAM_OUTPUT).get().getName();
			// Safe to unwrap because validation has already required output and stop and checked
			// stop, start and increment are single integers.
			stop = Literal.intValue((Literal) params.first(PARAM_STOP).get().getValue().value());
			start = Literal.intValue((Literal) params.first(PARAM_START).orElse(DEFAULT_START).getValue().value());
			increment = Literal.intValue((Literal) params.first(PARAM_INCREMENT).orElse(DEFAULT_INCREMENT).getValue().value());

			// Direction checks: start=5, stop=1, increment=1 fails the second check, while
			// start=1, stop=10, increment=0 fails the first.
			if (start < stop && increment <= 0) {
				throw new IllegalArgumentException("Error " + SERVICE_IRI + ": Increment should be positive when start is less than stop");
			}

			if (start > stop && increment >= 0) {
				throw new IllegalArgumentException("Error " + SERVICE_IRI + ": Increment should be negative when start is greater than stop");
			}

			// Only reachable with increment 0 when start equals stop, since the two checks above
			// catch it otherwise.
			if (increment == 0) {
				throw new IllegalArgumentException("Error " + SERVICE_IRI + ": Increment should not be zero");
			}
		}

		@Override
		public String explain(PlanVarInfo theVarInfo, QueryTermRenderer renderer) {
			return String.format("Sequence(start=%,d, increment=%,d, stop=%,d) -> ?%s",
								 start,
								 increment,
								 stop,
								 theVarInfo.getName(output));
		}

		@Override
		public Cardinality estimateCardinality(ConnectableConnection theConn, Options theOptions) {
			// Integer division counts whole steps; start=1, stop=10, increment=3 gives 9/3+1 = 4
			// values: 1, 4, 7, 10.
			return Cardinality.of((stop - start) / increment + 1);
		}

		@Override
		public SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
			Preconditions.checkArgument(theArg == null, "Child operators are not supported");
			// The solution holds just the output variable.
			Solution soln = theContext.getSolutionFactory().variables(getRequiredUnboundOutputs()).newSolution();
			return SolutionIterator.of(generateValues(soln, theContext.getMappings()));
		}

		private Stream<Solution> generateValues(Solution soln, MappingDictionary theMappings) {
			// The long subtraction keeps stop - start exact over the whole int range; start=1,
			// stop=10, increment=4 gives limit 3, yielding 1, 5, 9.
			long limit = ((long) stop - start) / increment + 1;
			return IntStream.iterate(start, curr -> curr + increment)
							.limit(limit)
							.mapToObj(number -> {
								// Each element overwrites the same Solution and returns it, so
								// only the latest number is visible through it.
								soln.setValue(output, Values.literal(number, Datatype.INTEGER), theMappings);
								return soln;
							});
		}

		@Override
		public Set<Integer> getRequiredUnboundOutputs() {
			return ImmutableSet.of(output);
		}

		@Override
		public PlanNodeBodyServiceQueryBuilder toBuilder() {
			return new PlanNodeBodyServiceQueryBuilder() {

				@Override
				public PlanNodeBodyServiceQueryBuilder replaceConstants(MappingDictionary dictionary, UnaryOperator<Constant> mapping, boolean performValidation) {
					// No further validation required after translation
					Preconditions.checkArgument(!performValidation);

					return new CanonicalizedPlanNodeBodyServiceQueryBuilder(this).body(replaceBodyConstants(dictionary, mapping, false));
				}

				@Override
				public PlanNodeBodyServiceQuery build() {
					// Rebuilding runs the constructor on the current body, so parameter checks and
					// sign rules apply again.
					return new GenerateServiceQuery(mBody);
				}
			}.body(body());
		}

	}

	private static class GenerateServiceValidator extends Validator {

		GenerateServiceValidator(ServiceParameters theParameters) {
			super(theParameters);
		}

		@Override
		public void validate() {
			// Output must be one variable and stop one integer; start and increment may be absent,
			// but when present each must be a single integer.
			mandatory(PARAM_OUTPUT, this::singleVariable);
			mandatory(PARAM_STOP, this::singleInteger);
			optional(PARAM_START, this::singleInteger);
			optional(PARAM_INCREMENT, this::singleInteger);
		}
	}

}
