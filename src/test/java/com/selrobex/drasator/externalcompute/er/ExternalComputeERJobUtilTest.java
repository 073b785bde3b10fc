/*
 * Checks that entity-resolution options and server details become the flat "--key value" argument
 * array that a Spark job's main class receives. It also checks that the definition array lists
 * only the argument names. The run array is folded into a map by pairs, so each expected key can
 * be looked up. The definition array is then compared against that map's size, and the main class
 * is looked up by resolution type.
 */
package com.selrobex.drasator.externalcompute.er;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.enityresolution.api.EntityResolutionType;
import com.selrobex.drasator.entityresolution.EntityResolutionOptions;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExternalComputeERJobUtilTest {

	/**
	 * Builds a map from an alternating flag/value array, keyed by the flag without its two leading
	 * dashes; for example, {"--a", "1"} gives a=1. If a flag appears twice, its last value wins.
	 */
	private static Map<String, String> pairs(String[] theArgs) {
		// An odd length means some flag has no value; the message prints the whole array so the
		// stray entry can be found.
		assertEquals(0, theArgs.length % 2, Arrays.toString(theArgs));
		Map<String, String> aMap = new HashMap<>();
		for (int i = 0; i < theArgs.length; i += 2) {
			// Every even position must be a flag; a value sitting at an even position would
			// otherwise become a map key without any complaint.
			assertTrue(theArgs[i].startsWith("--"), theArgs[i]);
			aMap.put(theArgs[i].substring(2), theArgs[i + 1]);
		}
		return aMap;
	}

	@Test
	void entityResolutionJobArgumentsForTheSparkMain() throws Exception {
		DrasatorServerDetails aServer = new DrasatorServerDetails("http://127.0.0.1:5820", "admin", "dG9rZW4=");
		// ER_CONFIG holds newline-separated key=value entries: one adds a new key, and the other
		// tries to switch token authentication off.
		Options aOptions = Options.create()
		                          .set(EntityResolutionOptions.ER_DATABASE_NAME, "people")
		                          .set(EntityResolutionOptions.ER_QUERY, "select ?iri ?name { ?iri :name ?name }")
		                          .set(EntityResolutionOptions.ER_IRI_FIELD_NAME, "iri")
		                          .set(EntityResolutionOptions.ER_TARGET_NAMED_GRAPH, "urn:matches")
		                          .set(EntityResolutionOptions.ER_CONFIG, "drasator.er.similarity.threshold=0.9\ndrasator.token.authentication=false");

		Map<String, String> aArgs = pairs(ExternalComputeERJobUtil.buildERJobRunParams(aServer, aOptions));
		assertEquals("http://127.0.0.1:5820", aArgs.get("drasator.server"));
		assertEquals("admin", aArgs.get("drasator.username"));
		assertEquals("dG9rZW4=", aArgs.get("drasator.password"));
		assertEquals("people", aArgs.get("drasator.database"));
		assertEquals("iri", aArgs.get("drasator.er.iri.field.name"));
		assertEquals("urn:matches", aArgs.get("drasator.er.target.named.graph"));
		// Neither the score flag nor the edge label is set in the options, so these two values
		// come from buildERJobRunParams itself.
		assertEquals("false", aArgs.get("drasator.er.include.score"));
		assertEquals("tag:drasator:api:entityMatch", aArgs.get("drasator.er.edge.label"));
		// the config's entries join the arguments, but cannot turn token authentication off
		assertEquals("0.9", aArgs.get("drasator.er.similarity.threshold"));
		assertEquals("true", aArgs.get("drasator.token.authentication"));
		assertFalse(aArgs.containsKey("drasator.reasoning"));

		// the definition names the arguments only, so no credentials are stored with the job
		List<String> aNames = Arrays.asList(ExternalComputeERJobUtil.buildERJobDefinitionParams(aServer, aOptions));
		// The names keep their "--" prefix, and there is one name per flag/value pair, so equal
		// counts mean every run argument is named.
		assertEquals(aArgs.size(), aNames.size());
		assertTrue(aNames.contains("--drasator.password"));
		assertFalse(aNames.contains("dG9rZW4="));

		assertEquals("com.drasator.spark.entityresolution.UnsupervisedER",
		             ExternalComputeERJobUtil.getERMainClassName(EntityResolutionType.UNSUPERVISED));
	}
}
