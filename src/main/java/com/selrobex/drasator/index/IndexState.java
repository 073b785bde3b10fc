/*
 * Gives all connections of an index one dictionary and two views of its statistics: those in
 * effect now, and a future for their replacement.
 */
package com.selrobex.drasator.index;

import java.util.concurrent.Future;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;

/**
 * The state shared by the connections of an index: its dictionary and its statistics.
 */
public interface IndexState {

	MappingDictionary getMappings();

	/**
	 * @return the current statistics
	 */
	SelectivityStatistics getStatistics();

	/**
	 * @return the statistics being computed to replace the current ones
	 */
	Future<SelectivityStatistics> getFutureStatistics();
}
