package com.selrobex.drasator.triggers;

import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.process.Liveness;

import java.util.UUID;
import java.util.function.Consumer;

public interface TriggerStore extends AutoCloseable {

	String TRIGGER_DIR = "triggers";

	/**
	 * The consumer is called once per stored trigger query, which the scheduler then schedules.
	 */
	void initialize(Liveness alive, Consumer<StoredQuery> queryConsumer);

	@Override
	void close();

	void addTrigger(StoredQuery triggerQuery);

	void removeTrigger(String triggerName);

	/**
	 * Called only for local-only triggers; false lets the caller skip the run.
	 */
	boolean shouldReExecute(String triggerName, UUID lastCommittedTx);

	/**
	 * Check if a notification should be sent. Check if the query result hash has changed since the last time. If yes, a
	 * notification should be sent.
	 */
	boolean shouldSendNotification(String triggerName, long hash);

	/**
	 * Called after every run that is not skipped, whether or not a notification was sent.
	 */
	void update(String triggerName, long hash, UUID lastCommittedTx, long lastRun);

	// time of the last execution - used to report trigger status for the user
	long lastExecutionTime(String name);
}
