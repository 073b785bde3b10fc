/*
 * Gives a home directory a lasting member id. The id file in the home is read and trimmed; if the
 * file is missing or blank, a new random UUID is written there and returned, so later calls get
 * the same id. Calls are serialized on the class. Any read or write error comes back as an
 * UncheckedIOException that names the file.
 */
package com.selrobex.drasator.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * The id of the server member that uses a home directory, kept in the file {@code drasator.node-id} of the home.
 * The id is made the first time it is asked for.
 */
public final class MemberIdFile {

	public static final String FILE_NAME = "drasator.node-id";

	private MemberIdFile() { throw new AssertionError(); }

	/**
	 * @param theHome the home directory
	 * @return the member id of the home
	 */
	public static synchronized String getMemberId(final File theHome) {
		final Path aFile = theHome.toPath().resolve(FILE_NAME);
		try {
			if (Files.exists(aFile)) {
				final String aId = new String(Files.readAllBytes(aFile), StandardCharsets.UTF_8).trim();
				if (!aId.isEmpty()) {
					return aId;
				}
			}
			final String aId = UUID.randomUUID().toString();
			Files.write(aFile, aId.getBytes(StandardCharsets.UTF_8));
			return aId;
		}
		catch (IOException e) {
			throw new UncheckedIOException("Cannot read or write the member id file " + aFile, e);
		}
	}
}
