package com.selrobex.drasator.db;

import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.process.Liveness;

/**
 * Connectables are used to add new functionality to the {@link DatabaseOptions#CONNECTABLES connect engine}.
 * The main responsibility for a connectable is to provide the direction for how a new {@link ConnectableConnection connection}
 * is to be opened. Normally, this would be some form of wrapper around a standard connection. This allows new APIs
 * to be installed or and new functionality to be added.
 *
 */
public interface Connectable extends Initializable {

	/**
	 * Called by {@link DatabaseOptions#CONNECTABLES connectable engine} when the
	 * {@link com.selrobex.drasator.db.ConnectableHandler} is being initialized.
	 *
	 * @param theAlive the active process responsible for handling the initialization
	 * @throws Exception
	 */
	void initialize(final Liveness theAlive) throws Exception;

	/**
	 * Called by {@link DatabaseOptions#CONNECTABLES connectable engine} when the
	 * {@link com.selrobex.drasator.db.ConnectableHandler} is being closed.
	 * @throws Exception
	 */
	void close() throws Exception;

	/**
	 * Creates and returns a {@link ConnectableConnection connection } to the database.
	 *
	 * @param theContext the context information to open a connection against
	 * @return an implementation of {@link ConnectableConnection}
	 * @throws Exception
	 */
	ConnectableConnection openConnection(final ConnectionContext theContext) throws Exception;

	/**
	 * Returns an implementation of {@link ConnectableOrder ConnectableOrder} that specifies which
	 * {@link Connectable connectables} this connectable depends on. Defaults to requiring
	 * the {@link ConnectableIndex} specified first.
	 *
	 * @return an implementation of ConnectableOrder
	 */
	default ConnectableOrder dependsOn() {
		// Every connectable that keeps this default is sorted after ConnectableIndex by
		// ConnectableOrder.sortConnectables. A connectable that has no dependencies, or must come
		// before the index, overrides this with NO_DEPS or its own order. A ConnectableIndex class
		// keeping this default would depend on itself.
		return ConnectableOrder.ofClasses(ConnectableIndex.class);
	}

	/**
	 * Called whenever a configuration option is updated for this Connectable instance. Implementers
	 * can choose to perform an operation or not.
	 *
	 * @param theProp the property updated
	 * @param theOldValue the old value
	 * @param theNewValue the new value
	 * @param <T> The type
	 */
	default <T> void optionUpdated(final MetaProperty<T> theProp, final T theOldValue, final T theNewValue) {

	}
}
