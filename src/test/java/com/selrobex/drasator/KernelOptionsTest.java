package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import com.drasator.stark.Namespace;
import com.drasator.stark.Values;
import com.drasator.stark.query.BooleanQueryResult;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.ldap.LDAPSecurityOptions;
import com.selrobex.tx.api.logging.PrintLog;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogs;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Database options and server properties of a kernel, read and set; the namespaces of a database.
 */
public class KernelOptionsTest {

	@TempDir
	Path mHome;

	@Test
	public void optionsPropertiesNamespaces() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "k6"));

			// options writable while online, only offline, or not at all
			assertEquals(Duration.valueOf("5m"), aKernel.getOptions("k6", ImmutableSet.of(DatabaseOptions.QUERY_TIMEOUT)).get(DatabaseOptions.QUERY_TIMEOUT));
			aKernel.setOption("k6", DatabaseOptions.QUERY_TIMEOUT, Duration.valueOf("30s"));
			assertEquals(Duration.valueOf("30s"), aKernel.getAllOptions("k6").get(DatabaseOptions.QUERY_TIMEOUT));
			assertThrows(DrasatorException.class, () -> aKernel.setOption("k6", DatabaseOptions.TRANSACTION_LOGGING, true));
			assertThrows(DrasatorException.class, () -> aKernel.setOption("k6", DatabaseOptions.STRICT_PARSING, false));
			aKernel.offline("k6", 10, TimeUnit.SECONDS);
			aKernel.setOption("k6", DatabaseOptions.TRANSACTION_LOGGING, true);
			aKernel.online("k6");
			assertTrue(aKernel.getOptions("k6", ImmutableSet.of(DatabaseOptions.TRANSACTION_LOGGING)).get(DatabaseOptions.TRANSACTION_LOGGING));

			// namespaces of the database, used by its queries
			final Collection<Namespace> aNamespaces = Sets.newTreeSet(aKernel.getOptions("k6", ImmutableSet.of(DatabaseOptions.NAMESPACES)).get(DatabaseOptions.NAMESPACES));
			assertTrue(aNamespaces.contains(Values.namespace("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#")));
			aNamespaces.add(Values.namespace("ex", "urn:k6:"));
			aKernel.setOption("k6", DatabaseOptions.NAMESPACES, aNamespaces);
			try (DatabaseConnection aConn = aKernel.getConnection("k6", Options.empty())) {
				assertEquals("urn:k6:", aConn.getNamespaces().iri("ex").orElse(null));
				aConn.begin();
				aConn.add(MemoryStatementSource.of(ImmutableList.of(Values.statement(Values.iri("urn:k6:s"), Values.iri("urn:k6:p"), Values.literal("o")))));
				aConn.commit();
				try (BooleanQueryResult aResult = aConn.ask("ask { ex:s ex:p \"o\" }", "urn:k6:").execute()) {
					assertTrue(aResult.booleanValue());
				}
				aConn.begin();
				aConn.add(MemoryStatementSource.of(ImmutableList.of(Values.statement(Values.iri("urn:k6:s"), Values.iri("urn:k6:p"), Values.literal("rolled back")))));
				aConn.rollback();
			}
			// the database's transaction log lists the commit, then the rollback, each with its time; not the query
			final ByteArrayOutputStream aLog = new ByteArrayOutputStream();
			PrintLog.print(DiskTxLogs.getActualLogFile(mHome.resolve("k6/logs")), new PrintStream(aLog, true, StandardCharsets.UTF_8));
			final String aPrinted = aLog.toString(StandardCharsets.UTF_8);
			assertTrue(aPrinted.contains("Total Transactions:       2"), aPrinted);
			assertTrue(aPrinted.matches("(?s).*Time: +" + Year.now(ZoneOffset.UTC) + ".*Committed: +true.*Time: +" + Year.now(ZoneOffset.UTC) + ".*Committed: +false\n.*Rolled back: +true.*"), aPrinted);
			aTest.login();

			// server options, and server properties changed at run time (kept in the home's properties file)
			final Option<String> aServerOption = Option.create("k6.server.option", "");
			aKernel.setServerOptions(Options.create().set(aServerOption, "set"));
			assertEquals("set", aKernel.getServerOptions().get(aServerOption));
			assertThrows(DrasatorException.class, () -> aKernel.setConfigurationProperty("no.such.property", "x"));
			assertThrows(DrasatorException.class, () -> aKernel.setConfigurationProperty(DatabaseOptions.QUERY_TIMEOUT.getName(), "1m"));
			// the LDAP realm's server properties are the ones writable at run time
			MetaProperties.register(LDAPSecurityOptions.class);
			aKernel.setConfigurationProperty(LDAPSecurityOptions.SUPERUSERS_GROUP_PROPERTY.getName(), "k6admins");
			assertEquals("k6admins", aKernel.getConfiguration().getProperty(LDAPSecurityOptions.SUPERUSERS_GROUP_PROPERTY.getName()));
			final String aFile = new String(Files.readAllBytes(mHome.resolve("drasator.properties")), StandardCharsets.UTF_8);
			assertTrue(aFile.contains("k6admins"), aFile);
			assertFalse(aKernel.getConfiguration().containsProperty("no.such.property"));
		}
	}
}
