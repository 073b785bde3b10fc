package com.selrobex.drasator.action;

import com.selrobex.drasator.DrasatorException;

/**
 * Represents an action that is executed against the kernel.
 */
public interface KernelAction<R> extends AutoCloseable {

	/**
	 * Execute this unit of work
	 * @param theKernelCtx the context to execute the unit of work within
	 * @return the result of the work
	 * @throws DrasatorException if the work cannot be executed
	 */
	R execute(KernelActionContext theKernelCtx) throws DrasatorException;

	/**
	 * Narrows AutoCloseable.close to throw no checked exception, so try-with-resources needs no
	 * catch clause.
	 */
	@Override
	void close();
}
