package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.withSettings;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import com.clarkparsia.license.DefaultLicense;
import com.clarkparsia.license.LicenseType;
import com.clarkparsia.license.LicenseVariant;

import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.locks.InterProcessLocks;
import com.selrobex.drasator.locks.KernelLock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.inject.google.inject.Guice;
import shadow.com.google.inject.google.inject.Injector;
import shadow.com.google.inject.google.inject.Module;
import shadow.com.google.inject.google.inject.util.Modules;

/**
 * The kernel starts on a new home behind the licence check, given a licence the test makes.
 */
public class DrasatorKernelStartTest {

	@TempDir
	Path mHome;

	/**
	 * A licence object made here, in the test: the licence of the home is never read.
	 */
	private static DrasatorLicense license() throws Exception {
		final DefaultLicense aInfo = DefaultLicense.to("Test", "test@localhost", "Test")
		                                           .product("drasator")
		                                           .version(DrasatorVersion.VERSION)
		                                           .variant(LicenseVariant.Enterprise)
		                                           .type(LicenseType.Subscription)
		                                           .quantity(1)
		                                           .expiresIn(1, TimeUnit.DAYS)
		                                           .addMetadata("database.count.limit", "10")
		                                           .addMetadata("database.connection.limit", "10")
		                                           .addMetadata("security.users.editable", "true")
		                                           .addMetadata("security.roles.editable", "true")
		                                           .addMetadata("security.users.limit", "10")
		                                           .addMetadata("security.roles.limit", "10")
		                                           .addMetadata("reasoning.schema.size.limit", "1000")
		                                           .build();
		// the mock is made without the constructor (which validates a licence file): its methods read the data above
		final DrasatorLicense aLicense = mock(DrasatorLicense.class, withSettings().defaultAnswer(CALLS_REAL_METHODS));
		final Field aField = DrasatorLicense.class.getDeclaredField("mInfo");
		aField.setAccessible(true);
		aField.set(aLicense, aInfo);
		return aLicense;
	}

	@Test
	public void startCreateAddQuery() throws Exception {
		final DrasatorLicense aLicense = license();
		final DrasatorConfiguration aConfig = new DrasatorConfiguration(mHome.toFile(), Options.empty());
		final KernelLock aLock = InterProcessLocks.forKernel(mHome.toFile());
		aLock.tryLock();

		final Injector aInjector = Guice.createInjector(Modules.override(new BaseDrasatorModule())
		                                                       .with(ImmutableList.<Module>builder()
		                                                                          .add(DrasatorModules.homeModule(mHome.toFile(), aConfig))
		                                                                          .add(binder -> binder.bind(DrasatorLicense.class).toInstance(aLicense))
		                                                                          .add(binder -> binder.bind(KernelLock.class).toInstance(aLock))
		                                                                          .addAll(DrasatorModules.all())
		                                                                          .build()));
		final Drasator aDrasator = new Drasator(aInjector, mHome.toFile());
		try {
			final Kernel aKernel = aInjector.getInstance(Kernel.class);
			aKernel.initialize();
			aKernel.login("127.0.0.1", "admin", "admin".toCharArray());
			assertTrue(aKernel.list().isEmpty());

			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "kstart"));
			assertEquals(ImmutableList.of("kstart"), ImmutableList.copyOf(aKernel.list()));

			final Statement aTriple = Values.statement(Values.iri("urn:kstart:s"), Values.iri("urn:kstart:p"), Values.literal("o"));
			try (DatabaseConnection aConn = aKernel.getConnection("kstart", Options.empty())) {
				aConn.begin();
				aConn.add(MemoryStatementSource.of(ImmutableList.of(aTriple)));
				aConn.commit();
			}

			// closing a connection logs its user out
			aKernel.login("127.0.0.1", "admin", "admin".toCharArray());
			try (DatabaseConnection aConn = aKernel.getConnection("kstart", Options.empty());
			     SelectQueryResult aResult = aConn.select("select ?s ?o { ?s <urn:kstart:p> ?o }").execute()) {
				assertTrue(aResult.hasNext());
				final BindingSet aBinding = aResult.next();
				assertEquals(aTriple.subject(), aBinding.get("s"));
				assertEquals(aTriple.object(), aBinding.get("o"));
				assertFalse(aResult.hasNext());
			}
		}
		finally {
			aDrasator.shutdown();
		}
	}
}
