package com.drasator.license.util;

import java.io.Serializable;

/**
 * A condition on the state of a {@link LicenseFlow}: whether a {@link LicensePrompt} is shown, or whether an answer
 * ends the flow. Conditions travel serialized inside the flow between the licence server and the client.
 */
@FunctionalInterface
public interface Condition extends Serializable {

	/**
	 * @param theFlow the flow so far
	 * @return whether the condition holds
	 */
	boolean test(LicenseFlow theFlow);
}
