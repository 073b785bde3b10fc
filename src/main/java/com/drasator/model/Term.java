/*
 * Read-only view of a named term with its labels and an optional description.
 */
package com.drasator.model;

import java.util.List;
import java.util.Optional;

public interface Term {
	String getName();

	List<String> getLabels();

	Optional<String> getDescription();
}
