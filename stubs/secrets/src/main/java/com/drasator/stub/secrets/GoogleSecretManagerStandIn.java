/*
 * Only CreateSecret, AddSecretVersion and AccessSecretVersion are answered, and gRPC gives
 * UNIMPLEMENTED for every other method of the service. Versions are never disabled or destroyed,
 * so each one stays ENABLED.
 */
package com.drasator.stub.secrets;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32C;

import com.google.cloud.secretmanager.v1.AccessSecretVersionRequest;
import com.google.cloud.secretmanager.v1.AccessSecretVersionResponse;
import com.google.cloud.secretmanager.v1.AddSecretVersionRequest;
import com.google.cloud.secretmanager.v1.CreateSecretRequest;
import com.google.cloud.secretmanager.v1.Secret;
import com.google.cloud.secretmanager.v1.SecretPayload;
import com.google.cloud.secretmanager.v1.SecretVersion;
import com.google.protobuf.Message;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

/**
 * Stands in for Google Secret Manager: a gRPC server (plaintext, on the loopback address) answering the calls of its
 * service google.cloud.secretmanager.v1.SecretManagerService that secrets are written and read with: CreateSecret,
 * AddSecretVersion (versions numbered 1, 2, ...) and AccessSecretVersion (a version by number or "latest", its payload
 * with its CRC32C). Secrets are kept in memory; callers' credentials are not checked.
 */
public final class GoogleSecretManagerStandIn implements AutoCloseable {

	private static final String SERVICE = "google.cloud.secretmanager.v1.SecretManagerService";

	/**
	 * The payloads of the versions of each secret by its name (projects/P/secrets/S), oldest first.
	 */
	private final Map<String, List<SecretPayload>> mSecrets = new LinkedHashMap<>();

	private Server mServer;

	private GoogleSecretManagerStandIn() {
	}

	/**
	 * Starts the service on the loopback address.
	 *
	 * @param thePort the port, 0 for a free one
	 */
	public static GoogleSecretManagerStandIn start(final int thePort) throws IOException {
		final GoogleSecretManagerStandIn aService = new GoogleSecretManagerStandIn();
		final ServerServiceDefinition aDefinition = ServerServiceDefinition
			.builder(SERVICE)
			.addMethod(method("CreateSecret", CreateSecretRequest.getDefaultInstance(), Secret.getDefaultInstance()),
			           ServerCalls.asyncUnaryCall((CreateSecretRequest r, StreamObserver<Secret> o) -> aService.answer(o, () -> aService.create(r))))
			.addMethod(method("AddSecretVersion", AddSecretVersionRequest.getDefaultInstance(), SecretVersion.getDefaultInstance()),
			           ServerCalls.asyncUnaryCall((AddSecretVersionRequest r, StreamObserver<SecretVersion> o) -> aService.answer(o, () -> aService.add(r))))
			.addMethod(method("AccessSecretVersion", AccessSecretVersionRequest.getDefaultInstance(), AccessSecretVersionResponse.getDefaultInstance()),
			           ServerCalls.asyncUnaryCall((AccessSecretVersionRequest r, StreamObserver<AccessSecretVersionResponse> o) -> aService.answer(o, () -> aService.access(r))))
			.build();
		aService.mServer = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), thePort))
		                                     .addService(aDefinition).build().start();
		return aService;
	}

	private static <Q extends Message, A extends Message> MethodDescriptor<Q, A> method(final String theName, final Q theRequest, final A theAnswer) {
		return MethodDescriptor.<Q, A>newBuilder()
		                       .setType(MethodDescriptor.MethodType.UNARY)
		                       .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, theName))
		                       .setRequestMarshaller(ProtoUtils.marshaller(theRequest))
		                       .setResponseMarshaller(ProtoUtils.marshaller(theAnswer))
		                       .build();
	}

	/**
	 * @return the address of the server, host:port
	 */
	public String getEndpoint() {
		return InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getPort();
	}

	@Override
	public void close() {
		mServer.shutdownNow();
	}

	private interface Call<A> {
		A call();
	}

	private synchronized <A> void answer(final StreamObserver<A> theObserver, final Call<A> theCall) {
		final A aAnswer;
		try {
			aAnswer = theCall.call();
		}
		catch (RuntimeException e) {
			theObserver.onError(Status.fromThrowable(e).asRuntimeException());
			return;
		}
		theObserver.onNext(aAnswer);
		theObserver.onCompleted();
	}

	private Secret create(final CreateSecretRequest theRequest) {
		final String aName = theRequest.getParent() + "/secrets/" + theRequest.getSecretId();
		// Only the parent and the id are checked. A missing replication policy, which the real
		// service rejects, is accepted, and the returned secret has no create time.
		if (!theRequest.getParent().matches("projects/[^/]+") || theRequest.getSecretId().isEmpty()) {
			throw Status.INVALID_ARGUMENT.withDescription("Invalid resource field value in the request.").asRuntimeException();
		}
		if (mSecrets.containsKey(aName)) {
			throw Status.ALREADY_EXISTS.withDescription("Secret [" + aName + "] already exists.").asRuntimeException();
		}
		mSecrets.put(aName, new ArrayList<>());
		return theRequest.getSecret().toBuilder().setName(aName).build();
	}

	private List<SecretPayload> versions(final String theSecret) {
		final List<SecretPayload> aVersions = mSecrets.get(theSecret);
		if (aVersions == null) {
			throw Status.NOT_FOUND.withDescription("Secret [" + theSecret + "] not found or has no versions.").asRuntimeException();
		}
		return aVersions;
	}

	private SecretVersion add(final AddSecretVersionRequest theRequest) {
		final List<SecretPayload> aVersions = versions(theRequest.getParent());
		// The payload's data_crc32c is not checked against its data. The real service refuses a
		// payload whose checksum does not match.
		aVersions.add(theRequest.getPayload());
		return SecretVersion.newBuilder().setName(theRequest.getParent() + "/versions/" + aVersions.size())
		                    .setState(SecretVersion.State.ENABLED).build();
	}

	private AccessSecretVersionResponse access(final AccessSecretVersionRequest theRequest) {
		final String aName = theRequest.getName();
		final int aAt = aName.lastIndexOf("/versions/");
		if (aAt < 0) {
			throw Status.INVALID_ARGUMENT.withDescription("Invalid resource field value in the request.").asRuntimeException();
		}
		final List<SecretPayload> aVersions = versions(aName.substring(0, aAt));
		final String aVersion = aName.substring(aAt + "/versions/".length());
		final int aNumber;
		try {
			aNumber = "latest".equals(aVersion) ? aVersions.size() : Integer.parseInt(aVersion);
		}
		catch (NumberFormatException e) {
			throw Status.INVALID_ARGUMENT.withDescription("Invalid resource field value in the request.").asRuntimeException();
		}
		if (aNumber < 1 || aNumber > aVersions.size()) {
			throw Status.NOT_FOUND.withDescription("Secret Version [" + aName + "] not found.").asRuntimeException();
		}
		final byte[] aData = aVersions.get(aNumber - 1).getData().toByteArray();
		final CRC32C aChecksum = new CRC32C();
		aChecksum.update(aData, 0, aData.length);
		return AccessSecretVersionResponse.newBuilder()
		                                  .setName(aName.substring(0, aAt) + "/versions/" + aNumber)
		                                  .setPayload(SecretPayload.newBuilder().setData(aVersions.get(aNumber - 1).getData())
		                                                           .setDataCrc32C(aChecksum.getValue()))
		                                  .build();
	}
}
