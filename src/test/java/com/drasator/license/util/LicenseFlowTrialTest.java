package com.drasator.license.util;

import com.drasator.stub.licenseserver.LicenseServerStandIn;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The trial flow against the licence server named by the {@code drasator.license.server} setting, here the
 * stand-in on loopback, which refuses every request.
 */
class LicenseFlowTrialTest {

	private static final String LICENSE_SERVER_PROP = "drasator.license.server";

	private LicenseServerStandIn mServer;

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 lets the system choose a free port, and getURI then reports the port actually
		// bound.
		mServer = LicenseServerStandIn.start(0);
		System.setProperty(LICENSE_SERVER_PROP, mServer.getURI().toString());
	}

	@AfterEach
	void stopServer() {
		System.clearProperty(LICENSE_SERVER_PROP);
		mServer.close();
	}

	/**
	 * Takes the address from the property rather than the field, so the request goes wherever the
	 * setting points.
	 */
	private static LicenseFlow send(String theBody) throws IOException, InterruptedException {
		HttpRequest aRequest = HttpRequest.newBuilder(URI.create(System.getProperty(LICENSE_SERVER_PROP)))
		                                  .POST(HttpRequest.BodyPublishers.ofString(theBody))
		                                  .header("Content-Type", "application/json")
		                                  .build();
		// The body is parsed whatever the HTTP status, which is how a refusal comes back as a flow
		// carrying an error.
		return LicenseFlow.fromJson(HttpClient.newHttpClient().send(aRequest, HttpResponse.BodyHandlers.ofString()).body());
	}

	@Test
	void trialFlowReportsTheRefusal() throws IOException, InterruptedException, JSONException {
		LicenseFlow aFlow = new LicenseFlow().variable("email", "jane@example.org")
		                                     .variable("name", "Jane")
		                                     .prompt(new LicensePrompt("company", "{name}, which company are you with?"));

		LicenseFlow aAnswer = send(aFlow.toJson());

		assertTrue(aAnswer.hasError());
		assertFalse(aAnswer.hasLicense());
		assertTrue(aAnswer.error().contains("jane@example.org"), aAnswer.error());
		assertTrue(aAnswer.error().contains("does not issue licenses"), aAnswer.error());

		// a request that is not a flow is refused as well, with the reason
		LicenseFlow aMalformed = send("{ not json");
		assertTrue(aMalformed.hasError());
		assertTrue(aMalformed.error().startsWith("Malformed license request"), aMalformed.error());

		// the prompt's text takes the flow's variables
		assertEquals("Jane, which company are you with?", aFlow.convertVariables(aFlow.getPrompts().get(0).text()));
	}
}
