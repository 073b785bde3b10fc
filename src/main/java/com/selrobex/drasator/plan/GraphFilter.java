/*
 * Decides named-graph access per action, either by checking one graph at a time or by listing all
 * the graphs accessible for an action.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.security.ActionType;
import com.drasator.stark.Resource;

/**
 * Tells which named graphs a user may access for an action (for named graph security).
 */
public interface GraphFilter {

	/**
	 * @param theAction the action
	 * @param theGraph  the graph
	 * @return whether the graph may be accessed for the action
	 */
	boolean canAccess(ActionType theAction, Resource theGraph);

	/**
	 * @param theAction the action
	 * @return the graphs that may be accessed for the action
	 */
	Iterable<Resource> hasAccessTo(ActionType theAction);

	/**
	 * @return whether every graph may be accessed for every action
	 */
	default boolean isAllowAll() {
		// False unless overridden, so an implementation must override it to declare unrestricted
		// access.
		return false;
	}
}
