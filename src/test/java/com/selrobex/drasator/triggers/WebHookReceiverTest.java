/*
 * Exercises WebHookReceiver against a loopback HTTP server started fresh for each test. The
 * handler queues each request's method, signature header and body, and answers with whatever
 * status the test has set. The test checks the POST and its JSON and recomputes the HMAC
 * signature. It then switches the status to 500 to see the failure, and checks a receiver that has
 * no URL.
 */
package com.selrobex.drasator.triggers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.security.PasswordFile;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import shadow.com.google.common.google.common.io.BaseEncoding;

public class WebHookReceiverTest {

	private HttpServer mServer;

	/**
	 * Each entry holds the method, the signature header and the body at index 0, 1 and 2; it is
	 * filled on the server thread and taken by the test thread.
	 */
	private final BlockingQueue<String[]> mRequests = new LinkedBlockingQueue<>();

	/**
	 * Atomic so that a change made on the test thread is seen by the handler thread; starts at
	 * 200.
	 */
	private final AtomicInteger mStatus = new AtomicInteger(200);

	@BeforeEach
	public void startWebhook() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/hook", theExchange -> {
			final String aBody = new String(theExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			mRequests.add(new String[] { theExchange.getRequestMethod(), theExchange.getRequestHeaders().getFirst(WebHookReceiver.SIGNATURE_HEADER), aBody });
			theExchange.sendResponseHeaders(mStatus.get(), -1);
			theExchange.close();
		});
		mServer.start();
	}

	@AfterEach
	public void stopWebhook() {
		mServer.stop(0);
	}

	@Test
	public void triggersCallTheirWebhook() throws Exception {
		final String aUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/hook";
		final TriggerReceiver aReceiver = new WebHookReceiver(ReceiverData.builder().name("default").secret("s3cret").attribute("url", aUrl).build(),
		                                                      PasswordFile.empty());
		assertTrue(aReceiver.isActive());

		aReceiver.receive(new TriggerNotification("new-people", "db1", 42L));
		final String[] aRequest = mRequests.poll(10, TimeUnit.SECONDS);
		assertEquals("POST", aRequest[0]);
		final TriggerNotification aSent = TriggerNotification.fromJson(new StringReader(aRequest[2]));
		assertEquals("new-people", aSent.getName());
		assertEquals("db1", aSent.getDatabase());

		// the body is signed with the receiver's secret
		final Mac aMac = Mac.getInstance("HmacSHA256");
		aMac.init(new SecretKeySpec("s3cret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		// The expected header is sha256= followed by the lowercase hex of HMAC-SHA256 over the
		// exact body bytes, keyed with the UTF-8 bytes of the secret.
		assertEquals("sha256=" + BaseEncoding.base16().lowerCase().encode(aMac.doFinal(aRequest[2].getBytes(StandardCharsets.UTF_8))), aRequest[1]);

		// a webhook that refuses the notification is an error; a receiver without a URL is not active
		mStatus.set(500);
		// With the handler answering 500, receive throws DrasatorException instead of returning.
		assertThrows(DrasatorException.class, () -> aReceiver.receive(new TriggerNotification("new-people", "db1", 43L)));
		// Built with no url attribute at all, so isActive is false.
		assertFalse(new WebHookReceiver(ReceiverData.builder().name("none").build(), PasswordFile.empty()).isActive());
	}
}
