/*
 * Configures dependency injection for virtual graphs: the service, both registries, the permission
 * helpers, the loaders, the factories for each kind of data source and virtual graph, the
 * connectable factory and a metrics measurer. A static block initializes the Calcite charset once,
 * when the class is loaded and before configure runs.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.externalcompute.ExternalCompute;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.protocols.http.server.ServiceDescription;
import com.selrobex.drasator.virtual.rdfio.Loader;
import com.selrobex.drasator.virtual.rdfio.PersistentRegistry;
import com.selrobex.drasator.virtual.security.DataSourcePermissionGrantRevoke;
import com.selrobex.drasator.virtual.security.DataSourcePermissionGrantRevokeImpl;
import com.selrobex.drasator.virtual.security.VirtualPermissionGrantRevoke;
import com.selrobex.drasator.virtual.security.VirtualPermissionGrantRevokeImpl;
import com.selrobex.drasator.virtual.vega.DataSourceFactory;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.cassandra.CassandraDataSource;
import com.selrobex.drasator.virtual.vega.cassandra.CassandraVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.elasticsearch.ElasticsearchDataSource;
import com.selrobex.drasator.virtual.vega.elasticsearch.ElasticsearchVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.mongodb.MongoDbDataSource;
import com.selrobex.drasator.virtual.vega.mongodb.MongoDbVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.rdbms.CdataLicense;
import com.selrobex.drasator.virtual.vega.rdbms.JdbcDataSource;
import com.selrobex.drasator.virtual.vega.rdbms.RdbmsVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.sparql.SparqlDataSource;
import com.selrobex.drasator.virtual.vega.sparql.SparqlVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.triggerds.WebhookDataSource;
import com.drasator.metrics.PeriodicInstanceMeasurer;

import java.util.List;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.inject.google.inject.Provides;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;
import shadow.com.google.inject.google.inject.multibindings.OptionalBinder;
import shadow.com.google.inject.google.inject.name.Named;
import shadow.com.google.inject.google.inject.name.Names;

public final class VirtualGraphModule extends AbstractDrasatorModule {

	static {
		Calcite.initializeCharset();
	}

	@Override
	protected void configure() {
		// Adds the virtual graph service to the shared set of query services as a singleton.
		Multibinder.newSetBinder(binder(), Service.class).addBinding().to(VirtualGraphService.class).in(Singleton.class);
		bind(DataSourcePermissionGrantRevoke.class).to(DataSourcePermissionGrantRevokeImpl.class).in(Singleton.class);
		bind(VirtualPermissionGrantRevoke.class).to(VirtualPermissionGrantRevokeImpl.class).in(Singleton.class);
		// The plain registry binding is the secured one, while the named binding below is the
		// unsecured default registry that VirtualGraphConnectableFactory requests with the same
		// name.
		bind(VirtualGraphRegistry.class).to(SecuredVirtualGraphRegistry.class).in(Singleton.class);
		bind(VirtualGraphRegistry.class).annotatedWith(Names.named("SecuredVirtualGraphRegistry.unsecured")).to(DefaultVirtualGraphRegistry.class).in(Singleton.class);
		bind(PersistentRegistry.class);
		bind(CdataLicense.class);
		// Every class added to this set is also bound below under its specific factory interface,
		// so one class can be found both as a Loader and as its factory type.
		Multibinder<Loader> loaderBinder = Multibinder.newSetBinder(binder(), Loader.class);
		loaderBinder.addBinding().to(JdbcDataSource.JdbcDataSourceFactory.class);
		Multibinder<VirtualGraphFactory> vgFactoryBinder = Multibinder.newSetBinder(binder(), VirtualGraphFactory.class);
		List<Class> vgFactories = Lists.newArrayList(RdbmsVirtualGraphFactory.class, CassandraVirtualGraphFactory.class, MongoDbVirtualGraphFactory.class, ElasticsearchVirtualGraphFactory.class, SparqlVirtualGraphFactory.class);
		// Each virtual graph factory class is registered twice, as a Loader and as a
		// VirtualGraphFactory.
		vgFactories.forEach(vgFactoryClass -> {
			loaderBinder.addBinding().to(vgFactoryClass);
			vgFactoryBinder.addBinding().to(vgFactoryClass);
		});
		Multibinder<DataSourceFactory> scFactoryBinder = Multibinder.newSetBinder(binder(), DataSourceFactory.class);
		List<Class> scFactories = Lists.newArrayList(JdbcDataSource.JdbcDataSourceFactory.class, CassandraDataSource.CassandraDataSourceFactory.class, ElasticsearchDataSource.ElasticsearchDataSourceFactory.class, MongoDbDataSource.MongoDbDataSourceFactory.class, SparqlDataSource.SparqlDataSourceFactory.class, WebhookDataSource.WebhookDataSourceFactory.class);
		// Each data source factory class is registered both as a Loader and as a
		// DataSourceFactory, including the webhook source, which has no matching virtual graph
		// factory.
		scFactories.forEach(scFactoryClass -> {
			loaderBinder.addBinding().to(scFactoryClass);
			scFactoryBinder.addBinding().to(scFactoryClass);
		});
		// Makes the virtual graph connectable factory one of the set of connectable factories, as
		// a singleton.
		Multibinder.newSetBinder(binder(), ConnectableFactory.class).addBinding().to(VirtualGraphConnectableFactory.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), ServiceDescription.class).addBinding().to(VgPlatformsServiceDescription.class);
		// The triple count measurer joins the set of periodic instance measurers.
		Multibinder.newSetBinder(binder(), PeriodicInstanceMeasurer.class).addBinding().to(DefaultVirtualGraphRegistry.TripleCountMeasurer.class);

		// Declares ExternalCompute as an optional binding, so it can be injected as possibly
		// absent unless another module supplies a value.
		OptionalBinder.newOptionalBinder(binder(), ExternalCompute.class);
	}

	/**
	 * Supplies the database safe-mode setting to anything that injects a Boolean named
	 * "vg.safe.mode".
	 */
	@Provides
	@Named("vg.safe.mode")
	public Boolean getForceUnavailable(DrasatorConfiguration theConfiguration) {
		return theConfiguration.get(DrasatorConfiguration.DRASATOR_SAFE_MODE);
	}
}
