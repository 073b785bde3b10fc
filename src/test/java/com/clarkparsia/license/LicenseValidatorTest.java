/*
 * Runs the license validator for one product and version against key files in a temporary
 * directory. It also checks the version expressions and the license data the validator and the
 * server read. The first two tests check only how a missing or malformed file is refused. The
 * others build licenses in memory with the DefaultLicense builder and read their fields back,
 * never touching a key file.
 */
package com.clarkparsia.license;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The license check as the server runs it at start-up: the validator for the product and its version, on the key
 * file found in the home directory. The public keystore is not shipped, so no key passes.
 */
class LicenseValidatorTest {

	/**
	 * Shared by all tests. It is built once for a fixed product name and server version 9.1.0, and
	 * each test passes its own file.
	 */
	private static final LicenseValidator VALIDATOR = LicenseValidator.forProduct("drasator").withVersion("9.1.0");

	/**
	 * JUnit creates a fresh, empty directory for each test, so no key file exists unless the test
	 * writes one.
	 */
	@TempDir
	File mHome;

	@Test
	void noKeyFileFailsWithNotFoundCause() {
		InvalidLicenseException aErr = assertThrows(InvalidLicenseException.class,
		                                            () -> VALIDATOR.validate(new File(mHome, "drasator-license-key.bin")));
		// The file was never written, so the missing file shows up as the cause of the general
		// invalid-license exception.
		assertInstanceOf(FileNotFoundException.class, aErr.getCause());
	}

	@Test
	void fileThatIsNotAKeyIsRefusedAsInvalid() throws IOException {
		File aFile = new File(mHome, "drasator-license-key.bin");
		Files.write(aFile.toPath(), "this is not a license key, just some text that pretends to be one".getBytes());

		InvalidLicenseException aErr = assertThrows(InvalidLicenseException.class, () -> VALIDATOR.validate(aFile));
		// Content that is not a key must fail as a plain invalid license, not as a version
		// mismatch.
		assertFalse(aErr instanceof InvalidLicenseVersionException);
		assertFalse(aErr.getCause() instanceof FileNotFoundException, "an existing file must not be reported as missing");

		// an empty file is no key either
		File aEmpty = new File(mHome, "drasator-empty.bin");
		Files.write(aEmpty.toPath(), new byte[0]);
		assertThrows(InvalidLicenseException.class, () -> VALIDATOR.validate(aEmpty));
	}

	@Test
	void versionNotCoveredIsRefused() throws Exception {
		// The null third argument leaves the licensee without an organization. The license covers
		// any 9 version and was issued for 9.0.
		License aLicense = DefaultLicense.to("Jane Doe", "jane@example.org", null).product("drasator").version("9.*").versionIssued("9.0").build();

		// the check the validator makes with the licensed version expression
		assertTrue(VersionValidator.forExpression(aLicense.getVersion()).isValid("9.1.0"));
		// The wildcard fixes only the major number: a release candidate with build metadata still
		// counts as 9, while 10.0.0 does not.
		assertTrue(VersionValidator.forExpression(aLicense.getVersion()).isValid("9.0.0-rc1+b17"));
		assertFalse(VersionValidator.forExpression(aLicense.getVersion()).isValid("10.0.0"));

		// an upper bound: a license for 7.2 covers 7.1.9 and 7.2 but neither 7.3 nor 7.2.1
		VersionValidator aValidator = VersionValidator.forExpression("7.2");
		assertTrue(aValidator.isValid("7.1.9"));
		assertTrue(aValidator.isValid("7.2"));
		assertFalse(aValidator.isValid("7.3"));
		assertFalse(aValidator.isValid("7.2.1"));
		assertFalse(aValidator.isValid("not a version"));
		// A non-numeric part makes the expression itself fail when it is parsed, before any
		// version is checked.
		assertThrows(Exception.class, () -> VersionValidator.forExpression("7.x"));
		// The builder states the same kind of rule directly: major 7 with any minor accepts
		// 7.99.1.
		assertTrue(VersionValidator.build().major(7).anyMinor().isValid("7.99.1"));
	}

	@Test
	void licenseDataReadBackAsTheKernelReadsIt() {
		// Thirty days plus one hour from now. The extra hour keeps the remaining time above 30
		// whole days while the test runs, so the duration text stays 30 days.
		Date aExpires = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30) + TimeUnit.HOURS.toMillis(1));
		DefaultLicense aLicense = DefaultLicense.to("Jane Doe", "jane@example.org", "Example Inc")
		                                        .product("drasator")
		                                        .version("9.1")
		                                        .type(LicenseType.Trial)
		                                        .quantity(3)
		                                        .expiresOn(aExpires)
		                                        .addMetadata("database.count.limit", "5")
		                                        .addMetadata("disabled.modules", "GraphQL.*")
		                                        .build();

		// the kernel's limits and the enabled modules come from the data, by key
		assertEquals("5", aLicense.getData().get("database.count.limit"));
		assertEquals("GraphQL.*", aLicense.getData().get("disabled.modules"));
		assertNull(aLicense.getData().get("server.triple.limit"));
		// the variant defaults to community, which makes the default module restrictions apply
		assertEquals(LicenseVariant.Community, aLicense.getVariant());
		assertEquals(3, aLicense.getQuantity());
		assertEquals(aExpires, aLicense.getExpirationDate());
		assertEquals("9.1", aLicense.getVersionIssued());
		// The licensee prints as the name, then the e-mail in parentheses, then a comma and the
		// organization.
		assertEquals("Jane Doe (jane@example.org), Example Inc", aLicense.getLicensee().toString());
		assertEquals("30 days", Licenses.getDurationInfo(aLicense));

		DefaultLicense aPerpetual = DefaultLicense.to("Jane Doe", "jane@example.org", null).product("drasator").version("9.*").versionIssued("9.1")
		                                          .variant(LicenseVariant.Enterprise).build();
		// Without an expiresOn call, the license has no expiration date.
		assertNull(aPerpetual.getExpirationDate());
		assertEquals(LicenseVariant.Enterprise, aPerpetual.getVariant());
		// The same builder chain without versionIssued is refused at build, while the two licenses
		// above set it.
		assertThrows(IllegalArgumentException.class, () -> DefaultLicense.to("Jane Doe", "jane@example.org", null).product("drasator").version("9.*").build());
	}
}
