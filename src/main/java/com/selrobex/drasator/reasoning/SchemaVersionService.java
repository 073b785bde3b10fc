/*
 * Query service, selected by SERVICE_IRI, that binds a version hash either for one named schema or
 * for every schema the reasoner reports. getBoundOutputVars reads the parameters without
 * validating them. createQuery builds a GenerateServiceQuery, which validates its parameters on
 * construction. Evaluation yields one solution per schema, binding the version and, when the
 * schema is a variable, the schema name.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexConnection;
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
import com.selrobex.drasator.plan.eval.service.BoundOutputService;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceParameterUtils;
import com.selrobex.drasator.plan.eval.service.ServiceParameters;
import com.selrobex.drasator.plan.eval.service.Validator;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

public class SchemaVersionService extends BoundOutputService {

	/**
	 * Namespace shared by the service IRI and both parameter IRIs.
	 */
	public static final String NS = "tag:drasator:api:schema:";

	public static final IRI SERVICE_IRI = Values.iri(NS, "service");
	public static final IRI PARAM_VERSION = Values.iri(NS, "version");
	public static final IRI PARAM_SCHEMA = Values.iri(NS, "schema");

	@Override
	public boolean canEvaluate(final IRI iri) {
		return SERVICE_IRI.equals(iri);
	}

	@Override
	public PlanNodeBodyServiceQuery createQuery(final IRI iri, final PlanNode body, final ExecutionContext execCxt) {
		return createEntityQuery(body);
	}

	/**
	 * Reads only the first subject's parameters, and an empty ServiceParameters stands in when
	 * there are none, giving an empty set. The version's name is added whenever the parameter is
	 * present, and the schema's only when it is a variable.
	 */
	@Override
	public Set<Integer> getBoundOutputVars(final PlanNode body) {
		final ImmutableSet.Builder<Integer> builder = new ImmutableSet.Builder<>();
		ServiceParameters params = ServiceParameterUtils.build(body)
		                                                .values()
		                                                .stream()
		                                                .findFirst()
		                                                .orElse(new ServiceParameters());
		params.first(PARAM_VERSION)
		      .map(QueryTerm::getName)
		      .ifPresent(builder::add);

		params.first(PARAM_SCHEMA)
		      .filter(QueryTerm::isVariable)
		      .map(QueryTerm::getName)
		      .ifPresent(builder::add);

		return builder.build();
	}

	public static PlanNodeBodyServiceQuery createEntityQuery(final PlanNode theBody) {
		return new GenerateServiceQuery(theBody);
	}

	private static class GenerateServiceQuery extends PlanNodeBodyServiceQuery {
		private final int schemaVar;

		private final int versionVar;

		private final String schemaName;

		/**
		 * Requires exactly one subject in the body's parameters, and runs validation before the
		 * get() calls below read both parameters.
		 */
		public GenerateServiceQuery(final PlanNode theBody) {
			super(SERVICE_IRI, theBody);

			Map<QueryTerm, ServiceParameters> subjToParams = ServiceParameterUtils.build(theBody);
			Preconditions.checkArgument(subjToParams.size() == 1, "Parameters must correspond to a single subject");

			ServiceParameters params = subjToParams.values().iterator().next();

			new GenerateServiceValidator(params).validate();

			versionVar = params.first(PARAM_VERSION).get().getName();

			final QueryTerm schemaTerm = params.first(PARAM_SCHEMA).get();
			schemaVar = schemaTerm.getName();
			// A constant schema is kept as its lexical string and restricts evaluation to that one
			// schema, while null marks the variable case; schemaVar is taken from the term either
			// way.
			schemaName = schemaTerm.isVariable() ? null : Value.lex(schemaTerm.getValue().value());
		}

		@Override
		public String explain(final PlanVarInfo theVarInfo, final QueryTermRenderer renderer) {
			// Shows a constant schema in quotes and a variable one as ?name, for example
			// SchemaVersionService("s1") -> ?v.
			return String.format("SchemaVersionService(%s) -> ?%s",
			                     schemaName != null ? '\"' + schemaName + '\"' : '?' + theVarInfo.getName(schemaVar),
			                     theVarInfo.getName(versionVar));
		}

		@Override
		public Cardinality estimateCardinality(final ConnectableConnection theConn, final Options theOptions) {
			// Reports a fixed estimate of one row, whatever the number of schemas.
			return Cardinality.of(1D);
		}

		@Override
		public SolutionIterator evaluate(final ExecutionContext theContext, final Operator theArg, final PlanVarInfo theVarInfo) throws OperatorException {
			// The service produces its rows on its own and takes no input operator.
			Preconditions.checkArgument(theArg == null, "Child operators are not supported");

			ConnectableConnection conn = theContext.getConnection();

			// Both views must be available from the connection, because get() on an empty Optional
			// throws NoSuchElementException.
			IndexConnection indexConn = conn.as(IndexConnection.class).get();
			final ConnectableReasonerConnection reasonerConn = conn.as(ConnectableReasonerConnection.class).get();

			final ConnectableReasoner reasoner = reasonerConn.getReasoner();
			Collection<String> schemas = schemaName != null ? List.of(schemaName) : reasoner.getSchemas();

			// A single Solution is created and reused: the lazy stream overwrites its values as
			// each row is pulled, so consumers receive the same instance for every row.
			Solution soln = theContext.getSolutionFactory()
			                          .variables(this.getRequiredUnboundOutputs())
			                          .newSolution();

			Stream<Solution> solutions = schemas.stream()
			                                    .map(schema -> {
				                                    // Each schema's version hash comes from that
				                                    // schema's reasoner, using the index connection and
				                                    // the context monitor.
				                                    String versionValue = reasoner.getReasoner(schema)
				                                                                  .getVersionHash(indexConn, theContext.getMonitor());

				                                    soln.setValue(versionVar, Values.literal(versionValue), indexConn.getMappings());

				                                    // A value of -1 means there is no schema variable,
				                                    // matching getRequiredUnboundOutputs.
				                                    if (schemaVar != -1) {
					                                    soln.setValue(schemaVar, Values.literal(schema), indexConn.getMappings());
				                                    }

				                                    return soln;
			                                    });

			return SolutionIterator.of(solutions);
		}

		@Override
		public Set<Integer> getRequiredUnboundOutputs() {
			// The version variable is always required, and the schema variable is required too
			// unless it is -1.
			return schemaVar == -1
			       ? ImmutableSet.of(versionVar)
			       : ImmutableSet.of(versionVar, schemaVar);
		}

		@Override
		public PlanNodeBodyServiceQueryBuilder toBuilder() {
			// The builder rebuilds a GenerateServiceQuery from its body, which repeats the
			// parameter checks in the constructor. replaceConstants accepts only performValidation
			// set to false and passes false on.
			return new PlanNodeBodyServiceQueryBuilder() {
				@Override
				public PlanNodeBodyServiceQueryBuilder replaceConstants(final MappingDictionary dictionary, final UnaryOperator<Constant> mapping, final boolean performValidation) {
					Preconditions.checkArgument(!performValidation);
					return new CanonicalizedPlanNodeBodyServiceQueryBuilder(this).body(replaceBodyConstants(dictionary, mapping, false));
				}

				@Override
				public PlanNodeBodyServiceQuery build() {
					return new GenerateServiceQuery(mBody);
				}
			}.body(body());
		}
	}

	/**
	 * Run by the GenerateServiceQuery constructor before it reads either parameter, so a missing
	 * or wrongly shaped parameter is caught there.
	 */
	private static class GenerateServiceValidator extends Validator {

		GenerateServiceValidator(final ServiceParameters theParameters) {
			super(theParameters);
		}

		@Override
		public void validate() {
			mandatory(SchemaVersionService.PARAM_SCHEMA, oneOf(this::singleVariable, this::singleLiteral));
			mandatory(SchemaVersionService.PARAM_VERSION, this::singleVariable);
		}
	}
}
