package com.drasator.stub.secrets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on a loopback address answering JSON requests; the secrets manager stand-ins answer the calls of
 * their service on it.
 */
public abstract class HttpStandIn implements AutoCloseable {

	protected static final JsonNodeFactory JSON = JsonNodeFactory.instance;

	protected static final ObjectMapper MAPPER = new ObjectMapper();

	private HttpServer mServer;

	/**
	 * A refused request: its status and body.
	 */
	protected static final class Refusal extends RuntimeException {

		final int mStatus;

		final JsonNode mBody;

		Refusal(final int theStatus, final JsonNode theBody) {
			super(theBody.toString());
			mStatus = theStatus;
			mBody = theBody;
		}
	}

	/**
	 * Starts the server on the loopback address.
	 *
	 * @param thePort the port, 0 for a free one
	 */
	protected void listen(final int thePort) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), thePort), 0);
		mServer.createContext("/", this::serve);
		mServer.setExecutor(Executors.newCachedThreadPool(r -> {
			final Thread aThread = new Thread(r, getClass().getSimpleName());
			aThread.setDaemon(true);
			return aThread;
		}));
		mServer.start();
	}

	/**
	 * @return the address of the server, http://127.0.0.1:port
	 */
	public String getUrl() {
		return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
	}

	@Override
	public void close() {
		mServer.stop(0);
	}

	/**
	 * Answers a request.
	 *
	 * @return the body of the answer (status 200)
	 * @throws Refusal to refuse it
	 */
	protected abstract JsonNode answer(HttpExchange theExchange, byte[] theBody) throws IOException;

	protected String contentType() {
		return "application/json";
	}

	private void serve(final HttpExchange theExchange) throws IOException {
		try {
			final byte[] aRequest;
			try (InputStream aIn = theExchange.getRequestBody()) {
				aRequest = aIn.readAllBytes();
			}
			int aStatus = 200;
			JsonNode aBody;
			try {
				synchronized (this) {
					aBody = answer(theExchange, aRequest);
				}
			}
			catch (Refusal e) {
				aStatus = e.mStatus;
				aBody = e.mBody;
			}
			catch (RuntimeException e) {
				aStatus = 400;
				aBody = JSON.objectNode().put("error", String.valueOf(e));
			}
			final byte[] aBytes = MAPPER.writeValueAsString(aBody).getBytes(StandardCharsets.UTF_8);
			theExchange.getResponseHeaders().set("Content-Type", contentType());
			theExchange.sendResponseHeaders(aStatus, aBytes.length);
			try (OutputStream aOut = theExchange.getResponseBody()) {
				aOut.write(aBytes);
			}
		}
		finally {
			theExchange.close();
		}
	}

	protected static JsonNode json(final byte[] theBody) throws IOException {
		return theBody.length == 0 ? JSON.objectNode() : MAPPER.readTree(theBody);
	}
}
