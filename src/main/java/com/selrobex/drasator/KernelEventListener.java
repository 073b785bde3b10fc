package com.selrobex.drasator;

/**
 * Receives the events of the kernel.
 */
public interface KernelEventListener {

	/**
	 * Handle an event. Called on the thread that delivers the events, in the order they happened.
	 *
	 * @param theEvent the event
	 */
	void handleEvent(KernelEvent<?> theEvent);
}
