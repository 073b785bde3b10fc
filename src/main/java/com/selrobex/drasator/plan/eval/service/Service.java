package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.drasator.stark.IRI;

import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * Implementations of this interface are used to translate queries sent to the SPARQL SERVICE operator into queries that are executed locally
 * (e.g. on a single remote server, or a combination of servers). The results from the service query are then available as part of the
 * complete execution tree.
 * <p>
 * Implementations are not required to be stateful, i.e. the {@link #translate} method should not reference any data from methods other than
 * its parameters. Implementations relying on external state (e.g. import/delegation queries) should manage their own state, perhaps using a
 * caching mechanism to store data derived from the external state.
 *
 */
public interface Service {

	/**
	 * Checks whether the associated SPARQL SERVICE IRI is one that this service implementation will be able to translate.
	 *
	 * @param theServiceIRI the IRI of a SPARQL SERVICE query
	 * @return true if this service implementation can evaluate the SERVICE query
	 */
	boolean canEvaluate(IRI theServiceIRI);

	/**
	 * Translates a SPARQL <tt>SERVICE</tt> query into an equivalent plan ready for local execution. The method is invoked if the result of
	 * the <tt>SERVICE</tt> call is joined with other parts of the query. There are no issues related to protecting the source independence of
	 * the secured user.
	 *
	 * @param theContext the execution context.
	 * @param theServiceIRI the service IRI to be evaluated
	 * @param body the body of the service query.
	 * @param theVarByID a function giving a name of a variable from its v id
	 * @param theVarByName a function giving a v id from a variable name.
	 * @param theSilent <tt>true</tt> if <tt>SILENT</tt> was indicated, <tt>false</tt> otherwise.
	 * @return the drasator plan node corresponding to the query, after it was translated to the equivalent local plan.
	 */
	PlanNode translate(ExecutionContext theContext, IRI theServiceIRI, PlanNode body, IntFunction<String> theVarByID, Function<String, Integer> theVarByName, boolean theSilent);

	/**
	 * Translates a SPARQL <tt>SERVICE</tt> query into an equivalent plan ready for local execution. When the result of the <tt>SERVICE</tt> call is
	 * joined with other parts of the query, the {@link #translate(ExecutionContext, IRI, PlanNode, IntFunction, Function, boolean)}
	 * method is used instead. Otherwise, this method is used, passing in the {@link QueryTerm} indicating the context to use.
	 *
	 * <p>There are no issues related to protecting the source independence of the secured user.</p>
	 *
	 * @param theContext the execution context.
	 * @param theServiceIRI the service IRI to be evaluated.
	 * @param body the body of the service query.
	 * @param context the context parameter to the service query.
	 * @param theVarByID a function giving a name of a variable from its v id
	 * @param theVarByName a function giving a v id from a variable name.
	 * @param theSilent <tt>true</tt> if <tt>SILENT</tt> was indicated, <tt>false</tt> otherwise.
	 * @return translated PlanNode ready for evaluation.
	 *
	 * @implNote The default implementation simply calls
	 * {@link #translate(ExecutionContext, IRI, PlanNode, IntFunction, Function, boolean)}.
	 */
	default PlanNode translate(ExecutionContext theContext, IRI theServiceIRI, PlanNode body, QueryTerm context, IntFunction<String> theVarByID, Function<String, Integer> theVarByName, boolean theSilent) {
		// The context term is ignored by default, so services that need it must override this
		// overload.
		return translate(theContext, theServiceIRI, body, theVarByID, theVarByName, theSilent);
	}

	/**
	 * Same as {@link #translate(ExecutionContext, IRI, PlanNode, IntFunction, Function, boolean)}. Gets the ExecutionContext from the
	 * OptimizationContext.
	 */
	default PlanNode translate(OptimizationContext theContext, IRI theServiceIRI, PlanNode body, IntFunction<String> theVarByID, Function<String, Integer> theVarByName, boolean theSilent) {
		// Only unwraps the execution context and delegates, so overriding the ExecutionContext
		// overload covers this one.
		return translate(theContext.getExecutionContext(), theServiceIRI, body, theVarByID, theVarByName, theSilent);
	}

	/**
	 * Same as {@link #translate(ExecutionContext, IRI, PlanNode, QueryTerm, IntFunction, Function, boolean)} . Gets the ExecutionContext from
	 * the OptimizationContext.
	 */
	default PlanNode translate(OptimizationContext theContext, IRI theServiceIRI, PlanNode body, QueryTerm context, IntFunction<String> theVarByID, Function<String, Integer> theVarByName, boolean theSilent) {
		// Delegates to the context-taking ExecutionContext overload, which by default also ignores
		// the context.
		return translate(theContext.getExecutionContext(), theServiceIRI, body, context, theVarByID, theVarByName, theSilent);
	}

	/**
	 * @return <code>true</code> if this service implementation does not perform SP request on any data 
	 */
	default boolean respectsNamedGraphSecurity() {
		return true;
	}

	/**
	 * @return <code>true</code> if the service implementation supports replacing constants
	 */
	default boolean supportsConstantReplacement() { return true; }

	/**
	 * @return <code>true</code> if the service implementation does NOT support the standard replaceQueryTerms logic,
	 * i.e. service may require standard pieces of the implementation such as e.g. replacing values within the body but also will apply
	 * custom logic to certain value types.
	 */
	default boolean customTermReplacement() {return false;};

	/**
	 * Applies standard variable replacement procedure implemented by {@link PlanNodeVarReplacer} to translate variable mapping changes
	 * to the service body by default.
	 * Services should override this method if more complex translation is required.
	 * Override {@link com.selrobex.drasator.plan.eval.service.Service#customTermReplacement()} to signify that the
	 * standard replace procedure should not be applied and to override this method.
	 *
	 * @param replacer the replacer to apply.
	 * @param serviceNode the service plan node to update with the replacement.
	 * @return a new service plan node with the updated body
	 *
	 * @implNote The default implementation does not apply custom logic and simply returns {@link PlanNodeVarReplacer#replace(ServicePlanNode)}
	 * Services with {@link com.selrobex.drasator.plan.eval.service.Service#customTermReplacement()} = {@code false} should simply rely on
	 * default replacement logic.
	 */
	default PlanNode replaceQueryTerms(PlanNodeVarReplacer replacer, ServicePlanNode serviceNode) {
		// The assert fires only when assertions are enabled. A service that returns true from
		// customTermReplacement() must override this method, or else the default replacement runs
		// without any error.
		assert !customTermReplacement() : "Service implementation is supposed to override the term replacement logic";
		return replacer.replace(serviceNode);
	}

	/**
	 * @return <code>true</code> if this service implementation allows clients to execute SPARQL queries against the service endpoint
	 */
	default boolean answersSparqlQueries() {
		// By default a service is not a SPARQL endpoint for clients.
		return false;
	}
	
	/**
	 * Supplies whether an external / proxied service is currently available.
	 * 
	 * @param serviceIri the IRI of the service to check
	 * @return <code>true</code> if the service is currently available 
	 */
	default BooleanSupplier getAvailability(IRI serviceIri) {
		// Returning a supplier lets an override check availability each time it is asked. The
		// default always reports available.
		return () -> true;
	}

	/**
	 * Returns whether the given service is accessible from the given database.
	 *
	 * @param database the connection string for the underlying database
	 * @param theServiceIRI the IRI for the service
	 * @return true if the service is accessible from the database.
	 */
	default boolean isAccessibleFrom(String database, IRI theServiceIRI) {
		// By default every database may use every service. Overrides can restrict this per
		// database.
		return true;
	}
}
