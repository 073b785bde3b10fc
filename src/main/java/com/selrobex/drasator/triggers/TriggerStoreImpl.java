/*
 * Persists per-trigger state as Java properties files, one per trigger name, and caches each
 * loaded file in a concurrent map. initialize must run first: it rebuilds the cache from the
 * kernel's stored queries and hands each trigger to the caller. The checks shouldReExecute,
 * shouldSendNotification and lastExecutionTime read the cache, loading a missing entry from disk.
 * update writes through to both the cache and the file.
 */
package com.selrobex.drasator.triggers;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.process.Liveness;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.name.Named;

/**
 * Keeps the state of each trigger query (the hash of its last results, the last committed transaction it saw and
 * when it last ran) in a file of its own under the {@value TriggerStore#TRIGGER_DIR} directory of the home, so the
 * state outlives a restart. The trigger queries themselves are the kernel's stored queries.
 */
class TriggerStoreImpl implements TriggerStore {

	private static final Logger LOGGER = LoggerFactory.getLogger(TriggerStoreImpl.class);

	private static final String HASH = "hash";

	private static final String LAST_TX = "last.tx";

	private static final String LAST_RUN = "last.run";

	private final Kernel mKernel;

	private final Path mDir;

	/**
	 * Maps each trigger name to its state; the Properties objects are shared, and update locks the
	 * one it changes.
	 */
	private final Map<String, Properties> mStates = new ConcurrentHashMap<>();

	@Inject
	TriggerStoreImpl(final Kernel theKernel, @Named("drasator.home") final File theHome) {
		mKernel = theKernel;
		// Only the path is built here; the directory is created on the first write.
		mDir = theHome.toPath().resolve(TRIGGER_DIR);
	}

	@Override
	public void initialize(final Liveness alive, final Consumer<StoredQuery> queryConsumer) {
		// Clearing first means that, afterwards, the cache holds only triggers found among the
		// current stored queries.
		mStates.clear();
		for (StoredQuery aQuery : mKernel.getStoredQueries()) {
			alive.check();
			if (aQuery.isTrigger()) {
				mStates.put(aQuery.getName(), read(aQuery.getName()));
				queryConsumer.accept(aQuery);
			}
		}
	}

	@Override
	public void close() {
		mStates.clear();
	}

	@Override
	public void addTrigger(final StoredQuery triggerQuery) {
		// a new or changed trigger starts without state, so its first results are sent
		removeTrigger(triggerQuery.getName());
		// Empty Properties make both shouldReExecute and shouldSendNotification return true on the
		// next run.
		mStates.put(triggerQuery.getName(), new Properties());
	}

	@Override
	public void removeTrigger(final String triggerName) {
		mStates.remove(triggerName);
		// A failed delete is only logged; the trigger is still dropped from the cache.
		try {
			Files.deleteIfExists(file(triggerName));
		}
		catch (IOException e) {
			LOGGER.warn("Cannot delete the state of trigger {}", triggerName, e);
		}
	}

	@Override
	public boolean shouldReExecute(final String triggerName, final UUID lastCommittedTx) {
		final String aLastTx = state(triggerName).getProperty(LAST_TX);
		// Re-runs when nothing was recorded, when no transaction is known now, or when the
		// recorded id differs; for example, stored id A with current id A gives false.
		return aLastTx == null || lastCommittedTx == null || !aLastTx.equals(lastCommittedTx.toString());
	}

	@Override
	public boolean shouldSendNotification(final String triggerName, final long hash) {
		final String aHash = state(triggerName).getProperty(HASH);
		// The hash is stored as a decimal string; any difference, or no stored hash at all, means
		// a notification is due.
		return aHash == null || Long.parseLong(aHash) != hash;
	}

	@Override
	public void update(final String triggerName, final long hash, final UUID lastCommittedTx, final long lastRun) {
		final Properties aState = state(triggerName);
		// The lock keeps two updates of the same trigger from interleaving their property changes
		// and file writes.
		synchronized (aState) {
			aState.setProperty(HASH, Long.toString(hash));
			if (lastCommittedTx != null) {
				aState.setProperty(LAST_TX, lastCommittedTx.toString());
			}
			else {
				// Removing the key makes the next shouldReExecute return true.
				aState.remove(LAST_TX);
			}
			aState.setProperty(LAST_RUN, Long.toString(lastRun));
			write(triggerName, aState);
		}
	}

	@Override
	public long lastExecutionTime(final String name) {
		final String aLastRun = state(name).getProperty(LAST_RUN);
		// Returns 0 when no run was recorded.
		return aLastRun == null ? 0L : Long.parseLong(aLastRun);
	}

	private Properties state(final String theName) {
		// computeIfAbsent reads the file at most once per cached name; a name with no file gets
		// empty state, which is cached too.
		return mStates.computeIfAbsent(theName, this::read);
	}

	private Path file(final String theName) {
		// URL-encoding keeps any trigger name a single file name; for example, a/b becomes
		// a%2Fb.properties.
		return mDir.resolve(URLEncoder.encode(theName, StandardCharsets.UTF_8) + ".properties");
	}

	private Properties read(final String theName) {
		final Properties aState = new Properties();
		final Path aFile = file(theName);
		if (Files.exists(aFile)) {
			try (Reader aReader = Files.newBufferedReader(aFile, StandardCharsets.UTF_8)) {
				aState.load(aReader);
			}
			catch (IOException e) {
				// A read failure is logged, and whatever was loaded before the error is kept as
				// the state instead of failing the trigger.
				LOGGER.warn("Cannot read the state of trigger {}, it starts anew", theName, e);
			}
		}
		return aState;
	}

	private void write(final String theName, final Properties theState) {
		try {
			Files.createDirectories(mDir);
			try (Writer aWriter = Files.newBufferedWriter(file(theName), StandardCharsets.UTF_8)) {
				theState.store(aWriter, "trigger " + theName);
			}
		}
		catch (IOException e) {
			// Unlike reads and deletes, a write failure is raised to the caller of update.
			throw new UncheckedIOException("Cannot write the state of trigger " + theName, e);
		}
	}
}
