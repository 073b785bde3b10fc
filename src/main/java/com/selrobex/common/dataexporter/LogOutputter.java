package com.selrobex.common.dataexporter;

/**
 * Writes rows of values, buffering the first ones (up to the prefetch limit) so the output can be laid out from them.
 */
public interface LogOutputter {

	/**
	 * Adds a row, one value per column.
	 *
	 * @throws IllegalArgumentException if the row does not have one value per column
	 */
	void addRow(Object... theRow);

	/**
	 * Writes what is still buffered and ends the output.
	 *
	 * @return the number of rows added
	 */
	long output();

	/**
	 * Sets the number of rows buffered before they are written.
	 */
	void setPrefetchLimit(int thePrefetchLimit);
}
