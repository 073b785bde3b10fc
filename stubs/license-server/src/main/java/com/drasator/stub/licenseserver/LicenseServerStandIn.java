package com.drasator.stub.licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Stands in for the vendor's licence server, the one named by the {@code drasator.license.server} setting, which
 * the trial flow ({@code com.drasator.license.util.LicenseFlow}) asks for a trial licence. This stand-in never issues
 * a licence: it reads the flow the client posts (its variables, e.g. the e-mail address entered) and answers with the
 * same variables and an error refusing the request, in the JSON form that {@code LicenseFlow.fromJson} reads. A body
 * that is not a flow is answered with status 400 and an error as well.</p>
 *
 * <p>It listens on a loopback address only. Run it with {@code java LicenseServerStandIn [port]}, or start it
 * in-process with {@link #start(int)}.</p>
 */
public final class LicenseServerStandIn implements AutoCloseable {

	private final HttpServer mServer;

	private LicenseServerStandIn(final HttpServer theServer) {
		mServer = theServer;
	}

	/**
	 * Start the server on the loopback address.
	 *
	 * @param thePort the port, 0 for any free port
	 * @return the running server
	 * @throws IOException if the port cannot be bound
	 */
	public static LicenseServerStandIn start(final int thePort) throws IOException {
		HttpServer aServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), thePort), 0);
		aServer.createContext("/", LicenseServerStandIn::handle);
		aServer.start();
		return new LicenseServerStandIn(aServer);
	}

	/**
	 * @return the URL of the server, the value for the {@code drasator.license.server} setting
	 */
	public URI getURI() {
		InetSocketAddress aAddress = mServer.getAddress();
		return URI.create("http://" + aAddress.getAddress().getHostAddress() + ":" + aAddress.getPort() + "/lic");
	}

	@Override
	public void close() {
		mServer.stop(0);
	}

	private static void handle(final HttpExchange theExchange) throws IOException {
		try {
			JSONObject aRequest = read(theExchange);
			JSONObject aVariables = aRequest.optJSONObject("variables");
			if (aVariables == null) {
				aVariables = new JSONObject();
			}

			String aWho = aVariables.optString("email", "").isEmpty() ? "this request" : aVariables.getString("email");
			respond(theExchange, 200, refusal(aVariables, "No trial license can be issued for " + aWho + ": this license server does not issue licenses."));
		}
		catch (JSONException e) {
			respond(theExchange, 400, refusal(new JSONObject(), "Malformed license request: " + e.getMessage()));
		}
	}

	private static JSONObject read(final HttpExchange theExchange) throws IOException {
		try (InputStream aIn = theExchange.getRequestBody()) {
			String aBody = new String(aIn.readAllBytes(), StandardCharsets.UTF_8).trim();
			// a request without a body is a flow that has not started yet
			return aBody.isEmpty() ? new JSONObject() : new JSONObject(aBody);
		}
	}

	private static JSONObject refusal(final JSONObject theVariables, final String theError) {
		return new JSONObject().put("variables", theVariables).put("error", theError);
	}

	private static void respond(final HttpExchange theExchange, final int theStatus, final JSONObject theBody) throws IOException {
		byte[] aBytes = theBody.toString().getBytes(StandardCharsets.UTF_8);
		theExchange.getResponseHeaders().set("Content-Type", "application/json");
		theExchange.sendResponseHeaders(theStatus, aBytes.length);
		try (OutputStream aOut = theExchange.getResponseBody()) {
			aOut.write(aBytes);
		}
	}

	public static void main(final String[] theArgs) throws IOException {
		LicenseServerStandIn aServer = start(theArgs.length > 0 ? Integer.parseInt(theArgs[0]) : 0);
		System.out.println("License server stand-in listening at " + aServer.getURI());
	}
}
