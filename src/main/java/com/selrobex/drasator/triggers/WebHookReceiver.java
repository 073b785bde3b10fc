/*
 * Delivers each trigger notification as an HTTP POST. receive serializes the notification to JSON
 * bytes and builds the request, adding Basic credentials looked up per URL and database when there
 * are any, and an HMAC signature of those exact bytes when there is a secret. It sends the request
 * synchronously with the client made in the constructor. A non-2xx answer, an I/O failure or an
 * interruption all surface as DrasatorException.
 */
package com.selrobex.drasator.triggers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.security.PasswordFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.io.BaseEncoding;

/**
 * Sends trigger notifications to a webhook: each notification is POSTed as JSON to the URL of the receiver. The
 * request carries basic credentials when the service password file has some for the URL, and, when the receiver
 * has a secret, the HMAC-SHA256 of the body signed with it in the {@value #SIGNATURE_HEADER} header.
 */
class WebHookReceiver implements TriggerReceiver {

	private static final Logger LOGGER = LoggerFactory.getLogger(WebHookReceiver.class);

	/**
	 * The attribute of the receiver that holds the URL
	 */
	static final String URL = "url";

	static final String SIGNATURE_HEADER = "X-Drasator-Signature";

	private static final String HMAC = "HmacSHA256";

	/**
	 * Used both as the connect timeout of the client and as the timeout of each request.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	private final String mName;

	private final String mUrl;

	/**
	 * When this is null or empty, no signature header is sent.
	 */
	private final String mSecret;

	/**
	 * May be null; then requests carry no Authorization header.
	 */
	private final PasswordFile mPasswordFile;

	private final HttpClient mClient;

	WebHookReceiver(final ReceiverData theData, final PasswordFile thePasswordFile) {
		mName = theData.getName();
		mUrl = theData.attribute(URL);
		mSecret = theData.getSecret();
		mPasswordFile = thePasswordFile;
		mClient = HttpClient.newBuilder()
		                    .connectTimeout(TIMEOUT)
		                    .build();
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public boolean isActive() {
		// Only the URL decides this; a missing secret or password file does not make the receiver
		// inactive.
		return !Strings.isNullOrEmpty(mUrl);
	}

	@Override
	public void receive(final TriggerNotification theNotification) {
		try {
			final ByteArrayOutputStream aBody = new ByteArrayOutputStream();
			theNotification.appendJson(aBody);
			// The body is built once, so the bytes sent are the same bytes that are signed.
			final byte[] aBytes = aBody.toByteArray();

			final URI aURI = URI.create(mUrl);
			final HttpRequest.Builder aRequest = HttpRequest.newBuilder(aURI)
			                                                .timeout(TIMEOUT)
			                                                .header("Content-Type", "application/json; charset=utf-8")
			                                                .POST(HttpRequest.BodyPublishers.ofByteArray(aBytes));

			final Optional<PasswordAuthentication> aCredentials = mPasswordFile == null
			                                                      ? Optional.empty()
			                                                      : mPasswordFile.getCredentials(aURI, theNotification.getDatabase());
			// Basic scheme: the Base64 of user:password in UTF-8; for example, user a with
			// password b gives YTpi.
			aCredentials.ifPresent(c -> aRequest.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
				(c.getUserName() + ":" + new String(c.getPassword())).getBytes(StandardCharsets.UTF_8))));

			if (!Strings.isNullOrEmpty(mSecret)) {
				aRequest.header(SIGNATURE_HEADER, "sha256=" + sign(aBytes));
			}

			final HttpResponse<String> aResponse = mClient.send(aRequest.build(), HttpResponse.BodyHandlers.ofString());
			// Integer division maps 200 to 299 to 2, so any other status, including 3xx, counts as
			// a failure.
			if (aResponse.statusCode() / 100 != 2) {
				throw new DrasatorException(String.format("Webhook %s of trigger %s answered with status %d: %s",
				                                          mUrl, theNotification.getName(), aResponse.statusCode(), aResponse.body()));
			}
			LOGGER.debug("Notification of trigger {} sent to {}", theNotification.getName(), mUrl);
		}
		catch (IOException e) {
			throw new DrasatorException("Cannot send the notification of trigger " + theNotification.getName() + " to " + mUrl, e);
		}
		catch (InterruptedException e) {
			// Restoring the interrupt flag lets callers further up still see the interruption.
			Thread.currentThread().interrupt();
			throw new DrasatorException("Interrupted while sending the notification of trigger " + theNotification.getName(), e);
		}
	}

	private String sign(final byte[] theBody) {
		try {
			final Mac aMac = Mac.getInstance(HMAC);
			// The secret's UTF-8 bytes are the HMAC key; the result is encoded as lower-case hex,
			// 64 characters for SHA-256, and sent after the sha256= prefix.
			aMac.init(new SecretKeySpec(mSecret.getBytes(StandardCharsets.UTF_8), HMAC));
			return BaseEncoding.base16().lowerCase().encode(aMac.doFinal(theBody));
		}
		catch (GeneralSecurityException e) {
			// HmacSHA256 is an algorithm every Java platform must provide, so this branch is not
			// expected to be taken.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void close() {
	}

	@Override
	public String toString() {
		return "WebHookReceiver(" + mName + ", " + mUrl + ")";
	}
}
