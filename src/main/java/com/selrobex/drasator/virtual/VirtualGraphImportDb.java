/*
 * Copies a virtual graph's data into a named graph of a database by creating a temporary virtual
 * graph, running a SPARQL COPY or ADD from it, then removing it. createVg registers the graph
 * through the runner and polls until the registry contains it, and copyOrAddVg grants the user
 * temporary read permission on it before executeUpdate runs the update. The temporary graph and
 * the permission are both removed in finally blocks, as superuser, so they go away even when the
 * update fails.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.Permissions;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.drasator.stark.IRI;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.shiro.SecurityUtils;

import shadow.com.google.inject.google.inject.Provider;

public class VirtualGraphImportDb {

	private static final int TIME_OUT_MILLIS = 10_000;

	private final Provider<Kernel> mKernelProvider;

	private final Consumer<Runnable> mRunner;
	private final VirtualGraphRegistry mRegistry;

	public VirtualGraphImportDb(final Provider<Kernel> kernelProvider, final Consumer<Runnable> runner, final VirtualGraphRegistry registry) {
		mKernelProvider = kernelProvider;
		mRunner = runner;
		mRegistry = registry;
	}

	public void importDb(final String database, final @Nullable String dataSource, final String props, final String mappings, final String namedGraph, final boolean removeAll) {
		// A random UUID name keeps concurrent imports from colliding on the temporary graph.
		final String vgName = UUID.randomUUID().toString();
		createVg(database, dataSource, props, mappings, vgName);
		try {
			// COPY replaces the target graph's contents while ADD keeps existing triples, per
			// SPARQL 1.1 Update; for example, removeAll true gives "COPY <vg> TO <ng>".
			final String query = String.format("%s <%s> TO <%s>", removeAll ? "COPY" : "ADD", VirtualGraph.term(vgName), namedGraph);
			copyOrAddVg(database, vgName, query);
		} finally {
			// Remove virtual graph without any auth for removing vg's
			ShiroUtils.createSuperUser(mKernelProvider.get().getSecurityManager())
			          .execute(() -> mRegistry.removeGraph(vgName));
		}
	}

	protected void createVg(final String database, final @Nullable String dataSource, final String props, final String mappings, final String vgName) {
		// Without a data source name the shorter addGraph overload is used; both pass false as the
		// last argument.
		if (dataSource == null) {
			mRunner.accept(() -> mRegistry.addGraph(vgName, database, props, mappings, false));
		} else {
			mRunner.accept(() -> mRegistry.addGraph(vgName, dataSource, database, props, mappings, false));
		}
		// poll with a growing delay until the new virtual graph is visible or the timeout passes
		final IRI vgIri = VirtualGraph.term(vgName);
		long stopTime = System.currentTimeMillis() + TIME_OUT_MILLIS;
		long delay = 10;
		// A mutable holder is needed because the lambda given to the runner can only capture
		// effectively final variables.
		MutableBoolean vgAdded = new MutableBoolean(false);
		// Each check is followed by a sleep even when it succeeds; delays run 10, 20, 40 ms and so
		// on, so after ten checks the total sleep is 10230 ms and the 10 second limit ends the
		// loop.
		while (vgAdded.isFalse() && System.currentTimeMillis() < stopTime) {
			mRunner.accept(() -> vgAdded.setValue(mRegistry.contains(vgIri)));
			sleep(delay);
			delay *= 2;
		}
		if (vgAdded.isFalse()) {
			throw new DrasatorException("Unable to create virtual graph for importing into " + database);
		}
	}

	protected void copyOrAddVg(final String db, final String vgName, final String query) {
		String vgIri = VirtualGraph.term(vgName).toString();
		// The permission is built for the authenticated user before switching to superuser, so it
		// names the caller and not the superuser.
		Permission permission = Permissions.create(ShiroUtils.getAuthenticatedUsername(), ActionType.READ, CoreResourceType.NAMED_GRAPH, db, vgIri);
		// create needed permission for virtual graph copy into mapped database
		ShiroUtils.createSuperUser(mKernelProvider.get().getSecurityManager()).execute(() ->
		mKernelProvider.get()
		               .getPermissionManager()
		               .addUserPerm(permission)
		);
		try {
			mRunner.accept(() -> executeUpdate(db, query));
		} finally {
			ShiroUtils.createSuperUser(mKernelProvider.get().getSecurityManager()).execute(() ->
					mKernelProvider.get()
					               .getPermissionManager()
					               .deleteUserPerm(permission)
			);
		}
	}

	private void executeUpdate(final String db, final String aQuery) {
		// Runs the update as the current subject, so the permission granted just before applies to
		// it.
		ShiroUtils.executeAs(SecurityUtils.getSubject(), () -> {
			try (DatabaseConnection connection = mKernelProvider.get().getConnection(db, Options.empty())) {
				// The transaction gets a fresh random id and must exist before it is marked active
				// and the update runs.
				connection.begin(UUID.randomUUID(), true);
				try {
					assert connection.getTxId() != null;
					connection.replicatedMarkActive();
					connection.update(aQuery, "tag:drasator:api:").execute();
					connection.commit();
				} catch (Exception e) {
					// Rollback errors are attached to the original exception as suppressed ones,
					// so the original failure is what propagates, and try-with-resources then
					// closes the connection.
					AutoCloser.close(e::addSuppressed, connection::rollback);
					throw e;
				}
			}
		});
	}

	private void sleep(final long delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException("Interrupted", e);
		}
	}
}
