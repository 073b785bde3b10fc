/*
 * Turns the JSON body of a POST into the options of an entity resolution job for the named
 * database, then creates and runs that job on an external compute and answers with the names of
 * the runs submitted. handle does the whole flow in order: it checks the method and the READ and
 * WRITE permissions, builds the options, asks jobManager for a job manager, then creates and runs
 * the job. jobManager picks the compute from the body, and required rejects a missing mandatory
 * field. The three fields are set once at construction and only read by every call.
 */
package com.selrobex.drasator.protocols.http.server.undertow;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.entityresolution.EntityResolutionConstants;
import com.selrobex.drasator.entityresolution.EntityResolutionOptions;
import com.selrobex.drasator.entityresolution.http.shared.EntityResolutionProtocolsUtil;
import com.selrobex.drasator.externalcompute.ExternalCompute;
import com.selrobex.drasator.externalcompute.ExternalComputeProviderType;
import com.selrobex.drasator.externalcompute.core.ExternalComputeUtil;
import com.selrobex.drasator.externalcompute.er.ExternalComputeEntityResolutionJobManager;
import com.selrobex.drasator.externalcompute.materialization.ExternalComputeMaterializationJobUtil;
import com.selrobex.drasator.externalcompute.response.ExternalComputeJobInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeRunInfo;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.externalcompute.VirtualGraphExternalComputeIntegrator;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Properties;

import javax.annotation.Nullable;

/**
 * Entity resolution of a database (<code>POST /{db}/entityresolution</code>, with reasoning
 * <code>/{db}/entityresolution/reasoning?schema=...</code>): the JSON document of the client becomes the options of an
 * entity resolution job, which the external compute platform of the request runs (its compute data source by name,
 * or its compute connection properties <code>key=value;...</code> with <code>drasator.external.compute.platform</code>).
 * The answer names the job runs submitted.
 */
final class EntityResolutionEndpoint {

	private final Kernel mKernel;

	private final ExternalCompute mExternalCompute;

	/**
	 * Null when virtual graphs are not enabled; jobManager then refuses a compute given by name
	 * and only accepts connection properties.
	 */
	@Nullable
	private final VirtualGraphRegistry mRegistry;

	EntityResolutionEndpoint(final Kernel theKernel, final ExternalCompute theExternalCompute, @Nullable final VirtualGraphRegistry theRegistry) {
		mKernel = theKernel;
		mExternalCompute = theExternalCompute;
		mRegistry = theRegistry;
	}

	void handle(final String theDb, final ServerRequest theRequest) throws Exception {
		if (!theRequest.isPost()) {
			throw new IllegalArgumentException("Entity resolution is requested by POST");
		}
		// the job reads the database and writes its results into it
		ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE, theDb);
		ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, theDb);
		// Gson's getAsJsonObject throws IllegalStateException when the body is valid JSON but not
		// an object, such as an array.
		final JsonObject aBody = JsonParser.parseString(theRequest.bodyAsString()).getAsJsonObject();

		final Options aOptions = Options.create();
		aOptions.set(EntityResolutionOptions.ER_DATABASE_NAME, theDb);
		// Query and IRI field are mandatory; a missing one throws before any job manager is looked
		// up or job created.
		aOptions.set(EntityResolutionOptions.ER_QUERY, required(aBody, EntityResolutionConstants.OPTION_ER_QUERY));
		aOptions.set(EntityResolutionOptions.ER_IRI_FIELD_NAME, required(aBody, EntityResolutionConstants.OPTION_ER_IRI_FIELD_NAME));
		// Each optional setting is put in the options only when the body holds it, so an absent
		// key leaves that option at its default.
		final String aGraph = EntityResolutionProtocolsUtil.getJsonElementAsString(aBody, EntityResolutionConstants.ER_TARGET_NAMED_GRAPH);
		if (aGraph != null) {
			aOptions.set(EntityResolutionOptions.ER_TARGET_NAMED_GRAPH, aGraph);
		}
		final String aEdge = EntityResolutionProtocolsUtil.getJsonElementAsString(aBody, EntityResolutionConstants.OPTION_ER_EDGE);
		if (aEdge != null) {
			aOptions.set(EntityResolutionOptions.ER_EDGE_LABEL, aEdge);
		}
		final String aType = EntityResolutionProtocolsUtil.getJsonElementAsString(aBody, EntityResolutionConstants.OPTION_ER_TYPE);
		if (aType != null) {
			aOptions.set(EntityResolutionOptions.ER_PROVIDER_TYPE, aType);
		}
		// The score flag is checked with has first, because a missing key would make get return
		// null.
		if (aBody.has(EntityResolutionConstants.OPTION_ER_INCLUDE_SCORE)) {
			aOptions.set(EntityResolutionOptions.ER_INCLUDE_SCORE, aBody.get(EntityResolutionConstants.OPTION_ER_INCLUDE_SCORE).getAsBoolean());
		}
		// An empty string means the body gave no extra configuration, so ER_CONFIG stays unset.
		final String aConfig = EntityResolutionProtocolsUtil.getOptionsOptions(aBody);
		if (!aConfig.isEmpty()) {
			aOptions.set(EntityResolutionOptions.ER_CONFIG, aConfig);
		}
		// For a path like /{db}/entityresolution/reasoning the segment at index 2 is "reasoning",
		// which turns on reasoning with the schema query parameter.
		if ("reasoning".equals(theRequest.segment(2))) {
			aOptions.set(EntityResolutionOptions.ER_REASONING, true);
			aOptions.set(EntityResolutionOptions.ER_REASONING_SCHEMA, theRequest.param("schema"));
		}

		final ExternalComputeEntityResolutionJobManager aManager = jobManager(aBody);
		final ExternalComputeJobInfo aJob = (ExternalComputeJobInfo) aManager.createEntityResolutionJob(aOptions);
		// Each run of the job adds its run name to the "runs" array, giving an answer such as
		// {"runs":["a","b"]}.
		final ExternalComputeRunInfo aRuns = aManager.runEntityResolutionJob(aJob);

		final JsonArray aNames = new JsonArray();
		aRuns.getExternalComputeRunList().forEach(aRun -> aNames.add(aRun.getRunName()));
		final JsonObject aResult = new JsonObject();
		aResult.add("runs", aNames);
		theRequest.json(aResult);
	}

	/**
	 * The job manager of the compute the request names: connection properties are read as the virtual graph
	 * import reads them, a name is a compute data source (Databricks, the platform of compute data sources).
	 */
	private ExternalComputeEntityResolutionJobManager jobManager(final JsonObject theBody) throws Exception {
		// Both values are read, but connection properties win when the body gives both.
		final String aProps = EntityResolutionProtocolsUtil.getJsonElementAsString(theBody, EntityResolutionConstants.OPTION_ER_COMPUTE_CONNECTION_PROPERTIES);
		final String aName = EntityResolutionProtocolsUtil.getJsonElementAsString(theBody, EntityResolutionConstants.OPTION_ER_COMPUTE);

		final Properties aProperties;
		final ExternalComputeProviderType aType;
		final String aComputeName;
		if (aProps != null) {
			aProperties = VirtualGraphExternalComputeIntegrator.convertStringToProperties(aProps);
			// The flag is added to the parsed properties, which are then passed to both detail
			// builders below.
			aProperties.put("external.compute", "true");
			aComputeName = aProperties.getProperty("drasator.external.compute.platform");
			aType = ExternalComputeMaterializationJobUtil.getExternalComputeProviderType(aComputeName);
		}
		else if (aName != null) {
			if (mRegistry == null) {
				throw new UnsupportedOperationException("Compute data sources need virtual graphs, which are not enabled on this server");
			}
			// A compute name is looked up as a data source of the registry; its options serve as
			// the connection properties, and the provider type is fixed.
			final DataSource aSource = mRegistry.getDataSource(DataSource.term(aName));
			aProperties = aSource.getOptions();
			aComputeName = aName;
			aType = ExternalComputeProviderType.DATABRICKS;
		}
		else {
			throw new IllegalArgumentException("Entity resolution needs an external compute");
		}

		// The cluster details and the server details are both built from the same properties, so
		// whichever branch was taken decides them.
		return mExternalCompute.getExternalComputeProvider(aType)
		                       .getEntityResolutionJobManager(ExternalComputeUtil.buildExternalClusterDetails(aComputeName, aProperties, aType),
		                                                      ExternalComputeUtil.buildDrasatorServerDetails(aProperties, mKernel));
	}

	/**
	 * Returns the value of the key as a string, or throws IllegalArgumentException naming the key
	 * when getJsonElementAsString finds none.
	 */
	private static String required(final JsonObject theBody, final String theKey) {
		final String aValue = EntityResolutionProtocolsUtil.getJsonElementAsString(theBody, theKey);
		if (aValue == null) {
			throw new IllegalArgumentException("Entity resolution needs " + theKey);
		}
		return aValue;
	}
}
