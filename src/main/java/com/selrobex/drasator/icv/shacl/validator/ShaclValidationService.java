/*
 * Exposes SHACL validation as a query service. The scans of the service body that share the
 * subject of a parameter are read as service parameters, and every other triple is read as inline
 * constraint data. The ValidateServiceQuery constructor turns both into validation options once.
 * evaluate then runs the validation and copies each result's bindings onto the output variables
 * named in the body. getBoundOutputVars and the query agree on those variables because both derive
 * them from parameters() over the same body.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.icv.ValidationOptions;
import com.selrobex.drasator.icv.shacl.ShaclConstraint;
import com.selrobex.drasator.icv.shacl.ShaclReader;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.BoundOutputService;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceParameterUtils;
import com.selrobex.drasator.plan.eval.service.ServiceParameters;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.selrobex.drasator.plan.util.ScanCollector;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * The SHACL validation service <code>icv:validate</code> (<code>tag:drasator:api:icv:</code>), which the ICV client
 * queries: the shapes (<code>icv:shape</code>), shape graphs (<code>icv:shapesGraph</code>), data graphs
 * (<code>icv:dataGraph</code>) and target nodes (<code>icv:targetNode</code>) given as parameters, or the shapes of the
 * constraints given in the body (the statements besides the parameters), are validated as VALIDATE does, and each validation result binds the output variables of the result's severity, message, shape,
 * constraint, component, focus node, path and value.
 */
public class ShaclValidationService extends BoundOutputService {

	public static final String NS = "tag:drasator:api:icv:";

	public static final IRI SERVICE_IRI = Values.iri(NS, "validate");

	public static final IRI PARAM_SHAPE = Values.iri(NS, "shape");

	public static final IRI PARAM_SHAPES_GRAPH = Values.iri(NS, "shapesGraph");

	public static final IRI PARAM_DATA_GRAPH = Values.iri(NS, "dataGraph");

	public static final IRI PARAM_TARGET_NODE = Values.iri(NS, "targetNode");

	/**
	 * The output parameters and the names of the bindings of {@link ShaclUtils#toBindingSet(ValidationResult)} they take.
	 */
	static final Map<IRI, String> OUTPUTS = ImmutableMap.<IRI, String>builder()
	                                                    .put(Values.iri(NS, "resultSeverity"), Vars.SEVERITY)
	                                                    .put(Values.iri(NS, "resultMessage"), Vars.MESSAGE)
	                                                    .put(Values.iri(NS, "sourceShape"), Vars.SHAPE)
	                                                    .put(Values.iri(NS, "sourceConstraint"), Vars.CONSTRAINT)
	                                                    .put(Values.iri(NS, "sourceConstraintComponent"), Vars.COMPONENT)
	                                                    .put(Values.iri(NS, "focusNode"), Vars.FOCUS_NODE)
	                                                    .put(Values.iri(NS, "resultPath"), Vars.PATH)
	                                                    .put(Values.iri(NS, "value"), Vars.VALUE_NODE)
	                                                    .build();

	/**
	 * The union of the output and input parameter IRIs. It is used only to find the parameter
	 * subject, so a body triple with any other predicate becomes constraint data. The element type
	 * is Value so that a scan predicate's value can be tested directly.
	 */
	private static final Set<Value> PARAMS = ImmutableSet.<Value>builder().addAll(OUTPUTS.keySet())
	                                                             .add(PARAM_SHAPE, PARAM_SHAPES_GRAPH, PARAM_DATA_GRAPH, PARAM_TARGET_NODE)
	                                                             .build();

	@Override
	public boolean canEvaluate(final IRI theIri) {
		return SERVICE_IRI.equals(theIri);
	}

	@Override
	public PlanNodeBodyServiceQuery createQuery(final IRI theIri, final PlanNode theBody, final ExecutionContext theContext) {
		// All parsing happens in the constructor, so a bad parameter fails when the query is
		// created, before any evaluation. theIri and theContext are not used.
		return new ValidateServiceQuery(theBody);
	}

	@Override
	public Set<Integer> getBoundOutputVars(final PlanNode theBody) {
		// Parses the body again on its own. A variable counts only when it is the object of an
		// output parameter.
		return outputs(parameters(theBody)).keySet();
	}

	/**
	 * The subject of the parameters: the one with an output or a parameter of the service.
	 */
	private static QueryTerm parameterSubject(final List<ScanNode> theScans) {
		// The first scan with a constant predicate in PARAMS fixes the subject, and scans with a
		// variable predicate are skipped. If two subjects carry parameters, only the first one
		// found is used, and the other's triples become constraints. A body with no parameter at
		// all throws, even if it holds constraints. For example, with ?p icv:shape :S . :S a
		// sh:NodeShape the subject is ?p, and the second triple is inline data.
		return theScans.stream()
		               .filter(theScan -> theScan.getPredicate().isConstant()
		                                  && PARAMS.contains(theScan.getPredicate().getValue().value()))
		               .map(ScanNode::getSubject)
		               .findFirst()
		               .orElseThrow(() -> new IllegalArgumentException("No parameters given to the validation service"));
	}

	private static ServiceParameters parameters(final PlanNode theBody) {
		final List<ScanNode> aScans = ScanCollector.collect(theBody);
		final QueryTerm aSubject = parameterSubject(aScans);
		// Only the scans on the parameter subject reach the builder, and its result is read back
		// under that same subject.
		return ServiceParameterUtils.build(aScans.stream().filter(theScan -> theScan.getSubject().equals(aSubject)).collect(Collectors.toList()))
		                            .get(aSubject);
	}

	/**
	 * The statements of the constraints given in the body besides the parameters (the client writes them there as
	 * N-Triples, their blank nodes are variables of the body).
	 */
	private static Set<Statement> inlineConstraints(final PlanNode theBody) {
		final List<ScanNode> aScans = ScanCollector.collect(theBody);
		final QueryTerm aSubject = parameterSubject(aScans);
		// A new map on each call gives each body variable one fresh blank node. The same variable
		// in several triples then maps to the same node, so the triples stay linked, as the blank
		// nodes of the constraints were.
		final Map<Integer, BNode> aBNodes = new HashMap<>();
		final Function<QueryTerm, Value> aValue = theTerm -> theTerm.isConstant()
		                                                     ? theTerm.getValue().value()
		                                                     : aBNodes.computeIfAbsent(theTerm.getName(), theVar -> Values.bnode());
		// Subjects must be resources and predicates IRIs, or the casts throw ClassCastException.
		// Duplicate triples merge in the Set.
		return aScans.stream()
		             .filter(theScan -> !theScan.getSubject().equals(aSubject))
		             .map(theScan -> Values.statement((Resource) aValue.apply(theScan.getSubject()), (IRI) aValue.apply(theScan.getPredicate()),
		                                              aValue.apply(theScan.getObject())))
		             .collect(Collectors.toSet());
	}

	/**
	 * The variables of the output parameters and the bindings they take.
	 */
	private static Map<Integer, String> outputs(final ServiceParameters theParams) {
		// Guava's builder throws IllegalArgumentException on build when two outputs name the same
		// variable. For example, ?x as both icv:focusNode and icv:value fails here.
		final ImmutableMap.Builder<Integer, String> aOutputs = ImmutableMap.builder();
		// Only the first term of each output parameter is used. An output given as a constant
		// binds nothing.
		OUTPUTS.forEach((theParam, theBinding) -> theParams.first(theParam)
		                                                   .filter(QueryTerm::isVariable)
		                                                   .ifPresent(theVar -> aOutputs.put(theVar.getName(), theBinding)));
		return aOutputs.build();
	}

	private static <T extends Value> Set<T> constants(final ServiceParameters theParams, final IRI theParam, final Class<T> theType) {
		// Every term must be a constant of theType, or IllegalArgumentException names the
		// parameter. For icv:targetNode theType is Value, so literals pass. For the other three
		// parameters a literal fails. Repeated constants merge in the Set.
		return theParams.get(theParam).stream()
		                .map(theTerm -> {
			                Preconditions.checkArgument(theTerm.isConstant() && theType.isInstance(theTerm.getValue().value()),
			                                            "The parameter %s of the validation service takes constants", theParam);
			                return theType.cast(theTerm.getValue().value());
		                })
		                .collect(Collectors.toSet());
	}

	private static class ValidateServiceQuery extends PlanNodeBodyServiceQuery {

		/**
		 * Maps each output variable id to the name of the result binding it takes.
		 */
		private final Map<Integer, String> mOutputs;

		/**
		 * Built once per query. Each evaluation gets a copy.
		 */
		private final Options mOptions;

		ValidateServiceQuery(final PlanNode theBody) {
			super(SERVICE_IRI, theBody);

			final ServiceParameters aParams = parameters(theBody);
			mOutputs = outputs(aParams);

			// only the parameters given are set: VALIDATE's defaults (the database's shape graphs, all local graphs) hold for the others
			mOptions = Options.create();
			if (aParams.contains(PARAM_SHAPE)) {
				mOptions.set(ValidationOptions.SHAPES, constants(aParams, PARAM_SHAPE, IRI.class));
			}
			if (aParams.contains(PARAM_SHAPES_GRAPH)) {
				mOptions.set(ValidationOptions.SHAPE_GRAPHS, constants(aParams, PARAM_SHAPES_GRAPH, IRI.class));
			}
			if (aParams.contains(PARAM_DATA_GRAPH)) {
				mOptions.set(ValidationOptions.GRAPHS, constants(aParams, PARAM_DATA_GRAPH, IRI.class));
			}
			if (aParams.contains(PARAM_TARGET_NODE)) {
				mOptions.set(ValidationOptions.NODES, constants(aParams, PARAM_TARGET_NODE, Value.class));
			}
			// Inline triples are read into shapes, and each shape becomes one ShaclConstraint.
			// With no inline triples the CONSTRAINTS option stays unset.
			final Set<Statement> aConstraints = inlineConstraints(theBody);
			if (!aConstraints.isEmpty()) {
				mOptions.set(ValidationOptions.CONSTRAINTS, new ShaclReader().readShapes(aConstraints).values().stream()
				                                                              .map(ShaclConstraint::new)
				                                                              .collect(Collectors.toList()));
			}
		}

		@Override
		public String explain(final PlanVarInfo theVarInfo, final QueryTermRenderer theRenderer) {
			// Lists only the output variables, for example ShaclValidationService(?sev, ?focus).
			// The input parameters do not appear.
			return "ShaclValidationService" + mOutputs.keySet().stream().map(theVar -> "?" + theVarInfo.getName(theVar))
			                                          .collect(Collectors.joining(", ", "(", ")"));
		}

		@Override
		public Cardinality estimateCardinality(final ConnectableConnection theConn, final Options theOptions) {
			// The result count depends on the data being validated, so no estimate is given.
			return Cardinality.UNKNOWN;
		}

		@Override
		public SolutionIterator evaluate(final ExecutionContext theContext, final Operator theArg, final PlanVarInfo theVarInfo) throws OperatorException {
			// Solutions come only from the parameters fixed in the constructor, so there is no
			// input stream to join against.
			Preconditions.checkArgument(theArg == null, "Child operators are not supported");

			final MappingDictionary aMappings = theContext.getReader().getMappings();
			// Passing a copy keeps the stored options unchanged by this run, so every evaluation
			// starts from the same settings.
			final CloseableIterator<ValidationResult> aResults = ShaclValidatorUtils.runValidation(theContext, mOptions.copy());

			return SolutionIterator.of(CloseableIterator.map(aResults, theResult -> {
				final BindingSet aBindings = ShaclUtils.toBindingSet(theResult);
				// Each solution carries only the output variables.
				final Solution aSolution = theContext.getSolutionFactory().variables(mOutputs.keySet()).newSolution();
				// A binding missing from a result leaves its variable unbound rather than failing.
				// aMappings resolves each value into the solution's id space.
				mOutputs.forEach((theVar, theBinding) -> aBindings.value(theBinding)
				                                                  .ifPresent(theValue -> aSolution.setValue(theVar, theValue, aMappings)));
				return aSolution;
			}));
		}

		@Override
		public Set<Integer> getRequiredUnboundOutputs() {
			// Every output variable must still be unbound when the service runs, because the
			// service supplies it.
			return ImmutableSet.copyOf(mOutputs.keySet());
		}

		@Override
		public PlanNodeBodyServiceQueryBuilder toBuilder() {
			return new PlanNodeBodyServiceQueryBuilder() {
				@Override
				public PlanNodeBodyServiceQueryBuilder replaceConstants(final MappingDictionary theDictionary, final UnaryOperator<Constant> theMapping,
				                                                        final boolean thePerformValidation) {
					// Only replacement without validation is supported. Passing true throws
					// IllegalArgumentException.
					Preconditions.checkArgument(!thePerformValidation);
					return new CanonicalizedPlanNodeBodyServiceQueryBuilder(this).body(replaceBodyConstants(theDictionary, theMapping, false));
				}

				@Override
				public PlanNodeBodyServiceQuery build() {
					// Rebuilding from the body reruns all the parsing, so constants replaced in
					// the body carry through into the new options.
					return new ValidateServiceQuery(mBody);
				}
			}.body(body());
		}
	}
}
